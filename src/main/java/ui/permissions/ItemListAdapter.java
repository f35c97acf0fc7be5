/*
 * Lists all user groups, sorted once at construction with the user-group comparator, as rows on a
 * single theme background colour. Each row shows the group name, faded and/or struck through
 * according to its status. findPosition and getItems let callers map between the sorted list and
 * row positions. Groups for which containsCashbox is false are always shown faded and struck
 * through.
 */
package ui.permissions;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import app.model.UserGroup;

import java.util.Collections;
import java.util.List;

import app.ui2.UiUtils;

public class ItemListAdapter extends BaseAdapter {
    private final List items;
    private final int distance;
    private final int backgroundColor;

    public ItemListAdapter(Context context) {
        super();
        distance = UiUtils.getThemeDimensionPixelSize(context, R.attr.listviewDetailScreenDistance);

        // Read once from the theme and shared by every row, unlike the per-group colours of the
        // customer group list.
        backgroundColor = UiUtils.getThemeColor(context, R.attr.listItemBackgroundColor);

        this.items = UserGroup.getAll();
        // Sorts the list from getAll in place, so positions and ids follow the comparator's order.
        Collections.sort(items, new UserGroup.UserGroupComparator());
    }

    /**
     * Matches by identity, so an equal but distinct UserGroup object is not found and yields -1.
     */
    public int findPosition(UserGroup sourceGroup) {
        int pos = -1;
        for (Object o : items) {
            pos++;
            UserGroup item = (UserGroup) o;
            if (item == sourceGroup) return pos;
        }
        return -1;
    }

    public List getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return ((UserGroup)items.get(position)).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView;
        // Reuses a recycled row when one is given; the background, text, alpha and stroke below
        // are all set again so nothing carries over from the previous group.
        if(convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.fragment_simplelistitem_small,  parent, false);
        }
        textView = (TextView) convertView.findViewById(R.id.simpleListItemText);
        View diagonalStrokeView = convertView.findViewById(R.id.diagonalStrokeView);

        // background setzen
        convertView.setBackground(
                UiUtils.createCustomSelectorDrawable(
                        parent.getContext(),
                        backgroundColor,
                        UiUtils.maxAlpha,
                        0,
                        true,
                        0,
                        distance
                )
        );
        final UserGroup p = (UserGroup) items.get(position);
        textView.setText(p.getName());

        // The text colour itself is never reset here, only its alpha, so the layout's base colour
        // stays while the alpha becomes 100 or 255 in every branch.
        switch (p.getStatus()) {
            case INVISIBLE:
                textView.setTextColor(textView.getTextColors().withAlpha(100));
                diagonalStrokeView.setVisibility(View.VISIBLE);
                break;
            case INACTIVE:
                textView.setTextColor(textView.getTextColors().withAlpha(255));
                diagonalStrokeView.setVisibility(View.VISIBLE);
                break;
            default:
                textView.setTextColor(textView.getTextColors().withAlpha(255));
                diagonalStrokeView.setVisibility(View.GONE);
        }

        // Aufgrund der nicht-aktiven Benutzergruppe:
        if (!p.containsCashbox()) {
            // Checked after the status switch so it overrides it, even for a group whose status
            // left the stroke hidden.
            textView.setTextColor(textView.getTextColors().withAlpha(100));
            diagonalStrokeView.setVisibility(View.VISIBLE);
        }

        return convertView;
    }
}

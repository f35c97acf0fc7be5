/*
 * Supplies a list view with every customer group, sorted once at construction by the sort-order
 * comparator, and renders each row in that group's own background and text colours. Rows are
 * marked by status and cashbox visibility through faded text, a diagonal stroke overlay, or both.
 * findPosition and getGroups expose the sorted order so callers can select rows or read them back
 * by index.
 */
package ui.customergroups;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import app.model.CustomerGroup;

import java.util.Collections;
import java.util.List;

import app.ui2.UiUtils;

public class CustomerGroupAdapter extends BaseAdapter {
    private final List groups;
    private final int distance;


    public CustomerGroupAdapter(Context context) {
        super();
        // Theme dimension in pixels, passed as the last argument of every row's selector drawable.
        distance = UiUtils.getThemeDimensionPixelSize(context, R.attr.listviewDetailScreenDistance);

        groups = CustomerGroup.getAll();
        // Sorts the list returned by getAll in place, so every position and id below refers to
        // this sorted order.
        Collections.sort(groups, new CustomerGroup.SortOrderComparator());
    }

    /**
     * Matches by object identity, not equals, so only the exact instance held in the list is
     * found; any other object yields -1.
     */
    public int findPosition(CustomerGroup sourceGroup) {
        int pos = -1;
        for (Object o : groups) {
            pos++;
            CustomerGroup customerGroup = (CustomerGroup) o;
            if (customerGroup == sourceGroup) return pos;
        }
        return -1;
    }

    public List getGroups() {
        return groups;
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return ((CustomerGroup)groups.get(position)).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView t;
        View diagonalStrokeView;
        if(convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.fragment_simplelistitem_small,  parent, false);
        }
        t = convertView.findViewById(R.id.simpleListItemText);
        diagonalStrokeView = convertView.findViewById(R.id.diagonalStrokeView);
        final CustomerGroup p = (CustomerGroup)groups.get(position);

        // background setzen
        convertView.setBackground(
                UiUtils.createCustomSelectorDrawable(
                        parent.getContext(),
                        p.getBgColorValue(),
                        UiUtils.maxAlpha,
                        0,
                        true,
                        0,
                        distance
                )
        );
        // Ursprungsfarbe wieder herstellen
        t.setTextColor(p.getTextColorValue());
        t.setText(p.getName());

        // Each branch sets the alpha and the stroke visibility explicitly, because a recycled row
        // may still carry the faded text or visible stroke of the group it showed before.
        switch(p.getStatus()) {
            case INVISIBLE:
                t.setTextColor(t.getTextColors().withAlpha(100));
                diagonalStrokeView.setVisibility(View.VISIBLE);
                break;
            case INACTIVE:
                t.setTextColor(t.getTextColors().withAlpha(255));
                diagonalStrokeView.setVisibility(View.VISIBLE);
                break;
            default:
                t.setTextColor(t.getTextColors().withAlpha(255));
                diagonalStrokeView.setVisibility(View.GONE);
        }

        // In der Kasse nicht sichtbar:
        if(!p.isVisibleInCashbox()) {
            // This runs after the status switch so it overrides it: a group not visible in the
            // cashbox is faded to alpha 100 and struck through, whatever its status.
            t.setTextColor(t.getTextColors().withAlpha(100));
            diagonalStrokeView.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

}

/*
 * Supplies user groups to a list or spinner as single-line text rows, sorted by the group
 * comparator, with one extra row at the front for showing all entries. The row at position 0
 * always shows that label, whatever group object it holds. The other rows show the group name,
 * struck through when the group is not ACTIVE. getPaddedView reuses the normal row and strips its
 * padding for a compact display.
 */
package ui.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import app.model.UserGroup;

import java.util.Collections;
import java.util.List;

import app.dialogs.PaddedAdapter;

import app.ui2.UiUtils;

import app.devices.printing.ObjectStatus;

public class EntryFilterAdapter extends PaddedAdapter {
    private Context context;
    private List entries;
    /**
     * Static, so every instance shares these; each constructor overwrites them from its own
     * context's theme.
     */
    private static int paddingPx;
    private static int textSizePx;
    private static int textColor;

    public EntryFilterAdapter(Context context) {
        this.context = context;
        paddingPx = UiUtils.dpToPx(10);
        textSizePx = UiUtils.getThemeDimensionPixelSize(this.context, R.attr.controlTextSize);
        textColor = UiUtils.getThemeColor(this.context, R.attr.controlTextColor);
        entries = UserGroup.getAll();
        Collections.sort(entries, new UserGroup.UserGroupComparator());
        // first entry stands for "show all entries"
        entries.add(0, UserGroup.getById(-1));
    }


    @Override
    public View getPaddedView(int position, View convertView, ViewGroup parent) {
        final TextView resultView = (TextView) getView(position, convertView, parent);
        // Drops the ten-dp padding and sets size 14 in the platform's default sp unit. The padded
        // rendering therefore differs from the themed pixel size used in getView.
        resultView.setPadding(0, 0, 0, 0);
        resultView.setTextSize(14);
        return resultView;
    }

    public int indexOfId(long id) {
        // Linear scan in list order that returns the first match's position, or -1 when no group
        // has the id. Because of the prepended row, every real group sits one position later than
        // in a plain sorted list.
        int resultIndex = -1;
        int index = -1;
        for(UserGroup listEntry : (List<UserGroup>) entries) {
            index++;
            if(listEntry.getId() == id) {
                resultIndex = index;
                break;
            }
        }

        return resultIndex;
    }

    @Override
    public int getCount() {
        return entries.size();
    }


    @Override
    public Object getItem(int position) {
        return entries.get(position);
    }


    @Override
    public long getItemId(int position) {
        // Item ids are the group ids, not positions.
        final UserGroup entry = (UserGroup) entries.get(position);
        return entry.getId();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final TextView resultView;

        // New views get the theme size, color, padding and single line once. Recycled views keep
        // these, so only the text and strike flag are set below.
        if (convertView == null) {
            resultView = new TextView(context);
            resultView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
            resultView.setTextColor(textColor);
            resultView.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
            resultView.setSingleLine();
            resultView.setMaxLines(1);
        }
        else {
            resultView = (TextView) convertView;
        }

        final UserGroup entry = (UserGroup) entries.get(position);

        if(position == 0) {
            resultView.setText(R.string.lbl_showAllEntries);
            // The strike flag is cleared explicitly because a recycled view may still carry it
            // from an inactive row.
            resultView.setPaintFlags(resultView.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
        }
        else {
            resultView.setText(entry.getName());
            // Any status other than ACTIVE gets the strike flag.
            if (entry.getStatus() == ObjectStatus.ACTIVE) {
                resultView.setPaintFlags(resultView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            } else {
                resultView.setPaintFlags(resultView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }

        return resultView;
    }
}

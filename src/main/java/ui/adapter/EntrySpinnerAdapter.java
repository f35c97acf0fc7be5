/*
 * Supplies all user groups, sorted by the group comparator, as single-line text rows for a
 * spinner. Each position maps to one group and its id, and rows for groups whose status is not
 * ACTIVE are drawn struck through.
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

public class EntrySpinnerAdapter extends PaddedAdapter{
    private Context context;
    private List entries;

    /**
     * Static and shared by all instances; each constructor overwrites them from its own context's
     * theme.
     */
    private static int paddingPx;
    private static int textSizePx;
    private static int textColor;

    public EntrySpinnerAdapter(Context context) {
        this.context = context;
        paddingPx = UiUtils.dpToPx(10);
        textSizePx = UiUtils.getThemeDimensionPixelSize(this.context, R.attr.controlTextSize);
        textColor = UiUtils.getThemeColor(this.context, R.attr.controlTextColor);
        entries = UserGroup.getAll();
        Collections.sort(entries, new UserGroup.UserGroupComparator());
    }


    public int indexOfId(long id) {
        // Linear scan that gives the position of the first group with this id, or -1 if no group
        // has it.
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

        // Styling is applied only when a view is created. A recycled view keeps it and gets only
        // new text and a new strike flag.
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

        // inactive entries are shown struck through
        final UserGroup entry = (UserGroup) entries.get(position);
        resultView.setText(entry.getName());
        if(entry.getStatus() == ObjectStatus.ACTIVE) {
            // Clearing the flag matters for recycled views that showed an inactive group before.
            resultView.setPaintFlags(resultView.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
        }
        else {
            resultView.setPaintFlags(resultView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        return resultView;
    }
}

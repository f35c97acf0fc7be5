/*
 * Supplies customer-group choices for a filter. The constructor loads and sorts all groups and
 * puts the entry looked up with id -1 at position 0. getView renders each entry as a single-line
 * text row. Position 0 always shows the show-all label; other rows show the group name, struck
 * through unless the group is ACTIVE. getPaddedView reuses getView and strips its padding.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import app.model.CustomerGroup;

import java.util.Collections;
import java.util.List;

import app.dialogs.PaddedAdapter;

import app.ui2.UiUtils;

import app.devices.printing.ObjectStatus;

public class FilterItemAdapter extends PaddedAdapter {

    private Context context;
    /**
     * Static, so all instances share these theme values and each new adapter overwrites them with
     * its own context's.
     */
    private static int listPadding;
    private static int textSize;
    private static int textColor;
    private List items;

    public FilterItemAdapter(Context context) {
        super();
        this.context = context;
        FilterItemAdapter.listPadding = UiUtils.dpToPx(10);
        FilterItemAdapter.textSize = UiUtils.getThemeDimensionPixelSize(context, R.attr.controlTextSize);
        FilterItemAdapter.textColor = UiUtils.getThemeColor(context, R.attr.controlTextColor);
        items = CustomerGroup.getAll();
        // The list is sorted before the insert, so the id -1 entry stays first and is not moved by
        // the sort order.
        Collections.sort(items, new CustomerGroup.SortOrderComparator());
        items.add(0, CustomerGroup.findById(-1L));
    }

    @Override
    public View getPaddedView(int position, View convertView, ViewGroup parent) {
        TextView v = (TextView) getView(position, convertView, parent);
        v.setPadding(0, 0, 0, 0);
        // The float overload sets the size in scaled pixels and replaces the pixel size that
        // getView applied.
        v.setTextSize(14.0F);
        return v;
    }

    public int indexOfId(long id) {
        int i = -1;
        for (CustomerGroup g : (List<CustomerGroup>) items) {
            i++;
            if (g.getId() == id) {
                return i;
            }
        }
        return -1;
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
        return ((CustomerGroup) items.get(position)).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView v;

        // Only new views get styled; a recycled view keeps its styling and receives just new text
        // and strike flags.
        if (convertView == null) {
            v = new TextView(context);
            v.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            v.setTextColor(textColor);
            v.setPadding(listPadding, listPadding, listPadding, listPadding);
            v.setSingleLine();
            v.setMaxLines(1);
        } else {
            v = (TextView) convertView;
        }
        CustomerGroup g = (CustomerGroup) items.get(position);
        if (position == 0) {
            v.setText(R.string.lbl_showAllEntries);
            // The flag is cleared explicitly because a recycled view may still carry the
            // strike-through of an earlier inactive row.
            v.setPaintFlags(v.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            v.setText(g.getName());
            if (g.getStatus() == ObjectStatus.ACTIVE) {
                v.setPaintFlags(v.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                v.setPaintFlags(v.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }
        return v;
    }

}

/*
 * Lists all customer groups in their configured sort order as single-line text rows. There is no
 * show-all entry, so each position maps directly to a group. getItemId and indexOfId convert
 * between positions and group ids, and indexOfId returns -1 for an unknown id. Groups whose status
 * is not ACTIVE are drawn struck through.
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

public class ItemListAdapter extends PaddedAdapter {

    private Context context;
    /**
     * Static and shared by all instances; each constructor overwrites them.
     */
    private static int listPadding;
    private static int textSize;
    private static int textColor;
    private List items;

    public ItemListAdapter(Context context) {
        super();
        this.context = context;
        ItemListAdapter.listPadding = UiUtils.dpToPx(10);
        ItemListAdapter.textSize = UiUtils.getThemeDimensionPixelSize(this.context, R.attr.controlTextSize);
        ItemListAdapter.textColor = UiUtils.getThemeColor(this.context, R.attr.controlTextColor);
        items = CustomerGroup.getAll();
        Collections.sort(items, new CustomerGroup.SortOrderComparator());
    }

    /**
     * Linear scan that returns the position of the first group with this id.
     */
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

        // Only new views get padding, size, colour and single-line styling; a recycled view keeps
        // what it already has.
        if (convertView == null) {
            v = new TextView(context);
            v.setPadding(listPadding, listPadding, listPadding, listPadding);
            v.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            v.setTextColor(textColor);
            v.setSingleLine();
            v.setMaxLines(1);
        } else {
            v = (TextView) convertView;
        }
        CustomerGroup g = (CustomerGroup) items.get(position);
        v.setText(g.getName());
        // Both branches set the strike-through flag, so a reused view does not keep the previous
        // row's flag.
        if (g.getStatus() == ObjectStatus.ACTIVE) {
            v.setPaintFlags(v.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            v.setPaintFlags(v.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        return v;
    }

}

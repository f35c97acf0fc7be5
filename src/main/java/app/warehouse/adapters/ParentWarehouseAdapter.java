/*
 * Lists Balance entries for choosing a parent. The list holds every balance sorted by sort index,
 * with the entry for id -1 placed first and the given balance removed. getView indents each row by
 * its depth in the parent chain and pads it. getPaddedView shows the plain name. Both build rows
 * through createItemView.
 */
package app.warehouse.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import app.model.Balance;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.dialogs.PaddedAdapter;

import app.ui2.UiUtils;

import app.devices.printing.ObjectStatus;

public class ParentWarehouseAdapter extends PaddedAdapter {

    private Context context;
    private List items;
    /**
     * These fields are static, so each new adapter overwrites them for every instance, using the
     * context from the latest constructor call.
     */
    private static int padding, textSize, textColor;

    public ParentWarehouseAdapter(final Context context, final Balance excludedItem) {
        this.context = context;
        padding = UiUtils.dpToPx(10);
        textSize = UiUtils.getThemeDimensionPixelSize(context, R.attr.controlTextSize);
        textColor = UiUtils.getThemeColor(context, R.attr.controlTextColor);

        items = Balance.getAll();

        Collections.sort(items, new Balance.SortIndexComparator());

        // It is inserted after sorting, so it stays first whatever its sort index.
        items.add(0, Balance.getById(-1));

        Iterator iterator = items.iterator();

        // excludedItem must not be null. If its id is -1, the entry inserted above is removed as
        // well.
        while(iterator.hasNext()) {
            final Balance i = (Balance)iterator.next();
            if(i.getId() == excludedItem.getId()) {
                iterator.remove();
            }
        }
    }


    private View createItemView(final int position, final View previousView, final ViewGroup parent, final boolean addSpacesPrefix) {

        final TextView tv;
        // Text style is applied only to a new TextView, because a recycled one already has it.
        if(previousView == null) {
            tv = new TextView(context);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            tv.setTextColor(textColor);
            tv.setSingleLine();
            tv.setMaxLines(1);
        }
        else {
            tv = (TextView)previousView;
        }

        final Balance balance = (Balance)items.get(position);
        String prefix = "";

        if(addSpacesPrefix) {
            // indent by nesting depth; a parent cycle (99 levels) gets no indent
            Balance b = balance;
            // Example: a balance whose parent has parent id -1 gets one run of spaces. The loop
            // adds a run, steps to the parent, and then stops.
            for(int i=0; i<100; i++) {
                if(i == 99) {
                    prefix = "";
                    break;
                }
                if(b.getParentId() == -1L) {
                    break;
                }
                prefix += "          ";
                b = b.getParent();
            }
        }


        tv.setText(prefix + balance.getText());

        if(balance.getStatus() == ObjectStatus.ACTIVE) {
            // The flag is cleared explicitly because a recycled view may still carry
            // strike-through from an inactive row.
            tv.setPaintFlags(tv.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        return tv;
    }

    @Override
    public View getPaddedView(final int position, final View previousView, final ViewGroup parent) {
        return createItemView(position, previousView, parent, false);
    }


    /**
     * Linear scan that returns the first position with a matching id, or -1.
     */
    public int indexOfItemId(final long itemId)
    {
        int idx = -1;
        for (final Balance item : (List<Balance>)items) {
            ++idx;
            if(item.getId() == itemId) {
                return idx;
            }
        }

        return -1;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return ((Balance)items.get(i)).getId();
    }

    @Override
    public View getView(int position, View previousView, ViewGroup parent) {
        View view = createItemView(position, previousView, parent, true);
        view.setPadding(padding, padding, padding, padding);

        return view;
    }
}

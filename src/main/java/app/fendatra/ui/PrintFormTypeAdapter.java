/*
 * Supplies a list widget with every VoucherSorting constant in declaration order, each shown as a
 * padded text row with the constant's label. The constructor reads padding, text size and colour
 * from the theme, and findPosition maps a constant back to its row index.
 */
package app.fendatra.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.dialogs.PaddedAdapter;

import app.ui2.UiUtils;

public class PrintFormTypeAdapter extends PaddedAdapter {
    /**
     * These are static, so each new adapter overwrites the values shared by all instances of this
     * class.
     */
    private static int itemPadding;
    private static int textSize;
    private static int textColor;

    private List items;

    public PrintFormTypeAdapter(Context ctx) {
        super();
        itemPadding = UiUtils.dpToPx(10);
        textSize = UiUtils.getThemeDimensionPixelSize(ctx, R.attr.controlTextSize);
        textColor = UiUtils.getThemeColor(ctx, R.attr.controlTextColor);

        // No filtering is applied, so the row count equals the number of VoucherSorting constants.
        items = new ArrayList<>(Arrays.asList(com.brideto.cashbox.model.fendatra.VoucherSorting.values()));
    }

    /**
     * Returns -1 for null. Because values() order is kept, the returned index equals the
     * constant's ordinal.
     */
    public int findPosition(com.brideto.cashbox.model.fendatra.VoucherSorting printSorting) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == printSorting) {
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
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so callers identify rows by position.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        TextView v;
        // Recycled views keep the styling from their creation, and only the label is updated.
        if (view == null) {
            v = new TextView(viewGroup.getContext());
            v.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            v.setTextColor(textColor);
            v.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
        } else {
            v = (TextView) view;
        }
        com.brideto.cashbox.model.fendatra.VoucherSorting voucherSorting = (com.brideto.cashbox.model.fendatra.VoucherSorting) items.get(i);
        v.setText(voucherSorting.getLabel());
        return v;
    }
}

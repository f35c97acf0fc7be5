/*
 * Supplies a list widget with the print form types whose category is INVOICE, each shown as a
 * padded text row carrying the type's label. The constructor reads padding, text size and text
 * colour from the theme, then copies every PrintFormType constant into a mutable list and removes
 * the non-invoice ones. findPosition maps a type back to its row so a caller can preselect it.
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
import java.util.Iterator;
import java.util.List;

import app.dialogs.PaddedAdapter;

import app.ui2.UiUtils;

public class InvoicePrintFormAdapter extends PaddedAdapter {
    /**
     * These are static, so constructing another adapter with a different context overwrites the
     * values used by every instance of this class.
     */
    private static int itemPadding;
    private static int textSize;
    private static int textColor;
    private List items;

    public InvoicePrintFormAdapter(Context ctx) {
        super();
        itemPadding = UiUtils.dpToPx(10);
        textSize = UiUtils.getThemeDimensionPixelSize(ctx, R.attr.controlTextSize);
        textColor = UiUtils.getThemeColor(ctx, R.attr.controlTextColor);

        // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList before
        // Iterator.remove drops the entries outside the invoice category.
        items = new ArrayList<>(Arrays.asList(com.brideto.cashbox.model.fendatra.PrintFormType.values()));
        for (Iterator<com.brideto.cashbox.model.fendatra.PrintFormType> it = items.iterator(); it.hasNext(); ) {
            com.brideto.cashbox.model.fendatra.PrintFormType t = it.next();
            if (t.getCategory() != com.brideto.cashbox.model.fendatra.PrintFormCategory.INVOICE) {
                it.remove();
            }
        }
    }

    /**
     * Compares by identity, which suits enum constants. Returns -1 for null or for a type outside
     * the invoice category.
     */
    public int findPosition(com.brideto.cashbox.model.fendatra.PrintFormType printFormType) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == printFormType) {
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
        // Every row reports id 0, so rows are identified by position and not by id.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        TextView v;
        // A recycled view already has its size, colour and padding from when it was created, so
        // only the label is replaced.
        if (view == null) {
            v = new TextView(viewGroup.getContext());
            v.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            v.setTextColor(textColor);
            v.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
        } else {
            v = (TextView) view;
        }
        com.brideto.cashbox.model.fendatra.PrintFormType printFormType = (com.brideto.cashbox.model.fendatra.PrintFormType) items.get(i);
        v.setText(printFormType.getLabel());
        return v;
    }
}

package views;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brideto.cashbox.model.fendatra.VoucherSorting;
import com.brideto.cashbox.samposone.R;

import app.dialogs.PaddedAdapter;

import app.ui2.UiUtils;

/**
 * Offers all VoucherSorting values in declaration order, so positions match enum ordinals.
 */
public class VoucherSortingAdapter extends PaddedAdapter {
    private static int itemPadding;
    private static int textSize;
    private static int textColor;
    private final VoucherSorting[] items;

    public VoucherSortingAdapter(Context ctx) {
        super();
        itemPadding = UiUtils.dpToPx(10);
        textSize = UiUtils.getThemeDimensionPixelSize(ctx, R.attr.controlTextSize);
        textColor = UiUtils.getThemeColor(ctx, R.attr.controlTextColor);

        items = VoucherSorting.values();
    }

    public int findPosition(VoucherSorting voucherSorting) {
        for (int i = 0; i < items.length; i++) {
            if (items[i] == voucherSorting) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int i) {
        return items[i];
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        TextView v;
        if (view == null) {
            v = new TextView(viewGroup.getContext());
            v.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            v.setTextColor(textColor);
            v.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
            v.setSingleLine();
            v.setMaxLines(1);
        } else {
            v = (TextView) view;
        }
        v.setText(items[i].getLabel());
        return v;
    }
}

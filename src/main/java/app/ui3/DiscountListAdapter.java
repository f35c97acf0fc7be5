/*
 * Feeds a display-only list that shows a receipt position's price after discounts, followed by one
 * row per discount with its percentage and amount in the given currency. setReceiptTotals loads
 * the discounts and the header price, picks gross or net figures by the price mode, and triggers a
 * redraw; until it is called the list has no rows. getCount, getItem, getItemId and getView all
 * rely on the same rule: row 0 is the header and row i shows discount i-1.
 */
package app.ui3;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.TextViewWithScaledImage;

import app.model.ReceiptPosition;
import app.model.ReceiptPositionDiscount;

import app.util.Utility;

import app.ui2.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class DiscountListAdapter extends BaseAdapter {

    // interner Datenspeicher
    private List discounts = new ArrayList<>();
    /**
     * Header amount for the position after discounts: gross when mode is 1, otherwise net.
     */
    private double originalPrice;

    // interne Variablen
    private final String currency;
    private final int textSize;
    private final int textColor;
    private final int iconSize;
    private final int mode; // 0=Netto, 1=Brutto

    public DiscountListAdapter(Context context, String currency, int priceType) {
        super();
        textSize = UiUtils.dpToPixels(context, 14);
        textColor = UiUtils.getThemeColor(context, R.attr.controlTextColor);

        iconSize = UiUtils.dpToPixels(context, 14);
        this.currency = currency;
        this.mode = priceType;
    }

    public void setReceiptTotals(ReceiptPosition receiptPosition){
        this.discounts = receiptPosition.getDiscounts();
        // Only mode 1 selects gross figures; every other value, not just 0, falls back to net.
        if(this.mode != 1)
            this.originalPrice = receiptPosition.getNetAfterDiscount(false);
        else
            this.originalPrice = receiptPosition.getGrossAfterDiscount(false);

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The header row exists only when there are discounts. For example, two discounts give
        // three rows, and none gives zero rows rather than a lone header.
        if( discounts.size() > 0) {
            return discounts.size() + 1;

        } else {
            return 0;

        }
    }

    @Override
    public Object getItem(int i) {
        // Row 0 is the price header; discounts start at row 1.
        if (i == 0) {
            return originalPrice;
        }
        return discounts.get(i - 1);
    }

    @Override
    public long getItemId(int i) {
        if (i == 0) {
            // The header is not a discount, so it has no id.
            return AdapterView.INVALID_ROW_ID;
        }
        return ((ReceiptPositionDiscount)discounts.get(i - 1)).getDiscountId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextViewWithScaledImage tvTmp;
        // Text size and color are set only on newly created views; recycled views keep them from
        // their first use.
        if(convertView == null) {
            tvTmp = new TextViewWithScaledImage(parent.getContext());

            tvTmp.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            tvTmp.setTextColor(textColor);
        } else {
            tvTmp = (TextViewWithScaledImage) convertView;
        }

        if( position == 0 ) {
            tvTmp.setText(parent.getContext().getString(R.string.lbl_priceOrigianl) + " " +
                    Utility.formatRounded(originalPrice, 6, Utility.TWO_TO_SIX_DECIMAL_FORMAT) + " " + currency);
            // A recycled discount row still carries the discount icon and its padding, so the
            // header clears both.
            tvTmp.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            tvTmp.setCompoundDrawablePadding(0);

        } else {
            double amount;

            final ReceiptPositionDiscount discount = ((ReceiptPositionDiscount)discounts.get(position-1));
            // Uses the same net/gross choice as the header, so the original price and the discount
            // amounts are stated in the same terms.
            if(this.mode != 1) {
                amount = discount.getBaseAmount();
            }
            else
                amount = discount.getGrossAmount();

            tvTmp.setText(discount.getText() + " (" + Utility.formatRounded(discount.getPercentage(), 2, Utility.UP_TO_TWO_DECIMAL_FORMAT) + "% = " +
                    Utility.formatRounded(amount, 6, Utility.TWO_TO_SIX_DECIMAL_FORMAT) + " " + currency + ")");

            tvTmp.setDrawableSize(iconSize, iconSize);
            tvTmp.setCompoundDrawablesWithIntrinsicBounds( R.drawable.discount, 0, 0, 0);
            tvTmp.setCompoundDrawablePadding(10);

        }

        return tvTmp;
    }

    @Override
    public boolean isEnabled(int position) {
        // No row reacts to taps or selection.
        return false;
    }

}

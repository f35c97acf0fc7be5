/*
 * Lists every PaymentStrategy constant as a plain text row for a PaddedAdapter-based list, in
 * declaration order. Each constant pairs a label string resource with a code taken from a strategy
 * class's typeName, and indexOfCode maps a stored code back to a row position. Rows are TextViews
 * built in code, with size and colour from the theme. The FORCE_INPUT row is struck through unless
 * setForceInputStrike(true) has been called.
 */
package app.settings;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import daldafen.payment.PaymentStrategyAll;
import daldafen.payment.PaymentStrategyFixedAmount;
import daldafen.payment.PaymentStrategyFixedRemainder;
import daldafen.payment.PaymentStrategyForceInput;
import daldafen.payment.PaymentStrategyPercentage;
import daldafen.payment.PaymentStrategyZero;

import com.brideto.cashbox.samposone.R;

import app.dialogs.PaddedAdapter;

import app.ui2.UiUtils;

public class PaymentStrategyAdapter extends PaddedAdapter {

    /**
     * The order of values() fixes the row positions: FORCE_INPUT is 0 and ZERO is 5.
     */
    private final PaymentStrategy[] strategies = PaymentStrategy.values();
    private final Context context;
    private final int textSize;
    private final int textColor;
    private final int padding;
    private boolean forceInputStrike = false;

    public PaymentStrategyAdapter(Context context) {
        this.context = context;
        // 10 dp converted to pixels and applied to all four sides.
        this.padding = UiUtils.dpToPx(10);
        // This is a pixel size from the theme, which is why COMPLEX_UNIT_PX is used below.
        this.textSize = UiUtils.getThemeDimensionPixelSize(context, R.attr.controlTextSize);
        this.textColor = UiUtils.getThemeColor(context, R.attr.controlTextColor);
    }

    /**
     * A linear search by code that returns the position, or -1 when no constant has that code. For
     * example, the code of ALL yields 4.
     */
    public int indexOfCode(String code) {
        for (int i = 0; i < strategies.length; i++) {
            if (strategies[i].getCode().equals(code)) return i;
        }
        return -1;
    }

    public void setForceInputStrike(boolean forceInputStrike) {
        this.forceInputStrike = forceInputStrike;
        // Redraws the rows so the strike-through follows the new flag.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.strategies.length;
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so callers have to go by position.
        return 0;
    }

    @Override
    public Object getItem(int i) {
        try {
            return this.strategies[i];
        }
        catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        TextView textView;
        if (view == null) {
            // New views are styled once here, and recycled ones keep that styling.
            textView = new TextView(this.context);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize);
            textView.setTextColor(this.textColor);
            textView.setPadding(padding, padding, padding, padding);
        }
        else {
            textView = (TextView) view;
        }

        PaymentStrategy strategy = this.strategies[position];
        // With the flag false, FORCE_INPUT is struck through; with it true, no row is. The flag is
        // set or cleared on every bind because views are recycled.
        if (!forceInputStrike && strategy == PaymentStrategy.FORCE_INPUT) {
            textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        else {
            textView.setPaintFlags(textView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }
        textView.setText(strategy.getLabelResId());

        return textView;
    }

    /**
     * The constant order is the display order, and each code comes from the matching strategy
     * class.
     */
    public enum PaymentStrategy {
        FORCE_INPUT(R.string.lbl_daldaFenForceInputPaymentStrategy, PaymentStrategyForceInput.typeName()),
        FIXED_REMAINDER(R.string.lbl_daldaFenFixedRemainderPaymentStrategy, PaymentStrategyFixedRemainder.typeName()),
        FIXED_AMOUNT(R.string.lbl_daldaFenFixedAmountPaymentStrategy, PaymentStrategyFixedAmount.typeName()),
        PERCENTAGE(R.string.lbl_daldaFenDefaultPaymentPercentage, PaymentStrategyPercentage.typeName()),
        ALL(R.string.lbl_daldaFenAllPaymentStrategy, PaymentStrategyAll.typeName()),
        ZERO(R.string.lbl_daldaFenZeroPaymentStrategy, PaymentStrategyZero.typeName());

        private final int labelResId;
        private final String code;

        PaymentStrategy(int labelResId, String code) {
            this.labelResId = labelResId;
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        public int getLabelResId() {
            return labelResId;
        }

    }
}

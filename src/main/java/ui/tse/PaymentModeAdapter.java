/*
 * Supplies the payment process modes as list rows. The nested enum pairs each mode with a stored
 * numeric code and a label resource, and the adapter shows the enum constants in declaration
 * order, one themed TextView per row. Callers turn a stored code into a row position with
 * indexOfCode, while getItemId hands back the code itself.
 */
package ui.tse;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.dialogs.PaddedAdapter;
import app.ui2.UiUtils;

import com.brideto.cashbox.samposone.R;

public class PaymentModeAdapter extends PaddedAdapter {


    public enum PaymentProcessMode {
        PAYMENT_PROCESS_SIMPLIFIED(0, R.string.lbl_paymentProcessMode_cashRound),
        PAYMENT_PROCESS_EXTENDED(1, R.string.lbl_paymentProcessMode_tipInputFields);

        /**
         * Numeric value kept apart from the ordinal; indexOfCode and getItemId match on it, so
         * changing it changes which row a stored value selects.
         */
        private final int code;
        private final int labelRes;

        PaymentProcessMode(int code, int labelRes) {
            this.code = code;
            this.labelRes = labelRes;
        }

        public int getCode() {
            return code;
        }

        public int getLabelRes() {
            return labelRes;
        }
    }

    /**
     * Snapshot of the constants in declaration order; positions index this array, so position 0 is
     * the simplified mode and 1 the extended one.
     */
    private final PaymentProcessMode[] modes = PaymentProcessMode.values();
    private final int horizontalPadding;
    private final int textSize;
    private final int textColor;


    /**
     * Resolves padding, text size and color once, in pixels, so getView needs no theme lookups per
     * row.
     */
    public PaymentModeAdapter(Context ctx) {
        horizontalPadding = UiUtils.dpToPixels(ctx, 10);
        textSize = UiUtils.getThemeDimensionPixelSize(ctx, R.attr.controlTextSize);
        textColor = UiUtils.getThemeColor(ctx, R.attr.controlTextColor);
    }


    /**
     * Linear search from position 0; for example code 1 gives position 1, and an unknown code such
     * as 7 gives -1, which callers must handle before selecting a row.
     */
    public int indexOfCode(int paymentProcessModeCode) {
        for (int i = 0; i < modes.length; i++) {
            if (modes[i].getCode() == paymentProcessModeCode)
                return i;
        }
        return -1;
    }


    @Override
    public int getCount() {
        return modes.length;
    }

    @Override
    public Object getItem(int position) {
        // An out-of-range position throws ArrayIndexOutOfBoundsException, a subclass of the caught
        // type, so it yields null instead of propagating.
        try {
            return modes[position];
        } catch (IndexOutOfBoundsException ex) {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        try {
            // The id is the mode code rather than the position; with codes 0 and 1 in declaration
            // order the two coincide.
            return modes[position].getCode();
        } catch (IndexOutOfBoundsException ex) {
            return -1;
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled view is reused as is; only a new TextView gets the size, color and padding,
        // while the label is set on every call.
        if(view == null) {
            view = new TextView(parent.getContext());
            ((TextView)view).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            ((TextView)view).setTextColor(textColor);
            // The horizontal value is applied to all four sides.
            view.setPadding(horizontalPadding, horizontalPadding, horizontalPadding, horizontalPadding);
        }

        ((TextView)view).setText(modes[position].getLabelRes());
        return view;
    }
}

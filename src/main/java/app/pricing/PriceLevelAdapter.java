/*
 * Lists all price levels as single-line text views and uses each level's number as the item id.
 * Unnamed levels get a generic label with their one-based position, and levels that are not active
 * are struck through. The static size, colour and padding are shared by all instances and reset by
 * each constructor from the theme of its context.
 */
package app.pricing;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import app.model.PriceLevel;

import app.dialogs.PaddedAdapter;

import app.ui2.UiUtils;
import app.devices.printing.ContextManager;
import app.devices.printing.ObjectStatus;

public class PriceLevelAdapter extends PaddedAdapter {
    private PriceLevel[] priceLevels;
    private static int textSize;
    private static int textColor;
    private static int padding;

    private Context context;

    public PriceLevelAdapter(Context context) {
        this.context = context;
        PriceLevelAdapter.padding = UiUtils.dpToPx(10);

        priceLevels = PriceLevel.getAll();

        PriceLevelAdapter.textSize = UiUtils.getThemeDimensionPixelSize(this.context, R.attr.controlTextSize);
        PriceLevelAdapter.textColor = UiUtils.getThemeColor(this.context, R.attr.controlTextColor);
    }

    @Override
    public int getCount() {
        return priceLevels.length;
    }

    @Override
    public Object getItem(int i) {
        return priceLevels[i];
    }

    @Override
    public long getItemId(int i) {
        // Item ids are level numbers, not positions.
        return priceLevels[i].getLevel();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {
        TextView priceLevelView;
        if (view == null) {
            priceLevelView = new TextView(context);
            priceLevelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, PriceLevelAdapter.textSize);
            priceLevelView.setTextColor(textColor);
            priceLevelView.setSingleLine();
        } else {
            priceLevelView = (TextView) view;
        }

        PriceLevel priceLevel = priceLevels[i];
        // An empty name shows the label followed by the position plus one, so the third row reads
        // as the label with 3.
        if (priceLevel.getName().equals("")) {
            priceLevelView.setText(ContextManager.getString(R.string.lbl_priceLevel) + (i + 1));
        } else {
            priceLevelView.setText(priceLevel.getName());
        }
        // Padding and paint flags are set on every bind because the view may be recycled from
        // another row.
        priceLevelView.setPadding(padding, padding, padding, padding);

        if(priceLevel.getStatus() != ObjectStatus.ACTIVE) {
            // strike through
            priceLevelView.setPaintFlags(priceLevelView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        else {
            // non-strike through
            priceLevelView.setPaintFlags(priceLevelView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }
        return priceLevelView;
    }
}

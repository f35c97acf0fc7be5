/*
 * Fixed two-entry adapter for choosing a discount type. Position 0 shows the open-type text and
 * position 1 the hidden-type text, both read from string resources. getItem returns null and
 * getItemId 0 for every position, so callers go by the selected position. Rows are styled from
 * theme attributes the same way as in DiscountSpinnerAdapter.
 */
package ui.discount;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import app.dialogs.PaddedAdapter;

import app.ui2.UiUtils;

public class DiscountTypeAdapter extends PaddedAdapter
{
    private Context context;
    /**
     * These static fields are shared by all instances and reset from the newest context on each
     * construction.
     */
    private static int padding;
    private static int textSize;
    private static int textColor;

    public DiscountTypeAdapter(Context pContext)
    {
        super();
        
        context = pContext;
        padding = UiUtils.dpToPx(10);
        textSize = UiUtils.getThemeDimensionPixelSize(context, R.attr.controlTextSize);
        textColor = UiUtils.getThemeColor(context, R.attr.controlTextColor);
    }

    public int getCount()
    {
        return 2;
    }

    public Object getItem(int position)
    {
        return null;
    }

    public long getItemId(int position)
    {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        TextView itemView;
        if (convertView == null)
        {
            itemView = new TextView(context);
            itemView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            itemView.setTextColor(textColor);
            itemView.setPadding(padding, padding, padding, padding);
        }
        else
        {
            itemView = (TextView) convertView;
        }
        // getCount is 2, so only positions 0 and 1 arrive here.
        switch (position)
        {
            case 0:
            {
                itemView.setText(context.getResources().getText(R.string.txt_discountTypeOpen));
                break;
            }
            case 1:
            {
                itemView.setText(context.getResources().getText(R.string.txt_discountTypeHidden));
                break;
            }
        }
        return itemView;
    }
}

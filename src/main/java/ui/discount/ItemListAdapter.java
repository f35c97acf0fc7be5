/*
 * Adapter listing every discount, including invisible and inactive ones, sorted by
 * Discount.DiscountComparator. The list is loaded once in the constructor, and getItems returns
 * that same list, so changes made through it show after notifyDataSetChanged. Each row gets a
 * selector background built from theme color and padding, and status sets the text alpha and the
 * diagonal stroke.
 */
package ui.discount;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import app.model.Discount;

import app.ui2.UiUtils;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ItemListAdapter extends BaseAdapter
{
    private final List items;
    private final int backgroundColor;
    private final int detailPadding;

    public ItemListAdapter(Context context) {
        super();
        // Theme values are read once from the constructor's context and reused for every row.
        this.detailPadding = UiUtils.getThemeDimensionPixelSize(context, R.attr.listviewDetailScreenDistance);
        this.backgroundColor = UiUtils.getThemeColor(context, R.attr.listItemBackgroundColor);
        items = Discount.getAll();

        Collections.sort(items, new Discount.DiscountComparator());
    }

    /**
     * Same linear search as DiscountSpinnerAdapter, but without placeholder entries, so positions
     * match the sorted discount list directly.
     */
    public int indexOfId(long pDiscountId)
    {
        int index = -1;
        Iterator it = items.iterator();
        while (it.hasNext())
        {
            index++;
            Discount discount = (Discount) it.next();
            if (discount.getId() == pDiscountId)
            {
                return index;
            }
        }
        return -1;
    }

    public List getItems() {
        return items;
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
        return ((Discount) items.get(position)).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_simplelistitem_small, parent, false);
        }

        Discount discount = (Discount) items.get(position);
        TextView discountTextTextView = (TextView) convertView.findViewById(R.id.simpleListItemText);
        View diagonalStroke = convertView.findViewById(R.id.diagonalStrokeView);

        // A new selector drawable is built on every call, recycled rows included.
        StateListDrawable drawable = UiUtils.createCustomSelectorDrawable(parent.getContext(), backgroundColor, UiUtils.maxAlpha, 0, true, 0, detailPadding);
        convertView.setBackground(drawable);

        discountTextTextView.setText(discount.getText());

        // INVISIBLE dims the text to alpha 100 of 255 and shows the stroke, INACTIVE keeps full
        // alpha with the stroke, and other statuses get full alpha with no stroke. Alpha is set in
        // every branch because a recycled row may still be dimmed.
        switch (discount.getStatus()) {
            case INVISIBLE:
                discountTextTextView.setTextColor(discountTextTextView.getTextColors().withAlpha(100));
                diagonalStroke.setVisibility(View.VISIBLE);
                break;
            case INACTIVE:
                discountTextTextView.setTextColor(discountTextTextView.getTextColors().withAlpha(255));
                diagonalStroke.setVisibility(View.VISIBLE);
                break;
            default:
                discountTextTextView.setTextColor(discountTextTextView.getTextColors().withAlpha(255));
                diagonalStroke.setVisibility(View.GONE);
                break;
        }

        return convertView;
    }
}

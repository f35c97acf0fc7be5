/*
 * List adapter for discounts whose usage bits overlap a given mask, leaving out INVISIBLE ones and
 * sorting the rest with Discount.DiscountComparator. The list is filtered and sorted once in the
 * constructor, so later changes to discounts need a new adapter. Each row shows the text, a
 * diagonal stroke for any status other than ACTIVE, and the memo line only when it is non-empty.
 */
package ui.discount;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import app.model.Discount;

import app.devices.printing.ObjectStatus;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DiscountSelectionAdapter extends BaseAdapter {
    private List discounts;

	private Context context;
	private LayoutInflater inflater;

	public DiscountSelectionAdapter(Context pContext, int pUsageMask)
	{
		super();
		
		context = pContext;
		inflater = LayoutInflater.from(context);

		// The list returned by Discount.getAll is filtered and sorted directly, so it must support
		// Iterator.remove.
		discounts = Discount.getAll();
        Iterator it = discounts.iterator();
        while (it.hasNext())
        {
            Discount p = (Discount) it.next();
            // A discount is removed when its usage shares no bit with the mask. For example, usage
            // 0b0101 with mask 0b0010 gives 0 and is removed, while mask 0b0100 gives 4 and is
            // kept. A result with the sign bit set is also removed.
            if ((p.getUsage() & pUsageMask) <= 0 || p.getStatus() == ObjectStatus.INVISIBLE)
            {
                it.remove();
            }
        }
		Collections.sort(discounts, new Discount.DiscountComparator());
	}

	public int getCount() 
	{
		return discounts.size();
	}

	public Object getItem(int position) 
	{
		return discounts.get(position);
	}

	public long getItemId(int position) 
	{
		return ((Discount) discounts.get(position)).getId();
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
        if (convertView == null)
        {
        	convertView = inflater.inflate(R.layout.fragment_discount_selection_listviewitem, parent, false);
        }
        TextView discountTextTextView = (TextView) convertView.findViewById(R.id.discountText);
        TextView discountMemoTextView = (TextView) convertView.findViewById(R.id.discountMemoText);
        View diagonalStrokeView = (View) convertView.findViewById(R.id.diagonalStrokeView);
        
        Discount discount = (Discount) discounts.get(position);
        discountTextTextView.setText(discount.getText());
        if (discount.getStatus() == ObjectStatus.ACTIVE)
        {
            diagonalStrokeView.setVisibility(View.GONE);
        }
        else
        {
            diagonalStrokeView.setVisibility(View.VISIBLE);
        }
        // The memo text must be non-null for the length check.
        if (discount.getMemoText().length() > 0)
        {
        	discountMemoTextView.setText(discount.getMemoText());
        	discountMemoTextView.setVisibility(View.VISIBLE);
        }
        else
        {
        	// The text is cleared as well as hidden because a recycled row may still hold a
        	// previous memo.
        	discountMemoTextView.setText("");
        	discountMemoTextView.setVisibility(View.GONE);
        }

        return convertView;
	}

}

/*
 * Spinner adapter listing discounts filtered like the selection list, but left unsorted, behind
 * two placeholder entries. Id -1 labeled "---" sits at position 0, and id -2 with the "discount
 * not allowed" text sits at position 1. Rows are plain single-line TextViews styled from theme
 * attributes, struck through for discounts that are not ACTIVE. indexOfId maps a discount id,
 * including the placeholder ids, back to a spinner position.
 */
package ui.discount;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import app.model.BaseEntity;
import app.model.Discount;
import app.model.RecordType;

import app.devices.printing.ObjectStatus;

import app.dialogs.PaddedAdapter;

import app.ui2.UiUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DiscountSpinnerAdapter extends PaddedAdapter
{
    private Context context;
    private List items;
    /**
     * These static fields are shared by all instances and overwritten on each construction from
     * the newest context's theme.
     */
    private static int padding;
    private static int textSize;
    private static int textColor;

    public DiscountSpinnerAdapter(Context pContext, int pUsageMask)
    {
        super();
        
        context = pContext;
        padding = UiUtils.dpToPx(10);
        textSize = UiUtils.getThemeDimensionPixelSize(context, R.attr.controlTextSize);
        textColor = UiUtils.getThemeColor(context, R.attr.controlTextColor);

        // Filtering works on a copy, so the list from Discount.getAll is left as it was.
        items = new ArrayList(Discount.getAll());
        Iterator it = items.iterator();
        while (it.hasNext())
        {
            Discount p = (Discount) it.next();
            if ((p.getUsage() & pUsageMask) <= 0 || p.getStatus() == ObjectStatus.INVISIBLE)
            {
                it.remove();
            }
        }
        // Inserting at index 0 twice puts the -1 entry first, e.g. [A, B] becomes [---, not
        // allowed, A, B].
        items.add(0, new SpecialDiscountItem(-2, pContext.getString(R.string.lbl_discountNotAllowed)));
        items.add(0, new SpecialDiscountItem(-1, "---"));
    }
    
    /**
     * A BaseEntity subclass so placeholders share the list, getLabel and getId with real
     * discounts; it reports the DISCOUNT record type.
     */
    private static class SpecialDiscountItem extends BaseEntity
    {
        private long id;
        private String label;
        
        public SpecialDiscountItem(long pId, String pMarker)
        {
            id = pId;
            label = pMarker;
        }
        
        public long getId()
        {
            return id;
        }
        
        public String getLabel()
        {
            return label;
        }
        
        public RecordType getEntityType()
        {
            return RecordType.DISCOUNT;
        }
    }
    
    /**
     * Scans linearly and returns the first matching position, e.g. id -2 gives 1, or -1 when no
     * entry has the id.
     */
    public int indexOfId(long pDiscountId)
    {
        int index = -1;
        Iterator it = items.iterator();
        while (it.hasNext())
        {
            index++;
            BaseEntity d = (BaseEntity) it.next();
            if (d.getId() == pDiscountId)
            {
                return index;
            }
        }
        return -1;
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return ((BaseEntity) items.get(position)).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        TextView itemView;
        if (convertView == null)
        {
            itemView = new TextView(context);
            itemView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            itemView.setTextColor(textColor);
            itemView.setPadding(padding, padding, padding, padding);
            itemView.setSingleLine();
        }
        else
        {
            itemView = (TextView) convertView;
        }

        BaseEntity item = (BaseEntity) items.get(position);
        itemView.setText(item.getLabel());
        // Placeholders are not Discount instances and so are never struck through. The flag is
        // cleared explicitly because a recycled view may still carry it.
        if (item instanceof Discount && ((Discount) item).getStatus() != ObjectStatus.ACTIVE)
        {
            itemView.setPaintFlags(itemView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        else
        {
            itemView.setPaintFlags(itemView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }
        return itemView;
    }
}

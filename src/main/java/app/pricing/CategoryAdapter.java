/*
 * Supplies all product groups, sorted with the group comparator, to a list or spinner as
 * single-line text views. Both getView and getPaddedView go through bindView. The normal view
 * indents each name by its depth in the parent chain and adds padding, while the padded variant
 * shows the bare name. Text size, colour and padding are static, so each new instance overwrites
 * them for every instance, using the theme of its own context.
 */
package app.pricing;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import app.model.ProductGroup;

import java.util.Collections;
import java.util.List;

import app.dialogs.PaddedAdapter;

import app.ui2.UiUtils;
import app.devices.printing.ObjectStatus;

public class CategoryAdapter extends PaddedAdapter {
    /**
     * Filled and sorted once in the constructor, so positions and ids only change when a new
     * adapter is built.
     */
    private List items;
    private static int textSize;
    private static int textColor;
    private static int padding;


    private Context context;

    public CategoryAdapter(Context context) {
        this.context = context;

        CategoryAdapter.padding = UiUtils.dpToPx(10);
        CategoryAdapter.textSize = UiUtils.getThemeDimensionPixelSize(context, R.attr.controlTextSize);
        CategoryAdapter.textColor = UiUtils.getThemeColor(context, R.attr.controlTextColor);

        items = ProductGroup.getAll();
        Collections.sort(items, new ProductGroup.ProductGroupComparator());
    }

    /**
     * Returns the index of the first group with this id, or -1 when none matches or the list is
     * empty.
     */
    public int positionOfId(long id) {
        int position = -1;
        for(ProductGroup pg : (List<ProductGroup>)items) {
            position++;
            if(pg.getId() == id) {
                return position;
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
        return ((ProductGroup)items.get(i)).getId();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {
        View prodGroupView = bindView(i, view, viewgroup, true);
        // Padding is applied on every call, so recycled views get it too; getPaddedView does not
        // set it.
        prodGroupView.setPadding(padding, padding, padding, padding);
        return prodGroupView;
    }

    @Override
    public View getPaddedView(int i, View view, ViewGroup viewgroup) {
        return bindView(i, view, viewgroup, false);
    }

    private View bindView(int i, View prodGroupView, ViewGroup viewgroup, boolean withIndent) {
        TextView cpgTV = null;
        if (prodGroupView == null) {
            cpgTV = new TextView(context);
            cpgTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, CategoryAdapter.textSize);
            cpgTV.setTextColor(textColor);
            cpgTV.setSingleLine();
            cpgTV.setMaxLines(1);
        } else {
            cpgTV = (TextView) prodGroupView;
        }

        ProductGroup pg = (ProductGroup) items.get(i);

        String spaces = "";
        if(withIndent) {
            // Walks up the parent chain, adding ten spaces per ancestor until it reaches a group
            // whose parent id is -1. For example, a group under a top-level group gets level 1 and
            // ten spaces. If 99 steps pass without reaching such a group, the loop stops and the
            // indentation is dropped entirely.
            ProductGroup curGroup = pg;
            // generate pre-spaces according to level; from level 99 on no indentation is shown
            int level = 0;
            while(level < 100 && level != 99) {
                if(curGroup.getParentProductGroupId() == -1) {
                    break;
                }
                spaces += "          ";
                curGroup = curGroup.getParent();
                level++;
            }
            if(level == 99) {
                spaces = "";
            }
        }
        cpgTV.setText(spaces + pg.getText());

        // check status and inform with strike out
        if(pg.getStatus() == ObjectStatus.ACTIVE) {
            cpgTV.setPaintFlags(cpgTV.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }
        else {
            cpgTV.setPaintFlags(cpgTV.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        return cpgTV;
    }
}

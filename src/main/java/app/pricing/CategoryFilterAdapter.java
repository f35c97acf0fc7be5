/*
 * Feeds the same sorted product groups as a filter list, with an extra entry at position 0 that
 * means "show all". That entry is labelled from a string resource instead of the group's text.
 * getView binds indented rows, while getPaddedView always builds a new view without indentation or
 * padding and with 14sp text. Padding is applied only when bindView creates a view, so recycled
 * views keep whatever padding they had. The static size, colour and padding are shared by all
 * instances and reset by each constructor.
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

public class CategoryFilterAdapter extends PaddedAdapter {
    /**
     * Index 0 holds the group looked up with id -1, and the real groups start at index 1, so a
     * real group's position is its sorted index plus one.
     */
    private List items;
    private static int textSize;
    private static int textColor;
    private static int padding;


    private Context context;

    public CategoryFilterAdapter(Context context) {
        this.context = context;

        CategoryFilterAdapter.padding = UiUtils.dpToPx(10);
        CategoryFilterAdapter.textSize = UiUtils.getThemeDimensionPixelSize(context, R.attr.controlTextSize);
        CategoryFilterAdapter.textColor = UiUtils.getThemeColor(context, R.attr.controlTextColor);

        items = ProductGroup.getAll();
        Collections.sort(items, new ProductGroup.ProductGroupComparator());
        // first entry stands for "show all entries"
        items.add(0, ProductGroup.findById(-1L));
    }

    /**
     * Linear search returning the first position with this id, counting the "show all" entry as 0,
     * or -1 when nothing matches.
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
        return bindView(i, view, viewgroup, true);
    }

    @Override
    public View getPaddedView(int i, View view, ViewGroup viewgroup) {
        // Passing null makes bindView build a new view each time. setTextSize(float) takes scaled
        // pixels, unlike the pixel size that bindView set.
        TextView prodGroupView = (TextView) bindView(i, null, viewgroup, false);
        prodGroupView.setPadding(0, 0, 0, 0);
        prodGroupView.setTextSize(14.0f);
        return prodGroupView;
    }

    private View bindView(int i, View prodGroupView, ViewGroup viewgroup, boolean withIndent) {
        TextView cpgTV = null;
        if (prodGroupView == null) {
            cpgTV = new TextView(context);
            cpgTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, CategoryFilterAdapter.textSize);
            cpgTV.setTextColor(textColor);
            cpgTV.setPadding(padding, padding, padding, padding);
            cpgTV.setSingleLine();
            cpgTV.setMaxLines(1);
        } else {
            cpgTV = (TextView) prodGroupView;
        }

        ProductGroup pg = (ProductGroup) items.get(i);

        String spaces = "";
        if(withIndent) {
            ProductGroup curGroup = pg;
            // generate pre-spaces according to level; from level 99 on no indentation is shown
            int level = 0;
            // Same parent walk as the indented category list: ten spaces per ancestor until a
            // group with parent id -1, and no indentation at all once 99 levels are reached.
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
        // Position 0 is the "show all" entry: its text comes from the label resource and its
        // strike-through is always cleared, whatever the stored group's status.
        if(i == 0) {
            cpgTV.setText(R.string.lbl_showAllEntries);
            cpgTV.setPaintFlags(cpgTV.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }
        else {
            cpgTV.setText(spaces + pg.getText());
            // check status and inform with strike out
            if(pg.getStatus() == ObjectStatus.ACTIVE) {
                cpgTV.setPaintFlags(cpgTV.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }
            else {
                cpgTV.setPaintFlags(cpgTV.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }

        return cpgTV;
    }
}

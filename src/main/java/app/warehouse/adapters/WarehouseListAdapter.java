/*
 * Shows warehouse-type Balance entries as rows, sorted by sort index and filtered once in the
 * constructor. getView fills each row with a nesting indent, status styling, an optional image and
 * an optional read-only rating. All positions refer to this filtered list, which getItems hands
 * out directly.
 */
package app.warehouse.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.RatingBar;

import app.model.AccountType;
import app.model.Balance;

import app.util.ImageHelper;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.ui2.UiUtils;

public class WarehouseListAdapter extends BaseAdapter {

    /**
     * largeSpacing is the image size (50 dp) and smallSpacing is the indent per parent level (20
     * dp). detailScreenDistance is passed to the row background drawable.
     */
    private final int largeSpacing, detailScreenDistance, smallSpacing;
    private final int itemBackgroundColor;

    private final List items;
    public WarehouseListAdapter(final Context context, final String filterString) {
        largeSpacing = UiUtils.dpToPixels(context, 50);
        detailScreenDistance = UiUtils.getThemeDimensionPixelSize(context, R.attr.listviewDetailScreenDistance);
        smallSpacing = UiUtils.dpToPixels(context, 20);
        itemBackgroundColor = UiUtils.getThemeColor(context, R.attr.listItemBackgroundColor);

        items = Balance.getListByType(AccountType.WAREHOUSE);
        Collections.sort(items, new Balance.SortIndexComparator());
        // A null or empty filter keeps every warehouse. Otherwise matching ignores case.
        if(filterString != null && filterString.length()>0) {
            String filterStringLc = filterString.toLowerCase();
            Iterator iterator = items.iterator();

            while (iterator.hasNext()) {
                final Balance i = (Balance) iterator.next();
                // A row stays if its text contains the filter, if its number starts with it, or if
                // any later line of a multi-line number starts with it. For example, a two-line
                // number A12 and B34 matches the filter b3.
                if(!i.getText().toLowerCase().contains(filterStringLc) && !i.getNumber().toLowerCase().startsWith(filterStringLc) && !i.getNumber().toLowerCase().contains("\n"+filterStringLc)) {
                    iterator.remove();
                }
            }
        }
    }


    public int indexOfItem(final Balance item)
    {
        int idx = -1;
        for (final Balance x : (List<Balance>) items) {
            ++idx;
            // Compares references, so an equal Balance held as a different object is not found and
            // gives -1.
            if(x == item) {
                return idx;
            }
        }

        return -1;
    }

    public List getItems()
    {
        // Returns the adapter's own list, not a copy, so changes made through it change the rows
        // shown.
        return items;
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
        return ((Balance)items.get(i)).getId();
    }

    @Override
    public View getView(int position, View previousView, ViewGroup parent) {

        final View view;
        final View boxView;
        final ImageView iv;
        final TextView tv;
        final RatingBar rb;
        final View diagonalStrokeView;

        // The layout is inflated only when no recycled view is given. Child views are looked up
        // again on every call.
        if(previousView == null) {
            //noinspection ConstantConditions
            view = LayoutInflater.from( parent.getContext() ).inflate(R.layout.fragment_warehouse_listitem, parent, false);
        }
        else {
            view = previousView;
        }
        boxView = view.findViewById(R.id.boxView);
        iv = (ImageView)view.findViewById(R.id.imageView);
        tv = (TextView)view.findViewById(R.id.itemText);
        rb = (RatingBar)view.findViewById(R.id.ratingBar);
        diagonalStrokeView = view.findViewById(R.id.diagonalStrokeView);

        final Balance balance = (Balance)items.get(position);

        view.setBackground( UiUtils.createCustomSelectorDrawable(parent.getContext(), itemBackgroundColor, UiUtils.maxAlpha, 0, true, 0, detailScreenDistance) );

        // indent by nesting depth; reaching 99 levels means a parent cycle
        Balance b = balance;
        int leftMargin = 0;
        String prefix = "";
        // Example: a balance two levels below a top-level warehouse gets leftMargin of two
        // smallSpacing steps, about 40 dp.
        for(int i=0; i<100; i++) {
            if(i == 99) {
                prefix = "!!! ";
                leftMargin = 0;
                break;
            }
            if(b.getParentId() == -1L) {
                break;
            }
            leftMargin += smallSpacing;
            b = b.getParent();
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)boxView.getLayoutParams();
        params.leftMargin = leftMargin;
        boxView.setLayoutParams(params);


        tv.setText(prefix + balance.getText());
        // Alpha is set in every branch because a recycled row may still carry the faded color of
        // an invisible row. INVISIBLE and INACTIVE both show the diagonal stroke.
        switch (balance.getStatus()) {
            case INVISIBLE:
                tv.setTextColor(tv.getTextColors().withAlpha(100));
                diagonalStrokeView.setVisibility(View.VISIBLE);
                break;
            case INACTIVE:
                tv.setTextColor(tv.getTextColors().withAlpha(255));
                diagonalStrokeView.setVisibility(View.VISIBLE);
                break;
            default:
                tv.setTextColor(tv.getTextColors().withAlpha(255));
                diagonalStrokeView.setVisibility(View.GONE);
                break;
        }

        final String imagePath = balance.getImagePath();
        // An empty path hides the image. Otherwise the image is loaded at largeSpacing by
        // largeSpacing.
        if(imagePath.length() > 0) {
            iv.setImageBitmap( ImageHelper.loadImage(parent.getContext(), imagePath, largeSpacing, largeSpacing) );
            iv.setVisibility(View.VISIBLE);
        }
        else {
            iv.setVisibility(View.GONE);
        }

        // The bar is disabled so it only displays the value. A rating of zero or less hides it.
        if(balance.getRating()>0) {
            rb.setVisibility(View.VISIBLE);
            rb.setEnabled(false);
            rb.setRating(balance.getRating());
        }
        else {
            rb.setVisibility(View.GONE);
        }

        return view;
    }

}

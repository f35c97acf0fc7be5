/*
 * Supplies a grid of group tiles. The constructor and updateGroups filter and sort the given
 * groups, and they put a synthetic favorites tile in front when any kept group has a rated
 * customer that matches the cashbox. They also fetch per-group receipt counts from the statistics
 * object. getView renders each tile from that list and count map. updateGroups replaces the list
 * and the counts together before notifying the grid, so the two stay in step.
 */
package app.overview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.customeroverview.CustomerReceiptStatistics;
import com.brideto.commonslib.view.TextViewWithScaledImage;

import app.devices.printing.ObjectStatus;
import app.model.Customer;
import app.model.CustomerGroup;
import app.model.Setting;
import app.ui2.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"rawtypes"})
public class GroupGridAdapter extends BaseAdapter {

    // Tile that stands for no stored group: its label and colours come from resources once, at
    // construction, and its status is fixed to ACTIVE, so it never gets the inactive stroke.
    // ProductGridAdapter recognises it by type.
    public static class FavoritesGroup extends CustomerGroup {
        private final String name;
        private final int color;
        private final int textColor;

        public FavoritesGroup(long id, Context context) {
            super(id);
            this.name = context.getString(R.string.lbl_favorites);
            this.color = UiUtils.getColor(context, R.color.my_grey_medium);
            this.textColor = UiUtils.getColor(context, R.color.my_white);
        }

        @Override
        public int getBgColorValue() {
            return color;
        }

        @Override
        public String getName() {
            return this.name;
        }

        @Override
        public ObjectStatus getStatus() {
            return ObjectStatus.ACTIVE;
        }

        @Override
        public int getTextColorValue() {
            return this.textColor;
        }
    }

    // Both values are read from settings once, when the adapter is built, so a later settings
    // change only shows up in a new adapter.
    private final int buttonHeight 	= Setting.COMMAND_BTN_HEIGHT.getIntValue();
    private final int fontSize 		= Setting.RECEIPT_FONT_SIZE.getIntValue();
    private final CustomerGroup favoritesGroup;
    private List groups;
    private Map productCounts;

    public GroupGridAdapter(Context context, List<CustomerGroup> productGroups, CustomerReceiptStatistics overviewState) {
        this.favoritesGroup = new GroupGridAdapter.FavoritesGroup(-1L, context);
        updateGroups(productGroups, overviewState);
    }

    // Keeps groups that are not INVISIBLE and are visible in the cashbox, and sorts them. Along
    // the way it notes whether any kept group holds a customer with a positive rating that matches
    // the cashbox.
    private List buildGroups(List<CustomerGroup> pProductGroups) {
        List groups = new ArrayList();
        boolean hasFavorites = false;
        for (CustomerGroup productGroup : pProductGroups) {
            if (productGroup.getStatus() == ObjectStatus.INVISIBLE || !productGroup.isVisibleInCashbox()) {
                continue;
            }
            groups.add(productGroup);
            for (Customer customer : (List<Customer>)productGroup.getProducts()) {
                if (customer.getRating() > 0 && customer.isCashboxMatch()) {
                    hasFavorites = true;
                    // One hit is enough, so the rest of this group's customers are skipped; later
                    // groups are still checked for visibility.
                    break;
                }
            }
        }
        // Sorting happens before the favorites tile is inserted, so that tile always sits at
        // position 0 whatever the comparator would say.
        Collections.sort(groups, new CustomerGroup.SortOrderComparator());
        if (hasFavorites) {
            groups.add(0, favoritesGroup);
        }
        return groups;
    }

    public void updateGroups(List<CustomerGroup> pProductGroups, CustomerReceiptStatistics overviewState) {
        groups = buildGroups(pProductGroups);
        productCounts = overviewState.countReceiptsByGroup();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return ((CustomerGroup)groups.get(position)).getId();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        TextViewWithScaledImage textView;

        if (convertView == null) {
            // Inflating with the parent but not attaching gives the view layout params, which the
            // height assignment below can change.
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_customer_overview_groups_griditem, parent, false);
            textView = view.findViewById(R.id.customerGroupGridItemText);
        } else {
            view = convertView;
            textView = view.findViewById(R.id.customerGroupGridItemText);
        }
        ImageView diagonalStrokeView = view.findViewById(R.id.diagonalStrokeView);
        TextView receiptCountTextView = view.findViewById(R.id.receiptCountTextView);

        // Every visual property is set on each call, because a recycled view still carries the
        // icon, colours, badge and stroke of the tile it showed before.
        CustomerGroup productGroup = (CustomerGroup)groups.get(position);
        view.getLayoutParams().height = buttonHeight;
        if (productGroup instanceof FavoritesGroup) {
            textView.setCompoundDrawables(UiUtils.getDrawable(parent.getContext(), R.drawable.favorite), null, null, null);
            // The star icon is 70% of the tile height: a height of 100 gives a 70 by 70 icon. This
            // local value only sizes the icon and leaves the text size field alone.
            int fontSize = (int)(buttonHeight * 0.7);
            textView.setDrawableSize(fontSize, fontSize);
        } else {
            textView.setCompoundDrawables(null, null, null, null);
        }
        view.setBackground(UiUtils.createSelectorDrawable(parent.getContext(), productGroup.getBgColorValue()));
        textView.setText(productGroup.getName());
        textView.setTextSize(fontSize);
        textView.setTextColor(productGroup.getTextColorValue());
        // A group absent from the count map, or with a count of zero, hides the badge instead of
        // showing 0.
        Integer productCount = ((Integer)productCounts.get(productGroup.getId()));
        if (productCount != null && productCount > 0) {
            receiptCountTextView.setVisibility(View.VISIBLE);
            receiptCountTextView.setText(Integer.toString(productCount));
        } else {
            receiptCountTextView.setVisibility(View.GONE);
        }

        if (productGroup.getStatus() == ObjectStatus.INACTIVE) {
            diagonalStrokeView.setVisibility(View.VISIBLE);
        } else {
            diagonalStrokeView.setVisibility(View.INVISIBLE);
        }

        return view;
    }
}

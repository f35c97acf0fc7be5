/*
 * Feeds a grid of customer tiles from a full customer list. The constructor fixes the mode
 * (favorites, all, or one group) and the lowercased search terms. updateProducts runs the filter
 * and sort and stores the statistics used when binding. getView builds each tile once and rebinds
 * it per position, and isEnabled lets the grid refuse clicks on customers that are not ACTIVE or
 * whose group is not.
 */
package app.overview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.brideto.cashbox.view.customeroverview.CustomerOverviewItemView;
import com.brideto.cashbox.view.customeroverview.CustomerReceiptStatistics;

import app.devices.printing.ObjectStatus;
import app.model.Customer;
import app.model.CustomerGroup;
import app.model.Setting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"rawtypes"})
public class ProductGridAdapter extends BaseAdapter {
    private final boolean favoritesMode;
    private final long groupId;
    private final String[] searchTerms;
    private final int buttonFontSize;
    private final int buttonHeight;

    private List items;
    private CustomerReceiptStatistics overviewState;

    public ProductGridAdapter(CustomerGroup pGroup, String pSearchTerm, List<Customer> pProducts, CustomerReceiptStatistics pOverviewState) {
        this.buttonFontSize = Setting.PRODUCT_BUTTON_FONT_SIZE.getIntValue();
        this.buttonHeight = Setting.PRODUCT_BUTTON_HEIGHT.getIntValue();

        favoritesMode = pGroup instanceof GroupGridAdapter.FavoritesGroup;
        groupId = pGroup.getId();
        // Terms are split on single spaces, so 'a  b' also yields an empty term; every field
        // contains an empty string, so that term matches any customer.
        if (pSearchTerm != null && pSearchTerm.length() > 0) {
            pSearchTerm = pSearchTerm.toLowerCase();
            searchTerms = pSearchTerm.split(" ");
        } else
            searchTerms = new String[0];
        updateProducts(pProducts, pOverviewState);
    }

    // Linear scan of the current filtered list; returns -1 when the id is not among the shown
    // items, including when the customer was filtered out.
    public int indexOfProduct(long pProductId) {
        for (int i = 0; i < items.size(); i++) {
            Customer product = (Customer) items.get(i);
            if (product.getId() == pProductId) {
                return i;
            }
        }
        return -1;
    }

    // Depends only on its arguments. It drops hidden and deleted customers and groups, applies
    // either the search terms or the mode, then sorts the result.
    private static List filterProducts(boolean pFavoritesMode, long pGroupId, String[] pSearchTerms, List<Customer> pProducts) {
        List buttons = new ArrayList();
        nextProduct:
        for (Customer product : pProducts) {
            CustomerGroup pGroup = product.getCustomerGroup();
            // INACTIVE customers and groups pass this filter and stay listed; isEnabled is what
            // blocks clicks on them.
            if (product.getStatus() == ObjectStatus.INVISIBLE
                    || product.getStatus() == ObjectStatus.DELETED
                    || pGroup.getStatus() == ObjectStatus.INVISIBLE
                    || pGroup.getStatus() == ObjectStatus.DELETED
                    || !product.isCashboxMatch()
                    || !pGroup.isVisibleInCashbox()
                    ) {
                continue;
            }
            // When any search term is present, the favorites and group restrictions are skipped,
            // so a search covers every visible customer.
            if (pSearchTerms.length > 0) {
                // terms starting with "-" exclude matching products, all other terms must match
                for (String s : pSearchTerms) {
                    if (s.startsWith("-")) {
                        // A lone '-' leaves an empty exclusion, which is ignored rather than
                        // excluding everything.
                        String excluded = s.substring(1);
                        if (excluded.length() > 0) {
                            if (product.getName().toLowerCase().contains(excluded)
                                    || product.getName2().toLowerCase().contains(excluded) || product.matchesSearch(excluded)
                                    || product.getDisplayName().toLowerCase().contains(excluded)
                                    || product.getStreet().toLowerCase().contains(excluded)
                                    || product.getCity().toLowerCase().contains(excluded)
                                    || product.getCountry().toLowerCase().contains(excluded)
                                    || product.getEmail().toLowerCase().contains(excluded)
                                    || product.getPostalCode().contains(excluded)
                                    || product.getPhoneMobile().contains(excluded)
                                    || product.getCustomerNumber().contains(excluded)
                                    )
                                continue nextProduct;
                        }
                        continue;
                    }
                    // A positive term passes if any one field contains it. Postal code, mobile
                    // phone and customer number are compared as stored, and the other fields in
                    // lower case. Example: with terms 'berg -street', a customer whose city holds
                    // 'berg' is kept unless some field holds 'street'.
                    if (
                            product.getName().toLowerCase().contains(s)
                                    || product.getName2().toLowerCase().contains(s) || product.matchesSearch(s)
                                    || product.getDisplayName().toLowerCase().contains(s)
                                    || product.getStreet().toLowerCase().contains(s)
                                    || product.getCity().toLowerCase().contains(s)
                                    || product.getCountry().toLowerCase().contains(s)
                                    || product.getEmail().toLowerCase().contains(s)
                                    || product.getPostalCode().contains(s)
                                    || product.getPhoneMobile().contains(s)
                                    || product.getCustomerNumber().contains(s)
                                    )
                        continue;
                    // A single unmatched positive term is enough to drop the customer.
                    continue nextProduct;
                }
                buttons.add(product);
            } else if (pFavoritesMode) {
                if (product.getRating() > 0)
                    buttons.add(product);
            } else if (pGroupId == -1)
                buttons.add(product);
            else if (product.getCustomerGroupId() == pGroupId)
                buttons.add(product);

        }
        if (pFavoritesMode)
            Collections.sort(buttons, new Customer.RatingComparator());
        else
            Collections.sort(buttons, new Customer.GroupSortComparator());
        return buttons;
    }

    public void updateProducts(List<Customer> pProducts, CustomerReceiptStatistics pOverviewState) {
        items = filterProducts(favoritesMode, groupId, searchTerms, pProducts);
        overviewState = pOverviewState;
        notifyDataSetChanged();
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
        return ((Customer) items.get(position)).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        CustomerOverviewItemView customerView;
        if (convertView == null) {
            customerView = new CustomerOverviewItemView(parent.getContext());
            customerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, buttonHeight));

            // These settings are applied only when a tile is created. Recycled tiles keep them, so
            // only bind and refresh run for each position.
            customerView.setHighlighted(true);
            customerView.setImageVisible(true);
            customerView.setTransparency(0);
            customerView.setTextSizeSp(buttonFontSize);
            // A clickable child would consume the touch, so clicking is turned off to let the
            // grid's own item click handling receive taps.
            customerView.setClickable(false);
        } else {
            customerView = (CustomerOverviewItemView) convertView;
        }
        customerView.bind((Customer) items.get(position), overviewState);
        customerView.refresh();
        return customerView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only a customer that is ACTIVE and whose group is ACTIVE can be clicked; INACTIVE ones
        // are shown but disabled.
        Customer product = (Customer) items.get(position);
        return product.getStatus() == ObjectStatus.ACTIVE && product.getCustomerGroup().getStatus() == ObjectStatus.ACTIVE;
    }
}

/*
 * Builds the customer list for a list view: the constructor loads all customers, drops those that
 * fail the search tokens or the group filter, and sorts the rest by group once. getCount, getItem,
 * getItemId and indexOfId all read that one list, and nothing in the adapter filters it again.
 * getView renders a row from it with the group's colours, a stroke overlay for hidden or inactive
 * entries, an optional image and an optional read-only rating.
 */
package app.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.RatingBar;

import app.model.Customer;
import app.model.LicenseManager;

import app.util.ImageHelper;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.ui2.UiUtils;

import app.devices.printing.ObjectStatus;

public class CustomerListAdapter extends BaseAdapter {

    private final List customers;
    /**
     * Image edge length in pixels, converted from 70 dp. It is the bitmap load size and also the
     * largest width the image may take.
     */
    private final int imageSize;
    private final int detailDistance;

    public CustomerListAdapter(Context context, long filterCustomerGroupId, String searchText) {
        super();
        this.imageSize = UiUtils.dpToPixels(context, 70);
        this.detailDistance = UiUtils.getThemeDimensionPixelSize(context, R.attr.listviewDetailScreenDistance);
        customers = Customer.getAll();

        // The search text is lowercased and split on single spaces. Every plain token must match
        // some field, and any token starting with '-' must match none. For example, "meier
        // -berlin" keeps a customer only if some field contains "meier" and no field contains
        // "berlin". Consecutive spaces give empty tokens, which match everything and so never
        // remove anyone.
        String[] toks = null;
        if (searchText != null && searchText.length() > 0) {
            searchText = searchText.toLowerCase();
            toks = searchText.split(" ");
        }
        if (toks != null && toks.length > 0) {
            int featureLevel = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION);
            for (Iterator iterator = customers.iterator(); iterator.hasNext(); ) {
                Customer c = (Customer) iterator.next();
                // The customer number takes part in the search only at edition feature level 2.
                // Otherwise it stays empty and cannot match a non-empty token.
                String customerNumber = "";
                if (featureLevel == 2) {
                    customerNumber = c.getCustomerNumber();
                }
                for (String tok : toks) {
                    if (tok.startsWith("-")) {
                        // A lone '-' becomes an empty token, which the length check ignores
                        // instead of excluding every customer.
                        tok = tok.substring(1); // "-" entfernen
                        // A customer number matches by prefix, either at its start or at the start
                        // of any line after a newline. The other fields match anywhere, and phone
                        // numbers are compared without lowercasing.
                        if (tok.length() > 0 && (c.getName().toLowerCase().contains(tok) || c.getName2().toLowerCase().contains(tok) ||
                                customerNumber.toLowerCase().startsWith(tok) || customerNumber.toLowerCase().contains("\n" + tok) ||
                                c.getStreet().toLowerCase().contains(tok) || c.getPostalCode().toLowerCase().contains(tok) ||
                                c.getCity().toLowerCase().contains(tok) || c.getCountry().toLowerCase().contains(tok) ||
                                c.getMemoText().toLowerCase().contains(tok) || c.getPhoneMobile().contains(tok) ||
                                c.getPhoneOffice().contains(tok) || c.getPhonePrivate().contains(tok))) {
                            iterator.remove();
                            // One decisive token settles the case, so the token loop stops here;
                            // calling remove on the iterator a second time would throw.
                            break;
                        }
                    } else {
                        if (!c.getName().toLowerCase().contains(tok) && !c.getName2().toLowerCase().contains(tok) &&
                                !customerNumber.toLowerCase().startsWith(tok) && !customerNumber.toLowerCase().contains("\n" + tok) &&
                                !c.getStreet().toLowerCase().contains(tok) && !c.getPostalCode().toLowerCase().contains(tok) &&
                                !c.getCity().toLowerCase().contains(tok) && !c.getCountry().toLowerCase().contains(tok) &&
                                !c.getMemoText().toLowerCase().contains(tok) && !c.getPhoneMobile().contains(tok) &&
                                !c.getPhoneOffice().contains(tok) && !c.getPhonePrivate().contains(tok)) {
                            iterator.remove();
                            break;
                        }
                    }
                }
            }
        }

        // -1 means no group filter; any other id keeps only customers of exactly that group.
        if (filterCustomerGroupId != -1) {
            for (Iterator iterator = customers.iterator(); iterator.hasNext(); ) {
                Customer c = (Customer) iterator.next();
                if (c.getCustomerGroupId() != filterCustomerGroupId) {
                    iterator.remove();
                }
            }
        }

        Collections.sort(customers, new Customer.GroupSortComparator());
    }

    /**
     * Linear search that returns the list position of the customer with this id, or -1 if it was
     * filtered out or does not exist.
     */
    public int indexOfId(long id) {
        int i = -1;
        for (Customer g : (List<Customer>) customers) {
            i++;
            if (g.getId() == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the adapter's own list, so changing it changes what the adapter reports and shows.
     */
    public List getCustomers() {
        return customers;
    }

    @Override
    public int getCount() {
        return customers.size();
    }

    @Override
    public Object getItem(int position) {
        return customers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return ((Customer) customers.get(position)).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        // Recycled rows arrive with the previous row's state, so every branch below sets alpha,
        // stroke visibility, image visibility and scale type explicitly.
        if (convertView == null) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_customer_listitem, parent, false);
        } else {
            v = convertView;
        }

        TextView itemTextView = v.findViewById(R.id.simpleListItemText);
        View diagonalStrokeView = v.findViewById(R.id.diagonalStrokeView);
        ImageView imageView = v.findViewById(R.id.customerImageView);
        RatingBar ratingBar = v.findViewById(R.id.ratingBar);

        Customer c = (Customer) customers.get(position);
        itemTextView.setText(c.getDisplayName());

        // item hintergrund
        Drawable drawable = UiUtils.createCustomSelectorDrawable(parent.getContext(), c.getCustomerGroup().getBgColorValue(), UiUtils.maxAlpha, 0, true, 0, detailDistance);
        v.setBackground(drawable);
        itemTextView.setTextColor(c.getCustomerGroup().getTextColorValue());

        // Invisible, not matching this cashbox, or in a group that is invisible or hidden in the
        // cashbox: the group text colour is dimmed to alpha 100 and the stroke is shown. Inactive:
        // full alpha with the stroke. Otherwise: full alpha, no stroke.
        if (c.getStatus() == ObjectStatus.INVISIBLE || c.getCustomerGroup().getStatus() == ObjectStatus.INVISIBLE || !c.isCashboxMatch() || !c.getCustomerGroup().isVisibleInCashbox()) {
            itemTextView.setTextColor(itemTextView.getTextColors().withAlpha(100));
            diagonalStrokeView.setVisibility(View.VISIBLE);
        } else if (c.getStatus() == ObjectStatus.INACTIVE || c.getCustomerGroup().getStatus() == ObjectStatus.INACTIVE) {
            itemTextView.setTextColor(itemTextView.getTextColors().withAlpha(255));
            diagonalStrokeView.setVisibility(View.VISIBLE);
        } else {
            itemTextView.setTextColor(itemTextView.getTextColors().withAlpha(255));
            diagonalStrokeView.setVisibility(View.GONE);
        }
        String imagePath = c.getImagePath();
        if (imagePath.length() > 0) {
            imageView.setImageBitmap(ImageHelper.loadImage(parent.getContext(), imagePath, imageSize, imageSize));
            imageView.setVisibility(View.VISIBLE);
            // Breite des ImageViews anpassen
            if (parent.getMeasuredWidth() < imageSize * 4) {
                imageView.getLayoutParams().width = parent.getMeasuredWidth() / 4;
            } else {
                imageView.getLayoutParams().width = imageSize;
            }
            // bei Icons wird innerhalb der Grenzen gezeichnet
            if (imagePath.contains("icon")) {
                imageView.setScaleType(ScaleType.CENTER_INSIDE);
            } else {
                imageView.setScaleType(ScaleType.CENTER_CROP);
            }
        } else {
            imageView.setVisibility(View.GONE);
        }
        if (c.getRating() > 0) {
            ratingBar.setVisibility(View.VISIBLE);
            // Disabled so the bar only displays the value; a rating of 0 or less hides it.
            ratingBar.setEnabled(false);
            ratingBar.setRating(c.getRating());
        } else {
            ratingBar.setVisibility(View.GONE);
        }
        return v;
    }

}

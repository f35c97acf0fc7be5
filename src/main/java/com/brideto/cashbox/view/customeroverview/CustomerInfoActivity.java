/*
 * Shows a read-only summary of one customer, found by the id passed in the launching intent, and
 * closes right away when no customer is found. onCreate looks up the customer and then fills the
 * views in turn: picture, number, name, group, credit balance, memo, address and contact details.
 * Optional views whose source values are empty are set to GONE, so no blank lines are shown. The
 * address and contact blocks are built line by line from only the non-empty parts. The close
 * button just finishes the activity.
 */
package com.brideto.cashbox.view.customeroverview;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonWithScaledImage;

import app.dialogs.BaseThemedActivity;
import app.model.AccountType;
import app.model.Balance;
import app.model.Customer;
import app.util.ImageHelper;
import app.util.Utility;

public class CustomerInfoActivity extends BaseThemedActivity {

    /**
     * Takes a View so it matches View.OnClickListener and can be passed as a method reference to
     * the close button.
     */
    private void closeActivity(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView, so whatever overlay it enables is in
        // place before the layout is inflated.
        enableThemeOverlay();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_info);

        final ImageView customerImageView = findViewById(R.id.customerImageView);
        final TextView customerNumber = findViewById(R.id.customerNumberTextView);
        final TextView customerName = findViewById(R.id.customerNameTextView);
        final TextView customerGroup = findViewById(R.id.customerGroupTextView);
        final TextView customerCredit = findViewById(R.id.customerCreditTextView);
        final TextView memoText = findViewById(R.id.memoTextView);
        final TextView addressText = findViewById(R.id.addressTextView);
        final TextView contactText = findViewById(R.id.contactTextView);

        final ButtonWithScaledImage closeBtn = findViewById(R.id.closeBtn);

        // A missing extra gives -1. The check below treats that id the same as a null result, as
        // no customer.
        final Customer currentCustomer = Customer.findById(getIntent().getLongExtra("customerId", -1));
        if(currentCustomer != null && currentCustomer.getId() != -1) {
            // The image is loaded within 100 by 100 bounds, and only when a path is set. Otherwise
            // the layout's own image stays.
            if (!currentCustomer.getImagePath().isEmpty()) {
                customerImageView.setImageBitmap(ImageHelper.loadImage(this, currentCustomer.getImagePath(),
                        100, 100));
            }

            if (currentCustomer.getCustomerNumber().isEmpty()) {
                customerNumber.setVisibility(View.GONE);
            } else {
                customerNumber.setText(currentCustomer.getCustomerNumber());
                customerNumber.setVisibility(View.VISIBLE);
            }

            customerName.setText(currentCustomer.getDisplayName());

            customerGroup.setText(currentCustomer.getCustomerGroup().getName());

            // Reads the total of the customer's CUSTOMER_CREDIT balance. compareDoubles is used
            // instead of == so a total that equals zero hides the line. Any other total is shown
            // as the label, a colon, and the value rounded to two decimals.
            double customerCreditValue = Balance.findByCustomer(AccountType.CUSTOMER_CREDIT, currentCustomer.getId(), false).getTotal();
            if (Utility.compareDoubles(customerCreditValue, 0) == 0) {
                customerCredit.setVisibility(View.GONE);
            } else {
                customerCredit.setText(getString(R.string.lbl_credit) + ": "
                        + Utility.formatRounded(customerCreditValue, 2, Utility.TWO_DECIMAL_FORMAT));
                customerCredit.setVisibility(View.VISIBLE);
            }

            if (currentCustomer.getMemoText().isEmpty()) {
                memoText.setVisibility(View.GONE);
            } else {
                memoText.setText(currentCustomer.getMemoText());
                memoText.setVisibility(View.VISIBLE);
            }

            // The address view is hidden only when all four parts are empty. A single non-empty
            // part is enough to show it.
            if(currentCustomer.getStreet().isEmpty() && currentCustomer.getPostalCode().isEmpty()
                    && currentCustomer.getCity().isEmpty() && currentCustomer.getCountry().isEmpty()) {
                addressText.setVisibility(View.GONE);
            } else {
                final StringBuilder address = new StringBuilder();
                if(!currentCustomer.getStreet().isEmpty()) {
                    address.append(currentCustomer.getStreet());
                    address.append("\n");
                }
                // Postal code and city share one line, joined by a space. If only the city is set,
                // the line still starts with that space.
                if(!currentCustomer.getPostalCode().isEmpty() || !currentCustomer.getCity().isEmpty()) {
                    address.append(currentCustomer.getPostalCode());
                    address.append(" ");
                    address.append(currentCustomer.getCity());
                    address.append("\n");
                }
                // Country is appended without a newline. An address with only a street therefore
                // ends in a trailing newline.
                if(!currentCustomer.getCountry().isEmpty()) {
                    address.append(currentCustomer.getCountry());
                }
                addressText.setText(address);
                addressText.setVisibility(View.VISIBLE);
            }

            if(currentCustomer.getPhonePrivate().isEmpty() && currentCustomer.getPhoneOffice().isEmpty()
                    && currentCustomer.getPhoneMobile().isEmpty() && currentCustomer.getEmail().isEmpty()
                    && currentCustomer.getHomepage().isEmpty()) {
                contactText.setVisibility(View.GONE);
            } else {
                // The contact fields are added in a fixed order: private, office and mobile phone,
                // then email, then homepage. Each is on its own line and ends with a newline, so
                // the text always ends with one.
                final StringBuilder contact = new StringBuilder();
                if(!currentCustomer.getPhonePrivate().isEmpty()) {
                    contact.append(currentCustomer.getPhonePrivate());
                    contact.append("\n");
                }
                if(!currentCustomer.getPhoneOffice().isEmpty()) {
                    contact.append(currentCustomer.getPhoneOffice());
                    contact.append("\n");
                }
                if(!currentCustomer.getPhoneMobile().isEmpty()) {
                    contact.append(currentCustomer.getPhoneMobile());
                    contact.append("\n");
                }
                if(!currentCustomer.getEmail().isEmpty()) {
                    contact.append(currentCustomer.getEmail());
                    contact.append("\n");
                }
                if(!currentCustomer.getHomepage().isEmpty()) {
                    contact.append(currentCustomer.getHomepage());
                    contact.append("\n");
                }
                contactText.setText(contact);
                contactText.setVisibility(View.VISIBLE);
            }

            // The listener is attached only in the found-customer branch. The other branch
            // finishes before the screen is used.
            closeBtn.setOnClickListener(this::closeActivity);
        } else {
            // With no valid customer there is nothing to show, so the activity closes and the
            // layout is never filled.
            finish();
        }
    }
}

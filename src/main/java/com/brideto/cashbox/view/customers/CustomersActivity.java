/*
 * Screen for browsing and editing customers: a filtered, searchable list plus a detail panel that
 * is either a read-only summary or an input form. The field customer holds the selected record,
 * with id -1 as the empty placeholder; every switch to another record first runs
 * saveFieldsToCustomer, which copies only user-changed inputs back, then reloadListKeepPosition
 * and refreshDetails redraw from the new record. applyFieldVisibility picks the shown inputs from
 * permissions, license edition and the expanded flag. Images, NFC tags, barcodes and cash-box
 * refreshes arrive through listeners and onActivityResult, and onPause saves and post-processes
 * the data.
 */
package com.brideto.cashbox.view.customers;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brideto.cashbox.model.devices.barcodescanner.BarcodeScanner;
import com.brideto.cashbox.model.devices.barcodescanner.BarcodeScannerDriverCamera;
import com.brideto.cashbox.model.devices.barcodescanner.BarcodeScannerFactory;
import com.brideto.cashbox.model.network.ServiceSyncHelper;
import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.ImageViewWithLabel;
import com.brideto.cashbox.view.general.NFCActivity;
import com.brideto.cashbox.view.general.RatingBar;
import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.cashbox.view.main.ReceiptsSelectionActivity;
import com.brideto.cashbox.view.protocol.ProtocolActivity;
import com.brideto.cashbox.view.statistics.credits.CreditOverviewActivity;
import com.brideto.cashbox.view.statistics.turnover.ProductsTurnoverActivity;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextImproved;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.SwitchWithLabel;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;
import com.brideto.devicedriverlib.nfcsensor.NfcSensorDriver;
import com.brideto.devicedriverlib.nfcsensor.NfcSensorDriverFactory;

import app.adapters.CustomerListAdapter;
import app.adapters.FilterItemAdapter;
import app.adapters.ItemListAdapter;
import app.adapters.TaxLabelAdapter;
import app.devices.printing.ContextManager;
import app.devices.printing.DateInterval;
import app.devices.printing.ObjectStatus;
import app.db.DbManager;
import app.dialogs.AssetImageSelectionDialog;
import app.dialogs.BaseThemedActivity;
import app.dialogs.ButtonListAdapter;
import app.dialogs.CameraUtils;
import app.dialogs.SelectionDialog;
import ui.discount.DiscountSpinnerAdapter;
import app.core.AppLog;
import app.model.AccountType;
import app.model.Balance;
import app.model.Cashbox;
import app.model.Customer;
import app.model.CustomerGroup;
import app.model.Discount;
import app.model.DuplicateNumberChecker;
import app.model.RecordType;
import app.model.LicenseManager;
import app.model.PaymentMethod;
import app.model.AccessLevel;
import app.model.SettingsMenuItem;
import app.model.Setting;
import app.model.User;
import services.AppServiceLocator;
import app.ui2.ActionDialog;
import app.ui2.ToastHelper;
import app.util.FileHelper;
import app.util.Message;
import app.util.Utility;

import java.util.Iterator;
import java.util.List;

/**
 * Reads customerID, createCustomer and customerGroupID from its intent and, when closed, returns
 * customerID and createCustomer as result extras.
 */
public class CustomersActivity extends BaseThemedActivity {
	private View newBtn, copyBtn, deleteBtn;
	private ButtonWithScaledImage expandBtn, collapseBtn, numberCreateBtn, nfcBtn;
	private View moveDownBtn, moveUpBtn, ratingBarBox, customerTitleBox, customerNumberBox, customerCityBox,
			customerDetailsEditBox;
	private SelectionButtonWithLabel cashboxesSelectionBtn, paymentMethodsSelection;
	private Customer customer;
	/**
	 * When true the detail panel shows the read-only text summary with the expand button; when
	 * false it shows the edit form. applyFieldVisibility reads it and forces it to false for
	 * edition level 3.
	 */
	private boolean expanded = true;
	private EditTextImproved searchEditText;
	private TextView customerNameTextView, customerGroupTextView, customerDetailsTextView, numberErrorText, entityInfoText;
	private EditTextWithLabel customerNumberInput, customerTitleInput, academicTitleInput, customerNameInput,
			customerName2Input, customerAddressInput, customerCityInput, customerPostalCodeInput, customerCountryInput,
			phonePrivateInput, phoneOfficeInput, phoneMobileInput, customerEmailInput, customerHomepageInput,
			customerBirthdayInput, customerInvoiceTextInput, customerTaxNumberInput, memoTextInput;
	private SpinnerWithLabel customerGroupSpinner, groupEditSpinner, discountSpinner, taxModeSpinner;
	private SwitchWithLabel defaultSwitch, newsletterSwitch;
    private ImageViewWithLabel customerImageView;
    private ImageView customerImageViewReadonly;
	private ToggleButtonWithScaledImage statusActiveBtn, statusInactiveBtn, statusHiddenBtn;
	private ListView customerListView;
	private RatingBar ratingBar;
	private ButtonWithScaledImage menuMoreBtn;
    /**
     * Created in onResume only when the license allows NFC and stopped in onPause; it stays null
     * otherwise, which is why onPause checks it.
     */
    private NfcSensorDriver nfcSensor = null;

    // anfang: Daten des intent
    private boolean createCustomer = false;
    /**
     * Target URI of the running camera capture. onSaveInstanceState keeps it across recreation,
     * and it is reset to Uri.EMPTY once the result for request code 3 arrives.
     */
    private Uri createdImageUri = Uri.EMPTY;

    /**
     * Comes from BarcodeScannerFactory in onCreate. The scan buttons are shown only for the camera
     * driver, and both click handlers ignore clicks while it is null.
     */
    private BarcodeScanner barcodeScanner = null;

    /**
     * Held in a field so that onResume registers, and onPause removes, the very same listener
     * object.
     */
    private final ServiceSyncHelper.OnSyncFinishedListener syncListener = syncPhase -> onSyncFinished(syncPhase);

    /**
     * Looks up a scanned NFC tag among all customers, not only those in the current filtered list,
     * and selects a match.
     */
    private final NfcSensorDriver.NfcTagListener nfcListener = new NfcSensorDriver.NfcTagListener() {
        @Override
        public void onTagDetected(String nfcTagId, Message message) {
            if (message.isProblem()) {
                ToastHelper.showStatus(asBaseActivity(), message);
            }

            if (!message.isError()) { // ok oder Warnung bedeutet Kommunikation erfolgreich, ID korrekt
                // Only ACTIVE customers whose search text matches the tag qualify. The loop does
                // not stop at a hit, so with several matches the last one stays selected.
                List<Customer> itemList = Customer.getAll();
                boolean customerFound = false;
                for (Customer aktCustomer : itemList) {
                    if (aktCustomer.getStatus() == ObjectStatus.ACTIVE && aktCustomer.matchesSearch(nfcTagId)) {
                        // Pending edits go to the old record before customer is replaced;
                        // otherwise they would be written into the matched one.
                        saveFieldsToCustomer();
                        customer = aktCustomer;
                        reloadListKeepPosition();
                        refreshDetails();
                        customerFound = true;
                    }
                }

                if (!customerFound) {
                    ToastHelper.showMessageTextWithDuration(asBaseActivity(),
                            getString(R.string.lbl_notFound), 900);
                }
            }
        }

        @Override
        public void onReaderStatusChanged(boolean readerOk) {
            // Redraws so that visibility and details follow the new reader state.
            refreshDetails();
        }
    };

	/**
	 * Set while reloadListKeepPosition runs, so a nested call during the reload returns without
	 * touching the list.
	 */
	private boolean reloadingList = false;

    private final View.OnClickListener galleryClickListener = v -> onImageGalleryClick(v);

    private final View.OnClickListener cameraClickListener = v -> onCameraClick(v);

    private final View.OnClickListener iconClickListener = v -> onIconPickerClick(v);

    private final View.OnClickListener deleteImageClickListener = v -> onDeleteImageClick(v);

    /**
     * Opens the change protocol filtered by the customer record type code and this customer's id.
     * With the placeholder selected it only shows a toast, like the other menu actions below.
     */
    private final View.OnClickListener protocolClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (customer.getId() != -1) {
                Intent protocolIntent = new Intent(asBaseActivity(), ProtocolActivity.class);
                protocolIntent.putExtra("entityID", RecordType.CUSTOMER.getCode());
                protocolIntent.putExtra("entityRecordID", customer.getId());
                startActivity(protocolIntent);
            } else {
                ToastHelper.showMessageWithDuration(asBaseActivity(), R.string.txt_dataNoEntrySelected, 900);
            }
        }
    };

    /**
     * Opens product turnover for the selected customer over the current year, passed as the
     * DateInterval name.
     */
    private final View.OnClickListener productTurnoverClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (customer.getId() != -1) {
                Intent statisticsIntent = new Intent(asBaseActivity(), ProductsTurnoverActivity.class);
                statisticsIntent.putExtra("customerID", customer.getId());
                statisticsIntent.putExtra("dateInterval", DateInterval.THIS_YEAR.name());
                startActivity(statisticsIntent);
            } else {
                ToastHelper.showMessageWithDuration(asBaseActivity(), R.string.txt_dataNoEntrySelected, 900);
            }
        }
    };

    /**
     * Opens the receipt list for this customer, with all receipts shown and receipt creation
     * allowed.
     */
    private final View.OnClickListener receiptsClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (customer.getId() != -1) {
                Intent receiptsIntent = new Intent(asBaseActivity(), ReceiptsSelectionActivity.class);
                receiptsIntent.putExtra("customerID", customer.getId());
                receiptsIntent.putExtra("showAllReceipts", true);
                receiptsIntent.putExtra("allowReceiptCreation", true);
                startActivity(receiptsIntent);
            } else {
                ToastHelper.showMessageWithDuration(asBaseActivity(), R.string.txt_dataNoEntrySelected, 900);
            }
        }
    };

    /**
     * Opens the credit overview for the selected customer. The menu adds this button only when a
     * credit balance exists.
     */
    private final View.OnClickListener creditClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (customer.getId() != -1) {
                Intent creditIntent = new Intent(asBaseActivity(), CreditOverviewActivity.class);
                creditIntent.putExtra("customerID", customer.getId());
                startActivity(creditIntent);
            } else {
                ToastHelper.showMessageWithDuration(asBaseActivity(), R.string.txt_dataNoEntrySelected, 900);
            }
        }
    };

    /**
     * Appends a scanned code to the customer number field, one code per line, so a customer can
     * carry several numbers.
     */
    private final BarcodeScanner.ResultListener barcodeDetailsListener = new BarcodeScanner.ResultListener() {
        public void onResult(String rawData) {
            AppServiceLocator.getInstance().signalSuccess();

            // A newline is inserted only when the field has text that does not already end with
            // one. For example, '123' plus scan '456' gives '123\n456', and '123\n' plus '456'
            // gives the same.
            String leadingSeparator =
                    (customerNumberInput.getText().length() != 0)
                    && !customerNumberInput.getText().toString().endsWith("\n")
                            ? "\n" : "";
            customerNumberInput.setText(
                    customerNumberInput.getText() + leadingSeparator+ rawData);
        }
    };

    private final BarcodeScanner.ResultListener barcodeSearchListener = new BarcodeScanner.ResultListener() {
        public void onResult(String rawData) {
            AppServiceLocator.getInstance().signalSuccess();

            searchEditText.setText(rawData);
            // Moves the cursor to the end so further typing continues after the code. The text
            // change itself already reloads the list through the TextWatcher set in onCreate.
            searchEditText.setSelection(
                    searchEditText.getText().length(), searchEditText.getText().length());
            // Simulates an Enter press after the new text, as onClearSearchBtnClick does after
            // clearing.
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        }
    };

    // anfang: Methoden-Definition
	private void reloadSpinnerAdapters() {
		// Rebuilds both group spinners from fresh adapters so groups changed elsewhere appear. The
		// previous selection is kept by id; if that id no longer exists, the selection is left as
		// the new adapter sets it.
		long selectedId = groupEditSpinner.getSelectedItemId();

		groupEditSpinner.setAdapter(new ItemListAdapter(this));
		int index = ((ItemListAdapter) groupEditSpinner.getAdapter()).indexOfId(selectedId);
		if (index >= 0) {
			groupEditSpinner.setSelection(index, false, true);
		}

		selectedId = customerGroupSpinner.getSelectedItemId();
		customerGroupSpinner.setAdapter(new FilterItemAdapter(this));
		index = ((FilterItemAdapter) customerGroupSpinner.getAdapter()).indexOfId(selectedId);
		if (index >= 0) {
			customerGroupSpinner.setSelection(index, false, true);
		}
	}

	private void reloadCustomerList() {
		// The new adapter is filtered by the selected group id and the search text. Callers use
		// reloadListKeepPosition, which also restores the scroll offset and the checked row.
		long selectedCustomerGroupId = customerGroupSpinner.getSelectedItemId();

        CustomerListAdapter listAdapter = new CustomerListAdapter(
				this, selectedCustomerGroupId, searchEditText.getText().toString());
        customerListView.setAdapter(listAdapter);
	}

	/**
	 * Copies every value of customer into the form, the read-only summary, the status buttons and
	 * the cash-box selection. Inputs are overwritten, so callers must run saveFieldsToCustomer
	 * first or unsaved typing is lost. The discount and tax spinners must already have adapters;
	 * onResume sets them before its first call here.
	 */
	void refreshDetails() {
		// Visibility is applied first because it may change expanded, which decides whether the
		// form or the summary is shown.
		applyFieldVisibility();

        entityInfoText.setText(customer.describe());
        customerNumberInput.setTextKeepSelection(customer.getCustomerNumber(), true);
        customerTitleInput.setTextKeepSelection(customer.getTitle(), true);
		academicTitleInput.setTextKeepSelection(customer.getAcademicTitle(), true);
		customerNameInput.setTextKeepSelection(customer.getName(), true);
		customerName2Input.setTextKeepSelection(customer.getName2(), true);
		customerAddressInput.setTextKeepSelection(customer.getStreet(), true);
		customerPostalCodeInput.setTextKeepSelection(customer.getPostalCode(), true);
		customerCityInput.setTextKeepSelection(customer.getCity(), true);
		customerCountryInput.setTextKeepSelection(customer.getCountry(), true);
		phonePrivateInput.setTextKeepSelection(customer.getPhonePrivate(), true);
		phoneOfficeInput.setTextKeepSelection(customer.getPhoneOffice(), true);
		phoneMobileInput.setTextKeepSelection(customer.getPhoneMobile(), true);
		customerEmailInput.setTextKeepSelection(customer.getEmail(), true);
		customerHomepageInput.setTextKeepSelection(customer.getHomepage(), true);
		customerTaxNumberInput.setTextKeepSelection(customer.getTaxNumber(), true);
        customerBirthdayInput.setTextKeepSelection(
                Utility.formatDateTime(customer.getBirthday(), Utility.DATE_FORMAT_DOTTED), true);
		ratingBar.applyRating(customer.getRating(), true);
		customerInvoiceTextInput.setTextKeepSelection(customer.getInvoiceText(), true);

		// Any newsletter type other than 0 shows as switched on; saveFieldsToCustomer writes back
		// only 1 or 0.
		newsletterSwitch.setCheckedQuietly(customer.getNewsletterType() != 0, true);
        paymentMethodsSelection.setSelectedEntities(customer.getPaymentMethodList(), true);

		memoTextInput.setTextKeepSelection(customer.getMemoText(), true);
        defaultSwitch.setCheckedQuietly(customer.isDefault(), true);

		// The group spinner is moved only when the customer's group is in the adapter; otherwise
		// it keeps its previous position.
		int index = ((ItemListAdapter) groupEditSpinner.getAdapter())
				.indexOfId(customer.getCustomerGroupId());
		if (index >= 0) {
			groupEditSpinner.setSelection(index, false, true);
		}

        // The editable view loads the image at 200 by 200. The read-only view reuses its drawable
        // and is hidden when there is none.
        customerImageView.setImagePath(customer.getImagePath(), 200, 200);
        Drawable imageDrawable = customerImageView.getImageDrawable();
        if (imageDrawable != null) {
            customerImageViewReadonly.setImageDrawable(imageDrawable);
            customerImageViewReadonly.setVisibility(View.VISIBLE);
        } else {
            customerImageViewReadonly.setImageDrawable(null);
            customerImageViewReadonly.setVisibility(View.GONE);
        }

        // The discount selection is set here, before the summary is built, because the summary
        // reads its label from discountSpinner.getSelectedItem().
        index = ((DiscountSpinnerAdapter) discountSpinner.getAdapter()).indexOfId(customer.getDiscountId());
		if (index >= 0) {
            discountSpinner.setSelection(index, false, true);
		}

        // Tax mode is stored as the spinner position itself, matching saveFieldsToCustomer, which
        // saves getSelectedItemPosition.
        taxModeSpinner.setSelection(customer.getTaxMode(), false, false);

        // The number is checked against other customers on every refresh, so the error line
        // updates as soon as the number field loses focus.
        Message numberError = DuplicateNumberChecker.findDuplicateNumbers(
                customer.getCustomerNumber(), customer);
		if (numberError.isError()) {
			numberErrorText.setVisibility(View.VISIBLE);
			numberErrorText.setText(numberError.getText());
		} else {
			numberErrorText.setVisibility(View.GONE);
		}

		// An empty title or academic title is left out together with its space. Name and name2 are
		// always joined by one space, so title 'Dr', no academic title, name 'Anna' and name2
		// 'Berg' give 'Dr Anna Berg'.
		customerNameTextView.setText(
                (customer.getTitle().length() > 0 ? customer.getTitle() + " ": "")
                + (customer.getAcademicTitle().length() > 0 ? customer.getAcademicTitle() + " ": "")
                + customer.getName() + " " + customer.getName2());
		customerGroupTextView.setText(customer.getCustomerGroup().getName());

        // Each part appears only when its value is set, and the city is printed only together with
        // a postal code. For example, street 'Main 1', postal code '1010' and city 'Town' start
        // the text with 'Main 1\n1010 Town\n'. Country, tax number, memo, invoice text and
        // discount add blank lines that separate groups.
        String customerDetails = (customer.getStreet().length() > 0 ? customer.getStreet() + "\n" : "")
				+ (customer.getPostalCode().length() > 0
						? customer.getPostalCode() + " " + customer.getCity() + "\n" : "")
				+ (customer.getCountry().length() > 0 ? customer.getCountry() + "\n\n" : "")
				+ (customer.getPhonePrivate().length() > 0 ? getString(R.string.lbl_phoneNumberPrivate)
						+ ":  " + customer.getPhonePrivate() + "\n" : "")
				+ (customer.getPhoneOffice().length() > 0 ? getString(R.string.lbl_phoneNumberOffice)
						+ ":  " + customer.getPhoneOffice() + "\n" : "")
				+ (customer.getPhoneMobile().length() > 0 ? getString(R.string.lbl_phoneNumberMobile)
						+ ":  " + customer.getPhoneMobile() + "\n" : "")
				+ (customer.getEmail().length() > 0 ? customer.getEmail() + "\n" : "")
				+ (customer.getHomepage().length() > 0 ? customer.getHomepage() + "\n" : "")
                +(customer.getTaxNumber().length() > 0
                        ? "\n" + getString(R.string.lbl_taxNumber)
                                + ":  " + customer.getTaxNumber() + "\n" : "")
                + (customer.getBirthday() != null
                        ? getString(R.string.lbl_birthday) + ":  "
                        +Utility.formatDateTime(customer.getBirthday(),
                        Utility.DATE_FORMAT_DOTTED) + "\n" : "")
				+ (customer.getMemoText().length() > 0 ? "\n" + customer.getMemoText() + "\n" : "")
				+ (customer.getInvoiceText().length() > 0 ? "\n"
						+ getString(R.string.lbl_customerInvoiceText) + ":\n"
						+ customer.getInvoiceText() + "\n" : "")
				+ (customer.getDiscountId() != -1
						? "\n" + ((Discount) discountSpinner.getSelectedItem()).getLabel() + "\n" : "");
		customerDetailsTextView.setText(customerDetails);

		// Exactly one status button is checked for ACTIVE, INACTIVE or INVISIBLE; a status outside
		// these three leaves the buttons as they were.
		switch (customer.getStatus()) {
		case ACTIVE:
			statusActiveBtn.setChecked(true);
			statusInactiveBtn.setChecked(false);
			statusHiddenBtn.setChecked(false);
			break;

		case INACTIVE:
			statusActiveBtn.setChecked(false);
			statusInactiveBtn.setChecked(true);
			statusHiddenBtn.setChecked(false);
			break;

		case INVISIBLE:
			statusActiveBtn.setChecked(false);
			statusInactiveBtn.setChecked(false);
			statusHiddenBtn.setChecked(true);
			break;
		}

        // Cash-box assignment needs the NETWORK feature and a licensed version of at least
        // VERSION_3_6; otherwise the button is hidden.
        if (LicenseManager.hasFeature(LicenseManager.Feature.NETWORK)
                && LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_6)) {
            cashboxesSelectionBtn.setVisibility(View.VISIBLE);
            // The stored cash-box names are separated by newlines and shown on the button joined
            // by commas, so 'Bar\nShop' displays as 'Bar, Shop'.
            cashboxesSelectionBtn.setSelectedEntities(Cashbox.selectByNames(
                    cashboxesSelectionBtn.getEntityList(), customer.getCashboxes()), true);

            if (customer.getCashboxes().length() > 0) {
                cashboxesSelectionBtn.setText(customer.getCashboxes().replace("\n", ", "));
            }
        } else {
            cashboxesSelectionBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Used by CashboxRefreshListener to refill and reopen the cash-box selection.
     */
    SelectionButtonWithLabel getCashboxesSelection() {
        return cashboxesSelectionBtn;
    }

    /**
     * Used by IconPickerDismissListener and onIconPickerClick to read and set the image path.
     */
    Customer getCustomer() {
        return customer;
    }

    /**
     * First makes every control visible, then hides what the user's permissions, the selected
     * record and the license edition exclude. Each call therefore starts from the same state,
     * whatever the previous customer showed. It ends by choosing between summary and form from
     * expanded.
     */
    private void applyFieldVisibility() {
        newBtn.setVisibility(View.VISIBLE);
        copyBtn.setVisibility(View.VISIBLE);
        deleteBtn.setVisibility(View.VISIBLE);
        expandBtn.setVisibility(View.VISIBLE);
        collapseBtn.setVisibility(View.VISIBLE);

        customerGroupSpinner.setVisibility(View.VISIBLE);
        customerNumberBox.setVisibility(View.VISIBLE);
		customerNumberInput.setVisibility(View.VISIBLE);
        numberCreateBtn.setVisibility(View.VISIBLE);
        nfcBtn.setVisibility(View.VISIBLE);
		ratingBarBox.setVisibility(View.VISIBLE);
		ratingBar.setVisibility(View.VISIBLE);
		paymentMethodsSelection.setVisibility(View.VISIBLE);
        groupEditSpinner.setVisibility(View.VISIBLE);
        customerImageView.setVisibility(View.VISIBLE);
        customerTitleBox.setVisibility(View.VISIBLE);
        customerTitleInput.setVisibility(View.VISIBLE);
        academicTitleInput.setVisibility(View.VISIBLE);
        customerName2Input.setVisibility(View.VISIBLE);
        customerAddressInput.setVisibility(View.VISIBLE);
        customerCityBox.setVisibility(View.VISIBLE);
        customerPostalCodeInput.setVisibility(View.VISIBLE);
        customerCityInput.setVisibility(View.VISIBLE);
        customerCountryInput.setVisibility(View.VISIBLE);
        phonePrivateInput.setVisibility(View.VISIBLE);
        phoneOfficeInput.setVisibility(View.VISIBLE);
        phoneMobileInput.setVisibility(View.VISIBLE);
        customerEmailInput.setVisibility(View.VISIBLE);
        customerHomepageInput.setVisibility(View.VISIBLE);
        customerTaxNumberInput.setVisibility(View.VISIBLE);
        customerBirthdayInput.setVisibility(View.VISIBLE);
        customerInvoiceTextInput.setVisibility(View.VISIBLE);
        newsletterSwitch.setVisibility(View.VISIBLE);
		paymentMethodsSelection.setVisibility(View.VISIBLE);
        memoTextInput.setVisibility(View.VISIBLE);
        discountSpinner.setVisibility(View.VISIBLE);
        defaultSwitch.setVisibility(View.VISIBLE);

        // anfang: Andere Rechte für andere Felder
        User loggedInUser = User.getLoggedIn();
        // Without CREATE permission the new and copy buttons are hidden; without DELETE the delete
        // button is hidden.
        if (! loggedInUser.hasPermission(SettingsMenuItem.CUSTOMERS, AccessLevel.CREATE)) {
            newBtn.setVisibility(View.GONE);
            copyBtn.setVisibility(View.GONE);
        }

        if (! User.getLoggedIn().hasPermission(SettingsMenuItem.CUSTOMERS, AccessLevel.DELETE)) {
            deleteBtn.setVisibility(View.GONE);
        }

        // The placeholder with id -1 hides the detail table but keeps its space (INVISIBLE). The
        // move buttons show only when the group's display mode is 0.
        if (customer.getId() == -1) {
            findViewById(R.id.detailsTable).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.detailsTable).setVisibility(View.VISIBLE);
            if (customer.getCustomerGroup().getDisplayMode() != 0) {
                moveDownBtn.setVisibility(View.GONE);
                moveUpBtn.setVisibility(View.GONE);
            } else {
                moveDownBtn.setVisibility(View.VISIBLE);
                moveUpBtn.setVisibility(View.VISIBLE);
            }
        }

        // anfang: Andere Anzeige für andere Variante
        switch(LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION)) {
            // Edition 1 and any unlisted level hide the same extended fields. Level 2 shows
            // number, NFC, rating and payment methods depending on the licensed version. Level 3
            // cuts the form down to name, number and status and keeps the panel in form mode.
            case 1:
                customerNumberBox.setVisibility(View.GONE);
                customerNumberInput.setVisibility(View.GONE);
                numberCreateBtn.setVisibility(View.GONE);
                nfcBtn.setVisibility(View.GONE);
                ratingBarBox.setVisibility(View.GONE);
                ratingBar.setVisibility(View.GONE);
                paymentMethodsSelection.setVisibility(View.GONE);
                customerTaxNumberInput.setVisibility(View.GONE);
                customerBirthdayInput.setVisibility(View.GONE);
                customerInvoiceTextInput.setVisibility(View.GONE);
                newsletterSwitch.setVisibility(View.GONE);
                paymentMethodsSelection.setVisibility(View.GONE);
                discountSpinner.setVisibility(View.GONE);
                break;

            case 2:
                newsletterSwitch.setVisibility(View.GONE);
                if (LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_4)) {
                    // From VERSION_3_4 on, the number generator stays visible only while the
                    // number is empty, and the NFC button only when an NFC driver type is
                    // configured; older versions hide both.
                    if (customer.getCustomerNumber().length() > 0) {
                        numberCreateBtn.setVisibility(View.GONE);
                    }

                    if (Setting.NFCSENSOR_DRIVER_TYPE.getValue().length() == 0) {
                        nfcBtn.setVisibility(View.GONE);
                    }
                } else {
                    numberCreateBtn.setVisibility(View.GONE);
                    nfcBtn.setVisibility(View.GONE);
                }

                // Rating and payment methods need VERSION_3_5 or later.
                if (! LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_5)) {
                    ratingBarBox.setVisibility(View.GONE);
                    ratingBar.setVisibility(View.GONE);
                    paymentMethodsSelection.setVisibility(View.GONE);
                }
                break;

            case 3:
                customerGroupSpinner.setVisibility(View.GONE);

                expanded = false; // in diesem Fall nur die Kunden-Namen zeigen
                expandBtn.setVisibility(View.GONE);
                collapseBtn.setVisibility(View.GONE);

                numberCreateBtn.setVisibility(View.GONE);
                nfcBtn.setVisibility(View.GONE);
                ratingBarBox.setVisibility(View.GONE);
                ratingBar.setVisibility(View.GONE);
                paymentMethodsSelection.setVisibility(View.GONE);

                groupEditSpinner.setVisibility(View.GONE);
                customerImageView.setVisibility(View.GONE);
                customerNameInput.setLabel(getString(R.string.lbl_name));
                customerName2Input.setVisibility(View.GONE);

                customerTitleBox.setVisibility(View.GONE);
                customerTitleInput.setVisibility(View.GONE);
                academicTitleInput.setVisibility(View.GONE);
                customerAddressInput.setVisibility(View.GONE);
                customerCityBox.setVisibility(View.GONE);
                customerPostalCodeInput.setVisibility(View.GONE);
                customerCityInput.setVisibility(View.GONE);
                customerCountryInput.setVisibility(View.GONE);
                phonePrivateInput.setVisibility(View.GONE);
                phoneOfficeInput.setVisibility(View.GONE);
                phoneMobileInput.setVisibility(View.GONE);
                customerEmailInput.setVisibility(View.GONE);
                customerHomepageInput.setVisibility(View.GONE);
                customerTaxNumberInput.setVisibility(View.GONE);
                customerBirthdayInput.setVisibility(View.GONE);
                customerInvoiceTextInput.setVisibility(View.GONE);
                newsletterSwitch.setVisibility(View.GONE);
                paymentMethodsSelection.setVisibility(View.GONE);
                memoTextInput.setVisibility(View.GONE);
                defaultSwitch.setVisibility(View.GONE);
                discountSpinner.setVisibility(View.GONE);
                break;

            default:
                customerNumberBox.setVisibility(View.GONE);
                customerNumberInput.setVisibility(View.GONE);
                numberCreateBtn.setVisibility(View.GONE);
                nfcBtn.setVisibility(View.GONE);
                ratingBarBox.setVisibility(View.GONE);
                ratingBar.setVisibility(View.GONE);
                customerTaxNumberInput.setVisibility(View.GONE);
                customerBirthdayInput.setVisibility(View.GONE);
                customerInvoiceTextInput.setVisibility(View.GONE);
                newsletterSwitch.setVisibility(View.GONE);
                paymentMethodsSelection.setVisibility(View.GONE);
                discountSpinner.setVisibility(View.GONE);
                break;
        }

        // Nur-Lese-Ansicht: Detail-Text statt Eingabefelder
        if (expanded) {
            collapseBtn.setVisibility(View.GONE);
            customerDetailsEditBox.setVisibility(View.GONE);
            customerDetailsTextView.setVisibility(View.VISIBLE);

            // Prüfen ob die Steuermodi angezeigt werden
            if (Setting.TAX_ALTERNATIVE_HANDLING.getIntValue() == 0) {
                // The tax mode spinner is shown only when TAX_ALTERNATIVE_HANDLING is non-zero,
                // and only this summary branch changes its visibility.
                taxModeSpinner.setVisibility(View.GONE);
            } else {
                taxModeSpinner.setVisibility(View.VISIBLE);
            }
        } else {
            // In form mode the expand button is hidden and the edit box replaces the summary text.
            expandBtn.setVisibility(View.GONE);
            customerDetailsEditBox.setVisibility(View.VISIBLE);
            customerDetailsTextView.setVisibility(View.GONE);
            expanded = false;
        }
    }

    /**
     * Returns the selected id (-1 if none) and the createCustomer extra taken from the intent, not
     * from the field, because onResume and an explicit customerID clear the field.
     */
    private void finishWithCustomer() {
        Intent intent = new Intent();
        intent.putExtra("customerID", customer.getId());
        intent.putExtra("createCustomer",
                this.getIntent().getBooleanExtra("createCustomer", false));
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * True for a saved record (id not -1) whose customer number, name and name2 are all empty. No
     * other field is checked, so a record with only an address counts as empty.
     */
    private boolean isNewCustomerEmpty() {
        return customer.getId() != -1
                && customer.getCustomerNumber().isEmpty()
                && customer.getName().isEmpty()
                && customer.getName2().isEmpty();
    }

    /**
     * Only a successful sync reloads the list, keeping the scroll position and the checked row;
     * other phases change nothing.
     */
    private void onSyncFinished(ServiceSyncHelper.SyncPhase syncPhase) {
        if (syncPhase == ServiceSyncHelper.SyncPhase.E_SYNC_FINISHED_SUCCESS) {
            reloadListKeepPosition();
        }
    }

    /**
     * Callback for choosing an image from the gallery in the image chooser dialog.
     */
    private void onImageGalleryClick(View v) {
        // When the helper returns true, the pick is not started here. onRequestPermissionsResult
        // with code 999 runs this handler again once storage access is granted.
        if (FileHelper.requestStoragePermission(asBaseActivity(), 999)) {
            return;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // Request code 1 is the one onActivityResult reads the picked image from.
            startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException e) {
            ToastHelper.showMessage(asBaseActivity(), R.string.txt_imageGalleryAppMissing);
        }
    }

    private void onCameraClick(View v) {
        // The returned URI is kept in createdImageUri for onActivityResult with request code 3;
        // onSaveInstanceState stores it so it survives a recreated activity.
        createdImageUri = CameraUtils.startCameraCapture(asBaseActivity(), 3);
    }

    /**
     * Offers four asset folders at icon size 100 without labels and preselects the current image.
     * Applying the choice is left to IconPickerDismissListener.
     */
    private void onIconPickerClick(View v) {
        AssetImageSelectionDialog iconPickerDialog = new AssetImageSelectionDialog(asBaseActivity());
        iconPickerDialog.addAssetImage("icons", getString(R.string.lbl_icons));
        iconPickerDialog.addAssetImage("objects", getString(R.string.lbl_objects));
        iconPickerDialog.addAssetImage("decoration", getString(R.string.lbl_decoration));
        iconPickerDialog.addAssetImage("creatureimages", getString(R.string.lbl_images));
        iconPickerDialog.setIconSize(100);
        iconPickerDialog.setShowLabels(false);
        iconPickerDialog.setSelectedImage(getCustomer().getImagePath());
        iconPickerDialog.setOnDismissListener(new IconPickerDismissListener(this, iconPickerDialog));
        iconPickerDialog.show();
    }

    private void onDeleteImageClick(View v) {
        // An empty path clears the image; details and list are redrawn to show that.
        customer.setImagePath("");
        refreshDetails();
        reloadListKeepPosition();
    }

    /**
     * Callback of CameraUtils.resizeCapturedImage with the path of the resized photo.
     */
    private void onIconSelected(String imagePath) {
        customer.setImagePath(imagePath);
        reloadListKeepPosition();
        refreshDetails();
    }

    /**
     * Dismiss handler of the empty-customer warning in onCloseBtnClick. Result code 4 deletes the
     * record and falls back to the placeholder, so the caller receives id -1; any other result
     * keeps the record. The screen closes in both cases.
     */
    private void onIconDialogDismissed(ActionDialog confirmEmptyDialog, DialogInterface dialog) {
        if (confirmEmptyDialog.getResultCode() == 4) {
            customer.delete();
            customer = Customer.findById(-1);
        }
        finishWithCustomer();
    }

    /**
     * Rebuilds the list with the current filter and search while keeping the view steady. It
     * records the first visible row and its pixel offset, reloads, checks the selected customer's
     * row and restores the offset. For example, first row 3 with top 10 and top padding 4 is
     * restored as row 3 at offset 6.
     */
    void reloadListKeepPosition() {
		if (reloadingList) {
			return;
		}
		reloadingList = true;

		int prevFirstVisiblePosition = customerListView.getFirstVisiblePosition();
		View firstItemView = customerListView.getChildAt(0);
		int firstItemTop = (firstItemView == null ? 0
				: (firstItemView.getTop() - customerListView.getPaddingTop()));
		reloadCustomerList();

		int index =
                ((CustomerListAdapter) customerListView.getAdapter()).indexOfId(customer.getId());
		if (index >= 0) {
			customerListView.setItemChecked(index, true);
		}

        // When the list was at the top and the selected row lies further down, that row is placed
        // at half the list height, so it comes into view; otherwise the old scroll is restored.
        if (prevFirstVisiblePosition == 0 && index > 0) {
            customerListView.setSelectionFromTop(index, customerListView.getHeight() / 2);
        } else {
            customerListView.setSelectionFromTop(prevFirstVisiblePosition, firstItemTop);
        }

        reloadingList = false;
	}

	/**
	 * Geänderte Eingabefelder in das Kunden-Objekt übernehmen.
	 */
	void saveFieldsToCustomer() {
		// Nothing is saved for the placeholder with id -1.
		if (customer.getId() == -1) {
			return;
		}

        // Each value is copied only if the user changed it. The getters called with true clear
        // that flag, so a second call writes nothing unless the field is edited again.
        if (customerNumberInput.isUserEdited()) {
            customer.setCustomerNumber(customerNumberInput.getTextAndResetEdited(true).toString());
        }
        if (ratingBar.isUserChanged()) {
            customer.setRating(ratingBar.consumeRating(true));
        }

        if (customerTitleInput.isUserEdited()) {
            customer.setTitle(customerTitleInput.getTextAndResetEdited(true).toString());
        }
        if (academicTitleInput.isUserEdited()) {
            customer.setAcademicTitle(academicTitleInput.getTextAndResetEdited(true).toString());
        }
        if (customerNameInput.isUserEdited()) {
            customer.setName(customerNameInput.getTextAndResetEdited(true).toString());
        }
        if (customerName2Input.isUserEdited()) {
            customer.setName2(customerName2Input.getTextAndResetEdited(true).toString());
        }

        if (customerAddressInput.isUserEdited()) {
            customer.setStreet(customerAddressInput.getTextAndResetEdited(true).toString());
        }
        if (customerPostalCodeInput.isUserEdited()) {
            customer.setPostalCode(customerPostalCodeInput.getTextAndResetEdited(true).toString());
        }
        if (customerCityInput.isUserEdited()) {
            customer.setCity(customerCityInput.getTextAndResetEdited(true).toString());
        }
        if (customerCountryInput.isUserEdited()) {
            customer.setCountry(customerCountryInput.getTextAndResetEdited(true).toString());
        }
        if (phonePrivateInput.isUserEdited()) {
            customer.setPhonePrivate(phonePrivateInput.getTextAndResetEdited(true).toString());
        }
        if (phoneOfficeInput.isUserEdited()) {
            customer.setPhoneOffice(phoneOfficeInput.getTextAndResetEdited(true).toString());
        }
        if (phoneMobileInput.isUserEdited()) {
            customer.setPhoneMobile(phoneMobileInput.getTextAndResetEdited(true).toString());
        }
        if (customerEmailInput.isUserEdited()) {
            customer.setEmail(customerEmailInput.getTextAndResetEdited(true).toString());
        }
        if (customerHomepageInput.isUserEdited()) {
            customer.setHomepage(customerHomepageInput.getTextAndResetEdited(true).toString());
        }
        if (customerTaxNumberInput.isUserEdited()) {
            customer.setTaxNumber(customerTaxNumberInput.getTextAndResetEdited(true).toString());
        }
        if (customerBirthdayInput.isUserEdited()) {
            // Birthday text is parsed with the same dotted format that refreshDetails uses to
            // display it.
            customer.setBirthday(Utility.parseDateTime(
                    customerBirthdayInput.getTextAndResetEdited(true).toString(),
                    Utility.DATE_FORMAT_DOTTED, true));
        }
        if (customerInvoiceTextInput.isUserEdited()) {
            customer.setInvoiceText(customerInvoiceTextInput.getTextAndResetEdited(true).toString());
        }

        // Switches and spinners use their own pending flags, which are likewise reset by the
        // getters called with true.
        if (newsletterSwitch.getSilentChange()) {
            customer.setNewsletterType(
                    newsletterSwitch.isCheckedAndResetSilent(true) ? 1 : 0);
        }
        if (defaultSwitch.getSilentChange()) {
            customer.setDefault(defaultSwitch.isCheckedAndResetSilent(true));
        }
        if (discountSpinner.isSelectionChanged()) {
            customer.setDiscountId(discountSpinner.getSelectedId(true));
        }
        if (groupEditSpinner.isSelectionChanged()) {
            customer.setCustomerGroupId(groupEditSpinner.getSelectedId(true));
        }

        if (memoTextInput.isUserEdited()) {
            customer.setMemoText(memoTextInput.getTextAndResetEdited(true).toString());
        }

        // Selected cash boxes are stored on the customer as one string built by Cashbox.joinNames.
        if (paymentMethodsSelection.isSelectionPending()) {
            customer.setPaymentMethodList(paymentMethodsSelection.getSelectedList(true));
        }
        if (cashboxesSelectionBtn.isSelectionPending()) {
            customer.setCashboxes(Cashbox.joinNames(
                    cashboxesSelectionBtn.getSelectedList(true)));
        }

        if (taxModeSpinner.isSelectionChanged()) {
            // Saves the position, the same value refreshDetails selects.
            customer.setTaxMode(taxModeSpinner.getSelectedItemPosition());
        }
    }

    /**
	 * Auslöser für Zurückkommen vom Auswählen eines Fotos.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For the gallery pick, the returned URI is resolved to a file path through the MediaStore
		// DATA column, and that path becomes the customer image.
		if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
			try {
				Uri selectedImage = data.getData();
				String[] filePathColumn = {MediaStore.Images.Media.DATA};
				Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
				try {
					cursor.moveToFirst();
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					String picturePath = cursor.getString(columnIndex);
					customer.setImagePath(picturePath);
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			} catch (Exception e) {
				// Any failure, including a null cursor or a missing column, is shown and logged,
				// and the image stays unchanged.
				ToastHelper.showMessageText(this, e.getClass() + " " + e.getMessage());
				AppLog.errorThrowable("CustomersActivity.onActivityResult: could not query file path for image.", e);
			}
		}

        // Camera results resize the captured file and pass the new path to onIconSelected. The URI
        // is cleared for any result, cancelled or not.
        if (requestCode == 3) {
            if (resultCode == RESULT_OK) {
                CameraUtils.resizeCapturedImage(asBaseActivity(), createdImageUri, imagePath -> onIconSelected(imagePath));
            }
            createdImageUri = Uri.EMPTY;

        }

        if (requestCode == 6 && resultCode == RESULT_OK) { // Nachricht vom NFC-Leser
            String nfcTagId = data.getStringExtra("tagID");
            // A tag already contained in the number text is reported as a duplicate. Otherwise it
            // becomes the number or is appended on a new line, so number '123' and tag 'AB' give
            // '123\nAB'.
            if (nfcTagId != null && customer.getCustomerNumber().contains(nfcTagId)) {
                ToastHelper.showMessageWithDuration(this, R.string.txt_numberDuplicate, 900);
            } else if (customer.getCustomerNumber().length() == 0) {
                customer.setCustomerNumber(nfcTagId);
            } else {
                customer.setCustomerNumber(customer.getCustomerNumber() + "\n" + nfcTagId);
            }
        }
    }

	/**
	 * Auslöser für 'Zurück'-Knopf.
	 */
	@Override
	public void onBackPressed() {
		// Back goes through the same save and empty-record check as the close button.
		onCloseBtnClick(null);
	}

    /**
     * Scans into the customer number field; see barcodeDetailsListener.
     */
    public void onBarcodeScanBtnClick(View view) {
        if (barcodeScanner != null) {
            barcodeScanner.triggerScan(this, barcodeDetailsListener);
        }
    }

    public void onBarcodeScanSearchBtnClick(View view) {
        if (barcodeScanner != null) {
            barcodeScanner.triggerScan(this, barcodeSearchListener);
        }
    }

    /**
     * Auslöser für Klick auf den Knopf zum Leeren der Suche.
     */
    public void onClearSearchBtnClick(View view) {
        // Clearing the text reloads the full list through the TextWatcher.
        searchEditText.setText("");
        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /**
	 * Auslöser für Klick auf 'Schliessen'-Knopf.
	 */
	public void onCloseBtnClick(View v) {
		// zunächst Speichern aller Änderungen
		if (customer.getId() != -1) {
			// Saving comes before the keyboard check, so even a tap that only hides the keyboard
			// keeps the edits.
			saveFieldsToCustomer();
			refreshDetails();
			reloadListKeepPosition();
		}

        // wenn Tastatur versteckt wurde, diesen Klick nicht gleich weiter verarbeiten
        if (hideKeyboard(true)) {
            return;
        }

        // A record without number and names gets a yes/no warning; its dismiss handler decides on
        // deletion and closes either way.
        if (isNewCustomerEmpty()) {
            // ohne eingetragene Daten macht speichern keinen Sinn
            ActionDialog confirmEmptyDialog = new ActionDialog(this);
            confirmEmptyDialog.setMessageRes(R.string.txt_customerEmptyWarning);
            confirmEmptyDialog.setActionButtonTextRes(R.string.lbl_yes);
            confirmEmptyDialog.setNeutralButtonTextRes(R.string.lbl_no);
            confirmEmptyDialog.setOnDismissListener(
                    dialog -> onIconDialogDismissed(confirmEmptyDialog, dialog));
            confirmEmptyDialog.show();
        } else {
            finishWithCustomer();
        }
	}

	/**
	 * Auslöser für Klick auf 'Kopieren'-Knopf.
	 */
	public void onCopyBtnClick(View v) {
		// Copying needs a saved record.
		if (customer.getId() == -1) {
			ToastHelper.showMessageWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
			return;
		}

		// Pending edits are saved first so they are part of the copy, and the copy then becomes
		// the selected customer.
		saveFieldsToCustomer();
		customer = customer.copy();

        // anfang: unterscheidung für bestimmte Licenses
        String copyString = ContextManager.getString(R.string.lbl_copy);
        int level = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION);
        // Edition 3 marks the copy in the name, the only name field that level shows; other
        // editions mark name2. The suffix is not added again when already present, so copying a
        // copy keeps a single suffix.
        if (level == 3) {
            String curString = customer.getName().trim();
            if (!curString.endsWith(copyString)) {
                curString += " " + ContextManager.getString(R.string.lbl_copy);
                customer.setName(curString.trim());
            }
        } else {
            String curString = customer.getName2().trim();
            if (!curString.endsWith(copyString)) {
                curString += " " + ContextManager.getString(R.string.lbl_copy);
                customer.setName2(curString.trim());
            }
        }
		// anfang: Methoden-aufruf
		reloadListKeepPosition();
		refreshDetails();
	}

	/**
	 * Binds views, sets the placeholder customer and installs listeners, then restores saved state
	 * and intent extras. Lists, spinners and details are first filled in onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customers);

		// anfang: Zugriff auf Views des Layouts
		newBtn = findViewById(R.id.newBtn);
		copyBtn = findViewById(R.id.copyBtn);
		deleteBtn = findViewById(R.id.deleteBtn);
		moveDownBtn = findViewById(R.id.moveDownBtn);
		moveUpBtn = findViewById(R.id.moveUpBtn);

		customerGroupSpinner = findViewById(R.id.customerGroupSelectionSpinner);
		customerListView = findViewById(R.id.customerListView);
		searchEditText = findViewById(R.id.searchEditText);

		View clearSearchBtn = findViewById(R.id.clearSearchBtn);
        View barcodeScanSearchBtn = (ButtonWithScaledImage) findViewById(R.id.barcodeScanSearchBtn);

        customerDetailsEditBox = findViewById(R.id.customerDetailsEditBox);
		collapseBtn = findViewById(R.id.collapseBtn);
		expandBtn = findViewById(R.id.expandBtn);
		customerNameTextView = findViewById(R.id.customerNameTextView);
		customerGroupTextView = findViewById(R.id.customerGroupTextView);
		customerDetailsTextView = findViewById(R.id.customerDetailsTextView);

        customerNumberBox = findViewById(R.id.customerNumberBox);
		customerNumberInput = findViewById(R.id.customerNumberInput);
        numberCreateBtn = findViewById(R.id.numberCreateBtn);
        nfcBtn = findViewById(R.id.nfcBtn);
        View barcodeScanBtn = (ButtonWithScaledImage) findViewById(R.id.barcodeScanBtn);
        numberErrorText = findViewById(R.id.numberErrorText);

		customerTitleBox = findViewById(R.id.customerTitleBox);
        customerTitleInput = findViewById(R.id.customerTitleInput);
		academicTitleInput = findViewById(R.id.customerAcademicTitleInput);
		customerNameInput = findViewById(R.id.customerNameInput);
		customerName2Input = findViewById(R.id.customerName2Input);
		customerAddressInput = findViewById(R.id.customerAddressInput);
        customerCityBox = findViewById(R.id.customerCityBox);
        customerPostalCodeInput = findViewById(R.id.customerPostalCodeInput);
		customerCityInput = findViewById(R.id.customerCityInput);
		customerCountryInput = findViewById(R.id.customerCountryInput);
		phonePrivateInput = findViewById(R.id.customerPhoneNumberPrivateInput);
		phoneOfficeInput = findViewById(R.id.customerPhoneNumberOfficeInput);
        phoneMobileInput = findViewById(R.id.customerPhoneNumberMobileInput);
        customerEmailInput = findViewById(R.id.customerEmailInput);
		customerHomepageInput = findViewById(R.id.customerHomepageInput);
        customerTaxNumberInput = findViewById(R.id.customerTaxNumberInput);
        customerBirthdayInput = findViewById(R.id.customerBirthdayInput);
        ratingBarBox = findViewById(R.id.ratingBarBox);
		ratingBar = findViewById(R.id.ratingBar);
		customerInvoiceTextInput = findViewById(R.id.customerInvoiceTextInput);
        groupEditSpinner = findViewById(R.id.customerGroupEditSpinner);
		defaultSwitch = findViewById(R.id.customerDefaultSwitch);
		memoTextInput = findViewById(R.id.memoTextInput);
		statusActiveBtn = findViewById(R.id.customerStatusActiveTgBtn);
		statusInactiveBtn = findViewById(R.id.customerStatusInactiveTgBtn);
		statusHiddenBtn = findViewById(R.id.customerStatusHiddenTgBtn);
        customerImageView = findViewById(R.id.customerImageView);
        customerImageViewReadonly = findViewById(R.id.customerImageViewReadonly);
        discountSpinner = findViewById(R.id.discountEditSpinner);
        newsletterSwitch = findViewById(R.id.newsletterSwitch);
        paymentMethodsSelection = findViewById(R.id.paymentMethodsFilterSelection);

		cashboxesSelectionBtn = findViewById(R.id.cashboxesSelectionBtn);

        entityInfoText = findViewById(R.id.entityInfoText);
		menuMoreBtn = findViewById(R.id.menuMoreBtn);
        taxModeSpinner = findViewById(R.id.taxmodespinner);
		// Starts with the placeholder. Saved state and the intent below may replace it, and the
		// intent wins because it runs last.
		customer = Customer.findById(-1);

        // The clear-search button is hidden on tablets.
        if (isTablet()) {
			clearSearchBtn.setVisibility(View.GONE);
        } else {
            clearSearchBtn.setVisibility(View.VISIBLE);
        }

        // Scan buttons are offered only for the camera scanner driver.
        barcodeScanner = BarcodeScannerFactory.getScanner();
        if (barcodeScanner instanceof BarcodeScannerDriverCamera) {
            barcodeScanBtn.setVisibility(View.VISIBLE);
            barcodeScanSearchBtn.setVisibility(View.VISIBLE);
        } else {
            barcodeScanBtn.setVisibility(View.GONE);
            barcodeScanSearchBtn.setVisibility(View.GONE);
        }

		// anfang: Verschiedene Listener
		// Listener fuer Suchfeld
		searchEditText.addTextChangedListener(new TextWatcher() {
			// Every edit of the search text reloads the list; the guard in reloadListKeepPosition
			// stops nested reloads.
			public void afterTextChanged(Editable s) {
				reloadListKeepPosition();
            }

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Handles only soft-keyboard actions, where event is null, with Done or Next and a
				// non-empty search. It selects the first hit and consumes the action.
				if (event == null
						&& (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT)
						&& searchEditText.getText().length() > 0) {
                    // Name nur dann uebernehmen, wenn Liste der Kunden nicht leer ist
                    if (customerListView.getAdapter().getCount() > 0) {
                        // Edits of the old record are saved before switching.
                        saveFieldsToCustomer();
                        customer = (Customer) ((CustomerListAdapter) customerListView.getAdapter()).getItem(0);
                        reloadListKeepPosition();
						refreshDetails();
					}
					return true;
				}
				return false;
			}
		});

		customerNumberInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// Leaving the number field saves and redraws, so the duplicate-number warning
				// updates at once.
				if (!hasFocus) {
					saveFieldsToCustomer();
					refreshDetails();
				}
			}
		});

		numberCreateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
                // The next number is the highest customer number that parses as a long, plus one,
                // and non-numeric numbers are ignored. With nothing above 0 it starts from 20000:
                // '20015' and 'A-7' give 20016, and no numeric numbers give 20001.
                long maxNumber = 0L;
                List<Customer> allCustomers = Customer.getAllFiltered(false);
                for (Customer customer2 : allCustomers) {
					try {
						long custCustomerNum = Long.parseLong(customer2.getCustomerNumber());
						if (custCustomerNum > maxNumber) {
							maxNumber = custCustomerNum;
                        }
                    } catch (NumberFormatException e) {
                        // ignore
					}
				}
                if (maxNumber == 0L) {
					maxNumber = 20000;
				}

				customerNumberInput.setText(Long.toString(maxNumber + 1));
				// Saved and redrawn right away, so the duplicate check and the generator button's
				// visibility follow the new number.
				saveFieldsToCustomer();
                refreshDetails();
			}
		});

		// Ratings go up to 5 with a text label. A change is saved and the list reloaded at once.
		ratingBar.setMaxRating(5);
		ratingBar.setShowText(true);
		ratingBar.setOnRatingChangedListener(new RatingBar.RatingChangedListener() {
			public void onRatingChanged() {
				saveFieldsToCustomer();
				reloadListKeepPosition();
            }
		});

		// Selecting a row saves the old record before switching to the clicked one.
		customerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView a, View v, int position, long id) {
				// zunächst Speichern aller Änderungen
				saveFieldsToCustomer();

				Object obj = ((CustomerListAdapter) customerListView.getAdapter()).getItem(position);
				customer = (Customer) obj;
				reloadListKeepPosition();
				refreshDetails();
			}
		});

		// Listener fuer Status-Buttons
		statusActiveBtn.setOnClickListener(new View.OnClickListener() {
			// The three status buttons act as one choice: each click checks its own button, clears
			// the others, sets the status and reloads the list.
			public void onClick(View v) {
				statusActiveBtn.setChecked(true);
				statusInactiveBtn.setChecked(false);
				statusHiddenBtn.setChecked(false);
				customer.setStatus(ObjectStatus.ACTIVE);
				reloadListKeepPosition();
			}
		});
		statusInactiveBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				statusActiveBtn.setChecked(false);
				statusInactiveBtn.setChecked(true);
				statusHiddenBtn.setChecked(false);
				customer.setStatus(ObjectStatus.INACTIVE);
				reloadListKeepPosition();
			}
		});
		statusHiddenBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				statusActiveBtn.setChecked(false);
				statusInactiveBtn.setChecked(false);
				statusHiddenBtn.setChecked(true);
				customer.setStatus(ObjectStatus.INVISIBLE);
				reloadListKeepPosition();
			}
		});

		customerGroupSpinner.setMinimumHeight(0);
		// Filter changes save, reload and redraw only when userInteracted is set.
		customerGroupSpinner.setOnItemSelectedListener(new SpinnerWithLabel.SpinnerItemSelectedListener() {
			public void onItemSelected(SpinnerWithLabel a, View v, int position, long id) {
				if (userInteracted) {
					saveFieldsToCustomer();
					reloadListKeepPosition();
					refreshDetails();
				}
			}
		});

		// Runs when focus is gained and when it is lost, so list and summary pick up a new name
		// whenever focus moves.
		customerNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				saveFieldsToCustomer();
				reloadListKeepPosition();
				refreshDetails();
			}
		});

        // Pending edits are saved before the picker opens, because each picker action redraws the
        // details from customer.
        customerImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                saveFieldsToCustomer();

                SelectionDialog pickerDialog = new SelectionDialog(asBaseActivity());
                ButtonListAdapter buttonListAdapter = new ButtonListAdapter(asBaseActivity(), pickerDialog);
                buttonListAdapter.addButton(getString(R.string.lbl_chooseImageGallery), 0, galleryClickListener);
                buttonListAdapter.addButton(getString(R.string.lbl_takeImage), 0, cameraClickListener);
                buttonListAdapter.addButton(getString(R.string.lbl_chooseImageIcon), 0, iconClickListener);
                buttonListAdapter.addButton(getString(R.string.lbl_delete), 0, deleteImageClickListener);
                pickerDialog.setAdapter(buttonListAdapter);

				pickerDialog.setContainerMinHeight(20);
				pickerDialog.setContainerWidth(300);
				pickerDialog.setCancelable(true);
				pickerDialog.setDimBackground(false);
				pickerDialog.setCloseVisible(false);
				// The popup is placed at the image view's screen position.
				int loc[] = new int[2];
				customerImageView.getLocationOnScreen(loc);
				pickerDialog.setTopLeftMargins(loc[0], loc[1]);
				pickerDialog.show();
            }
		});

        groupEditSpinner.setOnItemSelectedListener(new SpinnerWithLabel.SpinnerItemSelectedListener() {
            @Override
            public void onItemSelected(SpinnerWithLabel spinner, View view, int position, long id) {
                if (userInteracted) {
                    saveFieldsToCustomer();
                    reloadListKeepPosition();
                    refreshDetails();
                }
            }
        });

		// Restores the selected customer, the group filter position and the pending camera URI.
		// Adapters are built first so the saved position refers to real entries.
		if (savedInstanceState != null) {
			customer = Customer.findById(savedInstanceState.getLong("customerID"));
			reloadSpinnerAdapters();
			customerGroupSpinner.setSelection(
                    savedInstanceState.getInt("customerGroupSpinnerPosition"), false, true);
            createdImageUri = savedInstanceState.getParcelable("createdImageFileUri");
            // getParcelable returns null for a missing key; Uri.EMPTY keeps the field non-null for
            // the camera code.
            if (createdImageUri == null) {
				createdImageUri = Uri.EMPTY;
            }
		}

		Intent intent = this.getIntent();
		if (intent != null) {
			// An explicit customerID selects that customer and cancels createCustomer, so opening
			// an existing record never creates a new one.
			long customerID = intent.getLongExtra("customerID", -1);
            createCustomer = intent.getBooleanExtra("createCustomer", false);
            if (customerID != -1) {
				customer = Customer.findById(customerID);
                createCustomer = false;
			}
			long customerGroupID = intent.getLongExtra("customerGroupID", -1);
			if (customerGroupID != -1) {
				reloadSpinnerAdapters();
				// Selects the filter entry whose id equals the passed group id.
				for (int k = 0; k < customerGroupSpinner.getCount(); k++) {
					if (customerGroupSpinner.getAdapter().getItemId(k) == customerGroupID) {
						customerGroupSpinner.setSelection(k, false, true);
					}
				}
			}
        }

        // The expand button opens the form by setting expanded to false; only visibility changes.
        expandBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                expanded = false;
                applyFieldVisibility();
            }
		});

		// The collapse button returns to the summary, saving first because refreshDetails
		// overwrites the form.
		collapseBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                expanded = true;
                saveFieldsToCustomer();
                refreshDetails();
            }
		});

        // Payment methods allow several choices or none.
        paymentMethodsSelection.setEntities(
                RecordType.PAYMENTMETHOD, PaymentMethod.getAll(false, true, false), null);
        paymentMethodsSelection.setMultiselect(true);
        paymentMethodsSelection.setAllowEmpty(true);

		cashboxesSelectionBtn.setEntities(
                RecordType.CASHBOX, Cashbox.collectCashboxNames(false, true), null);
        cashboxesSelectionBtn.setMultiselect(true);
        cashboxesSelectionBtn.setAllowEmpty(true);

		// The selection's extra button reloads the cash-box list through CashboxRefreshListener.
		cashboxesSelectionBtn.setAdditionalButtonLabel(getString(R.string.lbl_refresh));
        cashboxesSelectionBtn.setAdditionalButtonDrawable(
                getResources().getDrawable(R.drawable.refresh));
        cashboxesSelectionBtn.setOnAdditionalButtonClickListener(
                new CashboxRefreshListener(this));

        // A changed cash-box choice is saved, redrawn and reflected in the list at once.
        cashboxesSelectionBtn.setOnSelectionChangedListener(
                new SelectionButtonWithLabel.SelectionChangedListener() {
                    @Override
                    public void onSelectionChanged(List selectedEntityList) {
                        saveFieldsToCustomer();
                        refreshDetails();
                        reloadListKeepPosition();
                    }

                    @Override
                    public void onSelectionCleared() {

                    }
                });
    }

	/**
	 * Deletes after confirmation: result code 3 of the dialog triggers deletion, and any other
	 * dismissal does nothing.
	 */
	public void onDeleteBtnClick(View v) {
		if (customer.getId() == -1) {
			ToastHelper.showMessageWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
			return;
		}

		final ActionDialog dialog = new ActionDialog(asBaseActivity());
		dialog.setActionButtonTextRes(R.string.lbl_deleteExclamation);
		dialog.setNeutralButtonTextRes(R.string.lbl_cancel);
		dialog.setMessageRes(R.string.txt_dataDeleteWarning);
		dialog.show();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				if (dialog.getResultCode() == 3) {
					CustomerListAdapter customerListAdapter =
                            (CustomerListAdapter) customerListView.getAdapter();
                    // The row after the deleted one is looked up before delete, while the customer
                    // is still in the adapter; if it was the last row, the placeholder is selected
                    // instead.
                    int index = customerListAdapter.indexOfId(customer.getId());

                    Customer prevCustomer = null;
					if (index < customerListView.getCount() - 1) {
						prevCustomer = (Customer) customerListView.getItemAtPosition(index + 1);
					}
					if (prevCustomer == null) {
						prevCustomer = Customer.findById(-1);
					}

					customer.delete();
					ToastHelper.showMessageWithDuration(asBaseActivity(), R.string.txt_dataDeleteSuccess, 900);
                    customer = prevCustomer;
                    reloadListKeepPosition();
                    refreshDetails();
				}
			}
		});
	}

	/**
	 * Swaps sort indices with the next customer in the list, only when both are in the same group.
	 */
	public void onDownBtnClick(View v) {
		if (customer.getId() == -1) {
			ToastHelper.showMessageWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
			return;
		}

		saveFieldsToCustomer();
        CustomerListAdapter adapter = (CustomerListAdapter) customerListView.getAdapter();

        Customer nextCustomer = null;
		boolean stop = false;
        // Walks the adapter's customers to find the entry right after the current one.
        Iterator<Customer> customerIterator = adapter.getCustomers().iterator();
		while (customerIterator.hasNext()) {
			Customer aktCustomer = customerIterator.next();
			if (stop) {
                nextCustomer = aktCustomer;
                break;
            } else if (aktCustomer.getId() == customer.getId()) {
                stop = true;
            }
        }
		if (nextCustomer == null) {
			return;
		}
		if (nextCustomer.getCustomerGroupId() != customer.getCustomerGroupId()) {
			return;
		}

		// Equal indices would make the swap a no-op, so the current one is lowered first. Both at
		// 5 give current 4; after the swap current is 5 and next is 4.
		if (nextCustomer.getSortIndex() == customer.getSortIndex()) {
			customer.setSortIndex(customer.getSortIndex() - 1);
		}

        int i = nextCustomer.getSortIndex();
        nextCustomer.setSortIndex(customer.getSortIndex());
        customer.setSortIndex(i);
        reloadListKeepPosition();
		refreshDetails();
	}

	/**
	 * Auslöser für Knopf 'MenueMoreBtn'.
	 */
	public void onMenuMoreBtnClick(View v) {
        // Builds a popup of actions for the selected customer, each added only with the matching
        // permission.
        SelectionDialog additionalMethodsDialog = new SelectionDialog(this);
		ButtonListAdapter buttonListAdapter = new ButtonListAdapter(this, additionalMethodsDialog);

		// 'Protokoll'-Knopf
        if (User.getLoggedIn().hasPermission(SettingsMenuItem.PROTOCOL, AccessLevel.ALLOWED)) {
            buttonListAdapter.addButton(getString(R.string.lbl_protocol), R.drawable.protocol, protocolClickListener);
        }

		if (User.getLoggedIn().hasPermission(
                SettingsMenuItem.STATISTICS_PRODUCTTURNOVER, AccessLevel.ALLOWED)) {
			buttonListAdapter.addButton(getString(R.string.lbl_statisticsProductTurnover),
                    R.drawable.statistics, productTurnoverClickListener);
        }

		// 'Rechnungen/Belegen'-Knopf
		if (User.getLoggedIn().hasPermission(SettingsMenuItem.RECEIPT_SELECT, AccessLevel.ALLOWED)) {
			buttonListAdapter.addButton(getString(R.string.lbl_receipts), R.drawable.statistics,
					receiptsClickListener);
        }

		// 'Guthaben'-Knopf
        if (User.getLoggedIn().hasPermission(SettingsMenuItem.CREDIT_BOOKINGS, AccessLevel.ALLOWED)) {
			// The credit button appears only when a credit balance record exists. Its label is the
			// total at two decimals, the currency setting and the credit label, so 12.5 shows as
			// 12.50 followed by currency and label.
			Balance customerBalance =
                    Balance.findByCustomer(AccountType.CUSTOMER_CREDIT, customer.getId(), false);
            double currentBalance = customerBalance.getTotal();
			if (customerBalance.getId() != -1) {
				buttonListAdapter.addButton(
                        Utility.formatRounded(currentBalance, 2, Utility.TWO_DECIMAL_FORMAT)
                        + " " + Setting.CURRENCY.getValue() + " " +
                        getString(R.string.lbl_credit), R.drawable.tip, creditClickListener);
            }
        }

		additionalMethodsDialog.setAdapter(buttonListAdapter);

		additionalMethodsDialog.setContainerMinHeight(20);
		additionalMethodsDialog.setContainerWidth(300);
		additionalMethodsDialog.setCancelable(true);
		additionalMethodsDialog.setDimBackground(false);
		additionalMethodsDialog.setCloseVisible(false);
		int[] loc = new int[2];
		menuMoreBtn.getLocationOnScreen(loc);
		// The popup is placed at the menu button's screen position.
		additionalMethodsDialog.setPositionOffset(loc[0], loc[1]);
		additionalMethodsDialog.show();
	}

    public void onNFCBtnClick(View view) {
        Intent intent = new Intent(this, NFCActivity.class);
        // Request code 6 routes the read tag to onActivityResult.
        startActivityForResult(intent, 6);
    }

    /**
     * Creates a record unless the customer count has reached Customer.getMaxCount(); in that case
     * $1 in the message is replaced by that maximum.
     */
    public void onNewBtnClick(View v) {
		saveFieldsToCustomer();
		if (Customer.getAll().size() >= Customer.getMaxCount()) {
			ToastHelper.showMessageText(this,
					getString(R.string.txt_maxCountReached)
                            .replace("$1", Integer.toString(Customer.getMaxCount())));
		} else {
            customer = Customer.createNew();
			// The new record's group is the filter spinner's selected id, else the edit spinner's,
			// else the first existing group. If all give -1, the group is left as createNew set
			// it.
			long newCustGroupId = -1;
			if (customerGroupSpinner.getSelectedItemPosition() >= 0) {
				newCustGroupId = customerGroupSpinner.getSelectedItemId();
			}
			if (newCustGroupId == -1 && groupEditSpinner.getSelectedItemPosition() >= 0) {
                newCustGroupId = groupEditSpinner.getSelectedItemId();
            }
			if (newCustGroupId == -1) {
				List<CustomerGroup> groups = CustomerGroup.getAll();
                if (groups.size() > 0) {
					newCustGroupId = groups.get(0).getId();
				}
			}
			if (newCustGroupId != -1) {
                customer.setCustomerGroupId(newCustGroupId);
            }

            // New records open straight in form mode.
            expanded = false;
            reloadListKeepPosition();
            refreshDetails();
            int index = ((CustomerListAdapter) customerListView.getAdapter()).indexOfId(customer.getId());
            customerListView.setSelection(index);
        }
	}

	@Override
	protected void onPause() {
        // Listeners are removed while the screen is paused; onResume adds them again.
        ServiceSyncHelper.removeOnSyncFinishedListener(this, syncListener);
        if (nfcSensor != null) {
            nfcSensor.stopListening(this, nfcListener);
        }
        super.onPause();

		// Edits are saved and DbManager.postProcessData runs each time the screen pauses,
		// including when another activity opens on top.
		saveFieldsToCustomer();
		DbManager.postProcessData();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Any request code other than 999 is handled as the camera permission answer, and a denial
		// shows the camera rationale.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// When the storage or camera permission is granted, the gallery or camera action is
		// retried at once.
		if (requestCode == 999) {
			if (FileHelper.isStoragePermissionGranted(999, requestCode, permissions, grantResults)) {
				galleryClickListener.onClick(null);
			}
		} else if (CameraUtils.isCameraPermissionGranted(requestCode, permissions, grantResults)) {
			// permission was granted, go on
			cameraClickListener.onClick(null);
		} else {
			// permission denied, Features disabled
			ToastHelper.showMessage(this, R.string.txt_cameraPermissionRationale);
		}
	}

	@Override
	protected void onResume() {
		// Adapters are rebuilt on each resume so data changed in other screens shows. The discount
		// and tax adapters must exist before refreshDetails, which reads them.
		super.onResume();

        reloadSpinnerAdapters();
		discountSpinner.setAdapter(new DiscountSpinnerAdapter(this, 4));

        taxModeSpinner.setAdapter(new TaxLabelAdapter(this));
        reloadListKeepPosition();
		refreshDetails();

		// createCustomer comes from the intent and is consumed once here, so returning to the
		// screen later does not create another record.
		if (createCustomer) {
			createCustomer = false;
			onNewBtnClick(null);
		} else {
            // Otherwise the list is scrolled to the selected customer.
            int index = ((CustomerListAdapter) customerListView.getAdapter()).indexOfId(customer.getId());
            customerListView.setSelection(index);
        }
        ServiceSyncHelper.setOnSyncFinishedListener(this, syncListener);

        final int featureLevel = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION);
        // NFC is available for edition 3, and for edition 2 from VERSION_3_4. The driver is
        // created from the configured type and address on every resume.
        boolean hasNfcFeature = featureLevel == 3
                || (featureLevel == 2
                && LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_4));
        if (hasNfcFeature) {
            nfcSensor = NfcSensorDriverFactory.createDriver(
                    Setting.NFCSENSOR_DRIVER_TYPE.getValue(),
                    Setting.NFCSENSOR_DRIVER_ADDRESS.getValue());
            nfcSensor.startListening(this, nfcListener);
        }
    }

    /**
	 * Auslöser zum Speichern des Activity-States .
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
        // These keys are read back in onCreate.
        savedInstanceState.putLong("customerID", customer.getId());
        savedInstanceState.putInt("customerGroupSpinnerPosition",
                customerGroupSpinner.getSelectedItemPosition());
        savedInstanceState.putParcelable("createdImageFileUri", createdImageUri);
    }

	/**
	 * Mirror of onDownBtnClick using the entry before the current one.
	 */
	public void onUpBtnClick(View v) {
		if (customer.getId() == -1) {
			ToastHelper.showMessageWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
			return;
		}

		saveFieldsToCustomer();
        CustomerListAdapter adapter = (CustomerListAdapter) customerListView.getAdapter();

		Customer prevCustomer = null;
		Iterator<Customer> customerIterator = adapter.getCustomers().iterator();
		while (customerIterator.hasNext()) {
			Customer aktCustomer = customerIterator.next();
			if (aktCustomer.getId() == customer.getId()) {
				break;
			} else {
				prevCustomer = aktCustomer;
			}
		}

		if (prevCustomer == null) {
			return;
		}
		if (prevCustomer.getCustomerGroupId() != customer.getCustomerGroupId()) {
			return;
		}

		// With equal indices the current one is raised first. Both at 5 give current 6; after the
		// swap current is 5 and previous is 6.
		if (prevCustomer.getSortIndex() == customer.getSortIndex()) {
			customer.setSortIndex(customer.getSortIndex() + 1);
		}

        int i = prevCustomer.getSortIndex();
        prevCustomer.setSortIndex(customer.getSortIndex());
        customer.setSortIndex(i);
        reloadListKeepPosition();
		refreshDetails();
	}

}

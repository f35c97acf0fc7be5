/*
 * Drives the product maintenance screen: a product list on one side, filtered by group and search
 * text, and an edit form on the other for the single product held in currentProduct. Almost every
 * action first calls saveFormToProduct, which copies only the controls the user changed back into
 * that product. It then changes or replaces the product and calls refreshListAndSelection, which
 * rebuilds the list and re-checks the current row, and updateFormView, which shows or hides fields
 * and reloads their values. updateFormView first makes each optional control visible and then
 * hides by rights, edition, licence, settings, price levels and product type. onResume rebuilds
 * adapters and registers the sync and NFC listeners; onPause removes them and saves the form.
 */
package com.brideto.cashbox.view.products;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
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
import com.brideto.cashbox.view.general.colorpicker.ColorPickerDialog;
import com.brideto.cashbox.view.main.ReceiptsSelectionActivity;
import com.brideto.cashbox.view.protocol.ProtocolActivity;
import com.brideto.cashbox.view.statistics.coupons.CouponOverviewActivity;
import com.brideto.cashbox.view.statistics.credits.CreditOverviewActivity;
import com.brideto.cashbox.view.statistics.turnover.ProductsTurnoverActivity;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextImproved;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.ListViewWithoutSlider;
import com.brideto.commonslib.view.NumberPickerWithLabel;
import com.brideto.commonslib.view.SwitchWithLabel;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;
import com.brideto.devicedriverlib.nfcsensor.NfcSensorDriver;
import com.brideto.devicedriverlib.nfcsensor.NfcSensorDriverFactory;

import app.dialogs.AssetImageSelectionDialog;
import app.dialogs.BaseThemedActivity;
import app.dialogs.ButtonListAdapter;
import app.dialogs.CameraUtils;
import app.dialogs.SelectionDialog;
import app.dialogs.TextDrawableAdapter;

import app.db.DbManager;

import app.devices.printing.ContextManager;
import app.devices.printing.DateInterval;
import app.devices.printing.ObjectStatus;

import app.model.AccessLevel;
import app.model.AccountType;
import app.model.Balance;
import app.model.Cashbox;
import app.model.DepositHandler;
import app.model.DuplicateNumberChecker;
import app.model.LicenseManager;
import app.model.PriceLevel;
import app.model.Product;
import app.model.ProductGroup;
import app.model.RecordType;
import app.model.Setting;
import app.model.SettingsMenuItem;
import app.model.TaxModes;
import app.model.User;

import app.peripherals.TareEditDialog;
import app.peripherals.TareListAdapter;

import app.pricing.BookingTypeAdapter;
import app.pricing.CategoryAdapter;
import app.pricing.CategoryFilterAdapter;
import app.pricing.PriceBulkDialog;
import app.pricing.ProductListAdapter;
import app.pricing.ProductTypeAdapter;
import app.pricing.SelectionAdapter;
import app.pricing.VariantEditDialog;
import app.pricing.VariantListAdapter;

import services.AppServiceLocator;

import app.ui2.ActionDialog;
import app.ui2.HtmlDialogs;
import app.ui2.ToastHelper;
import app.ui2.UiUtils;

import app.util.Message;
import app.util.PreConfiguredTareEntry;
import app.util.Utility;

import ui.discount.DiscountSpinnerAdapter;

import java.util.List;

public class ProductsActivity extends BaseThemedActivity {
    /**
     * Request codes for startActivityForResult and the camera helper; onActivityResult tells the
     * three results apart only by these values, so they must stay distinct from each other.
     */
    private static final int ACTIVITY_REQUEST_CODE_SELECT_FROM_GALLERY_OLD = 2;
    private static final int ACTIVITY_REQUEST_CODE_TAKE_PHOTO_V1 = 3;
    private static final int ACTIVITY_REQUEST_CODE_READ_TAG_ID = 6;

    // allgemeine Ansicht
    private SelectionButtonWithLabel cashboxesSelectionBtn;
    /**
     * Single-choice selector of the warehouse account; it is shown only for product types other
     * than text-only, coupon, customer credit and standard.
     */
    private SelectionButtonWithLabel balanceSelectionBtn;
    /**
     * Anchor of the extra menu; onMenuMoreBtnClick places its dialog at this button's screen
     * position.
     */
    private ButtonWithScaledImage menuMoreBtn;
    /**
     * Shows the result of currentProduct.describe(); it is updated only for a real product, not
     * for the placeholder.
     */
    private TextView entityInfoText;

    // oberer (linker Bereich) mit Gruppenauswahl, Suche und Artikelliste
    private SpinnerWithLabel productGroupSpinner;

    /**
     * Its text is the search string of every list reload. Each change starts the 600 ms debounce,
     * and Done or Next jumps to the first hit.
     */
    private EditTextImproved searchEditText;
    /**
     * Its adapter is replaced on every reload, so positions and checked rows are valid only until
     * the next refreshListAndSelection.
     */
    private ListView productListView;

    private View clearSearchBtn;
    private ButtonWithScaledImage barcodeScanSearchBtn;

    // rechter Bereich oben
    private TextView productTypeHintText;
    /**
     * Container of the number field and its buttons; editions 0 and 1 and text-only products hide
     * the whole box.
     */
    private View productNumberBox;
    private EditTextWithLabel productNumberInput;
    private ButtonWithScaledImage numberCreateBtn;
    /**
     * Starts the NFC reader screen. Hidden when no reader driver type is set, and in edition 2
     * below licence 3.4 or in edition 3.
     */
    private ButtonWithScaledImage nfcBtn;
    private ButtonWithScaledImage barcodeScanBtn;
    /**
     * Shows the duplicate-number message; it stays visible only when DuplicateNumberChecker
     * reports an error.
     */
    private TextView numberErrorText;
    /**
     * Shows either the product image or, for colour paths starting with '#', a plain coloured
     * field; a click opens the image menu.
     */
    private ImageViewWithLabel productImageView;
    private View ratingBarBox;
    private RatingBar ratingBar;

    // rechter Bereich, Formularfelder
    private SpinnerWithLabel productTypeSpinner;
    private SpinnerWithLabel productGroupEditSpinner;
    private EditTextWithLabel productTextShortInput;
    private EditTextWithLabel productTextLongInput;
    private EditTextWithLabel memoTextInput;

    /**
     * Price of level 1; the text fields for levels 2 to 4 hold bulk prices and are parsed by
     * saveFormToProduct.
     */
    private NumberPickerWithLabel salesPriceInput;
    private EditTextWithLabel salesPrice2Input;
    /**
     * Each box wraps the input, edit and delete button of one price level, so one call hides the
     * whole level when that level is missing or invisible.
     */
    private View salesPrice2Box;
    private ButtonWithScaledImage salesPrice2EditBtn;
    private ButtonWithScaledImage salesPrice2DeleteBtn;
    private EditTextWithLabel salesPrice3Input;
    private View salesPrice3Box;
    private ButtonWithScaledImage salesPrice3EditBtn;
    private ButtonWithScaledImage salesPrice3DeleteBtn;
    private EditTextWithLabel salesPrice4Input;
    private View salesPrice4Box;
    private ButtonWithScaledImage salesPrice4EditBtn;
    private ButtonWithScaledImage salesPrice4DeleteBtn;

    /**
     * Number pickers whose isDirty flag tells saveFormToProduct which values to write back.
     */
    private NumberPickerWithLabel purchasePriceInput;
    private NumberPickerWithLabel depositPriceInput;
    private NumberPickerWithLabel taxPercentageInput;
    private NumberPickerWithLabel taxPercentage2Input;

    private SwitchWithLabel printVoucherSwitch;
    private SwitchWithLabel printDepositVoucherSwitch;
    /**
     * Three toggles that act as one radio group for the product status; each click handler checks
     * exactly one of them and writes the status at once.
     */
    private ToggleButtonWithScaledImage statusActiveBtn;
    private ToggleButtonWithScaledImage statusInactiveBtn;
    private ToggleButtonWithScaledImage statusHiddenBtn;
    /**
     * Discount choice; position -1 stands for a discount that the adapter does not list.
     */
    private SpinnerWithLabel discountEditSpinner;

    private View newBtn;
    private View copyBtn;
    private View deleteBtn;
    private View moveUpBtn;
    private View moveDownBtn;

    /**
     * Title above the booking spinners; it is hidden together with them in editions 0, 1 and 3.
     */
    private View bookingTitleView;
    private SpinnerWithLabel bookingMethodSpinner;
    private SpinnerWithLabel bookingFocusSpinner;
    private SpinnerWithLabel quantityUnitSpinner;
    private NumberPickerWithLabel quantityDecimalPlacesPicker;

    /**
     * Variants area; its list adapter is created on the first form update and kept, and only its
     * items are replaced.
     */
    private View productVariantsBox;
    private View productVariantsHelpIcon;
    private ListViewWithoutSlider productVariantsListView;
    private ButtonWithScaledImage productVariantsAddBtn;

    private SwitchWithLabel alterQuantitySwitch;
    private SwitchWithLabel alterSalesPriceSwitch;
    private SwitchWithLabel alterTextSwitch;
    private SwitchWithLabel alterMemoTextSwitch;

    /**
     * Box for preset tare values; it is visible only with the scale feature and a unit of "kg" or
     * "g".
     */
    private ViewGroup preConfiguredTareBox;
    private ListViewWithoutSlider preConfiguredTareListView;
    private ButtonWithScaledImage preConfiguredTareAddBtn;

    /**
     * Edition level read from the licence in onCreate. updateFormView switches on 0 to 3 to hide
     * fields, and any other value hides nothing extra there.
     */
    int editionType = 0;

    // Objekt-Instanzvariablen
    private Product currentProduct;
    /**
     * Created in onResume only for edition 2 from licence 3.4 on; while it is null, onPause has
     * nothing to stop.
     */
    private NfcSensorDriver nfcSensorDriver = null;
    /**
     * Uri the camera is asked to write to; kept across recreation through the saved state, and
     * reset to Uri.EMPTY once the photo result has been handled.
     */
    private Uri createdImageUri = Uri.EMPTY;
    /**
     * Set in onCreate from the factory; the two scan buttons are shown only for the camera driver,
     * and the click handlers do nothing while it is null.
     */
    BarcodeScanner barcodeScannerDriver = null;


    /**
     * Debounces the search: each text change removes the pending searchRunnable and posts it again
     * 600 ms later, so the list reloads once typing pauses.
     */
    private Handler uiHandler = new Handler();
    private Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the main thread through uiHandler and reloads the list with the search text
            // current at that moment.
            refreshListAndSelection();
        }
    };

    // globale Listener
    // ----------------
    private ServiceSyncHelper.OnSyncFinishedListener networkSyncListener = new ServiceSyncHelper.OnSyncFinishedListener() {
        @Override
        public void onSyncPhaseChanged(ServiceSyncHelper.SyncPhase phase) {
            // Only a successful sync reloads the list, because products may have changed on the
            // server; other phases are ignored.
            if (phase == ServiceSyncHelper.SyncPhase.E_SYNC_FINISHED_SUCCESS) {
                refreshListAndSelection();
            }
        }
    };
    /**
     * Receives tags from the reader started in onResume. A problem message becomes a toast. Unless
     * it is an error, each product whose search accepts the tag UID becomes current in turn, so
     * with several matches the last one in sort order stays selected. A short not-found toast
     * appears when none matches.
     */
    private NfcSensorDriver.NfcTagListener nfcSensorListener = new NfcSensorDriver.NfcTagListener() {
        @Override
        public void onTagDetected(String nfcTagUid, Message msg) {
            if (msg.isProblem()) {
                ToastHelper.showStatus(asBaseActivity(), msg);
            }
            if (!msg.isError()) {
                boolean found = false;
                for (Product product : (List<Product>) Product.getSortedProducts()) {
                    if (product.matchesSearch(nfcTagUid, true)) {
                        currentProduct = product;
                        refreshListAndSelection();
                        updateFormView();
                        found = true;
                    }
                }
                if (!found) {
                    ToastHelper.showMessageTextWithDuration(asBaseActivity(), ProductsActivity.this.getString(R.string.lbl_notFound), 900);
                }
            }
        }

        @Override
        public void onReaderStatusChanged(boolean status) {
            // Redraws the form whenever the reader reports a status change.
            updateFormView();
        }
    };

    /**
     * Code of the storage permission request; onRequestPermissionsResult returns at once for it,
     * so only other codes reach the camera handling.
     */
    private static final int REQUEST_PERMISSION_PICK_IMAGE = 999;
    /**
     * Set while refreshListAndSelection runs, so a nested call made during it returns at once
     * instead of reloading the list again.
     */
    private boolean refreshRunning = false;

    // accessors for the listener classes of this package
    static SelectionButtonWithLabel getCashboxesSelectionBtn(ProductsActivity activity) {
        // These static accessors give the listener classes of this package the private cashbox
        // button and the save and redraw steps without making them public.
        return activity.cashboxesSelectionBtn;
    }

    /**
     * Same as saveFormToProduct; used by listeners outside this class.
     */
    static void saveForm(ProductsActivity activity) {
        activity.saveFormToProduct();
    }

    /**
     * Same as updateFormView; used by listeners outside this class.
     */
    static void updateForm(ProductsActivity activity) {
        activity.updateFormView();
    }

    /**
     * Copies back into currentProduct only the controls whose changed, edited, dirty or
     * silent-change flag is set, and reads them through the getters that take true. Callers run it
     * before anything that replaces currentProduct or redraws the form, because updateFormView
     * overwrites the controls from the product and unsaved input would be lost. Variants and tare
     * are written on every call.
     */
    private void saveFormToProduct() {
        // Id -1 marks the placeholder from Product.getById(-1) when nothing is selected; nothing
        // is copied into it.
        if (currentProduct.getId() == -1) {
            // kein Eintrag gesetzt
            return;
        }
        if (productTypeSpinner.isSelectionChanged()) {
            // The stored type is the adapter item at the selected position, not the position
            // itself, unlike booking method and focus below.
            Product.ProductType productType = (Product.ProductType) productTypeSpinner.getAdapter().getItem(productTypeSpinner.getSelectedPosition(true));
            currentProduct.setProductType(productType);
        }
        // The rating is written only after a user change and read through consumeRating.
        if (ratingBar.isUserChanged()) {
            currentProduct.setRating(ratingBar.consumeRating(true));
        }

        // The number may hold several codes, one per line, as added by the barcode listener and
        // the NFC result.
        if (productNumberInput.isUserEdited())
            currentProduct.setProductNumber(productNumberInput.getTextAndResetEdited(true).toString());
        if (productTextShortInput.isUserEdited())
            currentProduct.setTextShort(productTextShortInput.getTextAndResetEdited(true).toString());
        if (productTextLongInput.isUserEdited())
            currentProduct.setTextLong(productTextLongInput.getTextAndResetEdited(true).toString());
        if (memoTextInput.isUserEdited())
            currentProduct.setMemoText(memoTextInput.getTextAndResetEdited(true).toString());
        // The group chosen in the edit spinner moves the product to another group; the group edit
        // spinner's own listener then reloads the list.
        if (productGroupEditSpinner.isSelectionChanged()) {
            currentProduct.setGroupId(productGroupEditSpinner.getSelectedId(true));
        }
        // A product must end up with a group: if it still has -1 after the step above and the
        // adapter has entries, the first group is taken. For example, a new product with no group
        // and groups A and B listed gets A.
        if (currentProduct.getGroupId() == -1 && productGroupEditSpinner.getAdapter().getCount() > 0) {
            currentProduct.setGroupId(productGroupEditSpinner.getAdapter().getItemId(0));
        }
        // Switches report user changes through their silent-change flag, not through a listener.
        if (printVoucherSwitch.getSilentChange())
            currentProduct.setPrintVoucher(printVoucherSwitch.isCheckedAndResetSilent(true));
        if (printDepositVoucherSwitch.getSilentChange())
            currentProduct.setPrintDepositVoucher(printDepositVoucherSwitch.isCheckedAndResetSilent(true));
        if (purchasePriceInput.isDirty()) {
            currentProduct.setPurchasePrice(purchasePriceInput.getValue(true));
        }
        // The level 1 price is a number picker value; levels 2 to 4 below are free text.
        if (salesPriceInput.isDirty()) {
            currentProduct.setSalesPrice(salesPriceInput.getValue(true));
        }
        // The text of levels 2 to 4 is parsed with null as the default value, and the result is
        // stored with putBulkPrice under the level number and 0.
        if (salesPrice2Input.isUserEdited()) {
            currentProduct.putBulkPrice(2, 0, Utility.parseDoubleOrDefault(salesPrice2Input.getTextAndResetEdited(true).toString(), null));
        }
        if (salesPrice3Input.isUserEdited()) {
            currentProduct.putBulkPrice(3, 0, Utility.parseDoubleOrDefault(salesPrice3Input.getTextAndResetEdited(true).toString(), null));
        }
        if (salesPrice4Input.isUserEdited()) {
            currentProduct.putBulkPrice(4, 0, Utility.parseDoubleOrDefault(salesPrice4Input.getTextAndResetEdited(true).toString(), null));
        }
        // Deposit and both tax rates are written only when their pickers are dirty, so untouched
        // values keep the stored precision.
        if (depositPriceInput.isDirty()) {
            currentProduct.setDepositPrice(depositPriceInput.getValue(true));
        }
        if (taxPercentageInput.isDirty()) {
            currentProduct.setTaxPercentage(taxPercentageInput.getValue(true));
        }
        if (taxPercentage2Input.isDirty()) {
            currentProduct.setTaxPercentage2(taxPercentage2Input.getValue(true));
        }
        // Booking method and focus are stored as spinner positions, so the order of the adapter
        // entries is the stored code; updateFormView selects them back by the same number, and the
        // warnings there test method 2 and 3.
        if (bookingMethodSpinner.isSelectionChanged()) {
            currentProduct.setBookingMethod(bookingMethodSpinner.getSelectedPosition(true));
        }
        if (bookingFocusSpinner.isSelectionChanged()) {
            currentProduct.setBookingFocus(bookingFocusSpinner.getSelectedPosition(true));
        }
        if (quantityUnitSpinner.isSelectionChanged()) {
            // The quantity unit is the selected entry itself, cast to String.
            currentProduct.setQuantityUnit((String) quantityUnitSpinner.getSelection(true));
        }
        if (quantityDecimalPlacesPicker.isDirty()) {
            // The picker returns a decimal value; the cast keeps the whole number of decimal
            // places.
            currentProduct.setQuantityDecimalPlaces((int) quantityDecimalPlacesPicker.getValue(true));
        }
        if (alterQuantitySwitch.getSilentChange())
            currentProduct.setAlterQuantity(alterQuantitySwitch.isCheckedAndResetSilent(true));
        if (alterSalesPriceSwitch.getSilentChange())
            currentProduct.setAlterSalesPrice(alterSalesPriceSwitch.isCheckedAndResetSilent(true));
        if (alterTextSwitch.getSilentChange())
            currentProduct.setAlterText(alterTextSwitch.isCheckedAndResetSilent(true));
        if (alterMemoTextSwitch.getSilentChange())
            currentProduct.setAlterMemoText(alterMemoTextSwitch.isCheckedAndResetSilent(true));

        // Takes the adapter's item list, which the add-variant button and VariantEditDialog
        // change.
        currentProduct.setVariants(((VariantListAdapter) productVariantsListView.getAdapter()).getItemList());

        // Position -1 is what updateFormView sets when the product's discount is not in the
        // adapter; then the stored discount is left as it is.
        if (discountEditSpinner.isSelectionChanged() && discountEditSpinner.getSelectedItemPosition() != -1) {
            currentProduct.setDiscountId(discountEditSpinner.getSelectedId(true));
        }

        // When the deposit handler reports true, the group spinners are rebuilt; they keep their
        // selection by id.
        if (DepositHandler.updateDepositProducts()) {
            refreshSpinnerAdapters();
        }

        // The cashbox choice is stored as the string from Cashbox.joinNames; updateFormView
        // selects it back with selectByNames and shows it with each newline replaced by ", ".
        if (cashboxesSelectionBtn.isSelectionPending()) {
            List selection = cashboxesSelectionBtn.getSelectedList(true);
            currentProduct.setCashboxes(Cashbox.joinNames(selection));
        }

        // Coupons, customer credits and text-only products carry no prices: level 1 to 4 and
        // purchase prices are cleared after the steps above, so a price typed just before
        // switching to such a type is dropped.
        if (currentProduct.getProductType() == Product.ProductType.COUPON || currentProduct.getProductType() == Product.ProductType.CUSTOMER_CREDIT || currentProduct.getProductType() == Product.ProductType.TEXT_ONLY) {
            resetSalesPriceFields(currentProduct);
        }

        // Tara data
        BaseAdapter adapter = preConfiguredTareListView.getAdapter();
        // Only a TareListAdapter is serialized; before the first form update the list has no
        // adapter and the stored tare stays unchanged.
        if (adapter instanceof TareListAdapter) {
            String tareData = ((TareListAdapter) adapter).serialize();
            currentProduct.setTare(tareData);
        }
    }

    /**
     * Replaces both group adapters so new or renamed groups appear. The selected id is read first
     * and its position in the new adapter is re-selected; when that id is gone (position -1), no
     * selection is applied.
     */
    private void refreshSpinnerAdapters() {
        long productGroupId = productGroupEditSpinner.getSelectedItemId();
        productGroupEditSpinner.setAdapter(new CategoryAdapter(this));
        int productGroupPos = ((CategoryAdapter) productGroupEditSpinner.getAdapter()).positionOfId(productGroupId);
        if (productGroupPos >= 0) {
            productGroupEditSpinner.setSelection(productGroupPos, false, true);
        }

        // The filter spinner uses its own adapter type, which may list entries that the edit
        // spinner does not, so its position is looked up separately.
        long searchProductGroupId = productGroupSpinner.getSelectedItemId();
        productGroupSpinner.setAdapter(new CategoryFilterAdapter(this));
        int searchProductGroupPos = ((CategoryFilterAdapter) productGroupSpinner.getAdapter()).positionOfId(searchProductGroupId);
        if (searchProductGroupPos >= 0) {
            productGroupSpinner.setSelection(searchProductGroupPos, false, true);
        }
    }

    /**
     * Builds a fresh ListView adapter from the filter group id and the search text. Setting a new
     * adapter on a ListView clears checked rows and scroll, which is why the only caller here,
     * refreshListAndSelection, restores both.
     */
    private void reloadProductList() {
        long filterGroupId = productGroupSpinner.getSelectedItemId();
        String searchString = searchEditText.getText().toString();
        productListView.setAdapter(new ProductListAdapter(this, filterGroupId, searchString));
    }

    /**
     * Rebuilds the form from currentProduct. Every optional control is first made visible, then
     * hidden step by step for rights, placeholder, group display mode, edition and licence, scale,
     * number, NFC setting, duplicate check, tax mode, price levels, deposit setting, product type
     * and network. None of the first block is made visible again later, so any hide wins.
     */
    private void updateFormView() {
        newBtn.setVisibility(View.VISIBLE);
        copyBtn.setVisibility(View.VISIBLE);
        deleteBtn.setVisibility(View.VISIBLE);
        moveDownBtn.setVisibility(View.VISIBLE);
        moveUpBtn.setVisibility(View.VISIBLE);
        productImageView.setVisibility(View.VISIBLE);
        productNumberBox.setVisibility(View.VISIBLE);
        productNumberInput.setVisibility(View.VISIBLE);
        numberCreateBtn.setVisibility(View.VISIBLE);
        productTypeHintText.setVisibility(View.VISIBLE);
        nfcBtn.setVisibility(View.VISIBLE);
        productVariantsBox.setVisibility(View.VISIBLE);
        bookingMethodSpinner.setVisibility(View.VISIBLE);
        bookingFocusSpinner.setVisibility(View.VISIBLE);
        bookingTitleView.setVisibility(View.VISIBLE);
        numberErrorText.setVisibility(View.VISIBLE);
        quantityUnitSpinner.setVisibility(View.VISIBLE);
        ratingBarBox.setVisibility(View.VISIBLE);
        productTypeSpinner.setVisibility(View.VISIBLE);
        memoTextInput.setVisibility(View.VISIBLE);
        quantityDecimalPlacesPicker.setVisibility(View.VISIBLE);
        purchasePriceInput.setVisibility(View.VISIBLE);
        salesPriceInput.setVisibility(View.VISIBLE);
        salesPrice2Box.setVisibility(View.VISIBLE);
        salesPrice3Box.setVisibility(View.VISIBLE);
        salesPrice4Box.setVisibility(View.VISIBLE);
        salesPrice2Input.setVisibility(View.VISIBLE);
        salesPrice3Input.setVisibility(View.VISIBLE);
        salesPrice4Input.setVisibility(View.VISIBLE);
        salesPrice2EditBtn.setVisibility(View.VISIBLE);
        salesPrice3EditBtn.setVisibility(View.VISIBLE);
        salesPrice4EditBtn.setVisibility(View.VISIBLE);
        taxPercentageInput.setVisibility(View.VISIBLE);
        taxPercentage2Input.setVisibility(View.VISIBLE);
        discountEditSpinner.setVisibility(View.VISIBLE);
        depositPriceInput.setVisibility(View.VISIBLE);
        printVoucherSwitch.setVisibility(View.VISIBLE);
        printDepositVoucherSwitch.setVisibility(View.VISIBLE);
        balanceSelectionBtn.setVisibility(View.VISIBLE);
        alterQuantitySwitch.setVisibility(View.VISIBLE);
        alterSalesPriceSwitch.setVisibility(View.VISIBLE);
        alterTextSwitch.setVisibility(View.VISIBLE);
        alterMemoTextSwitch.setVisibility(View.VISIBLE);
        preConfiguredTareBox.setVisibility(View.VISIBLE);

        // Anpassungen an User-Rechte
        User loggedInUser = User.getLoggedIn();
        // Rights are checked before the placeholder exit, so the new, copy and delete buttons
        // follow them even with no product selected.
        if (!loggedInUser.hasPermission(SettingsMenuItem.PRODUCTS, AccessLevel.CREATE)) {
            newBtn.setVisibility(View.GONE);
            copyBtn.setVisibility(View.GONE);
        }
        if (!User.getLoggedIn().hasPermission(SettingsMenuItem.PRODUCTS, AccessLevel.DELETE)) {
            deleteBtn.setVisibility(View.GONE);
        }

        // For the placeholder the details table is set INVISIBLE, which keeps its space, and the
        // method returns before any value is read from the product.
        if (currentProduct.getId() == -1) {
            findViewById(R.id.detailsTable).setVisibility(View.INVISIBLE);
            return; // hier abbrechen, Felder wurden schon gesetzt
        } else {
            findViewById(R.id.detailsTable).setVisibility(View.VISIBLE);
        }

        // Shown only for a real product, after the placeholder exit.
        entityInfoText.setText(currentProduct.describe());

        // Verschieben nur bei Produktgruppen mit Anzeigemodus 0
        if (currentProduct.getProductGroup().getDisplayMode() != 0) {
            moveDownBtn.setVisibility(View.GONE);
            moveUpBtn.setVisibility(View.GONE);
        }

        // Anpassungen nach Edition
        switch (editionType) {
            // Edition 2 hides newer fields by licence version: below 3.4 the alter switches for
            // text, memo and price, the number generator and NFC; below 3.5 rating and decimal
            // places; below 3.6 type and warehouse account; below 3.7 alter quantity and booking
            // focus. The checks add up, so a 3.5 licence hides the 3.6 and 3.7 groups.
            case (2):
                if (!LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_4)) {
                    alterTextSwitch.setVisibility(View.GONE);
                    alterMemoTextSwitch.setVisibility(View.GONE);
                    alterSalesPriceSwitch.setVisibility(View.GONE);
                    numberCreateBtn.setVisibility(View.GONE);
                    nfcBtn.setVisibility(View.GONE);
                }
                if (!LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_5)) {
                    ratingBarBox.setVisibility(View.GONE);
                    quantityDecimalPlacesPicker.setVisibility(View.GONE);
                }
                if (!LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_6)) {
                    productTypeSpinner.setVisibility(View.GONE);
                    balanceSelectionBtn.setVisibility(View.GONE);
                }
                if (!LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_7)) {
                    alterQuantitySwitch.setVisibility(View.GONE);
                    bookingFocusSpinner.setVisibility(View.GONE);
                }
                break;
            // Edition 1 drops the number, booking, variants and unit fields and all four alter
            // switches, but keeps memo, type, purchase price and discount.
            case (1):
                productNumberBox.setVisibility(View.GONE);
                bookingMethodSpinner.setVisibility(View.GONE);
                bookingFocusSpinner.setVisibility(View.GONE);
                bookingTitleView.setVisibility(View.GONE);
                productVariantsBox.setVisibility(View.GONE);
                quantityUnitSpinner.setVisibility(View.GONE);
                alterQuantitySwitch.setVisibility(View.GONE);
                alterSalesPriceSwitch.setVisibility(View.GONE);
                alterTextSwitch.setVisibility(View.GONE);
                alterMemoTextSwitch.setVisibility(View.GONE);
                break;
            // Edition 0 additionally hides memo, decimal places, type, purchase price and
            // discount; the deposit fields are hidden for it further down as well.
            case (0):
                productNumberBox.setVisibility(View.GONE);
                memoTextInput.setVisibility(View.GONE);
                quantityDecimalPlacesPicker.setVisibility(View.GONE);
                bookingMethodSpinner.setVisibility(View.GONE);
                productTypeSpinner.setVisibility(View.GONE);
                bookingFocusSpinner.setVisibility(View.GONE);
                bookingTitleView.setVisibility(View.GONE);
                productVariantsBox.setVisibility(View.GONE);
                quantityUnitSpinner.setVisibility(View.GONE);
                purchasePriceInput.setVisibility(View.GONE);
                discountEditSpinner.setVisibility(View.GONE);
                alterQuantitySwitch.setVisibility(View.GONE);
                alterSalesPriceSwitch.setVisibility(View.GONE);
                alterTextSwitch.setVisibility(View.GONE);
                alterMemoTextSwitch.setVisibility(View.GONE);
                break;
            // Edition 3 keeps the number box but hides image, NFC, rating, type, memo, booking,
            // variants, unit, bulk price edit buttons, purchase price, discount, alter switches
            // and the deposit voucher switch.
            case (3):
                productImageView.setVisibility(View.GONE);
                nfcBtn.setVisibility(View.GONE);
                ratingBarBox.setVisibility(View.GONE);
                productTypeSpinner.setVisibility(View.GONE);
                memoTextInput.setVisibility(View.GONE);
                quantityDecimalPlacesPicker.setVisibility(View.GONE);
                bookingMethodSpinner.setVisibility(View.GONE);
                bookingFocusSpinner.setVisibility(View.GONE);
                bookingTitleView.setVisibility(View.GONE);
                productVariantsBox.setVisibility(View.GONE);
                quantityUnitSpinner.setVisibility(View.GONE);
                salesPrice2EditBtn.setVisibility(View.GONE);
                salesPrice3EditBtn.setVisibility(View.GONE);
                salesPrice4EditBtn.setVisibility(View.GONE);
                purchasePriceInput.setVisibility(View.GONE);
                discountEditSpinner.setVisibility(View.GONE);
                alterQuantitySwitch.setVisibility(View.GONE);
                alterSalesPriceSwitch.setVisibility(View.GONE);
                alterTextSwitch.setVisibility(View.GONE);
                alterMemoTextSwitch.setVisibility(View.GONE);
                printDepositVoucherSwitch.setVisibility(View.GONE);
                break;
        }

        // Tare presets appear only with the SCALE feature and a unit of exactly "kg" or "g"; with
        // any other unit or without the feature the box is hidden. The adapter is still rebuilt
        // from the stored tare, so saveFormToProduct always finds a TareListAdapter.
        String unit = currentProduct.getQuantityUnitOrDefault();
        if (!LicenseManager.hasFeature(LicenseManager.Feature.SCALE) || (!unit.equals("kg") && !unit.equals("g"))) {
            preConfiguredTareBox.setVisibility(View.GONE);
        }
        preConfiguredTareListView.setAdapter(new TareListAdapter(currentProduct.getTare()));

        // Anpassungen an Daten
        if (editionType == 2)
            quantityUnitSpinner.setSelection(((SelectionAdapter) quantityUnitSpinner.getAdapter()).indexOf(currentProduct.getQuantityUnitOrDefault()), false, true);
        else
            quantityUnitSpinner.setSelection(((SelectionAdapter) quantityUnitSpinner.getAdapter()).indexOf(getString(R.string.lbl_quantityUnitDefault)), false, true);

        // Any existing number, even a non-numeric one, hides the generator button.
        if (currentProduct.getProductNumber().length() > 0)
            numberCreateBtn.setVisibility(View.GONE);

        // An empty driver-type setting means no reader is configured.
        if (Setting.NFCSENSOR_DRIVER_TYPE.getValue().length() == 0)
            nfcBtn.setVisibility(View.GONE);

        // The error text keeps the visibility set above only when the check reports an error;
        // otherwise it is hidden.
        Message duplicateCheck = DuplicateNumberChecker.findDuplicateNumbers(currentProduct.getProductNumber(), currentProduct);
        if (duplicateCheck.isError()) {
            numberErrorText.setText(duplicateCheck.getText());
        } else {
            numberErrorText.setVisibility(View.GONE);
        }
        productNumberInput.setTextKeepSelection(currentProduct.getProductNumber(), true);

        // The image path holds one of three things. A value starting with '#' is a colour, drawn
        // as the background of a field-height view with no image and black when parsing fails. Any
        // other non-empty value is an image loaded at 200 by 200 with wrapped height. Empty gives
        // a blank field-height view.
        if (currentProduct.getImagePath().length() > 0 && currentProduct.getImagePath().startsWith("#")) {
            productImageView.setImagePath(null, -1, -1);
            productImageView.setBackgroundColor(Utility.parseColor(currentProduct.getImagePath(), Color.BLACK));

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) productImageView.getLayoutParams();
            params.height = UiUtils.getThemeDimensionPixelSize(this, R.attr.fieldMinimumHeight);
            productImageView.setLayoutParams(params);
        } else if (currentProduct.getImagePath().length() > 0) {
            productImageView.setImagePath(currentProduct.getImagePath(), 200, 200);
            productImageView.setBackgroundColor(Color.TRANSPARENT);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) productImageView.getLayoutParams();
            params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            productImageView.setLayoutParams(params);
        } else {
            productImageView.setImagePath(null, -1, -1);
            productImageView.setBackgroundColor(Color.TRANSPARENT);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) productImageView.getLayoutParams();
            params.height = UiUtils.getThemeDimensionPixelSize(this, R.attr.fieldMinimumHeight);
            productImageView.setLayoutParams(params);
        }
        // The rating is shown on a scale up to 10 with its value as text.
        ratingBar.setMaxRating(10);
        ratingBar.setShowText(true);
        ratingBar.applyRating(currentProduct.getRating(), true);
        quantityDecimalPlacesPicker.setValue(currentProduct.getQuantityDecimalPlaces(), true, true);

        productTextShortInput.setTextKeepSelection(currentProduct.getTextShort(), true);
        productTextLongInput.setTextKeepSelection(currentProduct.getTextLong(), true);
        memoTextInput.setTextKeepSelection(currentProduct.getMemoText(), true);

        ProductTypeAdapter productTypeAdapter = (ProductTypeAdapter) productTypeSpinner.getAdapter();
        // The type spinner is set from the stored type through the adapter's position lookup.
        productTypeSpinner.setSelection(productTypeAdapter.positionOf(currentProduct.getProductType()), false, true);

        // The account is shown even when the product type hides the selector further down.
        balanceSelectionBtn.setSelectedEntity(currentProduct.getAccount(), true);

        // Warnungen wg. evtl. nicht gesetzter (Gutschein-) Konten
        String message = "";
        // Builds the hint text: a coupon or customer credit whose booking method is not 2, or a
        // warehouse product with no own account, no default warehouse and a method other than 2 or
        // 3. Each test is for a different type, so at most one text is added; an empty message
        // hides the hint.
        if (currentProduct.getProductType() == Product.ProductType.COUPON && currentProduct.getBookingMethod() != 2) {
            message += getString(R.string.txt_couponWarningBooking);
        }
        if (currentProduct.getProductType() == Product.ProductType.CUSTOMER_CREDIT && currentProduct.getBookingMethod() != 2) {
            message += (message.length() > 0 ? " " : "") + getString(R.string.txt_creditWarningBooking);
        }
        if (currentProduct.getProductType() == Product.ProductType.PRODUCT_WITH_WAREHOUSE
                && currentProduct.getBalancesId() == -1
                && Setting.WAREHOUSE_DEFAULT_ID.getLong() == -1
                && currentProduct.getBookingMethod() != 3
                && currentProduct.getBookingMethod() != 2
        ) {
            message += (message.length() > 0 ? " " : "") + getString(R.string.txt_warehouseWarningBooking);
        }
        if (message.length() > 0) {
            productTypeHintText.setText(message);
        } else {
            productTypeHintText.setVisibility(View.GONE);
        }

        // The group is re-selected by id; an id not in the adapter leaves the spinner as it is.
        CategoryAdapter productGroupAdapter = (CategoryAdapter) productGroupEditSpinner.getAdapter();
        int productGroupPos = productGroupAdapter.positionOfId(currentProduct.getGroupId());
        if (productGroupPos >= 0) {
            productGroupEditSpinner.setSelection(productGroupPos, false, true);
        }

        taxPercentageInput.setValue(currentProduct.getTaxPercentage(), false, true);
        taxPercentage2Input.setValue(currentProduct.getTaxPercentage2(), false, true);

        // The stored codes are used directly as spinner positions, mirroring how saveFormToProduct
        // stores them.
        bookingMethodSpinner.setSelection(currentProduct.getBookingMethod(), false, true);
        bookingFocusSpinner.setSelection(currentProduct.getBookingFocus(), false, true);

        // Tax mode 0 hides both tax fields. Otherwise an alternative mode of 0 shows only the
        // first field with the plain label, and any other alternative mode shows both, each label
        // extended by its configured alternative label.
        if (TaxModes.getTaxMode() != 0) {
            if (TaxModes.getTaxAlternativeMode() == 0) {
                taxPercentage2Input.setVisibility(View.GONE);
                taxPercentageInput.setLabel(getString(R.string.lbl_taxPercentage));
            } else {
                taxPercentageInput.setLabel(getString(R.string.lbl_taxPercentage) + " " + Setting.TAX_ALTERNATIVE_LABEL1.getValue());
                taxPercentage2Input.setLabel(getString(R.string.lbl_taxPercentage) + " " + Setting.TAX_ALTERNATIVE_LABEL2.getValue());
            }
        } else {
            taxPercentageInput.setVisibility(View.GONE);
            taxPercentage2Input.setVisibility(View.GONE);
        }

        // The adapter is created on the first call and kept; later calls only replace its items
        // with the product's variants.
        VariantListAdapter variantsAdapter = (VariantListAdapter) productVariantsListView.getAdapter();
        if (variantsAdapter == null) {
            variantsAdapter = new VariantListAdapter(this);
            productVariantsListView.setAdapter(variantsAdapter);
        }
        variantsAdapter.setItems(currentProduct.getVariants());

        String taxSuffix;
        // VAT suffix for the price labels: mode 2 marks prices as plus VAT, mode 1 as including
        // VAT, and any other mode adds nothing.
        switch (TaxModes.getTaxMode()) {
            case 2:
                taxSuffix = " (" + getString(R.string.lbl_additionally) + " " + getString(R.string.lbl_VAT) + ")";
                break;
            case 1:
                taxSuffix = " (" + getString(R.string.lbl_inclusive) + " " + getString(R.string.lbl_VAT) + ")";
                break;
            default:
                taxSuffix = "";
        }

        // The purchase price label always says net plus VAT, whatever the tax mode.
        purchasePriceInput.setLabel(getString(R.string.lbl_productPurchasePrice) + " (" + getString(R.string.lbl_cashNetLowerCase) + ", " + getString(R.string.lbl_additionally) + " " + getString(R.string.lbl_VAT) + ")");
        purchasePriceInput.setValue(currentProduct.getPurchasePrice(), false, true);

        // Each of the first four price levels drives one field. A missing or INVISIBLE level hides
        // it, an INACTIVE level strikes its label through, and an empty name falls back to the
        // level label plus its number. With two levels, the second unnamed and INACTIVE, field 2
        // shows that label plus " 2" and the suffix struck through, and boxes 3 and 4 are hidden.
        PriceLevel[] priceLevels = PriceLevel.getAll();
        if (priceLevels.length > 0 && priceLevels[0].getStatus() != ObjectStatus.INVISIBLE) {
            if (priceLevels[0].getName().equals("")) {
                salesPriceInput.setLabel(getString(R.string.lbl_priceLevel) + " 1" + taxSuffix);
            } else {
                salesPriceInput.setLabel(priceLevels[0].getName() + taxSuffix);
            }
            salesPriceInput.setValue(currentProduct.getPrice(1, 0.0), false, true);
            salesPriceInput.setStrikeThroughLabel(priceLevels[0].getStatus() == ObjectStatus.INACTIVE);
        } else {
            salesPriceInput.setVisibility(View.GONE);
        }

        if (priceLevels.length > 1 && priceLevels[1].getStatus() != ObjectStatus.INVISIBLE) {
            if (priceLevels[1].getName().equals("")) {
                salesPrice2Input.setLabel(getString(R.string.lbl_priceLevel) + " 2" + taxSuffix);
            } else {
                salesPrice2Input.setLabel(priceLevels[1].getName() + taxSuffix);
            }
            // A value is shown only when hasBulkPriceFor(2, 0.0) holds, rounded to 6 places. On
            // tablets the suffix is the currency alone and the buttons use the small-screen width;
            // elsewhere it is currency per unit with the normal width.
            if (currentProduct.hasBulkPriceFor(2, 0.0)) {
                salesPrice2Input.setTextKeepSelection(Utility.formatRounded(currentProduct.getPrice(2, 0.0), 6, Utility.TWO_TO_SIX_DECIMAL_FORMAT), true);
                if (isTablet()) {
                    salesPrice2Input.setSuffixText(Setting.CURRENCY.getValue());
                    ((LinearLayout.LayoutParams) salesPrice2EditBtn.getLayoutParams()).width = UiUtils.getThemeDimensionPixelSize(this, R.attr.simpleButtonMinimumWidthSmallScreen);
                    ((LinearLayout.LayoutParams) salesPrice2DeleteBtn.getLayoutParams()).width = UiUtils.getThemeDimensionPixelSize(this, R.attr.simpleButtonMinimumWidthSmallScreen);
                } else {
                    salesPrice2Input.setSuffixText(Setting.CURRENCY.getValue() + "/" + currentProduct.getQuantityUnitOrDefault());
                    ((LinearLayout.LayoutParams) salesPrice2EditBtn.getLayoutParams()).width = UiUtils.getThemeDimensionPixelSize(this, R.attr.simpleButtonMinimumWidth);
                    ((LinearLayout.LayoutParams) salesPrice2DeleteBtn.getLayoutParams()).width = UiUtils.getThemeDimensionPixelSize(this, R.attr.simpleButtonMinimumWidth);
                }
            } else {
                salesPrice2Input.setTextKeepSelection("", true);
                salesPrice2Input.setSuffixText("");
            }
            // The edit button shows an edit icon when the level has bulk prices and an add icon
            // otherwise.
            if (currentProduct.hasBulkPrices(2)) {
                salesPrice2EditBtn.setDrawableResources(0, R.drawable.edit, 0, 0);
            } else {
                salesPrice2EditBtn.setDrawableResources(0, R.drawable.add, 0, 0);
            }
            salesPrice2Input.setStrikeThroughLabel(priceLevels[1].getStatus() == ObjectStatus.INACTIVE);
        } else {
            salesPrice2Box.setVisibility(View.GONE);
        }

        // Level 3 follows the same steps as level 2, using priceLevels[2].
        if (priceLevels.length > 2 && priceLevels[2].getStatus() != ObjectStatus.INVISIBLE) {
            if (priceLevels[2].getName().equals("")) {
                salesPrice3Input.setLabel(getString(R.string.lbl_priceLevel) + " 3" + taxSuffix);
            } else {
                salesPrice3Input.setLabel(priceLevels[2].getName() + taxSuffix);
            }
            if (currentProduct.hasBulkPriceFor(3, 0.0)) {
                salesPrice3Input.setTextKeepSelection(Utility.formatRounded(currentProduct.getPrice(3, 0.0), 6, Utility.TWO_TO_SIX_DECIMAL_FORMAT), true);
                if (isTablet()) {
                    salesPrice3Input.setSuffixText(Setting.CURRENCY.getValue());
                    ((LinearLayout.LayoutParams) salesPrice3EditBtn.getLayoutParams()).width = UiUtils.getThemeDimensionPixelSize(this, R.attr.simpleButtonMinimumWidthSmallScreen);
                    ((LinearLayout.LayoutParams) salesPrice3DeleteBtn.getLayoutParams()).width = UiUtils.getThemeDimensionPixelSize(this, R.attr.simpleButtonMinimumWidthSmallScreen);
                } else {
                    salesPrice3Input.setSuffixText(Setting.CURRENCY.getValue() + "/" + currentProduct.getQuantityUnitOrDefault());
                    ((LinearLayout.LayoutParams) salesPrice3EditBtn.getLayoutParams()).width = UiUtils.getThemeDimensionPixelSize(this, R.attr.simpleButtonMinimumWidth);
                    ((LinearLayout.LayoutParams) salesPrice3DeleteBtn.getLayoutParams()).width = UiUtils.getThemeDimensionPixelSize(this, R.attr.simpleButtonMinimumWidth);
                }
            } else {
                salesPrice3Input.setTextKeepSelection("", true);
                salesPrice3Input.setSuffixText("");
            }
            if (currentProduct.hasBulkPrices(3)) {
                salesPrice3EditBtn.setDrawableResources(0, R.drawable.edit, 0, 0);
            } else {
                salesPrice3EditBtn.setDrawableResources(0, R.drawable.add, 0, 0);
            }
            salesPrice3Input.setStrikeThroughLabel(priceLevels[2].getStatus() == ObjectStatus.INACTIVE);
        } else {
            salesPrice3Box.setVisibility(View.GONE);
        }

        // Level 4 follows the same steps as level 2, using priceLevels[3].
        if (priceLevels.length > 3 && priceLevels[3].getStatus() != ObjectStatus.INVISIBLE) {
            if (priceLevels[3].getName().equals("")) {
                salesPrice4Input.setLabel(getString(R.string.lbl_priceLevel) + " 4" + taxSuffix);
            } else {
                salesPrice4Input.setLabel(priceLevels[3].getName() + taxSuffix);
            }
            if (currentProduct.hasBulkPriceFor(4, 0.0)) {
                salesPrice4Input.setTextKeepSelection(Utility.formatRounded(currentProduct.getPrice(4, 0.0), 6, Utility.TWO_TO_SIX_DECIMAL_FORMAT), true);
                if (isTablet()) {
                    salesPrice4Input.setSuffixText(Setting.CURRENCY.getValue());
                    ((LinearLayout.LayoutParams) salesPrice4EditBtn.getLayoutParams()).width = UiUtils.getThemeDimensionPixelSize(this, R.attr.simpleButtonMinimumWidthSmallScreen);
                    ((LinearLayout.LayoutParams) salesPrice4DeleteBtn.getLayoutParams()).width = UiUtils.getThemeDimensionPixelSize(this, R.attr.simpleButtonMinimumWidthSmallScreen);
                } else {
                    salesPrice4Input.setSuffixText(Setting.CURRENCY.getValue() + "/" + currentProduct.getQuantityUnitOrDefault());
                    ((LinearLayout.LayoutParams) salesPrice4EditBtn.getLayoutParams()).width = UiUtils.getThemeDimensionPixelSize(this, R.attr.simpleButtonMinimumWidth);
                    ((LinearLayout.LayoutParams) salesPrice4DeleteBtn.getLayoutParams()).width = UiUtils.getThemeDimensionPixelSize(this, R.attr.simpleButtonMinimumWidth);
                }
            } else {
                salesPrice4Input.setTextKeepSelection("", true);
                salesPrice4Input.setSuffixText("");
            }
            if (currentProduct.hasBulkPrices(4)) {
                salesPrice4EditBtn.setDrawableResources(0, R.drawable.edit, 0, 0);
            } else {
                salesPrice4EditBtn.setDrawableResources(0, R.drawable.add, 0, 0);
            }
            salesPrice4Input.setStrikeThroughLabel(priceLevels[3].getStatus() == ObjectStatus.INACTIVE);
        } else {
            salesPrice4Box.setVisibility(View.GONE);
        }

        // Deposit fields are hidden in edition 0 or when deposit handling is off, but label and
        // value are still set.
        if (editionType == 0 || !Setting.ENABLE_DEPOSIT_HANDLING.getBoolean()) {
            depositPriceInput.setVisibility(View.GONE);
            printDepositVoucherSwitch.setVisibility(View.GONE);
        }
        depositPriceInput.setLabel(getString(R.string.lbl_productDepositPrice) + taxSuffix);
        depositPriceInput.setValue(currentProduct.getDepositPrice(), false, true);

        // The suffixes show currency per quantity unit; for example, currency "EUR" and unit "kg"
        // give "EUR/kg".
        salesPriceInput.setSuffixText(Setting.CURRENCY.getValue() + "/" + currentProduct.getQuantityUnitOrDefault());
        purchasePriceInput.setSuffixText(Setting.CURRENCY.getValue() + "/" + currentProduct.getQuantityUnitOrDefault());
        depositPriceInput.setSuffixText(Setting.CURRENCY.getValue() + "/" + currentProduct.getQuantityUnitOrDefault());

        // Switches are set quietly, so loading a product does not count as a user change in
        // saveFormToProduct.
        alterQuantitySwitch.setCheckedQuietly(currentProduct.isAlterQuantity(), true);
        alterSalesPriceSwitch.setCheckedQuietly(currentProduct.isAlterSalesPrice(), true);
        alterTextSwitch.setCheckedQuietly(currentProduct.isAlterText(), true);
        alterMemoTextSwitch.setCheckedQuietly(currentProduct.isAlterMemoText(), true);

        printVoucherSwitch.setCheckedQuietly(currentProduct.isPrintVoucher(), true);
        printDepositVoucherSwitch.setCheckedQuietly(currentProduct.isPrintDepositVoucher(), true);

        // Exactly one toggle is checked for each of the three statuses; any other status leaves
        // the toggles as they were.
        switch (currentProduct.getStatus()) {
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

        // The discount is found by id; when it is not listed, its text becomes the prompt and
        // position -1 is set, which saveFormToProduct skips.
        DiscountSpinnerAdapter discountSpinnerAdapter = (DiscountSpinnerAdapter) discountEditSpinner.getAdapter();
        int discountPos = discountSpinnerAdapter.indexOfId(currentProduct.getDiscountId());
        if (discountPos >= 0) {
            discountEditSpinner.setSelection(discountPos, false, true);
        } else {
            discountEditSpinner.setPrompt(currentProduct.getDiscount().getText());
            discountEditSpinner.setSelection(-1, false, true);
        }
        // Text-only products hide number, units and all price, tax, discount, deposit and account
        // fields. Coupons and credits hide the price, discount, deposit and account fields.
        // Standard products hide only the warehouse account, so other types still show that
        // selector.
        switch (currentProduct.getProductType()) {
            case TEXT_ONLY:
                productNumberBox.setVisibility(View.GONE);
                numberErrorText.setVisibility(View.GONE);
                quantityUnitSpinner.setVisibility(View.GONE);
                quantityDecimalPlacesPicker.setVisibility(View.GONE);
                purchasePriceInput.setVisibility(View.GONE);
                salesPriceInput.setVisibility(View.GONE);
                salesPrice2Box.setVisibility(View.GONE);
                salesPrice3Box.setVisibility(View.GONE);
                salesPrice4Box.setVisibility(View.GONE);
                taxPercentageInput.setVisibility(View.GONE);
                taxPercentage2Input.setVisibility(View.GONE);
                discountEditSpinner.setVisibility(View.GONE);
                depositPriceInput.setVisibility(View.GONE);
                printDepositVoucherSwitch.setVisibility(View.GONE);
                balanceSelectionBtn.setVisibility(View.GONE);
                alterQuantitySwitch.setVisibility(View.GONE);
                alterSalesPriceSwitch.setVisibility(View.GONE);
                break;
            case COUPON:
            case CUSTOMER_CREDIT:
                discountEditSpinner.setVisibility(View.GONE);
                depositPriceInput.setVisibility(View.GONE);
                printDepositVoucherSwitch.setVisibility(View.GONE);
                balanceSelectionBtn.setVisibility(View.GONE);
                purchasePriceInput.setVisibility(View.GONE);
                salesPriceInput.setVisibility(View.GONE);
                salesPrice2Box.setVisibility(View.GONE);
                salesPrice3Box.setVisibility(View.GONE);
                salesPrice4Box.setVisibility(View.GONE);
                break;
            case PRODUCT_STANDARD:
                balanceSelectionBtn.setVisibility(View.GONE);
                break;
        }

        // Cashbox assignment needs the network feature and licence 3.6. The button text is
        // replaced by the stored names with newlines turned into ", ", for example "A\nB" becomes
        // "A, B".
        if (LicenseManager.hasFeature(LicenseManager.Feature.NETWORK) && LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_6)) {
            cashboxesSelectionBtn.setVisibility(View.VISIBLE);
            cashboxesSelectionBtn.setSelectedEntities(Cashbox.selectByNames(cashboxesSelectionBtn.getEntityList(), currentProduct.getCashboxes()), true);
            if (currentProduct.getCashboxes().length() > 0) {
                cashboxesSelectionBtn.setText(currentProduct.getCashboxes().replace("\n", ", "));
            }
        } else {
            cashboxesSelectionBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Clears level 1 and purchase price to 0.0 and the price strings of levels 2 to 4 to empty;
     * the parameter hides the field of the same name.
     */
    private void resetSalesPriceFields(Product currentProduct) {
        currentProduct.setSalesPrice(0.0);
        currentProduct.setSalesPrices(2, "");
        currentProduct.setSalesPrices(3, "");
        currentProduct.setSalesPrices(4, "");
        currentProduct.setPurchasePrice(0.0);
    }

    /**
     * Asks before emptying all prices of one level. Result code 3 is the code every ActionDialog
     * here tests before acting, so any other close does nothing. The form is saved first so other
     * pending edits survive the redraw; only then is the level's price string emptied.
     */
    private void showDeleteSalesPriceDialog(final int priceLevel) {
        final ActionDialog dialog = new ActionDialog(asBaseActivity());
        dialog.showOkButton(false);
        dialog.setNeutralButtonTextRes(R.string.lbl_cancel);
        dialog.setActionButtonTextRes(R.string.lbl_delete);
        dialog.setMessageRes(R.string.txt_priceBulk_delete_all);
        dialog.setMessageTextSize(18);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (dialog.getResultCode() == 3) {
                    saveFormToProduct();
                    currentProduct.setSalesPrices(priceLevel, "");
                    updateFormView();
                }

            }
        });
        dialog.show();
    }

    private void launchCameraCapture(View view) {
        // The returned Uri is kept until onActivityResult hands it to the resize step.
        createdImageUri = CameraUtils.startCameraCapture(asBaseActivity(), ACTIVITY_REQUEST_CODE_TAKE_PHOTO_V1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picked content URI is resolved to a file path through the MediaStore DATA column of
        // the first row. Any exception is shown as a toast with class and message, and the path
        // stays unchanged. No redraw is needed here, because onResume follows the result and
        // rebuilds list and form.
        if (requestCode == ACTIVITY_REQUEST_CODE_SELECT_FROM_GALLERY_OLD && resultCode == Activity.RESULT_OK && data != null) {
            try {
                // get image Uri from data intent
                Uri imageFileUri = data.getData();

                // resolve the content URI to be a real file URI
                String[] filePaths = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(imageFileUri, filePaths, null, null, null);
                try {
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePaths[0]);
                    String picturePath = cursor.getString(columnIndex);
                    currentProduct.setImagePath(picturePath);
                } finally {
                    cursor.close();
                }
            } catch (Exception e) {
                ToastHelper.showMessageText(this, e.getClass().toString() + " " + e.getMessage());
                e.printStackTrace();
            }
        }
        // The Uri is cleared after every camera result, taken or cancelled, so a later result
        // cannot reuse it.
        if (requestCode == ACTIVITY_REQUEST_CODE_TAKE_PHOTO_V1) {
            if (resultCode == Activity.RESULT_OK) {
                // The resized image path is passed to applyImagePath, which stores it as the
                // product's image path and refreshes the list and form.
                CameraUtils.resizeCapturedImage(asBaseActivity(), createdImageUri, pickedImagePath -> applyImagePath(pickedImagePath));
            }
            createdImageUri = Uri.EMPTY;
        }
        // The tag id is added as a new line of the product number unless the number already
        // contains it. For example, number "123" and tag "AB" give "123\nAB", and an empty number
        // gives just "AB". The test is a substring match, so a tag inside a longer code also
        // counts as a duplicate.
        if (requestCode == ACTIVITY_REQUEST_CODE_READ_TAG_ID) {
            if (resultCode == Activity.RESULT_OK) {
                String searchTagId = data.getStringExtra("tagID");
                if (currentProduct.getProductNumber().contains(searchTagId)) {
                    ToastHelper.showMessageWithDuration(this, R.string.txt_numberDuplicate, 900);
                } else {
                    if (currentProduct.getProductNumber().length() == 0) {
                        currentProduct.setProductNumber(searchTagId);
                    } else {
                        currentProduct.setProductNumber(currentProduct.getProductNumber() + "\n" + searchTagId);
                    }
                }
            }
        }
    }

    /**
     * Receives the resized photo path from the camera step and shows it in list and form.
     */
    private void applyImagePath(String imagePath) {
        currentProduct.setImagePath(imagePath);
        refreshListAndSelection();
        updateFormView();
    }

    public void onBarcodeScanBtnClick(View view) {
        // Does nothing while no scanner driver exists.
        if (barcodeScannerDriver != null) {
            barcodeScannerDriver.triggerScan(this, barcodeFillNumberListener);
        }
    }

    /**
     * Adds the scanned code to the number field, with a newline only when the field is non-empty
     * and does not already end with one; "111" plus "222" gives "111\n222". The field is only set
     * here, not copied into the product.
     */
    private BarcodeScanner.ResultListener barcodeFillNumberListener = new BarcodeScanner.ResultListener() {
        @Override
        public void onResult(String code) {
            AppServiceLocator.getInstance().signalSuccess();
            productNumberInput.setText(productNumberInput.getText() + (productNumberInput.getText().length() == 0 || productNumberInput.getText().toString().endsWith("\n") ? "" : "\n") + code);
        }
    };

    public void onBarcodeScanSearchBtnClick(View view) {
        if (barcodeScannerDriver != null) {
            barcodeScannerDriver.triggerScan(this, barcodeSearchListener);
        }
    }

    /**
     * Puts the code into the search field with the cursor at the end and sends an Enter key-down
     * to the activity; the text change also starts the debounced reload.
     */
    private BarcodeScanner.ResultListener barcodeSearchListener = new BarcodeScanner.ResultListener() {
        @Override
        public void onResult(String code) {
            AppServiceLocator.getInstance().signalSuccess();
            searchEditText.setText(code);
            searchEditText.setSelection(searchEditText.getText().length(), searchEditText.getText().length());
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        }
    };

    // formatiert die Staffelpreis-Eingabe beim Verlassen des Feldes
    private View.OnFocusChangeListener bulkPriceFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // On leaving the field, non-empty text is parsed (0.0 when it does not parse) and
            // rewritten rounded to 6 places with the same suffix rules as updateFormView. Empty
            // text clears both value and suffix.
            if (!hasFocus) {
                EditTextWithLabel priceInput = (EditTextWithLabel) view;
                String text = priceInput.getTextAndResetEdited(false).toString();
                if (text != null && text.length() > 0) {
                    priceInput.setTextKeepSelection(Utility.formatRounded(Utility.parseDoubleOrDefault(priceInput.getTextAndResetEdited(false).toString(), 0.0), 6, Utility.TWO_TO_SIX_DECIMAL_FORMAT), false);
                    if (isTablet()) {
                        priceInput.setSuffixText(Setting.CURRENCY.getValue());
                    } else {
                        priceInput.setSuffixText(Setting.CURRENCY.getValue() + "/" + currentProduct.getQuantityUnitOrDefault());
                    }
                } else {
                    priceInput.setText("");
                    priceInput.setSuffixText("");
                }
            }
        }
    };

    /**
     * Emptying the field starts the debounced reload through the text watcher, so the list shows
     * all products of the group again.
     */
    public void onClearSearchBtnClick(View view) {
        searchEditText.setText("");
        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /**
     * If hideKeyboard(true) returns false the activity finishes. Otherwise the screen stays open
     * and, for a real product, the form is saved and redrawn.
     */
    public void onCloseBtnClick(View view) {
        if (!hideKeyboard(true)) {
            finish();
        } else {
            if (currentProduct.getId() != -1) {
                saveFormToProduct();
                refreshListAndSelection();
                updateFormView();
            }
        }
    }

    /**
     * Copies the saved current product and selects the copy. The copy label is added to the short
     * text unless it already ends with it: "Cola" becomes "Cola" plus the label, copying that
     * again keeps the name, and an empty name becomes the label alone after trim.
     */
    public void onCopyBtnClick(View view) {
        if (currentProduct.getId() == -1) {
            ToastHelper.showMessageWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
            return;
        }
        saveFormToProduct();
        Product newProduct = currentProduct.copy();
        currentProduct = newProduct;

        String baseText = ContextManager.getString(R.string.lbl_copy);
        String name = currentProduct.getTextShort();
        if (!name.endsWith(baseText)) {
            name += " " + baseText;
            currentProduct.setTextShort(name.trim());
        }
        refreshListAndSelection();
        updateFormView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_products);

        // Read once; onResume reads the edition level again for the NFC decision.
        editionType = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION);

        newBtn = findViewById(R.id.newBtn);
        copyBtn = findViewById(R.id.copyBtn);
        deleteBtn = findViewById(R.id.deleteBtn);
        moveDownBtn = findViewById(R.id.moveDownBtn);
        moveUpBtn = findViewById(R.id.moveUpBtn);

        productTypeSpinner = findViewById(R.id.productTypeSpinner);
        productTypeHintText = findViewById((R.id.productTypeSpinnerHintText));
        productNumberBox = findViewById(R.id.productNumberBox);
        productNumberInput = findViewById(R.id.productNumberInput);
        numberCreateBtn = findViewById(R.id.numberCreateBtn);
        nfcBtn = findViewById(R.id.nfcBtn);
        barcodeScanBtn = findViewById(R.id.barcodeScanBtn);
        numberErrorText = findViewById(R.id.numberErrorText);
        productImageView = findViewById(R.id.productImageView);
        ratingBarBox = findViewById(R.id.ratingBarBox);
        ratingBar = findViewById(R.id.ratingBar);
        productListView = findViewById(R.id.productListView);
        productGroupSpinner = findViewById(R.id.productGroupSelectionSpinner);
        searchEditText = findViewById(R.id.searchEditText);
        clearSearchBtn = findViewById(R.id.clearSearchBtn);
        barcodeScanSearchBtn = findViewById(R.id.barcodeScanSearchBtn);

        productTextShortInput = findViewById(R.id.productTextShortInput);
        productTextLongInput = findViewById(R.id.productTextLongInput);
        memoTextInput = findViewById(R.id.memoTextInput);
        salesPriceInput = findViewById(R.id.salesPriceInput);
        salesPrice2Box = findViewById(R.id.salesPrice2Box);
        salesPrice3Box = findViewById(R.id.salesPrice3Box);
        salesPrice4Box = findViewById(R.id.salesPrice4Box);
        salesPrice2Input = findViewById(R.id.salesPrice2Input);
        salesPrice3Input = findViewById(R.id.salesPrice3Input);
        salesPrice4Input = findViewById(R.id.salesPrice4Input);
        salesPrice2EditBtn = findViewById(R.id.salesPrice2EditBtn);
        salesPrice3EditBtn = findViewById(R.id.salesPrice3EditBtn);
        salesPrice4EditBtn = findViewById(R.id.salesPrice4EditBtn);
        salesPrice2DeleteBtn = findViewById(R.id.salesPrice2DeleteBtn);
        salesPrice3DeleteBtn = findViewById(R.id.salesPrice3DeleteBtn);
        salesPrice4DeleteBtn = findViewById(R.id.salesPrice4DeleteBtn);
        purchasePriceInput = findViewById(R.id.purchasePriceInput);
        depositPriceInput = findViewById(R.id.depositPriceInput);
        taxPercentageInput = findViewById(R.id.taxPercentageInput);
        taxPercentage2Input = findViewById(R.id.taxPercentage2Input);

        printVoucherSwitch = findViewById(R.id.printVoucherInput);
        printDepositVoucherSwitch = findViewById(R.id.printDepositVoucherInput);
        statusActiveBtn = findViewById(R.id.productStatusActiveTgBtn);
        statusInactiveBtn = findViewById(R.id.productStatusInactiveTgBtn);
        statusHiddenBtn = findViewById(R.id.productStatusHiddenTgBtn);
        productGroupEditSpinner = findViewById(R.id.productGroupEditSpinner);
        discountEditSpinner = findViewById(R.id.discountEditSpinner);

        bookingTitleView = findViewById(R.id.bookingTitleView);
        bookingMethodSpinner = findViewById(R.id.productBookingMethodSpinner);
        bookingFocusSpinner = findViewById(R.id.productBookingFocusSpinner);
        quantityUnitSpinner = findViewById(R.id.quantityUnitSpinner);
        quantityDecimalPlacesPicker = findViewById(R.id.quantityDecimalPlacesNumberPicker);

        productVariantsBox = findViewById(R.id.productVariantsBox);
        productVariantsHelpIcon = findViewById(R.id.productVariantsHelpIcon);
        productVariantsListView = findViewById(R.id.productVariantsListView);
        productVariantsAddBtn = findViewById(R.id.productVariantsAddBtn);

        alterQuantitySwitch = findViewById(R.id.alterQuantitySwitch);
        alterSalesPriceSwitch = findViewById(R.id.alterSalesPriceSwitch);
        alterTextSwitch = findViewById(R.id.alterTextSwitch);
        alterMemoTextSwitch = findViewById(R.id.alterMemoTextSwitch);
        balanceSelectionBtn = findViewById(R.id.balanceSelectionBtn);
        cashboxesSelectionBtn = findViewById(R.id.cashboxesSelectionBtn);

        entityInfoText = findViewById(R.id.entityInfoText);

        preConfiguredTareBox = findViewById(R.id.preConfiguredTareBox);
        preConfiguredTareListView = findViewById(R.id.preConfiguredTareListView);
        preConfiguredTareAddBtn = findViewById(R.id.preConfiguredTareAddBtn);

        menuMoreBtn = findViewById(R.id.menuMoreBtn);

        // A missing extra gives -1, so the screen opens on the placeholder with an empty form.
        currentProduct = Product.getById(getIntent().getLongExtra("productID", -1));

        // Tablets hide the clear-search button.
        if (isTablet()) {
            clearSearchBtn.setVisibility(View.GONE);
        } else {
            clearSearchBtn.setVisibility(View.VISIBLE);
        }

        // The three price pickers allow 6 decimals, hide their step buttons and take
        // Integer.MIN_VALUE as minimum, so negative prices can be typed.
        purchasePriceInput.setNumberOfAllowedDecimalPlaces(6);
        purchasePriceInput.setOutputFormatter(Utility.TWO_TO_SIX_DECIMAL_FORMAT);
        purchasePriceInput.setButtonsVisible(false);
        purchasePriceInput.setMinValue(Integer.MIN_VALUE);

        salesPriceInput.setNumberOfAllowedDecimalPlaces(6);
        salesPriceInput.setOutputFormatter(Utility.TWO_TO_SIX_DECIMAL_FORMAT);
        salesPriceInput.setButtonsVisible(false);
        salesPriceInput.setMinValue(Integer.MIN_VALUE);

        depositPriceInput.setNumberOfAllowedDecimalPlaces(6);
        depositPriceInput.setOutputFormatter(Utility.TWO_TO_SIX_DECIMAL_FORMAT);
        depositPriceInput.setButtonsVisible(false);
        depositPriceInput.setMinValue(Integer.MIN_VALUE);

        // Tax rates are limited to 0 to 100 with at most 2 decimals.
        taxPercentageInput.setNumberOfAllowedDecimalPlaces(2);
        taxPercentageInput.setOutputFormatter(Utility.UP_TO_TWO_DECIMAL_FORMAT);
        taxPercentageInput.setButtonsVisible(false);
        taxPercentageInput.setMaxValue(100);
        taxPercentageInput.setMinValue(0);

        taxPercentage2Input.setNumberOfAllowedDecimalPlaces(2);
        taxPercentage2Input.setOutputFormatter(Utility.UP_TO_TWO_DECIMAL_FORMAT);
        taxPercentage2Input.setButtonsVisible(false);
        taxPercentage2Input.setMaxValue(100);
        taxPercentage2Input.setMinValue(0);

        barcodeScannerDriver = BarcodeScannerFactory.getScanner();
        // Only the camera scanner needs the on-screen scan buttons.
        if (barcodeScannerDriver != null && barcodeScannerDriver instanceof BarcodeScannerDriverCamera) {
            barcodeScanBtn.setVisibility(View.VISIBLE);
            barcodeScanSearchBtn.setVisibility(View.VISIBLE);
        } else {
            barcodeScanBtn.setVisibility(View.GONE);
            barcodeScanSearchBtn.setVisibility(View.GONE);
        }

        productTypeSpinner.setAdapter(new ProductTypeAdapter(this));
        productTypeSpinner.setOnItemSelectedListener(new SpinnerWithLabel.SpinnerItemSelectedListener() {
            @Override
            public void onItemSelected(SpinnerWithLabel spinnerWithLabel, View view, int position, long id) {
                // The type decides which fields are shown, so any selection saves and redraws at
                // once.
                saveFormToProduct();
                updateFormView();
            }
        });

        productNumberInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Losing focus saves the number and redraws, so the duplicate message and the
                // generator button reflect it.
                if (!hasFocus) {
                    saveFormToProduct();
                    updateFormView();
                }
            }
        });

        ratingBar.setOnRatingChangedListener(new RatingBar.RatingChangedListener() {
            @Override
            public void onRatingChanged() {
                // The list is reloaded after a rating change, which only a user change triggers.
                saveFormToProduct();
                refreshListAndSelection();
            }
        });

        numberCreateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Proposes the next number: the largest product number that parses as a whole
                // long, plus one, with 30000 as base when none is above 0. For example "30005",
                // "AB" and "12\n13" give 30006, and no numeric numbers give 30001.
                List<Product> products = (List<Product>) Product.getSortedProducts();
                long maxNumber = 0;

                for (Product product : products) {
                    try {
                        long productNumber = Long.parseLong(product.getProductNumber());
                        if (productNumber > maxNumber)
                            maxNumber = productNumber;
                    } catch (NumberFormatException e) {
                    }
                }

                if (maxNumber == 0) maxNumber = 30000;
                productNumberInput.setText(Long.toString(maxNumber + 1L));

                saveFormToProduct();
                updateFormView();
            }
        });

        productImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The form is saved before the image menu so the choices, which redraw the form,
                // do not discard typed input.
                saveFormToProduct();
                SelectionDialog dialog = new SelectionDialog(asBaseActivity());
                ButtonListAdapter adapter = new ButtonListAdapter(asBaseActivity(), dialog);
                adapter.addButton(getString(R.string.lbl_chooseImageGallery), 0, chooseGalleryListener);
                adapter.addButton(getString(R.string.lbl_takeImage), 0, takePhotoListener);
                adapter.addButton(getString(R.string.lbl_chooseImageIcon), 0, chooseIconListener);
                adapter.addButton(getString(R.string.lbl_chooseColor), 0, chooseColorListener);
                adapter.addButton(getString(R.string.lbl_delete), 0, deleteImageListener);
                dialog.setAdapter(adapter);
                dialog.setContainerMinHeight(20);
                dialog.setContainerWidth(300);
                dialog.setConfirmEnabled(true);
                dialog.setDimBackground(false);
                dialog.setCloseVisible(false);
                int[] pos = new int[2];
                productImageView.getLocationOnScreen(pos);
                // The menu opens at the image's position on screen instead of centred.
                dialog.setTopLeftMargins(pos[0], pos[1]);

                dialog.show();
            }
        });

        productListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // The old product is saved before the clicked row's product replaces it.
                saveFormToProduct();
                currentProduct = Product.getById(((ProductListAdapter) productListView.getAdapter()).getItemId(pos));
                refreshListAndSelection();
                updateFormView();
            }
        });

        productGroupSpinner.setMinimumHeight(0);
        productGroupSpinner.setOnItemSelectedListener(new SpinnerWithLabel.SpinnerItemSelectedListener() {
            @Override
            public void onItemSelected(SpinnerWithLabel spinnerWithLabel, View view, int pos, long id) {
                // Ignored until userInteracted is set, so selections made by code do not save and
                // reload.
                if (!userInteracted) return;
                saveFormToProduct();
                refreshListAndSelection();
                updateFormView();
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Removing first keeps only one pending search; each keystroke moves the reload to
                // 600 ms after the last change.
                uiHandler.removeCallbacks(searchRunnable);
                uiHandler.postDelayed(searchRunnable, 600);
            }
        });
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean result = false;
                // Done or Next from the soft keyboard comes without a key event; with non-empty
                // search text it selects the first listed product and consumes the action. Other
                // cases return false.
                if (keyEvent == null && (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) && searchEditText.getText().length() > 0) {
                    if (productListView.getAdapter().getCount() > 0) {
                        saveFormToProduct();
                        currentProduct = Product.getById(((ProductListAdapter) productListView.getAdapter()).getItemId(0));
                        refreshListAndSelection();
                        updateFormView();
                    }
                    result = true;
                }
                return result;
            }
        });

        productGroupEditSpinner.setOnItemSelectedListener(new SpinnerWithLabel.SpinnerItemSelectedListener() {
            @Override
            public void onItemSelected(SpinnerWithLabel spinnerWithLabel, View view, int pos, long id) {
                // Like the filter spinner, only user selections save; the saved group then
                // reorders the list.
                if (!userInteracted) return;

                saveFormToProduct();
                refreshListAndSelection();
            }
        });

        quantityUnitSpinner.setOnItemSelectedListener(new SpinnerWithLabel.SpinnerItemSelectedListener() {
            @Override
            public void onItemSelected(SpinnerWithLabel spinnerWithLabel, View view, final int pos, long id) {
                if (!userInteracted) return;

                // The adapter's new-item entry opens a dialog for a custom unit, and a confirmed
                // input (result 3) is stored directly in the product. The adapter is rebuilt after
                // any close so the redraw can re-select the product's unit. Other entries are
                // saved as usual.
                if (pos >= 0 && ((SelectionAdapter) spinnerWithLabel.getAdapter()).isNewItem(pos)) {
                    final ActionDialog dialog = new ActionDialog(asBaseActivity());
                    dialog.showOkButton(false);
                    dialog.setActionButtonText(getString(R.string.lbl_create));
                    dialog.setNeutralButtonText(getString(R.string.lbl_cancel));
                    dialog.setTitle(R.string.lbl_quantityUnit);
                    dialog.setMessageRes(R.string.txt_quantityUnitCreateHint);
                    dialog.setMessageTextSize(18);
                    dialog.showInputField(true);
                    dialog.setInputLabelRes(R.string.lbl_quantityUnit);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            if (dialog.getResultCode() == 3) {
                                String unit = dialog.getInputText();
                                currentProduct.setQuantityUnit(unit);
                            }
                            quantityUnitSpinner.setAdapter(new SelectionAdapter(asBaseActivity()));
                            updateFormView();
                        }
                    });
                    dialog.show();
                } else {
                    saveFormToProduct();
                    updateFormView();
                }
            }
        });

        productTextShortInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Only a real product is saved on focus loss, and the list is reloaded to show the
                // new name.
                if (!hasFocus && currentProduct.getId() != -1) {
                    saveFormToProduct();
                    refreshListAndSelection();
                    updateFormView();
                }
            }
        });

        // All three bulk price fields share one formatter on focus loss.
        salesPrice2Input.setOnFocusChangeListener(bulkPriceFocusListener);
        salesPrice3Input.setOnFocusChangeListener(bulkPriceFocusListener);
        salesPrice4Input.setOnFocusChangeListener(bulkPriceFocusListener);

        productVariantsListView.setItemsClickable(true);
        // Clicking the selected variant again clears the selection; clicking another selects it.
        productVariantsListView.setOnItemClickListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                VariantListAdapter clickAdapter = (VariantListAdapter) productVariantsListView.getAdapter();
                Product.ProductVariant clickedVariant = (Product.ProductVariant) clickAdapter.getItem(pos);
                // Toggle selection state of clicked variant
                if (clickAdapter.getSelectedVariant() == clickedVariant) {
                    clickAdapter.setSelectedVariant(null);
                } else {
                    clickAdapter.setSelectedVariant(clickedVariant);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        productVariantsAddBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Appends a disabled variant named with the new label to the adapter's list and
                // opens the edit dialog on the whole list. On close the adapter takes the dialog's
                // list, which the next saveFormToProduct copies into the product.
                Product.ProductVariant newVariant = new Product.ProductVariant();
                newVariant.updateName(getString(R.string.lbl_new));
                newVariant.updateEnabled(false);
                final VariantListAdapter adapter = (VariantListAdapter) productVariantsListView.getAdapter();
                adapter.getItemList().add(newVariant);
                adapter.setSelectedVariant(null); // clear selection
                final VariantEditDialog dialog = new VariantEditDialog(asBaseActivity());
                dialog.bind(adapter.getItemList(), newVariant);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        adapter.setItems(dialog.getVariants());
                    }
                });
                dialog.show();
            }
        });
        productVariantsHelpIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HtmlDialogs.showHtmlResourceDialog(asBaseActivity(), R.string.helpTxt_productVariants);
            }
        });

        // Booking method changes the warnings in the hint, so it saves and redraws; the focus
        // spinner has no listener and is picked up at the next save.
        bookingMethodSpinner.setAdapter(new BookingTypeAdapter(this));
        bookingMethodSpinner.setOnItemSelectedListener(new SpinnerWithLabel.SpinnerItemSelectedListener() {
            @Override
            public void onItemSelected(SpinnerWithLabel spinnerWithLabel, View view, int position, long id) {
                saveFormToProduct();
                updateFormView();
            }
        });

        bookingFocusSpinner.setAdapter(new TextDrawableAdapter(this, Product.BOOKING_FOCUS_RES_IDS));
        quantityUnitSpinner.setAdapter(new SelectionAdapter(this));

        // Lists visible warehouse accounts, with the account of id -1 passed as the third
        // argument; the hint names the default warehouse. A choice is written straight into the
        // product, without saveFormToProduct.
        balanceSelectionBtn.setEntities(RecordType.BALANCE, Balance.getVisibleListByType(AccountType.WAREHOUSE, true), Balance.getById(-1));
        balanceSelectionBtn.setHint(Balance.getById(Setting.WAREHOUSE_DEFAULT_ID.getLong()).getText());
        balanceSelectionBtn.setMultiselect(false);
        balanceSelectionBtn.setAllowEmpty(false);
        balanceSelectionBtn.setOnSelectionChangedListener(new SelectionButtonWithLabel.SelectionChangedListener() {
            @Override
            public void onSelectionChanged(List selectedObjectList) {
                if (selectedObjectList.size() > 0) {
                    currentProduct.setBalancesId(((Balance) selectedObjectList.get(0)).getId());
                    updateFormView();
                }
            }

            @Override
            public void onSelectionCleared() {
            }
        });

        // Multi-select with empty allowed; its extra refresh button uses the listener class built
        // here, and any change saves, redraws and reloads.
        cashboxesSelectionBtn.setEntities(RecordType.CASHBOX, Cashbox.collectCashboxNames(false, true), null);
        cashboxesSelectionBtn.setMultiselect(true);
        cashboxesSelectionBtn.setAllowEmpty(true);
        cashboxesSelectionBtn.setAdditionalButtonLabel(getString(R.string.lbl_refresh));
        cashboxesSelectionBtn.setAdditionalButtonDrawable(getResources().getDrawable(R.drawable.refresh));
        cashboxesSelectionBtn.setOnAdditionalButtonClickListener(new ProductsActivity$i(this));
        cashboxesSelectionBtn.setOnSelectionChangedListener(new SelectionButtonWithLabel.SelectionChangedListener() {
            @Override
            public void onSelectionChanged(List selectedObjectList) {
                saveFormToProduct();
                updateFormView();
                refreshListAndSelection();
            }

            @Override
            public void onSelectionCleared() {
            }
        });


        // A saved state overrides the intent's product. It restores the filter position and the
        // camera Uri, so a photo taken while the activity was recreated can still be resized.
        if (savedInstanceState != null) {
            currentProduct = Product.getById(savedInstanceState.getLong("currProductID"));

            productGroupSpinner.setSelection(savedInstanceState.getInt("productGroupSpinnerPosition"), false, true);

            createdImageUri = savedInstanceState.getParcelable("createdImageFileUri");
            if (createdImageUri == null) {
                createdImageUri = Uri.EMPTY;
            }
        }

        preConfiguredTareAddBtn.setOnClickListener(view -> showPreConfiguredTareDialog(view));
    }

    public void onDeleteBtnClick(View view) {
        // The placeholder cannot be deleted.
        if (currentProduct.getId() == -1) {
            ToastHelper.showMessageWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
            return;
        }
        final ActionDialog dialog = new ActionDialog(asBaseActivity());
        dialog.setActionButtonTextRes(R.string.lbl_deleteExclamation);
        dialog.setNeutralButtonTextRes(R.string.lbl_cancel);
        dialog.setMessageRes(R.string.txt_dataDeleteWarning);
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // After confirmation, the row after the current one becomes current, or the
                // placeholder when the current row is last; deleting row 3 of 5 selects the old
                // row 4. The next row is read before delete so its position is still valid.
                if (dialog.getResultCode() == 3) {
                    int dataPosition = ((ProductListAdapter) productListView.getAdapter()).positionOfId(currentProduct.getId());
                    Product nextEntry = (dataPosition < productListView.getCount() - 1) ? (Product) productListView.getItemAtPosition(dataPosition + 1) : null;
                    if (nextEntry == null) {
                        nextEntry = Product.getById(-1);
                    }

                    currentProduct.delete();

                    ToastHelper.showMessageWithDuration(asBaseActivity(), R.string.txt_dataDeleteSuccess, 900);
                    currentProduct = nextEntry;

                    refreshListAndSelection();
                    updateFormView();
                }

            }
        });
    }

    /**
     * Swaps sort indexes with the next listed product, only when it is in the same group. When
     * both indexes are equal, the current one is first lowered by one so the swap changes order:
     * both at 5 leave the next at 4 and the current at 5, while 3 and 7 simply trade.
     */
    public void onDownBtnClick(View view) {
        if (currentProduct.getId() == -1) {
            ToastHelper.showMessageWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
            return;
        }
        saveFormToProduct();
        ProductListAdapter listAdapter = (ProductListAdapter) productListView.getAdapter();
        Product compareWithEntry = null;
        boolean found = false;
        for (Product product : (List<Product>) listAdapter.getProducts()) {
            if (found) {
                compareWithEntry = product;
                break;
            }
            if (product.getId() == currentProduct.getId()) {
                found = true;
            }
        }
        if (compareWithEntry == null) {
            return;
        }
        if (compareWithEntry.getGroupId() != currentProduct.getGroupId()) {
            return;
        }

        int compareSortIndex = compareWithEntry.getSortIndex();
        if (compareSortIndex == currentProduct.getSortIndex()) {
            currentProduct.setSortIndex(currentProduct.getSortIndex() - 1);
        }
        compareWithEntry.setSortIndex(currentProduct.getSortIndex());
        currentProduct.setSortIndex(compareSortIndex);

        refreshListAndSelection();
        updateFormView();
    }

    /**
     * Builds the menu from rights; statistics and receipts are left out for text-only products,
     * and the dialog opens at the menu button.
     */
    public void onMenuMoreBtnClick(View view) {
        final SelectionDialog dialog = new SelectionDialog(this);
        ButtonListAdapter adapter = new ButtonListAdapter(this, dialog);
        if (User.getLoggedIn().hasPermission(SettingsMenuItem.PROTOCOL, AccessLevel.ALLOWED)) {
            adapter.addButton(getString(R.string.lbl_protocol), R.drawable.protocol, openProtocolListener);
        }
        if (currentProduct.getProductType() != Product.ProductType.TEXT_ONLY) {
            if (User.getLoggedIn().hasPermission(SettingsMenuItem.STATISTICS_PRODUCTTURNOVER, AccessLevel.ALLOWED)) {
                adapter.addButton(getString(R.string.lbl_statisticsProductTurnover), R.drawable.statistics, openTurnoverListener);
            }
            if (User.getLoggedIn().hasPermission(SettingsMenuItem.RECEIPT_SELECT, AccessLevel.ALLOWED)) {
                adapter.addButton(getString(R.string.lbl_receipts), R.drawable.statistics, openReceiptsListener);
            }
        }
        dialog.setAdapter(adapter);
        dialog.setContainerMinHeight(20);
        dialog.setContainerWidth(300);
        dialog.setConfirmEnabled(true);
        dialog.setDimBackground(false);
        dialog.setCloseVisible(false);
        int[] pos = new int[2];
        menuMoreBtn.getLocationOnScreen(pos);
        dialog.setPositionOffset(pos[0], pos[1]);

        dialog.show();
    }

    public void onNFCBtnClick(View view) {
        // The tag id comes back through onActivityResult under ACTIVITY_REQUEST_CODE_READ_TAG_ID.
        startActivityForResult(new Intent(this, NFCActivity.class), ACTIVITY_REQUEST_CODE_READ_TAG_ID);
    }

    private View.OnClickListener takePhotoListener = view -> launchCameraCapture(view);

    /**
     * From Android 6 on, the read-storage permission is checked. When a rationale should be shown,
     * a toast appears and no picker opens; otherwise the permission is requested and the picker
     * still opens in the same click. Without a picker app a toast is shown.
     */
    private View.OnClickListener chooseGalleryListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        ToastHelper.showMessage(asBaseActivity(), R.string.txt_permissionAccessStorage);
                        return;
                    } else {
                        // Request the permission. The result will be received in onRequestPermissionsResult()
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_PICK_IMAGE);
                    }
                }
            }
            // Create Intent to open an image picker app
            try {
                Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                // Start the Intent
                startActivityForResult(galleryIntent, ACTIVITY_REQUEST_CODE_SELECT_FROM_GALLERY_OLD);
            } catch (ActivityNotFoundException e) {
                ToastHelper.showMessage(asBaseActivity(), R.string.txt_imageGalleryAppMissing);
            }
        }
    };

    private View.OnClickListener chooseIconListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Offers three product image folders and the icons folder from the assets. Any close
            // writes the dialog's selected image into the product and redraws.
            AssetImageSelectionDialog dialog = new AssetImageSelectionDialog(asBaseActivity());
            dialog.addAssetImage("productimages", getString(R.string.lbl_images) + " 1");
            dialog.addAssetImage("productimages/beauty", getString(R.string.lbl_images) + " 2");
            dialog.addAssetImage("productimages/retail", getString(R.string.lbl_images) + " 3");
            dialog.addAssetImage("icons", getString(R.string.lbl_icons));
            dialog.setIconSize(100);
            dialog.setShowLabels(true);
            dialog.setSelectedImage(currentProduct.getImagePath());
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    String imagePath = dialog.getSelectedImage();
                    currentProduct.setImagePath(imagePath);
                    updateFormView();
                    refreshListAndSelection();
                }
            });
            dialog.show();
        }
    };

    private View.OnClickListener chooseColorListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Starts from the current path as colour; any close writes the picked hex, and
            // updateFormView treats paths starting with '#' as colours.
            ColorPickerDialog dialog = new ColorPickerDialog(asBaseActivity());
            dialog.setColorHex(currentProduct.getImagePath());
            dialog.show();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    String colorHex = dialog.getSelectedColorHex();
                    currentProduct.setImagePath(colorHex);
                    updateFormView();
                    refreshListAndSelection();
                }
            });
        }
    };

    private View.OnClickListener deleteImageListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // An empty path shows a blank field-height image view.
            currentProduct.setImagePath("");
            updateFormView();
            refreshListAndSelection();
        }
    };

    private View.OnClickListener openProtocolListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each menu action refuses the placeholder and passes the record type code and the
            // product id.
            if (currentProduct.getId() == -1) {
                ToastHelper.showMessageWithDuration(asBaseActivity(), R.string.txt_dataNoEntrySelected, 900);
                return;
            }

            Intent intent = new Intent(asBaseActivity(), ProtocolActivity.class);
            intent.putExtra("entityID", RecordType.PRODUCT.getCode());
            intent.putExtra("entityRecordID", currentProduct.getId());
            startActivity(intent);
        }
    };

    private View.OnClickListener openTurnoverListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (currentProduct.getId() == -1) {
                ToastHelper.showMessageWithDuration(asBaseActivity(), R.string.txt_dataNoEntrySelected, 900);
                return;
            }
            // actions for coupons and customer credits
            switch (currentProduct.getProductType()) {
                case COUPON:
                    Intent couponIntent = new Intent(asBaseActivity(), CouponOverviewActivity.class);
                    couponIntent.putExtra("productID", currentProduct.getId());
                    startActivity(couponIntent);
                    break;

                case CUSTOMER_CREDIT:
                    Intent creditIntent = new Intent(asBaseActivity(), CreditOverviewActivity.class);
                    creditIntent.putExtra("productID", currentProduct.getId());
                    startActivity(creditIntent);
                    break;

                default:
                    Intent turnoverIntent = new Intent(asBaseActivity(), ProductsTurnoverActivity.class);
                    turnoverIntent.putExtra("productID", currentProduct.getId());
                    turnoverIntent.putExtra("dateInterval", DateInterval.THIS_YEAR.name());
                    startActivity(turnoverIntent);
                    break;
            }
        }
    };

    private View.OnClickListener openReceiptsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (currentProduct.getId() == -1) {
                ToastHelper.showMessageWithDuration(asBaseActivity(), R.string.txt_dataNoEntrySelected, 900);
                return;
            }

            // The receipts screen is opened for the product, showing all receipts and allowing new
            // ones.
            Intent intent = new Intent(asBaseActivity(), ReceiptsSelectionActivity.class);
            intent.putExtra("productID", currentProduct.getId());
            intent.putExtra("showAllReceipts", true);
            intent.putExtra("allowReceiptCreation", true);
            startActivity(intent);
        }
    };

    public void onNewBtnClick(View view) {
        // Saves, then refuses when the product count has reached the maximum, putting the limit in
        // place of "$1". The group comes from the filter spinner, then the edit spinner, then the
        // first group. A new product prints a deposit voucher by default and is scrolled to 50 px
        // below the list top.
        saveFormToProduct();
        if (Product.getSortedProducts().size() >= Product.getMaxProductCount()) {
            ToastHelper.showMessageText(this, getString(R.string.txt_maxCountReached).replace("$1", Integer.toString(Product.getMaxProductCount())));
            return;
        }

        currentProduct = Product.createNew();
        long newProductGroupId = (productGroupSpinner.getSelectedItemPosition() >= 0) ? productGroupSpinner.getSelectedItemId() : -1;
        if (newProductGroupId == -1 && productGroupEditSpinner.getSelectedItemPosition() >= 0) {
            newProductGroupId = productGroupEditSpinner.getSelectedItemId();
        }
        if (newProductGroupId == -1) {
            List productGroups = ProductGroup.getAll();
            if (productGroups.size() > 0) {
                newProductGroupId = ((ProductGroup) productGroups.get(0)).getId();
            }
        }
        if (newProductGroupId != -1) {
            currentProduct.setGroupId(newProductGroupId);
        }
        currentProduct.setPrintDepositVoucher(true);
        refreshListAndSelection();
        updateFormView();

        int dataPosition = ((ProductListAdapter) productListView.getAdapter()).positionOfId(currentProduct.getId());
        productListView.setSelectionFromTop(dataPosition, 50);
    }

    @Override
    protected void onPause() {
        // Listeners are removed before the form is saved, so no sync or tag callback can change
        // the product afterwards; then pending data is post-processed.
        ServiceSyncHelper.removeOnSyncFinishedListener(this, networkSyncListener);
        if (nfcSensorDriver != null)
            nfcSensorDriver.stopListening(this, nfcSensorListener);
        super.onPause();
        saveFormToProduct();
        DbManager.postProcessData();
    }

    /**
     * Status toggles write the status directly and reload only the list; no other field changes.
     */
    public void onProductStatusActiveTgBtnClick(View view) {
        statusActiveBtn.setChecked(true);
        statusInactiveBtn.setChecked(false);
        statusHiddenBtn.setChecked(false);
        currentProduct.setStatus(ObjectStatus.ACTIVE);
        refreshListAndSelection();
    }

    public void onProductStatusHiddenTgBtnClick(View view) {
        statusActiveBtn.setChecked(false);
        statusInactiveBtn.setChecked(false);
        statusHiddenBtn.setChecked(true);
        currentProduct.setStatus(ObjectStatus.INVISIBLE);
        refreshListAndSelection();
    }

    public void onProductStatusInactiveTgBtnClick(View view) {
        statusActiveBtn.setChecked(false);
        statusInactiveBtn.setChecked(true);
        statusHiddenBtn.setChecked(false);
        currentProduct.setStatus(ObjectStatus.INACTIVE);
        refreshListAndSelection();
    }

    /**
     * Any callback in which the camera permission is granted relaunches the photo capture. All
     * other callbacks, except the storage permission request, show the camera rationale.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The gallery picker was already started right after the request, so nothing is left to do
        // for this code.
        if (requestCode == REQUEST_PERMISSION_PICK_IMAGE) {
            return;
        }
        if (CameraUtils.isCameraPermissionGranted(requestCode, permissions, grantResults)) {
            takePhotoListener.onClick(null);
        } else {
            ToastHelper.showMessage(this, R.string.txt_cameraPermissionRationale);
        }
    }

    @Override
    protected void onResume() {
        // Adapters are rebuilt on every return, since other screens may have changed groups or
        // discounts, before list and form are refreshed.
        super.onResume();
        refreshSpinnerAdapters();
        discountEditSpinner.setAdapter(new DiscountSpinnerAdapter(this, 2));
        refreshListAndSelection();
        updateFormView();

        ServiceSyncHelper.setOnSyncFinishedListener(this, networkSyncListener);

        // NfcSensorDriver
        if (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2 && LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_4)) {
            // The reader is created from the configured type and address; only a non-null driver
            // starts listening.
            nfcSensorDriver = NfcSensorDriverFactory.createDriver(Setting.NFCSENSOR_DRIVER_TYPE.getValue(), Setting.NFCSENSOR_DRIVER_ADDRESS.getValue());
            if (nfcSensorDriver != null) {
                nfcSensorDriver.startListening(this, nfcSensorListener);
            }
        }

    }

    public void onSalesPrice2DeleteBtnClick(View view) {
        // Each delete button clears all prices of its level after confirmation.
        showDeleteSalesPriceDialog(2);
    }

    public void onSalesPrice2EditBtnClick(View view) {
        // Saves first so the dialog sees current prices. The dialog gets level 2's price string
        // and the product, and the form is redrawn on close to show the new value and icon.
        saveFormToProduct();
        final PriceBulkDialog dialog = new PriceBulkDialog(asBaseActivity(), currentProduct.getSalesPrices(2), currentProduct);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                updateFormView();
            }
        });
        dialog.show();
    }

    public void onSalesPrice3DeleteBtnClick(View view) {
        showDeleteSalesPriceDialog(3);
    }

    public void onSalesPrice3EditBtnClick(View view) {
        // Same flow as level 2 for price level 3.
        saveFormToProduct();
        final PriceBulkDialog dialog = new PriceBulkDialog(asBaseActivity(), currentProduct.getSalesPrices(3), currentProduct);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                updateFormView();
            }
        });
        dialog.show();
    }

    public void onSalesPrice4DeleteBtnClick(View view) {
        showDeleteSalesPriceDialog(4);
    }

    public void onSalesPrice4EditBtnClick(View view) {
        // Same flow as level 2 for price level 4.
        saveFormToProduct();
        final PriceBulkDialog dialog = new PriceBulkDialog(asBaseActivity(), currentProduct.getSalesPrices(4), currentProduct);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                updateFormView();
            }
        });
        dialog.show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores what onCreate restores: product id, filter position and the pending camera Uri.
        outState.putLong("currProductID", currentProduct.getId());
        outState.putInt("productGroupSpinnerPosition", productGroupSpinner.getSelectedItemPosition());
        outState.putParcelable("createdImageFileUri", createdImageUri);
    }

    /**
     * Mirror of onDownBtnClick using the previous listed product. With equal indexes the current
     * one is first raised by one: both at 5 leave the previous at 6 and the current at 5.
     */
    public void onUpBtnClick(View view) {
        if (currentProduct.getId() == -1) {
            ToastHelper.showMessageWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
            return;
        }
        saveFormToProduct();
        ProductListAdapter listAdapter = (ProductListAdapter) productListView.getAdapter();
        Product compareWithEntry = null;
        for (Product product : (List<Product>) listAdapter.getProducts()) {
            if (product.getId() == currentProduct.getId()) {
                break;
            }
            compareWithEntry = product;
        }

        if (compareWithEntry == null) {
            return;
        }
        if (compareWithEntry.getGroupId() != currentProduct.getGroupId()) {
            return;
        }

        int compareSortIndex = compareWithEntry.getSortIndex();
        if (compareSortIndex == currentProduct.getSortIndex()) {
            currentProduct.setSortIndex(currentProduct.getSortIndex() + 1);
        }
        compareWithEntry.setSortIndex(currentProduct.getSortIndex());
        currentProduct.setSortIndex(compareSortIndex);

        refreshListAndSelection();
        updateFormView();
    }

    private void showPreConfiguredTareDialog(View view) {
        // A tare entry added in the dialog goes to the list through applyPickedImage.
        final TareEditDialog dialog = new TareEditDialog(view.getContext());
        dialog.setOnDismissListener((DialogInterface dialogInterface) -> {
            applyPickedImage(dialog, dialogInterface);
        });
        dialog.show();
    }

    /**
     * Adds a non-null tare entry to the list adapter; it reaches the product at the next
     * saveFormToProduct.
     */
    private void applyPickedImage(TareEditDialog dialog, DialogInterface dialogInterface) {
        PreConfiguredTareEntry preConfiguredTare = dialog.getTare();
        BaseAdapter adapter = preConfiguredTareListView.getAdapter();
        if (preConfiguredTare != null && adapter instanceof TareListAdapter) {
            ((TareListAdapter) adapter).addTare(preConfiguredTare);
        }
    }

    /**
     * Reloads the list while keeping the view. It records the first visible row and its pixel
     * offset, swaps the adapter and checks the current product's row. At the very top with the
     * product further down, the row is placed half the list height from the top: row 40 on a 600
     * px list lands at 300 px. Otherwise the old scroll returns, such as row 12 at -15.
     */
    private void refreshListAndSelection() {
        if (refreshRunning)
            return;
        refreshRunning = true;
        int firstItemPos = productListView.getFirstVisiblePosition();
        View currentListElement = productListView.getChildAt(0);
        int scrollOffset = (currentListElement == null) ? 0 : currentListElement.getTop() - productListView.getPaddingTop();

        reloadProductList();

        int dataPosition = ((ProductListAdapter) productListView.getAdapter()).positionOfId(currentProduct.getId());
        if (dataPosition >= 0) {
            productListView.setItemChecked(dataPosition, true);
        }

        if (firstItemPos == 0 && dataPosition > 0) {
            // ausgewähltes Element befindet sich nicht am Anfang der Liste
            // --> Listenansicht so positionieren, dass das ausgewählte Element ungefähr in der Listenmitte ist
            productListView.setSelectionFromTop(dataPosition, productListView.getHeight() / 2);
        } else {
            productListView.setSelectionFromTop(firstItemPos, scrollOffset);
        }
        refreshRunning = false;
    }
}

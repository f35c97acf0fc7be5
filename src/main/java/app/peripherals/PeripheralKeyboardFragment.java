/*
 * Edits the keyboard settings. These are the KeyboardType and its picture, the entry switches for
 * customer, price, quantity, discount, booking text and product, a one-character delimiter for
 * each, and the fields a product search considers. loadSettings copies every Setting into its
 * control, and saveSettings writes back only the controls that report a change, then calls
 * DbManager.postProcessData. Both run on resume and pause and around every keyboard selection, so
 * a new type is stored before its picture is refreshed. The hint text holds a link that opens the
 * system input method picker, and the number-search switch decides whether its "exactly" variant
 * is visible.
 */
package app.peripherals;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.SwitchWithLabel;

import app.core.AppLog;
import app.db.DbManager;
import app.dialogs.TextDrawableAdapter;
import app.model.Setting;
import app.ui2.UiUtils;
import app.util.ImageHelper;
import app.util.KeyboardType;

public class PeripheralKeyboardFragment extends Fragment {
    /**
     * Spinner positions follow KeyboardType.values() order, because the adapter is built from that
     * array in onViewCreated.
     */
    private SpinnerWithLabel keyboardSpinner;
    private ImageView keyboardImageView;

    private TextView hintTextView;
    private SwitchWithLabel enterCustomerSwitch;
    private SwitchWithLabel enterPriceSwitch;
    private SwitchWithLabel enterQuantitySwitch;
    private SwitchWithLabel enterDiscountSwitch;
    private SwitchWithLabel enterBookingTextSwitch;
    private SwitchWithLabel enterProductSwitch;
    private SwitchWithLabel priceNoDecimalSwitch;
    private EditTextWithLabel delimiterCustomerEdit;
    private EditTextWithLabel delimiterPriceEdit;
    private EditTextWithLabel delimiterQuantityEdit;
    private EditTextWithLabel delimiterDiscountEdit;
    private EditTextWithLabel delimiterBookingTextEdit;
    private EditTextWithLabel delimiterProductEdit;

    private SwitchWithLabel searchByProductNumberSwitch;
    private SwitchWithLabel searchByProductNumberExactlySwitch;
    private SwitchWithLabel searchByProductTextShortSwitch;
    private SwitchWithLabel searchByProductTextLongSwitch;
    private SwitchWithLabel searchByProductMemoTextSwitch;
    private SwitchWithLabel searchByProductSalesPriceSwitch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each control is looked up once here, and the lifecycle methods below use these fields
        // without null checks.
        View view = inflater.inflate(R.layout.fragment_peripherals_keyboard, container, false);

        keyboardSpinner = view.findViewById(R.id.keyboardSpinner);
        keyboardImageView = view.findViewById(R.id.imageView);

        hintTextView = view.findViewById(R.id.hardwareSettingsHint);
        enterCustomerSwitch = view.findViewById(R.id.keyboardEnterCustomerSwitch);
        enterPriceSwitch = view.findViewById(R.id.keyboardEnterPriceSwitch);
        enterQuantitySwitch = view.findViewById(R.id.keyboardEnterQuantitySwitch);
        enterDiscountSwitch = view.findViewById(R.id.keyboardEnterDiscountSwitch);
        enterBookingTextSwitch = view.findViewById(R.id.keyboardEnterBookingtextSwitch);
        enterProductSwitch = view.findViewById(R.id.keyboardEnterProductSwitch);
        priceNoDecimalSwitch = view.findViewById(R.id.keyboardPriceNoDecimal);
        delimiterCustomerEdit = view.findViewById(R.id.keyboardDelimiterCustomerEdit);
        delimiterPriceEdit = view.findViewById(R.id.keyboardDelimiterPriceEdit);
        delimiterQuantityEdit = view.findViewById(R.id.keyboardDelimiterQuantityEdit);
        delimiterDiscountEdit = view.findViewById(R.id.keyboardDelimiterDiscountEdit);
        delimiterBookingTextEdit = view.findViewById(R.id.keyboardDelimiterBookingtextEdit);
        delimiterProductEdit = view.findViewById(R.id.keyboardDelimiterProductEdit);

        searchByProductNumberSwitch = view.findViewById(R.id.searchByProductNumberSwitch);
        searchByProductNumberExactlySwitch = view.findViewById(R.id.searchByProductNumberExactlySwitch);
        searchByProductTextShortSwitch = view.findViewById(R.id.searchByProductTextShortSwitch);
        searchByProductTextLongSwitch = view.findViewById(R.id.searchByProductTextLongSwitch);
        searchByProductMemoTextSwitch = view.findViewById(R.id.searchByProductMemotextSwitch);
        searchByProductSalesPriceSwitch = view.findViewById(R.id.searchByProductSalesPriceSwitch);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pending edits are written when the screen goes to the background, so leaving without
        // confirming still keeps them.
        saveSettings();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Reloading on resume brings every control back in line with the stored settings,
        // including any that changed while the screen was paused.
        loadSettings();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Every link in the hint text opens the input method picker; the clicked URL itself is
        // ignored.
        UiUtils.setHtmlTextWithLinks(hintTextView, getString(R.string.txt_keyboardAndroidSettings), new UiUtils.UrlClickListener() {
            @Override
            public void onUrlClick(String url) {
                try {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showInputMethodPicker();
                } catch(Exception e) {
                    AppLog.errorTagged("Speedy", "Error calling getSystemService(INPUT_METHOD_SERVICE).showInputMethodPicker(): " + e.getClass().toString() + " " + e.getMessage());
                }

            }
        });

        // One code per KeyboardType, in values() order, becomes one adapter entry, so spinner
        // position i stands for keyboardTypes[i]. saveSettings relies on this order when it maps a
        // position back with fromOrdinal.
        KeyboardType[] keyboardTypes = KeyboardType.values();
        int[] iconResIds = new int[keyboardTypes.length];
        for(int i = 0; i < keyboardTypes.length; i++) {
            iconResIds[i] = keyboardTypes[i].getCode();
        }
        TextDrawableAdapter iconAdapter = new TextDrawableAdapter(getActivity(), iconResIds);
        keyboardSpinner.setAdapter(iconAdapter);
        // A new selection is saved at once and then reloaded, which persists the chosen
        // KeyboardType and swaps the keyboard picture to match it.
        keyboardSpinner.setOnItemSelectedListener(new SpinnerWithLabel.SpinnerItemSelectedListener() {
            @Override
            public void onItemSelected(SpinnerWithLabel spinnerWithLabel, View view, int position, long id) {
                saveKeyboardSettingsFromListener(PeripheralKeyboardFragment.this);
                loadKeyboardSettingsFromListener(PeripheralKeyboardFragment.this);
            }
        });


        // Only the product-number switch has a listener, because it alone controls whether another
        // control is visible.
        searchByProductNumberSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                onSearchSwitchChanged(PeripheralKeyboardFragment.this);
            }
        });
    }

    /**
     * These static helpers take the fragment explicitly and only forward to the matching instance
     * method.
     */
    private static void onSearchSwitchChanged(PeripheralKeyboardFragment fragment) { fragment.updateSearchExactlyVisibility(); }

    private static void saveKeyboardSettingsFromListener(PeripheralKeyboardFragment fragment) { fragment.saveSettings(); }
    private static void loadKeyboardSettingsFromListener(PeripheralKeyboardFragment fragment) { fragment.loadSettings(); }

    // the "exactly" option only makes sense while searching by product number is enabled
    private void updateSearchExactlyVisibility() {
        // GONE rather than INVISIBLE is used, so the exactly switch takes no space while number
        // search is off.
        if(searchByProductNumberSwitch.isCheckedAndResetSilent(false)) {
            searchByProductNumberExactlySwitch.setVisibility(View.VISIBLE);
        } else {
            searchByProductNumberExactlySwitch.setVisibility(View.GONE);
        }
    }

    /**
     * Each control is written back only when it reports a change, so untouched controls never
     * overwrite their settings. DbManager.postProcessData runs at the end of every call, even when
     * nothing was written.
     */
    private void saveSettings() {
        if(keyboardSpinner.isSelectionChanged()) {
            // The spinner position is mapped back to a KeyboardType and stored under its enum
            // name, which loadSettings reads back with fromName.
            final KeyboardType keyboardType = KeyboardType.fromOrdinal(keyboardSpinner.getSelectedPosition(true));
            Setting.KEYBOARD_TYPE.setValue(keyboardType.name());
        }
        if(enterCustomerSwitch.getSilentChange()) {
            Setting.KEYBOARD_ENTER_CUSTOMER.setBoolean(enterCustomerSwitch.isCheckedAndResetSilent(true));
        }
        if(enterPriceSwitch.getSilentChange()) {
            Setting.KEYBOARD_ENTER_PRICE.setBoolean(enterPriceSwitch.isCheckedAndResetSilent(true));
        }
        if(enterQuantitySwitch.getSilentChange()) {
            Setting.KEYBOARD_ENTER_QUANTITY.setBoolean(enterQuantitySwitch.isCheckedAndResetSilent(true));
        }
        if(enterDiscountSwitch.getSilentChange()) {
            Setting.KEYBOARD_ENTER_DISCOUNT.setBoolean(enterDiscountSwitch.isCheckedAndResetSilent(true));
        }
        if(enterBookingTextSwitch.getSilentChange()) {
            Setting.KEYBOARD_ENTER_BOOKINGTEXT.setBoolean(enterBookingTextSwitch.isCheckedAndResetSilent(true));
        }
        if(enterProductSwitch.getSilentChange()) {
            Setting.KEYBOARD_ENTER_PRODUCT.setBoolean(enterProductSwitch.isCheckedAndResetSilent(true));
        }
        if(priceNoDecimalSwitch.getSilentChange()) {
            Setting.KEYBOARD_PRICE_NO_DECIMAL.setBoolean(priceNoDecimalSwitch.isCheckedAndResetSilent(true));
        }
        // A delimiter keeps only its first character, so typing ";x" stores ";". An emptied field
        // stores nothing: the previous delimiter stays in the setting and reappears on the next
        // load. The five blocks below follow the same rule.
        if(delimiterCustomerEdit.isUserEdited()) {
            String newValue = delimiterCustomerEdit.getTextAndResetEdited(true).toString();
            if(newValue.length() > 0) {
                Setting.KEYBOARD_DELIMITER_CUSTOMER.setValue(newValue.substring(0, 1));
            }
        }
        if(delimiterPriceEdit.isUserEdited()) {
            String newValue = delimiterPriceEdit.getTextAndResetEdited(true).toString();
            if(newValue.length() > 0) {
                Setting.KEYBOARD_DELIMITER_PRICE.setValue(newValue.substring(0, 1));
            }
        }
        if(delimiterQuantityEdit.isUserEdited()) {
            String newValue = delimiterQuantityEdit.getTextAndResetEdited(true).toString();
            if(newValue.length() > 0) {
                Setting.KEYBOARD_DELIMITER_QUANTITY.setValue(newValue.substring(0, 1));
            }
        }
        if(delimiterDiscountEdit.isUserEdited()) {
            String newValue = delimiterDiscountEdit.getTextAndResetEdited(true).toString();
            if(newValue.length() > 0) {
                Setting.KEYBOARD_DELIMITER_DISCOUNT.setValue(newValue.substring(0, 1));
            }
        }
        if(delimiterBookingTextEdit.isUserEdited()) {
            String newValue = delimiterBookingTextEdit.getTextAndResetEdited(true).toString();
            if(newValue.length() > 0) {
                Setting.KEYBOARD_DELIMITER_BOOKINGTEXT.setValue(newValue.substring(0, 1));
            }
        }
        if(delimiterProductEdit.isUserEdited()) {
            String newValue = delimiterProductEdit.getTextAndResetEdited(true).toString();
            if(newValue.length() > 0) {
                Setting.KEYBOARD_DELIMITER_PRODUCT.setValue(newValue.substring(0, 1));
            }
        }

        // The search options use the same change-guarded write as the entry switches above.
        if(searchByProductNumberSwitch.getSilentChange()) {
            Setting.SEARCH_BY_PRODUCT_NUMBER.setBoolean(searchByProductNumberSwitch.isCheckedAndResetSilent(true));
        }
        if(searchByProductNumberExactlySwitch.getSilentChange()) {
            Setting.SEARCH_BY_PRODUCT_NUMBER_EXACTLY.setBoolean(searchByProductNumberExactlySwitch.isCheckedAndResetSilent(true));
        }
        if(searchByProductTextShortSwitch.getSilentChange()) {
            Setting.SEARCH_BY_PRODUCT_TEXTSHORT.setBoolean(searchByProductTextShortSwitch.isCheckedAndResetSilent(true));
        }
        if(searchByProductTextLongSwitch.getSilentChange()) {
            Setting.SEARCH_BY_PRODUCT_TEXTLONG.setBoolean(searchByProductTextLongSwitch.isCheckedAndResetSilent(true));
        }
        if(searchByProductMemoTextSwitch.getSilentChange()) {
            Setting.SEARCH_BY_PRODUCT_MEMOTEXT.setBoolean(searchByProductMemoTextSwitch.isCheckedAndResetSilent(true));
        }
        if(searchByProductSalesPriceSwitch.getSilentChange()) {
            Setting.SEARCH_BY_PRODUCT_SALESPRICE.setBoolean(searchByProductSalesPriceSwitch.isCheckedAndResetSilent(true));
        }

        DbManager.postProcessData();
    }


    /**
     * Restores every control from its Setting, starting with the keyboard type. The type's spinner
     * position comes from getIndex and its picture from getAssetPath.
     */
    private void loadSettings() {
        final KeyboardType selectedKeyboardType = KeyboardType.fromName(Setting.KEYBOARD_TYPE.getValue());
        // getIndex is used as the spinner position; it has to agree with the values() order for
        // the round trip with fromOrdinal in saveSettings to keep the same type.
        keyboardSpinner.setSelection(selectedKeyboardType.getIndex(), false, true);
        final String keyboardIconName = selectedKeyboardType.getAssetPath();
        // A null or empty asset path hides the picture, so a keyboard type without an image leaves
        // no empty frame.
        if(keyboardIconName != null && keyboardIconName.length() > 0) {
            keyboardImageView.setVisibility(View.VISIBLE);
            final Bitmap bitmap = ImageHelper.loadImage(keyboardImageView.getContext(), keyboardIconName, -1, -1);
            keyboardImageView.setImageBitmap(bitmap);
        } else {
            keyboardImageView.setVisibility(View.GONE);
        }

        enterCustomerSwitch.setCheckedQuietly(Setting.KEYBOARD_ENTER_CUSTOMER.getBoolean(), true);
        enterPriceSwitch.setCheckedQuietly(Setting.KEYBOARD_ENTER_PRICE.getBoolean(), true);
        enterQuantitySwitch.setCheckedQuietly(Setting.KEYBOARD_ENTER_QUANTITY.getBoolean(), true);
        enterDiscountSwitch.setCheckedQuietly(Setting.KEYBOARD_ENTER_DISCOUNT.getBoolean(), true);
        enterBookingTextSwitch.setCheckedQuietly(Setting.KEYBOARD_ENTER_BOOKINGTEXT.getBoolean(), true);
        enterProductSwitch.setCheckedQuietly(Setting.KEYBOARD_ENTER_PRODUCT.getBoolean(), true);
        priceNoDecimalSwitch.setCheckedQuietly(Setting.KEYBOARD_PRICE_NO_DECIMAL.getBoolean(), true);
        delimiterCustomerEdit.setTextKeepSelection(Setting.KEYBOARD_DELIMITER_CUSTOMER.getValue(), true);
        delimiterPriceEdit.setTextKeepSelection(Setting.KEYBOARD_DELIMITER_PRICE.getValue(), true);
        delimiterQuantityEdit.setTextKeepSelection(Setting.KEYBOARD_DELIMITER_QUANTITY.getValue(), true);
        delimiterDiscountEdit.setTextKeepSelection(Setting.KEYBOARD_DELIMITER_DISCOUNT.getValue(), true);
        delimiterBookingTextEdit.setTextKeepSelection(Setting.KEYBOARD_DELIMITER_BOOKINGTEXT.getValue(), true);
        delimiterProductEdit.setTextKeepSelection(Setting.KEYBOARD_DELIMITER_PRODUCT.getValue(), true);

        searchByProductNumberSwitch.setCheckedQuietly(Setting.SEARCH_BY_PRODUCT_NUMBER.getBoolean(), true);
        searchByProductNumberExactlySwitch.setCheckedQuietly(Setting.SEARCH_BY_PRODUCT_NUMBER_EXACTLY.getBoolean(), true);
        searchByProductTextShortSwitch.setCheckedQuietly(Setting.SEARCH_BY_PRODUCT_TEXTSHORT.getBoolean(), true);
        searchByProductTextLongSwitch.setCheckedQuietly(Setting.SEARCH_BY_PRODUCT_TEXTLONG.getBoolean(), true);
        searchByProductMemoTextSwitch.setCheckedQuietly(Setting.SEARCH_BY_PRODUCT_MEMOTEXT.getBoolean(), true);
        searchByProductSalesPriceSwitch.setCheckedQuietly(Setting.SEARCH_BY_PRODUCT_SALESPRICE.getBoolean(), true);

        // Visibility of the exactly switch is recomputed after the number-search switch gets its
        // stored value, so it matches the setting on every load.
        updateSearchExactlyVisibility();
    }

}

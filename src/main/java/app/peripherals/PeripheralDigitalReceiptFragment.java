/*
 * Binds the digital receipt settings screen to stored Setting values. It covers three display
 * switches (cashbox display, customer display, printout), a hint text and a provider driver
 * selection with its picture and label. loadSettings pushes stored values into the views, and
 * saveSettings writes back only the controls that report a change; the two run as a pair on
 * lifecycle steps and on every driver selection. The function-test button saves first, then asks
 * DigitalReceiptManager for a self test and shows the outcome as a status toast.
 */
package app.peripherals;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brideto.cashbox.model.devices.digitalreceipt.DigitalReceiptManager;
import com.brideto.cashbox.model.devices.digitalreceipt.DigitalReceiptType;
import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.DeviceDriverSelection;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.SwitchWithLabel;
import com.brideto.devicedriverlib.drivers.DeviceDriverInfo;

import app.core.AppLog;
import app.model.Setting;
import app.ui2.ToastHelper;
import app.util.ImageHelper;
import app.util.Message;

public class PeripheralDigitalReceiptFragment extends Fragment {
    private SwitchWithLabel cashboxDisplaySwitch;
    private SwitchWithLabel customerDisplaySwitch;
    private SwitchWithLabel printoutSwitch;
    private EditTextWithLabel hintEditText;
    private DeviceDriverSelection driverSelection;
    private ImageView driverImageView;
    private TextView driverTextView;
    private ButtonWithScaledImage functionTestButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every child view is looked up once here, and the other methods use these fields without
        // null checks, so they must run between this call and onDestroyView.
        View view = inflater.inflate(R.layout.fragment_peripheral_digital_receipt, container, false);

        cashboxDisplaySwitch = view.findViewById(R.id.showDigitalReceiptOnCashboxDisplaySwitch);
        customerDisplaySwitch = view.findViewById(R.id.showDigitalReceiptOnCustomerDisplaySwitch);
        printoutSwitch = view.findViewById(R.id.showDigitalReceiptOnPrintoutSwitch);
        hintEditText = view.findViewById(R.id.digitalReceiptHintEditText);
        driverSelection = view.findViewById(R.id.digitalReceiptProviderSelection);
        driverImageView = view.findViewById(R.id.digitalReceiptProviderImageView);
        driverTextView = view.findViewById(R.id.digitalReceiptProviderTextView);
        functionTestButton = view.findViewById(R.id.functionTestBtn);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // In the fragment lifecycle, onPause (and with it saveSettings) runs before onDestroyView,
        // so pending edits are saved while these views still exist.
        cashboxDisplaySwitch = null;
        customerDisplaySwitch = null;
        printoutSwitch = null;
        hintEditText = null;
        driverSelection = null;
        driverImageView = null;
        driverTextView = null;
        functionTestButton = null;
    }


    @Override
    public void onPause() {
        super.onPause();
        // Saving on pause keeps the user's edits when they leave the screen without any explicit
        // save action.
        saveSettings();
    }

    @Override
    public void onResume(){
        super.onResume();
        loadSettings();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        functionTestButton.setOnClickListener(this::onFunctionTestClicked);

        // The list offers every DigitalReceiptType, and setSelectedDriver matches the stored type
        // string against these entries.
        driverSelection.setDriverList(DigitalReceiptType.values());
        driverSelection.setDriverSelectListener(driverSelectListener);

        String selectedDriver = Setting.DIGITAL_RECEIPT_DRIVER_TYPE.getValue();
        String address = Setting.DIGITAL_RECEIPT_DRIVER_DATA.getValue();
        // The stored driver and its data are applied before loadSettings runs, so the picture and
        // label reflect the saved provider rather than the first list entry.
        driverSelection.setSelectedDriver(selectedDriver, true);
        driverSelection.setAddress(address, true);
        loadSettings();
    }

    /**
     * Picking a provider writes it (and any other pending edits) first, then reloads, which swaps
     * the provider picture and label to the new choice.
     */
    private final AdapterView.OnItemSelectedListener driverSelectListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View selectedItemView, int selectedIndex, long id) {
            saveSettings();
            loadSettings();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    };

    private void onFunctionTestClicked(View v) {
        // persist the current selection so the self test runs against it
        saveSettings();
        // The type key is captured at click time, just after saving, so the log line names the
        // driver the test was started for.
        final String driverTypeKey = DigitalReceiptManager.getTypeKey();
        DigitalReceiptManager.getInstance().performSelfTest((result, message) -> {
            onSelfTestResult(driverTypeKey, v, result, message);
        });
    }

    /**
     * This is static and receives only the clicked view, so the toast takes its context from that
     * view and never touches fragment fields.
     */
    private static void onSelfTestResult(String driverTypeKey, View v, Message result, String message) {
        AppLog.debugTagged("Speedy", "PeripheralDigitalReceiptFragment.onFunctionTestButtonClicked: " + "self test of driver '" + driverTypeKey + "' finished. Result: " + result.getType() + " " + result.getText());
        ToastHelper.showStatus(v.getContext(), result);
    }

    /**
     * A Setting is written only when its control reports a change, so untouched controls never
     * overwrite values. The driver type is stored as the selected driver's address label, the same
     * string onViewCreated later hands to setSelectedDriver.
     */
    private void saveSettings() {
        if(cashboxDisplaySwitch.getSilentChange()) {
            Setting.DIGITAL_RECEIPT_SHOW_ON_CASHBOX_DISPLAY.setBoolean(cashboxDisplaySwitch.isCheckedAndResetSilent(true));
        }
        if(customerDisplaySwitch.getSilentChange()) {
            Setting.DIGITAL_RECEIPT_SHOW_ON_CUSTOMER_DISPLAY.setBoolean(customerDisplaySwitch.isCheckedAndResetSilent(true));
        }
        if(printoutSwitch.getSilentChange()) {
            Setting.DIGITAL_RECEIPT_SHOW_ON_PRINTOUT.setBoolean(printoutSwitch.isCheckedAndResetSilent(true));
        }
        if(hintEditText.isUserEdited()) {
            Setting.DIGITAL_RECEIPT_HINT_TEXT.setValue(hintEditText.getTextAndResetEdited(true).toString());
        }
        if (driverSelection.isDataChanged()) {
            Setting.DIGITAL_RECEIPT_DRIVER_TYPE.setValue(driverSelection.getSelectedDriver(true).getAddressLabel());
            Setting.DIGITAL_RECEIPT_DRIVER_DATA.setValue(driverSelection.getAddress(true));
        }
    }

    /**
     * Restores each control from its Setting, then refreshes the provider area from the current
     * selection. If the selection is not a DigitalReceiptType, the picture and label keep whatever
     * they showed before.
     */
    private void loadSettings() {
        cashboxDisplaySwitch.setCheckedQuietly(Setting.DIGITAL_RECEIPT_SHOW_ON_CASHBOX_DISPLAY.getBoolean(), true);
        customerDisplaySwitch.setCheckedQuietly(Setting.DIGITAL_RECEIPT_SHOW_ON_CUSTOMER_DISPLAY.getBoolean(), true);
        printoutSwitch.setCheckedQuietly(Setting.DIGITAL_RECEIPT_SHOW_ON_PRINTOUT.getBoolean(), true);
        hintEditText.setTextKeepSelection(Setting.DIGITAL_RECEIPT_HINT_TEXT.getValue(), true);

        DeviceDriverInfo driver = driverSelection.getSelectedDriver(false);
        if(driver instanceof DigitalReceiptType) {
            String driverName = driver.getDriverName();
            // An empty driver name hides the picture instead of loading it; otherwise the name is
            // passed to ImageHelper.loadImage to fetch the bitmap.
            if(driverName.isEmpty()) {
                driverImageView.setVisibility(View.GONE);
            } else {
                driverImageView.setVisibility(View.VISIBLE);
                Bitmap bitmap = ImageHelper.loadImage(getActivity(), driverName, -1, -1);
                driverImageView.setImageBitmap(bitmap);
            }
            CharSequence label = ((DigitalReceiptType) driver).getLabel(getActivity());
            // The label row is shown only for a non-empty label, so a provider without a label
            // leaves no blank line.
            if(label.length() > 0) {
                driverTextView.setVisibility(View.VISIBLE);
                driverTextView.setText(label);
            } else {
                driverTextView.setVisibility(View.GONE);
            }
        }
    }

}

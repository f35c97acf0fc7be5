/*
 * Settings screen for the barcode scanner, backed by Setting entries: driver type and address, an
 * EAN13 input-processing switch and a custom scan-pattern field. onCreateView inflates the layout
 * and onActivityCreated binds the widgets. onResume then sets license-based visibility and loads
 * the stored values, and onPause and each driver selection write changed values back. After
 * loading, a warning with a permission link appears when the camera driver is chosen but camera
 * permission is denied.
 */
package app.peripherals;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.brideto.cashbox.model.devices.barcodescanner.BarcodeScannerType;
import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.DeviceDriverSelection;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.SwitchWithLabel;

import app.model.LicenseManager;
import app.model.Setting;

import app.ui2.UiUtils;

import app.devices.printing.ContextManager;



public class BarcodeScannerFragment extends Fragment {

    /**
     * These widget fields stay null until onActivityCreated binds them, so the other methods rely
     * on it having run first.
     */
    private TextView messageView;
    private DeviceDriverSelection driverSelection;
    private SwitchWithLabel ean13Switch;
    private EditTextWithLabel customPatternsField;

    /**
     * Both fields start hidden; the switch needs edition level 2, and the pattern field also needs
     * licensed version 4.2 or later.
     */
    private void updateVisibility() {
        ean13Switch.setVisibility(View.GONE);
        customPatternsField.setVisibility(View.GONE);

        if (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2) {
            ean13Switch.setVisibility(View.VISIBLE);
            if(LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_4_2))
                customPatternsField.setVisibility(View.VISIBLE);
        }
    }

    private void writeSettings() {
        if (driverSelection.isDataChanged()) {
            // The driver is stored by its address label, which readSettings matches against each
            // BarcodeScannerType.
            Setting.BARCODE_SCANNER_DRIVER_TYPE.setValue(driverSelection.getSelectedDriver(true).getAddressLabel());
            Setting.BARCODE_SCANNER_DRIVER_ADDRESS.setValue(driverSelection.getAddress(true));
        }

        if(ean13Switch.getSilentChange()) {
            Setting inputProcessingSetting = Setting.INPUT_PROCESSING;
            // Removes every EAN13 token and re-adds it only when the switch is checked: "A;EAN13"
            // becomes "A;" when unchecked, and when checked gives "A;;EAN13", which the collapse
            // below turns into "A;EAN13".
            String inputProcessing = inputProcessingSetting.getValue().replace("EAN13", "");
            if (ean13Switch.isCheckedAndResetSilent(true))
                inputProcessing += ";EAN13";
            inputProcessing = inputProcessing.replace(";;", ";");
            inputProcessingSetting.setValue(inputProcessing);
        }
        // Patterns are stored only when the user has edited the field.
        if(customPatternsField.isUserEdited()) {
            Setting.INPUT_PROCESSING_PATTERNS.setValue(customPatternsField.getTextAndResetEdited(true).toString());
        }
    }

    private void readSettings() {
        driverSelection.setSelectedDriver(Setting.BARCODE_SCANNER_DRIVER_TYPE.getValue(), true);
        driverSelection.setAddress(Setting.BARCODE_SCANNER_DRIVER_ADDRESS.getValue(), true);

        // The switch is on if the stored text contains EAN13 anywhere.
        ean13Switch.setCheckedQuietly(Setting.INPUT_PROCESSING.getValue().contains("EAN13"), true);
        customPatternsField.setTextKeepSelection(Setting.INPUT_PROCESSING_PATTERNS.getValue(), true);

        // Falls back to NONE when no driver type's address label equals the stored value.
        BarcodeScannerType selectedDriver = BarcodeScannerType.NONE;
        for(BarcodeScannerType driver : BarcodeScannerType.values()) {
            if(driver.getAddressLabel().equals(Setting.BARCODE_SCANNER_DRIVER_TYPE.getValue())) {
                selectedDriver = driver;
                break;
            }
        }

        // Hidden by default; only the camera driver case can show it.
        messageView.setVisibility(View.GONE);
        switch (selectedDriver) {
            case NATIVE_CAMERA:
                if (ContextManager.getContext().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                    messageView.setVisibility(View.VISIBLE);
                    messageView.setTextColor(getResources().getColor(R.color.ppm_red_normal));
                    UiUtils.setHtmlTextWithLinks(messageView, ContextManager.getString(R.string.txt_barcodescannerCameraPermissionWarning), new UiUtils.UrlClickListener() {
                        @Override
                        public void onUrlClick(String url) {
                            ((Activity) ContextManager.getContext()).requestPermissions(new String[]{Manifest.permission.CAMERA}, 999);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        messageView = (TextView)getView().findViewById(R.id.messageTextView);
        driverSelection = (DeviceDriverSelection)getView().findViewById(R.id.barcodeScannerDriverSelectionView);
        ean13Switch = (SwitchWithLabel)getView().findViewById(R.id.inputProcessingEAN13Switch);
        customPatternsField = (EditTextWithLabel)getView().findViewById(R.id.inputProcessingCustomScanPatterns);

        messageView.setVisibility(View.GONE);

        driverSelection.setDriverList(BarcodeScannerType.values());
        driverSelection.setDriverLabelText(getString(R.string.lbl_driverType));
        driverSelection.setAddressLabelText(getString(R.string.lbl_driverAddress));
        // Saving before reloading keeps the new selection from being overwritten by the stored
        // value and refreshes the camera warning.
        driverSelection.setDriverSelectListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                writeSettings();
                readSettings();
            }
            @Override
            public void onNothingSelected(AdapterView parent) {}
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment system attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_peripherals_scanner, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Persists edits whenever the screen leaves the foreground.
        writeSettings();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateVisibility();
        readSettings();
    }

}

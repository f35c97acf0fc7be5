/*
 * Settings screen for the scale: onCreateView binds the layout's views, onActivityCreated wires
 * the driver selector, display-mode spinner and buttons, and onResume/onPause move values between
 * those views and the stored Setting entries. loadSettings fills every control from storage and
 * then calls updateVisibility, which shows only the controls matching the stored driver type.
 * saveSettings writes back only what changed, plus the serialized tare list from the
 * TareListAdapter. Picking another driver saves first and then reloads, so the visible controls
 * and picture follow the new type.
 */
package app.peripherals;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brideto.cashbox.model.devices.scale.ScaleDriverType;
import com.brideto.cashbox.model.devices.scale.ScaleManager;
import com.brideto.cashbox.model.devices.scale.ScaleTestActivity;
import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.DeviceDriverSelection;
import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.ListViewWithoutSlider;
import com.brideto.commonslib.view.SwitchWithLabel;
import com.brideto.devicedriverlib.view.SoftwareUpdateButton;

import app.model.AppConfig;
import app.model.Setting;
import app.util.ImageHelper;
import app.util.PreConfiguredTareEntry;
import app.dialogs.TextDrawableAdapter;

import java.util.ArrayList;
import java.util.List;

public class ScaleSettingsFragment extends Fragment {
    /**
     * These view references are assigned in onCreateView and read by every other method, so none
     * of them may run before the view is inflated.
     */
    private DeviceDriverSelection driverSelectionView;
    private ImageView scaleImageView;
    private SoftwareUpdateButton softwareUpdateButton;
    private ButtonWithScaledImage functionTestButton;
    private SpinnerWithLabel displayModeSpinner;
    private ViewGroup preConfiguredTareBox;
    private ListViewWithoutSlider tareListView;
    private ButtonWithScaledImage addTareButton;
    private SwitchWithLabel setTareSwitch;
    private SwitchWithLabel resetTareSwitch;
    private SwitchWithLabel manualTareSwitch;

    // Shows only the controls supported by the currently configured scale driver
    private void updateVisibility() {
        // Everything is hidden first, so switching from a richer driver type to one that supports
        // fewer controls does not leave stale controls on screen; any type matching neither branch
        // ends with all of them hidden.
        softwareUpdateButton.setVisibility(View.GONE);
        functionTestButton.setVisibility(View.GONE);
        displayModeSpinner.setVisibility(View.GONE);
        preConfiguredTareBox.setVisibility(View.GONE);
        setTareSwitch.setVisibility(View.GONE);
        resetTareSwitch.setVisibility(View.GONE);
        manualTareSwitch.setVisibility(View.GONE);

        // The native driver type is the only case that shows the software update button and the
        // set and reset tare switches.
        if(Setting.SCALE_DRIVER_TYPE.getValue().equals(ScaleDriverType.NATIVE_SUNMI_S2.getAddressLabel())) {
            softwareUpdateButton.setVisibility(View.VISIBLE);
            // Update parameters come from the stored install server settings and the add-on
            // package name; since loadSettings calls this method, an update check runs on every
            // resume and every driver change while this type is selected.
            softwareUpdateButton.setUpdateParams(Setting.INSTALL_SERVER_BASEURL.getValue(),
                    Setting.TRUSTED_SERVER_CERTIFICATES.getValue(),
                    AppConfig.getAddon2Package(),
                    "release",
                    null);
            softwareUpdateButton.checkForUpdates();

            functionTestButton.setVisibility(View.VISIBLE);
            displayModeSpinner.setVisibility(View.VISIBLE);
            preConfiguredTareBox.setVisibility(View.VISIBLE);
            setTareSwitch.setVisibility(View.VISIBLE);
            resetTareSwitch.setVisibility(View.VISIBLE);
            manualTareSwitch.setVisibility(View.VISIBLE);
        }
        else if(Setting.SCALE_DRIVER_TYPE.getValue().equals(ScaleDriverType.DEBUG.getAddressLabel())) {
            functionTestButton.setVisibility(View.VISIBLE);
            displayModeSpinner.setVisibility(View.VISIBLE);
            preConfiguredTareBox.setVisibility(View.VISIBLE);
            manualTareSwitch.setVisibility(View.VISIBLE);
        }
    }

    private void onFunctionTestClick(View v) {
        // Saving first writes the on-screen driver, switch and tare values to Setting before the
        // test activity is started.
        saveSettings();

        Intent intent = new Intent(v.getContext(), ScaleTestActivity.class);
        v.getContext().startActivity(intent);
    }

    /**
     * The spinner position is stored directly as the mode index, so it relies on the label order
     * built in onActivityCreated (0 on demand, 1 always); the running driver is shut down before
     * the new value is written.
     */
    private static void onDisplayModeSelected(SpinnerWithLabel v, View view, int position, long id) {
        ScaleManager.getInstance().shutdownDriver();
        Setting.SCALE_DISPLAY_MODE.setIntValue(position);
    }

    private void onTareDialogDismissed(TareEditDialog d, DialogInterface dialog) {
        // Returns null when the new-tare dialog was cancelled, because saveTare never ran and no
        // tare was preset, so nothing is added.
        PreConfiguredTareEntry newTare = d.getTare();
        BaseAdapter a = tareListView.getAdapter();
        if(newTare != null && a instanceof TareListAdapter) {
            ((TareListAdapter)a).addTare(newTare);
        }
    }

    private void onAddTareClick(View v) {
        TareEditDialog dialog = new TareEditDialog(v.getContext());
        dialog.setOnDismissListener((dg) -> onTareDialogDismissed(dialog, dg));
        dialog.show();
    }

    private void saveSettings() {
        // The driver type and address are written only when the selector reports a change, leaving
        // stored values untouched otherwise.
        if(driverSelectionView.isDataChanged()) {
            Setting.SCALE_DRIVER_TYPE.setValue(driverSelectionView.getSelectedDriver(true).getAddressLabel());
            Setting.SCALE_DRIVER_ADDRESS.setValue(driverSelectionView.getAddress(true));
        }
        // Each switch is written only when it reports a change since it was last set quietly in
        // loadSettings.
        if(setTareSwitch.getSilentChange()) Setting.SCALE_SET_TARE_ENABLED.setBoolean(setTareSwitch.isCheckedAndResetSilent(true));
        if(resetTareSwitch.getSilentChange()) Setting.SCALE_RESET_TARE_ENABLED.setBoolean(resetTareSwitch.isCheckedAndResetSilent(true));
        if(manualTareSwitch.getSilentChange()) Setting.SCALE_MANUAL_TARE_ENABLED.setBoolean(manualTareSwitch.isCheckedAndResetSilent(true));

        // The whole tare list, including additions, edits, moves and deletions, is stored as one
        // config string.
        BaseAdapter a = tareListView.getAdapter();
        if(a instanceof TareListAdapter) {
            String cfg = ((TareListAdapter)a).serialize();
            Setting.SCALE_FIX_TARE_CONFIG.setValue(cfg);
        }
    }

    private void loadSettings() {
        // The selector is set from the stored label and address before visibility is decided, and
        // updateVisibility at the end reads the same stored type.
        driverSelectionView.setSelectedDriver(Setting.SCALE_DRIVER_TYPE.getValue(), true);
        driverSelectionView.setAddress(Setting.SCALE_DRIVER_ADDRESS.getValue(), true);
        displayModeSpinner.setSelection(Setting.SCALE_DISPLAY_MODE.getIntValue(), false, true);

        // A fresh adapter is parsed from storage on every load, so any unsaved in-memory tare
        // changes are replaced; saveSettings must run first to keep them.
        tareListView.setAdapter(new TareListAdapter(Setting.SCALE_FIX_TARE_CONFIG.getValue()));

        setTareSwitch.setCheckedQuietly(Setting.SCALE_SET_TARE_ENABLED.getBoolean(), true);
        resetTareSwitch.setCheckedQuietly(Setting.SCALE_RESET_TARE_ENABLED.getBoolean(), true);
        manualTareSwitch.setCheckedQuietly(Setting.SCALE_MANUAL_TARE_ENABLED.getBoolean(), true);

        String imageName = "";
        // The picture name comes from the driver type whose address label matches the stored
        // value; if none matches the name stays empty and the image view is hidden.
        for(ScaleDriverType sdt : ScaleDriverType.values()) {
            if(sdt.getAddressLabel().equals(Setting.SCALE_DRIVER_TYPE.getValue())) imageName = sdt.getDriverName();
        }
        if(imageName.length() > 0) {
            scaleImageView.setVisibility(View.VISIBLE);
            scaleImageView.setImageBitmap(ImageHelper.loadImage(scaleImageView.getContext(), imageName, -1, -1));
        }
        else {
            scaleImageView.setVisibility(View.GONE);
        }

        updateVisibility();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views already exist here because onCreateView runs before onActivityCreated.
        Context context = driverSelectionView.getContext();
        driverSelectionView.setDriverList(ScaleDriverType.values());
        driverSelectionView.setDriverLabelText(context.getString(R.string.lbl_driverType));
        driverSelectionView.setAddressLabelText(context.getString(R.string.lbl_driverAddress));

        driverSelectionView.setDriverSelectListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView adapterView, View view, int i, long l) {
                // Save must come before reload: reload rebuilds the tare list and switches from
                // storage, so reversing the order would drop the pending driver choice and any
                // unsaved edits.
                saveAndReload(ScaleSettingsFragment.this);
                reloadSettings(ScaleSettingsFragment.this);
            }

            @Override
            public void onNothingSelected(AdapterView adapterView) {
            }
        });

        functionTestButton.setOnClickListener((view) -> onFunctionTestClick(view));

        // List positions become the stored display mode index in onDisplayModeSelected, so their
        // order must not change.
        List<String> modeLabels = new ArrayList<>();
        modeLabels.add(0, context.getString(R.string.lbl_scaleDisplayModeOnDemand));
        modeLabels.add(1, context.getString(R.string.lbl_scaleDisplayModeAlways));
        TextDrawableAdapter displayModeSpinnerAdapter = new TextDrawableAdapter(context, modeLabels);
        displayModeSpinner.setAdapter(displayModeSpinnerAdapter);
        displayModeSpinner.setOnItemSelectedListener(ScaleSettingsFragment::onDisplayModeSelected);

        addTareButton.setOnClickListener((view)->onAddTareClick(view));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching it to the container, as the fragment framework
        // attaches the returned view itself.
        View v = inflater.inflate(R.layout.fragment_peripherals_scale, container, false);
        driverSelectionView         = (DeviceDriverSelection) v.findViewById(R.id.scaleDriverSelectionView);
        scaleImageView              = (ImageView) v.findViewById(R.id.scaleImageView);
        softwareUpdateButton        = (SoftwareUpdateButton) v.findViewById(R.id.softwareUpdateBtn);
        functionTestButton          = (ButtonWithScaledImage) v.findViewById(R.id.functionTestBtn);
        displayModeSpinner          = (SpinnerWithLabel) v.findViewById(R.id.scaleDisplayModeSpinner);
        preConfiguredTareBox        = (ViewGroup) v.findViewById(R.id.preConfiguredTareBox);
        tareListView                = (ListViewWithoutSlider) v.findViewById(R.id.preConfiguredTareListView);
        addTareButton               = (ButtonWithScaledImage) v.findViewById(R.id.preConfiguredTareAddBtn);
        setTareSwitch               = (SwitchWithLabel) v.findViewById(R.id.setTareSwitch);
        resetTareSwitch             = (SwitchWithLabel) v.findViewById(R.id.resetTareSwitch);
        manualTareSwitch            = (SwitchWithLabel) v.findViewById(R.id.manualTareSwitch);

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen persists the current control states.
        saveSettings();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every return to the screen refreshes all controls and visibility from the stored
        // settings.
        loadSettings();
    }

    // Accessors used by the driver selection listener
    static void saveAndReload(ScaleSettingsFragment f) {
        f.saveSettings();
    }

    static void reloadSettings(ScaleSettingsFragment f) {
        f.loadSettings();
    }
}

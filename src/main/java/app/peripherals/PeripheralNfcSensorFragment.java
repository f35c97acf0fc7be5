/*
 * Lets the user choose an NFC sensor driver and its address, stores both as settings and shows a
 * picture of the chosen sensor type. Views are looked up in onActivityCreated; settings are loaded
 * on resume, saved on pause, and saved then reloaded whenever a driver is picked. Before the
 * stored values can change, saveSettings builds a driver from them through NfcSensorDriverFactory
 * and shuts it down.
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

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.DeviceDriverSelection;
import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.brideto.devicedriverlib.nfcsensor.NfcSensorDriverFactory;
import com.brideto.devicedriverlib.nfcsensor.NfcSensorType;

import app.model.Setting;
import app.util.ImageHelper;

public class PeripheralNfcSensorFragment extends Fragment {
    /**
     * Both fields are set in onActivityCreated rather than onCreateView; loadSettings and
     * saveSettings use them and run only after that point.
     */
    private DeviceDriverSelection nfcDriverSelection;
    private ImageView nfcImageView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_peripherals_nfcsensor, container, false);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        nfcDriverSelection = getView().findViewById(R.id.nfcSensorDriverSelectionView);
        nfcImageView = getView().findViewById(R.id.nfcSensorImageView);
        nfcDriverSelection.setDriverList(NfcSensorType.values());
        nfcDriverSelection.setDriverLabelText(getString(R.string.lbl_driverType));
        nfcDriverSelection.setAddressLabelText(getString(R.string.lbl_driverAddress));
        // A new selection is stored immediately and then reloaded, so the sensor picture switches
        // to the chosen type.
        nfcDriverSelection.setDriverSelectListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View selectedItemView, int selectedIndex, long id) {
                saveSettingsFromListener(PeripheralNfcSensorFragment.this);
                loadSettingsFromListener(PeripheralNfcSensorFragment.this);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    private static void saveSettingsFromListener(PeripheralNfcSensorFragment fragment) {
        fragment.saveSettings();
    }
    private static void loadSettingsFromListener(PeripheralNfcSensorFragment fragment) { fragment.loadSettings(); }


    @Override
    public void onPause() {
        super.onPause();
        saveSettings();
    }

    @Override
    public void onResume() {
        super.onResume();
        prepareDriver();
        loadSettings();
    }

    private void prepareDriver() {
    }

    private void saveSettings() {
        // shut down the driver for the currently stored settings before they may change
        DeviceDriver driver = (DeviceDriver) NfcSensorDriverFactory.createDriver(Setting.NFCSENSOR_DRIVER_TYPE.getValue(), Setting.NFCSENSOR_DRIVER_ADDRESS.getValue());
        // When the factory returns null, the shutdown is skipped.
        if(driver != null) {
            driver.shutdown();
        }
        // The type is stored as the driver's address label, which loadSettings compares against
        // each NfcSensorType to find the picture.
        if (nfcDriverSelection.isDataChanged()) {
            Setting.NFCSENSOR_DRIVER_TYPE.setValue(nfcDriverSelection.getSelectedDriver(true).getAddressLabel());
            Setting.NFCSENSOR_DRIVER_ADDRESS.setValue(nfcDriverSelection.getAddress(true));
        }
    }

    private void loadSettings() {
        nfcDriverSelection.setSelectedDriver(Setting.NFCSENSOR_DRIVER_TYPE.getValue(), true);
        nfcDriverSelection.setAddress(Setting.NFCSENSOR_DRIVER_ADDRESS.getValue(), true);

        String pictPath = "";
        NfcSensorType[] sensorTypes = NfcSensorType.values();
        // The loop has no break, so if several types share the stored label, the last one supplies
        // the picture. With no match, pictPath stays empty and the picture is hidden.
        for (NfcSensorType sensor : sensorTypes) {
            if(sensor.getAddressLabel().equals(Setting.NFCSENSOR_DRIVER_TYPE.getValue())) {
                pictPath = sensor.getDriverName();
            }
        }
        if(pictPath.length() > 0){
            nfcImageView.setVisibility(View.VISIBLE);
            final Bitmap bitmap = ImageHelper.loadImage(getView().getContext(), pictPath, -1, -1);
            nfcImageView.setImageBitmap(bitmap);
        } else {
            nfcImageView.setVisibility(View.GONE);
        }
    }

}

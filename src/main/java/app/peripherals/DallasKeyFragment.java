/*
 * Settings screen for choosing a Dallas key driver type and its address. onActivityCreated binds
 * the views and installs a driver listener that saves and then reloads. onResume loads the stored
 * driver into the selection and shows its hint text and image, and onPause saves the selection
 * when it reports a change.
 */
package app.peripherals;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brideto.cashbox.model.devices.dallaskey.DallaskeyDriverType;
import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.DeviceDriverSelection;

import app.model.Setting;
import app.util.ImageHelper;

public class DallasKeyFragment extends Fragment {
    private DeviceDriverSelection driverSelection;
    private TextView messageText;
    private TextView driverHintText;
    private ImageView dallaskeyImage;

    private void initState() {

    }

    /**
     * The type is stored as the selected driver's address label, the same key loadSettings
     * matches; nothing is written unless the selection reports a change.
     */
    private void saveSettings() {
        if (driverSelection.isDataChanged()) {
            Setting.DALLASKEY_DRIVER_TYPE.setValue(driverSelection.getSelectedDriver(true).getAddressLabel());
            Setting.DALLASKEY_DRIVER_ADDRESS.setValue(driverSelection.getAddress(true));
        }
    }

    private void loadSettings() {
        driverSelection.setSelectedDriver(Setting.DALLASKEY_DRIVER_TYPE.getValue(), true);
        driverSelection.setAddress(Setting.DALLASKEY_DRIVER_ADDRESS.getValue(), true);

        // Resolves the stored type by comparing address labels; an empty or unknown stored value
        // falls back to NONE.
        DallaskeyDriverType dallaskeyDriverTypeSelected = DallaskeyDriverType.NONE;
        for (DallaskeyDriverType dallaskeyDriverType : DallaskeyDriverType.values()) {
            if (dallaskeyDriverType.getAddressLabel().equals(Setting.DALLASKEY_DRIVER_TYPE.getValue())) {
                dallaskeyDriverTypeSelected = dallaskeyDriverType;
                break;
            }
        }

        messageText.setVisibility(View.GONE);

        if (dallaskeyDriverTypeSelected != null) {
            driverHintText.setText(dallaskeyDriverTypeSelected.getHelpText());
        }
        // The hint view is hidden when the selected type has no help text, so an empty hint takes
        // no space.
        if (driverHintText.getText().length() == 0) {
            driverHintText.setVisibility(View.GONE);
        } else {
            driverHintText.setVisibility(View.VISIBLE);
        }

        // The driver name is used as the image name; an empty name hides the image.
        String displayDrawableName = (dallaskeyDriverTypeSelected != null) ? dallaskeyDriverTypeSelected.getDriverName() : "";
        if((displayDrawableName != null) && (displayDrawableName.length() > 0)) {
            dallaskeyImage.setVisibility(View.VISIBLE);
            dallaskeyImage.setImageBitmap(ImageHelper.loadImage(getView().getContext(), displayDrawableName, -1, -1));
        } else {
            dallaskeyImage.setVisibility(View.GONE);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The views are bound here, after onCreateView and before onResume, so the fields are set
        // before the first loadSettings.
        messageText = (TextView) getView().findViewById(R.id.messageTextView);
        driverHintText = (TextView) getView().findViewById(R.id.driverSpecificHintTextView);
        driverSelection = (DeviceDriverSelection) getView().findViewById(R.id.driverSelectionView);
        dallaskeyImage = (ImageView) getView().findViewById(R.id.dallaskeyImageView);


        messageText.setVisibility(View.GONE);

        driverSelection.setDriverList(DallaskeyDriverType.values());
        driverSelection.setDriverLabelText(getString(R.string.lbl_driverType));
        driverSelection.setAddressLabelText(getString(R.string.lbl_driverAddress));
        // Saving before reloading keeps a new selection from being replaced by the stored one and
        // refreshes the hint and image for the new type.
        driverSelection.setDriverSelectListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                saveSettings();
                loadSettings();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View resultView = inflater.inflate(R.layout.fragment_peripherals_dallaskey, container, false);

        return resultView;
    }

    @Override
    public void onPause() {
        super.onPause();
        saveSettings();
    }

    @Override
    public void onResume() {
        super.onResume();
        initState();
        loadSettings();
    }
}

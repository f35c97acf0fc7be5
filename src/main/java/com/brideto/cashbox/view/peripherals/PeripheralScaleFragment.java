/*
 * Shows and edits the scale settings: driver type and address, a fixed tare configuration and a
 * display mode, plus an image of the selected driver. The stored settings are copied into the
 * widgets when the activity is created and again on every resume, and changed widgets are written
 * back on pause, on a driver change and before a function test. Choosing a driver saves and then
 * reloads, so the image and the driver-specific controls follow the new choice at once. The nested
 * activity runs a weighing session on a black screen until it is closed or left with back.
 */
package com.brideto.cashbox.view.peripherals;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brideto.cashbox.model.devices.scale.ScaleDriverType;
import com.brideto.cashbox.model.devices.scale.ScaleManager;
import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.DeviceDriverSelection;
import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.devicedriverlib.view.SoftwareUpdateButton;

import app.util.ImageHelper;

import app.model.AppConfig;
import app.model.Setting;

import app.ui2.UiUtils;

import app.ui2.BaseActivity;

import x3.DisplayModeAdapter;

public class PeripheralScaleFragment extends Fragment {
  private SoftwareUpdateButton updateButton;
  private ButtonWithScaledImage functionTestButton;
  private EditTextWithLabel fixTaraConfig;
  private DeviceDriverSelection driverSelection;
  private ImageView scaleImage;
  private SpinnerWithLabel displayModeSpinner;


  /**
   * Only the NATIVE_SUNMI_S2 driver shows the update button, function test button and fixed tare
   * field. For that driver the update parameters are set and an update check starts on every call,
   * which means every load, resume and driver change.
   */
  private void updateVisibility() {
    if (Setting.SCALE_DRIVER_TYPE.getValue().equals(ScaleDriverType.NATIVE_SUNMI_S2.getAddressLabel())) {
      updateButton.setVisibility(View.VISIBLE);
      updateButton.setUpdateParams(
         Setting.INSTALL_SERVER_BASEURL.getValue(),
         Setting.TRUSTED_SERVER_CERTIFICATES.getValue(), AppConfig.getAddon2Package(), "release", null);
      updateButton.checkForUpdates();

      functionTestButton.setVisibility(View.VISIBLE);
      fixTaraConfig.setVisibility(View.VISIBLE);
      displayModeSpinner.setVisibility(View.GONE);
    }
    else {
      updateButton.setVisibility(View.GONE);
      functionTestButton.setVisibility(View.GONE);
      fixTaraConfig.setVisibility(View.GONE);
      displayModeSpinner.setVisibility(View.GONE);
    }
  }

  /**
   * Writes back only widgets that report a change, so a value the user never touched does not
   * overwrite the stored one. The driver type is stored as its address label, the same form
   * loadSettings compares against.
   */
  private void saveSettings() {
    if (driverSelection.isDataChanged()) {
      Setting.SCALE_DRIVER_TYPE.setValue(driverSelection.getSelectedDriver(true).getAddressLabel());
      Setting.SCALE_DRIVER_ADDRESS.setValue(driverSelection.getAddress(true));
    }
    if(fixTaraConfig.isUserEdited()) {
      Setting.SCALE_FIX_TARE_CONFIG.setValue(fixTaraConfig.getText(true).toString());
    }
  }

  private void loadSettings() {

    driverSelection.setSelectedDriver(Setting.SCALE_DRIVER_TYPE.getValue(), true);
    driverSelection.setAddress(Setting.SCALE_DRIVER_ADDRESS.getValue(), true);

    fixTaraConfig.setText(Setting.SCALE_FIX_TARE_CONFIG.getValue(), true);

    displayModeSpinner.setSelection(((DisplayModeAdapter) displayModeSpinner.getAdapter()).getPositionForId(Setting.SCALE_DISPLAY_MODE.getIntValue()), false, true);

    // Scans all driver types for the one whose address label equals the stored type; if several
    // match, the last one wins. If none matches, imagePath stays empty and the image is hidden.
    String imagePath = "";
    for(ScaleDriverType s: ScaleDriverType.values()) {
      if(s.getAddressLabel().equals(Setting.SCALE_DRIVER_TYPE.getValue())) {
        imagePath = s.getDriverName();
      }
    }

    if(imagePath.length() > 0) {
      scaleImage.setVisibility(View.VISIBLE);
      // Needs getView(), so this method may only run once the view has been inflated.
      final Bitmap scaleDriverBitmap = ImageHelper.loadImage(getView().getContext(), imagePath, -1, -1);
      scaleImage.setImageBitmap(scaleDriverBitmap);
    }
    else {
      scaleImage.setVisibility(View.GONE);
    }

    // Runs last, after the stored driver type has been applied to the widgets.
    updateVisibility();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // The views exist only after onCreateView has inflated the layout; until these lookups run the
    // fields are null, so saveSettings and loadSettings must not be called earlier.
    driverSelection = (DeviceDriverSelection)getView().findViewById(R.id.scaleDriverSelectionView);
    scaleImage = (ImageView)getView().findViewById(R.id.scaleImageView);
    updateButton = (SoftwareUpdateButton)getView().findViewById(R.id.softwareUpdateBtn);
    functionTestButton = (ButtonWithScaledImage) getView().findViewById(R.id.functionTestBtn);
    fixTaraConfig = (EditTextWithLabel)getView().findViewById(R.id.scaleFixTaraConfig);
    displayModeSpinner = (SpinnerWithLabel)getView().findViewById(R.id.scaleDisplayModeSpinner);

    driverSelection.setDriverList(ScaleDriverType.values());
    driverSelection.setDriverLabelText(getString(R.string.lbl_driverType));
    driverSelection.setAddressLabelText(getString(R.string.lbl_driverAddress));
    // Saving first stores the new driver selection, and reloading then refreshes the image and
    // visibility from the stored type.
    driverSelection.setDriverSelectListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        saveSettings();
        loadSettings();
      }
      @Override public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    functionTestButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Stores pending edits before the test screen opens, so they are not lost while this
        // fragment is in the background.
        saveSettings();

        Intent i = new Intent(getView().getContext(), FunctionTestActivity.class);
        startActivity(i);
      }
    });

    // Must be set before loadSettings runs, because loadSettings casts the spinner's adapter to
    // DisplayModeAdapter.
    displayModeSpinner.setAdapter(new DisplayModeAdapter(getView().getContext()));
    displayModeSpinner.setOnItemSelectedListener(new SpinnerWithLabel.SpinnerItemSelectedListener() {
      @Override
      public void onItemSelected(SpinnerWithLabel spinnerWithLabel, View v, int position, long id) {
        // The item id is stored as the display mode; loadSettings turns it back into a spinner
        // position through getPositionForId.
        Setting.SCALE_DISPLAY_MODE.setIntValue((int) id);
      }
    });

    // onResume loads again right after this, so the widgets are filled twice on first start.
    loadSettings();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Persists edits whenever the fragment leaves the foreground.
    saveSettings();
  }

  @Override
  public void onResume() {
    super.onResume();
    loadSettings();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_peripherals_scale, container, false);
  }

  /**
   * Builds its layout in code: a centred close button on a black full-screen background. Both the
   * close button and back stop the weighing session before the activity ends.
   */
  public static class FunctionTestActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      RelativeLayout relativeLayout = new RelativeLayout(this);
      relativeLayout.setGravity(Gravity.CENTER);
      relativeLayout.setBackgroundColor(UiUtils.getColor(getThemeContext(), R.color.my_black));
      relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      Button button = new Button(this);
      button.setText(R.string.lbl_close);
      button.setBackground(UiUtils.getDrawable(getThemeContext(), R.drawable.background_simplebutton_neutral));
      button.setCompoundDrawablesWithIntrinsicBounds(UiUtils.getDrawable(getThemeContext(), R.drawable.close16), null, null, null);
      button.setPadding(UiUtils.dpToPixels(getThemeContext(), 30),
         UiUtils.dpToPixels(getThemeContext(), 10),
         UiUtils.dpToPixels(getThemeContext(), 30),
         UiUtils.dpToPixels(getThemeContext(), 10));
      button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      button.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          // Stops the session before finishing, the same way onBackPressed does.
          ScaleManager.getInstance().stopWeighing(FunctionTestActivity.this, false);
          FunctionTestActivity.this.finish();
        }
      });
      relativeLayout.addView(button);
      setContentView(relativeLayout);

      // Starts weighing only after the content view is set, so the close button is already on
      // screen.
      ScaleManager.getInstance().startWeighing(
         this, "kg", getString(R.string.lbl_functionTest), 1.5, Setting.CURRENCY.getValue(), null);
    }

    @Override
    public void onBackPressed() {
      // Stops weighing before leaving so the session does not outlive the screen.
      ScaleManager.getInstance().stopWeighing(FunctionTestActivity.this, false);
      super.onBackPressed();
    }
  }
}

/*
 * Lets the user pick a device driver from a spinner and then, depending on that driver, enter an
 * address by typing or through a driver-specific address dialog, and open an optional
 * configuration dialog. Every spinner selection, address change or accepted address dialog runs
 * updateVisibility. That method rebuilds both dialogs by reflection from the selected driver's
 * info and then shows only the controls the driver supports. The typed or dialog-chosen address
 * lives in one shared field. isDataChanged combines the spinner's own change tracking, the edit
 * text's user-edit flag and whether an address dialog was accepted.
 */
package com.brideto.cashbox.view.general;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import app.dialogs.DeviceListAdapter;
import app.styleables.StyleableIds;
import app.ui2.ToastHelper;

import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.devicedriverlib.drivers.AddressDriverBase;
import com.brideto.devicedriverlib.drivers.DeviceDriverInfo;
import com.brideto.devicedriverlib.drivers.DriverSetterBase;

import java.lang.reflect.Constructor;

public class DeviceDriverSelection extends LinearLayout {
  private final SpinnerWithLabel  driverSpinner;
  private final EditTextWithLabel addressEditText;
  private final ButtonWithScaledImage addressButton;
  private final ButtonWithScaledImage configButton;
  /**
   * Outside listener told after each spinner selection; it always receives null as the parent
   * view.
   */
  private AdapterView.OnItemSelectedListener driverSelectListener = null;

  /**
   * Both dialogs are rebuilt by createDriverDialogs on every visibility update, and each is null
   * when the selected driver has no such dialog class or building it failed.
   */
  private AddressDriverBase addressDialog = null;
  private DriverSetterBase configDialog = null;
  /**
   * Current address, written by typing, by an accepted address dialog or by setAddress; getAddress
   * returns an empty string instead for drivers that need no address.
   */
  private String address = "";
  /**
   * Set when the user accepts an address dialog, cleared by any call passing setAsOriginal true,
   * and counted by isDataChanged.
   */
  private boolean addressSelected = false;
  /**
   * Keeps the address field in step with every edit in the text field, including the text
   * updateVisibility writes back into it.
   */
  private class EditTextWatcher implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
      // not relevant
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
      // not relevant
    }

    @Override
    public void afterTextChanged(Editable s) {
      address = s.toString();
    }

  }

  public DeviceDriverSelection(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public DeviceDriverSelection(Context context, AttributeSet attrs, int defStyleAttr) {
    this(context, attrs, defStyleAttr, 0);
  }

  public DeviceDriverSelection(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);

    LayoutInflater inflater = LayoutInflater.from(getContext());
    // Inflates the layout into this view, so the four child lookups below require that layout to
    // contain those ids.
    inflater.inflate(R.layout.fragment_devicedriver_selection, this);

    driverSpinner = findViewById(R.id.driverSpinner);
    addressEditText = findViewById(R.id.driverAddressEditText);
    addressButton = findViewById(R.id.addressBtn);
    configButton = findViewById(R.id.configBtn);

    if (attrs != null) {
      // Labels and help texts come from four entries of the styleable array: entries 3 and 1 for
      // the spinner, and 2 and 0 for the address field. The array is recycled once it has been
      // read.
      TypedArray ta = getContext().obtainStyledAttributes(attrs, StyleableIds.attrIdsUpperF);
      driverSpinner.setLabelText(ta.getString(3));
      driverSpinner.setHelpText(ta.getText(1));
      addressEditText.setLabel(ta.getString(2));
      addressEditText.setHelpText(ta.getText(0));
      ta.recycle();
    }

    driverSpinner.setOnItemSelectedListener((parent, view, position, id) -> onDriverSelected(parent, view, position, id));
    addressButton.setOnClickListener(v -> showAddressDialog(v));
    configButton.setOnClickListener(v -> showConfigDialog(v));
    addressEditText.addTextChangedListener(new EditTextWatcher());

    // A first pass hides or shows the controls for whatever the spinner holds before any driver
    // list is set.
    updateVisibility();
  }


  /**
   * Instantiates the selected driver's address and config dialog classes through their constructor
   * that takes a Context. Both fields are cleared first, so a driver without a dialog class, or
   * one whose creation throws, leaves no dialog from the previous driver behind.
   */
  private void createDriverDialogs(DeviceDriverInfo driverInfo) {
    addressDialog = null;
    configDialog = null;

    if (driverInfo != null) {
      Class<?> addressDialogClass = driverInfo.getSettingsClass();
      Class<?> configDialogClass = driverInfo.getConfigClass();

      if (addressDialogClass != null) {
        try {
          Constructor<?> constructor = addressDialogClass.getDeclaredConstructor(Context.class);
          AddressDriverBase dialog = (AddressDriverBase)constructor.newInstance(getContext());
          // Only the address dialog gets a dismiss hook, because its result feeds back into the
          // address; the config dialog is shown with no follow-up.
          dialog.setOnDismissListener(dialogInterface -> onAddressDialogDismissed(dialogInterface));
          addressDialog = dialog;
        }
        catch (Exception e) {
          // Any failure, such as a missing Context constructor or a class of the wrong type, is
          // shown as a toast with the exception class and message. The field stays null, so its
          // button stays hidden.
          ToastHelper.showMessageText(getContext(), e.getClass() + " " + e.getMessage());
        }
      }

      if (configDialogClass != null) {
        try {
          Constructor<?> constructor = configDialogClass.getDeclaredConstructor(Context.class);
          DriverSetterBase dialog = (DriverSetterBase)constructor.newInstance(getContext());
          configDialog = dialog;
        }
        catch (Exception e) {
          ToastHelper.showMessageText(getContext(), e.getClass() + " " + e.getMessage());
        }
      }

    }
  }


  public void setDriverList(DeviceDriverInfo[] driverInfoList) {
    DeviceListAdapter adapter = new DeviceListAdapter(getContext(), driverInfoList);
    driverSpinner.setAdapter(adapter);
  }

  /**
   * Looks up the spinner position of the driver class name through the adapter, so setDriverList
   * must have run first. setAsOriginal also clears the accepted-address flag and is passed on to
   * the spinner.
   */
  public void setSelectedDriver(String driverClassName, boolean setAsOriginal) {
    if (setAsOriginal) addressSelected = false;

    DeviceListAdapter adapter = (DeviceListAdapter)driverSpinner.getAdapter();
    int position = adapter.indexOfDevice(driverClassName);
    driverSpinner.setSelection(position, false, setAsOriginal);
    updateVisibility();
  }

  public DeviceDriverInfo getSelectedDriver(boolean setAsOriginal) {
    return (DeviceDriverInfo)driverSpinner.getSelection(setAsOriginal);
  }

  /**
   * Seeds the dialog with the current address before showing it; nothing happens when the selected
   * driver has no address dialog.
   */
  private void showAddressDialog(View button) {
    if (addressDialog != null) {
      addressDialog.setSelectedAddress(getAddress(false));
      addressDialog.show();
    }
  }

  /**
   * Only an OK result is taken over: the dialog's address replaces the stored one, the change is
   * flagged for isDataChanged, and the refresh rewrites the button text. Any other result leaves
   * everything as it was.
   */
  private void onAddressDialogDismissed(DialogInterface dialog) {
    if (dialog instanceof AddressDriverBase) {
      AddressDriverBase addressSelectionDialogBase = (AddressDriverBase)dialog;

      if(addressSelectionDialogBase.getResult() == AddressDriverBase.ResultCode.OK) {
        address = addressSelectionDialogBase.getAddress();
        addressSelected = true;
        updateVisibility();
      }
    }
  }

  /**
   * Hands the config dialog the selected driver and the current address before showing it.
   */
  private void showConfigDialog(View button) {
    if (configDialog != null) {
      configDialog.setDriver(getSelectedDriver(false), getAddress(false));
      configDialog.show();
    }
  }

  private void onDriverSelected(SpinnerWithLabel spinner, View view, int position, long id) {
    updateVisibility();
    if (driverSelectListener != null) driverSelectListener.onItemSelected(null, view, position, id);
  }

  /**
   * Rebuilds both dialogs for the selected item, hides all three controls, then reveals them per
   * driver. With an address dialog, the address becomes a button labelled with the settings text
   * plus the dialog's human-readable form of the address; otherwise the plain text field shows the
   * raw address. The config button appears only when a config dialog was built, and with no
   * selection all three stay hidden.
   */
  private void updateVisibility() {
    DeviceDriverInfo driverInfo = (DeviceDriverInfo)driverSpinner.getSelectedItem();
    createDriverDialogs(driverInfo);

    addressEditText.setVisibility(GONE);
    addressButton.setVisibility(GONE);
    configButton.setVisibility(GONE);

    if (driverInfo != null) {
      if (driverInfo.requiresAddress()) {
        if (addressDialog != null) {
          addressButton.setVisibility(VISIBLE);
          String buttonText = getContext().getString(R.string.lbl_settings) + "\n" + addressDialog.convertToHumanReadable(getAddress(false));
          addressButton.setText(buttonText);
        }
        else {
          addressEditText.setVisibility(VISIBLE);
          addressEditText.setText(address);
        }
      }

      if (configDialog != null) {
        configButton.setVisibility(VISIBLE);
      }
    }
  }

  /**
   * Stores the address and refreshes, which also copies it into the text field when that field is
   * the visible address control.
   */
  public void setAddress(String address, boolean setAsOriginal) {
    if (setAsOriginal) addressSelected = false;
    this.address = address;
    updateVisibility();
  }

  public String getAddress(boolean setAsOriginal) {
    // Passing true clears the accepted-address flag, so a caller can read the saved value and mark
    // it as the new baseline in one step.
    if (setAsOriginal) addressSelected = false;
    if (!getSelectedDriver(false).requiresAddress()) return "";
    return address;
  }

  public void setAddressLabelText(String newText) {
    addressEditText.setLabel(newText);
  }

  public void setDriverLabelText(String newText) {
    driverSpinner.setLabelText(newText);
  }

  public boolean isDataChanged() {
    // True if any of the three sources reports a change since the last baseline.
    return driverSpinner.isSelectionChanged() ||
           addressEditText.isUserEdited() ||
           addressSelected;
  }

  public void setDriverSelectListener(AdapterView.OnItemSelectedListener driverSelectListener) {
    this.driverSelectListener = driverSelectListener;
  }

}

/*
 * Dialog that edits the anybill digital-receipt settings and turns them to and from a JSON address
 * string. setSelectedAddress parses a stored string into three credential fields and keeps the
 * parsed object. onCreate fills three text inputs from those fields, and each input's watcher
 * copies every edit back. getAddress writes the fields into the kept object, or into a new one,
 * and serializes it. The OK and Cancel buttons only set resultCode and dismiss; they leave the
 * fields as they are. convertToHumanReadable works on its own string and shows only the user name.
 */
package com.brideto.cashbox.model.devices.digitalreceipt;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.devicedriverlib.drivers.AddressDriverBase;

import app.core.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

public class DigitalReceiptDriverAnybillAddressFinderDialog extends AddressDriverBase {
  private String userName;
  private String userPassword;
  private String storeId;
  private EditTextWithLabel userNameEditText;
  private EditTextWithLabel userPasswordEditText;
  private EditTextWithLabel storeIdEditText;
  /**
   * Last successfully parsed address object. getAddress writes into it, so keys other than the
   * four it sets survive an edit; when it is null a fresh object is used.
   */
  private JSONObject config;

  public DigitalReceiptDriverAnybillAddressFinderDialog(Context context) {
    super(context);
    userName = "";
    userPassword = "";
    storeId = "";
    config = null;
  }

  @Override
  public void setSelectedAddress(String selectedAddress) {
    // Reset first so that a parse failure or a foreign type leaves empty fields rather than values
    // from an earlier address.
    userName = "";
    userPassword = "";
    storeId = "";

    config = null;

    try {
      JSONObject deviceAddressObject = new JSONObject(selectedAddress);
      // Kept even when the type doesn't match. getAddress then overwrites its type with the
      // anybill key and keeps any other keys.
      config = deviceAddressObject;
      if (deviceAddressObject.optString("type", "").equals(DigitalReceiptType.ANYBILL.getAddressLabel())) {
        userName = deviceAddressObject.optString("anybill:userName", "");
        userPassword = deviceAddressObject.optString("anybill:userPassword", "");
        storeId = deviceAddressObject.optString("anybill:storeId", "");

        // The inputs exist only after onCreate; before that the values wait in the fields and
        // onCreate copies them in.
        if (userNameEditText != null && userPasswordEditText != null && storeIdEditText != null) {
          userNameEditText.setText(userName);
          userPasswordEditText.setText(userPassword);
          storeIdEditText.setText(storeId);
        }
      }
    } catch (JSONException e) {
      AppLog.errorThrowable("DigitalReceiptAddressFinderDialogAnybill.setSelectedAddress: can't read deviceAddress.", e);
    }
  }

  @Override
  public String getAddress() {
    try {
      // Mutates config in place. For example, config {"type":"x","foo":1} yields a string with
      // type "digitalReceiptAnybill", foo still 1 and the three anybill keys.
      JSONObject deviceAddressObject = config != null ? config : new JSONObject();
      deviceAddressObject.put("type", DigitalReceiptType.ANYBILL.getAddressLabel());
      deviceAddressObject.put("anybill:userName", userName);
      deviceAddressObject.put("anybill:userPassword", userPassword);
      deviceAddressObject.put("anybill:storeId", storeId);
      return deviceAddressObject.toString();
    } catch (JSONException e) {
      AppLog.errorThrowable("DigitalReceiptAddressFinderDialogAnybill.getAddress: can't create JSON object.", e);
      // An empty string signals that serialization failed.
      return "";
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.fragment_addressfinder_digitalreceiptsanybill);

    TextView digitalReceiptsAnybillHelpInfo = findViewById(R.id.infoTextView);
    // The help text is HTML; LinkMovementMethod makes its links clickable.
    digitalReceiptsAnybillHelpInfo.setText(Html.fromHtml(getContext().getString(R.string.lbl_digitalReceiptsProviderAnybillConfigHelp)));
    digitalReceiptsAnybillHelpInfo.setMovementMethod(LinkMovementMethod.getInstance());

    userNameEditText = findViewById(R.id.userNameEditText);
    // Set from the field filled by setSelectedAddress before the watcher is attached.
    userNameEditText.setText(userName);
    userNameEditText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {}

      @Override
      public void afterTextChanged(Editable s) {
        // Each edit is copied into the field, so getAddress reflects typed input without reading
        // the views.
        userName = s.toString();
      }
    });

    userPasswordEditText = findViewById(R.id.userPasswordEditText);
    userPasswordEditText.setText(userPassword);
    userPasswordEditText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {}

      @Override
      public void afterTextChanged(Editable s) {
        userPassword = s.toString();
      }
    });

    storeIdEditText = findViewById(R.id.storeIdEditText);
    storeIdEditText.setText(storeId);
    storeIdEditText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {}

      @Override
      public void afterTextChanged(Editable s) {
        storeId = s.toString();
      }
    });

    ButtonWithScaledImage okButton = findViewById(R.id.okBtn);
    ButtonWithScaledImage cancelButton = findViewById(R.id.cancelButton);
    okButton.setOnClickListener(v ->  {
        // resultCode is inherited; only these two handlers set it here.
        resultCode = ResultCode.OK;
        this.dismiss();
    });
    cancelButton.setOnClickListener(v ->  {
        resultCode = ResultCode.CANCELLED;
        this.dismiss();
    });
  }

  @Override
  public String convertToHumanReadable(String serializedAddress) {
    // An empty input skips parsing and yields "-".
    if (!serializedAddress.isEmpty()) {
      try {
        JSONObject deviceAddressObject = new JSONObject(serializedAddress);
        if (deviceAddressObject.optString("type", "").equals(DigitalReceiptType.ANYBILL.getAddressLabel())) {
          // For example, {"type":"digitalReceiptAnybill","anybill:userName":"shop1"} gives
          // "shop1". A missing name, another type or invalid JSON gives "-".
          return deviceAddressObject.optString("anybill:userName", "-");
        }
      }
      catch (JSONException e)
      {
        AppLog.errorThrowable("DigitalReceiptAddressFinderDialogAnybill.convertToHumanReadable: can't read deviceAddress.", e);
      }
    }
    return "-";
  }
}

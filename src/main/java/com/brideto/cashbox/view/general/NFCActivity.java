/*
 * Waits for one NFC tag and returns its id to the calling activity in the "tagID" extra with
 * RESULT_OK. It finishes with RESULT_CANCELED if the driver is missing, the reader is disabled or
 * switches off, or the close button is pressed. Each onResume creates a fresh driver from the
 * settings and starts listening, and onPause stops listening.
 */
package com.brideto.cashbox.view.general;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.nfcsensor.NfcSensorDriver;
import com.brideto.devicedriverlib.nfcsensor.NfcSensorDriverFactory;

import app.dialogs.BaseThemedActivity;
import app.model.Setting;
import app.ui2.ToastHelper;
import app.util.Message;

public class NFCActivity extends BaseThemedActivity {
  private NfcSensorDriver nfcSensor = null;
  private NfcSensorDriver.NfcTagListener sensorCallback = new NfcSensorDriver.NfcTagListener() {
    @Override
    public void onTagDetected(String tagId, Message msg) {
      // Problem messages are shown as a toast. Unless the message is an error, the tag is accepted
      // and the activity finishes. After an error it stays open for another tag.
      if (msg.isProblem()) {
        ToastHelper.showStatus(NFCActivity.this.asBaseActivity(), msg);
      }

      if (!msg.isError()) {
        Intent data = new Intent();
        data.putExtra("tagID", tagId);
        setResult(RESULT_OK, data);
        finish();
      }
    }

    @Override
    public void onReaderStatusChanged(boolean readerEnabled) {
      // A reader that switches off while waiting cancels the request.
      if (!readerEnabled) {
        setResult(RESULT_CANCELED);
        finish();
      }
    }
  };

  public void onCloseBtnClick(View view) {
    setResult(RESULT_CANCELED);
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_nfc);
  }

  @Override
  protected void onPause() {
    if (nfcSensor != null) {
      nfcSensor.stopListening(this, sensorCallback);
    }

    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();

    // The driver type and address are read from the settings on every resume, so changed settings
    // take effect.
    nfcSensor = NfcSensorDriverFactory.createDriver(Setting.NFCSENSOR_DRIVER_TYPE.getValue(),
        Setting.NFCSENSOR_DRIVER_ADDRESS.getValue());
    // A missing driver and a disabled reader both show the same message and cancel.
    if (nfcSensor != null) {
      if (nfcSensor.isEnabled()) {
        nfcSensor.startListening(this, sensorCallback);
      }
      else {
        ToastHelper.showMessage(this, R.string.txt_nfcDisabled);
        setResult(RESULT_CANCELED);
        finish();
      }
    }
    else {
      ToastHelper.showMessage(this, R.string.txt_nfcDisabled);
      setResult(RESULT_CANCELED);
      finish();
    }
  }

}

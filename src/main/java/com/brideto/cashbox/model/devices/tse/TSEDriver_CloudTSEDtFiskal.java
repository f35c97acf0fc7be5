/*
 * Implements the TSE driver interface by handing transaction starts to an external add-on activity
 * and reading the signed result from the Intent it returns. transactionStart launches that
 * activity from the context saved by startup and registers a listener that stores the returned
 * Intent in a shared volatile field. It then polls that field for up to ten seconds before mapping
 * its extras into a transaction result. PIN and PUK changes, factory reset, firmware update, purge
 * and info answer with a not-supported error message.
 */
package com.brideto.cashbox.model.devices.tse;

import android.content.Context;
import android.content.Intent;

import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.brideto.devicedriverlib.tse.TSEDriverInterface;

import app.core.AppLog;

import app.util.Message;

import app.ui2.ActivityResultListener;
import app.ui2.BaseActivity;

import app.devices.printing.ContextManager;

import app.util.Utility;

import org.joda.time.DateTime;

/**
 * ClientTSE driver to use cloud TSE via DT Fiskal plugin.
 */
public class TSEDriver_CloudTSEDtFiskal extends DeviceDriver implements TSEDriverInterface
{
  private static String ADDON_APP_ID      = "com.brideto.cashbox.addon4";
  private static final String  ACTIVITY_CLASSNAME = "com.brideto.cashbox.addon4.cloudtse.DFCloudTSEActivity";
  /**
   * Request code passed to startActivityForResult; the listener never compares it, so any result
   * delivered to the listener is taken as the answer.
   */
  private static final int     REQUEST_CODE = 99239403;

  /**
   * Extra keys shared with the add-on activity; both sides must use these exact names for the
   * action request and the result fields.
   */
  public static final String EXTRA_STRING_ACTION                          = "action";
  public static final String EXTRA_STRING_FCC_ID                          = "fccID";
  public static final String EXTRA_STRING_FCC_PUK                         = "fccPUK";
  public static final String EXTRA_STRING_FCC_SECRET                      = "fccSecret";
  public static final String EXTRA_STRING_TSE_PROCESS_DATA                = "tseProcessData";
  public static final String EXTRA_STRING_TSE_PROCESS_TYPE                = "tseProcessType";
  public static final String EXTRA_STRING_TSE_EXTERNAL_TRANSACTION_ID     = "tseExternalTransactionID";
  public static final String EXTRA_STRING_MESSAGE_TYPE                    = "messageType";
  public static final String EXTRA_STRING_MESSAGE_TEXT                    = "messageText";
  public static final String EXTRA_STRING_SIGNATURE_BASE64                = "signatureBase64";
  public static final String EXTRA_STRING_SIGNATURE_ALGORITHM             = "signatureAlgorithm";
  public static final String EXTRA_STRING_TSE_SERIALNR_BASE64             = "tseSerialNrBase64";

  public static final String EXTRA_LONG_SIGNATURE_COUNTER                 = "signatureCounter";
  public static final String EXTRA_LONG_TRANSACTION_NR                    = "transactionNr";
  public static final String EXTRA_LONG_TIMESTAMP_MILLIS                  = "timestampMillis";

  /**
   * Volatile because the listener writes it from the activity result callback while
   * transactionStart polls it; null means no answer has arrived yet.
   */
  protected volatile Intent lastIntentData = null;
  /**
   * Set by startup and later cast to BaseActivity, so startup must run before transactionStart and
   * the context from ContextManager must then be a BaseActivity.
   */
  private Context context = null;


  @Override
  public Message changePIN(String oldPin, String newPin, String puk)
  {
    return Message.newError().setText(ContextManager.getString(R.string.txt_actionNotSupported));
  }

  @Override
  public Message changePUK(String oldPuk, String newPuk)
  {
    return Message.newError().setText(ContextManager.getString(R.string.txt_actionNotSupported));
  }

  public boolean isPresent()
  {
    return true;
  }

  @Override
  public boolean isLocalAccess()
  {
    return false;
  }

  @Override
  public TSEDriverInterface.TseTransactionResult transactionFinish(String processData, String processType, long clientSignatureCounter, String transactionNumber, String certificateSerial)
  {
    return null;
  }

  @Override
  public Message startup(String tsePIN, String tsePUK, String tseID, boolean recoveryRun)
  {
    context = ContextManager.getContext();
    return Message.empty();
  }

  @Override
  public void shutdown()
  {
    // Nothing to do here
  }

  @Override
  public Message factoryReset()
  {
    return Message.newError().setText(ContextManager.getString(R.string.txt_actionNotSupported));
  }

  @Override
  public TseInfo getInfo()
  {
    final TseInfo tseInfo = new TseInfo();
    tseInfo.status = Message.newError().setText(ContextManager.getString(R.string.txt_actionNotSupported));
    return tseInfo;
  }

  @Override
  public String getCertificateBase64()
  {
    return null;
  }



  @Override
  public TseTransactionResult transactionStart(String clientId)
  {
    // Clearing the field first stops a result left over from an earlier call from being taken as
    // this call's answer.
    lastIntentData = null;

    final Intent intent = new Intent();
    // Targets the add-on's activity explicitly by package and class name, with transactionStart as
    // the requested action.
    intent.setClassName(ADDON_APP_ID, ACTIVITY_CLASSNAME);
    intent.putExtra(EXTRA_STRING_ACTION, "transactionStart");

    AppLog.debugTagged("Speedy", "TSEDriver_CloudTSEDtFiskal.transactionStart: call activity " + ACTIVITY_CLASSNAME + " and wait for result...");
    ((BaseActivity)context).setResultListener(resultCallback);
    ((BaseActivity)context).startActivityForResult(intent, REQUEST_CODE);

    // wait for 10sec
    for(int i=0; i<100 && lastIntentData == null; i++)
    {
      // The loop runs at most 100 times with 100 ms sleeps, about ten seconds, and ends early once
      // the listener stores a result; the calling thread is blocked meanwhile.
      AppLog.debugTagged("Speedy", "TSEDriver_CloudTSEDtFiskal.transactionStart: wait for result....");
      Utility.sleepQuietly(100);
    }

    final TseTransactionResult tseTransactionResult = new TseTransactionResult();
    // A received Intent is mapped field by field; missing long extras default to 0, so an absent
    // timestamp becomes the epoch.
    if(lastIntentData != null)
    {
      tseTransactionResult.status = Message.newSuccess().setTypeByName(lastIntentData.getStringExtra(EXTRA_STRING_MESSAGE_TYPE)).setText(lastIntentData.getStringExtra(EXTRA_STRING_MESSAGE_TEXT));
      tseTransactionResult.processData = lastIntentData.getStringExtra(EXTRA_STRING_TSE_SERIALNR_BASE64);
      tseTransactionResult.timestamp = new DateTime(lastIntentData.getLongExtra(EXTRA_LONG_TIMESTAMP_MILLIS, 0));
      tseTransactionResult.transactionNumber = lastIntentData.getLongExtra(EXTRA_LONG_TRANSACTION_NR, 0);
      tseTransactionResult.signatureCounterValue = lastIntentData.getLongExtra(EXTRA_LONG_SIGNATURE_COUNTER, 0);
      tseTransactionResult.signature = lastIntentData.getStringExtra(EXTRA_STRING_SIGNATURE_BASE64);
      tseTransactionResult.hashAlgorithm = lastIntentData.getStringExtra(EXTRA_STRING_SIGNATURE_ALGORITHM);
    }
    else
    {
      // A timeout without any result reports the TSE as not reachable.
      tseTransactionResult.status = Message.newError().setText(ContextManager.getString(R.string.lbl_notReachable));
    }
    return tseTransactionResult;
  }


  @Override
  public Message updateFirmware(byte[] input)
  {
    return Message.newError().setText(ContextManager.getString(R.string.txt_actionNotSupported));
  }

  @Override
  public Message purge(String clientId)
  {
    return Message.newError().setText(ContextManager.getString(R.string.txt_actionNotSupported));
  }

  public TSEDriver_CloudTSEDtFiskal(String description)
  {
    super(description);

    // initialize device error status
    deviceStatus = Message.newError().setText(R.string.txt_tseSdcardRemountError);
  }

  @Override
  protected void connect(boolean forSingleCommand)
  {

  }

  @Override
  public void disconnect()
  {

  }


  // ************************** listener

  private ActivityResultListener resultCallback = new ActivityResultListener()
  {
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
      // Stores whatever Intent arrives, ignoring request and result code; a null Intent leaves the
      // polling loop waiting until it times out.
      lastIntentData = data;
    }
  };
}

/*
 * Manages the device's account on the service server: creating and deleting it, logging in by
 * registering the device, logging off by unregistering it, and sending a password-recovery email.
 * Account requests build a query URL from SERVICE_SERVER_BASEURL carrying the account name and
 * password hash and are sent asynchronously. Their response paths update the stored
 * SERVICE_ACCOUNT_NAME and SERVICE_ACCOUNT_PASSWD settings, persist with DbManager.postProcessData
 * and report a Message to the caller's Consumer. Login runs registerDevice,
 * handleRegisterResponse, then applyLogin; logoff runs unregisterDevice, handleLogoffResponse,
 * then applyLogoffResult. The static rangeConflictPending flag carries a failed number-range
 * renewal into the next registration.
 */
package app.payment;

import android.content.Context;

import com.brideto.cashbox.model.network.ServiceSyncHelper;
import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.db.DbManager;
import app.db.DbOpenHelper;
import app.devices.printing.ContextManager;
import app.devices.printing.PasswordUtil;
import app.devices.printing.ServerTimeSync;
import app.model.AppConfig;
import app.model.LicenseManager;
import app.model.NumberRangeManager;
import app.model.ProtocolEntry;
import app.model.RecordType;
import app.model.Setting;
import app.network.NetworkEmail;
import app.network.NetworkManager;
import app.network.NetworkRequest;
import app.util.Message;

import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ServiceAccountManagement {
  /**
   * A valid password needs at least one of these characters. The same string replaces "$1" in the
   * password hint shown on rejection.
   */
  private final static String SPECIALS = "!§$%&=+*#-_.:,;";

  /**
   * Listener for the delete request. It hands exactly one Message to its Consumer per response.
   */
  private static class DeleteAccountCallback implements NetworkRequest.ResponseListener {
    private final Context context;
    private final Consumer<Message> notifyAccountDeleted;

    public DeleteAccountCallback(Context context, Consumer<Message> notifyAccountDeleted) {
      this.context = context;
      this.notifyAccountDeleted = notifyAccountDeleted;
    }

    @Override
    public void onResponse(int responseStatusCode, String responseStatusText, String responseText) {
      // The protocol entry reads the account name before it is cleared below, so these steps must
      // keep this order. Any other status only persists and reports the localized error label
      // followed by the code and text, e.g. "403 Forbidden".
      if(responseStatusCode == 200) {
        ProtocolEntry.insert3(RecordType.BASICSETTING, -1, "", ContextManager.getString(context, R.string.lbl_servicesAccountDeleteSuccess)+ " (" + ContextManager.getString(context, R.string.lbl_servicesAccountTitle)+" '" + Setting.SERVICE_ACCOUNT_NAME.getValue() + "')");
        Setting.SERVICE_ACCOUNT_NAME.setValue("");
        Setting.SERVICE_ACCOUNT_PASSWD.setValue("");
        DbManager.postProcessData();
        notifyAccountDeleted.accept(Message.newSuccess().setText(context, R.string.lbl_servicesAccountDeleteSuccess));
      }
      else {
        DbManager.postProcessData();
        String errorMessage = context.getString(R.string.lbl_error) + " " + responseStatusCode + " " + responseStatusText;
        notifyAccountDeleted.accept(Message.newError().setText(errorMessage));
      }
    }
  }

  /**
   * Validates the input locally, then asks the server to create the account. Each failed check
   * reports a single error to notifyAccountCreated and stops before any request. The email is
   * trimmed and lowercased and the password trimmed; these normalized values are the ones
   * validated and hashed.
   */
  public static void createAccount(final Context context, final String accountName, final String plainPassword, String passwordRepeat, Consumer<Message> notifyAccountCreated) {
    final String accountEmail = accountName.trim().toLowerCase();
    final String accountPassword = plainPassword.trim();
    final String myPasswordRepeat = passwordRepeat.trim();

    Message validationMessage = NetworkEmail.validateEmail(context, accountEmail);
    if(validationMessage.isError()) {
      notifyAccountCreated.accept(validationMessage);
      return;
    }

    // Rejects a password that differs from its repeat or is blank after trimming.
    if(!accountPassword.equals(myPasswordRepeat) || accountPassword.isBlank()) {
      notifyAccountCreated.accept(Message.newError().setText(context, R.string.txt_servicesAccountPasswdRepeatError));
      return;
    }
    Message passwordValidationMessage = validatePassword(context, accountPassword);
    if(passwordValidationMessage.isError()) {
      notifyAccountCreated.accept(passwordValidationMessage);
      return;
    }

    // The hash takes the normalized email as input. loginWithPassword applies the same trim and
    // lowercase before hashing, so both compute it the same way.
    final String hashedAccountPassword = PasswordUtil.hashPassword(accountEmail, accountPassword);
    createAccountOnServer(accountEmail, hashedAccountPassword, new NetworkRequest.ResponseListener() {
      @Override
      public void onResponse(int responseStatusCode, String responseStatusText, String responseText) {
        // Status 200 stores the credentials. 406 means the account already exists. Any other
        // status appends the server's status text to the failure message.
        if(responseStatusCode == 200) {
          saveCredentials();
          notifyAccountCreated.accept(Message.newSuccess().setText(context, R.string.txt_servicesAccountCreateSuccess));
        }
        else {
          switch (responseStatusCode) {
            case 406:
              notifyAccountCreated.accept(Message.newError().setText(context, R.string.txt_servicesAccountCreateExists));
              break;

            default:
              notifyAccountCreated.accept(Message.newError().setText(context, R.string.txt_servicesAccountCreateFailure).appendText(" " + responseStatusText));
              break;
          }
        }
      }

      // Stores the normalized email and the hash, persists them, resets the sync state through
      // ServiceSyncHelper and logs the creation with the email.
      private void saveCredentials() {
        Setting.SERVICE_ACCOUNT_NAME.setValue(accountEmail);
        Setting.SERVICE_ACCOUNT_PASSWD.setValue(hashedAccountPassword);
        DbManager.postProcessData();

        ServiceSyncHelper.setSyncActive(false);
        ServiceSyncHelper.enableSync(false);
        ProtocolEntry.insert3(RecordType.BASICSETTING, -1, "", ContextManager.getString(context, R.string.txt_servicesAccountCreateSuccess) + " (" + ContextManager.getString(context, R.string.lbl_servicesAccountTitle) + " '" + accountEmail + "')");
      }
    });
  }

  private static Message validatePassword(Context context, String validatePassword) {
    // The pattern requires at least eight characters with no whitespace, and at least one each of
    // a digit, a lowercase letter, an uppercase letter and a SPECIALS character. '?' is refused
    // separately. For example "Abcdef1!" passes, "abcdef1!" fails for lack of an uppercase letter,
    // and "Abcdef1?" fails because it has no SPECIALS character and contains '?'.
    if(!validatePassword.matches("^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=.*[" + Pattern.quote(SPECIALS) + "])(?=\\S+$).{8,}$")
       || validatePassword.contains("?")) {
      String messageText = context.getString(R.string.txt_servicesAccountPasswdSecurityHint).replace("$1", SPECIALS);
      return Message.newError().setText(messageText);
    }
    return Message.newSuccess();
  }


  private static void createAccountOnServer(String accountEmail, String hashedAccountPassword, NetworkRequest.ResponseListener httpRequestListener) {
    // suppress empty requests
    if(accountEmail.isEmpty() || hashedAccountPassword.isEmpty()) {
      // Returning here means the listener is never called, so the caller gets no message for this
      // attempt.
      return;
    }

    Setting settingServiceServer = Setting.SERVICE_SERVER_BASEURL;
    // The email and hash are URL-encoded; the app UUID is appended as stored.
    String requestUrl = settingServiceServer.getValue() + "/srvAccountReadWrite.php"
                        + "?accountName=" + NetworkManager.urlEncode(accountEmail)
                        + "&accountPasswd=" + NetworkManager.urlEncode(hashedAccountPassword)
                        + "&appUUID=" + Setting.APP_UUID.getValue()
                        + "&action=create";
    // Registers the configured base URL with NetworkManager's trusted hosts before sending, as
    // each request in this class does.
    NetworkManager.getInstance().addTrustedHosts(settingServiceServer.getValue(), null);

    NetworkRequest networkRequest = new NetworkRequest();
    networkRequest.setReadTimeoutSeconds(Setting.SERVICE_SERVER_TIMEOUTSECS.getIntValue());

    // write additional body
    JSONObject requestBody = new JSONObject();
    // The body carries an "address" object whose fields are all empty strings. If building it
    // throws JSONException, the error is logged and the request still goes out with whatever
    // requestBody holds.
    try {
      JSONObject jsonAddress = new JSONObject();
      jsonAddress.put("name", "");
      jsonAddress.put("street", "");
      jsonAddress.put("postalCode", "");
      jsonAddress.put("city", "");
      jsonAddress.put("country", "");
      jsonAddress.put("phone", "");
      jsonAddress.put("email", "");

      requestBody.put("address", jsonAddress);
    }
    catch (JSONException ex) {
      AppLog.errorThrowable("Procedure_ServiceAccountManagement.createAccountOnServer: JSON error when writing JSON request.", ex);
    }

    networkRequest.setListener(httpRequestListener);
    // Sent asynchronously; the listener passed in from createAccount handles the response.
    networkRequest.requestAsync(requestUrl, null, requestBody.toString());
  }



  /**
   * Does nothing, and does not call notifyAccountDeleted, unless both a stored account name and a
   * stored password hash exist. Sync is disabled and the attempt is logged before the request,
   * whatever the server answers.
   */
  public static void deleteAccount(Context context, Consumer<Message> notifyAccountDeleted) {
    Setting settingAccountName = Setting.SERVICE_ACCOUNT_NAME;
    if(settingAccountName.getValue().isEmpty()) {
      return;
    }
    Setting settingAccountPasswd = Setting.SERVICE_ACCOUNT_PASSWD;
    if(settingAccountPasswd.getValue().isEmpty()) {
      return;
    }

    ProtocolEntry.insert3(RecordType.BASICSETTING, -1, "", ContextManager.getString(R.string.lbl_servicesAccountDelete)+ " (" + ContextManager.getString(R.string.lbl_servicesAccountTitle) + " '" + settingAccountName.getValue() + "') ...");
    ServiceSyncHelper.disableSync();

    Setting settingServiceServer = Setting.SERVICE_SERVER_BASEURL;
    // Uses the stored name and hash rather than user input. DeleteAccountCallback clears them only
    // after a 200 response.
    String requestUrl = settingServiceServer.getValue() + "/srvAccountReadWrite.php"
                        + "?accountName=" + NetworkManager.urlEncode(settingAccountName.getValue())
                        + "&accountPasswd=" + NetworkManager.urlEncode(settingAccountPasswd.getValue())
                        + "&appUUID=" + Setting.APP_UUID.getValue()
                        + "&action=delete";
    NetworkManager.getInstance().addTrustedHosts(settingServiceServer.getValue(), null);

    NetworkRequest networkRequest = new NetworkRequest();
    networkRequest.setReadTimeoutSeconds(Setting.SERVICE_SERVER_TIMEOUTSECS.getIntValue());
    networkRequest.setListener(new DeleteAccountCallback(context, notifyAccountDeleted));
    networkRequest.setReadTimeoutSeconds(30);
    networkRequest.requestAsync(requestUrl, null, null);
  }

  // set when the server rejected the number range and generating a new one failed
  private static boolean rangeConflictPending;

  /**
   * Normalizes the email the same way as createAccount before hashing. It then registers the
   * device with these values and leaves storing the credentials to applyLogin, which does so only
   * on success.
   */
  public static void loginWithPassword(Context context, String accountName, String plainPassword, Consumer<Message> notifyAccountChanged) {
    String accountEmail = accountName.trim().toLowerCase();
    String hashedPassword = PasswordUtil.hashPassword(accountEmail, plainPassword.trim());
    registerDevice(context, accountEmail, hashedPassword, result -> applyLogin(accountEmail, hashedPassword, accountName, context, notifyAccountChanged, result));
  }

  /**
   * On success, stores the normalized email and hash, while the protocol entry quotes accountName
   * as typed and the user message puts the email in place of "$1". On failure, any stored
   * credentials are cleared and the failure text is followed by the result's own text.
   */
  static void applyLogin(String accountEmail, String hashedPassword, String accountName, Context context, Consumer<Message> notifyAccountChanged, Message result) {
    if (result.isSuccess()) {
      Setting.SERVICE_ACCOUNT_NAME.setValue(accountEmail);
      Setting.SERVICE_ACCOUNT_PASSWD.setValue(hashedPassword);
      ProtocolEntry.insert3(RecordType.BASICSETTING, -1, "", ContextManager.getString(R.string.lbl_login_success).replace("$1", ContextManager.getString(R.string.lbl_cashbox)) + " (" + ContextManager.getString(R.string.lbl_servicesAccountTitle) + " '" + accountName + "')");
      ServiceSyncHelper.setSyncActive(false);
      DbManager.postProcessData();
      String message = context.getString(R.string.lbl_login_success).replace("$1", accountEmail);
      notifyAccountChanged.accept(Message.newSuccess().setText(message));
    }
    else {
      Setting.SERVICE_ACCOUNT_NAME.setValue("");
      Setting.SERVICE_ACCOUNT_PASSWD.setValue("");
      DbManager.postProcessData();
      notifyAccountChanged.accept(Message.newError().setText(context, R.string.lbl_login_failure).appendText(" " + result.getText()));
    }
  }

  /**
   * notifyAccountChanged may be null, and each reporting step checks for it. An empty email or
   * hash yields a bare error and no request is sent.
   */
  public static void registerDevice(Context context, String accountEmail, String hashedAccountPassword, Consumer<Message> notifyAccountChanged) {
    if (accountEmail.isEmpty() || hashedAccountPassword.isEmpty()) {
      if (notifyAccountChanged != null) {
        notifyAccountChanged.accept(Message.newError());
      }
      return;
    }

    // The current number range is sent with the registration. The server answers 409 when it
    // rejects it, which handleRegisterResponse handles.
    long rangeMin = NumberRangeManager.getInstance().getMinId();
    long rangeMax = NumberRangeManager.getInstance().getMaxId();
    if (rangeConflictPending) {
      AppLog.warn("Procedure_ServiceAccountManagement.loginDevice: given number range (" + rangeMin + " - " + rangeMax + " was rejected by server last time (409) and generating a new range failed, retry now.");
    }
    // Passing rangeConflictPending retries a range renewal that failed after an earlier 409. If
    // the update fails now, the flag keeps its value and the caller gets that error without any
    // request being sent.
    Message rangeResult = NumberRangeManager.getInstance().checkAndUpdateNumberRange(rangeConflictPending, false);
    if (rangeResult.isError()) {
      AppLog.warn("Procedure_ServiceAccountManagement.loginDevice: could not update number range (1), '" + rangeResult.getText() + "'.");
      if (notifyAccountChanged != null) {
        notifyAccountChanged.accept(rangeResult);
      }
      return;
    }
    // Cleared only after the range update has succeeded.
    rangeConflictPending = false;
    Setting settingServiceServer = Setting.SERVICE_SERVER_BASEURL;
    String requestUrl = settingServiceServer.getValue() + "/srvAccountDeviceRegister2.php"
                        + "?accountName=" + NetworkManager.urlEncode(accountEmail)
                        + "&accountPasswd=" + NetworkManager.urlEncode(hashedAccountPassword)
                        + "&deviceID=" + NetworkManager.urlEncode(LicenseManager.getDeviceId())
                        + "&appUUID=" + Setting.APP_UUID.getValue()
                        + "&description=" + NetworkManager.urlEncode(Setting.CASHBOX_NAME.getValue())
                        + "&numberRangeMin=" + rangeMin
                        + "&numberRangeMax=" + rangeMax
                        + "&grantLockEntityTypes=" + NetworkManager.urlEncode(Setting.SERVICE_SYNC_GRANTLOCK_ENTITYTYPES.getValue());
    NetworkManager.getInstance().addTrustedHosts(settingServiceServer.getValue(), null);

    NetworkRequest networkRequest = new NetworkRequest();
    networkRequest.setReadTimeoutSeconds(Setting.SERVICE_SERVER_TIMEOUTSECS.getIntValue());
    // rangeMin and rangeMax are captured so the response handler can log the range that was sent.
    networkRequest.setListener((code, message, text) -> handleRegisterResponse(rangeMin, rangeMax, context, notifyAccountChanged, code, message, text));
    networkRequest.requestAsync(requestUrl, null, null);

    // Runs right after the request is queued, without waiting for its response.
    ServerTimeSync.rescheduleSync();
  }

  /**
   * Turns the registration response into one Message. 200 enables sync and gives an empty Message.
   * 409 means the server rejected the number range. 404 combines the response text with the
   * server-too-old hint, with "$1" replaced by "?". Any other status gives "code text: body", e.g.
   * "500 Internal Server Error: down".
   */
  private static void handleRegisterResponse(long rangeMin, long rangeMax, Context context, Consumer<Message> notifyAccountChanged, int responseStatusCode, String responseStatusText, String responseText) {
    Message resultMessage;
    if (responseStatusCode == 200) {
      ServiceSyncHelper.enableSync(false);
      resultMessage = Message.empty();
    } else if (responseStatusCode == 409) {
      AppLog.warn("Procedure_ServiceAccountManagement.loginDevice: given number range (" + rangeMin + " - " + rangeMax + ") rejected by server (409).");
      ProtocolEntry.insert3(RecordType.NONE, -1, "", "Numberrange conflict on server (409) for " + NumberRangeManager.getInstance().getMinId() + ". Try to get new numberrange!");
      // Forces a new number range after the rejection. If that fails, rangeConflictPending makes
      // the next registerDevice retry it. The caller gets the number-range error either way,
      // because this attempt was already rejected.
      Message rangeResult2 = NumberRangeManager.getInstance().checkAndUpdateNumberRange(true, false);
      if (rangeResult2.isError()) {
        AppLog.warn("Procedure_ServiceAccountManagement.loginDevice: could not update number range (2), '" + rangeResult2.getText() + "'.");
        rangeConflictPending = true;
      }
      resultMessage = Message.newError().setText(context, R.string.txt_numberRangeError);
    } else if (responseStatusCode == 404) {
      resultMessage = Message.newError().setText(responseText).appendText(" " + ContextManager.getString(context, R.string.txt_servicesSyncServerVersionTooOld).replace("$1", "?"));
    } else {
      resultMessage = Message.newError().setText(responseStatusCode + " " + responseStatusText + ": " + responseText);
    }
    if (notifyAccountChanged != null) {
      notifyAccountChanged.accept(resultMessage);
    }
  }

  /**
   * Forwards the result whether or not it succeeded, so notifyAccountChanged must not be null
   * here. On success the protocol entry reads the account name before it is cleared.
   */
  static void applyLogoffResult(Consumer<Message> notifyAccountChanged, Message result) {
    if(result.isSuccess()) {
      ProtocolEntry.insert3(RecordType.BASICSETTING, -1, "", ContextManager.getString(R.string.lbl_logoff) + " (" + ContextManager.getString(R.string.lbl_servicesAccountTitle) + " '" +  Setting.SERVICE_ACCOUNT_NAME.getValue() + "') ...");
      Setting.SERVICE_ACCOUNT_NAME.setValue("");
      Setting.SERVICE_ACCOUNT_PASSWD.setValue("");
      DbManager.postProcessData();
    }
    notifyAccountChanged.accept(result);
  }

  /**
   * 200 yields an empty Message; anything else yields an error "code text", e.g. "401
   * Unauthorized". A null consumer is skipped.
   */
  private static void handleLogoffResponse(Consumer<Message> notifyAccountChanged, int responseStatusCode, String responseStatusText, String responseText) {
    if (responseStatusCode == 200) {
      AppLog.debug("Procedure_ServiceAccountManagement.logoffDevice: logoff successful.");
      if (notifyAccountChanged != null) {
        notifyAccountChanged.accept(Message.empty());
      }
    }
    else {
      AppLog.warn("Procedure_ServiceAccountManagement.logoffDevice: logoff failed, " + responseStatusCode + " " + responseStatusText);
      if(notifyAccountChanged != null) {
        notifyAccountChanged.accept(Message.newError().setText(responseStatusCode + " " + responseStatusText));
      }
    }
  }

  /**
   * Chains unregisterDevice with applyLogoffResult, so stored credentials are cleared only when
   * the Message from the logoff path reports success.
   */
  public static void logoffDevice(Consumer<Message> notifyAccountChanged) {
    ServiceAccountManagement.unregisterDevice(result -> applyLogoffResult(notifyAccountChanged, result));
  }

  /**
   * Missing credentials are reported as a bare error rather than ignored silently as in
   * deleteAccount. Sync is disabled before the request whatever the answer. The request uses the
   * registration endpoint with action=unregister and no number range.
   */
  public static void unregisterDevice(Consumer<Message> notifyAccountChanged) {
    Setting settingAccountName = Setting.SERVICE_ACCOUNT_NAME;
    if(settingAccountName.getValue().isEmpty()) {
      if (notifyAccountChanged != null) {
        notifyAccountChanged.accept(Message.newError());
      }
      return;
    }
    Setting settingAccountPasswd = Setting.SERVICE_ACCOUNT_PASSWD;
    if (settingAccountPasswd.getValue().isEmpty()) {
      if (notifyAccountChanged != null) {
        notifyAccountChanged.accept(Message.newError());
      }
      return;
    }
    ServiceSyncHelper.disableSync();

    Setting settingServiceServer = Setting.SERVICE_SERVER_BASEURL;
    String requestUrl = settingServiceServer.getValue() + "/srvAccountDeviceRegister2.php"
                        + "?accountName=" + NetworkManager.urlEncode(settingAccountName.getValue())
                        + "&accountPasswd=" + NetworkManager.urlEncode(settingAccountPasswd.getValue())
                        + "&deviceID=" + NetworkManager.urlEncode(LicenseManager.getDeviceId())
                        + "&appUUID=" + Setting.APP_UUID.getValue()
                        + "&description=" + NetworkManager.urlEncode(Setting.CASHBOX_NAME.getValue())
                        +"&action=unregister";
    NetworkManager.getInstance().addTrustedHosts(settingServiceServer.getValue(), null);

    NetworkRequest networkRequest = new NetworkRequest();
    networkRequest.setReadTimeoutSeconds(Setting.SERVICE_SERVER_TIMEOUTSECS.getIntValue());
    networkRequest.setListener((code, message, text) -> handleLogoffResponse(notifyAccountChanged, code, message, text));
    networkRequest.requestAsync(requestUrl, null, null);
  }

  /**
   * Runs synchronously and returns its Message instead of using a callback. Input is validated as
   * in createAccount. The email carries the normalized account name and the hash of the new
   * password, not the plain password.
   */
  public static Message sendPasswordRecoveryRequest(Context context, String accountName, String plainPassword, String passwordRepeat, String messageToSupport) {
    String accountEmail = accountName.trim().toLowerCase();
    String accountPassword = plainPassword.trim();
    String myPasswordRepeat = passwordRepeat.trim();

    Message validationMessage = NetworkEmail.validateEmail(context, accountEmail);
    if(validationMessage.isError()) {
      return validationMessage;
    }

    if(!accountPassword.equals(myPasswordRepeat) || accountPassword.isEmpty()) {
      return Message.newError().setText(context, R.string.txt_servicesAccountPasswdRepeatError);
    }

    Message passwordValidationMessage = validatePassword(context, accountPassword);
    if (passwordValidationMessage.isError()) {
      return passwordValidationMessage;
    }

    // The mail subject joins the password label, the forgotten-password label and the app name.
    String emailSubject = context.getString(R.string.lbl_password) + " " + context.getString(R.string.lbl_passwordForgotten) + " - " + context.getString(AppConfig.getAppNameRes());

    final String hashedAccountPassword = PasswordUtil.hashPassword(accountEmail, accountPassword);

    // This builder forms the text that replaces "$0" in the email body: the hint, a framed block
    // with the account name and password hash, then the user's message.
    StringBuilder subjectBuilder = new StringBuilder(context.getString(R.string.txt_passwordForgottenHint));
    subjectBuilder.append("\n\n");
    subjectBuilder.append("---------------------------------------------------\n");
    subjectBuilder.append(context.getString(R.string.lbl_servicesAccountName));
    subjectBuilder.append(": ");
    subjectBuilder.append(accountEmail);
    subjectBuilder.append("\n");
    subjectBuilder.append(context.getString(R.string.lbl_password));
    subjectBuilder.append(": ");
    subjectBuilder.append(hashedAccountPassword);
    subjectBuilder.append("\n");
    subjectBuilder.append("---------------------------------------------------\n\n");
    subjectBuilder.append(messageToSupport);

    // Fills placeholders $0 to $7 of the support template with, in order: the request text,
    // edition and version, database version, app UUID, device id with cashbox name, license key
    // and status, stored account name, and customer address.
    String emailBody = context.getString(R.string.txt_supportRequestEmailBody)
        .replace("$0", subjectBuilder)
        .replace("$1", LicenseManager.getEditionText() + " (" + LicenseManager.getAppNamespace() + ", " + LicenseManager.getCurrentVersionName() + ")")
        .replace("$2", Integer.toString(DbOpenHelper.getDB().getVersion()))
        .replace("$3", Setting.APP_UUID.getValue())
        .replace("$4", LicenseManager.getDeviceId() + " ('" + Setting.CASHBOX_NAME.getValue() + "')")
        .replace("$5", LicenseManager.getLicenseKey() + " (" + LicenseManager.getLicenseStatus().statusCode + ", "+LicenseManager.getLicenseStatus().statusMessage+")")
        .replace("$6", Setting.SERVICE_ACCOUNT_NAME.getValue())
        .replace("$7", LicenseManager.getCustomerAddress());

    // Sent through the service server with the currently stored account credentials, not the ones
    // entered for recovery.
    Message sendResult = NetworkEmail.sendMailViaServer(context, Setting.SERVICE_SERVER_BASEURL.getValue(), Setting.TRUSTED_SERVER_CERTIFICATES.getValue(),
                        Setting.SERVICE_ACCOUNT_NAME.getValue(), Setting.SERVICE_ACCOUNT_PASSWD.getValue(),
                        Setting.APP_UUID.getValue(),
                        null, "support@vendor.example", null, null,
                        emailSubject, emailBody, null, null);

    // Any problem reported by the mail send is returned as is. Otherwise the user gets the
    // thank-you text.
    if (sendResult.isProblem()) {
      return sendResult;
    }
    return Message.newSuccess().setText(context, R.string.txt_supportRequestThankYou);
  }

}

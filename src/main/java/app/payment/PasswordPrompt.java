/*
 * Asks for the receipt-edit password before a receipt cancel and reports the outcome as a boolean.
 * confirmReceiptCancel goes through showPasswordDialog, which registers a result listener on the
 * BaseActivity and then starts PasswordActivity for a result. When the activity returns,
 * handleResult passes the outcome on only if the request code matches. isPasswordRequired is a
 * separate check of whether the prompt applies at all.
 */
package app.payment;

import android.content.Intent;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.PasswordActivity;

import app.model.LicenseManager;
import app.model.Setting;
import app.ui2.BaseActivity;

public abstract class PasswordPrompt {

    public interface PasswordResultListener {
        void onResult(boolean z);
    }

    private static void handleResult(int requestCode, PasswordResultListener listener, int receivedCode, int resultCode, Intent resultData) {
        if (receivedCode == requestCode) {
            // -1 is Activity.RESULT_OK, so the listener gets true only for that result and false
            // for any other, such as a cancel.
            listener.onResult(resultCode == -1);
        }
    }

    private static void showPasswordDialog(final BaseActivity activity, final int requestCode, int message, String passwordKey, final PasswordResultListener listener) {
        Intent intent = new Intent(activity, PasswordActivity.class);
        intent.putExtra("message", message);
        intent.putExtra("pwcompare", passwordKey);
        intent.putExtra("pwhint", R.string.txt_passwordForgotten_Others);
        intent.putExtra("allowExit", true);
        intent.putExtra("pwEncode", true);

        // The listener is set before startActivityForResult, and the lambda captures requestCode
        // so that results of other requests are ignored.
        activity.setResultListener((receivedCode, resultCode, resultData) -> handleResult(requestCode, listener, receivedCode, resultCode, resultData));

        activity.startActivityForResult(intent, requestCode);
    }

    public static void confirmReceiptCancel(BaseActivity activity, int resultRequestCode, PasswordResultListener listener) {
        showPasswordDialog(activity, resultRequestCode, R.string.txt_passwordReceiptCancel, Setting.RECEIPTEDIT_PASSWORD.getValue(), listener);
    }

    public static boolean isPasswordRequired() {
        // Edition level 0 never needs a password; otherwise security handling must be 1 and the
        // stored receipt-edit password must be non-empty.
        if (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) != 0) {
            boolean needsPassword = Setting.SECURITY_HANDLING.getIntValue() == 1;
            return needsPassword && !Setting.RECEIPTEDIT_PASSWORD.getValue().isEmpty();
        }
        return false;
    }
}

/*
 * Opens the closing-run creation screen after parking the current receipt and, when configured,
 * after a statistics password check. execute and onEvent share one path: a Boolean false skips the
 * password, and any non-Boolean parameter counts as true. The password activity uses request code
 * 1 and the creation screen uses request code 0. onActivityResult chains only a successful request
 * 1 into the creation screen and ends the command for everything else.
 */
package command;

import android.app.Activity;
import android.content.Intent;

import app.db.DbManager;
import app.model.AccessLevel;
import app.model.LicenseManager;
import app.model.Setting;
import app.model.SettingsMenuItem;
import app.model.User;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.closingruns.DaldaFenCreateActivity;
import com.brideto.cashbox.view.general.PasswordActivity;

public class DaldaFenCreateCommand extends Command {

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The creation screen's own result (request 0) lands in the else branch, so it ends the
        // command whatever its result code.
        if(requestCode == 1 && resultCode == Activity.RESULT_OK) {
            Intent intent = new Intent(activity, DaldaFenCreateActivity.class);
            activity.setResultListener(this);
            activity.startActivityForResult(intent, 0);
        }
        else {
            notifyDone();
        }
    }

    public void execute() {
        onEvent(true);
    }

    public void onEvent(Object result) {
        // Runs ParkReceiptCommand on the same receipt, with false as its parameter, before this
        // command reports its start.
        ParkReceiptCommand parkReceipt = new ParkReceiptCommand();
        parkReceipt.init(this.activity, null);
        parkReceipt.setReceipt(getReceipt());
        parkReceipt.onEvent(false);
        notifyStart();
        boolean confirm = (result instanceof Boolean)?((Boolean) result):true;
        DbManager.postProcessData();
        // The password step needs a true parameter, a non-zero edition level, security handling 1
        // and a non-empty statistics password.
        if(confirm && LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) != 0 && Setting.SECURITY_HANDLING.getIntValue() == 1 && !Setting.STATISTICS_PASSWORD.getValue().isEmpty()) {
            Intent intent = new Intent(activity, PasswordActivity.class);
            intent.putExtra("message", R.string.txt_passwordStatistics);
            intent.putExtra("pwcompare", Setting.STATISTICS_PASSWORD.getValue());
            intent.putExtra("pwhint", R.string.txt_passwordForgotten_Others);
            intent.putExtra("allowExit",  true);
            intent.putExtra("pwEncode", true);
            activity.setResultListener(this);
            activity.startActivityForResult(intent, 1);
        }
        else {
            Intent intent = new Intent(activity, DaldaFenCreateActivity.class);
            activity.setResultListener(this);
            activity.startActivityForResult(intent, 0);
        }
    }

    /**
     * Returns 0 with a non-zero edition level and either the create permission or the select
     * permission at TODAY level; otherwise it returns 1.
     */
    public int getState() {
        return LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) > 0
                && (User.getLoggedIn().hasPermission(SettingsMenuItem.CLOSING_RUN_CREATE, AccessLevel.ALLOWED)
                    || User.getLoggedIn().hasPermission(SettingsMenuItem.CLOSING_RUN_SELECT, AccessLevel.TODAY))?0:1;
    }

    public boolean isApplicable() {
        return LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION)>0;
    }
}

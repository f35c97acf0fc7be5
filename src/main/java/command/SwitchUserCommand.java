/*
 * Hands the till to another user. It prints vouchers when enabled, post-processes data, releases
 * the receipt lock and logs off all users with false. Then it opens LockscreenActivity. getState
 * returns 0 only when SECURITY_HANDLING is 2, the USER_MANAGEMENT feature is licensed and
 * QUICK_USER_SWITCH is on. isApplicable needs only the feature.
 */
package command;

import android.content.Intent;

import com.brideto.cashbox.view.main.LockscreenActivity;
import com.brideto.cashbox.model.devices.printer.PrintManager;

import app.db.DbManager;
import app.model.LicenseManager;
import app.model.Receipt;
import app.model.Setting;
import app.model.User;
import app.ui2.ToastHelper;

public class SwitchUserCommand extends Command {

	@Override
	public int getState() {	
		int securityHandling = Setting.SECURITY_HANDLING.getIntValue();
		// Unlike the lock command, handling 1 never qualifies here, whatever password is set.
		if( securityHandling != 2 ) {
			return 1;
		}
		if( !LicenseManager.hasFeature( LicenseManager.Feature.USER_MANAGEMENT ) ) {
			return 1;
		}
		if( !Setting.QUICK_USER_SWITCH.getBoolean() ) {
			return 1;
		}
		
		return 0;
	}
	
	@Override
	public boolean isApplicable() {
		return LicenseManager.hasFeature( LicenseManager.Feature.USER_MANAGEMENT );
	}
	
	@Override
	public void execute() {
		Receipt r = getReceipt();

		//Beleg drucken, wenn Gutscheine vorhanden
		if (Setting.ENABLE_VOUCHER_PRINT.getBoolean()) {
			PrintManager.printVouchers(r);
			if (PrintManager.getLastStatus().isError()) {
				ToastHelper.showMessageText(activity, PrintManager.getLastStatus().getText());
			}
		}
		DbManager.postProcessData();
		r.releaseLock();

		// Passes false, where the lock command passes true for the same call.
		User.logoffAll( false );

        this.notifyStart();
        Intent i = new Intent( activity, LockscreenActivity.class );
		activity.startActivity( i );
        this.notifyDone();
		
	}
	
}

/*
 * Locks the till. getState picks its rule from the SECURITY_HANDLING setting, and any value other
 * than 1 or 2 returns 1. execute first prints vouchers of the current receipt when that setting is
 * on, post-processes data and releases the receipt lock. It then logs off every user and opens
 * LockscreenActivity between notifyStart and notifyDone.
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

public class LockCommand extends Command {

	@Override
	public int getState() {		
		int securityHandling = Setting.SECURITY_HANDLING.getIntValue();
		
		switch( securityHandling ) {
		case 1:
			// With handling 1 and an empty lock password, the result is 1 whatever the license
			// holds; with a password, either the EDITION or the SCALE feature gives 0.
			if(Setting.LOCK_PASSWORD.getValue().length() == 0) {
				return 1;
			}
			if (LicenseManager.hasFeature(LicenseManager.Feature.EDITION)) {
				return 0;
			}

			if (LicenseManager.hasFeature(LicenseManager.Feature.SCALE)) {
				return 0;
			}
			else {
				return 1;
			}
		case 2:
			// Handling 2 depends only on the user-management feature, not on any password.
			if(LicenseManager.hasFeature(LicenseManager.Feature.USER_MANAGEMENT)) {
				return 0;
			}
			else {
				return 1;
			}
		default :
			return 1;
		}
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
		// Data is post-processed while the receipt is still locked, and the logoff follows the
		// lock release.
		DbManager.postProcessData();
		r.releaseLock();

		// Passes true here, where the quick user switch passes false.
		User.logoffAll( true );

        this.notifyStart();
        Intent i = new Intent( activity, LockscreenActivity.class );
		activity.startActivity( i );
        this.notifyDone();
	}	
}

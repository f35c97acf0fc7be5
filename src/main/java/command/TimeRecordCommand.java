/*
 * Opens TimeRecordOverviewActivity between notifyStart and notifyDone. getState needs the
 * TIME_RECORDING permission at level READ and a logged-in user whose id is not -1. isApplicable
 * rejects edition 3 and needs the USER_MANAGEMENT feature and a license of at least 4.0.
 */
package command;

import android.content.Intent;

import com.brideto.cashbox.view.timeRecording.TimeRecordOverviewActivity;

import app.model.AccessLevel;
import app.model.LicenseManager;
import app.model.SettingsMenuItem;
import app.model.User;

public class TimeRecordCommand extends Command {

	@Override
	public void execute() {
        this.notifyStart();
		Intent i = new Intent(activity, TimeRecordOverviewActivity.class);
		activity.startActivity(i);
        this.notifyDone();
	}

	@Override
	public int getState() {
		if( !User.getLoggedIn().hasPermission( SettingsMenuItem.TIME_RECORDING, AccessLevel.READ )) {
			return 1;
		}
		else if( User.getLoggedIn().getId() == -1 ) {
			// Even with the read permission, a user with id -1 has no records to show, so the
			// command returns 1.
			return 1;
		}
        return 0;
	}	
	


	@Override
	public boolean isApplicable() {
		int edition = LicenseManager.getFeatureLevel(
				LicenseManager.Feature.EDITION);
		
		//Edition 3 ausschließen
		if (edition == 3)
			return false;
		
		// The three checks stop at the first failure, so, for example, edition 2 without user
		// management returns false before the version is read.
		if( !LicenseManager.hasFeature( LicenseManager.Feature.USER_MANAGEMENT ) )
			return false;
		
		if (!LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_4_0)) {
			return false;
		}
		return true;
	}
}

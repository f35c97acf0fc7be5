/*
 * Opens ProtocolActivity for the current receipt, passing the receipt record type's code and the
 * receipt id as extras. getState needs a loaded receipt, an edition level other than 0 and the
 * PROTOCOL permission. isApplicable rejects edition 3 and otherwise needs the EDITION or the SCALE
 * feature.
 */
package command;

import android.content.Intent;

import com.brideto.cashbox.view.protocol.ProtocolActivity;

import app.model.AccessLevel;
import app.model.RecordType;
import app.model.LicenseManager;
import app.model.SettingsMenuItem;
import app.model.User;

public class ShowProtocolCommand extends Command {
	
	
	@Override
	public int getState() {
		if( getReceipt().getId() == -1 ) {
			return 1;
		}
		// Edition level 0 always returns 1 here. A SCALE-only license therefore makes the command
		// applicable, yet getState keeps returning 1.
		if( LicenseManager.getFeatureLevel( LicenseManager.Feature.EDITION ) == 0 ) {
			return 1;		
		}
		if( !User.getLoggedIn().hasPermission( SettingsMenuItem.PROTOCOL, AccessLevel.ALLOWED ) ) {
			return 1;
		}
		return 0;		
	}
	
	@Override
	public boolean isApplicable() {
		if( LicenseManager.getFeatureLevel( LicenseManager.Feature.EDITION ) == 3 ) {
			return false;
		}		
		if( LicenseManager.hasFeature( LicenseManager.Feature.EDITION ) || LicenseManager.hasFeature( LicenseManager.Feature.SCALE ) )
			return true;
		
		return false;
	}
	
	
	@Override
	public void execute() {
		this.notifyStart();
		// A receipt with id -1 stops before the activity is started.
		if (getReceipt().getId() == -1) {
			return;
		}
		
		Intent i = new Intent( activity, ProtocolActivity.class );
		// The protocol screen gets the entity as the receipt type's code plus the receipt's record
		// id, not the receipt object.
		i.putExtra( "entityID", RecordType.RECEIPT.getCode());
		i.putExtra( "entityRecordID", getReceipt().getId() );
		activity.startActivity( i );
        this.notifyDone();
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		// Keine besondere Aktion
	}

}

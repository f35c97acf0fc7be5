/*
 * Starts MainActivity with the extra "exitApp" set to true. getState returns 1 unless the
 * logged-in user has the EXITAPP permission at level ALLOWED.
 */
package command;

import android.content.Intent;

import com.brideto.cashbox.view.main.MainActivity;

import app.model.AccessLevel;
import app.model.SettingsMenuItem;
import app.model.User;

public class ExitAppCommand extends Command {

	
	@Override
	public int getState() {
		if( !User.getLoggedIn().hasPermission( SettingsMenuItem.EXITAPP, AccessLevel.ALLOWED ) )
			return 1;
		
		return 0;
	}
	
	
	@Override
	public void execute() {
        this.notifyStart();
		Intent i = new Intent( activity, MainActivity.class );
		i.putExtra("exitApp", true);
		activity.startActivity( i );
	}
}

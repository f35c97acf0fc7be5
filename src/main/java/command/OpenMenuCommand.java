/*
 * Shows the extra command list, but only when the command's activity is a MainActivity; any other
 * activity only logs a warning. Both paths are wrapped in notifyStart and notifyDone. getState
 * needs the SHOW_ADDMENU permission, and isApplicable is false only for edition level 3.
 */
package command;

import com.brideto.cashbox.view.main.MainActivity;

import app.core.AppLog;
import app.model.AccessLevel;
import app.model.LicenseManager;
import app.model.SettingsMenuItem;
import app.model.User;

public class OpenMenuCommand extends Command {

	
	@Override
	public int getState() {
		if( !User.getLoggedIn().hasPermission( SettingsMenuItem.SHOW_ADDMENU, AccessLevel.ALLOWED ) )
			return 1;		
		return 0;
	}
	
	
	@Override
	public void execute() {
        this.notifyStart();
        // The cast is guarded because the command can be bound to any activity, and only
        // MainActivity offers showCommandListMore.
        if (activity instanceof MainActivity) {
			((MainActivity)activity).showCommandListMore();
		}
        else {
        	AppLog.warnTagged( "Speedy", "Command_OpenMenu.execute: wrong context!" );
        }
        this.notifyDone();
	}
	
	@Override
	public boolean isApplicable() {
        int edition = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION);
        
        // Every edition level except 3, including 0, counts as applicable.
        if (edition == 3) {
        	return false;
        }
        return true;
	}
	
}

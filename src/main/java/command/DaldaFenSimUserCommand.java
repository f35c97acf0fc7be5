/*
 * Builds and shows a simulated closing run for the logged-in user, following the same create,
 * generate, display and release cycle as DaldaFenSimCommand but passing the user's id to
 * createDaldaFen. The run is released in onActivityResult only for request code 1, with protocol
 * logging disabled around the release just as around generation.
 */
package command;

import android.content.Intent;

import app.model.AccessLevel;
import app.model.DaldaFen;
import app.model.LicenseManager;
import app.model.ProtocolEntry;
import app.model.SettingsMenuItem;
import app.model.User;

import com.brideto.cashbox.view.closingruns.DaldaFenDisplayActivity;

public class DaldaFenSimUserCommand extends Command {
    /**
     * Kept so that onActivityResult can release the run created in execute.
     */
    private DaldaFen daldaFen;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 1 && daldaFen != null) {
            ProtocolEntry.disableLogging();
            daldaFen.release();
            ProtocolEntry.enableLogging();
        }

        notifyDone();
    }

    public void execute() {
        notifyStart();
        ProtocolEntry.disableLogging();
        daldaFen = DaldaFen.createDaldaFen(true, User.getLoggedIn().getId());
        daldaFen.generate();
        ProtocolEntry.enableLogging();
        Intent intent = new Intent(activity, DaldaFenDisplayActivity.class);
        intent.putExtra("DaldaFenDisplayActivity.daldaFenId", daldaFen.getId());
        intent.putExtra("DaldaFenDisplayActivity.isSim", true);
        activity.setResultListener(this);
        activity.startActivityForResult(intent, 1);
    }

    public int getState() {
        // A logged-in user id of -1 blocks the command even when the permission check would pass.
        return User.getLoggedIn().getId() != -1L && User.getLoggedIn().hasPermission(SettingsMenuItem.CLOSING_RUN_SIM_USER, AccessLevel.ALLOWED)?0:1;
    }

    public boolean isApplicable() {
        // Edition level 3 makes the command applicable on its own; other editions need the user
        // management feature.
        if(LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 3) {
            return true;
        }
        else {
            return LicenseManager.hasFeature(LicenseManager.Feature.USER_MANAGEMENT);
        }
    }
}

/*
 * Generates a temporary closing run with user id -1 and shows it in DaldaFenDisplayActivity as a
 * simulation. execute creates and generates the run with protocol logging disabled, keeps it in a
 * field and starts the display with request code 1. onActivityResult releases that run, again with
 * logging off, and ends the command.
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

public class DaldaFenSimCommand extends Command {
    /**
     * Holds the generated run between execute and onActivityResult; it is null until execute runs.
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

        // Logging is switched off only around generate and switched back on before the display
        // starts.
        ProtocolEntry.disableLogging();
        daldaFen = DaldaFen.createDaldaFen(true, -1L);
        daldaFen.generate();
        ProtocolEntry.enableLogging();

        Intent intent = new Intent(activity, DaldaFenDisplayActivity.class);
        intent.putExtra("DaldaFenDisplayActivity.daldaFenId", daldaFen.getId());
        intent.putExtra("DaldaFenDisplayActivity.isSim", true);
        activity.setResultListener(this);
        activity.startActivityForResult(intent, 1);
    }

    public int getState() {
        return LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) > 0 && User.getLoggedIn().hasPermission(SettingsMenuItem.CLOSING_RUN_SIM, AccessLevel.ALLOWED)?0:1;
    }

    public boolean isApplicable() {
        return LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION)>0;
    }
}

/*
 * Toggles a repeating test that creates a receipt with no positions added, pays it and checks its
 * signature status every 5 seconds. execute flips the volatile running flag. Starting also
 * launches SmokeTestTseTask on the thread pool executor, which loops while the flag stays true.
 * Stopping therefore takes effect only after the current cycle and its sleep.
 */
package command;

import android.os.AsyncTask;

import app.db.DbManager;
import app.devices.printing.ReceiptStatus;
import app.model.Receipt;
import org.joda.time.DateTime;
import app.ui2.ToastHelper;
import app.util.Message;
import app.util.Utility;
import app.core.AppLog;

import java.util.Random;

public class SmokeTestTseCommand extends Command {
    /**
     * Volatile so that the background task sees a stop written from execute; this flag is the only
     * link between the two.
     */
    private volatile boolean running = false;
    private static Random random = new Random();

    public SmokeTestTseCommand() {
    }

    public void execute() {
        if(!this.running) {
            AppLog.infoTagged("Speedy", "Start smoke test...");
            this.running = true;
            (new SmokeTestTseCommand.SmokeTestTseTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            ToastHelper.showMessageText(this.activity, "Smoke test started!");
        }
        else {
            AppLog.infoTagged("Speedy", "Stop smoke test...");
            this.running = false;
            ToastHelper.showMessageText(this.activity, "Smoke test stopped!");
        }

    }

    public int getState() {
        return 0;
    }

    public boolean isApplicable() {
        return false;
    }

    private void performTseTest() {
        Receipt r = Receipt.create(0);
        AppLog.debugTagged("Speedy", "Command_Test_SmokeTestTSE: receipt " + r.getReceiptNumber() + " created");
        Message msg = r.setStatus(ReceiptStatus.PAYED_READONLY);
        // A signature status of 101 is treated as a failure and shown in a toast with the current
        // time and the message returned by setStatus. Every other status is only logged at debug
        // level.
        if(r.getSignatureStatus() == 101) {
            AppLog.errorTagged("Speedy", "Command_Test_SmokeTestTSE: payment of receipt " + r.getReceiptNumber() + " failed! " + msg.getText());
            ToastHelper.showMessageText(this.activity, "TSE smoke test failed at " + Utility.formatDateTime(DateTime.now(), Utility.DATE_TIME_FORMAT) + "\n" + msg.getText());
        }
        else {
            AppLog.debugTagged("Speedy", "Command_Test_SmokeTestTSE: receipt " + r.getReceiptNumber() + " payed and signed. Signaturestatus = " + r.getSignatureStatus());
        }

        // The lock is released whether or not signing failed.
        r.releaseLock();
        DbManager.postProcessData();
    }

    private class SmokeTestTseTask extends AsyncTask<Void, Void, Void> {
        private SmokeTestTseTask() {
        }

        protected Void doInBackground(Void... params) {
            while(SmokeTestTseCommand.this.running) {
                SmokeTestTseCommand.this.performTseTest();
                Utility.sleepQuietly(5000L);
            }

            return null;
        }
    }
}

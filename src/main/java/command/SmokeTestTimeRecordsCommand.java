/*
 * Toggles a background loop. Each step creates a time record for the logged-in user on a random
 * non-deleted task, runs data post-processing, then pauses for 20. The first execute starts the
 * loop, the next clears the flag so it stops, and each call shows a toast. No listener callbacks
 * are sent. isApplicable always returns false, while getState always returns 0.
 */
package command;

import android.os.AsyncTask;

import app.core.AppLog;
import app.db.DbManager;
import app.model.TimeRecord;
import app.model.TimeRecordTask;
import app.model.User;
import app.ui2.ToastHelper;
import app.util.Utility;

import java.util.List;
import java.util.Random;

public class SmokeTestTimeRecordsCommand extends Command {


    /**
     * This inner class is non-static, so each task reads the smokeRunning flag of the command that
     * started it.
     */
    private class SmokeTestTask extends AsyncTask<Void, Void, Void>
    {

        @Override
        protected Void doInBackground( Void... params ) {
            // The flag is read once per step, so a stop takes effect only after the current step
            // and pause finish.
            while (smokeRunning) {
                executeRandomStep();
                Utility.sleepQuietly( 20 );
            }
            return null;
        }
    }

    @Override
    public int getState() {
        return 0;
    }

    /**
     * volatile makes the write from execute visible to the background thread without locking.
     */
    private volatile boolean smokeRunning = false;

    @Override
    public void execute() {
        if( !smokeRunning ) {
            AppLog.infoTagged("Speedy", "Start smoke test...");
            smokeRunning = true;
            // A new task is started only while the flag was false, so repeated calls alternate
            // between start and stop rather than stacking loops.
            new SmokeTestTask().execute();
            ToastHelper.showMessageText(activity, "Smoke test started!" );
        }
        else {
            AppLog.infoTagged("Speedy", "Stop smoke test...");
            smokeRunning = false;
            ToastHelper.showMessageText(activity, "Smoke test stopped!" );
        }

    }

    @Override
    public boolean isApplicable() {
        return false;
    }

    /**
     * One static Random is shared by every instance of the command.
     */
    private static Random random = new Random();
    private void executeRandomStep() {
        List<TimeRecordTask> tasks = TimeRecordTask.getNotDeleted();

        // At least one non-deleted task must exist; with an empty list, nextInt(0) throws
        // IllegalArgumentException and ends the loop.
        TimeRecord.create( User.getLoggedIn().getId(), tasks.get( random.nextInt(tasks.size() ) ) );

        DbManager.postProcessData();
    }

}

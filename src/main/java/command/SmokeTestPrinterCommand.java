/*
 * Toggles a printer stress loop on a static Handler. The task writes a line to every active
 * printer holding the cashbox name, the device name and a running count. It then reposts itself
 * after a random delay of 0 to 999 ms. The first execute creates the handler and posts the task;
 * the next one removes every pending callback and clears the handler.
 */
package command;

import android.os.Handler;

import app.core.AppLog;
import app.model.Printer;
import app.model.Setting;
import app.ui2.ToastHelper;

import java.util.List;
import java.util.Random;

public class SmokeTestPrinterCommand extends Command {
    /**
     * Shared by all instances; null means the test is stopped, so the next execute starts it.
     */
    private static Handler handler;
    private static Random random = new Random();
    /**
     * Counts print rounds across reposts and is reset to 0 on each start.
     */
    int printCount = 0;

    private  Runnable task = new Runnable() {
        private void printOnce() {
            List<Printer> printers = Printer.getActive();
            SmokeTestPrinterCommand.this.printCount++;
            for (Printer printer : printers) {
                printer.getDriverInstance().writeData(printer, null, Setting.CASHBOX_NAME.getValue() + " " + printer.getDeviceName() + " " + SmokeTestPrinterCommand.this.printCount + "\n");
            }
            // nextInt(1000) gives a delay from 0 to 999 ms before the next round.
            SmokeTestPrinterCommand.getHandler().postDelayed(SmokeTestPrinterCommand.getTask(SmokeTestPrinterCommand.this), SmokeTestPrinterCommand.getRandom().nextInt(1000));
        }

        @Override
        public void run() {
            printOnce();
        }
    };

    /**
     * Static accessors let the anonymous task reach the handler, the random source and its own
     * instance.
     */
    static Runnable getTask(SmokeTestPrinterCommand smokeTestPrinterCommand) {
        return smokeTestPrinterCommand.task;
    }

    static Handler getHandler() {
        return handler;
    }

    static Random getRandom() {
        return random;
    }

    @Override
    public boolean isApplicable() {
        return false;
    }

    @Override
    public void execute() {
        if (handler == null) {
            AppLog.infoTagged("Speedy", "Start printer smoke test...");
            printCount = 0;
            // new Handler() binds to the calling thread's Looper, so execute must run on a thread
            // that has one.
            handler = new Handler();
            handler.postDelayed(task, random.nextInt(1000));
            ToastHelper.showMessageTextWithDuration(activity, "Printer smoke test started!", 900);
        } else {
            AppLog.infoTagged("Speedy", "Stop printer smoke test...");
            // Removes every pending task from the shared handler, whichever instance posted it.
            handler.removeCallbacksAndMessages(null);
            handler = null;
            ToastHelper.showMessageTextWithDuration(activity, "Printer smoke test stopped!", 900);
        }
    }

    @Override
    public int getState() {
        return 0;
    }
}

/*
 * A Handler bound to the main looper that logs every message it receives and does nothing else
 * with it.
 */
package terminal.client;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.core.AppLog;

public class TerminalServiceHandler extends Handler {
    public TerminalServiceHandler() {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        AppLog.info("PhonePosTerminalHelperServiceHandler.handleMessages has message: (" + msg.toString() + ")");
    }
}

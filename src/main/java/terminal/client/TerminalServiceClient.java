/*
 * Talks to a separate helper service through Android Messenger IPC. bind() requests a binding to a
 * fixed component. When the connection arrives, the callback wraps the binder in a Messenger,
 * marks the client bound and sends the register message (what 0). sendStatusRequest sends what 3,
 * and unbind sends what 1 before unbinding. Every outgoing message sets replyTo to a Messenger on
 * TerminalServiceHandler, which receives the replies.
 */
package terminal.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import app.core.AppLog;

public class TerminalServiceClient {
    private final Context context;
    private Messenger serviceMessenger;
    private final Messenger replyMessenger;
    private boolean bound = false;

    /**
     * bound turns true here, when the connection arrives, not when bind() returns; until then a
     * repeated bind() issues another bindService call.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            AppLog.debug("PhonePosTerminalHelperServiceClient.onServiceConnected");
            serviceMessenger = new Messenger(service);
            bound = true;
            sendRegister();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            bound = false;
            AppLog.infoTagged("Speedy","TerminalHelperServiceClient disconnected");
        }
    };

    public TerminalServiceClient(Context context) {
        this.context = context;
        replyMessenger = new Messenger(new TerminalServiceHandler());
    }

    private Intent createServiceIntent() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.rubean.phonepos.sepp.qa", "com.rubean.sdkphonepos.TerminalHelperService"));
        return intent;
    }

    private void sendRegister() {
        Message msg = Message.obtain(null, 0);
        sendMessage(msg);
    }

    private void sendUnregister() {
        Message msg = Message.obtain(null, 1);
        sendMessage(msg);
    }

    /**
     * serviceMessenger is null until the first connection, so a send before then ends in the
     * NullPointerException branch. In both catch branches the message is only logged and dropped.
     */
    private void sendMessage(Message msg) {
        try {
            msg.replyTo = replyMessenger;
            serviceMessenger.send(msg);
        } catch (RemoteException ex) {
            AppLog.errorTagged("Speedy","Failed to send message");
        } catch (NullPointerException nex) {
            AppLog.errorTagged("Speedy","TerminalHelperServiceClient not properly initialized");
        }
    }

    public void bind() {
        if (!bound) {
            Intent ib = createServiceIntent();
            try {
                // Binding is asynchronous: true only means the request was accepted, and
                // registration follows later in onServiceConnected.
                boolean success = context.bindService(createServiceIntent(), connection, Context.BIND_AUTO_CREATE);
                AppLog.info("Bound to service " + ib.getComponent() + ". Successful: " + success);
                if (!success) {
                    AppLog.error("Correct application id configured?");
                }
            } catch (Exception ex) {
                AppLog.error("Binding to service failed with " + ex.getMessage());
            }
        }
    }

    public void sendStatusRequest() {
        Message msg = Message.obtain(null, 3);
        sendMessage(msg);
    }

    public void unbind() {
        try {
            // Unregister is sent while the client is still bound. bound is cleared in finally even
            // if a step throws, so a later bind() can run.
            sendUnregister();
            context.unbindService(connection);
        } catch (Exception ex) {
            AppLog.error("Failed to unbind TerminalHelperServiceClient");
        } finally {
            bound = false;
        }
    }
}

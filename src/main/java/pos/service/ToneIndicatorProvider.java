/*
 * Process-wide provider that ties a PosControl service to the Usb interface returned by its getUsb
 * call. connect and disconnect update the service, reset the cached interface and then notify
 * every ServiceListener in the order added. getInterface fetches lazily inside a lock on the
 * instance. It returns null until connect has supplied a service or while a fetch keeps failing.
 */
package pos.service;

import android.os.IInterface;
import android.os.RemoteException;

import control.ServiceListener;
import java.util.ArrayList;
import java.util.List;

public class ToneIndicatorProvider implements ConnectionHandler {

    private static ToneIndicatorProvider instance;

    private List listeners = new ArrayList();
    private PosControl service = null;
    /**
     * Reset to null on every connect and disconnect, so an interface from an earlier connection is
     * not handed out.
     */
    private Usb cachedInterface = null;

    private ToneIndicatorProvider() {
    }

    public static ToneIndicatorProvider getInstance() {
        if (instance == null) {
            instance = new ToneIndicatorProvider();
        }
        return instance;
    }

    @Override
    public void disconnect() {
        this.service = null;
        this.cachedInterface = null;
        for (int i = 0; i < listeners.size(); i++) {
            ((ServiceListener) listeners.get(i)).onServiceDisconnected();
        }
    }

    @Override
    public void connect(PosControl s) {
        this.service = s;
        this.cachedInterface = null;
        for (int i = 0; i < listeners.size(); i++) {
            ((ServiceListener) listeners.get(i)).onServiceConnected();
        }
    }

    @Override
    public void removeListener(ServiceListener l) {
        listeners.remove(l);
    }

    @Override
    public void addListener(ServiceListener l) {
        if (l != null) {
            listeners.add(l);
        }
    }

    @Override
    public IInterface getInterface() {
        synchronized (this) {
            if (service == null) {
                return null;
            } else {
                if (cachedInterface == null) {
                    try {
                        // A RemoteException is swallowed; this call returns null and the next one
                        // retries getUsb.
                        cachedInterface = service.getUsb();
                    } catch (RemoteException e) {

                    }
                }
                return cachedInterface;
            }
        }
    }
}

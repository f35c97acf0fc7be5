/*
 * Holds the single PosControl connection that yields a CheckScannerService, obtained from the
 * service's getMagReader call and cached until the connection changes. connect and disconnect
 * replace or clear the service and reset the cache. They then call onServiceConnected or
 * onServiceDisconnected on every listener in the order added. getInterface returns null when no
 * service is set or the fetch failed.
 */
package pos.service;

import android.os.IInterface;
import android.os.RemoteException;

import control.ServiceListener;
import java.util.ArrayList;
import java.util.List;

public class GateProvider implements ConnectionHandler {

    private static GateProvider instance;

    private List listeners = new ArrayList();
    private PosControl service = null;
    private CheckScannerService cachedInterface = null;

    private GateProvider() {
    }

    public static GateProvider getInstance() {
        if (instance == null) {
            instance = new GateProvider();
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
        // Null listeners are dropped here, so the notification loops never call through null.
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
                        // Reached only while the cache is empty; a RemoteException is swallowed
                        // and the next call tries again.
                        cachedInterface = service.getMagReader();
                    } catch (RemoteException e) {

                    }
                }
                return cachedInterface;
            }
        }
    }
}

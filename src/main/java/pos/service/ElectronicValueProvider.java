/*
 * Keeps one process-wide link to a PosControl service and hands out the CatService fetched from
 * its getCat call. connect and disconnect set or clear the service and always drop the cached
 * interface. Only after that do they notify every registered ServiceListener, in the order the
 * listeners were added. getInterface fetches the interface lazily under the instance lock and
 * reuses it until the next connect or disconnect.
 */
package pos.service;

import android.os.IInterface;
import android.os.RemoteException;

import control.ServiceListener;
import java.util.ArrayList;
import java.util.List;

public class ElectronicValueProvider implements ConnectionHandler {

    private static ElectronicValueProvider instance;

    /**
     * Raw list of ServiceListener objects that allows duplicates. A listener added twice is
     * notified twice, and removeListener drops only its first copy.
     */
    private List listeners = new ArrayList();
    private PosControl service = null;
    private CatService cachedInterface = null;

    private ElectronicValueProvider() {
    }

    public static ElectronicValueProvider getInstance() {
        if (instance == null) {
            instance = new ElectronicValueProvider();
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
                        // A RemoteException is swallowed and the cache stays null. This call then
                        // returns null, and the next call tries getCat again.
                        cachedInterface = service.getCat();
                    } catch (RemoteException e) {

                    }
                }
                return cachedInterface;
            }
        }
    }
}

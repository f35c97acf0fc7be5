/*
 * Keeps one shared PosControl reference and lazily caches the CardSlot returned by its getCardSlot
 * call. connect and disconnect each reset that cache first and then notify every ServiceListener.
 * Because of this, an interface fetched from an earlier connection is never handed out after a
 * change. getInterface gives null until connect supplies a service.
 */
package pos.service;

import android.os.IInterface;
import android.os.RemoteException;

import control.ServiceListener;
import java.util.ArrayList;
import java.util.List;

public class HardTotalsProvider implements ConnectionHandler {

    private static HardTotalsProvider instance;

    private List listeners = new ArrayList();
    private PosControl service = null;
    /**
     * Null means not fetched yet or last fetch failed; it is cleared on every connect and
     * disconnect.
     */
    private CardSlot cachedInterface = null;

    private HardTotalsProvider() {
    }

    public static HardTotalsProvider getInstance() {
        if (instance == null) {
            instance = new HardTotalsProvider();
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
                        // If this throws RemoteException, the cache stays null, the method returns
                        // null and the next call retries.
                        cachedInterface = service.getCardSlot();
                    } catch (RemoteException e) {

                    }
                }
                return cachedInterface;
            }
        }
    }
}

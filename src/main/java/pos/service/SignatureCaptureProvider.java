/*
 * Single shared holder that links a PosControl service to the CashChangerService returned by its
 * getDeviceInfo call. connect installs a service and disconnect removes it. Each clears the cached
 * interface and then fires the matching callback on every listener added so far. getInterface
 * fetches under the instance lock on first use and returns the same object until the connection
 * changes.
 */
package pos.service;

import android.os.IInterface;
import android.os.RemoteException;

import control.ServiceListener;
import java.util.ArrayList;
import java.util.List;

public class SignatureCaptureProvider implements ConnectionHandler {

    private static SignatureCaptureProvider instance;

    private List listeners = new ArrayList();
    private PosControl service = null;
    /**
     * Filled on the first successful getInterface call after connect. It stays null across failed
     * fetches.
     */
    private CashChangerService cachedInterface = null;

    private SignatureCaptureProvider() {
    }

    public static SignatureCaptureProvider getInstance() {
        if (instance == null) {
            instance = new SignatureCaptureProvider();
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
                // Fetched at most once per connection while it succeeds. A RemoteException is
                // swallowed, so the method returns null and retries on its next call.
                if (cachedInterface == null) {
                    try {
                        cachedInterface = service.getDeviceInfo();
                    } catch (RemoteException e) {

                    }
                }
                return cachedInterface;
            }
        }
    }
}

/*
 * Singleton holder for a PosControl connection that supplies a CashDrawerService fetched through
 * getFiscal. connect stores the service and disconnect nulls it. Both clear the cached interface
 * before telling each ServiceListener, so a listener that calls getInterface from its callback
 * triggers a fresh fetch. getInterface returns null while no service is set.
 */
package pos.service;

import android.os.IInterface;
import android.os.RemoteException;

import control.ServiceListener;
import java.util.ArrayList;
import java.util.List;

public class FiscalPrinterProvider implements ConnectionHandler {

    private static FiscalPrinterProvider instance;

    private List listeners = new ArrayList();
    private PosControl service = null;
    private CashDrawerService cachedInterface = null;

    private FiscalPrinterProvider() {
    }

    public static FiscalPrinterProvider getInstance() {
        if (instance == null) {
            instance = new FiscalPrinterProvider();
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
        // Locking on this makes the null check and the fetch one step, so concurrent callers do
        // not both call getFiscal.
        synchronized (this) {
            if (service == null) {
                return null;
            } else {
                if (cachedInterface == null) {
                    try {
                        // A RemoteException is swallowed and the cache stays null. The call
                        // returns null, and the next call retries getFiscal.
                        cachedInterface = service.getFiscal();
                    } catch (RemoteException e) {

                    }
                }
                return cachedInterface;
            }
        }
    }
}

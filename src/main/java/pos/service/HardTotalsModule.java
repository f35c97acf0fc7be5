/*
 * Holds one shared PosControl handle for a list of BaseJposControl listeners and hands out a
 * device interface fetched from it. The connector drives connect and disconnect; each replaces the
 * stored service, clears the cached interface and then calls every listener in the order it was
 * added. getInterface reads the service under the object lock and returns null whenever no service
 * is set.
 */
package pos.service;

import android.os.IInterface;
import android.os.RemoteException;

import app.jpos.BaseJposControl;

import java.util.ArrayList;
import java.util.List;

public class HardTotalsModule implements ServiceConnectionManager {

	private static HardTotalsModule instance;
	private List listeners;
	private PosControl service;
	private HardTotals cachedInterface;

	private HardTotalsModule() {
		listeners = new ArrayList();
		service = null;
		cachedInterface = null;
	}

    /**
     * Lazily created on the first call; every later call returns the same object.
     */
    public static HardTotalsModule getInstance() {
        if (instance == null)
            instance = new HardTotalsModule();
        return instance;
    }

    @Override
    public void disconnect()
    {
        service = null;
        cachedInterface = null;
        for(int i = 0; i < listeners.size(); i++)
            ((BaseJposControl)listeners.get(i)).onServiceDisconnected();

    }

    @Override
    public void connect(PosControl pos)
    {
        service = pos;
        cachedInterface = null;
        for(int i = 0; i < listeners.size(); i++)
            ((BaseJposControl)listeners.get(i)).onServiceConnected();

    }

    @Override
    public void removeListener(BaseJposControl jposcontrol)
    {
        listeners.remove(jposcontrol);
    }

    @Override
    public void addListener(BaseJposControl jposcontrol)
    {
        // Null controls are dropped; a control added twice is notified twice and needs two
        // removals.
        if (jposcontrol != null)
            listeners.add(jposcontrol);
    }

    @Override
    public IInterface getInterface()
    {
        // Fetched from the bound service once, then cached until the next (re)connect
        synchronized(this)
        {
            PosControl pos = service;
            if (pos != null)
            {
                if (cachedInterface == null)
                    try
                    {
                        cachedInterface = pos.getLed();
                    }
                    catch (RemoteException remoteexception) { }
                // When getLed throws RemoteException the cache stays null, so null is returned and
                // the next call retries.
                return cachedInterface;
            }
        }
        return null;
    }

}

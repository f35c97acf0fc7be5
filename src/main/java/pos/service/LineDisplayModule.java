/*
 * Tracks the bound PosControl service for the BaseJposControl listeners that depend on it and
 * supplies them a LineDisplay obtained through getScanner. connect stores a new service and
 * disconnect clears it; either way the cached interface is reset and every registered listener is
 * called back in list order. getInterface works under the object lock and yields null while no
 * service is present.
 */
package pos.service;

import android.os.IInterface;
import android.os.RemoteException;

import app.jpos.BaseJposControl;

import java.util.ArrayList;
import java.util.List;

public class LineDisplayModule implements ServiceConnectionManager {

	private static LineDisplayModule instance;
	private List listeners;
	private PosControl service;
	private LineDisplay cachedInterface;

	private LineDisplayModule() {
		listeners = new ArrayList();
		service = null;
		cachedInterface = null;
	}

    /**
     * The first call builds the single instance; later calls share it.
     */
    public static LineDisplayModule getInstance() {
        if (instance == null)
            instance = new LineDisplayModule();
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
        // Removes only the first matching entry; a control that is not registered leaves the list
        // unchanged.
        listeners.remove(jposcontrol);
    }

    @Override
    public void addListener(BaseJposControl jposcontrol)
    {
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
                        cachedInterface = pos.getScanner();
                    }
                    catch (RemoteException remoteexception) { }
                // A RemoteException from getScanner leaves the cache null, which is returned here
                // and retried on the next call.
                return cachedInterface;
            }
        }
        return null;
    }

}

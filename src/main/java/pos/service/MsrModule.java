/*
 * Lets BaseJposControl listeners share the bound PosControl service and a MsrService fetched
 * lazily from it through getCashDrawer. The service connector calls connect and disconnect; each
 * replaces the service field, empties the cache and calls back every listener in the order added.
 * getInterface takes the object lock, reads the service once and returns null when there is none.
 */
package pos.service;

import android.os.IInterface;
import android.os.RemoteException;

import app.jpos.BaseJposControl;

import java.util.ArrayList;
import java.util.List;

public class MsrModule implements ServiceConnectionManager {

	private static MsrModule instance;
	private List listeners;
	private PosControl service;
	private MsrService cachedInterface;

	private MsrModule() {
		listeners = new ArrayList();
		service = null;
		cachedInterface = null;
	}

    /**
     * Lazily created; all callers share the one instance.
     */
    public static MsrModule getInstance() {
        if (instance == null)
            instance = new MsrModule();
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
        // The cache is emptied before listeners run, so a listener calling getInterface fetches
        // from the new service rather than reusing the old interface.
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
                        cachedInterface = pos.getCashDrawer();
                    }
                    catch (RemoteException remoteexception) { }
                // Null is returned, and the fetch retried on a later call, if getCashDrawer throws
                // RemoteException.
                return cachedInterface;
            }
        }
        return null;
    }

}

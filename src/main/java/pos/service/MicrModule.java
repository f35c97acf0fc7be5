/*
 * Shares one PosControl service reference among registered BaseJposControl listeners and lazily
 * obtains a MicrService from it by calling getWifi. The connection manager invokes connect and
 * disconnect; both overwrite the service field, forget any cached interface and then notify each
 * listener, first added first. getInterface locks the object, copies the service field and answers
 * null when none is set.
 */
package pos.service;

import android.os.IInterface;
import android.os.RemoteException;

import app.jpos.BaseJposControl;

import java.util.ArrayList;
import java.util.List;

public class MicrModule implements ServiceConnectionManager {

	private static MicrModule instance;
	private List listeners;
	private PosControl service;
	private MicrService cachedInterface;

	private MicrModule() {
		listeners = new ArrayList();
		service = null;
		cachedInterface = null;
	}

    /**
     * The singleton is built on first use, and the same object is returned from then on.
     */
    public static MicrModule getInstance() {
        if (instance == null)
            instance = new MicrModule();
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
        // A null control is ignored, so it never reaches the listener loops, which cast each entry
        // to BaseJposControl.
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
                        cachedInterface = pos.getWifi();
                    }
                    catch (RemoteException remoteexception) { }
                // If getWifi throws RemoteException nothing is cached, so this returns null and
                // the next call asks again.
                return cachedInterface;
            }
        }
        return null;
    }

}

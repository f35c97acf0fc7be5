/*
 * Holds the bound PosControl service for registered BaseJposControl listeners and lazily obtains a
 * PinPadService from it with getTouchScreen. connect and disconnect, driven by the service
 * connector, each reset the service field and the cache before calling every listener in insertion
 * order. getInterface runs under the object lock and returns null while no service is set.
 */
package pos.service;

import android.os.IInterface;
import android.os.RemoteException;

import app.jpos.BaseJposControl;

import java.util.ArrayList;
import java.util.List;

public class PinPadModule implements ServiceConnectionManager {

	private static PinPadModule instance;
	private List listeners;
	private PosControl service;
	private PinPadService cachedInterface;

	private PinPadModule() {
		listeners = new ArrayList();
		service = null;
		cachedInterface = null;
	}

    /**
     * The first call creates the shared instance; later calls reuse it.
     */
    public static PinPadModule getInstance() {
        if (instance == null)
            instance = new PinPadModule();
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
        // Only the first equal entry is removed; removing a control that is not in the list does
        // nothing.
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
                        cachedInterface = pos.getTouchScreen();
                    }
                    catch (RemoteException remoteexception) { }
                // On a RemoteException from getTouchScreen the cache is left null; that null is
                // returned and the next call retries.
                return cachedInterface;
            }
        }
        return null;
    }

}

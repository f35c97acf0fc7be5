/*
 * Connects a set of BaseJposControl listeners to the shared PosControl service and lazily obtains
 * a MotionSensorService from it via getPowerMonitor. connect and disconnect, called by the service
 * connector, swap the stored service, reset the cached interface and call every listener in
 * insertion order. getInterface runs under the object lock and gives null until a service has been
 * supplied.
 */
package pos.service;

import android.os.IInterface;
import android.os.RemoteException;

import app.jpos.BaseJposControl;

import java.util.ArrayList;
import java.util.List;

public class MotionSensorModule implements ServiceConnectionManager {

	private static MotionSensorModule instance;
	private List listeners;
	private PosControl service;
	private MotionSensorService cachedInterface;

	private MotionSensorModule() {
		listeners = new ArrayList();
		service = null;
		cachedInterface = null;
	}

    /**
     * The single instance is created on the first call and reused after that.
     */
    public static MotionSensorModule getInstance() {
        if (instance == null)
            instance = new MotionSensorModule();
        return instance;
    }

    @Override
    public void disconnect()
    {
        service = null;
        cachedInterface = null;
        // The fields are cleared before this loop, so a listener that calls getInterface from its
        // callback already gets null.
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
                        cachedInterface = pos.getPowerMonitor();
                    }
                    catch (RemoteException remoteexception) { }
                // A RemoteException from getPowerMonitor keeps the cache null; null is returned
                // and the fetch is retried next time.
                return cachedInterface;
            }
        }
        return null;
    }

}

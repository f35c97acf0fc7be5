/*
 * Keeps one shared link to a PosControl service and tells registered BaseJposControl listeners
 * when that link appears or goes away. connect and disconnect replace the stored service and drop
 * the cached keyboard before notifying listeners in registration order, so a listener that calls
 * getInterface from its callback sees the new state. getInterface fetches the keyboard on first
 * use and keeps it until the next connect or disconnect.
 */
package pos.service;

import android.os.IInterface;
import android.os.RemoteException;

import app.jpos.BaseJposControl;

import java.util.ArrayList;
import java.util.List;

public class PosConnection implements ConnectionHandler
{
    private List listeners = new ArrayList();
    private PosControl service = null;
    private static PosConnection instance = null;

    private PosConnection()
    {
    }

    private KeyboardService keyboard = null;

    public static PosConnection getInstance()
    {
        if ( instance == null )
        {
            instance = new PosConnection();
        }

        return instance;
    }

    @Override
    public void disconnect()
    {
        service = null;
        keyboard = null;

        for ( int i=0; i<listeners.size(); ++i )
        {
            ((BaseJposControl)listeners.get(i)).onServiceDisconnected();
        }
    }

    @Override
    public void connect( PosControl s )
    {
        service = s;
        keyboard = null;

        for ( int i=0; i<listeners.size(); ++i )
        {
            ((BaseJposControl)listeners.get(i)).onServiceConnected();
        }
    }

    @Override
    public void removeListener(BaseJposControl listener)
    {
        listeners.remove( listener );
    }

    @Override
    public void addListener( BaseJposControl listener )
    {
        // Null is ignored, but the same listener added twice is notified twice.
        if ( listener != null )
        {
            listeners.add( listener );
        }
    }

	@Override
	public IInterface getInterface() 
	{ 
	    synchronized (this)
	    {
	        if ( service != null )
	        {
	            if ( keyboard == null )
	            {
	                try {
						// A RemoteException or a null reply leaves keyboard null, so the next call
						// asks the service again.
						keyboard  = service.getKeyboard();
					} catch (RemoteException e) {
						// keyboard stays null if the service call fails
					}
	            }
	            
	            return keyboard;
	        }
	        else
	        {
	            return null;
	        }
        }
    };
}

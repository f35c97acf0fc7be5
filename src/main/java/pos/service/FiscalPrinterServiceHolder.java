/*
 * Caches the h0_2 value returned by a PosControl's getCoinAcceptor call so repeated getInterface
 * calls reuse it. connect swaps in a new PosControl and empties the cache, disconnect empties
 * both, and registered listeners are told of each change in the order they were added.
 */
package pos.service;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import pos.service.h0_2;

public class FiscalPrinterServiceHolder implements ServiceConnectionManager
{
    private static FiscalPrinterServiceHolder instance;

    private PosControl service = null;
    /**
     * Filled only by getInterface and only while a PosControl is stored.
     */
    private h0_2 cachedInterface = null;

    private List listeners = new ArrayList();

    private FiscalPrinterServiceHolder()
    {

    }

    public static FiscalPrinterServiceHolder getInstance()
    {
        if(instance==null)
        {
            instance = new FiscalPrinterServiceHolder();
        }
        return instance;
    }

    @Override
    public void disconnect()
    {
        service = null;
        cachedInterface = null;
        for(int i = 0 ; i < listeners.size() ; i++)
        {
            ((r8.a_2)listeners.get(i)).onServiceDisconnected();
        }
    }

    @Override
    public void connect(PosControl pos)
    {
        synchronized(this)
        {
            service = pos;
            cachedInterface = null;
        }
        for(int i = 0 ; i < listeners.size() ; i++)
        {
            ((r8.a_2)listeners.get(i)).onServiceConnected();
        }
    }

    @Override
    public void removeListener(r8.a_2 listener) {
        listeners.remove(listener);
    }

    @Override
    public void addListener(r8.a_2 listener) {
        // Null is ignored; duplicates are kept, so a listener added twice hears each change twice.
        if(listener != null)
            listeners.add(listener);
    }

    @Override
    public IInterface getInterface()
    {
        synchronized(this)
        {
            if(service!=null)
            {
                if(cachedInterface==null)
                {
                    // If getCoinAcceptor throws RemoteException, the failure is swallowed, null is
                    // returned and the next call retries.
                    try
                    {
                        cachedInterface = service.getCoinAcceptor();
                    }
                    catch(RemoteException e)
                    {
                    }
                }

                return cachedInterface;
            }
        }
        return null;
    }
}

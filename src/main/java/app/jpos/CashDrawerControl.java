/*
 * Cash-drawer control that sends each operation to the interface from CashDrawerService and
 * records the outcome in the state kept by the base class. open must come first: it gets the
 * device handle, marks the control open and registers data and status stubs, and every other
 * method throws the not-opened error until then. RemoteException and SecurityException are mapped
 * through ErrorMapper.toError and any other exception through ErrorMapper.unhandledError, so
 * callers only ever see DeviceControlException. close leaves the control closed even when the
 * service call fails.
 */
package app.jpos;

import android.os.RemoteException;

import events.PosDataListener;
import events.StatusListener;

import pos.service.CashDrawerService;
import pos.service.ErrorMapper;
import service.ICashDrawer;

public class CashDrawerControl extends BaseJposControl
{
    protected String description  = "JavaPOS CashDrawer Device Control";
    protected int    jposVersion  = 1014000; // version 1.14.0

    /**
     * commu. service connection Constructor
     */
    public CashDrawerControl( )
    {
        super( );
        // The connection from CashDrawerService.getInstance; its interface is fetched again on
        // each call through getServiceInterface.
        serviceConnection = CashDrawerService.getInstance( );
    }

    /**
     * claim device
     * @param timeout claim timeout
     * @throws DeviceControlException
     */
    @Override
    public void claim2( int timeout ) throws DeviceControlException
    {
        if ( !opened )
        {
            // Claiming needs an open control. The claim is recorded only after setMode returns, so
            // a failed claim leaves claimed unchanged.
            throw ErrorMapper.notOpened( );
        }
        try
        {
            ICashDrawer cashDrawer = (ICashDrawer)getServiceInterface( );
            // setMode is the service call used to claim, with the caller's timeout passed
            // unchanged.
            cashDrawer.setMode( deviceHandle, timeout );

            // store result
            updateClaim( true, timeout );

        }
        catch ( RemoteException|SecurityException e )
        {
            throw ErrorMapper.toError( e );
        }
        catch ( Exception e )
        {
            throw ErrorMapper.unhandledError( e );
        }
    }

    /**
     * open service client using serviceConnector
     * @param deviceName on which device want to open
     * @throws DeviceControlException
     */
    @Override
    synchronized public void open( String deviceName ) throws DeviceControlException
    {
        if ( opened )
        {
            // Rejects a second open with code 106 before the service is contacted.
            throw new DeviceControlException( 106, "Device Control already open" );
        }

        try
        {
            ICashDrawer cashDrawer = (ICashDrawer)getServiceInterface( );

            // Passes the current handle and whatever callback stubs already exist. On a first open
            // these stubs are null; on a recovery reopen they are the stubs from before the
            // disconnect.
            deviceHandle = cashDrawer.beginTransaction(
                               deviceHandle, deviceName, null, dataCallback, outputCallback, statusCallback, directIoCallback, null );

            // Must run before the two add calls below, because they register stubs only while the
            // control is opened.
            updateOpen( true, deviceName );

            // add default data listener
            addDataListener( null );

            // add default status listener
            addStatusListener( null );

        }
        catch ( RemoteException|
                SecurityException re )
        {
            throw ErrorMapper.toError( re );
        }
        catch ( Exception e )
        {
            throw ErrorMapper.unhandledError( e );
        }
    }

    /**
     * enable device
     * @param enable for enable
     * @throws DeviceControlException
     */
    @Override
    public void setDeviceEnabled2( boolean enable ) throws DeviceControlException
    {
        if ( !opened )
        {
            throw ErrorMapper.notOpened( );
        }
        try
        {
            ICashDrawer cashDrawer = (ICashDrawer)getServiceInterface( );
            // The service receives the flag as given, but locally the device counts as enabled
            // only if it is also claimed.
            cashDrawer.setEnabled( deviceHandle, enable );

            // store result to local field
            updateDeviceEnabled( enable );

        }
        catch ( RemoteException|SecurityException e )
        {
            throw ErrorMapper.toError( e );
        }
        catch ( Exception e )
        {
            throw ErrorMapper.unhandledError( e );
        }
    }

    /**
     * register action when power status changed
     * @param powerNotify power notify mode
     * @throws DeviceControlException
     */
    @Override
    public void setPowerNotify2( int powerNotify ) throws DeviceControlException
    {
        if ( !opened )
        {
            throw ErrorMapper.notOpened( );
        }
        try
        {
            ICashDrawer cashDrawer = (ICashDrawer)getServiceInterface( );
            // setValue carries the power-notify mode. A nonzero value is kept so recovery can send
            // it again.
            cashDrawer.setValue( deviceHandle, powerNotify );

            // store result to local field
            updatePowerNotify( powerNotify );

        }
        catch ( RemoteException|SecurityException e )
        {
            throw ErrorMapper.toError( e );
        }
        catch ( Exception e )
        {
            throw ErrorMapper.unhandledError( e );
        }
    }

    /**
     * add data event listener
     * @param listener listener to add
     * @see PosDataListener
     */
    public void addDataListener( PosDataListener listener )
    {
        // Passing null adds no listener but still creates and registers the data stub when
        // listeners are already present, which is how open attaches them.
        synchronized ( dataListeners )
        {
            if ( listener != null )
            {
                dataListeners.addElement( listener );
            }

            // The callback is created and registered at most once while it is non-null. A
            // RemoteException or SecurityException here clears it, so a later call registers again.
            if ( ( opened )
                    && ( dataCallback == null )
                    && ( dataListeners.size( ) != 0 ) )
            {
                try
                {
                    dataCallback = new DataCallback( );
                    ICashDrawer cashDrawer = (ICashDrawer)getServiceInterface( );
                    // setDrawerCallback hands the data stub to the service for this handle.
                    cashDrawer.setDrawerCallback( deviceHandle, dataCallback );
                }
                catch ( RemoteException|SecurityException re )
                {
                    dataCallback = null;
                }
            }
        }
    }

    /**
     * add status update listener
     * @param listener listener to add
     * @see StatusListener
     */
    public void addStatusListener( StatusListener listener )
    {
        // Same pattern as addDataListener, but for status listeners; the stub reaches the service
        // through setScannerCallback.
        synchronized ( statusListeners )
        {
            if ( listener != null )
            {
                statusListeners.addElement( listener );
            }

            if ( ( opened )
                    && ( statusCallback == null )
                    && ( statusListeners.size( ) != 0 ) )
            {
                try
                {
                    statusCallback = new StatusCallback( );
                    ICashDrawer cashDrawer = (ICashDrawer)getServiceInterface( );
                    cashDrawer.setScannerCallback( deviceHandle, statusCallback );
                }
                catch ( RemoteException|SecurityException re )
                {
                    // Cleared on failure so a later call tries the registration again.
                    statusCallback = null;
                }
            }
        }
    }

    /**
     * close device and remove all listeners.
     * @throws DeviceControlException
     */
    synchronized public void close( ) throws DeviceControlException
    {
        if ( !opened )
        {
            throw ErrorMapper.notOpened( );
        }

        try
        {
            ICashDrawer cashDrawer = (ICashDrawer)getServiceInterface( );
            // The callback stubs are dropped only if the service close returns normally.
            cashDrawer.close( deviceHandle );

            // remove all callbacks interface
            directIoCallback = null;
            dataCallback = null;
            outputCallback = null;
            statusCallback = null;

        }
        catch ( RemoteException|
                SecurityException re )
        {
            throw ErrorMapper.toError( re );
        }
        catch ( Exception e )
        {
            throw ErrorMapper.unhandledError( e );
        }
        finally
        {
            // destroy local element.
            deviceHandle = -1;

            // Runs whether or not the service close succeeded, so the control always ends closed
            // with handle -1. The listener vectors keep their entries, and a later open registers
            // new stubs for them.
            updateOpen( false, null );
        }
    }

    //-------------------------------------------------------------------------
    // CashDrawer Interface
    //

    /**
     * @return drawer status
     * @throws DeviceControlException
     */
    public boolean isDrawerOpen( ) throws DeviceControlException
    {
        if ( !opened )
        {
            throw ErrorMapper.notOpened( );
        }

        boolean result = false;

        try
        {
            ICashDrawer cashDrawer = (ICashDrawer)getServiceInterface( );
            // Returns the service's answer; any failure throws instead of returning the initial
            // false.
            result = cashDrawer.isDrawerOpen( deviceHandle );
        }
        catch ( RemoteException|SecurityException e )
        {
            throw ErrorMapper.toError( e );
        }
        catch ( Exception e )
        {
            throw ErrorMapper.unhandledError( e );
        }

        return result;
    }

    public void openDrawer( ) throws DeviceControlException
    {
        if ( !opened )
        {
            throw ErrorMapper.notOpened( );
        }

        try
        {
            ICashDrawer cashDrawer = (ICashDrawer)getServiceInterface( );
            // Sends the open request for this handle and changes no local state.
            cashDrawer.openDrawer( deviceHandle );
        }
        catch ( RemoteException|SecurityException e )
        {
            throw ErrorMapper.toError( e );
        }
        catch ( Exception e )
        {
            throw ErrorMapper.unhandledError( e );
        }
    }

    /**
     * release device
     * @throws DeviceControlException
     */
    public void release( ) throws DeviceControlException
    {
        if ( !opened )
        {
            throw ErrorMapper.notOpened( );
        }

        try
        {
            ICashDrawer cashDrawer = (ICashDrawer)getServiceInterface( );
            // reset is the service call used to release. Only after it returns is the claim
            // cleared locally, which also clears deviceEnabled.
            cashDrawer.reset( deviceHandle );
            updateClaim( false, -1 );
        }
        catch ( RemoteException|SecurityException re )
        {
            throw ErrorMapper.toError( re );
        }
        catch ( Exception e )
        {
            throw ErrorMapper.unhandledError( e );
        }
    }
}

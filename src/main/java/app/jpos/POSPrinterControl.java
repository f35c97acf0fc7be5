/*
 * POS-printer control that sends each call to the interface from PosPrinterService and records the
 * outcome in the base-class state. open gets the device handle and registers stubs for any data,
 * status, error and direct-IO listeners. After that, claim2, setDeviceEnabled2 and setPowerNotify2
 * change device state, and cutPaper2 and printData send output. Before open, every method throws
 * the not-opened error. Service and security failures go through ErrorMapper.toError and anything
 * else through ErrorMapper.unhandledError. close ends in the closed state even if the service
 * close fails.
 */
package app.jpos;

import android.os.RemoteException;

import events.PosDataListener;
import events.PosErrorListener;
import events.PrintData;
import events.StatusListener;

import pos.service.ErrorMapper;
import service.IPosPrinter;
import pos.service.PosPrinterService;

/**
 * Inherits recovery and event dispatch, and supplies the printer's service calls and four listener
 * kinds.
 */
public class POSPrinterControl extends BaseJposControl
{
    protected String description  = "JavaPOS POSPrinter Device Control";
    protected int    jposVersion  = 1014000; // version 1.14.0

    /**
     * commu. service connection Constructor
     */
    public POSPrinterControl( )
    {
        super( );
        // Connection that getServiceInterface reads on every call.
        serviceConnection = PosPrinterService.getInstance( );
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
            throw ErrorMapper.notOpened( );
        }
        try
        {
            IPosPrinter posPrinter = (IPosPrinter)getServiceInterface( );
            // The claim is sent as setMode with the caller's timeout. The base-class claim fields
            // change only if this returns, and they stay as they are during a recovery replay.
            posPrinter.setMode( deviceHandle, timeout );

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
            // A second open fails with code 106 before the service is contacted.
            throw new DeviceControlException( 106, "Device Control already open" );
        }

        try
        {
            IPosPrinter posPrinter = (IPosPrinter)getServiceInterface( );

            // Existing stubs, which may be null, go with the request, and the returned handle
            // replaces the old one.
            deviceHandle = posPrinter.beginTransaction(
                               deviceHandle, deviceName, null, dataCallback, outputCallback, statusCallback, directIoCallback, null );

            // Sets opened first, because the four add calls below register stubs only while the
            // control is open.
            updateOpen( true, deviceName );

            // add default data listener
            addDataListener( null );

            // add default status listener
            addStatusListener( null );

            // add default error listener
            addErrorListener( null );

            // add default direct io listener
            addDirectIoListener( null );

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
            IPosPrinter posPrinter = (IPosPrinter)getServiceInterface( );
            // The service gets the flag as given. Locally the device becomes enabled only when it
            // is opened and claimed.
            posPrinter.setEnabled( deviceHandle, enable );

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
     * @param powerNotify Power Notify Mode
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
            IPosPrinter posPrinter = (IPosPrinter)getServiceInterface( );
            // The power-notify mode goes through setValue; a nonzero value is kept for replay
            // after a reconnect.
            posPrinter.setValue( deviceHandle, powerNotify );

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
        // Locks dataListeners so the append and the one-time stub creation happen together. A null
        // argument skips the append and only attempts registration.
        synchronized ( dataListeners )
        {
            if ( listener != null )
            {
                dataListeners.addElement( listener );
            }

            if ( ( opened )
                    && ( dataCallback == null )
                    && ( dataListeners.size( ) != 0 ) )
            {
                try
                {
                    dataCallback = new DataCallback( );
                    IPosPrinter posPrinter = (IPosPrinter)getServiceInterface( );
                    // setDrawerCallback attaches the data stub for this handle.
                    posPrinter.setDrawerCallback( deviceHandle, dataCallback );
                }
                catch ( RemoteException|SecurityException re )
                {
                    dataCallback = null;
                }
            }
        }
    }

    /**
     * add error event listener
     * @param listener listener to add
     * @see PosErrorListener
     */
    public void addErrorListener( PosErrorListener listener )
    {
        // Error listeners are served by the OutputCallback stub, which the service receives
        // through setStatusCallback. That stub copies each listener result back to the service.
        synchronized ( errorListeners )
        {
            if ( listener != null )
            {
                errorListeners.addElement( listener );
            }

            if ( ( opened )
                    && ( outputCallback == null )
                    && ( errorListeners.size( ) != 0 ) )
            {
                try
                {
                    outputCallback = new OutputCallback( );
                    IPosPrinter posPrinter = (IPosPrinter)getServiceInterface( );
                    posPrinter.setStatusCallback( deviceHandle, outputCallback );
                }
                catch ( RemoteException|SecurityException re )
                {}
            }

        }
    }

    /**
     * add direct io event listener
     * @param listener listener to add
     * @see PrintData
     */
    public void addDirectIoListener( PrintData listener )
    {
        // Direct-IO listeners are served by DirectIoCallback, which is attached through
        // setPrinterCallback and delivers output-complete events.
        synchronized ( directIoListeners )
        {
            if ( listener != null )
            {
                directIoListeners.addElement( listener );
            }

            if ( ( opened )
                    && ( directIoCallback == null )
                    && ( directIoListeners.size( ) != 0 ) )
            {
                try
                {
                    directIoCallback = new DirectIoCallback( );
                    IPosPrinter posPrinter = (IPosPrinter)getServiceInterface( );
                    posPrinter.setPrinterCallback( deviceHandle, directIoCallback );
                }
                catch ( RemoteException|SecurityException re )
                {}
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
        // Status listeners are served by StatusCallback, attached through setScannerCallback. If
        // attaching fails, the field is set back to null so a later call tries again.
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
                    IPosPrinter posPrinter = (IPosPrinter)getServiceInterface( );
                    posPrinter.setScannerCallback( deviceHandle, statusCallback );
                }
                catch ( RemoteException|SecurityException re )
                {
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
            IPosPrinter posPrinter = (IPosPrinter)getServiceInterface( );
            // On a normal return all four stubs are discarded, so the next open starts without
            // any.
            posPrinter.close( deviceHandle );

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

            // Runs in the finally block, so even a failed service close leaves the control closed,
            // with handle -1, its settings reset and this control detached from the connection.
            updateOpen( false, null );
        }
    }

    //-------------------------------------------------------------------------
    // POSPrinter Interface
    //

    public void cutPaper2( int percentage ) throws DeviceControlException
    {
        if ( !opened )
        {
            throw ErrorMapper.notOpened( );
        }

        try
        {
            IPosPrinter posPrinter = (IPosPrinter)getServiceInterface( );
            // The percentage is passed through with no range check here, and no local state
            // changes.
            posPrinter.cutPaper( deviceHandle, percentage );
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
     * Sends the text to the given station through printString. Neither value is checked locally.
     */
    public void printData( int station, String data ) throws DeviceControlException
    {
        if ( !opened )
        {
            throw ErrorMapper.notOpened( );
        }

        try
        {
            IPosPrinter posPrinter = (IPosPrinter)getServiceInterface( );
            posPrinter.printString( deviceHandle, station, data );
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
            IPosPrinter posPrinter = (IPosPrinter)getServiceInterface( );
            // reset releases the device in the service. The local claim and enable flags are
            // cleared only after it returns.
            posPrinter.reset( deviceHandle );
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
    // end of POSPrinterControl

}

/*
 * Keeps the client-side state of one opened device (open, claim, enable, power-notify mode and
 * service handle) and replays that state after the bound service drops and reconnects. Subclasses
 * call the update methods after each successful service call, so the fields mirror what the
 * service was told. While open, updateOpen adds this control as a listener of serviceConnection.
 * On disconnect, opened is cleared and a status event is posted to the main thread. On reconnect,
 * a background thread calls open, setPowerNotify2, claim2 and setDeviceEnabled2 in that order with
 * recovering set, so the saved values survive the replay. Four inner stubs turn service callbacks
 * into events and pass each event to the matching listener vector.
 */
package app.jpos;

import android.os.Handler;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import java.util.Vector;

import events.PosDataEvent;
import events.PosDataListener;
import events.PosErrorEvent;
import events.PosErrorListener;
import events.PosOutputCompleteEvent;
import events.PosStatusUpdateEvent;
import events.PrintData;
import events.StatusListener;

import pos.service.ConnectionHandler;
import service.DataInfo;
import pos.service.DrawerCallback;
import service.ErrorInfo;
import service.IErrorListener;
import service.IOutputCompleteListener;
import service.IStatusUpdateListener;
import pos.service.OutputId;
import service.Status;

/**
 * Subclasses supply serviceConnection in their constructors and implement the four replay methods,
 * each of which calls the service and then the matching update method.
 */
public abstract class BaseJposControl
{
    /**
     * Holds the timeout of the last successful claim so recovery can claim again with the same
     * value; it is -1 whenever the control is not claimed.
     */
    protected int claimId  = -1;
    /**
     * Set only by the recovery thread around its replay. While it is true, updateClaim,
     * updateDeviceEnabled and updatePowerNotify leave the saved fields alone, and updateOpen only
     * sets opened, so the replayed calls cannot erase the values they are restoring.
     */
    protected boolean recovering = false;

    protected boolean claimed;             // this field is valid after open. true if claimed.
    protected boolean deviceEnabled;       // this field is valid after open. true if enabled.
    protected boolean reopenNeeded;        // set on service disconnect if the device was open
    protected int     powerNotify;         // this field is valid after open.
    protected String  logicalName;         // logical name to open

    /**
     * getServiceInterface reads the live interface from this connection, and updateOpen adds this
     * control to it or removes it.
     */
    protected ConnectionHandler serviceConnection;

    /**
     * Bound to the main looper, so the disconnect status event reaches listeners on the main
     * thread whichever thread called onServiceDisconnected.
     */
    public Handler handler = new Handler( Looper.getMainLooper( ) ) {

                             @Override
                             public void handleMessage( Message msg )
                             {
                                 // Only what 300, posted by onServiceDisconnected, is acted on;
                                 // any other message is ignored.
                                 switch (msg.what)
                                 {
                                     case 300: // service disconnected
                                         // statusCallback exists only after a status listener was
                                         // registered while open; without it no event is built.
                                         // The status goes through the same stub the service uses,
                                         // so listeners receive it like any other status update.
                                         if ( statusCallback != null )
                                         {
                                             Log.i( "BaseJposControl", "onServiceDisconnected: fire JPOS_PS_SERVICE_DISCONNECTED status event" );
                                             Status status = new Status( 2005 );
                                             statusCallback.onStatusUpdate( status );
                                         }
                                         break;
                                 }
                             }
                         };

    /**
     * get service interface connector
     * @return IInterface of stub
     * @throws RemoteException if the service is not connected
     */
    protected IInterface getServiceInterface( ) throws RemoteException
    {
        // Turns a missing interface into a RemoteException, so each caller's RemoteException
        // branch maps it through ErrorMapper.toError instead of failing on a null cast.
        IInterface service = serviceConnection.getInterface( );
        if ( service == null )
        {
            throw new RemoteException( "Could not connect to service" );
        }
        return service;
    }

    /**
     * Does nothing unless onServiceDisconnected found the device open. The replay runs on a new
     * thread so this caller is not held up by the service calls. Because this method and
     * onServiceDisconnected are synchronized on the control, reopenNeeded is read and written
     * under one lock.
     */
    public synchronized void onServiceConnected( )
    {
        if ( reopenNeeded )
        {
            Log.i( "BaseJposControl", "onServiceConnected : run recover thread" );
            recoverThread = new Thread( new Runnable( ) {

                                            @Override
                                            public void run( )
                                            {
                                                // restore service connection.
                                                try
                                                {
                                                    // reopen
                                                    Log.i( "BaseJposControl", "onServiceConnected: reopen( " + logicalName + " )" );
                                                    recovering = true;
                                                    // Gets past the already-open check because
                                                    // onServiceDisconnected cleared opened. With
                                                    // recovering set, updateOpen keeps logicalName,
                                                    // claimed, claimId, powerNotify and deviceEnabled.
                                                    // The existing callback stubs and the old
                                                    // deviceHandle are passed to beginTransaction.
                                                    open( logicalName );

                                                    // Power notify.
                                                    if ( powerNotify != 0 )
                                                    {
                                                        Log.i( "BaseJposControl", "onServiceConnected: setPowerNotify( " + powerNotify + " )" );
                                                        // Replayed before the claim. The stored value is
                                                        // nonzero only if it was set while the device was
                                                        // open.
                                                        setPowerNotify2( powerNotify );
                                                    }

                                                    // The claimed flag records a claim; claimId may be
                                                    // negative for a wait-forever timeout.
                                                    // Enable is replayed only after a claim, because
                                                    // updateDeviceEnabled requires claimed.
                                                    if ( claimed )
                                                    {
                                                        Log.i( "BaseJposControl", "onServiceConnected: claim( " + claimId + " )" );
                                                        claim2( claimId );

                                                        // Enabled.
                                                        if ( deviceEnabled )
                                                        {
                                                            Log.i( "BaseJposControl", "onServiceConnected: setDeviceEnabled( true )" );
                                                            // Example: a device that was open, claimed with 1000
                                                            // and enabled is restored by open, claim2(1000) and
                                                            // setDeviceEnabled2(true). A device that was only
                                                            // opened is restored by open alone.
                                                            setDeviceEnabled2( true );

                                                            Log.i( "BaseJposControl", "onServiceConnected: recover done" );
                                                        }
                                                    }
                                                }
                                                catch ( DeviceControlException je )
                                                {
                                                    // A failure stops the replay at that step and is
                                                    // only logged. Later steps are skipped, and the
                                                    // local fields still hold the values from before the
                                                    // disconnect.
                                                    Log.e( "BaseJposControl", je.toString( ) );
                                                }
                                                catch ( Exception e )
                                                {
                                                    Log.e( "BaseJposControl", e.toString( ) );
                                                }
                                                // Cleared even after a failure, so later update
                                                // calls made by the application change local state
                                                // again.
                                                recovering = false;
                                            }
                                        } );
            recoverThread.start( );
        }
    }

    public synchronized void onServiceDisconnected( )
    {
        // Records whether a replay is needed before opened is cleared. A control that was already
        // closed gets no reopen and no event.
        reopenNeeded = opened;
        if ( reopenNeeded )
        {
            opened = false;

            // notify service disconnected to all listeners
            Log.i( "BaseJposControl", "onServiceDisconnected : send MSG_SERVICE_DISCONNECTED message" );
            // Passed to the main-thread handler instead of being fired here.
            handler.obtainMessage( 300, null ).sendToTarget( );
        }
    }

    /**
     * Mirrors a claim or a release. A claim counts only while opened. A release, or a claim while
     * closed, also clears deviceEnabled, because enabling needs a claim. Example: claim2(1000)
     * gives claimed true and claimId 1000; release() then gives false, -1 and disabled.
     */
    protected void updateClaim( boolean claim, int claimTimeout )
    {
        // Don't touch local status while recover.
        if ( recovering )
            return;

        if ( opened && claim )
        {
            // valid
            claimed = true;
            claimId = claimTimeout;
        }
        else
        {
            // invalid
            claimed = false;
            claimId = -1;
            deviceEnabled = false;
        }
    }

    /**
     * Enabled is stored as true only when the control is opened and claimed. Passing false, or
     * lacking either precondition, stores false.
     */
    protected void updateDeviceEnabled( boolean enable )
    {
        // Don't touch local status while recover.
        if ( recovering )
            return;

        if ( opened && claimed && enable )
        {

            // valid
            deviceEnabled = true;
        }
        else
        {
            // invalid
            deviceEnabled = false;
        }

    }

    /**
     * Only the closed-to-open and open-to-closed transitions change anything; a repeated open or
     * close leaves the fields untouched. Both transitions reset claim, enable and power-notify to
     * their defaults.
     */
    protected void updateOpen( final boolean open, final String logicalName )
    {
        // Don't touch local status while recover.
        if ( recovering )
        {
            // During recovery only opened is restored. The saved name and settings are kept, and
            // the listener is not added again, since a disconnect never removed it.
            if ( !opened && open )
            {
                opened = true;
            }
            return;
        }

        // Close path: detaches this control from serviceConnection, then clears the name and all
        // settings.
        if ( opened && !open )
        {
            // Close has completed. remove service connection listener
            serviceConnection.removeListener( this );

            opened = false;
            this.logicalName = null;
            claimed = false;
            powerNotify = 0;
            claimId = -1;
            deviceEnabled = false;
        }
        else if ( !opened && open )
        {
            opened = true;
            this.logicalName = logicalName;
            claimed = false;
            powerNotify = 0;
            claimId = -1;
            deviceEnabled = false;

            // add service connection listener
            serviceConnection.addListener( this );
        }
    }

    /**
     * Zero, or any value while closed, stores 0, which also tells recovery to skip
     * setPowerNotify2.
     */
    protected void updatePowerNotify( int powerNotify )
    {
        if ( recovering )
            return;

        if ( opened && ( powerNotify != 0 ) )
            this.powerNotify = powerNotify;
        else
            this.powerNotify = 0;
    }

    /**
     * Hooks used by the recovery thread to replay state through the subclass's service calls.
     */
    public abstract void claim2( int claimTimeout ) throws DeviceControlException;

    public abstract void setPowerNotify2( int powerNotify ) throws DeviceControlException;

    public abstract void setDeviceEnabled2( boolean enable ) throws DeviceControlException;

    public abstract void open( String deviceName ) throws DeviceControlException;

    /**
     * onServiceDisconnected clears this flag but leaves the other fields, which is what lets
     * recovery's open pass its check.
     */
    protected boolean opened = false;

    /**
     * Handle returned by beginTransaction and sent with every service call; close sets it back to
     * -1.
     */
    protected int deviceHandle = -1;

    private Thread recoverThread;
    /**
     * Listener lists. Each add method locks the vector it changes, and the callback stubs below
     * walk the vectors by index.
     */
    protected Vector genericListeners  = new Vector( );
    protected Vector dataListeners     = new Vector( );
    protected Vector errorListeners    = new Vector( );
    protected Vector directIoListeners = new Vector( );
    protected Vector statusListeners   = new Vector( );
    protected Vector outputListeners   = new Vector( );

    /**
     * Each stub is created at most once per open by its add method and stays null until then; a
     * successful close sets all four back to null.
     */
    protected StatusCallback statusCallback       = null;
    protected OutputCallback outputCallback       = null;
    protected DataCallback   dataCallback         = null;
    protected DirectIoCallback directIoCallback     = null;

    /**
     * Builds one event whose source is this stub and gives it to each status listener in list
     * order, on the thread that delivered the callback.
     */
    class StatusCallback extends IStatusUpdateListener.Stub
    {
        @Override
        public void onStatusUpdate( Status status )
        {
            PosStatusUpdateEvent event = new PosStatusUpdateEvent( this, status.getStatus( ) );
            if ( statusListeners.size( ) > 0 )
            {
                for ( int i = 0; i < statusListeners.size( ); i++ )
                {
                    StatusListener l = (StatusListener)statusListeners.elementAt( i );
                    l.statusUpdateOccurred( event );
                }
            }
        }
    };

    /**
     * Gives the service error to each PosErrorListener, then copies the result held by the event
     * back into errorInfo, so the service sees the response the listeners left.
     */
    class OutputCallback extends IErrorListener.Stub
    {
        @Override
        public void onError( ErrorInfo errorInfo )
        {
            PosErrorEvent event = new PosErrorEvent( this, errorInfo.getErrorCode( ), errorInfo.getExtendedCode( ), errorInfo.getErrorLocus( ), errorInfo.getErrorResponse( ) );
            if ( errorListeners.size( ) > 0 )
            {
                for ( int i = 0; i < errorListeners.size( ); i++ )
                {
                    PosErrorListener l = (PosErrorListener)errorListeners.elementAt( i );
                    l.errorOccurred( event );
                }
            }
            errorInfo.setResult( event.getResult( ) );
        }
    };

    /**
     * Like the error stub, it returns the listeners' result code and result flag to the service
     * through dataInfo after all listeners have run.
     */
    class DataCallback extends DrawerCallback.Stub
    {
        @Override
        public void onDataEvent( DataInfo dataInfo )
        {
            PosDataEvent event = new PosDataEvent( this, dataInfo.getDataValue( ), dataInfo.getDataType( ), dataInfo.getDataFlags( ) );
            if ( dataListeners.size( ) > 0 )
            {
                for ( int i = 0; i < dataListeners.size( ); i++ )
                {
                    PosDataListener l = (PosDataListener)dataListeners.elementAt( i );
                    l.dataOccurred( event );
                }
            }
            dataInfo.setResultCode( event.getResultCode( ) );
            dataInfo.setResultFlag( event.getResultFlag( ) );
        }
    };

    /**
     * Wraps the output id in an output-complete event and hands it to each PrintData listener in
     * directIoListeners.
     */
    class DirectIoCallback extends IOutputCompleteListener.Stub
    {
        @Override
        public void onOutputComplete( OutputId outputId )
        {
            PosOutputCompleteEvent event = new PosOutputCompleteEvent( this, outputId.getOutputId( ) );
            if ( directIoListeners.size( ) > 0 )
            {
                for ( int i = 0; i < directIoListeners.size( ); i++ )
                {
                    PrintData l = (PrintData)directIoListeners.elementAt( i );
                    l.outputCompleteOccurred( event );
                }
            }
        }
    };
}

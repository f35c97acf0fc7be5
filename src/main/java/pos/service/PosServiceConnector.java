/*
 * Binds to an external service by explicit package and class, turns the returned binder into a
 * PosControl and fans connection changes out to a fixed table of modules. getInstance builds the
 * singleton and starts the bind. onServiceConnected hands the service to every module in table
 * order and fires the callback once. onServiceDisconnected tells every module and posts a message
 * to a main-thread Handler that binds again, while the connected flag keeps bindService from
 * binding during a live connection.
 */
package pos.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class PosServiceConnector implements ServiceConnection {
	private static PosServiceConnector instance;
    /**
     * Used only as the what of the reconnect message; the handler ignores it and rebinds for any
     * message.
     */
    private static int reconnectWhat = 100;
    private Context context;
    private boolean connected;
    private PosControl service;
    private Callback callback;
    /**
     * Every slot must be non-null, because the connect and disconnect loops call each entry
     * without a check.
     */
    ServiceConnectionManager[] modules;
    private Handler handler;

    private PosServiceConnector(Context context1, Callback callback1)
    {
        connected = false;
        // Rebinds on the main thread after the service went away
        handler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message message)
            {
                // bindService checks connected itself, so a message handled after a reconnect does
                // nothing.
                bindService();
            }
        };
        context = context1;
        callback = callback1;
        // The array size and slot assignments must stay in step: 38 slots, indices 0 to 37, and
        // modules are notified in this index order.
        modules = new ServiceConnectionManager[38];
        modules[0] = JposEntryPopulatorServiceHolder.getInstance();
        modules[1] = DataExchange.getInstance();
        modules[2] = PrintForm.getInstance();
        modules[3] = BaseSyncAdapter.getInstance();
        modules[4] = DeviceHolderD.getInstance();
        modules[5] = Setting.getInstance();
        modules[6] = SignatureCaptureProvider.getInstance();
        modules[7] = FiscalPrinterProvider.getInstance();
        modules[8] = ElectronicValueProvider.getInstance();
        modules[9] = GateProvider.getInstance();
        modules[10] = HardTotalsProvider.getInstance();
        modules[11] = ServiceHolderB.getInstance();
        modules[12] = ServiceHolderF.getInstance();
        modules[13] = ServiceHolderH.getInstance();
        modules[14] = ServiceHolderI.getInstance();
        modules[15] = ServiceHolderJ.getInstance();
        modules[16] = HardTotalsModule.getInstance(); 
        modules[17] = ServiceHolderC.getInstance();
        modules[18] = ItemDispenserServiceHolder.getInstance();
        modules[19] = KeylockServiceHolder.getInstance();
        modules[20] = LightsServiceHolder.getInstance();
        modules[21] = LineDisplayModule.getInstance(); 
        modules[22] = MicrModule.getInstance();
        modules[23] = MotionSensorModule.getInstance();
        modules[24] = MsrModule.getInstance();  
        modules[25] = PinPadModule.getInstance(); 
        modules[26] = DeviceHolderB2.getInstance();
        modules[27] = PosConnection.getInstance();
        modules[28] = PowerConnector.getInstance();
        modules[29] = PrinterConnector.getInstance();
        modules[30] = DeviceHolderD2.getInstance();
        modules[31] = DeviceHolderC2.getInstance();
        modules[32] = ToneIndicatorProvider.getInstance();
        modules[33] = ServiceHolderA.getInstance();
        modules[34] = DeviceHolderL2.getInstance();
        modules[35] = ServiceHolderE.getInstance();
        modules[36] = ServiceHolderG.getInstance();
        modules[37] = DeviceHolderA2.getInstance();
    }

    private void bindService()
    {
        if (!connected)
        {
            Intent intent = new Intent();
            intent.setPackage("com.hp.android.possdk");
            intent.setClassName("com.hp.android.possdk", "com.hp.android.possdk.POSControlSevice");
            // The boolean from bindService is only logged, not acted on.
            Log.i("POSControlSrvClient", "bindService return " + context.bindService(intent, this, 1));
        }
    }

    public static PosServiceConnector getInstance(Context context1, Callback callback1)
    {
        // Only the first call's context and callback are kept; later arguments are ignored and no
        // new bind starts.
        if (instance == null)
        {
            instance = new PosServiceConnector(context1, callback1);
            instance.bindService();
        }
        return instance;
    }

    @Override
    public void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        Log.i("POSControlSrvClient", "service connected");
        service = PosControl.Stub.asInterface(ibinder);
        connected = true;
        // Modules receive the new service before the callback runs, so they are already connected
        // when it fires.
        for(int i = 0; i < modules.length; i++)
            modules[i].connect(service);

        if (callback != null)
        {
            callback.onConnectionChanged();
            // Clearing the callback means it fires only on the first connection, not after a
            // rebind.
            callback = null;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentname)
    {
        Log.i("POSControlSrvClient", "service disconnected");
        connected = false;
        service = null;
        for(int i = 0; i < modules.length; i++)
            modules[i].disconnect();

        // The rebind is posted rather than called, so it runs later on the main looper; with
        // connected now false, bindService goes ahead.
        handler.obtainMessage(reconnectWhat, null).sendToTarget();
    }
}

// Stand-in for the external printer service interface of the POS device (vendor AIDL, not available).
package com.sunmi.extprinterservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import java.io.ByteArrayOutputStream;

/**
 * Printer service reached through a bound binder. Return values: 0 = ok, status codes as the
 * printer reports them.
 */
public interface ExtPrinterService {
    int sendRawData(byte[] data) throws RemoteException;

    int flush() throws RemoteException;

    int getPrinterStatus() throws RemoteException;

    /**
     * Local service side: keeps the bytes sent and reports the printer ready.
     */
    abstract class Stub extends Binder implements ExtPrinterService {
        private final ByteArrayOutputStream sent = new ByteArrayOutputStream();

        public static ExtPrinterService asInterface(IBinder binder) {
            return binder instanceof ExtPrinterService ? (ExtPrinterService) binder : null;
        }

        @Override
        public int sendRawData(byte[] data) {
            sent.write(data, 0, data.length);
            return 0;
        }

        @Override
        public int flush() {
            return 0;
        }

        @Override
        public int getPrinterStatus() {
            return 0;
        }
    }
}

// Stand-in for the built-in printer SDK of the POS device (vendor SDK, not available).
package com.sunmi.printerx;

import android.content.Context;

import com.sunmi.printerx.api.CashDrawerApi;
import com.sunmi.printerx.api.CommandApi;
import com.sunmi.printerx.api.LcdApi;
import com.sunmi.printerx.api.QueryApi;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands out the device's default printer. The printer keeps the ESC/POS bytes sent to it, its
 * drawer state and the digits shown on its customer display.
 */
public class PrinterSdk {
    private static final PrinterSdk INSTANCE = new PrinterSdk();

    private final Printer defaultPrinter = new Printer();

    public static PrinterSdk getInstance() {
        return INSTANCE;
    }

    public void getPrinter(Context context, PrinterListen listener) {
        List<Printer> printers = new ArrayList<Printer>();
        printers.add(defaultPrinter);
        listener.onPrinters(printers);
        listener.onDefPrinter(defaultPrinter);
    }

    public void destroy() {
    }

    public interface PrinterListen {
        void onDefPrinter(Printer printer);

        void onPrinters(List printers);
    }

    public static class Printer {
        private final CommandApi commandApi = new CommandApi();
        private final CashDrawerApi cashDrawerApi = new CashDrawerApi();
        private final QueryApi queryApi = new QueryApi();
        private final LcdApi lcdApi = new LcdApi();

        public CommandApi commandApi() {
            return commandApi;
        }

        public CashDrawerApi cashDrawerApi() {
            return cashDrawerApi;
        }

        public QueryApi queryApi() {
            return queryApi;
        }

        public LcdApi lcdApi() throws SdkException {
            return lcdApi;
        }
    }
}

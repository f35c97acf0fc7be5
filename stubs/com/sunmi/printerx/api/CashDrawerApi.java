// Stand-in for the built-in printer SDK of the POS device (vendor SDK, not available).
package com.sunmi.printerx.api;

/**
 * The drawer opens on request and reads open from then on.
 */
public class CashDrawerApi {
    private boolean open;

    public boolean isOpen() {
        return open;
    }

    public void open(PrintResult result) {
        open = true;
        result.onResult(0, "");
    }
}

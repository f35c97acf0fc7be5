// Stand-in for the built-in printer SDK of the POS device (vendor SDK, not available).
package com.sunmi.printerx.api;

public abstract class PrintResult {
    public abstract void onResult(int resultCode, String message);
}

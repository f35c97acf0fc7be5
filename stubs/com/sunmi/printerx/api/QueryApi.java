// Stand-in for the built-in printer SDK of the POS device (vendor SDK, not available).
package com.sunmi.printerx.api;

import com.sunmi.printerx.enums.Status;

public class QueryApi {
    public Status getStatus() {
        return Status.READY;
    }
}

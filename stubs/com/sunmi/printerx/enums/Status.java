// Stand-in for the built-in printer SDK of the POS device (vendor SDK, not available).
package com.sunmi.printerx.enums;

public enum Status {
    READY,
    OFFLINE,
    ERR_PAPER_OUT,
    ERR_PRINTER_HOT
}

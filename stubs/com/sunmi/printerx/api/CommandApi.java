// Stand-in for the built-in printer SDK of the POS device (vendor SDK, not available).
package com.sunmi.printerx.api;

import java.io.ByteArrayOutputStream;

/**
 * Keeps every ESC/POS command sent to the printer.
 */
public class CommandApi {
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();

    public void sendEscCommand(byte[] data) {
        sent.write(data, 0, data.length);
    }
}

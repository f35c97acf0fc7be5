// Stand-in for the built-in printer SDK of the POS device (vendor SDK, not available).
package com.sunmi.printerx.api;

import com.sunmi.printerx.SdkException;
import com.sunmi.printerx.enums.Command;

/**
 * Customer display of the printer: keeps the digits shown; CLEAR empties it.
 */
public class LcdApi {
    private String digits = "";

    public void config(Command command) throws SdkException {
        if (command == Command.CLEAR) {
            digits = "";
        }
    }

    public void showDigital(String text) throws SdkException {
        digits = text;
    }
}

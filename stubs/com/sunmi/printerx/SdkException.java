// Stand-in for the built-in printer SDK of the POS device (vendor SDK, not available).
package com.sunmi.printerx;

public class SdkException extends Exception {
}

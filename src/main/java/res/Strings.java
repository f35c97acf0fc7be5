/*
 * Copies the app's string resource ids into short-named constants for printer-driver code:
 * address-finder hints, network and browser availability, device states and print failure.
 */
package res;

import com.brideto.cashbox.samposone.R;

/**
 * String resource ids used by the printer drivers.
 */
public final class Strings {
    public static final int addressFinderHint = R.string.txt_printServerAddressFinderHint;
    public static final int addressFinderScanning = R.string.txt_printServerAddressFinderScanning;
    public static final int networkNotAvailable = R.string.txt_networkNotAvailable;
    public static final int noBrowserAvailable = R.string.txt_noBrowserInstalled;
    /**
     * These four are the device status texts, from cover open through error and not ready to
     * ready.
     */
    public static final int printerCoverOpen = R.string.txt_printerDeviceStatusCoverOpen;
    public static final int printerError = R.string.txt_printerDeviceStatusError;
    public static final int printerNotReady = R.string.txt_printerDeviceStatusNotReady;
    public static final int printerReady = R.string.txt_printerDeviceStatusReady;
    public static final int printingFailed = R.string.txt_printingFailed;
}

package com.brideto.cashbox.model.devices.barcodescanner;

import android.app.Activity;

/**
 * Schnittstellenbeschreibung für einen Barcodescanner.
 */
public interface BarcodeScanner {

    public static interface ResultListener {
        // diese Methode wird nach dem Einscannen mit den Scanninhalt aufgerufen
        public void onResult(String barcode);
    }

    /**
     * Results may arrive later, as several onResult calls for one scan, or never.
     */
    public void triggerScan(final Activity activity, final ResultListener resultListener);

}

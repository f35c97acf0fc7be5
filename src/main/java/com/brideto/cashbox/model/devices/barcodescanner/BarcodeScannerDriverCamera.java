/*
 * Shows a camera preview dialog that decodes one barcode and passes each newline-separated part of
 * its text to the caller's listener. triggerScan checks the camera permission first, and only when
 * it is granted builds a ScannerDialog. The dialog's constructor starts the preview and registers
 * a single-shot decode callback. Both that callback and the dialog's dismiss pause the preview, so
 * the camera stops whether a code is read or the close button is pressed. AVAILABILITY_HANDLER is
 * the check BarcodeScannerType uses to decide whether this driver can be offered.
 */
package com.brideto.cashbox.model.devices.barcodescanner;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.Window;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.devicedriverlib.drivers.DeviceDriver;

import app.devices.printing.ContextManager;
import app.core.AppLog;
import app.model.LicenseManager;
import app.ui2.ImmersiveDialog;
import app.util.BooleanCheck;

import java.util.List;

public class BarcodeScannerDriverCamera extends DeviceDriver implements BarcodeScanner {
    /**
     * Availability needs all three conditions: edition feature level 2, a license of at least
     * version 3.6, and a device that reports any camera. The && chain stops at the first false.
     */
    public static final BooleanCheck AVAILABILITY_HANDLER = new BooleanCheck() {
        @Override
        public boolean check() {
            return (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2)
                    && LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_6)
                    && ContextManager.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        }
    };

    private static class ScannerDialog extends ImmersiveDialog {
        private DecoratedBarcodeView barcodeView;
        private ButtonWithScaledImage closeButton;

        /**
         * The layout must be set before the findViewById lookups, because both views are taken
         * from it.
         */
        public ScannerDialog(Activity activity, final ResultListener resultListener) {
            super(activity);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.fragment_barcodescan_dialog);

            // Referenzen auf Steuerelemente holen
            closeButton = findViewById(R.id.closeBtn);
            barcodeView = findViewById(R.id.barcodeScannerView);

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            // resume starts the camera preview, and decodeSingle then delivers a single decoded
            // result to the callback.
            barcodeView.resume();
            barcodeView.decodeSingle(new BarcodeCallback() {
                @Override
                public void possibleResultPoints(List resultPoints) {

                }

                @Override
                public void barcodeResult(BarcodeResult result) {
                    String data = result.getText();
                    AppLog.debugTagged("Speedy", "BarcodeScannerDriverCamera.decodeSingle: " + data);

                    try {
                        // A scanned text "A\nB" gives two calls, onResult("A") then onResult("B").
                        // A text without a newline gives one call with the whole text.
                        String[] codes = data.split("\n");
                        if ((codes != null) && (resultListener != null)) {
                            // in case multiple barcodes have been put into the result, allow passing this to the result-listener
                            for (String code : codes) {
                                resultListener.onResult(code);
                            }
                        }
                    } catch (Exception e) {
                        // An exception from the listener is logged and not rethrown, so the
                        // preview is still paused and the dialog still closed below. Codes after
                        // the failing one in the same split are skipped.
                        AppLog.debugTagged("Speedy", "BarcodeScannerDriverCamera.decodeSingle: failed with " + e.getClass() + " " + e.getMessage());
                    }
                    barcodeView.pause();

                    // close dialog
                    dismiss();
                }
            });
        }

        @Override
        public void dismiss() {
            super.dismiss();
            // Pausing here covers the close button and any other dismiss, so the camera preview
            // stops whenever the dialog goes away.
            barcodeView.pause();
        }
    }

    ResultListener listener = null;

    public BarcodeScannerDriverCamera(String deviceAddress) {
        super(deviceAddress);
    }

    @Override
    protected void connect(boolean forceValidation) {
    }

    /**
     * If the CAMERA permission is denied, only the permission request is issued: no dialog opens
     * and the listener is not called. The scan has to be triggered again after the permission is
     * granted.
     */
    @Override
    public void triggerScan(final Activity activity, final ResultListener resultListener) {

        //
        // Kamerazugriffsfreigabe notwendig
        //
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            ((Activity) ContextManager.getContext()).requestPermissions(new String[]{Manifest.permission.CAMERA}, 999);
        } else {
            ScannerDialog scannerDialog = new ScannerDialog(activity, resultListener);
            scannerDialog.show();
        }
    }
}

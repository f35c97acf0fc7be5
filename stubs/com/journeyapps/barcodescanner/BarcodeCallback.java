// Stand-in for the scan result callback of zxing-android-embedded.
package com.journeyapps.barcodescanner;

import com.google.zxing.ResultPoint;

import java.util.List;

public interface BarcodeCallback {
  void barcodeResult(BarcodeResult result);

  void possibleResultPoints(List<ResultPoint> resultPoints);
}

// Stand-in for the camera barcode scanner view of zxing-android-embedded (its AAR needs its own
// resources). This machine has no camera, so no code reaches the callback given to decodeSingle.
package com.journeyapps.barcodescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class DecoratedBarcodeView extends FrameLayout {
  private BarcodeCallback callback;
  private boolean resumed;

  public DecoratedBarcodeView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void resume() {
    resumed = true;
  }

  public void pause() {
    resumed = false;
  }

  public void decodeSingle(BarcodeCallback callback) {
    this.callback = callback;
  }
}

// Stand-in for the camera barcode scanner view of zxing-android-embedded (its AAR needs its own
// resources). The camera is replaced by scan(text): a code shown to it while it is resumed goes
// once to the callback given to decodeSingle.
package com.journeyapps.barcodescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class DecoratedBarcodeView extends FrameLayout {
  private BarcodeCallback callback;
  private boolean resumed;

  public DecoratedBarcodeView(Context context) {
    super(context);
  }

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

  public void scan(String text) {
    if (resumed && callback != null) {
      BarcodeCallback single = callback;
      callback = null;
      single.barcodeResult(new BarcodeResult(text));
    }
  }
}

// Stand-in for the preview size value of zxing-android-embedded.
package com.journeyapps.barcodescanner;

public final class Size {
  public final int width;
  public final int height;

  public Size(int width, int height) {
    this.width = width;
    this.height = height;
  }
}

// Stand-in for the scan result of zxing-android-embedded.
package com.journeyapps.barcodescanner;

public class BarcodeResult {
  private final String text;

  public BarcodeResult(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }
}

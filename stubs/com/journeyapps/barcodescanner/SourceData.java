// Stand-in for the camera preview frame of zxing-android-embedded.
package com.journeyapps.barcodescanner;

public class SourceData {
}

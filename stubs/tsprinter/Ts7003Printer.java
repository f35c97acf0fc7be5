// Stand-in for the built-in printer SDK of the POS device, newer version (vendor SDK, not available).
package tsprinter;

import android.graphics.Bitmap;

/**
 * Built-in printer: keeps the text printed. Every call returns 0 (ok).
 */
public class Ts7003Printer {
    private final StringBuilder printed = new StringBuilder();

    public int open() {
        return 0;
    }

    public int close() {
        return 0;
    }

    public int printText(String text) {
        printed.append(text);
        return 0;
    }

    public int setAlignment(int alignment) {
        return 0;
    }

    public int setBold(boolean bold) {
        return 0;
    }

    public void setWidthZoom(int zoom) {
    }

    public void setHeightZoom(int zoom) {
    }

    public int printQrCode(String data, int size) {
        printed.append(data).append('\n');
        return 0;
    }

    public int printBitmap(Bitmap bitmap, int width, int height) {
        return 0;
    }
}

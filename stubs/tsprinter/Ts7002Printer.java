// Stand-in for the built-in printer SDK of the POS device (vendor SDK, not available).
package tsprinter;

import android.graphics.Bitmap;

/**
 * Built-in printer: keeps the text printed, one line per line feed. Every call returns 0 (ok).
 */
public class Ts7002Printer {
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

    public int printTextV1(String text) {
        printed.append(text);
        return 0;
    }

    public int lineFeed() {
        printed.append('\n');
        return 0;
    }

    public int setAlignment(int alignment) {
        return 0;
    }

    public int setBold(int bold) {
        return 0;
    }

    public int setZoomIn(int width, int height) {
        return 0;
    }

    public int printQrCode(String data, int size) {
        printed.append(data).append('\n');
        return 0;
    }

    public int printBitmap(Bitmap bitmap, int width, int height) {
        return 0;
    }
}

package branerix;

import android.graphics.Bitmap;

/**
 * A callback interface to return Bitmap
 */
public interface BitmapCallback {

    /**
     * Invoked when the bitmap has been loaded
     */
    void onBitmapLoaded(Bitmap bitmap);

    /**
     * Reports a rendering failure. BitmapFuture ends its wait on it without a bitmap.
     */
    void error(Throwable e);

}

/*
 * Bridges BitmapCallback to Callable: call blocks until onBitmapLoaded or error counts the latch
 * down, then returns the loaded bitmap, or null after an error.
 */
package branerix;

import android.graphics.Bitmap;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

class BitmapFuture implements Callable, BitmapCallback {

    private CountDownLatch latch = new CountDownLatch(1);
    private Bitmap bitmap;

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        this.bitmap = bitmap;
        latch.countDown();
    }

    @Override
    public Bitmap call() throws InterruptedException {
        latch.await();
        return bitmap;
    }

    @Override
    public void error(Throwable thr) {
        latch.countDown();
    }
}

/*
 * Renders a WebResourceHandler source to a Bitmap by posting a BitmapRenderer to the main looper
 * while the caller blocks until the result arrives or the timeout passes. A BitmapFuture receives
 * the renderer's callback, and a FutureTask wrapping it runs on a one-thread executor so the
 * caller can wait with a timeout. The caller blocks while the render waits in the main looper's
 * queue, so toBitmap must not run on the main thread, or the render cannot start before the wait
 * times out.
 */
package branerix;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import webview.WebResourceHandler;

/**
 * Renders a source into a Bitmap on the main thread and waits for the result
 * up to the configured timeout (in seconds).
 */
public class Html2Bitmap {

    public static class Builder {

        private Context context;
        private WebResourceHandler source;
        /**
         * Defaults: at most 480 by 300, at least 300 wide, opaque, a 15-second timeout and no
         * background colour.
         */
        private int maxWidth = 480;
        private int maxHeight = 300;
        private int minWidth = 300;
        private boolean transparent = false;
        private long timeout = 15;
        private Integer backgroundColor = null;
        

        public Html2Bitmap build() {
            // Context and source are required; a missing one makes build throw
            // NullPointerException.
            Objects.requireNonNull(context);
            Objects.requireNonNull(source);
            return new Html2Bitmap(context, source, maxWidth, maxHeight, minWidth, transparent, timeout, backgroundColor);
        }

        public Builder setMaxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }
        
        public Builder setSource(WebResourceHandler source) {
            this.source = source;
            return this;
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setTransparent(boolean transparent) {
            this.transparent = transparent;
            return this;
        }

        public Builder setBackgroundColor(Integer backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }
        
        public Builder setTimeout(long timeout) {
            this.timeout = timeout;
            return this;
        }
    }

    private final Context context;
    private final WebResourceHandler source;
    private final int maxWidth;
    private final int maxHeight;
    private final int minWidth;
    private boolean transparent;
    private long timeout;
    private Integer backgroundColor;

    private static Bitmap renderBitmap(final Html2Bitmap html2Bitmap) {
        final BitmapFuture bitmapGenerator = new BitmapFuture();
        final FutureTask<Bitmap> future = new FutureTask<Bitmap>(bitmapGenerator);
        final ExecutorService executor = Executors.newFixedThreadPool(1);
        // The executor's thread blocks in BitmapFuture.call until the renderer reports back, which
        // completes the FutureTask.
        executor.execute(future);
        final Handler mainHandler = new Handler(html2Bitmap.context.getMainLooper());
        final BitmapRenderer renderer = new BitmapRenderer(html2Bitmap.context, html2Bitmap.source, html2Bitmap.maxWidth, html2Bitmap.maxHeight, html2Bitmap.minWidth, html2Bitmap.transparent, html2Bitmap.backgroundColor, null);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                renderer.render(bitmapGenerator);
            }
        });

        try {
            // Timeout is in seconds: with the default 15, no callback within 15 seconds gives
            // null. A render error also gives null, because BitmapFuture then returns no bitmap,
            // and that case is not logged.
            return future.get(html2Bitmap.timeout, TimeUnit.SECONDS);
        } catch (InterruptedException | TimeoutException | ExecutionException e) {
            Log.e("BraneRix", html2Bitmap.source.getResources().toString(),e);
            return null;
        } finally {
            // shutdownNow interrupts the executor thread if it is still waiting after a timeout;
            // the renderer is released on the main thread, the same thread render was posted to.
            executor.shutdownNow();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    renderer.release();
                }
            });
        }
    }

    public Bitmap toBitmap() {
        return renderBitmap(this);
    }

    private Html2Bitmap(Context context, WebResourceHandler source, int maxWidth, int maxHeight, int minWidth, boolean transparent,
            long timeout, Integer backgroundColor) {
        this.context = context;
        this.source = source;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.minWidth = minWidth;
        this.transparent = transparent;
        this.timeout = timeout;
        this.backgroundColor = backgroundColor;
    }
}

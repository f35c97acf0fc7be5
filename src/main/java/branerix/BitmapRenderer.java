/*
 * Draws the HTML of a WebResourceHandler into a bitmap through an off-screen WebView. render
 * creates the view, answers every resource request from the handler and lets the handler put the
 * page into the view. onAllLoaded is called both from onPageFinished and by the handler as its
 * listener, and draws only once the page has finished and the handler reports all resources
 * loaded. The bitmap or the error goes to the callback through finish; release destroys the
 * WebView.
 */
package branerix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import webview.AllLoadedListener;
import webview.WebResourceHandler;

/**
 * Renders the HTML of a resource handler in an off-screen WebView and draws it into a bitmap once
 * the page and all its resources are loaded. Must be used on the main looper.
 */
class BitmapRenderer implements AllLoadedListener {
    private final Context context;
    private final WebResourceHandler source;
    private final int maxWidth;
    private final int maxHeight;
    private final int minWidth;
    /**
     * transparent takes precedence over backgroundColor; with neither, the WebView keeps its own
     * background.
     */
    private final boolean transparent;
    private final Integer backgroundColor;
    private final Bitmap.Config bitmapConfig;

    private WebView webView;
    private BitmapCallback callback;
    /**
     * With webView, these let onAllLoaded run its drawing at most once.
     */
    private boolean pageFinished = false;
    private boolean done = false;

    BitmapRenderer(Context context, WebResourceHandler source, int maxWidth, int maxHeight, int minWidth,
                   boolean transparent, Integer backgroundColor, Bitmap.Config bitmapConfig) {
        this.context = context;
        this.source = source;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.minWidth = minWidth;
        this.transparent = transparent;
        this.backgroundColor = backgroundColor;
        this.bitmapConfig = bitmapConfig != null ? bitmapConfig : Bitmap.Config.ARGB_8888;
    }

    void render(BitmapCallback bitmapCallback) {
        callback = bitmapCallback;
        try {
            webView = new WebView(context);
            if (transparent) {
                webView.setBackgroundColor(Color.TRANSPARENT);
            } else if (backgroundColor != null) {
                webView.setBackgroundColor(backgroundColor);
            }
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    // Every request goes to the handler; if it returns null, the WebView loads the
                    // resource itself.
                    return source.load(context, request.getUrl());
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Set before the call, so the check in onAllLoaded passes if the handler has
                    // already finished.
                    pageFinished = true;
                    onAllLoaded();
                }
            });
            source.setListener(this);
            source.injectInto(webView);
        } catch (Throwable t) {
            // Errors while setting up reach the callback; the WebView may already exist and still
            // needs release.
            finish(null, t);
        }
    }

    @Override
    public void onAllLoaded() {
        // Both the page and the handler must be done; a finished render or a released view does
        // nothing.
        if (!pageFinished || !source.allLoaded() || done || webView == null) {
            return;
        }
        try {
            // Width is capped at maxWidth while height is unconstrained, so the measured height is
            // the full content height.
            webView.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // With minWidth 200 and maxWidth 384, a measured width of 150 becomes 200; a measured
            // height of 0 becomes 1, and 3000 with maxHeight 2000 becomes 2000, cutting off the
            // rest.
            int width = Math.max(minWidth, Math.min(maxWidth, webView.getMeasuredWidth()));
            int height = Math.min(maxHeight, Math.max(1, webView.getMeasuredHeight()));
            webView.layout(0, 0, width, height);
            // Math.max keeps the width at least 1 when minWidth and the measured width are both 0,
            // since createBitmap rejects a zero size.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), height, bitmapConfig);
            webView.draw(new Canvas(bitmap));
            finish(bitmap, null);
        } catch (Throwable t) {
            finish(null, t);
        }
    }

    private void finish(Bitmap bitmap, Throwable error) {
        // Set first, so later onAllLoaded calls return at once.
        done = true;
        if (error != null) {
            callback.error(error);
        } else {
            callback.onBitmapLoaded(bitmap);
        }
    }

    /**
     * Only frees the WebView; done and the callback stay as they are.
     */
    void release() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }
}

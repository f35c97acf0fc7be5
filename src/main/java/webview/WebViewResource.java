/*
 * Tracks the outcome for one requested URI. All three completion methods set loaded, so failed
 * resources and those left to the WebView also stop blocking the handler's all-loaded check.
 */
package webview;

import android.net.Uri;

/**
 * Resource from a WebView
 */
public class WebViewResource {

    private final Uri uri;
    private boolean loaded = false;
    /**
     * Set only for resources the handler returned no response for and left to the WebView.
     */
    private boolean nativeLoad = false;
    /**
     * Holds the failure passed to fail; it is reported only through toString.
     */
    private Exception exception;

    public WebViewResource(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void fail(Exception exception) {
        markLoaded();
        this.exception = exception;
    }

    public void markLoaded() {
        this.loaded = true;
    }

    public void markNativeLoaded() {
        markLoaded();
        this.nativeLoad = true;
    }

    @Override
    public String toString() {
        return "WebViewResource{" +
                "uri=" + uri +
                ", loaded=" + loaded +
                ", nativeLoad=" + nativeLoad +
                ", exception=" + exception +
                '}';
    }

}

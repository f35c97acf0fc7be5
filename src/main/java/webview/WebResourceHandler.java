/*
 * Base for handlers that serve WebView resource requests and track whether every requested
 * resource has finished. load records a WebViewResource for each URI and passes it to the
 * subclass's handle. The subclass, or the shared loadFromNetwork, later marks the resource loaded,
 * failed or natively loaded and calls notifyListener. notifyListener fires the weakly held
 * AllLoadedListener once no tracked resource is still pending.
 */
package webview;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class WebResourceHandler {

    /**
     * This creates a default asset handler that loads the resources relative to html2bitmap://android_asset/
     */
    public static WebResourceHandler create(String html) {
        return new AssetResourceHandler(html);
    }

    protected WebResourceResponse loadFromNetwork(final WebViewResource resource) {
        Uri uri = resource.getUri();
        String scheme = uri.getScheme();
        if (scheme.equals("http") || scheme.equals("https")) {
            try {
                URL url = new URL(uri.toString());
                URLConnection connection = url.openConnection();
                CloseNotifyingStream closeNotifyingStream = new CloseNotifyingStream(new CloseNotifyingStream.CloseListener() {
                    @Override
                    public void onClose() {
                        resource.markLoaded();
                        notifyListener();
                    }
                }, connection.getInputStream());
                String contentType = connection.getContentType();
                // Only the part before the first semicolon is the MIME type: text/html;
                // charset=UTF-8 gives text/html, and charsetOf supplies UTF-8.
                String mimeType = contentType != null ? contentType.split(";")[0].trim() : null;
                WebResourceResponse response = new WebResourceResponse(mimeType, charsetOf(contentType), closeNotifyingStream);
                Map<String, List<String>> headerFields = connection.getHeaderFields();
                Map<String, String> simpleHeaders = new HashMap<>();
                // Multi-valued headers are reduced to their first value, because
                // WebResourceResponse takes one string per header name.
                for (String key : headerFields.keySet()) {
                    simpleHeaders.put(key, headerFields.get(key).get(0));
                }
                response.setResponseHeaders(simpleHeaders);
                return response;
            } catch (Exception ex) {
                ex.printStackTrace();
                resource.fail(ex);
                notifyListener();
                return null;
            }
        } else {
            resource.markNativeLoaded();
            notifyListener();
            return null;
        }
    }

    private static String charsetOf(String contentType) {
        if (contentType == null) {
            return null;
        }
        for (String part : contentType.split(";")) {
            String param = part.trim();
            // Matches the eight-character prefix charset= without regard to case, so
            // Charset="utf-8" yields utf-8 once the quotes are removed.
            if (param.regionMatches(true, 0, "charset=", 0, 8)) {
                return param.substring(8).replace("\"", "").trim();
            }
        }
        return null;
    }

    private List<WebViewResource> resources = new ArrayList<WebViewResource>();

    public List<WebViewResource> getResources() {
        return resources;
    }

    /**
     * All loaded?
     */
    public boolean allLoaded() {
        // An empty list counts as all loaded, so a page that requested no sub-resources passes at
        // once.
        for (WebViewResource webViewResource : resources) {
            if (!webViewResource.isLoaded()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Loads resource into Android WebView
     */
    public abstract void injectInto(WebView webView);

    /**
     * Internally loads the resource
     */
    abstract WebResourceResponse handle(Context context, WebViewResource resource);

    /**
     * Loads the resource
     */
    public final WebResourceResponse load(Context context, Uri uri) {
        WebViewResource resource = new WebViewResource(uri);
        // The resource is recorded before handle runs, so a completion or failure reported inside
        // handle is already counted when notifyListener checks the list.
        resources.add(resource);
        return handle(context, resource);
    }

    /**
     * Listener for changes
     */
    private WeakReference<AllLoadedListener> listener;

    void notifyListener() {
        // Fires on every call made while all resources are loaded and the listener is still
        // reachable, so the listener can be invoked more than once.
        AllLoadedListener allLoadedListener = listener != null ? listener.get() : null;
        if (allLoaded() && allLoadedListener != null) {
            allLoadedListener.onAllLoaded();
        }
    }

    public void setListener(AllLoadedListener listener) {
        // Held weakly, so this handler does not keep the listener alive. Once the listener is
        // collected, notifications are dropped.
        this.listener = new WeakReference<AllLoadedListener>(listener);
    }

}

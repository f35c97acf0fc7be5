package webview;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStreamReader;

class AssetResourceHandler extends WebResourceHandler {

    private String html;
    private String baseUrl = "html2bitmap://android_asset/";

    AssetResourceHandler(String html) {
        this.html = html;
    }

    @Override
    public void injectInto(WebView webView) {
        webView.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
    }

    private WebResourceResponse loadAsset(Context context, final WebViewResource resource) {
        // loads asset
        Uri uri = resource.getUri();
        if (uri.getScheme().equals("html2bitmap")) {
            try {
                String mimeType = context.getContentResolver().getType(uri);
                String assetPath = TextUtils.join("/", uri.getPathSegments());
                // This first stream is opened only to read the reader's encoding name and is
                // closed at once. The second open below supplies the bytes the WebView actually
                // reads.
                InputStreamReader reader = new InputStreamReader(context.getAssets().open(assetPath));
                String encoding = reader.getEncoding();
                reader.close();
                // notify listener whenever asset has been fully loaded
                CloseNotifyingStream closeNotifyingStream = new CloseNotifyingStream(new CloseNotifyingStream.CloseListener() {
                    @Override
                    public void onClose() {
                        resource.markLoaded();
                        notifyListener();
                    }
                }, context.getAssets().open(assetPath));
                return new WebResourceResponse(mimeType, encoding, closeNotifyingStream);
            } catch (IOException e) {
                e.printStackTrace();
                resource.fail(e);
                notifyListener();
                return null;
            }
        } else {
            resource.markNativeLoaded();
            notifyListener();
            return null;
        }
    }

    @Override
    WebResourceResponse handle(Context context, WebViewResource resource) {
        Uri uri = resource.getUri();
        String scheme = uri.getScheme();
        if (scheme.equals("html2bitmap")) {
            return loadAsset(context, resource);
        } else if (scheme.equals("http") || scheme.equals("https")) {
            return loadFromNetwork(resource);
        } else {
            // Unsupported schemes count as loaded so they do not hold back allLoaded, but no
            // notifyListener call is made here.
            resource.markLoaded();
            return null;
        }
    }
}

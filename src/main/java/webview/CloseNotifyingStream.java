/*
 * Buffered stream that reports its own closing, so a resource counts as loaded only once the
 * WebView has finished with the stream served to it.
 */
package webview;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class CloseNotifyingStream extends BufferedInputStream {

    interface CloseListener {
        void onClose();
    }

    private final CloseListener listener;

    CloseNotifyingStream(CloseListener listener, InputStream in) {
        super(in);
        this.listener = listener;
    }

    @Override
    public void close() throws IOException {
        // The listener runs after the underlying close and is skipped if that close throws.
        super.close();
        listener.onClose();
    }

    @Override
    public long transferTo(OutputStream out) throws IOException {
        return super.transferTo(out);
    }

}

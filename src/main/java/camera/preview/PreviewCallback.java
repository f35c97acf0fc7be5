package camera.preview;

import camera.PreviewResult;

/**
 * Receives a preview outcome, either as a result or as an exception.
 */
public interface PreviewCallback {
    void onResult(PreviewResult result);
    void onError(Exception exception);
}

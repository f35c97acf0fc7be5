/*
 * Callback pair that receives either preview source data or an exception.
 */
package camera.preview;

import com.journeyapps.barcodescanner.SourceData;

public interface PreviewCallback {
    void onResult(SourceData result);
    void onError(Exception exception);
}

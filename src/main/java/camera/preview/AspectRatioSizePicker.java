/*
 * Scores preview sizes by how close each is to the viewfinder in both scale and aspect ratio, and
 * always uses the full viewfinder as the frame.
 */
package camera.preview;

import android.graphics.Rect;

import com.journeyapps.barcodescanner.Size;

public class AspectRatioSizePicker extends PreviewSizePicker {
    private static float ratioPenalty(float ratio) {
        return ratio < 1 ? 1 / ratio : ratio;
    }

    @Override
    protected float computeScore(Size size, Size viewfinder) {
        if (size.width <= 0 || size.height <= 0) {
            return 0;
        }
        // Both factors are at most 1 for positive sizes; e.g. viewfinder 1000x500 and size
        // 1920x1080 give scale 1/(1.92*2.16)≈0.24 and an aspect penalty of 1.125, cubed ≈1.42, so
        // the score is ≈0.17.
        float scaleScore = 1 / ratioPenalty(size.width * 1f / viewfinder.width) / ratioPenalty(size.height * 1f / viewfinder.height);
        float aspectRatioPenalty = ratioPenalty((size.width * 1f / size.height) / (viewfinder.width * 1f / viewfinder.height));
        return scaleScore * (1 / aspectRatioPenalty / aspectRatioPenalty / aspectRatioPenalty);
    }

    @Override
    public Rect getFrameRect(Size size, Size viewfinder) {
        return new Rect(0, 0, viewfinder.width, viewfinder.height);
    }
}

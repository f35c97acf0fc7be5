/*
 * Base for picking a preview size. Subclasses supply a score and a frame rectangle.
 * sortByPreference orders the given list in place from highest to lowest score, and
 * getBestPreviewSize logs that order and takes its first entry.
 */
package camera.preview;

import android.graphics.Rect;
import android.util.Log;

import com.journeyapps.barcodescanner.Size;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class PreviewSizePicker {
    private static final String TAG = "l";

    protected abstract float computeScore(Size size, Size viewfinder);

    public abstract Rect getFrameRect(Size size, Size viewfinder);

    public List sortByPreference(List sizes, final Size viewfinder) {
        // A null viewfinder leaves the list in its given order.
        if (viewfinder == null) {
            return sizes;
        }

        Comparator<Size> sizeComparator = new Comparator<Size>() {
            @Override
            public int compare(Size size1, Size size2) {
                float score1 = computeScore(size1, viewfinder);
                float score2 = computeScore(size2, viewfinder);
                return Float.compare(score2, score1);
            }
        };
        Collections.sort(sizes, sizeComparator);
        return sizes;
    }

    public Size getBestPreviewSize(List sizes, Size viewfinder) {
        List ordered = sortByPreference(sizes, viewfinder);

        Log.i(TAG, "Viewfinder size: " + viewfinder);
        Log.i(TAG, "Preview in order of preference: " + ordered);
        // An empty list makes get(0) throw IndexOutOfBoundsException.
        return (Size) ordered.get(0);
    }
}

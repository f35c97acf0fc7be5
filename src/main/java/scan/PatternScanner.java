package scan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.detector.PDF417DetectorResult;


/** Finds start and stop patterns of barcodes in a bit matrix. */
public abstract class PatternScanner {

    /**
     * Relative run widths, summing to 17 and 18; findRun scales them to the total width of the
     * runs it measured.
     */
    private static final int[] startPattern = { 8, 1, 1, 1, 1, 1, 1, 3 };
    private static final int[] stopPattern = { 7, 1, 1, 3, 1, 1, 1, 2, 1 };

    /**
     * Slots for findSegment's top-left, top-right, bottom-left and bottom-right corners: 0 and 1
     * hold the start pattern's left edge, 2 and 3 the stop pattern's right edge, and 4 to 7 the
     * inner edges.
     */
    private static final int[] leftOrder = { 0, 4, 1, 5 };
    private static final int[] rightOrder = { 6, 2, 7, 3 };

    /** Try to find patterns on the given image. */
    public static PDF417DetectorResult detectPattern(BinaryBitmap image, Map hints, boolean tryHarder) throws NotFoundException {
        BitMatrix matrix = image.getBlackMatrix();
        List result = scanRows(tryHarder, matrix);
        if (result.isEmpty()) {
            // Nothing found: retry on a transformed copy of the matrix.
            matrix = matrix.clone();
            matrix.rotate180();
            result = scanRows(tryHarder, matrix);
        }
        // The points refer to the returned matrix, which is the transformed copy when the retry
        // ran.
        return new PDF417DetectorResult(matrix, result);
    }

    private static List scanRows(boolean tryHarder, BitMatrix matrix) {
        // Scan from the top; with tryHarder keep searching below each found pattern.
        List result = new ArrayList<>();
        int y = 0;
        int x = 0;
        boolean success = false; // A pattern was found since the last jump down.
        while (y < matrix.getHeight()) {
            ResultPoint[] points = findSegments(matrix, y, x);
            // Each side is either fully set or all null, so slots 0 and 3 tell whether either
            // pattern was found.
            if (points[0] == null && points[3] == null) {
                // An empty search ends the scan unless a pattern was found since the last jump;
                // each jump moves y down by at least 5.
                if (!success) {
                    break;
                }
                success = false;
                x = 0;
                // Slots 1 and 3 are bottom corners, so y becomes the lowest bottom row of all
                // patterns found so far.
                for (ResultPoint[] foundPoints : (List<ResultPoint[]>) result) {
                    if (foundPoints[1] != null) {
                        y = (int) Math.max(y, foundPoints[1].getY());
                    }
                    if (foundPoints[3] != null) {
                        y = Math.max(y, (int) foundPoints[3].getY());
                    }
                }
                y += 5; // Continue 5 rows below the lowest pattern found.
                continue;
            }
            success = true;
            result.add(points);
            if (!tryHarder) {
                break;
            }
            // Continue to the right from the stop pattern's top-right corner, or from the start
            // pattern's if no stop pattern was found; slot 4 is always set when slot 2 is null
            // here.
            if (points[2] != null) {
                x = (int) points[2].getX();
                y = (int) points[2].getY();
            } else {
                x = (int) points[4].getX();
                y = (int) points[4].getY();
            }
        }
        return result;
    }

    private static void placeSegments(ResultPoint[] target, ResultPoint[] source, int[] indices) {
        for (int i = 0; i < indices.length; ++i) {
            target[indices[i]] = source[i];
        }
    }

    /**
     * Returns the average deviation of the counted run widths from the pattern
     * scaled to their total width, or infinity if the runs are too short or a
     * single run deviates too much.
     */
    private static float patternDeviation(int[] array, int[] pattern, float maxIndividualVariance) {
        // Example: runs {16,2,2,2,2,2,2,6} against startPattern total 34 pixels for 17 units, so
        // divisor is 2, the per-run limit becomes 1.6 pixels and the deviation is 0.
        int len = array.length;
        int array_sum = 0;
        int pattern_sum = 0;
        for (int i = 0; i < len; ++i) {
            array_sum += array[i];
            pattern_sum += pattern[i];
        }
        // Fewer pixels than pattern units, including no runs at all, cannot match.
        if (array_sum < pattern_sum) {
            return Float.POSITIVE_INFINITY;
        }
        float divisor = (float) array_sum / (float) pattern_sum;
        maxIndividualVariance *= divisor;
        float variance = 0f;
        for (int i = 0; i < len; ++i) {
            float scale = pattern[i] * divisor;
            float value = array[i];
            float runVariance;
            if (value > scale) {
                runVariance = value - scale;
            } else {
                runVariance = scale - value;
            }
            if (runVariance > maxIndividualVariance) { // Deviation is too great for the segment!
                return Float.POSITIVE_INFINITY;
            }
            // The summed deviations are divided by the total width, giving a fraction that findRun
            // compares with 0.42.
            variance += runVariance;
        }
        // Average deviation.
        return variance / array_sum;
    }

    /**
     * Searches every fifth row from startY for the pattern, moves up to the
     * topmost row that still contains it and then follows it downward until it
     * has not matched for more than 25 rows.
     *
     * Returns the top-left, top-right, bottom-left and bottom-right corners,
     * or only nulls if the pattern is less than 10 rows tall.
     */
    private static ResultPoint[] findSegment(BitMatrix matrix, int height, int width, int startY, int startX, int[] pattern) {
        ResultPoint[] result = new ResultPoint[4];
        int[] counters = new int[pattern.length];
        boolean ended = false;
        int y = startY;
        // Only every fifth row is tested until a match; the upward walk then finds the exact top
        // row.
        for (; y < height; y += 5) {
            int[] segment = findRun(matrix, startX, y, width, false, pattern, counters);
            if (segment != null) {
                // Move up to the top of the pattern.
                while (y > 0) {
                    int[] temp = findRun(matrix, startX, y - 1, width, false, pattern, counters);
                    if (temp == null) {
                        break;
                    }
                    --y;
                    segment = temp;
                }
                result[0] = new ResultPoint(segment[0], y);
                result[1] = new ResultPoint(segment[1], y);
                ended = true;
                break;
            }
        }
        // If no row matched, y is at least height, so the height check below leaves the result all
        // null.
        int stopY = y + 1; // Go down one.

        if (ended) {
            int[] bounds = new int[] {
                (int) result[0].getX(),
                (int) result[1].getX()
            };

            int barMissCount = 0;
            for (; stopY < height; ++stopY) {
                // Each row is searched from the previous match's left edge and accepted only if
                // both ends moved less than 5 columns, so the bounds can follow a slanting
                // pattern.
                int[] e = findRun(matrix, bounds[0], stopY, width, false, pattern, counters);
                if (e != null && Math.abs(bounds[0] - e[0]) < 5 && Math.abs(bounds[1] - e[1]) < 5) {
                    bounds = e;
                    barMissCount = 0;
                } else {
                    // Up to 26 consecutive missing rows are bridged; the 27th ends the search.
                    if (barMissCount > 25) {
                        break; // Stop.
                    }
                    ++barMissCount;
                }
            }
            // Both exits leave stopY on the last matched row. Example: last match at row 100,
            // misses at rows 101 to 127, break at 127 with count 26, and 127 - 27 = 100.
            stopY -= barMissCount + 1;

            result[2] = new ResultPoint(bounds[0], stopY);
            result[3] = new ResultPoint(bounds[1], stopY);
        }

        // If the pattern is less than 10 rows tall, trash. False positive.
        if ((stopY - y) < 10) {
            Arrays.fill(result, null);
        }
        return result;
    }

    /**
     * Looks for the pattern in one row, starting at startX after stepping left
     * over at most three set pixels. Returns the first and last column of the
     * match, or null.
     */
    private static int[] findRun(BitMatrix matrix, int startX, int y, int width, boolean whiteFirst, int[] pattern, int[] counters) {
        Arrays.fill(counters, 0, counters.length, 0);
        int drift = 0;
        // Stepping left over up to three pixels where matrix.e holds lets a start inside the first
        // run still measure that run from its beginning.
        while (matrix.get(startX, y) && startX > 0 && drift++ < 3) {
            startX--;
        }
        int x = startX;
        int patternStart = startX;
        int counterPosition = 0;
        int patternLength = pattern.length;
        boolean isWhite = whiteFirst;
        for (; x < width; x++) {
            // With whiteFirst false, the first run is made of pixels where matrix.e is true.
            if (matrix.get(x, y) != isWhite) {
                counters[counterPosition]++;
            } else {
                // The window is full: test it, and on failure drop two runs so the window still
                // begins with the same kind of run.
                if (counterPosition == patternLength - 1) {
                    if (patternDeviation(counters, pattern, 0.8F) < 0.42F) {
                        return new int[] { patternStart, x };
                    }
                    // Drop the first two runs and keep looking.
                    patternStart += counters[0] + counters[1];
                    // Shifts counters[2..counterPosition] down by two; for 9 runs the last 7 are
                    // kept.
                    System.arraycopy(counters, 2, counters, 0, counterPosition - 1);
                    counters[counterPosition - 1] = 0;
                    counters[counterPosition] = 0;
                    counterPosition--;
                } else {
                    counterPosition++;
                }
                counters[counterPosition] = 1;
                isWhite = !isWhite;
            }
        }
        if (counterPosition == patternLength - 1 && patternDeviation(counters, pattern, 0.8F) < 0.42F) {
            // A match reaching the row end is accepted too, with width - 1 as its end.
            return new int[] { patternStart, x - 1 };
        }
        return null;
    }

    /**
     * Looks for the start pattern and then, from its end, for the stop pattern.
     * The corners are stored at the indices of leftOrder and rightOrder.
     */
    private static ResultPoint[] findSegments(BitMatrix matrix, int startY, int startX) {
        int height = matrix.getHeight();
        int width = matrix.getWidth();
        ResultPoint[] result = new ResultPoint[8];

        // Start pattern first, then the stop pattern.
        ResultPoint[] leftSide = findSegment(matrix, height, width, startY, startX, startPattern);
        placeSegments(result, leftSide, leftOrder);

        // The stop pattern is searched from the start pattern's top-right corner and top row;
        // without a start pattern the caller's position is used.
        if (result[4] != null) {
            startX = (int) result[4].getX();
            startY = (int) result[4].getY();
        }

        ResultPoint[] rightSide = findSegment(matrix, height, width, startY, startX, stopPattern);
        placeSegments(result, rightSide, rightOrder);

        return result;
    }
}

/*
 * Renders text as a PDF417 barcode in a BitMatrix using ZXing's PDF417 encoder. encode accepts
 * only PDF_417. It applies optional hints over the defaults of error-correction level 2 and a
 * 30-module margin. bitMatrixFromEncoder generates the code, matches its orientation to the
 * requested width and height, and picks the largest integer scale that fits. bitMatrixFromBitArray
 * then copies the modules into a margin-padded matrix.
 */
package n1;

import java.nio.charset.Charset;
import java.util.Map;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.encoder.Compaction;
import com.google.zxing.pdf417.encoder.Dimensions;
import com.google.zxing.pdf417.encoder.PDF417;


/**
 * This object renders a PDF417 code as a {@link BitMatrix}.
 */
public final class PDF417Writer implements Writer {

    /**
     * Output is the input plus the margin on every side. Rows are written bottom-up. With 3 rows
     * and margin 2 the height is 7, input row 0 lands at y=4 and row 2 at y=2. Only cells equal to
     * 1 are set.
     */
    private static BitMatrix bitMatrixFromBitArray(byte[][] input, int margin) {
        int inputColumns = input[0].length;
        int inputRows = input.length;
        int outputWidth = inputColumns + (2 * margin);
        int outputHeight = inputRows + (2 * margin);
        BitMatrix output = new BitMatrix(outputWidth, outputHeight);
        output.clear();
        for (int outputY = output.getHeight() - margin - 1, inputY = 0; inputY < inputRows; inputY++, outputY--) {
            for (int inputX = 0; inputX < inputColumns; inputX++) {
                if (input[inputY][inputX] == (byte) 1) {
                    output.set(inputX + margin, outputY);
                }
            }
        }
        return output;
    }

    private static BitMatrix bitMatrixFromEncoder(PDF417 enc, String contents, int ecLevel, int width,
                            int height, int margin) throws WriterException {

        // Encodes first, because both matrices below are read from enc.getBarcodeMatrix().
        enc.generateBarcodeLogic(contents,ecLevel);

        // The base matrix uses horizontal scale 1 and vertical scale 4. It is used to measure how
        // many times the code fits.
        byte[][] compactMatrix = enc.getBarcodeMatrix().getScaledMatrix(1, 4);
        boolean rotated = false;
        // Rotates when the requested shape, taller or wider, disagrees with the matrix, which
        // counts as tall when it has more rows than columns.
        if ((height > width) != (compactMatrix[0].length < compactMatrix.length)) {
            compactMatrix = rotateArray(compactMatrix);
            rotated = true;
        }

        // Integer division per axis, then the smaller factor, so the code fits both ways. A width
        // of 400 over 100 columns gives 4, a height of 200 over 60 rows gives 3, so the scale is
        // 3.
        int scaleX = width / compactMatrix[0].length;
        int scaleY = height / compactMatrix.length;

        int scale;
        if (scaleX < scaleY) {
            scale = scaleX;
        } else {
            scale = scaleY;
        }

        // The matrix is regenerated at scale by 4×scale rather than enlarged, and rotated again if
        // the base was. A scale of 0 or 1 keeps the 1x4 matrix, which may then exceed the
        // requested size.
        if (scale > 1) {
            compactMatrix = enc.getBarcodeMatrix().getScaledMatrix(scale, scale<<2);
            if (rotated) {
                compactMatrix = rotateArray(compactMatrix);
            }
            return bitMatrixFromBitArray(compactMatrix, margin);

        }
        return bitMatrixFromBitArray(compactMatrix, margin);
    }

    /**
     * Swaps the dimensions and moves [ii][jj] to [jj][rows-1-ii], a quarter turn clockwise. For a
     * 2x3 input the result is 3x2, and the top-left cell becomes the top-right.
     */
    private static byte[][] rotateArray(byte[][] array) {
        byte[][] temp = new byte[array[0].length][array.length];
        for (int ii = 0; ii < array.length; ii++) {
            int inverseii = array.length - ii - 1;
            for (int jj = 0; jj < array[0].length; jj++) {
                temp[jj][inverseii] = array[ii][jj];
            }
        }
        return temp;
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        return encode(contents, format, width, height, null);
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map hints) throws WriterException {
        if (format == BarcodeFormat.PDF_417) {
            PDF417 encoder = new PDF417();
            int ecLevel = 2;
            int margin = 30;

            if (hints != null) {
                if (hints.containsKey(EncodeHintType.PDF417_COMPACT)) {
                    // Hint values are read through toString, so a Boolean or the string "true"
                    // both work. The compaction hint must name a Compaction constant, or valueOf
                    // throws.
                    encoder.setCompact(Boolean.valueOf(hints.get(EncodeHintType.PDF417_COMPACT).toString()));
                }
                if (hints.containsKey(EncodeHintType.PDF417_COMPACTION)) {
                    encoder.setCompaction(Compaction.valueOf(hints.get(EncodeHintType.PDF417_COMPACTION).toString()));
                }
                if (hints.containsKey(EncodeHintType.PDF417_DIMENSIONS)) {
                    // applies the requested dimensions
                    Dimensions dimensions = (Dimensions) hints.get(EncodeHintType.PDF417_DIMENSIONS);
                    encoder.setDimensions(dimensions.getMaxCols(), dimensions.getMinCols(), dimensions.getMaxRows(), dimensions.getMinRows());
                }
                if (hints.containsKey(EncodeHintType.MARGIN)) {
                    // Margin and error-correction hints are parsed as integers. A non-numeric
                    // value throws NumberFormatException.
                    margin = Integer.parseInt(hints.get(EncodeHintType.MARGIN).toString());
                }
                if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
                    ecLevel = Integer.parseInt(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
                }
                if (hints.containsKey(EncodeHintType.CHARACTER_SET)) {
                    encoder.setEncoding(Charset.forName(hints.get(EncodeHintType.CHARACTER_SET).toString()));
                }
            }
            return bitMatrixFromEncoder(encoder, contents, ecLevel, width, height, margin);
        }
        // Any other format is rejected, including null.
        throw new IllegalArgumentException("Can only encode PDF_417, but got " + format);
    }
}

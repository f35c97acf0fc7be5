package n1;


import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.pdf417.PDF417ResultMetadata;
import com.google.zxing.pdf417.decoder.PDF417ScanningDecoder;
import com.google.zxing.pdf417.detector.Detector;
import com.google.zxing.pdf417.detector.PDF417DetectorResult;



/**
 * This implementation can detect and decode PDF417 codes in an image.
 */
public final class PDF417Reader implements Reader {
    /**
     * Builds one result per detected symbol; the multiple flag is passed to the detector. Each
     * point array is read at indexes 0 to 7.
     */
    private static Result[] decodeAll(BinaryBitmap image, Map hints, boolean multiple) throws ChecksumException, FormatException, NotFoundException {
        List<Result> results = new ArrayList<>();
        PDF417DetectorResult detectorResult = Detector.detect(image, hints, multiple);
        for (ResultPoint[] resultPoints : detectorResult.getPoints()) {
            // Points 4 to 7 go to the decoder as they are; getMinCodewordWidth and getMaxCodewordWidth
            // derive the lower and upper bounds passed with them from all eight points.
            DecoderResult decoderResult = PDF417ScanningDecoder.decode(detectorResult.getBits(), resultPoints[4], resultPoints[5], resultPoints[6], resultPoints[7], getMinCodewordWidth(resultPoints), getMaxCodewordWidth(resultPoints));
            Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), resultPoints, BarcodeFormat.PDF_417);
            result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, decoderResult.getECLevel());
            PDF417ResultMetadata pdf417Result = (PDF417ResultMetadata) decoderResult.getOther();
            if (pdf417Result != null) {
                result.putMetadata(ResultMetadataType.PDF417_EXTRA_METADATA, pdf417Result);
            }
            results.add(result);
        }
        return results.toArray(new Result[results.size()]);
    }

    private static int getMaxCodewordWidth(ResultPoint[] resultPoints) {
        // Takes the largest of four distances. The pairs (6,2) and (7,3) count at 17/18, so a
        // distance of 36 becomes 34.
        return Math.max(Math.max(getMaxWidth(resultPoints[0], resultPoints[4]), (getMaxWidth(resultPoints[6], resultPoints[2]) * 17) / 18), Math.max(getMaxWidth(resultPoints[1], resultPoints[5]), (getMaxWidth(resultPoints[7], resultPoints[3]) * 17) / 18));
    }

    private static int getMaxWidth(ResultPoint resultPointA, ResultPoint resultPointB) {
        // A missing point gives 0, which cannot raise the maximum in getMaxCodewordWidth.
        if (resultPointA == null || resultPointB == null) {
            return 0;
        }
        return (int) Math.abs(resultPointA.getX() - resultPointB.getX());
    }

    private static int getMinCodewordWidth(ResultPoint[] resultPoints) {
        // Mirror of getMaxCodewordWidth using the minimum, with the same 17/18 scaling on the pairs (6,2) and (7,3).
        return Math.min(Math.min(getMinWidth(resultPoints[0], resultPoints[4]), (getMinWidth(resultPoints[6], resultPoints[2]) * 17) / 18), Math.min(getMinWidth(resultPoints[1], resultPoints[5]), (getMinWidth(resultPoints[7], resultPoints[3]) * 17) / 18));
    }

    private static int getMinWidth(ResultPoint resultPointA, ResultPoint resultPointB) {
        // A missing point gives Integer.MAX_VALUE, the opposite of getMaxWidth.
        if (resultPointA == null || resultPointB == null) {
            return Integer.MAX_VALUE;
        }
        return (int) Math.abs(resultPointA.getX() - resultPointB.getX());
    }

    @Override
    public void reset() {
    }

    @Override
    public Result decode(BinaryBitmap image, Map hints) throws ChecksumException, FormatException, NotFoundException {
        Result[] result = decodeAll(image, hints, false);
        // In single mode, an empty result or a null first entry becomes the NotFoundException exception instead
        // of a null return.
        if (result == null || result.length == 0 || result[0] == null) {
            throw NotFoundException.getNotFoundInstance();
        }
        return result[0];
    }

    @Override
    public Result decode(BinaryBitmap image) throws ChecksumException, FormatException, NotFoundException {
        return decode(image, null);
    }
}

package app.qr;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.DetectorResult;

import java.util.List;
import java.util.Map;

import com.google.zxing.qrcode.decoder.Decoder;
import com.google.zxing.qrcode.decoder.QRCodeDecoderMetaData;

import com.google.zxing.qrcode.detector.Detector;


import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.FormatException;

/**
 * This implementation can decode QR Codes.
 */
public class QrCodeReader implements Reader {

	private static final ResultPoint[] NO_POINTS = new ResultPoint[0];

	private final Decoder decoder = new Decoder();

	/**
	 * 
	 * Locates and decodes a QR code in an image.
	 * 
	 * @return the result holding the content encoded by the QR code
	 * @throws NotFoundException
	 *             if a QR code cannot be found
	 */
	@Override
	public final Result decode(BinaryBitmap image, Map hints) throws ChecksumException, FormatException, NotFoundException {
		DecoderResult decoderResult;
		ResultPoint[] points;
		// With the PURE_BARCODE hint the finder-pattern detector is skipped and the whole image is
		// read as an upright, unskewed code. No finder patterns are located, so the result carries
		// no points.
		if (hints != null && hints.containsKey(DecodeHintType.PURE_BARCODE)) {
			BitMatrix bits = sampleGrid(image.getBlackMatrix());
			decoderResult = decoder.decode(bits, hints);
			points = NO_POINTS;
		} else {
			// Without the hint, the detector must locate and sample the code; its points are
			// passed on to the result.
			DetectorResult detectorResult = new Detector(image.getBlackMatrix()).detect(hints);
			decoderResult = decoder.decode(detectorResult.getBits(), hints);
			points = detectorResult.getPoints();
		}
		// Let the decoder metadata correct the points of a mirrored code
		if (decoderResult.getOther() instanceof QRCodeDecoderMetaData) {
			((QRCodeDecoderMetaData) decoderResult.getOther()).applyMirroredCorrection(points);
		}
		Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), points, BarcodeFormat.QR_CODE);
		List byteSegments = decoderResult.getByteSegments();
		if (byteSegments != null) {
			result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
		}
		String ecLevel = decoderResult.getECLevel();
		if (ecLevel != null) {
			result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
		}
		if (decoderResult.hasStructuredAppend()) {
			result.putMetadata(ResultMetadataType.STRUCTURED_APPEND_SEQUENCE, decoderResult.getStructuredAppendSequenceNumber());
			result.putMetadata(ResultMetadataType.STRUCTURED_APPEND_PARITY, decoderResult.getStructuredAppendParity());
		}
		return result;
	}

	@Override
	public Result decode(BinaryBitmap image) throws ChecksumException, FormatException, NotFoundException {
		return decode(image, null);
	}

	@Override
	public void reset() {
		// do nothing
	}

	/**
	 * This method detects a code in a "pure" image -- that is, pure monochrome
	 * image which contains only an unrotated, unskewed, image of a code, with
	 * some white border around it. This is a specialized method that works
	 * exceptionally fast in this special case.
	 */
	private static BitMatrix sampleGrid(BitMatrix image) throws NotFoundException {
		int[] leftTopBlack = image.getTopLeftOnBit();
		int[] bottomRightBlack = image.getBottomRightOnBit();
		if (leftTopBlack == null || bottomRightBlack == null) {
			throw NotFoundException.getNotFoundInstance();
		}
		// The module size is measured from the top-left black pixel, which is assumed to be the
		// corner of the top-left finder pattern.
		float moduleSize = moduleSize(leftTopBlack, image);

		int top = leftTopBlack[1];
		int bottom = bottomRightBlack[1];
		int left = leftTopBlack[0];
		int right = bottomRightBlack[0];
		if (left >= right || top >= bottom) {
			throw NotFoundException.getNotFoundInstance();
		}
		// The code is assumed to be square, so the height is trusted over a mismatched width.
		if (bottom - top != right - left) {
			// Special case, where bottom-right module wasn't black so we found
			// something else in the last row
			// Assume it's a square, so use height as the width
			right = left + (bottom - top);
			if (right >= image.getWidth()) {
				// Abort if that would not fit in the image
				throw NotFoundException.getNotFoundInstance();
			}
		}

		// For example, a span of 210 pixels with a module size of 10.0 gives 21 modules.
		int matrixWidth = Math.round((right - left + 1) / moduleSize);
		int matrixHeight = Math.round((bottom - top + 1) / moduleSize);
		if (matrixWidth <= 0 || matrixHeight <= 0) {
			throw NotFoundException.getNotFoundInstance();
		}
		if (matrixHeight != matrixWidth) {
			// Only possibly decode square regions
			throw NotFoundException.getNotFoundInstance();
		}

		// Push in the "border" by half the module width so that we start
		// sampling in the middle of the module. Just in case the image is a
		// little off, this will help recover.
		int nudge = (int) (moduleSize / 2.0f);
		// Sampling starts half a module in. For example, a module size of 10.0 gives a nudge of 5
		// pixels.
		top += nudge;
		left += nudge;

		// But careful that this does not sample off the edge
		// "right" is the farthest-right valid pixel location -- right+1 is not
		// necessarily
		// This is positive by how much the inner x loop below would be too
		// large
		int nudgedTooFarRight = left + (int) ((matrixWidth - 1) * moduleSize) - right;
		// Pull back left by the overshoot. This is allowed only while the overshoot is at most the
		// nudge, so the start never moves left of the original edge.
		if (nudgedTooFarRight > 0) {
			if (nudgedTooFarRight > nudge) {
				// Neither way fits; abort
				throw NotFoundException.getNotFoundInstance();
			}
			left -= nudgedTooFarRight;
		}
		// See logic above
		int nudgedTooFarDown = top + (int) ((matrixHeight - 1) * moduleSize) - bottom;
		if (nudgedTooFarDown > 0) {
			if (nudgedTooFarDown > nudge) {
				// Neither way fits; abort
				throw NotFoundException.getNotFoundInstance();
			}
			top -= nudgedTooFarDown;
		}

		// Now just read off the bits
		BitMatrix bits = new BitMatrix(matrixWidth, matrixHeight);
		// Each module is read at one pixel: the start plus a whole number of module sizes,
		// truncated.
		for (int y = 0; y < matrixHeight; y++) {
			int iOffset = top + (int) (y * moduleSize);
			for (int x = 0; x < matrixWidth; x++) {
				if (image.get(left + (int) (x * moduleSize), iOffset)) {
					bits.set(x, y);
				}
			}
		}
		return bits;
	}

	/**
	 * Walks the diagonal from the top-left black pixel through the 1:1:3:1:1 finder pattern. The
	 * fifth colour change happens just past its 7 modules.
	 */
	private static float moduleSize(int[] leftTopBlack, BitMatrix image) throws NotFoundException {
		int height = image.getHeight();
		int width = image.getWidth();
		int x = leftTopBlack[0];
		int y = leftTopBlack[1];
		boolean inBlack = true;
		int transitions = 0;
		while (x < width && y < height) {
			if (inBlack != image.get(x, y)) {
				if (++transitions == 5) {
					break;
				}
				inBlack = !inBlack;
			}
			x += 1;
			y += 1;
		}
		// Reaching the image edge before the fifth change means no finder pattern, so the code is
		// not found.
		if (x == width || y == height) {
			throw NotFoundException.getNotFoundInstance();
		}
		// For example, 70 pixels along the diagonal gives a module size of 10.0.
		return (x - leftTopBlack[0]) / 7.0f;
	}

}

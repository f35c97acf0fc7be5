package app.qr;

import com.google.zxing.common.BitMatrix;

import java.util.Map;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;

/**
 * This object renders a QR Code as a {@link BitMatrix}.
 * 
 */
public final class QrCodeWriter implements Writer {

	/**
	 * @param contents
	 *            The contents to encode in the QR code
	 * @param format
	 *            The barcode format to generate -- must be BarcodeFormat.QR_CODE
	 * @param width
	 *            The preferred width in pixels
	 * @param height
	 *            The preferred height in pixels
	 * @return {@link BitMatrix} representing a matrix of on/off pixels
	 */
	@Override
	public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) throws WriterException {
		return encode(contents, format, width, height, null);
	}

	@Override
	public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map hints) throws WriterException {
		// Null contents fail here with a NullPointerException, before any format check.
		if (contents.isEmpty()) {
			throw new IllegalArgumentException("Found empty contents");
		}
		if (format != BarcodeFormat.QR_CODE) {
			throw new IllegalArgumentException("Can only encode QR_CODE, but got " + format);
		}
		// Zero is accepted. The output then takes the minimum size, which is the code plus its
		// quiet zone.
		if (width < 0 || height < 0) {
			throw new IllegalArgumentException("Requested dimensions are too small: " + width + 'x' + height);
		}
		// Defaults are error-correction level L and a 4-module quiet zone. Hint values are read
		// through toString, so an enum or a string both work. An unknown level name or a
		// non-numeric margin throws.
		ErrorCorrectionLevel errorCorrectionLevel = ErrorCorrectionLevel.L;
		int quietZone = 4;
		if (hints != null) {
			if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
				errorCorrectionLevel = ErrorCorrectionLevel.valueOf(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
			}
			if (hints.containsKey(EncodeHintType.MARGIN)) {
				quietZone = Integer.parseInt(hints.get(EncodeHintType.MARGIN).toString());
			}
		}
		QRCode code = Encoder.encode(contents, errorCorrectionLevel, hints);
		return renderMatrix(code, width, height, quietZone);
	}

	private static BitMatrix renderMatrix(QRCode code, int width, int height, int quietZone) {
		ByteMatrix matrix = code.getMatrix();
		if (matrix == null) {
			throw new IllegalStateException();
		}
		int matrixWidth = matrix.getWidth();
		int matrixHeight = matrix.getHeight();
		// The quiet zone is added on both sides. For example, 25 modules with a quiet zone of 4
		// gives 33.
		int qrWidth = matrixWidth + (quietZone << 1);
		int qrHeight = matrixHeight + (quietZone << 1);
		// The output is never smaller than the code with its quiet zone.
		int outputWidth = Math.max(width, qrWidth);
		int outputHeight = Math.max(height, qrHeight);
		int multiple = Math.min(outputWidth / qrWidth, outputHeight / qrHeight);
		// Padding includes both the quiet zone and the extra white pixels to
		// accommodate
		// the requested dimensions. For example, if input is 25x25 the QR will be 33x33
		// including the quiet zone.
		// If the requested size is 200x160, the multiple will be 4, for a QR of
		// 132x132. These will
		// handle all the padding from 100x100 (the actual QR) up to 200x160.
		int leftPadding = (outputWidth - (matrixWidth * multiple)) / 2;
		int topPadding = (outputHeight - (matrixHeight * multiple)) / 2;
		BitMatrix output = new BitMatrix(outputWidth, outputHeight);
		// Each dark module becomes a multiple×multiple block. The quiet zone is never drawn; it
		// lies within the white padding, which is at least quietZone×multiple on each side.
		for (int matrixY = 0, outputY = topPadding; matrixY < matrixHeight; matrixY++, outputY += multiple) {
			// Write the contents of this row of the barcode
			for (int matrixX = 0, outputX = leftPadding; matrixX < matrixWidth; matrixX++, outputX += multiple) {
				// Only the value 1 is drawn dark; every other value stays white.
				if (matrix.get(matrixX, matrixY) == 1) {
					output.setRegion(outputX, outputY, multiple, multiple);
				}
			}
		}
		return output;
	}
}

/*
 * Turns markup text into ESC/POS printer bytes for receipt printers, converting barcodes, QR
 * codes, images and raw hex commands into byte blocks and then handing the remaining text to the
 * FormatHelper superclass. formatText pulls each kind of embedded element out of the text in turn
 * and puts a numbered placeholder tag in its place. It stores that element's bytes in the
 * inherited tagCommands map under the placeholder, calls super.formatText on the rewritten text,
 * and then removes those temporary entries again. Images are first reduced to a row-major
 * dark/light BitSet and then packed into either ESC * band data or one GS v 0 raster, depending on
 * an image option. The constructor fills the fixed tag and character maps through initMappings.
 */
package com.brideto.devicedriverlib.printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.brideto.devicedriverlib.printform.PrintFormBase;
import app.core.AppContext;
import app.core.AppLog;
import resources.StringResources;
import app.util.ImageHelper;
import app.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EpsonFormatHelper extends FormatHelper {

	// --- constants

	protected final static byte[] NEWLINE_BYTES = new byte[] { 0x0d, 0x0a };
	protected final static byte[] EMPTY_BYTES = new byte[] {};


	// --- static fields

	public static final byte[] EMPTY_DATA = new byte[0];
	/**
	 * DOTALL lets barcode and QR contents span several lines; the barcode builders then keep only
	 * the text before the first newline.
	 */
	private static final Pattern BARCODE_C39_PATTERN = Pattern.compile("<barcode-c39>(.*?)</barcode-c39>", Pattern.DOTALL);
	private static final Pattern BARCODE_C128_PATTERN = Pattern.compile("<barcode-c128>(.*?)</barcode-c128>", Pattern.DOTALL);
	private static final Pattern BARCODE_EAN13_PATTERN = Pattern.compile("<barcode-ean13>(.*?)</barcode-ean13>", Pattern.DOTALL);
	private static final Pattern QRCODE_PATTERN = Pattern.compile("<qrcode>(.*?)</qrcode>", Pattern.DOTALL);
	/**
	 * These three patterns have no DOTALL, so an image path, base64 image data or hex command only
	 * matches when it contains no line break.
	 */
	private static final Pattern IMAGE_PATH_PATTERN = Pattern.compile("<imagepath>(.*?)</imagepath>");
	private static final Pattern IMAGE_DATA_PATTERN = Pattern.compile("<imagedata-jpg>(.*?)</imagedata-jpg>");
	private static final Pattern COMMAND_PATTERN = Pattern.compile("<command>(.*?)</command>");

	/**
	 * Created lazily by getInstance on the first call and shared afterwards, so its tagCommands
	 * map is shared by every caller of getInstance.
	 */
	private static EpsonFormatHelper INSTANCE = null;

	
	// --- constructor

	public EpsonFormatHelper() {
		// Mappings are filled here rather than in getInstance, so instances built directly with
		// new also have the full tag and character tables.
		initMappings();
	}

	
	// --- static methods

    public static EpsonFormatHelper getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new EpsonFormatHelper();
        }
        return INSTANCE;
    }

	/**
	 * Weighted luminance on a 0–255 scale must be below 0x37 (55) to count as dark; the alpha
	 * channel is not read. Example: (100,30,30) gives 29.9+17.61+3.42 = 50.93, which is dark,
	 * while pure red (255,0,0) gives 76.2, which is light.
	 */
	protected static boolean isDarkPixel(int pixel) {
		// Convert each pixel to grayscale using a formula:
		//
        //   gray_ratio = (red_ratio * 0.299) + (green_ratio * 0.587) + (blue_ratio * 0.114)
		return (Color.red(pixel) * 0.299 + Color.green(pixel) * 0.587 + Color.blue(pixel) * 0.114) < 0x37;
	}

	/**
	 * Bit index is y*width+x, so row y starts at bit y*width; only dark pixels set a bit, and a
	 * BitSet reads unset bits as false, so callers never need the light ones stored.
	 */
	private static BitSet toMonochromeBits(Bitmap orgImage) {
	    int width = orgImage.getWidth();
	    int height = orgImage.getHeight();
	    BitSet pixels = new BitSet();
	    int i = 0;
	    for (int y = 0; y < height; y++) {
	        for (int x = 0; x < width; x++) {
	        	try {
                    int pixel = orgImage.getPixel(x, y);
	                if (isDarkPixel(pixel)) {
	                    pixels.set(i);
	                }
	            }
	            catch (Exception e) {
	                // Any failure while reading pixels ends the scan early; the bits gathered so
	                // far are returned and the rest of the image prints as light.
	                AppLog.error("Speedy", e.toString());
	                return pixels;
	            }
	            i++;
	        }
	    }
	    return pixels;
	}

	
	// --- overridden public methods of FormatHelper

	@Override
	public ByteArrayOutputStream formatText(PrintContext context, String formattedText) {
		ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();

        // Right alignment is rewritten into justify markup before PrintFormBase.justify runs, so
        // it is laid out against the context's line width like other justified text.
        formattedText = formattedText.replace("<right>", "<justify><|>");
        formattedText = formattedText.replace("</right>", "</justify>");

        formattedText = PrintFormBase.justify(formattedText, context.getLineWidth());

        // Records every placeholder this call put into tagCommands, so the entries can be removed
        // after printing and the numbering can restart at 1 on the next call.
        List<String> tags = new ArrayList<String>();

        // Each pass below follows the same scheme: find, replace the whole element with
        // "<kind#n/>", map that placeholder to bytes, copy the rest with appendTail. The passes
        // run in a fixed order: barcodes, QR, images, then commands.
        int iBarcodeC39 = 0;
        Matcher barcode39Matcher = BARCODE_C39_PATTERN.matcher(formattedText);
        StringBuffer printBuffer39 = new StringBuffer(formattedText.length());
        while (barcode39Matcher.find()) {
            if (barcode39Matcher.group(1) != null) {
                iBarcodeC39++;
                String tag = "<barcode-c39#" + iBarcodeC39 + "/>";
                // quoteReplacement keeps the placeholder literal, so appendReplacement does not
                // read any character in it as a group reference.
                barcode39Matcher.appendReplacement(printBuffer39, Matcher.quoteReplacement(tag));
                // Print mode 1 sends the printer's own barcode command; any other mode sends a
                // rendered bitmap, which costs more bytes but needs no native barcode support.
                if (context.getPrintMode() == 1) {
                    tagCommands.put(tag, buildBarcodeNative(barcode39Matcher.group(1), BarcodeType.CODE39));
                }
                else {
                    tagCommands.put(tag, renderBarcodeImage(barcode39Matcher.group(1), BarcodeType.CODE39));
                }
                tags.add(tag);
            }
        }
        // Without appendTail the text after the last match would be lost.
        barcode39Matcher.appendTail(printBuffer39);
        formattedText = printBuffer39.toString();

        int iBarcodeC128 = 0;
        Matcher barcode128Matcher = BARCODE_C128_PATTERN.matcher(formattedText);
        StringBuffer printBuffer128 = new StringBuffer(formattedText.length());
        while (barcode128Matcher.find()) {
            if (barcode128Matcher.group(1) != null) {
                iBarcodeC128++;
                String tag = "<barcode-c128#" + iBarcodeC128 + "/>";
                barcode128Matcher.appendReplacement(printBuffer128, Matcher.quoteReplacement(tag));
                if (context.getPrintMode() == 1) {
                    tagCommands.put(tag, buildBarcodeNative(barcode128Matcher.group(1), BarcodeType.CODE128));
                }
                else {
                    tagCommands.put(tag, renderBarcodeImage(barcode128Matcher.group(1), BarcodeType.CODE128));
                }
                tags.add(tag);
            }
        }
        barcode128Matcher.appendTail(printBuffer128);
        formattedText = printBuffer128.toString();

        int iBarcode13 = 0;
        Matcher barcode13Matcher = BARCODE_EAN13_PATTERN.matcher(formattedText);
        StringBuffer printBuffer13 = new StringBuffer(formattedText.length());
        while (barcode13Matcher.find()) {
            if (barcode13Matcher.group(1) != null) {
                iBarcode13++;
                String tag = "<barcode-ean13#" + iBarcode13 + "/>";
                barcode13Matcher.appendReplacement(printBuffer13, Matcher.quoteReplacement(tag));
                if (context.getPrintMode() == 1) {
                    tagCommands.put(tag, buildBarcodeNative(barcode13Matcher.group(1), BarcodeType.EAN13));
                }
                else {
                    tagCommands.put(tag, renderBarcodeImage(barcode13Matcher.group(1), BarcodeType.EAN13));
                }
                tags.add(tag);
            }
        }
        barcode13Matcher.appendTail(printBuffer13);
        formattedText = printBuffer13.toString();

        int iQr = 0;
        Matcher qrMatcher = QRCODE_PATTERN.matcher(formattedText);
        StringBuffer printQRBuffer = new StringBuffer(formattedText.length());
        while (qrMatcher.find()) {
            if (qrMatcher.group(1) != null) {
                iQr++;
                String tag = "<qrcode#" + iQr + "/>";
                qrMatcher.appendReplacement(printQRBuffer, Matcher.quoteReplacement(tag));
                if (context.getPrintMode() == 1) {
                    tagCommands.put(tag, buildQrCodeNative(qrMatcher.group(1)));
                }
                else {
                    tagCommands.put(tag, renderQrCode(qrMatcher.group(1)));
                }
                tags.add(tag);
            }
        }
        qrMatcher.appendTail(printQRBuffer);
        formattedText = printQRBuffer.toString();

        // One counter serves both path images and inline data images, so "<image#n/>" placeholders
        // from the two passes never collide.
        int iImages = 0;
        Matcher imagePathMatcher = IMAGE_PATH_PATTERN.matcher(formattedText);
        StringBuffer printImageBuffer = new StringBuffer(formattedText.length());
        while (imagePathMatcher.find()) {
            if (imagePathMatcher.group(1) != null) {
                iImages++;
                String tag = "<image#" + iImages + "/>";
                imagePathMatcher.appendReplacement(printImageBuffer, Matcher.quoteReplacement(tag));
                String imagePath = imagePathMatcher.group(1);
                // An empty path still leaves its placeholder in the text but puts nothing into
                // tagCommands or the tags list.
                if (imagePath != null && imagePath.length() != 0) {
                    Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                    // If the file cannot be decoded, the localized error text is printed in its
                    // place as ASCII bytes.
                    if (bitmap == null) {
                        try {
                            tagCommands.put(tag, AppContext.getInstance().getContext().getString(StringResources.errorBitmapImageMissing).getBytes("US-ASCII"));
                        }
                        catch (UnsupportedEncodingException e) {
                        }
                    }
                    else {
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        // The same option decides raster mode for every bitmap: GS v 0 when set,
                        // ESC * bands otherwise.
                        if(hasImageOption(ImageOption.IMAGE_PRINTING_VIA_GSV0)){
						tagCommands.put(tag, encodeGsv0Image(bitmap, outputStream).toByteArray());
					} else {
						tagCommands.put(tag, encodeBitImage(bitmap, outputStream).toByteArray());
						}
                    }
                    tags.add(tag);
                }
            }
        }
        imagePathMatcher.appendTail(printImageBuffer);
        formattedText = printImageBuffer.toString();

        Matcher imageDataMatcher = IMAGE_DATA_PATTERN.matcher(formattedText);
        StringBuffer printImageDataBuffer = new StringBuffer(formattedText.length());
        while (imageDataMatcher.find()) {
            if (imageDataMatcher.group(1) != null) {
                iImages++;
                String tag = "<image#" + iImages + "/>";
                imageDataMatcher.appendReplacement(printImageDataBuffer, Matcher.quoteReplacement(tag));
                // The data is base64 decoded and then decoded as a bitmap by BitmapFactory; a
                // failed bitmap decode falls back to the same error text as a missing file.
                byte[] data = Utility.base64Decode(imageDataMatcher.group(1), false);
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap == null) {
                    try {
                        tagCommands.put(tag, AppContext.getInstance().getContext().getString(StringResources.errorBitmapImageMissing).getBytes("US-ASCII"));
                    }
                    catch (UnsupportedEncodingException e) {
                    }
                }
                else {
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    if(hasImageOption(ImageOption.IMAGE_PRINTING_VIA_GSV0)){
						tagCommands.put(tag, encodeGsv0Image(bitmap, outputStream).toByteArray());
					} else {
						tagCommands.put(tag, encodeBitImage(bitmap, outputStream).toByteArray());
                    }
                }
                tags.add(tag);
            }
        }
        imageDataMatcher.appendTail(printImageDataBuffer);
        formattedText = printImageDataBuffer.toString();

        int iCommand = 0;
        Matcher commandMatcher = COMMAND_PATTERN.matcher(formattedText);
        StringBuffer printCommandBuffer = new StringBuffer(formattedText.length());
        while (commandMatcher.find()) {
            if (commandMatcher.group(1) != null) {
                iCommand++;
                String tag = "<command#" + iCommand + "/>";
                commandMatcher.appendReplacement(printCommandBuffer, Matcher.quoteReplacement(tag));
                // Contents of a command tag are hex text turned into raw bytes and sent unchanged,
                // e.g. "1b4501" gives the bold-on bytes.
                tagCommands.put(tag, Utility.hexStringToByteArray(commandMatcher.group(1)));
                tags.add(tag);
            }
        }
        commandMatcher.appendTail(printCommandBuffer);
        formattedText = printCommandBuffer.toString();

        // rawBytes, the code page selection set in initMappings, comes first so the character
        // mappings apply to everything the superclass writes after it.
        try {
            // Append raw bytes
            byteArrayStream.write(rawBytes);

            // Process formated text using super class implementation
            byteArrayStream.write(super.formatText(context, formattedText).toByteArray());
        } catch (IOException e) {
            AppLog.error("Speedy", "Error when writing to ByteArrayOutputStream. "
                    + e.getMessage());
        }

        // Removal runs even after a write error, so per-call placeholders never stay in the shared
        // map.
        for (String tag : tags) {
            tagCommands.remove(tag);
        }

        return byteArrayStream;
	}

	/**
	 * Renders the QR text as a 280-pixel bitmap and encodes it as a raster image using the same
	 * option switch as other images.
	 */
	private byte[] renderQrCode(String qrcodeString) {
		byte[] qrcodeData = null;
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
            Bitmap qrCodeBitmap = ImageHelper.createQrcodeBitmap(qrcodeString, 280);
			if(hasImageOption(ImageOption.IMAGE_PRINTING_VIA_GSV0)){
				qrcodeData = encodeGsv0Image(qrCodeBitmap, outputStream).toByteArray();
			} else {
				qrcodeData = encodeBitImage(qrCodeBitmap, outputStream).toByteArray();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			AppLog.error("Speedy", "Error when creating QR code image. " + e.getClass().toString());
			// On failure, whatever bytes were already written, possibly none, are returned instead
			// of null.
			qrcodeData = outputStream.toByteArray();
		}
		return qrcodeData;
	}

	/**
	 * Prints the image in horizontal bands 24 dots high using ESC * mode 33. Each column of a band
	 * takes 3 bytes, one per 8 vertical dots, most significant bit on top. A null image yields the
	 * unchanged, empty stream.
	 */
	private ByteArrayOutputStream encodeBitImage(Bitmap orgImage, ByteArrayOutputStream outputStream) {
		if(orgImage == null) {
			return outputStream;
		}
		
		int width = orgImage.getWidth();
		// nL and nH carry the column count. Example: width 400 gives (byte)400 = 0x90 and
		// 400/0x100 = 1, so 0x90 + 1*256 = 400.
		final byte[] cmd = new byte[] {0x1B, 0x2A, 0x21, (byte) (width), (byte) (width / 0x100)};

		// ESC 3 n: set line spacing to 24 dots
		outputStream.write(0x1B);
		outputStream.write(0x33);
		outputStream.write(24);

		BitSet orgImageMonoChromeBits = toMonochromeBits(orgImage);
		// The image is sent one band at a time; the last band of a height that is not a multiple
		// of 24 is padded with light dots.
		for (int heightPixel = 0; heightPixel < orgImage.getHeight(); heightPixel += 24) {
			try {
				outputStream.write(cmd);
			}
			catch (IOException e) {
			}

			for (int widthPixel = 0; widthPixel < orgImage.getWidth(); widthPixel++) {
				for (int k = 0; k < 3; k++) {
					byte slice = 0;
					for (int b = 0; b < 8; b++) {
						// heightPixel is a multiple of 24, so this reduces to heightPixel + 8k +
						// b. Example: band 24, byte k=2, bit b=5 gives row 45.
						int y = (((heightPixel / 8) + k) * 8) + b;
						int i = (y * orgImage.getWidth()) + widthPixel;
						boolean v = false;
						// BitSet.length() is one past the highest dark pixel, so padding rows past
						// the image, and light pixels after the last dark one, read as false.
						if (i < orgImageMonoChromeBits.length()) {
							v = orgImageMonoChromeBits.get(i);
						}
						slice |= (byte) ((v ? 1 : 0) << (7 - b));
					}
					outputStream.write(slice);
				}
			}
			// By default each band ends with CR LF so the paper advances 24 dots, matching the
			// line spacing set above; the option turns this off.
			if (!hasImageOption(ImageOption.NO_LINEFEED_AFTER_EACH_IMAGE_LINE)) {
				try {
					outputStream.write(NEWLINE_BYTES);
				} catch (IOException e) {
				}
			}
		}

		// One final CR LF follows the last band, and then ESC 2 restores the default line spacing
		// for the text that follows.
		try {
			outputStream.write(NEWLINE_BYTES);
		} catch (IOException e) {
		}
		// ESC 2: restore default line spacing
		outputStream.write(0x1B);
		outputStream.write(0x32);
		return outputStream;
	}

	/**
	 * Sends the whole image as one GS v 0 raster: a header with byte width and dot height, then
	 * each row packed 8 pixels per byte, most significant bit leftmost, with no line feeds.
	 */
	private ByteArrayOutputStream encodeGsv0Image(Bitmap orgImage, ByteArrayOutputStream outputStream) {
		if(orgImage == null) {
			return outputStream;
		}

		int imageWidthReal = orgImage.getWidth();
		// xL + xH*256 is the row width in bytes. Example: width 576 gives xL = 72, xH = 0; width
		// 2100 gives xL = ceil(52/8) = 7 and xH = 1, i.e. 263 bytes.
		byte xL = (byte) (int) Math.ceil((imageWidthReal % 2048) / 8.0);
		byte xH = (byte) (imageWidthReal / 2048);

		int imageHeightReal = orgImage.getHeight();
		// Height is in dots, split into low and high byte, e.g. 300 gives yL = 44, yH = 1.
		byte yL = (byte) (imageHeightReal % 256);
		byte yH = (byte) (imageHeightReal / 256);

		AppLog.info("Speedy", "FormatHelperEpson.printImageUsingGSv0: " +
				"print image width " + imageWidthReal + "" + xL + "" + xH + "), " +
				"height " + imageHeightReal + "" + yL + "" + yH + ")");

		// Mode byte 0 selects normal scale, neither doubled in width nor height.
		final byte[] cmd = new byte[] {0x001d, 0x0076, '0', 0x00, xL, xH, yL, yH};

		try {
			outputStream.write(cmd);

			BitSet orgImageMonoChromeBits = toMonochromeBits(orgImage);
			for (int y = 0; y < imageHeightReal; y++) {
				// Steps 8 pixels at a time, so each row takes ceil(width/8) bytes, as the header
				// announced.
				for (int x = 0; x < imageWidthReal; x += 8) {

					byte slice = 0;

					for (int k = 0; k < 8; k++) {
						// Bits past the right edge stay 0, padding the last byte of a row with
						// light dots.
						if ((x + k) < imageWidthReal) {
							slice |= (byte) ((orgImageMonoChromeBits.get((y * imageWidthReal) + (x + k)) ? 1 : 0) << (7 - k));
						}
					}

					outputStream.write(slice);
				}
			}
		} catch (IOException e) {
			AppLog.error("Speedy", "FormatHelperEpson.printImageUsingGSv0: "+e.getClass().toString()+" "+e.getMessage());
		}

		AppLog.info("Speedy", "FormatHelperEpson.printImageUsingGSv0: returned  "+outputStream.size()+" bytes");

		return outputStream;
	}

	/**
	 * Create all the command byte arrays
	 */
	protected void initMappings(){

        // set rawBytes: ESC t 19 selects code page PC858 (PC850 with the € sign), which the character mappings use
        setRawBytes(new byte[]{0x1b, 0x74, 0x13});

		//  --- command tags

        tagCommands.put(PrintFormBase.LINEBREAK, NEWLINE_BYTES);
		tagCommands.put(PrintFormBase.CUT, new byte[]{0x1d, 0x56, 0x42, 0x00}); // GS V 66 0: feed and partial cut
		tagCommands.put("<beep>", new byte[]{0x1b, 0x28, 0x41, 0x04, 0x00, 0x30, 0x31, 0x01, 0x0a}); // ESC ( A fn 48: beep once
		tagCommands.put("<kickdrawer>", new byte[]{0x1b, 0x70, 0x00, 0x19, (byte) 0xfa}); // ESC p 0 t1 t2: pulse on pin 2
		tagCommands.put("<left>", new byte[]{0x1b, 0x61, 0x00}); // ESC a n: alignment
		// Closing tags set fixed values rather than restoring earlier ones: </center> and </left>
		// both select left alignment, and every closing size tag returns to normal size.
		tagCommands.put("</left>", new byte[]{0x1b, 0x61, 0x00});
		tagCommands.put("<center>", new byte[]{0x1b, 0x61, 0x01});
		tagCommands.put("</center>", new byte[]{0x1b, 0x61, 0x00});
		tagCommands.put("<bold>", new byte[]{0x1b, 0x45, 0x01}); // ESC E n: emphasized
		tagCommands.put("</bold>", new byte[]{0x1b, 0x45, 0x00});
		tagCommands.put("<size11>", new byte[]{0x1d, 0x21, 0x00}); // GS ! n: <size{height}{width}>
		tagCommands.put("</size11>", new byte[]{0x1d, 0x21, 0x00});
		tagCommands.put("<size12>", new byte[]{0x1d, 0x21, 0x10});
		tagCommands.put("</size12>", new byte[]{0x1d, 0x21, 0x00});
		tagCommands.put("<size13>", new byte[]{0x1d, 0x21, 0x20});
		tagCommands.put("</size13>", new byte[]{0x1d, 0x21, 0x00});
		tagCommands.put("<size21>", new byte[]{0x1d, 0x21, 0x01});
		tagCommands.put("</size21>", new byte[]{0x1d, 0x21, 0x00});
		tagCommands.put("<size22>", new byte[]{0x1d, 0x21, 0x11});
		tagCommands.put("</size22>", new byte[]{0x1d, 0x21, 0x00});
		tagCommands.put("<size23>", new byte[]{0x1d, 0x21, 0x21});
		tagCommands.put("</size23>", new byte[]{0x1d, 0x21, 0x00});
		tagCommands.put("<size31>", new byte[]{0x1d, 0x21, 0x02});
		tagCommands.put("</size31>", new byte[]{0x1d, 0x21, 0x00});
		tagCommands.put("<size32>", new byte[]{0x1d, 0x21, 0x12});
		tagCommands.put("</size32>", new byte[]{0x1d, 0x21, 0x00});
		tagCommands.put("<size33>", new byte[]{0x1d, 0x21, 0x22});
		tagCommands.put("</size33>", new byte[]{0x1d, 0x21, 0x00});
		tagCommands.put("<biglinesp>", new byte[]{0x1b, 0x33, 0x3c}); // ESC 3 n: line spacing
		tagCommands.put("</biglinesp>", new byte[]{0x1b, 0x32}); // ESC 2: default line spacing
		tagCommands.put("<dbcs>", new byte[]{0x1c, 0x26}); // FS &: Kanji character mode
		tagCommands.put("</dbcs>", new byte[]{0x1c, 0x2e}); // FS .: cancel Kanji character mode

		//  --- character mappings

		charCommands.put('€', new byte[]{(byte) 0xD5});
		// Byte values are positions in the code page selected by rawBytes; characters that are not
		// listed here are handled by the superclass.
		charCommands.put('ø', new byte[]{(byte) 0x9B});
		charCommands.put('à', new byte[]{(byte) 0x85});
		charCommands.put('á', new byte[]{(byte) 0xA0});
		charCommands.put('â', new byte[]{(byte) 0x83});
		charCommands.put('è', new byte[]{(byte) 0x8A});
		charCommands.put('é', new byte[]{(byte) 0x82});
		charCommands.put('ë', new byte[]{(byte) 0x89});
		charCommands.put('ê', new byte[]{(byte) 0x88});
		charCommands.put('ì', new byte[]{(byte) 0x8D});
		charCommands.put('í', new byte[]{(byte) 0xA1});
		charCommands.put('ò', new byte[]{(byte) 0x95});
		charCommands.put('ó', new byte[]{(byte) 0xA2});
		charCommands.put('ô', new byte[]{(byte) 0x93});
		charCommands.put('ù', new byte[]{(byte) 0x97});
		charCommands.put('ú', new byte[]{(byte) 0xA3});
		charCommands.put('û', new byte[]{(byte) 0x96});
		charCommands.put('§', new byte[]{(byte) 0xF5});    // Paragraph sign
		charCommands.put('Ä', new byte[]{(byte) 0x8E});
		charCommands.put('Ö', new byte[]{(byte) 0x99});
		charCommands.put('Ü', new byte[]{(byte) 0x9A});
		charCommands.put('ä', new byte[]{(byte) 0x84});
		charCommands.put('ö', new byte[]{(byte) 0x94});
		charCommands.put('ü', new byte[]{(byte) 0x81});
		charCommands.put('ß', new byte[]{(byte) 0xE1});
		charCommands.put('°', new byte[]{(byte) 0xF8});
		charCommands.put('ñ', new byte[]{(byte) 0xA4});
		charCommands.put('Ñ', new byte[]{(byte) 0xA5});
		charCommands.put('¿', new byte[]{(byte) 0xA8});
		charCommands.put('¡', new byte[]{(byte) 0xAD});
		charCommands.put('Á', new byte[]{(byte) 0xB5});
		charCommands.put('É', new byte[]{(byte) 0x90});
		charCommands.put('Í', new byte[]{(byte) 0xD6});
		charCommands.put('Ó', new byte[]{(byte) 0xE0});
		charCommands.put('Ú', new byte[]{(byte) 0xE9});

	}

	/**
	 * Returns null for null or empty input; formatText then stores null under the placeholder.
	 * Otherwise the text is cleaned per barcode type, drawn 400 pixels wide, and encoded with the
	 * image option switch.
	 */
	public byte[] renderBarcodeImage(String barcodeString, BarcodeType barcodeType) {
		if (barcodeString == null || barcodeString.length() == 0) {
			return null;
		}

		// Determine type and format of barcode
		BarcodeFormat barcodeFormat = BarcodeFormat.CODE_39;
		switch (barcodeType) {
			case EAN13:
				barcodeFormat = BarcodeFormat.EAN_13;
				// EAN-13 keeps only digits and then runs through Utility.padString with '0' and
				// 12.
				barcodeString = barcodeString.replaceAll("[^0-9]", "");
				barcodeString = barcodeString.contains("\n") ? barcodeString.split("\n", 2)[0] : barcodeString;
				barcodeString = Utility.padString(barcodeString, '0', 12, true, false);
				break;
			case CODE39:
				barcodeFormat = BarcodeFormat.CODE_39;
				// Code 39 input is upper-cased before drawing, and the native builder does the
				// same.
				barcodeString = barcodeString.toUpperCase();
				barcodeString = barcodeString.contains("\n") ? barcodeString.split("\n", 2)[0] : barcodeString;
				break;
			case CODE128:
				barcodeFormat = BarcodeFormat.CODE_128;
				barcodeString = barcodeString.contains("\n") ? barcodeString.split("\n", 2)[0] : barcodeString;
				break;
		}

		// Render barcode as image
		byte[] barcodeData = null;
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			// Code 128 gets an explicit height of 60; the other types pass -1 to the image helper.
			Bitmap barcodeBitmap = ImageHelper.createBarcodeBitmap(barcodeString, barcodeFormat, 400,
					(barcodeFormat == BarcodeFormat.CODE_128) ? 60 : -1);

			if(hasImageOption(ImageOption.IMAGE_PRINTING_VIA_GSV0)){
				barcodeData = encodeGsv0Image(barcodeBitmap, outputStream).toByteArray();
			} else {
				barcodeData = encodeBitImage(barcodeBitmap, outputStream).toByteArray();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			AppLog.error("Speedy", "FormatHelperEpson.printBarcodeAsImage: error when creating barcode image. " + e.getClass().toString());
			barcodeData = outputStream.toByteArray();
		}
		return barcodeData;		
	}
	
	/**
	 * Render a barcode the native way using the GS k command.
	 */
	public byte[] buildBarcodeNative(String barcodeString, BarcodeType barcodeType) {
		// Writes GS k in the format with a length byte: 67 for EAN-13, 69 for Code 39, 73 for Code
		// 128. Null or empty input returns null, as in the image variant.
		if (barcodeString == null || barcodeString.length() == 0) {
			return null;
		}

		// Determine type and format of barcode
		int barcodeNum = 0;
		switch (barcodeType) {
			case EAN13:
				barcodeString = barcodeString.replaceAll("[^0-9]", "");
				barcodeString = barcodeString.contains("\n") ? barcodeString.split("\n", 2)[0] : barcodeString;
				barcodeString = Utility.padString(barcodeString, '0', 12, true, false);
				barcodeNum = 67;
				break;
			case CODE39:
				barcodeString = barcodeString.toUpperCase();
				barcodeString = barcodeString.contains("\n") ? barcodeString.split("\n", 2)[0] : barcodeString;
				barcodeNum = 69;
				break;
			case CODE128:
				barcodeString = barcodeString.contains("\n") ? barcodeString.split("\n", 2)[0] : barcodeString;
				// GS k m=73 takes the code set first: {B for the plain characters
				barcodeString = "{B" + barcodeString;
				// Example: "12345" becomes "{B12345" with length 7, giving 1D 6B 49 07 followed by
				// those seven characters.
				barcodeNum = 73;
				break;
		}

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			outputStream.write(0x1D);
			outputStream.write(0x6B);
			outputStream.write(barcodeNum);
			// write(int) keeps only the low 8 bits, so the length byte is correct only for data of
			// at most 255 bytes.
			outputStream.write(barcodeString.length());
			// getBytes() uses the platform default charset, not the code page mappings in
			// charCommands.
			outputStream.write(barcodeString.getBytes());
		}
		catch (IOException e) {
			AppLog.error("Speedy", "printBarcodeNative: IOException when printing barcode " + e.getClass().toString() + " " + e.getMessage());
		}

		return outputStream.toByteArray();
	}

	/**
	 * Builds the ESC/POS GS ( k QR sequence: choose model, set module size, set error correction,
	 * store data, then print it. The printer draws the symbol itself, so no bitmap is made.
	 */
	public byte[] buildQrCodeNative(String qrTag) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] qrData = qrTag.getBytes();
		// pL/pH count the three bytes '1','P','0' plus the data. Example: "ABC" gives 3+3 = 6, so
		// pL = 6 and pH = 0.
		int qrLen = qrData.length + 3;
		final byte[] cmd = new byte[]{0x001d, '(', 'k', (byte) (qrLen % 256), (byte) (qrLen / 256), '1', 'P', '0'};
		try {
			// Model 2, then module size 4 dots, then error correction level '1'; these three setup
			// blocks must come before the data is stored.
			outputStream.write(new byte[]{0x001d, '(', 'k', 4, 0, '1', 'A', '2', 0});
			outputStream.write(new byte[]{0x001d, '(', 'k', 3, 0, '1', 'C', 4});
			outputStream.write(new byte[]{0x001d, '(', 'k', 3, 0, '1', 'E', '1'});
			outputStream.write(cmd);
			outputStream.write(qrData);
			// Function 81 prints the symbol stored just above; it has to follow the store step.
			outputStream.write(new byte[] {0x001d, '(', 'k', 3, 0, '1', 'Q', '0'});
		} catch (IOException e) {
			AppLog.error("Speedy", "IOException when printing QR code");
		}
		return outputStream.toByteArray();
	}

}

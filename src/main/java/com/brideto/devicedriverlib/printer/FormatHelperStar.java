/*
 * Turns tag-marked receipt text into a byte stream for Star printers. init, run from the
 * constructor, fills the inherited tagCommands map with fixed escape sequences and charCommands
 * with one-byte character codes. formatText rewrites right tags as justify tags and justifies the
 * text to the line width. It then swaps each barcode, QR code, image and raw command element for a
 * numbered placeholder tag and stores that element's bytes in tagCommands under the placeholder.
 * Finally it prefixes rawBytes and hands the rewritten text to the superclass formatText. Bitmaps
 * become 24-dot bands through toBitSet and writeBitmap, and getInstance lazily creates one shared
 * instance.
 */
package com.brideto.devicedriverlib.printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import app.core.AppLog;
import app.util.ImageHelper;
import app.util.Utility;
import com.brideto.devicedriverlib.printform.PrintFormBase;
import app.core.AppContext;
import resources.StringResources;
import com.google.zxing.BarcodeFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements the formatting commands for Star printers.
 */
public class FormatHelperStar extends FormatHelper {
    /**
     * A single LF byte (10). It is the bytes of the line break tag, it ends image bands, and it
     * closes the native QR command.
     */
    private static final byte[] LINEFEED_BYTES = new byte[] {(byte) 10};

    private static final byte[] EMPTY_BYTES = new byte[] {};
    
    /**
     * The barcode and QR patterns are reluctant and use DOTALL, so their content may span lines;
     * the barcode builders later keep only the first line.
     */
    private static final Pattern CODE39_PATTERN = Pattern.compile("<barcode-c39>(.*?)</barcode-c39>", Pattern.DOTALL);
    private static final Pattern CODE128_PATTERN = Pattern.compile("<barcode-c128>(.*?)</barcode-c128>", Pattern.DOTALL);
    private static final Pattern EAN13_PATTERN = Pattern.compile("<barcode-ean13>(.*?)</barcode-ean13>", Pattern.DOTALL);
    private static final Pattern QRCODE_PATTERN = Pattern.compile("<qrcode>(.*?)</qrcode>", Pattern.DOTALL);
    /**
     * The image path, image data and command patterns have no DOTALL flag, so their content must
     * sit on a single line to match.
     */
    private static final Pattern IMAGE_PATH_PATTERN = Pattern.compile("<imagepath>(.*?)</imagepath>");
    private static final Pattern IMAGE_JPG_PATTERN = Pattern.compile("<imagedata-jpg>(.*?)</imagedata-jpg>");
    private static final Pattern COMMAND_PATTERN = Pattern.compile("<command>(.*?)</command>");

    /**
     * Set on the first getInstance call. Calling the public constructor directly builds a separate
     * object that is not this shared one.
     */
    private static FormatHelperStar instance = null;

    /**
     * init must run here so the tag and character tables are filled before formatText is called.
     */
    public FormatHelperStar() {
        init();
    }

    private String text = "";

    /**
     * Packs the pixels row by row into a bit index y * width + x and sets a bit for each dark
     * pixel. If getPixel throws, it logs the error and returns the bits collected so far.
     * BitSet.length() ends at the last set bit, so trailing light pixels leave no trace.
     */
    private static BitSet toBitSet(Bitmap image) {
        int padWidth = image.getWidth();
        int padHeight = image.getHeight();
        BitSet dots = new BitSet();
        int index = 0;

        for (int y = 0; y < padHeight; y++) {
            for (int x = 0; x < padWidth; x++) {
                try {
                    int color = image.getPixel(x, y);
                    if (isDarkPixel(color)) {
                        dots.set(index);
                    }
                    index++;
                } catch (Exception e) {
                    AppLog.errorTagged("Speedy", e.toString());
                    return dots;
                }
            }
        }
        return dots;
    }

    /**
     * Creates the shared instance on first use and returns the same object on every later call.
     */
    public static FormatHelperStar getInstance() {
        if (instance == null) {
            instance = new FormatHelperStar();
        }
        return instance;
    }

    /**
     * Weights the color channels with the BT.601 luma factors; a pixel below the threshold is printed as a dot.
     */
    protected static boolean isDarkPixel(int color) {
        // The luma value runs from 0 to 255. For example, pure red (255,0,0) gives 76.2, which is
        // not below 55 and so prints no dot, while (50,50,50) gives 50 and prints one.
        double d = Color.red(color) * 0.299 + Color.green(color) * 0.587 + Color.blue(color) * 0.114;
        return d < 55.0;
    }

    /**
     * Writes the bitmap as a series of 24 dot high image bands.
     */
    private ByteArrayOutputStream writeBitmap(Bitmap bitmap, ByteArrayOutputStream baos) {
        // A null bitmap adds nothing and returns the stream unchanged.
        if (bitmap == null)
            return baos;
        int ESC = 0x1b;
        int width = bitmap.getWidth();
        // ESC X followed by the width as a low byte and a high byte. For example, a width of 280
        // gives 0x18 and 0x01. It is written again before each band.
        byte[] cmd = new byte[] { (byte) ESC, 0x58, (byte) width, (byte) (width / 256) };

        // ESC 0, which init lists as the 3 mm line feed, is sent once, before any band.
        baos.write(ESC);
        baos.write(0x30);

        BitSet bitSet = toBitSet(bitmap);

        // Each band is 24 dots high, so every column contributes k/8 = 3 bytes.
        int k = 24;
        for (int j = 0; j < bitmap.getHeight(); j += k) {
            try {
                baos.write(cmd);
            } catch (IOException e) {
            }
            for (int x = 0; x < bitmap.getWidth(); ++x) {
                for (int i = 0; i < k / 8; ++i) {
                    byte slice = 0;
                    for (int b = 0; b < 8; ++b) {
                        // j is a multiple of 24, so (j/8)*8 equals j and the row is j + i*8 + b,
                        // with the top row in the most significant bit. For example, at j=24, i=1,
                        // b=2, x=5 and width 280, the row is 34 and the index is 34*280+5 = 9525.
                        int y = (((j / 8) + i) * 8 + b) * bitmap.getWidth() + x;
                        boolean v = false;
                        // Rows below the image height and light pixels past the last dark one have
                        // indices at or beyond bitSet.length(). Both read as blank dots, which
                        // pads the final band.
                        if (y < bitSet.length()) {
                            v = bitSet.get(y);
                        }
                        slice |= (byte) ((v ? 1 : 0) << (7 - b));
                    }
                    baos.write(slice);
                }
            }
            // By default each band ends with its own LF. With NO_LINEFEED_AFTER_EACH_IMAGE_LINE
            // set, no LF follows the bands and a single LF is written after the last one instead.
            if (!hasImageOption(ImageOption.NO_LINEFEED_AFTER_EACH_IMAGE_LINE)) {
                try {
                    baos.write(LINEFEED_BYTES);
                } catch (IOException e) {
                }
            }
        }

        if (hasImageOption(ImageOption.NO_LINEFEED_AFTER_EACH_IMAGE_LINE)) {
            try {
                baos.write(LINEFEED_BYTES);
            } catch (IOException e) { 
            }
        }
        return baos;
    }

    /**
     * If the users printer can't handle QR-codes, this will convert them into images and print those.
     */
    private byte[] encodeQrCode(String qrCode) {
        // Used when the print mode is not 1. The QR code is drawn as a bitmap, with 280 passed as
        // the size argument, and then sent as image bands.
        ByteArrayOutputStream result = new ByteArrayOutputStream();

        try {
            Bitmap mapImage;
            mapImage = ImageHelper.createQrcodeBitmap(qrCode, 280);
            result = writeBitmap(mapImage, result);
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.errorTagged("Speedy", "Error when creating QR code image. " + e.getClass().toString());
            // On failure it returns whatever bytes were already written, which may be none.
            return result.toByteArray();
        }

        return result.toByteArray();
    }

    /**
     * Erzeugt den Command zum Drucken eines QR-Codes.
     * 
     * @param qrText Der Inhalt des QR-Codes
     * @return Command als Byte[]
     */
    public static byte[] qrCodeNative(String qrText) {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        // getBytes() uses the platform default charset, so the length counts encoded bytes, not
        // chars.
        byte[] qrData = qrText.getBytes();
        int codeSize = qrData.length;
        // The data length follows the header as a low byte and a high byte. For example, 300 bytes
        // gives 44 and 1.
        final byte[] commandGsY = new byte[] { 0x1B, 0x1D, 0x79, 0x44, 0x31, 0x00,
                (byte) (codeSize % 256), (byte) (codeSize / 256) };

        try {
            result.write(commandGsY);
            result.write(qrData);
            // The fixed five-byte sequence and an LF follow the data.
            result.write(new byte[] { 0x1B, 0x1D, 0x79, 0x50, 0x30 });
            result.write(LINEFEED_BYTES);
        } catch (IOException e) {
            AppLog.errorTagged("Speedy", "IOException when printing QR code");
        }

        return result.toByteArray();
    }

    @Override
    public ByteArrayOutputStream formatText(PrintContext printContext, String tagEnhancedText) {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        String v = tagEnhancedText;
        String t;

        // translate right-aligned tags into justify tags
        v = v.replace("<right>", "<justify><|>");
        v = v.replace("</right>", "</justify>");

        // justify the text to the line width
        v = PrintFormBase.justify(v, printContext.getLineWidth());

        // replace all Code39 barcode-tags with the numbered tag
        List<String> barcodeTags = new ArrayList<String>();
        // The counter restarts for each tag kind, so numbers are unique only within one prefix.
        // Placeholders from an earlier call with the same name are overwritten in tagCommands.
        int tagCounter = 0;
        String numberedTag;
        Matcher c39Matcher = CODE39_PATTERN.matcher(v);
        StringBuffer sb = new StringBuffer(v.length());
        while (c39Matcher.find()) {
            t = c39Matcher.group(1);
            if (t != null) {
                tagCounter++;
                numberedTag = "<barcode-c39#" + tagCounter + "/>";
                // quoteReplacement makes appendReplacement insert the placeholder literally
                // instead of reading $ or \ in it as group references.
                c39Matcher.appendReplacement(sb, Matcher.quoteReplacement(numberedTag));
                // print mode 1 is the native print mode
                if (printContext.getPrintMode() == 1) {
                    this.tagCommands.put(numberedTag, barcodeNative(c39Matcher.group(1), BarcodeType.CODE39));
                } else {
                    this.tagCommands.put(numberedTag, barcodeImage(c39Matcher.group(1), BarcodeType.CODE39));
                }
                barcodeTags.add(numberedTag);
            }
        }
        c39Matcher.appendTail(sb);
        v = sb.toString();

        // replace all Code128 barcode-tags with the numbered tag
        Matcher c128Matcher = CODE128_PATTERN.matcher(v);
        sb = new StringBuffer(v.length());
        tagCounter = 0;
        while (c128Matcher.find()) {
            t = c128Matcher.group(1);
            if (t != null) {
                tagCounter++;
                numberedTag = "<barcode-c128#" + tagCounter + "/>";
                c128Matcher.appendReplacement(sb, Matcher.quoteReplacement(numberedTag));
                if (printContext.getPrintMode() == 1) {
                    this.tagCommands.put(numberedTag, barcodeNative(c128Matcher.group(1), BarcodeType.CODE128));
                } else {
                    this.tagCommands.put(numberedTag, barcodeImage(c128Matcher.group(1), BarcodeType.CODE128));
                }
                barcodeTags.add(numberedTag);
            }
        }
        c128Matcher.appendTail(sb);
        v = sb.toString();

        // replace all EAN13 barcode-tags with the numbered tag
        Matcher ean13Matcher = EAN13_PATTERN.matcher(v);
        sb = new StringBuffer(v.length());
        tagCounter = 0;
        while (ean13Matcher.find()) {
            t = ean13Matcher.group(1);
            if (t != null) {
                tagCounter++;
                numberedTag = "<barcode-ean13#" + tagCounter + "/>";
                ean13Matcher.appendReplacement(sb, Matcher.quoteReplacement(numberedTag));
                if (printContext.getPrintMode() == 1) {
                    this.tagCommands.put(numberedTag, barcodeNative(ean13Matcher.group(1), BarcodeType.EAN13));
                } else {
                    this.tagCommands.put(numberedTag, barcodeImage(ean13Matcher.group(1), BarcodeType.EAN13));
                }
                barcodeTags.add(numberedTag);
            }
        }
        ean13Matcher.appendTail(sb);
        v = sb.toString();

        // replace all qrcode tags with the numbered tag
        Matcher qrCodeMatcher = QRCODE_PATTERN.matcher(v);
        sb = new StringBuffer(v.length());
        tagCounter = 0;
        // QR placeholders are counted independently of the barcode tags and the image tags.
        List<String> imageTags = new ArrayList<String>();
        while (qrCodeMatcher.find()) {
            t = qrCodeMatcher.group(1);
            if (t != null) {
                tagCounter++;
                numberedTag = "<qrcode#" + tagCounter + "/>";
                qrCodeMatcher.appendReplacement(sb, Matcher.quoteReplacement(numberedTag));
                if (printContext.getPrintMode() == 1) {
                    this.tagCommands.put(numberedTag, qrCodeNative(qrCodeMatcher.group(1)));
                } else {
                    this.tagCommands.put(numberedTag, encodeQrCode(qrCodeMatcher.group(1)));
                }
                imageTags.add(numberedTag);
            }
        }
        qrCodeMatcher.appendTail(sb);
        v = sb.toString();

        // replace all image path tags with the numbered tag
        Matcher imageMatcher = IMAGE_PATH_PATTERN.matcher(v);
        sb = new StringBuffer(v.length());
        // The counter resets here but not before the image data pass below, so path images and
        // image data images share one numbering.
        tagCounter = 0;
        while (imageMatcher.find()) {
            t = imageMatcher.group(1);
            if (t != null) {
                tagCounter++;
                numberedTag = "<image#" + tagCounter + "/>";
                imageMatcher.appendReplacement(sb, Matcher.quoteReplacement(numberedTag));

                String filename = imageMatcher.group(1);
                // An empty path still replaces the tag with a placeholder, but it stores no bytes
                // for it in tagCommands.
                if ((filename != null) && (filename.length() != 0)) {
                    Bitmap decodedByte = BitmapFactory.decodeFile(filename);
                    // decodeFile returns null when the file is missing or unreadable. In that case
                    // the localized image load error text, encoded as US-ASCII, takes the image's
                    // place.
                    if (decodedByte == null) {
                        try {
                            this.tagCommands.put(numberedTag, AppContext.getInstance().getContext().getString(StringResources.imageLoadError).getBytes(
                                    "US-ASCII"));
                        } catch (UnsupportedEncodingException e1) {
                        }
                    } else {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        this.tagCommands.put(numberedTag, writeBitmap(decodedByte, baos).toByteArray());
                    }
                    imageTags.add(numberedTag);
                }
            }
        }
        imageMatcher.appendTail(sb);
        v = sb.toString();

        // replace all image tags with the numbered tag
        imageMatcher = IMAGE_JPG_PATTERN.matcher(v);
        sb = new StringBuffer(v.length());
        List<String> jpgImageTags = new ArrayList<String>();
        // tagCounter carries on from the path images, so the image#n names do not collide. For
        // example, after two path images the first embedded image becomes <image#3/>.
        while (imageMatcher.find()) {
            t = imageMatcher.group(1);
            if (t != null) {
                tagCounter++;
                numberedTag = "<image#" + tagCounter + "/>";
                imageMatcher.appendReplacement(sb, Matcher.quoteReplacement(numberedTag));
                // The content is base64-decoded and then decoded as a bitmap. If decodeByteArray
                // returns null, the error text is printed instead.
                byte[] imageByteData = Utility.base64Decode(imageMatcher.group(1), false);
                Bitmap decodedByte = BitmapFactory.decodeByteArray(imageByteData, 0, imageByteData.length);
                if (decodedByte == null) {
                    try {
                        this.tagCommands.put(numberedTag, AppContext.getInstance().getContext().getString(StringResources.imageLoadError).getBytes("US-ASCII"));
                    } catch (UnsupportedEncodingException e1) {
                    }
                } else {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    this.tagCommands.put(numberedTag, writeBitmap(decodedByte, baos).toByteArray());
                }
                jpgImageTags.add(numberedTag);
            }
        }
        imageMatcher.appendTail(sb);
        v = sb.toString();

        // replace all command tags with the numbered tag
        Matcher commandMatcher = COMMAND_PATTERN.matcher(v);
        sb = new StringBuffer(v.length());
        tagCounter = 0;
        List<String> commandTags = new ArrayList<String>();
        while (commandMatcher.find()) {
            t = commandMatcher.group(1);
            if (t != null) {
                tagCounter++;
                numberedTag = "<command#" + tagCounter + "/>";
                commandMatcher.appendReplacement(sb, Matcher.quoteReplacement(numberedTag));
                // The hex text in a command tag is converted to raw bytes and passed through
                // without any translation.
                this.tagCommands.put(numberedTag, Utility.hexStringToByteArray(commandMatcher.group(1)));
                commandTags.add(numberedTag);
            }
        }
        commandMatcher.appendTail(sb);
        v = sb.toString();

        // append everything to the ByteArrayOutputStream (may contain barcodes and other tags in the text)
        try {
            // rawBytes, the code page selection set in init, is written ahead of the formatted
            // text on every call.
            result.write(rawBytes);
            result.write(super.formatText(printContext, v).toByteArray());
        } catch (IOException e) {
            AppLog.errorTagged("Speedy", "Error when writing to ByteArrayOutputStream. " + e.getMessage());
        }

        // remove all command tags from the command HashMap
        for (String k : commandTags) {
            this.tagCommands.remove(k);
        }

        return result;
    }

    /**
     * Overwrites any existing entries with the same keys, so calling it again restores the default
     * table.
     */
    protected void init() {
        // set the initialization commands (for rawBytes): ESC GS t 4 selects code page 858 (with the € sign) for the character translation table
        this.setRawBytes(new byte[] {0x1b, 0x1d, 0x74, 0x04});

        // The line break tag maps to a single LF.
        this.tagCommands.put(PrintFormBase.LINEBREAK, LINEFEED_BYTES);
        this.tagCommands.put(PrintFormBase.CUT, new byte[] {0x1b, 0x64, 0x03}); // ESC d 3: feed and partial cut

        this.tagCommands.put("<kickdrawer>", new byte[] {0x07}); // BEL: drive external device 1

        // ESC GS a n: alignment
        this.tagCommands.put("<left>", new byte[] {0x1b, 0x1d, 0x61, 0x00});
        this.tagCommands.put("</left>", new byte[] {0x1b, 0x1d, 0x61, 0x00});

        this.tagCommands.put("<center>", new byte[] {0x1b, 0x1d, 0x61, 0x01});
        this.tagCommands.put("</center>", new byte[] {0x1b, 0x1d, 0x61, 0x00});

        this.tagCommands.put("<right>", new byte[] {0x1b, 0x1d, 0x61, 0x02});
        this.tagCommands.put("</right>", new byte[] {0x1b, 0x1d, 0x61, 0x00});

        // ESC E / ESC F: emphasized printing on / off
        this.tagCommands.put("<bold>", new byte[] {0x1b, 0x45});
        this.tagCommands.put("</bold>", new byte[] {0x1b, 0x46});

        // ESC i n1 n2: <size{height}{width}>
        this.tagCommands.put("<size11>", new byte[] {0x1b, 0x69, 0x00, 0x00});
        this.tagCommands.put("</size11>", new byte[] {0x1b, 0x69, 0x00, 0x00});
        this.tagCommands.put("<size12>", new byte[] {0x1b, 0x69, 0x00, 0x01});
        this.tagCommands.put("</size12>", new byte[] {0x1b, 0x69, 0x00, 0x00});
        this.tagCommands.put("<size13>", new byte[] {0x1b, 0x69, 0x00, 0x02});
        this.tagCommands.put("</size13>", new byte[] {0x1b, 0x69, 0x00, 0x00});
        this.tagCommands.put("<size21>", new byte[] {0x1b, 0x69, 0x01, 0x00});
        this.tagCommands.put("</size21>", new byte[] {0x1b, 0x69, 0x00, 0x00});
        this.tagCommands.put("<size22>", new byte[] {0x1b, 0x69, 0x01, 0x01});
        this.tagCommands.put("</size22>", new byte[] {0x1b, 0x69, 0x00, 0x00});
        this.tagCommands.put("<size23>", new byte[] {0x1b, 0x69, 0x01, 0x02});
        this.tagCommands.put("</size23>", new byte[] {0x1b, 0x69, 0x00, 0x00});
        this.tagCommands.put("<size31>", new byte[] {0x1b, 0x69, 0x02, 0x00});
        this.tagCommands.put("</size31>", new byte[] {0x1b, 0x69, 0x00, 0x00});
        this.tagCommands.put("<size32>", new byte[] {0x1b, 0x69, 0x02, 0x01});
        this.tagCommands.put("</size32>", new byte[] {0x1b, 0x69, 0x00, 0x00});
        this.tagCommands.put("<size33>", new byte[] {0x1b, 0x69, 0x02, 0x02});
        this.tagCommands.put("</size33>", new byte[] {0x1b, 0x69, 0x00, 0x00});

        // ESC z 1: 4 mm line feed / ESC 0: 3 mm line feed
        this.tagCommands.put("<biglinesp>", new byte[] {0x1b, 0x7a, 0x01});
        this.tagCommands.put("</biglinesp>", new byte[] {0x1b, 0x30});

        // ESC p / ESC q: JIS Kanji character mode on / off
        this.tagCommands.put("<dbcs>", new byte[] {0x1b, 0x70});
        this.tagCommands.put("</dbcs>", new byte[] {0x1b, 0x71});

        //  prepare the character translation table
        this.charCommands.put('\u20ac', new byte[] {(byte) 0xD5}); // €
        this.charCommands.put('à', new byte[] {(byte) 0x85});
        this.charCommands.put('á', new byte[] {(byte) 0xA0});
        this.charCommands.put('â', new byte[] {(byte) 0x83});
        this.charCommands.put('è', new byte[] {(byte) 0x8A});
        this.charCommands.put('é', new byte[] {(byte) 0x82});
        this.charCommands.put('ë', new byte[] {(byte) 0x89});
        this.charCommands.put('ê', new byte[] {(byte) 0x88});
        this.charCommands.put('ì', new byte[] {(byte) 0x8D});
        this.charCommands.put('í', new byte[] {(byte) 0xA1});
        this.charCommands.put('ò', new byte[] {(byte) 0x95});
        this.charCommands.put('ó', new byte[] {(byte) 0xA2});
        this.charCommands.put('ô', new byte[] {(byte) 0x93});
        this.charCommands.put('ù', new byte[] {(byte) 0x97});
        this.charCommands.put('ú', new byte[] {(byte) 0xA3});
        this.charCommands.put('û', new byte[] {(byte) 0x96});
        this.charCommands.put('\u00a7', new byte[] {(byte) 0xF5});

        this.charCommands.put('Ä', new byte[] {(byte) 0x8E}); // U+00C4 (Latin capital letter A with diaeresis / umlaut) 
        this.charCommands.put('Ö', new byte[] {(byte) 0x99}); // U+00D6 (Latin capital letter O with diaeresis / umlaut) 
        this.charCommands.put('Ü', new byte[] {(byte) 0x9A}); // U+00DC (Latin capital letter U with diaeresis / umlaut) 
        this.charCommands.put('ä', new byte[] {(byte) 0x84}); // U+00E4 (Latin small letter a with diaeresis / umlaut) 
        this.charCommands.put('ö', new byte[] {(byte) 0x94}); // U+00F6 (Latin small letter o with diaeresis / umlaut) 
        this.charCommands.put('ü', new byte[] {(byte) 0x81}); // U+00FC (Latin small letter u with diaeresis / umlaut) 
        this.charCommands.put('ß', new byte[] {(byte) 0xE1}); // U+00DF (Latin small letter sharp s / scharfes ß)

        this.charCommands.put('°', new byte[] {(byte) 0xF8});
        this.charCommands.put('ñ', new byte[] {(byte) 0xA4});
        this.charCommands.put('Ñ', new byte[] {(byte) 0xA5});
    
        this.charCommands.put('¿', new byte[] {(byte) 0xA8});
        this.charCommands.put('¡', new byte[] {(byte) 0xAD});
        this.charCommands.put('Á', new byte[] {(byte) 0xB5});
        this.charCommands.put('É', new byte[] {(byte) 0x90});
        this.charCommands.put('Í', new byte[] {(byte) 0xD6});
        this.charCommands.put('Ó', new byte[] {(byte) 0xE0});
        this.charCommands.put('Ú', new byte[] {(byte) 0xE9});
    }

    /**
     * Returns null for null or empty text. Code39 is uppercased, and Code39 and Code128 keep only
     * the text before the first newline. EAN13 keeps digits only and pads them with leading zeros
     * to 12 characters. The type defaults to CODE_39 for unhandled cases.
     */
    public byte[] barcodeImage(String text, BarcodeType btype) {
        if (text == null || text.length() == 0) {
            return null;
        }
        BarcodeFormat barcodeFormat = BarcodeFormat.CODE_39;
        switch (btype) {
            case CODE39:
                text = text.toUpperCase();
                if (text.contains("\n")) { // remove any lines that follow the first
                    String[] lines = text.split("\n", 2);
                    text = lines[0];
                }
                break;
            case CODE128:
                barcodeFormat = BarcodeFormat.CODE_128;
                if (text.contains("\n")) { // remove any lines that follow the first
                    String[] lines = text.split("\n", 2);
                    text = lines[0];
                }
                break;
            case EAN13:
                barcodeFormat = BarcodeFormat.EAN_13;

                // keep digits only
                text = text.replaceAll("[^0-9]", "");
                if (text.contains("\n")) { // remove any lines that follow the first
                    String[] lines = text.split("\n", 2);
                    text = lines[0];
                }
                text = Utility.padString(text, '0', 12, true, false); // put leading zeros
                break;
            default:
                break;
        }

        ByteArrayOutputStream result = new ByteArrayOutputStream();
        Bitmap barcodeImage;
        try {
            // Passes 400 for every format, plus 60 for Code128 and -1 for the other formats.
            barcodeImage = ImageHelper.createBarcodeBitmap(text, barcodeFormat, 400, barcodeFormat == BarcodeFormat.CODE_128 ? 60 : -1);
            result = writeBitmap(barcodeImage, result);
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.errorTagged("Speedy", "FormatHelperStar.printBarcodeAsImage: error when creating barcode image. " + e.getClass().toString());
            // On failure it returns the bytes written before the exception, which is usually an
            // empty array.
            return result.toByteArray();
        }

        return result.toByteArray();
    }

    /**
     * Builds GS k, then a type byte (0x45 for Code39, 0x49 for Code128, 0x43 for EAN13), then a
     * length byte, then the text bytes. It cleans the text the same way barcodeImage does and
     * returns null for null or empty text.
     */
    public byte[] barcodeNative(String text, BarcodeType btype) {
        if (text == null || text.length() == 0) {
            return null;
        }
        // Stays 0 for a barcode type the switch does not handle.
        int barcodeCommand = 0;
        switch (btype) {
            case CODE39:
                text = text.toUpperCase();
                barcodeCommand = 0x45;
                if (text.contains("\n")) { // remove any lines that follow the first
                    String[] lines = text.split("\n", 2);
                    text = lines[0];
                }
                break;
            case CODE128:
                barcodeCommand = 0x49;
                if (text.contains("\n")) { // remove any lines that follow the first
                    String[] lines = text.split("\n", 2);
                    text = lines[0];
                }
                break;
            case EAN13:
                barcodeCommand = 0x43;

                // keep digits only
                text = text.replaceAll("[^0-9]", "");
                if (text.contains("\n")) { // remove any lines that follow the first
                    String[] lines = text.split("\n", 2);
                    text = lines[0];
                }
                text = Utility.padString(text, '0', 12, true, false); // put leading zeros
                break;
            default:
                break;
        }

        ByteArrayOutputStream result = new ByteArrayOutputStream();
        try {
            result.write(0x1D);
            result.write(0x6B);
            result.write(barcodeCommand);
            // write(int) emits only the low 8 bits of the length.
            result.write(text.length());
            result.write(text.getBytes());
        } catch (IOException e) {
            AppLog.errorTagged("Speedy", "printBarcodeNative: IOException when printing barcode " + e.getClass().toString() + " " + e.getMessage());
        }

        return result.toByteArray();
    }

}

package app.pdf;


import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.core.AppLog;
import app.util.ImageHelper;
import app.util.Utility;

import com.brideto.cashbox.model.externalstorage.ShareFileProvider;


import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeVisitor;
import com.google.zxing.BarcodeFormat;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDDocumentInformation;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDFont;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 *
 * Parts of this class are based on the JSoup framework to make the parsing of the pdf layout possible.
 *
 *
 * MODUL PdfFileHelper
 *
 * This module is used for parsing a given HTML string and writing its content to a pdf file. Within the HTML-string several
 * styling HTML-tags can be used to give the content a certain layout.
 *
 * Supported features:
 *      Defining Paragraphs
 *      General styling features (bold, font sizes)
 *      Getting: QR-Codes, Code39, Code128, EAN13-Codes, images from local storage, images from JPEG-String
 *
 *
 * Styling Tags:
 *
 * <barcode-c39>....</barcode-c39> : Barcode (Code39)
 * <barcode-c128>....</barcode-c128> : Barcode (Code128)
 * <barcode-ean13>....</barcode-ean13> : Barcode (EAN13)
 * <qrcode>....</qrcode> : QR-Code
 * <imagepath>............</imagepath> : Image file from local storage to be printed in the body part
 * <imagedata-jpg>...</imagedata-jpg> : Image from Jpeg-String to be printed in the body part
 *
 * <bold>...</bold> : Makes the text bold
 * <sizeXY> ...</sizeXY> : Font size
 *
 * <left>...</left> : Alignes the text to left
 * <right>...</right> : Alignes the text to right
 * <center>...</center> : Alignes text to the center of the page
 *
 */

/**
 * Basic-principal of the implementation:
 *
 * The Pdf-layout is defined by the HTML tags and embedded into the HTML string. The content to be printed to the pdf file forms the text of these HTML tags.
 * For the basic-formatting setText is used. This method governs the math for the lines and the breaking into the next line.
 *
 * lines is a List used for storing the Pdf content of the current line in order to write it to the Pdf file later on.
 * Here, the calculation of a certain Lineheight is necessary, considering the different font sizes of the line.
 *
 * The Stack fontType contains the fonts, the selected one always is on the top of the stack.
 *
 * Further stacks store the font size, the leading and the alignment, so that the styling tags can be nested.
 *
 */


public class PdfFileHelper {

    private static final float    size12_5                = mmToPoints(12.5f);
    private static final float    size10                  = mmToPoints(10);
    private static final float    size30                  = mmToPoints(30);
    private static final float    size25                  = mmToPoints(25);
    private static final float    size15                  = mmToPoints(15);
    /** size20 is equal to size headerHeight. */
    private static final float    footerHeight            = mmToPoints(20);

    /** size20 is equal to size footerHeight. */
    private static final float    headerHeight            = footerHeight;

    private static final float    pageNumberY             = size12_5;
    /**
     * 56.69 + 11 = 67.69 pt. Text lines stop above this, which keeps them clear of the page number
     * at 35.43 pt.
     */
    private static final float    bottomLimit             = headerHeight + 11;
    private final File outputDir;

    private static final float    pageHeight              = 841.8895f;

    private float           pageWidth;
    private PDDocument             document;
    private PDPageContentStream             stream;
    private float           cursorY;
    private float           margin;
    private int             maxCharsPerLine         = 80;
    private float           lineWidth;
    private float           lineX;
    private boolean         hasContent;               // true, if current page contains any content (except page number)
    private final List<TextLine>  lines                   = new ArrayList<>();
    private final Stack<Alignment>      cntAlignment            = new Stack<>();
    private final Stack<Float>          fontSize                = new Stack<>();
    private final Stack<Float>          leading                 = new Stack<>();
    private final Stack<PDFont>            fontType                = new Stack<>();
    private final Stack<String>         tags                    = new Stack<>();
    private final List<PDPageContentStream>             savedStreams            = new ArrayList<>();
    private final List<Float>           savedYs                 = new ArrayList<>();
    private final PDFont             fontReg;
    private final PDFont             fontBold;
    private PDRectangle          pageSize;
    private boolean         inBarcode;
    private String          barcodeText             = "";

    private static final Pattern newlinePattern         = Pattern.compile("\n",Pattern.LITERAL);                          // used to avoid multiple compiling of patterns withing the tag handling methods
    private static final Pattern euroPattern            = Pattern.compile("€",Pattern.LITERAL);
    private static final Pattern sharpSPattern          = Pattern.compile("Ã.",Pattern.LITERAL);
    private static final Pattern currPagePattern        = Pattern.compile("$CurrPageNumber$",Pattern.LITERAL);
    private static final Pattern totalPagePattern       = Pattern.compile("$TotalPageNumber$",Pattern.LITERAL);

    private String pageNumberFormat; // used to configure format of pages numbers, for example "page $CurrPageNumber$ of $TotalPageNumber$"

    public PdfFileHelper(Context context) {
        initPdf(context);
        fontReg = PDType1Font.COURIER;
        fontBold = PDType1Font.COURIER_BOLD;
        outputDir = ShareFileProvider.getCacheFolder(context);
    }

    /**
     * convert millimeter to points
     *
     * @param mm float
     * @return float
     */
    private static float mmToPoints(float mm) { // 0.03937 inch equals 1 mm. One inch has 72 printer's points
        return mm * 0.03937f * 72f;
    }

    private static float pointsToPixels(float points) {
        // 192 pixels per inch, so 40 pt becomes 106.67 and is truncated to 106 by the callers.
        return points / 72f * 192f;
    }

    private static float pixelsToPoints(float pixels) {
        return pixels / 192f * 72f;
    }

    /**
     * Draws the given text as QR code. The size grows with the length of the text.
     *
     * @param text String
     */
    private void drawQrCode(String text) {
        // Side length grows by 0.825 pt per character from 115 pt. For example, 100 characters
        // give 197.5 pt, about 526 pixels. Only one margin is subtracted for the cap.
        float qrcodeSize = Math.min(115 + 0.825f * text.length(), pageWidth - margin);

        Bitmap image = ImageHelper.createQrcodeBitmap(text, (int) pointsToPixels(qrcodeSize));
        if (image != null) {
            // The drawn size is taken from the bitmap's actual height, so any rounding done while
            // building the bitmap carries over.
            int imageSizePt = (int) pixelsToPoints(image.getHeight());
            drawImage(image, imageSizePt, imageSizePt, false);
        }
    }

    /**
     * Draws the given text as barcode. The width grows with the length of the text.
     *
     * @param text String
     * @param format barcode format
     */
    private void drawBarcode(String text, BarcodeFormat format) {
        // Text is upper-cased before encoding, except for Code128, which supports lowercase.
        if (format != BarcodeFormat.CODE_128) text = text.toUpperCase();
        float maxWidth = pageWidth - 2 * margin;
        // Starts at a third of the page width and grows by a tenth of the remaining space per
        // character, reaching maxWidth at 10 characters. Example: pageWidth 600 and margin 50 give
        // 200 + 30 per character, so 5 characters make 350 pt.
        float barcodeWidthPt = (pageWidth / 3) + (((maxWidth - (pageWidth / 3)) / 10) * text.length());
        barcodeWidthPt = Math.min(barcodeWidthPt, maxWidth);
        float barcodeHeightPt = 40;
        Bitmap image = ImageHelper.createBarcodeBitmap(text, format, (int) pointsToPixels(barcodeWidthPt), (int) pointsToPixels(barcodeHeightPt));
        if (image != null) {
            drawImage(image, barcodeHeightPt, barcodeWidthPt, false);
        }
    }

    private void drawCode39(String text) {
        drawBarcode(text, BarcodeFormat.CODE_39);
    }

    private void drawCode128(String text) {
        drawBarcode(text, BarcodeFormat.CODE_128);
    }

    private void drawEan13(String text) {
        drawBarcode(text, BarcodeFormat.EAN_13);
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void drawImagePath(String filename) {
        try {
            // The whole file is read into memory first. Any read or draw failure is only logged.
            try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                try(InputStream is = new FileInputStream(filename)) {
                    byte[] buff = new byte[4096];
                    while (true) {
                        int n = is.read(buff);
                        if (n == -1) break;
                        bos.write(buff, 0, n);
                    }
                    byte[] imageBytes = bos.toByteArray();
                    drawImageBytes(imageBytes);
                }
            }
        } catch (Exception e) {
            AppLog.warnTagged("Speedy", "PdfFileHelper.drawImagePath: failed to read and print image path '" + filename + "'. " + e.getClass().toString() + " " + e.getMessage());
        }
    }

    private void drawImageBytes(byte[] image_bytes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Keeps the decoded pixel size. decodeByteArray returns null for undecodable bytes, and
        // drawImage then throws. The exception is caught by the caller's handler and nothing is
        // drawn.
        options.inScaled = false;  //prevent from being downscaled
        Bitmap actual_logo = BitmapFactory.decodeByteArray(image_bytes, 0, image_bytes.length, options);

        //Draw actual logo
        float heightPt = size30;
        // The preferred box is 85.04 pt high and 136.06 pt wide. With fitPaperRatio the image
        // keeps its proportions inside it.
        drawImage(actual_logo, heightPt, 1.6f * heightPt, true);
    }

    /**
     * Draws the given Bitmap at the current position. The size is limited to the printable width and to a quarter of the printable page height.
     *
     * @param image bitmap to be written into the content stream
     * @param preferredHeight preferred height in points
     * @param preferredWidth preferred width in points
     * @param fitPaperRatio set to true, if picture must be in original proportions, for example for logos
     */
    @SuppressWarnings("unused")
    private void drawImage(Bitmap image, float preferredHeight, float preferredWidth, boolean fitPaperRatio) {
        // Limits in points: the width may not exceed the space between the margins less 2.5. The
        // height is capped at (841.8895 - 67.69 - 56.69 - 2.5) / 4, about 178.75.
        float imgRatio = (float) image.getHeight() / image.getWidth();

        float maxWidth = pageWidth - 2 * margin - 2.5f;
        float maxHeight = (pageHeight - bottomLimit - headerHeight - 2.5f) / 4f;

        float newHeight = Math.min(preferredHeight, maxHeight);
        float newWidth = Math.min(preferredWidth, maxWidth);

        // Without fitPaperRatio the capped side drives the other through imgRatio. If both sides
        // are capped, the width check runs second and sets the final height.
        if (maxHeight < preferredHeight) newWidth = newHeight / imgRatio;
        if (maxWidth < preferredWidth) newHeight = newWidth * imgRatio;

        if (fitPaperRatio && imgRatio >= 1) { // height is the longer edge
            newHeight = preferredHeight;
            newWidth = preferredHeight / imgRatio;
            if (preferredHeight > maxHeight || newWidth > maxWidth) {
                newWidth = maxHeight / imgRatio;

                // Only in the capped case is the bitmap resampled to the target size, at 192
                // pixels per inch.
                Bitmap scaled = Bitmap.createScaledBitmap(image, (int) pointsToPixels(newWidth), (int) pointsToPixels(maxHeight), true);

                image = scaled;
                newHeight = maxHeight;
            }
        } else if (fitPaperRatio) { // width is the longer edge
            newWidth = preferredWidth;
            newHeight = preferredWidth * imgRatio;

            if (preferredWidth > maxWidth) {
                newHeight = maxWidth * imgRatio;
                Bitmap scaled = Bitmap.createScaledBitmap(image, (int) pointsToPixels(maxWidth), (int) pointsToPixels(newHeight), true);

                image = scaled;
                newWidth = maxWidth;
            }
        }

        try {
            // Pending text is flushed first so it lands above the image. The text block is then
            // ended because the image is placed outside text mode.
            lineBreak();
            endText(stream);
            PDImageXObject ximage = LosslessFactory.createFromImage(document, image);
            // A page break happens only when the page already has content. An image taller than
            // the remaining space on a fresh page is drawn there anyway.
            if (cursorY - bottomLimit < newHeight && hasContent) {
                stream = newPage(document);
                // newPage starts text mode on the new stream, so it is ended again before the
                // image.
                endText(stream);
                cursorY = pageHeight - headerHeight;
                AppLog.debugTagged("Speedy", "added extra page to document");
            }
            stream.drawImage(ximage, alignedX(cntAlignment.peek(), newWidth), cursorY - newHeight - 2.5f, newWidth, newHeight);
            AppLog.debugTagged("Speedy", "drawed image to page successfully");
            // 2.5 was left above the image and 2.5 more is added below, so the next line starts 5
            // points under the image.
            cursorY = cursorY - newHeight - 5f;
            // Text mode, font and leading are set up again from the stack tops, and the position
            // is reset to the left margin at the new cursorY.
            setupText();
            stream.newLineAtOffset(margin, cursorY);
            hasContent = true;
        } catch (IOException e) {
            AppLog.errorTagged("Speedy", "PdfFileHelper.drawImageToStream: Error drawing logo to stream. The text around it threw an exception. This might be caused by the space the framework is setting up for the image. " + e.getClass().toString() + " " + e.getMessage());
        }
    }

    /**
     * calculates the horizontal position of an element of the given width for the current text alignment
     *
     * @param a alignment of text
     * @param w width of the element
     * @return resulting position
     */
    private float alignedX(Alignment a, float w) {
        float x;
        switch (a) {
            case LEFT:
                x = margin;
                break;
            case RIGHT:
                x = pageWidth - margin - w;
                break;
            case CENTER:
                x = (pageWidth - w) / 2;
                break;
            default:
                x = 0;
        }
        return x;
    }

    /**
     * adds a text piece to the current line
     *
     * @param t String
     */
    private void drawTextLine(String t) {

        try {
            // Glyph widths are in thousandths of the font size. For example, 500 units at 10 pt
            // give 5 pt.
            lineWidth += fontType.peek().getStringWidth(t) / 1000 * fontSize.peek();
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "PdfFileHelper.drawTextLine: Error calculating string width), check encoding: " + e.getClass().toString() + " " + e.getMessage());
            // The width of the text is not added when it is replaced here.
            t = "<error>";
        }

        try {
            // Recomputed after every piece, so the value from the last piece positions the whole
            // line at flush time.
            lineX = alignOffset(cntAlignment.peek(), lineWidth);

            lines.add(new TextLine(leading.peek(), fontSize.peek(), fontType.peek(), t));
            hasContent = true;
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "PdfFileHelper.drawTextLine: " + "Error drawing a text line. " + e.getClass().toString() + " " + e.getMessage());
        }
    }

    // splits a string too long to be written as one line into several lines
    /**
     * @param t String
     */
    private void setText(String t) {

        try {

            // Splits purely by character count. With 80 per line, 170 characters give 80 + 80 +
            // 10, with a break after each full piece. For an exact multiple such as 160, the last
            // round adds an empty piece. Text of exactly maxCharsPerLine characters is not split.
            if (t.length() > maxCharsPerLine) {
                int splitIndex = 0;

                while (splitIndex <= (t.length() / maxCharsPerLine)) {

                    if (maxCharsPerLine * (splitIndex + 1) <= t.length()) { // a full line piece is left
                        drawTextLine(t.substring(maxCharsPerLine * splitIndex, (maxCharsPerLine * (splitIndex + 1))));
                        lineBreak();
                    } else { // write the remaining string piece
                        drawTextLine(t.substring(maxCharsPerLine * splitIndex));
                    }
                    splitIndex++;
                }
            } else {
                drawTextLine(t);
            }
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "PdfFileHelper.setText: Error spliting the text line. " + e.getClass().toString() + " " + e.getMessage());
        }
    }

    private static void endText(PDPageContentStream s) {
        try {
            s.endText();
        } catch (IOException e) {
            AppLog.warnTagged("Speedy", "PdfFileHelper.beginText: warning stream was already out of Text Mode: " + e.getClass().toString() + " " + e.getMessage());
        }
    }

    /**
     * Generates a new page and stores the current stream and position
     *
     * @return content stream of the new page
     */
    private PDPageContentStream newPage(PDDocument doc) {
        try {
            savedStreams.add(stream);
            savedYs.add(cursorY);
            PDPage page = new PDPage();
            page.setMediaBox(pageSize);
            doc.addPage(page);
            stream = new PDPageContentStream(doc, page, true, true, true);
            // No font is set here, and cursorY and hasContent are left to the callers.
            beginText(stream);
            stream.newLineAtOffset(margin, pageHeight - headerHeight);
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "PdfFileHelper.setupNewPage: Error while writing pdf. Could not set up a new page: " + e.getClass().toString() + " " + e.getMessage());
        }
        return stream;
    }

    private void setupText() {
        try {
            beginText(stream);
            stream.setFont(fontType.peek(), fontSize.peek());
            stream.setLeading(leading.peek());
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "PdfFileHelper.setupText: Error while setting the pdf stream to 'textmode' and setting up the font." + e.getClass().toString() + " " + e.getMessage());
        }
    }

    /**
     * The result is relative to the left margin, because text is already positioned there.
     * alignedX returns an absolute x instead, and for CENTER it equals margin plus this value.
     */
    private float alignOffset(Alignment a, float width) {

        float offset = 0;

        try {
            switch (a) {
                case LEFT:
                    break;
                case RIGHT:
                    offset = pageWidth - 2 * margin - width;
                    break;
                case CENTER:
                    offset = (pageWidth - 2 * margin - width) / 2;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "PdfFileHelper.setTextAlignment: Error while calulating text alignment: " + e.getClass().toString() + " " + e.getMessage());
        }
        return offset;
    }

    //Methods for further General styling features
    private void popSize() {
        fontSize.pop();
        leading.pop();
    }

    private void pushSize(float size) {
        fontSize.push(size);
        // Leading is always 1.1 times the size, for example 22 for 20 pt.
        leading.push(1.1f * size);
    }

    private void setUnsupportedSign(byte code) {
        try {
            // The width of an unencoded byte is counted as that of one "x".
            lineWidth += fontType.peek().getStringWidth("x") / 1000 * fontSize.peek();
            lineX = alignOffset(cntAlignment.peek(), lineWidth);
            lines.add(new TextLine(leading.peek(), fontSize.peek(), fontType.peek(), code));
            hasContent = true;

        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "PdfFileHelper.setUnsupportedSign: Error while adding a characters by its bytecode to the textForm (might check encoding. " + e.getClass().toString() + " " + e.getMessage());

        }
    }

    /**
     * calculates the line height of a list of forms
     * WARNING the current fontSize must be pushed onto fontSize stack as well, otherwise an exception is thrown on the first call
     *
     * @param forms TextForm
     * @return float
     */
    private static float calcLineHeight(final List<TextLine> forms, Stack<Float> fontSize) {
        // The result is never below 1.1 times the current top size, even on an empty line. It
        // grows to the largest leading stored in the pieces.
        float result = fontSize.peek() * 1.1f;
        for (int i = 0; i < forms.size(); i++) {
            if (result < forms.get(i).width) result = forms.get(i).width;
        }
        return result;
    }

    /**
     * writes a list of text forms into the document
     *
     * @param forms TextForm
     */
    private static void drawTextForms(PDPageContentStream stream, final List<TextLine> forms, float lineX) {
        try {
            // The shift is undone after writing, so the next line starts at the left margin again.
            stream.newLineAtOffset(lineX, 0);
            for (int i = 0; i < forms.size(); i++) {
                stream.setFont(forms.get(i).font, forms.get(i).fontSize);
                // The leading is always 1.1 times each piece's size, the same ratio pushSize uses.
                stream.setLeading(1.1f * forms.get(i).fontSize);
                if (forms.get(i).bytes != null) {
                    stream.appendRawCommands(forms.get(i).bytes);
                } else {
                    stream.showText(forms.get(i).text);
                }
            }
            stream.newLineAtOffset(-1 * lineX, 0);
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "PdfFileHelper.drawTextForms: Error while writing text: " + e.getClass().toString() + " " + e.getMessage());
        }
    }

    /**
     * Moves down by the tallest leading on the line, writes the collected pieces and empties the
     * list. Reaching bottomLimit opens a page, which has content only if pending pieces are written
     * to it. If nothing follows the break,
     * closePdf then drops that page.
     */
    private void lineBreak() {
        try {
            cursorY -= calcLineHeight(lines, fontSize);
            if (cursorY <= bottomLimit) {
                endText(stream);
                stream = newPage(document);
                cursorY = pageHeight - headerHeight - calcLineHeight(lines, fontSize);
                hasContent = !lines.isEmpty();
                AppLog.debugTagged("Speedy", "addded extra page to document");
            }
            // The height is recomputed from the same lines and stack, so it equals the amount
            // subtracted above.
            stream.newLineAtOffset(0, calcLineHeight(lines, fontSize) * (-1));

            drawTextForms(stream, lines, lineX);
            lines.clear();
            lineWidth = 0;
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "PdfFileHelper.linebreak: Error while performing a linebreak. " + e.getClass().toString() + " " + e.getMessage());
        }
    }

    /*
     * Basic-Method used for initialising the PDF Writing
     */
    private void initPdf(Context context) {
        // Resets all per-document state so each render starts from empty stacks.
        barcodeText = "";
        lineWidth = 0;
        lineX = 0;
        lines.clear();
        cntAlignment.clear();
        fontSize.clear();
        leading.clear();
        fontType.clear();
        tags.clear();
        document = null;
        hasContent = false;
        inBarcode = false;

        try{
            //Init helper to read fonts and stuff
            if(PDFBoxResourceLoader.isReady()) {
                AppLog.debugTagged("Speedy", "PdfFileHelper.initPdf: already initialized");
            } else {
                PDFBoxResourceLoader.init(context);
                AppLog.debugTagged("Speedy", "PdfFileHelper.initPdf: PDFBoxResourceLoader.init successfull");
            }
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "PdfFileHelper.initPdf: PDFBoxResourceLoader.init error: " + e.getClass() + e.getMessage());
        }
    }

    private static void writeMetadata(PDDocument doc, DocumentInfo docInfo) {
        try {
            PDDocumentInformation pdfInfo = new PDDocumentInformation();
            pdfInfo.setTitle(docInfo.title);
            pdfInfo.setCreationDate(Calendar.getInstance());
            pdfInfo.setAuthor(docInfo.author);
            pdfInfo.setKeywords(docInfo.keywords);
            pdfInfo.setSubject(docInfo.subject);

            doc.setDocumentInformation(pdfInfo);
            AppLog.debugTagged("Speedy", "Wrote Document Information successfully");

        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "PdfFileHelper.writeMetadata: Error while writing document information: " + e.getClass().toString() + " " + e.getMessage());
        }
    }

    /* Used for the initialization of the pdf body-part*/
    private void beginPdf(PDFont font) {
        try {
            PDPage page = new PDPage();
            page.setMediaBox(pageSize);
            document.addPage(page);

            cursorY = pageHeight - headerHeight;

            cntAlignment.push(Alignment.LEFT);
            // A leading of 11 is 1.1 times 10, the same ratio pushSize uses.
            fontSize.push(10f);
            leading.push(11f);
            fontType.push(font);// for body content by default
            tags.push("");
            stream = new PDPageContentStream(document, page);

            setupText();
            stream.newLineAtOffset(margin, pageHeight - headerHeight);

            AppLog.debugTagged("Speedy", "Set up body succesfully");
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "PdfFileHelper.beginPdf: Error while setting up the pdf stream. This includes the formatting of the pages. " + e.getClass().toString() + " " + e.getMessage());
        }


    }

    private static void beginText(PDPageContentStream s) {
        try {
            s.beginText();
        } catch (IOException e) {
            AppLog.warnTagged("Speedy", "PdfFileHelper.beginText: warning stream was already in Text Mode: " + e.getClass().toString() + " " + e.getMessage());
        }
    }

    // keeps the margin between size15 and size20
    private static float limitMargin(float margin) {
        // Clamps to 42.52..56.69 pt.
        return Math.max(size15, Math.min(footerHeight, margin));
    }

    /**
     * Basic-method for the conversion of the HTML-String into a Pdf-stream. Function that parses the whole HTML String to the PDF
     */
    public void render(DocumentInfo docInfo, String html, String pageNumberFormat, int scale) {

        this.pageNumberFormat = pageNumberFormat;
        // scale is also the split length in setText, so it must be positive or setText fails on
        // every long text.
        maxCharsPerLine = scale;

        AppLog.debugTagged("Speedy", "set up page");
        // At scale 80 the margin is 56.69 pt. At scale 40 it would be 28.35, so it is clamped up
        // to 42.52.
        margin = limitMargin(footerHeight * (scale / 80f));
        // Only the width follows scale. It is scale times fontReg.getAverageFontWidth() in thousandths at 10 pt,
        // plus both margins. The height is fixed.
        pageWidth = fontReg.getAverageFontWidth() / 1000f * 10f * scale + 2 * margin;
        pageSize = new PDRectangle(pageWidth, pageHeight);

        document = new PDDocument();
        if (docInfo != null) {
            writeMetadata(document, docInfo);
        }

        // Done before parsing so newlines become br elements and euro signs become euro elements.
        // These are handled in head rather than written as text.
        html = PdfFileHelper.escapeHtmlSymbols(html);

        Jsoup.parse(html).traverse(new NodeVisitor() {

            @Override
            public void head(Node node, int depth) {
                try {
                    // Jsoup always builds a body element, so beginPdf runs once at its start and
                    // closePdf once at its end. All stacks are empty before beginPdf.
                    switch ("<" + node.nodeName().toLowerCase() + ">") {
                        case "<body>":
                            beginPdf(fontReg);
                            break;
                        case "<br>":
                            lineBreak();
                            break;
                        case "<center>":
                            cntAlignment.push(Alignment.CENTER);
                            break;
                        case "<right>":
                            cntAlignment.push(Alignment.RIGHT);
                            break;
                        case "<left>":
                            cntAlignment.push(Alignment.LEFT);
                            break;
                        case "<euro>":
                            setUnsupportedSign((byte) -128);
                            break;
                        // The second digit of a size tag does not change the size: size1x is 10,
                        // size2x is 20 and size3x is 30 pt.
                        case "<size12>":
                            pushSize(10f);
                            break;
                        case "<size21>":
                            pushSize(20f);
                            break;
                        case "<size33>":
                            pushSize(30f);
                            break;
                        case "<size32>":
                            pushSize(30f);
                            break;
                        case "<size31>":
                            pushSize(30f);
                            break;
                        case "<size23>":
                            pushSize(20f);
                            break;
                        case "<size22>":
                            pushSize(20f);
                            break;
                        case "<size13>":
                            pushSize(10f);
                            break;
                        case "<bold>":
                            fontType.push(fontBold);
                            break;
                        case "<#text>":
                            // Every text node is stored. Inside code and image tags it is kept for
                            // tail instead of being written. Only the last text node before the
                            // closing tag is used.
                            barcodeText = ((TextNode) node).getWholeText();
                            if (!inBarcode) {
                                setText(barcodeText);
                            }
                            break;
                        case "<qrcode>":
                        case "<barcode-c39>":
                        case "<barcode-c128>":
                        case "<barcode-ean13>":
                        case "<imagedata-jpg>":
                        case "<imagepath>":
                            barcodeText = "";
                            inBarcode = true;
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    AppLog.errorTagged("Speedy", "PdfFileHelper.head: Error while parsing heads:" + e.getClass().toString() + " " + e.getMessage());
                }
            }

            @Override
            public void tail(Node node, int depth) {
                try {
                    // head and tail fire once per element, so every push made in head is undone
                    // here. Size tags pop both the size and the leading stacks.
                    switch ("</" + node.nodeName().toLowerCase() + ">") {
                        case "</body>":
                            closePdf();
                            break;
                        case "</left>":
                            cntAlignment.pop();
                            break;
                        case "</right>":
                            cntAlignment.pop();
                            break;
                        case "</center>":
                            cntAlignment.pop();
                            break;
                        case "</bold>":
                            fontType.pop();
                            break;
                        case "</size12>":
                            popSize();
                            break;
                        case "</size21>":
                            popSize();
                            break;
                        case "</size23>":
                            popSize();
                            break;
                        case "</size22>":
                            popSize();
                            break;
                        case "</size13>":
                            popSize();
                            break;
                        case "</size31>":
                            popSize();
                            break;
                        case "</size33>":
                            popSize();
                            break;
                        case "</size32>":
                            popSize();
                            break;
                        case "</qrcode>":
                            // inBarcode is cleared in every case, so text after the closing tag
                            // prints normally again.
                            if (!barcodeText.isEmpty() && inBarcode) {
                                drawQrCode(barcodeText);
                            }
                            inBarcode = false;
                            break;
                        case "</barcode-c39>":
                            if (!barcodeText.isEmpty() && inBarcode) {
                                drawCode39(barcodeText);
                            }
                            inBarcode = false;
                            break;
                        case "</barcode-c128>":
                            if (!barcodeText.isEmpty() && inBarcode) {
                                drawCode128(barcodeText);
                            }
                            inBarcode = false;
                            break;
                        case "</barcode-ean13>":
                            if (!barcodeText.isEmpty() && inBarcode) {
                                drawEan13(barcodeText);
                            }
                            inBarcode = false;
                            break;
                        case "</imagedata-jpg>":
                            if (!barcodeText.isEmpty() && inBarcode) {
                                byte[] imageBytes = Utility.base64Decode(barcodeText, false);
                                drawImageBytes(imageBytes);
                            }
                            inBarcode = false;
                            break;
                        case "</imagepath>":
                            if (!barcodeText.isEmpty() && inBarcode) {
                                drawImagePath(barcodeText);
                            }
                            inBarcode = false;
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    AppLog.errorTagged("Speedy", "PdfFileHelper.tails: Error while parsing tails:" + e.getClass() + e.getMessage());
                }
            }
        });
        AppLog.debugTagged("Speedy", "closed content stream");
    }

    private void closePdf() {
        // Flushes the last pending line the same way lineBreak does, then registers the current
        // stream. newPage only saves the stream it replaces, so the final page's stream would
        // otherwise be missing. After this step savedStreams holds one stream per page, in page
        // order, and both the empty-page removal and the numbering below depend on that.
        try {
            cursorY -= calcLineHeight(lines, fontSize);
            if (cursorY <= bottomLimit) {
                endText(stream);
                stream = newPage(document);
                cursorY = pageHeight - headerHeight;
                hasContent = !lines.isEmpty();
                AppLog.debugTagged("Speedy", "addded extra page to document");
            }
            stream.newLineAtOffset(0, (-1) * calcLineHeight(lines, fontSize));
            drawTextForms(stream, lines, lineX);
            lines.clear();
            lineWidth = 0;


            // finish writing page
            endText(stream);
            savedStreams.add(stream);
            savedYs.add(cursorY);

            // cleanup page
            if (!hasContent) {
                // last page is empty (opened by lineBreak but containing nothing) => remove it
                final int pos = savedStreams.size() - 1;
                // pos is the last index of savedStreams and is also used as the page index in the
                // document. This holds only because every page added to the document received
                // exactly one entry here, in the same order.
                document.removePage(pos);
                savedStreams.remove(pos).close();
                savedYs.remove(pos);
            }

            //Write the page numbers to each saved stream, then close it
            for (int writeBackPage = 0; writeBackPage < savedStreams.size(); writeBackPage++) {
                // The total is read after any empty last page was removed, so "of N" matches the
                // saved document. Each stream is closed only after its number has been written
                // into it.
                PDPageContentStream writeBackStream = savedStreams.get(writeBackPage);
                drawPageNumber(writeBackStream, writeBackPage + 1, savedStreams.size());
                savedStreams.get(writeBackPage).close();
            }
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "PdfFileHelper.closePdf: error while closing the pdf stream. This includes the writing of all data from the stacks to the stream." + e.getClass().toString() + " " + e.getMessage());
        }
    }

    /*
    This functions adds the page numbers to the PDF by going back through the saved streams containing the created pages
    */
    private void drawPageNumber(PDPageContentStream stream, int pageNumber, int maxPageNumber) {
        try {
            // The patterns are literal, so the dollar signs in the placeholders match as
            // characters and are not anchors.
            String pageNumberText = PdfFileHelper.currPagePattern.matcher(pageNumberFormat).replaceAll(Matcher.quoteReplacement(Integer.toString(pageNumber)));
            pageNumberText = PdfFileHelper.totalPagePattern.matcher(pageNumberText).replaceAll(Matcher.quoteReplacement(Integer.toString(maxPageNumber)));
            beginText(stream);
            stream.newLineAtOffset(margin, pageNumberY);
            stream.setFont(PDType1Font.COURIER, 10);
            stream.showText(pageNumberText);
            endText(stream);
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "PdfFileHelper.drawPageNumber: Error while writing page numbers: " + e.getClass().toString() + " " + e.getMessage());
        }
    }

    /**
     * Replace newlines in a text with PDF-newline signal. Additionally, euro-signs and sharp-s signs are replaced.
     *
     * @param text string of the parsed html-part to be written to pdf.
     * @return resulting string with <br> and <euro> instead of newline and the euro-sign.
     */
    private static String escapeHtmlSymbols(String text) {
        String newText = PdfFileHelper.newlinePattern.matcher(text).replaceAll(Matcher.quoteReplacement("<br>"));
        newText = PdfFileHelper.euroPattern.matcher(newText).replaceAll(Matcher.quoteReplacement("<euro>"));
        return PdfFileHelper.sharpSPattern.matcher(newText).replaceAll(Matcher.quoteReplacement("ß "));
    }

    /**
     * Gets the count of the pages in the document
     *
     * @return int containing the count
     */
    public int getPageCount() {
        if (document != null) {
            // Returns 0 before render has run.
            return document.getNumberOfPages();
        } else {
            return 0;
        }
    }

    /**
     * PDF File saving and exporting methods
     * @param file filepath where to save the current pdf
     * @return returns the PDF document as a File
     */
    public File saveToFile(File file) {

        try {
            // The return value only feeds the log. Existing files are overwritten.
            boolean fileCreated = file.createNewFile();
            document.save(file.getAbsolutePath());
            // The document is closed after saving, so each render can be saved only once.
            document.close();

            AppLog.debugTagged("Speedy", "save file, " + (fileCreated ? "new file created" : "file overwritten") + ", filename is: " + file.getAbsolutePath());
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "PdfFileHelper.save: Error while saving pdf to local file system: " + e.getClass().toString() + " " + e.getMessage());
        }
        // The file is returned even when writing failed, so failures are visible only in the log.
        return file;
    }

    public OutputStream saveToStream(OutputStream fileStream) {
        try {
            document.save(fileStream);
            document.close();
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "PdfFileHelper.save: Error while saving pdf File to a output stream: " + e.getClass().toString() + " " + e.getMessage());
        }
        return fileStream;
    }

    public File saveInCache(String filename) {
        File file = null;
        try {
            file = new File(outputDir, filename);
            document.save(file);
            AppLog.debugTagged("Speedy", "save file, filename is: " + file.getAbsolutePath());
            document.close();
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "PdfFileHelper.saveInCache: Error while saving pdf to cache directory: " + e.getClass().toString() + " " + e.getMessage());
        }

        return file;
    }

    public void close() {
        PDDocument doc = document;
        if (doc != null) {
            try {
                doc.close();
            } catch (IOException e) {
                AppLog.errorTagged("Speedy", "PdfFileHelper.close: Error while closing PDF document: " + e.getClass() + " " + e.getMessage());
            }
        }
    }

    /**
     * auxialiary classes, enums
     */
    private enum Alignment {
        CENTER, LEFT, RIGHT
    }

    public static class DocumentInfo {

        public String creator = "";
        public String title = "";
        public String subject = "";
        public String author = "";
        public String keywords = "";

        public void setTitle(String v) {
            title = v;
        }

        public void setSubject(String v) {
            subject = v;
        }

        public void setKeywords(String v) {
            keywords = v;
        }

        public void setAuthor(String v) {
            author = v;
        }

        public void setCreator(String v) {
            creator = v;
        }
    }

    /**
     * helper-class for creating to be written text lines
     */
    private static class TextLine {
        String text;
        byte[] bytes = null;
        float width;
        float fontSize;
        PDFont font;

        TextLine(float width, float fontSize, PDFont font, String text) {
            // Callers pass the leading as the first argument, so width holds a line height.
            // calcLineHeight reads it that way.
            this.width = width;
            this.fontSize = fontSize;
            this.font = font;
            this.text = text;
        }

        TextLine(float width, float fontSize, PDFont font, byte code) {
            this.width = width;
            this.fontSize = fontSize;
            this.font = font;
            this.text = null;
            // Builds a show-text operation "(x) Tj " and overwrites the byte after the opening
            // bracket. drawTextForms writes these bytes as they are, without the font's text
            // encoding.
            bytes = "(x) Tj ".getBytes();
            bytes[1] = code; //replace the character after the opening bracket by the given byte
        }
    }

}

/*
 * Turns printer text containing layout tags into one complete HTML page sized to a pixel page
 * width. convertToHTML first folds the size tags into a few square sizes and rewrites right
 * alignment for PrintFormBase.justify. It then makes four regex passes that embed base64 image
 * data: image files from disk, Code39, Code128 and EAN-13 barcodes, and QR codes. A fixed table
 * then swaps the remaining tags for HTML spans and divs. The result is wrapped in a body and a
 * fixed-width div whose styles come from the caller's options.
 */
package com.brideto.devicedriverlib.printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.core.AppContext;

import app.core.AppLog;
import app.core.KeyboardCodes;

import app.util.ImageHelper;
import app.util.Utility;

import com.google.zxing.BarcodeFormat;

import com.brideto.devicedriverlib.printform.PrintFormBase;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * Klasse zum Umsetzen von Drucker-Text mit Layout-Tags nach HTML.
 * 
 */
 
public class FormatHelperHTML extends FormatHelper
{
    /**
     * All patterns are non-greedy, so several tagged items on one line each match separately; the
     * barcode and QR patterns use DOTALL so their payload may span line breaks, while an image
     * path must stay on one line.
     */
    private static final Pattern imagePathPattern  = Pattern.compile("<imagepath>(.*?)</imagepath>");
    private static final Pattern barcodeC39Pattern = Pattern.compile("<barcode-c39>(.*?)</barcode-c39>", Pattern.DOTALL);
    private static final Pattern barcodeC128Pattern = Pattern.compile("<barcode-c128>(.*?)</barcode-c128>", Pattern.DOTALL);
    private static final Pattern barcodeEan13Pattern = Pattern.compile("<barcode-ean13>(.*?)</barcode-ean13>", Pattern.DOTALL);
    private static final Pattern qrcodePattern     = Pattern.compile("<qrcode>(.*?)</qrcode>", Pattern.DOTALL);

    /**
     * Shared instance created lazily by getInstance on first call and returned unchanged
     * afterwards.
     */
    private static FormatHelperHTML instance = null;
    public static FormatHelperHTML getInstance()
    {
        if(instance == null)
        {
            instance = new FormatHelperHTML();
        }
        return instance;
    }
    
    /**
     * Chooses the subtype written into the data URI from the file suffix; any other suffix,
     * including none, falls back to "jpg".
     */
    private String getImageType(String path)
    {
        if(path.endsWith(".jpg"))
        {
            return "jpg";
        }
        else if(path.endsWith(".png"))
        {
            return "png";
        }
        else if(path.endsWith(".bmp"))
        {
            return "bmp";
        }
        else if(path.endsWith(".gif"))
        {
            return "gif";
        }
        return "jpg";
    }
    
    /**
     * Reads only the image bounds through ImageHelper options and fits them to the page: with
     * maxWidth 462, a 600 px image gets 442 and a 300 px image keeps 300; unreadable options give
     * 0.
     */
    private int getImageWidth(String path, int maxWidth)
    {
        BitmapFactory.Options options = ImageHelper.getImageOptions(AppContext.getInstance().getContext(), path);
        int w = (options != null ? options.outWidth : 0);
        if(w > maxWidth)
        {
            return maxWidth - 20;
        }
        else
        {
            return w;
        }
    }
    /**
     * Short form that passes pageWidth 0, so the width is derived from the print context's line
     * width, and no extra styles.
     */
    public String convertToHTML(PrintContext printContext, String inText, boolean drawOutline, boolean centerContent)
    {
        return convertToHTML(printContext, inText, drawOutline, centerContent, 0, null, null);
    }
    /**
     * pageWidth 0 means "derive from line width"; the style arguments may be null and are then
     * treated as no extra CSS.
     */
    public String convertToHTML(PrintContext printContext, String inText,
                                boolean drawOutline,
                                boolean centerContent,
                                int pageWidth,
                                String styleForStyleSection,
                                String styleForBodySection)
    {
        if(pageWidth == 0)
        {
            // Eleven pixels per character column, e.g. a 42-column printer gives 462 px.
            pageWidth = printContext.getLineWidth() * 11;
        }
        // A negative width passed in, or a derived width from a non-positive line width, logs a
        // warning and yields an empty string instead of a page.
        if(pageWidth <= 0)
        {
            AppLog.warnTagged("Speedy", "FormatHelperHTML.convertToHTML: pageWidth = " + pageWidth);
            return "";
        }
        String tmpStr = inText;
        // HTML has no separate width and height scaling, so mixed sizes collapse to a square one:
        // 12, 21 and 31 become 22, and 13, 23 and 32 become 33; only 11, 22 and 33 reach the CSS
        // table below.
        tmpStr = tmpStr.replace("<size12>", "<size22>");
        tmpStr = tmpStr.replace("</size12>", "</size22>");
        tmpStr = tmpStr.replace("<size13>", "<size33>");
        tmpStr = tmpStr.replace("</size13>", "</size33>");
        tmpStr = tmpStr.replace("<size21>", "<size22>");
        tmpStr = tmpStr.replace("</size21>", "</size22>");
        tmpStr = tmpStr.replace("<size23>", "<size33>");
        tmpStr = tmpStr.replace("</size23>", "</size33>");
        tmpStr = tmpStr.replace("<size31>", "<size22>");
        tmpStr = tmpStr.replace("</size31>", "</size22>");
        tmpStr = tmpStr.replace("<size32>", "<size33>");
        tmpStr = tmpStr.replace("</size32>", "</size33>");
        // Right alignment is rewritten into justify markup so that PrintFormBase.justify lays it
        // out against the printer's line width in the next step.
        tmpStr = tmpStr.replace("<right>", "<justify><|>");
        tmpStr = tmpStr.replace("</right>", "</justify>");
        
        // Justification runs on the tagged text before any tag becomes HTML.
        tmpStr = PrintFormBase.justify(tmpStr, printContext.getLineWidth());

        Matcher imagePathMatcher = imagePathPattern.matcher(tmpStr);
        StringBuffer result = new StringBuffer(tmpStr.length());
        while(imagePathMatcher.find())
        {
            String replacement;
            if(imagePathMatcher.group(1) != null)
            {
                // The file is decoded only to check that it can be loaded; the embedded data is
                // read again from the path by ImageHelper.loadAsBase64.
                Bitmap bitmap = BitmapFactory.decodeFile(imagePathMatcher.group(1));
                if(bitmap == null)
                {
                    // An unreadable image is replaced by the localized load-error text, and the
                    // loop skips to the next match.
                    replacement = AppContext.getInstance().getContext().getString(KeyboardCodes.imageLoadError);
                    imagePathMatcher.appendReplacement(result, replacement);
                    continue;
                }
                // The displayed width comes from getImageWidth against the page width, and the
                // data URI subtype from the file suffix.
                replacement = "<img style='width:" + getImageWidth(imagePathMatcher.group(1), pageWidth) + "px;' " +
                        "src='data:image/" + getImageType(imagePathMatcher.group(1)) + ";base64," + ImageHelper.loadAsBase64(AppContext.getInstance().getContext(), imagePathMatcher.group(1)) + "";

                imagePathMatcher.appendReplacement(result, replacement);
            }
        }
        imagePathMatcher.appendTail(result);
        tmpStr = result.toString();

        // Code39 Bilder in das Dokument einbetten
        Matcher barcodeC39Matcher = barcodeC39Pattern.matcher(tmpStr);
        result = new StringBuffer(tmpStr.length());
        // Shared by all three barcode passes: for a 462 px page this gives (int)369.6 = 369 px.
        int barcodeWidth = (int)(0.8 * pageWidth);
        while(barcodeC39Matcher.find())
        {
            String replacement;
            if(barcodeC39Matcher.group(1) != null)
            {
                String code = barcodeC39Matcher.group(1);
                // Barcodes are rendered 50 px high at the computed width.
                Bitmap bitmap = ImageHelper.createBarcodeBitmap(code, BarcodeFormat.CODE_39, barcodeWidth, 50);
                // Each barcode bitmap is compressed to JPEG at quality 80 before base64 encoding,
                // which matches the jpg subtype in the data URI.
                byte[] jpgData = ImageHelper.bitmapToBytes(bitmap, Bitmap.CompressFormat.JPEG, 80);

                replacement = "<img src='data:image/jpg;base64," + Utility.base64Encode(jpgData, false) + "";

                barcodeC39Matcher.appendReplacement(result, replacement);
            }
        }
        barcodeC39Matcher.appendTail(result);
        tmpStr = result.toString();

        Matcher barcodeC128Matcher = barcodeC128Pattern.matcher(tmpStr);
        result = new StringBuffer(tmpStr.length());
        while(barcodeC128Matcher.find())
        {
            String replacement;
            if(barcodeC128Matcher.group(1) != null)
            {
                String code = barcodeC128Matcher.group(1);
                Bitmap bitmap = ImageHelper.createBarcodeBitmap(code, BarcodeFormat.CODE_128, barcodeWidth, 50);
                byte[] jpgData = ImageHelper.bitmapToBytes(bitmap, Bitmap.CompressFormat.JPEG, 80);

                replacement = "<img src='data:image/jpg;base64," + Utility.base64Encode(jpgData, false) + "";

                barcodeC128Matcher.appendReplacement(result, replacement);
            }
        }
        barcodeC128Matcher.appendTail(result);
        tmpStr = result.toString();

        Matcher barcodeEan13Matcher = barcodeEan13Pattern.matcher(tmpStr);
        result = new StringBuffer(tmpStr.length());
        while(barcodeEan13Matcher.find())
        {
            String replacement;
            if(barcodeEan13Matcher.group(1) != null)
            {
                String code = barcodeEan13Matcher.group(1);
                // The EAN-13 payload goes through Utility.padString with '0' and length 12 before
                // encoding.
                code = Utility.padString(code, '0', 12, true, false);
                Bitmap bitmap = ImageHelper.createBarcodeBitmap(code, BarcodeFormat.EAN_13, barcodeWidth, 50);
                byte[] jpgData = ImageHelper.bitmapToBytes(bitmap, Bitmap.CompressFormat.JPEG, 80);

                replacement = "<img src='data:image/jpg;base64," + Utility.base64Encode(jpgData, false) + "";

                barcodeEan13Matcher.appendReplacement(result, replacement);
            }
        }
        barcodeEan13Matcher.appendTail(result);
        tmpStr = result.toString();

        // QR-Code Bilder in das Dokument einbetten
        Matcher qrcodeMatcher = qrcodePattern.matcher(tmpStr);
        result = new StringBuffer(tmpStr.length());

        // QR codes are square at half the page width, e.g. 231 px for a 462 px page.
        int qrcodeSize = (int)(0.5 * pageWidth);
        while(qrcodeMatcher.find())
        {
            String replacement;
            if(qrcodeMatcher.group(1) != null)
            {
                String code = qrcodeMatcher.group(1);
                Bitmap bitmap = ImageHelper.createQrcodeBitmap(code, qrcodeSize);
                byte[] jpgData = ImageHelper.bitmapToBytes(bitmap, Bitmap.CompressFormat.JPEG, 80);

                replacement = "<img src='data:image/jpg;base64," + Utility.base64Encode(jpgData, false) + "";

                qrcodeMatcher.appendReplacement(result, replacement);
            }
        }
        qrcodeMatcher.appendTail(result);
        tmpStr = result.toString();

        // Applied in order by plain string replacement, so each entry sees the output of the ones
        // before it; line breaks are removed and bold, alignment, size and inline JPEG tags become
        // HTML.
        String [][] replacements = new String [][] {
                {"", ""},
                {"", ""},
                {"\n", ""},
                {"", ""},
                {"<bold>", "<span style='font-weight:bold;'>"},
                {"</bold>", "</span>"},
                {"<left>", "<div style='text-align:left;'>"},
                {"</left>", "</div>"},
                {"<center>", "<div style='text-align:center;'>"},
                {"</center>", "</div>"},

                {"<size33>", "<span style='font-size:3.0em'>"},
                {"<size22>", "<span style='font-size:2.0em'>"},
                {"<size11>", "<span style='font-size:1.0em'>"},
                {"</size33>", "</span>"},
                {"</size22>", "</span>"},
                {"</size11>", "</span>"},

                {"<imagedata-jpg>", "<img src='data:image/jpg;base64,"},
                {"</imagedata-jpg>", ""},

        };

        for(String [] replacement: replacements)
        {
            String markup = replacement[0];
            String html = replacement[1];
            tmpStr = tmpStr.replace(markup, html);
        }

        // A null style section becomes empty so the style element is still written.
        if(styleForStyleSection == null)
        {
            styleForStyleSection = "";
        }
        
        // The body keeps lines unwrapped and scrollable; caller CSS is appended after these
        // defaults.
        String bodyStyle = "white-space:nowrap;overflow:scroll;";
        if(styleForBodySection != null)
        {
            bodyStyle += styleForBodySection;
        }
        // Courier is added only when neither the defaults nor the caller's body style already name
        // a font family.
        if(bodyStyle.contains("font-family") == false)
        {
            bodyStyle += "font-family:Courier" + ";";
        }
        
        // The content div has the page width, preserves spaces and wraps long words inside that
        // width.
        String divStyle = "white-space:pre-wrap; word-wrap:break-word; overflow: hidden; width:" + pageWidth + "";

        // A one-pixel red inset shadow on all four sides draws the page outline without changing
        // the div's size.
        if(drawOutline)
            divStyle += "box-shadow: inset -1px 0 0 red, inset 0 -1px 0 red, inset 1px 0 0 red, inset 0 1px 0 red;";
        
        // Auto horizontal margins center the fixed-width div in the body.
        if(centerContent)
            divStyle += "margin: 0 auto;";

        
        StringBuffer strBuff = new StringBuffer();
        // The page is assembled in a fixed order: style section, then the styled body, then the
        // content div holding the converted text.
        strBuff.append("<html><header>").
        append("<style type='text/css'>").
        append(styleForStyleSection).
        append("</style>").
        append("</header>").
        append("<body style='").
        append(bodyStyle).
        append("'>").
        append("<div style='").
        append(divStyle).
        append("'>").
        append(tmpStr).
        append("</div>").
        append("</body></html>");
        return strBuff.toString();
    }
}

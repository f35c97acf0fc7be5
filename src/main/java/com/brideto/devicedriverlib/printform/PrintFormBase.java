/*
 * Holds the shared markup vocabulary and text helpers for print forms, which are plain strings
 * with embedded tags. Callers fill a form with replaceSymbol, where an empty or zero value also
 * drops the optional blocks that mention the symbol. replaceWebdataBlocks swaps each webdata block
 * for the body of an HTTP response, and justify lays out justify blocks to a line width scaled by
 * the next size tag. alignLeft, alignRight and repeat pad or cut single lines. Subclasses must
 * also implement commitPrinting and rollbackPrinting.
 */
package com.brideto.devicedriverlib.printform;

import app.util.Utility;

import java.net.HttpURLConnection;
import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.AppLog;
import app.network.NetworkRequest;
import app.network.NetworkManager;

public abstract class PrintFormBase {
    /**
     * Markup tags embedded in form text. Where a closing tag exists, it is the constant of the
     * same name with a leading underscore.
     */
    public static final String BOLD = "<bold>";
    public static final String LF = "\n";
    public static final String LEFT = "<left>";
    public static final String RIGHT = "<right>";
    public static final String CENTER = "<center>";

    public static final String HR = "<hr>";
    public static final String HR2 = "<hr2>";
    public static final String HR3 = "<hr3>";
    public static final String LINEBREAK = "<br>";

    public static final String JUSTIFY = "<justify>";
    /**
     * This is the same string as WEB_DATA_SEPARATOR, so its meaning depends on the enclosing
     * block: inside justify it splits left from right text, and inside webdata it splits the URL
     * from the fallback text.
     */
    public static final String JUSTIFY_SPLIT = "<|>";

    public static final String IMAGE_PATH = "<imagepath>";
    public static final String IMAGE_DATA_JPG = "<imagedata-jpg>";
    public static final String BARCODE_EAN13 = "<barcode-ean13>";
    public static final String BARCODE_C39 = "<barcode-c39>";
    public static final String BARCODE_C128 = "<barcode-c128>";
    public static final String QRCODE = "<qrcode>";
    public static final String CUT = "<cut>";
    public static final String KICKOUT_DRAWER = "<kickdrawer>";
    public static final String BEEP = "<beep>";
    public static final String SIZE11 = "<size11>";
    public static final String SIZE12 = "<size12>";
    public static final String SIZE13 = "<size13>";
    public static final String SIZE21 = "<size21>";
    public static final String SIZE22 = "<size22>";
    public static final String SIZE23 = "<size23>";
    public static final String SIZE31 = "<size31>";
    public static final String SIZE32 = "<size32>";
    public static final String SIZE33 = "<size33>";
    public static final String LINESPACINGBIG = "<biglinesp>";
    public static final String POSITIONS = "<positions>";
    public static final String COMMAND = "<command>";
    public static final String WEB_DATA = "<webdata>";
    public static final String WEB_DATA_SEPARATOR = "<|>";
    public static final String OPTIONAL = "<opt>";
    public static final String HIDDEN = "<hidden>";

    public static final String _BOLD = "</bold>";
    public static final String _LEFT = "</left>";
    public static final String _RIGHT = "</right>";
    public static final String _CENTER = "</center>";
    public static final String _JUSTIFY = "</justify>";

    public static final String _IMAGE_PATH = "</imagepath>";
    public static final String _IMAGE_DATA_JPG = "</imagedata-jpg>";
    public static final String _BARCODE_EAN13 = "</barcode-ean13>";
    public static final String _BARCODE_C39 = "</barcode-c39>";
    public static final String _BARCODE_C128 = "</barcode-c128>";
    public static final String _QRCODE = "</qrcode>";
    public static final String _SIZE11 = "</size11>";
    public static final String _SIZE12 = "</size12>";
    public static final String _SIZE13 = "</size13>";
    public static final String _SIZE21 = "</size21>";
    public static final String _SIZE22 = "</size22>";
    public static final String _SIZE23 = "</size23>";
    public static final String _SIZE31 = "</size31>";
    public static final String _SIZE32 = "</size32>";
    public static final String _SIZE33 = "</size33>";
    public static final String _POSITIONS = "</positions>";
    public static final String _COMMAND = "</command>";
    public static final String _WEB_DATA = "</webdata>";
    public static final String _OPTIONAL = "</opt>";
    public static final String _HIDDEN = "</hidden>";
    public static final String _LINESPACINGBIG = "</biglinesp>";

    /**
     * Lazily captures everything before the first positions tag, or the whole text when no such
     * tag exists, because of the \Z alternative.
     */
    public static final Pattern headerPattern = Pattern.compile("(.*?)(" + PrintFormBase.POSITIONS + "|\\Z)", Pattern.DOTALL);
    /**
     * The capture is greedy, so with several position sections it spans from the first opening tag
     * to the last closing tag.
     */
    public static final Pattern positionsPattern = Pattern.compile(PrintFormBase.POSITIONS + "(.*)" + PrintFormBase._POSITIONS, Pattern.DOTALL);
    /**
     * Captures all text after a closing positions tag; DOTALL lets the capture run across line
     * feeds.
     */
    public static final Pattern footerPattern = Pattern.compile(PrintFormBase._POSITIONS + "(.*)", Pattern.DOTALL);
    protected static final Pattern webdataPattern = Pattern.compile(WEB_DATA + "(.*?)" + _WEB_DATA, Pattern.DOTALL);
    protected static final Pattern webdataSeparatorPattern = Pattern.compile(Pattern.quote(WEB_DATA_SEPARATOR));
    protected static final Pattern optionalGroupRegEx = Pattern.compile(OPTIONAL + "(.*?)" + _OPTIONAL, Pattern.DOTALL);
    protected static final Pattern hiddenGroupRegEx = Pattern.compile(HIDDEN + "(.*?)" + _HIDDEN, Pattern.DOTALL);
    /**
     * Group 1 is the justify body. The lookahead finds the nearest size tag after the block: group
     * 2 holds "/" for a closing tag and group 3 holds that tag's second digit. The empty
     * alternative lets blocks with no later size tag still match.
     */
    protected static final Pattern justifyRegEx = Pattern.compile(JUSTIFY + "(.*?)" + _JUSTIFY + "(?=.*?(?:<(/?)size[0-9]([0-9])>)|)", Pattern.DOTALL);

    /**
     * Pads with spaces or cuts so the result is exactly lineLength characters long. For example,
     * "ab" at width 4 becomes "ab  ".
     */
    protected static String alignLeft(String line, int lineLength) {
        if(line.length() == lineLength) {
            return line;
        }
        else if(line.length() < lineLength) {
            return line + repeat(" ", lineLength - line.length());
        }
        else {
            // An over-long line keeps lineLength - 1 characters plus a trailing space, so "abcdef"
            // at width 4 becomes "abc ".
            return line.substring(0, lineLength - 1) + " ";
        }
    }

    public static String justify(String leftString, String rightString, int targetWidth,  boolean autoTruncateLeft, boolean autoTruncateRight) {
        return justify(leftString, rightString, targetWidth, 1, autoTruncateLeft, autoTruncateRight);
    }

    /**
     * Deletes each optional block, tags included, whose body contains stringToFind, and leaves the
     * other blocks untouched.
     */
    protected static String removeOptionalBlock(String text, String stringToFind) {
        Matcher matcher = optionalGroupRegEx.matcher(text);
        StringBuffer result = new StringBuffer(text.length());
        while(matcher.find()) {
            if(matcher.group(1) != null && matcher.group(1).contains(stringToFind)) {
                // appendReplacement is called only for blocks that are dropped. Skipped matches
                // are still copied, because the next appendReplacement or appendTail copies
                // everything from the last append position.
                matcher.appendReplacement(result, "");
            }
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Deletes every hidden block with its tags. Group 1 always participates in a match, so each
     * block found is removed.
     */
    protected static String removeHiddenBlocks(String s) {
        Matcher matcher = hiddenGroupRegEx.matcher(s);
        StringBuffer result = new StringBuffer(s.length());
        while(matcher.find()) {
            if(matcher.group(1) != null) {
                matcher.appendReplacement(result, "");
            }
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Fetches baseUrl synchronously and returns the response body. When there is no network or the
     * status is not 200, it returns onErrorString if that is non-empty, and otherwise a generated
     * error text such as "Error 404: Not Found".
     */
    protected static String processWebdataCall(String baseUrl, String sslHosts, String onErrorString) {
        NetworkRequest request;

        if(!NetworkManager.getInstance().isNetworkConnected()) {
            if(onErrorString != null  &&  onErrorString.length() > 0) {
                return onErrorString;
            }
            else {
                return "Error: no network!";
            }
        }

        if(baseUrl.startsWith("https")) {
            // Registers sslHosts with the network manager only for https URLs, before the request
            // is made.
            NetworkManager.getInstance().addTrustedHosts(baseUrl, sslHosts);
        }

        request = new NetworkRequest();
        String responseString = request.requestSync(baseUrl, null, null);

        if(request.getResponseCode() != HttpURLConnection.HTTP_OK) {
            if(onErrorString != null  &&  onErrorString.length() > 0) {
                return onErrorString;
            }
            else {
                responseString = "Error " + request.getResponseCode() + ": " + request.getResponseMessage();
            }
        }
        return responseString;
    }


    public static String repeat(String s, int count) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < count; i++) {
            result.append(s);
        }
        return result.toString();
    }

    /**
     * Builds a string of count NUL characters and replaces each one with s. For example, (" ", 3)
     * gives three spaces.
     */
    protected static String repeatString(String s, int count) {
        return new String(new char[count]).replace("\0", s);
    }

    /**
     * A null value is treated as empty. An empty value first removes the optional blocks that
     * mention the symbol, then every remaining occurrence is replaced.
     */
    protected static String replaceSymbol(String printForm, String symbol, String value) {
        if(value == null)
            value = "";

        if(value.length() == 0) {
            // This must run before the replace, because once the symbol is replaced the optional
            // blocks no longer contain it and would survive.
            printForm = removeOptionalBlock(printForm, symbol);
        }
        return printForm.replace(symbol, value);
    }

    /**
     * A value of exactly zero removes the optional blocks that mention the symbol. Any remaining
     * occurrences get the value formatted by Utility.formatRounded.
     */
    protected static String replaceSymbol(String printForm, String symbol, double value, int decimalPlaces, DecimalFormat df) {
        if(value == 0) {
            printForm = removeOptionalBlock(printForm, symbol);
        }
        return printForm.replace(symbol, Utility.formatRounded(value, decimalPlaces, df));
    }

    /**
     * Replaces each webdata block with the result of a live HTTP call. The optional part after the
     * separator is the text used on failure. A body that does not start with "http" becomes a
     * fixed error text.
     */
    protected static String replaceWebdataBlocks(String printForm, String trustedSslHosts) {
        Matcher matcher;
        String[] webdataSplitted;

        if(!printForm.contains(WEB_DATA)) {
            return printForm;
        }

        matcher = webdataPattern.matcher(printForm);
        StringBuffer result = new StringBuffer(printForm.length());
        while(matcher.find()) {
            // The default split limit drops trailing empty parts, so "url<|>" yields one element
            // and no fallback.
            webdataSplitted = webdataSeparatorPattern.split(matcher.group(1));
            if(webdataSplitted[0] != null  &&  webdataSplitted[0].startsWith("http")) {
                String replacement = processWebdataCall(webdataSplitted[0], trustedSslHosts, webdataSplitted.length > 1 ? webdataSplitted[1] : null);
                // The response is quoted so that any "$" or "\" in it is inserted literally
                // instead of being read as group references.
                matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
            }
            else {
                matcher.appendReplacement(result, "Error: invalid webdata URL!");
            }
        }
        matcher.appendTail(result);
        return result.toString();
    }

    public static String alignRight(String str, int maxLineLength) {
        return alignRight(str, maxLineLength, 1);
    }

    /**
     * Right-aligns within lineLength / fontSizeFactor columns, and both arguments are raised to at
     * least 1. For example, width 10 with factor 2 gives 5 columns, so "ab" becomes "   ab".
     */
    public static String alignRight(String str, int lineLength, int fontSizeFactor) {
        if (lineLength < 1) {
            lineLength = 1;
        }
        if (fontSizeFactor < 1) {
            fontSizeFactor = 1;
        }
        int adjustteLength = lineLength / fontSizeFactor;
        int leerstellen = adjustteLength - str.length();
        if (leerstellen < 0) {
            // Too-long text loses characters from the front, so the tail is kept. For example,
            // "123456789012" at 10 columns becomes "3456789012".
            str = str.substring(-leerstellen, str.length());
        }
        else if (leerstellen > 0) {
            str = repeatString(" ", leerstellen) + str;
        }

        return str;
    }

    /**
     * Expands every justify block in str to a line of lineLength, scaled by the font factor taken
     * from the nearest following closing size tag. For example, with lineLength 48 and a following
     * "</size12>", the factor is 2 and the line gets 24 columns.
     */
    public static String justify(String str, int lineLength) {
        Matcher matcher;
        String[] justifySplitted;
        int fontSizeFactor;

        matcher = justifyRegEx.matcher(str);
        StringBuffer result = new StringBuffer(str.length());
        while(matcher.find()) {
            // Only a closing size tag sets the factor. An opening tag, or no tag at all, leaves
            // the factor at 1.
            if(matcher.group(2) != null  &&  matcher.group(3) != null  &&  matcher.group(2).equals(("/"))) {
                try {
                    fontSizeFactor = Integer.parseInt(matcher.group(3));
                }
                catch (NumberFormatException e) {
                    fontSizeFactor = 1;
                }
            }
            else {
                fontSizeFactor = 1;
            }

            if(matcher.group(1) != null) {
                // Without a separator, or with nothing after it, the right part is "", because
                // there is no element after it or that element is empty.
                justifySplitted = matcher.group(1).split(Pattern.quote(JUSTIFY_SPLIT), -1);
                // Left truncation is allowed and right truncation is not, so on overflow the left
                // text is cut first.
                String replacement = justify(justifySplitted[0], justifySplitted.length > 1 ? justifySplitted[1] : "", lineLength, fontSizeFactor, true, false);
                matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
            }
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Places leftString and rightString at the two edges of targetWidth / fontSizeFactor columns
     * and fills the gap with spaces. Both width and factor are raised to at least 1.
     */
    public static String justify(String leftString, String rightString, int targetWidth, int fontSizeFactor, boolean autoTruncateLeft, boolean autoTruncateRight) {
        if (fontSizeFactor < 1) {
            fontSizeFactor = 1;
        }
        if (targetWidth < 1) {
            targetWidth = 1;
        }
        try {
            // For example, width 32, factor 1, "Total" and "12.50" give 32 - 5 - 5 = 22 spaces.
            int aligningSpaceCount = targetWidth / fontSizeFactor - leftString.length() - rightString.length();
            if (aligningSpaceCount < 0) {
                // A negative count is the overflow. For example, width 10 with an 8-character left
                // and a 5-character right gives -3, so the left is cut to 5 characters and the
                // line is exactly 10 long.
                if (autoTruncateLeft  &&  leftString.length() > -aligningSpaceCount) {
                    leftString = leftString.substring(0, leftString.length() + aligningSpaceCount);
                }
                else if (autoTruncateRight  &&  rightString.length() > -aligningSpaceCount) {
                    rightString = rightString.substring(0, rightString.length() + aligningSpaceCount);
                }
                else {
                    // When neither side may be cut, or cutting would leave that side empty, both
                    // texts are joined and the result is cut to the column count.
                    leftString = leftString + rightString;
                    leftString = leftString.substring(0, targetWidth / fontSizeFactor);
                    rightString = "";
                }
            }
            else if (aligningSpaceCount == 0) {
                return leftString + rightString;
            }
            else {
                return leftString + repeatString(" ", aligningSpaceCount) + rightString;
            }
        }
        catch(Exception  e) {
            // Any exception is logged with all the inputs, and the plain concatenation is returned
            // so that printing can go on.
            AppLog.warnTagged("Speedy", "PrintFormBase.justify: failed with " + e.getClass() + " " + e.getMessage() + ". leftString: '" + leftString + "', rightString: '" + rightString + "', targetWidth:" + targetWidth + ", fontSizeFactor:" + fontSizeFactor);
            return leftString + rightString;
        }
        return leftString + rightString;
    }

    /**
     * Marks what the last print call printed as printed.
     */
    public abstract void commitPrinting();

    /**
     * Forgets what the last print call selected.
     */
    public abstract void rollbackPrinting();
}

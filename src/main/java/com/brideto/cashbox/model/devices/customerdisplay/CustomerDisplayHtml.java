/*
 * Builds JSON messages that drive an HTML-based customer display. initScreenMessage loads a full
 * page from an asset template. The other builders replace the inner HTML of a named container with
 * a promotion image, the receipt table plus sum, or a centred text. Every message has the same
 * shape: an outer object whose data member holds touchable false, a cmd, a target for container
 * updates, and the HTML as base64 of its UTF-8 bytes. Settings supply the font size, colours,
 * background, promotion path and currency. JSON failures are logged and returned as null, and
 * container messages need a loaded page that has their target.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import android.content.Context;

import com.brideto.cashbox.samposone.R;

import app.model.Receipt;
import app.model.ReceiptPosition;
import app.model.Setting;

import app.devices.printing.ContextManager;

import app.core.AppLog;

import app.util.ImageHelper;
import app.util.Utility;

import app.ui2.UiUtils;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public abstract class CustomerDisplayHtml {

    /**
     * Returns a loadData message carrying the whole page. The promotion column takes 30 percent of
     * the width when the promotion setting is set, otherwise 0.
     */
    public static JSONObject initScreenMessage() {
        // Init screen
        int promotionAreaPercent = 0;
        String mainImageFilepath = Setting.CUSTOMER_DISPLAY_PROMOTION_IMAGE_DIRPATH.getValue();
        // Only the length of the setting is tested, and the file itself is not read here. A
        // 2-character value keeps 0 percent, while any value of 3 or more characters gives 30
        // percent promo and 70 percent content.
        if (mainImageFilepath.length() > 2) {
            promotionAreaPercent = 30;
        }
        // The font colour is normalised with "#ffffff" as its fallback, but the background setting
        // is passed through raw so that generateMainHtml can decide how to interpret it.
        String html = generateMainHtml(
                ContextManager.getContext(),
                promotionAreaPercent,
                Setting.CUSTOMER_DISPLAY_FONT_SIZE.getIntValue(),
                Utility.normalizeColor(Setting.CUSTOMER_DISPLAY_FONT_COLOR.getValue(), "#ffffff"),
                Setting.CUSTOMER_DISPLAY_BACKGROUND.getValue());
        // Has no target field because loadData replaces the whole page rather than a single
        // container.
        try {
            JSONObject outerObject = new JSONObject();
            JSONObject innerObject = new JSONObject();
            innerObject.put("touchable", false);
            innerObject.put("cmd", "loadData");
            innerObject.put("data", Utility.base64Encode(html.getBytes(StandardCharsets.UTF_8), false));
            outerObject.put("data", innerObject);

            return outerObject;
        } catch (Exception exception) {
            AppLog.errorTagged("Speedy", "CustomerDisplayDriverAndroidHelper.generateInitScreenHtml: failed with " + exception.getClass().toString() + " " + exception.getMessage());
            return null;
        }
    }

    /**
     * Reads the asset template and fills its $…$ placeholders. The background option may be empty
     * (contrast colour), a "#" colour code, or an image path that gets embedded as a base64 CSS
     * url.
     */
    private static String generateMainHtml(Context context,
                                           int promotionAreaPercent,
                                           int fontSizePercent,
                                           String fontColor, String backgroundOption) {

        String result = Utility.readAssetText(context, "misc/customerDisplayAndroidMain.html");

        // Default used for a colour-code option; the empty-option branch below overwrites it.
        String backgroundValue = "black";

        // With no background option, the box contrasts with the font: a font colour whose
        // brightness is below 128 gets a white box, and any other colour gets a black one. An
        // unparsable font colour falls back to -1 before the brightness is measured.
        if(backgroundOption == null  ||  backgroundOption.length() == 0) {

            // box should be either black or white depending on the font color

            int fontColorValue = Utility.parseColor(fontColor, -1);
            if(UiUtils.getBrightness(fontColorValue) < 128) {
                backgroundValue = "white";
            } else {
                backgroundValue = "black";
            }

        } else if(backgroundOption.startsWith("#")) {

            // box background uses only a color code

            backgroundValue = Utility.normalizeColor(backgroundOption, "black");

        } else {

            // box background uses an image

            StringBuilder builder = new StringBuilder();

            // The suffix match is exact and case-sensitive here, unlike promotionFrameMessage,
            // which lowercases the path first.
            if(backgroundOption.endsWith(".png")) {
                builder.append("url('data:image/png;base64,");
            } else if(backgroundOption.endsWith(".jpg")) {
                builder.append("url('data:image/jpg;base64,");
            } else {
                AppLog.warnTagged("Speedy", "CustomerDisplayDriverAndroidHelper.generateMainHtml: unsupported image format of file '" + backgroundOption + "'");
            }

            // The image is loaded through ImageHelper using the context, and its base64 text goes
            // between the data-URL prefix and the closing "')".
            builder.append(ImageHelper.loadAsBase64(context, backgroundOption));
            builder.append("')");

            backgroundValue = builder.toString();
        }

        // String.replace swaps every occurrence of each placeholder. The two widths always add up
        // to 100, for example 30 and 70, or 0 and 100 without a promotion.
        result = result
                .replace("$background$", backgroundValue)
                .replace("$promoContainerWidth$", Integer.toString(promotionAreaPercent))
                .replace("$contentContainerWidth$", Integer.toString(100 - promotionAreaPercent))
                .replace("$fontSize$", Integer.toString(fontSizePercent))
                .replace("$fontColor$", fontColor)
        ;

        return result;
    }

    /**
     * Returns null for a null or empty path and for extensions other than .png or .jpg. The
     * extension is lowercased first, so "AD.JPG" is accepted.
     */
    public static JSONObject promotionFrameMessage(String filepath) {
        if(filepath == null  ||  filepath.length() == 0) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        String lowerFilepath = filepath.toLowerCase();
        if(lowerFilepath.endsWith(".png")) {
            builder.append("<img src='data:image/png;base64,");
        } else if(lowerFilepath.endsWith(".jpg")) {
            builder.append("<img src='data:image/jpg;base64,");
        } else {
            AppLog.errorTagged("Speedy", "CustomerDisplayDriverAndroidHelper.generatePromotionFrameHtml: unsupported image format of file '" + filepath + "'");
            return null;
        }

        try {
            File image = new File(filepath);
            // The array is sized from File.length() cast to int, and a single read call fills it.
            byte[] imageData = new byte[(int) image.length()];
            try (
                    FileInputStream fis = new FileInputStream(image);
            ) {
                fis.read(imageData);
            }
            builder.append(Utility.base64Encode(imageData, false));
        } catch (Exception exception) {
            AppLog.errorTagged("Speedy", "CustomerDisplayDriverAndroidHelper.generatePromotionFrameHtml: failed to read promo image path '" + filepath + "': " + exception.getClass() + " " + exception.getMessage());
        }

        // Makes the image fill the promotion container, cropping it as needed through object-fit
        // cover.
        builder.append("' style='height: 100%; width: 100%; object-fit:cover;'></img>");

        // Targets promoContainer, so it relies on a page with that container having been loaded
        // first.
        try {
            JSONObject outerObject = new JSONObject();
            JSONObject innerObject = new JSONObject();
            innerObject.put("touchable", false);
            innerObject.put("cmd", "loadInnerHtml");
            innerObject.put("target", "promoContainer");
            innerObject.put("data", Utility.base64Encode(builder.toString().getBytes(StandardCharsets.UTF_8), false));
            outerObject.put("data", innerObject);

            return outerObject;
        } catch (Exception exception) {
            AppLog.errorTagged("Speedy", "CustomerDisplayDriverAndroidHelper.generatePromotionFrameHtml: failed with " + exception.getClass().toString() + " " + exception.getMessage());
            return null;
        }
    }

    /**
     * Renders one table row per position plus a separate sum table. It returns null when the
     * context or receipt is null.
     */
    public static JSONObject receiptFrameMessage(Context context, Receipt receipt, ReceiptPosition currentPos) {
        if (context == null || receipt == null) {
            return null;
        }
        List<ReceiptPosition> allPositions = receipt.getPositions();
        // Reverses the list returned by getPositions in place, so rows appear in the reverse of
        // that order.
        Collections.reverse(allPositions);
        StringBuilder builder = new StringBuilder();

        builder.append("<table class='tableStyle'>");
        for (ReceiptPosition pos : allPositions) {

            // The row whose id equals currentPos's id gets the highlight class; with a null
            // currentPos, no row is highlighted.
            if(currentPos == null  ||  pos.getId() != currentPos.getId()) {
                 // normal style
                 builder.append("<tr>");
            } else {
                 // highlighted style
                 builder.append("<tr class='tableRowHighlighted'>");
            }
            builder.append("<td class='columnProduct'>");
            // The quantity prefix appears only when the quantity is not exactly 1.0. For example,
            // 2.5 with unit kg puts the formatted 2.5, then kg, then a space before the text.
            if (pos.getQuantity() != 1.0) {
                builder.append(Utility.formatRounded(pos.getQuantity(), 6, Utility.UP_TO_SIX_DECIMAL_FORMAT));
                builder.append(pos.getQuantityUnit());
                builder.append(" ");
            }
            // Newlines in the short text become spaces, so each product stays on one line of its
            // cell.
            builder.append(pos.getPosTextShort().replace("\n", " "));
            builder.append("</td>");
            builder.append("<td class='columnPrice'>");
            // The price is the gross total including deposit, rounded to two decimals, with the
            // currency setting appended directly after it without a space.
            builder.append(Utility.formatRounded(pos.getTotalGrossWithDeposit(), 2, Utility.TWO_DECIMAL_FORMAT));
            builder.append(Setting.CURRENCY.getValue());
            builder.append("</td>");

            builder.append("</tr>");

        }
        builder.append("</table>");


        // The sum row lives in its own table with sumLineStyle added, and shows
        // getAmountSumNetValue to two decimals with the same currency suffix.
        builder.append("<table class='tableStyle sumLineStyle'>")
                .append("<tr>")
                .append("<td class='columnProduct'>")
                .append(context.getString(R.string.lbl_sum))
                .append("</td>")
                .append("<td class='columnPrice'>")
                .append(Utility.formatRounded(receipt.getAmountSumNetValue(), 2, Utility.TWO_DECIMAL_FORMAT))
                .append(Setting.CURRENCY.getValue())
                .append("</td>")
                .append("</tr>")
                .append("</table>");

        try {
            JSONObject outerObject = new JSONObject();
            JSONObject innerObject = new JSONObject();
            innerObject.put("touchable", false);
            innerObject.put("cmd", "loadInnerHtml");
            // Replaces contentContainer, the same target used by textMessage, so whichever message
            // arrives later replaces the other's content.
            innerObject.put("target", "contentContainer");
            innerObject.put("data", Utility.base64Encode(builder.toString().getBytes(StandardCharsets.UTF_8), false));
            outerObject.put("data", innerObject);

            return outerObject;
        } catch (Exception exception) {
            AppLog.errorTagged("Speedy", "CustomerDisplayDriverAndroidHelper.generateReceiptFrameHtml: failed with " + exception.getClass().toString() + " " + exception.getMessage());
            return null;
        }
    }

    /**
     * Wraps the text in a full-size flex div that centres it both horizontally and vertically. The
     * text is inserted as given.
     */
    public static JSONObject textMessage(String text) {
        try {
            String html = "<div style='" +
                    "width:100%; " +
                    "height:100%; " +
                    "display:flex; " +
                    "text-align:center; " +
                    "align-items:center; " +
                    "justify-content:center;" +
                    "'>" +
                    text +
                    "</div>";

            JSONObject outerObject = new JSONObject();
            JSONObject innerObject = new JSONObject();
            innerObject.put("touchable", false);
            innerObject.put("cmd", "loadInnerHtml");
            innerObject.put("target", "contentContainer");
            innerObject.put("data", Utility.base64Encode(html.getBytes(StandardCharsets.UTF_8), false));
            outerObject.put("data", innerObject);

            return outerObject;
        } catch (Exception exception) {
            // Like the other builders, a JSON failure is logged and reported as a null return.
            AppLog.errorTagged("Speedy", "CustomerDisplayDriverAndroidHelper.generateTextHtml: failed with " + exception.getClass().toString() + " " + exception.getMessage());
            return null;
        }
    }

}

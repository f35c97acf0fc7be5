/*
 * Builds a single-page PDF report describing this cash register, its operating site and its TSE,
 * and writes it to a stream supplied by the caller. writeRegisterReport sets the shared static
 * page geometry and opens one content stream. It then emits every element inside one text block
 * through helpers that move the text position relatively with newLineAtOffset and lower cursorY as
 * they write. writeProportionalText wraps by measured width and writeWrappedText wraps by
 * character count. write2Columns combines both to place label/value rows side by side, using the
 * heights they return. The helpers rely on contentStream and the geometry fields being set first,
 * so they only work during writeRegisterReport.
 */
package com.brideto.cashbox.view.basicsettings.germany;

import android.content.Context;
import android.os.Build;

import app.core.AppContext;

import com.brideto.cashbox.model.devices.tse.TseDriverFactory;
import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.printform.PrintFormBase;
import com.brideto.devicedriverlib.tse.TSEDriverInterface;

import app.model.LicenseManager;
import app.model.Setting;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import app.core.AppLog;

import com.tom_roush.pdfbox.pdmodel.interactive.action.PDActionURI;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;

import com.tom_roush.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import com.tom_roush.pdfbox.pdmodel.graphics.color.PDColor;

import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;

import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;

import app.devices.printing.ContextManager;

import app.util.Utility;

/**
 * Every member is static, so the report is produced through writeRegisterReport without creating
 * an instance.
 */
public abstract class CashRegisterReporting extends PrintFormBase {

    /**
     * Page geometry shared by all helpers; each written line and empty line lowers cursorY, and
     * writeLinkText reads it to place the link rectangle.
     */
    static float cursorY, originX, scaleFactor, pageWidth, margin;
    /**
     * Open stream for the single page; addEmptyLine and write2Columns use it directly, while the
     * other helpers receive it as a parameter.
     */
    static PDPageContentStream contentStream;

    /**
     * mmToPoints gives about 56.7 pt for 20 mm, 42.5 pt for 15 mm and 35.4 pt for 12.5 mm.
     */
    private static final float maxMargin = mmToPoints(20f);
    private static final float minMargin = mmToPoints(15f);
    private static final float footerOffset = mmToPoints(12.5f);
    private static final float topMargin = maxMargin;
    /**
     * footerY is the footer baseline measured up from the bottom edge, because drawPageNumber
     * places the footer in a fresh text block.
     */
    private static final float footerY = footerOffset;

    /**
     * Maps the recognized TSE kinds to localized labels for the report's TSE type row; addTseType
     * chooses the constant.
     */
    enum ElsterLabel {
        SD(R.string.lbl_cashRegisterReportingCashRegisterTSEElsterLabelSD),
        USB(R.string.lbl_cashRegisterReportingCashRegisterTSEElsterLabelUSB),
        CLOUD(R.string.lbl_cashRegisterReportingCashRegisterTSEElsterLabelCloud);

        final int labelResId;

        ElsterLabel(int labelResId) {
            this.labelResId = labelResId;
        }

        /**
         * A zero resource id yields an empty string instead of a resource lookup.
         */
        public String getText() {
            return labelResId == 0 ? "" : ContextManager.getString(labelResId);
        }
    }


    /**
     * Moves the text position down by pxheight points inside the open text block and lowers
     * cursorY by the same amount; a failure is only logged.
     */
    private static void addEmptyLine(int pxheight) {
        try {
            contentStream.newLineAtOffset(0, -pxheight);
            cursorY = cursorY - pxheight;
        } catch (Exception ex) {
            AppLog.debugThrowable("CashRegisterReporting.addEmptyLine failed with :", ex);
        }
    }

    /**
     * Limits a margin to the 15–20 mm range; writeRegisterReport passes maxMargin, so the result
     * is about 56.7 pt.
     */
    private static float clampMargin(float margin) {
        return Math.max(minMargin, Math.min(maxMargin, margin));
    }

    /**
     * Converts millimetres to PDF points (1/72 inch) through inches: 20 mm × 0.03937 = 0.787 in, ×
     * 72 ≈ 56.7 pt.
     */
    private static float mmToPoints(float mm) {
        float inches = mm * 0.03937f;
        return inches * 72;
    }

    /**
     * Writes the footer: "page 1 of 1", then the localized technical-information title with $1
     * replaced by the cashbox name and $2 by the cashbox id, then ".pdf". It ends the current text
     * block and begins a new one, so newLineAtOffset(margin, footerY) is measured from the page
     * origin rather than from the last written line. The caller must therefore have a text block
     * open and must end the new one. The page count is fixed because the report has one page.
     */
    private static void drawPageNumber(PDPageContentStream contentstream, Context context) {
        try {
            contentstream.endText();
            contentstream.beginText();
            contentstream.newLineAtOffset(margin, footerY);
            contentstream.setFont(PDType1Font.COURIER, 10);
            String pageinfo = context.getString(R.string.lbl_page) + " 1 "
                    + context.getString(R.string.lbl_of) + " 1    ";
            String footerText = pageinfo + context.getString(
                            R.string.lbl_cashRegisterReportingTechnicalCashboxInformation).replace(
                            "$1", Setting.CASHBOX_NAME.getValue())
                    .replace("$2", Setting.CASHBOX_ID.getValue()) + ".pdf";
            contentstream.showText(footerText);
        } catch (Exception ex) {
            AppLog.error("CashRegisterReporting.drawPageNumber: Error while writing page numbers: " + ex.getClass() + " " + ex.getMessage());
        }
    }

    /**
     * Appends a suffix to four known certificate numbers, e.g. "BSI-K-TR-0412" becomes
     * "BSI-K-TR-0412-2020". Any other value is returned unchanged, and a null argument throws
     * NullPointerException from the switch.
     */
    static String normalizeBsiCertificate(String certTrNumber) {
        switch (certTrNumber) {
            case "BSI-K-TR-0412":
                return "BSI-K-TR-0412-2020";
            case "BSI-K-TR-0477":
                return "BSI-K-TR-0477-2021";
            case "BSI-K-TR-0563":
                return "BSI-K-TR-0563-2023";
            case "BSI-K-TR-0362":
                return "BSI-K-TR-0362-2019";
            default:
                return certTrNumber;
        }
    }

    /**
     * Classifies the TSE type by case-insensitive substring: "tss" or "cloud" first, then "usb",
     * then "sd", so a type containing both "usb" and "sd" is reported as USB. An unrecognized type
     * is added verbatim. Exactly one value is added per call, which keeps values aligned with the
     * label added just before.
     */
    private static void addTseType(List<String> values, TSEDriverInterface.TseInfo info) {
        if (info.tseType.toLowerCase().contains("tss") || info.tseType.toLowerCase().contains("cloud")) {
            values.add(ElsterLabel.CLOUD.getText());
        } else if (info.tseType.toLowerCase().contains("usb")) {
            values.add(ElsterLabel.USB.getText());
        } else if (info.tseType.toLowerCase().contains("sd")) {
            values.add(ElsterLabel.SD.getText());
        } else {
            values.add(info.tseType);
        }
    }

    /**
     * Writes register reporting PDF.
     */
    public static void writeRegisterReport(OutputStream outputStream) {

        Context context = AppContext.getInstance().getContext();
        try {
            // PDFBox's Android resources are initialized only when not ready yet; an
            // initialization error is logged and generation carries on.
            if (PDFBoxResourceLoader.isReady()) {
                AppLog.debug("CashRegisterReporting.getRegisterReportingForTaxOffice: already initialized");
            } else {
                PDFBoxResourceLoader.init(context);
                AppLog.debug("CashRegisterReporting.getRegisterReportingForTaxOffice: PDFBoxResourceLoader.init successfull");
            }
        } catch (Exception ex) {
            AppLog.error("CashRegisterReporting.getRegisterReportingForTaxOffice: PDFBoxResourceLoader.init error: " + ex.getClass() + ex.getMessage());
        }

        PDFBoxResourceLoader.init(AppContext.getInstance().getContext());

        margin = clampMargin(maxMargin * 1f);

        // Width in points of one 10 pt Courier character: the average glyph width in font units
        // per 1000 em, scaled to 10 pt. With an average of 600 units this gives 6 pt.
        scaleFactor = PDType1Font.COURIER.getAverageFontWidth() / 1000f * 10;
        int shortLineNumCharMax = 80;

        // The page is sized to fit 80 such characters plus both margins, e.g. 80 × 6 + 2 × 56.7 ≈
        // 593.4 pt; columnWidth is the text area between the margins, 480 pt in that example.
        pageWidth = shortLineNumCharMax * scaleFactor + (2 * margin);
        int columnWidth = (int) (pageWidth - (2 * margin));

        // height of a DIN-A4 page in points
        float pageHeight = 841.8895f;
        PDRectangle pageSize = new PDRectangle(pageWidth, pageHeight);

        originX = margin;
        // The first baseline sits topMargin below the top edge: 841.89 − 56.69 ≈ 785.2 pt.
        cursorY = pageHeight - topMargin;

        PDDocument document = new PDDocument();
        PDPage page = new PDPage();
        page.setMediaBox(pageSize);
        document.addPage(page);

        // Text moves are relative to the current line start at originX, so this shift puts the
        // value column at 55 % of the page width: e.g. 593.4 × 0.55 − 56.7 ≈ 269.7 pt right of the
        // margin.
        float xOffset = pageWidth - (0.45f * pageWidth) - margin; // x offset of the value column

        try {
            contentStream = new PDPageContentStream(document, page);
            contentStream.beginText();
            // In a fresh text block this offset is absolute, placing the first line at the left
            // margin and the top baseline.
            contentStream.newLineAtOffset(originX, cursorY);

            String mainHeadline = context.getString(R.string.lbl_cashRegisterReportingMainHeadLine);
            // Headings use lineBreakAfter false, so they never get the extra 5 pt gap; the spacing
            // between blocks comes from the addEmptyLine calls.
            writeProportionalText(mainHeadline,
                    contentStream, columnWidth, 14, 0, PDType1Font.HELVETICA_BOLD,false);
            addEmptyLine(10);

            String operatingDescription1 = context.getString(R.string.lbl_cashRegisterReportingOperatingDescription1);
            writeProportionalText(operatingDescription1,
                    contentStream, columnWidth, 10, 0, PDType1Font.HELVETICA,false);
            addEmptyLine(10);

            String operatingDescription2 = context.getString(R.string.lbl_cashRegisterReportingOperatingDescription2);
            writeProportionalText(operatingDescription2,
                    contentStream, columnWidth, 10, 0, PDType1Font.HELVETICA,false);
            addEmptyLine(10);

            String operatingDescription3 = context.getString(R.string.lbl_cashRegisterReportingOperatingDescription3);
            writeProportionalText(operatingDescription3,
                    contentStream, columnWidth, 10, 0, PDType1Font.HELVETICA,false);
            addEmptyLine(10);

            String operatingDescription4 = context.getString(R.string.lbl_cashRegisterReportingOperatingDescription4);
            writeProportionalText(operatingDescription4,
                    contentStream, columnWidth, 10, 0, PDType1Font.HELVETICA,false);

            // The resource holds an anchor-like string, which writeLinkText splits into target and
            // visible text before adding a clickable annotation over the text.
            String operatingDescription4link = context.getString(R.string.lbl_cashRegisterReportingOperatingDescription4Link);
            writeLinkText(operatingDescription4link,
                    contentStream, columnWidth, 10, 0, PDType1Font.HELVETICA,false, page);
            addEmptyLine(10);

            // The same title as in the footer, with $1 and $2 replaced by the cashbox name and id.
            String technicalHeadline =
                    context.getString(R.string.lbl_cashRegisterReportingTechnicalCashboxInformation).replace("$1", Setting.CASHBOX_NAME.getValue()).replace("$2", Setting.CASHBOX_ID.getValue()) + ":";
            writeProportionalText(technicalHeadline,
                    contentStream, columnWidth, 14, 0, PDType1Font.HELVETICA_BOLD,false);
            addEmptyLine(10);

            // cashbox name, USTIdNr
            List<String> labels = new ArrayList<>();
            // labels and values are parallel lists that write2Columns pairs by index, so each
            // labels.add needs exactly one values.add; both lists are cleared and reused for each
            // block.
            List<String> values = new ArrayList<>();

            labels.add(context.getString(R.string.lbl_fieldValueCashBoxName));
            values.add(Setting.CASHBOX_NAME.getValue());

            labels.add(context.getString(R.string.lbl_companyFiscalTaxID));
            // Empty settings fall back to the localized "no data" text; rows without any data
            // source always show that text.
            String fiscalTaxID = Setting.COMPANY_FISCALTAXID.getValue().length() != 0 ? Setting.COMPANY_FISCALTAXID.getValue() : context.getString(R.string.lbl_cashRegisterReportingCashRegisterNoDataAvailable);
            values.add(fiscalTaxID);

            labels.add(context.getString(R.string.lbl_cashRegisterReportingCashRegisterTaxablePersonInformation));
            values.add(context.getString(R.string.lbl_cashRegisterReportingCashRegisterNoDataAvailable));

            write2Columns(columnWidth, xOffset, labels, values);
            addEmptyLine(10);

            // OperatingSide
            String operatingSide = context.getString(R.string.lbl_cashRegisterReportingOperatingSite);
            writeProportionalText(operatingSide,
                    contentStream, columnWidth, 12, 0, PDType1Font.HELVETICA_BOLD,false);
            addEmptyLine(3);

            labels.clear();
            values.clear();

            labels.add(context.getString(R.string.lbl_cashRegisterReportingNameOperatingSite));
            String locationName = Setting.CASHBOX_LOCATION_NAME.getValue().length() != 0 ? Setting.CASHBOX_LOCATION_NAME.getValue() : context.getString(R.string.lbl_cashRegisterReportingCashRegisterNoDataAvailable);
            values.add(locationName);

            labels.add(context.getString(R.string.lbl_cashRegisterReportingOperatingSiteDeployedCashRegisterCount));
            values.add(context.getString(R.string.lbl_cashRegisterReportingCashRegisterNoDataAvailable));

            labels.add(context.getString(R.string.lbl_cashRegisterReportingOperatingSiteDecommisioning));
            values.add(context.getString(R.string.lbl_cashRegisterReportingCashRegisterNoDataAvailable));

            labels.add(context.getString(R.string.lbl_street));
            String locationStreet = Setting.CASHBOX_LOCATION_STREET.getValue().length() != 0 ? Setting.CASHBOX_LOCATION_STREET.getValue() : context.getString(R.string.lbl_cashRegisterReportingCashRegisterNoDataAvailable);
            values.add(locationStreet);

            labels.add(context.getString(R.string.lbl_postalCode) + "/" + context.getString(R.string.lbl_city));
            // A length of 1 means both postal code and city are empty, leaving only the joining
            // space. If only one is set, e.g. postal code "12345" with an empty city, "12345 " is
            // shown.
            String locationPostal = (Setting.CASHBOX_LOCATION_POSTALCODE.getValue() + " " + Setting.CASHBOX_LOCATION_CITY.getValue()).length() == 1 ?
                    context.getString(R.string.lbl_cashRegisterReportingCashRegisterNoDataAvailable) :
                    Setting.CASHBOX_LOCATION_POSTALCODE.getValue() + " " + Setting.CASHBOX_LOCATION_CITY.getValue();
            values.add(locationPostal);

            write2Columns(columnWidth, xOffset, labels, values);
            addEmptyLine(10);

            // CashRegisterInformation
            String crInfo = context.getString(R.string.lbl_cashRegisterReportingCashRegisterInformation);
            writeProportionalText(crInfo,
                    contentStream, columnWidth, 12, 0, PDType1Font.HELVETICA_BOLD,false);
            addEmptyLine(3);

            labels.clear();
            values.clear();

            labels.add(context.getString(R.string.lbl_cashRegisterReportingCashRegisterType));
            values.add(context.getString(R.string.lbl_cashRegisterReportingCashRegisterTypeApp));

            labels.add(context.getString(R.string.lbl_cashRegisterReportingCashRegisterSoftware));
            values.add(LicenseManager.getEditionText());

            labels.add(context.getString(R.string.lbl_cashRegisterReportingCashRegisterSoftwareVersion));
            values.add(LicenseManager.getCurrentVersionName());

            labels.add(context.getString(R.string.lbl_cashRegisterReportingCashRegisterSerialNumber));
            values.add(Setting.CASHBOX_ID.getValue());

            labels.add(context.getString(R.string.lbl_cashRegisterReportingCashRegisterManufacturer));
            // Manufacturer and brand from android.os.Build, joined with ", ".
            values.add(Build.MANUFACTURER + ", " + Build.BRAND);

            labels.add(context.getString(R.string.lbl_cashRegisterReportingCashRegisterModel));
            values.add(Build.MODEL);

            labels.add(context.getString(R.string.lbl_cashRegisterReportingCashRegisterAcquisition));
            values.add(context.getString(R.string.lbl_cashRegisterReportingCashRegisterNoDataAvailable));

            labels.add(context.getString(R.string.lbl_cashRegisterReportingCashRegisterCommission));
            values.add(context.getString(R.string.lbl_cashRegisterReportingCashRegisterNoDataAvailable));

            labels.add(context.getString(R.string.lbl_cashRegisterReportingCashRegisterDecommission));
            values.add(context.getString(R.string.lbl_cashRegisterReportingCashRegisterNoDataAvailable));

            write2Columns(columnWidth, xOffset, labels, values);
            addEmptyLine(10);

            // TSE-Information
            String tseInfoHeadline = context.getString(R.string.lbl_cashRegisterReportingCashRegisterTSEInformation);
            writeProportionalText(tseInfoHeadline,
                    contentStream, columnWidth, 12, 0, PDType1Font.HELVETICA_BOLD,false);
            addEmptyLine(3);

            labels.clear();
            values.clear();

            // The driver is chosen from the smart-card driver and address settings. Any exception
            // here or in getInfo jumps to the catch below, so nothing is saved.
            TSEDriverInterface tseDriver = TseDriverFactory.getDriver(Setting.SMARTCARD_DRIVER.getValue(), Setting.SMARTCARD_ADDRESS.getValue());
            TSEDriverInterface.TseInfo tseInfo = tseDriver.getInfo();

            //TSE-Serial Number separated on one row
            String tseSerialNumberHeadline = context.getString(R.string.lbl_cashRegisterReportingCashRegisterTSESerialNumber);
            writeProportionalText(tseSerialNumberHeadline,
                    contentStream, columnWidth, 10, 0, PDType1Font.HELVETICA,false);

            // right-aligned serial number, written on the line of its label
            float serialNumberOffset = pageWidth - 2 * margin - PDType1Font.COURIER.getStringWidth(tseInfo.getSerialHex()) / 1000f * 9;
            contentStream.newLineAtOffset(serialNumberOffset, 10);
            writeWrappedText(tseInfo.getSerialHex(),
                    contentStream, 80, 9, 0, PDType1Font.COURIER);

            // Returns the line start to the left margin. Vertically the position stays where
            // writeWrappedText left it: 14 pt (9 + 5) below the label line for a serial of up to
            // 80 characters.
            contentStream.newLineAtOffset(-serialNumberOffset, 0);

            labels.add(context.getString(R.string.lbl_cashRegisterReportingCashRegisterTSEBSICertificateNumber));
            String certTrNumber = normalizeBsiCertificate(tseInfo.certificate);
            values.add(certTrNumber);

            labels.add(context.getString(R.string.lbl_cashRegisterReportingCashRegisterTSEInstallationDate));
            values.add(context.getString(R.string.lbl_cashRegisterReportingCashRegisterNoDataAvailable));

            labels.add(context.getString(R.string.lbl_cashRegisterReportingCashRegisterTSEActivation));
            values.add(context.getString(R.string.lbl_cashRegisterReportingCashRegisterNoDataAvailable));

            labels.add(context.getString(R.string.lbl_cashRegisterReportingCashRegisterTSEExpirationDate));
            // The expiration row is formatted from tseInfo.lastUpdate using the dotted date
            // pattern.
            values.add(Utility.formatDateTime(tseInfo.lastUpdate, Utility.DATE_FORMAT_DOTTED));

            labels.add(context.getString(R.string.lbl_cashRegisterReportingCashRegisterTSEType));
            addTseType(values, tseInfo);

            labels.add(context.getString(R.string.lbl_cashRegisterReportingCashRegisterTSEManufacturer));
            values.add(tseInfo.serialNumber);

            write2Columns(columnWidth, xOffset, labels, values);

            // The footer must be drawn while the text block is still open. endText then closes the
            // block that drawPageNumber began, and the stream is closed before save so that its
            // content is written into the page.
            drawPageNumber(contentStream, context);
            contentStream.endText();
            contentStream.close();

            // The document is saved to the caller's stream, which is left open for the caller to
            // close.
            document.save(outputStream);
            document.close();

        } catch (Exception ex) {
            AppLog.debugThrowable("CashRegisterReporting.getRegisterReportingForTaxOffice failed with: ", ex);
            try {
                if (contentStream != null) {
                    contentStream.close();
                }
            } catch (Exception closeEx) {
                AppLog.debugThrowable("CashRegisterReporting.getRegisterReportingForTaxOffice: closing content stream failed with: ", closeEx);
            }
            try {
                document.close();
            } catch (Exception closeEx) {
                AppLog.debugThrowable("CashRegisterReporting.getRegisterReportingForTaxOffice: closing document failed with: ", closeEx);
            }
        }
    }

    //Wrapped Lines separates lines every (for example) 80 characters
    private static int writeWrappedText(String text, PDPageContentStream contentStream, int shortLineNumCharMax, int fontSize, float firstRowOffset, PDType1Font font) {
        // Returns how far down, in points, it moved, matching what it subtracted from cursorY;
        // after an exception it logs and returns the height reached so far.
        int dynamicHeight = 0;
        try {
            int height = fontSize;
            contentStream.setFont(font, fontSize);
            // Text of at most shortLineNumCharMax characters is written on one line followed by a
            // 5 pt gap, so 10 pt text returns 15.
            if (text.length() <= shortLineNumCharMax) {
                contentStream.showText(text);
                cursorY = cursorY - height;
                dynamicHeight = height;
                // firstRowOffset is added to x on every line feed, and because each move is
                // relative to the previous line start it would accumulate; every caller passes 0.
                contentStream.newLineAtOffset(firstRowOffset, -height);

                //Adding a space after
                cursorY = cursorY - 5;
                dynamicHeight = dynamicHeight + 5;
                contentStream.newLineAtOffset(firstRowOffset, -5);
            } else {
                // With a limit of 80, a 90-character text writes characters 0–79 at i = 0 and the
                // last 10 plus the 5 pt gap at i = 1, returning 2 × fontSize + 5. At exactly 160
                // characters, i = 2 finds an empty remainder and writes nothing, so no gap is
                // added.
                for (int i = 0; (i <= (text.length() / shortLineNumCharMax)); i++) {

                    // full line of shortLineNumCharMax characters
                    if ((i + 1) * shortLineNumCharMax <= text.length()) {
                        String temp = text.substring(i * shortLineNumCharMax, (i + 1) * shortLineNumCharMax);
                        contentStream.showText(temp);
                        cursorY = cursorY - height;
                        dynamicHeight = dynamicHeight + height;
                        contentStream.newLineAtOffset(firstRowOffset, -height);

                        // remaining shorter last line
                    } else if (text.substring(i * shortLineNumCharMax).isEmpty() == false) {
                        contentStream.showText(text.substring(i * shortLineNumCharMax));
                        cursorY = cursorY - height;
                        dynamicHeight = dynamicHeight + height;
                        contentStream.newLineAtOffset(firstRowOffset, -height);

                        //Adding a space after
                        cursorY = cursorY - 5;
                        dynamicHeight = dynamicHeight + 5;
                        contentStream.newLineAtOffset(firstRowOffset, -5);
                    }
                }
            }
            return dynamicHeight;
        } catch (Exception ex) {
            AppLog.errorTagged("Speedy", "CashRegisterReporting.setText: Error spliting the text line. " + ex.getClass() + " " + ex.getMessage());
            return dynamicHeight;
        }
    }

    //Wraps the text at spaces so that each line fits into shortLineWidth. Otherwise a standard string gets written.
    private static int writeProportionalText(String text,
                                             PDPageContentStream contentStream, int shortLineWidth,
                                             int fontSize, float firstRowOffsetY, PDType1Font font, boolean lineBreakAfter) {
        String remaining = text;
        int dynamicLineHeight = 0;
        try {

            int height = fontSize;

            int lastSpaceIndex = -1;
            int wrapIndex;

            // Widths are font units per 1000 em times the font size, giving points that compare
            // directly with shortLineWidth.
            contentStream.setFont(font, fontSize);
            float strWidth = (font.getStringWidth(remaining) * fontSize) / 1000;

            // Text that fits is written as one line with no trailing gap, whatever lineBreakAfter
            // says, and the method returns fontSize.
            if (strWidth <= shortLineWidth) {
                contentStream.showText(remaining);
                cursorY = cursorY - height;
                dynamicLineHeight = height;
                contentStream.newLineAtOffset(firstRowOffsetY, -height);
            } else {
                // Greedy word wrap: lastSpaceIndex holds the last space at which the prefix still
                // fits. When the prefix up to the next space (or the end) is too wide, the line
                // breaks at lastSpaceIndex and the rest is trimmed. Example: "A B C" where "A B"
                // fits but "A B C" does not: the spaces at 1 and 3 fit and the end overflows, so
                // "A B" is written, then "C" fits and is written as the last line, for 2 ×
                // fontSize.
                while (remaining.length() > 0) {
                    int spaceIndex = remaining.indexOf(' ', lastSpaceIndex + 1);
                    if (spaceIndex < 0) {
                        spaceIndex = remaining.length();
                    }
                    String subString = remaining.substring(0, spaceIndex);
                    float shortWidth = (font.getStringWidth(subString) * fontSize) / 1000;

                    if (shortWidth > shortLineWidth) {
                        // A first word wider than the line has no earlier space, so the break
                        // falls after that word and the line overflows instead of splitting the
                        // word.
                        if (lastSpaceIndex < 0) {
                            lastSpaceIndex = spaceIndex;
                        }
                        wrapIndex = lastSpaceIndex;
                        subString = remaining.substring(0, wrapIndex);
                        contentStream.showText(subString);
                        cursorY = cursorY - height;
                        dynamicLineHeight = dynamicLineHeight + height;
                        contentStream.newLineAtOffset(firstRowOffsetY, -height);
                        remaining = remaining.substring(wrapIndex).trim();
                        lastSpaceIndex = -1;

                        // we have reached the end of the string
                    } else if (spaceIndex == remaining.length()) {
                        contentStream.showText(remaining);
                        cursorY = cursorY - height;
                        dynamicLineHeight = dynamicLineHeight + height;
                        contentStream.newLineAtOffset(firstRowOffsetY, -height);
                        remaining = "";

                    } else {
                        lastSpaceIndex = spaceIndex;
                    }
                }

                // The 5 pt gap after wrapped text is added only when lineBreakAfter is true, as
                // write2Columns requests for labels.
                if (!lineBreakAfter) {
                    return dynamicLineHeight;
                }

                //Adding a space after
                cursorY = cursorY - 5;
                dynamicLineHeight = dynamicLineHeight + 5;
                contentStream.newLineAtOffset(firstRowOffsetY, -5);

            }
            return dynamicLineHeight;
        } catch (Exception ex) {
            // On an exception the height already written is returned, so callers stay aligned with
            // the lines that did appear.
            AppLog.errorTagged("Speedy", "CashRegisterReporting.setTextProportionalFont: "
                    + "Error spliting the text line. " + ex.getClass() + " " + ex.getMessage());
            return dynamicLineHeight;
        }
    }

    // the URL is taken between '=' and '>', the shown text between '>' and the last '<'
    private static int writeLinkText(String text, PDPageContentStream contentStream, int shortLineWidth, int fontSize, float firstRowOffsetY,
                                     PDType1Font font, boolean skipLine, PDPage documentPage) {
        try {
            float lowerLeftY, upperRightX;
            // The rectangle's y range comes from cursorY before and after writing. With fontSize
            // 10 and cursorY 600, lowerLeftY is 610; after one line cursorY is 590, so the other y
            // is 598, giving a band around the written line.
            lowerLeftY = cursorY + fontSize;
            // The expected shape is like <a href=U>T</a>: the URL lies between the first '=' and
            // the first '>', the text between that '>' and the last '<'. If these markers make
            // substring throw, the catch writes the raw string as ordinary text.
            String url = text.substring(text.indexOf("=") + 1, text.indexOf(">"));
            String printText = text.substring(text.indexOf(">") + 1, text.lastIndexOf("<"));
            // Text is drawn in the same blue as the annotation colour, then the fill colour is
            // reset to black so later text is unaffected.
            contentStream.setNonStrokingColor(0, 0.5f, 1.0f);

            int linewrap =
                    writeProportionalText(printText, contentStream, shortLineWidth, fontSize, firstRowOffsetY, font, skipLine);

            contentStream.setNonStrokingColor(0, 0, 0);
            PDAnnotationLink link = new PDAnnotationLink();

            PDActionURI action = new PDActionURI();
            action.setURI(url);
            link.setAction(action);
            PDBorderStyleDictionary bStyle = new PDBorderStyleDictionary();
            // "U" is the PDF underline border style, so viewers draw a line under the link area
            // instead of a box.
            bStyle.setStyle("U");
            link.setBorderStyle(bStyle);

            // The rectangle starts at the left margin and spans the width of the whole print text
            // measured as one line.
            upperRightX = originX + (font.getStringWidth(printText) / 1000 * fontSize);
            PDRectangle position = new PDRectangle();
            position.setLowerLeftX(originX);
            position.setLowerLeftY(lowerLeftY);
            position.setUpperRightX(upperRightX);
            position.setUpperRightY(cursorY + fontSize - 2);
            link.setColor(new PDColor(new float[]{0, 0.5f, 1.0f}, PDDeviceRGB.INSTANCE));
            link.setRectangle(position);
            // Link annotations belong to the page, not to the content stream, so the link is added
            // to the page's annotation list.
            documentPage.getAnnotations().add(link);

            return linewrap;

        } catch (Exception ex) {
            AppLog.debugThrowable("CashRegisterReporting.setTextLink failed > write text directly. Exception is: ", ex);
            return writeProportionalText(text, contentStream, shortLineWidth, fontSize, firstRowOffsetY, font, skipLine);
        }
    }

    private static void write2Columns(int columnWidth, float xOffset,
                                      List<String> labels, List<String> values) {
        try {
            // For each row, the label is wrapped into 45 % of columnWidth. The position then moves
            // right by xOffset and back up by the label height, so the value starts on the label's
            // first line, and the value is wrapped at 36 Courier characters. Each row needs a
            // value at the same index; a shorter values list throws, which is logged and stops the
            // remaining rows.
            for (int i = 0; i < labels.size(); i++) {
                String leftColumn = labels.get(i);
                String rightColumn = values.get(i);

                int leftColumnHeight = writeProportionalText(leftColumn,
                        contentStream, (int) (columnWidth * 0.45), 10,
                        0, PDType1Font.HELVETICA,true);

                // back up to the first line of the label to write the value beside it
                contentStream.newLineAtOffset(xOffset, leftColumnHeight);

                int rightColumnHeight = writeWrappedText(rightColumn,
                        contentStream, 36, 10,
                        0, PDType1Font.COURIER);

                // The next row must start below the taller of the two. The value's own line feeds
                // already moved down rightColumnHeight, so only the difference is added when the
                // label is taller. Example: a two-line label returns 25 (20 + gap) and a one-line
                // value returns 15, so a further 10 pt is moved down.
                if (leftColumnHeight > rightColumnHeight) {
                    int heightDelta = -leftColumnHeight + rightColumnHeight;
                    cursorY = cursorY + heightDelta;
                    contentStream.newLineAtOffset(-xOffset, heightDelta);
                } else {
                    // When the value is at least as tall, as with a one-line label (10) against a
                    // one-line value (15), only the x shift is undone.
                    contentStream.newLineAtOffset(-xOffset, 0);
                }
            }
        } catch (Exception ex) {
            AppLog.debugThrowable("CashRegisterReporting.write2ColumnsWithoutBorder: failed with ", ex);
        }
    }
}

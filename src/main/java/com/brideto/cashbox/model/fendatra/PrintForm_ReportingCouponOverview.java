/*
 * Builds the printable text of a coupon overview report as one markup string with layout tags such
 * as <br>, <bold>, <hr> and <cut>, plus $...$ placeholders. print takes the report from the print
 * data map and writes a header block. It then writes a column heading and, for each coupon, a line
 * with its number, validity date and amount, followed by an optional indented article text line. A
 * running sum and the row count form the closing totals. The finished string then goes through
 * replaceVariablesInit and replaceVariables on the PrintForm base, which handle the placeholders
 * for the given printer and data map.
 */
package com.brideto.cashbox.model.fendatra;

import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.printer.PrintDataMap;
import com.brideto.devicedriverlib.printform.PrintFormBase;

import app.devices.printing.ContextManager;
import app.model.Printer;
import app.model.Setting;
import app.receipts.CouponOverviewReport;
import app.util.Utility;

/**
 * Only the constructor and print are defined here, so the whole layout lives in print and the
 * placeholder handling is inherited from PrintForm.
 */
public class PrintForm_ReportingCouponOverview extends PrintForm {

    public PrintForm_ReportingCouponOverview(PrintFormType printFormType) {
        super(printFormType);
    }

    /**
     * Returns an empty string, so nothing is printed, when OBJECT_REPORT is absent or holds
     * another report type. The printData argument is not read.
     */
    @Override
    public String print(Printer printer, PrintDataMap printDataMap, String printData) {
        Object reportData = printDataMap.get(PrintDataMap.PrintDataKey.OBJECT_REPORT);
        if (!(reportData instanceof CouponOverviewReport)) return "";

        CouponOverviewReport report = (CouponOverviewReport) reportData;
        // All column math below derives from the printer's line width in characters. For example,
        // a width of 42 gives the inner column span 42 - 9 = 33 used on both the heading and the
        // coupon lines.
        int lineWidth = printer.getLineWidth();
        StringBuilder result = new StringBuilder();

        // Tags and $...$ tokens are appended literally and resolved only at the end by
        // replaceVariables, so the append order is the order on paper.
        result
            .append("<center>")
            .append("<opt>")
            .append("$Logo$")
            .append("<br>")
            .append("</opt>")
            .append("<opt>")
            .append("$HeaderText$")
            .append("<br>")
            .append("</opt>")
            .append("</center>")
            .append("<br>")
            .append("<bold>")
            .append("<center>")
            .append("<size22>")
            .append(ContextManager.getString(R.string.lbl_couponOverview))
            .append("</size22>")
            .append("<br>")
            .append("<br>")
            .append(ContextManager.getString(R.string.lbl_printed))
            .append(" ")
            .append("$CurrentDateTime$")
            .append("<br>")
            .append(ContextManager.getString(R.string.lbl_on))
            .append(" ")
            .append(Setting.CASHBOX_NAME.getValue())
            .append("<br>")
            .append("</center>")
            .append("</bold>")
            .append("<br>")
            .append("<opt>")
            .append("<bold>")
            .append(ContextManager.getString(R.string.lbl_selectionCriteria))
            .append("</bold>")
            .append("<br>")
            .append("$ReportFilter$")
            .append("<br>")
            .append("</opt>")
            .append("<hr>");

        // Despite its name, this is the caption of the amount column: the configured currency
        // followed by the lowercase net label in parentheses, right-aligned on its own line above
        // the amounts.
        String dateColumnName = Setting.CURRENCY.getValue() + " (" + ContextManager.getString(R.string.lbl_cashNetLowerCase) + ")";

        result
            .append("<bold>")
            .append(PrintFormBase.alignRight(dateColumnName, lineWidth, 1))
            .append("</bold>")
            .append("<br>");
        // Two nested justify calls make three columns. The inner call lays out coupon number and
        // validity within lineWidth - 9, and the outer call places the amount label within the
        // full width, which leaves the last nine characters for amounts. The data rows use the
        // same two widths so that they line up under these labels.
        result
            .append("<bold>")
            .append(PrintFormBase.justify(
                    PrintFormBase.justify(
                        ContextManager.getString(R.string.lbl_couponNumber),
                        ContextManager.getString(R.string.lbl_validity),
                        lineWidth - 9,
                        true,
                        false
                    ),
                    ContextManager.getString(R.string.lbl_amount),
                    lineWidth,
                    false,
                    true
            ))
            .append("</bold>")
            .append("<br>");

        double totalSum = 0;
        for (CouponOverviewReport.CouponEntry couponEntry : report.getRows()) {
            // Newlines in the coupon number are replaced so that each coupon's first line does not
            // break early on paper.
            String couponNumberLeft = ContextManager.getString(R.string.lbl_coupon) + " " + Utility.replaceNewlines(couponEntry.article.getNumber());
            // Validity and amount carry a leading space so they stay apart from the text to their
            // left even when that text fills its column.
            String validity = " " + Utility.formatDateTime(couponEntry.article.getValidTo(), Utility.DATE_FORMAT_DOTTED);
            String couponAmount = " " + Utility.formatRounded(couponEntry.total, 2, Utility.TWO_DECIMAL_FORMAT);
            result
                .append(PrintFormBase.justify(
                        PrintFormBase.justify(
                            couponNumberLeft,
                            validity,
                            lineWidth - 9,
                            true,
                            false
                        ),
                        couponAmount,
                        lineWidth,
                        false,
                        true
                ))
                .append("<br>");

            // The article line is skipped for null or empty text. Otherwise it is indented by two
            // spaces and cut to lineWidth - 2 characters, so with a width of 32 at most 30
            // characters follow the indent and the line stays at 32.
            String articleText = couponEntry.article.getText();
            if (articleText != null && !articleText.isEmpty()) {
                // Truncate the text to match the line width
                articleText = articleText.substring(0, Math.min(articleText.length(), lineWidth-2));

                result
                    .append("  ")
                    .append(articleText)
                    .append("<br>");
            }

            // The sum adds each entry's unrounded double and is rounded only when printed, so the
            // footer can differ by rounding from the sum of the printed row amounts.
            totalSum += couponEntry.total;
        }
        // Footer totals: the summed amount and the number of report rows, which is 0 for an empty
        // report.
        result
                .append("<br>")
                .append("<size21>")
                .append(PrintFormBase.justify(ContextManager.getString(R.string.lbl_amount), Utility.formatRounded(totalSum, 2, Utility.TWO_DECIMAL_FORMAT), lineWidth, true, false))
                .append("</size21>")
                .append("<br>")
                .append("<size21>")
                .append(PrintFormBase.justify(ContextManager.getString(R.string.lbl_numberOf), Integer.toString(report.getRows().size()), lineWidth, true, false))
                .append("</size21>")
                .append("<br>")
                .append("<hr>")
                .append("<center>")
                .append("<opt>")
                .append("$FooterText$")
                .append("<br>")
                .append("</opt>")
                .append("</center>")
                .append("<br>")
                .append("<cut>");

        // replaceVariablesInit is called immediately before replaceVariables, the same order every
        // report form here uses.
        replaceVariablesInit();
        return replaceVariables(printer, printDataMap, result.toString());
    }
}

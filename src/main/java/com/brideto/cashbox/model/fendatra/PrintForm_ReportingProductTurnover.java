/*
 * Builds the printable text of a product turnover report, grouped by product group, with net and
 * gross amounts per product. print reads the report and its mode from the print data map, writes a
 * title chosen by that mode, then walks the rows in order. It opens a heading whenever the group
 * id changes and closes the previous group with a subtotal. Each row is also registered in the
 * inherited tax list, which returns the marker printed after the gross amount. The tax summary is
 * printed between the net and gross grand totals. Like the other forms, the result is finished by
 * replaceVariablesInit and replaceVariables.
 */
package com.brideto.cashbox.model.fendatra;

import android.content.Context;

import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.printer.PrintDataMap;
import com.brideto.devicedriverlib.printform.PrintFormBase;

import app.devices.printing.ContextManager;
import app.model.Printer;
import app.model.Setting;
import app.receipts.ProductTurnoverReport;
import app.util.Utility;

/**
 * Works in three columns: product text, net amount within lineWidth - 11, and gross amount with
 * its tax marker in the rest of the line.
 */
public class PrintForm_ReportingProductTurnover extends PrintForm {
    /**
     * Rule printed above each group subtotal, set toward the right edge of the line.
     */
    protected static final String SUM_LINE = "__________________";
    protected static final String NO_DATA = "---";

    /**
     * Context is taken from ContextManager when the form is created.
     */
    protected Context context = ContextManager.getContext();

    /**
     * Keeps its own reference to the form type passed to the constructor, in addition to handing
     * it to the super constructor.
     */
    protected PrintFormType printFormType;

    public PrintForm_ReportingProductTurnover(PrintFormType printFormType) {
        super(printFormType);
        this.printFormType = printFormType;
    }

    /**
     * Returns an empty template because print composes the whole layout in code.
     */
    @Override
    public String getTemplate() {
        return "";
    }

    @Override
    public String print(Printer printer, PrintDataMap printDataMap, String printData) {
        // Returns an empty string when no ProductTurnoverReport is present under OBJECT_REPORT.
        Object reportData = printDataMap.get(PrintDataMap.PrintDataKey.OBJECT_REPORT);
        if (!(reportData instanceof ProductTurnoverReport)) {
            return "";
        }

        ProductTurnoverReport report = (ProductTurnoverReport) reportData;

        int lineWidth = printer.getLineWidth();
        // Width of the inner span holding product text and net amount. For a 48-character line it
        // is 37, which leaves 11 characters for the gross amount and tax marker.
        int compactTaxSumWidth = lineWidth - 11;
        boolean isNarrowFormat = lineWidth < 40;
        double totalNetto = 0, totalBrutto = 0, groupNetto = 0, groupBrutto = 0;
        // The value -1 marks that no group has been opened yet, so the first row opens a heading
        // without printing a subtotal before it.
        long currentGroupId = -1;
        StringBuilder result = new StringBuilder();

        // The tax list must be initialised before the row loop, because addToTaxList fills it and
        // printTaxInfo prints it afterwards.
        initTaxInfo();

        result.append("<center>");
        result.append("<opt>");
        result.append("$Logo$");
        result.append("<br>");
        result.append("</opt>");
        result.append("<opt>");
        result.append("$HeaderText$");
        result.append("<br>");
        result.append("</opt>");
        result.append("</center>");
        result.append("<br>");

        result.append("<bold>");
        result.append("<center>");

        // 0 = date interval, 1 = monthly, 2 = yearly; other modes print no title
        int reportMode = (Integer) printDataMap.get(PrintDataMap.PrintDataKey.INT_REPORT_MODE);
        // The mode is read as an Integer and unboxed, so the map is expected to carry
        // INT_REPORT_MODE for this form.
        switch (reportMode) {
            case 2:
                result.append("<size22>").append(ContextManager.getString(R.string.lbl_statisticsProductTurnoverYearly)).append("</size22>").append("<br>");
                // The yearly title prints the start year of the report interval.
                result.append("<size22>").append(report.getDateInterval().getInterval().getStart().getYear()).append("</size22>").append("<br>");
                break;

            case 1:
                result.append("<size22>").append(ContextManager.getString(R.string.lbl_statisticsProductTurnoverMonthly)).append("</size22>").append("<br>");
                // The monthly title prints the start month number, then " / ", then the start year
                // of the interval.
                result.append("<size22>").append(report.getDateInterval().getInterval().getStart().getMonthOfYear()).append(" / ").append(report.getDateInterval().getInterval().getStart().getYear()).append("</size22>").append("<br>");
                break;

            case 0:
                result.append("<size22>").append(ContextManager.getString(R.string.lbl_statisticsProductTurnover)).append("</size22>").append("<br>");
                result.append("<size21>").append("$ReportDateInterval$").append("</size21>").append("<br>");
                break;
        }

        result.append("<br>");
        result.append(ContextManager.getString(R.string.lbl_printed)).append(" ").append("$CurrentDateTime$").append("<br>");
        result.append(ContextManager.getString(R.string.lbl_on)).append(" ").append(Setting.CASHBOX_NAME.getValue()).append("<br>");
        result.append("</center>");
        result.append("</bold>");

        result.append("<br>");

        result.append("<opt>");
        result.append("<bold>").append(ContextManager.getString(R.string.lbl_selectionCriteria)).append("</bold>").append("<br>");
        result.append("$ReportFilter$");
        result.append("</opt>");

        // The extra info text is printed between blank lines only when it is a non-empty String,
        // and is skipped otherwise.
        Object additionalReportInfo = printDataMap.get(PrintDataMap.PrintDataKey.STRING_INFO_TEXT);
        if ((additionalReportInfo instanceof String) && (((String) additionalReportInfo).length() > 0)) {
            result.append("<br>").append((String) additionalReportInfo).append("<br>");
        }

        // Only the currency is used as caption here; the net and gross labels follow on the next
        // heading line.
        String dateColumnName = Setting.CURRENCY.getValue();

        result.append("<hr>");
        result.append("<bold>").append(PrintFormBase.alignRight(dateColumnName, lineWidth, 1)).append("</bold>").append("<br>");

        result.append("<bold>");
        // The inner justify puts the net label at the right of the first lineWidth - 11
        // characters, and the outer one adds the gross label at the line end, matching the column
        // positions of the data rows.
        result.append(
                PrintFormBase.justify(
                        PrintFormBase.justify("", ContextManager.getString(R.string.lbl_cashNet), compactTaxSumWidth, false, true),
                        ContextManager.getString(R.string.lbl_cashGross),
                        lineWidth,
                        true,
                        false
                )
        ).append("<br>");
        result.append("</bold>");

        ProductTurnoverReport.TurnoverRow turnoverRow;
        for (int row = 0; row < report.getRows().size(); row++) {
            turnoverRow = report.getRows().get(row);

            // Groups are detected only by a change in productGroupId from the previous row, so
            // rows of one group must be consecutive. A group id that reappears later gets a second
            // heading and subtotal.
            if (turnoverRow.productGroupId != currentGroupId) {
                // Closes the previous group. The gross subtotal gets two trailing spaces so it
                // lines up with row gross amounts, which are followed by a space and a
                // one-character tax marker.
                if (currentGroupId != -1) {
                    result.append(PrintFormBase.justify("", SUM_LINE, lineWidth, true, false)).append("<br>");
                    result.append(
                            PrintFormBase.justify(
                                    PrintFormBase.justify("", Utility.formatRounded(groupNetto, 2, Utility.TWO_DECIMAL_FORMAT), compactTaxSumWidth, false, true),
                                    Utility.formatRounded(groupBrutto, 2, Utility.TWO_DECIMAL_FORMAT) + "  ",
                                    lineWidth,
                                    true,
                                    false
                            )
                    ).append("<br>");

                    // Group sums are reset only after their subtotal is printed, so the current
                    // row is added to the new group below.
                    groupBrutto = 0;
                    groupNetto = 0;
                }


                result.append("<br>");
                // The group heading is printed once per run of rows with the same group id.
                result.append("<size21>").append(turnoverRow.productGroupText).append("</size21>").append("<br>");

                currentGroupId = turnoverRow.productGroupId;
            }

            // Registers the row's tax rate, net amount and tax amount in the inherited tax list.
            // The returned char is printed after the gross amount as the row's tax marker.
            char addedTaxId = addToTaxList(turnoverRow.taxPercentage, turnoverRow.amountNet, turnoverRow.taxAmount);

            // The left text joins quantity (up to six decimals), unit and product text with
            // newlines turned into spaces. The net amount is justified within compactTaxSumWidth
            // and the gross amount with its marker within the full width.
            result.append(
                    PrintFormBase.justify(
                            PrintFormBase.justify(
                                    Utility.formatRounded(turnoverRow.quantity, 6,
                                            Utility.UP_TO_SIX_DECIMAL_FORMAT) + " " +
                                            turnoverRow.quantityUnit + " " + turnoverRow.productText.replace("\n", " "),
                                    isNarrowFormat ? (" " + Utility.formatRounded(turnoverRow.amountNet, 2, Utility.TWO_DECIMAL_FORMAT)) : (" " + Utility.formatRounded(turnoverRow.amountNet, 2, Utility.TWO_DECIMAL_FORMAT)),
                                    compactTaxSumWidth,
                                    true,
                                    false
                            ),
                            " " + Utility.formatRounded(turnoverRow.amountGross, 2, Utility.TWO_DECIMAL_FORMAT) + " " + addedTaxId,
                            lineWidth,
                            true,
                            false
                    )
            ).append("<br>");
            // Grand totals and group totals add the unrounded row amounts; only the printed values
            // are rounded to two decimals.
            totalNetto += turnoverRow.amountNet;
            totalBrutto += turnoverRow.amountGross;
            groupNetto += turnoverRow.amountNet;
            groupBrutto += turnoverRow.amountGross;
        }

        // The last group has no following group change, so its subtotal is printed here. An empty
        // report skips this because currentGroupId stays at -1.
        if (currentGroupId != -1) {
            result.append(PrintFormBase.justify("", SUM_LINE, lineWidth, true, false)).append("<br>");
            result.append(
                    PrintFormBase.justify(
                            PrintFormBase.justify("", Utility.formatRounded(groupNetto, 2, Utility.TWO_DECIMAL_FORMAT), compactTaxSumWidth, false, true),
                            Utility.formatRounded(groupBrutto, 2, Utility.TWO_DECIMAL_FORMAT) + "  ",
                            lineWidth,
                            true,
                            false
                    )
            ).append("<br>");
        }


        result.append("<br>");
        result
                .append("<size21>")
                .append(
                        PrintFormBase.justify(
                                ContextManager.getString(R.string.lbl_turnoverNet),
                                Utility.formatRounded(totalNetto, 2, Utility.TWO_DECIMAL_FORMAT),
                                lineWidth,
                                true,
                                false
                        )
                )
                .append("</size21>")
                .append("<br>");

        // Tax info collected through addToTaxList is printed between the net and gross totals.
        result.append(printTaxInfo(printer, false));

        result
                .append("<size21>")
                .append(
                        PrintFormBase.justify(
                                ContextManager.getString(R.string.lbl_turnoverGross),
                                Utility.formatRounded(totalBrutto, 2, Utility.TWO_DECIMAL_FORMAT),
                                lineWidth,
                                true,
                                false
                        )
                )
                .append("</size21>")
                .append("<br>");

        result.append("<hr>");
        result.append("<center>");
        result.append("<opt>");
        result.append("$FooterText$");
        result.append("<br>");
        result.append("</opt>");
        result.append("</center>");
        result.append("<br>");
        result.append("<cut>");

        // Placeholders such as $ReportDateInterval$ and $ReportFilter$ are handled only after the
        // whole string is built.
        replaceVariablesInit();
        return replaceVariables(printer, printDataMap, result.toString());
    }
}

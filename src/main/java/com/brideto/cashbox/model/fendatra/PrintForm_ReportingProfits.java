/*
 * Builds the printable text of a profit report with revenue, expense and profit per product,
 * grouped by product group. print writes the header and a four-column heading, then walks the
 * report rows. When the report yields group totals for a row, it closes the previous group with
 * those group's figures via printSummaryLine and opens a new heading. Group and grand totals come
 * from the report object rather than being summed here. The string is finished by
 * replaceVariablesInit and replaceVariables.
 */
package com.brideto.cashbox.model.fendatra;

import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.printer.PrintDataMap;
import com.brideto.devicedriverlib.printform.PrintFormBase;

import app.devices.printing.ContextManager;
import app.model.Printer;
import app.model.Setting;
import app.receipts.ProfitReport;
import app.util.Utility;

public class PrintForm_ReportingProfits extends PrintForm {
    /**
     * Rule printed above each group summary, right-aligned so it spans the three number columns.
     */
    private static final String SUM_LINE = "___________________________";

    public PrintForm_ReportingProfits(PrintFormType printFormType) {
        super(printFormType);
    }

    /**
     * Appends the rule and one line of group figures, using the same nesting and widths as the
     * product rows so that the sums sit under their columns.
     */
    private static void printSummaryLine(StringBuilder sb,
                                         int lineWidth,
                                         int firstColumnWidth,
                                         int secondColumnWidth,
                                         double revenue,
                                         double expense,
                                         double profit) {
        // The rule is right-justified across the full line width.
        sb.append(PrintFormBase.justify("", SUM_LINE, lineWidth, true, false)).append("<br>");
        // Innermost, revenue is justified within firstColumnWidth; expense is then added within
        // secondColumnWidth, and profit within lineWidth. Expense and profit carry a leading space
        // so adjacent numbers never touch.
        sb.append(
                PrintFormBase.justify(
                        PrintFormBase.justify(
                                PrintFormBase.justify(
                                        "",
                                        Utility.formatRounded(revenue, 2, Utility.TWO_DECIMAL_FORMAT),
                                        firstColumnWidth,
                                        true,
                                        false
                                ),
                                " " + Utility.formatRounded(expense, 2, Utility.TWO_DECIMAL_FORMAT),
                                secondColumnWidth,
                                false,
                                true
                        ),
                        " " + Utility.formatRounded(profit, 2, Utility.TWO_DECIMAL_FORMAT),
                        lineWidth,
                        false,
                        true
                )
        ).append("<br>");
    }

    @Override
    public String print(Printer printer, PrintDataMap printDataMap, String printData) {
        Object reportData = printDataMap.get(PrintDataMap.PrintDataKey.OBJECT_REPORT);
        if (!(reportData instanceof ProfitReport)) return "";

        ProfitReport report = (ProfitReport) reportData;
        int lineWidth = printer.getLineWidth();
        // Column ends for the nested justify calls: for a 42-character line, revenue ends at 24,
        // expense at 33 and profit at 42, giving each of the last two columns nine characters.
        int secondColumnWidth = lineWidth - 9;
        int firstColumnWidth = lineWidth - 18;
        ProfitReport.GroupTotals currentGroup = null;
        StringBuilder result = new StringBuilder();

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
        result.append("<size22>").append(ContextManager.getString(R.string.lbl_statisticsProfit)).append("</size22>").append("<br>");
        result.append("<size21>").append("$ReportDateInterval$").append("</size21>").append("<br>");
        result.append("<br>");
        result.append(ContextManager.getString(R.string.lbl_printed)).append(" ").append("$CurrentDateTime$").append("<br>");
        result.append(ContextManager.getString(R.string.lbl_on)).append(" ").append(Setting.CASHBOX_NAME.getValue()).append("<br>");
        result.append("</center>");
        result.append("</bold>");

        result.append("<br>");
        result.append("<hr>");

        // Caption of the number columns: currency plus lowercase net label in parentheses,
        // right-aligned.
        String revenueColumnName = Setting.CURRENCY.getValue() + " (" + ContextManager.getString(R.string.lbl_cashNetLowerCase) + ")";
        result.append("<bold>").append(PrintFormBase.alignRight(revenueColumnName, lineWidth, 1)).append("</bold>").append("<br>");

        // The heading uses the same three nested widths as the rows, with an empty left text, so
        // the labels sit above their columns.
        result.append("<bold>")
            .append(
                PrintFormBase.justify(
                    PrintFormBase.justify(
                        PrintFormBase.justify(
                            "",
                            ContextManager.getString(R.string.lbl_revenue),
                            firstColumnWidth,
                            true,
                            false
                        ),
                        ContextManager.getString(R.string.lbl_expenses),
                        secondColumnWidth,
                        false,
                        true
                    ),
                    ContextManager.getString(R.string.lbl_profit),
                    lineWidth,
                    false,
                    true
                )
            )
            .append("</bold>")
            .append("<br>");

        // Rows are printed in report order; grouping depends entirely on report.getGroup, not on
        // comparing ids here.
        for (ProfitReport.ProductRow productRow : report.getRows()) {
            // A non-null result marks a row that starts a new group and carries that group's
            // totals.
            ProfitReport.GroupTotals group = report.getGroup(productRow);
            if (group != null) {
                // The previous group's summary is printed before the new heading; the first group
                // has none to close, because currentGroup is still null.
                if (currentGroup != null) {
                    printSummaryLine(
                            result,
                            lineWidth,
                            firstColumnWidth,
                            secondColumnWidth,
                            currentGroup.revenue,
                            currentGroup.expense,
                            currentGroup.profit
                    );
                }
                // The heading uses the group text of the row that starts the group.
                result.append("<br>");
                result.append("<size21>").append(productRow.productGroupText).append("</size21>").append("<br>");
                // Kept so that its totals can be printed when the next group starts or after the
                // loop.
                currentGroup = group;
            }

            // A null product text becomes an empty string before newlines are replaced, so the row
            // still prints its numbers.
            String productText = productRow.productText != null ? productRow.productText : "";
            String productName = Utility.replaceNewlines(productText);

            // Each amount is rounded to two decimals and given a leading space as a column
            // separator.
            String revenueString = " " + Utility.formatRounded(productRow.revenue, 2, Utility.TWO_DECIMAL_FORMAT);
            String expenseString = " " + Utility.formatRounded(productRow.expense, 2, Utility.TWO_DECIMAL_FORMAT);
            String profitString = " " + Utility.formatRounded(productRow.profit, 2, Utility.TWO_DECIMAL_FORMAT);
            result
                .append(
                    PrintFormBase.justify(
                        PrintFormBase.justify(
                            PrintFormBase.justify(
                                productName,
                                revenueString,
                                firstColumnWidth,
                                true,
                                false
                            ),
                            expenseString,
                            secondColumnWidth,
                            false,
                            true
                        ),
                        profitString,
                        lineWidth,
                        false,
                        true
                    )
                )
                .append("<br>");
        }

        // Closes the last group, since no later group start would trigger its summary; skipped
        // when no group was ever opened.
        if (currentGroup != null) {
            printSummaryLine(
                    result,
                    lineWidth,
                    firstColumnWidth,
                    secondColumnWidth,
                    currentGroup.revenue,
                    currentGroup.expense,
                    currentGroup.profit
            );
        }

        result.append("<br>");
        // Grand totals come from the report's own getters rather than from summing printed rows.
        result
            .append("<size21>")
            .append(
                PrintFormBase.justify(
                    ContextManager.getString(R.string.lbl_revenue),
                    Utility.formatRounded(report.getTotalRevenue(), 2, Utility.TWO_DECIMAL_FORMAT),
                    lineWidth,
                    true,
                    false
                )
            )
            .append("</size21>")
            .append("<br>");
        result
            .append("<size21>")
            .append(
                PrintFormBase.justify(
                    ContextManager.getString(R.string.lbl_expenses),
                    Utility.formatRounded(report.getTotalExpense(), 2, Utility.TWO_DECIMAL_FORMAT),
                    lineWidth,
                    true,
                    false
                )
            )
            .append("</size21>")
            .append("<br>");
        result
            .append("<size21>")
            .append(
                PrintFormBase.justify(
                    ContextManager.getString(R.string.lbl_profit),
                    Utility.formatRounded(report.getTotalProfit(), 2, Utility.TWO_DECIMAL_FORMAT),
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

        // Placeholders such as $ReportDateInterval$ and $CurrentDateTime$ are handled here, after
        // the string is complete.
        replaceVariablesInit();
        return replaceVariables(printer, printDataMap, result.toString());
    }
}

/*
 * Builds the printable text of a credit overview report: a header block, a two-column heading, one
 * line per customer with name and amount, an optional line of credit text, and closing totals. The
 * report comes from the print data map, and the amount sum is accumulated while rows are written.
 * The markup string with its $...$ placeholders is finished by replaceVariablesInit followed by
 * replaceVariables from the PrintForm base.
 */
package com.brideto.cashbox.model.fendatra;

import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.printer.PrintDataMap;
import com.brideto.devicedriverlib.printform.PrintFormBase;

import app.devices.printing.ContextManager;
import app.model.Printer;
import app.model.Setting;
import app.receipts.CreditOverviewReport;
import app.util.Utility;

/**
 * Overrides only print; the layout is built entirely there.
 */
public class PrintForm_ReportingCreditOverview extends PrintForm {
    public PrintForm_ReportingCreditOverview(PrintFormType printFormType) {
        super(printFormType);
    }

    /**
     * An empty string is returned when the map holds no CreditOverviewReport under OBJECT_REPORT,
     * so a wrong report type prints nothing.
     */
    @Override
    public String print(Printer printer, PrintDataMap printDataMap, String printData) {
        Object reportData = printDataMap.get(PrintDataMap.PrintDataKey.OBJECT_REPORT);
        if (!(reportData instanceof CreditOverviewReport)) return "";

        CreditOverviewReport report = (CreditOverviewReport) reportData;
        int lineWidth = printer.getLineWidth();
        StringBuilder result = new StringBuilder();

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
            .append(ContextManager.getString(R.string.lbl_credit))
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

        // Caption for the amount column: currency plus the lowercase net label in parentheses,
        // right-aligned above the amounts.
        String dateColumnName = Setting.CURRENCY.getValue() + " (" + ContextManager.getString(R.string.lbl_cashNetLowerCase) + ")";

        result
            .append("<bold>")
            .append(PrintFormBase.alignRight(dateColumnName, lineWidth, 1))
            .append("</bold>")
            .append("<br>");
        // Unlike the coupon form, this heading has only two columns, so a single justify call over
        // the full line width places customer and amount.
        result
            .append("<bold>")
            .append(PrintFormBase.justify(ContextManager.getString(R.string.lbl_customer), ContextManager.getString(R.string.lbl_amount), lineWidth, false, true))
            .append("</bold>")
            .append("<br>");

        double totalSum = 0;
        for (CreditOverviewReport.CreditEntry creditEntry : report.getRows()) {
            // Newlines in the customer name are replaced so that each row's first line does not
            // break early.
            String customerName = Utility.replaceNewlines(creditEntry.customer.getCustomer().getName());
            // The leading space keeps the amount apart from a name that fills the line.
            String customerTotal = " " + Utility.formatRounded(creditEntry.total, 2, Utility.TWO_DECIMAL_FORMAT);
            result
                .append(PrintFormBase.justify(
                    customerName,
                    customerTotal,
                    lineWidth,
                    true,
                    false
                ))
                .append("<br>");

            // The credit text line is written only when the text is non-empty, laid out by
            // alignLeft within the line width under the customer row.
            String creditText = creditEntry.customer.getText();
            if (!creditText.isEmpty()) {
                result.append(PrintFormBase.alignLeft(creditText, lineWidth))
                    .append("<br>");
            }

            // Rows are summed as unrounded doubles, and rounding to two decimals happens only when
            // the total is printed.
            totalSum += creditEntry.total;
        }
        // Footer shows the summed amount and the row count, which is 0 with a sum of zero for an
        // empty report.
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

        // Placeholders such as $CurrentDateTime$ and $ReportFilter$ are handled here, after the
        // full string has been built.
        replaceVariablesInit();
        return replaceVariables(printer, printDataMap, result.toString());
    }
}

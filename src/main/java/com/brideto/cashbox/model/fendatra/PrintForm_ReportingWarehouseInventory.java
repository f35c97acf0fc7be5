/*
 * Renders a warehouse stock report as printer markup. The header holds the logo, title, print time
 * and cashbox name, then the report filter. A four-column table lists the items, grouped by
 * category with a subtotal after each group, and grand totals for value and quantity close the
 * report. The markup uses tags such as <br>, <center> and <opt> plus $Name$ placeholders, which
 * the inherited replaceVariables resolves against the printer and data map at the end. All column
 * positions are derived from the printer's line width, so the same code serves narrow and wide
 * paper.
 */
package com.brideto.cashbox.model.fendatra;

import app.devices.printing.ContextManager;
import app.model.Printer;
import app.model.Setting;
import app.receipts.WarehouseInventory;
import app.util.Utility;

import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.printer.PrintDataMap;
import com.brideto.devicedriverlib.printform.PrintFormBase;

public class PrintForm_ReportingWarehouseInventory extends PrintForm {
    /**
     * Rule drawn above each category subtotal.
     */
    private static final String SUM_LINE = "__________________";

    public PrintForm_ReportingWarehouseInventory(PrintFormType printFormType) {
        super(printFormType);
    }

    /**
     * Appends the underscore rule on its own line, then one line with the group quantity fitted
     * into the quantity column width and the group value fitted to the full line. qtyWidth must be
     * the same width the item rows use, or the subtotal will not line up with them.
     */
    private static void printSummaryLine(StringBuilder sb, int lineWidth, int qtyWidth, double qty, double price) {
        sb.append(PrintFormBase.justify("", SUM_LINE, lineWidth, true, false));
        sb.append("<br>");

        String temp = PrintFormBase.justify("", Utility.formatRounded(qty, 6, Utility.UP_TO_SIX_DECIMAL_FORMAT), qtyWidth, true, false);
        sb.append(PrintFormBase.justify(temp, " " + Utility.formatRounded(price, 2, Utility.TWO_DECIMAL_FORMAT), lineWidth, false, true));
        sb.append("<br>");
    }

    @Override
    public String print(Printer printer, PrintDataMap printDataMap, String text) {
        Object object = printDataMap.get(PrintDataMap.PrintDataKey.OBJECT_REPORT);
        // instanceof is also false for null, so a missing or wrongly typed report object yields
        // empty output instead of an exception.
        if (!(object instanceof WarehouseInventory))
            return "";

        WarehouseInventory report = (WarehouseInventory) object;
        int lineWidth = printer.getLineWidth();
        // The table columns are nested: price fits within priceWidth, quantity within qtyWidth and
        // value within the full line. On a 48-character printer that is 28, 37 and 48, which
        // leaves 9 characters for quantity plus unit and 11 for the value.
        int qtyWidth = lineWidth - 11;
        int priceWidth = lineWidth - 20;

        // Header section
        StringBuilder sb = new StringBuilder();
        sb.append("<center>");
        sb.append("<opt>").append("$Logo$").append("<br>").append("</opt>");
        sb.append("<opt>").append("$HeaderText$").append("<br>").append("</opt>");
        sb.append("</center>");
        sb.append("<br>");

        sb.append("<bold>");
        sb.append("<center>");
        sb.append("<size22>");
        sb.append(ContextManager.getString(R.string.lbl_warehouseCurrentStock));
        sb.append("</size22>");
        sb.append("<br>");
        sb.append("<br>");
        sb.append(ContextManager.getString(R.string.lbl_printed));
        sb.append(" ");
        sb.append("$CurrentDateTime$");
        sb.append("<br>");
        sb.append(ContextManager.getString(R.string.lbl_on));
        sb.append(" ");
        sb.append(Setting.CASHBOX_NAME.getValue());
        sb.append("<br>");
        sb.append("</center>");
        sb.append("</bold>");
        sb.append("<br>");

        // Filter information
        sb.append("<opt>");
        sb.append("<bold>");
        sb.append(ContextManager.getString(R.string.lbl_selectionCriteria));
        sb.append("</bold>");
        sb.append("<br>");
        sb.append("$ReportFilter$");
        sb.append("<br>");
        sb.append("</opt>");
        sb.append("<hr>");

        // Main table header
        String headerCurrencyLine = Setting.CURRENCY.getValue() + " (" + ContextManager.getString(R.string.lbl_cashNetLowerCase) + ")";
        sb.append("<bold>");
        sb.append(PrintFormBase.alignRight(headerCurrencyLine, lineWidth, 1));
        sb.append("</bold>");
        sb.append("<br>");

        // The header row is built in the same three justify steps as the item rows, so each column
        // title sits over its values.
        String temp = PrintFormBase.justify("", ContextManager.getString(R.string.lbl_productPurchasePriceShort), priceWidth, true, false);
        temp = PrintFormBase.justify(temp, ContextManager.getString(R.string.lbl_quantity), qtyWidth, false, true);
        String headerLine = PrintFormBase.justify(temp, ContextManager.getString(R.string.lbl_valueTotalShort), lineWidth, false, true);
        sb.append("<bold>");
        sb.append(headerLine);
        sb.append("</bold>");
        sb.append("<br>");

        // Table content with grouping
        WarehouseInventory.ItemTotals lastGroup = null;

        for (WarehouseInventory.InventoryItem item : report.getItems()) {
            // A non-null result marks an item that opens a new category group; items that return
            // null stay in the current group.
            WarehouseInventory.ItemTotals currentGroup = report.getItemTotals(item);

            // The previous group's subtotal is printed before the new group opens, so a subtotal
            // always follows its items. Example: items A (group 1), B (null), C (group 2) print
            // header 1, A, B, subtotal 1, header 2, C, and subtotal 2 comes after the loop.
            if (currentGroup != null) {
                if (lastGroup != null) {
                    printSummaryLine(sb, lineWidth, qtyWidth, lastGroup.quantity, lastGroup.value);
                }
                sb.append("<br>");
                sb.append("<size21>").append(item.categoryNamePath).append("</size21>").append("<br>");
                lastGroup = currentGroup;
            }

            // Newlines in names are replaced so each product stays on one printed row.
            String productName = Utility.replaceNewlines(item.itemName);
            // Each column value starts with a space so it stays apart from the text on its left
            // when the column is full.
            String priceStr = " " + Utility.formatRounded(item.purchasePrice, 2, Utility.TWO_DECIMAL_FORMAT);
            String qtyStr = " " + Utility.formatRounded(item.quantity, 6, Utility.UP_TO_SIX_DECIMAL_FORMAT) + " " + item.unitName;
            String valueStr = " " + Utility.formatRounded(item.value, 2, Utility.TWO_DECIMAL_FORMAT);

            // Name and price fill the first priceWidth characters; the result is then extended
            // with the quantity to qtyWidth and with the value to lineWidth.
            temp = PrintFormBase.justify(productName, priceStr, priceWidth, true, false);
            temp = PrintFormBase.justify(temp, qtyStr, qtyWidth, false, true);
            String productLine = PrintFormBase.justify(temp, valueStr, lineWidth, false, true);

            sb.append(productLine).append("<br>");
        }

        // Closes the last group, which the loop itself never reaches; this is skipped when no item
        // opened a group.
        if (lastGroup != null) {
            printSummaryLine(sb, lineWidth, qtyWidth, lastGroup.quantity, lastGroup.value);
        }

        // Sum line
        sb.append("<br>");
        // Grand totals come from the report object, not from summing the printed rows.
        String totalValueStr = Utility.formatRounded(report.getValueNet(), 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue();
        String valueTotalLine = PrintFormBase.justify(ContextManager.getString(R.string.lbl_valueTotal), totalValueStr, lineWidth, true, false);

        sb.append("<size21>").append(valueTotalLine).append("</size21>").append("<br>");
        String totalQtyValueStr = Utility.formatRounded(report.getQuantity(), 6, Utility.UP_TO_SIX_DECIMAL_FORMAT);
        String quantityTotalLine = PrintFormBase.justify(ContextManager.getString(R.string.lbl_quantity), totalQtyValueStr, lineWidth, true, false);

        sb.append("<size21>").append(quantityTotalLine).append("</size21>").append("<br>");

        // Footer section
        sb.append("<hr>");
        sb.append("<center>");
        sb.append("<opt>").append("$FooterText$").append("<br>").append("</opt>");
        sb.append("</center>");
        sb.append("<br>");
        sb.append("<cut>");

        // Placeholder state is reset before replaceVariables resolves $Logo$, $HeaderText$,
        // $CurrentDateTime$, $ReportFilter$ and $FooterText$ in the finished markup.
        replaceVariablesInit();
        return replaceVariables(printer, printDataMap, sb.toString());
    }
}

/*
 * Builds the tagged text for a closing-run report slip from one DaldaFen object, then passes it
 * through the inherited variable replacement. print reads the DaldaFen from the print data map and
 * derives three column widths from the printer's line width. It also computes four flags: per-user
 * report, deposit, coupon and credit. getPrintData writes the logo and header placeholders and
 * picks one of four title blocks. It then either calls appendBody or prints an inconsistency
 * notice. appendBody calls the static section helpers in a fixed order, each appending bold, br,
 * hr and similar tags to one shared StringBuilder; many sections are switched on or off through
 * isEnabled.
 */
package com.brideto.cashbox.model.fendatra;

import android.content.Context;

import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.printer.PrintDataMap;
import com.brideto.devicedriverlib.printform.PrintFormBase;

import app.devices.printing.ContextManager;
import app.devices.printing.ReceiptStatus;
import app.core.AppLog;
import app.model.DaldaFen;
import app.model.LicenseManager;
import app.model.Printer;
import app.model.Product;
import app.model.Receipt;
import app.model.ReceiptPosition;
import app.model.ReportType;
import app.model.Setting;
import app.model.User;
import app.payment.driver.PaymentMethodType;
import app.util.JsonHelper;
import app.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.joda.time.DateTime;

/**
 * Print form for closing runs. Every helper is static and receives the DaldaFen, the builder and
 * the widths as arguments, so the only state an instance holds is printFormType. All layout
 * decisions are remade on each print call.
 */
public class PrintForm_DaldaFen extends PrintForm {
    /**
     * Stored besides being handed to the superclass so that print can forward it to appendBody.
     * There a CLOSING_RUN_SIM value adds the open-receipt warning; other form types skip that
     * block.
     */
    protected PrintFormType printFormType;
    /**
     * Thirteen underscores placed in the amount columns above a totals row. The two- and
     * three-column sections nest it once per column so each column gets its own underline.
     */
    protected static final String SUM_LINE = "_____________";
    /**
     * Placeholder printed where there is no value. Cases: no previous closing, no first or last
     * receipt, no sales in the average block, or a null group, customer or user name.
     */
    protected static final String NO_DATA = "---";

    public PrintForm_DaldaFen(PrintFormType pType) {
        super(pType);
        printFormType = pType;
    }

    /**
     * A report type is enabled when its enum constant name appears in the DALDAFEN_PRINTMODE
     * values. Renaming a ReportType constant silently turns its section off for stored settings.
     */
    private static boolean isEnabled(ReportType type) {
        return Setting.DALDAFEN_PRINTMODE.getValues().contains(type.name());
    }

    /**
     * Prints the average net and gross amount per sales receipt from getReceiptSummary. When
     * getReceiptIdTo is -1 and the closing is not a collection, the method prints only the sales
     * label with NO_DATA and returns, so getReceiptSummary is not reached. A collection always
     * goes on to the summary, whatever its receipt ids are.
     */
    private static void appendAverageTurnover(Context context, DaldaFen daldaFen, StringBuilder data, int LINE_LENGTH) {
        if (daldaFen.getReceiptIdTo() == -1 && !daldaFen.isCollection()) {
            data.append(PrintFormBase.justify(ContextManager.getString(context, R.string.lbl_receiptTypeSalesPlural) + ": ", NO_DATA, LINE_LENGTH, true, false));
            data.append("<br>");
            data.append("<br>");

            return;
        }

        // One summary object feeds both rows, so count, averageNet and averageGross come from the
        // same call. The rows cannot disagree about the receipt count.
        DaldaFen.ReceiptSummary summary = daldaFen.getReceiptSummary();

        data.append("<bold>");
        data.append(ContextManager.getString(context, R.string.lbl_average));
        data.append(":");
        data.append("</bold>");
        data.append("<br>");
        // Both rows start with summary.count followed by the plural sales label. Only the amount
        // and the net or gross word change between them. Amounts are rounded to two places with
        // TWO_DECIMAL_FORMAT, as everywhere in this class, and carry a leading space in the
        // right-hand string.
        data.append(PrintFormBase.justify(summary.count + " " + ContextManager.getString(context, R.string.lbl_receiptTypeSalesPlural) + ' ' + ContextManager.getString(context, R.string.lbl_cashNetLowerCase), ' ' + Utility.formatRounded(summary.averageNet, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
        data.append("<br>");
        data.append(PrintFormBase.justify(summary.count + " " + ContextManager.getString(context, R.string.lbl_receiptTypeSalesPlural) + ' ' + ContextManager.getString(context, R.string.lbl_cashGrossLowerCase), ' ' + Utility.formatRounded(summary.averageGross, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
        data.append("<br>");
        data.append("<br>");
    }

    /**
     * Lists one closing balance per cashbox of a collection; appendBody calls it only when
     * isCollection is true. It prints nothing, not even the heading, when the groups map is null
     * or empty.
     */
    private static void appendBalancesByCashbox(Context context, DaldaFen daldaFen, StringBuilder data, int LINE_LENGTH) {
        if (daldaFen.getGroups() == null || daldaFen.getGroups().isEmpty()) {
            return;
        }

        data.append("<bold>");
        data.append(ContextManager.getString(context, R.string.lbl_closingBalancePerCashbox));
        data.append("</bold>");
        data.append("<br>");

        // Rows follow the iteration order of getGroups().values(). For each group the DaldaFen
        // identified by line.lastId is loaded with findDaldaFen, and its getBalanceNewTotal is
        // printed. So the amount is the new balance of that one closing run, not a sum over the
        // group's runs. A lastId that findDaldaFen cannot resolve would make this line fail.
        for (DaldaFen.DaldaFenGroup line : daldaFen.getGroups().values()) {
            data.append(PrintFormBase.justify(line.name + " (" + ContextManager.getString(context, R.string.lbl_id) + ' ' + line.cashboxId + ')', ' ' + Utility.formatRounded(DaldaFen.findDaldaFen(line.lastId).getBalanceNewTotal(), 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
            data.append("<br>");
        }

        data.append("<br>");
        data.append("<br>");
    }

    /**
     * Writes everything below the title block and the cashbox line; getPrintData calls it only
     * when isConsistent is true. The order of calls is the printed order: period header,
     * open-receipt warning, collection cashbox list, rule, optional demo notice, currency,
     * turnover blocks, cash balance, per-cashbox balances, remark and the statistics sections.
     * Payment end-of-day blocks and the footer come last. The three widths are the full line, the
     * line minus 9 (net column) and the line minus 18 (tax column).
     */
    private static void appendBody(Context context, DaldaFen daldaFen, StringBuilder data, PrintFormType printFormType, int LINE_LENGTH, int LINE_LENGTH_D_W, int LINE_LENGTH_D_T, boolean isUserXBon, boolean hasDeposit, boolean hasCoupons, boolean hasCredit) {

        // The previous-closing, interval and receipt-range lines are left out for per-user reports
        // and for collections. A collection shows its ranges per cashbox in
        // appendCollectionCashboxList instead.
        if (!isUserXBon && !daldaFen.isCollection()) {
            appendDaldaFenHeader(context, daldaFen, data, LINE_LENGTH);
        }
        // Only the simulation form type counts open receipts, and never for a collection. The
        // count is scoped by getChangedUserId, which is -1 when the report is not per user (see
        // print). The long result is cast to int before use.
        if (printFormType == PrintFormType.CLOSING_RUN_SIM && !daldaFen.isCollection()) {
            int countOpenReceipts = (int) Receipt.countByStatus(ReceiptStatus.OPEN, daldaFen.getChangedUserId());

            if (countOpenReceipts > 0) {
                // The localized warning carries a $1 placeholder that is replaced by the count.
                // With 3 open receipts the printed text contains 3 where $1 stood. A count of zero
                // prints nothing and adds no blank lines.
                data.append(ContextManager.getString(context, R.string.txt_closingOpenReceiptsWarningTitle).replace("$1", Integer.toString(countOpenReceipts)));
                data.append("<br>");
                data.append("<br>");
            }
        }
        // Safe to call for every closing, because the helper checks isCollection itself and
        // appends nothing for a single cashbox.
        appendCollectionCashboxList(context, daldaFen, data, LINE_LENGTH);
        data.append("<hr>");
        // The demo lines go between the rule and the currency line, so they sit at the top of the
        // figures on every kind of report while the demo license is active.
        if (LicenseManager.isDemoActive()) {
            appendDemoNotice(context, data, LINE_LENGTH);
        }
        data.append("<br>");

        data.append("<bold>");
        // The currency from the DaldaFen is printed once, in bold and right-aligned, as the
        // heading for every amount that follows.
        data.append(PrintFormBase.alignRight(daldaFen.getCurrency(), LINE_LENGTH, 1));
        data.append("</bold>");
        data.append("<br>");

        // Average turnover is optional through the print-mode setting. The product turnover block
        // right after it is always printed, even when every count is zero.
        if (isEnabled(ReportType.AVERAGETURNOVER)) {
            appendAverageTurnover(context, daldaFen, data, LINE_LENGTH);
        }
        appendProductTurnover(context, daldaFen, data, LINE_LENGTH, hasDeposit);
        // The coupon, credit and deposit blocks depend on flags computed once in print from the
        // DaldaFen counts and sums. The same flags go into appendTotalTurnover, which returns
        // early when all three are false. So the combined total only appears when there is at
        // least one kind of booking beyond products.
        if (hasCoupons) {
            appendCouponTurnover(context, daldaFen, data, LINE_LENGTH);
        }
        if (hasCredit) {
            appendCreditTurnover(context, daldaFen, data, LINE_LENGTH);
        }
        if (hasDeposit) {
            appendDeposits(context, daldaFen, data, LINE_LENGTH);
        }
        appendTotalTurnover(context, daldaFen, data, LINE_LENGTH, hasDeposit, hasCredit, hasCoupons);
        // The cash balance block, with old, calculated, set and new balance, is left out of
        // per-user reports. It is printed for every other report, including collections, where it
        // takes a reduced form.
        if (!isUserXBon) {
            appendCashBalance(context, daldaFen, data, LINE_LENGTH, hasDeposit);
        }
        if (daldaFen.isCollection()) {
            appendBalancesByCashbox(context, daldaFen, data, LINE_LENGTH);
        }
        appendMemoText(context, daldaFen, data);
        // The money count protocol is gated by MONEYCOUNT and also needs non-empty protocol text.
        // The remark just above prints whenever a memo is present, with no setting involved.
        if (isEnabled(ReportType.MONEYCOUNT)) {
            appendMoneyCountProtocol(context, daldaFen, data);
        }

        // The payment-method, tip and tax-rate sections are not tied to the print-mode setting.
        // They appear whenever their data is non-empty; for tips, whenever getSumTip is non-zero.
        // The tax-by-payment-method section after them is optional.
        appendPaymentMethodStatistics(context, daldaFen, data, LINE_LENGTH, hasDeposit);
        appendTipByPamentMethodStatistics(context, daldaFen, data, LINE_LENGTH);
        appendTaxStatistics(context, daldaFen, data, LINE_LENGTH, LINE_LENGTH_D_W, LINE_LENGTH_D_T, hasDeposit);
        if (isEnabled(ReportType.PAYMENTMETHODSANDTAX)) {
            appendTaxByPaymentMethodStatistics(context, daldaFen, data, LINE_LENGTH, LINE_LENGTH_D_W, LINE_LENGTH_D_T, hasDeposit);
        }
        if (isEnabled(ReportType.PRODUCTGROUPS)) {
            appendProductGroupStatistics(context, daldaFen, data, LINE_LENGTH, LINE_LENGTH_D_W);
        }
        if (isEnabled(ReportType.PRODUCTS)) {
            appendProductStatistics(context, daldaFen, data, LINE_LENGTH, LINE_LENGTH_D_W);
        }
        if (isEnabled(ReportType.CUSTOMERGROUPS)) {
            appendCustomerGroupStatistics(context, daldaFen, data, LINE_LENGTH, LINE_LENGTH_D_W);
        }
        if (isEnabled(ReportType.CUSTOMERS)) {
            appendCustomerStatistics(context, daldaFen, data, LINE_LENGTH, LINE_LENGTH_D_W);
        }
        if (isEnabled(ReportType.USERS)) {
            appendUserStatistics(context, daldaFen, data, LINE_LENGTH, LINE_LENGTH_D_W);
        }
        if (isEnabled(ReportType.COUPON)) {
            appendCouponStatistics(context, daldaFen, data, LINE_LENGTH, LINE_LENGTH_D_W);
        }
        if (isEnabled(ReportType.CUSTOMERCREDIT)) {
            appendCreditStatistics(context, daldaFen, data, LINE_LENGTH, LINE_LENGTH_D_W);
        }
        // PAYMENTS switches on two sections: transit items here and the payment positions list
        // near the end. The hourly, price-level, discount, manual-price and cancellation sections
        // come between them. Turning PAYMENTS off removes both.
        if (isEnabled(ReportType.PAYMENTS)) {
            appendTransitItemStatistics(context, daldaFen, data, LINE_LENGTH);
        }
        if (isEnabled(ReportType.TURNOVERPERHOUR)) {
            appendTurnoverPerHourStatistics(context, daldaFen, data, LINE_LENGTH, LINE_LENGTH_D_W);
        }
        if (isEnabled(ReportType.PRICELEVELS)) {
            appendPriceLevelStatistics(context, daldaFen, data, LINE_LENGTH, LINE_LENGTH_D_W);
        }
        if (isEnabled(ReportType.DISCOUNTS)) {
            appendDiscountTypeStatistics(context, daldaFen, data, LINE_LENGTH, LINE_LENGTH_D_W);
        }
        if (isEnabled(ReportType.MANUALPRICE)) {
            appendManualPriceStatistics(context, daldaFen, data, LINE_LENGTH, LINE_LENGTH_D_W);
        }
        if (isEnabled(ReportType.CANCELATIONS)) {
            appendCancelationStatistics(context, daldaFen, data, LINE_LENGTH, LINE_LENGTH_D_W);
        }
        if (isEnabled(ReportType.PAYMENTS)) {
            appendPaymentStatistics(context, daldaFen, data, LINE_LENGTH, LINE_LENGTH_D_W);
        }
        // Payment driver end-of-day blocks are printed only for a single closing and only when
        // ENDOFDAY is enabled; collections never get them.
        if (!daldaFen.isCollection() && isEnabled(ReportType.ENDOFDAY)) {
            appendPaymentEndOfDay(daldaFen, data, LINE_LENGTH);
        }

        // The footer closes the slip. $FooterText$ inside opt is one of the variables filled later
        // by replaceVariables in print, like $Logo$ and $HeaderText$ in getPrintData. The cut tag
        // is the last thing appended, and getPrintData appends nothing after appendBody returns.
        data.append("<hr>");
        data.append("<br>");
        data.append("<center>");
        data.append("<opt>");
        data.append("$FooterText$");
        data.append("<br>");
        data.append("</opt>");
        data.append("</center>");
        data.append("<br>");
        data.append("<cut>");
    }

    /**
     * Lists every canceled position with an "S #" prefix, then every returned position with "R #",
     * followed by one combined net and gross total. The section is skipped only when both lists
     * are empty. Each position's productId is looked up with Product.getById so the quantity can
     * be rounded with that product's getRoundedPlaces. The lookup must return a product for every
     * position.
     */
    private static void appendCancelationStatistics(Context context, DaldaFen daldaFen, StringBuilder data, int LINE_LENGTH, int LINE_LENGTH_D_W) {
        List<DaldaFen.CanceledPosition> canceledPositions = daldaFen.getCanceledPositions();
        List<DaldaFen.ReturnedPosition> returnedPositions = daldaFen.getReturnedPositions();
        Product product;
        if (canceledPositions.isEmpty() && returnedPositions.isEmpty()) {
            return;
        }

        data.append("<bold>");
        data.append(ContextManager.getString(context, R.string.lbl_closingCancelationsAndReturns));
        data.append("</bold>");
        data.append("<br>");
        // Column header row. The inner justify lays out the net label in LINE_LENGTH_D_W
        // characters and the outer one adds the gross label across the full width. With a
        // 42-character printer the inner width is 33, so the gross column takes the last 9. Header
        // rows pass false, true to justify, while data and total rows pass true, false.
        data.append(PrintFormBase.justify(PrintFormBase.justify("", ContextManager.getString(context, R.string.lbl_cashNet), LINE_LENGTH_D_W, false, true), ContextManager.getString(context, R.string.lbl_cashGross), LINE_LENGTH, true, false));
        data.append("<br>");

        double sumNet = 0;
        double sumGross = 0;
        // Totals add netSum and grossSum as stored, across both lists. Example: a canceled
        // position with 10.00 net and 12.00 gross and a returned one with 5.00 and 6.00 give
        // totals of 15.00 and 18.00.
        for (DaldaFen.CanceledPosition position : canceledPositions) {
            product = Product.getById(position.productId);
            sumNet += position.netSum;
            sumGross += position.grossSum;

            // The row text is "S #", the receipt number, a space, the rounded quantity directly
            // followed by the unit, a space and the position text with newlines replaced. For
            // receipt 17, a quantity that formats as 2, unit "pcs" and text "Coffee", the label is
            // "S #17 2pcs Coffee". Unlike the product statistics, there is no space between
            // quantity and unit.
            data.append(PrintFormBase.justify(PrintFormBase.justify("S #" + position.receiptNumber + ' ' + Utility.formatRounded(position.quantity, product.getRoundedPlaces(position.quantity), Utility.UP_TO_SIX_DECIMAL_FORMAT) + position.unit + ' ' + Utility.replaceNewlines(position.posText), ' ' + Utility.formatRounded(position.netSum, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH_D_W, true, false), Utility.formatRounded(position.grossSum, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
            data.append("<br>");
        }
        for (DaldaFen.ReturnedPosition position : returnedPositions) {
            product = Product.getById(position.productId);
            sumNet += position.netSum;
            sumGross += position.grossSum;

            data.append(PrintFormBase.justify(PrintFormBase.justify("R #" + position.receiptNumber + ' ' + Utility.formatRounded(position.quantity, product.getRoundedPlaces(position.quantity), Utility.UP_TO_SIX_DECIMAL_FORMAT) + position.unit + ' ' + Utility.replaceNewlines(position.posText), ' ' + Utility.formatRounded(position.netSum, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH_D_W, true, false), Utility.formatRounded(position.grossSum, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
            data.append("<br>");
        }

        // The underline row repeats SUM_LINE in both columns with the nested widths used above.
        // The totals row below places the net sum in the inner width and the gross sum at the line
        // end.
        data.append(PrintFormBase.justify(PrintFormBase.justify("", SUM_LINE, LINE_LENGTH_D_W, true, false), SUM_LINE, LINE_LENGTH, true, false));
        data.append("<br>");
        data.append(PrintFormBase.justify(PrintFormBase.justify("", Utility.formatRounded(sumNet, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH_D_W, true, false), Utility.formatRounded(sumGross, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
        data.append("<br>");
        data.append("<br>");
        data.append("<br>");
    }

    /**
     * Prints the cash movement of the period, in this order: old balance, payments in with count,
     * payments out with count, cash gross turnover, then optional deposit, transit-item, change
     * and tip rows. Single closings then get an underline and the calculated balance. The set
     * balance, difference, final payment out and new balance follow only for a numbered closing or
     * a collection. An X report with an empty number stops after the calculated balance.
     */
    private static void appendCashBalance(Context context, DaldaFen daldaFen, StringBuilder data, int LINE_LENGTH, boolean hasDeposit) {
        data.append("<bold>");
        data.append(ContextManager.getString(context, R.string.lbl_closingBalance));
        data.append("</bold>");
        data.append("<br>");
        data.append(PrintFormBase.justify(ContextManager.getString(context, R.string.lbl_closingBalanceOld), ' ' + Utility.formatRounded(daldaFen.getPreviousBalance(), 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
        data.append("<br>");
        data.append(PrintFormBase.justify(daldaFen.getCountPaymentsIn() + " " + ContextManager.getString(context, R.string.lbl_paymentsIn), ' ' + Utility.formatRounded(daldaFen.getSumPaymentsIn(), 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
        data.append("<br>");
        // Payments out print their count next to getNetPaymentsOut, while payments in use
        // getSumPaymentsIn; each row takes its amount from its own getter.
        data.append(PrintFormBase.justify(daldaFen.getCountPaymentsOut() + " " + ContextManager.getString(context, R.string.lbl_paymentsOut), ' ' + Utility.formatRounded(daldaFen.getNetPaymentsOut(), 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
        data.append("<br>");
        data.append(PrintFormBase.justify(ContextManager.getString(context, R.string.lbl_closingTurnoverCashGross), ' ' + Utility.formatRounded(daldaFen.getCashTotal(), 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
        data.append("<br>");

        String description;
        // The deposit cash row follows the hasDeposit flag from print. The transit-item row
        // appears whenever getCountTransitItems is above zero and shows getSumTransitItemsCashNet.
        if (hasDeposit) {
            description = ContextManager.getString(context, R.string.lbl_closingTurnoverDeposit) + ' ' + ContextManager.getString(context, R.string.lbl_paymentMethodCash);
            data.append(PrintFormBase.justify(description, ' ' + Utility.formatRounded(daldaFen.getSumDepositCash(), 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
            data.append("<br>");
        }
        if (daldaFen.getCountTransitItems() > 0) {
            description = ContextManager.getString(context, R.string.lbl_transitItems) + ' ' + ContextManager.getString(context, R.string.lbl_paymentMethodCash);
            data.append(PrintFormBase.justify(description, ' ' + Utility.formatRounded(daldaFen.getSumTransitItemsCashNet(), 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
            data.append("<br>");
        }
        // Change and tip rows are printed only when Utility.compareDoubles reports a non-zero
        // value against 0D. A zero change or tip total adds no line at all.
        if (Utility.compareDoubles(daldaFen.getSumChangeCash(), 0D) != 0) {
            data.append(PrintFormBase.justify(ContextManager.getString(context, R.string.lbl_closingChangeCash), ' ' + Utility.formatRounded(daldaFen.getSumChangeCash(), 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
            data.append("<br>");
        }
        // The tip row is gated by the tip total over all payment methods (getSumTip), but the
        // amount printed is getSumTipCash. When all tips were paid by other methods, the row
        // therefore shows 0.00.
        if (Utility.compareDoubles(daldaFen.getSumTip(), 0D) != 0) {
            description = ContextManager.getString(context, R.string.lbl_tip) + ' ' + ContextManager.getString(context, R.string.lbl_paymentMethodCash);
            data.append(PrintFormBase.justify(description, ' ' + Utility.formatRounded(daldaFen.getSumTipCash(), 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
            data.append("<br>");
        }
        // A collection has no single calculated balance, so the underline and calculated-balance
        // row are printed for single closings only.
        if (!daldaFen.isCollection()) {
            data.append(PrintFormBase.justify("", SUM_LINE, LINE_LENGTH, true, false));
            data.append("<br>");
            data.append(PrintFormBase.justify(ContextManager.getString(context, R.string.lbl_closingBalanceCalc), ' ' + Utility.formatRounded(daldaFen.getBalanceCalc(), 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
            data.append("<br>");
        }
        // getNumber must not be null, because length is called on it. A non-empty number marks a
        // numbered closing (the same test picks the Z title in getPrintData), and collections
        // enter this block regardless of their number.
        if (daldaFen.getNumber().length() > 0 || daldaFen.isCollection()) {
            if (!daldaFen.isCollection()) {
                data.append(PrintFormBase.justify(ContextManager.getString(context, R.string.lbl_closingBalanceSet), ' ' + Utility.formatRounded(daldaFen.getBalanceSet(), 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
                data.append("<br>");
            }
            // Collections use the plural difference label, because their difference covers several
            // cashboxes. The value still comes from one getBalanceDifference call.
            description = ContextManager.getString(context, daldaFen.isCollection() ? R.string.lbl_closingBalanceDiffPlural : R.string.lbl_closingBalanceDiff);
            data.append(PrintFormBase.justify(description, ' ' + Utility.formatRounded(daldaFen.getBalanceDifference(), 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
            data.append("<br>");
            if (!daldaFen.isCollection()) {
                data.append("<br>");
            }
            // A collection prints the summed getSumFinalPaymentOut. A single closing prints the
            // net amount of its final payment receipt. Its label is the short text of that
            // receipt's first position with newlines replaced, or the default label when the
            // receipt has no positions. getFinalPaymentReceipt must not be null on this path.
            if (daldaFen.isCollection()) {
                data.append(PrintFormBase.justify(ContextManager.getString(context, R.string.lbl_closingFinalPaymentOutPlural), ' ' + Utility.formatRounded(daldaFen.getSumFinalPaymentOut(), 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
                data.append("<br>");
            } else {
                description = daldaFen.getFinalPaymentReceipt().getPositions().isEmpty() ? ContextManager.getString(context, R.string.lbl_closingFinalPaymentOut) : Utility.replaceNewlines(daldaFen.getFinalPaymentReceipt().getPositions().get(0).getPosTextShort());
                data.append(PrintFormBase.justify(description, ' ' + Utility.formatRounded(daldaFen.getFinalPaymentReceipt().getAmountSumNetValue(), 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
                data.append("<br>");
            }
            data.append(PrintFormBase.justify("", SUM_LINE, LINE_LENGTH, true, false));
            data.append("<br>");
            // The new balance row is built with justify first and then wrapped in bold tags, so
            // the bold markup stays outside the justified text.
            description = PrintFormBase.justify(ContextManager.getString(context, R.string.lbl_closingBalanceNew), ' ' + Utility.formatRounded(daldaFen.getBalanceNewTotal(), 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false);
            data.append("<bold>");
            data.append(description);
            data.append("</bold>");
            data.append("<br>");
        }
        // Single closings end the block with two blank lines and collections with one. This
        // changes only the spacing before the next section.
        data.append("<br>");
        if (!daldaFen.isCollection()) {
            data.append("<br>");
        }
    }

    /**
     * Prints the previous-closing line, the covered interval and the receipt range for a single
     * closing. A getPreviousId of -1 means there is no previous closing: the last-date row shows
     * NO_DATA and the interval starts with NO_DATA. Otherwise getPreviousDaldaFen provides the
     * number and date. Dates use DATE_TIME_MINUTES_FORMAT.
     */
    private static void appendDaldaFenHeader(Context context, DaldaFen daldaFen, StringBuilder data, int LINE_LENGTH) {
        if (daldaFen.getPreviousId() == -1) {
            data.append(PrintFormBase.justify(ContextManager.getString(context, R.string.lbl_closingLastDate), NO_DATA, LINE_LENGTH, true, false));
            data.append("<br>");
        } else {
            data.append(PrintFormBase.justify(ContextManager.getString(context, R.string.lbl_closingLastDate), " #" + daldaFen.getPreviousDaldaFen().getNumber() + ", " + daldaFen.getPreviousDaldaFen().getDate().toString(Utility.DATE_TIME_MINUTES_FORMAT), LINE_LENGTH, true, false));
            data.append("<br>");
        }
        String interval;
        if (daldaFen.getPreviousId() == -1) {
            interval = NO_DATA + " - " + daldaFen.getDate().toString(Utility.DATE_TIME_MINUTES_FORMAT);
            data.append(PrintFormBase.justify(ContextManager.getString(context, R.string.lbl_dateInterval), interval, LINE_LENGTH, true, false));
            data.append("<br>");
        } else {
            // The interval runs from the previous closing's date to this closing's date, both
            // formatted the same way, joined by " - ".
            interval = daldaFen.getPreviousDaldaFen().getDate().toString(Utility.DATE_TIME_MINUTES_FORMAT) + " - " + daldaFen.getDate().toString(Utility.DATE_TIME_MINUTES_FORMAT);
            data.append(PrintFormBase.justify(ContextManager.getString(context, R.string.lbl_dateInterval), interval, LINE_LENGTH, true, false));
            data.append("<br>");
        }
        // The two ends of the receipt range are checked on their own. A closing with a first
        // receipt id but a last id of -1 prints "#n" on one side and NO_DATA on the other.
        // getFirstReceipt and getLastReceipt are only called when the matching id is not -1.
        String from = daldaFen.getReceiptIdFrom() != -1 ? "#" + daldaFen.getFirstReceipt().getReceiptNumber() : NO_DATA;
        String to = daldaFen.getReceiptIdTo() != -1 ? "#" + daldaFen.getLastReceipt().getReceiptNumber() : NO_DATA;
        data.append(PrintFormBase.justify(ContextManager.getString(context, R.string.lbl_receipts), ContextManager.getString(context, R.string.lbl_dateFrom) + ' ' + from + ' ' + ContextManager.getString(context, R.string.lbl_dateTo) + ' ' + to, LINE_LENGTH, true, false));
        data.append("<br>");
        data.append("<br>");
    }

    /**
     * For each cashbox group of a collection, prints the name with its id, the span of closing
     * numbers, and the first and last receipt with number and time. closingRuns must not be empty,
     * because get(size() - 1) on an empty list throws IndexOutOfBoundsException.
     */
    private static void appendCollectionCashboxList(Context context, DaldaFen daldaFen, StringBuilder data, int LINE_LENGTH) {
        if (daldaFen.isCollection()) {
            for (DaldaFen.DaldaFenGroup group : daldaFen.getGroups().values()) {
                data.append(group.name);
                data.append(" (");
                data.append(ContextManager.getString(context, R.string.lbl_id));
                data.append(" ");
                data.append(group.cashboxId);
                data.append(")");
                data.append("<br>");
                // The last element of closingRuns is printed as the "from" closing and element 0
                // as the "to" closing, so the list is read as newest first. With runs numbered 12,
                // 11, 10 in that order, the row reads from #10 to #12.
                data.append(PrintFormBase.justify(ContextManager.getString(context, R.string.lbl_closings), ContextManager.getString(context, R.string.lbl_dateFrom) + " #" + group.closingRuns.get(group.closingRuns.size() - 1).getNumber() + ' ' + ContextManager.getString(context, R.string.lbl_dateTo) + " #" + group.closingRuns.get(0).getNumber(), LINE_LENGTH, true, false));
                data.append("<br>");
                // The first receipt comes from the receiptIdFrom of the oldest run, and the last
                // receipt from the receiptIdTo of the newest run. Each is fetched twice with
                // Receipt.findById, once for its number and once for its time, and each lookup
                // must find the receipt.
                data.append(PrintFormBase.justify(ContextManager.getString(context, R.string.lbl_closingFirstReceipt), " #" + Receipt.findById(group.closingRuns.get(group.closingRuns.size() - 1).getReceiptIdFrom()).getReceiptNumber() + ", " + Receipt.findById(group.closingRuns.get(group.closingRuns.size() - 1).getReceiptIdFrom()).getDateTime().toString(Utility.DATE_TIME_MINUTES_FORMAT), LINE_LENGTH, true, false));
                data.append("<br>");
                data.append(PrintFormBase.justify(ContextManager.getString(context, R.string.lbl_closingLastReceipt), " #" + Receipt.findById(group.closingRuns.get(0).getReceiptIdTo()).getReceiptNumber() + ", " + Receipt.findById(group.closingRuns.get(0).getReceiptIdTo()).getDateTime().toString(Utility.DATE_TIME_MINUTES_FORMAT), LINE_LENGTH, true, false));
                data.append("<br>");
                data.append("<br>");
            }
        }
    }

    /**
     * Title block for a collection: enlarged title, creation label and weekday, creation time,
     * then the selection-interval label. getNote is printed as the text under that label,
     * unchanged.
     */
    private static void appendCollectionHeader(Context context, DaldaFen daldaFen, StringBuilder data) {
        data.append("<bold>");
        data.append("<center>");
        data.append("<size21>");
        data.append(ContextManager.getString(context, R.string.lbl_closingCollection));
        data.append("<br>");
        data.append("</size21>");
        data.append(ContextManager.getString(context, R.string.lbl_closingCreatedOn));
        data.append("<br>");
        data.append(Utility.formatDayOfWeek(daldaFen.getDate()));
        data.append(" ");
        data.append(daldaFen.getDate().toString(Utility.DATE_TIME_MINUTES_FORMAT));
        data.append("<br>");
        data.append(ContextManager.getString(context, R.string.lbl_closingSelectionInterval));
        data.append("<br>");
        data.append(daldaFen.getNote());
        data.append("<br>");
        data.append("</center>");
        data.append("</bold>");
        data.append("<br>");
        data.append("<br>");
    }

    /**
     * Coupon statistics from getBalanceSales. Each summary can produce up to two rows. When
     * cancelledGross is non-zero, the row shows salesNet in the net column and cancelledGross in
     * the gross column. When cancelledNet is non-zero, it shows returnedNet and cancelledNet. A
     * summary with both zero prints no row.
     */
    private static void appendCouponStatistics(Context context, DaldaFen daldaFen, StringBuilder data, int LINE_LENGTH, int LINE_LENGTH_D_W) {
        List<DaldaFen.BalanceSummary> couponStatistics = daldaFen.getBalanceSales();
        if (couponStatistics.isEmpty()) {
            return;
        }

        data.append("<bold>");
        data.append(ContextManager.getString(context, R.string.lbl_closingStatCoupon));
        data.append("</bold>");
        data.append("<br>");
        data.append(PrintFormBase.justify(PrintFormBase.justify("", ContextManager.getString(context, R.string.lbl_cashNet), LINE_LENGTH_D_W, false, true), ContextManager.getString(context, R.string.lbl_cashGross), LINE_LENGTH, true, false));
        data.append("<br>");

        double sumNet = 0;
        double sumGross = 0;
        // The totals add salesNet plus returnedNet, and cancelledGross plus cancelledNet, for
        // every summary, whether or not its rows were printed. The totals row can therefore
        // include values from summaries that have no row of their own.
        for (DaldaFen.BalanceSummary couponTotal : couponStatistics) {
            sumNet += couponTotal.salesNet + couponTotal.returnedNet;
            sumGross += couponTotal.cancelledGross + couponTotal.cancelledNet;
            if (couponTotal.cancelledGross != 0) {
                data.append(PrintFormBase.justify(PrintFormBase.justify(Utility.replaceNewlines(couponTotal.balanceNumber) + ' ' + couponTotal.balanceText, ' ' + Utility.formatRounded(couponTotal.salesNet, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH_D_W, true, false), Utility.formatRounded(couponTotal.cancelledGross, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
                data.append("<br>");
            }
            if (couponTotal.cancelledNet != 0) {
                data.append(PrintFormBase.justify(PrintFormBase.justify(Utility.replaceNewlines(couponTotal.balanceNumber) + ' ' + couponTotal.balanceText, ' ' + Utility.formatRounded(couponTotal.returnedNet, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH_D_W, true, false), Utility.formatRounded(couponTotal.cancelledNet, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
                data.append("<br>");
            }
        }

        data.append(PrintFormBase.justify(PrintFormBase.justify("", SUM_LINE, LINE_LENGTH_D_W, true, false), SUM_LINE, LINE_LENGTH, true, false));
        data.append("<br>");
        data.append(PrintFormBase.justify(PrintFormBase.justify("", Utility.formatRounded(sumNet, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH_D_W, true, false), Utility.formatRounded(sumGross, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
        data.append("<br>");
        data.append("<br>");
        data.append("<br>");
    }

    /**
     * Coupon booking block: top-up count with net sum, redemption count with net sum, then the net
     * total, the coupon tax and the gross total. The totals come from their own DaldaFen getters
     * and are not computed from the rows printed above. appendBody calls this only when print
     * found a non-zero coupon count.
     */
    private static void appendCouponTurnover(Context context, DaldaFen daldaFen, StringBuilder data, int LINE_LENGTH) {
        data.append("<bold>");
        data.append(ContextManager.getString(context, R.string.lbl_couponBookings));
        data.append("</bold>");
        data.append("<br>");
        data.append(PrintFormBase.justify(daldaFen.getCountCouponSales() + " " + ContextManager.getString(context, R.string.lbl_upvalues) + ' ' + ContextManager.getString(context, R.string.lbl_cashNetLowerCase), ' ' + Utility.formatRounded(daldaFen.getSumCouponSalesNet(), 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
        data.append("<br>");
        data.append(PrintFormBase.justify(daldaFen.getCountCouponReturns() + " " + ContextManager.getString(context, R.string.lbl_redemptions) + ' ' + ContextManager.getString(context, R.string.lbl_cashNetLowerCase), ' ' + Utility.formatRounded(daldaFen.getSumCouponReturnsNet(), 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
        data.append("<br>");
        data.append(PrintFormBase.justify("", SUM_LINE, LINE_LENGTH, true, false));
        data.append("<br>");
        data.append(PrintFormBase.justify(ContextManager.getString(context, R.string.lbl_bookings) + ' ' + ContextManager.getString(context, R.string.lbl_cashNetLowerCase), ' ' + Utility.formatRounded(daldaFen.getCouponNetTotal(), 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
        data.append("<br>");
        data.append(PrintFormBase.justify(ContextManager.getString(context, R.string.lbl_taxes), ' ' + Utility.formatRounded(daldaFen.getSumCouponTax(), 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
        data.append("<br>");
        data.append(PrintFormBase.justify("", SUM_LINE, LINE_LENGTH, true, false));
        data.append("<br>");
        data.append(PrintFormBase.justify(ContextManager.getString(context, R.string.lbl_bookings) + ' ' + ContextManager.getString(context, R.string.lbl_cashGrossLowerCase), ' ' + Utility.formatRounded(daldaFen.getCouponGrossTotal(), 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
        data.append("<br>");
        data.append("<br>");
    }

    /**
     * Customer-credit statistics from getCustomerCreditSales. The row rules and totals match
     * appendCouponStatistics field for field. The label joins the customer text, with newlines
     * replaced, and the balance text.
     */
    private static void appendCreditStatistics(Context context, DaldaFen daldaFen, StringBuilder data, int LINE_LENGTH, int LINE_LENGTH_D_W) {
        List<DaldaFen.CustomerCreditSummary> creditStatistics = daldaFen.getCustomerCreditSales();
        if (creditStatistics.isEmpty()) {
            return;
        }

        data.append("<bold>");
        data.append(ContextManager.getString(context, R.string.lbl_closingStatCustomerCredit));
        data.append("</bold>");
        data.append("<br>");
        data.append(PrintFormBase.justify(PrintFormBase.justify("", ContextManager.getString(context, R.string.lbl_cashNet), LINE_LENGTH_D_W, false, true), ContextManager.getString(context, R.string.lbl_cashGross), LINE_LENGTH, true, false));
        data.append("<br>");

        double sumNet = 0;
        double sumGross = 0;
        for (DaldaFen.CustomerCreditSummary creditTotal : creditStatistics) {
            sumNet += creditTotal.salesNet + creditTotal.returnedNet;
            sumGross += creditTotal.cancelledGross + creditTotal.cancelledNet;
            if (creditTotal.cancelledGross != 0) {
                data.append(PrintFormBase.justify(PrintFormBase.justify(Utility.replaceNewlines(creditTotal.customerText) + ' ' + creditTotal.balanceText, ' ' + Utility.formatRounded(creditTotal.salesNet, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH_D_W, true, false), Utility.formatRounded(creditTotal.cancelledGross, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
                data.append("<br>");
            }
            if (creditTotal.cancelledNet != 0) {
                data.append(PrintFormBase.justify(PrintFormBase.justify(Utility.replaceNewlines(creditTotal.customerText) + ' ' + creditTotal.balanceText, ' ' + Utility.formatRounded(creditTotal.returnedNet, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH_D_W, true, false), Utility.formatRounded(creditTotal.cancelledNet, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
                data.append("<br>");
            }
        }

        data.append(PrintFormBase.justify(PrintFormBase.justify("", SUM_LINE, LINE_LENGTH_D_W, true, false), SUM_LINE, LINE_LENGTH, true, false));
        data.append("<br>");
        data.append(PrintFormBase.justify(PrintFormBase.justify("", Utility.formatRounded(sumNet, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH_D_W, true, false), Utility.formatRounded(sumGross, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
        data.append("<br>");
        data.append("<br>");
        data.append("<br>");
    }

    /**
     * Customer-credit booking block, shown when print found a non-zero credit count. It has the
     * same layout as the coupon block: counts with net sums, then net, tax and gross totals taken
     * from DaldaFen getters.
     */
    private static void appendCreditTurnover(Context context, DaldaFen daldaFen, StringBuilder data, int LINE_LENGTH) {
        data.append("<bold>");
        data.append(ContextManager.getString(context, R.string.lbl_creditBookings));
        data.append("</bold>");
        data.append("<br>");
        data.append(PrintFormBase.justify(daldaFen.getCountCustomerCreditSales() + " " + ContextManager.getString(context, R.string.lbl_upvalues) + ' ' + ContextManager.getString(context, R.string.lbl_cashNetLowerCase), ' ' + Utility.formatRounded(daldaFen.getSumCustomerCreditSalesNet(), 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
        data.append("<br>");
        data.append(PrintFormBase.justify(daldaFen.getCountCustomerCreditReturns() + " " + ContextManager.getString(context, R.string.lbl_redemptions) + ' ' + ContextManager.getString(context, R.string.lbl_cashNetLowerCase), ' ' + Utility.formatRounded(daldaFen.getSumCustomerCreditReturnsNet(), 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
        data.append("<br>");
        data.append(PrintFormBase.justify("", SUM_LINE, LINE_LENGTH, true, false));
        data.append("<br>");
        data.append(PrintFormBase.justify(ContextManager.getString(context, R.string.lbl_bookings) + ' ' + ContextManager.getString(context, R.string.lbl_cashNetLowerCase), ' ' + Utility.formatRounded(daldaFen.getCustomerCreditNetTotal(), 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
        data.append("<br>");
        data.append(PrintFormBase.justify(ContextManager.getString(context, R.string.lbl_taxes), ' ' + Utility.formatRounded(daldaFen.getSumCustomerCreditTax(), 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
        data.append("<br>");
        data.append(PrintFormBase.justify("", SUM_LINE, LINE_LENGTH, true, false));
        data.append("<br>");
        data.append(PrintFormBase.justify(ContextManager.getString(context, R.string.lbl_bookings) + ' ' + ContextManager.getString(context, R.string.lbl_cashGrossLowerCase), ' ' + Utility.formatRounded(daldaFen.getCustomerCreditTotal(), 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
        data.append("<br>");
        data.append("<br>");
    }

    /**
     * One row per customer group with net and gross, and totals summed from the rows. A null
     * groupText prints as NO_DATA, so sales without a group still get a labeled row.
     */
    private static void appendCustomerGroupStatistics(Context context, DaldaFen daldaFen, StringBuilder data, int LINE_LENGTH, int LINE_LENGTH_D_W) {
        List<DaldaFen.CustomerGroupLine> groups = daldaFen.getCustomerGroupSales();
        if (groups.isEmpty()) {
            return;
        }

        data.append("<bold>");
        data.append(ContextManager.getString(context, R.string.lbl_closingStatCustomerGroups));
        data.append("</bold>");
        data.append("<br>");
        data.append(PrintFormBase.justify(PrintFormBase.justify("", ContextManager.getString(context, R.string.lbl_cashNet), LINE_LENGTH_D_W, false, true), ContextManager.getString(context, R.string.lbl_cashGross), LINE_LENGTH, true, false));
        data.append("<br>");

        double sumNet = 0;
        double sumGross = 0;
        for (DaldaFen.CustomerGroupLine group : groups) {
            sumNet += group.netSum;
            sumGross += group.grossSum;
            data.append(PrintFormBase.justify(PrintFormBase.justify(group.groupText == null ? NO_DATA : Utility.replaceNewlines(group.groupText), ' ' + Utility.formatRounded(group.netSum, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH_D_W, true, false), Utility.formatRounded(group.grossSum, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
            data.append("<br>");
        }

        data.append(PrintFormBase.justify(PrintFormBase.justify("", SUM_LINE, LINE_LENGTH_D_W, true, false), SUM_LINE, LINE_LENGTH, true, false));
        data.append("<br>");
        data.append(PrintFormBase.justify(PrintFormBase.justify("", Utility.formatRounded(sumNet, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH_D_W, true, false), Utility.formatRounded(sumGross, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
        data.append("<br>");
        data.append("<br>");
        data.append("<br>");
    }

    /**
     * One row per customer with net and gross and summed totals. A null customerText prints
     * NO_DATA instead of failing in replaceNewlines.
     */
    private static void appendCustomerStatistics(Context context, DaldaFen daldaFen, StringBuilder data, int LINE_LENGTH, int LINE_LENGTH_D_W) {
        List<DaldaFen.CustomerLine> customers = daldaFen.getCustomerSales();
        if (customers.isEmpty()) {
            return;
        }

        data.append("<bold>");
        data.append(ContextManager.getString(context, R.string.lbl_closingStatCustomers));
        data.append("</bold>");
        data.append("<br>");
        data.append(PrintFormBase.justify(PrintFormBase.justify("", ContextManager.getString(context, R.string.lbl_cashNet), LINE_LENGTH_D_W, false, true), ContextManager.getString(context, R.string.lbl_cashGross), LINE_LENGTH, true, false));
        data.append("<br>");

        double sumNet = 0;
        double sumGross = 0;
        for (DaldaFen.CustomerLine customer : customers) {
            sumNet += customer.netSum;
            sumGross += customer.grossSum;
            data.append(PrintFormBase.justify(PrintFormBase.justify(customer.customerText == null ? NO_DATA : Utility.replaceNewlines(customer.customerText), ' ' + Utility.formatRounded(customer.netSum, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH_D_W, true, false), Utility.formatRounded(customer.grossSum, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
            data.append("<br>");
        }

        data.append(PrintFormBase.justify(PrintFormBase.justify("", SUM_LINE, LINE_LENGTH_D_W, true, false), SUM_LINE, LINE_LENGTH, true, false));
        data.append("<br>");
        data.append(PrintFormBase.justify(PrintFormBase.justify("", Utility.formatRounded(sumNet, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH_D_W, true, false), Utility.formatRounded(sumGross, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
        data.append("<br>");
        data.append("<br>");
        data.append("<br>");
    }

    /**
     * Builds a line by repeating the localized demo label as many whole times as fit. The count
     * uses integer division. Example: width 42 and a 4-character label give 10 repeats, 40
     * characters, and justify fills the row to 42. The line is printed twice, then a row of
     * LINE_LENGTH dashes. An empty label would make the division throw ArithmeticException.
     */
    private static void appendDemoNotice(Context context, StringBuilder data, int LINE_LENGTH) {
        String demoLabel = ContextManager.getString(context, R.string.lbl_demo);
        int repeat = LINE_LENGTH / demoLabel.length();
        String demoLine = PrintFormBase.justify(PrintFormBase.repeat(demoLabel, repeat), "", LINE_LENGTH, true, false);
        data.append(demoLine);
        data.append("<br>");
        data.append(demoLine);
        data.append("<br>");
        data.append(PrintFormBase.repeat("-", LINE_LENGTH));
        data.append("<br>");
    }

    /**
     * Deposit block: invoiced and returned counts with their net sums, the net total, the deposit
     * tax from getNetDepositBalance and the gross total from getSumDeposit. Counts are formatted
     * with up to six decimals through UP_TO_SIX_DECIMAL_FORMAT instead of plain concatenation, so
     * a fractional count prints its decimals.
     */
    private static void appendDeposits(Context context, DaldaFen daldaFen, StringBuilder data, int LINE_LENGTH) {
        data.append("<bold>");
        data.append(ContextManager.getString(context, R.string.lbl_closingTurnoverDeposit));
        data.append("</bold>");
        data.append("<br>");

        String description;
        description = Utility.formatRounded(daldaFen.getDepositInvoicedCount(), 6, Utility.UP_TO_SIX_DECIMAL_FORMAT) + ' ' + ContextManager.getString(context, R.string.lbl_closingTurnoverDepositInvoiced) + ' ' + ContextManager.getString(context, R.string.lbl_cashNetLowerCase);
        data.append(PrintFormBase.justify(description, ' ' + Utility.formatRounded(daldaFen.getSumDepositInvoicedNet(), 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
        data.append("<br>");
        description = Utility.formatRounded(daldaFen.getDepositReturnedCount(), 6, Utility.UP_TO_SIX_DECIMAL_FORMAT) + ' ' + ContextManager.getString(context, R.string.lbl_closingTurnoverDepositReturned) + ' ' + ContextManager.getString(context, R.string.lbl_cashNetLowerCase);
        data.append(PrintFormBase.justify(description, ' ' + Utility.formatRounded(daldaFen.getSumDepositReturnedNet(), 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
        data.append("<br>");
        data.append(PrintFormBase.justify("", SUM_LINE, LINE_LENGTH, true, false));
        data.append("<br>");
        data.append(PrintFormBase.justify(ContextManager.getString(context, R.string.lbl_closingTurnoverDepositNet), ' ' + Utility.formatRounded(daldaFen.getDepositNetTotal(), 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
        data.append("<br>");
        data.append(PrintFormBase.justify(ContextManager.getString(context, R.string.lbl_taxes), ' ' + Utility.formatRounded(daldaFen.getNetDepositBalance(), 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
        data.append("<br>");
        data.append(PrintFormBase.justify("", SUM_LINE, LINE_LENGTH, true, false));
        data.append("<br>");
        data.append(PrintFormBase.justify(ContextManager.getString(context, R.string.lbl_closingTurnoverDepositGross), ' ' + Utility.formatRounded(daldaFen.getSumDeposit(), 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
        data.append("<br>");
        data.append("<br>");
        data.append("<br>");
    }

    /**
     * One row per discount type, labeled with its count, an "x" and the text, for example "3x "
     * followed by the discount name. Totals are summed from the rows.
     */
    private static void appendDiscountTypeStatistics(Context context, DaldaFen daldaFen, StringBuilder data, int LINE_LENGTH, int LINE_LENGTH_D_W) {
        List<DaldaFen.DiscountLine> discounts = daldaFen.getDiscountSummaries();
        if (discounts.isEmpty()) {
            return;
        }

        data.append("<bold>");
        data.append(ContextManager.getString(context, R.string.lbl_closingStatDiscounts));
        data.append("</bold>");
        data.append("<br>");
        data.append(PrintFormBase.justify(PrintFormBase.justify("", ContextManager.getString(context, R.string.lbl_cashNet), LINE_LENGTH_D_W, false, true), ContextManager.getString(context, R.string.lbl_cashGross), LINE_LENGTH, true, false));
        data.append("<br>");

        double sumNet = 0;
        double sumGross = 0;
        for (DaldaFen.DiscountLine discount : discounts) {
            sumNet += discount.netSum;
            sumGross += discount.grossSum;
            data.append(PrintFormBase.justify(PrintFormBase.justify(discount.count + "x " + discount.discountText, ' ' + Utility.formatRounded(discount.netSum, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH_D_W, true, false), Utility.formatRounded(discount.grossSum, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
            data.append("<br>");
        }

        data.append(PrintFormBase.justify(PrintFormBase.justify("", SUM_LINE, LINE_LENGTH_D_W, true, false), SUM_LINE, LINE_LENGTH, true, false));
        data.append("<br>");
        data.append(PrintFormBase.justify(PrintFormBase.justify("", Utility.formatRounded(sumNet, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH_D_W, true, false), Utility.formatRounded(sumGross, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
        data.append("<br>");
        data.append("<br>");
        data.append("<br>");
    }

    /**
     * Manual-price statistics. A manualPrice of exactly 0 selects the original-price label and any
     * other value the manual-price label. So each line only says whether the price was entered by
     * hand; the price itself is not printed.
     */
    private static void appendManualPriceStatistics(Context context, DaldaFen daldaFen, StringBuilder data, int LINE_LENGTH, int LINE_LENGTH_D_W) {
        List<DaldaFen.ManualPriceLine> prices = daldaFen.getManualPriceSales();
        if (prices.isEmpty()) {
            return;
        }

        data.append("<bold>");
        data.append(ContextManager.getString(context, R.string.lbl_closingStatManualPrice));
        data.append("</bold>");
        data.append("<br>");
        data.append(PrintFormBase.justify(PrintFormBase.justify("", ContextManager.getString(context, R.string.lbl_cashNet), LINE_LENGTH_D_W, false, true), ContextManager.getString(context, R.string.lbl_cashGross), LINE_LENGTH, true, false));
        data.append("<br>");

        double sumNet = 0;
        double sumGross = 0;
        for (DaldaFen.ManualPriceLine price : prices) {
            sumNet += price.netSum;
            sumGross += price.grossSum;
            data.append(PrintFormBase.justify(PrintFormBase.justify(price.count + "x " + ContextManager.getString(context, (price.manualPrice == 0) ? R.string.lbl_priceOrigianl : R.string.lbl_priceLevel_manualPrice), ' ' + Utility.formatRounded(price.netSum, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH_D_W, true, false), Utility.formatRounded(price.grossSum, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
            data.append("<br>");
        }

        data.append(PrintFormBase.justify(PrintFormBase.justify("", SUM_LINE, LINE_LENGTH_D_W, true, false), SUM_LINE, LINE_LENGTH, true, false));
        data.append("<br>");
        data.append(PrintFormBase.justify(PrintFormBase.justify("", Utility.formatRounded(sumNet, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH_D_W, true, false), Utility.formatRounded(sumGross, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
        data.append("<br>");
        data.append("<br>");
        data.append("<br>");
    }

    /**
     * The remark section appears only when the memo is non-empty. getMemo must not be null here,
     * since length is called without a check. The memo is printed as it is, without
     * replaceNewlines.
     */
    private static void appendMemoText(Context context, DaldaFen daldaFen, StringBuilder data) {
        if (daldaFen.getMemo().length() > 0) {
            data.append("<bold>");
            data.append(ContextManager.getString(context, R.string.lbl_remark));
            data.append("</bold>");
            data.append("<br>");
            data.append(daldaFen.getMemo());
            data.append("<br>");
            data.append("<br>");
            data.append("<br>");
        }
    }

    /**
     * Unlike the memo, the protocol is checked for null before its length, so a missing protocol
     * just skips the section. Its text is printed unchanged.
     */
    private static void appendMoneyCountProtocol(Context context, DaldaFen daldaFen, StringBuilder data) {
        if (daldaFen.getMoneyCountProtocol() != null && daldaFen.getMoneyCountProtocol().length() > 0) {
            data.append("<bold>");
            data.append(ContextManager.getString(context, R.string.lbl_moneyCountProtocol));
            data.append("</bold>");
            data.append("<br>");
            data.append(daldaFen.getMoneyCountProtocol());
            data.append("<br>");
            data.append("<br>");
        }
    }

    /**
     * Appends one end-of-day block per entry of the "endOfDay" array found in the closing's JSON
     * context data. Each block is an hr rule followed by the text from the entry's payment driver.
     * Any exception during parsing, driver lookup or formatting is logged at debug level and ends
     * the section. Blocks already appended stay on the slip and the rest of the report is still
     * built.
     */
    private static void appendPaymentEndOfDay(DaldaFen daldaFen, StringBuilder data, int LINE_LENGTH) {
        try {
            JSONObject contextData = JsonHelper.parseJsonObject(daldaFen.getContextData());
            // Context data without an "endOfDay" array yields an empty array, so nothing is
            // printed. Each entry picks its own driver through PaymentMethodType.fromJson, so one
            // slip can hold end-of-day blocks from several payment drivers.
            JSONArray endOfDayArray = JsonHelper.getArrayOrEmpty(contextData, "endOfDay");
            for (int i = 0; i < endOfDayArray.length(); i++) {
                JSONObject endOfDayJson = JsonHelper.getObjectAtOrEmpty(endOfDayArray, i);
                PaymentMethodType paymentDriverType = PaymentMethodType.fromJson(endOfDayJson);
                String text = paymentDriverType.getDriver().formatEndOfDay(endOfDayJson);
                data.append("<hr>");
                data.append(PrintFormBase.justify(text, LINE_LENGTH));
                data.append("<br>");
            }
        } catch (Exception ex) {
            AppLog.debugThrowable("PrintForm_DaldaFen.appendPaymentEndOfDay: Printing End-Of-Day failed.", ex);
        }
    }

    /**
     * Payment methods with gross amounts in a single column. The heading gets a suffix naming what
     * is included: deposit, tip, or both joined by a comma, for example "(with deposit, with tip)"
     * in the localized wording. The tip test uses compareDoubles on getSumTip, like the cash
     * balance block.
     */
    private static void appendPaymentMethodStatistics(Context context, DaldaFen daldaFen, StringBuilder data, int LINE_LENGTH, boolean hasDeposit) {
        List<DaldaFen.PaymentMethodLine> payments = daldaFen.getPaymentMethodSales();
        if (payments.isEmpty()) {
            return;
        }

        data.append("<bold>");
        data.append(ContextManager.getString(context, R.string.lbl_closingStatPaymentMethods));
        boolean hasTip = Utility.compareDoubles(daldaFen.getSumTip(), 0D) != 0;
        if (hasDeposit || hasTip) {
            data.append(" (");
            if (hasDeposit) data.append(ContextManager.getString(context, R.string.lbl_closingWithDeposit));
            if (hasDeposit && hasTip) data.append(", ");
            if (hasTip) data.append(ContextManager.getString(context, R.string.lbl_closingWithTip));
            data.append(")");
        }
        data.append("</bold>");
        data.append("<br>");
        data.append(PrintFormBase.justify("", ContextManager.getString(context, R.string.lbl_cashGross), LINE_LENGTH, true, false));
        data.append("<br>");

        double sum = 0;
        for (DaldaFen.PaymentMethodLine payment : payments) {
            sum += payment.amount;
            // The "nx " prefix is added only for a non-zero count, so a method whose count is 0
            // shows just its name. The total adds payment.amount for every line, whatever its
            // count.
            data.append(PrintFormBase.justify(((payment.count != 0) ? payment.count + "x " : "") + payment.name, Utility.formatRounded(payment.amount, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
            data.append("<br>");
        }

        data.append(PrintFormBase.justify("", SUM_LINE, LINE_LENGTH, true, false));
        data.append("<br>");
        data.append(PrintFormBase.justify("", Utility.formatRounded(sum, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
        data.append("<br>");
        data.append("<br>");
        data.append("<br>");
    }

    /**
     * Payment positions. A collection reads getGroupedSalesPositions and a single closing reads
     * getSalesPositions, while the other container stays the empty default made above. That is why
     * one emptiness check of both covers either mode.
     */
    private static void appendPaymentStatistics(Context context, DaldaFen daldaFen, StringBuilder data, int LINE_LENGTH, int LINE_LENGTH_D_W) {
        List<DaldaFen.SalesPosition> positions = new ArrayList<>();
        Map<?, List<DaldaFen.SalesPosition>> groupedPositions = new HashMap<>();

        if (daldaFen.isCollection()) {
            groupedPositions = daldaFen.getGroupedSalesPositions();
        } else {
            positions = daldaFen.getSalesPositions();
        }
        if (positions.isEmpty() && groupedPositions.isEmpty()) {
            return;
        }

        data.append("<bold>");
        data.append(ContextManager.getString(context, R.string.lbl_payment));
        data.append("</bold>");
        data.append("<br>");
        data.append(PrintFormBase.justify(PrintFormBase.justify("", ContextManager.getString(context, R.string.lbl_cashNet), LINE_LENGTH_D_W, false, true), ContextManager.getString(context, R.string.lbl_cashGross), LINE_LENGTH, true, false));
        data.append("<br>");

        double sumNet = 0;
        double sumGross = 0;
        if (daldaFen.isCollection()) {
            // For collections each non-empty group gets a line with the cashbox name and id, taken
            // from its first position, followed by that group's rows and a blank line. Null or
            // empty groups are skipped without output. The totals cover all groups.
            for (List<DaldaFen.SalesPosition> lines : groupedPositions.values()) {
                if (lines != null && lines.size() > 0) {
                    data.append(lines.get(0).cashboxName);
                    data.append(" (");
                    data.append(ContextManager.getString(context, R.string.lbl_id));
                    data.append(" ");
                    data.append(lines.get(0).cashboxId);
                    data.append(")");
                    data.append("<br>");
                    for (DaldaFen.SalesPosition position : lines) {
                        sumNet += position.netSum;
                        sumGross += position.grossSum;
                        // Collection rows add each position's date in DATE_FORMAT_DOTTED after the
                        // text, while single-closing rows show the text only. Newlines in the text
                        // are turned into spaces with String.replace here, not with
                        // Utility.replaceNewlines.
                        data.append(PrintFormBase.justify(PrintFormBase.justify(position.text.replace('\n', ' ') + ' ' + Utility.formatDateTime(position.dateTime, Utility.DATE_FORMAT_DOTTED), ' ' + Utility.formatRounded(position.netSum, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH_D_W, true, false), Utility.formatRounded(position.grossSum, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
                        data.append("<br>");
                    }
                    data.append("<br>");
                }
            }
        } else {
            for (DaldaFen.SalesPosition position : positions) {
                sumNet += position.netSum;
                sumGross += position.grossSum;
                data.append(PrintFormBase.justify(PrintFormBase.justify(position.text.replace('\n', ' '), ' ' + Utility.formatRounded(position.netSum, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH_D_W, true, false), Utility.formatRounded(position.grossSum, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
                data.append("<br>");
            }
        }

        data.append(PrintFormBase.justify(PrintFormBase.justify("", SUM_LINE, LINE_LENGTH_D_W, true, false), SUM_LINE, LINE_LENGTH, true, false));
        data.append("<br>");
        data.append(PrintFormBase.justify(PrintFormBase.justify("", Utility.formatRounded(sumNet, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH_D_W, true, false), Utility.formatRounded(sumGross, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
        data.append("<br>");
        data.append("<br>");
        data.append("<br>");
    }

    /**
     * One row per price level, labeled with its count, an "x" and the level text. Totals are
     * summed from the rows.
     */
    private static void appendPriceLevelStatistics(Context context, DaldaFen daldaFen, StringBuilder data, int LINE_LENGTH, int LINE_LENGTH_D_W) {
        List<DaldaFen.PriceLevelLine> priceLevels = daldaFen.getPriceLevelSales();

        if (priceLevels.isEmpty()) {
            return;
        }

        data.append("<bold>");
        data.append(ContextManager.getString(context, R.string.lbl_closingStatPriceLevels));
        data.append("</bold>");
        data.append("<br>");
        data.append(PrintFormBase.justify(PrintFormBase.justify("", ContextManager.getString(context, R.string.lbl_cashNet), LINE_LENGTH_D_W, false, true), ContextManager.getString(context, R.string.lbl_cashGross), LINE_LENGTH, true, false));
        data.append("<br>");

        double sumNet = 0;
        double sumGross = 0;
        for (DaldaFen.PriceLevelLine priceLevel : priceLevels) {
            sumNet += priceLevel.netSum;
            sumGross += priceLevel.grossSum;
            data.append(PrintFormBase.justify(PrintFormBase.justify(priceLevel.count + "x " + priceLevel.priceLevelText, ' ' + Utility.formatRounded(priceLevel.netSum, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH_D_W, true, false), Utility.formatRounded(priceLevel.grossSum, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
            data.append("<br>");
        }

        data.append(PrintFormBase.justify(PrintFormBase.justify("", SUM_LINE, LINE_LENGTH_D_W, true, false), SUM_LINE, LINE_LENGTH, true, false));
        data.append("<br>");
        data.append(PrintFormBase.justify(PrintFormBase.justify("", Utility.formatRounded(sumNet, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH_D_W, true, false), Utility.formatRounded(sumGross, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
        data.append("<br>");
        data.append("<br>");
        data.append("<br>");
    }

    /**
     * One row per product group. The group text goes through replaceNewlines with no null check,
     * unlike the customer and user sections.
     */
    private static void appendProductGroupStatistics(Context context, DaldaFen daldaFen, StringBuilder data, int LINE_LENGTH, int LINE_LENGTH_D_W) {
        List<DaldaFen.ProductGroupLine> groups = daldaFen.getProductGroupSales();
        if (groups.isEmpty()) {
            return;
        }

        data.append("<bold>");
        data.append(ContextManager.getString(context, R.string.lbl_closingStatProdGroups));
        data.append("</bold>");
        data.append("<br>");
        data.append(PrintFormBase.justify(PrintFormBase.justify("", ContextManager.getString(context, R.string.lbl_cashNet), LINE_LENGTH_D_W, false, true), ContextManager.getString(context, R.string.lbl_cashGross), LINE_LENGTH, true, false));
        data.append("<br>");

        double sumNet = 0;
        double sumGross = 0;
        for (DaldaFen.ProductGroupLine group : groups) {
            sumNet += group.netSum;
            sumGross += group.grossSum;
            data.append(PrintFormBase.justify(PrintFormBase.justify(Utility.replaceNewlines(group.productGroupText), ' ' + Utility.formatRounded(group.netSum, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH_D_W, true, false), Utility.formatRounded(group.grossSum, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
            data.append("<br>");
        }

        data.append(PrintFormBase.justify(PrintFormBase.justify("", SUM_LINE, LINE_LENGTH_D_W, true, false), SUM_LINE, LINE_LENGTH, true, false));
        data.append("<br>");
        data.append(PrintFormBase.justify(PrintFormBase.justify("", Utility.formatRounded(sumNet, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH_D_W, true, false), Utility.formatRounded(sumGross, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
        data.append("<br>");
        data.append("<br>");
        data.append("<br>");
    }

    /**
     * One row per product. The label is the rounded quantity, a space, the unit, a space and the
     * product name, for example "2 kg Apples" when the quantity formats as 2. Each productId is
     * resolved with Product.getById for its rounding places, and the lookup must return a product.
     */
    private static void appendProductStatistics(Context context, DaldaFen daldaFen, StringBuilder data, int LINE_LENGTH, int LINE_LENGTH_D_W) {
        List<DaldaFen.ProductLine> prods = daldaFen.getProductSales();
        if (prods.isEmpty()) {
            return;
        }

        data.append("<bold>");
        data.append(ContextManager.getString(context, R.string.lbl_closingStatProducts));
        data.append("</bold>");
        data.append("<br>");
        data.append(PrintFormBase.justify(PrintFormBase.justify("", ContextManager.getString(context, R.string.lbl_cashNet), LINE_LENGTH_D_W, false, true), ContextManager.getString(context, R.string.lbl_cashGross), LINE_LENGTH, true, false));
        data.append("<br>");

        double sumNet = 0;
        double sumGross = 0;
        for (DaldaFen.ProductLine prod : prods) {
            Product product = Product.getById(prod.productId);
            sumNet += prod.netSum;
            sumGross += prod.grossSum;
            String label = Utility.formatRounded(prod.quantity, product.getRoundedPlaces(prod.quantity), Utility.UP_TO_SIX_DECIMAL_FORMAT) + ' ' + prod.unit + ' ' + Utility.replaceNewlines(prod.productName);
            data.append(PrintFormBase.justify(PrintFormBase.justify(label, ' ' + Utility.formatRounded(prod.netSum, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH_D_W, true, false), Utility.formatRounded(prod.grossSum, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
            data.append("<br>");
        }

        data.append(PrintFormBase.justify(PrintFormBase.justify("", SUM_LINE, LINE_LENGTH_D_W, true, false), SUM_LINE, LINE_LENGTH, true, false));
        data.append("<br>");
        data.append(PrintFormBase.justify(PrintFormBase.justify("", Utility.formatRounded(sumNet, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH_D_W, true, false), Utility.formatRounded(sumGross, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
        data.append("<br>");
        data.append("<br>");
        data.append("<br>");
    }

    /**
     * Product-only turnover. When deposits exist, the heading says they are excluded, and the
     * deposit figures follow in appendDeposits and appendTotalTurnover. Rows show sales and
     * returns with counts, then the net turnover, the tax and the gross turnover from DaldaFen
     * getters.
     */
    private static void appendProductTurnover(Context context, DaldaFen daldaFen, StringBuilder data, int LINE_LENGTH, boolean hasDeposit) {
        data.append("<bold>");

        data.append(ContextManager.getString(context, R.string.lbl_closingTurnoverProducts));
        if (hasDeposit) {
            data.append(" (");
            data.append(ContextManager.getString(context, R.string.lbl_closingNoDeposit));
            data.append(")");
        }

        data.append("</bold>");
        data.append("<br>");

        data.append(PrintFormBase.justify(daldaFen.getCountSales() + " " + ContextManager.getString(context, R.string.lbl_closingSales) + ' ' + ContextManager.getString(context, R.string.lbl_cashNetLowerCase), ' ' + Utility.formatRounded(daldaFen.getSumSalesNet(), 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
        data.append("<br>");
        data.append(PrintFormBase.justify(daldaFen.getCountReturns() + " " + ContextManager.getString(context, R.string.lbl_closingReturns) + ' ' + ContextManager.getString(context, R.string.lbl_cashNetLowerCase), ' ' + Utility.formatRounded(daldaFen.getSumReturnsNet(), 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
        data.append("<br>");
        data.append(PrintFormBase.justify("", SUM_LINE, LINE_LENGTH, true, false));
        data.append("<br>");
        data.append(PrintFormBase.justify(ContextManager.getString(context, R.string.lbl_turnoverNet), ' ' + Utility.formatRounded(daldaFen.getNetTurnover(), 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
        data.append("<br>");
        data.append(PrintFormBase.justify(ContextManager.getString(context, R.string.lbl_taxes), ' ' + Utility.formatRounded(daldaFen.getSumTax(), 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
        data.append("<br>");
        data.append(PrintFormBase.justify("", SUM_LINE, LINE_LENGTH, true, false));
        data.append("<br>");
        data.append(PrintFormBase.justify(ContextManager.getString(context, R.string.lbl_turnoverGross), ' ' + Utility.formatRounded(daldaFen.getGrossTurnover(), 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
        data.append("<br>");
        data.append("<br>");
    }

    /**
     * Tax rates split by payment method, from getTaxRates(true, true, true, true).
     * appendTaxStatistics passes false as the first argument and prints no payment method. This
     * section uses three nested columns: tax in LINE_LENGTH_D_T, net in LINE_LENGTH_D_W and gross
     * at the full width. For a 42-character line those are 24, 33 and 42.
     */
    private static void appendTaxByPaymentMethodStatistics(Context context, DaldaFen daldaFen, StringBuilder data, int LINE_LENGTH, int LINE_LENGTH_D_W, int LINE_LENGTH_D_T, boolean hasDeposit) {
        List<DaldaFen.TaxLine> taxes = daldaFen.getTaxRates(true, true, true, true);
        if (taxes.isEmpty()) {
            return;
        }

        data.append("<bold>");
        data.append(ContextManager.getString(context, R.string.lbl_closingStatPaymentMethodsAndTax));
        if (hasDeposit) {
            data.append(" (");
            data.append(ContextManager.getString(context, R.string.lbl_closingWithDeposit));
            data.append(")");
        }
        data.append("</bold>");
        data.append("<br>");
        data.append(PrintFormBase.justify(PrintFormBase.justify(PrintFormBase.justify("", ContextManager.getString(context, R.string.lbl_taxes), LINE_LENGTH_D_T, false, true), ContextManager.getString(context, R.string.lbl_cashNet), LINE_LENGTH_D_W, false, true), ContextManager.getString(context, R.string.lbl_cashGross), LINE_LENGTH, true, false));
        data.append("<br>");

        double sumNet = 0;
        double sumGross = 0;
        double sumTax = 0;

        for (DaldaFen.TaxLine tax : taxes) {
            sumNet += tax.netSum;
            sumTax += tax.taxSum;
            sumGross += tax.grossSum;
            // The label is the rate formatted with up to two decimals, a "%" and the payment
            // method name. The innermost justify puts the tax amount at the end of the
            // 24-character field in the 42-character example, and the outer calls add net and
            // gross.
            data.append(PrintFormBase.justify(PrintFormBase.justify(PrintFormBase.justify(Utility.formatRounded(tax.taxPercentage, 2, Utility.UP_TO_TWO_DECIMAL_FORMAT) + "% " + tax.paymentMethod, Utility.formatRounded(tax.taxSum, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH_D_T, false, true), Utility.formatRounded(tax.netSum, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH_D_W, false, true), Utility.formatRounded(tax.grossSum, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
            data.append("<br>");
        }

        data.append(PrintFormBase.justify(PrintFormBase.justify(PrintFormBase.justify("", SUM_LINE, LINE_LENGTH_D_T, true, false), SUM_LINE, LINE_LENGTH_D_W, true, false), SUM_LINE, LINE_LENGTH, true, false));
        data.append("<br>");
        // The totals row fills the same three widths with the summed tax, net and gross. The sums
        // are built in the loop from the printed lines.
        data.append(PrintFormBase.justify(PrintFormBase.justify(PrintFormBase.justify("", Utility.formatRounded(sumTax, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH_D_T, true, false), Utility.formatRounded(sumNet, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH_D_W, true, false), Utility.formatRounded(sumGross, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
        data.append("<br>");
        data.append("<br>");
        data.append("<br>");
    }

    /**
     * Tax rates without the payment-method split, from getTaxRates(false, true, true, true),
     * always printed when the list is non-empty. The heading notes included deposits when
     * hasDeposit is set. The layout and totals match the payment-method variant, except that the
     * label is only the rate and "%".
     */
    private static void appendTaxStatistics(Context context, DaldaFen daldaFen, StringBuilder data, int LINE_LENGTH, int LINE_LENGTH_D_W, int LINE_LENGTH_D_T, boolean hasDeposit) {
        List<DaldaFen.TaxLine> taxes = daldaFen.getTaxRates(false, true, true, true);
        if (taxes.isEmpty()) {
            return;
        }

        data.append("<bold>");
        data.append(ContextManager.getString(context, R.string.lbl_closingStatTaxes));
        if (hasDeposit) {
            data.append(" (");
            data.append(ContextManager.getString(context, R.string.lbl_closingWithDeposit));
            data.append(")");
        }
        data.append("</bold>");
        data.append("<br>");
        data.append(PrintFormBase.justify(PrintFormBase.justify(PrintFormBase.justify("", ContextManager.getString(context, R.string.lbl_taxes), LINE_LENGTH_D_T, false, true), ContextManager.getString(context, R.string.lbl_cashNet), LINE_LENGTH_D_W, false, true), ContextManager.getString(context, R.string.lbl_cashGross), LINE_LENGTH, true, false));
        data.append("<br>");

        double sumNet = 0;
        double sumGross = 0;
        double sumTax = 0;

        for (DaldaFen.TaxLine tax : taxes) {
            sumNet += tax.netSum;
            sumTax += tax.taxSum;
            sumGross += tax.grossSum;
            data.append(PrintFormBase.justify(PrintFormBase.justify(PrintFormBase.justify(Utility.formatRounded(tax.taxPercentage, 2, Utility.UP_TO_TWO_DECIMAL_FORMAT) + '%', Utility.formatRounded(tax.taxSum, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH_D_T, false, true), Utility.formatRounded(tax.netSum, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH_D_W, false, true), Utility.formatRounded(tax.grossSum, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
            data.append("<br>");
        }

        data.append(PrintFormBase.justify(PrintFormBase.justify(PrintFormBase.justify("", SUM_LINE, LINE_LENGTH_D_T, true, false), SUM_LINE, LINE_LENGTH_D_W, true, false), SUM_LINE, LINE_LENGTH, true, false));
        data.append("<br>");
        data.append(PrintFormBase.justify(PrintFormBase.justify(PrintFormBase.justify("", Utility.formatRounded(sumTax, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH_D_T, true, false), Utility.formatRounded(sumNet, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH_D_W, true, false), Utility.formatRounded(sumGross, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
        data.append("<br>");
        data.append("<br>");
        data.append("<br>");
    }

    /**
     * Tips per payment method. The section is skipped when the overall tip total compares as zero.
     * Otherwise every entry of getPaymentMethodTips is printed with an optional "nx " prefix and
     * the tip amount, without a column header row, and the amounts are summed into the total.
     */
    private static void appendTipByPamentMethodStatistics(Context context, DaldaFen daldaFen, StringBuilder data, int LINE_LENGTH) {
        if (Utility.compareDoubles(daldaFen.getSumTip(), 0D) == 0) {
            return;
        }

        List<DaldaFen.PaymentTotal> tips = daldaFen.getPaymentMethodTips();
        data.append("<bold>");
        data.append(ContextManager.getString(context, R.string.lbl_closingStatTipByPaymentMethod));
        data.append("</bold>");
        data.append("<br>");

        double sum = 0;
        for (DaldaFen.PaymentTotal tip : tips) {
            sum += tip.tipSum;
            data.append(PrintFormBase.justify(((tip.count != 0) ? tip.count + "x " : "") + tip.paymentMethod, Utility.formatRounded(tip.tipSum, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
            data.append("<br>");
        }

        data.append(PrintFormBase.justify("", SUM_LINE, LINE_LENGTH, true, false));
        data.append("<br>");
        data.append(PrintFormBase.justify("", Utility.formatRounded(sum, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
        data.append("<br>");
        data.append("<br>");
        data.append("<br>");
    }

    /**
     * Combined turnover over products, coupons, customer credit and deposits, printed only when at
     * least one of the three flags is set. Sales and returns come first, then one net line each
     * for coupon bookings and credit bookings, whose counts add returns and sales. Example: 2
     * coupon sales and 1 redemption give a count of 3 and a net amount equal to the sum of both
     * net getters.
     */
    private static void appendTotalTurnover(Context context, DaldaFen daldaFen, StringBuilder data, int LINE_LENGTH, boolean hasDeposit, boolean hasCredit, boolean hasCoupons) {
        if (!hasDeposit && !hasCredit && !hasCoupons) {
            return;
        }

        data.append("<bold>");
        data.append(ContextManager.getString(context, R.string.lbl_closingTurnoverTotal));
        data.append("</bold>");
        data.append("<br>");

        data.append(PrintFormBase.justify(daldaFen.getCountSales() + " " + ContextManager.getString(context, R.string.lbl_closingSales) + ' ' + ContextManager.getString(context, R.string.lbl_cashNetLowerCase), ' ' + Utility.formatRounded(daldaFen.getSumSalesNet(), 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
        data.append("<br>");
        data.append(PrintFormBase.justify(daldaFen.getCountReturns() + " " + ContextManager.getString(context, R.string.lbl_closingReturns) + ' ' + ContextManager.getString(context, R.string.lbl_cashNetLowerCase), ' ' + Utility.formatRounded(daldaFen.getSumReturnsNet(), 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
        data.append("<br>");

        String description;
        if (hasCoupons) {
            description = Utility.formatRounded(daldaFen.getCountCouponReturns() + daldaFen.getCountCouponSales(), 6, Utility.UP_TO_SIX_DECIMAL_FORMAT) + ' ' + ContextManager.getString(context, R.string.lbl_couponBookings) + ' ' + ContextManager.getString(context, R.string.lbl_cashNetLowerCase);
            data.append(PrintFormBase.justify(description, ' ' + Utility.formatRounded(daldaFen.getSumCouponSalesNet() + daldaFen.getSumCouponReturnsNet(), 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
            data.append("<br>");
        }
        if (hasCredit) {
            description = Utility.formatRounded(daldaFen.getCountCustomerCreditReturns() + daldaFen.getCountCustomerCreditSales(), 6, Utility.UP_TO_SIX_DECIMAL_FORMAT) + ' ' + ContextManager.getString(context, R.string.lbl_creditBookings) + ' ' + ContextManager.getString(context, R.string.lbl_cashNetLowerCase);
            data.append(PrintFormBase.justify(description, ' ' + Utility.formatRounded(daldaFen.getSumCustomerCreditReturnsNet() + daldaFen.getSumCustomerCreditSalesNet(), 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
            data.append("<br>");
        }

        // Deposit invoiced and returned lines repeat the ones from appendDeposits, with the same
        // counts, six-decimal formatting and net sums.
        if (hasDeposit) {
            description = Utility.formatRounded(daldaFen.getDepositInvoicedCount(), 6, Utility.UP_TO_SIX_DECIMAL_FORMAT) + ' ' + ContextManager.getString(context, R.string.lbl_closingTurnoverDepositInvoiced) + ' ' + ContextManager.getString(context, R.string.lbl_cashNetLowerCase);
            data.append(PrintFormBase.justify(description, ' ' + Utility.formatRounded(daldaFen.getSumDepositInvoicedNet(), 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
            data.append("<br>");
            description = Utility.formatRounded(daldaFen.getDepositReturnedCount(), 6, Utility.UP_TO_SIX_DECIMAL_FORMAT) + ' ' + ContextManager.getString(context, R.string.lbl_closingTurnoverDepositReturned) + ' ' + ContextManager.getString(context, R.string.lbl_cashNetLowerCase);
            data.append(PrintFormBase.justify(description, ' ' + Utility.formatRounded(daldaFen.getSumDepositReturnedNet(), 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
            data.append("<br>");
        }
        data.append(PrintFormBase.justify("", SUM_LINE, LINE_LENGTH, true, false));
        data.append("<br>");

        // The net total adds product net turnover, deposit net and the net sales and returns of
        // credit and coupons. It matches the net lines printed above, not any single DaldaFen
        // getter.
        double sumNet = daldaFen.getNetTurnover() + daldaFen.getDepositNetTotal() + daldaFen.getSumCustomerCreditReturnsNet() + daldaFen.getSumCustomerCreditSalesNet() + daldaFen.getSumCouponSalesNet() + daldaFen.getSumCouponReturnsNet();
        data.append(PrintFormBase.justify(ContextManager.getString(context, R.string.lbl_turnoverNet), ' ' + Utility.formatRounded(sumNet, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
        data.append("<br>");

        // The tax total adds the same getters that fill the Taxes rows of the product, deposit,
        // coupon and credit blocks. With product tax 19.00, deposit tax 0.95, coupon tax 0 and
        // credit tax 0, it prints 19.95.
        double sumTax = daldaFen.getSumTax() + daldaFen.getNetDepositBalance() + daldaFen.getSumCouponTax() + daldaFen.getSumCustomerCreditTax();
        data.append(PrintFormBase.justify(ContextManager.getString(context, R.string.lbl_taxes), ' ' + Utility.formatRounded(sumTax, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
        data.append("<br>");
        data.append(PrintFormBase.justify("", SUM_LINE, LINE_LENGTH, true, false));
        data.append("<br>");

        // The gross total uses the gross getters for credit and coupon sales and returns, which
        // this block does not print on their own lines. It also adds the product gross turnover
        // and getSumDeposit, the figure appendDeposits prints as deposit gross.
        double sumGross = daldaFen.getGrossTurnover() + daldaFen.getSumDeposit() + daldaFen.getSumCustomerCreditReturnsGross() + daldaFen.getSumCustomerCreditSalesGross() + daldaFen.getSumCouponSalesGross() + daldaFen.getSumCouponReturnsGross();
        data.append(PrintFormBase.justify(ContextManager.getString(context, R.string.lbl_turnoverGross), ' ' + Utility.formatRounded(sumGross, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
        data.append("<br>");
        data.append("<br>");
        data.append("<br>");
    }

    /**
     * Transit items, listed from getDepositPositions with one amount column of net sums and a
     * summed total. appendBody calls this under the PAYMENTS setting. The rows show the position
     * text with newlines replaced.
     */
    private static void appendTransitItemStatistics(Context context, DaldaFen daldaFen, StringBuilder data, int LINE_LENGTH) {
        List<DaldaFen.DepositPosition> positions = daldaFen.getDepositPositions();
        if (positions.isEmpty()) {
            return;
        }

        data.append("<bold>");
        data.append(ContextManager.getString(context, R.string.lbl_transitItems));
        data.append("</bold>");
        data.append("<br>");
        data.append(PrintFormBase.justify("", ContextManager.getString(context, R.string.lbl_amount), LINE_LENGTH, true, false));
        data.append("<br>");

        double sumNet = 0;
        for (DaldaFen.DepositPosition position : positions) {
            sumNet += position.netSum;
            data.append(PrintFormBase.justify(Utility.replaceNewlines(position.posText), ' ' + Utility.formatRounded(position.netSum, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
            data.append("<br>");
        }

        data.append(PrintFormBase.justify("", SUM_LINE, LINE_LENGTH, true, false));
        data.append("<br>");
        data.append(PrintFormBase.justify("", Utility.formatRounded(sumNet, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
        data.append("<br>");
        data.append("<br>");
        data.append("<br>");
    }

    /**
     * Sales per hour with net and gross. Each position's hour string is shown as a range ending at
     * the next hour.
     */
    private static void appendTurnoverPerHourStatistics(Context context, DaldaFen daldaFen, StringBuilder data, int LINE_LENGTH, int LINE_LENGTH_D_W) {
        List<DaldaFen.HourSales> positions = daldaFen.getSalesByHour();
        if (positions.isEmpty()) {
            return;
        }

        data.append("<bold>");
        data.append(ContextManager.getString(context, R.string.lbl_closingStatTurnoverPerHour));
        data.append("</bold>");
        data.append("<br>");
        data.append(PrintFormBase.justify(PrintFormBase.justify("", ContextManager.getString(context, R.string.lbl_cashNet), LINE_LENGTH_D_W, false, true), ContextManager.getString(context, R.string.lbl_cashGross), LINE_LENGTH, true, false));
        data.append("<br>");

        double sumNet = 0;
        double sumGross = 0;
        for (DaldaFen.HourSales position : positions) {
            sumNet += position.netSum;
            sumGross += position.grossSum;
            // The end of the range is "00" when the hour is exactly "23". Otherwise it is the hour
            // parsed and incremented, so "9" gives "9:00 - 10:00". "08" gives "08:00 - 9:00",
            // because Integer.toString drops the leading zero. An hour string that is neither "23"
            // nor numeric throws NumberFormatException.
            data.append(PrintFormBase.justify(PrintFormBase.justify(position.hour + ":00 - " + (("23".equals(position.hour)) ? "00" : Integer.toString(Integer.parseInt(position.hour) + 1)) + ":00", ' ' + Utility.formatRounded(position.netSum, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH_D_W, true, false), Utility.formatRounded(position.grossSum, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
            data.append("<br>");
        }

        data.append(PrintFormBase.justify(PrintFormBase.justify("", SUM_LINE, LINE_LENGTH_D_W, true, false), SUM_LINE, LINE_LENGTH, true, false));
        data.append("<br>");
        data.append(PrintFormBase.justify(PrintFormBase.justify("", Utility.formatRounded(sumNet, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH_D_W, true, false), Utility.formatRounded(sumGross, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
        data.append("<br>");
        data.append("<br>");
        data.append("<br>");
    }

    /**
     * Sales per user with net and gross and summed totals. A null userName prints NO_DATA.
     */
    private static void appendUserStatistics(Context context, DaldaFen daldaFen, StringBuilder data, int LINE_LENGTH, int LINE_LENGTH_D_W) {
        List<DaldaFen.UserLine> users = daldaFen.getUserSales();
        if (users.isEmpty()) {
            return;
        }

        data.append("<bold>");
        data.append(ContextManager.getString(context, R.string.lbl_closingStatUsers));
        data.append("</bold>");
        data.append("<br>");
        data.append(PrintFormBase.justify(PrintFormBase.justify("", ContextManager.getString(context, R.string.lbl_cashNet), LINE_LENGTH_D_W, false, true), ContextManager.getString(context, R.string.lbl_cashGross), LINE_LENGTH, true, false));
        data.append("<br>");

        double sumNet = 0;
        double sumGross = 0;
        for (DaldaFen.UserLine user : users) {
            sumNet += user.netSum;
            sumGross += user.grossSum;
            data.append(PrintFormBase.justify(PrintFormBase.justify(user.userName == null ? NO_DATA : Utility.replaceNewlines(user.userName), ' ' + Utility.formatRounded(user.netSum, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH_D_W, true, false), Utility.formatRounded(user.grossSum, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
            data.append("<br>");
        }

        data.append(PrintFormBase.justify(PrintFormBase.justify("", SUM_LINE, LINE_LENGTH_D_W, true, false), SUM_LINE, LINE_LENGTH, true, false));
        data.append("<br>");
        data.append(PrintFormBase.justify(PrintFormBase.justify("", Utility.formatRounded(sumNet, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH_D_W, true, false), Utility.formatRounded(sumGross, 2, Utility.TWO_DECIMAL_FORMAT), LINE_LENGTH, true, false));
        data.append("<br>");
        data.append("<br>");
        data.append("<br>");
    }

    /**
     * Title block for a report limited to one user. The user is loaded by getChangedUserId. A
     * returned user whose id is -1 is treated as not found and prints a fixed placeholder instead
     * of a name, so findById must return an object rather than null.
     */
    private static void appendUserXBonHeader(Context context, DaldaFen daldaFen, StringBuilder data) {
        data.append("<bold>");
        data.append("<center>");
        data.append("<size21>");
        data.append(ContextManager.getString(context, R.string.lbl_closingSimUser));
        data.append("<br>");
        User user = User.findById(daldaFen.getChangedUserId());
        if (user.getId() != -1) {
            data.append(user.getUserName());
            data.append("<br>");
        } else {
            data.append("?? User ??");
            data.append("<br>");
        }
        data.append("</size21>");
        data.append(ContextManager.getString(context, R.string.lbl_closingCreatedOn));
        data.append("<br>");
        data.append(Utility.formatDayOfWeek(daldaFen.getDate()));
        data.append(" ");
        data.append(daldaFen.getDate().toString(Utility.DATE_TIME_MINUTES_FORMAT));
        data.append("<br>");
        data.append("</center>");
        data.append("</bold>");
        data.append("<br>");
        data.append("<br>");
    }

    /**
     * Title block for an unnumbered report of the whole cashbox: the enlarged title, then the
     * creation label, weekday and creation time.
     */
    private static void appendXBonHeader(Context context, DaldaFen daldaFen, StringBuilder data) {
        data.append("<bold>");
        data.append("<center>");
        data.append("<size21>");
        data.append(ContextManager.getString(context, R.string.lbl_closingSim2));
        data.append("<br>");
        data.append("</size21>");
        data.append(ContextManager.getString(context, R.string.lbl_closingCreatedOn));
        data.append("<br>");
        data.append(Utility.formatDayOfWeek(daldaFen.getDate()));
        data.append(" ");
        data.append(daldaFen.getDate().toString(Utility.DATE_TIME_MINUTES_FORMAT));
        data.append("<br>");
        data.append("</center>");
        data.append("</bold>");
        data.append("<br>");
        data.append("<br>");
    }

    /**
     * Title block for a numbered closing. The closing number follows the title inside the enlarged
     * text, with a second label in parentheses below it. When BUSINESS_DAY_SHIFT_HOURS is
     * non-zero, the date shown is getBusinessDayStart in date-only format, and an extra line after
     * the block gives the real creation time in the $1 slot of the localized text. With a shift of
     * zero, only the creation date and time are shown.
     */
    private static void appendZBonHeader(Context context, DaldaFen daldaFen, StringBuilder data) {
        data.append("<bold>");
        data.append("<center>");
        data.append("<size21>");
        data.append(ContextManager.getString(context, R.string.lbl_closing));
        data.append(" ");
        data.append(daldaFen.getNumber());
        data.append("<br>");
        data.append("(");
        data.append(ContextManager.getString(context, R.string.lbl_closing3));
        data.append(")");
        data.append("<br>");
        data.append("</size21>");
        data.append(ContextManager.getString(context, R.string.lbl_closingCreatedOn));
        data.append("<br>");
        if (Setting.BUSINESS_DAY_SHIFT_HOURS.getIntValue() != 0) {
            DateTime businessDayStart = daldaFen.getBusinessDayStart();
            data.append(Utility.formatDayOfWeek(businessDayStart));
            data.append(" ");
            data.append(businessDayStart.toString(Utility.DATE_FORMAT_DOTTED));
            data.append("<br>");
        } else {
            data.append(Utility.formatDayOfWeek(daldaFen.getDate()));
            data.append(" ");
            data.append(daldaFen.getDate().toString(Utility.DATE_TIME_MINUTES_FORMAT));
            data.append("<br>");
        }
        data.append("</center>");
        data.append("</bold>");
        data.append("<br>");
        data.append("<br>");
        if (Setting.BUSINESS_DAY_SHIFT_HOURS.getIntValue() != 0) {
            data.append(ContextManager.getString(context, R.string.lbl_createdOn).replace("$1", daldaFen.getDate().toString(Utility.DATE_TIME_MINUTES_FORMAT)));
            data.append("<br>");
        }
    }

    /**
     * Builds the whole slip as one string. It starts with the optional logo and header
     * placeholders, then one title block and, except for collections, a cashbox line. The title is
     * chosen in this order: a non-empty number picks the numbered title, even for a per-user
     * report or a collection. Next comes the per-user title, then the collection title, and the
     * plain title is the last choice.
     */
    private static String getPrintData(Context context, DaldaFen daldaFen, PrintFormType printFormType, int LINE_LENGTH, int LINE_LENGTH_D_W, int LINE_LENGTH_D_T, boolean isUserXBon, boolean hasDeposit, boolean hasCoupons, boolean hasCredit) {
        StringBuilder data = new StringBuilder();

        data.append("<center>");
        data.append("<opt>");
        data.append("$Logo$");
        data.append("<br>");
        data.append("</opt>");
        data.append("<opt>");
        data.append("$HeaderText$");
        data.append("<br>");
        data.append("</opt>");
        data.append("</center>");
        data.append("<br>");

        if (!daldaFen.getNumber().isEmpty()) {
            appendZBonHeader(context, daldaFen, data);
        } else if (isUserXBon) {
            appendUserXBonHeader(context, daldaFen, data);
        } else if (daldaFen.isCollection()) {
            appendCollectionHeader(context, daldaFen, data);
        } else {
            appendXBonHeader(context, daldaFen, data);
        }
        if (!daldaFen.isCollection()) {
            data.append(ContextManager.getString(context, R.string.lbl_cashbox));
            data.append("  ");
            data.append(daldaFen.getCashboxName());
            data.append("<br>");
        }
        // An inconsistent closing gets only its title, the cashbox line and a bold notice. None of
        // the figures, the footer placeholder or the cut tag are written in that case.
        if (daldaFen.isConsistent()) {
            appendBody(context, daldaFen, data, printFormType, LINE_LENGTH, LINE_LENGTH_D_W, LINE_LENGTH_D_T, isUserXBon, hasDeposit, hasCoupons, hasCredit);
        } else {
            data.append("<br>");
            data.append("<br>");
            data.append("<bold>");
            data.append(ContextManager.getString(context, R.string.txt_closingNotConsistent));
            data.append("</bold>");
            data.append("<br>");
            data.append("<br>");
        }

        return data.toString();
    }

    /**
     * Entry point for printing. The closing object comes from the map under OBJECT_CLOSING_RUN,
     * and an empty string is returned when it is absent. Otherwise print computes widths and
     * flags, builds the tagged text, logs the build time in milliseconds and returns the text
     * after variable replacement. replaceVariablesInit is called right before replaceVariables on
     * every print.
     */
    @Override
    public String print(Printer printerObj, PrintDataMap data, String emptyData) {
        long ts = System.currentTimeMillis();

        DaldaFen daldaFen = (DaldaFen) data.get(PrintDataMap.PrintDataKey.OBJECT_CLOSING_RUN);
        if (daldaFen == null) return "";

        // The net and tax columns end 9 and 18 characters before the line end. Example: a printer
        // line width of 48 gives widths of 48, 39 and 30, and each nested justify uses one of
        // them.
        int LINE_LENGTH = printerObj.getLineWidth();
        int LINE_LENGTH_D_W = LINE_LENGTH - 9;
        int LINE_LENGTH_D_T = LINE_LENGTH - 18;

        // A changed-user id other than -1 marks a per-user report. The flag picks the per-user
        // title and drops the period header and the cash balance block in appendBody.
        boolean isUserXBon = daldaFen.getChangedUserId() != -1;
        // Deposits are detected by non-zero invoiced or returned net sums, while coupons and
        // credit are detected by non-zero counts. These four flags are computed once here and
        // passed down, so every section of one slip agrees on which blocks exist.
        boolean hasDeposit = Utility.compareDoubles(daldaFen.getSumDepositInvoicedNet(), 0D) != 0 || Utility.compareDoubles(daldaFen.getSumDepositReturnedNet(), 0D) != 0;
        boolean hasCoupons = daldaFen.getCountCouponReturns() != 0 || daldaFen.getCountCouponSales() != 0;
        boolean hasCredit = daldaFen.getCountCustomerCreditReturns() != 0 || daldaFen.getCountCustomerCreditSales() != 0;

        String printData = getPrintData(ContextManager.getContext(), daldaFen, printFormType, LINE_LENGTH, LINE_LENGTH_D_W, LINE_LENGTH_D_T, isUserXBon, hasDeposit, hasCoupons, hasCredit);

        long tse = System.currentTimeMillis();
        AppLog.debugTagged("timer", "closing run took " + (tse - ts) + " ms.");

        replaceVariablesInit();
        return replaceVariables(printerObj, data, printData);
    }
}

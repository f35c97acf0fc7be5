/*
 * Fills printout templates for receipts, products, customers and reports by replacing $Name$
 * tokens and layout tags with formatted values sized to a given printer. print splits a template
 * into header, positions and footer sections and resets the per-print accumulators. It then runs
 * replaceVariables once for each active receipt position, and once more over the whole assembled
 * text with no position set. The position passes write to shared instance state: a tax list keyed
 * by rate that hands out letters A, B, C, the running sum of amounts not yet voucher-printed, and
 * the gross discount total. The final pass reads that state to emit tax tables, the tax and
 * discount sums and the not-printed subtotal, so replaceVariablesInit must run before the first
 * position and the receipt-level pass must come after the last one.
 */
package com.brideto.cashbox.model.fendatra;

import com.brideto.cashbox.model.devices.digitalreceipt.DigitalReceiptManager;
import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.printer.PrintDataMap;
import com.brideto.devicedriverlib.printform.PrintFormBase;

import app.model.AccountType;
import app.model.Balance;
import app.model.BalancePosition;
import app.model.BaseEntity;
import app.model.DaldaFen;
import app.model.Customer;
import app.model.LicenseManager;
import app.model.PriceLevel;
import app.model.Printer;
import app.model.Product;
import app.model.ReceiptPositionDiscount;
import app.model.Receipt;
import app.model.ReceiptPosition;
import app.model.RecordType;
import app.model.Setting;
import app.model.TaxModes;

import app.util.Utility;

import app.core.AppLog;

import app.devices.printing.ContextManager;
import app.devices.printing.ReceiptStatus;
import app.devices.printing.ServerTimeSync;

import app.payment.driver.PaymentMethodType;

import app.receipts.Report;

import weighing.WeightSource;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Accumulator fields live on the instance, so two prints interleaved on the same instance would
 * mix their tax lists, discount totals and not-printed subtotals.
 */
public abstract class PrintForm extends PrintFormBase {

    /**
     * Each VAR_ constant is the literal token a template contains; replaceVariables swaps it
     * through replaceSymbol, and most tokens whose data is absent are replaced with an empty
     * string rather than left in the output.
     */
    protected static final String VAR_CURRENCY = "$Currency$";
    protected static final String VAR_PRINTER_NAME = "$PrinterName$";
    public static final String VAR_LOGO = "$Logo$";
    public static final String VAR_SIGNATURE_STATUS = "$SignatureStatus$";
    public static final String VAR_SIGNATURE_FOR_QRCODE = "$SignatureForQRCode$";
    public static final String VAR_SIGNATURE_TEXT = "$SignatureAsText$";
    public static final String VAR_ISCOPYPRINT = "$IsCopyPrint$";
    protected static final String VAR_CURR_DATETIME = "$CurrentDateTime$";
    protected static final String VAR_CURR_DATE = "$CurrentDate$";
    protected static final String VAR_CASHBOXID = "$CashboxID$";
    protected static final String VAR_CASHBOXNAME = "$CashboxName$";
    protected static final String VAR_HEADERTEXT = "$HeaderText$";
    protected static final String VAR_FOOTERTEXT = "$FooterText$";
    protected static final String VAR_ADDONTEXT1 = "$AddonText1$";
    protected static final String VAR_RECEIPT_NUMBER = "$ReceiptNumber$";
    protected static final String VAR_RECEIPT_DATETIME = "$ReceiptDateTime$";
    protected static final String VAR_RECEIPT_DATE = "$ReceiptDate$";
    protected static final String VAR_RECEIPT_MEMOTEXT = "$ReceiptMemoText$";
    protected static final String VAR_RECEIPT_REMARK = "$ReceiptRemark$";
    protected static final String VAR_RECEIPT_PAYMENTMETHOD = "$ReceiptPaymentMethod$";
    protected static final String VAR_RECEIPT_PAYMENTTRANSACTIONDATA = "$ReceiptPaymentTransactionData$";

    /**
     * Filled only when the printout setting and DigitalReceiptManager are both enabled; otherwise
     * both tokens become empty text.
     */
    protected static final String VAR_RECEIPT_DIGITAL_RECEIPT_URL = "$DigitalReceiptURL$";
    protected static final String VAR_RECEIPT_DIGITAL_RECEIPT_HINT = "$DigitalReceiptHint$";

    protected static final String VAR_RECEIPT_USERNUMBER = "$ReceiptUserNumber$";
    protected static final String VAR_RECEIPT_USERNAME = "$ReceiptUserName$";
    protected static final String VAR_RECEIPT_SUM_NET = "$ReceiptSumNet$";
    protected static final String VAR_RECEIPT_SUM_GROSS = "$ReceiptSumGross$";
    /**
     * The EAN13 variants carry the absolute amount times 100 with zero decimals in
     * FIVE_DIGIT_FORMAT, so a gross sum of -12.34 becomes about 1234.
     */
    protected static final String VAR_RECEIPT_SUM_GROSS_EAN13 = "$ReceiptSumGrossEAN13$";
    protected static final String VAR_RECEIPT_SUM_TAXES = "$ReceiptSumTaxes$";
    protected static final String VAR_RECEIPT_SUM_GIVEN = "$ReceiptSumGiven$";
    protected static final String VAR_RECEIPT_SUM_CHANGE = "$ReceiptSumChange$";
    protected static final String VAR_RECEIPT_TAXMODE = "$ReceiptTaxMode$";
    protected static final String VAR_RECEIPT_TAXINFO = "$ReceiptTaxInfo$";
    protected static final String VAR_RECEIPT_TAXINFO2 = "$ReceiptTaxInfo2$";
    protected static final String VAR_RECEIPT_TAXINFO3 = "$ReceiptTaxInfo3$";
    protected static final String VAR_RECEIPT_TEXTPOS_SUMMARY = "$ReceiptTextPosSummary$";
    protected static final String VAR_RECEIPT_TYPE = "$ReceiptType$";
    protected static final String VAR_RECEIPT_POS_COUNT = "$ReceiptPosCount$";
    protected static final String VAR_RECEIPT_POS_QUANTITY_SUM = "$ReceiptPosQuantitySum$";
    protected static final String VAR_RECEIPT_SUM_TIP = "$ReceiptSumTip$";
    protected static final String VAR_RECEIPT_SUM_DISCOUNTS = "$ReceiptSumDiscounts$";
    protected static final String VAR_RECEIPT_SUM_DEPOSIT = "$ReceiptSumDeposit$";
    /**
     * Filled only in the pass without a receipt position, from subTotalNotPrinted as it stands
     * after all position passes.
     */
    protected static final String VAR_RECEIPT_SUBTOTAL_NOTPRINTED = "$ReceiptSubTotalNotPrinted$";

    /**
     * Coupon tokens are filled per position, and only when the position's balance exists (id not
     * -1) and is a COUPON account; otherwise they become empty.
     */
    protected static final String VAR_COUPON_NUMBER = "$CouponNumber$";
    protected static final String VAR_COUPON_TEXT = "$CouponText$";
    protected static final String VAR_COUPON_VALUE = "$CouponValue$";
    protected static final String VAR_COUPON_VALIDITY = "$CouponValidity$";

    /**
     * Warehouse tokens use the same guard as the coupon tokens, but for WAREHOUSE accounts.
     */
    protected static final String VAR_WAREHOUSE_NUMBER = "$WarehouseNumber$";
    protected static final String VAR_WAREHOUSE_TEXT = "$WarehouseText$";

    protected static final String VAR_RECEIPT_POS_USERNUMBER = "$ReceiptPosUserNumber$";
    protected static final String VAR_RECEIPT_POS_USERNAME = "$ReceiptPosUserName$";
    protected static final String VAR_RECEIPT_POS_PRICE_LEVEL_NAME = "$ReceiptPosPriceLevelName$";
    protected static final String VAR_RECEIPT_POS_QUANTITY = "$ReceiptPosQuantity$";
    /**
     * For products whose unit is "kg" the quantity is multiplied by 100 first, so 1.25 kg becomes
     * 125; other units are used unscaled.
     */
    protected static final String VAR_RECEIPT_POS_QUANTITY_EAN13 = "$ReceiptPosQuantityEAN13$";
    protected static final String VAR_RECEIPT_POS_QUANTITY_UNIT = "$ReceiptPosQuantityUnit$";
    protected static final String VAR_RECEIPT_POS_TEXT = "$ReceiptPosText$";
    protected static final String VAR_RECEIPT_POS_TEXT_SINGLELINE = "$ReceiptPosTextSingleLine$";
    protected static final String VAR_RECEIPT_POS_KEYWORD_HEADLINE = "$ReceiptPosKeywordHeadline$";
    protected static final String VAR_RECEIPT_POS_MEMOTEXT = "$ReceiptPosMemoText$";
    protected static final String VAR_RECEIPT_POS_PRICE_SINGLE = "$ReceiptPosPriceSingle$";
    protected static final String VAR_RECEIPT_POS_PRICE_SINGLE_EAN13 = "$ReceiptPosPriceSingleEAN13$";
    /**
     * Matched literally, so templates must spell this token exactly as it is written here for the
     * single price without discount to be filled.
     */
    protected static final String VAR_RECEIPT_POS_PRICE_SINGLE_WITHOUT_DISCOUNT = "$ReceiptPosPriceSingleWithoutDiscout$";
    protected static final String VAR_RECEIPT_POS_PRICE_SUM = "$ReceiptPosPriceSum$";
    protected static final String VAR_RECEIPT_POS_PRICE_SUM_EAN13 = "$ReceiptPosPriceSumEAN13$";
    protected static final String VAR_RECEIPT_POS_PRICE_SUM_WITHOUT_DISCOUNT = "$ReceiptPosPriceSumWithoutDiscount$";
    /**
     * The plain form joins discount names with ". "; the WithPrice form gives one justified line
     * per discount with its amount and tax letter.
     */
    protected static final String VAR_RECEIPT_POS_DISCOUNTINFO = "$ReceiptPosDiscountInfo$";
    protected static final String VAR_RECEIPT_POS_DISCOUNTINFO_WITH_PRICE = "$ReceiptPosDiscountInfoWithPrice$";
    protected static final String VAR_RECEIPT_POS_TAX_CHAR = "$ReceiptPosTaxChar$";

    /**
     * Read from the "scaleData" object in the position's context data; all three are empty when
     * there is no context data or the tare type is NONE.
     */
    protected static final String VAR_RECEIPT_POS_SCALE_WEIGHT_GROSS = "$ReceiptPosScaleWeightGross$";
    protected static final String VAR_RECEIPT_POS_SCALE_WEIGHT_TARE = "$ReceiptPosScaleWeightTare$";
    protected static final String VAR_RECEIPT_POS_SCALE_TARE_TYPE = "$ReceiptPosScaleTareType$";

    protected static final String VAR_RECEIPT_POS_DEPOSIT_PRICE_SINGLE = "$ReceiptPosDepositPriceSingle$";
    protected static final String VAR_RECEIPT_POS_DEPOSIT_PRICE_SUM = "$ReceiptPosDepositPriceSum$";
    /**
     * The NOTPRINTED tokens show quantity minus voucher-printed quantity, or, for a cancelled
     * position or receipt, the voucher-printed quantity itself.
     */
    protected static final String VAR_RECEIPT_POS_QUANTITY_NOTPRINTED = "$ReceiptPosQuantityNotPrinted$";
    protected static final String VAR_RECEIPT_POS_QUANTITY_NOTPRINTED_EAN13 = "$ReceiptPosQuantityNotPrintedEAN13$";
    protected static final String VAR_RECEIPT_POS_PRICE_SUM_NOTPRINTED = "$ReceiptPosPriceSumNotPrinted$";
    protected static final String VAR_RECEIPT_POS_DEPOSIT_QUANTITY_NOTPRINTED = "$ReceiptPosDepositQuantityNotPrinted$";
    protected static final String VAR_RECEIPT_POS_DEPOSIT_PRICE_SUM_NOTPRINTED = "$ReceiptPosDepositPriceSumNotPrinted$";

    /**
     * Product tokens use the product from the data map, or the receipt position's product when a
     * stored position is present.
     */
    protected static final String VAR_PRODUCT_NUMBER = "$ProductNumber$";
    protected static final String VAR_PRODUCT_NUMBER_EAN13 = "$ProductNumberEAN13$";
    protected static final String VAR_PRODUCT_GROUP_TEXT = "$ProductGroupText$";
    protected static final String VAR_PRODUCT_TEXT_SHORT = "$ProductTextShort$";
    protected static final String VAR_PRODUCT_TEXT_LONG = "$ProductTextLong$";
    protected static final String VAR_PRODUCT_MEMO_TEXT = "$ProductMemoText$";
    protected static final String VAR_PRODUCT_SALESPRICE = "$ProductSalesPrice$";
    protected static final String VAR_PRODUCT_DEPOSITPRICE = "$ProductDepositPrice$";
    protected static final String VAR_PRODUCT_QUANTITY_UNIT = "$ProductQuantityUnit$";
    /**
     * Every customer token is empty unless the printer has customer printing enabled.
     */
    protected static final String VAR_CUSTOMER_NUMBER = "$CustomerNumber$";
    protected static final String VAR_CUSTOMER_GROUP = "$CustomerGroup$";
    protected static final String VAR_CUSTOMER_NAME = "$CustomerName$";
    protected static final String VAR_CUSTOMER_ADDRESS = "$CustomerAddress$";
    protected static final String VAR_CUSTOMER_STREET = "$CustomerStreet$";
    protected static final String VAR_CUSTOMER_CITY = "$CustomerCity$";
    protected static final String VAR_CUSTOMER_COUNTRY = "$CustomerCountry$";
    protected static final String VAR_CUSTOMER_PHONE_PRIVAT = "$CustomerPhonePrivate$";
    protected static final String VAR_CUSTOMER_PHONE_OFFICE = "$CustomerPhoneOffice$";
    protected static final String VAR_CUSTOMER_PHONE_MOBILE = "$CustomerPhoneMobile$";
    protected static final String VAR_CUSTOMER_EMAIL = "$CustomerEmail$";
    protected static final String VAR_CUSTOMER_HOMEPAGE = "$CustomerHomepage$";
    protected static final String VAR_CUSTOMER_MEMOTEXT = "$CustomerMemoText$";
    protected static final String VAR_CUSTOMER_INVOICETEXT = "$CustomerInvoiceText$";
    protected static final String VAR_CUSTOMER_CREDIT_INFO = "$CustomerCreditInfo$";
    /**
     * Report tokens are touched only when the data map holds an OBJECT_REPORT entry.
     */
    protected static final String VAR_REPORT_DATE_INTERVAL = "$ReportDateInterval$";
    protected static final String VAR_REPORT_FILTER = "$ReportFilter$";
    /**
     * Filled when the data map holds an OBJECT_CLOSING_RUN entry.
     */
    protected static final String VAR_DALDAFEN_NUMBER = "$DaldaFenNumber$";
    protected static final String VAR_DALDAFEN_DATETIME = "$DaldaFenDateTime$";
    protected static final String VAR_PRODUCT_VARIANTS = "$ProductVariants$";

    /**
     * Each character is repeated to the printer's line width to expand <hr>, <hr2> and <hr3> into
     * full rules.
     */
    protected static final String HR_CHAR = "-";
    protected static final String HR2_CHAR = "=";
    protected static final String HR3_CHAR = "_";
    /**
     * The digits after '#' are the divisor for the gross sum, so $ReceiptSumGrossSplit#3$ asks for
     * one third of it; DOTALL has no effect here because the pattern contains no dot.
     */
    private static final Pattern REGEX_AMOUNT_SPLIT = Pattern.compile("\\$ReceiptSumGrossSplit#([0-9]+)\\$", Pattern.DOTALL);

    /**
     * One entry per distinct tax rate; it sums the net and tax amounts of every position with that
     * rate and carries the letter printed next to those positions.
     */
    private static class TaxEntry {
        public char taxChar;
        public double netAmount = 0.0;
        public double taxRate = 0.0;
        public double taxAmount = 0.0;
    }

    /**
     * Next letter to hand out; initTaxInfo sets it to 'A' and each new rate advances it by one, so
     * it must be initialised before the first addToTaxList call.
     */
    char currTaxPlaceholder;
    /**
     * Grows with each non-cancelled position pass and is only reset by replaceVariablesInit.
     */
    private double subTotalNotPrinted = 0.0;
    /**
     * Sum of gross type-0 discounts times quantity, each product rounded to two decimals, across
     * all position passes since the last reset.
     */
    private double discountPriceGrossTotal = 0.0;
    /**
     * Entries appear in order of first use, which is also letter order, so tax tables list A
     * before B before C.
     */
    private List<TaxEntry> taxList = new ArrayList<TaxEntry>();

    protected PrintForm(PrintFormType printFormType) {

    }


    /**
     * Each coupon and warehouse helper returns empty text unless the position's balance has an id
     * other than -1 and the matching account type.
     */
    private static String couponNumber(ReceiptPosition p_receiptPosition) {
        String ret = "";
        Balance balance = p_receiptPosition.getBalance();
        if (balance.getId() != -1 && balance.getType() == AccountType.COUPON) {
            ret = balance.getNumber();
        }
        return ret;
    }

    private static String couponText(ReceiptPosition p_receiptPosition) {
        String ret = "";
        Balance balance = p_receiptPosition.getBalance();
        if (balance.getId() != -1 && balance.getType() == AccountType.COUPON) {
            ret = balance.getText();
        }
        return ret;
    }

    private static String couponValidity(ReceiptPosition p_receiptPosition) {
        String ret = "";
        Balance balance = p_receiptPosition.getBalance();
        if (balance.getId() != -1 && balance.getType() == AccountType.COUPON) {
            // A null validity date, or one dated before the year 2000, prints as empty text
            // instead of a date.
            if (balance.getValidTo() != null && balance.getValidTo().getYear() >= 2000) {
                ret = Utility.formatDateTime(balance.getValidTo(), Utility.DATE_FORMAT_DOTTED);
            }
        }
        return ret;
    }

    private static String couponValue(ReceiptPosition p_receiptPosition) {
        String ret = "";
        Balance balance = p_receiptPosition.getBalance();
        if (balance.getId() != -1 && balance.getType() == AccountType.COUPON) {
            // Formats the balance total with two decimals, for example 25 as 25.00 in
            // TWO_DECIMAL_FORMAT.
            ret = Utility.formatRounded(balance.getTotal(), 2, Utility.TWO_DECIMAL_FORMAT);
        }
        return ret;
    }

    private static String customerCreditInfo(Customer p_customer) {
        // A customer id of -1 returns at once without looking up credit balances.
        if (p_customer.getId() == -1) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        // Each customer-credit balance position becomes one justified line of account label and
        // available amount, and <br> goes only between lines, so one position yields no break.
        for (BalancePosition balancePosition : Balance.findByCustomer(AccountType.CUSTOMER_CREDIT, p_customer.getId(), false).getPositions()) {
            if (sb.length() > 0)
                sb.append("<br>");
            sb.append("<justify>");
            sb.append(balancePosition.getAccount().getLabel());
            sb.append("<|>");
            sb.append(Utility.formatRounded(balancePosition.getAvailableAmount(), 2, Utility.TWO_DECIMAL_FORMAT));
            sb.append("</justify>");
        }

        return sb.toString();
    }

    private static String warehouseNumber(ReceiptPosition p_receiptPosition) {
        String ret = "";
        Balance balance = p_receiptPosition.getBalance();
        if (balance.getId() != -1 && balance.getType() == AccountType.WAREHOUSE) {
            ret = balance.getNumber();
        }
        return ret;
    }

    private static String warehouseText(ReceiptPosition p_receiptPosition) {
        String ret = "";
        Balance balance = p_receiptPosition.getBalance();
        if (balance.getId() != -1 && balance.getType() == AccountType.WAREHOUSE) {
            ret = balance.getText();
        }
        return ret;
    }

    /**
     * Builds one justified line per variant at the printer's line width, joined by "\n"; a variant
     * whose factor is 0.0 gets an empty price column, otherwise for example 1.5 prints as 1.50
     * followed by the currency setting.
     */
    private static String productVariants(Product p_product, Printer p_printer) {
        String ret = "";
        List<Product.ProductVariant> sortedProductVariants = p_product.getVariants();
        for (Product.ProductVariant variant : sortedProductVariants) {
            ret += ((ret.length() > 0) ? "\n" : "");
            // Newlines in the variant name become spaces so each variant stays on one printed
            // line.
            ret += justify(variant.getName().replace("\n", " "),
                    variant.getFactor() != 0.0
                       ? Utility.formatRounded(variant.getFactor(), 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue()
                       : "",
                    p_printer.getLineWidth(), true, false
            );
        }
        return ret;
    }


    /**
     * Passes the position's net as getNetTotal plus getTotalNetPrice, the latter being the value
     * the tax-mode-2 branch prints as deposit sum, together with the position's total tax.
     */
    protected char addToTaxList(ReceiptPosition p_receiptPosition) {
        return addToTaxList(p_receiptPosition.getTaxPercentage(), (p_receiptPosition.getNetTotal()+p_receiptPosition.getTotalNetPrice()), p_receiptPosition.getTotalTax());
    }

    /**
     * Clears the tax list and restarts letters at 'A'; it is called through replaceVariablesInit
     * at the start of every print.
     */
    protected void initTaxInfo() {
        taxList.clear();
        currTaxPlaceholder = 'A';
    }

    /**
     * Sum of the tax amounts collected in the tax list.
     */
    private double taxListSum() {
        // Covers only positions added since the last initTaxInfo, not amounts stored on the
        // receipt.
        double sum = 0.0;
        for (TaxEntry taxEntry : taxList) {
            sum += taxEntry.taxAmount;
        }
        return sum;
    }

    /**
     * Header and footer text are appended unreplaced, each position section is replaced once per
     * position, and a final pass over the joined text fills the header, the footer and the
     * receipt-level tokens.
     */
    public String print(Printer p_printer, PrintDataMap p_data, String p_template) {
        if (p_data == null) {
            // A null map is replaced with an empty one because positions are stored into it below.
            p_data = new PrintDataMap();
        }
        Receipt receipt = (Receipt) p_data.get(PrintDataMap.PrintDataKey.OBJECT_RECEIPT);
        if (receipt == null) {
            // Without a receipt in the map, the receipt looked up by id -1 is used, and its
            // positions drive the loop.
            receipt = Receipt.findById(-1);
        }

        String headerTemplate = "";
        // Each section is the first capture group of its pattern; a section the template lacks
        // contributes empty text.
        Matcher m = headerPattern.matcher(p_template);
        if (m.find()) {
            headerTemplate = m.group(1);
        }

        String positionsTemplate = "";
        m = positionsPattern.matcher(p_template);
        if (m.find()) {
            positionsTemplate = m.group(1);
        }

        String footerTemplate = "";
        m = footerPattern.matcher(p_template);
        if (m.find()) {
            footerTemplate = m.group(1);
        }

        // Must precede the position loop so tax letters, the not-printed subtotal and the discount
        // total start from zero for this print.
        replaceVariablesInit();
        String replaced = "";
        replaced += headerTemplate;
        for (ReceiptPosition receiptPosition : receipt.getPositions()) {
            // Deleted and cancelled positions are skipped, so they add neither text nor tax
            // entries nor not-printed amounts.
            if (receiptPosition.getStatus() != ReceiptStatus.DELETED && receiptPosition.getStatus() != ReceiptStatus.CANCELED) {
                // The caller's map is modified: the current position is stored under
                // OBJECT_RECEIPT_POSITION for replaceVariables to read.
                p_data.put(PrintDataMap.PrintDataKey.OBJECT_RECEIPT_POSITION, receiptPosition);
                replaced += replaceVariables(p_printer, p_data, positionsTemplate);
            }
        }
        replaced += footerTemplate;
        // Clearing the position makes the final pass take the receipt-level branch, which prints
        // the not-printed subtotal and the tax tables built by the position passes.
        p_data.put(PrintDataMap.PrintDataKey.OBJECT_RECEIPT_POSITION, null);
        // Tokens already replaced inside the position text no longer match, so this pass only
        // fills what is left in header, footer and receipt-level tokens.
        replaced = replaceVariables(p_printer, p_data, replaced);
        return replaced;
    }


    /**
     * Tax mode 0 yields no table; otherwise each tax entry becomes one justified line with letter,
     * optional inclusive or additional label, rate and VAT label on the left and the tax amount on
     * the right.
     */
    protected String printTaxInfo(Printer p_printer, boolean p_printColumnHeader){
        if (TaxModes.getTaxMode() == 0){
            return "";
        }

        // $ReceiptTaxInfo$
        String ret = "";
        for (TaxEntry taxEntry : taxList) {
            ret += "<justify>";
            ret += taxEntry.taxChar;
            if (p_printColumnHeader){
                ret += " " + ContextManager.getString(TaxModes.getTaxMode() == 1 ? R.string.lbl_inclusive : R.string.lbl_additionally);
            }
            ret += " " + Utility.formatRounded(taxEntry.taxRate, 1, Utility.FLEXIBLE_ONE_DECIMAL_FORMAT) + "% " + ContextManager.getString(R.string.lbl_VAT);
            // The "on <net amount>" part needs at least 38 columns with the label or 32 without,
            // so a 32-column printer shows it only when p_printColumnHeader is false.
            if (p_printer.getLineWidth() >= (p_printColumnHeader ? 38 : 32))
                ret += " " + ContextManager.getString(R.string.lbl_on) + " " + Utility.formatRounded(taxEntry.netAmount, 2, Utility.TWO_DECIMAL_FORMAT);
            ret += "<|>";
            ret += " " + Utility.formatRounded(taxEntry.taxAmount, 2, Utility.TWO_DECIMAL_FORMAT);
            ret += "</justify><br>";
        }

        return ret;
    }

    /**
     * Fixed-width table: the VAT column is 8 wide and the others 9, so the net column needs 8+9+9
     * = 26 columns and the gross column 8+9+9+9 = 35, matching the width checks.
     */
    protected String printTaxInfo2(Printer p_printer, boolean p_printColumnHeader){
        if (TaxModes.getTaxMode() == 0){
            return "";
        }

        // $ReceiptTaxInfo2$
        String ret = "";
        // A 30-column printer therefore gets VAT, net and tax columns but no gross column, both in
        // the header and in each row.
        ret += alignRight(ContextManager.getString(R.string.lbl_VAT), 8);
        if (p_printer.getLineWidth() >= 26)
            ret += alignRight(ContextManager.getString(R.string.lbl_cashNet), 9);
        ret += alignRight(ContextManager.getString(R.string.lbl_tax), 9);
        if (p_printer.getLineWidth() >= 35)
            ret += alignRight(ContextManager.getString(R.string.lbl_cashGross), 9);
        ret += "<br>";

        for (TaxEntry taxEntry : taxList) {
            ret += taxEntry.taxChar;
            // The letter takes one character and the rate is right-aligned in 7, so each row's
            // first field is 8 wide like the VAT header.
            ret += alignRight(Utility.formatRounded(taxEntry.taxRate, 1, Utility.FLEXIBLE_ONE_DECIMAL_FORMAT) + "%", 7);
            if (p_printer.getLineWidth() >= 26)
                ret += alignRight(Utility.formatRounded(taxEntry.netAmount, 2, Utility.TWO_DECIMAL_FORMAT), 9);
            ret += alignRight(Utility.formatRounded(taxEntry.taxAmount, 2, Utility.TWO_DECIMAL_FORMAT), 9);
            if (p_printer.getLineWidth() >= 35)
                ret += alignRight(Utility.formatRounded(taxEntry.netAmount + taxEntry.taxAmount, 2, Utility.TWO_DECIMAL_FORMAT), 9);
            ret += "<br>";
        }

        return ret;
    }

    /**
     * Prints one block per tax entry: a heading line with letter, inclusive or additional label
     * and rate, then net, tax and gross lines with labels padded to 8, values right-aligned in 8
     * and the currency, and a blank line after each block.
     */
    protected String printTaxInfo3(Printer p_printer, boolean p_printColumnHeader){
        if (TaxModes.getTaxMode() == 0)	{
            return "";
        }

        // $ReceiptTaxInfo3$
        String ret = "";
        for (TaxEntry taxEntry : taxList) {
            ret += taxEntry.taxChar;
            ret += " " + ContextManager.getString(TaxModes.getTaxMode() == 1 ? R.string.lbl_inclusive : R.string.lbl_additionally);
            ret += " " + Utility.formatRounded(taxEntry.taxRate, 1, Utility.FLEXIBLE_ONE_DECIMAL_FORMAT) + "% " + ContextManager.getString(R.string.lbl_VAT) + "<br>";
            ret += alignLeft(ContextManager.getString(R.string.lbl_cashNet), 8);
            ret += " " + alignRight(Utility.formatRounded(taxEntry.netAmount, 2, Utility.TWO_DECIMAL_FORMAT), 8);
            ret += " " + Setting.CURRENCY.getValue() + "<br>";
            ret += alignLeft(ContextManager.getString(R.string.lbl_tax), 8);
            ret += " " + alignRight(Utility.formatRounded(taxEntry.taxAmount, 2, Utility.TWO_DECIMAL_FORMAT), 8);
            ret += " " + Setting.CURRENCY.getValue()  + "<br>";
            ret += alignLeft(ContextManager.getString(R.string.lbl_cashGross), 8);
            ret += " " + alignRight(Utility.formatRounded(taxEntry.netAmount + taxEntry.taxAmount, 2, Utility.TWO_DECIMAL_FORMAT), 8);
            ret += " " + Setting.CURRENCY.getValue() + "<br>";
            ret += "<br>";
        }

        return ret;
    }

    /**
     * Substitutes tokens in a fixed order: add-on text, header and footer text, product, current
     * position, receipt, closing-run and report data, then printer and layout tags; any exception
     * stops the work and the text replaced so far is returned.
     */
    public String replaceVariables(Printer p_printer, PrintDataMap p_data, String p_template) {
        String ret = p_template;
        // Read once per call; only editions 2 and 3 may print the logo further down.
        int edition = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION);
        String replaceValue = "";
        try {
            Product product = null;
            Receipt receipt = null;
            ReceiptPosition receiptPosition = null;
            DaldaFen daldaFen = null;
            Report report = null;
            if(p_data != null){
                product = (Product) p_data.get(PrintDataMap.PrintDataKey.OBJECT_PRODUCT);
                receipt = (Receipt) p_data.get(PrintDataMap.PrintDataKey.OBJECT_RECEIPT);
                receiptPosition = (ReceiptPosition) p_data.get(PrintDataMap.PrintDataKey.OBJECT_RECEIPT_POSITION);
                daldaFen = (DaldaFen) p_data.get(PrintDataMap.PrintDataKey.OBJECT_CLOSING_RUN);
                report = (Report) p_data.get(PrintDataMap.PrintDataKey.OBJECT_REPORT);
                // A stored receipt position overrides any product passed in the map, so position
                // passes always show the position's own product.
                if (receiptPosition != null && receiptPosition.getId() != -1){
                    product = receiptPosition.getProduct();
                }
            }

            // The flag is compared by identity with Boolean.TRUE, which matches autoboxed true
            // values.
            if (p_data != null && p_data.get(PrintDataMap.PrintDataKey.BOOL_PRINT_ADDONTEXT1) == Boolean.TRUE) {
                replaceValue = Setting.ADDON_TEXT.getValue();
                if (replaceValue == null) {
                    replaceValue = "";
                } else if (replaceValue.equals("<default>")) {
                    replaceValue = ContextManager.getContext().getString(R.string.txt_addonText1Default);
                }
                // This first replacement starts from p_template; every later step works on ret,
                // and newlines are removed so the add-on text stays on one line.
                ret = replaceSymbol(p_template, VAR_ADDONTEXT1, replaceValue.replace("\n", ""));
            } else {
                ret = replaceSymbol(p_template, VAR_ADDONTEXT1, "");
            }

            // Header and footer texts are filled only when the printer enables them; otherwise the
            // tokens vanish.
            replaceValue = (p_printer.isHeaderTextPrintEnabled() ? Setting.HEADER_TEXT.getValue() : "");
            ret = replaceSymbol(ret, VAR_HEADERTEXT, replaceValue);

            replaceValue = (p_printer.isFooterTextPrintEnabled() ? Setting.FOOTER_TEXT.getValue() : "");
            ret = replaceSymbol(ret, VAR_FOOTERTEXT, replaceValue);

            // Product id -1 counts as no product, and all product tokens are then blanked.
            if (product != null && product.getId() != -1) {
                replaceValue = product.getProductNumber();
                ret = replaceSymbol(ret, VAR_PRODUCT_NUMBER, replaceValue);
                // Only the first line of the product number is used, padded with '0' to 7
                // characters by Utility.padString.
                replaceValue = Utility.padString(product.getProductNumber().split("\n", 2)[0], '0', 7, true, false);
                ret = replaceSymbol(ret, VAR_PRODUCT_NUMBER_EAN13, replaceValue);
                replaceValue = product.getProductGroup().getText();
                ret = replaceSymbol(ret, VAR_PRODUCT_GROUP_TEXT, replaceValue);
                replaceValue = product.getTextShort();
                ret = replaceSymbol(ret, VAR_PRODUCT_TEXT_SHORT, replaceValue);
                replaceValue = product.getTextLong();
                // An empty long text falls back to the short text, so the long-text token is never
                // blank when a short text exists.
                if (replaceValue.length() == 0) {
                    replaceValue = product.getTextShort();
                }
                ret = replaceSymbol(ret, VAR_PRODUCT_TEXT_LONG, replaceValue);
                replaceValue = product.getMemoText();
                ret = replaceSymbol(ret, VAR_PRODUCT_MEMO_TEXT, replaceValue);
                double productSalesPrice = product.getPrice(1, 0.0);
                ret = replaceSymbol(ret, VAR_PRODUCT_SALESPRICE, productSalesPrice, 2, Utility.SIGNED_TWO_DECIMAL_FORMAT);
                ret = replaceSymbol(ret, VAR_PRODUCT_DEPOSITPRICE, product.getDepositPrice(), 2, Utility.SIGNED_TWO_DECIMAL_FORMAT);
                ret = replaceSymbol(ret, VAR_PRODUCT_QUANTITY_UNIT, product.getQuantityUnitOrDefault());
                ret = replaceSymbol(ret, VAR_PRODUCT_VARIANTS, productVariants(product, p_printer));
            } else {
                ret = replaceSymbol(ret, VAR_PRODUCT_NUMBER, "");
                ret = replaceSymbol(ret, VAR_PRODUCT_NUMBER_EAN13, "");
                ret = replaceSymbol(ret, VAR_PRODUCT_GROUP_TEXT, "");
                ret = replaceSymbol(ret, VAR_PRODUCT_TEXT_SHORT, "");
                ret = replaceSymbol(ret, VAR_PRODUCT_TEXT_LONG, "");
                ret = replaceSymbol(ret, VAR_PRODUCT_MEMO_TEXT, "");
                ret = replaceSymbol(ret, VAR_PRODUCT_SALESPRICE, "");
                ret = replaceSymbol(ret, VAR_PRODUCT_DEPOSITPRICE, "");
                ret = replaceSymbol(ret, VAR_PRODUCT_QUANTITY_UNIT, "");
                ret = replaceSymbol(ret, VAR_PRODUCT_VARIANTS, "");
            }

            // Cancelled positions still reach this block when a caller passes them; they get the
            // cancel label as prefix and are handled separately in the not-printed tokens.
            if (receiptPosition != null && receiptPosition.getStatus() != ReceiptStatus.DELETED) {
                // Reassigned here because the product from the map may be null or differ when the
                // position id is -1.
                product = receiptPosition.getProduct();
                // The prefix applies when either the position or the whole receipt is cancelled.
                String stornoPrefix = (receiptPosition.getStatus() == ReceiptStatus.CANCELED || receipt.getStatusValue() == ReceiptStatus.CANCELED
                        ? ContextManager.getString(R.string.lbl_receiptCancelUpperCase) + " " : "");
                // The single-line form keeps only the text before the first newline, while the
                // full form keeps every line.
                ret = replaceSymbol(ret, VAR_RECEIPT_POS_TEXT_SINGLELINE, stornoPrefix + receiptPosition.getPosTextShort().split("\n", 2)[0]);
                ret = replaceSymbol(ret, VAR_RECEIPT_POS_TEXT, stornoPrefix + receiptPosition.getPosTextShort());
                ret = replaceSymbol(ret, VAR_RECEIPT_POS_MEMOTEXT, receiptPosition.getMemoText());
                ret = replaceSymbol(ret, VAR_RECEIPT_POS_KEYWORD_HEADLINE, null);
                ret = replaceSymbol(ret, VAR_COUPON_NUMBER, couponNumber(receiptPosition));
                ret = replaceSymbol(ret, VAR_COUPON_TEXT, couponText(receiptPosition));
                ret = replaceSymbol(ret, VAR_COUPON_VALUE, couponValue(receiptPosition));
                ret = replaceSymbol(ret, VAR_COUPON_VALIDITY, couponValidity(receiptPosition));
                ret = replaceSymbol(ret, VAR_WAREHOUSE_NUMBER, warehouseNumber(receiptPosition));
                ret = replaceSymbol(ret, VAR_WAREHOUSE_TEXT, warehouseText(receiptPosition));
                ret = replaceSymbol(ret, VAR_RECEIPT_POS_USERNAME, receiptPosition.getChangedUser().getUserName());
                ret = replaceSymbol(ret, VAR_RECEIPT_POS_USERNUMBER, receiptPosition.getChangedUser().getUserNumber());

                // Scale data is optional; without it, all three scale tokens are blanked.
                JSONObject scaleDataJson = receiptPosition.getContextData();
                if(scaleDataJson != null){
                    try {
                        JSONObject scaleData = scaleDataJson.getJSONObject("scaleData");
                        WeightSource tareType = WeightSource.parse(scaleData.getString("tareType"));
                        // Tare type NONE means no scale weighing to report, so the tokens become
                        // empty.
                        if(tareType == WeightSource.NONE) {
                            ret = replaceSymbol(ret, VAR_RECEIPT_POS_SCALE_WEIGHT_GROSS, "");
                            ret = replaceSymbol(ret, VAR_RECEIPT_POS_SCALE_WEIGHT_TARE, "");
                            ret = replaceSymbol(ret, VAR_RECEIPT_POS_SCALE_TARE_TYPE, "");
                        } else {
                            double weightGross = scaleData.getDouble("weightGross");
                            double weightTare = scaleData.getDouble("weightTare");
                            String tareTypeStr = tareType.getCodePrefix();
                            // Weights use the product's own rounding and number format, like the
                            // quantity does.
                            ret = replaceSymbol(ret, VAR_RECEIPT_POS_SCALE_WEIGHT_GROSS, weightGross, product.getRoundedPlaces(weightGross), product.getDecimalFormat());
                            ret = replaceSymbol(ret, VAR_RECEIPT_POS_SCALE_WEIGHT_TARE, weightTare, product.getRoundedPlaces(weightTare), product.getDecimalFormat());
                            ret = replaceSymbol(ret, VAR_RECEIPT_POS_SCALE_TARE_TYPE, tareTypeStr);
                        }
                    }catch (Exception e){
                        AppLog.errorThrowable("PrintForm.replaceVariables: could not read receipt position scale context data.", e);
                    }
                } else {
                    ret = replaceSymbol(ret, VAR_RECEIPT_POS_SCALE_WEIGHT_GROSS, "");
                    ret = replaceSymbol(ret, VAR_RECEIPT_POS_SCALE_WEIGHT_TARE, "");
                    ret = replaceSymbol(ret, VAR_RECEIPT_POS_SCALE_TARE_TYPE, "");
                }

                PriceLevel priceLevel = PriceLevel.getByLevel(receiptPosition.getPriceLevel());
                // The price level name is printed only for levels flagged to print on receipts.
                if (priceLevel.isPrintOnReceipt()) {
                    ret = replaceSymbol(ret, VAR_RECEIPT_POS_PRICE_LEVEL_NAME, priceLevel.getName());
                } else {
                    ret = replaceSymbol(ret, VAR_RECEIPT_POS_PRICE_LEVEL_NAME, "");
                }
                // Text-only positions get every numeric token blanked and are never added to the
                // tax list, so they receive no tax letter.
                if (receiptPosition.getProductType() != Product.ProductType.TEXT_ONLY) {
                    ret = replaceSymbol(ret, VAR_RECEIPT_POS_QUANTITY, receiptPosition.getQuantity(), product.getRoundedPlaces(receiptPosition.getQuantity()), product.getDecimalFormat());
                    // Example: 1.25 kg becomes 125, while 3 pieces stay 3; the sign is dropped for
                    // the EAN13 form.
                    double absQuantity = Math.abs(receiptPosition.getQuantity() * (product.getQuantityUnitOrDefault().equals("kg") ? 100 : 1));
                    ret = replaceSymbol(ret, VAR_RECEIPT_POS_QUANTITY_EAN13, absQuantity, 0, Utility.FIVE_DIGIT_FORMAT);
                    ret = replaceSymbol(ret, VAR_RECEIPT_POS_QUANTITY_UNIT, receiptPosition.getQuantityUnit());

                    // tax mode 2 prints net prices, all other modes gross prices
                    double receiptPosPriceSingle;
                    double receiptPosPriceSingleWithoutDiscount;
                    double receiptPosPriceSum;
                    double receiptPosPriceSumWithoutDiscount;
                    double receiptPosDepositPriceSingle;
                    double receiptPosDepositPriceSum;
                    // The without-discount sum is quantity times the single price without
                    // discount, for example 3 × 2.00 = 6.00.
                    if(TaxModes.getTaxMode() == 2) {
                        receiptPosPriceSingle = receiptPosition.getSalesPrice();
                        receiptPosPriceSingleWithoutDiscount = receiptPosition.getNetAfterDiscount(true);
                        receiptPosPriceSum = receiptPosition.getNetTotal();
                        receiptPosPriceSumWithoutDiscount = receiptPosition.getQuantity() * receiptPosPriceSingleWithoutDiscount;
                        receiptPosDepositPriceSingle = receiptPosition.getDepositPricePerUnit();
                        receiptPosDepositPriceSum = receiptPosition.getTotalNetPrice();
                    } else {
                        receiptPosPriceSingle = receiptPosition.getSalesPriceGross();
                        receiptPosPriceSingleWithoutDiscount = receiptPosition.getGrossAfterDiscount(true);
                        receiptPosPriceSum = receiptPosition.getTotalGross();
                        receiptPosPriceSumWithoutDiscount = receiptPosition.getQuantity() * receiptPosPriceSingleWithoutDiscount;
                        receiptPosDepositPriceSingle = receiptPosition.getDepositPriceGross();
                        receiptPosDepositPriceSum = receiptPosition.getTotalGrossPrice();
                    }
                    ret = replaceSymbol(ret, VAR_RECEIPT_POS_PRICE_SINGLE, receiptPosPriceSingle, 2, Utility.SIGNED_TWO_DECIMAL_FORMAT);
                    // The single price times 100 with the sign dropped, so 2.49 becomes about 249
                    // before FIVE_DIGIT_FORMAT.
                    ret = replaceSymbol(ret, VAR_RECEIPT_POS_PRICE_SINGLE_EAN13, Math.abs(receiptPosPriceSingle * 100), 0, Utility.FIVE_DIGIT_FORMAT);
                    ret = replaceSymbol(ret, VAR_RECEIPT_POS_PRICE_SINGLE_WITHOUT_DISCOUNT, receiptPosPriceSingleWithoutDiscount, 2, Utility.SIGNED_TWO_DECIMAL_FORMAT);
                    ret = replaceSymbol(ret, VAR_RECEIPT_POS_PRICE_SUM, receiptPosPriceSum, 2, Utility.SIGNED_TWO_DECIMAL_FORMAT);
                    ret = replaceSymbol(ret, VAR_RECEIPT_POS_PRICE_SUM_EAN13, Math.abs(receiptPosPriceSum * 100), 0, Utility.FIVE_DIGIT_FORMAT);
                    ret = replaceSymbol(ret, VAR_RECEIPT_POS_PRICE_SUM_WITHOUT_DISCOUNT, receiptPosPriceSumWithoutDiscount, 2, Utility.SIGNED_TWO_DECIMAL_FORMAT);

                    ret = replaceSymbol(ret, VAR_RECEIPT_POS_DEPOSIT_PRICE_SINGLE, receiptPosDepositPriceSingle, 2, Utility.SIGNED_TWO_DECIMAL_FORMAT);
                    ret = replaceSymbol(ret, VAR_RECEIPT_POS_DEPOSIT_PRICE_SUM, receiptPosDepositPriceSum, 2, Utility.SIGNED_TWO_DECIMAL_FORMAT);

                    // For a cancelled position or receipt, the NOTPRINTED tokens show the
                    // voucher-printed quantities and the sums are not added to subTotalNotPrinted.
                    if (receiptPosition.getStatus() == ReceiptStatus.CANCELED || receipt.getStatusValue() == ReceiptStatus.CANCELED) {
                        ret = replaceSymbol(ret, VAR_RECEIPT_POS_QUANTITY_NOTPRINTED, receiptPosition.getVoucherPrintedQuantity(), 6, Utility.UP_TO_SIX_DECIMAL_FORMAT);
                        ret = replaceSymbol(ret, VAR_RECEIPT_POS_QUANTITY_NOTPRINTED_EAN13, Math.abs(receiptPosition.getVoucherPrintedQuantity() * (product.getQuantityUnitOrDefault().equals("kg") ? 100 : 1)), 0, Utility.FIVE_DIGIT_FORMAT);
                        ret = replaceSymbol(ret, VAR_RECEIPT_POS_PRICE_SUM_NOTPRINTED, receiptPosPriceSingle*receiptPosition.getVoucherPrintedQuantity(), 2, Utility.SIGNED_TWO_DECIMAL_FORMAT);

                        ret = replaceSymbol(ret, VAR_RECEIPT_POS_DEPOSIT_QUANTITY_NOTPRINTED, receiptPosition.getDepositVoucherPrintedQuantityValue(), 6, Utility.UP_TO_SIX_DECIMAL_FORMAT);
                        ret = replaceSymbol(ret, VAR_RECEIPT_POS_DEPOSIT_PRICE_SUM_NOTPRINTED, receiptPosDepositPriceSingle*receiptPosition.getDepositVoucherPrintedQuantityValue(), 2, Utility.SIGNED_TWO_DECIMAL_FORMAT);
                    } else {
                        // Otherwise the remaining quantity is quantity minus voucher-printed
                        // quantity: with quantity 5, 2 already printed and price 1.50, the token
                        // shows 3 and the sum 4.50, which is added to the subtotal.
                        ret = replaceSymbol(ret, VAR_RECEIPT_POS_QUANTITY_NOTPRINTED, receiptPosition.getQuantity() - receiptPosition.getVoucherPrintedQuantity(), product.getRoundedPlaces(receiptPosition.getQuantity()), product.getDecimalFormat());
                        ret = replaceSymbol(ret, VAR_RECEIPT_POS_QUANTITY_NOTPRINTED_EAN13, Math.abs((receiptPosition.getQuantity() - receiptPosition.getVoucherPrintedQuantity()) * (product.getQuantityUnitOrDefault().equals("kg") ? 100 : 1)), 0, Utility.FIVE_DIGIT_FORMAT);
                        double receiptPosSumNotPrinted = receiptPosPriceSingle * (receiptPosition.getQuantity() - receiptPosition.getVoucherPrintedQuantity());
                        subTotalNotPrinted = subTotalNotPrinted + receiptPosSumNotPrinted;
                        ret = replaceSymbol(ret, VAR_RECEIPT_POS_PRICE_SUM_NOTPRINTED, receiptPosSumNotPrinted, 2, Utility.SIGNED_TWO_DECIMAL_FORMAT);

                        ret = replaceSymbol(ret, VAR_RECEIPT_POS_DEPOSIT_QUANTITY_NOTPRINTED, receiptPosition.getQuantity() - receiptPosition.getDepositVoucherPrintedQuantityValue(), 6, Utility.UP_TO_SIX_DECIMAL_FORMAT);
                        // Deposits follow the same rule with the deposit voucher quantity, and
                        // their remaining sum also goes into subTotalNotPrinted.
                        double receiptPosDepositSumNotPrinted = receiptPosDepositPriceSingle * (receiptPosition.getQuantity() - receiptPosition.getDepositVoucherPrintedQuantityValue());
                        subTotalNotPrinted = subTotalNotPrinted + receiptPosDepositSumNotPrinted;
                        ret = replaceSymbol(ret, VAR_RECEIPT_POS_DEPOSIT_PRICE_SUM_NOTPRINTED, receiptPosDepositSumNotPrinted, 2, Utility.SIGNED_TWO_DECIMAL_FORMAT);
                    }
                    String replaceValueDiscountGross = "";
                    String replaceValueDiscountGrossLineInfo = "";
                    // Only discounts of type 0 are listed and summed; other types are ignored
                    // here.
                    for (ReceiptPositionDiscount receiptPositionDiscount: receiptPosition.getDiscounts()) {
                        if (receiptPositionDiscount.getType() == 0){
                            replaceValueDiscountGross += (replaceValueDiscountGross.length() > 0 ? ". " : "");
                            replaceValueDiscountGross += receiptPositionDiscount.getText();
                            double receiptPositionDiscountPrice = receiptPositionDiscount.getGrossAmount();
                            // In tax mode 2 the printed discount line shows the base amount, while
                            // the running total below always uses the gross amount.
                            if(TaxModes.getTaxMode() == 2) {
                                receiptPositionDiscountPrice = receiptPositionDiscount.getBaseAmount();
                            }
                            // Each discount is rounded to two decimals before it is added: gross
                            // 0.333 with quantity 3 adds 1.00.
                            discountPriceGrossTotal += Utility.roundDouble(receiptPositionDiscount.getGrossAmount()
                                    * receiptPosition.getQuantity(), 2);

                            // Each line carries the tax-char token, which the replacement further
                            // down fills because it runs after this text is inserted; in tax mode
                            // 0 no token is appended.
                            replaceValueDiscountGrossLineInfo += (replaceValueDiscountGrossLineInfo.length() > 0 ? "<br>" : "")
                                    + "<justify>"
                                    + receiptPositionDiscount.getText()
                                    + "<|>"
                                    + Utility.formatRounded(-1 * receiptPositionDiscountPrice
                                        * receiptPosition.getQuantity(), 2, Utility.SIGNED_TWO_DECIMAL_FORMAT)
                                    + (TaxModes.getTaxMode() != 0 ? " " + VAR_RECEIPT_POS_TAX_CHAR : "")
                                    + "</justify>";
                        }
                    }
                    ret = replaceSymbol(ret, VAR_RECEIPT_POS_DISCOUNTINFO, replaceValueDiscountGross);
                    ret = replaceSymbol(ret, VAR_RECEIPT_POS_DISCOUNTINFO_WITH_PRICE, replaceValueDiscountGrossLineInfo);
                    // Adds this position to the tax list and prints its letter, so running
                    // replaceVariables twice for the same position counts its amounts twice.
                    ret = replaceSymbol(ret, VAR_RECEIPT_POS_TAX_CHAR, String.valueOf(addToTaxList(receiptPosition)));
                } else {
                    ret = replaceSymbol(ret, VAR_RECEIPT_POS_QUANTITY, "");
                    ret = replaceSymbol(ret, VAR_RECEIPT_POS_QUANTITY_EAN13, "");
                    ret = replaceSymbol(ret, VAR_RECEIPT_POS_QUANTITY_UNIT, "");
                    ret = replaceSymbol(ret, VAR_RECEIPT_POS_PRICE_SINGLE, "");
                    ret = replaceSymbol(ret, VAR_RECEIPT_POS_PRICE_SINGLE_EAN13, "");
                    ret = replaceSymbol(ret, VAR_RECEIPT_POS_PRICE_SINGLE_WITHOUT_DISCOUNT, "");
                    ret = replaceSymbol(ret, VAR_RECEIPT_POS_PRICE_SUM, "");
                    ret = replaceSymbol(ret, VAR_RECEIPT_POS_PRICE_SUM_EAN13, "");
                    ret = replaceSymbol(ret, VAR_RECEIPT_POS_PRICE_SUM_WITHOUT_DISCOUNT, "");
                    ret = replaceSymbol(ret, VAR_RECEIPT_POS_DEPOSIT_PRICE_SINGLE, "");
                    ret = replaceSymbol(ret, VAR_RECEIPT_POS_DEPOSIT_PRICE_SUM, "");
                    ret = replaceSymbol(ret, VAR_RECEIPT_POS_QUANTITY_NOTPRINTED, "");
                    ret = replaceSymbol(ret, VAR_RECEIPT_POS_QUANTITY_NOTPRINTED_EAN13, "");
                    ret = replaceSymbol(ret, VAR_RECEIPT_POS_PRICE_SUM_NOTPRINTED, "");
                    ret = replaceSymbol(ret, VAR_RECEIPT_POS_DEPOSIT_QUANTITY_NOTPRINTED, "");
                    ret = replaceSymbol(ret, VAR_RECEIPT_POS_DEPOSIT_PRICE_SUM_NOTPRINTED, "");
                    ret = replaceSymbol(ret, VAR_RECEIPT_POS_DISCOUNTINFO, "");
                    ret = replaceSymbol(ret, VAR_RECEIPT_POS_DISCOUNTINFO_WITH_PRICE, "");
                    ret = replaceSymbol(ret, VAR_RECEIPT_POS_TAX_CHAR, "");
                }
            }

            // In print this is the final pass, after every position pass has added its share.
            if (receipt != null && receiptPosition == null) {
                ret = replaceSymbol(ret, VAR_RECEIPT_SUBTOTAL_NOTPRINTED, subTotalNotPrinted, 2, Utility.SIGNED_TWO_DECIMAL_FORMAT);
            }

            if (receipt != null) {
                // Receipt types 0 and 2 both print the upper-case invoice label; any other type
                // prints Receipt.typeName.
                if (receipt.getReceiptType() != 0 && receipt.getReceiptType() != 2) {
                    ret = replaceSymbol(ret, VAR_RECEIPT_TYPE, Receipt.typeName(receipt.getReceiptType()));
                } else {
                    ret = replaceSymbol(ret, VAR_RECEIPT_TYPE, ContextManager.getString(R.string.lbl_invoiceUpper));
                }
                // In demo mode the receipt number gets a bracketed demo label appended.
                String addon = (LicenseManager.isDemoActive() ? " (" + ContextManager.getString(R.string.lbl_demo) + ")" : "");
                ret = replaceSymbol(ret, VAR_RECEIPT_NUMBER, receipt.getReceiptNumber() + addon);
                // The copy label appears once the invoice has been printed at least once before.
                ret = replaceSymbol(ret, VAR_ISCOPYPRINT, receipt.getInvoicePrintedQuantity() == 0 ? "" : ContextManager.getString(R.string.lbl_printCopy));
                ret = replaceSymbol(ret, VAR_RECEIPT_USERNAME, receipt.getChangedUser().getUserName());
                ret = replaceSymbol(ret, VAR_RECEIPT_USERNUMBER, receipt.getChangedUser().getUserNumber());
                ret = replaceSymbol(ret, VAR_RECEIPT_DATETIME, receipt.getDateTime().toString(Utility.DATE_TIME_MINUTES_FORMAT));
                ret = replaceSymbol(ret, VAR_RECEIPT_DATE, receipt.getDateTime().toString(Utility.DATE_FORMAT_DOTTED));
                ret = replaceSymbol(ret, VAR_RECEIPT_MEMOTEXT, receipt.getMemoText());
                ret = replaceSymbol(ret, VAR_RECEIPT_REMARK, receipt.getRemark());
                // With alternative tax mode 0 the token is empty; otherwise the receipt's tax mode
                // value picks label setting 2 when it is 2 and label setting 1 for every other
                // value.
                if (TaxModes.getTaxAlternativeMode() == 0) {
                    ret = replaceSymbol(ret, VAR_RECEIPT_TAXMODE, "");
                } else {
                    ret = replaceSymbol(ret, VAR_RECEIPT_TAXMODE, (receipt.getTaxModeValue() == 2 ? Setting.TAX_ALTERNATIVE_LABEL2 : Setting.TAX_ALTERNATIVE_LABEL1).getValue());
                }
                // Each tax table is built only if its token is present, so unused layouts cost
                // nothing.
                if (ret.contains(VAR_RECEIPT_TAXINFO)) {
                    ret = replaceSymbol(ret, VAR_RECEIPT_TAXINFO, printTaxInfo(p_printer, true));
                }
                if (ret.contains(VAR_RECEIPT_TAXINFO2)) {
                    ret = replaceSymbol(ret, VAR_RECEIPT_TAXINFO2, printTaxInfo2(p_printer, true));
                }
                if (ret.contains(VAR_RECEIPT_TAXINFO3)) {
                    ret = replaceSymbol(ret, VAR_RECEIPT_TAXINFO3, printTaxInfo3(p_printer, true));
                }
                ret = replaceSymbol(ret, VAR_RECEIPT_PAYMENTMETHOD, receipt.getPaymentMethodOrDefault(true));
                // The payment driver is chosen from the receipt's signature text and renders its
                // own transaction lines.
                ret = replaceSymbol(ret, VAR_RECEIPT_PAYMENTTRANSACTIONDATA,
                        PaymentMethodType.fromConfig(receipt.getSignature()).getDriver().getPrintableText(receipt.getSignature())
                );

                ret = replaceSymbol(ret, VAR_RECEIPT_SUM_NET, receipt.getAmountSumNet(), 2, Utility.SIGNED_TWO_DECIMAL_FORMAT);
                // Both this token and the split token further down are filled from
                // getAmountSumNetValue.
                ret = replaceSymbol(ret, VAR_RECEIPT_SUM_GROSS, receipt.getAmountSumNetValue(), 2, Utility.SIGNED_TWO_DECIMAL_FORMAT);
                ret = replaceSymbol(ret, VAR_RECEIPT_SUM_GROSS_EAN13, Math.abs(receipt.getAmountSumNetValue() * 100), 0, Utility.FIVE_DIGIT_FORMAT);
                // The tax sum comes from the tax list, so it reflects only the positions processed
                // since the last reset.
                ret = replaceSymbol(ret, VAR_RECEIPT_SUM_TAXES, taxListSum(), 2, Utility.SIGNED_TWO_DECIMAL_FORMAT);
                ret = replaceSymbol(ret, VAR_RECEIPT_SUM_DEPOSIT, receipt.getAmountSumDeposit(), 2, Utility.SIGNED_TWO_DECIMAL_FORMAT);
                ret = replaceSymbol(ret, VAR_RECEIPT_SUM_GIVEN, receipt.getAmountGivenValue(), 2, Utility.SIGNED_TWO_DECIMAL_FORMAT);
                ret = replaceSymbol(ret, VAR_RECEIPT_SUM_CHANGE, receipt.getAmountChange(), 2, Utility.SIGNED_TWO_DECIMAL_FORMAT);
                ret = replaceSymbol(ret, VAR_RECEIPT_POS_COUNT, Integer.toString(receipt.getPosCount()));
                ret = replaceSymbol(ret, VAR_RECEIPT_POS_QUANTITY_SUM, receipt.getTotalQuantity(), 6, Utility.UP_TO_SIX_DECIMAL_FORMAT);
                ret = replaceSymbol(ret, VAR_RECEIPT_SUM_TIP, receipt.getAmountTipValue(), 2, Utility.SIGNED_TWO_DECIMAL_FORMAT);
                ret = replaceSymbol(ret, VAR_RECEIPT_SUM_DISCOUNTS, discountPriceGrossTotal, 2, Utility.SIGNED_TWO_DECIMAL_FORMAT);

                // Digitale Belege
                Boolean showDigitalReceiptsHint = Setting.DIGITAL_RECEIPT_SHOW_ON_PRINTOUT.getBoolean();
                String digitalReceiptsUrl = "";
                String digitalReceiptsHintText = "";
                // The URL and hint need the printout setting and DigitalReceiptManager both
                // enabled; an empty hint setting falls back to the default resource text.
                if (showDigitalReceiptsHint && DigitalReceiptManager.isEnabled()) {
                    digitalReceiptsUrl = DigitalReceiptManager.getInstance().getReceiptUrl(receipt);
                    digitalReceiptsHintText = (Setting.DIGITAL_RECEIPT_HINT_TEXT.getValue().isEmpty()
                            ? ContextManager.getString(R.string.lbl_digitalReceiptsHintTextDefault)
                            : Setting.DIGITAL_RECEIPT_HINT_TEXT.getValue());
                }
                ret = replaceSymbol(ret, VAR_RECEIPT_DIGITAL_RECEIPT_URL, digitalReceiptsUrl);
                ret = replaceSymbol(ret, VAR_RECEIPT_DIGITAL_RECEIPT_HINT, digitalReceiptsHintText);

                // text of all active text positions (position type 3)
                String replaceInfotext = "";
                // Collects non-empty short texts and memo texts of active type-3 positions, each
                // followed by a newline.
                for (ReceiptPosition pos : receipt.getPositions()) {
                    if (pos.getStatus() != ReceiptStatus.CANCELED && pos.getStatus() != ReceiptStatus.DELETED && pos.getPosType() == 3) {
                        replaceInfotext += (pos.getPosTextShort().length() > 0 ? pos.getPosTextShort() + "\n" : "");
                        replaceInfotext += (pos.getMemoText().length() > 0 ? pos.getMemoText() + "\n" : "");
                    }
                }
                ret = replaceSymbol(ret, VAR_RECEIPT_TEXTPOS_SUMMARY, replaceInfotext);

                Customer customer = receipt.getCustomer();
                // The name joins title, academic title, name and second name, and skips empty
                // parts with their spaces, so title T, empty academic title, name N and empty
                // second name give "T N".
                if(p_printer.isCustomerPrintEnabled()){
                    replaceValue = (customer.getTitle().length() > 0 ? customer.getTitle() + " " : "")
                                    + (customer.getAcademicTitle().length() > 0 ? customer.getAcademicTitle() + " " : "")
                                    + customer.getName()
                                    + (customer.getName2().length() > 0 ? " " + customer.getName2() : "");
                } else {
                    replaceValue = "";
                }

                ret = replaceSymbol(ret, VAR_CUSTOMER_NAME, replaceValue);
                // The address is the street, then a "postal code city" line if either part is
                // non-empty, then a country line if present.
                ret = replaceSymbol(ret, VAR_CUSTOMER_ADDRESS, p_printer.isCustomerPrintEnabled()
                        ? customer.getStreet()
                            + ((customer.getPostalCode().length() > 0 || customer.getCity().length() > 0) ? "\n" + customer.getPostalCode() + " " + customer.getCity() : "")
                            + (customer.getCountry().length() > 0 ? "\n" + customer.getCountry() : "")
                        : "");
                ret = replaceSymbol(ret, VAR_CUSTOMER_STREET, p_printer.isCustomerPrintEnabled() ? customer.getStreet() : "");
                ret = replaceSymbol(ret, VAR_CUSTOMER_CITY, p_printer.isCustomerPrintEnabled() ? customer.getPostalCode() + " " + customer.getCity() : "");
                ret = replaceSymbol(ret, VAR_CUSTOMER_COUNTRY, p_printer.isCustomerPrintEnabled() ? customer.getCountry() : "");
                // The customer number comes from the receipt rather than from the customer record.
                ret = replaceSymbol(ret, VAR_CUSTOMER_NUMBER, p_printer.isCustomerPrintEnabled() ? receipt.getCustomerNumber() : "");
                ret = replaceSymbol(ret, VAR_CUSTOMER_GROUP, p_printer.isCustomerPrintEnabled() ? customer.getCustomerGroup().getName() : "");
                ret = replaceSymbol(ret, VAR_CUSTOMER_PHONE_PRIVAT, p_printer.isCustomerPrintEnabled() ? customer.getPhonePrivate() : "");
                ret = replaceSymbol(ret, VAR_CUSTOMER_PHONE_OFFICE, p_printer.isCustomerPrintEnabled() ? customer.getPhoneOffice() : "");
                ret = replaceSymbol(ret, VAR_CUSTOMER_PHONE_MOBILE, p_printer.isCustomerPrintEnabled() ? customer.getPhoneMobile() : "");
                ret = replaceSymbol(ret, VAR_CUSTOMER_EMAIL, p_printer.isCustomerPrintEnabled() ? customer.getEmail() : "");
                ret = replaceSymbol(ret, VAR_CUSTOMER_HOMEPAGE, p_printer.isCustomerPrintEnabled() ? customer.getHomepage() : "");
                ret = replaceSymbol(ret, VAR_CUSTOMER_MEMOTEXT, p_printer.isCustomerPrintEnabled() ? customer.getMemoText() : "");
                ret = replaceSymbol(ret, VAR_CUSTOMER_INVOICETEXT, p_printer.isCustomerPrintEnabled() ? customer.getInvoiceText() : "");
                ret = replaceSymbol(ret, VAR_CUSTOMER_CREDIT_INFO, p_printer.isCustomerPrintEnabled() ? customerCreditInfo(customer) : "");

                // Exactly one of the two signature tokens is filled: the QR code text when the
                // printer enables QR codes, the plain text otherwise.
                ret = replaceSymbol(ret, VAR_SIGNATURE_FOR_QRCODE, p_printer.isQrCodeEnabled() ? receipt.getCodeText(Receipt.ReceiptCodeType.QRCODE) : "");
                ret = replaceSymbol(ret, VAR_SIGNATURE_TEXT, p_printer.isQrCodeEnabled() ? "" : receipt.getCodeText(Receipt.ReceiptCodeType.TEXT));
                // Signature status 101 prints the smartcard error text; every other status leaves
                // the token empty.
                if(receipt.getSignatureStatus() == 101) {
                    ret = replaceSymbol(ret, VAR_SIGNATURE_STATUS, ContextManager.getString(R.string.txt_smartcardError));
                }  else {
                    ret = replaceSymbol(ret, VAR_SIGNATURE_STATUS, "");
                }
                // $ReceiptSumGrossSplit#<n>$: gross sum divided by n, rounded up
                Matcher amountSplitMatcher = REGEX_AMOUNT_SPLIT.matcher(ret);
                // appendReplacement and appendTail build the result in this buffer, so text
                // between and after the matches is kept.
                StringBuffer sb = new StringBuffer(ret.length());
                while (amountSplitMatcher.find()) {
                    String divisionString = amountSplitMatcher.group(1);
                    if (divisionString != null) {
                        try {
                            BigDecimal divisionValue = new BigDecimal(divisionString);
                            if (divisionValue.compareTo(BigDecimal.ONE) < 0) {
                                divisionValue = BigDecimal.ONE;
                            }
                            BigDecimal receiptSumGross = BigDecimal.valueOf(receipt.getAmountSumNetValue());
                            BigDecimal quotient = receiptSumGross.divide(divisionValue, 2, RoundingMode.UP);
                            amountSplitMatcher.appendReplacement(sb, Utility.formatDouble(quotient.doubleValue(), Utility.SIGNED_TWO_DECIMAL_FORMAT));
                        } catch (Exception e) {
                            // When a match fails, no replacement is appended and the token stays
                            // in the output as written.
                            AppLog.errorTagged("Speedy", "PrintForm.replaceVariables: Error parsing symbol 'ReceiptSumGrossSplit' " + e.getClass() + " " + e.getMessage());
                        }
                    }
                }
                // Copies the rest of the text after the last match; without it everything after
                // that match would be lost.
                amountSplitMatcher.appendTail(sb);
                ret = sb.toString();
            }

            if (daldaFen != null) {
                // Filled only when the data map holds a closing-run object; otherwise these tokens
                // are left as they are.
                ret = replaceSymbol(ret, VAR_DALDAFEN_NUMBER, daldaFen.getNumber());
                ret = replaceSymbol(ret, VAR_DALDAFEN_DATETIME, daldaFen.getDate().toString(Utility.DATE_TIME_MINUTES_FORMAT));
            }

            // Reports
            if (report != null){
                // Without a date interval the token is left untouched; an interval with an empty
                // display range prints the "all dates" label.
                if (report.hasDateInterval()){
                    String replaceDate = report.getDateInterval().getDisplayRange();
                    if(replaceDate.isEmpty()){
                        ret = replaceSymbol(ret, VAR_REPORT_DATE_INTERVAL, ContextManager.getString(R.string.lbl_dateAll));
                    } else {
                        ret = replaceSymbol(ret, VAR_REPORT_DATE_INTERVAL, replaceDate);
                    }
                }
                StringBuilder reportFilterText = new StringBuilder();
                String searchTerm = report.getSearchTerm();
                // A non-empty search term adds a "label: term" line ahead of the record filters.
                if (searchTerm != null && !searchTerm.isEmpty()) {
                    reportFilterText.append(ContextManager.getString(R.string.lbl_searchTerm)).append(": ").append(searchTerm).append("<br>");
                }
                List<BaseEntity> filterEntries = report.getFilterEntries();
                if (filterEntries != null && !filterEntries.isEmpty()){
                    RecordType none = RecordType.NONE;
                    // Filter entries are grouped by record type in declaration order, one line per
                    // type with comma-joined labels; NONE is never printed, so two products and
                    // one customer group give two lines.
                    for (RecordType recordType: RecordType.values()) {
                        StringBuilder recordLabel = new StringBuilder();
                        for (BaseEntity entity: filterEntries) {
                            if (entity.getEntityType() == recordType){
                                if (recordLabel.length() > 0) {
                                    recordLabel.append(", ");
                                }
                                recordLabel.append(entity.getLabel());
                            }
                        }
                        if(recordType != none && recordLabel.length() > 0) {
                            reportFilterText.append(recordType.getPluralName()).append(": ").append(recordLabel).append("<br>");
                        }
                    }
                }
                ret = replaceSymbol(ret, VAR_REPORT_FILTER, reportFilterText.toString());
            }

            // Both current-time tokens use the client time from ServerTimeSync, not the receipt
            // time.
            ret = replaceSymbol(ret, VAR_CURR_DATETIME, ServerTimeSync.getClientTime().toString(Utility.DATE_TIME_FORMAT));
            ret = replaceSymbol(ret, VAR_CURR_DATE, ServerTimeSync.getClientTime().toString(Utility.DATE_FORMAT_DOTTED));
            // With a 42-column printer <hr> becomes 42 '-' characters followed by <br>.
            ret = replaceSymbol(ret, "<hr>", repeat(HR_CHAR, p_printer.getLineWidth()) + "<br>");
            ret = replaceSymbol(ret, "<hr2>", repeat(HR2_CHAR, p_printer.getLineWidth()) + "<br>");
            ret = replaceSymbol(ret, "<hr3>", repeat(HR3_CHAR, p_printer.getLineWidth()) + "<br>");

            Setting logoPrinterFilePath = Setting.PRINTER_LOGO_FILEPATH;

            // The logo needs printing enabled, a non-empty file path and edition 2 or 3; otherwise
            // the token is removed.
            if (p_printer.isLogoPrintEnabled() && logoPrinterFilePath.getValue().length() != 0 && (edition == 2 || edition == 3)){
                ret = replaceSymbol(ret, VAR_LOGO, "<imagepath>"+logoPrinterFilePath.getValue()+"</imagepath>");
            }
            else {
                ret = replaceSymbol(ret, VAR_LOGO, "");
            }
            // The <cut> and <kickdrawer> tags stay in the output only when the printer supports
            // them; otherwise they are removed.
            if (p_printer.isCutterEnabled() == false) {
                ret = replaceSymbol(ret, "<cut>", "");
            }
            if (p_printer.isDrawerEnabled() == false) {
                ret = replaceSymbol(ret, "<kickdrawer>", "");
            }

            // The receipt branch already filled this token, so this only blanks it on non-receipt
            // printouts.
            ret = replaceSymbol(ret, VAR_ISCOPYPRINT, "");
            ret = replaceSymbol(ret, VAR_CURRENCY, Setting.CURRENCY.getValue());
            ret = replaceSymbol(ret, VAR_PRINTER_NAME, p_printer.getDeviceName());

            // Cashbox name and id come from the receipt when there is one, otherwise from the
            // settings.
            if(receipt != null){
                ret = replaceSymbol(ret, VAR_CASHBOXNAME, receipt.getCashboxName());
                ret = replaceSymbol(ret, VAR_CASHBOXID, receipt.getCashboxId());
            } else {
                ret = replaceSymbol(ret, VAR_CASHBOXNAME, Setting.CASHBOX_NAME.getValue());
                ret = replaceSymbol(ret, VAR_CASHBOXID, Setting.CASHBOX_ID.getValue());
            }

            ret = replaceWebdataBlocks(ret, null);

            // The <opt> tags are stripped while their content is kept.
            ret = ret.replace("<opt>", "");
            ret = ret.replace("</opt>", "");

            ret = removeHiddenBlocks(ret);

            // Zero Width Space entfernen
            ret = ret.replace("\u200B", "");

        } catch (Exception ex) {
            // The failure is logged and ret is returned as far as it was replaced, so some tokens
            // may stay in the output.
            ex.printStackTrace();
            AppLog.errorTagged("Speedy", "PrintForm.replaceVariables: catched " + ex.getClass() + " " + ex.getMessage());
        }
        return ret;
    }

    /**
     * Must be called before the first position pass of a print; print does this itself.
     */
    public void replaceVariablesInit() {
        initTaxInfo();
        subTotalNotPrinted = 0;
        discountPriceGrossTotal = 0.0;
    }

    /**
     * Rates are matched by exact double equality: 20%, 10% and 20% positions get A, B and A, with
     * entry A holding both 20% amounts.
     */
    protected char addToTaxList(double p_taxPercentage, double p_amountNet, double p_amountTax) {

        for (TaxEntry taxEntry : taxList) {
            if (taxEntry.taxRate == p_taxPercentage) {
                // Eintrag vorhanden, also erhöhen & Steuerzeichen ausliefern
                taxEntry.netAmount += p_amountNet;
                taxEntry.taxAmount += p_amountTax;
                return taxEntry.taxChar;
            }
        }

        // noch nicht gefunden, also neu hinzufügen
        TaxEntry newTaxEntry = new TaxEntry();
        newTaxEntry.taxChar = currTaxPlaceholder;
        newTaxEntry.taxRate = p_taxPercentage;
        newTaxEntry.netAmount = p_amountNet;
        newTaxEntry.taxAmount = p_amountTax;
        taxList.add(newTaxEntry);
        // Letters follow char order, so after 'Z' the next new rate would get '['.
        currTaxPlaceholder++;
        return newTaxEntry.taxChar;
    }

    /**
     * Returns empty text here; the templates come in as arguments to print and replaceVariables.
     */
    public String getTemplate(){
        return "";
    }

    /**
     * Commit and rollback do nothing here; this form keeps no state to confirm or undo.
     */
    @Override
    public void commitPrinting() {
    }

    @Override
    public void rollbackPrinting() {
    }
}

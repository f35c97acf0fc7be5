/*
 * Exports the cash box's closing records (DaldaFen objects) for a date interval to a CSV or Excel
 * spreadsheet. Importing is not supported and only sets a message. exportData loads the closings,
 * builds the file name with buildFileName, and passes both to writeExport, which writes one header
 * row and then one row per closing. Column headers are localized labels built once when the class
 * loads, and the same strings are used as keys when filling each row's cells. Results and errors
 * are reported through the inherited message object, and the inherited isSelected can stop the
 * export before it starts or between rows.
 */
package app.exchange;

import android.content.Context;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.db.DbManager;
import app.devices.printing.ContextManager;
import app.devices.printing.DateInterval;
import app.model.DaldaFen;
import app.model.ExportFormat;
import app.model.Product;
import app.model.Receipt;
import app.model.Setting;
import app.pdf.CsvSpreadsheet;
import app.pdf.ExcelSpreadsheetWriter;
import app.pdf.SpreadsheetWriter;
import app.util.FileHelper;
import app.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Export-only exchange handler built on ExImportBase; it uses the base class's message and
 * isSelected, but keeps no per-export state beyond the context.
 */
public class ClosingExporter extends ExImportBase {

  /**
   * Every label is resolved once from string resources when the class loads. Each one is used
   * twice: as the header text, and as the key that writeExport passes to the writer's setters for
   * that column. Changing a label's text therefore changes both places together.
   */
  private static final String closingsLabel = ContextManager.getString(R.string.lbl_closings);
  private static final String numberLabel = ContextManager.getString(R.string.lbl_numberShort);
  private static final String cashBoxNameLabel = ContextManager
      .getString(R.string.lbl_fieldValueCashBoxName);
  private static final String timestampLabel = ContextManager.getString(R.string.lbl_fieldNameTimestamp);
  private static final String firstReceiptLabel = ContextManager.getString(R.string.lbl_closingFirstReceipt);
  private static final String lastReceiptLabel = ContextManager.getString(R.string.lbl_closingLastReceipt);
  private static final String memoTextLabel = ContextManager.getString(R.string.lbl_fieldNameMemoText);
  private static final String currencyLabel = ContextManager.getString(R.string.lbl_fieldNameCurrency);
  /**
   * Composite labels follow one pattern: a base label, a space, then a qualifier in parentheses.
   * For example, the sales label followed by the number-of label gives the count column. The cash
   * variants insert the cash payment method label before the parentheses.
   */
  private static final String salesCountLabel = ContextManager.getString(R.string.lbl_closingSales) + " (" + ContextManager.getString(R.string.lbl_numberOf) + ")";
  private static final String salesNetLabel = ContextManager.getString(R.string.lbl_closingSales) + " (" + ContextManager.getString(R.string.lbl_cashNetLowerCase) + ")";
  private static final String salesGrossLabel = ContextManager.getString(R.string.lbl_closingSales) + " (" + ContextManager.getString(R.string.lbl_cashGrossLowerCase) + ")";
  private static final String salesCashCountLabel = ContextManager.getString(R.string.lbl_closingSales)+ " " + ContextManager.getString(R.string.lbl_paymentMethodCash) + " (" + ContextManager.getString(R.string.lbl_numberOf) + ")";
  private static final String salesCashNetLabel = ContextManager.getString(R.string.lbl_closingSales)+ " " + ContextManager.getString(R.string.lbl_paymentMethodCash) + " (" + ContextManager.getString(R.string.lbl_cashNetLowerCase) + ")";
  private static final String salesCashGrossLabel = ContextManager.getString(R.string.lbl_closingSales) + " " + ContextManager.getString(R.string.lbl_paymentMethodCash) + " (" + ContextManager.getString(R.string.lbl_cashGrossLowerCase) + ")";
  private static final String returnsCountLabel = ContextManager.getString(R.string.lbl_closingReturns) + " (" + ContextManager.getString(R.string.lbl_numberOf) + ")";
  private static final String returnsNetLabel = ContextManager.getString(R.string.lbl_closingReturns) + " (" + ContextManager.getString(R.string.lbl_cashNetLowerCase) + ")";
  private static final String returnsGrossLabel = ContextManager.getString(R.string.lbl_closingReturns) + " (" + ContextManager.getString(R.string.lbl_cashGrossLowerCase) + ")";
  private static final String returnsCashCountLabel = ContextManager.getString(R.string.lbl_closingReturns)+ " " + ContextManager.getString(R.string.lbl_paymentMethodCash) + " (" + ContextManager.getString(R.string.lbl_numberOf) + ")";
  private static final String returnsCashNetLabel = ContextManager.getString(R.string.lbl_closingReturns)+ " " + ContextManager.getString(R.string.lbl_paymentMethodCash) + " (" + ContextManager.getString(R.string.lbl_cashNetLowerCase) + ")";
  private static final String returnsCashGrossLabel = ContextManager.getString(R.string.lbl_closingReturns) + " " + ContextManager.getString(R.string.lbl_paymentMethodCash) + " (" + ContextManager.getString(R.string.lbl_cashGrossLowerCase) + ")";
  private static final String cancelationsCountLabel = ContextManager.getString(R.string.lbl_closingCancelations) + " (" + ContextManager.getString(R.string.lbl_numberOf) + ")";
  private static final String cancelationsNetLabel = ContextManager.getString(R.string.lbl_closingCancelations) + " (" + ContextManager.getString(R.string.lbl_cashNetLowerCase) + ")";
  private static final String cancelationsGrossLabel = ContextManager.getString(R.string.lbl_closingCancelations) + " (" + ContextManager.getString(R.string.lbl_cashGrossLowerCase) + ")";
  private static final String taxTotalLabel = ContextManager.getString(R.string.lbl_fieldNameTaxTotal);
  private static final String depositInvoicedNetLabel = ContextManager.getString(R.string.lbl_closingTurnoverDepositInvoiced) + " (" + ContextManager.getString(R.string.lbl_cashNetLowerCase) + ")";
  private static final String depositInvoicedGrossLabel = ContextManager.getString(R.string.lbl_closingTurnoverDepositInvoiced) + " (" + ContextManager.getString(R.string.lbl_cashGrossLowerCase) + ")";
  private static final String depositReturnedNetLabel = ContextManager.getString(R.string.lbl_closingTurnoverDepositReturned) + " (" + ContextManager.getString(R.string.lbl_cashNetLowerCase) + ")";
  private static final String depositReturnedGrossLabel = ContextManager.getString(R.string.lbl_closingTurnoverDepositReturned) + " (" + ContextManager.getString(R.string.lbl_cashGrossLowerCase) + ")";
  private static final String paymentsInCountLabel = ContextManager.getString(R.string.lbl_paymentsIn) + " (" + ContextManager.getString(R.string.lbl_numberOf) + ")";
  private static final String paymentsInGrossLabel = ContextManager.getString(R.string.lbl_paymentsIn) + " (" + ContextManager.getString(R.string.lbl_cashGrossLowerCase) + ")";
  private static final String paymentsOutCountLabel = ContextManager.getString(R.string.lbl_paymentsOut) + " (" + ContextManager.getString(R.string.lbl_numberOf) + ")";
  private static final String paymentsOutGrossLabel = ContextManager.getString(R.string.lbl_paymentsOut) + " (" + ContextManager.getString(R.string.lbl_cashGrossLowerCase) + ")";
  private static final String finalPaymentOutLabel = ContextManager.getString(R.string.lbl_closingFinalPaymentOut);
  private static final String balanceOldLabel = ContextManager.getString(R.string.lbl_closingBalanceOld);
  private static final String balanceCalcLabel = ContextManager.getString(R.string.lbl_closingBalanceCalc);
  private static final String balanceSetLabel = ContextManager.getString(R.string.lbl_closingBalanceSet);
  private static final String balanceDiffLabel = ContextManager.getString(R.string.lbl_closingBalanceDiff);
  private static final String balanceNewLabel = ContextManager.getString(R.string.lbl_closingBalanceNew);
  private static final String tipCountLabel = ContextManager.getString(R.string.lbl_tip) + " (" + ContextManager.getString(R.string.lbl_numberOf) + ")";
  private static final String tipLabel = ContextManager.getString(R.string.lbl_tip);
  private static final String tipCashLabel = ContextManager.getString(R.string.lbl_tip) + " " + ContextManager.getString(R.string.lbl_paymentMethodCash);
  private static final String moneyCountProtocolLabel = ContextManager.getString(R.string.lbl_moneyCountProtocol);
  private static final String transitItemsCountLabel = ContextManager.getString(R.string.lbl_transitItems) + " (" + ContextManager.getString(R.string.lbl_numberOf) + ")";
  private static final String transitItemsNetLabel = ContextManager.getString(R.string.lbl_transitItems) + " (" + ContextManager.getString(R.string.lbl_cashNetLowerCase) + ")";
  private static final String transitItemsCashNetLabel = ContextManager.getString(R.string.lbl_transitItems) + " " + ContextManager.getString(R.string.lbl_paymentMethodCash) + " (" + ContextManager.getString(R.string.lbl_cashNetLowerCase) + ")";
  private static final String changeCashLabel = ContextManager.getString(R.string.lbl_closingChangeCash);
  private static final String couponTaxLabel = ContextManager.getString(R.string.lbl_coupon) + " " + ContextManager.getString(R.string.lbl_tax);
  /**
   * The coupon and credit count labels join their parts with plain spaces and no parentheses,
   * unlike the count labels above. Their header text differs in form from the sales and returns
   * columns.
   */
  private static final String couponValuesCountLabel = ContextManager.getString(R.string.lbl_coupon) + " " + ContextManager.getString(R.string.lbl_upvalues) + " " + ContextManager.getString(R.string.lbl_numberOf);
  private static final String couponValuesNetLabel = ContextManager.getString(R.string.lbl_coupon) + " " + ContextManager.getString(R.string.lbl_upvalues) + " (" + ContextManager.getString(R.string.lbl_cashNetLowerCase) + ")";
  private static final String couponValuesGrossLabel = ContextManager.getString(R.string.lbl_coupon) + " " + ContextManager.getString(R.string.lbl_upvalues) + " (" + ContextManager.getString(R.string.lbl_cashGrossLowerCase) + ")";
  private static final String couponRedemptionsCountLabel = ContextManager.getString(R.string.lbl_coupon) + " " + ContextManager.getString(R.string.lbl_redemptions) + " " + ContextManager.getString(R.string.lbl_numberOf);
  private static final String couponRedemptionsNetLabel = ContextManager.getString(R.string.lbl_coupon) + " " + ContextManager.getString(R.string.lbl_redemptions) + " (" + ContextManager.getString(R.string.lbl_cashNetLowerCase) + ")";
  private static final String couponRedemptionsGrossLabel = ContextManager.getString(R.string.lbl_coupon) + " " + ContextManager.getString(R.string.lbl_redemptions) + " (" + ContextManager.getString(R.string.lbl_cashGrossLowerCase) + ")";
  private static final String creditTaxLabel = ContextManager.getString(R.string.lbl_credit) + " " + ContextManager.getString(R.string.lbl_tax);
  private static final String creditValuesCountLabel = ContextManager.getString(R.string.lbl_credit) + " " + ContextManager.getString(R.string.lbl_upvalues) + " " + ContextManager.getString(R.string.lbl_numberOf);
  private static final String creditValuesNetLabel = ContextManager.getString(R.string.lbl_credit) + " " + ContextManager.getString(R.string.lbl_upvalues) + " (" + ContextManager.getString(R.string.lbl_cashNetLowerCase) + ")";
  private static final String creditValuesGrossLabel = ContextManager.getString(R.string.lbl_credit) + " " + ContextManager.getString(R.string.lbl_upvalues) + " (" + ContextManager.getString(R.string.lbl_cashGrossLowerCase) + ")";
  private static final String creditRedemptionsCountLabel = ContextManager.getString(R.string.lbl_credit) + " " + ContextManager.getString(R.string.lbl_redemptions) + " " + ContextManager.getString(R.string.lbl_numberOf);
  private static final String creditRedemptionsNetLabel = ContextManager.getString(R.string.lbl_credit) + " " + ContextManager.getString(R.string.lbl_redemptions) + " (" + ContextManager.getString(R.string.lbl_cashNetLowerCase) + ")";
  private static final String creditRedemptionsGrossLabel = ContextManager.getString(R.string.lbl_credit) + " " + ContextManager.getString(R.string.lbl_redemptions) + " (" + ContextManager.getString(R.string.lbl_cashGrossLowerCase) + ")";

  /**
   * Taken from ContextManager in the constructor. writeExport uses it to open the Excel template
   * raw resource and to register the written file with the media store.
   */
  private Context context;

  public ClosingExporter() {
    super();
    context = ContextManager.getContext();
  }

  @Override
  public String getHelpText() {
    // Help text comes from a fixed string resource and does not depend on any state.
    return ContextManager.getString(R.string.helpTxt_exImportDaldaFenExport);
  }

  @Override
  public String getTitle() {
    // The title is the same closings label that starts every exported file name.
    return closingsLabel;
  }

  @Override
  public void importData(String path, ExportFormat exportFormat, boolean b) {
    // All arguments are ignored. The only effect is the not-supported text on the shared message.
    message.setText(ContextManager.getString(R.string.txt_importNotSupported));
  }

  @Override
  public String buildFileName(ExportFormat exportFormat, DateInterval dateInterval) {
    // The name joins the closings label, the end of the interval's display range and the
    // configured cash box name, separated by spaces, as in "<closings> <rangeTo> <cashbox>". The
    // extension is appended before sanitizing, so the sanitizer sees the full name. Formats other
    // than CSV and EXCEL get no extension at all.
    String fileName = closingsLabel + " " + dateInterval.getDisplayRangeTo() + " " + Setting.CASHBOX_NAME.getValue();
    if (exportFormat == ExportFormat.CSV) {
      fileName += ".csv";
    } else if (exportFormat == ExportFormat.EXCEL) {
      fileName += ".xlsx";
    }
    return FileHelper.sanitizeFileName(fileName);
  }

  @Override
  public void exportData(String path, ExportFormat exportFormat, DateInterval dateInterval, boolean onlyCheckPreconditions) {
    // The boolean passed to the loader is fixed, so every export uses the same loading mode. The
    // list order matters later, because writeExport reads receipt ids from the first and last
    // entries.
    List<DaldaFen> l = DaldaFen.loadClosingRunsOfCashbox(dateInterval, true);
    // The file name is built here, so a dry run reports exactly the name a real export would
    // write.
    writeExport(path, buildFileName(exportFormat, dateInterval), exportFormat, l, onlyCheckPreconditions);
  }

  // ///////////////////////////////////////////////////////
  // SPREADSHEET
  // ///////////////////////////////////////////////////////
  public void writeExport(String path, String fileName, ExportFormat exportFormat, List<DaldaFen> closings, boolean onlyCheckPreconditions) {

    // The message is reset to success with empty text, so a result from an earlier run does not
    // carry over. If the exporter is not selected, the method returns with this reset state.
    message.markSuccess();
    message.setText("");

    if (!isSelected()) {
      return;
    }

    // Post-processing runs before the dry-run check as well, so it happens even when
    // onlyCheckPreconditions is true.
    DbManager.postProcessData();

    FileOutputStream outputStream = null;

    try {
      // Dry run: no file is opened. The export-info template gets the closing count in place of
      // "$1" and the file name in place of "$2", e.g. 12 closings and "x.csv" replace those
      // markers. The finally block then sees a null stream and does nothing.
      if (onlyCheckPreconditions) {
        message.markSuccess();
        message.setText(ContextManager.getString(R.string.txt_exportInfo).replace("$1", Integer.toString(closings.size())).replace("$2", fileName));
        return;
      }

      // The path and file name are joined with the platform separator. Opening the stream with
      // append set to false truncates any existing file of that name before writing.
      File file = new File(path + File.separator + fileName);
      outputStream = new FileOutputStream(file, false);

      SpreadsheetWriter w;
      // The Excel writer fills a workbook template read from a raw resource, while the CSV writer
      // is opened with null because it has no template. Any other format is logged and the method
      // returns without writing, leaving the message in its reset state.
      if (exportFormat == ExportFormat.EXCEL) {
        w = new ExcelSpreadsheetWriter();
        w.open(context.getResources().openRawResource(R.raw.excel_template), outputStream);
      } else if (exportFormat == ExportFormat.CSV) {
        w = new CsvSpreadsheet();
        w.open(null, outputStream);
      } else {
        AppLog.errorTagged("Speedy", "Export: unsupported file type " + exportFormat.name());
        return;
      }

      // The order in which labels are added here is the column order in the file. Each row later
      // fills these columns by label, so every label added here must also be set in the row loop
      // to fill that cell.
      List<String> fields = new ArrayList<String>();
      fields.add(numberLabel);
      fields.add(cashBoxNameLabel);
      fields.add(timestampLabel);
      fields.add(firstReceiptLabel);
      fields.add(lastReceiptLabel);
      fields.add(memoTextLabel);
      fields.add(currencyLabel);
      fields.add(salesCountLabel);
      fields.add(salesNetLabel);
      fields.add(salesGrossLabel);
      fields.add(salesCashCountLabel);
      fields.add(salesCashNetLabel);
      fields.add(salesCashGrossLabel);
      fields.add(returnsCountLabel);
      fields.add(returnsNetLabel);
      fields.add(returnsGrossLabel);
      fields.add(returnsCashCountLabel);
      fields.add(returnsCashNetLabel);
      fields.add(returnsCashGrossLabel);
      fields.add(cancelationsCountLabel);
      fields.add(cancelationsNetLabel);
      fields.add(cancelationsGrossLabel);
      fields.add(taxTotalLabel);

      // Steuersätze bestimmen
      // -> sowohl die aktuellen Steuersätze als auch die Steuersätze aus dem Zeitraum dieses Exports
      List<Double> allTaxPercentages = Product.getTaxRates();
      // Tax rate columns combine the current product tax rates with every rate used on receipts
      // from the first closing's first receipt id to the last closing's last receipt id. Rates
      // already in the list are skipped, so each rate appears once. With no closings, only the
      // product rates are used.
      if (closings != null && closings.size() > 0) {
        List<Double> taxRates = Receipt.listTaxPercentages(closings.get(0).getReceiptIdFrom(), closings.get(closings.size() - 1).getReceiptIdTo());
        for (Double taxRate : taxRates) {
          if (!allTaxPercentages.contains(taxRate)) {
            allTaxPercentages.add(taxRate);
          }
        }
      }
      // Sorting fixes the order of the tax columns. For example, product rates [20.0, 10.0] plus a
      // receipt rate 13.0 give the column groups 10.0, 13.0 and 20.0, in that order.
      Collections.sort(allTaxPercentages);

      // Each rate adds three columns: taxes, net and gross, each followed by the formatted rate
      // and "%". The row loop rebuilds these label strings in the same way, so the cells land in
      // the matching header columns.
      for (Double taxPercentage : allTaxPercentages) {
        final String taxRateString = Utility.formatRounded(taxPercentage, 2, Utility.UP_TO_TWO_DECIMAL_FORMAT);
        fields.add(ContextManager.getString(R.string.lbl_taxes) + " " + taxRateString + "%");
        fields.add(ContextManager.getString(R.string.lbl_cashNet) + " " + taxRateString + "%");
        fields.add(ContextManager.getString(R.string.lbl_cashGross) + " " + taxRateString + "%");
      }
      fields.add(depositInvoicedNetLabel);
      fields.add(depositInvoicedGrossLabel);
      fields.add(depositReturnedNetLabel);
      fields.add(depositReturnedGrossLabel);
      fields.add(paymentsInCountLabel);
      fields.add(paymentsInGrossLabel);
      fields.add(paymentsOutCountLabel);
      fields.add(paymentsOutGrossLabel);
      fields.add(balanceOldLabel);
      fields.add(balanceCalcLabel);
      fields.add(balanceSetLabel);
      fields.add(balanceDiffLabel);
      fields.add(finalPaymentOutLabel);
      fields.add(balanceNewLabel);
      fields.add(tipCountLabel);
      fields.add(tipLabel);
      fields.add(tipCashLabel);
      fields.add(moneyCountProtocolLabel);
      fields.add(transitItemsCountLabel);
      fields.add(transitItemsNetLabel);
      fields.add(transitItemsCashNetLabel);
      fields.add(changeCashLabel);
      fields.add(couponTaxLabel);
      fields.add(couponValuesCountLabel);
      fields.add(couponValuesNetLabel);
      fields.add(couponValuesGrossLabel);
      fields.add(couponRedemptionsCountLabel);
      fields.add(couponRedemptionsNetLabel);
      fields.add(couponRedemptionsGrossLabel);
      fields.add(creditTaxLabel);
      fields.add(creditValuesCountLabel);
      fields.add(creditValuesNetLabel);
      fields.add(creditValuesGrossLabel);
      fields.add(creditRedemptionsCountLabel);
      fields.add(creditRedemptionsNetLabel);
      fields.add(creditRedemptionsGrossLabel);
      // The header is written once, after every column label, including the dynamic tax columns,
      // is known.
      w.writeHeader(fields);

      // One spreadsheet row per closing, in the order the loader returned them.
      for (DaldaFen daldaFen : closings) {

        // Checked before each row, so deselecting stops the export between rows. The writer is
        // closed without save, and the method returns without the success text or the media store
        // update.
        if (!isSelected()) {
          w.close();
          return;
        }

        // A new row is started first. The setters after it fill cells of this row by header label,
        // so their order does not need to match the column order.
        w.addRow();
        w.setString(numberLabel, daldaFen.getNumber());
        w.setString(cashBoxNameLabel, daldaFen.getCashboxName());
        // The closing date is written as a UTC-formatted string, not as a spreadsheet date value.
        w.setString(timestampLabel, Utility.formatDateUtc(daldaFen.getDate()));
        w.setString(firstReceiptLabel, daldaFen.getFirstReceipt().getReceiptNumber());
        w.setString(lastReceiptLabel, daldaFen.getLastReceipt().getReceiptNumber());
        w.setString(memoTextLabel, daldaFen.getMemo());
        w.setString(currencyLabel, daldaFen.getCurrency());
        w.setInt(salesCountLabel, daldaFen.getCountSales());
        w.setCurrency(salesNetLabel, Utility.roundDouble(daldaFen.getSumSalesNet(), 2));
        w.setCurrency(salesGrossLabel, Utility.roundDouble(daldaFen.getSumSalesGross(), 2));
        w.setInt(salesCashCountLabel, daldaFen.getCountSalesCash());
        w.setCurrency(salesCashNetLabel, Utility.roundDouble(daldaFen.getSumSalesCashNet(), 2));
        w.setCurrency(salesCashGrossLabel, Utility.roundDouble(daldaFen.getSumSalesCashGross(), 2));
        w.setInt(returnsCountLabel, daldaFen.getCountReturns());
        w.setCurrency(returnsNetLabel, Utility.roundDouble(daldaFen.getSumReturnsNet(), 2));
        w.setCurrency(returnsGrossLabel, Utility.roundDouble(daldaFen.getSumReturnsGross(), 2));
        w.setInt(returnsCashCountLabel, daldaFen.getCountReturnsCash());
        w.setCurrency(returnsCashNetLabel, Utility.roundDouble(daldaFen.getSumReturnsCashNet(), 2));
        w.setCurrency(returnsCashGrossLabel, Utility.roundDouble(daldaFen.getSumReturnsCashGross(), 2));
        w.setInt(cancelationsCountLabel, daldaFen.getCountCancelations());
        w.setCurrency(cancelationsNetLabel, Utility.roundDouble(daldaFen.getSumCancelationsNet(), 2));
        w.setCurrency(cancelationsGrossLabel, Utility.roundDouble(daldaFen.getSumCancelationsGross(), 2));
        // The tax total column adds the closing's net deposit balance to its tax sum before
        // rounding. For example, a tax sum of 18.0 and a net deposit balance of 1.5 give 19.5.
        w.setCurrency(taxTotalLabel, Utility.roundDouble(daldaFen.getSumTax() + daldaFen.getNetDepositBalance(), 2));

        // The tax lines for this one closing. These may cover fewer rates than the header, which
        // holds the union of rates across all closings.
        List<DaldaFen.TaxLine> taxLines = daldaFen.getTaxRates(false, true, true, true);
        // Every header rate is visited for every row. A rate with no tax line in this closing is
        // written as 0.0 in all three of its columns, so each row fills the same set of cells. For
        // example, a closing with only a 20.0 line writes zeros under the 10.0 and 13.0 columns.
        for (Double taxPercentage : allTaxPercentages) {
          final String taxRateString = Utility.formatRounded(taxPercentage, 2, Utility.UP_TO_TWO_DECIMAL_FORMAT);
          DaldaFen.TaxLine taxLine = null;
          for (int i = 0; i < taxLines.size(); i++) {
            // A tax line matches when its percentage equals the header rate as an unboxed double
            // value. The first match ends the search.
            if (taxLines.get(i).taxPercentage == taxPercentage.doubleValue()) {
              taxLine = taxLines.get(i);
              break;
            }
          }
          w.setCurrency(ContextManager.getString(R.string.lbl_taxes) + " " + taxRateString + "%", taxLine == null ? 0.0 : Utility.roundDouble(taxLine.taxSum, 2));
          w.setCurrency(ContextManager.getString(R.string.lbl_cashNet) + " " + taxRateString + "%", taxLine == null ? 0.0 : Utility.roundDouble(taxLine.netSum, 2));
          w.setCurrency(ContextManager.getString(R.string.lbl_cashGross) + " " + taxRateString + "%", taxLine == null ? 0.0 : Utility.roundDouble(taxLine.grossSum, 2));
        }

        // Deposit columns are written separately for invoiced and returned deposits, each as net
        // and gross, rounded to two places.
        w.setCurrency(depositInvoicedNetLabel, Utility.roundDouble(daldaFen.getSumDepositInvoicedNet(), 2));
        w.setCurrency(depositInvoicedGrossLabel, Utility.roundDouble(daldaFen.getSumDepositInvoicedGross(), 2));
        w.setCurrency(depositReturnedNetLabel, Utility.roundDouble(daldaFen.getSumDepositReturnedNet(), 2));
        w.setCurrency(depositReturnedGrossLabel, Utility.roundDouble(daldaFen.getSumDepositReturnedGross(), 2));

        // The payments-out gross column takes its value from getNetPaymentsOut, next to the count
        // from getCountPaymentsOut.
        w.setInt(paymentsInCountLabel, daldaFen.getCountPaymentsIn());
        w.setCurrency(paymentsInGrossLabel, Utility.roundDouble(daldaFen.getSumPaymentsIn(), 2));
        w.setInt(paymentsOutCountLabel, daldaFen.getCountPaymentsOut());
        w.setCurrency(paymentsOutGrossLabel, Utility.roundDouble(daldaFen.getNetPaymentsOut(), 2));
        // The balance columns run from the previous balance, through the calculated and set
        // balances and their difference, to the final payment out and the new total. They are
        // written in the same order as in the header.
        w.setCurrency(balanceOldLabel, Utility.roundDouble(daldaFen.getPreviousBalance(), 2));
        w.setCurrency(balanceCalcLabel, Utility.roundDouble(daldaFen.getBalanceCalc(), 2));
        w.setCurrency(balanceSetLabel, Utility.roundDouble(daldaFen.getBalanceSet(), 2));
        w.setCurrency(balanceDiffLabel, Utility.roundDouble(daldaFen.getBalanceDifference(), 2));
        w.setCurrency(finalPaymentOutLabel, Utility.roundDouble(daldaFen.getSumFinalPaymentOut(), 2));
        w.setCurrency(balanceNewLabel, Utility.roundDouble(daldaFen.getBalanceNewTotal(), 2));

        w.setInt(tipCountLabel, daldaFen.getCountTip());
        w.setCurrency(tipLabel, Utility.roundDouble(daldaFen.getSumTip(), 2));
        w.setCurrency(tipCashLabel, Utility.roundDouble(daldaFen.getSumTipCash(), 2));
        // The money count protocol is written as a plain string cell, not as an amount.
        w.setString(moneyCountProtocolLabel, daldaFen.getMoneyCountProtocol());
        w.setInt(transitItemsCountLabel, daldaFen.getCountTransitItems());
        w.setCurrency(transitItemsNetLabel, Utility.roundDouble(daldaFen.getSumTransitItemsNet(), 2));
        w.setCurrency(transitItemsCashNetLabel, Utility.roundDouble(daldaFen.getSumTransitItemsCashNet(), 2));
        w.setCurrency(changeCashLabel, Utility.roundDouble(daldaFen.getSumChangeCash(), 2));
        // Coupon and customer credit columns follow one pattern: tax, then count, net and gross
        // for sales (values), then count, net and gross for returns (redemptions).
        w.setCurrency(couponTaxLabel, Utility.roundDouble(daldaFen.getSumCouponTax(), 2));
        w.setInt(couponValuesCountLabel, daldaFen.getCountCouponSales());
        w.setCurrency(couponValuesNetLabel, Utility.roundDouble(daldaFen.getSumCouponSalesNet(), 2));
        w.setCurrency(couponValuesGrossLabel, Utility.roundDouble(daldaFen.getSumCouponSalesGross(), 2));
        w.setInt(couponRedemptionsCountLabel, daldaFen.getCountCouponReturns());
        w.setCurrency(couponRedemptionsNetLabel, Utility.roundDouble(daldaFen.getSumCouponReturnsNet(), 2));
        w.setCurrency(couponRedemptionsGrossLabel, Utility.roundDouble(daldaFen.getSumCouponReturnsGross(), 2));
        w.setCurrency(creditTaxLabel, Utility.roundDouble(daldaFen.getSumCustomerCreditTax(), 2));
        w.setInt(creditValuesCountLabel, daldaFen.getCountCustomerCreditSales());
        w.setCurrency(creditValuesNetLabel, Utility.roundDouble(daldaFen.getSumCustomerCreditSalesNet(), 2));
        w.setCurrency(creditValuesGrossLabel, Utility.roundDouble(daldaFen.getSumCustomerCreditSalesGross(), 2));
        w.setInt(creditRedemptionsCountLabel, daldaFen.getCountCustomerCreditReturns());
        w.setCurrency(creditRedemptionsNetLabel, Utility.roundDouble(daldaFen.getSumCustomerCreditReturnsNet(), 2));
        w.setCurrency(creditRedemptionsGrossLabel, Utility.roundDouble(daldaFen.getSumCustomerCreditReturnsGross(), 2));
      }

      // The file content is saved before the writer is closed. Closing the writer does not close
      // the output stream itself; that happens in the finally block.
      w.save();
      w.close();
      // The finished file is registered with the media store through the context, so other apps
      // can find it.
      FileHelper.updateFileInMediaStore(context, file);

      message.markSuccess();
      // The success text gets the number of exported closings in place of "$1".
      message.setText(ContextManager.getString(R.string.txt_exportSuccess).replace("$1", Integer.toString(closings.size())));
    } catch (Exception e) {
      message.markError();
      if (e.getMessage() != null) {
        message.setText(e.getMessage());
      } else {
        message.setText(e.getClass().getName());
      }
    } finally {
      // The stream is closed on every path that opened it, including early returns and exceptions.
      // An IOException from close is ignored, so it cannot replace the message set above.
      if (outputStream != null) {
        try {
          outputStream.close();
        } catch (IOException ignored) {
        }
      }
    }
  }
}

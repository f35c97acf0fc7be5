/*
 * Exports turnover for receipts covered by the cashbox's closing runs in the date interval, and
 * adds each receipt's run number and date. getColumnList and getJoinClause bring in the
 * ClosingRuns columns, getFilterCondition keeps only the runs' receipt ID ranges, prepareColumns
 * adds the two headers and writeRow fills them.
 */
package app.exchange;

import android.database.Cursor;

import com.brideto.cashbox.samposone.R;

import app.devices.printing.ContextManager;
import app.devices.printing.DateInterval;
import app.model.DaldaFen;
import app.model.ExportFormat;
import app.model.Setting;
import app.pdf.SpreadsheetWriter;
import app.util.FileHelper;

import java.util.Collections;
import java.util.List;

public class TurnoverIndividualExport extends TurnoverExporter {
  private static final String fileName = ContextManager.getString(R.string.lbl_fileNameTurnoverIndividualSettled);
  private static final String daldaFenNumberField = ContextManager.getString(R.string.lbl_fieldValueDaldaFenNumber);
  private static final String daldaFenDateField = ContextManager.getString(R.string.lbl_fieldValueDaldaFenDate);

  @Override
  public String buildFileName(ExportFormat fileType, DateInterval dateInterval) {
    // The name joins the title, the interval's end display text and the cashbox name. Formats
    // other than CSV and Excel get no extension.
    String newFileName = fileName + " " + dateInterval.getDisplayRangeTo() + " " + Setting.CASHBOX_NAME.getValue();

    if (fileType == ExportFormat.CSV) {
      newFileName += ".csv";
    }
    else
    if (fileType == ExportFormat.EXCEL) {
      newFileName += ".xlsx";
    }
    return FileHelper.sanitizeFileName(newFileName);
  }

  @Override
  public String getHelpText() {
    return ContextManager.getString(R.string.helpTxt_exImportTurnoverIndividualSettledExport);
  }

  @Override
  public String getTitle() {
    return fileName;
  }

  @Override
  protected String getColumnList() {
    return ", c.DaldaFenNumber, c.DaldaFenDateTime";
  }

  @Override
  protected String getJoinClause() {
    // LEFT JOIN keeps receipts that match no run, with null run columns. A receipt matches a run
    // when its ID lies inside that run's inclusive ID range.
    return " LEFT JOIN ClosingRuns AS c on (r.ReceiptID>=c.ReceiptIDFrom AND r.ReceiptID <=c.ReceiptIDTo)";
  }

  @Override
  protected String getFilterCondition(DateInterval dateInterval) {
    List<DaldaFen> crList = DaldaFen.loadClosingRunsOfCashbox(dateInterval, true);
    Collections.sort(crList, new DaldaFen.DaldaFenComparator());

    if (crList != null && crList.size() > 0) {
      String sql = " AND " + "(";
      for (int i = 0; i < crList.size(); i++) {
        // The prefix " AND (" has six characters, so only the first range skips " OR ". Runs 1–5
        // and 6–9 give " AND ((r.ReceiptID >= 1 AND r.ReceiptID <= 5) OR (r.ReceiptID >= 6 AND
        // r.ReceiptID <= 9))".
        if (sql.length() > 6) {
          sql += " OR ";
        }
        sql += "(r.ReceiptID >= " + crList.get(i).getReceiptIdFrom() + " AND r.ReceiptID <= " + crList.get(i).getReceiptIdTo() + ")";
      }
      sql += ")";
      return sql;
    }
    else {
      // This is always false, so an interval with no run exports no rows.
      return " AND 1 = 2";
    }
  }

  @Override
  protected void writeRow(SpreadsheetWriter w, Cursor c) {
    // Positions 42 and 43 must match where getColumnList's two columns land in the result set.
    w.setString(daldaFenNumberField, c.getString(42));
    w.setString(daldaFenDateField, c.getString(43));
  }

  @Override
  protected void prepareColumns(List columns) {
    // Indexes 1 and 2 put the run number and date right after the first column.
    columns.add(1, daldaFenNumberField);
    columns.add(2, daldaFenDateField);
  }

}

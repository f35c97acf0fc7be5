/*
 * Limits the product turnover query to receipt positions inside the cashbox's closing runs for the
 * date interval. The export is named after its title, the interval end and the cashbox.
 * getExtraCondition joins one inclusive receipt ID range per run with OR.
 */
package app.exchange;

import com.brideto.cashbox.samposone.R;

import app.devices.printing.ContextManager;
import app.devices.printing.DateInterval;
import app.model.DaldaFen;
import app.model.ExportFormat;
import app.model.Setting;
import app.util.FileHelper;

import java.util.Collections;
import java.util.List;

public class TurnoverProductsExport extends ProductTurnoverExport {
  private static final String fileName = ContextManager.getString(R.string.lbl_fileNameTurnoverProductsSettled);

  @Override
  public String buildFileName(ExportFormat fileType, DateInterval dateInterval) {
    // Only CSV and Excel get an extension; the result is passed through
    // FileHelper.sanitizeFileName.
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
    return ContextManager.getString(R.string.helpTxt_exImportTurnoverProductsSettledExport);
  }

  @Override
  public String getTitle() {
    return fileName;
  }

  @Override
  protected String getExtraCondition(DateInterval dateInterval) {
    List<DaldaFen> crList = DaldaFen.loadClosingRunsOfCashbox(dateInterval, true);
    Collections.sort(crList, new DaldaFen.DaldaFenComparator());

    if (crList != null && crList.size() > 0) {
      String sql = " AND " + "(";
      for (int i = 0; i < crList.size(); i++) {
        // " AND (" is six characters long, so the first range gets no leading " OR " and each
        // later range does.
        if (sql.length() > 6) {
          sql += " OR ";
        }
        sql += "(rp.ReceiptID >= " + crList.get(i).getReceiptIdFrom() + " AND rp.ReceiptID <= " + crList.get(i).getReceiptIdTo() + ")";
      }
      sql += ")";
      return sql;
    }
    else {
      // This condition is always false, so no run in the interval yields an empty export.
      return " AND 1 = 2";
    }
  }
}

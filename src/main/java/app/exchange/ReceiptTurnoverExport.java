/*
 * Supplies the receipt-specific query parts to TurnoverExporter. It adds no extra columns or joins
 * and limits receipts to the chosen interval. It adds no header columns and writes nothing per
 * row.
 */
package app.exchange;

import android.database.Cursor;

import com.brideto.cashbox.samposone.R;

import app.db.DbOpenHelper;
import app.devices.printing.ContextManager;
import app.devices.printing.DateInterval;
import app.pdf.SpreadsheetWriter;

import java.util.List;

public class ReceiptTurnoverExport extends TurnoverExporter {

    @Override
    public String getHelpText() { return ContextManager.getString(R.string.helpTxt_exImportTurnoverIndividualExport); }

    @Override
    protected String getColumnList() { return ""; }

    @Override
    protected String getJoinClause() { return ""; }

    @Override
    protected String getFilterCondition(DateInterval dateInterval) {
        // Starts with " AND " because it is appended to an existing condition. r.ReceiptDateTime
        // is compared as text against both formatted bounds, and both ends are included.
        return " AND r.ReceiptDateTime BETWEEN '" +
                dateInterval.getInterval().getStart().toString(DbOpenHelper.DATE_TIME_MILLIS_FORMAT)
                + "' AND '"
                + dateInterval.getInterval().getEnd().toString(DbOpenHelper.DATE_TIME_MILLIS_FORMAT) + "'";
    }

    @Override
    protected void prepareColumns(List headerList) {
    }

    @Override
    protected void writeRow(SpreadsheetWriter writer, Cursor cursor) {
    }
}

/*
 * Covers the Receipts table in the reorg. prepare collects the IDs of receipts older than the
 * cut-off and queues a SyncQuery that asks the server to count the same IDs in sd_receipts.
 * checkPrerequisites refuses the run while receipts in the configured number range have no closing
 * run, or while any old receipt is still changed locally. compare hands the count check to
 * ReorgStep, and deleteData removes the old receipts and compares the number deleted with the
 * count from prepare.
 */
package speedy.reorg;

import android.database.Cursor;

import app.core.AppLog;
import app.db.DbOpenHelper;
import app.model.Setting;
import app.util.Message;
import app.util.Utility;
import org.joda.time.DateTime;

import java.util.Iterator;
import java.util.List;

public class ReceiptStep extends ReorgStep {
    @Override
    public void prepare(List queries, DateTime cutOffDate) {
        // build set of receipt ids

        // count receipts before the cut-off date
        Integer receiptCount = Integer.valueOf(0);
        // There is no grouping here: each row is one receipt, so the count grows by one per row.
        // For example, receipts 1, 2 and 5 give "1,2,5" and a count of 3.
        Cursor cursor = DbOpenHelper.getDB().query("Receipts", new String[]{"ReceiptID"},
                "ChangedDateTimeUTC < '" + Utility.formatUtcDateTime(cutOffDate) + "'",
                null, null, null, null);
        StringBuilder receiptIds = new StringBuilder();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                if (receiptIds.length() != 0) {
                    receiptIds.append(',');
                }
                receiptIds.append(cursor.getLong(0));
                receiptCount = Integer.valueOf(receiptCount.intValue() + 1);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // query.count stays an Integer, which checkReceiptCount requires before comparing it with
        // the server's number.
        if (receiptCount > 0) {
            SyncQuery query = new SyncQuery();
            query.name = "Receipts";
            query.table = "sd_receipts";
            query.fields = "count(*)";
            query.where = "ReceiptID IN (" + receiptIds.toString() + ")";
            query.count = receiptCount;
            queries.add(query);
        }
    }

    @Override
    public Message checkPrerequisites(DateTime cutOffDate) {
        // check if there are receipts without closing run
        Integer receiptCount = Integer.valueOf(0);
        // Only receipts whose ID lies between NUMBER_RANGE_MIN_ID and NUMBER_RANGE_MAX_ID, both
        // inclusive, are checked for ClosingStatus = 0. Receipts outside that range pass this
        // check whatever their closing status.
        Cursor cursor = DbOpenHelper.getDB().query("Receipts", new String[]{"count(*)"},
                "ReceiptID>=" + Setting.NUMBER_RANGE_MIN_ID.getLong()
                        + " AND ReceiptID<=" + Setting.NUMBER_RANGE_MAX_ID.getLong()
                        + " AND ChangedDateTimeUTC < '" + Utility.formatUtcDateTime(cutOffDate) + "'"
                        + " AND ClosingStatus = 0",
                null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            receiptCount = cursor.getInt(0);
        }
        cursor.close();
        if (receiptCount > 0) {
            AppLog.warnTagged("Speedy", "Reorg checkPrerequisites: receipts are not part of a closing run!");
            return Message.newError().setText("Im Löschzeitraum sind noch nicht alle Belege endabgerechnet!");
        }
        // The transmission check runs only if the closing check passed, so at most one of the two
        // errors is returned.
        cursor = DbOpenHelper.getDB().query("Receipts", new String[]{"count(*)"},
                "ChangedDateTimeUTC < '" + Utility.formatUtcDateTime(cutOffDate) + "' AND IsChangedLocally <> 0",
                null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            receiptCount = cursor.getInt(0);
        }
        cursor.close();
        if (receiptCount > 0) {
            AppLog.warnTagged("Speedy", "Reorg checkPrerequisites: receipts are not transmitted to server yet!");
            return Message.newError().setText("Im Löschzeitraum sind noch nicht alle Belege zum Server übertragen!");
        }

        return Message.newSuccess();
    }

    @Override
    public Message compare(final List queries, DateTime cutOffDate) {
        return super.checkReceiptCount("Receipts", queries, cutOffDate);
    }

    @Override
    public Message deleteData(List queries, DateTime cutOffDate, boolean simulate) {
        int count = 0;
        // The delete uses the same ChangedDateTimeUTC filter as prepare, so the number of rows
        // removed can be compared with the number of IDs collected there.
        if (!simulate) {
            count = DbOpenHelper.getDB().delete("Receipts",
                    "ChangedDateTimeUTC < '" + Utility.formatUtcDateTime(cutOffDate) + "'",
                    null);
        }

        int countServer = 0;
        for (Iterator iterator = queries.iterator(); iterator.hasNext(); ) {
            SyncQuery query = (SyncQuery)iterator.next();
            if (query.name.equals("Receipts")) {
                // count all receipts found on server
                countServer += ((Integer)query.count).intValue();
            }
        }
        // In simulation the deleted count is taken from the expected total, so the result is a
        // success text naming that number.
        if (simulate) {
            count = countServer;
        }
        // A difference between the deleted and expected counts is reported as a warning;
        // deleteData in the other steps is still called afterwards.
        if (count != countServer) {
            return Message.newWarning().setText("Warnung: Anzahl gelöschte Belege weicht von erwarteter Anzahl ab (gelöscht: " + count + ", erwartet: " + countServer + ")");
        } else {
            return Message.newSuccess().setText(count + " Belege erfolgreich gelöscht.");
        }
    }

}

/*
 * Carries receipt position discounts older than the cut-off through the reorg. prepare counts them
 * per receipt and queues one SyncQuery that asks the server to count sd_receiptposdiscounts rows
 * for the same receipts. checkPrerequisites blocks the run while any of those rows is still
 * changed locally, and compare lets ReorgStep match the server's count against the local one.
 * deleteData then removes the local rows and compares the number deleted with the count from
 * prepare. The shared queries list must be filled by prepare before compare and deleteData read
 * it.
 */
package speedy.reorg;

import android.database.Cursor;

import app.core.AppLog;
import app.db.DbOpenHelper;
import app.util.Message;
import app.util.Utility;
import org.joda.time.DateTime;

import java.util.Iterator;
import java.util.List;

public class ReceiptPositionDiscountStep extends ReorgStep {
    @Override
    public void prepare(List queries, DateTime cutOffDate) {
        // Grouping by ReceiptID gives one row per receipt with its discount count; for example,
        // receipt 7 with 2 discounts and receipt 12 with 1 give the rows (7,2) and (12,1).
        Cursor cursor = DbOpenHelper.getDB().query("ReceiptPositionDiscounts", new String[]{"ReceiptID, count(*)"},
                "ChangedDateTimeUTC < '" + Utility.formatUtcDateTime(cutOffDate) + "'",
                null, "ReceiptID", null, null);
        StringBuilder receiptIds = new StringBuilder();
        int receiptPosCount = 0;
        if (cursor != null && cursor.moveToFirst()) {
            do {
                if (receiptIds.length() != 0) {
                    receiptIds.append(',');
                }
                receiptIds.append(cursor.getLong(0));
                receiptPosCount += cursor.getInt(1);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // Continuing the example, the query gets where "ReceiptID IN (7,12)" and count 3. With no
        // old discounts no query is added, and checkReceiptCount then finds nothing to compare for
        // this step and returns success.
        if (receiptPosCount > 0) {
            // execute the query on server
            SyncQuery query = new SyncQuery();
            query.name = "ReceiptPositionDiscounts";
            query.table = "sd_receiptposdiscounts";
            query.fields = "count(*)";
            query.where = "ReceiptID IN (" + receiptIds.toString() + ")";
            query.count = receiptPosCount;
            queries.add(query);
        } // if receipt position discounts for specified date found
    }

    @Override
    public Message checkPrerequisites(DateTime cutOffDate) {
        // check if there are changed receipt position discounts
        int receiptPositionDiscountCount = 0;
        Cursor cursor = DbOpenHelper.getDB().query("ReceiptPositionDiscounts", new String[]{"count(*)"},
                "ChangedDateTimeUTC < '" + Utility.formatUtcDateTime(cutOffDate) + "' AND IsChangedLocally <> 0",
                null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            receiptPositionDiscountCount = cursor.getInt(0);
        }
        cursor.close();
        if (receiptPositionDiscountCount > 0) {
            AppLog.warnTagged("Speedy", "Reorg checkPrerequisites: receipt pos discounts are not transmitted to server yet!");
            return Message.newError().setText("Im Löschzeitraum sind noch nicht alle Belegpositionsrabatte zum Server übertragen!");
        }

        return Message.newSuccess();
    }

    @Override
    public Message compare(final List queries, DateTime cutOffDate) {
        return super.checkReceiptCount("ReceiptPositionDiscounts", queries, cutOffDate);
    }

    @Override
    public Message deleteData(List queries, DateTime cutOffDate, boolean simulate) {
        int count = 0;
        // The delete uses the same cut-off filter as prepare, so in a normal run it removes the
        // rows that were counted there.
        if (!simulate) {
            count = DbOpenHelper.getDB().delete("ReceiptPositionDiscounts",
                    "ChangedDateTimeUTC < '" + Utility.formatUtcDateTime(cutOffDate) + "'",
                    null);
        }

        int countServer = 0;
        // query.count holds the local count stored by prepare, which compare has already confirmed
        // against the server's result.
        for (Iterator iterator = queries.iterator(); iterator.hasNext(); ) {
            SyncQuery query = (SyncQuery)iterator.next();
            if (query.name.equals("ReceiptPositionDiscounts")) {
                // count all receipt position discounts found on server
                countServer += ((Integer)query.count).intValue();
            }
        }
        // In simulation nothing is deleted, so the deleted count is set to the expected total and
        // the step always reports success.
        if (simulate) {
            count = countServer;
        }
        // A mismatch is returned only as a warning, because the rows are already gone by this
        // point; ServiceReorg still runs the remaining steps.
        if (count != countServer) {
            return Message.newWarning().setText("Warnung: Anzahl gelöschte Belegpositionsrabatte weicht von erwarteter Anzahl ab (gelöscht: " + count + ", erwartet: " + countServer + ")");
        } else {
            return Message.newSuccess().setText(count + " Belegpositionsrabatte erfolgreich gelöscht.");
        }
    }

}

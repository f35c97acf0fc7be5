/*
 * Gates the reorg on the ClosingRuns table: checkPrerequisites fails while rows changed before the
 * cut-off are still flagged as changed locally. prepare, compare and deleteData do nothing and
 * report success, so this step sends no query and deletes nothing.
 */
package speedy.reorg;

import android.database.Cursor;

import app.core.AppLog;
import app.db.DbOpenHelper;
import app.util.Message;
import app.util.Utility;
import org.joda.time.DateTime;

import java.util.List;

public class DaldaFenStep extends ReorgStep {
    @Override
    public void prepare(List queries, DateTime cutOffDate) {
    }

    @Override
    public Message checkPrerequisites(DateTime cutOffDate) {
        // check if there are changed closing runs
        Integer receiptCount = Integer.valueOf(0);
        // count(*) returns a single row, and if no row comes back the count stays at zero and the
        // check passes.
        Cursor cursor = DbOpenHelper.getDB().query("ClosingRuns", new String[]{"count(*)"},
                "ChangedDateTimeUTC < '" + Utility.formatUtcDateTime(cutOffDate) + "' AND IsChangedLocally <> 0",
                null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            receiptCount = cursor.getInt(0);
        }
        cursor.close();
        // One pending closing run is enough to block the whole reorg, because ServiceReorg stops
        // before calling the server when any prerequisite is a problem.
        if (receiptCount.intValue() > 0) {
            AppLog.warnTagged("Speedy", "Reorg checkPrerequisites: closing runs are not transmitted to server yet!");
            return Message.newError().setText("Im Löschzeitraum sind noch nicht alle Endabrechnungen zum Server übertragen!");
        }

        return Message.newSuccess();
    }

    @Override
    public Message compare(final List queries, DateTime cutOffDate) {
        return Message.newSuccess();
    }

    @Override
    public Message deleteData(List queries, DateTime cutOffDate, boolean simulate) {
        return Message.newSuccess();
    }

}

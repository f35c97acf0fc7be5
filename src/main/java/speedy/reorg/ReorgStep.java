package speedy.reorg;

import app.core.AppLog;
import app.util.Message;
import org.joda.time.DateTime;

import java.util.Iterator;
import java.util.List;

public abstract class ReorgStep {
    /**
     * Building the list of SQL queries for each step. Sending them to the server later on
     * for comparison against the server's data.
     */
    public abstract void prepare(List queries, DateTime cutOffDate);

    /**
     * Checking some preconditions before deleting data. Example: Make sure to transmit all
     * receipts, that will be deleted, before they are deleted from the client.
     *
     * For example we can check:
     * - are all receipts transmitted to the server?
     * - are all receipt positions transmitted to the server?
     * - are all receipt discounts transmitted to the server?
     * - are all protocol entries transmitted to the server?
     * - are all closing runs transmitted to the server?
     * - have all receipts a closing run?
     */
    public abstract Message checkPrerequisites(DateTime cutOffDate);

    /**
     * Executing the SQL queries and comparing the results with the data located at the server.
     * This can be used to ensure that all data is transmitted and the database is consistent.
     */
    public abstract Message compare(List queries, DateTime cutOffDate);

    /**
     * Finally, this method can be used to delete data.
     *
     * @param simulate if true, the delete will only be simulated, otherwise it will be executed
     */
    public abstract Message deleteData(List queries, DateTime cutOffDate, boolean simulate);

    protected Message checkReceiptCount(String step, List queries, DateTime cutOffDate) {
        int count = 0;
        for (Iterator iterator = queries.iterator(); iterator.hasNext(); ) {
            SyncQuery query = (SyncQuery)iterator.next();
            if (query.name.equals(step)) {
                // found query
                if (query.result == null || query.result.length == 0 || query.result[0].length() == 0) {
                    return Message.newError().setText("Fehler beim Ermitteln der Anzahl für " + step + " auf dem Server!");
                }
                try {
                    count = Integer.parseInt(query.result[0]);
                } catch (NumberFormatException ex) {
                    return Message.newError().setText("Fehler beim Ermitteln der Anzahl für " + step + " auf dem Server!");
                }
                if (query.count instanceof Integer) {
                    if (((Integer)query.count).intValue() == count) {
                        AppLog.infoTagged("Speedy", "Reorg: receipt count is OK (" + ((Integer) query.count).intValue() + ", server: " + count + ")");
                    } else {
                        AppLog.errorTagged("Speedy", "Reorg: receipt count is NOT OK !!! (" + ((Integer) query.count).intValue() + ", server: " + count + ")");
                        return Message.newError().setText("Anzahl Belege stimmt nicht überein (client: " + ((Integer) query.count).intValue() + ", server: " + count + ")");
                    }
                } else {
                    return Message.newError().setText("Interner Fehler beim Ermitteln der Anzahl für " + step + " auf dem Client!");
                }
            }
        }
        return Message.newSuccess();
    }

}

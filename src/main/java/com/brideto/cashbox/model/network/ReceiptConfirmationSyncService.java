/*
 * Adapts the receipt confirmation table to the generic sync adapter by supplying its name, table,
 * columns, key column and a per-row marker object. Sending is enabled for
 * SERVICE_SYNC_DIR_RECEIPTS values 1 or 3, and receiving for 2 or 3.
 */
package com.brideto.cashbox.model.network;

import android.content.ContentValues;
import android.database.Cursor;

import app.db.DbOpenHelper;
import app.model.IndexListener;
import app.model.ReceiptConfirmation;
import app.model.Setting;

class ReceiptConfirmationSyncService extends GenericDataSyncAdapter {

    ReceiptConfirmationSyncService() {
        super();
    }

    @Override
    public String getName() {
        return "sd_receiptconfirmations";
    }

    @Override
    public boolean isSendEnabled() {
        return Setting.SERVICE_SYNC_DIR_RECEIPTS.getIntValue() == 1
                || Setting.SERVICE_SYNC_DIR_RECEIPTS.getIntValue() == 3;
    }

    @Override
    public boolean isReceiveEnabled() {
        return Setting.SERVICE_SYNC_DIR_RECEIPTS.getIntValue() == 2
                || Setting.SERVICE_SYNC_DIR_RECEIPTS.getIntValue() == 3;
    }

    /**
     * Holds only the receipt id. onIndexSelected writes the given index into IsChangedLocally of
     * the row with that ReceiptID, and an id with no row updates nothing.
     */
    private static class ReceiptConfirmationRecord implements IndexListener {
        private final long receiptId;

        public ReceiptConfirmationRecord(long receiptId) {
            super();
            this.receiptId = receiptId;
        }

        @Override
        public void onIndexSelected(int index) {
            ContentValues values = new ContentValues(1);
            values.put("IsChangedLocally", index);
            DbOpenHelper.getDB().update("ReceiptConfirmations", values, "ReceiptID=?", new String[]{Long.toString(receiptId)});
        }
    }

    @Override
    protected String[] getSyncColumns() {
        return ReceiptConfirmation.COLUMNS;
    }

    @Override
    protected IndexListener createEntity(Cursor row) {
        // Throws if the cursor lacks a ReceiptID column.
        int index = row.getColumnIndexOrThrow("ReceiptID");
        return new ReceiptConfirmationRecord(row.getLong(index));
    }

    @Override
    protected String[] getKeyColumns() {
        // ReceiptID alone is the key, the same column ReceiptConfirmationRecord updates by.
        return new String[]{"ReceiptID"};
    }

    @Override
    protected String getTableName() {
        return "ReceiptConfirmations";
    }

}

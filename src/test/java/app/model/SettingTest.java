/*
 * Checks that Setting values round-trip through the settings table. It covers defaults before any
 * row exists, typed setters for int, boolean, long and DateTime, and that writes reach the
 * database only on saveAll. A reload must return the saved values and keep the locally-changed
 * flag. resetAll must restore the default of RECEIPT_WIDTH while keeping RECEIPT_ID_NEXT.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.db.DbOpenHelper;
import app.db.DbUtility;
import app.devices.printing.ContextManager;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    @Test
    public void defaultsAndTypesSurviveTheSettingsTable() {
        ContextManager.setContext(RuntimeEnvironment.getApplication());
        Setting.reload();

        // no row yet: defaults
        assertEquals(500, Setting.RECEIPT_WIDTH.getIntValue());
        assertTrue(Setting.SEARCH_BY_PRODUCT_TEXTSHORT.getBoolean());
        // With no stored value, the timestamp defaults to the epoch (0 ms).
        assertEquals(new DateTime(0L), Setting.SERVICE_SYNC_LAST_SYNC_SUCCESS_TIMESTAMP.getDateTimeValue());

        Setting.RECEIPT_WIDTH.setIntValue(640);
        Setting.SEARCH_BY_PRODUCT_TEXTSHORT.setBoolean(false);
        // 12345678901 is above the int maximum of 2147483647, so this only survives if the value
        // is stored and read as a long.
        Setting.RECEIPT_ID_NEXT.setLongValue(12345678901L);
        // The 123 ms part checks that millisecond precision survives the save and reload.
        DateTime synced = new DateTime(2024, 5, 6, 7, 8, 9, 123);
        Setting.SERVICE_SYNC_LAST_SYNC_SUCCESS_TIMESTAMP.setDateTimeValue(synced);
        assertTrue(Setting.RECEIPT_WIDTH.isChangedLocally());

        // nothing is written before saveAll
        assertEquals("", DbUtility.querySettingValue(DbOpenHelper.getDB(), "receiptWidth"));
        Setting.saveAll();
        // A false boolean is stored as the text "0".
        assertEquals("0", DbUtility.querySettingValue(DbOpenHelper.getDB(), "searchByProductTextShort"));

        Setting.reload();
        assertEquals(640, Setting.RECEIPT_WIDTH.getIntValue());
        assertFalse(Setting.SEARCH_BY_PRODUCT_TEXTSHORT.getBoolean());
        assertEquals(12345678901L, Setting.RECEIPT_ID_NEXT.getLong());
        assertEquals(synced.getMillis(), Setting.SERVICE_SYNC_LAST_SYNC_SUCCESS_TIMESTAMP.getDateTimeValue().getMillis());
        // The locally-changed flag is still set after a reload from the table.
        assertTrue(Setting.RECEIPT_WIDTH.isChangedLocally());

        // a wipe resets the exchangeable settings, internal counters stay
        Setting.resetAll();
        assertEquals(500, Setting.RECEIPT_WIDTH.getIntValue());
        assertEquals(12345678901L, Setting.RECEIPT_ID_NEXT.getLong());
    }
}

/*
 * Hands out record IDs from a number range stored in settings, and replaces that range when
 * needed. A lazily created singleton maps each supported RecordType to the setting that holds its
 * next counter value, and nextId adds the range minimum to that counter. checkAndUpdateNumberRange
 * decides whether the current range is still acceptable. If it is not, the code draws random
 * ranges until it finds one that no receipt or DaldaFen closing run uses. When the old range was
 * the legacy default, existing IDs are rewritten through applyNumberRange.
 */
package app.model;

import com.brideto.cashbox.samposone.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import app.core.AppLog;
import app.db.DbManager;
import app.db.DbOpenHelper;
import app.util.Message;

public class NumberRangeManager {

    private static NumberRangeManager instance = null;

    /**
     * Raw map from RecordType to the Setting that holds that type's next counter; any type missing
     * here makes nextId throw.
     */
    private Map idRangeByEntity = null;

    private Random random = null;

    private NumberRangeManager() {
        idRangeByEntity = new HashMap();
        idRangeByEntity.put(RecordType.RECEIPT, Setting.RECEIPT_ID_NEXT);
        idRangeByEntity.put(RecordType.DALDAFEN, Setting.DALDAFEN_ID_NEXT);
        idRangeByEntity.put(RecordType.CERTIFICATE, Setting.CERTIFICATE_ID_NEXT);
        idRangeByEntity.put(RecordType.TIMERECORD, Setting.TIMERECORD_ID_NEXT);
        idRangeByEntity.put(RecordType.TIMERECORDINGTASK, Setting.TIMERECORDTASK_ID_NEXT);
    }

    /**
     * Flushes and reloads data, then has receipts, DaldaFen records, protocol entries and
     * certificates rewrite their IDs between the two ranges. It post-processes again once all the
     * rewrites are done.
     */
    private void applyNumberRange(long minId, long maxId, long oldMinId, long oldMaxId) {
        DbManager.postProcessData();
        DbManager.refreshAll();
        Receipt.adjustReceiptIds(DbOpenHelper.getDB(), minId, maxId, oldMinId, oldMaxId);
        DaldaFen.shiftDaldaFenIds(DbOpenHelper.getDB(), minId, maxId, oldMinId, oldMaxId);
        ProtocolEntry.adjustRecordIds(DbOpenHelper.getDB(), minId, maxId, oldMinId, oldMaxId);
        Certificate.changeNumberRange(DbOpenHelper.getDB(), minId, maxId, oldMinId, oldMaxId);
        DbManager.postProcessData();
    }

    private boolean generateNewNumberRange() {
        Setting minSetting = Setting.NUMBER_RANGE_MIN_ID;
        long oldMinId = minSetting.getLong();
        Setting maxSetting = Setting.NUMBER_RANGE_MAX_ID;
        long oldMaxId = maxSetting.getLong();

        if (random == null) {
            random = new Random();
        }
        // random block of 10^10 IDs, starting at a multiple of 10^10
        long newMinId = ((long) random.nextInt(900000) + 100000) * 10000000000L;
        long newMaxId = newMinId + 9999999999L;
        // A range counts as taken if any receipt or closing run already has an ID inside it; the
        // caller then draws again.
        long receiptsInRange = Receipt.countInRange(newMinId, newMaxId);
        if (receiptsInRange > 0) {
            AppLog.warnTagged("Speedy", "NumberRangeManager: bad luck, new randomly generated number range (" + newMinId + " - " + newMaxId + ") is not unique. Receipts exists. Stop generation!");
            return false;
        }
        long closingRunsInRange = DaldaFen.countClosingRuns(newMinId, newMaxId);
        if (closingRunsInRange > 0) {
            AppLog.warnTagged("Speedy", "NumberRangeManager: bad luck, new randomly generated number range (" + newMinId + " - " + newMaxId + ") is not unique. Closing run exists. Stop generation!");
            return false;
        }

        // Protocol logging is switched off around the settings save; the range change is recorded
        // by the explicit insert3 entry below instead.
        ProtocolEntry.disableLogging();
        minSetting.setLongValue(newMinId);
        maxSetting.setLongValue(newMaxId);
        Setting.saveAll();
        ProtocolEntry.enableLogging();

        String msg = "New number range generated! Old: " + oldMinId + "-" + oldMaxId + ". New: " + newMinId + "-" + newMaxId;
        AppLog.infoTagged("Speedy", "NumberRangeManager: " + msg);
        ProtocolEntry.insert3(RecordType.NONE, -1, "", msg);

        // existing data of the legacy default range is moved into the new range
        if ((oldMinId == 1) && (oldMaxId == 999999999L)) {
            applyNumberRange(oldMinId, oldMaxId, newMinId + 1, newMaxId);
        }
        return true;
    }

    static public NumberRangeManager getInstance() {
        if (instance == null) {
            instance = new NumberRangeManager();
        }

        return instance;
    }

    /**
     * Unless forceNewNumberRange is set, the current range is kept when both bounds exceed 10^10.
     * The legacy range of 1 to 999999999 fails this test and is replaced. Replacement is refused
     * while open receipts exist, unless forceEvenIfReceiptsAreOpen is set.
     */
    public Message checkAndUpdateNumberRange(boolean forceNewNumberRange, boolean forceEvenIfReceiptsAreOpen) {
        if (!forceNewNumberRange) {
            long minId = Setting.NUMBER_RANGE_MIN_ID.getLong();
            long maxId = Setting.NUMBER_RANGE_MAX_ID.getLong();

            boolean numberRangeValid = false;
            if ((minId > 10000000000L) && (maxId > 10000000000L)) {
                numberRangeValid = true;
            }
            if (numberRangeValid) {
                AppLog.infoTagged("Speedy", "NumberRangeManager.checkAndUpdateNumberRange: number range " + getMinId() + " - " + getMaxId() + " is OK. Do nothing.");
                return Message.newSuccess();
            } else {
                AppLog.warnTagged("Speedy", "NumberRangeManager.checkAndUpdateNumberRange: number range " + getMinId() + " - " + getMaxId() + " should be replaced by new number range!");
            }
        } else {
            AppLog.infoTagged("Speedy", "NumberRangeManager.checkAndUpdateNumberRange called with forceNewNumberRange = true!");
        }

        if (!forceEvenIfReceiptsAreOpen) {

            AppLog.infoTagged("Speedy", "NumberRangeManager.checkAndUpdateNumberRange called. Check preconditions...");

            long openReceipts = Receipt.countOpenReceipts();
            if (openReceipts > 0) {
                AppLog.warnTagged("Speedy", "NumberRangeManager.checkAndUpdateNumberRange: cannot change number range. There are non-closed receipts existing!");
                return Message.newError().setText(R.string.txt_numberRangeError);
            }
        }
        // Retries with fresh random ranges until generateNewNumberRange finds one free of receipts
        // and closing runs; there is no retry limit.
        while (!generateNewNumberRange()) {
        }

        return Message.newSuccess();
    }

    /**
     * The counter for each type is a plain sequence. With a minimum of 1234560000000000 and a
     * counter of 5, the returned ID is 1234560000000005 and the counter becomes 6. A minimum of 1
     * or less adds no offset. Unsupported types and IDs outside min..max throw an Error.
     */
    public long nextId(RecordType entityType) {
        Setting entitySetting = (Setting) idRangeByEntity.get(entityType);
        if (entitySetting == null) {
            AppLog.errorTagged("Speedy", "Number range manager: unsupported entity type " + entityType.name() + "!!");
            throw new Error("NumberRangeManager: unsupported entity type. Cannot proceed, kill app!");
        }

        long nextID = entitySetting.getLong();
        // The counter is advanced in memory before the range checks; Setting.saveAll runs only
        // after both checks pass.
        entitySetting.setLongValue(nextID + 1);

        Setting minIdSetting = Setting.NUMBER_RANGE_MIN_ID;
        if (minIdSetting.getLong() > 1L) {
            nextID = nextID + minIdSetting.getLong();
        }

        if (nextID < minIdSetting.getLong()) {
            AppLog.errorTagged("Speedy", "Number range manager: nextID " + nextID + " < minID " + minIdSetting.getLong() + "!!");
            throw new Error("NumberRangeManager: nextID < minID. Cannot proceed, kill app!");
        }

        Setting maxIdSetting = Setting.NUMBER_RANGE_MAX_ID;
        if (nextID > maxIdSetting.getLong()) {
            AppLog.errorTagged("Speedy", "Number range manager: number range exhausted!!! nextID " + nextID + " > maxID " + maxIdSetting.getLong() + " for " + entityType.name() + "!!");
            throw new Error("NumberRangeManager: nextID > maxID. Cannot proceed, kill app!");
        }

        Setting.saveAll();
        AppLog.debugTagged("Speedy", "NumberRangeManager: generated new ID " + nextID + " for entity " + entityType.name());
        return nextID;
    }

    public long getMaxId() {
        return Setting.NUMBER_RANGE_MAX_ID.getLong();
    }

    public long getMinId() {
        return Setting.NUMBER_RANGE_MIN_ID.getLong();
    }
}

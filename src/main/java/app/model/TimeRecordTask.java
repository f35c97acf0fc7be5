/*
 * Models a time-recording task that is kept in the TimeRecordTasks table and mirrored in a static
 * list, which getAll loads lazily under cacheLock. Factory methods insert the new row at once and
 * add the task to that list; later edits go through setters. Each setter ignores a value that has
 * not changed, writes a protocol entry, clears any derived value that depends on the field, and
 * calls markChanged. saveToDatabase then writes every column back in a single UPDATE. Parsed
 * colours, note lines and the cashbox match are cached per task and rebuilt on demand.
 * TimeRecordTaskComparator orders tasks by sort index, then by label.
 */
package app.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.brideto.cashbox.samposone.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import app.core.AppLog;
import app.db.DbManager;
import app.db.DbOpenHelper;
import app.devices.printing.ContextManager;
import app.devices.printing.ObjectStatus;
import app.ui2.UiUtils;
import app.util.Utility;

public class TimeRecordTask extends ChangeTrackedEntity {

    /**
     * fromCursor reads these columns by position, so their order must stay in step with its
     * indices. The IFNULL wrappers turn NULL text into empty strings and NULL flags into 0.
     * Indices 10 and 11 are the change timestamp and the local-change flag.
     */
    public static final String queryColumns[] = {
        "TaskID",
        "IFNULL(TaskText,'')",
        "IFNULL(IsVisible,0)",
        "IFNULL(isWorktime,0)",

        "IFNULL(Tasknumber,'')",
        "IFNULL(ImagePath,'')",
        "IFNULL(BgColor,'')",
        "IFNULL(Cashboxes,'')",
        "IFNULL(Status,0)",
        "IFNULL(SortIndex,0)",
        "ChangedDateTimeUTC", "IsChangedLocally"
    };
    /**
     * The shared cache that getAll returns directly, not as a copy; callers see later additions
     * and clears.
     */
    static final private List allTasks = new ArrayList();
    private static final Object cacheLock = new Object();

    private static boolean cacheLoaded = false;
    private String name = "";
    private boolean visible;
    private String taskNumber = "";
    private boolean worktime;
    private String imagePath = "";
    private String bgColor = "";
    private String cashboxes = "";
    private int sortIndex = 0;
    /**
     * Lazily computed values derived from cashboxes, bgColor and taskNumber; the matching setters
     * reset them to null so they are worked out again.
     */
    private Boolean cashboxMatchCache = null;
    private Integer parsedBgColor = null;
    private Integer mappedBgColor = null;
    private ObjectStatus status = ObjectStatus.ACTIVE;
    private final long id;
    private String[] noteLines;
    /**
     * Sentinel with id -1 that findById returns instead of null when no task matches.
     */
    private static final TimeRecordTask INVALID = new TimeRecordTask(-1, "invalid", false, false);

    /**
     * Pending changes are flushed before the list is emptied. The cache is then marked unloaded,
     * so the next getAll reads the table again.
     */
    public static void clearCache() {
        ChangeTrackedEntity.flushPending();
        synchronized (cacheLock) {
            allTasks.clear();
            cacheLoaded = false;
        }
    }

    private TimeRecordTask(long id, String name, boolean visible, boolean worktime) {
        if (name != null) {
            this.name = name;
        }
        this.visible = visible;
        this.worktime = worktime;
        this.id = id;
    }

    /**
     * Uses the caller's id unchanged and stores the flags as -1 or 0, as the table expects. Only
     * id, sort index, name and the two flags are inserted; other columns stay at their defaults
     * until saveToDatabase runs.
     */
    public static TimeRecordTask create(Long id, String name, boolean visible, boolean worktime, int sortIndex) {
        TimeRecordTask task = new TimeRecordTask(id, name, visible, worktime);
        task.sortIndex = sortIndex;
        task.markChanged();
        allTasks.add(task);

        ContentValues cv = new ContentValues();
        cv.put("TaskID", task.id);
        cv.put("SortIndex", task.sortIndex);
        cv.put("TaskText", name);
        cv.put("IsVisible", visible ? -1 : 0);
        cv.put("isWorktime", worktime ? -1 : 0);
        DbOpenHelper.getDB().insert("TimeRecordTasks", null, cv);
        DbManager.postProcessData();
        ProtocolEntry.logCreated(RecordType.TIMERECORDINGTASK, task.id, task.getName());
        return task;
    }

    /**
     * The ID comes from the number range manager before the sort query runs, so the new row is not
     * yet counted in MAX(SortIndex).
     */
    public static TimeRecordTask createAppended(String name, boolean visible, boolean worktime) {
        long id = NumberRangeManager.getInstance().nextId(RecordType.TIMERECORDINGTASK);
        // new tasks are placed 10 behind the highest sort index of the current number range
        int maxSortIndex = 10;

        String columns[] = {"MAX(SortIndex)"};
        String where = "TaskID>=" + Setting.NUMBER_RANGE_MIN_ID.getLong() + " AND TaskID <= " + Setting.NUMBER_RANGE_MAX_ID.getLong();
        Cursor cursor = DbOpenHelper.getDB().query("TimeRecordTasks", columns, where, null, null, null, "TaskID DESC", "1");
        if (cursor.moveToFirst()) {
            // Example: a highest sort index of 40 gives 50. A zero result keeps the starting value
            // of 10.
            if (cursor.getInt(0) != 0) {
                maxSortIndex = 10 + cursor.getInt(0);
            }
        }
        cursor.close();

        TimeRecordTask task = new TimeRecordTask(id, name, visible, worktime);
        task.sortIndex = maxSortIndex;
        task.markChanged();
        allTasks.add(task);

        ContentValues cv = new ContentValues();
        cv.put("TaskID", task.id);
        cv.put("SortIndex", task.sortIndex);
        cv.put("TaskText", name);
        cv.put("IsVisible", visible ? -1 : 0);
        cv.put("isWorktime", worktime ? -1 : 0);
        // Unlike create, this path does not call DbManager.postProcessData after the insert.
        DbOpenHelper.getDB().insert("TimeRecordTasks", null, cv);
        ProtocolEntry.logCreated(RecordType.TIMERECORDINGTASK, task.id, task.getName());
        return task;
    }

    /**
     * Flags count as true for any non-zero value, so both -1 and 1 read as true. The change state
     * is rebuilt from the stored flag and the parsed UTC timestamp.
     */
    static TimeRecordTask fromCursor(Cursor cursor) {
        long taskId = cursor.getLong(0);
        String taskText = cursor.getString(1);
        boolean visible = cursor.getInt(2) != 0;
        boolean worktime = cursor.getInt(3) != 0;
        TimeRecordTask task = new TimeRecordTask(taskId, taskText, visible, worktime);

        task.taskNumber = cursor.getString(4);
        task.imagePath = cursor.getString(5);
        task.bgColor = cursor.getString(6);
        task.cashboxes = cursor.getString(7);
        task.status = ObjectStatus.fromCode(cursor.getInt(8));
        task.sortIndex = cursor.getInt(9);

        ChangeState state = new ChangeState(cursor.getInt(11), Utility.parseUtcDateTime(cursor.getString(10)));
        task.state.set(state);

        return task;
    }

    /**
     * Loads the cache if needed and scans it in order; the first task with a matching id wins.
     */
    public static TimeRecordTask findById(long targetId) {
        getAll();
        Iterator iterator = allTasks.iterator();
        while (iterator.hasNext()) {
            TimeRecordTask task = (TimeRecordTask) iterator.next();
            if (task.getId() == targetId) {
                return task;
            }
        }
        return INVALID; 
    }

    private int parseBgColor() {
        if (parsedBgColor == null) {
            parsedBgColor = Utility.parseColor(bgColor, 0);
        }
        return parsedBgColor;
    }

    /**
     * clearCache is called while cacheLock is already held; Java monitors are reentrant, so the
     * nested synchronized block does not block. The list is filled only when cacheLoaded is false,
     * and cacheLoaded is set after the cursor is read.
     */
    public static List getAll() {
        synchronized (cacheLock) {
            if (!cacheLoaded) {
                clearCache();

                Cursor cursor = DbOpenHelper.getDB().query("TimeRecordTasks", queryColumns, null, null, null, null, null);
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        TimeRecordTask t = fromCursor(cursor);
                        allTasks.add(t);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
                cacheLoaded = true;
            }
        }
        return allTasks;
    }

    /**
     * Returns a fresh list, so removing entries from it leaves the cache unchanged.
     */
    public static List getNotDeleted() {
        getAll();
        List allTasksNotDeleted = new ArrayList();
        Iterator iterator = allTasks.iterator();
        while (iterator.hasNext()) {
            TimeRecordTask task = (TimeRecordTask) iterator.next();
            if (task.getStatus() != ObjectStatus.DELETED) {
                allTasksNotDeleted.add(task);
            }
        }
        return allTasksNotDeleted;
    }

    /**
     * Selectable means neither DELETED nor INVISIBLE. The visible flag is not consulted here.
     */
    public static List getSelectable() {
        getAll();
        List allTasksSelectable = new ArrayList();
        Iterator iterator = allTasks.iterator();
        while (iterator.hasNext()) {
            TimeRecordTask task = (TimeRecordTask) iterator.next();
            if ((task.getStatus() != ObjectStatus.DELETED) && (task.getStatus() != ObjectStatus.INVISIBLE)) {
                allTasksSelectable.add(task);
            }
        }
        return allTasksSelectable;
    }

    /**
     * Clears every cached cashbox match, so the next isForCurrentCashbox call reads
     * Setting.CASHBOX_NAME again.
     */
    static public void resetCashboxMatches() {
        synchronized (cacheLock) {
            Iterator i = allTasks.iterator();
            while (i.hasNext()) {
                TimeRecordTask task = (TimeRecordTask) i.next();
                task.cashboxMatchCache = null;
            }
        }
    }

    /**
     * Rows and cache are cleared together under the lock. A single protocol entry with id -1
     * records the whole deletion.
     */
    public static void deleteAll() {
        synchronized (cacheLock) {
            DbOpenHelper.getDB().execSQL("DELETE FROM TimeRecordTasks");
            allTasks.clear();
            cacheLoaded = false;
        }
        ProtocolEntry.insert3(RecordType.TIMERECORDINGTASK, -1, "", ContextManager.getString(R.string.txt_dataDeleted));
    }

    /**
     * createAppended gives the copy a new ID and a row holding name and flags. The remaining
     * fields are then assigned directly, so no per-field protocol entries are written, and
     * markChanged makes saveToDatabase store them.
     */
    public TimeRecordTask copy() {
        ProtocolEntry.logCopied(RecordType.TIMERECORDINGTASK, getId(), getName());
        TimeRecordTask copyTask = createAppended(getName(), isVisible(), isWorktime());
        copyTask.taskNumber = taskNumber;
        copyTask.status = status;
        copyTask.cashboxes = cashboxes;
        copyTask.bgColor = bgColor;
        copyTask.imagePath = imagePath;
        copyTask.name = name;
        // The appended sort index is overwritten so the copy sorts right after the original.
        // Example: an original at 30 gives a copy at 31, with ties broken by label.
        copyTask.sortIndex = sortIndex + 1;
        copyTask.markChanged();
        return copyTask;
    }

    public String getBgColor() {
        return bgColor != null ? bgColor : "";
    }

    /**
     * A colour that is missing, fails to parse, or parses to 0 falls back to defaultBgColor.
     */
    public int getBgColorOrDefault(int defaultBgColor) {
        int cCol = parseBgColor();
        return (cCol != 0) ? cCol : defaultBgColor;
    }

    public String getCashboxes() {
        return cashboxes;
    }

    @Override
    public RecordType getEntityType() {
        return RecordType.TIMERECORDINGTASK;
    }

    public String getImagePath() {
        return imagePath != null ? imagePath : "";
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public ObjectStatus getStatus() {
        return status;
    }

    public String getTaskNumber() {
        return taskNumber;
    }

    /**
     * Example: "A1\nB2\n" is trimmed and split into ["A1", "B2"]. An empty task number gives an
     * empty array, never null. The result is cached until setTaskNumber resets it.
     */
    public String[] getNoteLines() {
        if (noteLines == null) {
            if ((taskNumber != null) && (taskNumber.length() > 0)) {
                String trimmed = taskNumber.trim();
                noteLines = trimmed.split("\n");
            }
        }
        if (noteLines == null) {
            noteLines = new String[0];
        }
        return noteLines;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getLabel() {
        return name;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the colour that UiUtils.getTextColorByBackgroundColor derives from the parsed
     * background colour, cached in mappedBgColor. If no colour is set, defaultBgColor is returned.
     */
    public int getBgColorResourceOrDefault(int defaultBgColor) {
        int cCol = parseBgColor();
        if (cCol == 0) {
            return defaultBgColor;
        }
        if (mappedBgColor == null) {
            mappedBgColor = UiUtils.getTextColorByBackgroundColor(cCol);
        }
        return mappedBgColor;
    }

    /**
     * Case-insensitive prefix match against each note line. Example: the line "AB123" matches the
     * search "ab1", while a line shorter than the search never matches. A null or empty search
     * returns false.
     */
    public Boolean matchesNoteLine(String searchString) {
        if ((searchString != null) && (searchString.length() != 0)) {
            String searchLines[];
            searchLines = getNoteLines();
            if (searchLines == null) {
                return false;
            }
            for (String line : searchLines) {
                if (line.regionMatches(true, 0, searchString, 0, searchString.length())) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * An empty or blank cashbox list matches every cashbox. Otherwise each line is trimmed and
     * compared exactly with the trimmed cashbox name. Example: "1\n 2 " matches the name "2". The
     * result is cached until setCashboxes or resetCashboxMatches clears it.
     */
    public boolean isForCurrentCashbox() {
        if (cashboxMatchCache == null) {
            if ((cashboxes == null) || (cashboxes.trim().length() == 0)) {
                cashboxMatchCache = true;
            } else {
                String[] boxes = cashboxes.split("\n");
                String boxNumber = Setting.CASHBOX_NAME.getValue().trim();
                cashboxMatchCache = false;
                for (String str : boxes) {
                    if (str.trim().equals(boxNumber)) {
                        cashboxMatchCache = true;
                    }
                }
            }
        }
        return cashboxMatchCache;
    }

    public boolean isWorktime() {
        return worktime;
    }

    /**
     * Both colour caches are cleared, so the getters parse the new value again.
     */
    public void setBgColor(String newBgColor) {
        if ((newBgColor == null) ) {
            newBgColor = "";
        }
        if (bgColor.equals(newBgColor)) {
            return;
        }
        ProtocolEntry.logChangeWithResource(RecordType.TIMERECORDINGTASK, getId(), getName(), R.string.lbl_color, bgColor, newBgColor);
        bgColor = newBgColor;

        parsedBgColor = null;
        mappedBgColor = null;
        markChanged();
    }

    /**
     * A null in either the stored or the new value is treated as an empty string before the
     * comparison.
     */
    public void setCashboxes(String newCashboxes) {
        if (cashboxes == null) {
            cashboxes = "";
        }
        if (newCashboxes == null) {
            newCashboxes = "";
        }
        if (newCashboxes.equals(cashboxes)) {
            return;
        }
        ProtocolEntry.logChangeWithResource(RecordType.TIMERECORDINGTASK, getId(), getName(), R.string.lbl_timeRecordNumber, cashboxes, newCashboxes);
        cashboxes = newCashboxes;
        cashboxMatchCache = null;
        markChanged();
    }

    public void setImagePath(String newImagePath) {
        if ((newImagePath == null)) {
            newImagePath = "";
        }
        if (imagePath.equals(newImagePath)) {
            return;
        }
        ProtocolEntry.logChangeWithResource(RecordType.TIMERECORDINGTASK, getId(), getName(), R.string.lbl_image, imagePath, newImagePath);
        imagePath = newImagePath;
        markChanged();
    }

    /**
     * Changing the sort order writes no protocol entry; it is only marked for saving.
     */
    public void setSortIndex(int newSortIndex) {
        if (newSortIndex == sortIndex) {
            return;
        }
        sortIndex = newSortIndex;
        markChanged();
    }

    public void setStatus(ObjectStatus newStatus) {
        if (status == newStatus) {
            return;
        }
        ProtocolEntry.logChangeWithResource(RecordType.TIMERECORDINGTASK, getId(), getName(), R.string.lbl_status, status.getLabel(), newStatus.getLabel());
        status = newStatus;
        this.markChanged();
    }

    public void setTaskNumber(String newTaskNumber) {
        if (newTaskNumber == null) {
            newTaskNumber = "";
        }
        if (taskNumber.equals(newTaskNumber)) {
            return;
        }
        ProtocolEntry.logChangeWithResource(RecordType.TIMERECORDINGTASK, getId(), getName(), R.string.lbl_timeRecordNumber, taskNumber, newTaskNumber);
        taskNumber = newTaskNumber;
        noteLines = null;
        markChanged();
    }

    /**
     * Soft delete: the row stays, and getNotDeleted and getSelectable then skip the task. A
     * deletion is logged on every call, even when the task is already deleted.
     */
    @Override
    public void release() {
        this.status = ObjectStatus.DELETED;
        ProtocolEntry.logDeleted(RecordType.TIMERECORDINGTASK, getId(), getName());
        this.markChanged();
    }

    public void setName(String newName) {
        if ((newName == null)) {
            newName = "";
        }
        if (name.equals(newName)) {
            return;
        }
        // The protocol entry is written under the old name, before the field is replaced.
        ProtocolEntry.logChangeWithResource(RecordType.TIMERECORDINGTASK, getId(), getName(), R.string.lbl_name, name, newName);
        name = newName;
        markChanged();
    }

    public void setVisible(boolean newIsVisible) {
        if (visible == newIsVisible) {
            return;
        }
        // Old and new values are logged as the strings "true" and "false".
        ProtocolEntry.logChangeWithResource(RecordType.TIMERECORDINGTASK, getId(), getName(), R.string.lbl_timeRecord_visible, Boolean.toString(visible), Boolean.toString(newIsVisible));
        visible = newIsVisible;
        markChanged();
    }

    public void setWorktime(boolean newIsWorktime) {
        if (worktime == newIsWorktime) {
            return;
        }
        ProtocolEntry.logChangeWithResource(RecordType.TIMERECORDINGTASK, getId(), getName(), R.string.lbl_timeRecord_worktime, Boolean.toString(worktime), Boolean.toString(newIsWorktime));
        worktime = newIsWorktime;
        markChanged();
    }

    /**
     * Writes every column in a single statement keyed by TaskID, with the flags as -1 or 0 and the
     * timestamp from the current change state. Exceptions are logged and not rethrown, so a failed
     * save gives the caller no signal.
     */
    @Override
    protected void saveToDatabase() {
        try {
            ChangeTrackedEntity.ChangeState state = (ChangeTrackedEntity.ChangeState) this.state.get();

            DbOpenHelper.getDB().execSQL("UPDATE TimeRecordTasks SET TaskText=" + Utility.escapeSql(getName()) + ", "
                    + "IsVisible" + "=" + Utility.escapeSql(isVisible() ? "-1" : "0") + ", "
                    + "isWorktime" + "=" + Utility.escapeSql(isWorktime() ? "-1" : "0") + ", "
                    + "Tasknumber" + "=" + Utility.escapeSql(taskNumber) + ", "
                    + "ImagePath" + "=" + Utility.escapeSql(imagePath) + ", "
                    + "BgColor" + "=" + Utility.escapeSql(bgColor) + ", "
                    + "Cashboxes" + "=" + Utility.escapeSql(getCashboxes()) + ", "
                    + "Status" + "=" + status.getCode() + ", "
                    + "ChangedDateTimeUTC" + "='" + Utility.formatUtcDateTime(state.timestamp) + "', "
                    + "IsChangedLocally" + "=" + state.statusCode + ", "
                    + "SortIndex" + "=" + sortIndex + " " + " WHERE " + "TaskID" + "="
                    + this.id);
        } catch (Exception e) {
            AppLog.errorThrowable("TimeRecordTask.saveToDB: failed.", e);
        }
    }

    /**
     * Sorts by ascending sort index, then by case-sensitive String.compareTo on the label.
     * Example: indices 10 and 20 give -1; two tasks at 10 named "Break" and "Work" order "Break"
     * first. compare casts both arguments, so any other type throws ClassCastException.
     */
    public static class TimeRecordTaskComparator implements Comparator {

        public int compareTasks(TimeRecordTask object1, TimeRecordTask object2) {
            if (object1.getSortIndex() < object2.getSortIndex()) {
                return -1;
            }
            if (object1.getSortIndex() > object2.getSortIndex()) {
                return +1;
            }
            return object1.getLabel().compareTo(object2.getLabel());
        }

        @Override
        public int compare(Object object1, Object object2) {
            return compareTasks((TimeRecordTask) object1, (TimeRecordTask) object2);
        }
    }
}

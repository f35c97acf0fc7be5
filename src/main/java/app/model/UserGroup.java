/*
 * Keeps user groups in a process-wide cache that is filled lazily from the UserGroups table, and
 * writes changes back through the persistence hook of ChangeTrackedEntity. Every static lookup
 * calls loadCache first, which reads all rows once under cacheLock. clearCache flushes pending
 * changes and empties the cache, so the next lookup reloads it. create and createNext insert a row
 * straight away and add the object to the cache. The setters change fields in memory, write a
 * protocol entry for most kinds of change and call markChanged, while saveToDatabase writes every
 * field back with an UPDATE keyed on UserGroupID. A group's permissions are UserPermission entries
 * stored under the group id with user id -1.
 */
package app.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.db.DbManager;
import app.db.DbOpenHelper;
import app.devices.printing.ContextManager;
import app.devices.printing.ObjectStatus;
import app.util.Utility;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/***************************************************************************************************
 * Benutzergruppe. Die Berechtigungen der Gruppe sind an die Gruppe (UserID -1) gekoppelt.
 *
 * Benutzergruppen haben ein Stringattribut "Cashboxes", welches die Kassennamen enthält, für die
 * die Gruppe gilt. In diesem String befindet sich je Zeile ein Kassenname.
 *
 * Zur Prüfung, ob die lokale Kasse zur Gruppe gehört, sollte man die Methode "containsCashbox"
 * verwenden, denn diese überprüft den String und beachtet dabei auch, dass ein leerer String für
 * jede Kasse gilt.
 *
 * Die Methode "setCashboxes" sollte immer verwendet werden, wenn der String gesetzt wird, da sie
 * auch das zwischengespeicherte Ergebnis von "containsCashbox" zurücksetzt.
 *
 **************************************************************************************************/
public class UserGroup extends ChangeTrackedEntity
{
    /**
     * fromCursor reads columns by position in this order: index 6 is ChangedDateTimeUTC, 7 is
     * IsChangedLocally and 8 is Cashboxes. Reordering the array therefore breaks fromCursor.
     */
    private   static final String[]            COLUMNS      = {"UserGroupID", "UserGroupText", "SortIndex", "Status", "MemoText", "IsAdmin", "ChangedDateTimeUTC", "IsChangedLocally" , "Cashboxes"};
    /**
     * Shared by all static lookups. Its entries include deleted groups, which only getAll filters
     * out.
     */
    private   static final List<UserGroup>     cache        = new ArrayList<UserGroup>();
    private   static       boolean             cacheLoaded  = false;

    private   final static Object     cacheLock = new Object();
    /**
     * Sentinel with id -1, returned by getById for unknown ids and by create for ids at or below
     * zero. It is never inserted into the table or added to the cache.
     */
    private   final static UserGroup  NULL_GROUP = new UserGroup(-1);

    private final long   id;
    private String         name        = "";
    private int            sortIndex   = 0;
    private ObjectStatus   status      = ObjectStatus.ACTIVE;
    private String         memoText    = "";
    private boolean        isAdmin     = false;
    private String         cashboxes   = "";

    /**
     * Null means the answer has not been computed yet. Because containsCashbox compares against
     * Setting.CASHBOX_NAME, the cached answer goes stale when that name or the cashboxes string
     * changes; setCashboxes and resetCashboxFlags reset it.
     */
    private Boolean        containsCashboxCache = null;

    public static class UserGroupComparator implements Comparator<UserGroup>
    {
        /**
         * Sorts by sortIndex ascending, then by name ignoring case. For example, (10,"b") comes
         * before (20,"a"), and (10,"A") comes before (10,"b").
         */
        public int compareGroups(UserGroup group1, UserGroup group2)
        {
            if (group1.getSortIndex() < group2.getSortIndex())
            {
                return -1;
            }
            else if (group1.getSortIndex() > group2.getSortIndex())
            {
                return 1;
            }
            else
            {
                return group1.getName().compareToIgnoreCase(group2.getName());
            }

        }

        @Override
        public int compare(UserGroup group1, UserGroup group2)
        {
            return compareGroups(group1, group2);
        }
    }

    /**
     * flushPending runs before the objects are dropped, because after this the next lookup
     * replaces them with fresh copies read from the table.
     */
    public static void clearCache()
    {
        flushPending();

        synchronized (cacheLock)
        {
            cache.clear();
            cacheLoaded = false;
        }
    }

    public UserGroup(long id)
    {
        this.id = id;
    }

    /**
     * Takes the next id inside the configured number range. The aggregate query returns
     * MAX(UserGroupID) and MAX(SortIndex) over ids in [NUMBER_RANGE_MIN_ID, NUMBER_RANGE_MAX_ID].
     * Example: with a range of 1000 to 1999 and groups 1000 and 1001 at sort indexes 10 and 20,
     * this gives id 1002 and sort index 30.
     */
    public static UserGroup createNext()
    {
        UserGroup group = null;
        
        DbManager.postProcessData();
        
        Cursor cursor = DbOpenHelper.getDB().query("UserGroups", new String[]{"MAX(UserGroupID)",  "MAX(SortIndex)"}, "UserGroupID>=" + Setting.NUMBER_RANGE_MIN_ID.getLong() + " AND UserGroupID<=" + Setting.NUMBER_RANGE_MAX_ID.getLong(), null, null, null, "UserGroupID DESC", "1");
        long id = 1L;
        int sortIndex = 10;
        if (cursor.moveToFirst())
        {
            // An aggregate over no rows still yields one row holding NULL, which getLong reads as
            // 0. So an empty range starts at NUMBER_RANGE_MIN_ID with sort index 10.
            if (cursor.getLong(0) == 0)
            {
                id = Setting.NUMBER_RANGE_MIN_ID.getLong();
            }
            else
            {
                id = cursor.getLong(0) + 1;
                // Uses the highest sort index in the range plus 10, which need not be the sort
                // index of the group with the highest id.
                sortIndex = cursor.getInt(1) + 10;
            }
        }
        cursor.close();
        
        group = create(id, ContextManager.getString(R.string.lbl_new), sortIndex);
        return group;
    }

    /**
     * Rejects ids at or below zero with NULL_GROUP and writes nothing. A null name is stored as an
     * empty string.
     */
    public static UserGroup create(long id, String name, int sortIndex)
    {
        // nur positive Werte zulassen.
        if (id <= 0)
        {
            return NULL_GROUP;
        }
        if (name == null)
        {
            name = "";
        }
        ContentValues values = new ContentValues();
        values.put("UserGroupID", id);
        values.put("UserGroupText", name);
        values.put("SortIndex", sortIndex);
        
        // The insert sets only the id, name and sort index. The other columns, such as status,
        // memo and change state, are written by the UPDATE in saveToDatabase.
        DbOpenHelper.getDB().insert("UserGroups", null, values);

        UserGroup userGroup = new UserGroup(id);
        userGroup.name = name;
        userGroup.sortIndex = sortIndex;

        userGroup.markChanged();
        cache.add(userGroup);
        ProtocolEntry.logCreated(RecordType.USERGROUP, id, userGroup.name);
        return userGroup;
    }

    /**
     * IsAdmin is read as true for any non-zero value, which matches the -1 that saveToDatabase
     * writes. The change state is rebuilt from IsChangedLocally and the parsed UTC timestamp.
     */
    private static UserGroup fromCursor(Cursor c)
    {
        UserGroup userGroup = new UserGroup(c.getLong(0));
        userGroup.name       = c.getString(1);
        userGroup.sortIndex  = c.getInt(2);
        userGroup.status     = ObjectStatus.fromCode(c.getInt(3));
        userGroup.memoText   = c.getString(4);
        userGroup.isAdmin    = c.getInt(5) != 0;
        userGroup.cashboxes  = c.getString(8);

        ChangeState syncState  = new ChangeState(c.getInt(7), Utility.parseUtcDateTime(c.getString(6)));
        userGroup.state.set(syncState);

        return userGroup;
    }

    /**
     * Linear scan of the cache. It also returns groups whose status is DELETED, and never returns
     * null.
     */
    public static UserGroup getById(long id)
    {
        loadCache();
        for (UserGroup group : cache)
        {
            if (group.id == id)
            {
                return group;
            }
        }
        return NULL_GROUP;
    }

    public static List<UserGroup> getAll()
    {
        return getAll(false);
    }

    /**
     * Builds a new list on each call, so callers can sort or edit it without touching the cache.
     * Deleted groups are left out unless includeDeleted is true.
     */
    public static List<UserGroup> getAll(boolean includeDeleted)
    {
        loadCache();
        ArrayList<UserGroup> list = new ArrayList<UserGroup>();
        for (UserGroup userGroup : cache)
        {
            if (!includeDeleted && userGroup.getStatus() == ObjectStatus.DELETED)
            {
                continue;
            }
            list.add(userGroup);
        }
        return list;
    }

    /**
     * Reads every row, deleted ones included, only when cacheLoaded is false.
     */
    private static void loadCache()
    {
        synchronized (cacheLock)
        {
            if (!cacheLoaded)
            {
                // clearCache takes cacheLock again while this block already holds it. Java
                // monitors are reentrant, so this does not deadlock, and flushPending runs under
                // the lock.
                clearCache();

                SQLiteDatabase database = DbOpenHelper.getDB();
                Cursor         c        = database.query("UserGroups", COLUMNS, null,null, null, null, null);
                if (c.moveToFirst())
                {
                    while (!c.isAfterLast())
                    {
                        UserGroup userGroup = fromCursor(c);
                        cache.add(userGroup);
                        c.moveToNext();
                    }
                }
                c.close();
                cacheLoaded = true;
            }
        }
    }

    /**
     * Touches only groups that are already cached; an unloaded cache has nothing to reset.
     */
    public static void resetCashboxFlags()
    {
        synchronized (cacheLock)
        {
            for (UserGroup userGroup : cache)
            {
                userGroup.containsCashboxCache = null;
            }
        }
    }

    /**
     * Removes every row and empties the cache without flushing pending changes. The protocol entry
     * is written after the lock is released and uses record id -1 for the whole table.
     */
    public static void deleteAll()
    {
        synchronized (cacheLock)
        {
            SQLiteDatabase database = DbOpenHelper.getDB();
            database.execSQL("DELETE FROM UserGroups");
            cache.clear();
            cacheLoaded = false;
        }
        ProtocolEntry.insert3(RecordType.USERGROUP, -1, "", ContextManager.getString(R.string.txt_dataDeleted));
    }

    /**
     * Obtains a new row and id through createNext, then overwrites its fields directly. Bypassing
     * the setters means no per-field protocol entries are written.
     */
    public UserGroup copy()
    {
        ProtocolEntry.logCopied(RecordType.USERGROUP, getId(), this.name);
        UserGroup group = createNext();

        group.name       = this.name;
        // Replaces the sort index chosen by createNext, so the copy sorts directly after the
        // original. Example: an original at 20 gives a copy at 21.
        group.sortIndex  = this.sortIndex + 1;
        group.status     = this.status;
        group.memoText   = this.memoText;
        group.isAdmin    = this.isAdmin;
        group.cashboxes  = this.cashboxes;
        // The cashboxes string is identical, so the cached answer stays valid for the copy.
        group.containsCashboxCache = this.containsCashboxCache;

        // Copies the original's group-level permissions to the new id; the original's entries stay
        // in place.
        UserPermission.reassignUser(this.id, group.id);
        group.markChanged();
        return group;
    }

    public String getCashboxes()
    {
        return cashboxes;
    }

    public String getMemoText()
    {
        return memoText;
    }

    /**
     * Also adds default entries for any available permission the group has none for yet, because
     * getForGroupAndUser fills gaps in the cache.
     */
    public List<UserPermission> getPermissions()
    {
        return UserPermission.getForGroupAndUser(this.id, -1);
    }

    public int getSortIndex()
    {
        return sortIndex;
    }

    public ObjectStatus getStatus()
    {
        return status;
    }

    public String getName()
    {
        return name;
    }

    public boolean isAdmin()
    {
        return isAdmin;
    }

    public boolean containsCashbox()
    {
        // wenn es keinen Cashboxes String gibt, dann gilt die Gruppe für jede Kasse.
        if (containsCashboxCache == null)
        {
            if (cashboxes == null || cashboxes.trim().length() == 0)
            {
                containsCashboxCache = true;
            }
            else
            {
                // Example: cashboxes "Front\n Back " with a local name of "Back" splits into
                // "Front" and " Back "; after trimming, the second entry matches and the result is
                // true. The loop does not stop at a match, but later entries cannot reset the
                // result.
                String[] strings = cashboxes.split("\n");
                String localCashbox = Setting.CASHBOX_NAME.getValue().trim();
                containsCashboxCache = false;
                for (int i = 0; i < strings.length; i++)
                {
                    if (strings[i].trim().equals(localCashbox))
                    {
                        containsCashboxCache = true;
                    }
                }
            }
        }
        return containsCashboxCache;

    }

    /**
     * Null on either side is treated as an empty string, and an unchanged value returns before
     * anything is logged or marked changed.
     */
    public void setCashboxes(String newCashboxes)
    {
        if (this.cashboxes == null)
        {
            this.cashboxes = "";
        }
        if (newCashboxes == null)
        {
            newCashboxes = "";
        }

        if (this.cashboxes.equals(newCashboxes))
        {
            return;
        }

        // The protocol shows line-separated names as a comma list, for example "A\nB" becomes "A,
        // B".
        ProtocolEntry.logChangeWithResource(RecordType.USERGROUP, id, name, R.string.lbl_cashboxes, this.cashboxes.replace("\n",", "), newCashboxes.replace("\n",", "));
        cashboxes = newCashboxes;
        containsCashboxCache = null;
        markChanged();
    }

    public void setAdmin(boolean newIsAdmin)
    {
        if (this.isAdmin == newIsAdmin)
        {
            return;
        }
        ProtocolEntry.logChangeWithResource(RecordType.USERGROUP, id, name, R.string.lbl_userGroupAdmin, Utility.getTrueOrFalseLabel(this.isAdmin), Utility.getTrueOrFalseLabel(newIsAdmin));
        this.isAdmin = newIsAdmin;
        markChanged();
    }

    /**
     * Unlike the name, status, admin and cashbox setters, this writes no ProtocolEntry entry.
     */
    public void setMemoText(String newMemoText)
    {
        if (newMemoText == null)
        {
            newMemoText = "";
        }

        if (this.memoText.equals(newMemoText))
        {
            return;
        }

        this.memoText = newMemoText;
        markChanged();
    }

    /**
     * Writes no ProtocolEntry entry.
     */
    public void setSortIndex(int newSortIndex)
    {
        if (this.sortIndex == newSortIndex)
        {
            return;
        }

        this.sortIndex = newSortIndex;
        markChanged();
    }

    public void setStatus(ObjectStatus newStatus)
    {
        if (this.status == newStatus)
        {
            return;
        }
        ProtocolEntry.logChangeWithResource(RecordType.USERGROUP, id, name, R.string.lbl_status, this.status.getLabel(), newStatus.getLabel());
        this.status = newStatus;
        markChanged();
    }
    
    /**
     * Soft delete: the row and the cached object remain, with status DELETED. getAll() then hides
     * the group, but getById still returns it.
     */
    public void markDeleted()
    {
        if (this.status == ObjectStatus.DELETED)
        {
            return;
        }
        
        ProtocolEntry.logDeleted(RecordType.USERGROUP, id, name);
        status = ObjectStatus.DELETED;
        markChanged();
    }

    public void setName(String newName)
    {
        if (newName == null)
        {
            newName = "";
        }

        if (this.name.equals(newName))
        {
            return;
        }

        ProtocolEntry.logChangeWithResource(RecordType.USERGROUP, id, name, R.string.lbl_userGroup, this.name, newName);
        this.name = newName;
        markChanged();
    }

    @Override
    public String getLabel()
    {
        return getName();
    }

    @Override
    public RecordType getEntityType()
    {
        return RecordType.USERGROUP;
    }

    @Override
    public long getId()
    {
        return id;
    }

    /**
     * Only updates, so the row must already exist, which create ensures. Text values are
     * concatenated without surrounding quotes, so Utility.escapeSql must return a complete SQL
     * literal.
     */
    @Override
    protected void saveToDatabase()
    {
        try
        {
            ChangeState syncState = state.get();
            // IsAdmin is stored as -1 for true and 0 for false. The timestamp and IsChangedLocally
            // come from the current change state.
            DbOpenHelper.getDB().execSQL("UPDATE UserGroups SET " +
                    " UserGroupText=" + Utility.escapeSql(name) +
                    ", SortIndex=" + sortIndex +
                    ", Status=" + status.getCode() +
                    ", MemoText=" + Utility.escapeSql(memoText) +
                    ", IsAdmin=" + (isAdmin ? "-1" : "0") +
                    ", ChangedDateTimeUTC='" + Utility.formatUtcDateTime(syncState.timestamp) + "'" +
                    ", IsChangedLocally=" + syncState.statusCode +
                    ", Cashboxes=" + Utility.escapeSql(getCashboxes()) +
                    "  WHERE UserGroupID=" + id);
        }
        catch (SQLException exc)
        {
            // A failed UPDATE is logged and swallowed, so the caller is not told and the in-memory
            // values stay as they are.
            AppLog.errorTagged("Speedy","SaveToDB: " + exc.getClass().toString() + "! " + exc.getMessage());
            exc.printStackTrace();
        }
    }
}

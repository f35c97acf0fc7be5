/*
 * Stores access values per group, user and permission in the UserPermissions table, cached in
 * memory under a lock in the same way as UserGroup. An entry is identified by group id, user id
 * and a SettingsMenuItem resolved from the stored PermissionName; group-level entries use user id
 * -1. getForGroupAndUser completes the cache on demand. For each available menu item with no entry
 * it adds one holding the item's default access level, flagged as new, and it removes entries for
 * items that are not available. saveToDatabase then inserts new entries and updates existing ones
 * by their three key columns, so the isNew flag decides which statement runs.
 */
package app.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.db.DbOpenHelper;
import app.devices.printing.ContextManager;
import app.util.Utility;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class UserPermission extends ChangeTrackedEntity
{
    /**
     * fromCursor reads by position: index 3 is the value, 4 is the UTC timestamp and 5 is the
     * local change flag.
     */
    private static final String[]            COLUMNS     = {"UserGroupID", "UserID", "PermissionName", "PermissionValue", "ChangedDateTimeUTC", "IsChangedLocally"};
    private static final List<UserPermission> cache       = new ArrayList<UserPermission>();
    private static       boolean             cacheLoaded = false;
    /**
     * Chooses between INSERT and UPDATE in saveToDatabase. It is false for rows read from the
     * table and for objects built by create, and true for defaults and copies.
     */
    private              boolean             isNew;

    private final static Object cacheLock = new Object();
    /**
     * Its empty key resolves to no SettingsMenuItem, so saveToDatabase skips it. find returns it
     * when no entry matches.
     */
    private final static UserPermission NULL_PERMISSION = new UserPermission(-1, -1, "");

    private final        long                groupId;
    private final        long                userId;
    private final        SettingsMenuItem    permission;
    /**
     * Stays -1 until set from the table, from a default access level, from a copy or through
     * setValue.
     */
    private              int                 value = -1;

    public static class PermissionComparator implements Comparator<UserPermission>
    {
        /**
         * Orders by the permission's id, treating a missing permission as id 0. Equal ids compare
         * as 0, so a stable sort keeps their existing order.
         */
        public int comparePermissions(UserPermission a, UserPermission b)
        {
            int aId = (a.permission != null ? a.permission.getId() : 0);
            int bId = (b.permission != null ? b.permission.getId() : 0);

            if (aId < bId)
            {
                return -1;
            }
            else if (aId > bId)
            {
                return 1;
            }
            else
            {
                return 0;
            }
        }

        @Override
        public int compare(UserPermission a, UserPermission b)
        {
            return comparePermissions(a, b);
        }
    }

    public static void clearCache()
    {
        flushPending();

        synchronized (cacheLock)
        {
            cache.clear();
            cacheLoaded = false;
        }
    }

    /**
     * Copies rather than moves: every group-level entry of fromUserId, including newly filled
     * defaults, is duplicated under group toUserId with user -1. The originals stay.
     */
    public static void reassignUser(long fromUserId, long toUserId)
    {
        List<UserPermission> list = getForGroupAndUser(fromUserId, -1);
        for (UserPermission up : list)
        {
            up.copyForUser(toUserId);
        }
    }

    /**
     * The result is not added to the cache or marked changed. Its isNew flag is false, so saving
     * it issues an UPDATE. An unknown key leaves the permission null.
     */
    public static UserPermission create(long groupId, long userId, String permissionKey)
    {
        return new UserPermission(groupId, userId, permissionKey);
    }

    private static UserPermission fromCursor(Cursor c)
    {
        UserPermission permission = new UserPermission(c.getLong(0), c.getLong(1), c.getString(2));
        permission.value = c.getInt(3);
        permission.isNew = false;

        ChangeState syncState  = new ChangeState(c.getInt(5), Utility.parseUtcDateTime(c.getString(4)));
        permission.state.set(syncState);

        return permission;
    }

    /**
     * Because the search goes through getForGroupAndUser, an available key with no stored row
     * returns a freshly defaulted entry. NULL_PERMISSION comes back only for keys that are unknown
     * or not available.
     */
    public static UserPermission find(long groupId, long userId, String permissionKey)
    {
        List<UserPermission> list = getForGroupAndUser(groupId, userId);
        for (UserPermission up : list)
        {
            if (up.getPermission() != null && up.getPermission().getKey().equals(permissionKey))
            {
                return up;
            }
        }
        return UserPermission.NULL_PERMISSION;
    }

    /**
     * Returns a copy of the cache as it stands, without adding the defaults that
     * getForGroupAndUser would create.
     */
    public static List<UserPermission> getAll()
    {
        loadCache();
        return new ArrayList<UserPermission>(cache);
    }

    /**
     * Changes the shared cache as a side effect. Example: with three available items and one
     * stored row for group 5 and user -1, two default entries are added and the returned list
     * holds three.
     */
    public static List<UserPermission> getForGroupAndUser(long groupId, long userId)
    {
        loadCache();

        for (SettingsMenuItem p : SettingsMenuItem.values())
        {
            if (p.isAvailable())
            {
                boolean found = false;
                for (UserPermission up : cache)
                {
                    if (up.groupId == groupId && up.userId == userId && up.permission == p)
                    {
                        found = true;
                        break;
                    }
                }
                // A missing pair gets the item's default access value and isNew true, so it is
                // inserted on its first save.
                if (!found)
                {
                    UserPermission up = new UserPermission(groupId, userId, p);
                    up.value = p.getDefaultAccess().getValue();
                    up.isNew = true;
                    cache.add(up);
                }
            }
            else
            {
                // nicht verfügbare Berechtigungen aus dem Cache entfernen
                Iterator<UserPermission> iter = cache.iterator();
                // Removes entries for this item from every group and user, not just the requested
                // pair.
                while (iter.hasNext())
                {
                    UserPermission up = iter.next();
                    if (up.permission == p)
                    {
                        iter.remove();
                    }
                }
            }
        }

        // Collects the requested pair's entries, which by now cover every available item exactly
        // as far as the cache does.
        List<UserPermission> permissions = new ArrayList<UserPermission>();
        for (UserPermission permission : cache)
        {
            if (permission.groupId == groupId && permission.userId == userId)
            {
                permissions.add(permission);
            }
        }
        return permissions;
    }

    /**
     * Loads all rows once. Like UserGroup, it relies on reentrant locking for the nested
     * clearCache call.
     */
    private static void loadCache()
    {
        synchronized (cacheLock)
        {
            if (!cacheLoaded)
            {
                clearCache();

                SQLiteDatabase database = DbOpenHelper.getDB();
                Cursor         c        = database.query("UserPermissions", COLUMNS, null, null, null, null, null);
                if (c.moveToFirst())
                {
                    while (!c.isAfterLast())
                    {
                        UserPermission permission = fromCursor(c);
                        // Rows whose PermissionName matches no SettingsMenuItem are dropped here
                        // and stay untouched in the table.
                        if (permission.getPermission() != null)   // nur bekannte Berechtigungen übernehmen
                        {
                            cache.add(permission);
                        }
                        c.moveToNext();
                    }
                }
                c.close();
                cacheLoaded = true;
            }
        }
    }

    /**
     * Empties the table and the cache without flushing, then writes one protocol entry with record
     * id -1.
     */
    public static void deleteAll()
    {
        synchronized (cacheLock)
        {
            SQLiteDatabase database = DbOpenHelper.getDB();
            database.execSQL("DELETE FROM UserPermissions");
            cache.clear();
            cacheLoaded = false;
        }
        ProtocolEntry.insert3(RecordType.USERPERMISSION, -1, "", ContextManager.getString(R.string.txt_dataDeleted));
    }

    /**
     * The parameter is a group id; the copy always uses user -1. It is added to the cache and
     * flagged new, so its first save inserts a row.
     */
    public UserPermission copyForUser(long newGroupId)
    {
        ProtocolEntry.logCopied(RecordType.USERPERMISSION, getId(), getLabel());
        UserPermission permission = new UserPermission(newGroupId, -1, this.permission);
        permission.value = this.value;
        permission.isNew = true;
        cache.add(permission);
        permission.markChanged();
        return permission;
    }

    public SettingsMenuItem getPermission()
    {
        return permission;
    }

    /**
     * Returns an empty string when no permission was resolved or the permission has no title
     * resource.
     */
    public String getPermissionName()
    {
        if (permission == null || permission.getTitleRes() == 0)
        {
            return "";
        }
        else
        {
            return ContextManager.getString(permission.getTitleRes());
        }
    }

    public int getValue()
    {
        return value;
    }

    /**
     * Returns null, not an empty array, when the permission is unknown; callers such as
     * getValueText and setValue check for that.
     */
    public AccessLevel[] getValueOptions()
    {
        if (permission != null)
        {
            return permission.getAccessLevels();
        }
        return null;
    }

    public String getValueText()
    {
        // die PermissionValues müssen aufsteigend geordnet sein, beginnend mit der Ablehnung (0).
        // Alle Werte bis zum gesetzten Wert werden aufgelistet.
        //
        // wenn eine Ablehnung erteilt worden ist, so wird nur diese als String geliefert.
        if (getValueOptions() == null)
        {
            return "";
        }
        if (value == 0)
        {
            AccessLevel[] accessLevels = getValueOptions();
            for (AccessLevel access : accessLevels)
            {
                if (access.getValue() == value)
                {
                    return ContextManager.getString(access.getLabelRes());
                }
            }
        }
        // Example: levels with values 0, 1, 2 and 4 and a value of 2 yield the labels of 1 and 2
        // joined by ", ". The break relies on the ascending order.
        String result = "";
        AccessLevel[] accessLevels = getValueOptions();
        for (AccessLevel access : accessLevels)
        {
            if (access.getValue() <= value)
            {
                if (access.getValue() != 0)
                {
                    result += (result.length() == 0 ? "" : ", ") + ContextManager.getString(access.getLabelRes());
                }
            }
            else
            {
                break;
            }
        }

        return result;
    }

    private UserPermission(long groupId, long userId, SettingsMenuItem permission)
    {
        this.groupId = groupId;
        this.userId = userId;
        this.permission = permission;
    }

    /**
     * The key is found by a linear search over SettingsMenuItem.values(). An empty or unknown name
     * leaves permission null, which marks the entry as unknown elsewhere.
     */
    private UserPermission(long groupId, long userId, String permissionName)
    {
        this.groupId = groupId;
        this.userId = userId;
        SettingsMenuItem p = null;
        if (permissionName.length() > 0)
        {
            for (SettingsMenuItem permissionX : SettingsMenuItem.values())
            {
                if (permissionX.getKey().equals(permissionName))
                {
                    p = permissionX;
                    break;
                }
            }
        }
        this.permission = p;
    }

    public long getGroupId()
    {
        return groupId;
    }

    public long getUserId()
    {
        return userId;
    }

    /**
     * An unchanged value returns before validation. Example: with levels 0, 1 and 2, setValue(3)
     * is logged and ignored, and the old value stays.
     */
    public void setValue(int value)
    {
        if (this.value == value)
        {
           return;
        }

        // nur Werte aus der Liste der möglichen Werte zulassen
        AccessLevel[] values = getValueOptions();
        if (values != null)
        {
            for (AccessLevel access : values)
            {
                if (access.getValue() == value)
                {
                    this.value = value;
                    markChanged();
                    return;
                }
            }

            AppLog.warnTagged("Speedy", "UserPermission.setPermissionValue: invalid value '" + value + "' for " + this.getPermissionName() + ". Ignore that.");
        }
        else
        {
            AppLog.warnTagged("Speedy", "UserPermission.setPermissionValue: empty permission value list. Ignore that.");
        }
    }

    @Override
    public String getLabel()
    {
        return getPermissionName();
    }

    @Override
    public RecordType getEntityType()
    {
        return RecordType.USERPERMISSION;
    }

    /**
     * The key is composite (group, user, name), so protocol entries written through getId carry
     * -1.
     */
    @Override
    public long getId()
    {
        return -1;
    }

    /**
     * Entries without a resolved key are never written, which silently covers NULL_PERMISSION and
     * unknown names.
     */
    @Override
    @SuppressWarnings("ConstantConditions")
    protected void saveToDatabase()
    {
        if (permission != null && permission.getKey() != null && !permission.getKey().isEmpty())
        {
            try
            {
                if (isNew)
                {
                    ContentValues values = new ContentValues();
                    values.put("UserGroupID", groupId);
                    values.put("UserID", userId);
                    values.put("PermissionName", permission.getKey());
                    values.put("PermissionValue", value);
                    ChangeState syncState = state.get();
                    values.put("ChangedDateTimeUTC", Utility.formatUtcDateTime(syncState.timestamp));
                    values.put("IsChangedLocally", syncState.statusCode);

                    DbOpenHelper.getDB().insert("UserPermissions", null, values);
                }
                else
                {
                    ContentValues values = new ContentValues();
                    values.put("PermissionValue", value);
                    ChangeState syncState = state.get();
                    values.put("ChangedDateTimeUTC", Utility.formatUtcDateTime(syncState.timestamp));
                    values.put("IsChangedLocally", syncState.statusCode);

                    // The key is placed in the WHERE clause directly in single quotes.
                    String whereClause = "UserGroupID=" + groupId + " AND UserID=" + userId + " AND PermissionName='" + permission.getKey() + "'";

                    DbOpenHelper.getDB().update("UserPermissions", values, whereClause, null);
                }
                // Reached only when no SQLException was thrown. After a failed insert, isNew stays
                // true and the next save tries the INSERT again.
                isNew = false;
            }
            catch (SQLException exc)
            {
                AppLog.errorTagged("Speedy","SaveToDB: " + exc.getClass().toString() + "! " + exc.getMessage());
                exc.printStackTrace();
            }
        }
    }
}

/*
 * Creates UserPermissions and migrates its rows by version threshold in onUpgrade, while onCreate
 * does nothing. Rows are keyed by user group, user and permission name. The 400005 and 400007
 * steps derive new permission rows from existing ones with INSERT ... SELECT, copying the value
 * and change time and marking each copy with IsChangedLocally -1.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
* Handling of table 'UserPermissions', holding the permissions per user group and per user
 */

public abstract class UserPermissionsTable {

    public static void onCreate(Context ctx, SQLiteDatabase db) {
        // nothing to do, because created by update!
    }

    public static void onUpgrade(Context context, SQLiteDatabase db, int oldVersionCode, int newVersionCode) {
        if (oldVersionCode < 321 && newVersionCode >= 321)
        {
            // The composite key allows one value per permission name for each (group, user) pair,
            // with -1 defaults for either ID.
            db.execSQL("CREATE TABLE UserPermissions (UserGroupID INTEGER DEFAULT -1, " +
                    "UserID INTEGER DEFAULT -1, " +
                    "PermissionName TEXT DEFAULT '', " +
                    "PermissionValue INTEGER DEFAULT 0, " +
                    "ChangedDateTimeUTC TEXT, " +
                    "IsChangedLocally INTEGER DEFAULT 0, " +
                    "PRIMARY KEY (UserGroupID, UserID, PermissionName)" +
                    ");" );
        }
        if (oldVersionCode < 400005 && newVersionCode >= 400005) {
            // count valued permission "warehouseBookings" is migrated to 3 permissions for every set:
            String upgradeStr;
            // Sets any positive warehouseBookings value to 100 before copying, so each copy holds
            // 100 or the original non-positive value; for example, 3 becomes 100 and 0 stays 0.
            upgradeStr = "UPDATE UserPermissions SET PermissionValue=100 WHERE PermissionName is 'warehouseBookings' AND PermissionValue > 0;";
            db.execSQL(upgradeStr);
            // A plain INSERT fails on the primary key when the same group and user already have
            // the target permission name.
            upgradeStr = "INSERT INTO UserPermissions (UserGroupID,UserID,PermissionName, PermissionValue, ChangedDateTimeUTC, IsChangedLocally)\n"
                    + "SELECT UserGroupID, UserID, 'warehouseBookingsInput', PermissionValue, ChangedDateTimeUTC, '-1'\n"
                    + "FROM UserPermissions\n"
                    + "WHERE PermissionName IS 'warehouseBookings';";
            db.execSQL(upgradeStr);
            upgradeStr = "INSERT INTO UserPermissions (UserGroupID,UserID,PermissionName, PermissionValue, ChangedDateTimeUTC, IsChangedLocally)\n"
                    + "SELECT UserGroupID, UserID, 'warehouseBookingsOutput', PermissionValue, ChangedDateTimeUTC, '-1'\n"
                    + "FROM UserPermissions\n"
                    + "WHERE PermissionName IS 'warehouseBookings';";
            db.execSQL(upgradeStr);
            upgradeStr = "INSERT INTO UserPermissions (UserGroupID,UserID,PermissionName, PermissionValue, ChangedDateTimeUTC, IsChangedLocally)\n"
                    + "SELECT UserGroupID, UserID, 'warehouseBookingsMove', PermissionValue, ChangedDateTimeUTC, '-1'\n"
                    + "FROM UserPermissions\n"
                    + "WHERE PermissionName IS 'warehouseBookings';";
            db.execSQL(upgradeStr);
            // The source rows are deleted only after all three copies are made, because each copy
            // reads from them.
            upgradeStr = "DELETE FROM UserPermissions WHERE PermissionName IS 'warehouseBookings';";
            db.execSQL(upgradeStr);
            }

        if (oldVersionCode < 400007 && newVersionCode >= 400007) {
            /**
            * Permission "adjustCashdesk" is new: copy it from the existing "basicSettings" permissions
            */
            String upgradeStr;
            // Copies each basicSettings value into a new adjustCashdesk row for the same group and
            // user.
            upgradeStr = "INSERT INTO UserPermissions (UserGroupID,UserID,PermissionName, PermissionValue, ChangedDateTimeUTC, IsChangedLocally) "
                    + "SELECT UserGroupID, UserID, 'adjustCashdesk', PermissionValue, ChangedDateTimeUTC, '-1' "
                    + "FROM UserPermissions "
                    + "WHERE PermissionName = 'basicSettings';";
            db.execSQL(upgradeStr);
        }

     }

}

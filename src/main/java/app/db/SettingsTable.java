/*
 * Creates the Settings name/value table and migrates its contents when the database version rises.
 * onCreate makes the two-column table and stores a random appUUID. onUpgrade first makes sure an
 * appUUID exists, then runs each block whose threshold lies above oldVersionCode and at or below
 * newVersionCode, in ascending threshold order. The blocks read current values through the
 * inherited DbUtility helpers and rewrite them with UPDATE, INSERT OR REPLACE, DELETE or
 * updateSettingsStringValue. Later blocks can rely on earlier ones; for example, the 307103 block
 * reads the srvSyncMode value written by the 306001 block.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;

import com.brideto.cashbox.samposone.R;

import accounting.AccountGroup;
import app.core.AppLog;
import app.devices.printing.ContextManager;
import app.devices.printing.PasswordUtil;
import app.model.ExportFormat;
import app.support.SyncMode;
import app.util.JsonHelper;
import app.util.Utility;

import java.util.UUID;

import org.json.JSONObject;

public abstract class SettingsTable extends DbUtility {

    /**
     * INSERT OR REPLACE overwrites any existing appUUID row. UUID text contains only hex digits
     * and hyphens, so concatenating it into the SQL needs no quoting.
     */
    private static void assignNewAppUuid(Context context, SQLiteDatabase db) {
        String newAppUUID = UUID.randomUUID().toString();
        db.execSQL("INSERT OR REPLACE INTO Settings (Name, Value) VALUES ('appUUID', '" + newAppUUID + "')");
        AppLog.infoTagged("Speedy", "New AppUUID assigned: " + newAppUUID);
    }


    /**
     * Only Name and Value exist at creation; the ChangedDateTimeUTC and IsChangedLocally columns
     * are added by the 307098 block of onUpgrade.
     */
    public static void onCreate(Context context, SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Settings (Name TEXT PRIMARY KEY, " +
            "Value TEXT " +
            ");" );

        // setup new AppUUID!
        assignNewAppUuid(context, db);
    }

    /**
     * Each block runs when the upgrade crosses its threshold. For example, with old=306000 and
     * new=307100, the blocks from 306001 through 307100 run, while 305003 and 307103 are skipped.
     */
    public static void onUpgrade(Context context, SQLiteDatabase db, int oldVersionCode, int newVersionCode)
    {

        // Assign a new AppUUID if none is stored
        if (querySettingValue(db, "appUUID").length()==0) {
            // querySettingValue returns "" for a missing row, so length 0 means no appUUID is
            // stored yet.
            assignNewAppUuid(context, db);
        }

        if (oldVersionCode < 305 && newVersionCode >= 305) {
            queryStringOrNull(db, "Settings", "Value", 	"Name='licenseKey'");
        }
        
        // Changes the payment method list from ';' to line-feed separators; for example,
        // "Cash;Card" becomes "Cash" and "Card" on separate lines.
        if (oldVersionCode < 332 && newVersionCode >= 332) {
            // reconstruct the paymentMethods string with new allowed line feed separator
            db.execSQL("UPDATE Settings SET Value = REPLACE(Value, ';', '\n') WHERE Name='paymentMethods';" );
        }

        if (oldVersionCode < 350 && newVersionCode >= 350) {
            // Migrate license data to new format:
            try {
                String licenseKey = querySettingValue(db, "licenseKey");
                String licenseStatus = querySettingValue(db, "licenseStatus");
                String licenseStatusMsg = querySettingValue(db, "licenseStatusMsg2User");
                String vendorAddress = querySettingValue( db, "supportContactText" );
                String vendorEmail = querySettingValue( db, "supportContactEmail" );

                // Characters 3, 4 and 5 of the third dash-separated key segment become the three
                // feature flags. If that segment is shorter than 6 characters, substring throws,
                // and the catch below skips the whole migration.
                String[] keyParts = licenseKey.split("-");
                String featureEdition = "";
                String featureUserMgmt = "";
                String featureNetwork = "";
                if (keyParts != null && keyParts.length >= 3) {
                    featureEdition = keyParts[2].substring(3, 4);
                    featureUserMgmt = keyParts[2].substring(4, 5);
                     featureNetwork = keyParts[2].substring(5, 6);
                }

                JSONObject licenseData = new JSONObject();
                licenseData.put("licenseKey", licenseKey);
                licenseData.put("licenseStatus", licenseStatus);
                licenseData.put("messageToUser", licenseStatusMsg);
                licenseData.put("validToDateTime", "");
                licenseData.put("updateMode", 1);
                licenseData.put("maxDeviceCount", 1);
                licenseData.put("maxVersionCode", 0);
                licenseData.put("feature_Edition", featureEdition);
                licenseData.put("feature_UserMgmt", featureUserMgmt);
                licenseData.put("feature_Network", featureNetwork);
                licenseData.put("vendorAddress", vendorAddress);
                licenseData.put("vendorEmail", vendorEmail);

                // escapeSql yields a quoted SQL literal, which is why no quotes surround it here.
                // The checksum row is a SHA-512 based hash of this exact JSON object, stored
                // beside it.
                db.execSQL("INSERT OR REPLACE INTO Settings (Name, Value) VALUES ('licenseData', " + Utility.escapeSql(licenseData.toString()) + ")");
                String licenseDataChk = JsonHelper.hashObject( licenseData, "SHA-512", "<license-data-key>" );
                db.execSQL("INSERT OR REPLACE INTO Settings (Name, Value) VALUES ('licenseDataChk', " + Utility.escapeSql(licenseDataChk) + ")");

            }
            catch (Exception e) {
                // Any failure is logged and the upgrade continues without writing the licenseData
                // rows.
                AppLog.errorTagged("Speedy", e.getClass().toString() + " during migration of license data! " + e.getMessage());
                e.printStackTrace();
            }
        }

        if (oldVersionCode < 304001 && newVersionCode >= 304001) {
            // Clear the old commands of command list 2
            db.execSQL("UPDATE Settings SET Value = '' WHERE Name='commandList2';");	
        }

        // The Build.MODEL prefix picks a built-in customer display driver and clears its address;
        // other models keep both settings. UPDATE only changes rows that already exist, so nothing
        // is inserted when a setting row is missing.
        if (oldVersionCode < 304010 && newVersionCode >= 304010) {
            // for all-in-one inital: set or reset to builtin models
            if (Build.MODEL.toUpperCase().startsWith("RK3")) {
                db.execSQL("UPDATE Settings SET Value = 'CustomerDisplayNativeA1088' WHERE Name='customerDisplayDriverType';");
                db.execSQL("UPDATE Settings SET Value = '' WHERE Name='customerDisplayDriverAddress';");
                AppLog.infoTagged("Speedy", "All-in-one A1088 detected. Enable customer display");
            }
            else if (Build.MODEL.toUpperCase().startsWith("PT7003")) {
                db.execSQL("UPDATE Settings SET Value = 'CustomerDisplayNativeTS7003' WHERE Name='customerDisplayDriverType';");
                db.execSQL("UPDATE Settings SET Value = '' WHERE Name='customerDisplayDriverAddress';");
                AppLog.infoTagged("Speedy", "All-in-one PT7003 detected. Enable customer display");
            }

        }

        if (oldVersionCode < 304013 && newVersionCode >= 304013) {
            // The localized default text is read through ContextManager's context, not the context
            // parameter, and is escaped into a quoted literal.
            Context ctx = ContextManager.getContext();
            db.execSQL("UPDATE Settings SET Value = " + Utility.escapeSql(ctx.getString(R.string.txt_addonText1Default)) +
                       " WHERE Name='addonText';" );
        }

        if (oldVersionCode < 305001 && newVersionCode >= 305001) {
            // REPLACE affects only the scheme and host prefix, so paths after the host are kept.
            db.execSQL("UPDATE Settings SET Value = REPLACE(Value, 'http://legacy-pos.example', 'https://legacy-pos.example') WHERE Name='installServerBaseURL';" );
            db.execSQL("UPDATE Settings SET Value = REPLACE(Value, 'http://legacy-pos.example', 'https://legacy-pos.example') WHERE Name='srvServerBaseURL';" );
        }

        if (oldVersionCode < 305003 && newVersionCode >= 305003) {
            // get and map and delete Setting srvMailModeDaldaFen => daldaFenAutoSend:
            db.execSQL("INSERT OR REPLACE INTO Settings (Name, Value) VALUES ('daldaFenAutoSend', ?);",
                    new Object[] { querySettingValue(db, "srvMailModeDaldaFen") });
            // The old value is copied first through a bound parameter and the row is deleted
            // afterwards; deleting first would copy "".
            db.execSQL("DELETE FROM Settings WHERE Name='srvMailModeDaldaFen';");

            // get and map Setting emailAddress => daldaFenEmailAddress:
            db.execSQL("INSERT OR REPLACE INTO Settings (Name, Value) VALUES ('daldaFenEmailAddress', ?);",
                    new Object[] { querySettingValue(db, "emailAddress") });

            // map the old value of daldaFenPrintMode to the list of printed sections:
            boolean modeBool = querySettingValue(db, "daldaFenPrintMode").equals("1");
            // A stored "1" gives ",PRODUCTGROUPS,CANCELATIONS,PAYMENTS", with PRODUCTS left out.
            // Any other value gives "PRODUCTS,PRODUCTGROUPS,CANCELATIONS,PAYMENTS".
            db.execSQL("UPDATE Settings SET Value='" +
                    (modeBool ? "" : "PRODUCTS") + ",PRODUCTGROUPS,CANCELATIONS,PAYMENTS' " +
                    "WHERE Name='daldaFenPrintMode';");
        }

        if (oldVersionCode < 306001 && newVersionCode >= 306001) {
            // setup/migration of new settings srvSyncMode:
            String srvSyncAccountName = querySettingValue(db, "srvAccountName");
            // A non-blank account name selects SYNCMODE_CUSTOM, otherwise
            // SYNCMODE_ARCHIVE_AND_RECEIVE_MASTERDATA; the mode code is stored as decimal text.
            if (srvSyncAccountName!=null && srvSyncAccountName.trim().length()>0) {
                // set to mode SYNC when previously any srvAccountName was assigned:
                updateSettingsStringValue(db, "srvSyncMode", Integer.toString(SyncMode.SYNCMODE_CUSTOM.getCode()));
            }
            else {
                // otherwise set to mode archive and receive master data:
                updateSettingsStringValue(db, "srvSyncMode", Integer.toString(SyncMode.SYNCMODE_ARCHIVE_AND_RECEIVE_MASTERDATA.getCode()));
            }
        }

        if (oldVersionCode < 306007 && newVersionCode >= 306007) {
            // Extends the list built in the 305003 block; for example, "...,PAYMENTS" becomes
            // "...,PAYMENTS,MONEYCOUNT". A NULL Value stays NULL, because || with NULL yields
            // NULL.
            db.execSQL("UPDATE Settings SET Value = Value || ',MONEYCOUNT' WHERE Name='daldaFenPrintMode';" );
        }

        if (oldVersionCode < 306008 && newVersionCode >= 306008) {
            // Overwrites any stored backup directory with the public Downloads path, but only
            // where a backupDirectory row exists.
            db.execSQL("UPDATE Settings SET Value = '" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "' WHERE Name='backupDirectory';" );
        }

        if (oldVersionCode < 306009 && newVersionCode >= 306009) {
            // Each non-empty password is replaced by its PasswordUtil.hashPassword result with an
            // empty first argument, and empty passwords stay empty. The version gate makes sure an
            // already hashed value is not hashed again.
            String password = querySettingValue(db, "lockPassword");
            if (password != null && password.length() > 0) {
                db.execSQL("UPDATE Settings SET Value = '" + PasswordUtil.hashPassword("", password) + "' WHERE Name='lockPassword';" );
            }
            password = querySettingValue(db, "settingsPassword");
            if (password != null && password.length() > 0) {
                db.execSQL("UPDATE Settings SET Value = '" + PasswordUtil.hashPassword("", password) + "' WHERE Name='settingsPassword';" );
            }
            password = querySettingValue(db, "statisticsPassword");
            if (password != null && password.length() > 0) {
                db.execSQL("UPDATE Settings SET Value = '" + PasswordUtil.hashPassword("", password) + "' WHERE Name='statisticsPassword';" );
            }
            password = querySettingValue(db, "receiptEditPassword");
            if (password != null && password.length() > 0) {
                db.execSQL("UPDATE Settings SET Value = '" + PasswordUtil.hashPassword("", password) + "' WHERE Name='receiptEditPassword';" );
            }
        }
        if (oldVersionCode < 307002 && newVersionCode >= 307002) {
            // set the import, export and closing run file types to EXCEL
            db.execSQL("UPDATE Settings SET Value = '" + ExportFormat.EXCEL.name() + "' WHERE Name='selectedImportFileType';" );
            db.execSQL("UPDATE Settings SET Value = '" + ExportFormat.EXCEL.name() + "' WHERE Name='selectedExportFileType';" );
            db.execSQL("UPDATE Settings SET Value = '" + ExportFormat.EXCEL.name() + "' WHERE Name='daldaFenSendFileType';" );

        }
        // Only the exact value "7" is changed; every other interval stays as stored.
        if (oldVersionCode < 307097 && newVersionCode >= 307097) {
            // change a sync interval of 7 seconds to 10 seconds
            if (querySettingValue(db, "srvSyncIntervalSecs").equals("7")) {
                updateSettingsStringValue(db, "srvSyncIntervalSecs", "10");
            }
        }

        if (oldVersionCode < 307098 && newVersionCode >= 307098) {
            // add the changelog columns; existing settings are marked as changed locally
            db.execSQL("ALTER TABLE Settings ADD COLUMN ChangedDateTimeUTC TEXT;");
            // Existing rows get -1 from the DEFAULT, which marks them as changed locally, and
            // ChangedDateTimeUTC stays NULL. Rows later rewritten by updateSettingsStringValue
            // also get -1, because REPLACE inserts a fresh row.
            db.execSQL("ALTER TABLE Settings ADD COLUMN IsChangedLocally INTEGER DEFAULT -1;");
        }

        if (oldVersionCode < 307100 && newVersionCode >= 307100) {
            db.execSQL("UPDATE Settings SET Value = '0' WHERE Name='showProductBalance';" );
        }

        if (oldVersionCode < 307103 && newVersionCode >= 307103) {
            // in mode SYNCMODE_ARCHIVEONLY set the sync direction of all data areas to 2
            if ( querySettingValue(db, "srvSyncMode").equals(Integer.toString(SyncMode.SYNCMODE_ARCHIVEONLY.getCode())) ) {
                // Written only in SYNCMODE_ARCHIVEONLY; each of the six data areas gets direction
                // "2" and is inserted if missing.
                updateSettingsStringValue(db, "srvSyncDirProducts", Integer.toString(2));
                updateSettingsStringValue(db, "srvSyncDirCustomers", Integer.toString(2));
                updateSettingsStringValue(db, "srvSyncDirUsers", Integer.toString(2));
                updateSettingsStringValue(db, "srvSyncDirReceipts", Integer.toString(2));
                updateSettingsStringValue(db, "srvSyncDirProtocol", Integer.toString(2));
                updateSettingsStringValue(db, "srvSyncDirFavorites", Integer.toString(2));
            }
        }

        // An empty commandList1 becomes ";MENU", while a missing row or a NULL value stays
        // unchanged.
        if (oldVersionCode < 400003 && newVersionCode >= 400003) {
            // append the MENU button to the first command list:
            db.execSQL("UPDATE Settings SET Value = (Value || ';MENU') WHERE Name='commandList1';" );
        }

        if (oldVersionCode < 400004 && newVersionCode >= 400004) {
            // delete the setting licenseServerBaseURL:
            db.execSQL("DELETE FROM Settings WHERE Name='licenseServerBaseURL';");
        }

        if (oldVersionCode < 400009 && newVersionCode >= 400009) {
            // rename the whitelabel folder in the imported config paths:
            String importConfigs = querySettingValue(db, "importedConfigPaths").replace("/whitelabel/partner_go/", "/whitelabel/ecr_base/");
            // When importedConfigPaths is missing, the read gives "", and
            // updateSettingsStringValue then creates the row with an empty value.
            updateSettingsStringValue(db, "importedConfigPaths", importConfigs);
        }


        if (oldVersionCode < 400010 && newVersionCode >= 400010) {
            // for every accounting rule of REVENUE_ACCOUNTS append a matching rule for COUPONANDPAYABLES_ACCOUNTS:

            try {
                // Each line has the form "<group>;<rest>". For each line whose group equals the
                // REVENUE_ACCOUNTS value, a copy carrying the COUPONANDPAYABLES_ACCOUNTS value is
                // appended to the end of the builder. The split happens before any append, so
                // added lines are never scanned again.
                StringBuilder accountingRules = new StringBuilder(querySettingValue(db, "accountingRules"));
                if (accountingRules.length() > 0) {
                    String[] accountingRuleList = accountingRules.toString().split("\n");

                    if (accountingRuleList != null) {
                        for (String accountingRule : accountingRuleList) {
                            // Limit 2 keeps any further ';' inside the rest, so the copied line
                            // keeps its full tail.
                            String[] accountingRuleItemParts = accountingRule.split(";", 2);
                            if (accountingRuleItemParts != null && accountingRuleItemParts.length >= 2) {
                                if (accountingRuleItemParts[0].equals(Integer.toString(AccountGroup.REVENUE_ACCOUNTS.getValue()))) {
                                    accountingRules.append(AccountGroup.COUPONANDPAYABLES_ACCOUNTS.getValue());
                                    accountingRules.append(";");
                                    accountingRules.append(accountingRuleItemParts[1]);
                                    accountingRules.append("\n");
                                }
                            }
                        }
                        updateSettingsStringValue(db, "accountingRules", accountingRules.toString());
                    }
                }
            } catch (Exception ex) {
                // A failure leaves the stored accountingRules unchanged, because the single write
                // happens only after the loop finishes.
                AppLog.errorTagged("Speedy", "DBTable_Settings.onUpgrade: updating accountingRules failed: " + ex.getMessage() + ex.getClass());
            }
        }


        if (oldVersionCode < 402001 && newVersionCode >= 402001) {
            // Update server URLs to the new domain
            try {
                // When the 400004 block ran before this one, the licenseServerBaseURL row no
                // longer exists and this statement changes nothing.
                db.execSQL("UPDATE Settings SET Value = REPLACE(Value, 'legacy-pos.example', 'current-pos.example') WHERE Name='licenseServerBaseURL';" );
                db.execSQL("UPDATE Settings SET Value = REPLACE(Value, 'legacy-pos.example', 'current-pos.example') WHERE Name='srvServerBaseURL';" );
                db.execSQL("UPDATE Settings SET Value = REPLACE(Value, 'legacy-pos.example', 'current-pos.example') WHERE Name='installServerBaseURL';" );
                db.execSQL("UPDATE Settings SET Value = REPLACE(Value, 'legacy-pos.example', 'current-pos.example') WHERE Name='supportEmailServerBaseURL';" );
            } catch (Exception ex) {
                AppLog.errorThrowable("DBTable_Settings.onUpgrade: updating server URLs failed.", ex);
            }
        }

    }
    
    

}

/*
 * Represents a row of the Users table, with a static cache of all users and static login state
 * shared across the app. loadCache reads every row once into users. insert and createNew add a row
 * and a cached object, most setters write a protocol entry and call markChanged, and
 * saveToDatabase writes the columns back with one UPDATE. loggedInUser holds the current user, or
 * NONE, while loggedInUsers keeps logged-in users sorted by userOrder; login and logoff keep both,
 * and the application object, in step. hasPermission decides access from the license, a security
 * setting, the admin users and the group's permissions.
 */
package app.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.main.MyApplication;

import app.core.AppLog;
import app.db.DbOpenHelper;
import app.devices.printing.ContextManager;
import app.devices.printing.ObjectStatus;
import app.devices.printing.PasswordUtil;
import app.ui2.UiUtils;
import app.util.Message;
import app.util.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import org.joda.time.DateTime;

public class User extends ChangeTrackedEntity {

    /**
     * The order must match fromCursor, which reads by position and takes ChangedDateTimeUTC and
     * IsChangedLocally from indexes 10 and 11.
     */
    private static final String[] USER_COLUMNS = new String[] {
    	"UserID", "UserNumber", "UserName", "UserGroupID", "SortIndex", "Status", "MemoText", "Password", 
    	"UserImagePath", "Birthday", "ChangedDateTimeUTC", "IsChangedLocally", "Cashboxes", "BgColor"	
    };

    public static class UserOrder implements Comparator<User> {
		@Override
		public int compare(User lhs, User rhs) {
			// Sorts by sortIndex ascending, then by name, e.g. (10,"Bob") before (20,"Ann") before
			// (20,"Cid").
			if(lhs.getSortIndex() < rhs.getSortIndex()) {
				return -1;
			}
			if(lhs.getSortIndex() > rhs.getSortIndex()) {
				return 1;
			}
			return lhs.getUserName().compareTo(rhs.getUserName());
		}

		private UserOrder() {}
	};
	
    private static final List users = new ArrayList();
	private static boolean usersLoaded = false;	// indicates, if all users are loaded from db
	private static final Object cacheLock = new Object();	

	/**
	 * insert returns it for ids of 0 or below, and getLoggedIn and findById return it instead of
	 * null.
	 */
	public static final User NONE = new User(-1); // entry for "none" user
	private static User loggedInUser = NONE;  	     // the current user
	/**
	 * Kept sorted by userOrder in login; it can hold users other than loggedInUser when logins run
	 * without withDB.
	 */
	private static final List loggedInUsers = new ArrayList();	// set of all logged in users
	public static UserOrder userOrder = new UserOrder(); 


    public static void clearCache() {
        // Calls the base class's flushPending before dropping the list; the next lookup reloads
        // every row.
        ChangeTrackedEntity.flushPending();
        synchronized(cacheLock) {
            users.clear();
            usersLoaded = false;
        }
    }
	
	public static void deleteAll() {
		// Logs off everyone with withDB first, so no removed user stays current or listed.
		User.logoffAll(true);
		
        synchronized(cacheLock) {
        	DbOpenHelper.getDB().execSQL("DELETE FROM Users");
        	users.clear();
            usersLoaded = false;
        }
        
		ProtocolEntry.insert3(RecordType.USER, -1, "", ContextManager.getString(R.string.txt_dataDeleted));
	}
	
    public static User createNew() {
    	final String[] columns = new String[] { "MAX(UserID)", "MAX(SortIndex)" };
		// Only ids inside the configured number range count. With range 1000 to 1999 and users
		// 1003 and 1004 holding sort indexes 40 and 50, the new user gets id 1005 and sort index
		// 60. A zero maximum is taken as an empty range, giving the range minimum and sort index
		// 10.
		Cursor c = DbOpenHelper.getDB().query("Users", columns, "UserID>=" + Setting.NUMBER_RANGE_MIN_ID.getLong() + 
                " AND UserID<=" + Setting.NUMBER_RANGE_MAX_ID.getLong(), null, null, null, null, "1");
		long newId = 1;
		int newSortIndex = 10;
		if(c.moveToFirst()) {
			if(c.getLong(0) == 0) {	// no entry yet
				newId = Setting.NUMBER_RANGE_MIN_ID.getLong();
			} else {
				newId = c.getLong(0) + 1;
				newSortIndex = c.getInt(1) + 10;
			}
		}
		c.close();
    	
		User user = User.insert(newId, ContextManager.getString(R.string.lbl_new), 
                newSortIndex, "file:///android_asset/icons/basic2-103.png");
        return user;
    }

    public static User insert(long id, String userName, int sortIndex, String imagePath) {
        // Ids of 0 or below write nothing and return NONE.
        if(id <= 0) {
            return NONE;
        }
        ContentValues values = new ContentValues();
        values.put("UserID", id);
        values.put("UserName", userName);
        values.put("SortIndex", sortIndex);
        values.put("UserImagePath", imagePath);
        // Only these four columns are written; the others keep their table defaults until
        // saveToDatabase updates the row.
        DbOpenHelper.getDB().insert("Users", null, values);

        User user = new User(id);
        user.userName = (userName != null ? userName : "");
        user.sortIndex = sortIndex;
        user.imagePath = imagePath;
        user.markChanged();
        // Added without loadCache or the lock; if the cache is not loaded yet, the next loadCache
        // clears the list and reads this row back from the table.
        User.users.add(user);

        ProtocolEntry.logCreated(RecordType.USER, id, user.userName);
        return user;
    }

    private static User fromCursor(Cursor cursor) {
        int fieldPos = 0;
        User user = new User(cursor.getLong(fieldPos++));
        user.userNumber = cursor.getString(fieldPos++);
        user.userName = cursor.getString(fieldPos++);
        user.userGroupID = cursor.getLong(fieldPos++);
        user.sortIndex = cursor.getInt(fieldPos++);
        user.status = ObjectStatus.fromCode(cursor.getInt(fieldPos++));
        user.memoText = cursor.getString(fieldPos++);
        user.password = cursor.getString(fieldPos++);
        user.imagePath = cursor.getString(fieldPos++);
        user.birthday = Utility.parseDateTime(cursor.getString(fieldPos++), Utility.DATE_FORMAT_DOTTED, true);
        fieldPos++; // skip changedDateTime
        fieldPos++; // skip isChangedLocally status
        user.cashboxes = cursor.getString(fieldPos++);
        user.bgColor = cursor.getString(fieldPos++);

        // The two columns skipped above feed the change state, IsChangedLocally as its status code
        // and ChangedDateTimeUTC as its timestamp.
        ChangeState state = new ChangeState(cursor.getInt(11), Utility.parseUtcDateTime(cursor.getString(10)));
        user.state.set(state);
        return user;
    }

    public static User findById(long id) {
        loadCache();
        for(Iterator iterator = users.iterator(); iterator.hasNext(); ) {
            User user = (User) iterator.next();
            if(user.userId == id) {
                return user;
            }
        }
        // Unknown ids give NONE rather than null.
        return NONE;
    }

    public static List getAll() {
        return getUsers(false);
    }
    
    public static List getUsers(boolean withDeleted) {
        loadCache();
        List result = new ArrayList();
        for(Iterator iterator = users.iterator(); iterator.hasNext(); ) {
            User user = (User) iterator.next();
            // Deleted users are left out unless withDeleted is set; the result is a new list.
            if(withDeleted || user.getStatus() != ObjectStatus.DELETED) {
                result.add(user);
            }
        }
        return result;
    }

    public static User getLoggedIn() {
    	return (loggedInUser != null ? loggedInUser : User.NONE);
    }

	public static List getLoggedInUsers() {
		// Returns a copy, so callers cannot change the login list.
		return new ArrayList(loggedInUsers);
	}
	
	public static boolean hasAdminUser() {
        List users = User.getAll();
        for(Iterator iterator = users.iterator(); iterator.hasNext(); ) {
            User user = (User) iterator.next();
            // A user counts only if both the user and the group are active and the group is admin;
            // getAll already leaves out deleted users.
            if(user.getStatus() == ObjectStatus.ACTIVE && user.getUserGroup().getStatus() == ObjectStatus.ACTIVE && user.getUserGroup().isAdmin()) {
                return true;
            }
        }
		return false;
	}
 	    
    public static boolean isLoggedIn() {
    	User user = User.getLoggedIn();
        // NONE has id -1, so both id checks reject the same user.
        return (user != null && user.getId() != User.NONE.getId() && user.getId() != -1);
    }
    
    private static void loadCache() {
        synchronized(cacheLock) {
            if(!usersLoaded) {
                // Empties the list before reading; the lock is reentrant, so clearCache's own
                // synchronized block does not block here. Rows of every status, deleted ones
                // included, are cached.
                clearCache();
                Cursor cursor = DbOpenHelper.getDB().query("Users", USER_COLUMNS, null, null, null, null, null);
                if(cursor.moveToFirst()) {
                    while(!cursor.isAfterLast()) {
                        User user = fromCursor(cursor);
                        users.add(user);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
                usersLoaded = true;
            }
        }
    }

	public static void logoffAll(boolean withDB) {
		loggedInUser.logoff(withDB);		
		// Walks backwards because logoff(true) removes each user from loggedInUsers, which would
		// shift later entries in a forward loop.
		for(int i = loggedInUsers.size() - 1; i >= 0; i--) {
			User user = (User) loggedInUsers.get(i);
			user.logoff(withDB);
		}	
	}

    public static void clearCashboxCache() {
        synchronized(cacheLock) {
            for(Iterator iterator = users.iterator(); iterator.hasNext(); ) {
                User user = (User) iterator.next();
                // Makes the next isForCurrentCashbox recompute for every cached user.
                user.cashboxMatch = null;
            }
        }
    }



	
    private final long userId;

    private String userNumber = "";
    private String userName = "";
    private long userGroupID = -1;
    private int sortIndex = 0;
    private ObjectStatus status = ObjectStatus.ACTIVE;
    private String memoText = "";
    private String password = "";
    private String imagePath = "";
    private DateTime birthday = null;
	private String cashboxes = "";
    /**
     * Lazy result of isForCurrentCashbox; null means not yet computed.
     */
    private Boolean cashboxMatch = null;
	private String bgColor = "";
	/**
	 * Both are derived from bgColor and cleared by setBgColor.
	 */
	private Integer bgColorIndex = null;
	private Integer bgColorValue = null;

	public User(long userId) {
        this.userId = userId;
    }
    
	public void setUserName(String userName) {
		if(userName == null) {
			userName = "";
		}
		if(this.userName.equals(userName)) {
        	return;
        }
		ProtocolEntry.logChangeWithResource(RecordType.USER, userId, this.userName, R.string.lbl_name, this.userName, userName);
		
		this.userName = userName;
		markChanged();
	}

	public void setUserNumber(String userNumber) {
		if(userNumber == null) {
			userNumber = "";
		}
		if(this.userNumber.equals(userNumber)) {
        	return;
        }
		ProtocolEntry.logChangeWithResource(RecordType.USER, userId, this.userName, R.string.lbl_userNumber, this.userNumber, userNumber);
		
		this.userNumber = userNumber;
		markChanged();
	}
	
    public User copy() {
        ProtocolEntry.logCopied(RecordType.USER, getId(), getLabel());
        
        User user = User.createNew();
        user.userNumber = userNumber;
        user.userName = userName;
        user.userGroupID = userGroupID;
        // Overrides createNew's sort index so the copy sorts right after its source, e.g. 30 gives
        // 31. markChanged lets the copied values reach the new row.
        user.sortIndex = sortIndex + 1;
        user.status = status;
        user.memoText = memoText;
        user.password = password;
        user.imagePath = imagePath;
        user.birthday = birthday;
        user.cashboxes = cashboxes;
        user.bgColor = bgColor;
        
        user.markChanged();
        return user;
    }

    public String getBgColor() {
        return bgColor;
    }

    public int getBgColorOr(int dfltColor) {
        int defaultIndex = getBgColorIndex();
        // A result of 0 from parseColor, which is also its fallback argument, selects dfltColor.
        return defaultIndex != 0 ? defaultIndex : dfltColor;
    }

    private int getBgColorIndex() {
        if(bgColorIndex == null) {
            bgColorIndex = Utility.parseColor(bgColor, 0);
        }
        return bgColorIndex;
    }

    public DateTime getBirthday() {
        return birthday;
    }

    public String getCashboxes() {
        return cashboxes;
    }

    public String getMemoText() {
        if(memoText != null) {
            return memoText;
        }
        return "";
    }

    public String getPassword() {
        return password;
    }

    @Override
    public long getId() {
        return userId;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public ObjectStatus getStatus() {
        return status;
    }

    public Integer getColor(Context context, int dflt) {
        int defaultIndex = getBgColorIndex();
        if(defaultIndex == 0) {
            return dflt;
        }
        // Computed once from the parsed color with the white and black resources, then cached;
        // context is used only on that first call.
        if(bgColorValue == null) {
            bgColorValue = UiUtils.chooseTextColor(defaultIndex
                    , UiUtils.getColor(context, R.color.my_white)
                    , UiUtils.getColor(context, R.color.my_black)
            );
        }
        return bgColorValue;
    }

    public UserGroup getUserGroup() {
        // Looked up by id on every call.
        return UserGroup.getById(userGroupID);
    }

    public long getUserGroupID() {
        return userGroupID;
    }

    public String getImagePath() {
        if(imagePath != null) {
            return imagePath;
        }
        return "";
    }

    public String getUserName() {
        if(userName != null) {
            return userName;
        }
        return "";
    }

    public String getUserNumber() {
        if(userNumber != null) {
            return userNumber;
        }
        return "";
    }

    
    public boolean hasPermission(SettingsMenuItem permission, AccessLevel neededAccessLevel) {
        // Checks run in order and the first that applies decides. A missing user management
        // feature, security handling other than 2, no active admin user, or nobody logged in while
        // this is NONE each allow access. No group denies, and an admin group allows.
        if(!LicenseManager.hasFeature(LicenseManager.Feature.USER_MANAGEMENT)) {
            // user management not enabled with this license, fine
            return true;
        }
        
        if(Setting.SECURITY_HANDLING.getIntValue() != 2) {
            // security handling not enabled explicitly, fine
            return true;
        }

        if(!User.hasAdminUser()) {
        	AppLog.warnTagged("Speedy", "User.hasPermission: No admin user defined.");
            // no admin user defined, fine!
            return true;
        }
        
        if(User.loggedInUser.getId() == User.NONE.getId() && this.getId() == User.NONE.getId()) {
        	AppLog.warnTagged("Speedy", "User.hasPermission: No user logged in.");
            // no current user, fine!
            return true;
        }

        if(getUserGroupID() == -1) {
            // users without a user group have no permissions
            return false;
        }

        if(getUserGroup().isAdmin()) {
            // user group is admin, fine!
            return true;
        }

        // For example, a permission value of 1 against a needed level of 2 denies access.
        return getPermissionValue(permission) >= neededAccessLevel.getValue();
    }

    private int getPermissionValue(SettingsMenuItem menuItem) {
        // Uses the first group permission matching the menu item, otherwise the item's default
        // access.
        List userPermissions = getUserGroup().getPermissions();
        UserPermission p;
        for(Iterator iterator = userPermissions.iterator(); iterator.hasNext();) {
            p = (UserPermission) iterator.next();
            if(p.getPermission() == menuItem) {
                return p.getValue();
            }
        }
        return menuItem.getDefaultAccess().getValue();
    }
    
    // matches one of the lines of the user number
    public boolean hasMemoLine(String memoLine) {
        // For userNumber "A\nB\nC", "A", "B" and "C" match through the start, end and middle
        // checks, while "AB" or an empty text does not.
        if(memoLine == null || memoLine.length() == 0) {
            return false;
        } else if(userNumber.length() == 0) {
            return false;
        } else if(userNumber.equals(memoLine)) {
            return true;
        } else if(userNumber.startsWith(memoLine + "\n")) {
            return true;
        } else if(userNumber.endsWith("\n" + memoLine)) {
            return true;
        }
        return userNumber.indexOf("\n" + memoLine + "\n") >= 0;
    }

    public boolean isAdminGroup() {
        return getUserGroup().isAdmin();
    }

	public boolean isCurrentUser() {
		// Compares ids, so NONE counts as current when nobody is logged in.
		return (getId() == User.loggedInUser.getId());
	}

	@Override
	public String getLabel() {
		return getUserName();
	}
	
	public boolean isCached() {
		return User.users.contains(this);
	}
	
    public boolean isForCurrentCashbox() {
        if(cashboxMatch == null) {
            // A blank list means every cashbox. Otherwise trimmed lines are compared with the
            // trimmed cashbox name, so "Front\n Bar " matches a cashbox named "Bar". The result
            // stays cached until setCashboxes or clearCashboxCache.
            if(cashboxes == null || cashboxes.trim().length() == 0) {
                cashboxMatch = Boolean.TRUE;
            } else {
                String[] cashboxNames = cashboxes.split("\n");
                String cashboxName = Setting.CASHBOX_NAME.getValue().trim();
                cashboxMatch = Boolean.FALSE;
                for(int i = 0; i < cashboxNames.length; i++) {
                    if(cashboxNames[i].trim().equals(cashboxName)) {
                        cashboxMatch = Boolean.TRUE;
                    }
                }
            }
        }

        return cashboxMatch.booleanValue();
    }

	@Override
	public RecordType getEntityType() {
		return RecordType.USER;
	}
	
    public void login(boolean withDB) {
        if(User.loggedInUser.getId() == getId()) {
            AppLog.debug("User.login: CASE ONE nothing changed");
            return;
        }
        // With withDB every user is logged off and removed from loggedInUsers. Without it only the
        // current user is logged off and stays listed, so several users can remain in the list.
        if(withDB) User.logoffAll(withDB);
        else User.loggedInUser.logoff(withDB);

        AppLog.debugTagged("Speedy", "User.login: loggedínUser set to " + this);
        User.loggedInUser = this;
        Context context = ContextManager.getApplicationContext();
        if(context instanceof MyApplication) {
            ((MyApplication) context).setUser(this);
        }
        // Added only once, then the list is re-sorted by sort index and name.
        if(!User.loggedInUsers.contains(this)) {
			User.loggedInUsers.add(this);
			Collections.sort(User.loggedInUsers, User.userOrder);
        }
        
        ProtocolEntry.insert3(RecordType.USER, getId(), getUserName(), ContextManager.getString(R.string.txt_userLoggedIn) + " " + Setting.CASHBOX_NAME.getValue());
    }

    public void logoff(boolean withDB) {
		if(getId() != -1) {
		    ProtocolEntry.insert3(RecordType.USER, getId(), getUserName(), ContextManager.getString(R.string.txt_userLoggedOff) + " " + Setting.CASHBOX_NAME.getValue());
		}
		// Only a logoff with withDB removes the user from loggedInUsers; without it the user stays
		// listed while loggedInUser is reset.
		if(withDB)
		User.loggedInUsers.remove(this);
		if(User.loggedInUser.getId() == getId()) {
			AppLog.debugTagged("Speedy", "User.logoff: loggedinUser was " + User.loggedInUser);
            User.loggedInUser = User.NONE;
            Context context = ContextManager.getApplicationContext();
            if(context instanceof MyApplication) {
                ((MyApplication) context).setUser(loggedInUser);
            }
        }
	}

	public void setBgColor(String bgColor) {
        if(bgColor == null) {
            bgColor = "";
        }
        if(this.bgColor.equals(bgColor)) {
            return;
        }
        this.bgColor = bgColor;
        // Clears both derived color caches so the next read parses the new text.
        this.bgColorIndex = null;
        this.bgColorValue = null;
        markChanged();
    }

    public void setBirthday(DateTime birthday) {
        if(birthday == null && this.birthday == null) {
            return;
        }
        // isEqual compares instants, so the same moment in another time zone counts as unchanged.
        if(birthday != null && this.birthday != null && this.birthday.isEqual(birthday)) {
            return;
        }
        ProtocolEntry.logChangeWithResource(RecordType.USER, userId, userName,
                R.string.lbl_birthday,
                Utility.formatDateTime(this.birthday, Utility.DATE_FORMAT_DOTTED),
                Utility.formatDateTime(birthday, Utility.DATE_FORMAT_DOTTED));

        this.birthday = birthday;
        markChanged();
    }

    public void setCashboxes(String cashboxes) {
        if(this.cashboxes == null) {
            this.cashboxes = "";
        }
        if(cashboxes == null) {
            cashboxes = "";
        }
        if(this.cashboxes.equals(cashboxes)) {
            return;
        }
        // The protocol shows line breaks as commas, e.g. "A\nB" as "A, B"; cashboxMatch is cleared
        // so the match is recomputed.
        ProtocolEntry.logChangeWithResource(RecordType.USER, userId, userName, R.string.lbl_cashboxes, this.cashboxes.replace("\n", ", "), cashboxes.replace("\n", ", "));

        this.cashboxes = cashboxes;
        this.cashboxMatch = null;
        markChanged();
    }

    public void setMemoText(String memoText) {
        if(this.memoText == null) {
            this.memoText = "";
        }
        if(memoText == null) {
            memoText = "";
        }
        if(this.memoText.equals(memoText)) {
            return;
        }
        ProtocolEntry.logChangeWithResource(RecordType.USER, userId, userName, R.string.lbl_memoText, this.memoText, memoText);
        this.memoText = memoText;
        markChanged();
    }

	public void setPasswordPlain(String passwordPlain) {
        String newHash;
        if(passwordPlain == null || passwordPlain.length() == 0) {
            newHash = "";
        } else {
            // A null or empty password stores an empty value, otherwise the PasswordUtil hash;
            // unlike most setters, no protocol entry is written.
            newHash = PasswordUtil.hashPassword("", passwordPlain);
        }
        if(password.equals(newHash)) {
            return;
        }
        password = newHash;
        markChanged();
    }

	@Override
	public String toString() {
		return "User{userID=" + userId + ", userGroupID=" + userGroupID + ", userName='" + userName + "'}";
	}

    /**
     * Stores the value as given, with no hashing, unlike setPasswordPlain.
     */
    public void setPassword(String password) {
        if(password == null) {
            password = "";
        }
        if(this.password.equals(password)) {
            return;
        }
        this.password = password;
        markChanged();
    }

    public void setSortIndex(int sortIndex) {
        if(this.sortIndex == sortIndex) {
            return;
        }
        this.sortIndex = sortIndex;
        markChanged();
    }

    public void setStatus(ObjectStatus newStatus) {
        if(this.status == newStatus) {
            return;
        }
        ProtocolEntry.logChangeWithResource(RecordType.USER, userId, userName, R.string.lbl_status, this.status.getLabel(), newStatus.getLabel());

        this.status = newStatus;
        markChanged();
    }

	public Message markDeleted() {
	    // Deleting twice succeeds without a second protocol entry.
	    if(this.status == ObjectStatus.DELETED) {
			return Message.newSuccess();
		}

        // The logged-in user, compared by reference, cannot be deleted and gets an error message
        // instead.
        if(getLoggedIn() == this) {
            return Message.newError().setText(R.string.txt_userDeleteError);
        }

		ProtocolEntry.logDeleted(RecordType.USER, userId, userName);
		
		this.status = ObjectStatus.DELETED;
		markChanged();
		return Message.newSuccess();
	}


    /**
     * Only updates an existing row, which insert creates. SQL errors are logged and not rethrown,
     * so callers are not told of a failed save.
     */
    @Override
    protected void saveToDatabase() {
        try {
            // Every column but UserID is rewritten from the fields and the current change state;
            // text goes through escapeSql, while BgColor is quoted by doubling single quotes.
            ChangeState changeState = state.get();
            DbOpenHelper.getDB().execSQL(
                "UPDATE Users " +
                    "SET " +
                    " UserNumber=" + Utility.escapeSql(userNumber) +
                    ", UserName=" + Utility.escapeSql(userName) +
                    ", UserGroupID=" + userGroupID +
                    ", SortIndex=" + sortIndex +
                    ", Status=" + status.getCode() +
                    ", MemoText=" + Utility.escapeSql(memoText) +
                    ", Password=" + Utility.escapeSql(password) +
                    ", UserImagePath=" + Utility.escapeSql(imagePath) +
                    ", Birthday='" + Utility.formatDateUtc(birthday) + "'" +
                    ", ChangedDateTimeUTC='" + Utility.formatUtcDateTime(changeState.timestamp) + "'" +
                    ", IsChangedLocally=" + changeState.statusCode +
                    ", Cashboxes=" + Utility.escapeSql(getCashboxes()) +
                    ", BgColor='" + String.valueOf(bgColor).replace("'", "''") + "'" +
                    "  WHERE UserID=" + userId
            );
        } catch(SQLException e) {
        	AppLog.errorTagged("Speedy", "SaveToDB: " + e.getClass().toString() + "! " + e.getMessage() );
            e.printStackTrace();
        }
    }

    public void setUserGroupID(long userGroupID) {
        if(this.userGroupID == userGroupID) {
            return;
        }
        // The protocol shows the old and new group names looked up by id, not the raw ids.
        ProtocolEntry.logChangeWithResource(RecordType.USER, userId, userName, R.string.lbl_userGroup, UserGroup.getById(this.userGroupID).getName(), UserGroup.getById(userGroupID).getName());

        this.userGroupID = userGroupID;
        markChanged();
    }

    public void setImagePath(String imagePath) {
        if(imagePath == null) {
            imagePath = "";
        }
        if(imagePath.equals(this.imagePath)) {
            return;
        }
        ProtocolEntry.logChangeWithResource(RecordType.USER, userId, userName, R.string.lbl_image, this.imagePath, imagePath);
        this.imagePath = imagePath;
        markChanged();
    }
    
    
}

package app.model;

import com.brideto.cashbox.model.network.ServiceSyncHelper;

import app.core.AppLog;
import app.util.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the in-memory locks per entity and the sticky list of lock requests that must be retried
 * until granted.
 */
public class LockManager
{
    private static LockManager INSTANCE;
    /**
     * Created lazily on first use.
     */
    public static LockManager getInstance()
    {
        if (INSTANCE == null)
        {
            INSTANCE = new LockManager();
        }
        return INSTANCE;
    }


    private static final String UI_PROCESS_REQUESTER = "<ui_process>";


    public enum LockResult
    {
        NOT_LOCKED,
        LOCK_REQUESTED_WAIT_FOR_CALLBACK,
        LOCK_GRANTED,
        LOCKED_FOREIGN,
        LOCK_DENIED
    }


    /**
     * Lock on one entity, held only in memory in ALL_LOCKS; saveToDatabase() writes nothing.
     * getEntityType()/getId() describe the lock itself, while the locked entity is given by
     * getLockedEntityType()/getEntityId().
     */
    public static class Lock extends ChangeTrackedEntity
    {
        private static final List ALL_LOCKS = new ArrayList();
        private static final Object LOCK_MUTEX = new Object();


        private Lock()
        {
        }


        static Lock createLock(String requester, RecordType entityType, long entityId, boolean isTrusted)
        {
            return createLockInstance(requester, entityType, entityId, isTrusted);
        }


        static List getAllLocks()
        {
            return copyAllLocks();
        }


        /**
         * Returns null for a null requester or type, or for a negative id, so callers must check
         * for null. The new lock is marked changed at once.
         */
        private static Lock createLockInstance(String requester, RecordType entityType, long entityId, boolean isTrusted)
        {
            if (requester == null || entityType == null || entityId < 0)
            {
                AppLog.errorTagged("Speedy", "LockManager.Lock.createLock: cannot create lock object. Some data missing during Lock.createLock()!");
                return null;
            }
            synchronized (LOCK_MUTEX)
            {
                Lock lock = new Lock();
                lock.requester = requester;
                lock.entityType = entityType;
                lock.entityId = entityId;
                lock.trusted = isTrusted;

                lock.markChanged();

                ALL_LOCKS.add(lock);
                AppLog.debugTagged("Speedy",
                        "LockManager.Lock.createLock: lock instance added for " + entityType.name() + " " + entityId + ", isTrusteded=" + Utility.getTrueOrFalseLabel(isTrusted) +
                                ", requester " + requester + ". Now " + ALL_LOCKS.size() + " locks existing");
                return lock;
            }
        }

        /**
         * Returns a snapshot, so callers may release locks while iterating over the result.
         */
        private static List copyAllLocks()
        {
            synchronized (LOCK_MUTEX)
            {
                return new ArrayList(ALL_LOCKS);
            }
        }


        public void clearTrusted()
        {
            trusted = false;
        }


        public enum Action
        {
            REQUESTED,
            GRANTED,
            REVOKED,
            DENIED;

            /**
             * Returns null for an unknown name.
             */
            public static Action fromName(String actionName)
            {
                for (Action action : values())
                {
                    if (action.name().equals(actionName))
                        return action;
                }
                AppLog.errorTagged("Speedy", "LockManager.Lock.Action.getByName: failed, unknown action "+actionName);
                return null;
            }
        }


        private Action lockState = Action.REQUESTED;
        private RecordType entityType = RecordType.NONE;
        private long entityId = -1;

        public Action getState()
        {
            return lockState;
        }

        @Override
        public RecordType getEntityType()
        {
            return RecordType.NONE;
        }

        @Override
        public long getId()
        {
            return 0;
        }

        @Override
        public String getLabel()
        {
            return "";
        }

        /**
         * getLockOwner() reports this owner text ("<cashbox name>, <user name>").
         */
        @Override
        public String getChangeDescription()
        {
            return ownerInfo;
        }


        public String getAppUuid()
        {
            return appUuid;
        }

        public long getEntityId()
        {
            return entityId;
        }

        public String getDescription()
        {
            return description;
        }

        public RecordType getLockedEntityType()
        {
            return entityType;
        }

        public String getRequester()
        {
            return requester;
        }


        /**
         * With a null requester, any lock of this app matches. Otherwise the requester must match
         * as well.
         */
        public boolean isOwnedBy(String requester)
        {
            if (requester == null)
            {
                // without a requester only check that the lock belongs to this app
                return getAppUuid().equals(Setting.APP_UUID.getValue());
            }
            else
            {
                return getAppUuid().equals(Setting.APP_UUID.getValue()) && getRequester().equals(requester);
            }
        }


        public boolean isTrusted()
        {
            return trusted;
        }


        /**
         * Setting the same state again does not call markChanged(), so only real transitions count
         * as changes.
         */
        public void setState(Action newState)
        {
            if (lockState == newState)
                return; // nothing to do, no change

            this.lockState = newState;
            markChanged();
        }

        public void setAppUuid(String appUuid)
        {
            this.appUuid = appUuid;
        }

        public void setOwnerInfo(String ownerInfo)
        {
            this.ownerInfo = ownerInfo;
        }

        public void setDescription(String description)
        {
            this.description = description;
        }

        public void setRequester(String requester)
        {
            this.requester = requester;
        }


        private String appUuid = "";
        private String ownerInfo = "";
        private String description = "";
        private boolean trusted = false;
        private String requester = UI_PROCESS_REQUESTER;


        /**
         * Only removes the lock from memory. Nothing is sent for it here.
         */
        @Override
        public void release()
        {
            synchronized (Lock.LOCK_MUTEX)
            {
                ALL_LOCKS.remove(this);
                AppLog.debugTagged("Speedy", "LockManager.Lock.delete: lock instance removed. Now " + ALL_LOCKS.size() + " locks remaining");
            }
        }


        @Override
        protected void saveToDatabase()
        {
            // locks are not persisted in the database
        }

    }


    /**
     * Request that requestLock() repeats from processStickyList() until it is granted or revoked.
     */
    private static class StickyEntry
    {
        public String requester;
        public RecordType entityType;
        public long entityId;
        public String description;

        public StickyEntry(String requester, RecordType entityType, long entityId, String description)
        {
            this.requester = requester;
            this.entityType = entityType;
            this.entityId = entityId;
            this.description = description;
        }
    }

    private final List<StickyEntry> stickyList = new ArrayList<StickyEntry>();


    /**
     * This method retrieves the list of all locks that currently exist.<br>
     * <br>
     * The list can be empty of course.<br>
     */
    public List getAllLocks()
    {
        return Lock.getAllLocks();
    }


    /**
     * This method retrieves the lock for the specified entity if it exists.<br>
     *
     * @return Can be NULL if no such lock exists.
     */
    private Lock findLock(RecordType entityType, long entityId)
    {
        List allLocks = getAllLocks();
        for (Object object : allLocks)
        {
            Lock l = (Lock) object;
            if (l.getLockedEntityType() == entityType && l.getEntityId() == entityId)
            {
                return l;
            }
        }
        return null;
    }


    /**
     * When no user is logged in (id -1), only the cashbox name is used.
     */
    private String buildOwnerInfo()
    {
        // Retrieve the currently signed in user
        User loggedInUser = User.getLoggedIn();
        String runningUserName = "";
        if (loggedInUser.getId() != -1L)
        {
            runningUserName = ", " + loggedInUser.getUserName();
        }

        // Build owner info that is used to label locks
        String ownerInfo = Setting.CASHBOX_NAME.getValue() + runningUserName;
        return ownerInfo;
    }


    /**
     * This method creates a new lock object for the UI process.<br>
     */
    public Lock findUiLock(int entityType, long entityId)
    {
        return Lock.createLock(UI_PROCESS_REQUESTER, RecordType.fromCode(entityType), entityId, false);
    }


    /**
     * This method retrieves the lock for the specified entity, if existing. If not existing then NULL is returned.<br>
     */
    public Lock findLockByType(int entityType, long entityId)
    {
        RecordType type = RecordType.fromCode(entityType);
        List<Lock> allLocks = getAllLocks();
        for (Lock l : allLocks)
        {
            if (l.getLockedEntityType() == type && l.getEntityId() == entityId)
            {
                return l;
            }
        }
        return null;
    }


    /**
     * This method gets the owner info of a granted lock on the specified item.<br>
     *
     * @return Returns "" if there is no granted lock.
     */
    public String getLockOwner(RecordType type, long entityId)
    {
        Lock l = findLock(type, entityId);
        if (l != null && l.getState() == Lock.Action.GRANTED)
        {
            return l.getChangeDescription();
        }
        else
        {
            return "";
        }
    }


    /**
     * This method is just a convenience wrapper around getLockOwner().
     */
    public String getLockHolder(ChangeTrackedEntity entity)
    {
        return getLockOwner(entity.getEntityType(), entity.getId());
    }


    /**
     * This method gets the state of the lock on the specified entity for the given requester.<br>
     * <br>
     * It only returns information about an existing lock, it does not request one.<br>
     */
    public LockResult getLockStatus(String requester, RecordType entityType, long entityId)
    {
        LockResult state = LockResult.NOT_LOCKED;
        Lock lock = findLock(entityType, entityId);
        if (lock == null)
        {
            state = LockResult.NOT_LOCKED;
        }
        else if (lock.getState() == Lock.Action.GRANTED && lock.isOwnedBy(requester))
        {
            // Lock is granted to this requester
            state = LockResult.LOCK_GRANTED;
        }
        else if (lock.getState() == Lock.Action.GRANTED && !lock.isOwnedBy(requester))
        {
            // Lock is granted to another owner
            state = LockResult.LOCKED_FOREIGN;
        }
        else if (lock.getState() == Lock.Action.REQUESTED)
        {
            // Lock was requested, but the result of the request is not known yet
            state = LockResult.LOCK_REQUESTED_WAIT_FOR_CALLBACK;
        }
        else if (lock.getState() == Lock.Action.REVOKED)
        {
            state = LockResult.NOT_LOCKED;
        }
        else if (lock.getState() == Lock.Action.DENIED)
        {
            state = LockResult.LOCK_DENIED;
        }
        else
        {
            state = LockResult.NOT_LOCKED;
        }
        return state;
    }


    /**
     * This method is just a convenience wrapper around getLockStatus() for the UI process.
     */
    public LockResult getLockState(ChangeTrackedEntity entity)
    {
        String requester = UI_PROCESS_REQUESTER;
        RecordType entityType = entity.getEntityType();
        long id = entity.getId();

        return getLockStatus(requester, entityType, id);
    }


    /**
     * This method processes all items in the sticky list.<br>
     * <br>
     * Items that are not granted yet get requested again, granted items are removed from the list.<br>
     */
    public void processStickyList()
    {
        AppLog.debugTagged("Speedy", "LockManager.processStickyList: number of items is "+stickyList.size());
        // The copy is needed because requestLock() and removeFromStickyList() modify stickyList
        // during the loop.
        for (StickyEntry sticky : new ArrayList<StickyEntry>(stickyList)) // iterate a copy, as the original list may be modified meanwhile
        {
            LockResult status = getLockStatus(sticky.requester, sticky.entityType, sticky.entityId);
            if (status != LockResult.LOCK_GRANTED)
            {
                requestLock(sticky.requester, sticky.entityType, sticky.entityId, sticky.description, false, true, true);
            }
            else
            {
                removeFromStickyList(sticky.requester, sticky.entityType, sticky.entityId);
            }
        }
    }


    /**
     * This method is just a convenience wrapper around requestLock() for the UI process.
     */
    public void requestUiLock(ChangeTrackedEntity entity, boolean isTrusted, boolean sticky)
    {
        String requester = UI_PROCESS_REQUESTER;
        RecordType entityType = entity.getEntityType();
        long id = entity.getId();
        String description = entity.getLabel();

        requestLock(requester, entityType, id, description, isTrusted, sticky, true);
    }


    /**
     * This method requests a lock for the specified entity.<br>
     * <br>
     * Trusted requests and requests that cannot be processed by network sync are decided immediately.
     * Otherwise the lock stays requested, is optionally put into the sticky list and a sync may be triggered.<br>
     */
    public void requestLock(String requester, RecordType entityType, long ID, String description, boolean isTrusted, boolean isSticky, boolean triggerSyncNow)
    {
        AppLog.debugTagged("Speedy", "LockManager.requestLock: for "+entityType.name()+" "+ID+", isTrusteded="+ Utility.getTrueOrFalseLabel(isTrusted)+", isSticky="+ Utility.getTrueOrFalseLabel(isSticky)+", requester "+requester);
        if (entityType == RecordType.NONE)
        {
            return;
        }
        else if (ID == -1)
        {
            return;
        }

        Lock lock = findLock(entityType, ID);
        if (lock != null)
        {
            // Only a REVOKED own lock is reset here. Other own states are kept as they are. The
            // requester is replaced, so isOwnedBy(requester) holds in the decision below.
            if (lock.isOwnedBy(null)) // If this is our lock, in any way
            {
                switch (lock.getState())
                {
                    case REVOKED:
                        // A revoked trusted lock that is still pending insert is granted again
                        // without a new request.
                        if (lock.isTrusted() && lock.isPendingInsert())
                        {
                            // revoked trusted lock: grant it again for this requester
                            lock.setRequester(requester);
                            lock.setState(Lock.Action.GRANTED);
                        }
                        else
                        {
                            // revoked lock: request it again for this requester
                            lock.setRequester(requester);
                            lock.setState(Lock.Action.REQUESTED);
                        }
                        break;

                    default:
                        break;
                }
            }
            else
            {
                if (isTrusted)
                {
                    AppLog.errorTagged("Speedy","LockManager.requestLock: BUG!! LockManager detected an invalid situation in requestLock(). grantTrusted was set, but there already exists a foreign lock!!");
                }

                // A foreign lock is never changed here. The request then falls through to the
                // sticky list and sync.
                switch (lock.getState())
                {
                    case GRANTED:
                        break;

                    default:
                        AppLog.errorTagged("Speedy","LockManager.requestLock: invalid lock type "+lock.getState().name()+" for foreign lock object!");
                        break;
                }
            }
        }
        else
        {
            lock = Lock.createLock(requester, entityType, ID, isTrusted);
            if (lock != null)
            {
                lock.setDescription(entityType.getName()+" "+description);
                lock.setAppUuid(Setting.APP_UUID.getValue());
                lock.setOwnerInfo(buildOwnerInfo());
                lock.setState(Lock.Action.REQUESTED);
            }
        }

        if ( (lock == null) )
        {
            AppLog.warnTagged("Speedy","LockManager.requestLock: lock is NULL! Do nothing...");
            return; // createLock() already logged the reason
        }
        else if (lock.getState() == Lock.Action.REQUESTED && lock.isOwnedBy(requester))
        {
            if (isTrusted)
            {
                AppLog.debugTagged("Speedy", "LockManager.requestLock: own entity, caller claims trusted --> immediately grant lock");
                lock.setState(Lock.Action.GRANTED);
            }
            else if ( !LicenseManager.hasFeature(LicenseManager.Feature.NETWORK) || Setting.SERVICE_ACCOUNT_NAME.getValue().length() == 0)
            {
                // Network sync is not licensed or not configured: decide locally
                if (isOwnEntityId(entityType, ID))
                {
                    AppLog.debugTagged("Speedy", "LockManager.requestLock: network sync not licensed/configured, own entity --> immediately grant lock");
                    lock.setState( Lock.Action.GRANTED );
                }
                else
                {
                    AppLog.debugTagged("Speedy", "LockManager.requestLock: network sync not licensed/configured, foreign entity --> immediately deny lock");
                    lock.setState( Lock.Action.DENIED );
                }
            }
            else if (Setting.SERVICE_SYNC_GRANTLOCK_ENTITYTYPES.getValue().length() == 0)
            {
                // No entity types are configured for foreign modification: only own entities are granted
                if (isOwnEntityId(entityType, ID))
                {
                    AppLog.debugTagged("Speedy", "LockManager.requestLock: own entity, foreign modification not allowed --> immediately grant lock");
                    lock.setState( Lock.Action.GRANTED );
                }
                else
                {
                    AppLog.debugTagged("Speedy", "LockManager.requestLock: foreign entity, foreign modification not allowed --> immediately deny lock");
                    lock.setState( Lock.Action.DENIED );
                }
            }
            else if (!Setting.SERVICE_SYNC_ENABLED.getBoolean())
            {
                // Network sync is disabled: decide locally
                if (isOwnEntityId(entityType, ID))
                {
                    AppLog.debugTagged("Speedy", "LockManager.requestLock: network sync disabled, own entity --> immediately grant lock");
                    lock.setState( Lock.Action.GRANTED );
                }
                else
                {
                    AppLog.debugTagged("Speedy", "LockManager.requestLock: network sync disabled, foreign entity --> immediately deny lock");
                    lock.setState( Lock.Action.DENIED );
                }
            }
        }


        // Anything not granted to this requester, DENIED included, is kept sticky when isSticky is
        // set, and may trigger a sync.
        if (lock.getState() == Lock.Action.GRANTED && lock.isOwnedBy(requester))
        {
            // we own the lock, so the request is done
            removeFromStickyList(requester, entityType, ID);
        }
        else
        {
            // Lock is not in final state, so remember it for later requests
            if (isSticky)
            {
                addToStickyList(requester, entityType, ID, description);
            }

            if (triggerSyncNow)
            {
                AppLog.debugTagged("Speedy","LockManager.requestLock: triggerSyncNow");
                ServiceSyncHelper.refreshSync();
            }
        }
     }


    /**
     * This method adds the specified lock request to the sticky list<br>
     * <br>
     * If it already exists then do nothing.<br>
     */
    private void addToStickyList(String requester, RecordType entityType, long ID, String description)
    {
        AppLog.debugTagged("Speedy", "LockManager.addToStickyList: called for requester "+requester+", entityType "+entityType.name()+", ID "+ID+", "+description);
        for (StickyEntry entry : stickyList)
        {
            if (entry.requester.equals(requester) && entry.entityType == entityType && entry.entityId == ID)
            {
                // Already exists. Do nothing and just return
                return;
            }
        }
        stickyList.add(new StickyEntry(requester, entityType, ID, description));
    }


    /**
     * This method is just a convenience wrapper around revokeLock() for the UI process.
     */
    public boolean revokeUiLock(ChangeTrackedEntity entity)
    {
        String requester = UI_PROCESS_REQUESTER;
        RecordType entityType = entity.getEntityType();
        long id = entity.getId();
        String description = entity.getLabel();

        return revokeLock(requester, entityType, id, description);
    }

    /**
     * This method revokes a lock of the given requester. Only own locks can be revoked.<br>
     * <br>
     * If no matching lock exists, a new REVOKED lock object is created.<br>
     *
     * @return true if a lock was revoked or a REVOKED lock was created
     */
    public boolean revokeLock(String requester, RecordType entityType, long ID, String description)
    {
        AppLog.debugTagged("Speedy", "LockManager.revokeLock: called for requester "+requester+", entityType "+entityType.name()+", ID "+ID+", "+description);
        if (entityType == RecordType.NONE || ID < 0)
        {
            // Nothing to be done
            return false;
        }

        removeFromStickyList(requester, entityType, ID);

        List<Lock> allLocks = getAllLocks();
        for (Lock l : allLocks)
        {
            if (l.getLockedEntityType() == entityType && l.getEntityId() == ID && l.isOwnedBy(requester))
            {
                // Without a network licence or account no sync can send the revoke, so the lock is
                // dropped at once.
                if ( !LicenseManager.hasFeature(LicenseManager.Feature.NETWORK) || Setting.SERVICE_ACCOUNT_NAME.getValue().length() == 0 )
                {
                    // No network or no account: no sync is possible, so just release the lock
                    l.release();
                }
                else
                {
                    // Mark the lock as REVOKED and let the sync process it
                    l.setState(Lock.Action.REVOKED);
                    ServiceSyncHelper.refreshSync();
                }
                return true;
            }
        }

        AppLog.warnTagged("Speedy", "LockManager.revokeLock: did not find a matching lock entry! Maybe this is an old lock, which we don't have in memory anymore? To be sure create a new REVOKED lock object...");
        // The new REVOKED lock lets the sync process the revoke even when the lock is no longer in
        // memory. The result is false only for invalid input or a failed creation.
        Lock lock = Lock.createLock(requester, entityType, ID, false);
        if (lock != null)
        {
            lock.setDescription(entityType.getName()+" "+description);
            lock.setAppUuid(Setting.APP_UUID.getValue());
            lock.setOwnerInfo(buildOwnerInfo());
            lock.setState(Lock.Action.REVOKED);
            ServiceSyncHelper.refreshSync();
            return true;
        }

        return false;
    }


    /**
     * Inclusive range taken from the number range settings. For example, with 1000..1999, id 1999
     * is own and id 2000 is foreign.
     */
    private boolean isOwnEntityId(RecordType entityType, long ID)
    {
        return Setting.NUMBER_RANGE_MIN_ID.getLong() <= ID && ID <= Setting.NUMBER_RANGE_MAX_ID.getLong();
    }


    /**
     * Revokes only the first lock of this app, whatever its requester. No sync is triggered and
     * the sticky list is not touched.
     */
    public void revokeCurrentLock()
    {
        List<Lock> allLocks = getAllLocks();
        for (Lock l : allLocks)
        {
            // revoke the first lock owned by this app
            if (l.isOwnedBy(null))
            {
                l.setState(Lock.Action.REVOKED);
                break;
            }
        }
    }


    /**
     * This method removes the specified lock request from the sticky list<br>
     * <br>
     * If it does not exist then do nothing.<br>
     */
    private void removeFromStickyList(String requester, RecordType entityType, long ID)
    {
        AppLog.debugTagged("Speedy", "LockManager.removeFromStickyList: called for requester "+requester+", entityType "+entityType.name()+", ID "+ID);
        for (StickyEntry entry : stickyList)
        {
            if (entry.requester.equals(requester) && entry.entityType == entityType && entry.entityId == ID)
            {
                // Returning right after remove() avoids continuing the for-each loop over the
                // modified list, which would throw ConcurrentModificationException.
                // addToStickyList() prevents duplicates, so one removal is enough.
                stickyList.remove(entry);
                return;
            }
        }
    }
}

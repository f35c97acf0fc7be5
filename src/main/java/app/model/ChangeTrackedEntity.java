/*
 * Tracks, for each editable entity, an immutable change state (status code and timestamp) held in
 * an atomic reference, plus one static list of entities waiting to be saved. Edits call
 * markChanged, which stamps the state and queues the entity. flushPending later drains that queue
 * and calls each entity's saveToDatabase. Lock queries and requests go to
 * LockManager.getInstance().
 */
package app.model;

import com.brideto.cashbox.samposone.R;

import app.devices.printing.ContextManager;
import app.devices.printing.ServerTimeSync;
import app.util.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * BasisKlasse aller editierbaren Entitäten.
 */
public abstract class ChangeTrackedEntity extends BaseEntity implements IndexListener {

    /**
     * Shared by every subclass and guarded by dirtyLock; addToPending and setState check contains
     * first, so an entity is listed at most once.
     */
    private static final List dirtyEntities = new ArrayList(50);
    private static final Object dirtyLock = new Object();

    protected final AtomicReference<ChangeState> state = new AtomicReference<>(new ChangeState(0, new DateTime(0L)));

    public static void flushPending() {
        List snapshot;
        synchronized (dirtyLock) {
            if (dirtyEntities.size() == 0) {
                return;
            }
            // Copying and clearing under the lock lets the saves run without holding it; an entity
            // changed during the saves is queued again for the next flush.
            snapshot = new ArrayList(dirtyEntities);
            dirtyEntities.clear();
        }

        for (Object entityObject : snapshot) {
            ((ChangeTrackedEntity) entityObject).saveToDatabase();
        }
    }

    protected void markChanged() {
        ChangeState oldState;
        ChangeState newState;
        // Compare-and-set loop so that a concurrent state change is not lost: status -2 is kept,
        // any other status becomes -1, and the timestamp becomes the current client time.
        do {
            oldState = state.get();
            newState = new ChangeState(oldState.statusCode == -2 ? -2 : -1, ServerTimeSync.getClientTime());
        }
        while (! state.compareAndSet(oldState, newState));
        addToPending();
    }

    protected void addToPending() {
        synchronized (dirtyLock) {
            if (!dirtyEntities.contains(this)) {
                dirtyEntities.add(this);
            }
        }
    }

    @Override
    public void onIndexSelected(int index) {
        // Uses the selected index as the new status code, keeps the current timestamp and queues
        // the entity.
        ChangeState snapshot = state.get();
        setState(index, snapshot.timestamp, true);
    }

    @Override
    public void release() {
        super.release();
        synchronized (dirtyLock) {
            // Removing the entity here keeps a later flushPending from saving it.
            dirtyEntities.remove(this);
        }
    }

    public int getStatusCode() {
        return state.get().statusCode;
    }

    public DateTime getTimestamp() {
        return state.get().timestamp;
    }

    public String describe() {
        ChangeState snapshot = state.get();
        // The trailing asterisk marks any nonzero status code; the timestamp is shown in the
        // default time zone.
        return ContextManager.getString(R.string.lbl_lastChanged)
                + " " + Utility.formatDateTime(snapshot.timestamp.withZone(DateTimeZone.getDefault()), Utility.DATE_TIME_FORMAT) + (snapshot.statusCode == 0 ? "" : " *")
                + "\n"
                + ContextManager.getString(R.string.lbl_id)
                + " " + getId();
    }

    public String getChangeDescription() {
        return LockManager.getInstance().getLockHolder(this);
    }

    public LockManager.LockResult getChangeInfo() {
        return LockManager.getInstance().getLockState(this);
    }

    /**
     * Status codes -1 and -3 count as pending inserts; 0 and -2 do not.
     */
    public boolean isPendingInsert() {
        int statusCode = state.get().statusCode;
        return statusCode == -1 || statusCode == -3;
    }

    public boolean isPending() {
        synchronized (dirtyLock) {
            return dirtyEntities.contains(this);
        }
    }

    public void save(boolean wait) {
        LockManager.getInstance().requestUiLock(this, false, wait);
    }

    public void releaseLock() {
        LockManager.getInstance().revokeUiLock(this);
    }

    /**
     * Replaces the state outright, unlike markChanged's retry loop, and queues the entity only
     * when isPending is true.
     */
    public void setState(int status, DateTime timestamp, boolean isPending) {
        ChangeState newState = new ChangeState(status, timestamp);
        state.set(newState);
        if (isPending) {
            synchronized (dirtyLock) {
                if (!dirtyEntities.contains(this)) {
                    dirtyEntities.add(this);
                }
            }
        }
    }

    protected abstract void saveToDatabase();

    protected static class ChangeState {
        public final int statusCode;
        public final DateTime timestamp;

        public ChangeState(int statusCode, DateTime timestamp) {
            this.statusCode = statusCode;
            this.timestamp = timestamp;
        }
    }

    public interface Syncable {
    }
}

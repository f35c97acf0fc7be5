/*
 * Process-wide store of current notifications, kept in a set ordered by NotificationComparator.
 * Each change (add, replace, dismiss, clear) takes a snapshot list and posts one onChanged call
 * per listener to the main thread's Handler. Listeners therefore run on the main thread and
 * receive a copy that later changes do not touch. A new listener gets the current snapshot right
 * after registering. Exceptions thrown by listeners are logged and swallowed.
 */
package app.core;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArrayList;
import org.joda.time.DateTime;

public class NotificationManager2 {

    /**
     * The set uses this comparator for both order and membership, so items count as the same only
     * when the comparator returns 0: same dismissible flag, same style and same id.
     */
    private static final Comparator ORDER = new Notification2.NotificationComparator();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ConcurrentSkipListSet<Notification2> items = new ConcurrentSkipListSet<>(ORDER);
    private final List<NotificationManager2.NotificationListener> listeners = new CopyOnWriteArrayList<>();

    public static NotificationManager2 getInstance() {
        return NotificationManager2.InstanceHolder.get();
    }

    /**
     * This and notifyRegistered differ only in the log message, which tells whether a change or a
     * registration delivery failed.
     */
    private static void notifyListeners(NotificationManager2.NotificationListener listener, List<Notification2> items) {
        try {
            listener.onChanged(items);
        } catch (Exception e) {
            AppLog.errorWithThrowable("Speedy", "NotificationManager.notifyListeners: Error running listener.", e);
        }
    }

    private static void notifyRegistered(NotificationListener l, List<Notification2> items) {
        try {
            l.onChanged(items);
        } catch (Exception e) {
            AppLog.errorWithThrowable("Speedy", "NotificationManager.registerListener: Error running listener.", e);
        }
    }

    private void dispatch() {
        // The snapshot is taken once before posting, so every listener in this round sees the same
        // state even if items change before the posts run.
        List<Notification2> items = getItems();

        for (NotificationManager2.NotificationListener listener : this.listeners) {
            handler.post(() -> notifyListeners(listener, items));
        }
    }

    public void clear() {
        items.clear();
        dispatch();
    }

    public List<Notification2> getItems() {
        // The copy follows the comparator order: dismissible first, then higher style.
        return new ArrayList<>(items);
    }

    public Notification2 addNotification(int style, boolean dismissible, int color, CharSequence title, CharSequence message) {
        return addNotificationWithAction(style, dismissible, color, title, message, null, 0);
    }

    public Notification2 addNotificationWithAction(int style, boolean dismissible, int color, CharSequence title, CharSequence message, Notification2.NotificationAction action, int duration) {
        // A random UUID makes each call create a new notification instead of replacing an existing
        // one.
        Notification2 item = new Notification2(UUID.randomUUID().toString(), style, dismissible, DateTime.now(), color, title, message, action, duration);
        replace(item);
        return item;
    }

    public Notification2 addNotificationWithCallback(int style, boolean dismissible, int color, CharSequence title, CharSequence message, Notification2.NotificationAction action, int duration, Notification2.NotificationCallback callback) {
        Notification2 item = new Notification2(UUID.randomUUID().toString(), style, dismissible, DateTime.now(), color, title, message, action, duration, callback);
        replace(item);
        return item;
    }

    public void replace(Notification2 item) {
        // If an element comparing equal is present, add fails. It is then removed and the new
        // object inserted, so the new fields take its place. Listeners are told in either case.
        if (!items.add(item)) {
            items.remove(item);
            items.add(item);
        }

        dispatch();
    }

    public void add(Notification2 item) {
        // Unlike replace, an existing equal element is kept, and listeners hear nothing when the
        // add is refused.
        if (items.add(item)) {
            dispatch();
        }
    }

    public void addListener(NotificationManager2.NotificationListener listener) {
        listeners.add(listener);
        List<Notification2> items = getItems();
        handler.post(() -> notifyRegistered(listener, items));
    }

    public boolean dismiss(Notification2 item) {
        // A null or absent item returns false without dispatching or running the callback.
        if (item == null) {
            return false;
        }

        boolean removed = this.items.remove(item);
        if (!removed) {
            return false;
        }
        dispatch();

        // The callback runs on the caller's thread with the id, after listener calls have been
        // posted but possibly before they run.
        Notification2.NotificationCallback callback = item.getCallback();
        if (callback != null) {
            callback.accept(item.getId());
        }

        return removed;
    }

    /**
     * Calls already posted to the handler still reach this listener.
     */
    public void removeListener(NotificationManager2.NotificationListener listener) {
        listeners.remove(listener);
    }

    public interface NotificationListener {
        void onChanged(List<Notification2> items);
    }

    /**
     * The holder class creates the instance on the first getInstance call, and class
     * initialization guarantees it is created only once.
     */
    private static class InstanceHolder {
        private static final NotificationManager2 INSTANCE = new NotificationManager2();

        static NotificationManager2 get() {
            return InstanceHolder.INSTANCE;
        }
    }
}

/*
 * Immutable notification record holding an id, style code, dismissible flag, time, color, title,
 * message, optional action, duration and optional dismissal callback. equals and hashCode compare
 * only the id. buildText formats a readable text with a symbol chosen by style code.
 * NotificationComparator defines the order and membership of NotificationManager2's sorted set.
 */
package app.core;

import android.content.Context;

import com.brideto.cashbox.samposone.R;

import app.util.Utility;

import java.util.Objects;

import java.util.Comparator;
import org.joda.time.DateTime;

public class Notification2 {

    private final String id;
    private final int style;
    private final boolean dismissible;
    private final DateTime time;
    private final int color;
    private final CharSequence title;
    private final CharSequence message;
    private final NotificationAction action;
    private final int duration;
    private final NotificationCallback callback;

    /**
     * This is the full constructor; the shorter ones chain into it, passing a null callback and
     * then a null action with duration 0.
     */
    public Notification2(String id, int style, boolean dismissible, DateTime dateTime, int color, CharSequence title, CharSequence message, NotificationAction action, int duration, NotificationCallback callback) {
        this.id = id;
        this.style = style;
        this.dismissible = dismissible;
        this.time = dateTime;
        this.color = color;
        this.title = title;
        this.message = message;
        this.action = action;
        this.duration = duration;
        this.callback = callback;
    }

    public NotificationAction getAction() {
        return action;
    }

    public int getDuration() {
        return duration;
    }

    public String buildText(Context context) {
        String styleText;

        // Style 10 picks the info symbol and 20 the warning symbol; any other value, such as 30 or
        // 0, falls to the error symbol.
        switch (getStyle()) {
            case 10:
                styleText = context.getString(R.string.symbol_info);
                break;
            case 20:
                styleText = context.getString(R.string.symbol_warn);
                break;
            default:
                styleText = context.getString(R.string.symbol_error);
                break;
        }

        // The first line is the formatted time plus the symbol; the title follows on the next
        // line.
        String first =
                getTime().toString(Utility.DATE_TIME_FORMAT)
                        + " "
                        + styleText
                        + "\n"
                        + getTitle();

        // The message is added after a blank line only when non-empty. A null message throws
        // NullPointerException here.
        if (getMessage().length() > 0) {
            return first + "\n\n" + getMessage();
        }

        return first;
    }

    public CharSequence getMessage() {
        return message;
    }

    public int getColor() {
        return color;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Notification2 that = (Notification2) o;
        // The id must be non-null, or equals throws on it.
        return id.equals(that.id);
    }

    public int getStyle() {
        return style;
    }

    public CharSequence getTitle() {
        return title;
    }

    public NotificationCallback getCallback() {
        return callback;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    public DateTime getTime() {
        return time;
    }

    public String getId() {
        return id;
    }

    public boolean isDismissible() {
        return dismissible;
    }

    public Notification2(String id, int style, boolean dismissible, DateTime dateTime, int color, CharSequence title, CharSequence message, NotificationAction action, int duration) {
        this(id, style, dismissible, dateTime, color, title, message, action, duration, null);
    }

    /**
     * The parameter named type is passed on as the style.
     */
    public Notification2(String id, int type, boolean dismissible, DateTime dateTime, int color, CharSequence title, CharSequence message) {
        this(id, type, dismissible, dateTime, color, title, message, null, 0);
    }

    public interface NotificationAction {
        void run(Context context);
    }

    public interface NotificationCallback {
        void accept(String id);
    }

    public static class NotificationComparator implements Comparator<Notification2> {

        /**
         * Orders dismissible notifications before non-dismissible ones, then higher style first,
         * then ids in descending string order. For example, two dismissible notifications with
         * styles 20 and 10 give -1, putting the style 20 one first. If either argument is null,
         * the result is 0.
         */
        public int compare2(Notification2 o1, Notification2 o2) {
            if (o1 != null && o2 != null) {
                if (o1.isDismissible() && !o2.isDismissible()) {
                    return -1;
                } else if (!o1.isDismissible() && o2.isDismissible()) {
                    return 1;
                }

                if (o1.getStyle() > o2.getStyle()) {
                    return -1;
                } else if (o1.getStyle() < o2.getStyle()) {
                    return 1;
                }

                // The final tie-break on id means two notifications with different ids never
                // compare as 0, so a sorted set keeps both.
                return o2.getId().compareTo(o1.getId());
            } else {
                return 0;
            }
        }

        @Override
        public int compare(Notification2 o1, Notification2 o2) {
            return compare2(o1, o2);
        }
    }
}

/*
 * Builds a grid with one cell per user whose status is not INVISIBLE, showing the user's name, the
 * label of the task on their latest time record and the time passed since that record. The
 * constructor loads, filters and sorts the users once; getView then binds each cell from that
 * fixed list.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import app.devices.printing.ObjectStatus;
import app.devices.printing.ServerTimeSync;
import app.model.TimeRecord;
import app.model.User;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.ui2.UiUtils;
import org.joda.time.Duration;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

/**
 * Grid of the users with the task of each one's latest time record and the time elapsed since it.
 */
public class UserStatusAdapter extends BaseAdapter {
    /**
     * Built only in the constructor; getCount, getItem, getItemId and getView all index into it,
     * so their positions always agree.
     */
    private final List users;
    private final PeriodFormatter formatter;
    private final int backgroundColor;

    public UserStatusAdapter(final Context context) {
        super();
        backgroundColor = UiUtils.getThemeColor(context, R.attr.listItemBackgroundColor);
        // Days and hours print only when not zero, minutes always, each followed by its suffix and
        // a space; 2 hours 5 minutes gives "2h 5m ", 40 minutes gives "40m ".
        formatter = new PeriodFormatterBuilder()
                .appendDays()
                .appendSuffix("T ")
                .appendHours()
                .appendSuffix("h ")
                .printZeroAlways()
                .appendMinutes()
                .appendSuffix("m ")
                .toFormatter();

        users = User.getUsers(false);
        // An explicit iterator is used because removing through the list inside a for-each loop
        // would throw ConcurrentModificationException.
        for (final Iterator iterator = users.iterator(); iterator.hasNext(); ) {
            if (((User) iterator.next()).getStatus() == ObjectStatus.INVISIBLE) {
                iterator.remove();
            }
        }
        Collections.sort(users, User.userOrder);
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(final int pos) {
        return users.get(pos);
    }

    @Override
    public long getItemId(final int pos) {
        // The id comes from the user, not the position, so it stays with the user after a new
        // adapter sorts differently.
        return ((User) users.get(pos)).getId();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // A recycled view is reused and only a missing one is inflated.
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_user_griditem, parent, false);
        }
        final TextView userNameText = (TextView) view.findViewById(R.id.userNameText);
        final TextView statusText = (TextView) view.findViewById(R.id.userGroupText);

        final User user = (User) users.get(position);
        userNameText.setText(user.getUserName());
        // The user's own background color wins; the theme's list item color is the fallback.
        view.setBackground(UiUtils.createSelectorDrawable(parent.getContext(), user.getBgColorOr(backgroundColor)));

        // The latest record is read on every bind, so the elapsed time moves with each refresh.
        final TimeRecord record = TimeRecord.findLatestByUser(user);
        if (record != null) {
            // Measured from the record time to the client time from ServerTimeSync.
            final Duration d = new Duration(record.getRecordTime(), ServerTimeSync.getClientTime());
            statusText.setText(record.getTask().getLabel() + "\n" + formatter.print(d.toPeriod()));
        } else {
            // Clears any text a recycled view still shows from another user.
            statusText.setText(null);
        }
        return view;
    }
}

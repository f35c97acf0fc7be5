/*
 * Shows protocol entries for one entity type, record id and date interval in a list. The entries
 * are loaded once in the constructor, so the adapter keeps that snapshot until a new adapter is
 * made. Each row shows a relative timestamp, the user name, the protocol text and a readable
 * reference to the affected record.
 */
package app.ui4;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.devices.printing.ContextManager;
import app.devices.printing.DateInterval;
import app.devices.printing.ServerTimeSync;
import app.model.ProtocolEntry;
import app.model.RecordType;

import java.util.List;

import org.joda.time.Days;
import org.joda.time.DateTime;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ProtocolListAdapter extends BaseAdapter {
    /**
     * Joda formatters are immutable and thread-safe, so one static instance of each serves all
     * rows.
     */
    private static final DateTimeFormatter timeFormat = DateTimeFormat.forPattern("HH:mm");
    private static final DateTimeFormatter dayMonthFormat = DateTimeFormat.forPattern("dd.MM.");
    private static final DateTimeFormatter dateFormat = DateTimeFormat.forPattern("dd.MM.yyyy");

    private Context context;
    private List entries;
    private LayoutInflater inflater;
    /**
     * Captured at construction and only used to decide whether to drop the year, so rows rendered
     * after a year change still compare against the old year.
     */
    private DateTime currentTime = new DateTime();

    public ProtocolListAdapter(final Context context, RecordType entityType, long entityId, DateInterval dateInterval) {
        this.context = context;
        this.entries = ProtocolEntry.listFor(entityType, entityId, dateInterval);
        AppLog.debugTagged("Speedy", "ProtocolActivity.refreshListView. " + entries.size() + " entries for entity " + entityType.name() + " and time " + dateInterval.getDisplayRange());
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position);
    }

    /**
     * Entries have no stable id; every row reports -1.
     */
    @Override
    public long getItemId(int position) {
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when no recycled view is given; the view lookups run for every row.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.fragment_protocol_listitem, parent, false);
        TextView dateText = (TextView) convertView.findViewById(R.id.dateText);
        TextView userText = (TextView) convertView.findViewById(R.id.userText);
        TextView protocolText = (TextView) convertView.findViewById(R.id.protocolText);
        TextView protocolTextAshort = (TextView) convertView.findViewById(R.id.protocolTextAdd);

        ProtocolEntry entry = (ProtocolEntry) entries.get(position);

        // Show date/time
        // - Formatting: Today HH:mm, Yesterday HH:mm, dd.MM. HH:mm, dd.MM.yyyy HH:mm
        try {
            DateTime timestamp = entry.getTimestamp();
            // Counts calendar days between the entry's date and the client clock's date, e.g. an
            // entry at 23:50 yesterday seen at 00:10 gives 1, so "Yesterday" rather than "Today".
            // Future entries give a negative count and fall through to a plain date.
            int daysAgo = Days.daysBetween(timestamp.toLocalDate(), ServerTimeSync.getClientTime().toLocalDate()).getDays();
            if(daysAgo == 0) {
                dateText.setText(ContextManager.getString(R.string.lbl_today) + " " + timestamp.toString(timeFormat));
            } else if(daysAgo == 1) {
                dateText.setText(ContextManager.getString(R.string.lbl_yesterday) + " " + timestamp.toString(timeFormat));
            } else {
                if(timestamp.getYear() == currentTime.getYear()) {
                    dateText.setText(timestamp.toString(dayMonthFormat) + " " + timestamp.toString(timeFormat));
                } else {
                    dateText.setText(timestamp.toString(dateFormat) + " " + timestamp.toString(timeFormat));
                }
            }
        } catch (Exception ex) {
                // Any failure while formatting, such as a null timestamp, leaves the date blank
                // instead of breaking the row.
                dateText.setText("");
        }
        // Show user
        // - Formatting: display name of the user, if a user is set
        if(entry.getUserId() != -1) {
            userText.setText(entry.getUser().getUserName());
        } else {
            userText.setText("");
        }

        // Show Protocol Line A
        protocolText.setText(entry.getProtocolText());

        // Show Protocol Line B
        // - Formatting: readable form of data record
        String b;
        // Without entity text, line B is the type name plus the ID, e.g. type T and id 42 give "T
        // ID 42"; with text X it becomes "X (T ID 42)". The ID part is left out when the record id
        // is -1.
        if(entry.getEntityText().length() == 0) {
            b = entry.getEntityType().getName();
            if(entry.getEntityRecordId() != -1) {
                b += " ID " + entry.getEntityRecordId();
            }
        } else {
            b = entry.getEntityText();
            if(entry.getEntityRecordId() != -1) {
                b += " (" + entry.getEntityType().getName() + " ID " + entry.getEntityRecordId() + ")";
            }
        }
        protocolTextAshort.setText(b);

        return convertView;
    }
}

/*
 * Binds time record report rows to list item views. The layout is fixed at construction, and
 * setStatistics replaces the report and triggers a rebind. For each position getView fills the
 * row's own fields. It asks the report whether that position opens a group, and picks the title
 * text by the report's current sort field.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import app.receipts.ReportingTimeRecords;
import app.util.Utility;

/**
 * Shows one line for each row of a ReportingTimeRecords report, in the report's order. A row that
 * starts a group also shows the group title for the report's sort field. The list stays empty
 * until setStatistics is called.
 */
public class TimeRecordsAdapter extends BaseAdapter {
    /**
     * Chosen once in the constructor, so switching between the compact and full layout needs a new
     * adapter.
     */
    private final int layoutResId;
    /**
     * Null until setStatistics is called, which is why getCount returns 0 until then.
     */
    private ReportingTimeRecords statistics;

    public TimeRecordsAdapter(boolean compactLayout) {
        super();
        // Both layouts must contain every view id that getView looks up.
        this.layoutResId = compactLayout ? R.layout.fragment_statistics_timerecords_listitem_smallscreen : R.layout.fragment_statistics_timerecords_listitem;
    }

    public void setStatistics(ReportingTimeRecords statistics) {
        this.statistics = statistics;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return statistics == null ? 0 : statistics.getRows().size();
    }

    @Override
    public Object getItem(int position) {
        return statistics.getRows().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row's start id serves as the item id.
        return statistics.getRows().get(position).getStartId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // The inflater comes from the parent's context, since this adapter holds no context of
            // its own.
            view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        }
        ReportingTimeRecords.TimeRecordRow row = statistics.getRows().get(position);
        TextView groupTitleView = view.findViewById(R.id.groupTitle);
        TextView cashboxView = view.findViewById(R.id.cashboxText);
        TextView userView = view.findViewById(R.id.userText);
        TextView dateView = view.findViewById(R.id.dateText);
        TextView taskView = view.findViewById(R.id.taskText);
        TextView durationView = view.findViewById(R.id.duration);
        TextView daySumView = view.findViewById(R.id.daySum);
        TextView totalSumView = view.findViewById(R.id.totalSum);

        // Stays null in three cases: the position opens no group, the sort field matches none of
        // the branches, or the sort is by date and the group has no date.
        String groupTitle = null;
        ReportingTimeRecords.ReportGroup group = statistics.getGroup(position);
        if (group != null) {
            if (statistics.getSortField() == ReportingTimeRecords.SortField.USER) {
                groupTitle = group.getUserName();
            } else if (statistics.getSortField() == ReportingTimeRecords.SortField.DATE && group.getDate() != null) {
                groupTitle = Utility.formatDateTime(group.getDate(), Utility.DATE_FORMAT_DOTTED);
            } else if (statistics.getSortField() == ReportingTimeRecords.SortField.TASK) {
                groupTitle = group.getTaskName();
            } else if (statistics.getSortField() == ReportingTimeRecords.SortField.CASHBOX) {
                groupTitle = group.getCashboxName();
            }
        }
        // Visibility is set on every bind because recycled views are reused. Without it, a row
        // outside any group could show the title left over from an earlier row.
        groupTitleView.setVisibility(groupTitle == null ? View.GONE : View.VISIBLE);
        groupTitleView.setText(groupTitle);

        cashboxView.setText(row.cashboxName());
        userView.setText(row.userName());
        // Shows the end date in day-month-time form, then " - ", then the end date time in
        // time-only form.
        dateView.setText(Utility.formatDateTime(row.getEndDate(), Utility.DAY_MONTH_TIME_FORMAT) + " - "
                + Utility.formatDateTime(row.getEndDateTime(), Utility.TIME_FORMAT));
        taskView.setText(row.getRecordType().getName());
        durationView.setText(Utility.formatHourMinuteSecond(row.getDuration()));
        // The day sum comes from the third total and the overall sum from the second total.
        daySumView.setText(Utility.formatHourMinuteSecond(row.getThirdTotal()));
        totalSumView.setText(Utility.formatHourMinuteSecond(row.getSecondTotal()));
        return view;
    }
}

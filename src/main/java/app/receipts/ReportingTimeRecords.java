/*
 * Builds a per-user time-recording report from the TimeRecords table, where each row runs from one
 * record's timestamp to the next and carries the earlier record's task. queryData drives the flow:
 * it clamps the interval to now, then, for each selected user, reads the last record at or before
 * the start plus all records in the range. buildRecords turns those records into rows, and
 * splitOvernight cuts each visible row at business-day boundaries; queryData then filters the rows
 * into entries and the work and break totals. Each TimeRecordRow carries running work and break
 * sums per business day, week, month and overall, chained through the previous row. Finally
 * sortRecords orders entries and, for user, date, task and cashbox sorting, fills groups with
 * ReportGroup subtotals keyed by the index of each group's first row.
 */
package app.receipts;

import android.database.Cursor;
import android.util.SparseArray;

import com.brideto.cashbox.model.fendatra.PrintForm;
import com.brideto.cashbox.model.fendatra.PrintFormType;
import com.brideto.cashbox.model.fendatra.PrintForm_ReportingTimeRecords;
import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.db.DbManager;
import app.db.DbOpenHelper;
import app.devices.printing.DateInterval;
import app.devices.printing.ObjectStatus;
import app.model.BaseEntity;
import app.model.RecordType;
import app.model.Setting;
import app.model.TimeRecordTask;
import app.model.User;
import app.util.Utility;

import org.joda.time.Interval;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.DateTimeZone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * queryData fills the inherited entries list with TimeRecordRow objects and sets this class's
 * groups and totals; the getters return meaningful data only after it has run.
 */
public class ReportingTimeRecords extends Report<ReportingTimeRecords.TimeRecordRow> {

    /**
     * Column order matters because buildRecords reads by position: index 0 is the UTC timestamp
     * string, 1 the zone id, 3 the task id, 4 the record id and 5 the cashbox name; UserID at
     * index 2 is never read back.
     */
    private static final String[] COLUMNS = {
            "RecordTimeStampUTC", "RecordTimeZone", "UserID", "TaskID"
            , "RecordID", "CashboxName"
    };

    /**
     * Threshold for skipLongBreaks in queryData: a row is dropped when its balance (work
     * accumulated since the last non-work row of 30 seconds or more) is 360 seconds or less.
     */
    public static final Duration MAX_DURATION = Duration.standardSeconds(360L);
    /**
     * onlyWorkTimes drops non-work rows and skipLongBreaks applies the MAX_DURATION balance
     * filter, both inside queryData.
     */
    public ReportingTimeRecords(DateInterval timeInterval, List filters, SortKey sortKey, SortOrder sortOrder, boolean onlyWorkTimes, boolean skipLongBreaks) {
        super("", timeInterval, filters, sortKey, sortOrder);
        this.workOnly = onlyWorkTimes;
        this.skipLongBreaks = skipLongBreaks;
    }

    private final boolean workOnly;
    private final boolean skipLongBreaks;
    /**
     * Filled by sortRecords and cleared by queryData: the key is the entries index of a group's
     * first row, the value its ReportGroup; it stays empty for duration, day-sum and total-sum
     * sorting.
     */
    private final SparseArray groups = new SparseArray<>();
    /**
     * Null until queryData runs; then the summed durations of accepted work rows and of all other
     * accepted rows respectively.
     */
    private Duration workTotal = null;
    private Duration breakTotal = null;


    /**
     * Subtotal for one run of adjacent rows sharing a user, business day, task or cashbox; only
     * the label that defines the grouping is set, the other labels stay null.
     */
    public static final class ReportGroup {
        public String getCashboxName() {
            return cashboxName;
        }

        /**
         * Returns the first row's start moved to the device's default zone, or null for groups not
         * built by day.
         */
        public DateTime getDate() {
            if (date == null) {
                return null;
            } else {
                return date.withZone(DateTimeZone.getDefault());
            }
        }

        /**
         * Returns the group's break sum, the durations of rows whose task is not work time.
         */
        public Duration getTotal() {
            return breakTotal;
        }

        public String getTaskName() {
            return taskName;
        }

        public String getUserName() {
            return userName;
        }

        /**
         * Returns the group's work sum.
         */
        public Duration getDuration() {
            return workTotal;
        }

        private final String cashboxName;
        private final DateTime date;
        private final String userName;
        private final String taskName;
        private final Duration workTotal;
        private final Duration breakTotal;

        private ReportGroup(String userName, DateTime date, String taskName, String cashboxName,
                            Duration workTotal, Duration breakTotal)
        {
            this.cashboxName = cashboxName;
            this.date = date;
            this.userName = userName;
            this.taskName = taskName;
            this.workTotal = workTotal;
            this.breakTotal = breakTotal;
        }
    }


    /**
     * Returns null when no group starts at this entries index, as SparseArray.get does for a
     * missing key.
     */
    public ReportGroup getGroup(int index) {
       return ((ReportGroup)groups.get(index));
    }
    /**
     * One interval of one task for one user, from one record's timestamp to the next, possibly cut
     * at business-day boundaries. Besides its own duration it holds eight running sums chained
     * from the previous row (work and break per business day, week, month and overall) plus a
     * balance of work since the last long break.
     */
    public static final class TimeRecordRow {


        public String cashboxName() { return cashboxName;}

        /**
         * Running break total of the current month.
         */
        public Duration getEndTotal() {
            return this.endTotal;
        }

        /**
         * Running work total of the current month.
         */
        public Duration getDayTotal() {
            return this.dayTotal;
        }

        public Duration getDuration() {
            return duration;
        }

        public long recordId() {
            return recordId;
        }
        public DateTimeZone getEndZone() {
            return endZone;
        }
        /**
         * Returns the raw end instant, not the start; splitOvernight uses it as the row's end.
         */
        public DateTime getStartDateTime() {
            return endDate;
        }

        public DateTime getEndDateTime() {
            return endDate.withZone(endZone);
        }

        /**
         * Running break total of the current week.
         */
        public Duration getNetTotal() {
            return this.netTotal;
        }

        /**
         * Running work total of the current week.
         */
        public Duration getHoursTotal() {
            return this.hoursTotal;
        }

        /**
         * Running break total over the whole chain.
         */
        public Duration getOvertime() {
            return this.overtime;
        }
        public long getStartId() {
            return startId;
        }

        public DateTimeZone getZone() {
            return startZone;
        }

        public DateTime getStartDate() {
            return startDate;
        }

        /**
         * Returns the start instant shown in the start record's zone.
         */
        public DateTime getEndDate() {
            return startDate.withZone(startZone);
        }

        public TimeRecordTask getRecordType() {
            return recordType;
        }

        public User getUser() {
            return user;
        }

        /**
         * Returns a dash for user id -1 or a missing name, so the comparators' user-name
         * tie-breakers always get a non-null string.
         */
        public String userName() {
            if(user.getId() == -1 || user.getUserName() == null)
                return "-";
            else
                return user.getUserName();
        }

        /**
         * Work time accumulated since the last non-work row of 30 seconds or more; see the end of
         * the constructor.
         */
        public Duration getBalance() {
            return balance;
        }

        /**
         * Running work total over the whole chain; compareByTotalSum sorts on it.
         */
        public Duration getSecondTotal() {
            return this.secondTotal;
        }

        /**
         * Running break total of the current business day.
         */
        public Duration getFirstTotal() {
            return this.firstTotal;
        }

        /**
         * Running work total of the current business day; compareByDaySum sorts on it.
         */
        public Duration getThirdTotal() {
            return this.thirdTotal;
        }

        private final long startId;
        private final long recordId;
        private final User user;
        private final String cashboxName;
        private final DateTime startDate;
        private final DateTime endDate;
        private final DateTimeZone startZone;
        private final DateTimeZone endZone;
        private final TimeRecordTask recordType;
        private final Duration duration;
        private final Duration thirdTotal;
        private final Duration hoursTotal;
        private final Duration dayTotal;
        private final Duration netTotal;
        private final Duration firstTotal;
        private final Duration secondTotal;
        private final Duration overtime;
        private final Duration endTotal;
        private final Duration balance;
        /**
         * prev is the preceding row of the same user's chain, or null for the first one. Sums are
         * copied from prev when the shifted start falls in the same period, then this row's
         * duration is added to either the work or the break sums. buildRecords and splitOvernight
         * build rows in time order, so each sum grows along the chain.
         */
        private TimeRecordRow(int businessDayShiftHours, long startId, long recordId, User user, String cashboxName, DateTime from, DateTime to, DateTimeZone fromZone, DateTimeZone toZone, TimeRecordTask task, TimeRecordRow prev) {
            this.startId = startId;
            this.recordId = recordId;
            this.user = user;
            this.cashboxName = cashboxName;
            startDate = from;
            endDate = to;
            startZone = fromZone;
            endZone = toZone;
            recordType = task;
            // Joda computes to minus from, so a row whose end lies before its start gets a
            // negative duration, which queryData later drops.
            duration = new Duration(from, to);
            // The local names differ from the fields they end in: monthTotal goes to thirdTotal
            // (day work), dayTotal to hoursTotal (week work), hoursTotal to dayTotal (month work),
            // workdaySecondTotal to firstTotal (day break), overtime to netTotal (week break),
            // netTotal to endTotal (month break) and total to overtime (overall break).
            Duration dayTotal, hoursTotal, monthTotal, total;
            Duration secondTotal, workdaySecondTotal, overtime, netTotal;
            Duration balance;

            Duration zeroDuration = new Duration(0L);
            if (prev != null) {
                // Hinweis: Kalenderdatum auf Basis des Arbeitstages
                DateTime fromClockSnapshot = from.withZone(DateTimeZone.getDefault()).minusHours(businessDayShiftHours).withTimeAtStartOfDay();
                DateTime prevFromClockSnapshot = prev.getStartDate().withZone(DateTimeZone.getDefault()).minusHours(businessDayShiftHours).withTimeAtStartOfDay();

                // Only day of year, week of weekyear and month of year are compared, without the
                // year; a change resets that period's two sums to zero while the overall sums and
                // the balance always carry on.
                if (fromClockSnapshot.getDayOfYear() == prevFromClockSnapshot.getDayOfYear()) {
                    monthTotal = prev.getThirdTotal();
                    workdaySecondTotal = prev.getFirstTotal();
                } else {
                    monthTotal = zeroDuration;
                    workdaySecondTotal = zeroDuration;
                }
                if (fromClockSnapshot.getWeekOfWeekyear() == prevFromClockSnapshot.getWeekOfWeekyear()) {
                    dayTotal = prev.getHoursTotal();
                    overtime = prev.getNetTotal();
                } else {
                    dayTotal = zeroDuration;
                    overtime = zeroDuration;
                }
                if (fromClockSnapshot.getMonthOfYear() == prevFromClockSnapshot.getMonthOfYear()) {
                    hoursTotal = prev.getDayTotal();
                    netTotal = prev.getEndTotal();
                } else {
                    hoursTotal = zeroDuration;
                    netTotal = zeroDuration;
                }

                secondTotal = prev.getSecondTotal();
                total = prev.getOvertime();
                balance = prev.getBalance();
            } else {
                monthTotal = zeroDuration;
                workdaySecondTotal = zeroDuration;
                dayTotal = zeroDuration;
                overtime = zeroDuration;
                hoursTotal = zeroDuration;
                netTotal = zeroDuration;

                secondTotal = zeroDuration;
                total = zeroDuration;
                balance = zeroDuration;
            }
            // Work rows add to the four work sums, other rows to the four break sums. Example:
            // with a previous day work total of 2h and a 30 min work row, thirdTotal becomes 2h30
            // and the break sums stay as copied.
            if (task.isWorktime()) {
                monthTotal = monthTotal.plus(duration);
                dayTotal = dayTotal.plus(duration);
                hoursTotal = hoursTotal.plus(duration);
                secondTotal = secondTotal.plus(duration);
            } else {
                workdaySecondTotal = workdaySecondTotal.plus(duration);
                overtime = overtime.plus(duration);
                netTotal = netTotal.plus(duration);
                total = total.plus(duration);
            }
            thirdTotal = monthTotal;
            this.hoursTotal = dayTotal;
            this.dayTotal = hoursTotal;
            this.secondTotal = secondTotal;
            this.firstTotal = workdaySecondTotal;
            this.netTotal = overtime;
            endTotal = netTotal;
            this.overtime = total;
            // A work row extends the balance and a non-work row of 30 seconds or more resets it.
            // Example: work 2h, break 20s, work 1h gives a balance of 3h on the last row; with a
            // 10 min break instead it gives 1h.
            if (task.isWorktime()) {
                this.balance = balance.plus(duration);
            } else {
                // Kurze Pausen nicht berücksichtigen
                if (Duration.standardSeconds(30L).compareTo(duration) > 0) this.balance = balance;
                else this.balance = zeroDuration;
            }
        }

    }

    public Duration getBreakTotal() {
        return breakTotal;
    }

    public Duration getWorkTotal() {
        return workTotal;
    }

    /**
     * Receives the group's first row, then its work sum and its break sum, in that order, whatever
     * the parameter names say.
     */
    private interface GroupFactory {
        ReportGroup create(TimeRecordRow sample, Duration workdayTotal, Duration dayTotal);
    }


    /**
     * The first argument is null for the very first row; every matcher here returns false then, so
     * a new group starts.
     */
    private interface GroupMatcher {
        boolean matches(TimeRecordRow first, TimeRecordRow second);
    }

    /**
     * Walks the already sorted rows once and cuts them into runs of adjacent matching rows, so
     * equal rows that are not adjacent form separate groups. Example: cashboxes A, A, B, A give
     * groups at keys 0, 2 and 3.
     */
    private static void groupRecords(List<TimeRecordRow> from, SparseArray to, GroupMatcher matcher, GroupFactory creator) {
        int i = 0;
        int startRow = -1;
        TimeRecordRow previousRow = null;
        Duration workTotal = new Duration(0L);
        Duration groupBreaksTotal = new Duration(0L);
        for (int rows1 = from.size(); i < rows1; ++i) {
            TimeRecordRow row = from.get(i);
            // A non-matching row closes the open group (if any), resets both sums and becomes the
            // new group's first row.
            if (!matcher.matches(previousRow, row)) {
                if (startRow > -1) {
                    to.put(startRow, creator.create(from.get(startRow), workTotal, groupBreaksTotal));
                }
                workTotal = new Duration(0L);
                groupBreaksTotal = new Duration(0L);
                startRow = i;
            }
            if (row.getRecordType().isWorktime()) {
                workTotal = workTotal.plus(row.getDuration());
            } else {
                groupBreaksTotal = groupBreaksTotal.plus(row.getDuration());
            }
            previousRow = row;
        }
        // Stores the last open group; an empty list leaves the map untouched.
        if (startRow > -1) {
            to.put(startRow, creator.create(from.get(startRow), workTotal, groupBreaksTotal));
        }
    }
    private static void groupByCashbox(List<TimeRecordRow> from, SparseArray to) {
        groupRecords(from, to, (a, b) -> sameCashbox(a, b), (a, b, c) -> cashboxGroup(a, b, c));
    }

    // Gruppierung nach Arbeitstag, d.h. um die Stunden des Tageswechsels verschoben
    private static void groupByDay(int shiftHours, List<TimeRecordRow> from, SparseArray to) {
        groupRecords(from, to, (a, b) -> sameDay(shiftHours, a, b), (a, b, c) -> dayGroup(a, b, c));
    }
    private static void groupByTask(List<TimeRecordRow> from, SparseArray to) {
        groupRecords(from, to, (a, b) -> sameTask(a, b), (a, b, c) -> taskGroup(a, b, c));
    }
    private static void groupByUser(List<TimeRecordRow> from, SparseArray to) {
        groupRecords(from, to, (a, b) -> sameUser(a, b), (a, b, c) -> userGroup(a, b, c));
    }
    private static boolean sameCashbox(TimeRecordRow a, TimeRecordRow b) {
        return (a != null && b != null && a.cashboxName().equals(b.cashboxName()));
    }

    private static ReportGroup cashboxGroup(TimeRecordRow sample, Duration workTotal, Duration breakTotal) {
        return new ReportGroup(null, null, null, sample.cashboxName(), workTotal, breakTotal);
    }

    /**
     * Stores the first row's unshifted start; ReportGroup.getDate moves it to the default zone.
     */
    private static ReportGroup dayGroup(TimeRecordRow sample, Duration workTotal, Duration breakTotal) {
        return new ReportGroup(null, sample.getStartDate(), null,null, workTotal, breakTotal);
    }

    private static ReportGroup userGroup(TimeRecordRow sample, Duration workTotal, Duration breakTotal) {
        return new ReportGroup(sample.userName(), null, null, null, workTotal, breakTotal);
    }

    /**
     * Rows are on the same business day when their starts, shifted back by the business-day hours, fall on the same date. A null row
     * on either side never matches.
     */
    private static boolean sameDay(int businessDayShiftHours, TimeRecordRow a, TimeRecordRow b) {
        DateTimeZone zone = DateTimeZone.getDefault();
        return (a != null && b != null && a.getStartDate().withZone(zone).minusHours(businessDayShiftHours).withTimeAtStartOfDay().toInstant().compareTo(b.getStartDate().withZone(zone).minusHours(businessDayShiftHours).withTimeAtStartOfDay().toInstant()) == 0);
    }

    /**
     * Groups by task id, while taskGroup labels the group with the first row's task label.
     */
    private static boolean sameTask(TimeRecordRow a, TimeRecordRow b) {
        return (a != null && b != null && a.getRecordType().getId() == b.getRecordType().getId());
    }

    private static ReportGroup taskGroup(TimeRecordRow sample, Duration workTotal, Duration breakTotal) {
        return new ReportGroup(null, null, sample.getRecordType().getLabel(), null, workTotal,breakTotal);
    }

    private static boolean sameUser(TimeRecordRow a, TimeRecordRow b) {
        return (a != null && b != null && a.getUser().getId() == b.getUser().getId());
    }

    /**
     * Orders users by name with String.compareTo, which is case-sensitive.
     */
    private static int compareUsers(User a, User b) {
        return a.getUserName().compareTo(b.getUserName());
    }

    /**
     * ascending is 1 or -1 and multiplies every step, so descending order also reverses the
     * user-name and start tie-breakers.
     */
    private static int compareByDate(int ascending, TimeRecordRow a, TimeRecordRow b) {
        DateTimeZone zone = DateTimeZone.getDefault();
        int ret = ascending * (a.getStartDate().withZone(zone).toInstant().compareTo(b.getStartDate().withZone(zone).toInstant()));
        if (ret == 0) {
            ret = ascending * a.userName().compareTo(b.userName());
            if (ret == 0) ret = ascending * a.getStartDate().compareTo(b.getStartDate());
        }
        return ret;
    }
    /**
     * Orders by the task's sort index, then its name, then user name and start; descending flips
     * each step.
     */
    private static int compareByTask(int ascending, TimeRecordRow a, TimeRecordRow b) {
        int ret = ascending * Integer.compare(a.getRecordType().getSortIndex(), b.getRecordType().getSortIndex());
        if (ret == 0) {
            ret = ascending * a.getRecordType().getName().compareTo(b.getRecordType().getName());
            if (ret == 0) {
                ret = ascending * a.userName().compareTo(b.userName());
                if (ret == 0) ret = ascending * a.getStartDate().compareTo(b.getStartDate());
            }
        }
        return ret;
    }
    private static int compareByCashbox(int ascending, TimeRecordRow a, TimeRecordRow b) {
        int ret = ascending * a.cashboxName().compareTo(b.cashboxName());
        if (ret == 0) {
            ret = ascending * a.userName().compareTo(b.userName());
            if (ret == 0) ret = ascending * a.getStartDate().compareTo(b.getStartDate());
        }
        return ret;
    }
    private static int compareByDuration(int ascending, TimeRecordRow a, TimeRecordRow b) {
        int ret = ascending * a.getDuration().compareTo(b.getDuration());
        if (ret == 0) {
            ret = ascending * a.userName().compareTo(b.userName());
            if (ret == 0) ret = ascending * a.getStartDate().compareTo(b.getStartDate());
        }
        return ret;
    }
    /**
     * Sorts by each row's running day work total, not by its own duration.
     */
    private static int compareByDaySum(int ascending, TimeRecordRow a, TimeRecordRow b) {
        int ret = ascending * a.getThirdTotal().compareTo(b.getThirdTotal());
        if (ret == 0) {
            ret = ascending * a.userName().compareTo(b.userName());
            if (ret == 0) ret = ascending * a.getStartDate().compareTo(b.getStartDate());
        }
        return ret;
    }
    private static int compareByTotalSum(int ascending, TimeRecordRow a, TimeRecordRow b) {
        int ret = ascending * a.getSecondTotal().compareTo(b.getSecondTotal());
        if (ret == 0) {
            ret = ascending * a.userName().compareTo(b.userName());
            if (ret == 0) ret = ascending * a.getStartDate().compareTo(b.getStartDate());
        }
        return ret;
    }

    /**
     * Each value selects one branch of sortRecords; USER, DATE, TASK and CASHBOX also build
     * groups, the other three only sort.
     */
    public enum SortField implements SortKey {
        USER, DATE, TASK, CASHBOX, DURATION, DAY_SUM, TOTAL_SUM;
    }

    /**
     * USER relies on entries already being in user-name order, as queryData appends users sorted
     * by name; descending only reverses the list, which also reverses each user's time order.
     * Collections.sort is stable, so fully equal rows keep their built order. A null sortBy
     * matches no branch and leaves rows unsorted and groups empty.
     */
    private static void sortRecords(int businessDayShiftHours, SortOrder sortOrder, final SortField sortBy, List<TimeRecordRow> rows, SparseArray groups) {
        // Any sortOrder other than ASC, null included, sorts descending.
        int asc = sortOrder == SortOrder.ASC ? 1 : -1;
        if (sortBy == SortField.USER) {
            if (asc < 0) Collections.reverse(rows);
            groupByUser(rows, groups);
        } else if(sortBy == SortField.DATE) {
            Collections.sort(rows, (a, b) -> compareByDate(asc, a, b));
            groupByDay(businessDayShiftHours, rows, groups);
        } else if(sortBy == SortField.TASK) {
            Collections.sort(rows, (a, b) -> compareByTask(asc, a, b));
            groupByTask(rows, groups);
        } else if(sortBy == SortField.CASHBOX) {
            Collections.sort(rows, (a, b) -> compareByCashbox(asc, a, b));
            groupByCashbox(rows, groups);
        } else if (sortBy == SortField.DURATION) {
            Collections.sort(rows, (a, b) -> compareByDuration(asc, a, b));
        } else if (sortBy == SortField.DAY_SUM) {
            Collections.sort(rows, (a, b) -> compareByDaySum(asc, a, b));
        } else if (sortBy == SortField.TOTAL_SUM) {
            Collections.sort(rows, (a, b) -> compareByTotalSum(asc, a, b));
        }
    }

    // Sichtbare Eintraege werden an den Grenzen der Arbeitstage aufgeteilt und in die Liste uebernommen
    private static TimeRecordRow splitOvernight (int businessDayShiftHours, List<TimeRecordRow> recordRows, TimeRecordRow currentRow, TimeRecordRow prevRow) {
        // Invisible rows are not added and the chain keeps prevRow, so their time enters no
        // running sum.
        if (currentRow.getRecordType().isVisible()) {
            DateTime endDate = currentRow.getStartDateTime();
            DateTime startDate = currentRow.getStartDate();
            // The first cut is one day plus businessDayShiftHours past midnight of the shifted date
            // for the local start. Each later cut is one day further on.
            DateTime startDateInZone = currentRow.getStartDate().withZone(DateTimeZone.getDefault()).minusHours(businessDayShiftHours).withTimeAtStartOfDay().plusHours(businessDayShiftHours).plusDays(1).withZone(DateTimeZone.UTC);
            TimeRecordRow newPrevRow = prevRow;
            // Example with 4 shift hours: a row from 22:00 on the 4th to 10:00 on the 5th, local
            // time, is cut at 04:00 on the 5th into 22:00 to 04:00 and 04:00 to 10:00. A start at
            // exactly 04:00 gets its first cut a day later.
            while(startDateInZone.compareTo(endDate) < 0) {
                // Each piece takes the previous piece as prev, so the running sums continue across
                // the cut and reset when the shifted date changes. Pieces before the last use the
                // start zone at both ends.
                newPrevRow = new TimeRecordRow(businessDayShiftHours,
                        currentRow.getStartId(),
                        currentRow.recordId(),
                        currentRow.getUser(),
                        currentRow.cashboxName(),
                        startDate,
                        startDateInZone,
                        currentRow.getZone(),
                        currentRow.getZone(),
                        currentRow.getRecordType(),
                        newPrevRow);
                recordRows.add(newPrevRow);
                startDate = startDateInZone;
                startDateInZone = startDate.plusDays(1);
            }
            // The last piece ends at the original end with its end zone; a row with no cut becomes
            // a single piece equal to the original.
            TimeRecordRow finalRow = new TimeRecordRow(businessDayShiftHours,
                    currentRow.getStartId(),
                    currentRow.recordId(),
                    currentRow.getUser(),
                    currentRow.cashboxName(),
                    startDate,
                    currentRow.getStartDateTime(),
                    currentRow.getZone(),
                    currentRow.getEndZone(),
                    currentRow.getRecordType(),
                    newPrevRow);
            recordRows.add(finalRow);
            newPrevRow = finalRow;
            // Returning the last piece lets the caller chain the next row onto it.
            return newPrevRow;
        } else {
            return prevRow;
        }
    }

    /**
     * Each record starts a row that ends at the next record's timestamp, carrying the earlier
     * record's task, cashbox and zone, with startId the earlier id and recordId the later. Rows
     * are only added through splitOvernight; the row built here serves as its template, and its
     * own sums are discarded. Both cursors empty gives an empty list.
     */
    private static List buildRecords(int shiftHours, User user, Interval interval, Cursor items, Cursor previous) {
        ArrayList recordRows = new ArrayList(1+items.getCount());

        TimeRecordRow prevRow = null;
        DateTime prevDateTime = null;
        long prevId = -1;
        DateTimeZone prevZone = null;
        TimeRecordTask prevTask = null;
        String prevCashbox = null;
        // The latest record at or before the start opens the first row, which begins at the
        // interval start in the default zone rather than at the record's own time, clipping it to
        // the range.
        if(previous.getCount() > 0) {
            previous.moveToFirst();
            prevId = previous.getLong(4);
            prevDateTime = interval.getStart().withZone(DateTimeZone.UTC);
            prevZone = DateTimeZone.getDefault();
            prevTask = TimeRecordTask.findById(previous.getLong(3));
            prevCashbox = previous.getString(5);
        }

        // A cursor from query starts before its first row, so moveToNext visits every record.
        while (items.moveToNext()) {
            long currentId = items.getLong(4);
            DateTime currentDateTime = Utility.parseUtcDateTime(items.getString(0));
            String zoneCode = items.getString(1);
            DateTimeZone currentZone;
            // DateTimeZone.forID throws on an unknown id; the record is then kept with the default
            // zone.
            try {
                currentZone = DateTimeZone.forID(zoneCode);
            } catch (Exception e) {
                AppLog.errorTagged("Speedy", "ReportingTimeRecords.parseCursor: Error while reconstructing the timeZone '" + zoneCode + "': " + e.getMessage());
                currentZone = DateTimeZone.getDefault();
            }

            // If findById yields null, no row is built for the interval this record starts, since
            // the check below needs prevTask.
            TimeRecordTask currentTask = TimeRecordTask.findById(items.getLong(3));

            // Without a previous record the prev fields are still null, so the first record of the
            // range only sets them.
            if(prevDateTime != null && prevZone != null && prevTask != null) {
                TimeRecordRow currentRow = new TimeRecordRow (shiftHours, prevId, currentId, user, prevCashbox, prevDateTime, currentDateTime, prevZone, currentZone, prevTask, prevRow);
                prevRow = splitOvernight (shiftHours, recordRows, currentRow, prevRow);
            }
            prevDateTime = currentDateTime;
            prevTask = currentTask;
            prevId = currentId;
            prevZone = currentZone;
            prevCashbox = items.getString(5);
        }
        // The last record's row runs to the end of the clamped interval and gets recordId -1, as
        // no record follows.
        if(prevDateTime != null && prevZone != null && prevTask != null) {
            TimeRecordRow currentRow = new TimeRecordRow (shiftHours, prevId, -1, user, prevCashbox, prevDateTime, interval.getEnd(), prevZone, prevZone, prevTask, prevRow);
            splitOvernight (shiftHours, recordRows, currentRow, prevRow);
        }
        return recordRows;
    }

    /**
     * Any exception is logged and leaves whatever was collected before it, unsorted if it comes
     * before sortRecords.
     */
    public void queryData() {
        entries.clear();
        groups.clear();
        workTotal = new Duration(0L);
        breakTotal = new Duration(0L);
        DbManager.postProcessData();
        try {
            Interval interval = dateInterval.getInterval();
            Interval dateRange = new Interval(interval.getStart(), interval.getEnd());
            // Clamps the end to now when the range spans the present; a past range is kept, and
            // one starting in the future is only logged and queried as given.
            if(dateRange.getEnd().isAfter(DateTime.now()) )
                if(DateTime.now().isAfter(dateRange.getStart()) )
                    dateRange = new Interval(dateRange.getStart(), DateTime.now());
                else
                    AppLog.warnTagged("Speedy", "ReportingTimeRecords.exportData: Time record report interval starts in the future." );

            // Listen fuer die Selektierung der Datenbankeintraege
            List<User> selectedUsers = new ArrayList<>();
            List<TimeRecordTask> selectedTasks = new ArrayList<>();
            List<String> selectedCashboxes = new ArrayList<>();

            // Hinweis: Sofern kein Filter gesetzt ist, muss die Liste leer bleiben
            for (Object item : entities) {
                // Each filter entity goes into the list for its type; cashboxes are matched by
                // label against the row's cashbox name, and other types are ignored.
                BaseEntity entity = (BaseEntity) item;
                RecordType filteredType = entity.getEntityType();
                if(filteredType == RecordType.USER) selectedUsers.add((User) entity);
                else if(entity.getEntityType() == RecordType.TIMERECORDINGTASK) selectedTasks.add((TimeRecordTask) entity);
                else if(entity.getEntityType() == RecordType.CASHBOX) selectedCashboxes.add(entity.getLabel());
            }

            int businessDayShiftHours = Setting.BUSINESS_DAY_SHIFT_HOURS.getIntValue();
            // No user filter means every user from User.getAll.
            if(selectedUsers.isEmpty()) {
                selectedUsers = User.getAll();

            }
            // Sorting users by name makes entries come out in user order, which the USER branch of
            // sortRecords depends on.
            Collections.sort(selectedUsers, (a, b) -> compareUsers(a, b));
            for (User user : selectedUsers) {
	            // At most one row: the latest non-deleted record at or before the start, giving
	            // the task that was running when the range began.
	            Cursor previous = DbOpenHelper.getDB().query("TimeRecords", COLUMNS,
	                    "UserID=" + (user.getId()) + " and " +
	                            "RecordTimeStampUTC" + "<= '" + dateRange.getStart().withZone(DateTimeZone.UTC).toString(DbOpenHelper.DATE_TIME_MILLIS_FORMAT) + "' and " +
	                            "Status" + "<>" + ObjectStatus.DELETED.getCode(),
	                    null, null, null, "RecordTimeStampUTC desc limit 1");

	            // All non-deleted records of the user in the range, oldest first, as buildRecords
	            // needs them in that order; both queries compare the timestamp column with bounds
	            // formatted in UTC with DATE_TIME_MILLIS_FORMAT.
	            Cursor items = DbOpenHelper.getDB().query("TimeRecords", COLUMNS,
	            		"UserID=" + (user.getId()) + " and " +
	                            "RecordTimeStampUTC" + ">= '" + dateRange.getStart().withZone(DateTimeZone.UTC).toString(DbOpenHelper.DATE_TIME_MILLIS_FORMAT) + "' and " +
	                            "RecordTimeStampUTC" + "<= '" + dateRange.getEnd().withZone(DateTimeZone.UTC).toString(DbOpenHelper.DATE_TIME_MILLIS_FORMAT) + "' and " +
	                            "Status" + "<>" + ObjectStatus.DELETED.getCode(),
	                    null, null, null, "RecordTimeStampUTC asc");
                 try {
                    // The ascending range cursor goes in as items, and the single latest record at
                    // or before the start goes in as previous. A record lying exactly on the start
                    // is in both and yields a zero-length row, which the duration check below drops.
                    List<TimeRecordRow> timeRecords = (List<TimeRecordRow>) buildRecords(businessDayShiftHours, user, dateRange, items, previous);
                    for (TimeRecordRow row : timeRecords) {
                         // getStandardSeconds truncates, so rows shorter than one whole second are
                         // dropped along with zero and negative durations.
                         if (row.getRecordType().isVisible() && row.getDuration().getStandardSeconds() > 0) {
                             // An empty task or cashbox list accepts every row.
                             if ((selectedTasks.isEmpty() || selectedTasks.contains(row.getRecordType())) &&
                                     (selectedCashboxes.isEmpty() || selectedCashboxes.contains(row.cashboxName()))) {
                             	 if(workOnly && !row.getRecordType().isWorktime()) continue;
                             	 // Keeps only rows whose balance exceeds 360 seconds; non-work
                             	 // rows of 30 seconds or more have balance zero and are always
                             	 // dropped here.
                             	 if(skipLongBreaks && MAX_DURATION.compareTo(row.getBalance()) >= 0) continue;
                             	 entries.add(row);
                        		 // The totals count only accepted rows, so they match the listed
                        		 // entries.
                        		 if(row.getRecordType().isWorktime())
                                     workTotal = workTotal.plus(row.getDuration());
                        		 else breakTotal = breakTotal.plus(row.getDuration());
                             }
                         }
                    }
                } catch(Exception e) {
                    // A failure for one user keeps that user's rows added so far and moves on to
                    // the next user; finally closes both cursors either way.
                    AppLog.debugTagged("Speedy", "ReportingTimeRecords.queryData: Check if DB entries are formatted correctly. " + e.getClass() + " " + e.getMessage());
                } finally {
                    items.close();
                    previous.close();
                }
            }

            // If sortKey is another SortKey type the cast throws, the outer catch logs it, and
            // entries stay unsorted.
            sortRecords(businessDayShiftHours, sortOrder, (SortField) sortKey, entries, groups);
        } catch (Exception e) {
            AppLog.debugTagged("Speedy", "ReportingTimeRecords.queryData:" + e.getClass() + " " + e.getMessage());
        }
    }

    @Override
    protected int getFileNameRes() {
        return R.string.lbl_fileNameTimeRecords;
    }

    @Override
    public PrintForm createPrintForm() {
        // Print form for this report, created with PrintFormType.NONE.
        return new PrintForm_ReportingTimeRecords(PrintFormType.NONE);
    }

    @Override
    protected int getSubjectRes() {
        return R.string.txt_subject_time_records_report;
    }

    @Override
    protected int getMailTextRes() {
        return R.string.txt_mail_text_time_records_report;
    }

    @Override
    public boolean isExportable() {
        // This report can always be exported.
        return true;
    }
}

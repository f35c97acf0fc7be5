/*
 * Shows time-record statistics in a list with work and break totals, filtered by a date interval,
 * user, task and cashbox selections and two work-time switches, and sorted by a clickable column
 * header. Each change of filter, switch or sort, each resume and each successful sync builds a new
 * ReportingTimeRecords from the current state and queries it on a BaseAsyncTask. The callback
 * applies the result only if its generation is still the newest; a stale load just closes its own
 * progress dialog. The last applied result is kept in statisticsData and feeds printing, sending
 * and the row menu. Tapping a row opens a permission-dependent menu to insert records above or
 * below a row or to edit start or end times, and each of those dialog chains finishes by running a
 * callback that reloads the data.
 */
package com.brideto.cashbox.view.statistics.timeRecords;

import adapters.TimeRecordsAdapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.brideto.cashbox.model.network.ServiceSyncHelper;
import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.eximport.ExImportActivity;
import com.brideto.cashbox.view.general.FilterSelectionBox;
import com.brideto.commonslib.view.ButtonWithScaledImage;

import app.devices.printing.BaseAsyncTask;
import app.devices.printing.ContextManager;
import app.devices.printing.DateInterval;
import app.devices.printing.ObjectStatus;

import app.dialogs.BaseThemedActivity;
import app.dialogs.ButtonListAdapter;
import app.dialogs.SelectionDialog;
import app.dialogs.SelectionListAdapter;

import java.util.List;

import app.model.Cashbox;
import app.model.AccessLevel;
import app.model.SettingsMenuItem;
import app.model.RecordType;
import app.model.TimeRecord;
import app.model.TimeRecordTask;
import app.model.User;

import printing.PdfPrintTask;
import printing.PrintTask;

import app.receipts.Report;
import app.receipts.ReportingTimeRecords;

import org.joda.time.DateTime;

import app.ui.TimeRecordEditDialog;

import app.ui2.DefaultActionDialog;
import app.ui2.ToastHelper;
import app.ui2.UiUtils;

import app.util.ImageHelper;
import app.util.Utility;

public class TimeRecordStatisticsActivity extends BaseThemedActivity {
    // Incremented on every reload. Only the reload started last may set the displayed data.
    private int loadGeneration = 0;
    private FilterSelectionBox filterBox;
    private ListView dataListView;
    private TextView workTimeTotalView;
    private TextView nonWorkTimeTotalView;

    private ButtonWithScaledImage cashboxLabel;
    private ButtonWithScaledImage userLabel;
    private ButtonWithScaledImage dateLabel;
    private ButtonWithScaledImage taskLabel;
    private ButtonWithScaledImage durationLabel;
    private ButtonWithScaledImage daySumLabel;
    private ButtonWithScaledImage totalSumLabel;

    private ButtonWithScaledImage closeButton;
    private ButtonWithScaledImage printButton;
    private ButtonWithScaledImage sendButton;
    private ButtonWithScaledImage exportButton;

    /**
     * Created once in the constructor and stored, because a method reference makes a new object
     * each time it is evaluated; onPause must pass the same instance to
     * removeOnSyncFinishedListener that onResume registered.
     */
    private final ServiceSyncHelper.OnSyncFinishedListener syncListener;
    /**
     * Null until the first load is applied; the print and send handlers check for null, and row
     * clicks index into its rows.
     */
    private ReportingTimeRecords statisticsData;
    /**
     * Both switch values are read only when reloadData builds the next ReportingTimeRecords, so a
     * change shows up only after a reload.
     */
    private boolean showWorkTimeOnly;
    private boolean showWorkTimeAboveThresholdOnly;
    private ReportingTimeRecords.SortField sortField;
    private Report.SortOrder sortOrder;

    public TimeRecordStatisticsActivity() {
        super();
        syncListener = this::onSyncStateChanged;
        statisticsData = null;
        showWorkTimeOnly = false;
        showWorkTimeAboveThresholdOnly = false;
        sortField = null;
        sortOrder = null;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_statistics_timerecords);
        filterBox = findViewById(R.id.filterBox);
        dataListView = findViewById(R.id.dataListView);
        workTimeTotalView = findViewById(R.id.workTimeTotal);
        nonWorkTimeTotalView = findViewById(R.id.nonWorkTimeTotal);
        closeButton = findViewById(R.id.closeBtn);
        printButton = findViewById(R.id.printBtn);
        sendButton = findViewById(R.id.sendBtn);
        exportButton = findViewById(R.id.exportBtn);

        cashboxLabel = findViewById(R.id.cashboxLabel);
        userLabel = findViewById(R.id.userLabel);
        dateLabel = findViewById(R.id.dateLabel);
        taskLabel = findViewById(R.id.taskLabel);
        durationLabel = findViewById(R.id.durationLabel);
        daySumLabel = findViewById(R.id.daySumLabel);
        totalSumLabel = findViewById(R.id.totalSumLabel);
        cashboxLabel.setOnClickListener(this::sortByCashbox);
        userLabel.setOnClickListener(this::sortByUser);
        dateLabel.setOnClickListener(this::sortByDate);
        taskLabel.setOnClickListener(this::sortByTask);
        durationLabel.setOnClickListener(this::sortByDuration);
        daySumLabel.setOnClickListener(this::sortByDaySum);
        totalSumLabel.setOnClickListener(this::sortByTotalSum);

        closeButton.setOnClickListener(this::onCloseBtnClick);
        printButton.setOnClickListener(this::onPrintBtnClick);
        sendButton.setOnClickListener(this::onSendBtnClick);
        exportButton.setOnClickListener(this::onExportBtnClick);

        // sortField is still null here, so this takes the "new field" branch: USER, ascending,
        // user header underlined with the up arrow. reload is false because onResume and the
        // filter callbacks start the loads.
        setSortField(userLabel, ReportingTimeRecords.SortField.USER, false);

        filterBox.setSearchFieldVisible(false);
        filterBox.showDateInterval(true);
        filterBox.setDateIntervalChangedListener(this::onDateIntervalChanged);

        final User loggedInUser = User.getLoggedIn();
        // Users with READ on foreign time recording get an open user filter. Everyone else gets
        // the user filter with the logged-in user passed as the selection.
        if (loggedInUser.hasPermission(SettingsMenuItem.TIME_RECORDING_FOREIGN, AccessLevel.READ)) {
            filterBox.addFilter(RecordType.USER, User.getAll(), this::onUserListLoaded);
        } else {
            filterBox.addFilterWithSelection(RecordType.USER, User.getAll(), true, loggedInUser, this::onEditableUserListLoaded);
        }
        filterBox.addFilter(RecordType.TIMERECORDINGTASK, TimeRecordTask.getAll(), this::onTaskListLoaded);
        final List<Cashbox> cbList = Cashbox.collectCashboxNames(false, true);
        filterBox.addFilter(RecordType.CASHBOX, cbList, this::onCashboxListLoaded);

        filterBox.addSwitch(ContextManager.getString(this, R.string.lbl_showWorkTimeOnly), showWorkTimeOnly, this::onWorkTimeOnlyChanged);
        filterBox.addSwitch(ContextManager.getString(this, R.string.lbl_showWorkTimeAboveThresholdOnly), showWorkTimeAboveThresholdOnly, this::onThresholdOnlyChanged);

        // The adapter is created once and later receives each new statistics object through
        // setStatistics in applyStatistics.
        dataListView.setAdapter(new TimeRecordsAdapter(isTablet()));
        dataListView.setOnItemClickListener(this::onRecordItemClick);
    }

    private void sortByCashbox(final View view) {
        setSortField(cashboxLabel, ReportingTimeRecords.SortField.CASHBOX, true);
    }

    private void sortByUser(final View view) {
        setSortField(userLabel, ReportingTimeRecords.SortField.USER, true);
    }

    private void sortByDate(final View view) {
        setSortField(dateLabel, ReportingTimeRecords.SortField.DATE, true);
    }

    private void sortByTask(final View view) {
        setSortField(taskLabel, ReportingTimeRecords.SortField.TASK, true);
    }

    private void sortByDuration(final View view) {
        setSortField(durationLabel, ReportingTimeRecords.SortField.DURATION, true);
    }

    private void sortByDaySum(final View view) {
        setSortField(daySumLabel, ReportingTimeRecords.SortField.DAY_SUM, true);
    }

    private void sortByTotalSum(final View view) {
        setSortField(totalSumLabel, ReportingTimeRecords.SortField.TOTAL_SUM, true);
    }

    /**
     * Clicking the active column only flips the order. Clicking another column resets the order to
     * ascending, clears the underline and arrow on all seven headers and underlines the clicked
     * one. The arrow is set afterwards in both cases. Example: tap date twice, giving DATE ASC
     * with an up arrow, then DATE DESC with a down arrow. Tapping task next gives TASK ASC and
     * removes the arrow from date.
     */
    private void setSortField(final ButtonWithScaledImage button, final ReportingTimeRecords.SortField sortField, final boolean reload) {
        if (this.sortField == sortField) {
            toggleSortOrder();
        } else {
            this.sortField = sortField;
            sortOrder = Report.SortOrder.ASC;

            cashboxLabel.setTextUnderline(false);
            userLabel.setTextUnderline(false);
            dateLabel.setTextUnderline(false);
            taskLabel.setTextUnderline(false);
            durationLabel.setTextUnderline(false);
            daySumLabel.setTextUnderline(false);
            totalSumLabel.setTextUnderline(false);

            cashboxLabel.setDrawable(null);
            userLabel.setDrawable(null);
            dateLabel.setDrawable(null);
            taskLabel.setDrawable(null);
            durationLabel.setDrawable(null);
            daySumLabel.setDrawable(null);
            totalSumLabel.setDrawable(null);

            button.setTextUnderline(true);
        }
        button.setDrawable(UiUtils.getDrawable(this, sortOrder == Report.SortOrder.ASC ? R.drawable.up : R.drawable.down));
        if (reload) {
            reloadData(true);
        }
    }

    /**
     * Any value other than ASC, including null, becomes ASC.
     */
    private void toggleSortOrder() {
        if (sortOrder == Report.SortOrder.ASC) {
            sortOrder = Report.SortOrder.DESC;
        } else {
            sortOrder = Report.SortOrder.ASC;
        }
    }

    @Override
    protected void onPause() {
        // Unregistered before pausing so that a sync finishing in the background does not start
        // reloads; onResume registers the listener again after its own reload.
        ServiceSyncHelper.removeOnSyncFinishedListener(this, syncListener);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Button layout is re-evaluated on each resume: on tablets the labels are cleared and
        // export is hidden.
        updateButtons();
        reloadData(true);
        ServiceSyncHelper.setOnSyncFinishedListener(this, syncListener);
    }

    private void onSyncStateChanged(final ServiceSyncHelper.SyncPhase syncPhase) {
        // Only a successful sync triggers a reload, and that reload shows no progress dialog;
        // other phases are ignored.
        if (syncPhase == ServiceSyncHelper.SyncPhase.E_SYNC_FINISHED_SUCCESS) {
            updateButtons();
            reloadData(false);
        }
    }

    private void updateButtons() {
        if (isTablet()) {
            closeButton.setText(null);
            printButton.setText(null);
            sendButton.setText(null);
            exportButton.setVisibility(View.GONE);
        } else {
            closeButton.setText(R.string.lbl_close);
            printButton.setText(R.string.lbl_print);
            sendButton.setText(R.string.lbl_send);
            exportButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a query from the current filters and sort, runs it off the UI thread and applies the
     * result. With showProgressDialog the dialog is requested with a 500 ms delay; without it,
     * progressDialog stays null and the callback skips dismissing.
     */
    private void reloadData(final boolean showProgressDialog) {
        final DefaultActionDialog progressDialog;
        if (showProgressDialog) {
            progressDialog = new DefaultActionDialog(this);
            progressDialog.setTitle(R.string.lbl_wait);
            progressDialog.dismissAfterDelay(0);
            progressDialog.showProgressBar(false);
            progressDialog.showSpinner(true);
            progressDialog.showAfterDelay(500L);
        } else {
            progressDialog = null;
        }

        // The filter state is captured now, so later filter changes do not affect this load; they
        // start their own.
        final ReportingTimeRecords statistics = new ReportingTimeRecords(
                filterBox.getSelectedDateInterval(), filterBox.getSelectedEntities(), sortField, sortOrder,
                showWorkTimeOnly, showWorkTimeAboveThresholdOnly);

        final BaseAsyncTask dataLoader = new TimeRecordStatisticsLoader(statistics);
        // Example: a load started with generation 5 is still running when another reload takes 6.
        // When the first callback arrives, 5 no longer equals 6, so it only closes its dialog and
        // the data from load 6 is kept.
        final int generation = ++loadGeneration;
        dataLoader.addCallback((success, result) -> {
            if (generation == loadGeneration) {
                applyStatistics(progressDialog, success, (ReportingTimeRecords) result);
            } else if (progressDialog != null) {
                progressDialog.dismiss();
            }
        });
        dataLoader.execute();
    }

    private void onDateIntervalChanged(final DateInterval dateInterval) {
        reloadData(true);
    }

    /**
     * Each of these four callbacks, registered with a filter in onCreate, starts a reload with
     * progress. The list argument is not used; the selection is read from filterBox instead.
     */
    private void onUserListLoaded(final List userList) {
        reloadData(true);
    }

    private void onEditableUserListLoaded(final List userList) {
        reloadData(true);
    }

    private void onTaskListLoaded(final List taskList) {
        reloadData(true);
    }

    private void onCashboxListLoaded(final List cashboxList) {
        reloadData(true);
    }

    /**
     * The field is stored before reloading because reloadData reads it when building the query.
     */
    private void onWorkTimeOnlyChanged(final CompoundButton compoundButton, final boolean value) {
        showWorkTimeOnly = value;
        reloadData(true);
    }

    private void onThresholdOnlyChanged(final CompoundButton compoundButton, final boolean value) {
        showWorkTimeAboveThresholdOnly = value;
        reloadData(true);
    }

    private void onCloseBtnClick(final View view) {
        // The activity finishes only when hideKeyboard returns false.
        if (!hideKeyboard(true)) {
            finish();
        }
    }

    private void onExportBtnClick(final View view) {
        final Intent intent = new Intent(this, ExImportActivity.class);
        intent.putExtra("mode", 1);
        startActivity(intent);
    }

    private void onPrintBtnClick(final View view) {
        // Print and send do nothing until a load has been applied; after that they use the last
        // applied statistics, even while a newer load is still running.
        if (statisticsData != null) {
            PrintTask.startPrint(this, statisticsData);
        }
    }

    private void onSendBtnClick(final View view) {
        if (statisticsData != null) {
            PdfPrintTask.showPdfPrint(this, statisticsData);
        }
    }

    /**
     * The displayed data, the adapter contents and both totals all come from the same statistics
     * object. The non-work total shows getBreakTotal, formatted as hours, minutes and seconds. The
     * dialog is dismissed last, after the views are updated.
     */
    private void applyStatistics(final DefaultActionDialog dlg, final boolean success, final ReportingTimeRecords statistics) {
        this.statisticsData = statistics;
        final TimeRecordsAdapter adapter = (TimeRecordsAdapter) dataListView.getAdapter();
        adapter.setStatistics(statistics);
        workTimeTotalView.setText(Utility.formatHourMinuteSecond(statisticsData.getWorkTotal()));
        nonWorkTimeTotalView.setText(Utility.formatHourMinuteSecond(statisticsData.getBreakTotal()));

        if (dlg != null) {
            dlg.dismiss();
        }
    }

    /**
     * The menu is anchored at the horizontal centre and top of the tapped row, in window
     * coordinates. Example: a row at x 40 with width 600 gives x = 340. Position i indexes
     * statisticsData.getRows() directly, so the adapter must list rows in that same order.
     */
    private void onRecordItemClick(final AdapterView<?> adapterView, final View view, final int i, final long l) {
        final int[] xy = new int[2];
        view.getLocationInWindow(xy);

        final int x = xy[0] + view.getWidth() / 2;
        final int y = xy[1];

        // refreshData is passed as the callback that each menu action runs when it finishes.
        showRecordMenu(this, (ReportingTimeRecords.TimeRecordRow) statisticsData.getRows().get(i), x, y, this::refreshData);
    }

    private void refreshData() {
        reloadData(true);
    }

    /**
     * Static, so the task holds no reference to the activity. compute runs queryData on the object
     * it was given and returns that same object, which the reloadData callback receives as its
     * result.
     */
    private static class TimeRecordStatisticsLoader extends BaseAsyncTask {
        private final ReportingTimeRecords statisticsData;

        private TimeRecordStatisticsLoader(final ReportingTimeRecords statisticsData) {
            super();
            this.statisticsData = statisticsData;
        }

        @Override
        protected ReportingTimeRecords compute() {
            statisticsData.queryData();
            return statisticsData;
        }
    }


    // helper to show context menu
    private static void showRecordMenu(final Context ctx, final ReportingTimeRecords.TimeRecordRow row, final int x, final int y, final Runnable positiveCallback) {
        // An id of -1 on either the logged-in user or the row's user ends here with a toast. Its
        // text is the no-permission label with "$1" replaced by the time-recording label.
        final User loggedInUser = User.getLoggedIn();
        final User recordUser = row.getUser();
        if (loggedInUser.getId() == -1L || recordUser.getId() == -1L) {
            ToastHelper.showMessageTextWithDuration(ctx,
                    ContextManager.getString(ctx, R.string.lbl_noPermissionFor).replace("$1", ContextManager.getString(ctx, R.string.lbl_timeRecording)), 900);
            return;
        }

        final SelectionDialog dlg = new SelectionDialog(ctx);
        final ButtonListAdapter buttonAdapter = new ButtonListAdapter(ctx, dlg);
        // Rows of the logged-in user are checked against TIME_RECORDING; rows of other users are
        // checked against TIME_RECORDING_FOREIGN.
        final SettingsMenuItem permissionGroup = loggedInUser.getId() == recordUser.getId() ? SettingsMenuItem.TIME_RECORDING : SettingsMenuItem.TIME_RECORDING_FOREIGN;

        if (loggedInUser.hasPermission(permissionGroup, AccessLevel.CREATE)) {
            // Insert above and edit start need a start record. Insert below is offered even
            // without an end record, because showTaskDetailDialog falls back to a new
            // DateTime when previousRecord is null.
            if (row.getStartId() != -1L) {
                buttonAdapter.addButton(ContextManager.getString(ctx, R.string.lbl_insertAbove), R.drawable.up, btn -> onInsertAboveClick(ctx, row, recordUser, positiveCallback, btn));
            }
            buttonAdapter.addButton(ContextManager.getString(ctx, R.string.lbl_insertBelow), R.drawable.down, btn -> onInsertBelowClick(ctx, row, recordUser, positiveCallback, btn));
        }
        // Editing the start needs a start record and editing the end needs recordId, which the
        // menu handlers look up as the end record.
        if (loggedInUser.hasPermission(permissionGroup, AccessLevel.CHANGE)) {
            if (row.getStartId() != -1L) {
                buttonAdapter.addButton(ContextManager.getString(ctx, R.string.lbl_editStartTime), R.drawable.edit, btn -> onEditStartClick(row, ctx, positiveCallback, btn));
            }
            if (row.recordId() != -1L) {
                buttonAdapter.addButton(ContextManager.getString(ctx, R.string.lbl_editEndTime), R.drawable.edit, btn -> onEditEndClick(row, ctx, positiveCallback, btn));
            }
        }

        // If the permissions allow no action, no dialog opens at all.
        if (buttonAdapter.getCount() == 0) {
            return;
        }
        dlg.setAdapter(buttonAdapter);
        dlg.setContainerMinHeight(20);
        dlg.setContainerWidth(300);
        dlg.setConfirmEnabled(true);
        dlg.setDimBackground(false);
        dlg.setCloseVisible(false);
        // Positioned at the anchor computed in onRecordItemClick.
        dlg.setPositionOffset(x, y);
        dlg.show();
    }

    private static void onInsertBelowClick(final Context ctx, final ReportingTimeRecords.TimeRecordRow row,
                                           final User recordUser, final Runnable successCallback, final View buttonView) {
        // The picker's dismiss listener runs on every dismissal, so the handler itself checks the
        // result code.
        showTaskPicker(ctx, dialogInterface -> onInsertBelowTaskPicked(row, ctx, recordUser, successCallback, dialogInterface));
    }

    private static void onInsertBelowTaskPicked(final ReportingTimeRecords.TimeRecordRow row, final Context ctx,
                                                final User recordUser, final Runnable successCallback, final DialogInterface dialogInterface) {
        final SelectionDialog taskPickerDialog = (SelectionDialog) dialogInterface;
        // Only result code 2 continues. If the end record is not found, timeRecord is null and
        // showTaskDetailDialog starts from a new DateTime.
        if (taskPickerDialog.getResultCode() == 2) {
            final TimeRecordTask task = (TimeRecordTask) taskPickerDialog.getSelectedItem();
            final TimeRecord timeRecord = TimeRecord.findById(row.recordId());
            if (task != null) {
                showTaskDetailDialog(ctx, recordUser, task, timeRecord, successCallback);
            }
        }
    }

    private static void onEditEndClick(final ReportingTimeRecords.TimeRecordRow row, final Context ctx, final Runnable successCallback, final View buttonView) {
        // The end-time edit looks up recordId and the start-time edit looks up getStartId. If the
        // lookup returns null, nothing opens and no reload runs.
        final TimeRecord timeRecord = TimeRecord.findById(row.recordId());
        if (timeRecord != null) {
            showEntryEditDialog(ctx, timeRecord, successCallback);
        }
    }

    private static void onEditStartClick(final ReportingTimeRecords.TimeRecordRow row, final Context ctx, final Runnable successCallback, final View buttonView) {
        final TimeRecord timeRecord = TimeRecord.findById(row.getStartId());
        if (timeRecord != null) {
            showEntryEditDialog(ctx, timeRecord, successCallback);
        }
    }

    private static void onInsertAboveClick(final Context ctx, final ReportingTimeRecords.TimeRecordRow row,
                                           final User recordUser, final Runnable successCallback, final View buttonView) {
        showTaskPicker(ctx, dialogInterface -> onInsertAboveTaskPicked(row, ctx, recordUser, successCallback, dialogInterface));
    }

    private static void onInsertAboveTaskPicked(final ReportingTimeRecords.TimeRecordRow row, final Context ctx,
                                                final User recordUser, final Runnable successCallback, final DialogInterface dialogInterface) {
        final SelectionDialog taskPickerDialog = (SelectionDialog) dialogInterface;
        // Same flow as insert below, but the default time comes from the row's start record
        // instead of its end record.
        if (taskPickerDialog.getResultCode() == 2) {
            final TimeRecordTask task = (TimeRecordTask) taskPickerDialog.getSelectedItem();
            final TimeRecord timeRecord = TimeRecord.findById(row.getStartId());
            if (task != null) {
                showTaskDetailDialog(ctx, recordUser, task, timeRecord, successCallback);
            }
        }
    }

    // helper to select a task
    private static void showTaskPicker(final Context ctx, final DialogInterface.OnDismissListener successCallback) {
        // Single selection over all tasks with checkboxes hidden. The given listener is attached
        // as the dismiss listener, so it runs however the dialog closes.
        final SelectionDialog dlg = new SelectionDialog(ctx);
        final SelectionListAdapter adapter = new SelectionListAdapter(ctx, TimeRecordTask.getAll());
        adapter.setCheckboxVisible(false);
        dlg.setAdapter(adapter);
        dlg.setMultiSelect(false);
        dlg.setTitle(R.string.lbl_timeRecordTask);
        dlg.setOnDismissListener(successCallback);
        dlg.show();
    }

    // helper to create a new time record for the user
    private static void showTaskDetailDialog(final Context ctx, final User user, final TimeRecordTask task,
                                             final TimeRecord previousRecord, final Runnable successCallback) {
        // A task with id -1, or one that is not ACTIVE, gets a not-found toast. In that case
        // successCallback is not run, so no reload follows.
        if (task.getId() == -1L || task.getStatus() != ObjectStatus.ACTIVE) {
            ToastHelper.showMessageWithDuration(ctx, R.string.lbl_notFound, 900);
            return;
        }

        final TimeRecordEditDialog dlg = new TimeRecordEditDialog(ctx);
        dlg.setTaskText(task.getName());
        // An empty image path shows no image; otherwise the image is loaded into a square of 80 dp
        // converted to pixels.
        if (task.getImagePath().length() > 0) {
            final int imageSize = UiUtils.dpToPixels(ctx, 80);
            dlg.setTaskImage(ImageHelper.loadImage(ctx, task.getImagePath(), imageSize, imageSize));
        } else {
            dlg.setTaskImage(null);
        }

        // A new record defaults to the time of the neighbouring record: the end record for insert
        // below and the start record for insert above. Without one it starts from a new
        // DateTime.
        final DateTime dateTime = previousRecord == null ? new DateTime() : previousRecord.getRecordTime();
        dlg.setDate(dateTime);
        // The dialog uses the zone of the default time, so an inserted record defaults to the
        // neighbour's zone rather than the device's.
        dlg.setTimeZone(dateTime.getZone().getID());
        dlg.setDateTimeVisible(true);
        dlg.setDeleteVisible(false);
        dlg.show();
        // The listener is attached after show; it still receives the dismissal because that
        // happens later, when the user closes the dialog.
        dlg.setOnDismissListener(dialogInterface -> onTaskDetailDismissed(dlg, user, task, successCallback, dialogInterface));
    }

    private static void onTaskDetailDismissed(final TimeRecordEditDialog dlg, final User user, final TimeRecordTask task,
                                              final Runnable successCallback, final DialogInterface dialogInterface) {
        // Action 1 creates the record for the row's user, which is not necessarily the logged-in
        // user, at the chosen date. successCallback runs on every dismissal, so the list also
        // reloads after a cancel.
        if (dlg.getAction() == 1) {
            TimeRecord.createRecord(user.getId(), task, dlg.getDate());
        }
        successCallback.run();
    }

    // helper to show detail dialog for record
    private static void showEntryEditDialog(final Context ctx, final TimeRecord timeRecord, final Runnable successCallback) {
        final TimeRecordEditDialog dlg = new TimeRecordEditDialog(ctx);
        dlg.setTaskText(timeRecord.getTask().getName());
        if (timeRecord.getTask().getImagePath().length() > 0) {
            final int imageSize = UiUtils.dpToPixels(ctx, 80);
            dlg.setTaskImage(ImageHelper.loadImage(ctx, timeRecord.getTask().getImagePath(), imageSize, imageSize));
        } else {
            dlg.setTaskImage(null);
        }
        dlg.setDate(timeRecord.getRecordTime());
        dlg.setTimeZone(timeRecord.getRecordTime().getZone().getID());
        dlg.show();
        dlg.setOnDismissListener(dialogInterface -> onEntryEditDismissed(dlg, timeRecord, ctx, successCallback, dialogInterface));
    }

    private static void onEntryEditDismissed(final TimeRecordEditDialog dlg, final TimeRecord timeRecord, final Context ctx,
                                             final Runnable successCallback, final DialogInterface dialogInterface) {
        // Action 1 saves only if the time changed, and the saved time has its milliseconds zeroed.
        // Example: stored 08:15:30.000 and chosen 08:15:30.250 are not equal, so 08:15:30.000 is
        // written back. Action 3 releases the record and shows the task name followed by the
        // delete-success text. Any other action changes nothing, but the reload callback still
        // runs.
        switch (dlg.getAction()) {
            case 1:
                if (!dlg.getDate().isEqual(timeRecord.getRecordTime())) {
                    timeRecord.setRecordTime(dlg.getDate().withMillisOfSecond(0));
                }
                break;
            case 3:
                timeRecord.release();
                ToastHelper.showMessageTextWithDuration(
                        ctx, timeRecord.getTask().getName() + "\n" + ContextManager.getString(ctx, R.string.txt_dataDeleteSuccess), 900);
        }
        successCallback.run();
    }
}

/*
 * Runs a time-recording screen for one user. It shows a grid of tasks to tap, a list of that
 * user's time records over a chosen date interval, and a header with clock, user strip, sync
 * indicator and command buttons. Input comes from taps, hardware keys, the search field, a barcode
 * scanner, an NFC reader and a key reader; scanned values are written into the search field and
 * replayed as an Enter press through dispatchKeyEvent. The fields currentUser and viewMode are the
 * shared state: dialogs and user switches change them, and reloadScreen rebuilds list, grid and
 * header from them. onResume starts the periodic grid refresh, the sync listener and the readers,
 * and onPause stops them again.
 */
package com.brideto.cashbox.view.timeRecording;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brideto.cashbox.model.devices.barcodescanner.BarcodeScanner;
import com.brideto.cashbox.model.devices.barcodescanner.BarcodeScannerDriverCamera;
import com.brideto.cashbox.model.devices.barcodescanner.BarcodeScannerFactory;
import com.brideto.cashbox.model.devices.dallaskey.DallaskeyDriver;
import com.brideto.cashbox.model.devices.dallaskey.DallaskeyDriverFactory;
import com.brideto.cashbox.model.network.ServiceSyncHelper;
import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.PasswordActivity;
import com.brideto.cashbox.view.general.colorpicker.ColorPickerPanelView;
import com.brideto.cashbox.view.main.LockscreenActivity;
import com.brideto.cashbox.view.services.ServiceSyncStatusActivity;
import com.brideto.cashbox.view.settings.SettingsActivity;
import com.brideto.cashbox.view.statistics.StatisticsActivity;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.ListViewHorizontal;
import com.brideto.devicedriverlib.nfcsensor.NfcSensorDriver;
import com.brideto.devicedriverlib.nfcsensor.NfcSensorDriverFactory;

import app.dialogs.BaseThemedActivity;

import app.ui.LockScreenMenu;
import app.ui.TaskGridAdapter;
import app.ui.TimeRecordEditDialog;
import app.ui.TimeRecordListAdapter;
import app.ui.TimeRecordSelectionDialog;

import app.core.AppLog;

import app.db.DbManager;

import app.ui2.ActionDialog;
import app.ui2.ToastHelper;
import app.ui2.UiUtils;

import app.util.ImageHelper;
import app.util.Message;
import app.util.Utility;

import app.model.AccessLevel;
import app.model.AppConfig;
import app.model.LicenseManager;
import app.model.ProtocolEntry;
import app.model.RecordType;
import app.model.Setting;
import app.model.SettingsMenuItem;
import app.model.TimeRecord;
import app.model.TimeRecordTask;
import app.model.User;

import app.devices.printing.ContextManager;
import app.devices.printing.DateInterval;
import app.devices.printing.ObjectStatus;
import app.devices.printing.PasswordUtil;
import app.devices.printing.ServerTimeSync;

import app.ui3.CommandButtonAdapter;
import app.ui3.UserFlatAdapter;

import command.Command;
import command.CommandEnum;
import command.CommandListener;

import services.AppServiceLocator;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class TimeRecordOverviewActivity extends BaseThemedActivity {

    /**
     * Used with TIME_FORMAT in updateClockText: the time goes on the first line and this date on
     * the second.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("dd.MM.yyyy");
    /**
     * "H" has no leading zero, so five past nine shows as 9:05.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormat.forPattern("H:mm");
    /**
     * Stays -1 until onCreate sets it to 80 dp in pixels; it is used as both width and height when
     * task images are loaded for the edit dialog.
     */
    private static int IMAGE_SIZE = -1;
    /**
     * Also 80 dp in pixels; caps the cashbox name width when the horizontal user strip is shown
     * beside it.
     */
    private static int CLOCK_MAX_WIDTH = 0;
    private NfcSensorDriver nfcSensor = null;
    /**
     * Null when the factory provides no scanner; onBarcodeScanBtnClick checks for that before
     * scanning.
     */
    BarcodeScanner barcodeScanner = null;
    /**
     * Created only in onResume and only at edition level 2, so it stays null otherwise; the Enter
     * handling checks for null before asking it to consume input.
     */
    private DallaskeyDriver dallasKeyReader = null;

    private View headerBox;
    private View userColorView;
    private ImageView backgroundImageView;
    private TextView cashboxNameTextView;
    private ListViewHorizontal userListView;
    private View demoImageView;
    private TextView clockTextView;
    private ImageView networkTrafficImage;
    private GridView tasksGridView;
    private EditText searchEditText;
    private ListView timeRecordingListView;

    private ImageView keyboardButton;
    private ImageView barcodeScanButton;
    private ButtonWithScaledImage selectionButton;

    private View welcomeTextView;

    private GridView commandGridView;

    /**
     * Date interval whose records are listed. It starts as TODAY and only the selection dialog
     * changes it. Whether its end lies after the current client time decides whether the task grid
     * records or only browses, and whether repeated taps are filtered.
     */
    private DateInterval viewMode;
    /**
     * User whose records are shown and created, which may differ from the logged-in user; an id of
     * -1 means no user, and both record paths then refuse with a toast.
     */
    private User currentUser;


    /**
     * Both handlers are created while the activity is constructed, so they post to the main
     * thread's looper and their runnables may touch views.
     */
    private Handler clockHandler = new Handler();
    private Handler searchHandler = new Handler();

    /**
     * Debounced search: afterTextChanged reposts this 800 ms after the last change, and Enter
     * cancels it because it refreshes the grid itself.
     */
    private Runnable searchRunnable =  new Runnable() {
        @Override
        public void run() {
            AppLog.debugTagged("Speedy", "TimeRecordOverviewActivity.searchFieldRunnable: Updating list... ");
            refreshTaskGrid();
        }
    };
    /**
     * Despite the name, it refreshes the task grid every 15 s, so the open-interval test against
     * the current time is recomputed; the clock text itself is updated by timeTickReceiver. It
     * re-posts itself, and only cancelClockRefresh in onPause stops the chain.
     */
    private Runnable clockRunnable = new Runnable() {
        @Override
        public void run() {
            refreshTaskGrid();
            scheduleClockRefresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById call below, or every lookup returns
        // null.
        setContentView(R.layout.activity_timerecord_overview);


        headerBox = findViewById(R.id.headerBox);
        userColorView = findViewById(R.id.userColorView);
        clockTextView = findViewById(R.id.clockDateTimeView);
        tasksGridView = findViewById(R.id.tasksGridView);
        welcomeTextView = findViewById(R.id.welcomeText);
        searchEditText = findViewById(R.id.searchEditText);
        keyboardButton = findViewById(R.id.keyboardBtn);
        barcodeScanButton = findViewById(R.id.barcodeScanBtn);
        timeRecordingListView = findViewById(R.id.timeRecordingListView);
        backgroundImageView = findViewById(R.id.backgroundImageView);
        cashboxNameTextView = findViewById(R.id.cashboxNameTextView);
        userListView = findViewById(R.id.userListView);
        networkTrafficImage = findViewById(R.id.networkTrafficImage);
        demoImageView = findViewById(R.id.demoImageView);

        commandGridView = findViewById(R.id.commandList2GridView);

        selectionButton = findViewById(R.id.selectionBtn);

        // dpToPixels scales by screen density: at density 2.0, 80 dp becomes 160 px.
        IMAGE_SIZE = UiUtils.dpToPixels(asBaseActivity(), 80);
        CLOCK_MAX_WIDTH = UiUtils.dpToPixels(asBaseActivity(), 80);

        selectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is prefilled with the current user and interval. On dismiss, whatever
                // it returns replaces both fields, and reloadScreen then builds a new list
                // adapter, because the adapter is constructed with that user and interval.
                final TimeRecordSelectionDialog dialog = new TimeRecordSelectionDialog(TimeRecordOverviewActivity.this);
                dialog.setUser(currentUser);
                dialog.setDateInterval(viewMode);
                dialog.show();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        currentUser = dialog.getUser();
                        viewMode = dialog.getDateInterval();
                        reloadScreen();
                    }
                });
            }
        });

        tasksGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The adapter's item id is the task id, which openTimeRecording looks up again; a
                // grid tap always opens the dialog rather than recording directly.
                ListAdapter adapter = ((GridView) parent).getAdapter();
                if (adapter != null) {
                    TaskGridAdapter taskAdapter = (TaskGridAdapter) adapter;
                    long taskId = taskAdapter.getItemId(position);
                    openTimeRecording(taskId, true);
                }
            }
        });

        timeRecordingListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Editing an existing record passes three checks in order: both users must exist;
                // own records need CHANGE on TIME_RECORDING; another user's records need CHANGE on
                // TIME_RECORDING_FOREIGN. Each failure shows a 900 ms toast with "$1" replaced by
                // the matching label.
                if (User.getLoggedIn().getId() == -1 || currentUser.getId() == -1) {
                    ToastHelper.showMessageTextWithDuration(asBaseActivity(),
                            getResources().getString(R.string.lbl_noPermissionFor).replace("$1", getResources().getString(R.string.lbl_timeRecording)), 900);
                    return;
                }
                if (User.getLoggedIn().getId() == currentUser.getId() &&
                        !User.getLoggedIn().hasPermission(SettingsMenuItem.TIME_RECORDING, AccessLevel.CHANGE)) {
                    ToastHelper.showMessageTextWithDuration(asBaseActivity(),
                            getResources().getString(R.string.lbl_noPermissionFor).replace("$1", getResources().getString(R.string.lbl_timeRecordingChange)), 900);
                    return;
                }
                if (User.getLoggedIn().getId() != currentUser.getId() &&
                        !User.getLoggedIn().hasPermission(SettingsMenuItem.TIME_RECORDING_FOREIGN, AccessLevel.CHANGE)) {
                    ToastHelper.showMessageTextWithDuration(asBaseActivity(),
                            getResources().getString(R.string.lbl_noPermissionFor).replace("$1", getResources().getString(R.string.lbl_timeRecordingChangeForeign)), 900);
                    return;
                }

                TimeRecordListAdapter adapter = (TimeRecordListAdapter) ((ListView) parent).getAdapter();
                // The item at the tapped position is the TimeRecord itself, so edits below change
                // that object directly.
                final TimeRecord record = (TimeRecord) adapter.getItem(position);

                final TimeRecordEditDialog dialog = new TimeRecordEditDialog(asBaseActivity());
                dialog.setTaskText(record.getTask().getLabel());
                // An empty image path leaves the dialog without an image instead of trying to load
                // one.
                if(record.getTask().getImagePath().length() > 0) {
                    dialog.setTaskImage(ImageHelper.loadImage(asBaseActivity(), record.getTask().getImagePath(), IMAGE_SIZE, IMAGE_SIZE));
                } else {
                    dialog.setTaskImage(null);
                }
                dialog.setDate(record.getRecordTime());
                // The zone of the stored record time is passed along so the dialog edits in that
                // zone rather than the device default.
                dialog.setTimeZone(record.getRecordTime().getZone().getID());
                dialog.show();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Action 1 saves and action 3 deletes; any other action, such as a cancel,
                        // changes nothing.
                        int action =  dialog.getAction();
                        if(action == 1) {
                            if(dialog.getDate().isEqual(record.getRecordTime())) {
                                // keine Änderung
                            } else {
                                // Seconds are zeroed, so 14:32:47 is stored as 14:32:00. An
                                // unchanged date skips the write and the reload.
                                record.setRecordTime(dialog.getDate().withSecondOfMinute(0));
                                reloadScreen();
                            }
                        } else if(action == 3) {
                            // release removes the record; the toast uses the task label because
                            // the record has just been released.
                            record.release();
                            ToastHelper.showMessageTextWithDuration(asBaseActivity(),
                                    record.getTask().getLabel() + "\n" + getResources().getString(R.string.txt_dataDeleteSuccess), 900);
                            reloadScreen();
                        }
                    }
                });
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // wenn 800 ms kein Zeichen mehr eingegeben wird, wird weitergegangen
                setSearchFieldMode(SearchFieldMode.SHOW_NO_KEYBOARD);
                searchHandler.removeCallbacks(searchRunnable);
                searchHandler.postDelayed(searchRunnable, 800);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        userListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // With several users listed, a tap acts on state: an inactive user is logged off
                // with an error signal, and the lock screen opens if that user was the current
                // one. An active user who is not current gets logged in. Tapping the current
                // active user does nothing.
                User user = (User) (userListView.getAdapter().getItem(position));
                if(userListView.getAdapter().getCount() == 1) {
                    // nur ein User -> An/Abmelden
                    handleUserSwitch(user);

                } else {
                    if (user.getStatus() != ObjectStatus.ACTIVE) {
                        AppServiceLocator.getInstance().signalError();
                        boolean wasActiveUser = user.isCurrentUser();
                        user.logoff(true);
                        currentUser = User.getLoggedIn();
                        reloadScreen();
                        if (wasActiveUser) {
                            Intent intent = new Intent(asBaseActivity(), LockscreenActivity.class);
                            startActivity(intent);
                        }
                    } else if (!user.isCurrentUser()) {
                        AppServiceLocator.getInstance().signalSuccess();
                        // The login flag is the inverse of QUICK_USER_SWITCH; currentUser then
                        // follows the logged-in user, so the list switches to that user's records.
                        user.login(!Setting.QUICK_USER_SWITCH.getBoolean());
                        currentUser = User.getLoggedIn();
                        reloadScreen();
                    }
                }
            }
        });

        // A long click always tries to log the user off; its result tells the list whether the
        // click was consumed.
        userListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                User user = (User) (userListView.getAdapter().getItem(position));
                return handleUserSwitch(user);
            }
        });

        barcodeScanner = BarcodeScannerFactory.getScanner();
        // The on-screen scan button is shown only for the camera driver; other scanners deliver
        // their input as key events.
        if (barcodeScanner != null &&
                barcodeScanner instanceof BarcodeScannerDriverCamera) {
            barcodeScanButton.setVisibility(View.VISIBLE);
        } else {
            barcodeScanButton.setVisibility(View.GONE);
        }

        viewMode = DateInterval.TODAY;
        // The "userID" extra defaults to -1. A lookup that yields id -1 falls back to the
        // logged-in user, so opening the screen without an extra shows the logged-in user's
        // records.
        currentUser = User.findById(getIntent().getLongExtra("userID", -1));
        if(currentUser.getId() == -1) {
            currentUser = User.getLoggedIn();
        }
    }

    /**
     * Returns true only when the client clock's year is at or above a fixed minimum and time
     * adjustment is enabled. Otherwise it builds a warning in which "$1" becomes the client time,
     * plus a lag note only when the lag is non-zero, and "$2" becomes the server hint. It shows
     * the clock error dialog and returns false. Exceptions are logged and also give false, which
     * reloadScreen treats as a bad clock and answers by disabling sync.
     */
    private boolean checkClock() {
        try {
            if (ServerTimeSync.getClientTime().getYear() >= 2022 && ServerTimeSync.isTimeAdjustEnabled()) {
                return true;
            } else {
                updateClockText();
                String message = getString(R.string.txt_clockWarning).replace("$1", Utility.formatDateTime(ServerTimeSync.getClientTime(), Utility.DATE_TIME_MINUTES_FORMAT) +
                        (ServerTimeSync.getClockLag() != 0
                                ? " (" + getString(R.string.txt_clockWarningLag).replace("$1", Integer.toString(ServerTimeSync.getClockLag())) + ")"
                                : "")).replace("$2", " " + getString(R.string.txt_clockWarningServer));
                showClockError(message);
                return false;
            }
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "Main.checkClock: " + e.getClass().toString() + " " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Creates a record for currentUser on the given task, either at once or through the edit
     * dialog when actionRecord is true. The permission checks mirror the list's edit checks but
     * require CREATE instead of CHANGE.
     */
    private void openTimeRecording(final long taskId, boolean actionRecord) {
        if (User.getLoggedIn().getId() == -1 || currentUser.getId() == -1) {
            ToastHelper.showMessageTextWithDuration(asBaseActivity(),
                    getResources().getString(R.string.lbl_noPermissionFor).replace("$1", getResources().getString(R.string.lbl_timeRecording)), 900);
            return;
        }
        if (User.getLoggedIn().getId() == currentUser.getId() &&
                !User.getLoggedIn().hasPermission(SettingsMenuItem.TIME_RECORDING, AccessLevel.CREATE)) {
            ToastHelper.showMessageTextWithDuration(asBaseActivity(),
                    getResources().getString(R.string.lbl_noPermissionFor).replace("$1", getResources().getString(R.string.lbl_timeRecording)), 900);
            return;
        }
        if (User.getLoggedIn().getId() != currentUser.getId() &&
                !User.getLoggedIn().hasPermission(SettingsMenuItem.TIME_RECORDING_FOREIGN, AccessLevel.CREATE)) {
            ToastHelper.showMessageTextWithDuration(asBaseActivity(),
                    getResources().getString(R.string.lbl_noPermissionFor).replace("$1", getResources().getString(R.string.lbl_timeRecordingForeign)), 900);
            return;
        }

        // Only while the viewed interval is still open: if the user's latest record is already
        // this task on this cashbox, the call returns silently. Scanning or tapping the running
        // task twice therefore does not add a second consecutive record.
        if(viewMode.getInterval().getEnd().isAfter(ServerTimeSync.getClientTime())) {
            TimeRecord record = TimeRecord.findLatestByUser(currentUser);
            if(record != null && record.getTask().getId() == taskId && record.getCashboxName().equals(Setting.CASHBOX_NAME.getValue())) {
                return; // nur ein Datensatz
            }
        }

        final TimeRecordTask task = TimeRecordTask.findById(taskId);
        // A task id the lookup does not find (id -1) or a task that is not ACTIVE gives a "not
        // found" toast, so stale grid items cannot be recorded.
        if (task.getId() == -1 || task.getStatus() != ObjectStatus.ACTIVE) {
            ToastHelper.showMessageWithDuration(asBaseActivity(), R.string.lbl_notFound, 900);
            return;
        }

        // The Enter path passes false and creates the record without a dialog. The list is only
        // notified, not rebuilt, because user and interval are unchanged.
        if(!actionRecord) {
            TimeRecord.create(currentUser.getId(), task);
            updateRecordingList(false);
            refreshTaskGrid();
        } else {
            final TimeRecordEditDialog dialog = new TimeRecordEditDialog(asBaseActivity());
            dialog.setTaskText(task.getLabel());
            if(task.getImagePath().length() > 0) {
                dialog.setTaskImage(ImageHelper.loadImage(asBaseActivity(), task.getImagePath(), IMAGE_SIZE, IMAGE_SIZE));
            } else {
                dialog.setTaskImage(null);
            }
            // For the logged-in user's own TODAY view, the time is fixed to now and hidden. In any
            // other case the dialog proposes one hour before the interval end, for example 23:00
            // when the interval ends at 00:00, and lets the user change it.
            if(viewMode == DateInterval.TODAY && currentUser.getId() == User.getLoggedIn().getId()) {
                DateTime now = ServerTimeSync.getClientTime();
                dialog.setDate(now);
                dialog.setTimeZone(now.getZone().getID());
                dialog.setDateTimeVisible(false);
            } else {
                DateTime dateTime = viewMode.getInterval().getEnd().minusHours(1);
                dialog.setDate(dateTime);
                dialog.setTimeZone(dateTime.getZone().getID());
                dialog.setDateTimeVisible(true);
            }
            // A new record has nothing to delete, so the delete button is hidden; only action 1
            // saves it, with the date chosen in the dialog.
            dialog.setDeleteVisible(false);
            dialog.show();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if(dialog.getAction() == 1) {
                        TimeRecord.createRecord(currentUser.getId(), task, dialog.getDate());
                        updateRecordingList(false);
                        refreshTaskGrid();
                    }
                }
            });
        }
    }

    /**
     * The search field is shown or hidden through its layout height. TOGGLE decides by the
     * measured height; HIDE_IF_EMPTY hides only an empty field; HIDE_AND_CLEAR empties and
     * collapses it; the two SHOW modes expand it, with or without the soft keyboard.
     */
    private enum SearchFieldMode { TOGGLE, HIDE_IF_EMPTY, HIDE_AND_CLEAR, SHOW_NO_KEYBOARD , SHOW_WITH_KEYBOARD }

    /**
     * Reads the client time from ServerTimeSync rather than the device clock, so any server offset
     * shows on screen.
     */
    private void updateClockText() {
        DateTime dt = ServerTimeSync.getClientTime();
        String clockDateTime = dt.toString(TIME_FORMAT) + "\n" + dt.toString(DATE_FORMAT);
        clockTextView.setText(clockDateTime);
    }

    private void refreshTaskGrid() {
        // Column width follows the product button size setting. The adapter is created once and
        // reused, and each call reloads it with the current user, the search text and whether the
        // viewed interval is still open.
        tasksGridView.setColumnWidth(Setting.PRODUCT_BUTTON_SIZE.getIntValue() * 1);
        if(tasksGridView.getAdapter() == null) {
            tasksGridView.setAdapter(new TaskGridAdapter(ContextManager.getContext()));
        }
        boolean actionRecord = viewMode.getInterval().getEnd().isAfter(ServerTimeSync.getClientTime());
        TaskGridAdapter adapter = (TaskGridAdapter) tasksGridView.getAdapter();
        adapter.load(currentUser, searchEditText.getText().toString(), actionRecord);
        adapter.notifyDataSetChanged();
    }

    /**
     * The adapter is built with currentUser and viewMode, so a change to either needs forceReload;
     * otherwise a notify redraws the existing data.
     */
    private void updateRecordingList(boolean forceReload) {
        BaseAdapter adapter = (BaseAdapter) timeRecordingListView.getAdapter();
        if (adapter == null || forceReload) {
            timeRecordingListView.setAdapter(new TimeRecordListAdapter(asBaseActivity(), currentUser, viewMode));
        } else {
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Created lazily on the first reloadScreen that shows the strip, and only notified afterwards.
     */
    private void refreshUserList() {
        if(userListView.getAdapter() == null) {
            userListView.setAdapter(new UserFlatAdapter(this));
        } else {
            ((BaseAdapter) userListView.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Returns false for a null user or id -1, so a long click on such an entry is not consumed.
     * Otherwise it logs the user off: for the current user the lock screen follows, and for anyone
     * else the screen reloads.
     */
    private boolean handleUserSwitch(User user) {
        if(user == null || user.getId() == -1) {
            return false;
        } else {
            boolean wasActiveUser = user.isCurrentUser();
            user.logoff(true);
            if(wasActiveUser) {
                Intent intent = new Intent(asBaseActivity(), LockscreenActivity.class);
                startActivity(intent);
            } else {
                reloadScreen();
            }
            return true;
        }
    }

    private void showClockError(final String message) {

        // The warning is written to the protocol before the dialog appears, so it is kept even if
        // the dialog is dismissed.
        ProtocolEntry.insert3(RecordType.NONE, -1, "", message);

        final ActionDialog errorDialog = new ActionDialog(this);
        errorDialog.setTitle(R.string.lbl_error);
        errorDialog.setTitleIconRes(R.drawable.stop);
        errorDialog.setMessage(message);
        errorDialog.setActionButtonTextRes(R.string.lbl_adjust);
        errorDialog.showOkButton(true);
        errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Result code 3 is taken as the action button and opens the system date settings.
                // Any other dismissal resets the server time offset and runs checkClock again,
                // which shows this dialog again while the clock still fails.
                if(errorDialog.getResultCode() == 3) {
                    Intent myIntent = new Intent(android.provider.Settings.ACTION_DATE_SETTINGS);
                    startActivity(myIntent);
                } else {
                    ServerTimeSync.resetTimeOffset();
                    updateClockText();
                    checkClock();
                }
            }
        });
        errorDialog.show();
    }

    /**
     * Posts the grid refresh 15 s ahead; onResume starts it and onPause cancels it, so only one
     * chain runs while the screen is visible.
     */
    private void scheduleClockRefresh() {
        clockHandler.postDelayed(clockRunnable, 15000);
    }

    private void cancelClockRefresh() {
        clockHandler.removeCallbacks(clockRunnable);
    }

    private void setSearchFieldMode(SearchFieldMode mode) {
        // A non-empty field is left as it is; an empty one is treated like HIDE_AND_CLEAR.
        if(mode == SearchFieldMode.HIDE_IF_EMPTY) {
            if(searchEditText.length() > 0) return;
            else mode = SearchFieldMode.HIDE_AND_CLEAR;
        }

        if((mode == SearchFieldMode.TOGGLE && searchEditText.getHeight() == 0) ||
                mode == SearchFieldMode.SHOW_NO_KEYBOARD ||
                mode == SearchFieldMode.SHOW_WITH_KEYBOARD) {
            ViewGroup.LayoutParams layoutParams = searchEditText.getLayoutParams();
            // Returns when the field is already expanded, so repeated show calls neither reset the
            // height nor reopen the keyboard.
            if(layoutParams.height > 0) return;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            searchEditText.setLayoutParams(layoutParams);
            if(mode != SearchFieldMode.SHOW_NO_KEYBOARD) {
                showSoftKeyboard();
            }
        } else if((mode == SearchFieldMode.TOGGLE && searchEditText.getHeight() > 0) ||
                mode == SearchFieldMode.HIDE_AND_CLEAR) {
            // The text is cleared before the field collapses. The watcher's show call triggered by
            // setText finds the height still above 0 and returns early, so it cannot reopen the
            // field; its debounced refresh then reloads the grid with an empty filter.
            if(searchEditText.length() > 0) searchEditText.setText("");

            ViewGroup.LayoutParams layoutParams = searchEditText.getLayoutParams();
            // Returns when the field is already collapsed, which also skips hiding the keyboard.
            if(layoutParams.height == 0) return;
            layoutParams.height = 0;
            searchEditText.setLayoutParams(layoutParams);
            hideKeyboard(false);
        }
    }


    /**
     * A problem result signals an error and shows its status. Unless the result is an actual
     * error, the tag serial goes into the search field and a synthetic Enter runs it through the
     * same matching as typed input.
     */
    private NfcSensorDriver.NfcTagListener nfcListener = new NfcSensorDriver.NfcTagListener() {

        @Override
        public void onTagDetected(String tagSerialNumber, Message result) {
            if(result.isProblem()) {
                AppServiceLocator.getInstance().signalError();
                ToastHelper.showStatus(asBaseActivity(), result);
            }
            if(!result.isError()) {
                setSearchFieldMode(SearchFieldMode.SHOW_NO_KEYBOARD);
                searchEditText.setText(tagSerialNumber);
                dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            }
        }

        @Override
        public void onReaderStatusChanged(boolean isWaitingForTagIn) {
            reloadScreen();
        }
    };

    /**
     * Registered in onStart and unregistered in onStop, so the clock text changes once per minute
     * only while the screen is visible.
     */
    private final BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
                updateClockText();
            }
        }
    };

    /**
     * Rebuilds the whole screen from currentUser, viewMode and the settings. The list adapter is
     * always replaced, the grid reloaded, and the welcome text shown only when no tasks exist at
     * all. A new command menu adapter is created each time; its listener calls reloadScreen again
     * when a command finishes.
     */
    private void reloadScreen() {
        updateRecordingList(true);
        refreshTaskGrid();

        if(TimeRecordTask.getAll().size() == 0) {
            welcomeTextView.setVisibility(View.VISIBLE);
        } else {
            welcomeTextView.setVisibility(View.GONE);
        }

        if(LicenseManager.isDemoActive()) {
            demoImageView.setVisibility(View.VISIBLE);
        } else {
            demoImageView.setVisibility(View.GONE);
        }

        applyBackground();
        CommandButtonAdapter actionGridAdapter = new LockScreenMenu(this, lockscreenListener);
        commandGridView.setAdapter(actionGridAdapter);
        actionGridAdapter.setData(null);

        Setting receiptFontSize = Setting.RECEIPT_FONT_SIZE;
        commandGridView.setColumnWidth(Setting.PRODUCT_BUTTON_SIZE.getIntValue() * 1);

        // Without permission for the header box its height is 0, which hides it without changing
        // its visibility.
        if(User.getLoggedIn().hasPermission(SettingsMenuItem.SHOW_HEADERBOX, AccessLevel.ALLOWED)) {
            headerBox.getLayoutParams().height = Setting.COMMAND_BTN_HEIGHT.getIntValue();
        } else {
            headerBox.getLayoutParams().height = 0;
        }

        // Clock and selection button use the receipt font size minus 3: a setting of 18 gives 15
        // for them and 18 for the search field and the cashbox name.
        searchEditText.setTextSize(receiptFontSize.getIntValue());
        cashboxNameTextView.setTextSize(receiptFontSize.getIntValue());
        clockTextView.setTextSize(receiptFontSize.getIntValue() - 3);
        selectionButton.setTextSize(receiptFontSize.getIntValue() - 3);

        // cashboxNameTextView
        String headerText = Setting.CASHBOX_NAME.getValue();
        // Without a logged-in user only the cashbox name shows. A tablet appends the user name
        // under it and hides the strip; otherwise the strip is shown, the name width is capped at
        // CLOCK_MAX_WIDTH, and a color bar appears when the user's background color is not 0.
        if(User.getLoggedIn().getId() == -1) {
            userListView.setVisibility(View.GONE);
            cashboxNameTextView.setClickable(false);
            cashboxNameTextView.setMaxWidth(Integer.MAX_VALUE);
            cashboxNameTextView.setHorizontallyScrolling(false);
        } else {
            if(isTablet()) {
                headerText += "\n" + User.getLoggedIn().getUserName();
                userListView.setVisibility(View.GONE);
                cashboxNameTextView.setClickable(true);
                cashboxNameTextView.setMaxWidth(Integer.MAX_VALUE);
                cashboxNameTextView.setHorizontallyScrolling(true);
            } else {
                // Laufleiste einblenden
                userListView.setVisibility(View.VISIBLE);
                cashboxNameTextView.setClickable(false);
                cashboxNameTextView.setMaxWidth(CLOCK_MAX_WIDTH);
                cashboxNameTextView.setHorizontallyScrolling(false);

                refreshUserList();
                int bgColor = User.getLoggedIn().getBgColorOr(0);
                if(bgColor == 0) {
                    userColorView.setVisibility(View.GONE);
                } else {
                    userColorView.setVisibility(View.VISIBLE);
                    userColorView.setBackgroundColor(bgColor);
                }
            }
        }
        cashboxNameTextView.setText(headerText);

        // A bad clock disables sync entirely. Otherwise sync is enabled, and the traffic icon is
        // given width 0 when sync cannot run, so it also stops receiving clicks.
        boolean isClockOk = checkClock();
        if(! isClockOk) {
            ServiceSyncHelper.disableSync();
        } else {
            ServiceSyncHelper.enableSync(false);
            ServiceSyncHelper.setOnSyncFinishedListener(this, networkListener);
            // Netzwerklast auf 0 Breite setzen, wenn Sync deaktiviert ist
            ViewGroup.LayoutParams lpParams = networkTrafficImage.getLayoutParams();
            if(ServiceSyncHelper.canSync()) {
                lpParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                lpParams.width = 0;
            }
            networkTrafficImage.setLayoutParams(lpParams);
        }

        int receiptWidth =  Setting.RECEIPT_WIDTH.getIntValue();
        ViewGroup.LayoutParams layoutParams = timeRecordingListView.getLayoutParams();
        // The record list is exactly as wide as the receipt width setting.
        layoutParams.width = receiptWidth;
        timeRecordingListView.setLayoutParams(layoutParams);

        int maxWidthPx = UiUtils.dpToPixels(asBaseActivity(), 200);
        layoutParams = selectionButton.getLayoutParams();
        // The selection button is 6 dp narrower than the list and at most 200 dp wide: at density
        // 2.0 a 500 px list gives 488 px, capped to 400 px.
        layoutParams.width = receiptWidth - UiUtils.dpToPixels(asBaseActivity(), 6);
        if(layoutParams.width > maxWidthPx) {
            layoutParams.width = maxWidthPx;
        }
        selectionButton.setLayoutParams(layoutParams);

    }

    /**
     * Every key event is consumed here, and unmatched ones are forwarded to the search field, so
     * hardware keyboards and keyboard-style scanners type into it even when it does not have
     * focus. The order matters: search, escape, delete, menu and back are handled first, then
     * command shortcuts, then Enter.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        int keyCode = ev.getKeyCode();

        if(ev.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_SEARCH) {
            setSearchFieldMode(SearchFieldMode.TOGGLE);
            return true;
        }

        if(ev.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ESCAPE) {
            setSearchFieldMode(SearchFieldMode.HIDE_AND_CLEAR);
            return true;
        }

        // Delete on a field with one character or fewer clears and hides it instead of forwarding
        // the key.
        if(ev.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL && searchEditText.length() <= 1) {
            setSearchFieldMode(SearchFieldMode.HIDE_AND_CLEAR);
            return true;
        }

        if(ev.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_MENU) {
            onSettingsBtnClick(null);
            return true;
        }

        // Back never leaves the activity: it first clears the text and, on a second press, hides
        // the field.
        if(ev.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            if (searchEditText.length() > 0) {
                searchEditText.setText("");
            } else {
                setSearchFieldMode(SearchFieldMode.HIDE_AND_CLEAR);
            }
            return true;
        }

        if(ev.getAction() == KeyEvent.ACTION_DOWN)
        {
            // The first command bound to this key code whose state is 0 runs and consumes the key.
            // A command in any other state is skipped, and the loop goes on to the next command
            // with the same key code.
            for(CommandEnum commandEnum : CommandEnum.values()) {
                if(commandEnum.getKeyCode() == keyCode) {
                    Command commandAction = commandEnum.getAction();
                    commandAction.init(this, lockscreenListener );
                    commandAction.setReceipt(null);
                    if(commandAction.getState() == 0) {
                        commandAction.execute();
                        return true;
                    }
                }
            }
        }

        // ENTER behandeln
        if (ev.getAction() == KeyEvent.ACTION_DOWN  && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
            // Enter on an empty field just hides it. Otherwise the key reader may claim the text
            // first, for example a key code typed by the reader.
            if (searchEditText.getText().length() == 0) {
                setSearchFieldMode(SearchFieldMode.HIDE_AND_CLEAR);
            } else {
                // Dallaskey?
                if (dallasKeyReader != null && dallasKeyReader.handleKeyboardInput(searchEditText.getText().toString())) {
                    setSearchFieldMode(SearchFieldMode.HIDE_AND_CLEAR);
                    return true;
                }

                // The pending debounce is cancelled and the grid refreshed at once, so the match
                // count below reflects the full text.
                searchHandler.removeCallbacks(searchRunnable);

                refreshTaskGrid();
                TaskGridAdapter taskAdapter = (TaskGridAdapter) tasksGridView.getAdapter();

                // No match signals an error and clears the field. Exactly one match records that
                // task at once without a dialog. Several matches only signal an error and keep the
                // text so the user can narrow it.
                if (taskAdapter.getCount() == 0) {
                    AppServiceLocator.getInstance().signalError();
                    ToastHelper.showMessageWithDuration(asBaseActivity(), R.string.lbl_notFound, 900);
                    setSearchFieldMode(SearchFieldMode.HIDE_AND_CLEAR);
                } else if (taskAdapter.getCount() == 1) {
                    // Menusteuerung über Barcode/Nummerneingabe
                    AppServiceLocator.getInstance().signalSuccess();
                    openTimeRecording(taskAdapter.getItemId(0), false);
                    setSearchFieldMode(SearchFieldMode.HIDE_AND_CLEAR);
                } else {
                    AppServiceLocator.getInstance().signalError();
                }
            }
            return true;
        }

        searchEditText.dispatchKeyEvent(ev);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The clock text is set at once because the next tick may be up to a minute away. The
        // cashbox name stays blank until reloadScreen in onResume fills it.
        registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        updateClockText();
        cashboxNameTextView.setText("");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the registration in onStart; the receiver must not stay registered once the
        // screen is stopped.
        unregisterReceiver(timeTickReceiver);
    }

    @Override
    protected void onResume() {
        // New NFC and key-reader drivers are created on every resume and stopped in onPause. NFC
        // requires edition level 2 and a licensed version of at least VERSION_3_4; the key reader
        // requires edition level 2 alone.
        super.onResume();
        reloadScreen();
        refreshTaskGrid();

        scheduleClockRefresh();

        ServiceSyncHelper.setOnSyncFinishedListener(this, networkListener);

        if(LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2 &&
                LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_4)) {
            nfcSensor = NfcSensorDriverFactory.createDriver(Setting.NFCSENSOR_DRIVER_TYPE.getValue(), Setting.NFCSENSOR_DRIVER_ADDRESS.getValue());
            if(nfcSensor != null) {
                nfcSensor.startListening(this, nfcListener);
            }
        }

        if(LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2) {
            dallasKeyReader = DallaskeyDriverFactory.createDriver();
            if (dallasKeyReader != null) {
                dallasKeyReader.startListening(this, dallasKeyListener);
            }
        }

    }

    /**
     * An empty background setting is first given the configured default, which is written back
     * into the setting. If it is still empty, the background is black. A value starting with "ff"
     * or "#" is parsed as a color. Anything else is loaded as an image scaled to the display
     * height, with width left free (-1).
     */
    private void applyBackground() {
        Setting backgroundImageFile = Setting.BACKGROUND;
        if (backgroundImageFile.getValue() == null || backgroundImageFile.getValue().length() == 0) {
            // fall back to the default background
            backgroundImageFile.setValue(AppConfig.getBackgroundUrl());
        }
        if (backgroundImageFile.getValue() == null || backgroundImageFile.getValue().length() == 0) {
            backgroundImageView.setImageBitmap(null);
            backgroundImageView.setBackgroundColor(getResources().getColor(R.color.my_black));
        } else if (backgroundImageFile.getValue().startsWith("ff") || backgroundImageFile.getValue().startsWith("#")) {
            backgroundImageView.setImageBitmap(null);
            backgroundImageView.setBackgroundColor(ColorPickerPanelView.parseColor(backgroundImageFile.getValue()));
        } else {
            Point size = new Point();
            getWindowManager().getDefaultDisplay().getSize(size);
            backgroundImageView.setImageBitmap(ImageHelper.loadImage(this, backgroundImageFile.getValue(), -1, size.y));
        }
    }

    @Override
    protected void onPause() {
        // Undoes what onResume started: sync listener, clock refresh chain and both readers.
        // DbManager.postProcessData runs after super.onPause.
        ServiceSyncHelper.removeOnSyncFinishedListener(this, networkListener);
        cancelClockRefresh();

        if(nfcSensor != null) {
            nfcSensor.stopListening(this, nfcListener);
        }
        if(dallasKeyReader != null) {
            dallasKeyReader.stopListening();
        }

        super.onPause();

        DbManager.postProcessData();
    }

    private ServiceSyncHelper.OnSyncFinishedListener networkListener = new ServiceSyncHelper.OnSyncFinishedListener() {
        @Override
        public void onSyncPhaseChanged(ServiceSyncHelper.SyncPhase phase) {
            // Each sync phase sets its own traffic icon. Idle and the phase without client data
            // leave the icon as it is, and any phase not listed shows the error icon.
            switch(phase) {
                case A_IDLE:
                case C2_SEND_WITHOUT_CLIENTDATA:
                    // do nothing here!
                    break;
                case B_PREPARING_TO_SEND:
                    networkTrafficImage.setImageDrawable(getResources().getDrawable(R.drawable.networktraffic_prepare));
                    break;
                case C1_SEND_WITH_CLIENTDATA:
                    networkTrafficImage.setImageDrawable(getResources().getDrawable(R.drawable.networktraffic_up));
                    break;
                case D_PROCESSING_RESPONSE:
                    networkTrafficImage.setImageDrawable(getResources().getDrawable(R.drawable.networktraffic_down));
                    break;
                case E_SYNC_FINISHED_SUCCESS:
                    // A successful sync may have changed records, so the list is notified. When
                    // the sync limit was reached, the icon returns to inactive only after 150 ms.
                    updateRecordingList(false);

                    if(!ServiceSyncHelper.getSyncState().hasLimitReached()) {
                        networkTrafficImage.setImageDrawable(getResources().getDrawable(R.drawable.networktraffic_inactive));
                    } else {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                networkTrafficImage.setImageDrawable(getResources().getDrawable(R.drawable.networktraffic_inactive));
                            }
                        }, 150);
                    }
                    break;
                default:
                    networkTrafficImage.setImageDrawable(getResources().getDrawable(R.drawable.networktraffic_error));
                    break;
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results already handled by the base activity stop here.
        if(isResultHandled()) return;

        // Request 1 is the settings screen, and result 900 from it reloads the screen. Requests 3
        // and 4 are password prompts: on RESULT_OK they open settings (again as request 1) or
        // statistics.
        if (requestCode == 1) {
            if(resultCode == 900) {
                reloadScreen();
            }
        } else if (requestCode == 3) { // Settings
            if (resultCode == RESULT_OK) {
                startActivityForResult(new Intent(this, SettingsActivity.class), 1);
                overridePendingTransition(R.anim.menudialog_slide_left_to_right, R.anim.dummy_animation);
            }
        } else if (requestCode == 4) { // Statistik
            if (resultCode == RESULT_OK) {
                startActivity(new Intent(this, StatisticsActivity.class));
                overridePendingTransition(R.anim.menudialog_slide_left_to_right, R.anim.dummy_animation);
            }
        }
    }

    private BarcodeScanner.ResultListener barcodeListener = new BarcodeScanner.ResultListener() {

        // A scan follows the NFC path: the code goes into the search field and a synthetic Enter
        // matches it against the tasks.
        @Override
        public void onResult(String barcode) {
            setSearchFieldMode(SearchFieldMode.SHOW_NO_KEYBOARD);
            searchEditText.setText(barcode);
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        }
    };

    private DallaskeyDriver.Listener dallasKeyListener = new DallaskeyDriver.Listener() {
        @Override
        public void onLogoff() {
            Command commandAction = CommandEnum.LOCKSCREEN.getAction();
            commandAction.init(TimeRecordOverviewActivity.this, lockscreenListener);
            commandAction.setReceipt(null);
            if (commandAction.getState() == 0) {
                commandAction.execute();
            }
        }

        @Override
        public void onLogin(User user, String pin) {
            // A null user means the key matched nobody and only an error is signalled. Otherwise
            // the user is logged in, the screen reloads, and a 900 ms toast names the user.
            if (user != null) {
                AppServiceLocator.getInstance().signalSuccess();
                // no passwordCheck
                user.login(!Setting.QUICK_USER_SWITCH.getBoolean());
                reloadScreen();
                ToastHelper.showMessageTextWithDuration(asBaseActivity(), getResources().getString(R.string.lbl_login_success).replace("$1", user.getUserName()), 900);
            } else {
                AppServiceLocator.getInstance().signalError();
            }
        }
    };


    private CommandListener lockscreenListener = new CommandListener() {
        @Override
        public void onCommandStarted(Command commandAction) { /* do nothing */ }

        // Any finished command may change user, settings or data, so the whole screen is rebuilt.
        @Override
        public void onCommandFinished(Command commandAction) {
            reloadScreen();
        }
    };

    public void onKeyboardBtnClick(View view) {
        // The keyboard button only toggles the field; TOGGLE never passes SHOW_WITH_KEYBOARD, so
        // the soft keyboard is not opened here.
        setSearchFieldMode(SearchFieldMode.TOGGLE);
    }

    public void onBarcodeScanBtnClick(View view) {
        // Does nothing when no scanner exists; results arrive in barcodeListener.
        if (barcodeScanner != null) {
            barcodeScanner.triggerScan(this, barcodeListener);
        }
    }

    public void onCashboxNameBoxClick(View view) {
        // When SECURITY_HANDLING is 0, a click on the name does nothing. Otherwise the lock screen
        // command runs with a null listener, so no reload follows when it finishes.
        if (Setting.SECURITY_HANDLING.getIntValue() != 0) {
            Command commandAction = CommandEnum.LOCKSCREEN.getAction();
            commandAction.init(this, null);
            if (commandAction.getState() == 0) {
                commandAction.execute();
            }
        }
    }

    public void onNetworkTrafficImageClick(View view) {
        startActivity(new Intent(this, ServiceSyncStatusActivity.class));
    }

    public void onSettingsBtnClick(View view) {
        // The password prompt is skipped when the edition level is 0, SECURITY_HANDLING is not 1,
        // the stored password is empty, or its parsed length is 0 or less. Otherwise
        // PasswordActivity compares against the stored value and returns under request 3, which
        // opens settings.
        if (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 0 ||
                Setting.SECURITY_HANDLING.getIntValue() != 1 ||
                Setting.SETTINGS_PASSWORD.getValue().length() == 0 ||
                PasswordUtil.parsePasswordLength(Setting.SETTINGS_PASSWORD.getValue()) <= 0) {
            startActivityForResult(new Intent(this, SettingsActivity.class), 1);
            overridePendingTransition(R.anim.menudialog_slide_left_to_right, R.anim.dummy_animation);
        } else {
            Intent passwordActivity = new Intent(this, PasswordActivity.class);
            passwordActivity.putExtra("message", R.string.txt_passwordSettings);
            passwordActivity.putExtra("pwcompare", Setting.SETTINGS_PASSWORD.getValue());
            passwordActivity.putExtra("pwhint", R.string.txt_passwordForgotten_Settings);
            passwordActivity.putExtra("allowExit", true);
            passwordActivity.putExtra("pwEncode", true);
            startActivityForResult(passwordActivity, 3);
        }
    }

    public void onStatisticsBtnClick(View view) {
        // Same rule as for settings, except that the parsed password length is not checked. The
        // prompt returns under request 4, which opens statistics.
        if (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 0 ||
                Setting.SECURITY_HANDLING.getIntValue() != 1 ||
                Setting.STATISTICS_PASSWORD.getValue().length() == 0) {
            startActivity(new Intent(this, StatisticsActivity.class));
            overridePendingTransition(R.anim.menudialog_slide_left_to_right, R.anim.dummy_animation);
        } else {
            Intent passwordActivity = new Intent(this, PasswordActivity.class);
            passwordActivity.putExtra("message", R.string.txt_passwordStatistics);
            passwordActivity.putExtra("pwcompare", Setting.STATISTICS_PASSWORD.getValue());
            passwordActivity.putExtra("pwhint", R.string.txt_passwordForgotten_Others);
            passwordActivity.putExtra("allowExit", true);
            passwordActivity.putExtra("pwEncode", true);
            startActivityForResult(passwordActivity, 4);
        }
    }
}

/*
 * Runs the time-recording screen: a grid of tasks filtered by a search text and a list of time
 * recordings below it. A task is booked in four ways: a grid click confirmed through
 * ToastMsgActivity, an NFC tag read, a barcode scan with exactly one grid match, or a keyboard
 * Done/Next action with exactly one match. searchText drives every grid rebuild, and selectedTask
 * carries a clicked task across the confirmation round trip until onActivityResult books or drops
 * it. onResume registers the sync and NFC listeners and rebuilds both views, and onPause
 * unregisters them, so they are only active while the screen is in front.
 */
package com.brideto.cashbox.view.timeRecording;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.model.Setting;
import core.framework.app.data.License;
import app.model.SettingsMenuItem;
import app.model.AccessLevel;
import app.model.User;
import core.framework.app.data.Task;
import core.framework.app.data.TimeRecording;
import core.framework.app.data.scanner.ScanFeedback;
import core.framework.app.data.tracking.ActivityTracker;
import core.framework.base.util.BitmapUtil;
import core.framework.base.util.OperationResult;

import com.brideto.cashbox.controller.commands.CashboxCommand;
import com.brideto.cashbox.controller.commands.CommandRunner;
import com.brideto.cashbox.model.devices.barcodescanner.BarcodeScannerDriver;
import com.brideto.cashbox.model.devices.barcodescanner.BarcodeScannerDriverCamera;
import com.brideto.cashbox.model.devices.barcodescanner.BarcodeScannerFactory;
import app.devices.printing.ContextManager;
import com.brideto.cashbox.model.general.TaskState;
import com.brideto.cashbox.model.network.ServiceSyncHelper;
import com.brideto.cashbox.samposone.R;
import app.ui2.BaseActivity;
import com.brideto.cashbox.view.general.colorpicker.ColorPickerPanelView;
import com.brideto.commonslib.view.EditTextImproved;
import com.brideto.commonslib.view.ToastMsgActivity;
import app.ui2.ToastHelper;
import com.brideto.devicedriverlib.nfcsensor.NfcSensorDriver;
import com.brideto.devicedriverlib.nfcsensor.NfcSensorDriverFactory;

import ext.base.api.DefaultState;

public class TaskOverviewActivity extends BaseActivity {

    private GridView gridView;
    private ListView tasksListView;
    private TextView tasksListText;
    private ImageView backgroundImageView;
    private EditTextImproved searchEditText;
    private ImageButton barcodeScanButton;

    /**
     * Holds -1 when nothing is selected; every path checks the adapter id against -1 before
     * looking up a task.
     */
    private long selectedTaskId = -1;
    private Task selectedTask = null;

    private NfcSensorDriver nfcSensorDriver = null;
    BarcodeScannerDriver barcodeScanner = null;

    /**
     * Filter passed to each new TaskGridAdapter; the watcher, the barcode listener and the reset
     * after a scanned booking all write it.
     */
    private String searchText = "";

    /**
     * Created with the activity, so the Handler posts to the thread that built it, where the grid
     * views can be touched.
     */
    private Handler handler = new Handler();
    private Runnable refreshRunnable = new Runnable() {
        public void run() {
            updateGridAdapter();
        }
    };

    /**
     * Only a successful sync finish triggers a refresh; other phases are ignored.
     */
    private ServiceSyncHelper.OnSyncFinishedListener syncListener = new ServiceSyncHelper.OnSyncFinishedListener() {
        @Override
        public void onSyncPhaseChanged(ServiceSyncHelper.SyncPhase status) {
            if (status == ServiceSyncHelper.SyncPhase.E_SYNC_FINISHED_SUCCESS) {
                refresh();
            }
        }
    };

    private NfcSensorDriver.Listener nfcListener = new NfcSensorDriver.Listener() {
        @Override
        public void onSensorChanged(boolean sensorPresent) {
            refresh();
        }

        @Override
        public void onTagRead(String tagId, OperationResult result) {
            // Errors are shown as a toast, but any result that is not ok returns afterwards, so
            // non-ok results that are not errors end silently.
            if (result.isError()) {
                ToastHelper.showResult(asBaseActivity(), result);
            }
            if (!result.isOk()) {
                return;
            }
            boolean found = false;
            // Books only the first task whose barcode matches the tag, because of the break below.
            for (Task task : Task.getAll()) {
                if (task.matchesBarcode(tagId)) {
                    found = true;
                    TimeRecording.record(User.getLoggedIn(), task);

                    String successMessage = task.getName() + " " + ContextManager.getContext().getString(R.string.txt_entrySuccess);
                    ToastHelper.showMessageTextWithDuration(asBaseActivity(), successMessage, 900);
                    // Only the recordings list is rebuilt; the grid filter is unchanged by a
                    // booking.
                    updateListAdapter();
                    break;
                }
            }
            if (!found) {
                ToastHelper.showMessageTextWithDuration(asBaseActivity(), getString(R.string.lbl_notFound), 900);
            }
        }
    };


    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Reads the field rather than the Editable argument; both hold the same text here.
            searchText = searchEditText.getText().toString();
            // refresh mit 200ms Verzoegerung nach TextAenderung
            handler.removeCallbacks(refreshRunnable);
            // Debounce: each change cancels the pending rebuild, so typing "abc" quickly rebuilds
            // the grid once, 200 ms after the last key.
            handler.postDelayed(refreshRunnable, 200);
        }

    };


    private BarcodeScannerDriver.Listener barcodeListener = new BarcodeScannerDriver.Listener() {
        @Override
        public void onBarcodeScanned(String barcode) {
            ScanFeedback.getInstance().stop();
            searchText = barcode;
            // refresh rebuilds the grid adapter right away with the barcode as filter, so the
            // adapter read next already reflects the scan.
            refresh();
            // aufgabe, wenn es 1 treffer gibt, direkt buchen
            TaskGridAdapter adapter = (TaskGridAdapter) gridView.getAdapter();
            // Zero or several matches leave the filtered grid on screen for the user to pick from.
            if (adapter.getCount() == 1) {
                selectedTaskId = adapter.getItemId(0);
                if (selectedTaskId != -1) {
                    selectedTask = Task.findById(selectedTaskId);
                    TimeRecording.record(User.getLoggedIn(), selectedTask);

                    String successMessage = selectedTask.getName() + " " + ContextManager.getContext().getString(R.string.txt_entrySuccess);
                    ToastHelper.showMessageTextWithDuration(asBaseActivity(), successMessage, 900);
                    selectedTask = null;
                    searchText  = "";
                    // Clearing the field fires searchWatcher, which schedules another grid rebuild
                    // 200 ms later on top of the refresh below.
                    searchEditText.setText("");
                    refresh();
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tasks_overview);

        gridView = (GridView) findViewById(R.id.tasksGridView);
        // Starts with an empty filter; the refresh at the end of onCreate rebuilds it anyway.
        gridView.setAdapter(new TaskGridAdapter(ContextManager.getContext(), ""));
        searchEditText = (EditTextImproved) findViewById(R.id.searchEditText);
        barcodeScanButton = (ImageButton) findViewById(R.id.timeRecordingBarcodeScanSearchBtn);
        tasksListView = (ListView) findViewById(R.id.timeRecordingTasksListView);
        tasksListText = (TextView) findViewById(R.id.timeRecordingTasksListText);
        backgroundImageView = (ImageView) findViewById(R.id.backgroundImageView);

        // Grid column width comes from the product button size setting.
        gridView.setColumnWidth(Setting.PRODUCT_BUTTON_SIZE.getIntValue());

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                TaskGridAdapter adapter = (TaskGridAdapter) parent.getAdapter();
                selectedTaskId = adapter.getItemId(index);
                // confirmTask does not book; booking happens in onActivityResult once the
                // confirmation returns.
                if (selectedTaskId != -1) {
                    Task task = Task.findById(selectedTaskId);
                    confirmTask(task);
                }
            }
        });


        // Without READ access to the task settings, no long-click listener is set and the grid
        // cannot open the task editor.
        if (User.getLoggedIn().hasPermission(SettingsMenuItem.TIME_RECORDING_TASKS, AccessLevel.READ)) {
            gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long id) {
                    Intent intent = new Intent(view.getContext(), TasksActivity.class);

                    TaskGridAdapter adapter = (TaskGridAdapter) parent.getAdapter();
                    selectedTaskId = adapter.getItemId(index);
                    // Opens TasksActivity under request code 1, the same code the confirmation
                    // uses, so onActivityResult also clears selectedTask when the editor returns.
                    intent.putExtra("taskId", selectedTaskId);

                    startActivityForResult(intent, 1);
                    return true;
                }
            });
        }


        // Editing recordings from the list requires CHANGE access to time recording.
        if (User.getLoggedIn().hasPermission(SettingsMenuItem.TIME_RECORDING, AccessLevel.CHANGE)) {
            tasksListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long itemId) {
                    TimeRecordingListAdapter adapter = (TimeRecordingListAdapter) parent.getAdapter();

                    final TimeRecording bookingListEntry = (TimeRecording) adapter.getItem(position);
                    // Recordings still in the default state start the dialog with an empty
                    // description.
                    String description = (bookingListEntry.getState().getId() != DefaultState.getId()) ? bookingListEntry.getDescription() : "";
                    final TimeRecordingChangeDialog dialog = new TimeRecordingChangeDialog(asBaseActivity(), bookingListEntry.getTask().getName(), description);
                    dialog.setState(bookingListEntry.getState());
                    dialog.show();
                    // On dismiss, a remove request clears the state. Otherwise the current state
                    // is kept if it is in the selection, else the first selected item replaces it;
                    // for state A with selection {B, C}, B is set.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            if (dialog.isRemoveRequested()) {
                                bookingListEntry.clearState();
                            } else {
                                if (!dialog.getSelection().contains(bookingListEntry.getState())) {
                                    bookingListEntry.setSelectedState(dialog.getSelection().getItem(0));
                                }
                            }
                            refresh();
                        }
                    });

                    return true;
                }
            });
        }


        selectedTaskId = -1;

        // Cleared before the watcher is attached, so this setText schedules no delayed refresh.
        searchEditText.setText("");
        searchEditText.addTextChangedListener(searchWatcher);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent event) {
                // A null event means the call came from an IME action; hardware key events fall
                // through and return false.
                if (event == null) {
                    if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_ACTION_NEXT) {
                        if (searchEditText.getText().length() > 0) {
                            // searchText is already current, since afterTextChanged sets it
                            // without delay; only the grid rebuild was postponed.
                            refresh();
                            // aufgabe, wenn es 1 treffer gibt, direkt buchen
                            TaskGridAdapter adapter = (TaskGridAdapter) gridView.getAdapter();
                            if (adapter.getCount() == 1) {
                                refresh();
                                // Reads the id from the adapter fetched before the second refresh
                                // call.
                                selectedTaskId = adapter.getItemId(0);
                                if (selectedTaskId != -1) {
                                    Task task = Task.findById(selectedTaskId);
                                    TimeRecording.record(User.getLoggedIn(), task);

                                    String successMessage = task.getName() + " " + ContextManager.getContext().getString(R.string.txt_entrySuccess);
                                    ToastHelper.showMessageTextWithDuration(asBaseActivity(), successMessage, 900);
                                    // Unlike the barcode path, the search text stays, so the
                                    // filtered grid remains visible.
                                    updateListAdapter();
                                } // END IF
                            } // END IF
                            // The action is consumed only when the field has text, whether or not
                            // a task was booked.
                            return true;
                        } // END IF
                    } // END IF
                } // END IF
                return false;
            }
        });

        // Der barcodeScanButton wird nur mit einem Kamera-Barcodescanner-Treiber angezeigt
        barcodeScanner = BarcodeScannerFactory.get();
        if (barcodeScanner != null && barcodeScanner instanceof BarcodeScannerDriverCamera) {
            barcodeScanButton.setVisibility(View.VISIBLE);
        } else {
            barcodeScanButton.setVisibility(View.GONE);
        }

        // First fill of both views; onResume refreshes them again.
        refresh();
    }

    private void confirmTask(Task task) {
        // Inactive tasks are ignored without any message.
        if (task.getState() != TaskState.INACTIVE) {
            selectedTask = task;

            Intent confirmIntent = new Intent(this, ToastMsgActivity.class);
            String confirmationMessage = ContextManager.getContext().getString(R.string.lbl_confirm);
            confirmIntent.putExtra("message", task.getName() + " " + confirmationMessage);
            // Button labels are passed as string resource ids, not as text.
            confirmIntent.putExtra("positiveButtonLabel", R.string.lbl_confirm);
            confirmIntent.putExtra("negativeButtonLabel", R.string.lbl_cancel);
            startActivityForResult(confirmIntent, 1);
        }
    }

    private void updateGridAdapter() {
        // A new adapter is built on every rebuild instead of filtering the existing one.
        gridView.setAdapter(new TaskGridAdapter(ContextManager.getContext(), searchText));
    }

    private void updateListAdapter() {
        tasksListView.setAdapter(new TimeRecordingListAdapter(asBaseActivity()));
        // An empty list is replaced by a hint text instead of a blank area.
        if (tasksListView.getAdapter().isEmpty()) {
            tasksListText.setText(asBaseActivity().getString(R.string.txt_emptyListError));
            tasksListText.setVisibility(View.VISIBLE);
        }
        else {
            tasksListText.setVisibility(View.GONE);
        }
    }

    private void refresh() {
        // The list is rebuilt first, then the grid, each from current data.
        updateListAdapter();
        updateGridAdapter();
    }

    public void onCloseBtnClick(View view) {
        finish();
    }

    public void onLockscreenBtnClick(View view) {
        CommandRunner runner = CashboxCommand.LOCKSCREEN.getRunner();
        runner.execute(this, null);
        // The runner is released only when its state reads 0 after execute.
        if (runner.getState() == 0) {
            runner.release();
        }
    }

    public void onBarcodeScanSearchBtnClick(View view) {
        // The button is only visible for a camera driver, but the click handler still guards
        // against a missing scanner.
        if (barcodeScanner != null) {
            barcodeScanner.triggerScan(this, barcodeListener);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            // 1001 is the result code this activity treats as confirmation; any other result books
            // nothing.
            if (resultCode == 1001) {
                if (selectedTask != null) {
                    TimeRecording.record(User.getLoggedIn(), selectedTask);
                    ToastHelper.showMessageTextWithDuration(this, selectedTask.getName() + " " + ContextManager.getContext().getString(R.string.txt_entrySuccess), 900);
                    updateListAdapter();
                }
            }
            // Cleared for every request-code-1 result, including cancel and a return from
            // TasksActivity, so a later confirmation never books a stale task.
            selectedTask = null;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilds both views on every resume, which picks up edits made in TasksActivity.
        refresh();

        // Listenerregistrierungen
        ServiceSyncHelper.setOnSyncFinishedListener(this, syncListener);

        // NFC-Sensor
        if (License.getState(License.Product.CASHBOX) == 2 && License.getInstance().isAvailable(License.Version.VERSION_3_4)) {
            // The NFC driver is created only when the CASHBOX license state equals 2 and
            // VERSION_3_4 is available; the factory may return null, hence the check.
            nfcSensorDriver = NfcSensorDriverFactory.create(Setting.NFCSENSOR_DRIVER_TYPE.getValue(), Setting.NFCSENSOR_DRIVER_ADDRESS.getValue());
            if (nfcSensorDriver != null) {
                nfcSensorDriver.startListening(this, nfcListener);
            }
        }

        // Hintergrund
        if (Setting.BACKGROUND.getValue() == null || Setting.BACKGROUND.getValue().length() == 0) {
            // A missing or empty background setting gives a black background with no image.
            backgroundImageView.setImageBitmap(null);
            backgroundImageView.setBackgroundColor(getResources().getColor(R.color.ppm_black));
        } else if (Setting.BACKGROUND.getValue().startsWith("ff") || Setting.BACKGROUND.getValue().startsWith("#")) {
            // Values starting with "ff" or "#" are parsed as a colour; any other non-empty value
            // is loaded as a bitmap.
            backgroundImageView.setImageBitmap(null);
            backgroundImageView.setBackgroundColor(ColorPickerPanelView.parseColor(Setting.BACKGROUND.getValue()));
        } else {
            Display display         = getWindowManager().getDefaultDisplay();
            Point screenSize      = new Point();
            display.getSize(screenSize);

            // The bitmap is loaded for the screen height taken from the default display.
            Bitmap bitmapBackground = BitmapUtil.loadBitmap(this, Setting.BACKGROUND.getValue(), -1, screenSize.y);
            backgroundImageView.setImageBitmap(bitmapBackground);
        }
    }

    @Override
    protected void onPause() {
        // Listenerregistrierungen aufheben
        ServiceSyncHelper.removeOnSyncFinishedListener(this, syncListener);

        // NFC-Sensor
        if (nfcSensorDriver != null) {
            // Stops with the same listener instance that onResume registered.
            nfcSensorDriver.stopListening(this, nfcListener);
        }

        super.onPause();

        // ActivityTracker.release runs after super.onPause, as the last step of pausing.
        ActivityTracker.release();
    }

}

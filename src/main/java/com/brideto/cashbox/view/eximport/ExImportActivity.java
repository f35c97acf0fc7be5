/*
 * Drives a screen that exports data by email, through a share intent or into a directory, or
 * imports it from a directory, chosen by the integer "mode" extra (1 export, 2 import). onCreate
 * sets up the views and builds a list of ExImportBase handlers. Each change of directory, date
 * interval, file type or list selection reruns every handler, and the execute button shows only
 * when a selected handler reports success. Execute persists the choices and starts
 * ExportImportTask. The task waits for the sync service to stop, runs the selected handlers
 * against the chosen target under a cancellable progress dialog, and returns a TaskResult whose
 * action keeps the screen, closes it, or offers an application restart.
 */
package com.brideto.cashbox.view.eximport;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.brideto.cashbox.model.externalstorage.ShareFileProvider;
import com.brideto.cashbox.model.network.ServiceSyncHelper;
import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.DirectorySelectionView;
import com.brideto.cashbox.view.general.dateintervalpicker.DateIntervalPicker;
import com.brideto.cashbox.view.main.ApplicationExitActivity;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.TitleDialogTextView;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;

import app.core.AppLog;
import app.db.DbManager;
import app.devices.printing.DateInterval;
import app.devices.printing.ServerTimeSync;
import app.dialogs.BaseThemedActivity;
import app.exchange.DatabaseExImport;
import app.exchange.ExImportBase;
import app.exchange.MenuBuilder;
import app.export.ui.EximportListAdapter;
import app.model.ExportFormat;
import app.model.LicenseManager;
import app.model.ProtocolEntry;
import app.model.RecordType;
import app.model.Setting;
import app.network.NetworkEmail;
import app.ui2.ActionDialog;
import app.ui2.DefaultActionDialog;
import app.ui2.ToastHelper;
import app.ui2.UiUtils;
import app.util.FileHelper;
import app.util.Message;
import app.util.Utility;

import dateinterval.DateSelectionListener;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ExImportActivity extends BaseThemedActivity {

    private TitleDialogTextView titleView;
    private View targetSelectionBox;
    private ToggleButtonWithScaledImage emailToggle;
    private ToggleButtonWithScaledImage saveToggle;
    private ToggleButtonWithScaledImage shareToggle;
    private EditTextWithLabel emailAddressField;
    private DateIntervalPicker dateIntervalPicker;
    private ButtonWithScaledImage fileTypeButton;
    private ButtonWithScaledImage fileTypeButton2;
    private TextView infoText;
    private ListView listView;
    private ButtonWithScaledImage executeButton;
    private DirectorySelectionView directorySelection;
    // 1 = export, 2 = import
    private int mode = 0;
    /**
     * Handlers shown in the list; the same instances carry the selection and status messages that
     * the adapter, the execute button and the task all read, and the task clears their selection
     * as it runs.
     */
    private List<ExImportBase> handlers;
    /**
     * Created anew in the task's onPreExecute for each run and null before the first one, which
     * showProgress and showResult check before using it.
     */
    private DefaultActionDialog progressDialog;
    /**
     * Last started task; onStop reads its status to tell whether a run is still going before
     * turning sync back on.
     */
    private ExportImportTask exportTask = null;
    /**
     * Replaced in onCreate by the persisted choice for the current mode and flipped between EXCEL
     * and CSV by the file type buttons.
     */
    private ExportFormat fileType = ExportFormat.EXCEL;
    /**
     * True between onStop and the next onStart; showResult reads it to turn sync back on, because
     * onStop skips that while the task is running.
     */
    private boolean stopped = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eximport);

        // The intent must carry this extra; after recreation the saved state overrides it with the
        // value written in onSaveInstanceState.
        mode = getIntent().getExtras().getInt("mode");
        if(savedInstanceState != null) {
            mode = savedInstanceState.getInt("mode");
        }

        titleView = findViewById(R.id.titleLabel);
        targetSelectionBox = findViewById(R.id.targetSelectionBox);
        emailToggle = findViewById(R.id.targetEmailTglBtn);
        saveToggle = findViewById(R.id.targetSaveTglBtn);
        shareToggle = findViewById(R.id.targetShareTglBtn);
        infoText = findViewById(R.id.infoText);
        emailAddressField = findViewById(R.id.emailAddressEditText);
        dateIntervalPicker = findViewById(R.id.dateIntervalPicker);
        fileTypeButton = findViewById(R.id.fileTypeBtn);
        fileTypeButton2 = findViewById(R.id.fileTypeBtn2);
        directorySelection = findViewById(R.id.eximportDirectorySpinner);
        listView = findViewById(R.id.eximportListView);
        executeButton = findViewById(R.id.executeBtn);

        // Only modes 1 and 2 assign handlers, which the loop after this block iterates, so the
        // caller must pass one of them.
        if(mode == 1) {
            targetSelectionBox.setVisibility(View.VISIBLE);
            emailToggle.setChecked(false);
            saveToggle.setChecked(false);
            shareToggle.setChecked(false);
            fileTypeButton.setVisibility(View.VISIBLE);
            fileTypeButton2.setVisibility(View.GONE);
            fileType = ExportFormat.fromName(Setting.SELECTED_EXPORT_FILETYPE.getValue());

            // Target 1 is email, 2 save to directory and 3 share, the same numbers the toggle
            // listeners persist; any other value, including an unset one, falls back to email.
            int exportTarget = Setting.SELECTED_EXPORT_TARGET.getIntValue();
            switch (exportTarget) {
                case 1:
                    emailToggle.setChecked(true);
                    break;
                case 2:
                    saveToggle.setChecked(true);
                    break;
                case 3:
                    shareToggle.setChecked(true);
                    break;
                default:
                    emailToggle.setChecked(true);
            }

            Drawable titleIcon = getResources().getDrawable(R.drawable.exportdata);
            titleView.setCompoundDrawablesWithIntrinsicBounds(titleIcon, null, null, null);
            titleView.setText(R.string.lbl_export);

            Drawable btIcon = getResources().getDrawable(R.drawable.exportdata);
            executeButton.setDrawables(btIcon, null, null, null);
            executeButton.setText(R.string.lbl_export);

            dateIntervalPicker.setVisibility(View.VISIBLE);
            emailAddressField.setVisibility(View.VISIBLE);
            emailAddressField.setText(Setting.EMAIL_ADDRESS.getValue());

            handlers = MenuBuilder.buildFullMenu(getController());

            directorySelection.setVisibility(View.VISIBLE);
            directorySelection.setPath(Setting.SELECTED_EXPORT_DIR.getValue(), true);
        } else if(mode == 2) {
            // Import always reads from a directory, so the target choice is hidden and save is
            // forced on; performOperation relies on this to send every import to saveToFileSystem.
            targetSelectionBox.setVisibility(View.GONE);
            saveToggle.setChecked(true);
            emailToggle.setChecked(false);
            shareToggle.setChecked(false);
            emailAddressField.setVisibility(View.GONE);
            fileTypeButton.setVisibility(View.GONE);
            fileTypeButton2.setVisibility(View.VISIBLE);
            fileType = ExportFormat.fromName(Setting.SELECTED_IMPORT_FILETYPE.getValue());

            Drawable titleIcon = getResources().getDrawable(R.drawable.importdata);
            titleView.setCompoundDrawablesWithIntrinsicBounds(titleIcon, null, null, null);
            titleView.setText(R.string.lbl_import);

            Drawable btIcon = getResources().getDrawable(R.drawable.importdata);
            executeButton.setDrawables(btIcon, null, null, null);
            executeButton.setText(R.string.lbl_import);

            dateIntervalPicker.setVisibility(View.GONE);

            handlers = MenuBuilder.buildLimitedMenu(getController());

            directorySelection.setVisibility(View.VISIBLE);
            directorySelection.setPath(Setting.SELECTED_IMPORT_DIR.getValue(), true);
        }
        // deselect all handlers initially and prepare them
        for(ExImportBase handler : handlers) {
            handler.setSelected(false);
            handler.prepare();
        }
        // The three toggles form one exclusive choice: a click checks its own button, clears the
        // other two, persists the matching target number and refreshes which inputs are visible.
        emailToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailToggle.setChecked(true);
                saveToggle.setChecked(false);
                shareToggle.setChecked(false);
                Setting.SELECTED_EXPORT_TARGET.setLongValue(1L);
                updateTargetViews();
            }
        });
        saveToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailToggle.setChecked(false);
                saveToggle.setChecked(true);
                shareToggle.setChecked(false);
                Setting.SELECTED_EXPORT_TARGET.setLongValue(2L);
                updateTargetViews();
            }
        });
        shareToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailToggle.setChecked(false);
                saveToggle.setChecked(false);
                shareToggle.setChecked(true);
                Setting.SELECTED_EXPORT_TARGET.setLongValue(3L);
                updateTargetViews();
            }
        });
        // Any edit of the directory path reruns the handlers against the new path, so their status
        // and the execute button follow it.
        directorySelection.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // nop
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // nop
            }
            @Override
            public void afterTextChanged(Editable s) {
                applyToSelectedItems();
            }
        });
        // A new date interval reruns the handlers as well, since exportData takes the interval.
        dateIntervalPicker.setOnDateSelectionChangeListener(new DateSelectionListener() {
            @Override
            public void onDateSelectionChanged(DateInterval interval) {
                applyToSelectedItems();
            }
        });
        listView.setAdapter(new EximportListAdapter(this, handlers, mode));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SuppressWarnings("rawtypes")
            public void onItemClick(AdapterView parent, final View v, int position, long id) {
                // The click lands on the row, so the row's checkbox is flipped by hand and the
                // handler's selection is then copied from it, keeping both in agreement.
                CheckBox checkBox = v.findViewById(R.id.eximportCheckBox);
                checkBox.setChecked(!checkBox.isChecked());

                EximportListAdapter adapter = (EximportListAdapter) parent.getAdapter();
                ExImportBase handler = adapter.getItemAt(position);
                handler.setSelected(checkBox.isChecked());

                applyToSelectedItems();
            }
        });

        // No handler is selected yet at this point, so this hides the execute button.
        updateExecuteVisibility();

        // Sync stays off while the screen is open; onStop, or showResult when the activity has
        // stopped, turns it back on.
        ServiceSyncHelper.disableSync();
    }

    private void updateExecuteVisibility() {
        // Hidden unless at least one handler is both selected and reports success; one selected
        // handler with an error next to another with success still shows the button.
        executeButton.setVisibility(View.GONE);
        for(ExImportBase handler : handlers) {
            if(handler.isSelected() && handler.getStatusMessage().isSuccess() ) {
                executeButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Run on every resume, so the storage permission hint reflects a grant given in the system
        // dialog while the activity was paused.
        updateTargetViews();
    }

    private void updateTargetViews() {
        if(mode == 1) {
            infoText.setVisibility(View.GONE);
            // Email shows the address field and hides the directory. Save shows the directory and,
            // without storage permission, a red hint. Share hides both.
            if(emailToggle.isChecked()) {
                emailAddressField.setVisibility(View.VISIBLE);
                directorySelection.setVisibility(View.GONE);
            } else if(saveToggle.isChecked()) {
                emailAddressField.setVisibility(View.GONE);
                emailToggle.setChecked(false);
                shareToggle.setChecked(false);
                directorySelection.setVisibility(View.VISIBLE);

                if(FileHelper.hasStoragePermission(this)) {
                    infoText.setVisibility(View.GONE);
                } else {
                    infoText.setVisibility(View.VISIBLE);
                    infoText.setTextColor(getResources().getColor(R.color.ppm_red_full));
                    // The hint's links are told apart by their url string; only
                    // grantFilePermission asks for storage access, with request code 1 as handled
                    // in onRequestPermissionsResult.
                    UiUtils.setHtmlTextWithLinks(infoText, getString(R.string.txt_grantFileSystemPermissions), new UiUtils.UrlClickListener() {
                        @Override
                        public void onUrlClick(String url) {
                            if( url.equals("grantFilePermission")) {
                                FileHelper.requestStoragePermission(ExImportActivity.this, 1);
                            }
                        }
                    } );
                }
            } else if(shareToggle.isChecked()) {
                emailAddressField.setVisibility(View.GONE);
                emailToggle.setChecked(false);
                saveToggle.setChecked(false);
                directorySelection.setVisibility(View.GONE);
            }
        } else {
            // Import always works on a directory, so only the permission hint needs updating here.
            infoText.setVisibility(View.GONE);
            if(FileHelper.hasStoragePermission(this)) {
                infoText.setVisibility(View.GONE);
            } else {
                infoText.setVisibility(View.VISIBLE);
                infoText.setTextColor(getResources().getColor(R.color.ppm_red_full));
                UiUtils.setHtmlTextWithLinks(infoText, getString(R.string.txt_grantFileSystemPermissions), new UiUtils.UrlClickListener() {
                    @Override
                    public void onUrlClick(String url) {
                        if( url.equals("grantFilePermission")) {
                            FileHelper.requestStoragePermission(ExImportActivity.this, 1);
                        }
                    }
                } );
            }
        }

        // Both file type buttons get the same icon because only one of them is visible per mode;
        // CSV has its own icon and every other format shows the Excel one.
        switch (fileType) {
            case CSV:
                fileTypeButton.setDrawables(null, getResources().getDrawable(R.drawable.filetype_csv), null, null);
                fileTypeButton2.setDrawables(null, getResources().getDrawable(R.drawable.filetype_csv), null, null);
                break;
            default:
                fileTypeButton.setDrawables(null, getResources().getDrawable(R.drawable.filetype_excel), null, null);
                fileTypeButton2.setDrawables(null, getResources().getDrawable(R.drawable.filetype_excel), null, null);
                break;
        }
    }

    private void applyToSelectedItems() {
        // Runs every handler, selected or not, with the current directory, file type and, for
        // export, date interval. The last argument is true here, while the task passes false. The
        // refreshed status messages then drive the execute button, and invalidateViews redraws the
        // rows with them.
        for(ExImportBase handler : handlers ) {
            if(mode == 1) {
                handler.exportData(directorySelection.getPath(false), fileType, dateIntervalPicker.getDateInterval(), true);
            } else if(mode == 2) {
                handler.importData(directorySelection.getPath(false), fileType, true);
            }
        }
        updateExecuteVisibility();
        listView.invalidateViews();
    }

    public void onExecuteBtnClick(View btn) {
        // Directory and file type are persisted first, so they survive even if the run fails or is
        // cancelled.
        saveSelection();

        if(mode == 2) {
            // Joins the warning texts of the selected handlers one per line, e.g. "A" and "B"
            // become "A\nB"; an empty result means the import starts without confirmation.
            String warningText = "";
            for(ExImportBase handler : handlers ) {
                if( handler.isSelected()) {
                    warningText = warningText
                            + (warningText.length() == 0 ? "" : "\n")
                            + handler.getWarningText();
                }
            }
            if (warningText.length() == 0) {
                startExport();
            } else {
                // The import starts only when this dialog is dismissed with result code 3, the
                // continue button; any other dismissal leaves it unstarted.
                final ActionDialog dialog = new ActionDialog(asBaseActivity());
                dialog.setMessage(warningText);
                dialog.setActionButtonText(getString(R.string.lbl_continue));
                dialog.setNeutralButtonText(getString(R.string.lbl_cancel));
                dialog.setTitle(R.string.lbl_warning);
                dialog.setTitleIconRes(R.drawable.warning);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // 3 = action button pressed
                        if (dialog.getResultCode() == 3) {
                            startExport();
                        }
                    }
                });
                dialog.show();
            }
        } else {
            startExport();
        }
    }

    private void startExport() {
        // A fresh task for each run, because an AsyncTask instance can execute only once;
        // THREAD_POOL_EXECUTOR lets it run in parallel instead of queuing on the default serial
        // executor.
        exportTask = new ExportImportTask();
        exportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void saveSelection() {
        // Import and export keep separate persisted directories and file types; getPath(true) is
        // what gets stored, while handlers receive getPath(false).
        if(mode==2) {
            Setting.SELECTED_IMPORT_DIR.setValue(directorySelection.getPath(true));
            Setting.SELECTED_IMPORT_FILETYPE.setValue(fileType.name());
        } else {
            Setting.SELECTED_EXPORT_DIR.setValue(directorySelection.getPath(true));
            Setting.SELECTED_EXPORT_FILETYPE.setValue(fileType.name());
        }
    }

    public void onCloseBtnClick(View btn) {
        saveSelection();

        // Data post-processing and closing happen only when hideKeyboard returns false; otherwise
        // the activity stays open.
        if(!hideKeyboard(true)) {
            DbManager.postProcessData();
            finish();
        }
    }

    public void onFileTypeBtnClick(View btn) {
        // EXCEL becomes CSV and any other format becomes EXCEL; the new choice is then persisted,
        // its icon shown and the handlers rerun against it.
        switch (fileType) {
            case EXCEL:
                fileType = ExportFormat.CSV;
                break;
            case CSV:
            default:
                fileType = ExportFormat.EXCEL;
                break;
        }
        saveSelection();
        updateTargetViews();
        applyToSelectedItems();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the mode across recreation; onCreate reads it back in preference to the intent
        // extra.
        outState.putInt("mode", this.mode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 is the one the permission links in updateTargetViews use; if storage
        // access is denied, or the request is cancelled with empty results, a toast is shown and
        // the screen closes.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    ToastHelper.showMessage(asBaseActivity(), R.string.txt_permissionAccessStorage);
                    finish();
                }
            }
        }
    }

    /**
     * Progress snapshot from the task: max is the number of selected handlers plus one final step,
     * progress counts the steps reached, and text is the line shown under the percentage. The task
     * keeps changing one instance after publishing it, so the UI shows whatever values it holds
     * when the update runs.
     */
    private static class ProgressInfo {
        public int max = 0;
        public int progress = 0;
        public String text = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Cleared on each start so showResult leaves re-enabling sync to onStop while the screen
        // is visible.
        stopped = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;

        // Turns sync back on after onCreate and the task turned it off. While the task is
        // running, this is left to the task when it finishes.
        if(exportTask == null || exportTask.getStatus() == AsyncTask.Status.FINISHED) {
            // Skipped while a task is still running; showResult then re-enables sync itself if the
            // activity is stopped by the time the task ends.
            ServiceSyncHelper.enableSync(false);
        }
    }

    /**
     * Outcome passed from the background work to showResult: a message for the toast and an
     * action. NONE keeps the screen and rebuilds the list, CLOSE_ACTIVITY finishes it, and
     * CLOSE_APPLICATION offers an application restart.
     */
    private static class TaskResult {
        public enum ResultAction{ NONE, CLOSE_ACTIVITY, CLOSE_APPLICATION }
        public ResultAction action = ResultAction.NONE;
        public Message message = null;
    }


    /**
     * Runs the selected handlers off the UI thread. doInBackground, onProgressUpdate and
     * onPostExecute just delegate to runInBackground, showProgress and showResult. onPreExecute
     * builds the progress dialog, whose cancel button sets the flag the work checks between
     * handlers.
     */
    private class ExportImportTask extends AsyncTask<Void, ProgressInfo, TaskResult> {

        /**
         * Set on the UI thread by requestCancel and read by the background work before each
         * handler and at a few later points; a handler already running is not stopped by it and
         * instead gets its own cancel call.
         */
        private boolean cancelled = false;

        protected TaskResult runInBackground(Void... params) {
            // first stop sync service
            AppLog.debugTagged("Speedy", "ExImportActivity.doInBackground: stop sync service...");
            // The operation must not overlap a running sync service, so sync is disabled and its
            // status polled every 100 ms, up to 100 times or about 10 seconds.
            ServiceSyncHelper.disableSync();
            AppLog.debugTagged("Speedy", "ExImportActivity.doInBackground: waiting for stopping of ServiceSync...");
            for (int i=0; i<100; i++) {
                if (!ServiceSyncHelper.isServiceRunning()) {
                    AppLog.debugTagged("Speedy", "ExImportActivity.doInBackground: stopped ServiceSync confirmed. Proceed with import/export operation...");
                    // run import or export
                    TaskResult ret = performOperation();
                    AppLog.debugTagged("Speedy", "ExImportActivity.doInBackground: sleep 800ms...");
                    Utility.sleepQuietly(800L);
                    AppLog.debugTagged("Speedy", "ExImportActivity.doInBackground: done");
                    return ret;
                }
                Utility.sleepQuietly(100L);
            }
            // service sync did not stop in 10 seconds. Give up and leave with an error
            AppLog.debugTagged("Speedy", "ExImportActivity.doInBackground: ServiceSync has NOT stopped in a reasonable time. Abort operation!");
            // Reached only when the service is still running after all 100 polls; the screen stays
            // open with an error message.
            TaskResult ret = new TaskResult();
            ret.message = Message.newError().setText("Internal error. Could not stop sync service!");
            ret.action = TaskResult.ResultAction.NONE;
            return ret;
        }

        /**
         * do the actual import or export
         * what to do is stored in class member 'handlers'
         * HOWEVER: this must be done while sync service is not running.
         */
        private TaskResult performOperation() {
            TaskResult result = null;

            // The checked toggle picks the target. Email and share both go through sendEmail, and
            // only share passes true so a local app sends the message; import mode forces save on
            // in onCreate.
            if(emailToggle.isChecked()) {
                AppLog.debugTagged("Speedy", "ExImportActivity.doExImportInternal: start sendEmail(localApp = false)....");
                result = sendEmail(emailAddressField.getText().toString(), false);
            } else if(shareToggle.isChecked()) {
                AppLog.debugTagged("Speedy", "ExImportActivity.doExImportInternal: start sendEmail(localApp = true)....");
                result = sendEmail(emailAddressField.getText().toString(), true);
            } else if(saveToggle.isChecked()) {
                AppLog.debugTagged("Speedy", "ExImportActivity.doExImportInternal: start saveToFileSystem()....");
                result = saveToFileSystem(directorySelection.getPath(false));
            } else {
                AppLog.errorTagged("Speedy", "ExImportActivity.doExImportInternal: unknown method!!");
                TaskResult res = new TaskResult();
                res.message = Message.newError().setText("Internal error: unknown export/import method!");
                res.action = TaskResult.ResultAction.NONE;

                result = res;
            }
            return result;
        }

        /**
         * export the selected data and send it by email or share it
         */
        private TaskResult sendEmail(String emailAddress, boolean useLocalEmailApp) {
            TaskResult result = new TaskResult();

            // A cancel that arrives before any work starts returns a warning without exporting
            // anything.
            if(cancelled) {
                result.message = Message.newWarning().setText(R.string.lbl_canceled);
                result.action = TaskResult.ResultAction.NONE;
                return result;
            }

            String subject = "";
            String body = "";

            // Exported files go to the share provider's cache folder and are attached from there,
            // not written to the user's directory.
            File cacheDirectory = ShareFileProvider.getCacheFolder(asBaseActivity());

            DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("dd.MM.yyyy  HH:mm");
            String dateString = ServerTimeSync.getClientTime().toString(dateFormatter);

            // $1 becomes the cashbox name and $2 the client clock time, formatted as day, month,
            // year, two spaces and a 24-hour time.
            subject = getString(R.string.txt_exportEmailSubject).replace("$1", Setting.CASHBOX_NAME.getValue()).replace("$2", dateString);
            subject = subject + "";
            List<String> exportFiles = new ArrayList<String>();

            // The body is the subject, a blank line and the fixed text; each exported handler then
            // appends a " - title" line.
            body = subject + "\n\n" + getString(R.string.txt_exportEmailText);

            // compose ProgressInfo
            ProgressInfo progressInfo = new ProgressInfo();
            // For example, 3 selected handlers give max 4; they report 1, 2 and 3 of 4 (25, 50, 75
            // percent), and the send step jumps to 4. The extra step keeps max at least 1, so
            // showProgress never divides by zero.
            for(ExImportBase handler : handlers ) {
                if(handler.isSelected()) {
                    progressInfo.max++;
                }
            }
            progressInfo.max++;         // save and send operations are also shown as progress

            String exportFileName = "";
            boolean exportError = false;
            // prepare all entities
            for(ExImportBase handler : handlers ) {
                if( cancelled ) {
                    AppLog.debugTagged("Speedy", "ExImportActivity.saveToFileSystem: background thread is cancelled. Stop here.");
                    result.message = Message.newWarning().setText(R.string.lbl_canceled);
                    result.action = TaskResult.ResultAction.NONE;
                    return result;
                }
                if( handler.isSelected() ) {
                    progressInfo.progress++;
                    progressInfo.text = ((mode == 1) ? asBaseActivity().getString(R.string.lbl_export) : asBaseActivity().getString(R.string.lbl_import)) + " " + handler.getTitle() + " ...";
                    publishProgress(progressInfo);
                    // exportFileName gathers the file names as a comma-separated list for the
                    // protocol entry; exportFiles keeps them one by one for the attachments.
                    exportFileName += (exportFileName.length()>0 ? ", " : "")
                            + handler.buildFileName(fileType, dateIntervalPicker.getDateInterval());

                    handler.exportData(cacheDirectory.getAbsolutePath(), fileType, dateIntervalPicker.getDateInterval(), false);
                    // Each handler is deselected once exported. A cancel between handlers returns
                    // early and leaves the later ones selected.
                    handler.setSelected(false);
                    // An error does not stop the loop: the remaining handlers still export, and
                    // the run is then reported as failed without sending anything.
                    if(handler.getStatusMessage().isError()) {
                        exportError = true;
                    }
                    exportFiles.add(handler.buildFileName(fileType, dateIntervalPicker.getDateInterval() ));
                    body = body + "\n - " + handler.getTitle();
                }
            }
            if(exportError) {
                result.message = Message.newError().setText(getString(R.string.txt_exportError));
                result.action = TaskResult.ResultAction.NONE;
                return result;
            }

            body = body + "\n\n";

            if( cancelled ) {
                result.message = Message.newWarning().setText(R.string.lbl_canceled);
                result.action = TaskResult.ResultAction.NONE;
                return result;
            }

            if(useLocalEmailApp) {
                // Sending counts as the final step, so the bar jumps to 100 percent before the
                // possibly slow send.
                progressInfo.progress = progressInfo.max;
                progressInfo.text = asBaseActivity().getString(R.string.lbl_share);
                publishProgress(progressInfo);

                ArrayList<Uri> attachmentUris = new ArrayList<Uri>();
                // Each file name becomes a content uri from the share provider, so the receiving
                // app can read the file from the cache folder. The protocol entry below is written
                // whatever sendByIntent returns.
                for(String exportFile : exportFiles) {
                    Uri uri = ShareFileProvider.buildUri(asBaseActivity(), exportFile);
                    attachmentUris.add(uri);
                }
                result.message = NetworkEmail.sendByIntent(asBaseActivity(), emailAddress, null, subject, body, "", attachmentUris);
                ProtocolEntry.insert3(RecordType.NONE, -1L, asBaseActivity().getString(R.string.lbl_export), asBaseActivity().getString(R.string.lbl_shared) +" ("+exportFileName+")");
            } else {
                progressInfo.progress = progressInfo.max;
                progressInfo.text = asBaseActivity().getString(R.string.lbl_sendingEmail);
                publishProgress(progressInfo);

                List<String[]> attachmentFiles = NetworkEmail.makeAttachmentsFromNames(cacheDirectory.getAbsolutePath(), exportFiles);
                // A null attachment list ends the run with the export error before anything is
                // sent.
                if(attachmentFiles == null) {
                    result.message = Message.newError().setText(getString(R.string.txt_exportError));
                    result.action = TaskResult.ResultAction.NONE;
                    return result;
                }

                // Sent through the service server using the account, certificates, app id and
                // sender address from the settings, with no Cc or Bcc. The protocol entry after it
                // is written whatever the send returns.
                result.message = NetworkEmail.sendMailViaServer(asBaseActivity(),
                        Setting.SERVICE_SERVER_BASEURL.getValue(),
                        Setting.TRUSTED_SERVER_CERTIFICATES.getValue(),
                        Setting.SERVICE_ACCOUNT_NAME.getValue(),
                        Setting.SERVICE_ACCOUNT_PASSWD.getValue(),
                        Setting.APP_UUID.getValue(), Setting.EMAIL_SENDER_ADDRESS.getValue(),
                        emailAddress,
                        null,                                                                                           // recipient Cc
                        null,                                                                                           // recipient Bcc
                        subject,
                        body, "",
                        attachmentFiles);
                ProtocolEntry.insert3(RecordType.NONE, -1L, asBaseActivity().getString(R.string.lbl_export), asBaseActivity().getString(R.string.lbl_sent) + " " + emailAddress +" ("+exportFileName+")");
            }
            // Only a successful send closes the activity; otherwise it stays open and the message
            // is shown.
            if(result.message.isSuccess()) {
                result.action = TaskResult.ResultAction.CLOSE_ACTIVITY;
            } else {
                result.action = TaskResult.ResultAction.NONE;
            }
            return result;
        }

        /**
         * export to or import from the file system
         */
        private TaskResult saveToFileSystem(String baseFilePathname) {
            TaskResult result = new TaskResult();

            // Same early cancel check as in sendEmail; nothing has been read or written yet.
            if( cancelled ) {
                AppLog.debugTagged("Speedy", "ExImportActivity.saveToFileSystem: background thread is cancelled. Stop here.");
                result.message = Message.newWarning().setText(R.string.lbl_canceled);
                result.action = TaskResult.ResultAction.NONE;
                return result;
            }

            // An empty path ends the run with a request to pick a directory.
            if(baseFilePathname.length()==0) {
                AppLog.debugTagged("Speedy", "ExImportActivity.saveToFileSystem: directory path is empty. Stop here.");
                result.message = Message.newError().setText(R.string.txt_directoryPleaseSelect);
                result.action = TaskResult.ResultAction.NONE;
                return result;
            }

            // Import and export both require an existing directory that is readable and writable;
            // the error text gets the path as $1 and the app namespace as $2.
            File dir = new File(baseFilePathname);
            if(!dir.exists() || !dir.isDirectory() || !dir.canRead() || !dir.canWrite()) {
                AppLog.debugTagged("Speedy", "ExImportActivity.saveToFileSystem: directory '"+dir.getAbsolutePath()+"' is not readable/writable. Stop here.");
                result.message = Message.newError().setText(getString(R.string.txt_directoryNotReadable).replace("$1", dir.getAbsolutePath()).replace("$2", LicenseManager.getAppNamespace()) );
                result.action = TaskResult.ResultAction.NONE;
                return result;
            }

            // Same counting as in sendEmail: selected handlers plus one final step, so max is at
            // least 1.
            ProgressInfo progressInfo = new ProgressInfo();
            for(ExImportBase handler : handlers ) {
                if(handler.isSelected()) {
                    progressInfo.max++;
                }
            }
            progressInfo.max++;     // save is also shown as progress

            // Import writes a started protocol entry before any handler runs; a failed import
            // keeps that entry but never gets the finished one.
            if(mode == 2) {
                ProtocolEntry.insert3(RecordType.NONE, -1L, asBaseActivity().getString(R.string.lbl_import), asBaseActivity().getString(R.string.lbl_started));
            }

            AppLog.debugTagged("Speedy", "ExImportActivity.saveToFileSystem: running handlers....");
            String exportFileName = "";
            boolean needsClosing = false;
            boolean exportError = false;
            for(ExImportBase handler : handlers ) {
                if( cancelled ) {
                    AppLog.debugTagged("Speedy", "ExImportActivity.saveToFileSystem: background thread is cancelled. Stop here.");
                    result.message = Message.newWarning().setText(R.string.lbl_canceled);
                    result.action = TaskResult.ResultAction.NONE;
                    return result;
                }
                if(handler.isSelected()) {
                    progressInfo.progress++;
                    progressInfo.text = ((mode == 1) ? asBaseActivity().getString(R.string.lbl_export) : asBaseActivity().getString(R.string.lbl_import)) + " " + handler.getTitle() + " ...";
                    publishProgress(progressInfo);
                    exportFileName += (exportFileName.length()>0 ? ", " : "")
                            + handler.buildFileName(fileType, dateIntervalPicker.getDateInterval());

                    if(mode == 1) {
                        AppLog.infoTagged("Speedy", "Start export of " + handler.getTitle() + "...");
                        handler.exportData(dir.getAbsolutePath(), fileType, dateIntervalPicker.getDateInterval(), false);
                        AppLog.infoTagged("Speedy", "Finished export of " + handler.getTitle() + ".");
                    } else if(mode == 2) {
                        AppLog.infoTagged("Speedy", "Start import of " + handler.getTitle() + "...");
                        handler.importData(dir.getAbsolutePath(), fileType, false);
                        AppLog.infoTagged("Speedy", "Finished import of " + handler.getTitle() + ".");
                    }
                    if(handler.getStatusMessage().isError()) {
                        exportError = true;
                    }
                    // An import through DatabaseExImport marks the run as needing to close the
                    // application, which showResult then offers.
                    if(mode == 2 && handler.getClass().equals(DatabaseExImport.class)) {           // current import is db restore
                        needsClosing = true;
                    }
                }
                // Unlike sendEmail, every handler is deselected here, selected or not.
                handler.setSelected(false);
            }
            AppLog.debugTagged("Speedy", "ExImportActivity.saveToFileSystem: running handlers....done");

            // Any handler error returns here. No finished or saved protocol entry is written,
            // postProcessData is skipped, and no restart is offered even after a database import.
            if(exportError) {
                result.message = Message.newError().setText(getString(R.string.txt_exportError));
                result.action = TaskResult.ResultAction.NONE;
                return result;
            }
            if(mode == 2) {
                ProtocolEntry.insert3(RecordType.NONE, -1L, asBaseActivity().getString(R.string.lbl_import), asBaseActivity().getString(R.string.lbl_finished)+" ("+exportFileName+")");
            } else if(mode == 1) {
                ProtocolEntry.insert3(RecordType.NONE, -1L, asBaseActivity().getString(R.string.lbl_export), asBaseActivity().getString(R.string.lbl_saved) + " " + baseFilePathname+" ("+exportFileName+")");
            }
            // The last step reports 100 percent with an empty text line.
            progressInfo.progress = progressInfo.max;
            progressInfo.text = "";
            publishProgress(progressInfo);

            // Runs after every successful file system run, import or export, as the close button
            // also does.
            DbManager.postProcessData();

            // Only an export creates new files, so only then is the directory passed to the media
            // scanner, which makes them visible to other apps browsing the storage.
            if(mode == 1) {
                // refresh system folder view
                MediaScannerConnection.scanFile(asBaseActivity(), new String[] {dir.getAbsolutePath()}, null, null);
            }
            // A cancel that arrives after the last handler still turns the result into a
            // cancellation warning; needsClosing can still ask for an application restart.
            if( cancelled ) {
                result.message = Message.newWarning().setText(R.string.lbl_canceled);
            } else {
                result.message = Message.newSuccess();
            }
            if(needsClosing) {
                result.action = TaskResult.ResultAction.CLOSE_APPLICATION;
            } else {
                result.action = TaskResult.ResultAction.NONE;
            }
            return result;
        }


        protected void showResult(TaskResult result) {
            super.onPostExecute(result);

            AppLog.debugTagged("Speedy", "ExImportActivity.onPostExecute:...");
            // onStop skipped re-enabling sync while this task ran. If the activity is already
            // stopped, it is done here; otherwise the next onStop does it.
            if(stopped) {
                ServiceSyncHelper.enableSync(false);
            }
            // The dialog is dismissed only while it is showing and the activity is not finishing.
            if(progressDialog!=null && progressDialog.isShowing() && !asBaseActivity().isFinishing()) {
                progressDialog.dismiss();
            }

            // Problems get the default status toast; other messages are shown for 900 ms, and only
            // if they carry text.
            if( result.message.isProblem() ) {
                ToastHelper.showStatus(asBaseActivity(), result.message);
            } else if( result.message.getText().length() > 0 ) {
                ToastHelper.showStatusWithDuration(asBaseActivity(), result.message, 900);
            }
            switch (result.action) {
                case CLOSE_ACTIVITY:
                    finish();
                    break;
                case CLOSE_APPLICATION:
                    // Whatever dismisses this dialog starts ApplicationExitActivity with
                    // finishAndRestart set, so the restart cannot be declined here.
                    final ActionDialog dialog = new ActionDialog(asBaseActivity());
                    dialog.setMessageRes(R.string.txt_importFinishApplication);
                    dialog.setActionButtonTextRes(R.string.lbl_close);
                    dialog.showOkButton(false);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            Intent closeIntent = new Intent(asBaseActivity(), ApplicationExitActivity.class);
                            closeIntent.putExtra("finishAndRestart", true);
                            asBaseActivity().startActivity(closeIntent);
                        }
                    });
                    dialog.show();
                    break;
                default:
                    // ACTION_NONE
                    EximportListAdapter adapter = new EximportListAdapter(asBaseActivity(), handlers, mode);
                    listView.setAdapter(adapter);
                    updateExecuteVisibility();
            }
        }

        protected void showProgress(ProgressInfo... progressInfo) {
            super.onProgressUpdate(progressInfo);
            if(progressDialog!=null) {
                // Integer percentage, e.g. progress 1 of max 3 gives 33; max is at least 1 because
                // of the extra final step.
                int p = progressInfo[0].progress*100/progressInfo[0].max;
                progressDialog.setMessage(p+"%\n"+progressInfo[0].text );
                progressDialog.setProgress(p);
            }
        }

        @Override
        protected TaskResult doInBackground(Void... param) {
            return runInBackground(param);
        }

        public void requestCancel() {
            // Only sets the flag; the work sees it at its next check, and the handlers are stopped
            // by the dismiss listener in onPreExecute.
            cancelled = true;
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            showResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new dialog for each run. Dismissing it with result code 4, the cancel button, sets
            // the flag, calls cancel on each still-selected handler (finished ones are already
            // deselected) and writes a canceled protocol entry. It then reopens the dialog without
            // button or listener, so it stays up showing "cancel ..." until showResult dismisses
            // it.
            progressDialog = new DefaultActionDialog(asBaseActivity());
            progressDialog.setTitle((mode==2) ? R.string.lbl_import : R.string.lbl_export);
            progressDialog.showSpinner(true);
            progressDialog.showProgressBar(true);
            progressDialog.setProgress(0);
            progressDialog.setNeutralButtonTextRes(R.string.lbl_cancel);
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    // 4 = cancel (neutral) button pressed
                    if(progressDialog.getResultCode()==4) {
                        AppLog.warnTagged("Speedy", "ExImportActivity: user has pressed cancel button");
                        requestCancel();
                        progressDialog.setMessage(getString(R.string.lbl_cancel)+" ...");
                        progressDialog.showProgressBar(false);
                        for(ExImportBase handler : handlers ) {
                            if( handler.isSelected() ) {
                                handler.cancel();
                            }
                        }
                        ProtocolEntry.insert3(RecordType.NONE, -1L, asBaseActivity().getString( (mode==2) ? R.string.lbl_import : R.string.lbl_export), asBaseActivity().getString(R.string.lbl_canceled));
                        progressDialog.setNeutralButtonText(null);
                        progressDialog.setOnDismissListener(null);
                        progressDialog.show();
                    }
                }
            });
            AppLog.debugTagged("Speedy", "ExImportActivity.onPreExecute: show progress dialog...");
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(ProgressInfo... progressInfo) {
            showProgress(progressInfo);
        }
    }
}

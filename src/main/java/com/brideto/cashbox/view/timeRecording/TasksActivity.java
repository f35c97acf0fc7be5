/*
 * Edits time recording tasks: a list filtered by the search text sits beside a details panel for
 * the one task held in currentTask. Each user action follows the same order:
 * saveFieldsToCurrentTask first writes pending widget edits into the old task, then currentTask is
 * replaced or changed, then refreshTaskListView rebuilds the list and updateDetailsPanel copies
 * the task back into the widgets. A task whose id is -1 stands for "nothing selected". Results
 * from the gallery (request 2), NFC activity (3) and camera (4) arrive in onActivityResult. The
 * NFC sensor and the sync listener are registered in onResume and released in onPause.
 */
package com.brideto.cashbox.view.timeRecording;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brideto.cashbox.model.devices.barcodescanner.BarcodeScanner;
import com.brideto.cashbox.model.devices.barcodescanner.BarcodeScannerDriverCamera;
import com.brideto.cashbox.model.devices.barcodescanner.BarcodeScannerFactory;
import com.brideto.cashbox.model.network.ServiceSyncHelper;
import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.ImageViewWithLabel;
import com.brideto.cashbox.view.general.NFCActivity;
import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.cashbox.view.general.colorpicker.ColorPickerDialog;
import com.brideto.cashbox.view.general.colorpicker.ColorPickerPanelView;
import com.brideto.cashbox.view.protocol.ProtocolActivity;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextImproved;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.SwitchWithLabel;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;
import com.brideto.devicedriverlib.nfcsensor.NfcSensorDriver;
import com.brideto.devicedriverlib.nfcsensor.NfcSensorDriverFactory;

import app.db.DbManager;
import app.devices.printing.ContextManager;
import app.devices.printing.ObjectStatus;
import app.dialogs.AssetImageSelectionDialog;
import app.dialogs.BaseThemedActivity;
import app.dialogs.ButtonListAdapter;
import app.dialogs.CameraUtils;
import app.dialogs.SelectionDialog;
import services.AppServiceLocator;
import app.model.AccessLevel;
import app.model.Cashbox;
import app.model.DuplicateNumberChecker;
import app.model.LicenseManager;
import app.model.RecordType;
import app.model.Setting;
import app.model.SettingsMenuItem;
import app.model.TimeRecordTask;
import app.model.User;
import app.ui.TaskListAdapter;
import app.ui2.ActionDialog;
import app.ui2.ToastHelper;
import app.ui2.UiUtils;
import app.util.FileHelper;
import app.util.Message;

import java.util.List;

public class TasksActivity extends BaseThemedActivity {
	private View             newBtn;
	private View             copyBtn;
	private View             deleteBtn;
	private View             protocolBtn;

	private EditTextImproved searchEditText;
	private View             clearSearchBtn;
	private ButtonWithScaledImage barcodeScanSearchBtn;
	private ListView         tasksListView;

	private View			 detailsScrollView;
	private ImageViewWithLabel imageView;
	private ColorPickerPanelView colorView;
	private EditTextWithLabel numberInput;
	private ButtonWithScaledImage numberCreateBtn;
	private ButtonWithScaledImage   nfcBtn;
	private ButtonWithScaledImage   barcodeScanBtn;
	private TextView numberErrorText;
	private EditTextWithLabel textShortInput;
	SelectionButtonWithLabel cashboxesSelectionBtn;
	private ToggleButtonWithScaledImage statusActiveTgBtn;
	private ToggleButtonWithScaledImage statusInactiveTgBtn;
	private ToggleButtonWithScaledImage statusHiddenTgBtn;
	private SwitchWithLabel     alterWorktimeSwitch;
	private SwitchWithLabel     alterVisibleSwitch;
	private TextView            entityInfoText;
	
	private List<TimeRecordTask>	allTasks;
	private TaskListAdapter		    taskAdapter;
	/**
	 * Task shown in the details panel. An id of -1 marks the no-selection state:
	 * updateDetailsPanel hides the details, and copy, delete, move and protocol refuse to act.
	 */
	private TimeRecordTask			currentTask;

	int        edition      = 0;
	
	// NFC reader
	private NfcSensorDriver   nfcSensorDriver   = null; 

	// Scanner
	BarcodeScanner    barcodeScanner    = null;
	
	/**
	 * Target file of a pending camera capture. It is stored in the saved instance state so a
	 * request-4 result can still be resized after the activity is recreated, and it is reset to
	 * Uri.EMPTY once handled.
	 */
	private Uri         imageCaptureUri      = Uri.EMPTY;

	/**
	 * On a tag read, shows any problem status. Unless the status is an error, it searches the
	 * not-deleted tasks for those whose note line matches the tag; when several match, the last
	 * one ends up current. It shows a short "not found" toast when none match.
	 */
	private NfcSensorDriver.NfcTagListener nfcListener = new NfcSensorDriver.NfcTagListener() {
		@Override
		public void onTagDetected(String address2, Message status) {
			if(status.isProblem()) {
				ToastHelper.showStatus(asBaseActivity(), status);
			}
			
			if(!status.isError()) {
				boolean found = false;
				List<TimeRecordTask> timeRecordingTaskList = TimeRecordTask.getNotDeleted();
				for(TimeRecordTask task : timeRecordingTaskList) {
					if(task.matchesNoteLine(address2)) {
						// Pending edits are written into the task that is about to be replaced, so
						// they are not lost or applied to the newly matched task.
						saveFieldsToCurrentTask();
						currentTask = task;
						
						refreshTaskListView();
						updateDetailsPanel();
						found = true;
					}
				}
				
				if(!found) {
					ToastHelper.showMessageTextWithDuration(asBaseActivity(), getString(R.string.lbl_notFound), 900);
				}
			}
			
		}
		
		@Override
		public void onReaderStatusChanged(boolean listensForTags) {
			// Only the panel is redrawn here; no task changes.
			updateDetailsPanel();
		}
	};

    /**
     * Nachdem die Daten über den Netzwerkservice gesynct wurden, muss die Liste aktualisiert werden!
     */
    private ServiceSyncHelper.OnSyncFinishedListener networkListener = new ServiceSyncHelper.OnSyncFinishedListener() {
        @Override
        public void onSyncPhaseChanged(ServiceSyncHelper.SyncPhase phase) {
            // Only a successful sync reloads the list; every other phase is ignored.
            if (phase == ServiceSyncHelper.SyncPhase.E_SYNC_FINISHED_SUCCESS) {
                rebuildListAdapter();
            }
        }
    };
    /**
     * The image menu buttons are held as fields; cameraListener is also reused by
     * onRequestPermissionsResult to retry the capture once camera permission is granted.
     */
    private final View.OnClickListener galleryListener = view -> pickImageFromGallery(view);

    private final View.OnClickListener cameraListener = view -> captureImage(view);

    private final View.OnClickListener groupImageListener = view -> showImageGroupDialog(view);

    private final View.OnClickListener clearImageListener = view -> clearImage(view);

    /**
     * Guards refreshTaskListView against being entered again while it is still running.
     */
    private boolean refreshing = false;

	public TasksActivity() {
		super();
	}

	/**
	 * Appends a scanned code to the number field as a new line. For example, empty gives "A", "A"
	 * gives "A\nB", and "A\n" also gives "A\nB", because no second line break is added after an
	 * existing one.
	 */
	private BarcodeScanner.ResultListener numberScanListener = new BarcodeScanner.ResultListener() {
		@Override
		public void onResult(String address) {
			AppServiceLocator.getInstance().signalSuccess();
			numberInput.setText(numberInput.getText() + (numberInput.getText().length() == 0 ? "" : (numberInput.getText().toString().endsWith("\n") ? "" : "\n")) + address);
		}
	};	
	/**
	 * Puts the scanned code into the search field, which filters the list through the TextWatcher.
	 * It then makes the first remaining row the current task, after saving pending edits. The
	 * cursor is moved to the end of the text.
	 */
	private BarcodeScanner.ResultListener searchScanListener = new BarcodeScanner.ResultListener() {
		@Override
		public void onResult(String address) {
			AppServiceLocator.getInstance().signalSuccess();
			searchEditText.setText(address);
			searchEditText.setSelection(searchEditText.getText().length(), searchEditText.getText().length());
			if(tasksListView.getAdapter().getCount() > 0) {
				saveFieldsToCurrentTask();
				currentTask = TimeRecordTask.findById(((TaskListAdapter) tasksListView.getAdapter()).getItemId(0));
			}
			updateDetailsPanel();
			refreshTaskListView();
		}
	};

	private void pickImageFromGallery(View view) {
        // Request code 999 is the storage permission request. When the helper reports that it had
        // to ask, no picker is opened and the user must tap again; onRequestPermissionsResult
        // skips its camera toast for this code.
        boolean permissionRequested = FileHelper.requestStoragePermission(asBaseActivity(), 999);
        if(permissionRequested) {
            return;
        }

		Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		try {
			// Request code 2 is picked up in onActivityResult, which reads the file path of the
			// chosen image.
			startActivityForResult(intent, 2);
		}
		catch (ActivityNotFoundException anfe) {
			ToastHelper.showMessage(asBaseActivity(), R.string.txt_imageGalleryAppMissing);
		}
	}

	private void captureImage(View view) {
		// The returned URI is kept so that onActivityResult for request code 4 knows which file to
		// resize.
		imageCaptureUri = CameraUtils.startCameraCapture(asBaseActivity(), 4);
	}

	/**
	 * Offers the bundled asset folders as picture groups. Whatever path the dialog reports on
	 * dismissal is written to the task, and then the panel and list are redrawn.
	 */
	private void showImageGroupDialog(View view) {
		AssetImageSelectionDialog dlg = new AssetImageSelectionDialog(asBaseActivity());
		dlg.addAssetImage("productimages", getString(R.string.lbl_images) + " 1");
		dlg.addAssetImage("productimages/beauty", getString(R.string.lbl_images) + " 2");
		dlg.addAssetImage("productimages/retail", getString(R.string.lbl_images) + " 3");
		dlg.addAssetImage("icons", getString(R.string.lbl_icons));
		dlg.setIconSize(100);
		dlg.setShowLabels(true);
		dlg.setSelectedImage(currentTask.getImagePath());
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				String resultPath = dlg.getSelectedImage();
				currentTask.setImagePath(resultPath);

				updateDetailsPanel();
				refreshTaskListView();
			}
		});
		dlg.show();
	}

	private void clearImage(View view) {
		// An empty path means "no image"; updateDetailsPanel then clears the picture and shrinks
		// the view to the theme's minimum field height.
		currentTask.setImagePath("");
		updateDetailsPanel();
		refreshTaskListView();
	}

	/**
	 * Callback for the resized camera image, used by the request-4 branch of onActivityResult.
	 */
	private void applyImagePath(String resultPath) {
		currentTask.setImagePath(resultPath);
		refreshTaskListView();
		updateDetailsPanel();
	}
	
	
	/**
	 * Rebuilds the adapter without losing the scroll position. The first visible row and its top
	 * offset below the padding are recorded before the rebuild and restored after it. For example,
	 * row 5 scrolled 12 px above the padding gives pos 5 and offset -12, so the list reappears
	 * exactly there instead of jumping to the top.
	 */
	private void refreshTaskListView() {
		if(refreshing) return;
		refreshing = true;
		
		int pos = tasksListView.getFirstVisiblePosition();
		View firstVisibleChildView = tasksListView.getChildAt(0);
		int pixelOffset = (firstVisibleChildView == null) ? 0 : firstVisibleChildView.getTop() - tasksListView.getPaddingTop();
		
		rebuildListAdapter();
		
		// Only a non-negative position is checked, so a current task that the filter excludes
		// leaves no row checked.
		int selectedPos = ((TaskListAdapter) tasksListView.getAdapter()).positionOf(currentTask.getId());
		if(selectedPos >= 0) {
			tasksListView.setItemChecked(selectedPos, true);
		}
		tasksListView.setSelectionFromTop(pos, pixelOffset);
		
		refreshing = false;
	}
	
	/**
	 * Writes only the widgets flagged as changed by the user into currentTask and clears their
	 * flags (argument true). A second call therefore writes nothing, and values that
	 * updateDetailsPanel sets quietly are not written back. Callers must run this before replacing
	 * currentTask, or the edits land on the new task or are lost. It is package visible for
	 * RefreshClickListener.
	 */
	void saveFieldsToCurrentTask() {
		if(alterVisibleSwitch.getSilentChange()) {
			currentTask.setVisible(alterVisibleSwitch.isCheckedAndResetSilent(true));
		}
		if(alterWorktimeSwitch.getSilentChange()) {
			currentTask.setWorktime(alterWorktimeSwitch.isCheckedAndResetSilent(true));
		}
		if (textShortInput.isUserEdited()) {
			currentTask.setName(textShortInput.getTextAndResetEdited(true).toString());
		}
		if (numberInput.isUserEdited()) {
			currentTask.setTaskNumber(numberInput.getTextAndResetEdited(true).toString());
		}
		if (cashboxesSelectionBtn.isSelectionPending()) {
			// The chosen cashboxes are stored as one joined text of names; updateDetailsPanel
			// splits them on line breaks for display.
			currentTask.setCashboxes(Cashbox.joinNames(cashboxesSelectionBtn.getSelectedList(true)));
		}
	}
	
	private void rebuildListAdapter() {
		// A new adapter is built on every refresh, filtered by the current search text;
		// taskAdapter is what the up and down buttons reorder.
		taskAdapter = new TaskListAdapter(TasksActivity.this, searchEditText.getText().toString());
		tasksListView.setAdapter(taskAdapter);
	}
	
	/**
	 * Button visibility is checked against the logged-in user's rights on every call. With no task
	 * selected the details become INVISIBLE, which keeps their layout space. Otherwise the task's
	 * values are copied into the widgets with the quiet and keep-selection setters, so they do not
	 * count as user edits.
	 */
	void updateDetailsPanel() {
		if(!User.getLoggedIn().hasPermission(SettingsMenuItem.TIME_RECORDING_TASKS, AccessLevel.CREATE)) {
			newBtn       .setVisibility(View.GONE);
			copyBtn      .setVisibility(View.GONE);
		}
		else {
			newBtn       .setVisibility(View.VISIBLE);
			copyBtn      .setVisibility(View.VISIBLE);
		}
		
		if(!User.getLoggedIn().hasPermission(SettingsMenuItem.TIME_RECORDING_TASKS, AccessLevel.DELETE)) {
			deleteBtn    .setVisibility(View.GONE);
		}
		else {
			deleteBtn    .setVisibility(View.VISIBLE);
		}
		
		if(!User.getLoggedIn().hasPermission(SettingsMenuItem.PROTOCOL, AccessLevel.ALLOWED)) {
			protocolBtn  .setVisibility(View.GONE);
		}
		else {
			protocolBtn  .setVisibility(View.VISIBLE);
		}

		if(currentTask.getId() == -1) {
			detailsScrollView.setVisibility(View.INVISIBLE);
		}
		else {
			detailsScrollView.setVisibility(View.VISIBLE);
		
			textShortInput.setTextKeepSelection(currentTask.getName(), true);

			// A status other than these three leaves the toggles as they were.
			if(currentTask.getStatus() == ObjectStatus.ACTIVE) {
				statusHiddenTgBtn  .setChecked(false);			
				statusInactiveTgBtn.setChecked(false);			
				statusActiveTgBtn  .setChecked(true);			
			}
			else if(currentTask.getStatus() == ObjectStatus.INACTIVE) {
				statusHiddenTgBtn  .setChecked(false);			
				statusInactiveTgBtn.setChecked(true);			
				statusActiveTgBtn  .setChecked(false);
			}
			else if(currentTask.getStatus() == ObjectStatus.INVISIBLE) {
				statusHiddenTgBtn  .setChecked(true);			
				statusInactiveTgBtn.setChecked(false);			
				statusActiveTgBtn  .setChecked(false);			
			}

			alterWorktimeSwitch.setCheckedQuietly(currentTask.isWorktime(), true);
			alterVisibleSwitch.setCheckedQuietly(currentTask.isVisible(), true);
			
			// The "create number" button appears only while the task has no number.
			if (currentTask.getTaskNumber() == null || currentTask.getTaskNumber().length() <= 0) {
				numberCreateBtn.setVisibility(View.VISIBLE);
                numberInput.setTextKeepSelection("", true);
            }
			else {
				numberInput.setText(currentTask.getTaskNumber());
				numberCreateBtn.setVisibility(View.GONE);
			}
			
			// This method only hides the NFC button, when no sensor driver type is configured; it
			// never shows it again.
			if (Setting.NFCSENSOR_DRIVER_TYPE.getValue().length() == 0) {
				nfcBtn.setVisibility(View.GONE);
            }

			// An error from the duplicate check is shown under the number field; any other result
			// hides that text.
			Message status = DuplicateNumberChecker.findDuplicateNumbers(currentTask.getTaskNumber(), currentTask);
			if(status.isError()){
				numberErrorText.setVisibility(View.VISIBLE);
				numberErrorText.setText(status.getText());
            }
			else {
				numberErrorText.setVisibility(View.GONE);
			}
			
			colorView.setColor(currentTask.getBgColorOrDefault(Color.TRANSPARENT));
			
			// A picture is loaded at 200×200 and the view wraps it. Without one, the view is
			// cleared and held at the theme's minimum field height.
			if(currentTask.getImagePath().length() > 0) {
				imageView.setImagePath(currentTask.getImagePath(), 200, 200);
				imageView.setBackgroundColor(Color.TRANSPARENT);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
				params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
				imageView.setLayoutParams(params);			
			}
			else {
				imageView.setImagePath(null, -1, -1);
				imageView.setBackgroundColor(Color.TRANSPARENT);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
				params.height = UiUtils.getThemeDimensionPixelSize(this, R.attr.fieldMinimumHeight);
				imageView.setLayoutParams(params);
			}
			entityInfoText.setText(currentTask.describe());
			// The sort index is appended to the description on a new line.
			entityInfoText.setText(entityInfoText.getText() + "\nSortID: " + currentTask.getSortIndex());
			
			cashboxesSelectionBtn.setVisibility(View.VISIBLE);

			// Selects, from the loaded entity list, the entries named in the task. A non-empty
			// list then also replaces the button text, e.g. "Bar\nKitchen" shows as "Bar,
			// Kitchen".
			cashboxesSelectionBtn.setSelectedEntities(Cashbox.selectByNames(cashboxesSelectionBtn.getEntityList(), currentTask.getCashboxes()), true);
			if (currentTask.getCashboxes().length() > 0) {
				cashboxesSelectionBtn.setText(currentTask.getCashboxes().replace("\n", ", "));
            }
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Gallery result: reads the file path from the MediaStore DATA column of the first row and
		// stores it as the image path. Any exception is shown as a toast with its class and
		// message.
		if (requestCode == 2 && resultCode == RESULT_OK && null != data) {
			try {
				Uri selectedImage = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
				try {
					cursor.moveToFirst();
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					String imgPath = cursor.getString(columnIndex);
					currentTask.setImagePath(imgPath);
				}
				finally {
					cursor.close();
				}
			}
			catch (Exception e) {
				ToastHelper.showMessageText(this, e.getClass().toString() + " " + e.getMessage());
                e.printStackTrace();
			}
        }

		// Camera result: the captured file is resized only on RESULT_OK, but the stored URI is
		// cleared in every case so a later result cannot reuse it.
		if (requestCode == 4) {
			if(resultCode == Activity.RESULT_OK) {
				CameraUtils.resizeCapturedImage(asBaseActivity(), imageCaptureUri, resultPath -> applyImagePath(resultPath));
			}
			imageCaptureUri = Uri.EMPTY;
	    }

        // NFC result: the tag id is appended to the task number as a new line, or becomes the
        // number when it was empty. For example, "123" plus tag "45" gives "123\n45". The
        // duplicate test is a substring check on the whole number text.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            String tagID = data.getStringExtra("tagID");
            if (currentTask.getTaskNumber().contains(tagID)) {
                ToastHelper.showMessageWithDuration(this, R.string.txt_numberDuplicate, 900);
            } else {
                if (currentTask.getTaskNumber().length() == 0) {
                    currentTask.setTaskNumber(tagID);
                } else {
                    currentTask.setTaskNumber(currentTask.getTaskNumber() + "\n" + tagID);
                }
                updateDetailsPanel();
            }
        }
	}

	/**
	 * Does nothing when no scanner was created; the buttons are visible only for the camera
	 * scanner.
	 */
	public void onBarcodeScanBtnClick(View view) {
		if(barcodeScanner != null) {
			barcodeScanner.triggerScan(this, numberScanListener);
		}
	}

	public void onBarcodeScanSearchBtnClick(View view) {
		if(barcodeScanner != null) {
			barcodeScanner.triggerScan(this, searchScanListener);
		}
	}
	

	/**
	 * Clearing the text also triggers the TextWatcher, which rebuilds the list.
	 */
	public void onClearSearchBtnClick(View view) {
		searchEditText.setText("");
		updateDetailsPanel();
		refreshTaskListView();
	}

	/**
	 * hideKeyboard reports whether a keyboard was showing. The first press then only hides it and
	 * commits the edits, and a later press closes the screen; onPause saves pending edits on
	 * close.
	 */
	public void onCloseBtnClick(View view) {
		boolean hasVisibleKeyboard = hideKeyboard(true);
		if(!hasVisibleKeyboard) {
			finish();
		}
		else {
			if(currentTask.getId() != -1) {
				saveFieldsToCurrentTask();
				refreshTaskListView();
				updateDetailsPanel();
			}
		}
	}
	
	/**
	 * Saves, then swaps currentTask for a copy and appends the localized copy label unless the
	 * name already ends with it. If the label is "Copy", "Cleaning" becomes "Cleaning Copy", and
	 * copying that again keeps "Cleaning Copy".
	 */
	public void onCopyBtnClick(View view) {
		if(currentTask.getId() == -1) {
			ToastHelper.showMessageWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
			return;
		}
		
		saveFieldsToCurrentTask();
		
		currentTask = currentTask.copy();
		String copy = ContextManager.getString(R.string.lbl_copy);
		
		if(!currentTask.getName().endsWith(copy)) {
			// trim covers an empty name: "" + " " + label becomes just the label.
			currentTask.setName((currentTask.getName() + " " + copy).trim());
		}
		
		refreshTaskListView();
		updateDetailsPanel();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timerecording_tasks);

        edition = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION);

        newBtn        = findViewById(R.id.newBtn);
        copyBtn       = findViewById(R.id.copyBtn);
        deleteBtn     = findViewById(R.id.deleteBtn);
        protocolBtn   = findViewById(R.id.protocolBtn);
        searchEditText = findViewById(R.id.searchEditText);
        clearSearchBtn = findViewById(R.id.clearSearchBtn);
        barcodeScanSearchBtn = findViewById(R.id.barcodeScanSearchBtn);
        tasksListView = findViewById(R.id.timeRecordingTasksListView);
        detailsScrollView = findViewById(R.id.detailsScrollView);
        imageView       = findViewById(R.id.timeRecordingTaskImageView);
        colorView       = findViewById(R.id.timeRecordingTaskColorView);
        numberInput     = findViewById(R.id.timeRecordingTaskNumberInput);
        numberCreateBtn = findViewById(R.id.timeRecordingTaskNumberCreateBtn);
        nfcBtn          = findViewById(R.id.timeRecordingNfcBtn);
        barcodeScanBtn  = findViewById(R.id.timeRecordingBarcodeScanBtn);
        numberErrorText = findViewById(R.id.timeRecordingNumberErrorText);
        textShortInput  = findViewById(R.id.timeRecordingTaskTextShortInput);
        cashboxesSelectionBtn = findViewById(R.id.timeRecordingTaskCashboxesSelectionBtn);
        statusActiveTgBtn     = findViewById(R.id.timeRecordingTaskStatusActiveTgBtn);
        statusInactiveTgBtn   = findViewById(R.id.timeRecordingTaskStatusInactiveTgBtn);
        statusHiddenTgBtn     = findViewById(R.id.timeRecordingTaskStatusHiddenTgBtn);
        alterWorktimeSwitch   = findViewById(R.id.alterWorktimeSwitch);
        alterVisibleSwitch    = findViewById(R.id.alterVisibleSwitch);
		entityInfoText        = findViewById(R.id.timeEntityInfoText);
		
		allTasks = TimeRecordTask.getAll();

		// With no "taskId" extra the lookup uses -1, the same id the delete handler uses to get
		// the no-selection task.
		long taskId = getIntent().getLongExtra("taskId", -1);
		currentTask = TimeRecordTask.findById(taskId);

		if(isTablet()) {
			clearSearchBtn.setVisibility(View.GONE);
		}
		else {
			clearSearchBtn.setVisibility(View.VISIBLE);
		}
		
		// Every change of the search text rebuilds the filtered list.
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable s) {
				refreshTaskListView();
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
		});		
		
		// A Done or Next action from the soft keyboard (no key event) with non-empty text selects
		// the first filtered row. The action is reported as handled only in that case, even when
		// no row matched.
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean rc = false;
				if(event == null &&
						(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) 
						&& searchEditText.getText().length() > 0) {
					if(tasksListView.getAdapter().getCount() > 0) {
						saveFieldsToCurrentTask();
						currentTask = TimeRecordTask.findById(((TaskListAdapter) tasksListView.getAdapter()).getItemId(0));
						refreshTaskListView();
						updateDetailsPanel();
					}
					rc = true;
				}
				return rc;
			}
		});

		// Both scan buttons are shown only when the configured scanner is the camera driver.
		barcodeScanner = BarcodeScannerFactory.getScanner();
		
		if(barcodeScanner != null && barcodeScanner instanceof BarcodeScannerDriverCamera) {
			barcodeScanBtn.setVisibility(View.VISIBLE);
			barcodeScanSearchBtn.setVisibility(View.VISIBLE);
		}
		else {
			barcodeScanBtn.setVisibility(View.GONE);
			barcodeScanSearchBtn.setVisibility(View.GONE);
		}
		
		tasksListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Pending edits go to the old task before the clicked row becomes current.
				saveFieldsToCurrentTask();
				currentTask = TimeRecordTask.findById(((TaskListAdapter) tasksListView.getAdapter()).getItemId(position));
				refreshTaskListView();
				updateDetailsPanel();
			}
		});
		
		// Opens a small menu with gallery, camera, icon set and delete, placed at the image's
		// position on screen. Pending edits are saved first.
		imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				saveFieldsToCurrentTask();
				SelectionDialog dialog = new SelectionDialog(asBaseActivity());
				ButtonListAdapter adapter = new ButtonListAdapter(asBaseActivity(), dialog);

				adapter.addButton(getString(R.string.lbl_chooseImageGallery),  0, galleryListener);
				adapter.addButton(getString(R.string.lbl_takeImage),           0, cameraListener);
				adapter.addButton(getString(R.string.lbl_chooseImageIcon),     0, groupImageListener);
				adapter.addButton(getString(R.string.lbl_delete),              0, clearImageListener);

				dialog.setAdapter(adapter);
				dialog.setContainerMinHeight(20);
				dialog.setContainerWidth(300);
				dialog.setConfirmEnabled(true);
				dialog.setDimBackground(false);
				dialog.setCloseVisible(false);
				
				int[] screenPos = new int[2];
				imageView.getLocationOnScreen(screenPos); 
				dialog.setTopLeftMargins(screenPos[0], screenPos[1]);
				dialog.show();
			}
		});

		// The picked colour is applied when the dialog is dismissed. The listener can be attached
		// after show() because dismissal comes later.
		colorView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				saveFieldsToCurrentTask();
				
				final ColorPickerDialog dialog = new ColorPickerDialog(asBaseActivity());
				dialog.setColorHex(currentTask.getBgColor());
				dialog.show();
				
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						currentTask.setBgColor(dialog.getSelectedColorHex());
						updateDetailsPanel();
						refreshTaskListView();
					}
				});
			}
		});		
		
		// The list of cashboxes allows several or none. Its extra button reloads the list through
		// RefreshClickListener.
		cashboxesSelectionBtn.setEntities(RecordType.CASHBOX, Cashbox.collectCashboxNames(false, true), null);
		cashboxesSelectionBtn.setMultiselect(true);
		cashboxesSelectionBtn.setAllowEmpty(true);
		cashboxesSelectionBtn.setAdditionalButtonLabel(getString(R.string.lbl_refresh));
		cashboxesSelectionBtn.setAdditionalButtonDrawable(getResources().getDrawable(R.drawable.refresh));
		cashboxesSelectionBtn.setOnAdditionalButtonClickListener(new RefreshClickListener(this));
		// Each selection change is written into the task at once; clearing the selection has no
		// handler.
		cashboxesSelectionBtn.setOnSelectionChangedListener(new SelectionButtonWithLabel.SelectionChangedListener() {
			@Override
			public void onSelectionChanged(List selectedEntities) {
				saveFieldsToCurrentTask();
				updateDetailsPanel();
				refreshTaskListView();
			}

			@Override
			public void onSelectionCleared() {

			}
		});
				
		// Proposes the next free number: the largest task number that parses as a whole number,
		// plus one, across all tasks. Numbers that do not parse, such as multi-line or text
		// numbers, are skipped. With none it starts after 40000. Numbers "40005", "ABC" and "17"
		// give 40006; no numeric ones give 40001.
		numberCreateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				long largestNumber = 0;
				List<TimeRecordTask> list = TimeRecordTask.getAll();
				for(TimeRecordTask task : list) {
					try {
						long taskNumber = Long.parseLong(task.getTaskNumber());
						if(taskNumber > largestNumber) { 
							largestNumber = taskNumber;
						}
					} catch (NumberFormatException e) {
						// ignore
					}
				}
				if(largestNumber == 0) largestNumber = 40000;
				
				numberInput.setText(Long.toString(largestNumber + 1));
				saveFieldsToCurrentTask();
				updateDetailsPanel();
			}
		});
			
		// After recreation, the saved task id replaces the task from the intent, and a missing URI
		// falls back to Uri.EMPTY.
		if(savedInstanceState != null) {
			currentTask      = TimeRecordTask.findById(savedInstanceState.getLong("currTaskID"));
			imageCaptureUri  = savedInstanceState.getParcelable("createdImageFileUri");
			if(imageCaptureUri == null) imageCaptureUri = Uri.EMPTY;
		}

		rebuildListAdapter();
		// Checks the current task's row and scrolls it to the top of the list.
		if(currentTask != null) {
			int selectedPos = ((TaskListAdapter) tasksListView.getAdapter()).positionOf(currentTask.getId());
			
			tasksListView.setItemChecked(selectedPos, true);
			tasksListView.setSelectionFromTop(selectedPos, 0);
		}
		updateDetailsPanel();
	}

	/**
	 * Asks for confirmation; only result code 3 marks the task DELETED and switches to the
	 * no-selection task, and any other dismissal keeps it. The task is only given the DELETED
	 * status, not removed.
	 */
	public void onDeleteBtnClick(View view) {
		if(currentTask.getId() == -1) {
			ToastHelper.showMessageWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
			return;
		}
	
		final ActionDialog dialog = new ActionDialog( asBaseActivity());
		dialog.setActionButtonTextRes(R.string.lbl_deleteExclamation);
		dialog.setNeutralButtonTextRes(R.string.lbl_cancel);
		dialog.setMessageRes(R.string.txt_dataDeleteWarning);

		dialog.show();
		
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface xdialog) {
				if(dialog.getResultCode() == 3) {
					currentTask.setStatus(ObjectStatus.DELETED);

					ToastHelper.showMessageWithDuration(asBaseActivity(), R.string.txt_dataDeleteSuccess, 900);
					currentTask = TimeRecordTask.findById(-1L);
					
					refreshTaskListView();
					updateDetailsPanel();
				}
			}
		});
	}

	public void onDownBtnClick(View view) {
		if (currentTask.getId() == -1) {
			ToastHelper.showMessageWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
			return;
		}
		saveFieldsToCurrentTask();
		// Reorders through the adapter of the last refresh; the rebuild then shows the new order.
		taskAdapter.moveDown(currentTask);
		refreshTaskListView();
		updateDetailsPanel();
	}

	public void onNFCBtnClick(View view) {
		// Request code 3; the result carries the read tag in the "tagID" extra.
		Intent intent = new Intent(this, NFCActivity.class);
		startActivityForResult(intent, 3);
	}

	public void onNewBtnClick(View view) {
		saveFieldsToCurrentTask();

		// The new task is appended and made current, then scrolled to 50 px below the list top so
		// it is in view.
		currentTask = TimeRecordTask.createAppended(ContextManager.getString(R.string.lbl_new), true, true);
		refreshTaskListView();
		updateDetailsPanel();

		int pos = ((TaskListAdapter) tasksListView.getAdapter()).positionOf(currentTask.getId());			
		tasksListView.setSelectionFromTop(pos, 50);
	}

	/**
	 * Unregisters the sync listener and stops NFC listening, the pair of what onResume starts.
	 * Pending edits are then saved before DbManager post-processes the data.
	 */
	@Override
	protected void onPause() {
		ServiceSyncHelper.removeOnSyncFinishedListener(this, networkListener);

		if(nfcSensorDriver != null) {
			nfcSensorDriver.stopListening(this, nfcListener);
		}
		super.onPause();
		saveFieldsToCurrentTask();
		DbManager.postProcessData();
	}
	
	/**
	 * Opens the change log for this task, identified by the time-recording record type code and
	 * the task id.
	 */
	public void onProtocolBtnClick(View view) {
		if(currentTask.getId() == -1) {
			ToastHelper.showMessageWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
			return;
		}
		
		Intent i = new Intent(this, ProtocolActivity.class);
		i.putExtra("entityID", RecordType.TIMERECORDINGTASK.getCode());
		i.putExtra("entityRecordID", currentTask.getId());
		startActivity(i);
	}
	
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // When camera permission is granted, the capture is retried through cameraListener with a
        // null view, which captureImage does not use. Other denials show the camera rationale,
        // except for the storage request 999.
        if(CameraUtils.isCameraPermissionGranted(requestCode, permissions, grantResults)) {
            cameraListener.onClick(null);
        }
        else if (requestCode != 999) {
            ToastHelper.showMessage(this, R.string.txt_cameraPermissionRationale);
        }
    }

	/**
	 * Redraws the list and details after returning, for example from the NFC or protocol screen. A
	 * new NFC driver is created and started on each resume, but only for edition level 2 with a
	 * license of at least version 3.4.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		refreshTaskListView();
		updateDetailsPanel();

        ServiceSyncHelper.setOnSyncFinishedListener(this, networkListener);

		if (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2 && LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_4)) {
            nfcSensorDriver = NfcSensorDriverFactory.createDriver(Setting.NFCSENSOR_DRIVER_TYPE.getValue(), Setting.NFCSENSOR_DRIVER_ADDRESS.getValue());
            if (nfcSensorDriver != null) {
                nfcSensorDriver.startListening(this, nfcListener);
            }
        }
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The task id and camera URI are restored in onCreate.
		outState.putLong("currTaskID", currentTask.getId());
		outState.putParcelable("createdImageFileUri", imageCaptureUri);
	}	

	/**
	 * Each status toggle checks only itself and sets the status directly; only the list is
	 * refreshed because the details already show the toggles. The other two handlers follow the
	 * same pattern.
	 */
	public void onTaskStatusActiveTgBtnClick(View view) {
		statusHiddenTgBtn  .setChecked(false);			
		statusInactiveTgBtn.setChecked(false);			
		statusActiveTgBtn  .setChecked(true);			
		
		currentTask.setStatus(ObjectStatus.ACTIVE);
		refreshTaskListView();
	}

	public void onTaskStatusHiddenTgBtnClick(View view) {
		statusHiddenTgBtn  .setChecked(true);			
		statusInactiveTgBtn.setChecked(false);			
		statusActiveTgBtn  .setChecked(false);			

		currentTask.setStatus(ObjectStatus.INVISIBLE);
		refreshTaskListView();
	}

	public void onTaskStatusInactiveTgBtnClick(View view) {
		statusHiddenTgBtn  .setChecked(false);			
		statusInactiveTgBtn.setChecked(true);			
		statusActiveTgBtn  .setChecked(false);			

		currentTask.setStatus(ObjectStatus.INACTIVE);
		refreshTaskListView();
	}

	/**
	 * Same flow as onDownBtnClick, moving the task one place up.
	 */
	public void onUpBtnClick(View view) {
		if (currentTask.getId() == -1) {
			ToastHelper.showMessageWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
			return;
		}
		
		saveFieldsToCurrentTask();
		taskAdapter.moveUp(currentTask);
		refreshTaskListView();
		updateDetailsPanel();
	}

};

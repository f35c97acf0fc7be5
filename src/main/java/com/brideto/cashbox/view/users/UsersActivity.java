/*
 * Drives a master-detail screen for user records: a list filtered by user group and search text,
 * and editable fields for the selected user. The selected user is held in selectedUser, where id
 * -1 means nothing is selected. Most actions follow the same order: saveEditedFields copies user
 * edits into the model, then the selection or data changes, then rebuildUserList and
 * populateFields redraw. Images, passwords and NFC tags come back through onActivityResult. The
 * sync, NFC and dallaskey listeners are started in onResume and stopped in onPause, where edits
 * are also saved and DbManager.postProcessData runs.
 */
package com.brideto.cashbox.view.users;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brideto.cashbox.model.devices.barcodescanner.BarcodeScanner;
import com.brideto.cashbox.model.devices.barcodescanner.BarcodeScannerDriverCamera;
import com.brideto.cashbox.model.devices.barcodescanner.BarcodeScannerFactory;
import com.brideto.cashbox.model.devices.dallaskey.DallaskeyDriver;
import com.brideto.cashbox.model.devices.dallaskey.DallaskeyDriverFactory;
import com.brideto.cashbox.model.network.ServiceSyncHelper;
import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.ImageViewWithLabel;
import com.brideto.cashbox.view.general.NFCActivity;
import com.brideto.cashbox.view.general.PasswordActivity;
import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.cashbox.view.general.colorpicker.ColorPickerDialog;
import com.brideto.cashbox.view.general.colorpicker.ColorPickerPanelView;
import com.brideto.cashbox.view.main.ReceiptsSelectionActivity;
import com.brideto.cashbox.view.protocol.ProtocolActivity;
import com.brideto.cashbox.view.statistics.turnover.ProductsTurnoverActivity;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextImproved;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;
import com.brideto.devicedriverlib.nfcsensor.NfcSensorDriver;
import com.brideto.devicedriverlib.nfcsensor.NfcSensorDriverFactory;

import ui.adapter.EntryFilterAdapter;
import ui.adapter.EntrySpinnerAdapter;
import ui.adapter.UserListAdapter;

import app.devices.printing.ContextManager;
import app.devices.printing.DateInterval;
import app.devices.printing.ObjectStatus;
import app.devices.printing.PasswordUtil;

import app.db.DbManager;

import app.dialogs.AssetImageSelectionDialog;
import app.dialogs.BaseThemedActivity;
import app.dialogs.ButtonListAdapter;
import app.dialogs.CameraUtils;
import app.dialogs.SelectionDialog;

import java.util.List;

import app.model.AccessLevel;
import app.model.Cashbox;
import app.model.DuplicateNumberChecker;
import app.model.LicenseManager;
import app.model.RecordType;
import app.model.Setting;
import app.model.SettingsMenuItem;
import app.model.User;
import app.model.UserGroup;

import services.AppServiceLocator;

import app.ui2.ActionDialog;
import app.ui2.ToastHelper;
import app.ui2.UiUtils;

import app.util.FileHelper;
import app.util.Message;
import app.util.Utility;

public class UsersActivity extends BaseThemedActivity {
	/**
	 * Set in onCreate to the EDITION feature level reported by LicenseManager.
	 */
	int edition = 0;
	/**
	 * True when onCreate finds EDITION level 2 together with a licensed version of at least 3.4,
	 * the same test onResume uses before creating the NFC sensor driver.
	 */
	boolean networkModuleActive = false;
	
	private View newBtn;
	private View copyBtn;
	private View deleteBtn;
	private TextView userMgmtWarningText;
	private SpinnerWithLabel userGroupSelectionSpinner;
	private ListView userListView;
	private EditTextImproved searchEditText;
	private View clearSearchBtn;
	private ButtonWithScaledImage barcodeScanSearchBtn;
	/**
	 * The user whose details are shown; it starts as User.findById(-1). An id of -1 is treated
	 * throughout as no entry selected: it hides the detail table and blocks copy, delete, moving
	 * and the more-menu actions.
	 */
	private User selectedUser;
	private EditTextWithLabel userNameInput;
	private EditTextWithLabel userNumberInput;
	private ButtonWithScaledImage numberCreateBtn;
	private ButtonWithScaledImage nfcBtn;
	private ButtonWithScaledImage barcodeScanBtn;
	private TextView numberErrorText;
	private SpinnerWithLabel userGroupEditSpinner;
	private EditTextWithLabel userBirthdayInput;
	private EditTextWithLabel memoTextInput;
	private ToggleButtonWithScaledImage activeToggle;
	private ToggleButtonWithScaledImage inactiveToggle;
	private ToggleButtonWithScaledImage hiddenToggle;
	private ImageViewWithLabel userImageView;
	private SelectionButtonWithLabel passwordInput;
	private SelectionButtonWithLabel cashboxesSelectionBtn;
	private TextView entityInfoText;
	private ColorPickerPanelView userColorView;
	private ButtonWithScaledImage menuMoreBtn;
	/**
	 * Set from BarcodeScannerFactory in onCreate. The scan buttons are shown only when it is a
	 * BarcodeScannerDriverCamera, and the scan click handlers do nothing while it is null.
	 */
	BarcodeScanner barcodeScanner = null;
	/**
	 * Target of a pending camera capture; Uri.EMPTY means none is pending. It is kept in the saved
	 * instance state so a capture result can still be resized after the activity is recreated, and
	 * it is reset whenever request 3 returns.
	 */
	private Uri createdImageFileUri = Uri.EMPTY;

	/**
	 * Registered in onResume and removed in onPause; only the successful finished phase rebuilds
	 * the list, and every other phase leaves the screen as it is.
	 */
	private ServiceSyncHelper.OnSyncFinishedListener syncFinishedListener = new ServiceSyncHelper.OnSyncFinishedListener() {
		@Override
		public void onSyncPhaseChanged(ServiceSyncHelper.SyncPhase syncPhase) {
			if (syncPhase == ServiceSyncHelper.SyncPhase.E_SYNC_FINISHED_SUCCESS) {
				rebuildUserList();
			}
		}
	};

	private NfcSensorDriver.NfcTagListener nfcTagListener = new NfcSensorDriver.NfcTagListener() {
        @Override
		public void onTagDetected(String tagID, Message error) {
			if (error.isProblem()) {
				ToastHelper.showStatus(asBaseActivity(), error);
			}
			
			if (!error.isError()) {
				boolean found = false;
				
				for (User user : (List<User>) User.getAll()) {
					if (user.getStatus() == ObjectStatus.ACTIVE && user.hasMemoLine(tagID)) {
						// Edits of the previously selected user are saved before the selection
						// changes; populateFields would otherwise overwrite the inputs with the
						// new user's values.
						saveEditedFields();
						selectedUser = user;
						rebuildUserList(); //update selection
						populateFields();
						found = true;
					}
				}
				
				if (!found) {
					ToastHelper.showMessageTextWithDuration(asBaseActivity(), getString(R.string.lbl_notFound), 900);
				}
			}
		}

        @Override
		public void onReaderStatusChanged(boolean deviceFound) {
			// A reader appearing or disappearing redraws the fields, which also reruns
			// updateButtonVisibility.
			populateFields();
		}
	};
	
	private DallaskeyDriver.Listener dallaskeyListener = new DallaskeyDriver.Listener() {
        @Override
		public void onLogoff() {
			// do nothing
		}
		
        // Appends a key's tag id to the user number field, but only while that field has focus and
        // the tag id is non-empty. Without a real selection it signals an error. Pending edits are
        // saved first so the memo check sees the current text, and a tag already found as a memo
        // line is reported as a duplicate instead of being appended.
        @Override
		public void onLogin(User user, String tagID) {
            if (tagID != null && tagID.length() > 0 && userNumberInput.hasFocus()) {
                if (selectedUser == null || selectedUser.getId() == -1L) {
                    AppServiceLocator.getInstance().signalError();
                    ToastHelper.showMessageWithDuration(asBaseActivity(), R.string.txt_dataNoEntrySelected, 900);
                } else {
                    saveEditedFields();
                    if (selectedUser.hasMemoLine(tagID)) {
                        AppServiceLocator.getInstance().signalSuccess();
                        ToastHelper.showMessageWithDuration(asBaseActivity(), R.string.txt_numberDuplicate, 900);
                    } else {
                        AppServiceLocator.getInstance().signalSuccess();
                        // A newline separates entries unless the field is empty or already ends
                        // with one: 100 plus tag A7 gives 100, newline, A7, while an empty field
                        // simply gives A7.
                        userNumberInput.setText(userNumberInput.getText() + (userNumberInput.getText().length() <= 0 || userNumberInput.getText().toString().endsWith("\n") ? "" : "\n") + tagID);
                        userNumberInput.setSelection(userNumberInput.getText().length());
                        // Saving and repopulating carries the appended text into the model and
                        // reruns the duplicate-number check and the button visibility.
                        saveEditedFields();
                        populateFields();
                    }
                }
            }
        }
	};
	
	private NfcSensorDriver nfcSensorDriver = null;
	private DallaskeyDriver dallaskeyDriver = null;
	private boolean listRebuildInProgress = false;

    /**
     * The image menu's actions. Each ignores the view it is given, which lets
     * onRequestPermissionsResult run the camera action with a null view.
     */
    private final View.OnClickListener imageGalleryClickListener = view -> pickImageFromGallery(view);
    private final View.OnClickListener imageCameraClickListener = view -> createImageUri(view);
    private final View.OnClickListener imageIconClickListener = view -> showImageLibraryDialog(view);

    private final View.OnClickListener imageDeleteClickListener = view -> clearImage(view);

    /**
     * The three more-menu actions refuse to run without a selected user; otherwise each opens
     * another activity keyed by the user's id, and the protocol view also receives the USER record
     * type code.
     */
    private View.OnClickListener protocolClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (selectedUser.getId() == -1) {
                ToastHelper.showMessageWithDuration(asBaseActivity(), R.string.txt_dataNoEntrySelected, 900);
            } else {
                Intent intent = new Intent(asBaseActivity(), ProtocolActivity.class);
                intent.putExtra("entityID", RecordType.USER.getCode());
                intent.putExtra("entityRecordID", selectedUser.getId());
                startActivity(intent);
            }
        }
    };

    private View.OnClickListener turnoverClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (selectedUser.getId() == -1) {
                ToastHelper.showMessageWithDuration(asBaseActivity(), R.string.txt_dataNoEntrySelected, 900);
            } else {
                Intent intent = new Intent(asBaseActivity(), ProductsTurnoverActivity.class);
                intent.putExtra("userID", selectedUser.getId());
                // The turnover view opens on the current year, passed as the DateInterval enum
                // name.
                intent.putExtra("dateInterval", DateInterval.THIS_YEAR.name());
                startActivity(intent);
            }
        }
    };
    private View.OnClickListener receiptsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (selectedUser.getId() == -1) {
                ToastHelper.showMessageWithDuration(asBaseActivity(), R.string.txt_dataNoEntrySelected, 900);
            } else {
                Intent intent = new Intent(asBaseActivity(), ReceiptsSelectionActivity.class);
                intent.putExtra("userID", selectedUser.getId());
                intent.putExtra("showAllReceipts", true);
                intent.putExtra("allowReceiptCreation", true);
                startActivity(intent);
            }
        }
    };
	
	/**
	 * Appends a scanned barcode as a new line of the user number field, using the same newline
	 * rule as the dallaskey tag: an empty field becomes the barcode, and 7 or 7 followed by a
	 * newline becomes 7, newline, barcode.
	 */
	private BarcodeScanner.ResultListener barcodeAppendListener = new BarcodeScanner.ResultListener() {
        @Override
		public void onResult(String barcode) {
		    AppServiceLocator.getInstance().signalSuccess();
			userNumberInput.setText(userNumberInput.getText() + (userNumberInput.getText().length() == 0 || userNumberInput.getText().toString().endsWith("\n") ? "" : "\n") + barcode);
		}
	};
	/**
	 * Puts a scanned barcode into the search field, which rebuilds the filtered list through the
	 * TextWatcher. It then moves the cursor to the end and dispatches an Enter key-down to the
	 * activity.
	 */
	private BarcodeScanner.ResultListener barcodeSearchListener = new BarcodeScanner.ResultListener() {
        @Override
		public void onResult(String barcode) {
		    AppServiceLocator.getInstance().signalSuccess();
			searchEditText.setText(barcode);
			searchEditText.setSelection(searchEditText.getText().length(), searchEditText.getText().length());
			dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		}
	};

	// accessors for the listener classes of this package
	static SelectionButtonWithLabel getCashboxesSelection(UsersActivity activity) {
		return activity.cashboxesSelectionBtn;
	}

	static User getSelectedUser(UsersActivity activity) {
		return activity.selectedUser;
	}

	static void refreshListView(UsersActivity activity) {
		activity.rebuildUserList();
	}

	static void storeEditedFields(UsersActivity activity) {
		activity.saveEditedFields();
	}

	static void refreshFields(UsersActivity activity) {
		activity.populateFields();
	}

    /**
     * Builds the warning text from two independent checks, a missing admin user and a
     * SECURITY_HANDLING value other than 2, joined by a newline when both apply. The view is
     * hidden when neither applies. The text may carry links, and only the activateUserMgmt action
     * is handled.
     */
    private void updateUserMgmtWarning() { 
		String warnings = "";
		
		if (!User.hasAdminUser()) {
			warnings = getString(R.string.txt_userAdminMissingWarning);
		}
		if (Setting.SECURITY_HANDLING.getIntValue() != 2) {
			if (warnings.length() > 0) {
				warnings += "\n";
			}
			warnings += getString(R.string.txt_userMgmtNotActive);
		}
		
		UiUtils.setHtmlTextWithLinks(userMgmtWarningText, warnings, new UiUtils.UrlClickListener() {
            @Override
			public void onUrlClick(String urlAction) {
                if (urlAction.equals("activateUserMgmt")) {
                    // Switching SECURITY_HANDLING to 2 needs ALLOWED access to BASICSETTINGS;
                    // otherwise the no-permission text is shown with $1 replaced by that menu
                    // item's title.
                    if (!User.getLoggedIn().hasPermission(SettingsMenuItem.BASICSETTINGS, AccessLevel.ALLOWED)) {
                        ToastHelper.showMessageText(asBaseActivity(), getString(R.string.lbl_noPermissionFor).replace("$1", getString(SettingsMenuItem.BASICSETTINGS.getTitleRes())));
                    } else {
                        Setting.SECURITY_HANDLING.setLongValue(2L);
                        ToastHelper.showMessageTextWithDuration(asBaseActivity(), getString(R.string.lbl_enabled), 900);
                    }
                }
			}
		});

		if (warnings.length() > 0) {
			userMgmtWarningText.setVisibility(View.VISIBLE);
		} else {
			userMgmtWarningText.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Every control is first made visible and then hidden by the rules below, so a control ends up
	 * hidden if any rule hides it. The rules run in order: EDITION level 3, then missing CREATE or
	 * DELETE permission on USERS, then the license and setting checks for the number and NFC
	 * buttons.
	 */
	private void updateButtonVisibility() {
		
		updateUserMgmtWarning();
		
		newBtn.setVisibility(View.VISIBLE);
		copyBtn.setVisibility(View.VISIBLE);
		deleteBtn.setVisibility(View.VISIBLE);
		userImageView.setVisibility(View.VISIBLE);
		nfcBtn.setVisibility(View.VISIBLE);
		memoTextInput.setVisibility(View.VISIBLE);

		if (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 3) {
			newBtn.setVisibility(View.GONE);
			copyBtn.setVisibility(View.GONE);
			deleteBtn.setVisibility(View.GONE);
			userImageView.setVisibility(View.GONE);
			nfcBtn.setVisibility(View.GONE);
			memoTextInput.setVisibility(View.GONE);
		}
		
		if (!User.getLoggedIn().hasPermission(SettingsMenuItem.USERS, AccessLevel.CREATE)) {
			newBtn.setVisibility(View.GONE); 
			copyBtn.setVisibility(View.GONE);
		}
		if (!User.getLoggedIn().hasPermission(SettingsMenuItem.USERS, AccessLevel.DELETE)) {
			deleteBtn.setVisibility(View.GONE);
		}
		
		// INVISIBLE rather than GONE keeps the detail table's space in the layout while no user is
		// selected.
		if (selectedUser.getId() == -1) {
			findViewById(R.id.detailsTable).setVisibility(View.INVISIBLE);
		} else {
			findViewById(R.id.detailsTable).setVisibility(View.VISIBLE);
			
			// Below licensed version 3.4 both the number generator and the NFC button are hidden.
			// From 3.4 on, the NFC button also needs a non-empty NFCSENSOR_DRIVER_TYPE setting.
			if (LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_4)) {
				// number generation is offered only while no number is entered
				if (selectedUser.getUserNumber().length() == 0) {
					numberCreateBtn.setVisibility(View.VISIBLE);
				} else {
					numberCreateBtn.setVisibility(View.GONE);		
				}
				if (Setting.NFCSENSOR_DRIVER_TYPE.getValue().length() == 0) {
					nfcBtn.setVisibility(View.GONE);
				}
			} else {
				numberCreateBtn.setVisibility(View.GONE);
				nfcBtn.setVisibility(View.GONE);
			}
		}
	}
	
	private void pickImageFromGallery(View v) {
	    // When requestStoragePermission returns true, the gallery is not opened on this click. Its
	    // request code 999 is the one onRequestPermissionsResult leaves without a rationale
	    // message.
	    if (FileHelper.requestStoragePermission(asBaseActivity(), 999)) {
	        return;
        }
        try {
            Intent galleryIntent = new Intent(Intent.ACTION_PICK, 
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // Request code 1: onActivityResult reads the picked image's file path from the
            // MediaStore DATA column.
            startActivityForResult(galleryIntent, 1);
        } catch (ActivityNotFoundException e) {
            ToastHelper.showMessage(asBaseActivity(), R.string.txt_imageGalleryAppMissing);
        }
	}

	private void createImageUri(View v) {
	    // Request code 3; the returned Uri is kept so onActivityResult can resize the captured
	    // file.
	    createdImageFileUri = CameraUtils.startCameraCapture(asBaseActivity(), 3);
    }

	private void showImageLibraryDialog(View v) {
        AssetImageSelectionDialog dialog = new AssetImageSelectionDialog(asBaseActivity());
        dialog.addAssetImage("creatureimages", getString(R.string.lbl_images));
        dialog.addAssetImage("icons", getString(R.string.lbl_icons));
        dialog.setIconSize(100);
        dialog.setShowLabels(false);
        // Preselects the current image; ImageDialogDismissListener writes getSelectedImage back to
        // the user on every dismiss.
        dialog.setSelectedImage(getSelectedUser(this).getImagePath());
        dialog.setOnDismissListener(new ImageDialogDismissListener(this, dialog));
        dialog.show();
	}
	/**
	 * An empty path clears the image, and the list is rebuilt so its entries pick up the change.
	 */
	private void clearImage(View v) {
		selectedUser.setImagePath("");
		populateFields();
		rebuildUserList();		
	}
    /**
     * Receives the image name from CameraUtils.resizeCapturedImage after a camera capture.
     */
    private void setImageName(String imageName) {
        selectedUser.setImagePath(imageName);
        rebuildUserList();
        populateFields();
    }
	
	/**
	 * Saves edits first, then opens a small, undimmed menu of four image actions anchored at the
	 * image view's screen position.
	 */
	private void showImageMenu(View v) {
		saveEditedFields();
		SelectionDialog dialog = new SelectionDialog(asBaseActivity());
		ButtonListAdapter adapter = new ButtonListAdapter(asBaseActivity(), dialog);
		
		adapter.addButton(getString(R.string.lbl_chooseImageGallery), 0, imageGalleryClickListener);
		adapter.addButton(getString(R.string.lbl_takeImage), 0, imageCameraClickListener);
		adapter.addButton(getString(R.string.lbl_chooseImageIcon), 0, imageIconClickListener);
		adapter.addButton(getString(R.string.lbl_delete), 0, imageDeleteClickListener);

		dialog.setAdapter(adapter);
		dialog.setContainerMinHeight(20);
		dialog.setContainerWidth(300);
		dialog.setConfirmEnabled(true);
		dialog.setDimBackground(false);
		dialog.setCloseVisible(false);
		int pos[] = new int[2];
		userImageView.getLocationOnScreen(pos);
		dialog.setTopLeftMargins(pos[0], pos[1]);
		dialog.show();		
	}

	/**
	 * Recreates the list adapter for the current group filter and search text, then restores the
	 * checked row and the scroll position. The flag makes a call that arrives while a rebuild is
	 * running return at once; the flag is cleared only at the end.
	 */
	private void rebuildUserList() {
		if (listRebuildInProgress) {
			return;
		} else {
			listRebuildInProgress = true;
		}
		
		updateUserMgmtWarning();
		
		// The scroll position is captured as the first visible index plus its child's offset below
		// the top padding. For example, child top 12 with padding 4 gives 8, so
		// setSelectionFromTop can put the same row back at the same pixel offset.
		int firstVisiblePosition = userListView.getFirstVisiblePosition();
		int top = 0;
		
		View firstChild = userListView.getChildAt(0);
		if (firstChild == null) {
			top = 0;
		} else {
			top = firstChild.getTop();
			top = top - userListView.getPaddingTop();
		}
		
		updateListAdapter();
		
		int pos = ((UserListAdapter)userListView.getAdapter()).indexOfId(selectedUser.getId());
		
		if (pos >= 0) {
			userListView.setItemChecked(pos, true);
		}
	
		// When the list sits at its top and the selected user is further down, the list scrolls so
		// that user appears half the list height from the top; a 600 px list gives an offset of
		// 300. Otherwise the old scroll position is kept.
		if (firstVisiblePosition == 0 && pos > 0) {
			// scroll to center
			userListView.setSelectionFromTop(pos, userListView.getHeight() / 2);
		} else {
			userListView.setSelectionFromTop(firstVisiblePosition, top);
		}
		
		listRebuildInProgress = false;
	}

	/**
	 * Copies into selectedUser only the inputs that report a user edit or a pending selection;
	 * nothing is written while no user is selected. Callers run it before switching selectedUser,
	 * because populateFields overwrites every input from the model.
	 */
	private void saveEditedFields() {
		if (selectedUser.getId() == -1) {
			// do nothing
		} else {
			if (userNumberInput.isUserEdited()) { 
				selectedUser.setUserNumber(userNumberInput.getTextAndResetEdited(true).toString());
			}
			if (userNameInput.isUserEdited()) { 
				selectedUser.setUserName(userNameInput.getTextAndResetEdited(true).toString());
			}
			if (userBirthdayInput.isUserEdited()) { 
				// The birthday text is parsed in the dotted date format that populateFields uses
				// to display it.
				selectedUser.setBirthday(Utility.parseDateTime(userBirthdayInput.getTextAndResetEdited(true).toString(), Utility.DATE_FORMAT_DOTTED, true));
			}
			if (userGroupEditSpinner.isSelectionChanged()) {
				selectedUser.setUserGroupID(userGroupEditSpinner.getSelectedId(true));
				// A group selection that yields -1 falls back to the first item in the spinner.
				// For example, -1 with a first item of id 4 stores 4; with an empty spinner the
				// value stays -1.
				if (selectedUser.getUserGroupID() == -1 && userGroupEditSpinner.getAdapter().getCount() > 0) {
					selectedUser.setUserGroupID(userGroupEditSpinner.getAdapter().getItemId(0));
				}
			}
			if (memoTextInput.isUserEdited()) { 
				selectedUser.setMemoText(memoTextInput.getTextAndResetEdited(true).toString());
			}
			if (cashboxesSelectionBtn.isSelectionPending()) {
                // The selected cashboxes are stored as one string through Cashbox.joinNames;
                // populateFields shows it with newlines replaced by commas.
                selectedUser.setCashboxes(Cashbox.joinNames(cashboxesSelectionBtn.getSelectedList(true)));
			}
		}
	}

	/**
	 * Replaces both group spinner adapters so they reflect the current groups, then reselects the
	 * previously selected group by id. An id that is no longer present leaves the adapter's
	 * default selection. Called from onResume before the list is rebuilt.
	 */
	private void reloadAdapters() {
		long selectedUserGroupID = userGroupEditSpinner.getSelectedItemId();
		userGroupEditSpinner.setAdapter(new EntrySpinnerAdapter(this));
		int index = ((EntrySpinnerAdapter)userGroupEditSpinner.getAdapter()).indexOfId(selectedUserGroupID);
		if (index >= 0) {
			userGroupEditSpinner.setSelection(index, false, true);
		}

		long selectedTypeID = userGroupSelectionSpinner.getSelectedItemId();
		userGroupSelectionSpinner.setAdapter(new EntryFilterAdapter(this));
		index = ((EntryFilterAdapter)userGroupSelectionSpinner.getAdapter()).indexOfId(selectedTypeID);
		if (index >= 0) {
			userGroupSelectionSpinner.setSelection(index, false, true);
		}
	}
	
	/**
	 * The list adapter is built from the group filter's selected id and the search text, so a
	 * change to either takes effect only through rebuildUserList.
	 */
	private void updateListAdapter() {
		long selectedUserGroupID = userGroupSelectionSpinner.getSelectedItemId();
		userListView.setAdapter(new UserListAdapter(this, selectedUserGroupID, searchEditText.getText().toString()));
	}

	/**
	 * Rewrites every detail input from selectedUser, so it must follow saveEditedFields whenever
	 * pending edits matter. It also reruns updateButtonVisibility and the duplicate-number check.
	 */
	private void populateFields() {
		updateButtonVisibility();

		entityInfoText.setText(selectedUser.describe());
		userImageView.setImagePath(selectedUser.getImagePath(), 200, 200);
		
		userNumberInput.setTextKeepSelection(selectedUser.getUserNumber(), true);
		userNameInput.setTextKeepSelection(selectedUser.getUserName(), true);
		userBirthdayInput.setTextKeepSelection(Utility.formatDateTime(selectedUser.getBirthday(), Utility.DATE_FORMAT_DOTTED), true);
		memoTextInput.setTextKeepSelection(selectedUser.getMemoText(), true);
		userColorView.setColor(selectedUser.getBgColorOr(0));
		
		// check the user numbers for duplicates
		Message duplicateNumbersMessage = DuplicateNumberChecker.findDuplicateNumbers(selectedUser.getUserNumber(), selectedUser);
		// Only an error from the duplicate check shows its text below the number field; any other
		// result hides that text.
		if (duplicateNumbersMessage.isError()) {
			numberErrorText.setVisibility(View.VISIBLE);
			numberErrorText.setText(duplicateNumbersMessage.getText());
		} else {
			numberErrorText.setVisibility(View.GONE);
		}
	
		// Only a masked form of the password is shown; a new password comes from PasswordActivity
		// through request code 5.
		passwordInput.setText(PasswordUtil.maskPassword(selectedUser.getPassword()));
		passwordInput.setTypeface(Typeface.MONOSPACE);
		
		int index = ((EntrySpinnerAdapter)userGroupEditSpinner.getAdapter()).indexOfId(selectedUser.getUserGroupID());
		if (index >= 0) {
			userGroupEditSpinner.setSelection(index, false, true);
		}

		// For the three known statuses exactly one toggle is checked; any other status leaves the
		// toggles as they were.
		switch (selectedUser.getStatus()) {
		case ACTIVE:
			activeToggle.setChecked(true);
			inactiveToggle.setChecked(false);
			hiddenToggle.setChecked(false);
			break;
		case INACTIVE:
			activeToggle.setChecked(false);
			inactiveToggle.setChecked(true);
			hiddenToggle.setChecked(false);
			break;
		case INVISIBLE:
			activeToggle.setChecked(false);
			inactiveToggle.setChecked(false);
			hiddenToggle.setChecked(true);
			break;
		default:
			break;
		}
		
		// The cashbox selection needs both the NETWORK feature and licensed version 3.6 or later.
		// Saved names are matched against the button's entity list, and a non-empty value is shown
		// joined with commas, so lines A and B read A, B.
		if (LicenseManager.hasFeature(LicenseManager.Feature.NETWORK) && LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_6)) {
			cashboxesSelectionBtn.setVisibility(View.VISIBLE);
			cashboxesSelectionBtn.setSelectedEntities(Cashbox.selectByNames(cashboxesSelectionBtn.getEntityList(), selectedUser.getCashboxes()), true);
			if (selectedUser.getCashboxes().length() > 0) {
				cashboxesSelectionBtn.setText(selectedUser.getCashboxes().replace("\n", ", "));
			}
		} else {
			cashboxesSelectionBtn.setVisibility(View.GONE);					
		}
		
		// enable/disable elements related to adminGroup permissions
		if (User.isLoggedIn() && !User.getLoggedIn().isAdminGroup() && selectedUser.isAdminGroup()) {
			// A logged-in user outside the admin group who views an admin-group user gets every
			// input read-only or disabled. The else branch re-enables all of them, which is needed
			// because the same views serve every selection.
			userImageView.setEnabled(false);
			userNumberInput.setIsReadonly(true);
			numberCreateBtn.setEnabled(false);
			nfcBtn.setEnabled(false);
			userNameInput.setIsReadonly(true);
			userGroupEditSpinner.setIsReadonly(true);
			passwordInput.setIsReadonly(true);
			userBirthdayInput.setIsReadonly(true);
			memoTextInput.setIsReadonly(true);
			userColorView.setEnabled(false);
			activeToggle.setEnabled(false);
			inactiveToggle.setEnabled(false);
			hiddenToggle.setEnabled(false);
			cashboxesSelectionBtn.setIsReadonly(true);
		} else {
			userImageView.setEnabled(true);
			userNumberInput.setIsReadonly(false);
			numberCreateBtn.setEnabled(true);
			nfcBtn.setEnabled(true);
			userNameInput.setIsReadonly(false);
			userGroupEditSpinner.setIsReadonly(false);
			passwordInput.setIsReadonly(false);
			userBirthdayInput.setIsReadonly(false);
			memoTextInput.setIsReadonly(false);
			userColorView.setEnabled(true);
			activeToggle.setEnabled(true);
			inactiveToggle.setEnabled(true);
			hiddenToggle.setEnabled(true);
			cashboxesSelectionBtn.setIsReadonly(false);
		}
	}
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Gallery result: the picked content Uri is resolved to a file path through the MediaStore
		// DATA column and stored as the image path. Any exception is shown as a toast with its
		// class and message.
		if (requestCode == 1 && resultCode == RESULT_OK && null != data) {
			try {
				Uri selectedImage = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				// Get the cursor
				Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
				try {
					// Move to first row
					cursor.moveToFirst();

					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					String imagePath = cursor.getString(columnIndex);

					selectedUser.setImagePath(imagePath);
				} finally {
					cursor.close();
				}
			} catch (Exception e) {
				ToastHelper.showMessageText(this, e.getClass().toString() + " " + e.getMessage());
				e.printStackTrace();
			}
		}
		// Camera result: the captured file is resized only on RESULT_OK and its name applied
		// through setImageName. The pending Uri is cleared for any result code.
		if (requestCode == 3) {
			if (resultCode == RESULT_OK) {
			    CameraUtils.resizeCapturedImage(asBaseActivity(), createdImageFileUri, imageName -> setImageName(imageName));
			}
			createdImageFileUri = Uri.EMPTY;
		}

		if (requestCode == 5 && resultCode == RESULT_OK) {
			// Password result: the plain text from the pw extra is handed to setPasswordPlain, and
			// the fields are redrawn to show its mask.
			selectedUser.setPasswordPlain(data.getStringExtra("pw"));
			populateFields();
		}
		
		if (requestCode == 6 && resultCode == RESULT_OK) {
			String tagID = data.getStringExtra("tagID");
			// NFC result: a tag found anywhere in the current number text is reported as a
			// duplicate. Otherwise the tag becomes the number, or is appended after a newline, so
			// 5 and tag T give 5, newline, T.
			if (selectedUser.getUserNumber().contains(tagID)) {
				ToastHelper.showMessageWithDuration(this, R.string.txt_numberDuplicate, 900);
			} else if (selectedUser.getUserNumber().length() == 0) {
				selectedUser.setUserNumber(tagID);
			} else {
				selectedUser.setUserNumber(selectedUser.getUserNumber() + "\n" + tagID);
			}
		}
	}
    
    @Override
	public void onBackPressed() {
		// Returns the selected user's id to the caller, -1 when none is selected.
		Intent data = new Intent();
		data.putExtra("userID", selectedUser.getId());
		setResult(RESULT_OK, data);
		super.onBackPressed();
	}

	public void onBarcodeScanBtnClick(View v) {
		if (barcodeScanner != null) {
			barcodeScanner.triggerScan(this, barcodeAppendListener);
		}
	}

	public void onBarcodeScanSearchBtnClick(View v) {
		if (barcodeScanner != null) {
			barcodeScanner.triggerScan(this, barcodeSearchListener);
		}
	}
	
	public void onClearSearchBtnClick(View v) {
		searchEditText.setText("");
		dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	public void onCloseBtnClick(View v) {
		// When hideKeyboard(true) returns true, the press only closes the keyboard and commits
		// pending edits. Otherwise the activity finishes with the selected user's id as its
		// result.
		if (hideKeyboard(true)) {
			if (selectedUser.getId() != -1) {
				saveEditedFields();
				populateFields();
				rebuildUserList();
			}
		} else {
			Intent data = new Intent();
			data.putExtra("userID", selectedUser.getId());
			setResult(RESULT_OK, data);
			finish();
		}
	}

	/**
	 * Refuses without a selection, and refuses admin-group users for a logged-in non-admin.
	 * Otherwise it saves edits and selects a copy of the user. The copy label is appended unless
	 * the name already ends with it: with label Copy, Bar becomes Bar Copy but Bar Copy stays
	 * unchanged.
	 */
	public void onCopyBtnClick(View v) {
		if (selectedUser.getId() == -1) {
			ToastHelper.showMessageWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
		} else if (User.isLoggedIn() && !User.getLoggedIn().isAdminGroup() && selectedUser.isAdminGroup()) {
			ToastHelper.showMessageTextWithDuration(asBaseActivity(), getString(R.string.lbl_notAllowed), 900);
		} else {
			saveEditedFields();
			
			selectedUser = selectedUser.copy();
			String copyStr = ContextManager.getString(R.string.lbl_copy);
			String name = selectedUser.getUserName();
			if (!name.endsWith(copyStr)) {
				name += " " + copyStr;
				selectedUser.setUserName(name.trim());
			}
			
			rebuildUserList();
			populateFields();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_users);
		
		edition = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION);
		networkModuleActive = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2
				&& LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_4);

		newBtn = findViewById(R.id.newBtn);
		copyBtn = findViewById(R.id.copyBtn);
		deleteBtn = findViewById(R.id.deleteBtn);
		userMgmtWarningText = findViewById(R.id.userMgmtWarningTextView);
		userGroupSelectionSpinner = findViewById(R.id.userGroupSelectionSpinner);
		userListView = findViewById(R.id.userListView);
		searchEditText = findViewById(R.id.searchEditText);
		clearSearchBtn = findViewById(R.id.clearSearchBtn);
		barcodeScanSearchBtn = findViewById(R.id.barcodeScanSearchBtn);
		userNameInput = findViewById(R.id.userNameInput);
		userNumberInput = findViewById(R.id.userNumberInput);
		numberCreateBtn = findViewById(R.id.numberCreateBtn);
		nfcBtn = findViewById(R.id.nfcBtn);
		barcodeScanBtn = findViewById(R.id.barcodeScanBtn);
		numberErrorText = findViewById(R.id.numberErrorText);
		userBirthdayInput = findViewById(R.id.userBirthdayInput);
		userGroupEditSpinner = findViewById(R.id.userGroupEditSpinner);
		memoTextInput = findViewById(R.id.memoTextInput);
		activeToggle = findViewById(R.id.userStatusActiveTgBtn);
		inactiveToggle = findViewById(R.id.userStatusInactiveTgBtn);
		hiddenToggle = findViewById(R.id.userStatusHiddenTgBtn);
		userImageView = findViewById(R.id.userImageView);
		passwordInput = findViewById(R.id.passwordTextInput);
		cashboxesSelectionBtn = findViewById(R.id.cashboxesSelectionBtn);
		entityInfoText = findViewById(R.id.entityInfoText);
		userColorView = findViewById(R.id.userColorView);
		menuMoreBtn = findViewById(R.id.menuMoreBtn);

		// Starts with the no-selection record; a saved id from the instance state replaces it at
		// the end of onCreate.
		selectedUser = User.findById(-1);
		
		if (isTablet()) {
			clearSearchBtn.setVisibility(View.GONE);
		} else {
			clearSearchBtn.setVisibility(View.VISIBLE);
		}

		barcodeScanner = BarcodeScannerFactory.getScanner();
		// Only a camera-based scanner gets on-screen scan buttons; with no scanner or any other
		// type, both buttons are hidden.
		if (barcodeScanner == null || !(barcodeScanner instanceof BarcodeScannerDriverCamera)) {
			barcodeScanBtn.setVisibility(View.GONE);
			barcodeScanSearchBtn.setVisibility(View.GONE);
		} else {
			barcodeScanBtn.setVisibility(View.VISIBLE);
			barcodeScanSearchBtn.setVisibility(View.VISIBLE);
		}

		// Every text change rebuilds the list, so it follows the search text as it is typed.
		searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
			public void afterTextChanged(Editable arg0) {
            	rebuildUserList();
			}
	
            @Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	            // empty
			}
	
            @Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
	            // empty
			}
		});
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A DONE or NEXT action that arrives without a key event, with non-empty search
                // text, selects the first list entry after saving edits of the previous selection.
                // The action is consumed even when the list is empty.
                if (event == null && (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) && searchEditText.getText().length() > 0) {
					if (userListView.getAdapter().getCount() > 0) {
						saveEditedFields();
						selectedUser = (User) ((UserListAdapter)userListView.getAdapter()).getItem(0);
						rebuildUserList();
						populateFields();
					}
					return true;
				}
				return false;
			}
		});
		userNumberInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
			public void onFocusChange(View v, boolean hasFocus) {
                // Leaving the number field commits it and reruns the duplicate check through
                // populateFields.
                if (!hasFocus) {
                    saveEditedFields();
                    populateFields();
                }
			}
		});
		// Proposes one more than the largest purely numeric user number: numbers 10003, 42 and A1
		// give 10004. When none parses to a positive value it starts at 10000, giving 10001.
		// Numbers with several lines do not parse and are skipped.
		numberCreateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
				long maxNumber = 0;
				for (User user : (List<User>) User.getUsers(false)) {
					try {
						long num  = Long.parseLong(user.getUserNumber());
						if (num > maxNumber) {
							maxNumber = num;
						}
					} catch (NumberFormatException e) {
						// ignore
					}
				}
				if (maxNumber == 0) {
					maxNumber = 10000;
				}
				userNumberInput.setText(Long.toString(maxNumber + 1));
				saveEditedFields();
				populateFields();
			}
		});

		// Clicking a row saves edits of the old selection before switching, then rebuilds the list
		// to move the checked mark and redraws the fields.
		userListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				saveEditedFields();
				selectedUser = (User) ((UserListAdapter)userListView.getAdapter()).getItem(position);
				rebuildUserList();
				populateFields();
			}
		});
		// The status toggles act as a radio group: each click checks its own toggle, unchecks the
		// other two, stores the status and rebuilds the list.
		activeToggle.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View view) {
				activeToggle.setChecked(true);
				inactiveToggle.setChecked(false);
				hiddenToggle.setChecked(false);
				selectedUser.setStatus(ObjectStatus.ACTIVE);
				rebuildUserList();
			}
		});
		inactiveToggle.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View view) {
				activeToggle.setChecked(false);
				inactiveToggle.setChecked(true);
				hiddenToggle.setChecked(false);
				selectedUser.setStatus(ObjectStatus.INACTIVE);
				rebuildUserList();
			}
		});
		hiddenToggle.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View view) {
				activeToggle.setChecked(false);
				inactiveToggle.setChecked(false);
				hiddenToggle.setChecked(true);
				selectedUser.setStatus(ObjectStatus.INVISIBLE);
				rebuildUserList();
			}
		});

		userGroupSelectionSpinner.setMinimumHeight(0);
		userGroupSelectionSpinner.setOnItemSelectedListener(new SpinnerWithLabel.SpinnerItemSelectedListener() {
            @Override
			public void onItemSelected(SpinnerWithLabel spinner, View itemView, int position, long id) {
				// Changes run only while userInteracted is true; pending edits are saved before
				// the list is rebuilt for the new group filter.
				if (userInteracted) {
				    saveEditedFields();
					rebuildUserList();
					populateFields();
				}
			}
		});
		userNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			    // Runs on both gaining and losing focus, committing the name and rebuilding the
			    // list with it.
			    saveEditedFields();
				rebuildUserList();
				populateFields();
			}
		});
		userImageView.setOnClickListener(v -> showImageMenu(v));
		userGroupEditSpinner.setOnItemSelectedListener(new SpinnerWithLabel.SpinnerItemSelectedListener() {
			@Override
			public void onItemSelected(SpinnerWithLabel spinner, View itemView, int position, long id) {
				if (userInteracted) {
					UserGroup selectedGroup = UserGroup.getById(id);
					// A logged-in non-admin who chooses an admin group is undone by reselecting
					// the user's stored group, and the spinner's new value is not saved.
					if (User.isLoggedIn() && !User.getLoggedIn().isAdminGroup() && selectedGroup.isAdmin()) {
						// illegal selection - revert selection
						int index = ((EntrySpinnerAdapter) userGroupEditSpinner.getAdapter()).indexOfId(selectedUser.getUserGroupID());
						userGroupEditSpinner.setSelection(index, false, true);
						ToastHelper.showMessageTextWithDuration(asBaseActivity(), getString(R.string.lbl_notAllowed), 900);
					} else {
	                    saveEditedFields();
	                    rebuildUserList();
	                    populateFields();
					}
				}
			}
		});
		passwordInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 5; onActivityResult turns the result's pw extra into the new
				// password.
				Intent i = new Intent(asBaseActivity(), PasswordActivity.class);
				i.putExtra("message", R.string.txt_passwordNew);
				i.putExtra("allowExit", true);
				startActivityForResult(i, 5);
			}
		});
		// The cashbox button starts with the names from collectCashboxNames and allows several or
		// no cashboxes to be selected. Its extra refresh button is handled by
		// AdditionalButtonListener, which reloads these names.
		cashboxesSelectionBtn.setEntities(RecordType.CASHBOX, Cashbox.collectCashboxNames(false, true), null);
		cashboxesSelectionBtn.setMultiselect(true);
		cashboxesSelectionBtn.setAllowEmpty(true);
		cashboxesSelectionBtn.setAdditionalButtonLabel(getString(R.string.lbl_refresh));
		cashboxesSelectionBtn.setAdditionalButtonDrawable(getResources().getDrawable(R.drawable.refresh));
		cashboxesSelectionBtn.setOnAdditionalButtonClickListener(new AdditionalButtonListener(this));
		// A change of cashbox selection is committed at once, since saveEditedFields picks it up
		// through isSelectionPending.
		cashboxesSelectionBtn.setOnSelectionChangedListener(new SelectionButtonWithLabel.SelectionChangedListener() {
			@Override
			public void onSelectionChanged(List entityList) {
				saveEditedFields();
				populateFields();
				rebuildUserList();
			}

			@Override
			public void onSelectionCleared() {
				// not used
			}
		});
		userColorView.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View view) {
                // Edits are saved before the color dialog opens; on dismiss, the dialog's hex
                // color is stored and the fields are redrawn.
                saveEditedFields();
                ColorPickerDialog dialog = new ColorPickerDialog(asBaseActivity());
                dialog.setColorHex(selectedUser.getBgColor());
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        selectedUser.setBgColor(dialog.getSelectedColorHex());
                        populateFields();
                    }
                });
                dialog.show();
			}
		});
		
		// Restoring happens after all listeners exist. The group filter is set by position, and
		// the list itself is built later in onResume.
		if (savedInstanceState != null) {
			selectedUser = User.findById(savedInstanceState.getLong("userID"));
			userGroupSelectionSpinner.setSelection(savedInstanceState.getInt("userGroupSpinnerPosition"), false, true);
			createdImageFileUri = savedInstanceState.getParcelable("createdImageFileUri");
			if (createdImageFileUri == null) {
			    createdImageFileUri = Uri.EMPTY;
            }
		}
	}
	
	/**
	 * Refuses without a selection, and refuses admin-group users for a logged-in non-admin;
	 * otherwise it asks for confirmation in a dialog.
	 */
	public void onDeleteBtnClick(View v) {
		if (selectedUser.getId() == -1) {
			ToastHelper.showMessageWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
		} else if (User.isLoggedIn() && !User.getLoggedIn().isAdminGroup() && selectedUser.isAdminGroup()) {
			ToastHelper.showMessageTextWithDuration(asBaseActivity(), getString(R.string.lbl_notAllowed), 900);
		} else {
			final ActionDialog dialog = new ActionDialog(asBaseActivity());
			dialog.setActionButtonTextRes(R.string.lbl_deleteExclamation);
			dialog.setNeutralButtonTextRes(R.string.lbl_cancel);
			dialog.setMessageRes(R.string.txt_dataDeleteWarning);
			dialog.show();
	
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
				public void onDismiss(DialogInterface dialogInterface) {
                    // Only result code 3 deletes. The next list entry is picked before markDeleted
                    // so the selection moves on. With zero-based positions, deleting position 4 of
                    // 5 finds no follower and falls back to the no-selection record.
                    if (dialog.getResultCode() == 3) {
						int position = ((UserListAdapter)userListView.getAdapter()).indexOfId(selectedUser.getId());
						User followingUser = null;
						if (position < userListView.getCount() - 1) {
							followingUser = (User) userListView.getItemAtPosition(position + 1);
						}
						if (followingUser == null) {
							followingUser = User.findById(-1);
						}
						
						Message statusMessage = selectedUser.markDeleted();
						if (statusMessage.isProblem()) { 
							ToastHelper.showMessageText(asBaseActivity(), statusMessage.getText());
						} else {
							ToastHelper.showMessageWithDuration(asBaseActivity(), R.string.txt_dataDeleteSuccess, 900);
						}
						selectedUser = followingUser;
	
						rebuildUserList();
						populateFields();
					}
				}
			});
		}
	}

	/**
	 * Moves the selected user one place down by swapping sort indexes with the next user in the
	 * shown list. With equal indexes the selected one is first decreased so the swap changes the
	 * order: both at 5 gives selected 4, then the swap leaves the following user at 4 and the
	 * selected user at 5.
	 */
	public void onDownBtnClick(View v) {
		if (selectedUser.getId() == -1) {
			ToastHelper.showMessageWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
		} else {
			saveEditedFields();
			User followingUser = null;
			boolean takeNextUser = false;
			for (Object item : ((UserListAdapter)userListView.getAdapter()).getUsers()) {
				User user = (User) item;
				if (takeNextUser) {
					followingUser = user;
					break;
				} else if (user.getId() == selectedUser.getId()) {
					takeNextUser = true;
				}
			}
	
			// Nothing happens when the selected user is the last entry.
			if (followingUser == null) {
				return;
			}
	
			// exchange SortIndexes
			if (followingUser.getSortIndex() == selectedUser.getSortIndex()) {
				selectedUser.setSortIndex(selectedUser.getSortIndex() - 1);
			}
			int otherSortIndex = followingUser.getSortIndex();
			followingUser.setSortIndex(selectedUser.getSortIndex());
			selectedUser.setSortIndex(otherSortIndex);
	
			rebuildUserList();
			populateFields();
		}
	}

	/**
	 * Offers only the actions the logged-in user has ALLOWED access to, in a menu placed at the
	 * more button's screen position. The dialog is shown even when no action qualifies.
	 */
	public void onMenuMoreBtnClick(View v) {
		SelectionDialog dialog = new SelectionDialog(this);
		ButtonListAdapter adapter = new ButtonListAdapter(this, dialog);
		
		if (User.getLoggedIn().hasPermission(SettingsMenuItem.PROTOCOL, AccessLevel.ALLOWED)) {
            adapter.addButton(getString(R.string.lbl_protocol), R.drawable.protocol, protocolClickListener);
        }
        if (User.getLoggedIn().hasPermission(SettingsMenuItem.STATISTICS_PRODUCTTURNOVER, AccessLevel.ALLOWED)) {
            adapter.addButton(getString(R.string.lbl_statisticsProductTurnover), R.drawable.statistics, turnoverClickListener);
        }
        if (User.getLoggedIn().hasPermission(SettingsMenuItem.RECEIPT_SELECT, AccessLevel.ALLOWED)) {
            adapter.addButton(getString(R.string.lbl_receipts), R.drawable.statistics, receiptsClickListener);
        }
		
		dialog.setAdapter(adapter);
		dialog.setContainerMinHeight(20);
		dialog.setContainerWidth(300);
		dialog.setConfirmEnabled(true);
		dialog.setDimBackground(false);
		dialog.setCloseVisible(false);
		
		int[] location = new int[2];
		menuMoreBtn.getLocationOnScreen(location);
		
		dialog.setPositionOffset(location[0], location[1]);
		
		dialog.show();
	}

	/**
	 * Request code 6; onActivityResult adds the returned tagID to the user number.
	 */
	public void onNFCBtnClick(View v) {
		Intent i = new Intent(this, NFCActivity.class);
		startActivityForResult(i, 6);
	}

	/**
	 * Saves the current edits, selects a newly created user and scrolls the list to its row.
	 */
	public void onNewBtnClick(View v) {
		saveEditedFields();
		selectedUser = User.createNew();
		rebuildUserList();
		populateFields();

		int position = ((UserListAdapter)userListView.getAdapter()).indexOfId(selectedUser.getId());
		userListView.setSelection(position);
	}

	/**
	 * Listeners are stopped before the pause completes. Edits are then saved and
	 * DbManager.postProcessData runs, so changes are committed whenever the screen leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		ServiceSyncHelper.removeOnSyncFinishedListener(this, syncFinishedListener);
		if (nfcSensorDriver != null) {
			nfcSensorDriver.stopListening(this, nfcTagListener);
		}
		if (dallaskeyDriver != null) {
		    dallaskeyDriver.stopListening();
        }

		super.onPause();
		saveEditedFields();
		DbManager.postProcessData();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Any other request or a denial shows the camera rationale, except the gallery's storage
		// request 999.
		if (CameraUtils.isCameraPermissionGranted(requestCode, permissions, grantResults)) {
            // Once camera permission is granted, the capture starts again as if the menu entry
            // were clicked; the view argument is ignored.
            imageCameraClickListener.onClick(null);
		} else if (requestCode != 999) {
			ToastHelper.showMessage(this, R.string.txt_cameraPermissionRationale);
		}
	}

	@Override
	protected void onResume() {
		// Adapters are reloaded before the list is rebuilt so the group filter and edit spinner
		// reflect the current groups, and the list is then scrolled to the selected user.
		super.onResume();

		reloadAdapters();

		rebuildUserList();
		populateFields();
		
		int position = ((UserListAdapter)userListView.getAdapter()).indexOfId(selectedUser.getId());
		userListView.setSelection(position);

		// start obtaining syncFinished events
		ServiceSyncHelper.setOnSyncFinishedListener(this, syncFinishedListener);
		
		// The NFC sensor driver is created from the configured type and address only for EDITION
		// level 2 with version 3.4 or later; the dallaskey driver is tried every time. Either
		// factory may return null, and then no listener is started for it.
		if (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2
				&& LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_4)) {
            nfcSensorDriver = NfcSensorDriverFactory.createDriver(Setting.NFCSENSOR_DRIVER_TYPE.getValue(),
                    Setting.NFCSENSOR_DRIVER_ADDRESS.getValue());
            if (nfcSensorDriver != null) {
                nfcSensorDriver.startListening(this, nfcTagListener);

            }
        }
        dallaskeyDriver = DallaskeyDriverFactory.createDriver();
        if (dallaskeyDriver != null) {
            dallaskeyDriver.startListening(this, dallaskeyListener);
        }
	}

	/**
	 * The selected id, the group filter position and the pending camera Uri are saved for onCreate
	 * to restore.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("userID", selectedUser.getId());
		outState.putInt("userGroupSpinnerPosition", userGroupSelectionSpinner.getSelectedItemPosition());
		outState.putParcelable("createdImageFileUri", createdImageFileUri);
	}

	/**
	 * Moves the selected user one place up by swapping sort indexes with the entry before it in
	 * the list. With equal indexes the selected one is first increased: both at 5 gives
	 * predecessor 6 and selected 5.
	 */
	public void onUpBtnClick(View v) {
		if (selectedUser.getId() == -1) {
			ToastHelper.showMessageWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
		} else {
			saveEditedFields();
			User predecessorUser = null;
			for (Object item : ((UserListAdapter)userListView.getAdapter()).getUsers()) {
				User user = (User) item;
				if (user.getId() == selectedUser.getId()) {
					break;
				} else {
					predecessorUser = user;
				}
			}
	
			// Nothing happens when the selected user is the first entry.
			if (predecessorUser == null) {
				return;
			}
	
			// exchange SortIndexes
			if (predecessorUser.getSortIndex() == selectedUser.getSortIndex()) {
				selectedUser.setSortIndex(selectedUser.getSortIndex() + 1);
			}
			int otherSortIndex = predecessorUser.getSortIndex();
			predecessorUser.setSortIndex(selectedUser.getSortIndex());
			selectedUser.setSortIndex(otherSortIndex);
	
			rebuildUserList();
			populateFields();
		}
	}

}

/*
 * Android screen for editing warehouse records, which are Balance objects of type WAREHOUSE
 * arranged in a parent/child tree, as a searchable list beside a detail form. The field
 * currentBalance is the shared selection, and Balance.getById(-1) stands for "nothing selected"
 * and also serves as the root of the tree. Almost every handler keeps the same order: saveFields()
 * first copies pending widget edits into the old selection, then currentBalance changes,
 * reloadList() rebuilds the filtered list, and updateDetailView() refills the form. Numbers can
 * also come from auto-increment, NFC tags or barcode scans, and images from the gallery, the
 * camera or bundled assets, each returning through request codes in onActivityResult. Sort order
 * changes by swapping the sortIndex of siblings and then renumbering the whole tree.
 */
package com.brideto.cashbox.view.warehouses;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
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
import com.brideto.cashbox.model.network.ServiceSyncHelper;
import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.ImageViewWithLabel;
import com.brideto.cashbox.view.general.NFCActivity;
import com.brideto.cashbox.view.general.RatingBar;
import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.cashbox.view.protocol.ProtocolActivity;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextImproved;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;
import com.brideto.devicedriverlib.nfcsensor.NfcSensorDriver;
import com.brideto.devicedriverlib.nfcsensor.NfcSensorDriverFactory;

import app.model.Balance;
import app.model.AccessLevel;
import app.model.AccountType;
import app.model.DuplicateNumberChecker;
import app.model.SettingsMenuItem;
import app.model.RecordType;
import app.model.Setting;
import app.model.User;

import app.warehouse.adapters.ParentWarehouseAdapter;
import app.warehouse.adapters.WarehouseListAdapter;

import app.util.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.dialogs.AssetImageSelectionDialog;
import app.dialogs.BaseThemedActivity;
import app.dialogs.ButtonListAdapter;
import app.dialogs.CameraUtils;
import app.dialogs.SelectionDialog;

import app.ui2.ActionDialog;
import app.ui2.ToastHelper;

import app.devices.printing.ContextManager;
import app.devices.printing.ObjectStatus;

import app.db.DbManager;
import app.util.FileHelper;

import services.AppServiceLocator;

/**
 * Aktivität zur Pflege der Lager (mit Unter-Lagern).
 */
public class WarehouseActivity extends BaseThemedActivity {
    /**
     * Views are looked up once in onCreate and used by all handlers; the on-screen buttons bound
     * to the public on...Click methods come from the layout.
     */
    private View newBtn, copyBtn, deleteBtn, protocolBtn, moveUpBtn, moveDownBtn, clearSearchBtn;
    private EditTextImproved searchInput;
    private EditTextWithLabel numberInput, memoInput;
    private ButtonWithScaledImage numberCreateBtn, nfcBtn, barcodeScanBtn, barcodeScanSearchBtn;
    private TextView numberErrorText, entityInfoText;
    private ImageViewWithLabel productImageView;
    private RatingBar ratingBar;
    private ToggleButtonWithScaledImage activeStatusBtn, inactiveStatusBtn, hiddenStatusBtn;
    private SpinnerWithLabel parentSpinner;
    private EditTextWithLabel nameInput;
    private ListView listView;

    /**
     * Record shown in the detail form. Id -1 means no selection, which hides the form and makes
     * most buttons show a "no entry selected" toast.
     */
    private Balance currentBalance;
    private NfcSensorDriver nfcSensorDriver = null;
    /**
     * Null when the factory returns no scanner; the scan buttons are shown only for a camera-based
     * scanner.
     */
    BarcodeScanner barcodeScanner = null;
    /**
     * Target returned by CameraUtils.startCameraCapture. It is kept across recreation through
     * onSaveInstanceState and set back to Uri.EMPTY once request code 3 returns.
     */
    private Uri imageUri = Uri.EMPTY; // used during camera capture

    /**
     * Binds views and listeners, starts with no selection, and restores the selected id and
     * pending camera target after recreation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warehouses);

        newBtn = findViewById(R.id.newBtn);
        copyBtn = findViewById(R.id.copyBtn);
        deleteBtn = findViewById(R.id.deleteBtn);
        protocolBtn = findViewById(R.id.protocolBtn);
        moveDownBtn = findViewById(R.id.moveDownBtn);
        moveUpBtn = findViewById(R.id.moveUpBtn);
        searchInput = findViewById(R.id.searchEditText);
        clearSearchBtn = findViewById(R.id.clearSearchBtn);
        barcodeScanSearchBtn = findViewById(R.id.barcodeScanSearchBtn);
        listView = findViewById(R.id.balanceListView);

        numberInput = findViewById(R.id.balanceNumberInput);
        numberCreateBtn = findViewById(R.id.numberCreateBtn);
        nfcBtn = findViewById(R.id.nfcBtn);
        barcodeScanBtn = findViewById(R.id.barcodeScanBtn);
        numberErrorText = findViewById(R.id.numberErrorText);
        productImageView = findViewById(R.id.productImageView);
        ratingBar = findViewById(R.id.ratingBar);
        nameInput = findViewById(R.id.balanceTextInput);
        memoInput= findViewById(R.id.memoTextInput);
        activeStatusBtn = findViewById(R.id.balanceStatusActiveTgBtn);
        inactiveStatusBtn  = findViewById(R.id.balanceStatusInactiveTgBtn);
        hiddenStatusBtn = findViewById(R.id.balanceStatusHiddenTgBtn);
        parentSpinner  = findViewById(R.id.balanceParentEditSpinner);
        entityInfoText = findViewById(R.id.entityInfoText);

        // Hidden here, yet updateDetailView still fills it and its selection listener still writes
        // parent changes.
        parentSpinner.setVisibility(View.GONE);

        // Starts on the sentinel, so the detail table stays invisible until a row is chosen.
        currentBalance = Balance.getById(-1);

        // The separate clear-search button is shown only on non-tablet layouts.
        if(isTablet()) {
            clearSearchBtn.setVisibility(View.GONE);
        }
        else {
            clearSearchBtn.setVisibility(View.VISIBLE);
        }
        barcodeScanner = BarcodeScannerFactory.getScanner();
        // Null, or any driver other than BarcodeScannerDriverCamera, hides both scan buttons.
        if(barcodeScanner != null && barcodeScanner instanceof BarcodeScannerDriverCamera) {
            barcodeScanBtn.setVisibility(View.VISIBLE);
            barcodeScanSearchBtn.setVisibility(View.VISIBLE);
        }
        else {
            barcodeScanBtn.setVisibility(View.GONE);
            barcodeScanSearchBtn.setVisibility(View.GONE);
        }

        // A rating change is written to the record at once, and the list is rebuilt afterwards.
        ratingBar.setOnRatingChangedListener(new RatingBar.RatingChangedListener() {
            @Override
            public void onRatingChanged() {
                saveFields();
                reloadList();
            }
        });

        numberCreateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next number is one above the largest purely numeric number among all warehouses;
                // entries that fail Long.parseLong, such as "A3" or multi-line tag lists, are
                // skipped. Example: "7", "12", "A3" gives 12, so "13" is entered; with no numeric
                // numbers it enters "1".
                long maxLastNumber = 0;
                List<Balance> warehouseList = Balance.getListByType(AccountType.WAREHOUSE);
                for(Balance warehouse: warehouseList) {
                    try {
                        long l = Long.parseLong(warehouse.getNumber());
                        if (l > maxLastNumber) {
                            maxLastNumber = l;
                        }
                    }
                    catch(NumberFormatException e){
                        // ignore
                    }
                }
                numberInput.setText(Long.toString(maxLastNumber+1));
                saveFields();
                updateDetailView();
            }
        });

        productImageView.setOnClickListener(this::onProductImageClick);

        // Every edit of the search text rebuilds the adapter with the new filter.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                reloadList();
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A null event means the call came from the soft keyboard's Done/Next action
                // rather than a key press. It only acts when search text is present, and returns
                // true to consume the action.
                if ((event == null) && (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) &&
                        searchInput.getText().length() > 0) {

                    if (listView.getAdapter().getCount() > 0) {
                        saveFields();
                        // Jumps to the first filtered row, using the adapter's item id as the
                        // Balance id.
                        currentBalance = Balance.getById((((WarehouseListAdapter) listView.getAdapter()).getItemId(0)));
                        reloadList(); // mark first entry active in list
                        updateDetailView();
                    }
                    return true;
                }
                return false;
            }
        });

        // Saves the old selection before switching, so unsaved field edits land on the record they
        // were typed into.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                saveFields();
                currentBalance = (Balance)((WarehouseListAdapter)listView.getAdapter()).getItem(position);
                reloadList();
                updateDetailView();
            }
        });

        // Only user-driven selections count. The new parent id is saved, then renumberSortOrder
        // gives the moved warehouse an index inside its new branch.
        parentSpinner.setOnItemSelectedListener(new SpinnerWithLabel.SpinnerItemSelectedListener() {
            @Override
            public void onItemSelected(SpinnerWithLabel spinner, View selectedItemView, int position, long id) {
                // change top parent
                if(userInteracted) {
                    saveFields();
                    renumberSortOrder();
                    reloadList();
                }
            }

        });

        // Fires on both gaining and losing focus, but only for a real record.
        nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean gotFocus) {
                if(currentBalance.getId() != -1) {
                    saveFields();
                    reloadList();
                    updateDetailView();
                }
            }
        });

        // The number is written only when focus leaves, and the refresh then reruns the duplicate
        // check.
        numberInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean gotFocus) {
                if(! gotFocus) {
                    saveFields();
                    updateDetailView();
                }
            }
        });

        // Restores the selection by id, so a record deleted meanwhile simply resolves through
        // Balance.getById.
        if(savedInstanceState != null) {
            currentBalance = Balance.getById(savedInstanceState.getLong("currBalanceID"));
            imageUri = savedInstanceState.getParcelable("createdImageFileUri"); // can be null and thats ok
            if(imageUri == null) {
                imageUri = Uri.EMPTY;
            }
        }
    }

    /**
     * Flattens the tree depth-first in current sort order and sets each record's sortIndex to ten
     * times its flat position. Example: flat order A, A1, B gives 0, 10, 20. Records from
     * Balance.getAll() that are not in the tree get indexOf = -1, so -10.
     */
    private void renumberSortOrder() {
        List<Balance> flatList = buildFlatList();

        List<Balance> balanceList = Balance.getAll();
        for (Balance balance : balanceList) {
            balance.setSortIndex(flatList.indexOf(balance) * 10);

        }
    }
    /**
     * Pre-order list of the tree below the sentinel root: each parent is followed directly by its
     * whole subtree.
     */
    private static List<Balance> buildFlatList() {
        List<Balance> flatList = new ArrayList<>();
        addChildrenRecursive(flatList, null);
        return flatList;
    }
    /**
     * Null means start at the sentinel record. The children list returned by getChildren is sorted
     * in place by sortIndex before recursing.
     */
    private static void addChildrenRecursive(List<Balance> resultList, Balance entity) {
        if(entity == null) {
            entity = Balance.getById(-1);
        }
        List<Balance> children = entity.getChildren();
        Collections.sort(children, new Balance.SortIndexComparator());
        for(Balance balance: children) {
            resultList.add(balance);
            addChildrenRecursive(resultList, balance);
        }
    }

    /**
     * Saves pending edits first, because every menu action below changes currentBalance and
     * refreshes the form.
     */
    private void onProductImageClick(View view) {
        // apply change to current balance
        saveFields();

        SelectionDialog selectionDialog = new SelectionDialog(asBaseActivity());
        ButtonListAdapter adapter = new ButtonListAdapter(asBaseActivity(), selectionDialog);
        adapter.addButton(getString(R.string.lbl_chooseImageGallery), 0, onPickImageClick);
        adapter.addButton(getString(R.string.lbl_takeImage), 0, onTakeImageClick);
        adapter.addButton(getString(R.string.lbl_chooseImageIcon), 0, onChooseIconClick);
        adapter.addButton(getString(R.string.lbl_delete), 0, onDeleteImageClick);

        selectionDialog.setAdapter(adapter);
        selectionDialog.setContainerMinHeight(20);
        selectionDialog.setContainerWidth(300);
        selectionDialog.setConfirmEnabled(true);
        selectionDialog.setDimBackground(false);
        selectionDialog.setCloseVisible(false);

        // The popup is anchored at the image view's screen position instead of being centered.
        int coords[] = new int[2];
        productImageView.getLocationOnScreen(coords);
        selectionDialog.setTopLeftMargins(coords[0], coords[1]);
        selectionDialog.show();
    }
    /**
     * Kept as fields so onRequestPermissionsResult can restart the camera through the same
     * listener.
     */
    private final View.OnClickListener onPickImageClick = v -> { pickImageFromGallery(v); };
    private final View.OnClickListener onTakeImageClick = v -> { takeImage(v); };
    private final View.OnClickListener onChooseIconClick = v -> { chooseIcon(v); };
    private final View.OnClickListener onDeleteImageClick = v -> { deleteImage(v); };

    /**
     * When requestStoragePermission returns true, a permission request is in progress and the
     * picker is not opened on this tap; request code 999 is also what onRequestPermissionsResult
     * uses to skip the camera rationale toast.
     */
    private void pickImageFromGallery(View v) {
        // ensure read permission
        if (FileHelper.requestStoragePermission(asBaseActivity(), 999)) {
            // must wait for onRequestPermissionsResult()
            return;
        }

        //Create an Intent with action as ACTION_PICK
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        // Launch the image selector
        try {
            // Result arrives in onActivityResult with request code 2.
            startActivityForResult(intent, 2);
        } catch (ActivityNotFoundException e) {
            // activity not found / installed
            ToastHelper.showMessage(asBaseActivity(), R.string.txt_imageGalleryAppMissing);
        }
    }
    /**
     * The returned target is needed when request code 3 comes back, so it is stored in the field
     * and saved with the instance state.
     */
    private void takeImage(View v) {
        imageUri = CameraUtils.startCameraCapture(asBaseActivity(), 3);
    }
    /**
     * Preselects the current image path. Whatever getSelectedImage returns when the dialog is
     * dismissed is written to the record, followed by a form and list refresh.
     */
    private void chooseIcon(View v) {
        final AssetImageSelectionDialog imageDialog = new AssetImageSelectionDialog(asBaseActivity());
        imageDialog.addAssetImage("productimages", getString(R.string.lbl_images));
        imageDialog.addAssetImage("productimages/beauty", getString(R.string.lbl_images));
        imageDialog.addAssetImage("icons", getString(R.string.lbl_icons));
        imageDialog.setIconSize(100);
        imageDialog.setShowLabels(true);
        imageDialog.setSelectedImage(currentBalance.getImagePath());
        imageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                String imagePath = imageDialog.getSelectedImage();
                // apply imagePath to currentBalance
                currentBalance.setImagePath(imagePath);
                updateDetailView();
                reloadList(); // update icon
            }
        });
        imageDialog.show();
    }
    /**
     * An empty path clears the image.
     */
    private void deleteImage(View v) {
        currentBalance.setImagePath("");
        updateDetailView();
        reloadList();
    }

    /**
     * Callback for the resized camera capture. The string it receives is stored as the record's
     * image path.
     */
    private void applyScannedText(String text) {
         currentBalance.setImagePath(text);
         reloadList();
         updateDetailView();
    }

    /**
     * The old selection is saved before the new warehouse replaces it, and the new one gets the
     * localized "new" label as its name.
     */
    public void onNewBtnClick(View v) {
        saveFields();
        currentBalance = Balance.createNew(AccountType.WAREHOUSE);
        currentBalance.setText(getString(R.string.lbl_new));

        reloadList();
        updateDetailView();
    }

    /**
     * The duplicate becomes the selection. The copy label is appended only when the name does not
     * already end with it, so copying "Main Copy" keeps "Main Copy" and does not stack labels.
     */
    public void onCopyBtnClick(View v) {
        if(currentBalance.getId() == -1) {
            ToastHelper.showMessageWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
            return;
        }

        saveFields();
        currentBalance = currentBalance.duplicate();
        String copyLabel = ContextManager.getString(R.string.lbl_copy);
        String currText = currentBalance.getText();
        if(!currText.endsWith(copyLabel)) {
            currText = currText + " " + copyLabel;
            currentBalance.setText(currText.trim());
        }

        reloadList();
        updateDetailView();
    }

    /**
     * Compares by reference with the sentinel. Deletion is refused while getTotalValue() is
     * non-zero.
     */
    public void onDeleteBtnClick(View v) {
        if(currentBalance == Balance.getById(-1)) {
            ToastHelper.showMessageWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
            return;
        }

        if(currentBalance.getTotalValue() != 0.0d) {
            ToastHelper.showMessage(this, R.string.txt_warehouseCannotDeleteHasStock);
            return;
        }
        // Deletion happens only in the dismiss listener, after the user confirms.
        final ActionDialog actionDialog = new ActionDialog(asBaseActivity());
        actionDialog.setActionButtonTextRes(R.string.lbl_deleteExclamation);
        actionDialog.setNeutralButtonTextRes(R.string.lbl_cancel);
        actionDialog.setMessageRes(R.string.txt_dataDeleteWarning);
        actionDialog.show();
        actionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // 3: action button was pressed
                if (actionDialog.getResultCode() == 3) {
                    // After deleting, selection goes back to the sentinel, which hides the form.
                    currentBalance.delete();
                    ToastHelper.showMessageWithDuration(asBaseActivity(), R.string.txt_dataDeleteSuccess, 900);

                    currentBalance = Balance.getById(-1);
                    reloadList();
                    updateDetailView();
                }
            }
        });
    }

    /**
     * Walks the displayed (search-filtered, flat-ordered) items up to the current one and keeps
     * the last entry with the same parent, the nearest previous visible sibling. The top sibling
     * has no partner and nothing changes.
     */
    public void onUpBtnClick(View v) {
        if(currentBalance.getId() == -1) {
            ToastHelper.showMessageWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
            return;
        }

        saveFields();

        Balance sortSwapPartner = null;
        for (Balance entry: (List<Balance>) ((WarehouseListAdapter)listView.getAdapter()).getItems()) {
            if(entry.getId() == currentBalance.getId()) {
                break;
            }
            if (entry.getParentId() == currentBalance.getParentId()) {
                sortSwapPartner = entry;
            }
        }
        if(sortSwapPartner != null) {
            // der Vorgänger soll nach unten getauscht werden
            if(sortSwapPartner.getSortIndex() == currentBalance.getSortIndex()) {
                // Equal indices would swap to the same order. Example: both 20, current becomes
                // 21, and after the swap partner 21, current 20, so current sorts first.
                currentBalance.setSortIndex(currentBalance.getSortIndex() + 1);
            }
            int tmp = sortSwapPartner.getSortIndex();
            sortSwapPartner.setSortIndex(currentBalance.getSortIndex());
            currentBalance.setSortIndex(tmp);

            // Renumbering turns the swapped values back into the evenly spaced tree order.
            renumberSortOrder();

            reloadList();
            updateDetailView();
        }
    }

    /**
     * Takes the first entry after the current one with the same parent, the next visible sibling;
     * the last sibling has no partner.
     */
    public void onDownBtnClick(View v) {
        if(currentBalance.getId() == -1) {
            ToastHelper.showMessageWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
            return;
        }

        saveFields();

        Balance sortSwapPartner = null;
        boolean currentFound = false;
        for (Balance entry: (List<Balance>) ((WarehouseListAdapter)listView.getAdapter()).getItems()) {
            if(currentFound && entry.getParentId() == currentBalance.getParentId()) {
                sortSwapPartner = entry;
                break;
            }
            if (entry.getId() == currentBalance.getId()) {
                currentFound = true;
            }
        }
        if(sortSwapPartner != null) {
            // der Nachfolger soll nach oben getauscht werden
            if(sortSwapPartner.getSortIndex() == currentBalance.getSortIndex()) {
                // Tie case mirrored: both 20, current becomes 19, and after the swap partner 19,
                // current 20, so current sorts after it.
                currentBalance.setSortIndex(currentBalance.getSortIndex() - 1);
            }
            int tmp = sortSwapPartner.getSortIndex();
            sortSwapPartner.setSortIndex(currentBalance.getSortIndex());
            currentBalance.setSortIndex(tmp);

            renumberSortOrder();

            reloadList();
            updateDetailView();
        }
    }

    /**
     * Tag id returns in onActivityResult under request code 6.
     */
    public void onNFCBtnClick(View v) {
        Intent intent = new Intent(this, NFCActivity.class);
        startActivityForResult(intent, 6);
    }

    /**
     * Scanned text is appended to the number field by barcodeAppendListener.
     */
    public void onBarcodeScanBtnClick(View v) {
        if(barcodeScanner != null) {
            barcodeScanner.triggerScan(this, barcodeAppendListener);
        }
    }
    public void onBarcodeScanSearchBtnClick(View v) {
        if(barcodeScanner != null) {
            barcodeScanner.triggerScan(this, barcodeSearchListener);
        }
    }
    /**
     * Clearing the text rebuilds the unfiltered list through the text watcher, then an Enter
     * key-down is sent through dispatchKeyEvent.
     */
    public void onClearSearchBtnClick(View v) {
        searchInput.setText("");
        dispatchKeyEvent( new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent .KEYCODE_ENTER));
    }

    /**
     * The protocol screen receives the record type code and the record id of the selection.
     */
    public void onProtocolBtnClick(View v) {
        if(currentBalance.getId() == -1) {
            ToastHelper.showMessageWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
            return;
        }

        Intent intent = new Intent(this, ProtocolActivity.class);
        intent.putExtra("entityID", RecordType.BALANCE.getCode());
        intent.putExtra("entityRecordID", currentBalance.getId());
        startActivity(intent);
    }

    /**
     * When hideKeyboard returns false the screen finishes; otherwise it stays open and pending
     * edits of a real record are saved and shown.
     */
    public void onCloseBtnClick(View v) {
        if(!hideKeyboard(true)) {
            finish();
        }
        else {
            if(currentBalance.getId() != -1) {
                // save data from detail view
                saveFields();
                updateDetailView();
                reloadList();
            }
        }
    }


    // Call Back methods
    @Override
    protected void onResume() {
        // Refreshes list and form, listens for sync results, and creates the NFC driver from
        // settings; onPause undoes the listener and the NFC listening.
        super.onResume();
        reloadList();
        updateDetailView();
        ServiceSyncHelper.setOnSyncFinishedListener(this, syncListener);

        // NFC/RFID
        nfcSensorDriver = NfcSensorDriverFactory.createDriver(
                Setting.NFCSENSOR_DRIVER_TYPE.getValue(), Setting.NFCSENSOR_DRIVER_ADDRESS.getValue());
        // A null driver means no NFC listening on this screen.
        if (nfcSensorDriver != null) {
            nfcSensorDriver.startListening(this, nfcTagListener);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Granted camera permission restarts the capture with a null view, which takeImage does
        // not use. Other denials show the camera rationale, except the storage request 999.
        if (CameraUtils.isCameraPermissionGranted(requestCode, permissions, grantResults) ) {
            // permission granted, so start the camera capture
            onTakeImageClick.onClick(null);
        }
        else if (requestCode != 999) {
            ToastHelper.showMessage(this, R.string.txt_cameraPermissionRationale);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //check if the request code is same as what is passed  here it is 2
        if(requestCode == 2 && resultCode == RESULT_OK && data != null) {
            // Reads the file path of the picked image from the MediaStore DATA column. A null
            // cursor or empty result leaves the record unchanged, and the cursor is closed in
            // every case. The form is redrawn when onResume runs after this.
            Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(selectedImage,filePathColumn, null, null, null);
            if (cursor == null) {
                return;
            }
            String imgDecodableString;
            try {
                if (!cursor.moveToFirst()) {
                    return;
                }
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                imgDecodableString = cursor.getString(columnIndex);
            } finally {
                cursor.close();
            }

            // apply changed image path to currentBalance
            currentBalance.setImagePath(imgDecodableString);
        }

        // Whatever the result, the pending target is cleared; on success the image is resized and
        // its path passes to applyScannedText.
        if(requestCode == 3) {
            if (resultCode == RESULT_OK) {
                CameraUtils.resizeCapturedImage(asBaseActivity(), imageUri, this::applyScannedText);
            }
            imageUri = Uri.EMPTY; // reset variable for next capture
        }

        if(requestCode == 6) {
            if(resultCode == RESULT_OK) {
                String tagID= data.getStringExtra("tagID");
                // A substring check, so a tag already contained anywhere in the number is rejected
                // as a duplicate.
                if (currentBalance.getNumber().contains(tagID)) {
                    ToastHelper.showMessageWithDuration(this, R.string.txt_numberDuplicate, 900);
                }
                else {
                    // Tags are stored one per line. Example: "" becomes "T1", then "T1" plus "T2"
                    // becomes "T1\nT2".
                    if (currentBalance.getNumber().length() == 0) {
                        currentBalance.setNumber(tagID);
                    }
                    else {
                        currentBalance.setNumber(currentBalance.getNumber() + "\n" + tagID);
                    }
                }
            }
        }
    }

    /**
     * The selection is stored by id and the camera target as a parcelable; onCreate reads both
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putLong("currBalanceID", currentBalance.getId());
        savedInstanceState.putParcelable("createdImageFileUri", imageUri);
    }

    /**
     * Stops listeners before saving; saveFields then DbManager.postProcessData run on every pause,
     * including when finishing.
     */
    @Override
    protected void onPause() {
        ServiceSyncHelper.removeOnSyncFinishedListener(this, syncListener);
        if(nfcSensorDriver != null) {
            nfcSensorDriver.stopListening(this, nfcTagListener);
        }

        super.onPause();
        saveFields();

        DbManager.postProcessData();
    }

    /**
     * The three status toggles act as one choice set by hand. Status goes straight to the record,
     * not through saveFields.
     */
    public void onBalanceStatusActiveTgBtnClick(View v) {
        activeStatusBtn.setChecked(true);
        inactiveStatusBtn.setChecked(false);
        hiddenStatusBtn.setChecked(false);

        currentBalance.setStatus(ObjectStatus.ACTIVE);

        reloadList();
    }

    public void onBalanceStatusInactiveTgBtnClick(View v) {
        activeStatusBtn.setChecked(false);
        inactiveStatusBtn.setChecked(true);
        hiddenStatusBtn.setChecked(false);

        currentBalance.setStatus(ObjectStatus.INACTIVE);

        reloadList();
    }

    public void onBalanceStatusHiddenTgBtnClick(View v) {
        activeStatusBtn.setChecked(false);
        inactiveStatusBtn.setChecked(false);
        hiddenStatusBtn.setChecked(true);

        currentBalance.setStatus(ObjectStatus.INVISIBLE);

        reloadList();
    }

    /**
     * Shows any problem message. Unless it is an error, it selects active warehouses whose number
     * has a line equal to the tag; each match replaces the selection in turn, so the last match in
     * list order wins.
     */
    private NfcSensorDriver.NfcTagListener nfcTagListener = new NfcSensorDriver.NfcTagListener() {
        @Override
        public void onTagDetected(String tagID, Message actionResultMsg) {
            if(actionResultMsg.isProblem()) {
                ToastHelper.showStatus(asBaseActivity(), actionResultMsg);
            }
            if(!actionResultMsg.isError()) {
                // look for warehouse with the tagID assigned
                boolean found = false;
                // Saved first because the selection may change in the loop.
                saveFields();
                for (Balance balance : Balance.getListByType(AccountType.WAREHOUSE)) {
                    if(balance.getStatus() == ObjectStatus.ACTIVE) {
                        if (balance.containsLine(tagID)) {
                            currentBalance = balance;
                            found = true;
                            reloadList();
                            updateDetailView();
                        }
                    }
                }
                if (!found) {
                    ToastHelper.showMessageTextWithDuration(asBaseActivity(), getString(R.string.lbl_notFound), 900);
                }
            }
        }
        @Override
        public void onReaderStatusChanged(boolean isServiceRunning) {
            // Refreshes the form when the reader's service state changes.
            updateDetailView();
        }
    };

    private ServiceSyncHelper.OnSyncFinishedListener syncListener = new ServiceSyncHelper.OnSyncFinishedListener() {
        @Override
        public void onSyncPhaseChanged(ServiceSyncHelper.SyncPhase resultPhase) {
            // Only a successful sync reloads the list; other phases are ignored.
            if(resultPhase == ServiceSyncHelper.SyncPhase.E_SYNC_FINISHED_SUCCESS) {
                reloadList();
            }
        }
    };

    /**
     * Appends the scan as a new line of the number field. The newline is added only when the field
     * is non-empty and does not already end with one: "A" plus "B" gives "A\nB", "A\n" plus "B"
     * gives "A\nB", "" gives "B". The record itself is updated later by saveFields.
     */
    private BarcodeScanner.ResultListener barcodeAppendListener = new BarcodeScanner.ResultListener() {
        @Override
        public void onResult(String scannedText) {
            AppServiceLocator serviceLocator = AppServiceLocator.getInstance();
            serviceLocator.signalSuccess();

            numberInput.setText(numberInput.getText() +
                    (numberInput.getText().length() != 0 && !numberInput.getText().toString().endsWith("\n") ? "\n": "") +
                    scannedText);
        }
    };
    /**
     * Setting the text triggers the filtered reload through the text watcher; the cursor moves to
     * the end before Enter is sent.
     */
    private BarcodeScanner.ResultListener barcodeSearchListener = new BarcodeScanner.ResultListener() {
        @Override
        public void onResult(String scannedText) {
            AppServiceLocator serviceLocator = AppServiceLocator.getInstance();
            serviceLocator.signalSuccess();

            searchInput.setText(scannedText);
            searchInput.setSelection(searchInput.getText().length(),
                    searchInput.getText().length());
            dispatchKeyEvent( new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent .KEYCODE_ENTER));
        }
    };

    // Utility methods
    private boolean updatingList = false;
    /**
     * The updatingList guard makes nested calls during a rebuild return at once. Scroll position
     * is kept as the first visible row plus its pixel offset below the padding.
     */
    private void reloadList() {
        if(updatingList) { return; }

        updatingList = true;

        // preserve position in list
        int index = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        int top = (v == null)? 0 : v.getTop() - listView.getPaddingTop();

        bindListAdapter();

        // select current item
        int currentBalanceIndex = ((WarehouseListAdapter)listView.getAdapter()).indexOfItem(currentBalance);
        // If the selection is not in the new list, for example filtered out by the search or
        // deleted, it falls back to the sentinel, and the next updateDetailView hides the form.
        if(currentBalanceIndex >= 0) {
            listView.setItemChecked(currentBalanceIndex, true);
        }
        else {
            // no entry found
            currentBalance = Balance.getById(-1);
        }

        // restore position
        listView.setSelectionFromTop(index, top);

        updatingList = false;
    }

    /**
     * Does nothing for the sentinel. Only widgets that report user edits are copied, each through
     * its consume/reset call, so values that were just loaded are not written back.
     */
    private void saveFields() {
        if(currentBalance.getId() == -1) { return; }

        if(ratingBar.isUserChanged()) {
            currentBalance.setRating(ratingBar.consumeRating(true));
        }
        if(numberInput.isUserEdited()) {
            currentBalance.setNumber(numberInput.getTextAndResetEdited(true).toString());
        }
        if(nameInput.isUserEdited()) {
            currentBalance.setText(nameInput.getTextAndResetEdited(true).toString());
        }
        if(memoInput.isUserEdited()) {
            currentBalance.setMemoText(memoInput.getTextAndResetEdited(true).toString());
        }
        // Any selected spinner position overwrites the parent id, even if the user did not touch
        // it.
        if(parentSpinner.getSelectedItemPosition() != -1) {
            currentBalance.setParentId(parentSpinner.getSelectedId(true));
        }
    }
    /**
     * A fresh adapter is built for every reload, filtered by the current search text.
     */
    private void bindListAdapter() {
        WarehouseListAdapter adapter = new WarehouseListAdapter(this, searchInput.getText().toString());
        listView.setAdapter(adapter);
    }

    /**
     * Button visibility follows the logged-in user's permissions: CREATE for new and copy, DELETE
     * for delete, PROTOCOL for the history. Then the form is hidden for the sentinel or filled
     * from the record.
     */
    private void updateDetailView() {
        newBtn.setVisibility(View.VISIBLE);
        copyBtn.setVisibility(View.VISIBLE);
        deleteBtn.setVisibility(View.VISIBLE);
        protocolBtn.setVisibility(View.VISIBLE);

        if(!User.getLoggedIn().hasPermission(SettingsMenuItem.WAREHOUSE, AccessLevel.CREATE)) {
            newBtn.setVisibility(View.GONE);
            copyBtn.setVisibility(View.GONE);
        }
        if(!User.getLoggedIn().hasPermission(SettingsMenuItem.WAREHOUSE, AccessLevel.DELETE)) {
            deleteBtn.setVisibility(View.GONE);
        }
        if(!User.getLoggedIn().hasPermission(SettingsMenuItem.PROTOCOL, AccessLevel.ALLOWED)) {
            protocolBtn.setVisibility(View.GONE);
        }
        if(currentBalance.getId() == -1) {
            findViewById(R.id.detailsTable).setVisibility(View.INVISIBLE);
            return;
        }
        findViewById(R.id.detailsTable).setVisibility(View.VISIBLE);

        entityInfoText.setText(currentBalance.describe());

        // Loads with the reset flag so the loaded values are not treated as user edits by
        // saveFields.
        numberInput.setTextKeepSelection(currentBalance.getNumber(), true);
        nameInput.setTextKeepSelection(currentBalance.getText(), true);
        memoInput.setTextKeepSelection(currentBalance.getMemoText(), true);
        productImageView.setImagePath(currentBalance.getImagePath(), 200, 200);
        ratingBar.setMaxRating(5);
        ratingBar.applyRating(currentBalance.getRating(), true);

        // Auto-numbering is offered only while the number is empty.
        if(currentBalance.getNumber().length() == 0) {
            numberCreateBtn.setVisibility(View.VISIBLE);
        }
        else {
            numberCreateBtn.setVisibility(View.GONE);
        }
        // The NFC button appears only when an NFC driver type is configured.
        if(Setting.NFCSENSOR_DRIVER_TYPE.getValue().length() > 0) {
            nfcBtn.setVisibility(View.VISIBLE);
        }
        else {
            nfcBtn.setVisibility(View.GONE);
        }

        // Checks the number (possibly several lines) against other records, passing the current
        // record, and shows the checker's error text under the field.
        Message msg = DuplicateNumberChecker.findDuplicateNumbers(currentBalance.getNumber(), currentBalance);
        if(msg.isError()) {
            numberErrorText.setVisibility(View.VISIBLE);
            numberErrorText.setText(msg.getText());
        }
        else {
            numberErrorText.setVisibility(View.GONE);
        }

        // Any other status leaves the toggles as they were.
        switch(currentBalance.getStatus()) {
            case ACTIVE:
                activeStatusBtn.setChecked(true);
                inactiveStatusBtn.setChecked(false);
                hiddenStatusBtn.setChecked(false);
                break;
            case INACTIVE:
                activeStatusBtn.setChecked(false);
                inactiveStatusBtn.setChecked(true);
                hiddenStatusBtn.setChecked(false);
                break;
            case INVISIBLE:
                activeStatusBtn.setChecked(false);
                inactiveStatusBtn.setChecked(false);
                hiddenStatusBtn.setChecked(true);
                break;
            default:
                // nothing
                break;
        }

        // The adapter is built for the current record and rebuilt each refresh. Selection is set
        // only when the parent id is found in it.
        parentSpinner.setAdapter(new ParentWarehouseAdapter(this, currentBalance));
        int parentWarehousePos = ((ParentWarehouseAdapter)parentSpinner.getAdapter()).indexOfItemId(currentBalance.getParentId());
        if(parentWarehousePos >= 0) {
            parentSpinner.setSelection(parentWarehousePos, false, true);
        }
    }


}

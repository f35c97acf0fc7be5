/*
 * Edits the tree of product groups through a list of groups and a details form for the selected
 * group, held in currentGroup. Most handlers follow one order: saveForm writes changed widgets
 * into currentGroup, then currentGroup may change, then reloadList rebuilds the list adapter and
 * re-checks the row, and showDetails copies currentGroup back into the widgets. Calling saveForm
 * before currentGroup is replaced keeps pending edits on the group they were made for. The group
 * with id -1 marks "nothing selected" and is also the root whose children start the tree walk.
 * Sort order within a parent comes from sort indexes, which assignSortNumbers renumbers in steps
 * of 10.
 */
package com.brideto.cashbox.view.productgroups;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brideto.cashbox.model.network.ServiceSyncHelper;
import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.cashbox.view.general.colorpicker.ColorPickerDialog;
import com.brideto.cashbox.view.general.colorpicker.ColorPickerPanelView;
import com.brideto.cashbox.view.protocol.ProtocolActivity;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;

import app.ui.productgroup.ProductGroupListAdapter;
import app.ui.productgroup.ProductGroupSelectAdapter;
import app.ui.productgroup.SortModeAdapter;
import app.dialogs.BaseThemedActivity;
import app.devices.printing.ContextManager;
import app.devices.printing.ObjectStatus;
import app.db.DbManager;
import app.model.AccessLevel;
import app.model.Cashbox;
import app.model.LicenseManager;
import app.model.Product;
import app.model.ProductGroup;
import app.model.RecordType;
import app.model.SettingsMenuItem;
import app.model.User;
import app.ui2.ActionDialog;
import app.ui2.UiUtils;
import app.ui2.ToastHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import ui.discount.DiscountSpinnerAdapter;

public class ProductGroupsActivity extends BaseThemedActivity {
    private View newButton;
    private ButtonWithScaledImage copyButton;
    private View deleteButton;
    private View protocolButton;
    private ListView listView;

    private SelectionButtonWithLabel cashboxesButton;
    private EditTextWithLabel nameInput;
    private TextView infoText;
    private ToggleButtonWithScaledImage activeToggle;
    private ToggleButtonWithScaledImage inactiveToggle;
    private ToggleButtonWithScaledImage hiddenToggle;
    private ColorPickerPanelView colorView;
    private SpinnerWithLabel discountSpinner;
    private SpinnerWithLabel displayModeSpinner;
    private SpinnerWithLabel parentSpinner;
    /**
     * Group shown in the form. Id -1 means none is selected, and reloadList falls back to it
     * whenever the new adapter does not list this group.
     */
    private ProductGroup currentGroup;

    /**
     * Reloads the list only after a successful sync. It is registered in onResume and removed in
     * onPause, so it only acts while the activity is in the foreground.
     */
    private ServiceSyncHelper.OnSyncFinishedListener syncListener = new ServiceSyncHelper.OnSyncFinishedListener() {
        @Override
        public void onSyncPhaseChanged(ServiceSyncHelper.SyncPhase phase) {
            if (phase == ServiceSyncHelper.SyncPhase.E_SYNC_FINISHED_SUCCESS) {
                reloadList();
            }
        }
    };

    /**
     * Re-entry guard for reloadList. While one reload runs, nested calls return at once instead of
     * rebuilding the adapter again.
     */
    private boolean refreshing = false;

    /**
     * Package-private so RefreshListener can reload the cashbox names into this button.
     */
    SelectionButtonWithLabel getCashboxesButton() {
        return cashboxesButton;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_productgroups);
        newButton = findViewById(R.id.newBtn);
        copyButton = findViewById(R.id.copyBtn);
        deleteButton = findViewById(R.id.deleteBtn);
        protocolButton = findViewById(R.id.protocolBtn);
        listView = findViewById(R.id.productGroupListView);
        nameInput = findViewById(R.id.productGroupTextInput);
        activeToggle = findViewById(R.id.productGroupStatusActiveTgBtn);
        inactiveToggle = findViewById(R.id.productGroupStatusInactiveTgBtn);
        hiddenToggle = findViewById(R.id.productGroupStatusHiddenTgBtn);
        colorView = findViewById(R.id.productGroupColorView);
        discountSpinner = findViewById(R.id.discountEditSpinner);
        parentSpinner = findViewById(R.id.productGroupParentEditSpinner);
        displayModeSpinner = findViewById(R.id.displayModeSpinner);
        cashboxesButton = findViewById(R.id.cashboxesSelectionBtn);
        infoText = findViewById(R.id.entityInfoText);

        // Starts with no selection. A saved id, if any, replaces this at the end of onCreate.
        currentGroup = ProductGroup.findById(-1);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Saving first sends pending edits to the previously selected group before the
                // clicked row becomes current.
                saveForm();
                currentGroup = (ProductGroup) ((ProductGroupListAdapter) listView.getAdapter()).getItem(position);
                reloadList();
                showDetails();
            }
        });

        parentSpinner.setOnItemSelectedListener(new SpinnerWithLabel.SpinnerItemSelectedListener() {
            public void onItemSelected(SpinnerWithLabel spinnerWithLabel, View view, int position, long id) {
                // Acts only when userInteracted is set. The selection that showDetails sets in
                // code then does not trigger a save. A new parent is saved, and the groups are
                // renumbered so the moved group fits into the new tree order.
                if (userInteracted) {
                    saveForm();
                    assignSortNumbers();
                    reloadList();
                }
            }
        });

        nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                // Skips groups with id -1. saveForm would do nothing there anyway, but this also
                // avoids a needless reload and redraw.
                if (currentGroup.getId() != -1) {
                    saveForm();
                    reloadList();
                    showDetails();
                }
            }
        });
        colorView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View pv) {
                saveForm();
                // Pending form edits are saved before the dialog opens, because onDismiss calls
                // showDetails, which rewrites every widget from currentGroup.
                final ColorPickerDialog dialog = new ColorPickerDialog(asBaseActivity());
                dialog.setColor(currentGroup.getBgColorValue());
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dia) {
                        // Runs on every dismissal and takes the dialog's selected color each time.
                        // The text color is then derived from the new background and stored as a
                        // hex string.
                        currentGroup.setBgColor(dialog.getSelectedColorHex());
                        currentGroup.setTextColor(ColorPickerPanelView.formatColor(UiUtils.getTextColorByBackgroundColor(currentGroup.getBgColorValue())));
                        showDetails();
                        reloadList();
                    }
                });
                dialog.show();
            }
        });
        displayModeSpinner.setAdapter(new SortModeAdapter(this));
        displayModeSpinner.setOnItemSelectedListener(new SpinnerWithLabel.SpinnerItemSelectedListener() {
            @Override
            public void onItemSelected(SpinnerWithLabel spinnerWithLabel, View v, int position, long id) {
                saveForm();
                showDetails();
            }
        });

        // Loads the cashbox names into the selector. It allows several choices or none, and its
        // extra button reloads the list through RefreshListener.
        cashboxesButton.setEntities(RecordType.CASHBOX, Cashbox.collectCashboxNames(false, true), null);
        cashboxesButton.setMultiselect(true);
        cashboxesButton.setAllowEmpty(true);
        cashboxesButton.setAdditionalButtonLabel(getString(R.string.lbl_refresh));
        cashboxesButton.setAdditionalButtonDrawable(getResources().getDrawable(R.drawable.refresh));
        cashboxesButton.setOnAdditionalButtonClickListener(new RefreshListener(this));
        cashboxesButton.setOnSelectionChangedListener(new SelectionButtonWithLabel.SelectionChangedListener() {

            @Override
            public void onSelectionCleared() {
                // ignore
            }

            @Override
            public void onSelectionChanged(List selection) {
                saveForm();
                showDetails();
                reloadList();
            }
        });
        copyButton.setOnClickListener(v -> onCopyBtnClick(v));

        // After recreation the stored id replaces the -1 group. onResume then shows it.
        if (savedInstanceState != null) {
            currentGroup = ProductGroup.findById(savedInstanceState.getLong("currProductGroupID"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilt on every resume before showDetails runs. showDetails casts this adapter to
        // DiscountSpinnerAdapter, so it must already be set.
        discountSpinner.setAdapter(new DiscountSpinnerAdapter(this, 1));
        reloadList();
        showDetails();
        ServiceSyncHelper.setOnSyncFinishedListener(this, syncListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back under the same key in onCreate.
        outState.putLong("currProductGroupID", currentGroup.getId());
    }

    /**
     * Appends groups in depth-first preorder: each group comes right after its parent, and
     * siblings are sorted by ProductGroupComparator. Example: if the root's children sort as A, B
     * and A has child A1, the list becomes A, A1, B. A null parent starts from the -1 group.
     */
    private static void collectGroups(List list, ProductGroup parentGroup) {
        if (parentGroup == null) {
            parentGroup = ProductGroup.findById(-1);
        }
        List groupList = parentGroup.getChildren();
        Collections.sort(groupList, new ProductGroup.ProductGroupComparator());
        for (Iterator iteratorGroup = groupList.iterator(); iteratorGroup.hasNext();) {
            ProductGroup group = (ProductGroup) iteratorGroup.next();
            list.add(group);
            collectGroups(list, group);
        }
    }

    private static List buildFlatList() {
        ArrayList list = new ArrayList();
        collectGroups(list, null);

        return list;
    }

    /**
     * Gives every group from getAll ten times its position in the flattened tree. For the list A,
     * A1, B that is 0, 10 and 20. A group not found in the tree gets -10 because indexOf returns
     * -1. The gaps of 10 leave room for the ±1 nudges in the up and down handlers.
     */
    private void assignSortNumbers() {
        List list = buildFlatList();

        int newSortIndex;
        ProductGroup group;
        // setSortIndex sits in the loop's update clause, so it runs after the body has computed
        // newSortIndex for the same group.
        for (Iterator iteratorGroup = ProductGroup.getAll().iterator(); iteratorGroup.hasNext(); group.setSortIndex(newSortIndex)) {
            group = (ProductGroup) iteratorGroup.next();
            newSortIndex = list.indexOf(group) * 10;
        }
    }

    /**
     * Replaces the adapter with a fresh one, so the rows reflect the current group data. It then
     * restores the checked row and the scroll position.
     */
    private void reloadList() {
        if (refreshing) {
            return;
        }

        refreshing = true;

        // save scroll position
        int itemOnTop = listView.getFirstVisiblePosition();
        // Offset is the top row's pixel distance below the list padding, so a partly scrolled row
        // comes back at the same spot. With no rows it is 0.
        View topChildView = listView.getChildAt(0);
        int offset = topChildView == null ? 0 : (topChildView.getTop() - listView.getPaddingTop());

        updateListAdapter();

        ProductGroupListAdapter adapter = (ProductGroupListAdapter) listView.getAdapter();
        // If the rebuilt adapter does not list currentGroup, the selection drops to the -1 group.
        // A later showDetails then hides the form.
        int groupIndex = adapter.indexOf(currentGroup);
        if (groupIndex >= 0) {
            listView.setItemChecked(groupIndex, true);
        } else {
            currentGroup = ProductGroup.findById(-1);
        }
        // restore scroll position
        listView.setSelectionFromTop(itemOnTop, offset);

        refreshing = false;
    }

    /**
     * Does nothing without a selection. Only widgets that report a change are written, so
     * untouched fields keep the group's stored values. Status and color are not handled here;
     * their own handlers write them straight into currentGroup.
     */
    void saveForm() {
        if (currentGroup.getId() == -1) {
            return;
        }

        String text;
        if (nameInput.isUserEdited()) {
            text = nameInput.getTextAndResetEdited(true)
                    .toString();
            currentGroup.setText(text);
        }
        if (discountSpinner.isSelectionChanged()) {
            currentGroup.setDiscountId(discountSpinner.getSelectedId(true));
        }
        if (parentSpinner.isSelectionChanged()) {
            currentGroup.setParentProductGroupId(parentSpinner.getSelectedId(true));
        }
        if (displayModeSpinner.isSelectionChanged()) {
            currentGroup.setDisplayMode((int) displayModeSpinner.getSelectedId(true));
        }
        if (cashboxesButton.isSelectionPending()) {
            currentGroup.setCashboxes(Cashbox.joinNames(cashboxesButton.getSelectedList(true)));
        }
    }

    private void updateListAdapter() {
        ProductGroupListAdapter adapter = new ProductGroupListAdapter(this);
        listView.setAdapter(adapter);
    }

    /**
     * First sets button visibility from the logged-in user's permissions. Then it either hides the
     * form when nothing is selected or fills every widget from currentGroup, each gated by license
     * checks.
     */
    void showDetails() {
        int licenseFeatureLevel = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION);
        newButton.setVisibility(View.VISIBLE);
        copyButton.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.VISIBLE);
        protocolButton.setVisibility(View.VISIBLE);
        // CREATE permission controls both New and Copy, DELETE controls Delete, and PROTOCOL
        // access controls the protocol button.
        if (!User.getLoggedIn()
            .hasPermission(SettingsMenuItem.PRODUCTGROUPS, AccessLevel.CREATE)) {
            newButton.setVisibility(View.GONE);
            copyButton.setVisibility(View.GONE);
        }
        if (!User.getLoggedIn()
            .hasPermission(SettingsMenuItem.PRODUCTGROUPS, AccessLevel.DELETE)) {
            deleteButton.setVisibility(View.GONE);
        }
        if (!User.getLoggedIn().hasPermission(SettingsMenuItem.PROTOCOL, AccessLevel.ALLOWED)) {
            protocolButton.setVisibility(View.GONE);
        }

        // Groups with ids below -1 cannot be copied, and further down their name field is
        // disabled.
        if (currentGroup.getId() < -1) {
            copyButton.setVisibility(View.GONE);
        }
        if (currentGroup.getId() == -1) {
            // INVISIBLE rather than GONE, so the table still takes its space in the layout.
            findViewById(R.id.detailsTable).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.detailsTable).setVisibility(View.VISIBLE);

            infoText.setText(currentGroup.describe());
            nameInput.setTextKeepSelection(currentGroup.getText(), true);
            nameInput.setEnabled(currentGroup.getId() >= -1);
            // An empty background color string falls back to the my_black color resource.
            int color = currentGroup.getBgColor()
                .length() > 0 ? ColorPickerPanelView.parseColor(currentGroup.getBgColor()) : getResources().getColor(R.color.my_black);
            colorView.setColor(color);

            // Exactly one status toggle ends up checked, matching the group's status.
            switch (currentGroup.getStatus()) {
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
            }

            // The discount field appears only for edition levels 1 and 2.
            if (licenseFeatureLevel == 1 || licenseFeatureLevel == 2) {
                discountSpinner.setVisibility(View.VISIBLE);
            } else {
                discountSpinner.setVisibility(View.GONE);
            }
            DiscountSpinnerAdapter discountSpinnerAdapter = (DiscountSpinnerAdapter) discountSpinner.getAdapter();
            // If the group's discount is not in the adapter, the spinner shows that discount's
            // text as its prompt instead of selecting a row.
            int selectedIndex = discountSpinnerAdapter.indexOfId(currentGroup.getDiscountId());
            if (selectedIndex >= 0) {
                discountSpinner.setSelection(selectedIndex, false, true);
            } else {
                discountSpinner.setPrompt(currentGroup.getDiscount()
                    .getText());
            }
            // Built anew for each group because the adapter receives currentGroup. The index
            // lookup below must use this adapter.
            parentSpinner.setAdapter(new ProductGroupSelectAdapter(this, currentGroup));
            ProductGroupSelectAdapter parentAdapter = (ProductGroupSelectAdapter) parentSpinner.getAdapter();
            selectedIndex = parentAdapter.indexOf(currentGroup.getParentProductGroupId());
            if (selectedIndex >= 0) {
                parentSpinner.setSelection(selectedIndex, false, true);
            }
            // Parent editing needs edition level 2 and version 3.3. Display mode needs level 2 and
            // 3.5, and cashboxes need the NETWORK feature and 3.6.
            if ((licenseFeatureLevel == 2) &&
                (LicenseManager.getLicensedVersion()
                 .isAtLeast(LicenseManager.LicenseVersion.VERSION_3_3))) {
                parentSpinner.setVisibility(View.VISIBLE);
            } else {
                parentSpinner.setVisibility(View.GONE);
            }
            displayModeSpinner.setSelection(((SortModeAdapter) displayModeSpinner.getAdapter()).indexOf(currentGroup.getDisplayMode()),
                false,
                true);
            if ((LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2) &&
                (LicenseManager.getLicensedVersion()
                 .isAtLeast(LicenseManager.LicenseVersion.VERSION_3_5))) {
                displayModeSpinner.setVisibility(View.VISIBLE);
            } else {
                displayModeSpinner.setVisibility(View.GONE);
            }
            // cashbox
            if (LicenseManager.hasFeature(LicenseManager.Feature.NETWORK) &&
                LicenseManager.getLicensedVersion()
                 .isAtLeast(LicenseManager.LicenseVersion.VERSION_3_6)) {
                cashboxesButton.setVisibility(View.VISIBLE);
                cashboxesButton.setSelectedEntities(Cashbox.selectByNames(cashboxesButton.getEntityList(),
                    currentGroup.getCashboxes()), true);

                // A non-empty cashbox string is shown as a comma-separated label, with each
                // newline replaced by ", ".
                if (currentGroup.getCashboxes()
                    .length() > 0) {
                    cashboxesButton.setText(currentGroup.getCashboxes()
                        .replace("\n", ", "));
                }
            } else {
                cashboxesButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPause() {
        // The sync listener is removed first. The last form edits are then saved and
        // DbManager.postProcessData runs as the activity leaves the foreground.
        ServiceSyncHelper.removeOnSyncFinishedListener(this, syncListener);
        super.onPause();

        saveForm();
        DbManager.postProcessData();
    }

    /**
     * Pending edits are saved before copying, so the copy includes them, and the copy becomes the
     * selected group. The copy label is appended after a space only when the name does not already
     * end with it. "Drinks" gains the suffix, while copying the result again leaves its name as it
     * is.
     */
    private void onCopyBtnClick(View v) {
        if (currentGroup.getId() == -1) {
            ToastHelper.showMessageWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
            return;
        }

        saveForm();
        currentGroup = currentGroup.copy();

        String sCopySuffix = ContextManager.getString(R.string.lbl_copy);
        String newGroupName = currentGroup.getText();
        if (!newGroupName.endsWith(sCopySuffix)) {
            newGroupName = newGroupName + " " + sCopySuffix;
            currentGroup.setText(newGroupName.trim());
        }

        reloadList();
        showDetails();
    }

    /**
     * When hideKeyboard(true) returns false the activity finishes. Otherwise it stays open and, if
     * a group is selected, saves and redraws.
     */
    public void onCloseBtnClick(View view) {
        if (!hideKeyboard(true)) {
            finish();
        } else if (currentGroup.getId() != -1) {
            saveForm();
            showDetails();
            reloadList();
        }
    }

    public void onDeleteBtnClick(View v) {
        // No selection is detected here by identity with the object returned for id -1, not by
        // comparing ids.
        if (currentGroup == ProductGroup.findById(-1)) {
            ToastHelper.showMessageWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
            return;
        }

        // Deletion is refused as soon as any product from getSortedProducts has this group's id.
        for (Iterator iteratorProd = Product.getSortedProducts().iterator(); iteratorProd.hasNext();) {
            if (((Product) iteratorProd.next()).getGroupId() == currentGroup.getId()) {
                ToastHelper.showMessage(this, R.string.txt_productGroupStillInUse_products);
                return;
            }
        }
        final ActionDialog dialog = new ActionDialog(asBaseActivity());
        dialog.setActionButtonTextRes(R.string.lbl_deleteExclamation);
        dialog.setNeutralButtonTextRes(R.string.lbl_cancel);
        dialog.setMessageRes(R.string.txt_dataDeleteWarning);
        dialog.show();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialogInterface) {
                // Only result code 3 marks the group deleted. Afterwards the selection is cleared
                // and the list and form are redrawn.
                if (dialog.getResultCode() == 3) {
                    currentGroup.markDeleted();
                    ToastHelper.showMessageWithDuration(asBaseActivity(), R.string.txt_dataDeleteSuccess, 900);
                    currentGroup = ProductGroup.findById(-1);
                    reloadList();
                    showDetails();
                }
            }
        });
    }

    /**
     * Moves the group below its next sibling. It scans the adapter's groups in list order, and the
     * first group with the same parent after currentGroup is that sibling. The two sort indexes
     * are swapped and then renumbered. Example: current 20 and next 30 become 30 and 20. If both
     * are 20, current first drops to 19, the swap gives next 19 and current 20, and next now sorts
     * first.
     */
    public void onDownBtnClick(View v) {
        if (currentGroup.getId() == -1) {
            ToastHelper.showMessageWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
            return;
        }

        saveForm();

        // find the next group below the current one with the same parent
        ProductGroup newGroup = null;
        ProductGroup group;
        boolean foundSelf = false;
        for (Iterator iteratorGroup = ((ProductGroupListAdapter) listView.getAdapter()).getGroups().iterator(); iteratorGroup.hasNext();) {
            group = (ProductGroup) iteratorGroup.next();

            if (foundSelf && (group.getParentProductGroupId() == currentGroup.getParentProductGroupId())) {
                newGroup = group;
                break;
            }

            if (group.getId() == currentGroup.getId()) {
                foundSelf = true;
            }
        }
        if (newGroup != null) {
            if (newGroup.getSortIndex() == currentGroup.getSortIndex()) {
                currentGroup.setSortIndex(currentGroup.getSortIndex() - 1);
            }
            int swap = newGroup.getSortIndex();
            newGroup.setSortIndex(currentGroup.getSortIndex());
            currentGroup.setSortIndex(swap);
            // Renumbering turns the swapped or nudged values back into steps of 10 in the new tree
            // order before the list reloads.
            assignSortNumbers();
            reloadList();
            showDetails();
        }
    }

    public void onNewBtnClick(View v) {
        saveForm();
        // A new group gets fixed hex background and text colors and becomes the selection.
        currentGroup = ProductGroup.createNew();
        currentGroup.setBgColor("ff333333");
        currentGroup.setTextColor("ffffffff");
        reloadList();
        showDetails();
    }

    /**
     * Each status handler sets one toggle exclusively and writes the status directly, without
     * saveForm.
     */
    public void onProductGroupStatusActiveTgBtnClick(View v) {
        activeToggle.setChecked(true);
        inactiveToggle.setChecked(false);
        hiddenToggle.setChecked(false);
        currentGroup.setStatus(ObjectStatus.ACTIVE);
        reloadList();
    }

    public void onProductGroupStatusInactiveTgBtnClick(View v) {
        activeToggle.setChecked(false);
        inactiveToggle.setChecked(true);
        hiddenToggle.setChecked(false);
        currentGroup.setStatus(ObjectStatus.INACTIVE);
        reloadList();
    }

    public void onProductGroupStatusHiddenTgBtnClick(View v) {
        activeToggle.setChecked(false);
        inactiveToggle.setChecked(false);
        hiddenToggle.setChecked(true);
        currentGroup.setStatus(ObjectStatus.INVISIBLE);
        reloadList();
    }

    public void onProtocolBtnClick(View v) {
        if (currentGroup.getId() == -1) {
            ToastHelper.showMessageWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
            return;
        }

        // The protocol screen receives the record type code and the group id as extras.
        Intent intent = new Intent(this, ProtocolActivity.class);
        intent.putExtra("entityID", RecordType.PRODUCTGROUP.getCode());
        intent.putExtra("entityRecordID", currentGroup.getId());
        startActivity(intent);
    }

    /**
     * Mirror of onDownBtnClick. The last group with the same parent seen before currentGroup is
     * the previous sibling. When the two sort indexes are equal, current is raised by 1 before the
     * swap, so it ends up lower than the sibling.
     */
    public void onUpBtnClick(View v) {
        if (currentGroup.getId() == -1) {
            ToastHelper.showMessageWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
            return;
        }

        saveForm();

        // find the last group above the current one with the same parent
        ProductGroup newGroup = null;
        ProductGroup group;
        for (Iterator iteratorGroup = ((ProductGroupListAdapter) listView.getAdapter()).getGroups().iterator(); iteratorGroup.hasNext();) {
            group = (ProductGroup) iteratorGroup.next();

            if (group.getId() == currentGroup.getId()) {
                break;
            }
            if (group.getParentProductGroupId() == currentGroup.getParentProductGroupId()) {
                newGroup = group;
            }
        }
        if (newGroup != null) {
            if (newGroup.getSortIndex() == currentGroup.getSortIndex()) {
                currentGroup.setSortIndex(currentGroup.getSortIndex() + 1);
            }
            int swap = newGroup.getSortIndex();
            newGroup.setSortIndex(currentGroup.getSortIndex());
            currentGroup.setSortIndex(swap);
            assignSortNumbers();
            reloadList();
            showDetails();
        }
    }

}

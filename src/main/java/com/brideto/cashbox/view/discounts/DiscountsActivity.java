/*
 * Lets the user list, create, copy, edit, reorder, change the status of and delete discounts. The
 * Discount in selected is shared by all handlers, and a placeholder found with id -1 stands for
 * "nothing selected". Each change follows the same order: saveFormToSelected writes the pending
 * form edits into the current selection, selected may then change, reloadList rebuilds the list
 * and checks the selected row, and updateDetailViews refills the form. On close, the activity
 * returns the selected id under EXTRA_DISCOUNT_ID. A sync listener reloads the list only between
 * onResume and onPause.
 */
package com.brideto.cashbox.view.discounts;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brideto.cashbox.model.network.ServiceSyncHelper;
import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.cashbox.view.protocol.ProtocolActivity;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.SwitchWithLabel;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;

import app.dialogs.BaseThemedActivity;

import app.model.AccessLevel;
import app.model.Customer;
import app.model.CustomerGroup;
import app.model.Discount;
import app.model.LicenseManager;
import app.model.Product;
import app.model.ProductGroup;
import app.model.RecordType;
import app.model.SettingsMenuItem;
import app.model.User;

import app.db.DbManager;

import app.devices.printing.ContextManager;
import app.devices.printing.ObjectStatus;

import app.ui2.ActionDialog;
import app.ui2.ToastHelper;

import app.util.Utility;

import ui.discount.DiscountTypeAdapter;
import ui.discount.ItemListAdapter;

import java.util.List;

public class DiscountsActivity extends BaseThemedActivity {
    /**
     * This key is used for the result intent, for the incoming intent extra and for the saved
     * instance state.
     */
    public static String EXTRA_DISCOUNT_ID = "discountID";
    private View newButton;
    private ButtonWithScaledImage copyButton;
    private View deleteButton;
    private View protocolButton;
    private ListView discountList;
    private EditTextWithLabel nameInput;
    private EditTextWithLabel percentageInput;
    private SpinnerWithLabel typeSpinner;
    private View usageBox;
    private SwitchWithLabel productsSwitch;
    private SwitchWithLabel customersSwitch;
    private SwitchWithLabel receiptSwitch;
    private SwitchWithLabel receiptPosSwitch;
    private EditTextWithLabel memoInput;
    private ToggleButtonWithScaledImage activeToggle;
    private ToggleButtonWithScaledImage inactiveToggle;
    private ToggleButtonWithScaledImage hiddenToggle;
    private TextView infoText;
    private Discount selected;
    /**
     * Only a successful sync phase reloads the list, and other phases are ignored.
     */
    private ServiceSyncHelper.OnSyncFinishedListener syncListener = new ServiceSyncHelper.OnSyncFinishedListener() {
        @Override
        public void onSyncPhaseChanged(ServiceSyncHelper.SyncPhase syncPhase) {
            if (syncPhase == ServiceSyncHelper.SyncPhase.E_SYNC_FINISHED_SUCCESS) {
                reloadList();
            }
        }
    };

    /**
     * This is a guard against reentry. A reloadList call made while another is running returns at
     * once and is dropped, not queued.
     */
    private boolean updating = false;

    private void reloadList() {
        if (updating) {
            return;
        }
        updating = true;

        // The first visible row and its pixel offset below the padding let setSelectionFromTop
        // restore the exact scroll, e.g. row 5 scrolled up 12 px gives firstVisiblePosition=5, firstVisibleTop=-12.
        int firstVisiblePosition = this.discountList.getFirstVisiblePosition();
        int firstVisibleTop = 0;
        View childAt = this.discountList.getChildAt(0);
        if (childAt != null) {
            firstVisibleTop = childAt.getTop() - this.discountList.getPaddingTop();
        }
        bindListAdapter();
        // The row is looked up by id because the new adapter holds new row positions and maybe new
        // objects.
        int indexOfId = ((ItemListAdapter) this.discountList.getAdapter()).indexOfId(this.selected.getId());
        if (indexOfId >= 0) {
            // The scroll is restored only when the selection is still in the list.
            this.discountList.setItemChecked(indexOfId, true);
            this.discountList.setSelectionFromTop(firstVisiblePosition, firstVisibleTop);
        } else {
            // When the selection is gone from the list, for example after a sync removed it, the
            // screen falls back to the placeholder.
            this.selected = Discount.findById(-1L);
        }
        updating = false;
    }

    private void saveFormToSelected() {
        // The placeholder is never written to.
        if (this.selected.getId() == -1L) {
            return;
        }

        // usage is stored as a bit mask
        if (productsSwitch.getSilentChange() || customersSwitch.getSilentChange() ||
                receiptSwitch.getSilentChange() || receiptPosSwitch.getSilentChange()) {
            int usage = 0;
            if (productsSwitch.isCheckedAndResetSilent(true)) usage += 3;
            if (customersSwitch.isCheckedAndResetSilent(true)) usage += 4;
            if (receiptSwitch.isCheckedAndResetSilent(true)) usage += 8;
            if (receiptPosSwitch.isCheckedAndResetSilent(true)) usage += 16;
            this.selected.setUsage(usage);
        }

        if (nameInput.isUserEdited()) {
            this.selected.setText(nameInput.getTextAndResetEdited(true).toString());
        }
        if (percentageInput.isUserEdited()) {
            // Text that does not parse as a number becomes 0.0.
            this.selected.setPercentage(Utility.parseDoubleOrDefault(percentageInput.getTextAndResetEdited(true).toString(), 0.0d));
        }
        // Each field is copied only when its change flag is set, so fields the user did not touch
        // keep the model's value.
        if (typeSpinner.isSelectionChanged()) {
            this.selected.setType(typeSpinner.getSelectedValue(true));
        }
        if (memoInput.isUserEdited()) {
            this.selected.setMemoText(this.memoInput.getTextAndResetEdited(true).toString());
        }
    }

    private void bindListAdapter() {
        discountList.setAdapter(new ItemListAdapter(this));
    }

    private void updateDetailViews() {
        // Every view is reset to visible first, because an earlier call may have hidden it and the
        // checks below only ever hide views.
        newButton.setVisibility(View.VISIBLE);
        copyButton.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.VISIBLE);
        protocolButton.setVisibility(View.VISIBLE);
        memoInput.setVisibility(View.VISIBLE);
        typeSpinner.setVisibility(View.VISIBLE);
        usageBox.setVisibility(View.VISIBLE);
        productsSwitch.setVisibility(View.VISIBLE);
        customersSwitch.setVisibility(View.VISIBLE);
        receiptSwitch.setVisibility(View.VISIBLE);
        receiptPosSwitch.setVisibility(View.VISIBLE);

        if (!User.getLoggedIn().hasPermission(SettingsMenuItem.DISCOUNTS, AccessLevel.CREATE)) {
            newButton.setVisibility(View.GONE);
            copyButton.setVisibility(View.GONE);
        }
        if (!User.getLoggedIn().hasPermission(SettingsMenuItem.DISCOUNTS, AccessLevel.DELETE)) {
            deleteButton.setVisibility(View.GONE);
        }
        if (!User.getLoggedIn().hasPermission(SettingsMenuItem.PROTOCOL, AccessLevel.ALLOWED)) {
            protocolButton.setVisibility(View.GONE);
        }
        // For the placeholder, the form fields are left unfilled and only the button visibility
        // above applies.
        if (selected.getId() == -1L) {
            this.findViewById(R.id.detailsTable).setVisibility(View.INVISIBLE);
            return;
        } else {
            this.findViewById(R.id.detailsTable).setVisibility(View.VISIBLE);
        }

        // At edition level 3, only the name, percentage and status stay visible.
        if (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 3) {
            memoInput.setVisibility(View.GONE);
            typeSpinner.setVisibility(View.GONE);
            usageBox.setVisibility(View.GONE);
            productsSwitch.setVisibility(View.GONE);
            customersSwitch.setVisibility(View.GONE);
            receiptSwitch.setVisibility(View.GONE);
            receiptPosSwitch.setVisibility(View.GONE);
        }

        infoText.setText(selected.describe());
        nameInput.setTextKeepSelection(selected.getText(), true);
        percentageInput.setTextKeepSelection(
                Utility.formatRounded(selected.getPercentage(), 6, Utility.UP_TO_SIX_DECIMAL_FORMAT), true);
        typeSpinner.setSelectedValue(selected.getType(), false, true);

        int usage = selected.getUsage();
        // Each switch reads one bit of usage, for example usage 12 turns on the customers switch
        // (4) and the receipt switch (8) and turns off the others.
        productsSwitch.setCheckedQuietly((usage & 2) > 0, true);
        customersSwitch.setCheckedQuietly((usage & 4) > 0, true);
        receiptSwitch.setCheckedQuietly((usage & 8) > 0, true);
        receiptPosSwitch.setCheckedQuietly((usage & 0x10) > 0, true);

        // The three status toggles act as one exclusive choice. A status outside these three cases
        // leaves the toggles unchanged.
        switch (selected.getStatus()) {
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
        memoInput.setTextKeepSelection(selected.getMemoText(), true);
    }

    private void onCopyBtnClick(View v) {
        if (selected.getId() == -1L) {
            ToastHelper.showMessageWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
        } else {
            // The form is saved first, so unsaved edits are carried into the copy.
            this.saveFormToSelected();
            this.selected = this.selected.copy();

            String lbl = ContextManager.getString(R.string.lbl_copy);
            String text = selected.getText();
            // The copy label is added only once, for example "Staff" becomes "Staff" plus a space
            // plus the label, and a name that already ends with the label stays the same. trim
            // removes the leading space when the name was empty.
            if (!text.endsWith(lbl)) {
                text += " " + lbl;
                selected.setText(text.trim());
            }
            this.reloadList();
            this.updateDetailViews();
        }
    }

    public void onCloseBtnClick(View view) {
        // If hideKeyboard returns false, the activity finishes. If it returns true, the activity
        // stays open, and a real selection is saved and redrawn.
        if (!this.hideKeyboard(true)) {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_DISCOUNT_ID, selected.getId());
            setResult(RESULT_OK, intent);
            finish();
        } else if (selected.getId() == -1L) {
        } else {
            this.saveFormToSelected();
            this.updateDetailViews();
            this.reloadList();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discounts);

        newButton = findViewById(R.id.newBtn);
        copyButton = findViewById(R.id.copyBtn);
        deleteButton = findViewById(R.id.deleteBtn);
        protocolButton = findViewById(R.id.protocolBtn);
        discountList = findViewById(R.id.discountListView);
        nameInput = findViewById(R.id.discountTextInput);
        percentageInput = findViewById(R.id.discountPercentageInput);
        typeSpinner = findViewById(R.id.discountTypeEditSpinner);
        usageBox = findViewById(R.id.discountUsageBox);
        productsSwitch = findViewById(R.id.discountUsage_products);
        customersSwitch = findViewById(R.id.discountUsage_customers);
        receiptSwitch = findViewById(R.id.discountUsage_receipt);
        receiptPosSwitch = findViewById(R.id.discountUsage_receiptPos);
        memoInput = findViewById(R.id.memoTextInput);
        activeToggle = findViewById(R.id.discountStatusActiveTgBtn);
        inactiveToggle = findViewById(R.id.discountStatusInactiveTgBtn);
        hiddenToggle = findViewById(R.id.discountStatusHiddenTgBtn);
        infoText = findViewById(R.id.entityInfoText);

        // The screen starts on the placeholder until saved state or the intent gives an id.
        this.selected = Discount.findById(-1L);
        typeSpinner.setAdapter(new DiscountTypeAdapter(this));

        discountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The form is saved before selected is replaced, so the edits go to the discount
                // that was being edited.
                saveFormToSelected();
                ItemListAdapter adapter = (ItemListAdapter) discountList.getAdapter();
                selected = (Discount) adapter.getItem(position);
                reloadList();
                updateDetailViews();
            }
        });
        // This runs on gaining and on losing focus alike, so the list shows the current name after
        // each focus change.
        nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                saveFormToSelected();
                reloadList();
                updateDetailViews();
            }
        });
        copyButton.setOnClickListener(v -> { onCopyBtnClick(v); });

        if (savedInstanceState != null) {
            // The restored id can be overridden just below by a positive id in the intent.
            this.selected = Discount.findById(savedInstanceState.getLong(EXTRA_DISCOUNT_ID));
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            long id = intent.getLongExtra(EXTRA_DISCOUNT_ID, -1L);
            // Ids of 0 or below, including the -1 default, keep the current selection.
            if (id > 0) {
                this.selected = Discount.findById(id);
            }
        }
    }

    public void onDeleteBtnClick(View view) {
        if (selected.getId() == -1L) {
            ToastHelper.showMessageWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
            return;
        }

        boolean stillInUse = false;
        // Product groups, products, customer groups and customers are checked in that order. The
        // first group type that refers to the discount is named in the message, and deletion stops
        // there.
        for (ProductGroup pg : (List<ProductGroup>) ProductGroup.getAll()) {
            if (pg.getDiscountId() == selected.getId()) {
                stillInUse = true;
                break;
            }
        }
        if (stillInUse) {
            // "$1" in the message text is replaced with the label of the blocking group type.
            ToastHelper.showMessageText(this, this.getString(R.string.txt_discountStillInUse).
                    replace("$1", this.getString(R.string.lbl_productGroups)));
            return;
        }

        for (Product product : (List<Product>) Product.getSortedProducts()) {
            if (product.getDiscountId() == selected.getId()) {
                stillInUse = true;
                break;
            }
        }
        if (stillInUse) {
            ToastHelper.showMessageText(this, this.getString(R.string.txt_discountStillInUse).
                    replace("$1", this.getString(R.string.lbl_products)));
            return;
        }

        for (CustomerGroup customerGroup : (List<CustomerGroup>) CustomerGroup.getAll()) {
            if (customerGroup.getDiscountId() == selected.getId()) {
                stillInUse = true;
                break;
            }
        }
        if (stillInUse) {
            ToastHelper.showMessageText(this, this.getString(R.string.txt_discountStillInUse).
                    replace("$1", this.getString(R.string.lbl_customerGroups)));
            return;
        }

        for (Customer customer : (List<Customer>) Customer.getAll()) {
            if (customer.getDiscountId() == selected.getId()) {
                stillInUse = true;
                break;
            }
        }
        if (stillInUse) {
            ToastHelper.showMessageText(this, this.getString(R.string.txt_discountStillInUse).
                    replace("$1", this.getString(R.string.lbl_customers)));
            return;
        }

        final ActionDialog dialog = new ActionDialog(this.asBaseActivity());
        dialog.setActionButtonTextRes(R.string.lbl_deleteExclamation);
        dialog.setNeutralButtonTextRes(R.string.lbl_cancel);
        dialog.setMessageRes(R.string.txt_dataDeleteWarning);
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialogInterface) {
                // Only result code 3 deletes. Any other way of closing the dialog leaves the
                // discount as it is.
                if (dialog.getResultCode() == 3) {
                    selected.markDeleted();

                    ToastHelper.showMessageWithDuration(asBaseActivity(), R.string.txt_dataDeleteSuccess, 900);
                    // After deletion, the selection goes back to the placeholder.
                    selected = Discount.findById(-1L);
                    reloadList();
                    updateDetailViews();
                }
            }
        });
    }

    public void onDiscountStatusActiveTgBtnClick(View view) {
        activeToggle.setChecked(true);
        inactiveToggle.setChecked(false);
        hiddenToggle.setChecked(false);
        // The status is written to the model at once, without waiting for saveFormToSelected, and
        // the list is reloaded to show it.
        this.selected.setStatus(ObjectStatus.ACTIVE);
        reloadList();
    }

    public void onDiscountStatusHiddenTgBtnClick(View view) {
        activeToggle.setChecked(false);
        inactiveToggle.setChecked(false);
        hiddenToggle.setChecked(true);
        this.selected.setStatus(ObjectStatus.INVISIBLE);
        reloadList();
    }

    public void onDiscountStatusInactiveTgBtnClick(View view) {
        activeToggle.setChecked(false);
        inactiveToggle.setChecked(true);
        hiddenToggle.setChecked(false);
        this.selected.setStatus(ObjectStatus.INACTIVE);
        reloadList();
    }

    public void onDownBtnClick(View view) {
        if (this.selected.getId() == -1L) {
            ToastHelper.showMessageWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
            return;
        }
        saveFormToSelected();

        // This scan finds the row after selected in the adapter's order. When selected is the last
        // row, next stays null and nothing moves.
        boolean found = false;
        Discount next = null;
        ItemListAdapter adapter = (ItemListAdapter) discountList.getAdapter();
        for (Discount current : (List<Discount>) adapter.getItems()) {
            if (found) {
                next = current;
                break;
            }
            if (current.getId() == selected.getId()) {
                found = true;
            }
        }

        if (next != null) {
            // Equal sort indexes would make the swap do nothing, so selected is lowered first. For
            // example, both at 5 gives selected 4, then next 4 and selected 5. Unequal indexes are
            // simply swapped, for example 2 and 7 become 7 and 2.
            if (next.getSortIndex() == selected.getSortIndex()) {
                selected.setSortIndex(selected.getSortIndex() - 1);
            }
            int si = next.getSortIndex();
            next.setSortIndex(selected.getSortIndex());
            selected.setSortIndex(si);
        }
        this.reloadList();
        this.updateDetailViews();
    }

    public void onNewBtnClick(View view) {
        this.saveFormToSelected();
        // The previous discount's form edits were saved just above. The new discount starts with
        // usage 0x1F, which sets the five lowest bits.
        this.selected = Discount.create();
        this.selected.setUsage(0x1F);

        this.reloadList();
        this.updateDetailViews();
    }

    @Override
    protected void onPause() {
        // The listener is removed before the pause, so a sync that finishes while the screen is
        // paused does not reload the list.
        ServiceSyncHelper.removeOnSyncFinishedListener(this, syncListener);
        super.onPause();
        // Pending form edits are written to the model before DbManager.postProcessData runs.
        this.saveFormToSelected();
        DbManager.postProcessData();
    }

    public void onProtocolBtnClick(View view) {
        if (selected.getId() == -1L) {
            ToastHelper.showMessageWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
            return;
        }

        Intent intent = new Intent(this, ProtocolActivity.class);
        // The protocol screen gets the record type code and the record id, so it can show the
        // history of this one discount.
        intent.putExtra("entityID", RecordType.DISCOUNT.getCode());
        intent.putExtra("entityRecordID", selected.getId());
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is reloaded before the details are filled, because reloadList can reset
        // selected to the placeholder.
        reloadList();
        updateDetailViews();
        ServiceSyncHelper.setOnSyncFinishedListener(this, syncListener);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The placeholder's id, -1, can also be saved here.
        bundle.putLong(EXTRA_DISCOUNT_ID, selected.getId());
    }

    public void onUpBtnClick(View view) {
        if (this.selected.getId() == -1L) {
            ToastHelper.showMessageWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
            return;
        }
        saveFormToSelected();

        Discount prev = null;
        ItemListAdapter adapter = (ItemListAdapter) discountList.getAdapter();
        // This scan keeps the row seen just before selected. When selected is the first row, prev
        // stays null and nothing moves.
        for (Discount current : (List<Discount>) adapter.getItems()) {
            if (current.getId() == selected.getId()) {
                break;
            }
            prev = current;
        }

        if (prev != null) {
            // This mirrors onDownBtnClick. With both at 5, selected becomes 6, then prev gets 6
            // and selected gets 5.
            if (prev.getSortIndex() == selected.getSortIndex()) {
                selected.setSortIndex(selected.getSortIndex() + 1);
            }
            int si = prev.getSortIndex();
            prev.setSortIndex(selected.getSortIndex());
            selected.setSortIndex(si);
        }
        this.reloadList();
        this.updateDetailViews();
    }
}

/*
 * Shows one receipt position as a warehouse booking so the user can view or edit its direction,
 * quantity, memo and warehouse. The stored quantity is signed: negative means booking in, zero or
 * positive means booking out. The picker only ever shows the magnitude, and the two toggles supply
 * the sign. Two methods move data between screen and position: savePending writes user edits into
 * the position, and refresh copies the position back into the views. Every change handler calls
 * savePending and then refresh, in that order, so edits are stored before the views are
 * overwritten.
 */
package com.brideto.cashbox.view.main;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import app.dialogs.BaseThemedActivity;
import app.model.AccountType;
import app.model.Balance;
import app.model.BaseEntity;
import app.model.LicenseManager;
import app.model.RecordType;
import app.payment.ReceiptCancelProcedure;
import app.payment.ReceiptPositionHelper;
import app.payment.ReceiptPositionUtils;
import app.ui2.ToastHelper;
import app.ui3.ChangeListenerHolder;
import app.util.Message;
import app.util.Utility;
import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.NumberPickerWithLabel;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;
import org.joda.time.DateTimeZone;
import services.AppServiceLocator;

import java.util.List;

public class PosDetailWarehouseActivity extends BaseThemedActivity {

    private TextView titleView;
    private View toggleBox;
    private ToggleButtonWithScaledImage warehouseOutToggle;
    private ToggleButtonWithScaledImage warehouseInToggle;
    
    private TextView warningView;
    private NumberPickerWithLabel quantityPicker;
    private EditTextWithLabel posText;
    private EditTextWithLabel memoText;
    private SelectionButtonWithLabel balanceSelection;
    private TextView balanceInfoView, posInfoView;
    private ButtonWithScaledImage acceptBtn, cancelBtn;
    private ChangeListenerHolder state;

    /**
     * Any change to the picker value is stored in the position right away. The sign comes from the
     * current toggle state, and the views are then redrawn.
     */
    private class ValueChangedListener implements NumberPickerWithLabel.ValueChangedListener {
        @Override
        public void onValueChanged(View picker, double value) {
            ChangeListenerHolder holder = state;
            savePending(holder);
            refresh(holder);
        }
    }

    private class SelectionChangedListener implements SelectionButtonWithLabel.SelectionChangedListener {
        @Override
        public void onSelectionChanged(List selectedEntities) {
            // Only the first selected entity is used. An empty list is ignored, so the position
            // keeps its current warehouse.
            if(selectedEntities.size() > 0) {
                ChangeListenerHolder holder = state;
                // Pending text and quantity edits are saved before the warehouse changes, because
                // refresh overwrites every field from the position.
                savePending(holder);
                ReceiptPositionUtils.setWarehouseId(holder.position, ((BaseEntity) selectedEntities.get(0)).getId());
                refresh(holder);
            }
        }

        @Override
        public void onSelectionCleared() {
        }
    }

    /**
     * Saves edits, then builds the cancel result for the position with the given reason. The
     * status toast is shown for 900 if it is a warning and 0 otherwise. The activity then closes
     * with RESULT_CANCELED.
     */
    private void printAndFinish(ChangeListenerHolder holder, String reason) {
        savePending(holder);
        Message result = ReceiptCancelProcedure.buildCancelResult(getController(), holder.position, reason).result;
        ToastHelper.showStatusWithDuration(this, result, result.isWarning() ? 900 : 0);
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Called from the cancel prompt. If the user declines, nothing happens and the screen stays
     * open.
     */
    private void onCancelConfirmed(ChangeListenerHolder holder, boolean confirmed, String reason) {
        if(confirmed) {
            printAndFinish(holder, reason);
        }
    }

    private void onAcceptClick(View v) {
        // When hideKeyboard(true) returns true, the click only closes the keyboard. A second click
        // is needed to accept.
        if(hideKeyboard(true)) {
            return; 
        }
        acceptReceipt(state);
    }

    private void onDiscardClick(View v) {
        if(hideKeyboard(true)) {
            return; 
        }
        Message result;
        // Discarding runs deletePosition. A problem is shown as a toast, but the activity still
        // closes as cancelled either way.
        result = ReceiptPositionHelper.deletePosition(this, state);
        if(result.isProblem()) {
            ToastHelper.showStatusWithDuration(this, result, 0);
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * The two toggles act as a radio pair: both states are set explicitly so only "in" is checked.
     * savePending reads warehouseInToggle to choose the sign of the quantity.
     */
    private void onWarehouseInClick(View v) {
        warehouseOutToggle.setChecked(false);
        warehouseInToggle.setChecked(true);
        ChangeListenerHolder holder = state;
        savePending(holder);
        refresh(holder);
    }

    private void onWarehouseOutClick(View v) {
        warehouseOutToggle.setChecked(true);
        warehouseInToggle.setChecked(false);
        ChangeListenerHolder holder = state;
        savePending(holder);
        refresh(holder);
    }

    /**
     * A non-editable position skips all checks and just closes with RESULT_OK. For an editable
     * one, any problem from checkPositionWarning blocks accepting and keeps the screen open with a
     * toast.
     */
    private void acceptReceipt(ChangeListenerHolder holder) {
        if(holder.editable) {
            savePending(holder);
            Message result = ReceiptPositionUtils.checkPositionWarning(holder.position);
            if(result.isProblem()) {
                ToastHelper.showStatusWithDuration(this, result, 900);
                return;
            }
            ReceiptPositionHelper.removePosition(holder.position);
            AppServiceLocator.getInstance().signalSuccess();
        }
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Does nothing for non-editable positions. Each field is written only if the user changed it,
     * and the edited flags are reset as the text is read. If the model rejects a value with an
     * error, the view goes back to the stored value and the status is shown.
     */
    private void savePending(ChangeListenerHolder holder) {
        if(!holder.editable) {
            return;
        }
        Message result;
        if(posText.isUserEdited()) {
            result = ReceiptPositionUtils.setPositionName(holder.position, posText.getTextAndResetEdited(true).toString());
            if(result.isError()) {
                posText.setTextKeepSelection(holder.position.getPosTextShort(), true);
                ToastHelper.showStatus(this, result);
            }
        }
        if(memoText.isUserEdited()) {
            result = ReceiptPositionUtils.setMemoText(holder.position, memoText.getTextAndResetEdited(true).toString());
            if(result.isError()) {
                memoText.setTextKeepSelection(holder.position.getMemoText(), true);
                ToastHelper.showStatus(this, result);
            }
        }
        if(quantityPicker.isDirty()) {
            double quantity;
            // Picker value 5 with "in" checked is stored as -5; with "out" checked it is stored as
            // 5.
            if(warehouseInToggle.isChecked()) {
                quantity = -1 * quantityPicker.getValue(true);
            }
            else {
                quantity = quantityPicker.getValue(true);
            }
            result = ReceiptPositionUtils.changeQuantity(holder.position, quantity, true);
            if(result.isError()) {
                // On a rejected quantity, the picker is reset to the magnitude of the stored
                // quantity, e.g. stored -3 shows as 3.
                quantityPicker.setValue(Math.abs(holder.position.getQuantity()), true, true);
                ToastHelper.showStatus(this, result);
            }
        }
    }

    /**
     * Sets controls, button visibility, labels and formats from the holder's flags and position.
     * Called once in onCreate before the first refresh. The cancel button appears only when the
     * position is both editable and cancelable.
     */
    private void showState(ChangeListenerHolder holder) {
        warehouseOutToggle.setEnabled(holder.editable);
        warehouseInToggle.setEnabled(holder.editable);
        quantityPicker.setEnabled(holder.editable);
        memoText.setIsReadonly(!holder.editable);
        balanceSelection.setIsReadonly(!holder.editable);
        balanceSelection.setIsReadonly(!holder.editable && !holder.locked);

        acceptBtn.setVisibility(holder.editable ? View.VISIBLE : View.GONE);
        cancelBtn.setVisibility(holder.editable && holder.cancelable ? View.VISIBLE : View.GONE);

        double quantity = holder.position.getQuantity();
        // receipt types without a direction toggle
        switch(holder.receipt.getReceiptType()) {
            // For these receipt types the toggle box is hidden. A fixed title shows the direction
            // taken from the sign of the quantity.
            case 10:
            case 11:
            case 12:
                toggleBox.setVisibility(View.GONE);
                titleView.setVisibility(View.VISIBLE);
                // A negative quantity, e.g. -2, shows the warehouse-in title. Zero or positive
                // shows warehouse-out.
                if(quantity < 0) {
                    titleView.setText(R.string.lbl_warehouseIn);
                }
                else {
                    titleView.setText(R.string.lbl_warehouseOut);
                }
                break;
            default:
                titleView.setVisibility(View.GONE);
                toggleBox.setVisibility(View.VISIBLE);
                titleView.setText(R.string.lbl_warehouseBooking);
                break;
        }

        // The toggles mirror the stored sign, so a zero quantity starts as "out".
        if(holder.position.getQuantity() < 0) {
            warehouseInToggle.setChecked(true);
            warehouseOutToggle.setChecked(false);
        }
        else {
            warehouseOutToggle.setChecked(true);
            warehouseInToggle.setChecked(false);
        }

        quantityPicker.setSuffixText(holder.position.getQuantityUnit());
        quantityPicker.setOutputFormatter(holder.product.getDecimalFormat());
        // Decimal places come from the product's rounding rule for the current quantity.
        quantityPicker.setNumberOfAllowedDecimalPlaces(holder.product.getRoundedPlaces(quantity));
        
        // Offers only visible balances of the WAREHOUSE account type. Balance.getById(-1L) is
        // passed as the third argument.
        balanceSelection.setEntities(RecordType.BALANCE, Balance.getVisibleListByType(AccountType.WAREHOUSE, false), Balance.getById(-1L));
        
        // The position timestamp is shown in the device's default time zone, followed by the name
        // of the user who last changed it.
        String editTime = Utility.formatDateTime(holder.position.getTimestamp().withZone(DateTimeZone.getDefault()), Utility.DATE_TIME_MINUTES_FORMAT);
        posInfoView.setText(getString(R.string.lbl_lastChanged) + ": " + editTime + ", " + holder.position.getChangedUser().getUserName());
    }

    /**
     * Copies the current position into every view. The warning line is shown only while
     * checkPositionWarning reports a problem, and the info line is hidden when buildPositionInfo
     * returns an empty string.
     */
    private void refresh(ChangeListenerHolder holder) {
        Message result = ReceiptPositionUtils.checkPositionWarning(holder.position);
        if(result.isProblem()) {
            warningView.setText(result.getText());
            warningView.setVisibility(View.VISIBLE);
        }
        else {
            warningView.setVisibility(View.GONE);
        }
        posText.setTextKeepSelection(holder.position.getPosTextShort(), true);
        memoText.setTextKeepSelection(holder.position.getMemoText(), true);
        // Shows the magnitude only: a stored -4 appears as 4, and the direction stays with the
        // toggles.
        quantityPicker.setValue(Math.abs(holder.position.getQuantity()), false, true);
        balanceSelection.setSelectedEntity(holder.position.getBalance(), true);
        String balanceInfo = ReceiptPositionHelper.buildPositionInfo(this, holder);
        if(balanceInfo.isEmpty()) {
            balanceInfoView.setText("");
            balanceInfoView.setVisibility(View.GONE);
        }
        else {
            balanceInfoView.setText(balanceInfo);
            balanceInfoView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The lambda captures the holder that is current when the prompt opens, and passes it on to
     * the confirm handler.
     */
    private void onCancelBtnClick(View v) {
        ChangeListenerHolder holder = state;
        ReceiptCancelProcedure.promptCancelConfirm(this, holder.position,
            (confirmed, reason) -> onCancelConfirmed(holder, confirmed, reason));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Enter or numpad Enter, on key down and without Shift, accepts an editable position and
        // discards a read-only one. Either way the event is consumed; all other keys go to the
        // default handling.
        if(event.getAction() == KeyEvent.ACTION_DOWN &&
                !event.isShiftPressed() &&
                (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
            if(state.editable) {
                acceptReceipt(state);
            }
            else {
                onDiscardClick(null);
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Back takes the same path as the discard button.
     */
    @Override
    public void onBackPressed() {
        onDiscardClick(null);
    }
    
    /**
     * Views and listeners are set up before the state exists. showState and refresh run only after
     * createPositionState, because both read the holder.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.enableThemeOverlay();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receipt_pos_detail_warehouse);
        
        titleView = findViewById(R.id.titleTextView);
        toggleBox = findViewById(R.id.toggleBtnBox);
        warehouseOutToggle = findViewById(R.id.warehouseOutToggleButton);
        warehouseInToggle = findViewById(R.id.warehouseInToggleButton);

        warningView = findViewById(R.id.receiptPosWarningTextView);
        quantityPicker = findViewById(R.id.quantityPicker);
        posText = findViewById(R.id.posText);
        memoText = findViewById(R.id.memoText);
        balanceSelection = findViewById(R.id.balanceSelectionBtn);
        balanceInfoView = findViewById(R.id.balanceInfoTextView);
        posInfoView = findViewById(R.id.posInfoTextView);
        acceptBtn = findViewById(R.id.acceptBtn);
        cancelBtn = findViewById(R.id.cancelBtn);
        ButtonWithScaledImage discardBtn = findViewById(R.id.discardBtn);

        warehouseOutToggle.setOnClickListener(
            this::onWarehouseOutClick);
        warehouseInToggle.setOnClickListener(
            this::onWarehouseInClick);
        acceptBtn.setOnClickListener(
            this::onAcceptClick);
        cancelBtn.setOnClickListener(
            this::onCancelBtnClick);
        discardBtn.setOnClickListener(
            this::onDiscardClick);
        
        // The picker accepts 0 to 9999999 in steps of 1 and holds only the magnitude, since the
        // sign comes from the toggles.
        quantityPicker.setMinValue(0);
        quantityPicker.setMaxValue(9999999);
        quantityPicker.setStepSize(1);
        quantityPicker.setZeroPadding(false);
        quantityPicker.setWrapAround(false);
        quantityPicker.setReverseLogicForNegativeValues(true);
        quantityPicker.setPriceEntryMode(true);
        quantityPicker.setOnValueChangedListener(new ValueChangedListener());

        posText.setIsReadonly(true);

        balanceSelection.setDrawable(getResources().getDrawable(R.drawable.warehouse));
        balanceSelection.setLabel(getString(R.string.lbl_warehouse));
        balanceSelection.setLabelSelectionDialog(getString(R.string.lbl_selectSomething).replace("$1", getString(R.string.lbl_warehouse)));
        balanceSelection.setMultiselect(false);
        balanceSelection.setAllowEmpty(false);
        balanceSelection.setOnSelectionChangedListener(new SelectionChangedListener());
        
        // Missing intent extras default to -1 for both the receipt and the position id.
        state = ReceiptPositionHelper.createPositionState(this,
                getIntent().getLongExtra("receiptID", -1),
                getIntent().getLongExtra("receiptPosID", -1));
        
        showState(state);
        refresh(state);

        // Open the warehouse selection when creating a new warehouse booking
        if(LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2 &&
            LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_6) &&
            state.position.getId() == -1) {
            balanceSelection.openSelectionDialog();
        }

        // The default result is cancelled. Only acceptReceipt replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unsaved field edits are written to the position whenever the activity is paused.
        savePending(state);
    }
}

/*
 * Lets the user edit one receipt position in a dialog-style screen. onCreate builds a state holder
 * from the receipt and position ids in the intent, sets up every widget once in updateView, and
 * fills them from the position in updateScreen. Each listener follows the same order: saveInputs
 * writes user-edited fields back into the position, the position is changed, and then updateScreen
 * or updateSummary redraws from the position. For weighable products the scale is driven through
 * ScaleManager: readings arrive in scaleListener, which sets the quantity, stores scale context
 * data and writes protocol entries, and a final reading can complete an accept that was waiting
 * for the scale. The activity finishes with RESULT_OK after an accept and RESULT_CANCELED after
 * discard or cancel.
 */
package com.brideto.cashbox.view.main;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideto.cashbox.model.devices.scale.ScaleContextData;
import com.brideto.cashbox.model.devices.scale.ScaleController;
import com.brideto.cashbox.model.devices.scale.ScaleManager;
import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.coupons.CouponCreateActivity;
import com.brideto.cashbox.view.discounts.DiscountSelectionActivity;
import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.ListViewWithoutSlider;
import com.brideto.commonslib.view.NumberPadView;
import com.brideto.commonslib.view.NumberPickerWithLabel;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;

import app.core.AppLog;
import app.dialogs.BaseThemedActivity;
import app.dialogs.SelectionDialog;
import app.dialogs.SelectionListAdapter;
import app.model.Balance;
import app.model.AccountType;
import app.model.BaseEntity;
import app.model.Discount;
import app.model.LicenseManager;
import app.model.PriceLevel;
import app.model.Product;
import app.model.ProtocolEntry;
import app.model.ReceiptPosition;
import app.model.ReceiptPositionDiscount;
import app.model.RecordType;
import app.model.Setting;
import app.model.TaxModes;
import app.payment.ReceiptCancelProcedure;
import app.payment.ReceiptPositionHelper;
import app.payment.ReceiptPositionUtils;
import app.payment.VariantHelper;
import app.ui2.DefaultActionDialog;
import app.ui2.ToastHelper;
import app.ui2.UiUtils;
import app.ui3.ChangeListenerHolder;
import app.ui3.DiscountListAdapter;
import app.util.Message;
import app.util.Utility;
import weighing.WeightSource;
import services.AppServiceLocator;
import org.joda.time.DateTimeZone;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one state holder, created in onCreate and read everywhere through getState, so every
 * listener and dialog callback changes the same position object.
 */
public class PosDetailProductActivity extends BaseThemedActivity {
  /** holds all the current values for this receipt position */
  private ChangeListenerHolder state;

  /* Business logic. */
  private boolean weighingPending = false;
  /**
   * weighingPending is set after a final scale reading, or at open when a weighable position
   * already has a quantity; while it is set, stopWeighingAndCheckStable skips the scale and the
   * wait dialog, and startWeighing clears it. finishAfterScale is set by acceptReceipt before it
   * asks the scale to settle; scaleListener clears it on the next final good reading and calls
   * acceptReceipt again.
   */
  private boolean finishAfterScale = false;
  /* ui elements */
  private ViewGroup outerContainer;
  private ViewGroup contentBox;
  private View toggleButtonBox;
  private ToggleButtonWithScaledImage salesToggleButton;
  private ToggleButtonWithScaledImage returnToggleButton;
  private TextView posWarningText;
  private NumberPickerWithLabel quantityPicker;
  private NumberPickerWithLabel pricePicker;
  private ButtonWithScaledImage priceLevelButton;
  private NumberPickerWithLabel priceTotalPicker;

  private EditTextWithLabel posTextField;
  private EditTextWithLabel memoTextField;
  private GridView productVariantsGridView;
  private SelectionButtonWithLabel balanceSelectionButton;
  private TextView balanceInfoText;

  private ListViewWithoutSlider discountListView;
  private TextView discountInfoText;

  private TextView posInfoText;
  private NumberPadView numberPad;
  private ButtonWithScaledImage acceptButton;
  private ButtonWithScaledImage addDiscountButton;
  private ButtonWithScaledImage cancelButton;
  /**
   * Created lazily the first time stopWeighingAndCheckStable has to wait, then reused;
   * scaleListener dismisses it when a final reading arrives.
   */
  private DefaultActionDialog scaleWaitDialog;

  /**
   * saveInputs moves the dirty picker value into the position through changeQuantity, and
   * updateSummary then refreshes the label, toggles and total without forcing the price picker to
   * be rewritten.
   */
  private class QuantityChangeListener implements NumberPickerWithLabel.ValueChangedListener {
    @Override
    public void onValueChanged(View pickerView, double value) {
      ChangeListenerHolder hl = getState();
      saveInputs(hl);
      updateSummary(hl, false);
    }
  }

  /**
   * Same order as the quantity listener, but it also pushes the new price to the scale so that a
   * weighing already running calculates with it; for non-weighable products that last call does
   * nothing.
   */
  private class PriceChangeListener implements NumberPickerWithLabel.ValueChangedListener {
    @Override
    public void onValueChanged(View pickerView, double value) {
      ChangeListenerHolder hl = getState();

      saveInputs(hl);
      updateSummary(hl, false);
      updateScaleProductData(hl);
    }
  }

  /**
   * The number pad is enabled only while an enabled, non-readonly picker has focus; when focus is
   * lost it is disabled again.
   */
  private class PickerFocusListener implements View.OnFocusChangeListener {
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
      if (v instanceof NumberPickerWithLabel) {
        getNumberPad().setEnabled(hasFocus && v.isEnabled() && !((NumberPickerWithLabel) v).isReadonly());
      }
    }
  }

  private class PriceFocusListener implements View.OnFocusChangeListener {
    @Override
    public void onFocusChange(final View v, boolean hasFocus) {
      if (v instanceof NumberPickerWithLabel) {
        getNumberPad().setEnabled(hasFocus && v.isEnabled() && !((NumberPickerWithLabel) v).isReadonly());
        // For weighable products the whole price text is selected 600 ms after focus, so digits
        // typed next replace the price instead of being appended.
        if (hasFocus && getState().weighable) {
          v.postDelayed(() -> resetPicker(v), 600);
        }
      }
    }

    private static void resetPicker(View v) {
      ((NumberPickerWithLabel) v).selectAll();
    }
  }

  /**
   * Shared by the position text and memo fields, and the number pad is always disabled here.
   * Gaining focus cancels any weighing start that is still queued and stops the scale through the
   * wait path. Losing focus saves and redraws, then queues a weighing start 500 ms later. When
   * focus moves from one text field to the other, the restart queued by the first field is removed
   * by the focus gain of the second.
   */
  private class EditTextFocusListener implements View.OnFocusChangeListener {
    @Override
    public void onFocusChange(final View v, boolean hasFocus) {
      getNumberPad().setEnabled(false);
      final ChangeListenerHolder hl = getState();
      if (hasFocus) {
        handler.removeCallbacks(startWeighingRunnable);
        stopWeighingAndCheckStable(true, true);
        v.postDelayed(() -> selectAllText(v), 600);
      } else {
        saveInputs(hl);
        updateScreen(hl);
        handler.postDelayed(startWeighingRunnable, 500);
      }
    }

    private static void selectAllText(View v) {
      ((EditTextWithLabel) v).selectAll();
    }
  }

  /** Listener, um gedrückte Zahlen(-tasten) direkt in das gerade aktive Picker-Element einzutragen */
  private class NumberPadListener implements NumberPadView.OnNumberPadClickedListener {
    @Override
    public void onClear() {
      // Moving focus to the content box takes it away from the picker, so PickerFocusListener
      // disables the number pad.
      getContentBox().requestFocus();
    }

    @Override
    public void onBackspace() {
      // The delete key events go through this activity's dispatchKeyEvent, which lets everything
      // except Enter through to the focused view, just like hardware keys.
      for (KeyEvent kv : Utility.createKeyPressEvents(KeyEvent.KEYCODE_DEL)) {
        dispatchKeyEvent(kv);
      }
    }

    @Override
    public void onKey(String s) {
      // Pad characters become key events and follow the same path as backspace, so they land in
      // whichever picker currently has focus.
      for (KeyEvent kv : Utility.createKeyEvents(s, false)) {
        dispatchKeyEvent(kv);
      }
    }
  }

  private class CouponCreateListener implements SelectionButtonWithLabel.AdditionalButtonListener {
    @Override
    public void onAdditionalButtonClick() {
      // create a new coupon
      Intent intent = new Intent(asBaseActivity(), CouponCreateActivity.class);
      // onActivityResult matches this request code; on RESULT_OK it reloads the coupon list,
      // selects the new balance and switches the position to a sale.
      startActivityForResult(intent, 99999123);
    }
  }

  /**
   * The selection button is single-select with empty selection disallowed, so only the first entry
   * counts, and an empty list is ignored.
   */
  private class BalanceSelectionListener implements SelectionButtonWithLabel.SelectionChangedListener {
    @Override
    public void onSelectionChanged(List selectedList) {
      if (selectedList.size() > 0) {
        long newBalanceId = ((BaseEntity) selectedList.get(0)).getId();
        ChangeListenerHolder hl = getState();

        saveInputs(hl);
        // The new balance id is written only after saveInputs, so pending typed values are stored
        // before the selection effects recalculate the price.
        ReceiptPositionUtils.setWarehouseId(hl.position, newBalanceId);
        applySelectionEffects(hl);

        updateScreen(hl);
        updateScaleProductData(hl);
      }
    }

    /**
     * After the coupon adjustment, applyPriceLevel always runs, so prices for coupons and customer
     * credit follow the newly selected balance.
     */
    private void applySelectionEffects(ChangeListenerHolder hl) {
      ReceiptPosition rcpPos = hl.position;
      switch (rcpPos.getProductType()) {
        case COUPON:
          // A coupon with an amount available and a positive balance total gets a negative
          // quantity, for example 1 becomes -1. applyPriceLevel then takes the negative-quantity
          // branch and prices it at the smaller of the available amount and the balance total.
          if (hl.getAvailable() > 0 && rcpPos.getBalance().getTotal() > 0) {
            ReceiptPositionUtils.changeQuantity(rcpPos, -Math.abs(rcpPos.getQuantity()), true);
          }
          break;
        default:
      }
      applyPriceLevel(hl);
    }

    @Override
    public void onSelectionCleared() {
    }
  }

  /**
   * Receives actions from the variant grid adapter. Every action saves inputs first, then changes
   * the booked variants, redraws, and refreshes scale product data only while the scale is
   * running.
   */
  private class DiscountItemListener implements ProductVariantAdapter.VariantActionListener {
    /**
     * Normale Produktvariante bestätigt
     */
    @Override
    public void onSelect(Product.ProductVariant variant) {
      ChangeListenerHolder hl = getState();

      saveInputs(hl);
      // Tapping a variant that is already booked removes it only when its sort order is -1;
      // otherwise the tap changes nothing but still redraws.
      if (VariantHelper.isVariantBooked(hl.position, variant)) {
        if (variant.getSortOrder() == -1) {
          removeVariant(hl, variant);
        }
      } else {
        addVariant(hl, variant);
      }

      updateScreen(hl);
      if (ScaleManager.getInstance().isScaleRunning()) {
        updateScaleProductData(hl);
      }

    }

    /**
     * Variante inkrementieren.
     */
    @Override
    public void onIncrement(Product.ProductVariant variant) {
      ChangeListenerHolder hl = getState();

      saveInputs(hl);
      addVariant(hl, variant);

      updateScreen(hl);
      if (ScaleManager.getInstance().isScaleRunning()) {
        updateScaleProductData(hl);
      }

    }

    /**
     * Variante dekrementieren
     */
    @Override
    public void onDecrement(Product.ProductVariant variant) {
      ChangeListenerHolder hl = getState();

      saveInputs(hl);
      removeVariant(hl, variant);

      updateScreen(hl);
      if (ScaleManager.getInstance().isScaleRunning()) {
        updateScaleProductData(hl);
      }
    }

    private void addVariant(ChangeListenerHolder hl, Product.ProductVariant variant) {
      // On success the other variants of the product are cleared through clearOtherVariants; on
      // error only the message is shown as a status toast.
      Message addVariantError = VariantHelper.addVariant(hl.position, variant);
      if (addVariantError.isError()) {
        ToastHelper.showStatus(PosDetailProductActivity.this, addVariantError);
      } else {
        VariantHelper.clearOtherVariants(hl.position, variant, hl.product.getVariants());
      }
    }

    private void removeVariant(ChangeListenerHolder hl, Product.ProductVariant variant) {
      // Removal passes the variant's own enabled flag to the helper; errors are handled the same
      // way as in addVariant.
      Message removeVariantError = VariantHelper.removeVariant(hl.position, variant, false, variant.isEnabled());
      if (removeVariantError.isError()) {
        ToastHelper.showStatus(PosDetailProductActivity.this, removeVariantError);
      } else {
        VariantHelper.clearOtherVariants(hl.position, variant, hl.product.getVariants());
      }
    }

  }

  /**
   * Returns true only when it has shown the wait dialog and asked the scale to finish; callers
   * read that as "wait for scaleListener". That path needs a weighable product with no weighing
   * pending. In every other case it only dismisses a wait dialog, if one exists, and returns
   * false. The discard flag is passed to the ScaleManager calls unchanged.
   */
  private boolean stopWeighingAndCheckStable(boolean hideScaleUnstableIsMessage, boolean discard) {
    if (state.weighable && !weighingPending) {
      // Flexibler Abstand bei Skalenaktivität
      ViewGroup.LayoutParams layoutParams = outerContainer.getLayoutParams();
      // Centers the content again with a 10 dp top margin, undoing the 180 dp offset that
      // startWeighing sets; this happens only when the container sits in a RelativeLayout.
      if (layoutParams instanceof RelativeLayout.LayoutParams) {
        ((RelativeLayout.LayoutParams) layoutParams).addRule(RelativeLayout.CENTER_VERTICAL);
        ((RelativeLayout.LayoutParams) layoutParams).topMargin = UiUtils.dpToPixels(this, 10);
        outerContainer.setLayoutParams(layoutParams);
      }

      // When the flag is true, the "scale is not stable" dialog with a spinner stays up until a
      // final reading reaches scaleListener.
      if (hideScaleUnstableIsMessage) {
        if (scaleWaitDialog == null) {
          scaleWaitDialog = new DefaultActionDialog(this);
        }
        scaleWaitDialog.setMessageRes(R.string.lbl_scaleIsNotStable);
        scaleWaitDialog.showSpinner(true);
        scaleWaitDialog.show();
        ScaleManager.getInstance().finishWeighing(this, discard);
        return true;
      } else {
        // Without the dialog the scale stops at once: display mode 0 disables the scale, and any
        // other mode only stops weighing.
        if (Setting.SCALE_DISPLAY_MODE.getIntValue() == 0) {
          ScaleManager.getInstance().disableScale(this, discard);
        } else {
          ScaleManager.getInstance().stopWeighing(this, discard);
        }
        return false;
      }
    } else {
      if (scaleWaitDialog != null) {
        scaleWaitDialog.dismiss();
      }
      return false;
    }
  }

  /**
   * Does nothing for non-weighable products. Clearing weighingPending means a later stop goes
   * through the wait path again. The scale gets the current currency, unit, short text, tare,
   * price, tax percentage and tax mode, which updateScaleProductData also sends later.
   */
  private void startWeighing() {
    if (state.weighable) {
      // Fester Abstand bei Skalenaktivität
      ViewGroup.LayoutParams layoutParams = outerContainer.getLayoutParams();
      if (layoutParams instanceof RelativeLayout.LayoutParams) {
        ((RelativeLayout.LayoutParams) layoutParams).removeRule(RelativeLayout.CENTER_VERTICAL);
        ((RelativeLayout.LayoutParams) layoutParams).topMargin = UiUtils.dpToPixels(this, 180);

        outerContainer.setLayoutParams(layoutParams);
      }

      weighingPending = false;
      ScaleManager.getInstance().weighProduct(this, scaleListener, state.currency, state.position.getQuantityUnit(),
          state.position.getPosTextShort(), state.product.getTare(), state.getPrice(), state.position.getTaxPercentage(), state.taxMode);
    }
  }

  /**
   * Every reading rewrites the quantity picker; only final readings write protocol entries and
   * move the weighing state on.
   */
  private final ScaleController.WeighingCallback scaleListener = new ScaleController.WeighingCallback() {
    @Override
    public void onWeighed(double weight, double tare, double netWeight, WeightSource tareSource, String weightingUnit, double currentPrice, double grossPrice,
                          boolean negative, boolean error, boolean isFinalReading) {
      AppLog.debugTagged("Speedy", "PosDetailProductActivity.scaleListener: called with isFinal=" + Utility.getTrueOrFalseLabel(isFinalReading) +
          ", isError=" + Utility.getTrueOrFalseLabel(error));
      ChangeListenerHolder hl = PosDetailProductActivity.this.getState();
      // A negative or failed reading removes the stored scale data and sets quantity 0. A good
      // reading stores weight, tare and tare source and uses the net weight, keeping the picker's
      // sign, so a return stays negative: picker -1 with net 0.350 gives -0.350.
      if (negative || error) {
        hl.position.updateContextData("scaleData", null);
        getQuantityPicker().setValue(0, true, false);
      } else {
        JSONObject scaleData = ScaleContextData.buildContainerObject(weight, tare, tareSource, ScaleManager.getDriverType());
        hl.position.updateContextData("scaleData", scaleData);
        if (getQuantityPicker().getValue(false) < 0) {
          getQuantityPicker().setValue(-netWeight, true, false);
        } else {
          getQuantityPicker().setValue(netWeight, true, false);
        }
      }
      if (isFinalReading) {
        if (getScaleWaitDialog() != null) {
          getScaleWaitDialog().dismiss();
        }
        // An error or negative final reading signals an error, shows a 900 ms toast and writes a
        // protocol entry; only the negative case restarts weighing so the item can be weighed
        // again.
        if (error) {
          AppServiceLocator.getInstance().signalError();
          ToastHelper.showMessageTextWithDuration(PosDetailProductActivity.this, getString(R.string.lbl_error), 900);
          String s1 = getString(R.string.lbl_receipt) + " " + hl.receipt.getReceiptNumber() + " " + getString(R.string.lbl_receiptPosShortAbbr) + " " + hl.position.getId();
          String s2 = getString(R.string.lbl_scale) + " " + getString(R.string.lbl_error);
          ProtocolEntry.insert3(RecordType.RECEIPT, hl.position.getReceiptId(), s1, s2);

        } else if (negative) {
          AppServiceLocator.getInstance().signalError();
          ToastHelper.showMessageTextWithDuration(PosDetailProductActivity.this, getString(R.string.lbl_scaleIsNegative), 900);
          String s1 = getString(R.string.lbl_receipt) + " " + hl.receipt.getReceiptNumber() + " " + getString(R.string.lbl_receiptPosShortAbbr) + " " + hl.position.getId();
          String s2 = getString(R.string.lbl_scaleIsNegative);
          ProtocolEntry.insert3(RecordType.RECEIPT, hl.position.getReceiptId(), s1, s2);
          startWeighing();
        } else {
          String s1 = getString(R.string.lbl_receipt) + " " + hl.receipt.getReceiptNumber() + " " + getString(R.string.lbl_receiptPosShortAbbr) + " " + hl.position.getId();
          String s2 = getString(R.string.txt_scaleProtocol);
          // Placeholders $1 to $3 get weight, tare and net weight with up to three decimals plus
          // the scale unit, and $4 and $5 get the current and gross price with two decimals plus
          // the currency setting.
          s2 = s2.replace("$1", Utility.formatRounded(weight, 3, Utility.UP_TO_THREE_DECIMAL_FORMAT) + weightingUnit);
          s2 = s2.replace("$2", Utility.formatRounded(tare, 3, Utility.UP_TO_THREE_DECIMAL_FORMAT) + weightingUnit);
          s2 = s2.replace("$3", Utility.formatRounded(netWeight, 3, Utility.UP_TO_THREE_DECIMAL_FORMAT) + weightingUnit);
          s2 = s2.replace("$4", Utility.formatRounded(currentPrice, 2, Utility.TWO_DECIMAL_FORMAT) + Setting.CURRENCY.getValue());
          s2 = s2.replace("$5", Utility.formatRounded(grossPrice, 2, Utility.TWO_DECIMAL_FORMAT) + Setting.CURRENCY.getValue());
          ProtocolEntry.insert3(RecordType.RECEIPT, hl.position.getReceiptId(), s1, s2);
          // Setting weighingPending here makes the acceptReceipt call below pass
          // stopWeighingAndCheckStable without waiting. The scale reading is discarded only when
          // no accept is waiting (discard = !finishAfterScale).
          weighingPending = true;
          if (Setting.SCALE_DISPLAY_MODE.getIntValue() == 0) {
            ScaleManager.getInstance().disableScale(PosDetailProductActivity.this, !finishAfterScale);
          } else {
            ScaleManager.getInstance().stopWeighing(PosDetailProductActivity.this, !finishAfterScale);
          }

          if (finishAfterScale) {
            finishAfterScale = false;
            acceptReceipt(hl);
          }
        }
      }

      // Rebuilt after every reading so the tare line shows the scale data just stored or cleared.
      getPosInfoText().setText(PosDetailProductActivity.this.buildInfoText(hl));
    }
  };

  /**
   * A non-editable position just returns RESULT_OK. An editable one is saved, then blocked by any
   * position warning (isProblem, not only errors) or by an invalid variant selection, each shown
   * as a 900 ms toast. When the scale still has to settle, the method returns and scaleListener
   * calls it again after the final reading. Otherwise it calls removePosition on the position and
   * signals success before finishing.
   */
  private void acceptReceipt(ChangeListenerHolder hl) {
    if (hl.editable) {
      saveInputs(hl);

      // Auf Plausibilität prüfen
      Message quantityError = ReceiptPositionUtils.checkPositionWarning(hl.position);
      if (quantityError.isProblem()) {
        ToastHelper.showStatusWithDuration(this, quantityError, 900);
        return;
      }
      Message variantError = VariantHelper.validateSelection(hl.position);
      if (variantError.isError()) {
        ToastHelper.showMessageTextWithDuration(this, variantError.getText(), 900);
        return;
      }

      // Set before the stop call, so that when that call returns true the later final reading
      // knows an accept is waiting.
      finishAfterScale = true;
      if (stopWeighingAndCheckStable(true, false)) {
        return; // einstweilen Abbruch, falls Waage nicht stabil ist
      }

      ReceiptPositionHelper.removePosition(hl.position);
      AppServiceLocator.getInstance().signalSuccess();
    }

    setResult(Activity.RESULT_OK);
    finish();
  }

  /* Übernehme alle eingegebenen Werte in den Status Holder und ins persistente Model */

  private void saveInputs(ChangeListenerHolder hl) {
    // Only fields marked user-edited or dirty are written, so fields the user did not touch do not
    // overwrite values that the scale or the price level set. Order is position text, memo, price,
    // then quantity. A rejected text or quantity is reset in its widget to the position's current
    // value and shown as a status toast.
    if (!hl.editable) {
      return;
    }
    if (posTextField.isUserEdited()) {
      // Kurzbezeichnung der Position abspeichern
      Message posNameError = ReceiptPositionUtils.setPositionName(hl.position, posTextField.getTextAndResetEdited(true).toString());
      if (posNameError.isError()) {
        posTextField.setTextKeepSelection(hl.position.getPosTextShort(), true);
        ToastHelper.showStatus(this, posNameError);
      }
    }
    if (memoTextField.isUserEdited()) {
      // Freitext abspeichern
      Message memoError = ReceiptPositionUtils.setMemoText(hl.position, memoTextField.getTextAndResetEdited(true).toString());
      if (memoError.isError()) {
        memoTextField.setTextKeepSelection(hl.position.getMemoText(), true);
        ToastHelper.showStatus(this, memoError);
      }
    }
    if (pricePicker.isDirty()) {
      // The price goes into the state holder through setPrice rather than straight into the
      // position.
      hl.setPrice(pricePicker.getValue(true));
    }
    if (quantityPicker.isDirty()) {
      Message quantityError = ReceiptPositionUtils.changeQuantity(hl.position, quantityPicker.getValue(true), true);
      if (quantityError.isError()) {
        quantityPicker.setValue(hl.position.getQuantity(), true, true);
        ToastHelper.showStatus(this, quantityError);
      }
    }

  }

  /**
   * When the product prints vouchers and some quantity was already printed, the label shows the
   * printed amount and the change. With 3 printed and picker 5 it reads "(3 + 2 unit)"; with
   * picker 1 it reads "(3 - 2 unit)". Tablets also add the unit to the label, because updateView
   * gives them no unit suffix.
   */
  private void updateQuantityLabel(ChangeListenerHolder hl) {
    String dimensionList = "";
    if (isTablet()) {
      dimensionList = " " + hl.position.getQuantityUnit();
    }
    double quantityChange = getQuantityPicker().getValue(false) - hl.position.getVoucherPrintedQuantity();
    if (quantityChange != 0 && hl.product.isPrintVoucher() && hl.position.getVoucherPrintedQuantity() > 0) {
      getQuantityPicker().setLabel(getString(R.string.lbl_quantity) + dimensionList + " (" +
          Utility.formatRounded(hl.position.getVoucherPrintedQuantity(), 6, Utility.UP_TO_SIX_DECIMAL_FORMAT) +
          (quantityChange >= 0 ? " + " : " - ") + Utility.formatRounded(Math.abs(quantityChange), 6, Utility.UP_TO_SIX_DECIMAL_FORMAT) +
          " " + hl.position.getQuantityUnit() + ")");
    } else {
      getQuantityPicker().setLabel(getString(R.string.lbl_quantity) + dimensionList);
    }
  }

  /**
   * The toggles follow the sign of the picker value: negative checks return, positive checks
   * sales, and zero unchecks both.
   */
  private void updateToggleButtons() {
    if (getQuantityPicker().getValue(false) < 0) {
      salesToggleButton.setChecked(false);
      returnToggleButton.setChecked(true);
    } else if (getQuantityPicker().getValue(false) > 0) {
      salesToggleButton.setChecked(true);
      returnToggleButton.setChecked(false);
    } else {
      salesToggleButton.setChecked(false);
      returnToggleButton.setChecked(false);
    }
  }

  private void updateSummary(ChangeListenerHolder hl, boolean forcePriceUpdate) {
    updateQuantityLabel(hl);
    updateToggleButtons();

    // A manual price shows "-" on the price level button and bold digits; otherwise the current
    // price level name is shown.
    if (hl.position.isManualPrice()) {
      priceLevelButton.setText("-");
      pricePicker.setNumbersBold(true);
    } else {
      priceLevelButton.setText(hl.getPriceLevel().getName());
      pricePicker.setNumbersBold(false);
    }

    double oldPrice = pricePicker.getValue(false);
    double newPrice = hl.getPrice();

    // Unless forced, the price picker is rewritten only when compareDoubles sees a different
    // stored price, so a value being typed that already matches is left alone.
    if (forcePriceUpdate || Utility.compareDoubles(oldPrice, newPrice) != 0) {
      pricePicker.setValue(newPrice, false, true);
    }

    // The total uses the position's stored quantity, not the picker value: 2.50 times -3 shows
    // -7.50.
    priceTotalPicker.setValue(newPrice * hl.position.getQuantity(), false, true);

    // Erzeuge den Infotext und zeige ihn an
    String posInfo = ReceiptPositionHelper.buildPositionInfo(this, hl);
    // The balance info line is hidden when the helper returns an empty string.
    if (posInfo.isEmpty()) {
      balanceInfoText.setText("");
      balanceInfoText.setVisibility(View.GONE);
    } else {
      balanceInfoText.setText(posInfo);
      balanceInfoText.setVisibility(View.VISIBLE);
    }
  }

  private void updateScaleProductData(ChangeListenerHolder hl) {
    // Sends the same product data as startWeighing, so a running weighing uses the current price
    // and text; it does nothing for non-weighable positions.
    if (hl.weighable) {
      ScaleManager.getInstance().updateProductData(this, hl.currency, hl.position.getQuantityUnit(),
          hl.position.getPosTextShort(), hl.product.getTare(),
          hl.getPrice(), hl.position.getTaxPercentage(), hl.taxMode);
    }
  }

  /**
   * Redraws the whole screen from the position and ends with a forced updateSummary. The position
   * and memo fields are hidden only when they are blank and also not editable; otherwise they show
   * the stored text.
   */
  private void updateScreen(ChangeListenerHolder hl) {
    getQuantityPicker().setValue(hl.position.getQuantity(), false, true);

    String posText = hl.position.getPosTextShort();
    if (posText.isBlank() && !hl.posTextEditable) {
      getPosTextField().setVisibility(View.GONE);
      getPosTextField().setText("");
    } else {
      getPosTextField().setVisibility(View.VISIBLE);
      getPosTextField().setText(posText);
    }
    String memoText = hl.position.getMemoText();
    if (memoText.isBlank() && !hl.memoEditable) {
      getMemoTextField().setVisibility(View.GONE);
      getMemoTextField().setText("");
    } else {
      getMemoTextField().setVisibility(View.VISIBLE);
      getMemoTextField().setText(memoText);
    }

    // The variant grid has an adapter only when updateView made one, so the instanceof check skips
    // the update when variants are hidden.
    ListAdapter adapter = productVariantsGridView.getAdapter();
    if (adapter instanceof ProductVariantAdapter) {
      ((ProductVariantAdapter) adapter).updateSelection(hl.position);
    }

    balanceSelectionButton.setSelectedEntity(hl.position.getBalance(), true);

    Adapter discountListViewAdapter = discountListView.getAdapter();
    if (discountListViewAdapter instanceof DiscountListAdapter) {
      DiscountListAdapter discountAdapter = (DiscountListAdapter) discountListViewAdapter;
      discountAdapter.setReceiptTotals(hl.position);
      // The discount list is hidden whenever the adapter has no rows after the position totals are
      // applied.
      if (discountAdapter.getCount() == 0) {
        discountListView.setVisibility(View.GONE);
      } else {
        discountListView.setVisibility(View.VISIBLE);
      }
    }

    // This is the same check that blocks acceptReceipt, so the warning shown here explains why
    // accept would be refused.
    Message posWarning = ReceiptPositionUtils.checkPositionWarning(hl.position);
    if (posWarning.isProblem()) {
      posWarningText.setText(posWarning.getText());
      posWarningText.setVisibility(View.VISIBLE);
    } else {
      posWarningText.setVisibility(View.GONE);
    }

    updateSummary(hl, true);
  }

  /**
   * The last-change time is shown in the device's default time zone, and the user name is added
   * only when it is not blank. A tare line appears only when scale data exists and its tare source
   * is not NONE. A JSON error is logged and the text is returned without the tare line.
   */
  private CharSequence buildInfoText(ChangeListenerHolder hl) {
    String dateString = Utility.formatDateTime(hl.position.getTimestamp().withZone(DateTimeZone.getDefault()), Utility.DATE_TIME_MINUTES_FORMAT);
    String employee = hl.position.getChangedUser().getUserName();

    StringBuilder infoText = new StringBuilder()
        .append(getString(R.string.lbl_lastChanged)).append(": ").append(dateString);
    if (!employee.isBlank()) {
      infoText.append(", ").append(employee);
    }
    JSONObject contextObject = hl.position.getContextData();
    if (contextObject != null && !contextObject.isNull("scaleData")) {
      try {
        JSONObject scaleData = contextObject.getJSONObject("scaleData");
        String tareType;
        WeightSource weightSource = WeightSource.parse(scaleData.getString("tareType"));
        if (weightSource != WeightSource.NONE) {
          double tareWeight = scaleData.getDouble("weightTare");
          tareType = weightSource.getCodePrefix();

          String labelTare = Utility.formatRounded(tareWeight, hl.product.getRoundedPlaces(tareWeight), hl.product.getDecimalFormat());
          infoText.append("\n").append(getString(R.string.lbl_tare)).append(": ").append(labelTare).append(" (").append(tareType).append(")");
        }
      } catch (JSONException e) {
        AppLog.warnThrowable("PosDetailProductActivity.updateScreen: error reading scale context data from position.", e);
      }
    }
    return infoText;
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent kv) {
    // Enter or numpad Enter on key down without Shift accepts an editable position or discards a
    // read-only one, and the event is consumed. Key-up events and Shift+Enter pass through
    // unchanged.
    if ((kv.getKeyCode() == KeyEvent.KEYCODE_ENTER || kv.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER)
        && kv.getAction() == KeyEvent.ACTION_DOWN && !kv.isShiftPressed()) {
      if (state.editable) {
        acceptReceipt(getState());
      } else {
        onDiscardClick(null);
      }
      return true;
    } else {
      return super.dispatchKeyEvent(kv);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    ChangeListenerHolder hl = getState();
    // Matches the request code used in onDiscountButtonClick; the other branch matches the coupon
    // creation code.
    if (requestCode == 9992324) {
      // Result from Discount Selection Activity
      if (resultCode == Activity.RESULT_OK) {
        saveInputs(hl);

        // When the extra is missing the id is -1, and the lookup below treats a discount id of -1
        // as not yet linked.
        long discountId = data.getLongExtra("discountID", -1);
        // check if the discount is already applied
        ReceiptPositionDiscount posDiscount = ReceiptPositionDiscount.find(
            hl.position.getReceiptId(), hl.position.getId(), discountId);
        // A link that exists, is not deleted and has a real discount id blocks adding the same
        // discount twice; otherwise the discount is applied and the screen and scale data are
        // refreshed.
        if (!posDiscount.isDeleted() && posDiscount.getDiscountId() != -1) {
          // discount is already applied and not marked for delete
          ToastHelper.showMessageWithDuration(this, R.string.txt_discountCannotAddTwice, 900);
        } else {
          // apply the discount to the position
          ReceiptPositionUtils.applyLinkedDiscountFlagged(hl.position, Discount.findById(discountId), true);
          updateScreen(hl);
          updateScaleProductData(hl);
        }
      }
    } else if (requestCode == 99999123 && resultCode == Activity.RESULT_OK) {
      // The coupon list is reloaded first so the newly created balance can be selected;
      // onPlusClick then makes the quantity positive (0 becomes 1) and reprices the position.
      getBalanceSelectButton().setEntities(RecordType.BALANCE, Balance.getListByType(AccountType.COUPON), Balance.getById(-1));
      saveInputs(hl);
      long balanceId = data.getLongExtra("balanceID", -1);
      Balance balance = Balance.getById(balanceId);
      ReceiptPositionUtils.setWarehouseId(hl.position, balance.getId());
      updateScreen(hl);
      onPlusClick(null);
    }
  }

  /**
   * Android-Event: Zurück-Taste gedrückt Achtung: nicht Navigation-Up
   */
  @Override
  public void onBackPressed() {
    // Back behaves exactly like the discard button, including stopping the scale and deleting
    // through the helper.
    onDiscardClick(null);
  }

  /** Android-Event, Erzeugung Activity (Werte beim ersten Start) */

  @Override
  public void onCreate(Bundle savedInstanceState) {
    enableThemeOverlay();
    getWindow().setDimAmount(0.0f);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_receipt_pos_detail_product);

    // Layout-Elemente binden
    outerContainer = findViewById(R.id.outerContainer);
    contentBox = findViewById(R.id.contentBox);
    toggleButtonBox = findViewById(R.id.toggleBtnBox);
    salesToggleButton = findViewById(R.id.salesToggleButton);
    returnToggleButton = findViewById(R.id.returnToggleButton);

    posWarningText = findViewById(R.id.receiptPosWarningTextView);
    quantityPicker = findViewById(R.id.quantityPicker);
    pricePicker = findViewById(R.id.pricePicker);
    priceLevelButton = findViewById(R.id.priceLevelButton);
    priceTotalPicker = findViewById(R.id.priceTotalPicker);

    posTextField = findViewById(R.id.posText);
    memoTextField = findViewById(R.id.memoText);
    productVariantsGridView = findViewById(R.id.productVariantsGridView);
    balanceSelectionButton = findViewById(R.id.balanceSelectionBtn);
    balanceInfoText = findViewById(R.id.balanceInfoTextView);

    discountListView = findViewById(R.id.discountListView);
    discountInfoText = findViewById(R.id.discountInfoTextView);

    posInfoText = findViewById(R.id.posInfoTextView);

    numberPad = findViewById(R.id.numberPad);
    acceptButton = findViewById(R.id.acceptBtn);
    addDiscountButton = findViewById(R.id.addDiscountBtn);
    cancelButton = findViewById(R.id.cancelBtn);
    ButtonWithScaledImage discardButton = findViewById(R.id.discardBtn);

    // A landscape phone shows the on-screen number pad and suppresses the soft keyboard on both
    // pickers; tablets and portrait phones do not.
    int orientation = getResources().getConfiguration().orientation;
    final boolean isTablet = isTablet();
    final boolean landscapePhone = !isTablet && orientation == Configuration.ORIENTATION_LANDSCAPE;

    // Handler für Main-Button, die die Rechnung oder den Rechnungsposten abschließen
    salesToggleButton.setOnClickListener(this::onPlusClick);
    returnToggleButton.setOnClickListener(this::onMinusClick);
    acceptButton.setOnClickListener(this::onAcceptClick);
    addDiscountButton.setOnClickListener(this::onDiscountButtonClick);
    cancelButton.setOnClickListener(this::onCancelBtnClick);
    discardButton.setOnClickListener(this::onDiscardClick);

    // Tablets clear the button captions, so only the button images remain.
    if (isTablet) {
      acceptButton.setText("");
      addDiscountButton.setText("");
      cancelButton.setText("");
      discardButton.setText("");
    }

    // Quantity allows plus or minus 9,999,999; updateView may later raise the minimum to 0 for
    // editable positions without toggles.
    quantityPicker.setMaxValue(9999999);
    quantityPicker.setMinValue(-9999999);
    quantityPicker.setStepSize(1);
    quantityPicker.setZeroPadding(false);
    quantityPicker.setWrapAround(false);
    quantityPicker.setReverseLogicForNegativeValues(true);
    quantityPicker.setPrefixText("");
    quantityPicker.setOnValueChangedListener(new QuantityChangeListener());
    quantityPicker.setOnFocusChangeListener(new PickerFocusListener());
    quantityPicker.setOnClickListener(this::onQuantityClick);
    quantityPicker.setSoftInputSuppressed(landscapePhone);

    pricePicker.setMinValue(-9999999);
    pricePicker.setMaxValue(9999999);
    pricePicker.setStepSize(1);
    pricePicker.setZeroPadding(false);
    pricePicker.setWrapAround(false);
    pricePicker.setReverseLogicForNegativeValues(false);
    pricePicker.setPrefixText("");
    pricePicker.setOutputFormatter(Utility.TWO_TO_SIX_DECIMAL_FORMAT);
    pricePicker.setOnFocusChangeListener(new PriceFocusListener());
    pricePicker.setNotifyValueChanged(true);
    pricePicker.setOnValueChangedListener(new PriceChangeListener());
    pricePicker.setSoftInputSuppressed(landscapePhone);

    priceLevelButton.setOnClickListener(this::onPriceLevelClick);

    // The total is display-only: disabled, two decimals, and hidden on tablets.
    priceTotalPicker.setEnabled(false);
    priceTotalPicker.setNumberOfAllowedDecimalPlaces(2);
    priceTotalPicker.setZeroPadding(false);
    priceTotalPicker.setMaxValue(Integer.MAX_VALUE);
    priceTotalPicker.setMinValue(Integer.MIN_VALUE);
    priceTotalPicker.setPrefixText("");
    priceTotalPicker.setOutputFormatter(Utility.TWO_DECIMAL_FORMAT);
    priceTotalPicker.setVisibility(isTablet ? View.GONE : View.VISIBLE);

    EditTextFocusListener textFocusListener = new EditTextFocusListener();
    posTextField.setOnFocusChangeListener(textFocusListener);
    memoTextField.setOnFocusChangeListener(textFocusListener);

    balanceSelectionButton.setMultiselect(false);
    balanceSelectionButton.setAllowEmpty(false);
    balanceSelectionButton.setOnSelectionChangedListener(new BalanceSelectionListener());

    numberPad.setEnabled(false);
    numberPad.setButtonBackground(true);
    numberPad.setMinusVisible(true);
    numberPad.setCommaVisible(true);
    numberPad.setOnNumberPadClickedListener(new NumberPadListener());
    numberPad.setTextSize(UiUtils.pxToSp(this, UiUtils.getThemeDimensionPixelSize(this, R.attr.controlTextSize)) * 1.4f);
    numberPad.setVisibility(landscapePhone ? View.VISIBLE : View.GONE);

    // Both ids default to -1 when the intent lacks them; every later setup step reads this state
    // holder.
    state = ReceiptPositionHelper.createPositionState(this,
        getIntent().getLongExtra("receiptID", -1),
        getIntent().getLongExtra("receiptPosID", -1));

    updateView(state, isTablet);
    updateScreen(state);

    // A price of 0 after the first redraw triggers a recalculation. applyPriceLevel changes the
    // price only for coupon and customer-credit positions, but it always redraws.
    if (pricePicker.getValue(false) == 0.0) {
      applyPriceLevel(state); // force initial price recalculation
    }
    focusInputField(state);

    // Requires edition level 2, a license of at least version 3.6, and no balance chosen yet.
    if (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2 &&
        LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_6) &&
        state.position.getBalanceId() == -1) {
      switch (state.position.getProductType()) {
        case PRODUCT_WITH_WAREHOUSE:
        case COUPON:
          // Öffne die Selection, wenn die Lizenz dafür ausreicht und noch kein Lager / Warenkonto ausgewählt wurde.
          balanceSelectionButton.openSelectionDialog();
        default:
      }
    }
    // RESULT_CANCELED is the default, so any exit other than acceptReceipt reports a cancel.
    setResult(Activity.RESULT_CANCELED);
  }

  /**
   * Target 1 focuses quantity, except for scale units whose quantity comes from the scale. Target
   * 2 focuses the position text with the cursor at the end, and 3 focuses it without moving the
   * cursor. Target 4 focuses the price after 500 ms. Target 5 focuses the memo with the cursor at
   * the end. Anything else focuses the content box.
   */
  private void focusInputField(ChangeListenerHolder hl) {
    // Je nach erwünschtem Fokus des Startbildschirms den Fokus auf ein Element setzen
    switch (hl.focusTarget) {
      case 1:
        if (!hl.product.isScaleUnit()) {
          getQuantityPicker().requestFocus();
        }
        break;
      case 2:
        getPosTextField().requestFocus();
        getPosTextField().setSelection(getPosTextField().getText().length(), getPosTextField().getText().length());
        break;
      case 3:
        getPosTextField().requestFocus();
        break;
      case 4:
        getPricePicker().postDelayed(this::focusPriceField, 500);
        break;
      case 5:
        getMemoTextField().requestFocus();
        getMemoTextField().setSelection(getMemoTextField().getText().length(), getMemoTextField().getText().length());
        break;
      default:
        getContentBox().requestFocus();
    }
    // Beim Fokus auf diese Eingabefelder nach dem Öffnen der Activity die Waage starten
    if ((hl.focusTarget == 1 || hl.focusTarget == 4) && hl.product.isScaleUnit()) {
      if (hl.position.getQuantity() == 0) {
        startWeighing();
      } else {
        weighingPending = true;
      }
    }
  }

  private void focusPriceField() {
    getPricePicker().requestFocus();
  }

  /**
   * Result code 2 is treated as a chosen level. It is applied only when the product has a bulk
   * price for that level at the current quantity; otherwise a toast says no price is defined.
   */
  private void onDiscountDialogDismissed(final SelectionDialog discountDialog, ChangeListenerHolder hl, DialogInterface d) {
    if (discountDialog.getResultCode() == 2) {
      PriceLevel selectedPriceLevel = (PriceLevel) discountDialog.getSelectedItem();
      if (hl.product.hasBulkPriceFor(selectedPriceLevel.getLevel(), hl.position.getQuantity())) {
        ReceiptPositionUtils.setPriceLevel(hl.position, selectedPriceLevel.getLevel());
        updateScreen(hl);
      } else {
        ToastHelper.showMessage(asBaseActivity(), R.string.txt_priceLevel_no_price_defined);
      }
    }
  }

  private void onCancelConfirmed(ChangeListenerHolder state, boolean confirmed, String cancelReason) {
    // Nothing happens when the user declines the cancel prompt.
    if (confirmed) {
      finishWithReceipt(state, cancelReason);
    }
  }

  private void onAcceptClick(View view) {
    // When hideKeyboard(true) returns true the click ends there, so the accept needs another tap.
    if (hideKeyboard(true)) {
      return;
    }
    acceptReceipt(this.state);
  }

  private void onDiscountButtonClick(View view) {
    Intent intent = new Intent(this, DiscountSelectionActivity.class);
    // The result comes back in onActivityResult under request code 9992324 with the chosen id in
    // "discountID".
    intent.putExtra("discountUsage", 16);
    startActivityForResult(intent, 9992324);
  }

  private void onCancelBtnClick(View view) {
    final ChangeListenerHolder hl = getState();
    ReceiptCancelProcedure.promptCancelConfirm(this, hl.position, (v, t) -> onCancelConfirmed(hl, v, t));
  }

  /**
   * Stops the scale without waiting, saves inputs, and builds the cancel result. The status toast
   * lasts 900 ms on success and uses duration 0 otherwise. The activity then finishes as canceled.
   */
  private void finishWithReceipt(ChangeListenerHolder hl, String internalPrintMessage) {
    stopWeighingAndCheckStable(false, false);

    saveInputs(hl);
    Message cancelResult = ReceiptCancelProcedure.buildCancelResult(getController(), hl.position, internalPrintMessage).result;

    ToastHelper.showStatusWithDuration(this, cancelResult, cancelResult.isSuccess() ? 900 : 0);
    setResult(Activity.RESULT_CANCELED);
    finish();
  }

  /**
   * Handler für die Button, die die Abbruch(weiter)-Aktion eröffnen
   */
  private void onDiscardClick(View view) {
    // Like accept, a click that only hides the keyboard stops here.
    if (hideKeyboard(true)) {
      return;
    }
    stopWeighingAndCheckStable(false, false);

    // A deletion problem is shown as a toast, but the activity still finishes as canceled.
    Message removeError = ReceiptPositionHelper.deletePosition(this, this.state);
    if (removeError.isProblem()) {
      ToastHelper.showStatusWithDuration(this, removeError, 0);
    }
    setResult(Activity.RESULT_CANCELED);
    finish();
  }

  private void onPriceLevelClick(View view) {
    ChangeListenerHolder hl = getState();
    // The dialog lists all visible price levels; choosing one is handled when the dialog is
    // dismissed.
    createDiscountDialog(PriceLevel.getVisible(), hl).show();
  }

  private void onQuantityClick(View view) {
    // Moving focus to the content box first disables the number pad through PickerFocusListener;
    // weighing then starts again for weighable positions.
    if (getState().weighable) {
      getContentBox().requestFocus();
      startWeighing();
    }
  }

  /**
   * Zero becomes -1; any other value keeps its size and turns negative, so 2.5 and -2.5 both
   * become -2.5. Prices are then recalculated for the new sign.
   */
  private void onMinusClick(View view) {
    double quantity = quantityPicker.getValue(false);
    if (quantity == 0) {
      quantityPicker.setValue(-1, true, false);
    } else {
      quantityPicker.setValue(-Math.abs(quantity), true, false);
    }
    applyPriceLevel(state);
  }

  /**
   * Mirror of onMinusClick: zero becomes 1, and any other value becomes its absolute value.
   */
  private void onPlusClick(View view) {
    double quantity = quantityPicker.getValue(false);
    if (quantity == 0) {
      quantityPicker.setValue(1, true, false);
    } else {
      quantityPicker.setValue(Math.abs(quantity), true, false);
    }
    applyPriceLevel(state);
  }

  /**
   * With a positive quantity, coupon and customer-credit positions get the product's gross price
   * for the tax mode, quantity and price level, set as a manual price. With a negative quantity
   * the price is capped by the available amount: a coupon with 50 available and a balance total of
   * 35 gets 35. Customer credit uses the balance total for this product instead. A zero quantity
   * and all other types change no price, but the screen is always redrawn.
   */
  private void applyPriceLevel(ChangeListenerHolder hl) {
    if (hl.position.getQuantity() > 0) {
      switch (hl.position.getProductType()) {
        case CUSTOMER_CREDIT:
        case COUPON:
          saveInputs(hl);
          double grossPrice = hl.product
              .getPriceWithTax(hl.getTaxMode(),
                  hl.position.getQuantity(), hl.getPriceLevel().getLevel());
          ReceiptPositionUtils.setManualGrossPrice(hl.position, grossPrice);
          break;
        default:
          break;
      }
    } else if (hl.position.getQuantity() < 0) {
      switch (hl.position.getProductType()) {
        case COUPON:
          saveInputs(hl);
          double couponPrice = Math.min(hl.getAvailable(),
              hl.position.getBalance().getTotal());
          ReceiptPositionUtils.setManualGrossPrice(hl.position, couponPrice);
          break;
        case CUSTOMER_CREDIT:
          saveInputs(hl);
          double customerCreditPrice = Math.min(hl.getAvailable(),
              hl.position.getBalance().getTotalByProduct(hl.product.getId()));
          ReceiptPositionUtils.setManualGrossPrice(hl.position, customerCreditPrice);
          break;
        default:
          break;
      }
    }
    updateScreen(hl);
  }

  private ChangeListenerHolder getState() {
    return state;
  }

  private View getContentBox() {
    return contentBox;
  }

  private NumberPickerWithLabel getQuantityPicker() {
    return quantityPicker;
  }

  private NumberPadView getNumberPad() {
    return numberPad;
  }

  private TextView getPosInfoText() {
    return posInfoText;
  }

  private DefaultActionDialog getScaleWaitDialog() {
    return scaleWaitDialog;
  }

  private SelectionButtonWithLabel getBalanceSelectButton() {
    return balanceSelectionButton;
  }

  private EditTextWithLabel getMemoTextField() {
    return memoTextField;
  }

  private EditTextWithLabel getPosTextField() {
    return posTextField;
  }

  private NumberPickerWithLabel getPricePicker() {
    return pricePicker;
  }

  /**
   * Anzeige-Elemente in Abhängigkeit vom Status Holder einrichten
   */
  private void updateView(ChangeListenerHolder hl, boolean isTablet) {
    toggleButtonBox.setVisibility(hl.toggleEnabled ? View.VISIBLE : View.GONE);
    salesToggleButton.setEnabled(hl.toggleEnabled);
    returnToggleButton.setEnabled(hl.toggleEnabled);

    switch (hl.product.getProductType()) {
      case COUPON:
        salesToggleButton.setText(R.string.lbl_salesCoupon);
        returnToggleButton.setText(R.string.lbl_salesCouponReturn);
        break;
      case CUSTOMER_CREDIT:
        salesToggleButton.setText(R.string.lbl_salesCredit);
        returnToggleButton.setText(R.string.lbl_salesCreditReturn);
        break;
      default:
        salesToggleButton.setText(R.string.lbl_sales);
        returnToggleButton.setText(R.string.lbl_salesReturn);
    }

    // Übernehme die globale Menge-Editierbarkeit auf das Picker-Element
    quantityPicker.setEnabled(hl.quantityEditable || hl.weighable);
    quantityPicker.setReadonly(hl.weighable);
    quantityPicker.setButtonsVisible(!hl.weighable);
    quantityPicker.setOutputFormatter(hl.product.getDecimalFormat());
    quantityPicker.setNumberOfAllowedDecimalPlaces(hl.decimalPlaces);
    // An editable position without sale/return toggles cannot go below 0.
    if (hl.editable && !hl.toggleEnabled) {
      quantityPicker.setMinValue(0);
    }

    String quantityUnit = "";
    if (!isTablet) {
      quantityUnit = hl.position.getQuantityUnit();
    }
    quantityPicker.setSuffixText(quantityUnit);

    // Übernehme die globale Preis-Editierbarkeit auf das Picker-Element
    pricePicker.setEnabled(hl.priceEditable);
    pricePicker.setAllowTrailingSeparator(hl.priceRounded);
    // Rounded prices allow two decimals and a trailing separator; other prices allow six decimals.
    if (hl.priceRounded) {
      pricePicker.setNumberOfAllowedDecimalPlaces(2);
    } else {
      pricePicker.setNumberOfAllowedDecimalPlaces(6);
    }
    String priceDimension = "";
    if (!isTablet) {
      priceDimension = hl.currency + "/" + hl.position.getQuantityUnit();
    }
    pricePicker.setSuffixText(priceDimension);

    String vatText = "";
    // Tax mode 1 adds the inclusive label and mode 2 the additional label, each with the tax rate
    // to at most two decimals, for example 19%; any other mode adds nothing to the price and total
    // labels.
    switch (TaxModes.getTaxMode()) {
      case 1:
        vatText = " " + getString(R.string.lbl_inclusive) + " " +
            Utility.formatRounded(hl.position.getTaxPercentage(), 2, Utility.UP_TO_TWO_DECIMAL_FORMAT) + "% " + getString(R.string.lbl_VAT);
        break;
      case 2:
        vatText = " " + getString(R.string.lbl_additionally) + " " +
            Utility.formatRounded(hl.position.getTaxPercentage(), 2, Utility.UP_TO_TWO_DECIMAL_FORMAT) + "% " + getString(R.string.lbl_VAT);
        break;
    }
    pricePicker.setLabel(getString(R.string.lbl_price) + vatText);

    priceTotalPicker.setLabel(getString(R.string.lbl_priceSumShort) + vatText);
    priceTotalPicker.setSuffixText(hl.currency);

    // The price level button appears only when the product has a bulk price at quantity 0 for at
    // least two visible levels; with one or none it is hidden.
    int defineLevels = 0;
    for (PriceLevel priceLevel : (List<PriceLevel>) PriceLevel.getVisible()) {
      if (hl.product.hasBulkPriceFor(priceLevel.getLevel(), 0.0)) {
        defineLevels++;
      }
    }

    if (defineLevels <= 1) {
      priceLevelButton.setVisibility(View.GONE);
    } else {
      priceLevelButton.setVisibility(View.VISIBLE);
    }

    memoTextField.setIsReadonly(!hl.memoEditable);
    posTextField.setIsReadonly(!hl.posTextEditable);
    balanceSelectionButton.setIsReadonly(!hl.balanceEditable);

    // Konfiguriere die Bereiche je nach ProductType
    switch (hl.position.getProductType()) {
      case PRODUCT_WITH_WAREHOUSE:
        quantityPicker.setVisibility(View.VISIBLE);
        balanceSelectionButton.setVisibility(View.VISIBLE);
        balanceSelectionButton.setLabel(getString(R.string.lbl_warehouse));
        balanceSelectionButton.setDrawable(UiUtils.getDrawable(this,
            R.drawable.warehouse));
        balanceSelectionButton.setLabelSelectionDialog(
            getString(R.string.lbl_selectSomething).replace("$1", getString(R.string.lbl_warehouse)));
        balanceSelectionButton.setEntities(RecordType.BALANCE, Balance.getVisibleListByType(AccountType.WAREHOUSE, false), Balance.getById(-1));
        break;
      case COUPON:
        quantityPicker.setVisibility(View.GONE);
        priceTotalPicker.setVisibility(View.GONE);
        posTextField.setVisibility(View.GONE);
        memoTextField.setVisibility(View.GONE);
        addDiscountButton.setVisibility(View.INVISIBLE);
        balanceSelectionButton.setVisibility(View.VISIBLE);
        balanceSelectionButton.setLabel(getString(R.string.lbl_couponNumber));
        balanceSelectionButton.setDrawable(UiUtils.getDrawable(this, R.drawable.coupon));
        balanceSelectionButton.setLabelSelectionDialog(getString(R.string.lbl_selectSomething)
            .replace("$1", getString(R.string.lbl_coupon)));
        // Coupons are offered only from balances that match the product and tax mode, sorted by
        // name; the create button is added only when coupon creation is allowed.
        balanceSelectionButton.setEntities(RecordType.BALANCE, Balance.getListByTax(AccountType.COUPON, hl.product, hl.getTaxMode()),
            Balance.getById(-1), new Balance.NameComparator());
        balanceSelectionButton.setSearchable(!hl.searchDisabled);
        if (hl.couponCreateAllowed) {
          balanceSelectionButton.setAdditionalButtonLabel(getString(R.string.lbl_couponCreate));
          balanceSelectionButton.setAdditionalButtonDrawable(UiUtils.getDrawable(this, R.drawable.add));
          balanceSelectionButton.setOnAdditionalButtonClickListener(new CouponCreateListener());
        }
        break;
      case CUSTOMER_CREDIT:
        quantityPicker.setVisibility(View.GONE);
        priceTotalPicker.setVisibility(View.GONE);
        addDiscountButton.setVisibility(View.INVISIBLE);
        memoTextField.setVisibility(View.GONE);
        balanceSelectionButton.setVisibility(View.GONE);
        break;
      case TEXT_ONLY:
        salesToggleButton.setVisibility(View.GONE);
        returnToggleButton.setVisibility(View.GONE);
        quantityPicker.setVisibility(View.GONE);
        pricePicker.setVisibility(View.GONE);
        priceLevelButton.setVisibility(View.GONE);
        priceTotalPicker.setVisibility(View.GONE);
        posTextField.setMinLines(5);
        memoTextField.setMinLines(5);
        balanceSelectionButton.setVisibility(View.GONE);
        addDiscountButton.setVisibility(View.INVISIBLE);
        discountListView.setVisibility(View.GONE);
        break;
      default:
        quantityPicker.setVisibility(View.VISIBLE);
        balanceSelectionButton.setVisibility(View.GONE);
    }

    // Update the variant grid view
    if (hl.variantsVisible) {
      // The adapter sends taps to DiscountItemListener; updateScreen later marks the booked
      // variants through updateSelection.
      ListAdapter gridViewAdapter = new ProductVariantAdapter(hl.position, hl.currency, hl.editable, new DiscountItemListener());
      productVariantsGridView.setAdapter(gridViewAdapter);
      productVariantsGridView.setVisibility(View.VISIBLE);
    } else {
      productVariantsGridView.setVisibility(View.GONE);
    }

    // The discount adapter starts empty here; updateScreen fills it through setReceiptTotals and
    // hides the list when it has no rows.
    discountListView.setAdapter(new DiscountListAdapter(this, hl.currency, hl.taxMode));
    discountInfoText.setVisibility(hl.discountInfo.isEmpty() ? View.GONE : View.VISIBLE);
    discountInfoText.setText(hl.discountInfo);

    posInfoText.setText(PosDetailProductActivity.this.buildInfoText(hl));

    // The accept button is shown only for editable positions; the discount and cancel buttons
    // depend on their state holder flags.
    acceptButton.setVisibility(hl.editable ? View.VISIBLE : View.GONE);
    addDiscountButton.setVisibility(hl.addDiscountVisible ? View.VISIBLE : View.GONE);
    cancelButton.setVisibility(hl.cancelable ? View.VISIBLE : View.GONE);
  }

  private SelectionDialog createDiscountDialog(List<PriceLevel> priceLevels, ChangeListenerHolder hl) {

    // Each level's state is true when the product has no bulk price for it at the current
    // quantity; onDiscountDialogDismissed checks again before applying a choice.
    Boolean[] selectionStates = new Boolean[priceLevels.size()];
    for (int i = 0; i < priceLevels.size(); i++) {
      selectionStates[i] = !hl.product.hasBulkPriceFor(priceLevels.get(i).getLevel(), hl.position.getQuantity());
    }

    SelectionListAdapter discountSelection = new SelectionListAdapter(this, priceLevels);
    discountSelection.setSelectedStates(selectionStates);

    SelectionDialog discountDialog = new SelectionDialog(this);
    discountDialog.setAdapter(discountSelection);
    discountDialog.setMultiSelect(false);
    discountDialog.setSearchBoxVisible(false);

    // The dialog object itself is passed to the dismiss handler, because its result code and
    // selected item are read there.
    discountDialog.setOnDismissListener((dialog) -> onDiscountDialogDismissed(discountDialog, hl, dialog));

    return discountDialog;
  }

  /**
   * The runnable is stored once in a field, so the removeCallbacks call in EditTextFocusListener
   * matches the same instance that postDelayed queued. The handler runs it on the main thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable startWeighingRunnable = this::startWeighing;
}

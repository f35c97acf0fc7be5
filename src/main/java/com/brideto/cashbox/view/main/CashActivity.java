/*
 * Runs the cash payment screen for one receipt. onCreate loads the receipt named by the intent and
 * seeds one ReceiptPayProcedure.PaymentState from it. Each edit to the tip, total or given picker
 * copies the fields into that state, lets ReceiptPayProcedure recompute it and redraws every
 * widget from it through updateScreen. doBooking hands the state to ReceiptPayProcedure.doBooking
 * with a PaymentCallback. The callback then either unlocks the screen or shows the optional
 * digital receipt, polls the cash drawer and finishes. The flags paymentRunning, inputEnabled and
 * drawerBusy carry state between these steps and must be set and cleared in the order the booking
 * path uses.
 */
package com.brideto.cashbox.view.main;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brideto.cashbox.model.devices.customerdisplay.CustomerDisplayManager;
import com.brideto.cashbox.model.devices.digitalreceipt.DigitalReceiptManager;
import com.brideto.cashbox.model.devices.printer.PrintManager;
import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.NumberPickerWithLabel;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;

import app.core.AppLog;
import app.devices.printing.ContextManager;
import app.devices.printing.ReceiptStatus;
import app.dialogs.BaseThemedActivity;
import app.dialogs.DigitalReceiptDialog;
import app.model.AccessLevel;
import app.model.Customer;
import app.model.LicenseManager;
import app.model.PaymentMethod;
import app.model.Printer;
import app.model.Receipt;
import app.model.Setting;
import app.model.SettingsMenuItem;
import app.model.TaxModes;
import app.model.User;
import app.payment.BooleanCallback;
import app.payment.ReceiptPayProcedure;
import app.payment.driver.PaymentMethodType;
import app.ui2.ToastHelper;
import app.ui2.UiUtils;
import app.ui3.PaymentMethodListAdapter;
import app.ui3.PaymentSelectionListener;
import app.util.Message;
import app.util.Utility;
import ui.tse.PaymentModeAdapter;

import java.util.List;

/**
 * Activity that owns the pickers, keypad and payment method grid and keeps them consistent with
 * paymentState; any result it reports is set in finishActivity or the rejection path of
 * PaymentCallback.
 */
public class CashActivity extends BaseThemedActivity {
    /**
     * Intent key for the receipt's long ID; onCreate reads it with -1L as the default when the
     * extra is missing.
     */
    public static String RECEIPT_ID_EXTRA = "receiptID";
    /**
     * Boolean intent key; when true, onResume starts a booking at once, and proceedAfterReceipt
     * finishes right after it unless MANUALLY_CLOSE_CASH_CALC is set.
     */
    public static String AUTO_PERFORM_EXTRA = "autoperformCashPayment";
    /**
     * Intent key for the payment method name used by the automatic booking; a missing value is
     * turned into an empty string before doBooking.
     */
    public static String AUTO_PERFORM_METHOD_EXTRA = "autoperformCashPaymentMethod";

    private LinearLayout switchBox;

    private ToggleButtonWithScaledImage taxModeSwitch;
    private ToggleButtonWithScaledImage printInvoiceSwitch;
    private ToggleButtonWithScaledImage sendInvoiceSwitch;
    private ToggleButtonWithScaledImage printAddonTextSwitch;

    private NumberPickerWithLabel receiptAmountPicker;
    private NumberPickerWithLabel tipAmountPicker;
    private NumberPickerWithLabel givenAmountPicker;
    private NumberPickerWithLabel changeAmountPicker;
    private NumberPickerWithLabel totalAmountPicker;
    private LinearLayout tipStripContainer;
    private ToggleButtonWithScaledImage tipStripText;

    private View numberKeyBox;
    private ButtonWithScaledImage cashBtn;
    private View cashBtnStrokeView;
    private ButtonWithScaledImage number0Btn;
    private ButtonWithScaledImage number1Btn;
    private ButtonWithScaledImage number2Btn;
    private ButtonWithScaledImage number3Btn;
    private ButtonWithScaledImage number4Btn;
    private ButtonWithScaledImage number5Btn;
    private ButtonWithScaledImage number6Btn;
    private ButtonWithScaledImage number7Btn;
    private ButtonWithScaledImage number8Btn;
    private ButtonWithScaledImage number9Btn;
    private ButtonWithScaledImage commaBtn;
    private View backspaceBtn;
    private GridView paymentMethodsGrid;

    private View overlayBox;
    private ButtonWithScaledImage closeBtn;
    private TextView hintText;

    /**
     * Receipt being paid, loaded once in onCreate and read again by updateScreen, finishActivity
     * and proceedAfterReceipt.
     */
    private Receipt receipt;
    /**
     * Single model for the amounts: syncStateFromFields writes the pickers into it,
     * ReceiptPayProcedure recalculates it, and updateScreen reads it back into the widgets.
     */
    private ReceiptPayProcedure.PaymentState paymentState;
    /**
     * Created by startDrawerCheck and used to post drawerCheckRunnable; it stays null until the
     * first drawer check.
     */
    private Handler handler;
    /**
     * Drawer printer for the receipt's payment method, set in proceedAfterReceipt before polling
     * starts so that drawerCheckRunnable can query it.
     */
    private Printer printer = null;
    /**
     * Tip strip toggle; it survives recreation through onSaveInstanceState, and updateScreen
     * overwrites it from paymentState.isTipStripEnabled.
     */
    private boolean tipEnabled = false;
    /**
     * Set by PaymentCallback.onAccepted and later passed on as paymentACK; false lets
     * proceedAfterReceipt start the drawer check.
     */
    private boolean drawerBusy = false;
    /**
     * Gate for the value-change handlers, so edits are ignored while lockInputFields holds the
     * screen.
     */
    private boolean inputEnabled = true;
    /**
     * Guard against a second doBooking while one is in progress; the rejection path of
     * PaymentCallback clears it, as does a booking that fails to start.
     */
    private boolean paymentRunning = false;
    /**
     * One-shot flag from onTaxModeClick that lets updateScreen overwrite the total picker even
     * while it has focus.
     */
    private boolean pendingHintReset = false;
    /**
     * Set when the chosen method's type is GPTOM or SPOS; while true, onResume does not make the
     * close button clickable again for an open receipt.
     */
    private boolean externalPaymentActive = false;

    /**
     * Polls the drawer, with the first run 1500 ms after startDrawerCheck and each later run 200
     * ms after the previous one. It finishes the activity once the drawer reports not open. On a
     * device status problem it shows the status, reveals the close button and stops polling by not
     * reposting.
     */
    private Runnable drawerCheckRunnable = new Runnable() {
      @Override
      public void run() {
        if (printer == null){
          finishActivity();
        }
        final boolean drawerCallOk = printer.getDriverInstance().isDrawerOpen(printer);
        // The device status is read right after the drawer query, and a problem there wins over
        // the drawer result, so a failing driver ends polling instead of finishing the screen.
        Message message = printer.getDriverInstance().getDeviceStatus();
        if (message.isProblem()) {
          AppLog.warnTagged("Speedy", "CashActivity.checkDrawerRunnable: error when checking drawer status. Stop checking drawer status");
          ToastHelper.showStatus(asBaseActivity(), message);
          closeBtn.setVisibility(View.VISIBLE);
          return;
        }
        // A false drawer result ends the loop and closes the screen; true schedules the next
        // check, so polling continues only while the drawer stays open.
        if (!drawerCallOk){
          closeBtn.setVisibility(View.VISIBLE);
          finishActivity();
        } else {
          handler.postDelayed(drawerCheckRunnable, 200);
        }
      }
    };

    /**
     * Reverses lockInputFields; the receipt and change pickers are not touched because onCreate
     * disables them permanently.
     */
    private void unlockInputFields() {
      overlayBox.setVisibility(View.GONE);
      tipAmountPicker.setEnabled(true);
      givenAmountPicker.setEnabled(true);
      totalAmountPicker.setEnabled(true);
      inputEnabled = true;
    }

    /**
     * Covers the screen with the overlay and disables the editable pickers. With inputEnabled
     * false, value changes during a booking are not fed back into paymentState.
     */
    private void lockInputFields() {
      overlayBox.setVisibility(View.VISIBLE);
      inputEnabled = false;
      tipAmountPicker.setEnabled(false);
      givenAmountPicker.setEnabled(false);
      totalAmountPicker.setEnabled(false);
    }

    /**
     * Creates a fresh Handler on the calling thread's looper, here the UI thread, and delays the
     * first drawer query by 1500 ms.
     */
    private void startDrawerCheck() {
      handler = new Handler();
      handler.postDelayed(drawerCheckRunnable, 1500);
    }

    /**
     * The null check is needed because handler exists only after startDrawerCheck; finishActivity
     * and onDestroy call this in every case.
     */
    private void cancelDrawerCheck() {
      if (handler != null) {
        handler.removeCallbacks(drawerCheckRunnable);
      }
    }

    /**
     * Copies the current field values into paymentState before any ReceiptPayProcedure
     * calculation. Empty tip, total or given fields become null through getValueOrNull, while
     * change is read as a plain value.
     */
    private void syncStateFromFields() {
      paymentState.receipt = receipt;
      paymentState.amountTip = tipAmountPicker.getValueOrNull(false);
      paymentState.amountTotal = totalAmountPicker.getValueOrNull(false);
      paymentState.amountGiven = givenAmountPicker.getValueOrNull(false);
      paymentState.amountChange = changeAmountPicker.getValue(false);
      paymentState.isTipStripEnabled = tipEnabled;
    }

    /**
     * Copies the three switch states into paymentState; doBooking calls it first, so the values
     * reach the state even when the booking then aborts.
     */
    private void syncCheckboxesToState() {
      paymentState.printInvoice = printInvoiceSwitch.isChecked();
      paymentState.sendReceipt = sendInvoiceSwitch.isChecked();
      paymentState.sendCopy = printAddonTextSwitch.isChecked();
    }

    /**
     * Pushes paymentState back into the widgets. A focused tip or given picker is never
     * overwritten, so typing is not disturbed, and the total picker is overwritten while focused
     * only on a pending tax mode reset. The payment method grid is rebuilt on every call.
     */
    private void updateScreen() {
      AppLog.debugTagged("Speedy", "CashActivity.updateScreen called with paymentStatus:" + paymentState.describe());

      // The receipt amount always comes from the receipt's net sum, rounded to two decimals, never
      // from paymentState.
      receiptAmountPicker.setValueOrNull(Utility.roundDouble(receipt.getAmountSumNetValue(), 2) , false, false);

      tipEnabled = paymentState.isTipStripEnabled;

      // Null state amounts format as empty strings. Comparing formatted strings on both sides
      // means a picker is rewritten only when its shown value really differs from the state.
      final String tipString = paymentState.amountTip == null ? "" : Utility.formatDouble(paymentState.amountTip, Utility.UP_TO_TWO_DECIMAL_FORMAT);
      final String givenString = paymentState.amountGiven == null ? "" : Utility.formatDouble(paymentState.amountGiven, Utility.UP_TO_TWO_DECIMAL_FORMAT);
      final String totalString = paymentState.amountTotal == null ? "" : Utility.formatDouble(paymentState.amountTotal, Utility.UP_TO_TWO_DECIMAL_FORMAT);

      if (!totalString.equals(Utility.formatDouble(totalAmountPicker.getValue(false), Utility.UP_TO_TWO_DECIMAL_FORMAT))) {
        // An unfocused total is simply replaced. A focused one is replaced only after a tax mode
        // change, and then the selection is moved to the length of the new value's string.
        if (!totalAmountPicker.hasFocus()) {
          totalAmountPicker.setValueOrNull(paymentState.amountTotal, false, false);
        } else if (totalAmountPicker.hasFocus() && pendingHintReset) {
          pendingHintReset = false;
          totalAmountPicker.setValueOrNull(paymentState.amountTotal, false, false);
          totalAmountPicker.setSelected(String.valueOf(totalAmountPicker.getValue(false)).length());
        }
      }
      if (!tipString.equals(Utility.formatDouble(tipAmountPicker.getValue(false), Utility.UP_TO_TWO_DECIMAL_FORMAT)) && !tipAmountPicker.hasFocus()) {
        tipAmountPicker.setValueOrNull(paymentState.amountTip, false, false);
      }
      if (!givenString.equals(Utility.formatDouble(givenAmountPicker.getValue(false), Utility.UP_TO_TWO_DECIMAL_FORMAT)) && !givenAmountPicker.hasFocus()) {
        givenAmountPicker.setValueOrNull(paymentState.amountGiven, false, false);
      }
      // Change is written on every call, since its picker is disabled and takes no user input.
      changeAmountPicker.setValueOrNull(paymentState.amountChange, false, false);


      // The given picker's hint shows the amount due, taken from the state total or, if that is
      // null, the receipt net sum, with two decimals; "0,00" is the fallback when formatting
      // yields an empty string.
      tipAmountPicker.setHintNumber(0.0);
      final String totalValue = Utility.formatDouble(paymentState.amountTotal != null ? paymentState.amountTotal : receipt.getAmountSumNetValue(), Utility.TWO_DECIMAL_FORMAT);
      if (totalValue.isEmpty()) {
        givenAmountPicker.setHint("0,00");
      } else {
        givenAmountPicker.setHint(totalValue);
      }
      // The total picker hints the receipt net sum only while it is empty; once it holds a value
      // its hint becomes 0.0.
      if (totalAmountPicker.getValueOrNull(false) == null) {
        totalAmountPicker.setHintNumber(receipt.getAmountSumNetValue());
      } else {
        totalAmountPicker.setHintNumber(0.0);
      }

      hintText.setText(paymentState.message);

      // A new adapter is built on each update with the current customer and state; a tap on a
      // method reaches doBooking through BookingListener.
      PaymentMethodListAdapter paymentMethodListAdapter = new PaymentMethodListAdapter(CashActivity.this, receipt.getCustomer(), paymentState, new BookingListener(this));
      paymentMethodsGrid.setAdapter(paymentMethodListAdapter);
      // Column choice: one method gives one column, an even count gives two (four methods make two
      // rows of two), and an odd count above one gives three (five methods fill two rows).
      if (paymentMethodListAdapter.getCount() == 1) {
        paymentMethodsGrid.setNumColumns(1);
      } else {
        if (paymentMethodListAdapter.getCount() % 2 == 0) {
          paymentMethodsGrid.setNumColumns(2);
        } else {
          paymentMethodsGrid.setNumColumns(3);
        }
      }
      // The tax switch shows checked exactly when the receipt's tax mode value is 2, matching what
      // onTaxModeClick writes.
      taxModeSwitch.setChecked(receipt.getTaxModeValue() == 2);
    }

    /**
     * Common exit path: stops drawer polling, switches the customer display to its exit screen and
     * reports RESULT_OK only when the receipt status is PAYED_READONLY. A back press after a
     * completed payment therefore still reports success.
     */
    private void finishActivity(){
      cancelDrawerCheck();
      CustomerDisplayManager.getInstance().showExitScreen();
      if (receipt.getStatusValue() == ReceiptStatus.PAYED_READONLY) {
        setResult(RESULT_OK);
      } else {
        setResult(RESULT_CANCELED);
      }
      finish();
    }


    /**
     * Static nested callback that reaches the activity through an explicit reference. onAccepted
     * records whether the drawer is busy, and onRejected ends the booking: true continues to the
     * receipt and drawer steps, false reopens the screen.
     */
    private static class PaymentCallback implements BooleanCallback {
        CashActivity activity;
        public PaymentCallback(CashActivity activity) {
          this.activity = activity;
        }
        @Override
        public void onAccepted(boolean param) {
            if (param){
              activity.drawerBusy = true;
            } else {
              activity.drawerBusy = false;
              // The close button is hidden only when ENABLE_FORCE_DRAWER_CLOSE is on and
              // MANUALLY_CLOSE_CASH_CALC is off; every other combination shows it.
              if (!Setting.ENABLE_FORCE_DRAWER_CLOSE.getBoolean() || Setting.MANUALLY_CLOSE_CASH_CALC.getBoolean()) {
                activity.closeBtn.setVisibility(View.VISIBLE);
              } else {
                activity.closeBtn.setVisibility(View.GONE);
              }
            }
        }

        @Override
        public void onRejected(boolean param) {
            if (param) {
              // The drawerBusy value recorded by onAccepted becomes paymentACK for the rest of the
              // completion path.
              activity.showDigitalReceiptOrProceed(activity.drawerBusy);
            } else {
              // On this path the activity stays open with inputs unlocked, so the user can change
              // amounts and book again.
              activity.unlockInputFields();
              activity.setResult(RESULT_CANCELED);
            }
            // Both outcomes clear the running flag and make the close button clickable again,
            // undoing what doBooking set.
            activity.paymentRunning = false;
            activity.closeBtn.setClickable(true);
        }
    }

    /**
     * Shows the digital receipt dialog only when digital receipts are enabled and
     * DIGITAL_RECEIPT_SHOW_ON_CASHBOX_DISPLAY is set. Either way proceedAfterReceipt follows, in
     * the dialog case only after the dialog is closed.
     */
    private void showDigitalReceiptOrProceed(boolean paymentACK) {
      if (DigitalReceiptManager.isEnabled()) {
        if (Setting.DIGITAL_RECEIPT_SHOW_ON_CASHBOX_DISPLAY.getBoolean()) {
          final DigitalReceiptDialog receiptDialog = new DigitalReceiptDialog(this.asBaseActivity());
          receiptDialog.showReceipt(paymentState.receipt, (dialog) -> onDigitalReceiptDialogClosed(paymentACK, dialog));
          receiptDialog.show();
        } else {
          proceedAfterReceipt(paymentACK);
        }
      } else {
        proceedAfterReceipt(paymentACK);
      }
    }

    /**
     * The dialog argument is not needed here; closing the dialog only resumes the flow with the
     * same paymentACK.
     */
    private void onDigitalReceiptDialogClosed(boolean paymentACK, DialogInterface dialog) {
      proceedAfterReceipt(paymentACK);
    }

    /**
     * When MANUALLY_CLOSE_CASH_CALC is set, nothing happens and the screen waits for the close
     * button. Otherwise an automatic booking finishes at once. A false paymentACK starts drawer
     * polling if the receipt's drawer printer is ready and finishes if it is not. A true
     * paymentACK leaves the screen open.
     */
    private void proceedAfterReceipt(boolean paymentACK) {
      printer = PrintManager.getDrawerPrinter(receipt.getPaymentMethod());
      if (!Setting.MANUALLY_CLOSE_CASH_CALC.getBoolean()) {
        if (getIntent().getBooleanExtra(AUTO_PERFORM_EXTRA, false)) {
          finishActivity();
        } else if (!paymentACK) {
          if (printer != null && printer.isPrinterReady()) {
            startDrawerCheck();
          } else {
            // no printer to open drawer
            finishActivity();
          }
        }
      }
    }

  /**
   * sends a item key press to the activity. This will be interpreted as fired event.
   *
   * @param keyCode the code of the hardware key the would lead to that KeyEvent
   * @see KeyEvent
   */
  public void sendKeyPress(int keyCode) {
    // The on-screen keypad works by synthesizing a down and an up event and dispatching them
    // through the activity, so the digit reaches whichever picker has focus as if typed on
    // hardware.
    KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
    KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP, keyCode);

    dispatchKeyEvent(downEvent);
    dispatchKeyEvent(upEvent);
  }

  /**
   * Back goes through finishActivity, so polling stops and the result reflects the receipt status.
   */
  @Override
  public void onBackPressed() {
    finishActivity();
  }

  /**
   * Closes the same way as back: polling stops and the result follows the receipt status.
   */
  public void onCloseBtnClick(View view) {
    finishActivity();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The theme overlay is enabled before super.onCreate, ahead of any view inflation.
    enableThemeOverlay();
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_cash);

    switchBox = findViewById(R.id.switchBox);
    taxModeSwitch = findViewById(R.id.taxModeSwitch);
    printInvoiceSwitch = findViewById(R.id.printInvoiceSwitch);
    sendInvoiceSwitch = findViewById(R.id.sendInvoiceSwitch);
    printAddonTextSwitch = findViewById(R.id.printAddonTextSwitch);

    receiptAmountPicker = findViewById(R.id.amountReceiptNumberPicker);
    tipAmountPicker = findViewById(R.id.amountTipNumberPicker);
    givenAmountPicker = findViewById(R.id.amountGivenNumberPicker);
    changeAmountPicker = findViewById(R.id.amountChangeNumberPicker);
    totalAmountPicker = findViewById(R.id.amountTotalNumberPicker);
    tipStripContainer = findViewById(R.id.tipStripContainer);
    tipStripText = findViewById(R.id.tipStripTextView);

    numberKeyBox = findViewById(R.id.numberKeyBox);
    cashBtn = findViewById(R.id.cashBtn);
    cashBtnStrokeView = findViewById(R.id.cashBtnDiagonalStrokeView);
    number0Btn = findViewById(R.id.number0Btn);
    number1Btn = findViewById(R.id.number1Btn);
    number2Btn = findViewById(R.id.number2Btn);
    number3Btn = findViewById(R.id.number3Btn);
    number4Btn = findViewById(R.id.number4Btn);
    number5Btn = findViewById(R.id.number5Btn);
    number6Btn = findViewById(R.id.number6Btn);
    number7Btn = findViewById(R.id.number7Btn);
    number8Btn = findViewById(R.id.number8Btn);
    number9Btn = findViewById(R.id.number9Btn);
    commaBtn = findViewById(R.id.commaBtn);
    backspaceBtn = findViewById(R.id.backspaceBtn);
    paymentMethodsGrid = findViewById(R.id.PaymentMethodsListView);

    overlayBox = findViewById(R.id.overlayBox);
    closeBtn = findViewById(R.id.closeBtn);
    hintText = findViewById(R.id.hintTextView);


    // Restores the tip strip toggle from recreation; paymentState copies it further down.
    if (savedInstanceState != null) {
      this.tipEnabled = savedInstanceState.getBoolean("isTipEnabled", false);
    }

    // The receipt is looked up by the extra's ID, with -1L passed when the extra is absent.
    receipt = Receipt.findById(getIntent().getLongExtra(RECEIPT_ID_EXTRA, -1L));

    paymentState = ReceiptPayProcedure.createState();
    paymentState.receipt = receipt;
    // Seeds the state from stored values: for example, a net sum of 20.00 with a stored tip of
    // 1.50 gives a tip of 1.50 and a total of 21.50.
    paymentState.amountTip = receipt.getAmountTipValue();
    paymentState.amountTotal = receipt.getAmountSumNetValue() + receipt.getAmountTipValue();
    paymentState.savedAmountTip = receipt.getAmountTipValue();
    paymentState.amountGiven = null;
    // A stored given amount of 0.0 counts as none, so the given field stays empty; only a non-zero
    // amount also restores the saved given and change values.
    if (receipt.getAmountGivenValue() != 0.0) {
      paymentState.amountGiven = receipt.getAmountGivenValue();
      paymentState.savedAmountGiven = receipt.getAmountGivenValue();
      paymentState.savedAmountChange = receipt.getAmountChange();
    }
    paymentState.isTipStripEnabled = tipEnabled;

    // In simplified mode a stored non-zero tip forces the tip strip on with the pressed tint;
    // updateScreen later copies this flag into tipEnabled.
    if (Setting.PAYMENT_PROCESS_MODE.getIntValue() == PaymentModeAdapter.PaymentProcessMode.PAYMENT_PROCESS_SIMPLIFIED.getCode() && paymentState.amountTip != 0.0) {
      paymentState.isTipStripEnabled = true;
      tipStripText.setChecked(true);
      tipStripText.setDrawableTint(UiUtils.getThemeColor(asBaseActivity(), R.attr.simpleButtonBackgroundColorPressed));
    }

    if (receipt.getAmountSumNetValue() < 0.0){
      // rückgeld
      ReceiptPayProcedure.updateChange(paymentState);
    }
    if (!receipt.canBeChanged()){
      AppLog.debug("CashActivity: Receipt is not editable");
      finish();
    }


    // Read-only display of the receipt sum; the Integer.MIN_VALUE minimum lets negative sums be
    // shown, as with the other amount pickers.
    receiptAmountPicker.setEnabled(false);
    receiptAmountPicker.setSuffixText(Setting.CURRENCY.getValue());
    receiptAmountPicker.setButtonsVisible(false);
    receiptAmountPicker.setStrikeThroughLabel(false);
    receiptAmountPicker.setAllowNull(true);
    receiptAmountPicker.setBackground(UiUtils.getDrawable(this, R.drawable.background_edittext_readonly));
    receiptAmountPicker.setNumberOfAllowedDecimalPlaces(2);
    receiptAmountPicker.setOutputFormatter(Utility.TWO_DECIMAL_FORMAT);
    receiptAmountPicker.setSoftInputSuppressed(true);
    receiptAmountPicker.setMinValue(Integer.MIN_VALUE);
    receiptAmountPicker.alignLabelEnd();

    tipAmountPicker.setSuffixText(Setting.CURRENCY.getValue());
    // Starts empty; updateScreen fills it from paymentState.amountTip at the end of onCreate.
    tipAmountPicker.setValueOrNull(null, false, false);
    tipAmountPicker.setButtonsVisible(false);
    tipAmountPicker.setStrikeThroughLabel(false);
    tipAmountPicker.setAllowNull(true);
    tipAmountPicker.setNumberOfAllowedDecimalPlaces(2);
    tipAmountPicker.setOutputFormatter(Utility.TWO_DECIMAL_FORMAT);
    tipAmountPicker.setSelectAllOnFocus(true);
    tipAmountPicker.setPriceEntryMode(true);
    tipAmountPicker.setNotifyValueChanged(true);
    tipAmountPicker.setSoftInputSuppressed(true);
    // In no-decimal keyboard mode a trailing separator is allowed, which matches the hidden comma
    // key.
    tipAmountPicker.setAllowTrailingSeparator(Setting.KEYBOARD_PRICE_NO_DECIMAL.getBoolean());
    tipAmountPicker.setMinValue(Integer.MIN_VALUE);
    tipAmountPicker.alignLabelEnd();
    tipAmountPicker.setKeepDecimalSignInExtraFieldOnEmpty(true);

    totalAmountPicker.setButtonsVisible(false);
    totalAmountPicker.setStrikeThroughLabel(false);
    totalAmountPicker.setSuffixText(Setting.CURRENCY.getValue());
    totalAmountPicker.setAllowNull(true);
    totalAmountPicker.setNumberOfAllowedDecimalPlaces(2);
    totalAmountPicker.setOutputFormatter(Utility.TWO_DECIMAL_FORMAT);
    totalAmountPicker.setSelectAllOnFocus(true);
    totalAmountPicker.setPriceEntryMode(true);
    totalAmountPicker.setNotifyValueChanged(true);
    totalAmountPicker.setPrefixText(ContextManager.getString(R.string.lbl_receiptCashAmountTotal));
    totalAmountPicker.setPrefixTextColor(UiUtils.getThemeColor(asBaseActivity(), R.attr.labelTextColor));
    totalAmountPicker.setLabel("");
    totalAmountPicker.setAllowTrailingSeparator(Setting.KEYBOARD_PRICE_NO_DECIMAL.getBoolean());
    totalAmountPicker.setMinValue(Integer.MIN_VALUE);
    totalAmountPicker.alignLabelEnd();
    totalAmountPicker.setLabel(null);
    totalAmountPicker.setKeepDecimalSignInExtraFieldOnEmpty(true);

    givenAmountPicker.setButtonsVisible(false);
    givenAmountPicker.setStrikeThroughLabel(false);
    givenAmountPicker.setSuffixText(Setting.CURRENCY.getValue());
    givenAmountPicker.setAllowNull(true);
    givenAmountPicker.setNumberOfAllowedDecimalPlaces(2);
    givenAmountPicker.setOutputFormatter(Utility.TWO_DECIMAL_FORMAT);
    givenAmountPicker.setSelectAllOnFocus(true);
    givenAmountPicker.setPriceEntryMode(true);
    givenAmountPicker.setNotifyValueChanged(true);
    givenAmountPicker.setSoftInputSuppressed(true);
    givenAmountPicker.setAllowTrailingSeparator(Setting.KEYBOARD_PRICE_NO_DECIMAL.getBoolean());
    givenAmountPicker.setMinValue(Integer.MIN_VALUE);
    givenAmountPicker.alignLabelEnd();

    // Change is computed, never typed, so its picker is disabled and shown with the read-only
    // background.
    changeAmountPicker.setEnabled(false);
    changeAmountPicker.setButtonsVisible(false);
    changeAmountPicker.setSuffixText(Setting.CURRENCY.getValue());
    changeAmountPicker.setAllowNull(true);
    changeAmountPicker.setBackground(UiUtils.getDrawable(this, R.drawable.background_edittext_readonly));
    changeAmountPicker.setNumberOfAllowedDecimalPlaces(2);
    changeAmountPicker.setOutputFormatter(Utility.TWO_DECIMAL_FORMAT);
    changeAmountPicker.setSoftInputSuppressed(true);
    changeAmountPicker.setMinValue(Integer.MIN_VALUE);


    // Each keypad button goes through sendKeyPress, so digits, comma and delete act on the focused
    // picker.
    number0Btn.setOnClickListener(view -> onNumber0Click(view));
    number1Btn.setOnClickListener(view -> onNumber1Click(view));
    number2Btn.setOnClickListener(view -> onNumber2Click(view));
    number3Btn.setOnClickListener(view -> onNumber3Click(view));
    number4Btn.setOnClickListener(view -> onNumber4Click(view));
    number5Btn.setOnClickListener(view -> onNumber5Click(view));
    number6Btn.setOnClickListener(view -> onNumber6Click(view));
    number7Btn.setOnClickListener(view -> onNumber7Click(view));
    number8Btn.setOnClickListener(view -> onNumber8Click(view));
    number9Btn.setOnClickListener(view -> onNumber9Click(view));
    commaBtn.setOnClickListener(view -> onCommaClick(view));
    backspaceBtn.setOnClickListener(view -> onBackspaceClick(view));

    printAddonTextSwitch.setOnCheckedChangeListener((compoundButton, b) -> onPrintAddonChecked(compoundButton, b));

    // ENTER, or IME Done or Next with no key event, books with an empty method name, but only
    // while the cash button is enabled. The action is consumed even when booking is refused.
    givenAmountPicker.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

        if (((event == null) && ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT))) ||
          ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
          if (cashBtn.isEnabled()){
            doBooking("");
          } else {
            AppLog.warnTagged("Speedy", "CashActivity: cannot process ENTER, cashbtn is not enabled!");
          }
          return true;
        }
        return false;
      }
    });

    if (Setting.KEYBOARD_PRICE_NO_DECIMAL.getBoolean()) {
      commaBtn.setVisibility(View.INVISIBLE);
    }

    if (Setting.KEYBOARD_PRICE_NO_DECIMAL.getBoolean()) {
      commaBtn.setVisibility(View.INVISIBLE);
    }
    // Each editable picker feeds its own recalculation path; the handlers ignore changes unless
    // that picker has focus and input is enabled.
    givenAmountPicker.setOnValueChangedListener((view, newValue) -> onGivenAmountChanged(view, newValue));
    tipAmountPicker.setOnValueChangedListener((view, newValue) -> onTipAmountChanged(view, newValue));
    totalAmountPicker.setOnValueChangedListener((view, newValue) -> onTotalAmountChanged(view, newValue));
    tipStripText.setOnClickListener(view -> onTipStripClick(view));

    // The tax mode switch appears only when an alternative tax mode exists, and its two labels
    // come from settings.
    if (TaxModes.getTaxAlternativeMode() == 0){
      taxModeSwitch.setVisibility(View.GONE);
    } else {
      taxModeSwitch.setVisibility(View.VISIBLE);
      taxModeSwitch.setTextOff(Setting.TAX_ALTERNATIVE_LABEL1.getValue());
      taxModeSwitch.setTextOn(Setting.TAX_ALTERNATIVE_LABEL2.getValue());
      taxModeSwitch.setOnClickListener(view-> onTaxModeClick(view));
    }

    // Change and messages are computed before the first updateScreen so the hint text and change
    // field are filled from the start.
    ReceiptPayProcedure.updateChange(paymentState);
    ReceiptPayProcedure.updateMessages(paymentState);
    updateScreen();

    CustomerDisplayManager.getInstance().showReceiptTotal(receipt);
  }

  /**
   * Books with an empty method name, the same call ENTER uses.
   */
  public void onOKBtnClick(View view) {
    doBooking("");
  }

  private void onNumber0Click(View view) {
    sendKeyPress(KeyEvent.KEYCODE_0);
  }

  private void onNumber1Click(View view) {
    sendKeyPress(KeyEvent.KEYCODE_1);
  }

  private void onCommaClick(View view) {
    sendKeyPress(KeyEvent.KEYCODE_COMMA);
  }

  private void onBackspaceClick(View view) {
    sendKeyPress(KeyEvent.KEYCODE_DEL);
  }


  /**
   * Checking the addon switch also checks print invoice when that switch is visible and unchecked;
   * unchecking the addon switch only clears its drawable.
   */
  private void onPrintAddonChecked(CompoundButton compoundButton, boolean b) {
    if (printAddonTextSwitch.isChecked()) {
      if (printInvoiceSwitch.getVisibility() == View.VISIBLE && !printInvoiceSwitch.isChecked()) {
        printInvoiceSwitch.setChecked(true);
      }
    } else {
      printAddonTextSwitch.setDrawable(null);
    }
  }

  /**
   * The focus and inputEnabled check keeps updateScreen's own writes to unfocused pickers, and
   * changes during a booking, from triggering a recalculation; refreshAll then recomputes the
   * state from the given amount.
   */
  private void onGivenAmountChanged(final View view, double newValue){
    if (view.hasFocus() && inputEnabled) {
      AppLog.debug("CashActivity.amountGivenNumberPicker.setOnValueChangedListener was called with value: "+newValue);
      syncStateFromFields();
      ReceiptPayProcedure.refreshAll(paymentState);
      updateScreen();
    }
  }

  /**
   * A tip edit is applied forward into the total through applyTipToTotal.
   */
  private void onTipAmountChanged(final View view, double newValue) {
    if (view.hasFocus() && inputEnabled){
      AppLog.debug("CashActivity.amountTipNumberPicker.setOnValueChangedListener was called with value: "+newValue);
      syncStateFromFields();
      ReceiptPayProcedure.applyTipToTotal(paymentState);
      updateScreen();
    }
  }

  /**
   * A total edit runs the other way: applyTipFromTotal derives the tip from the typed total.
   */
  private void onTotalAmountChanged(final View view, double newValue) {
    if (view.hasFocus() && inputEnabled) {
      AppLog.debug("CashActivity.amountTotalNumberPicker.setOnValueChangedListener was called with value: " + newValue);
      syncStateFromFields();
      ReceiptPayProcedure.applyTipFromTotal(paymentState);
      updateScreen();
    }
  }

  /**
   * Flips the tip strip and its tint. syncStateFromFields then copies the new flag into
   * paymentState before refreshAmounts recalculates.
   */
  private void onTipStripClick(View view) {
    tipEnabled = !tipEnabled;
    if (tipEnabled) {
      tipStripText.setDrawableTint(UiUtils.getThemeColor(this.asBaseActivity(), R.attr.simpleButtonBackgroundColorPressed));
    } else {
      tipStripText.setDrawableTint(UiUtils.getThemeColor(this.asBaseActivity(), R.attr.toggleButtonIndicatorColorUnchecked));
    }
    syncStateFromFields();
    ReceiptPayProcedure.refreshAmounts(paymentState);
    updateScreen();
  }

  /**
   * Writes tax mode 2 for checked and 1 for unchecked, then rebuilds the total from the new net
   * sum. Simplified mode resets the total to the rounded net sum. Other modes add the current tip,
   * so a net of 10.00 and a tip of 2.00 give 12.00. Only the non-simplified path sets
   * pendingHintReset, so a focused total picker still gets the new value. Both paths refresh the
   * customer display.
   */
  private void onTaxModeClick(View view) {
    ToggleButtonWithScaledImage toggleButton = (ToggleButtonWithScaledImage)view;
    if (toggleButton.isChecked()){
      receipt.setTaxMode(2);
    } else {
      receipt.setTaxMode(1);
    }
    if(Setting.PAYMENT_PROCESS_MODE.getIntValue() == PaymentModeAdapter.PaymentProcessMode.PAYMENT_PROCESS_SIMPLIFIED.getCode()){
      syncStateFromFields();
      paymentState.amountTotal = Utility.roundDouble(receipt.getAmountSumNetValue(), 2);
      ReceiptPayProcedure.applyTipFromTotal(paymentState);
      ReceiptPayProcedure.applyTipToTotal(paymentState);
      updateScreen();
      CustomerDisplayManager.getInstance().showReceiptTotal(receipt);
    } else {
      syncStateFromFields();
      if (paymentState.amountTip == null) {
        paymentState.amountTotal = Utility.roundDouble(receipt.getAmountSumNetValue(), 2);
      } else {
        paymentState.amountTotal = Utility.roundDouble(receipt.getAmountSumNetValue() + paymentState.amountTip, 2);
      }
      ReceiptPayProcedure.applyTipFromTotal(paymentState);
      ReceiptPayProcedure.applyTipToTotal(paymentState);
      pendingHintReset = true;
      updateScreen();
      CustomerDisplayManager.getInstance().showReceiptTotal(receipt);
    }
  }

  private void onNumber2Click(View view) {
    sendKeyPress(KeyEvent.KEYCODE_2);
  }

  private void onNumber3Click(View view) {
    sendKeyPress(KeyEvent.KEYCODE_3);
  }

  private void onNumber4Click(View view) {
    sendKeyPress(KeyEvent.KEYCODE_4);
  }

  private void onNumber5Click(View view) {
    sendKeyPress(KeyEvent.KEYCODE_5);
  }

  private void onNumber6Click(View view) {
    sendKeyPress(KeyEvent.KEYCODE_6);
  }

  private void onNumber7Click(View view) {
    sendKeyPress(KeyEvent.KEYCODE_7);
  }

  private void onNumber8Click(View view) {
    sendKeyPress(KeyEvent.KEYCODE_8);
  }

  private void onNumber9Click(View view) {
    sendKeyPress(KeyEvent.KEYCODE_9);
  }

  /**
   * Order matters: the switch states are copied first, a running booking aborts the call, and only
   * then are inputs locked and the close button disabled. A booking that does not start is rolled
   * back at once; a started one is released later by PaymentCallback.onRejected.
   */
  public void doBooking(String paymentMethodName) {
    syncCheckboxesToState();
    if (paymentRunning){
      AppLog.warn("CashActivity.doBooking: Another payment process is already running > abort.");
      return;
    }
    lockInputFields();
    closeBtn.setClickable(false);

    paymentRunning = true;

    // An external payment type is noted so onResume will not re-enable the close button while that
    // booking may still be in progress.
    if (PaymentMethod.findByName(paymentMethodName, true).getType() == PaymentMethodType.GPTOM || PaymentMethod.findByName(paymentMethodName, true).getType() == PaymentMethodType.SPOS){
      externalPaymentActive = true;
    }

    boolean started = ReceiptPayProcedure.doBooking(this, paymentState, paymentMethodName, new PaymentCallback(this));
    if (!started) {
      unlockInputFields();
      closeBtn.setClickable(true);
      paymentRunning = false;
    }

  }

  @Override
  protected void onPause() {
    super.onPause();
    AppLog.debug("CashActivity.onPause");
  }

  @Override
  protected void onDestroy() {
    // Polling stops before destruction so drawerCheckRunnable cannot fire against a finished
    // activity.
    cancelDrawerCheck();
    super.onDestroy();
  }

  @Override
  protected void onResume() {
    super.onResume();
    AppLog.debug("CashActivity.onResume");


    // Key height is the larger of 35dp converted to pixels and COMMAND_BTN_HEIGHT; at density 2.0,
    // 35dp is 70 px, so a setting of 90 gives 90.
    int normalHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics());
    int settingsHeight = Setting.COMMAND_BTN_HEIGHT.getIntValue();
    int keyboardHeight = normalHeight < settingsHeight ? settingsHeight: normalHeight;

    int dividerHighPx = UiUtils.getDrawable(this.asBaseActivity(), R.drawable.divider_horizontal_small).getIntrinsicHeight();
    // The keypad holds four key rows with three dividers between them; keys of 70 px with 2 px
    // dividers give a height of 286 px.
    numberKeyBox.getLayoutParams().height = keyboardHeight*4 + dividerHighPx*3;
    backspaceBtn.getLayoutParams().height = keyboardHeight;

    switchBox.getLayoutParams().height = UiUtils.dpToPixels(this, 40) + 12;

    int receiptFontSize = Setting.RECEIPT_FONT_SIZE.getIntValue();

    // Keypad labels use the receipt font size plus 3.
    cashBtn.setTextSize(receiptFontSize+3);
    number0Btn.setTextSize(receiptFontSize+3);
    number1Btn.setTextSize(receiptFontSize+3);
    number2Btn.setTextSize(receiptFontSize+3);
    number3Btn.setTextSize(receiptFontSize+3);
    number4Btn.setTextSize(receiptFontSize+3);
    number5Btn.setTextSize(receiptFontSize+3);
    number6Btn.setTextSize(receiptFontSize+3);
    number7Btn.setTextSize(receiptFontSize+3);
    number8Btn.setTextSize(receiptFontSize+3);
    number9Btn.setTextSize(receiptFontSize+3);
    commaBtn.setTextSize(receiptFontSize+3);

    // Amount text sizes are the receipt font plus 6 and plus 13. Font 14 gives 20 and 27. On a
    // small phone 20 is over 18, so both become 18, or both 20 in extended mode where the cap is
    // 22. Below a cap the two
    // sizes stay different; font 10 on a small phone keeps 16 and 23.
    int amountTextSize = receiptFontSize+6;
    int largeAmountTextSize = receiptFontSize+13;
    if (isSmallPhone() && amountTextSize > 18) {
        if (Setting.PAYMENT_PROCESS_MODE.getIntValue() == PaymentModeAdapter.PaymentProcessMode.PAYMENT_PROCESS_EXTENDED.getCode()) {
          amountTextSize = Math.min(amountTextSize, 22);
        } else {
          amountTextSize = 18;
        }
        largeAmountTextSize = amountTextSize;
    } else if (isTablet() && amountTextSize > 24) {
        if (Setting.PAYMENT_PROCESS_MODE.getIntValue() == PaymentModeAdapter.PaymentProcessMode.PAYMENT_PROCESS_EXTENDED.getCode()) {
            amountTextSize = Math.min(amountTextSize, 28);
        } else {
            amountTextSize = 24;
        }
        largeAmountTextSize = amountTextSize;
    } else {
      if (amountTextSize > 38) {
        largeAmountTextSize = 38;
        amountTextSize = 38;
      }
    }

    // Simplified mode gives the receipt picker the large size, since that is the amount shown
    // there in place of the hidden total picker.
    if (Setting.PAYMENT_PROCESS_MODE.getIntValue() == PaymentModeAdapter.PaymentProcessMode.PAYMENT_PROCESS_SIMPLIFIED.getCode()) {
      receiptAmountPicker.setTextSize(largeAmountTextSize);
      receiptAmountPicker.setSuffixTextSize((float) (largeAmountTextSize * 0.8));
    } else {
      receiptAmountPicker.setTextSize(amountTextSize);
      receiptAmountPicker.setSuffixTextSize((float) (amountTextSize * 0.8));
    }
    tipAmountPicker.setTextSize(amountTextSize);
    totalAmountPicker.setTextSize(largeAmountTextSize);
    totalAmountPicker.setSuffixTextSize((float) (largeAmountTextSize * 0.8));
    totalAmountPicker.setPrefixTextSize(14);
    givenAmountPicker.setTextSize(amountTextSize);
    changeAmountPicker.setTextSize(amountTextSize);

    tipAmountPicker.setSuffixTextSize((float) (amountTextSize * 0.8));
    givenAmountPicker.setSuffixTextSize((float) (amountTextSize * 0.8));
    changeAmountPicker.setSuffixTextSize((float) (amountTextSize * 0.8));

    hintText.setTextSize(amountTextSize);

    paymentMethodsGrid.setColumnWidth(120);

    // The print switch is shown when any active printer prints invoices or invoice copies, and it
    // is reset to ENABLE_INVOICE_PRINT on every resume.
    boolean printerFound = false;
    for(Printer printer: Printer.getActive()){
      if (printer.isInvoicePrintEnabled() || printer.isInvoiceCopyPrintEnabled()){
        printerFound = true;
      }
    }
    if (printerFound) {
      printInvoiceSwitch.setVisibility(View.VISIBLE);
      printInvoiceSwitch.setChecked(Setting.ENABLE_INVOICE_PRINT.getBoolean());
    } else {
      printInvoiceSwitch.setVisibility(View.GONE);
    }

    findViewById(R.id.outerContainer).requestFocus();

    // Default layout hides the tip and total pickers and the tip strip; the license branch below
    // may show them again.
    tipAmountPicker.setVisibility(View.GONE);
    totalAmountPicker.setVisibility(View.GONE);
    receiptAmountPicker.setPrefixText(ContextManager.getString(R.string.lbl_receiptAmountSum));
    receiptAmountPicker.setPrefixTextSize(14);
    receiptAmountPicker.setLabel("");
    if (Setting.PAYMENT_PROCESS_MODE.getIntValue() != PaymentModeAdapter.PaymentProcessMode.PAYMENT_PROCESS_EXTENDED.getCode()) {
      receiptAmountPicker.setLabel(null);
    }
    tipStripText.setVisibility(View.GONE);
    tipStripContainer.setVisibility(View.GONE);

    // Feature level 2 with a license of at least VERSION_3_4 unlocks the extra controls.
    // Simplified mode shows the tip strip only with the round-up permission, extended mode shows
    // the tip and total pickers instead, and the send switch is shown in both. Without that
    // license the strip and send switch stay hidden.
    int fv = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION );
    if (fv == 2 && LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_4))
        {
            if (User.getLoggedIn().hasPermission(SettingsMenuItem.RECEIPT_CASH_ROUND, AccessLevel.RECEIPT_CASH_ROUND_UP) && Setting.PAYMENT_PROCESS_MODE.getIntValue() == PaymentModeAdapter.PaymentProcessMode.PAYMENT_PROCESS_SIMPLIFIED.getCode()) {
              receiptAmountPicker.setVisibility(View.VISIBLE);
              totalAmountPicker.setVisibility(View.GONE);
              tipStripText.setVisibility(View.VISIBLE);
              tipStripContainer.setVisibility(View.VISIBLE);
              if (isTablet()) {
                tipStripText.setDrawable(null);
              }
            }
            if (Setting.PAYMENT_PROCESS_MODE.getIntValue() == PaymentModeAdapter.PaymentProcessMode.PAYMENT_PROCESS_EXTENDED.getCode()) {
              tipStripText.setVisibility(View.GONE);
              tipStripContainer.setVisibility(View.GONE);
              tipAmountPicker.setVisibility(View.VISIBLE);
              totalAmountPicker.setVisibility(View.VISIBLE);
              receiptAmountPicker.setPrefixText("");
              receiptAmountPicker.setPrefixTextSize(14);
              receiptAmountPicker.setLabel(ContextManager.getString(R.string.lbl_receiptAmountSum));
            }
            sendInvoiceSwitch.setVisibility(View.VISIBLE);
        }
        else{
            tipStripText.setVisibility(View.GONE);
            tipStripContainer.setVisibility(View.GONE);
            sendInvoiceSwitch.setVisibility(View.GONE);
        }
        // The addon switch needs feature level 3, or level 2 with at least VERSION_3_4, and a
        // non-empty ADDON_TEXT.
        if(fv == 3 || (fv == 2 && LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_4))) {
            if (Setting.ADDON_TEXT.getValue().length() > 0) {
                printAddonTextSwitch.setVisibility(View.VISIBLE);
            } else {
                printAddonTextSwitch.setVisibility(View.GONE);
            }
        } else {
            printAddonTextSwitch.setVisibility(View.GONE);
        }

        // Cash stays enabled with no customer, a customer ID of -1, an empty method restriction
        // list or a list that contains cash. Otherwise it is disabled and struck through, which
        // also blocks ENTER booking.
        Customer customer = receipt.getCustomer();
        if (customer == null || customer.getId() == -1L) {
          cashBtnStrokeView.setVisibility(View.GONE);
          cashBtn.setClickable(true);
          cashBtn.setEnabled(true);
        } else {
          List<PaymentMethod> restrictedPaymentMethodList = customer.getPaymentMethodList();
          if (restrictedPaymentMethodList.size() == 0 || restrictedPaymentMethodList.contains(PaymentMethod.getCashMethod())) {
            cashBtnStrokeView.setVisibility(View.GONE);
            cashBtn.setClickable(true);
            cashBtn.setEnabled(true);
          } else {
            cashBtnStrokeView.setVisibility(View.VISIBLE);
            cashBtn.setClickable(false);
            cashBtn.setEnabled(false);
          }
        }


        // Automatic booking starts from onResume, after the layout and cash restrictions above
        // have been applied.
        if (getIntent().getBooleanExtra(AUTO_PERFORM_EXTRA, false)) {
          String paymentMethod = getIntent().getStringExtra(AUTO_PERFORM_METHOD_EXTRA);
          if (paymentMethod == null){
            paymentMethod = "";
          }
          doBooking(paymentMethod);
        }

        // A receipt no longer OPEN keeps inputs locked; an open one gets its close button back
        // unless an external payment was started.
        if (receipt.getStatusValue() != ReceiptStatus.OPEN) {
          lockInputFields();
        } else {
          if( !externalPaymentActive){
             closeBtn.setClickable(true);
          }
        }
        // Whenever the window gains focus, the given picker takes it, so keypad presses land in
        // the given amount by default.
        findViewById(R.id.outerContainer).getViewTreeObserver().addOnWindowFocusChangeListener(hasFocus -> requestGivenFocus(hasFocus));
    }

    /**
     * Only a gain of focus acts; a loss of window focus is ignored.
     */
    private void requestGivenFocus(boolean hasFocus){
      if (hasFocus) {
        givenAmountPicker.requestFocus();
      }
    }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saved under the same key onCreate reads, so the tip strip state survives recreation.
    outState.putBoolean("isTipEnabled", this.tipEnabled);
  }

  /**
   * Inner listener handed to the payment method adapter; a selected method name goes straight to
   * doBooking of the enclosing activity.
   */
  class BookingListener implements PaymentSelectionListener {
    Activity activity;

    BookingListener(Activity activity) {
      this.activity = activity;
    }

    @Override
    public void onPaymentSelected(String methodName) {
      doBooking(methodName);
    }
  }
}

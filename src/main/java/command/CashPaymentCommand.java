/*
 * Runs a cash payment for the current receipt. execute sets skipCashCalc as the inverse of the
 * cash-calculation setting, and startCashPayment checks the receipt and may show a tax-alternative
 * dialog. showVoucherPrompt may then offer voucher printing before startCashActivity launches
 * CashActivity for request code 1, whose result arrives in onActivityResult. executePayment is a
 * second path: it books the full net sum through ReceiptPayProcedure without CashActivity, and
 * PaymentStatusListener then calls performCloseAfterPayment. Both paths share the receipt held by
 * the base Command and signal listeners through notifyStart and notifyDone.
 */
package command;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.brideto.cashbox.model.devices.customerdisplay.CustomerDisplayManager;
import com.brideto.cashbox.model.devices.digitalreceipt.DigitalReceiptManager;
import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.main.CashActivity;

import app.core.AppLog;
import app.db.DbManager;
import app.devices.printing.ReceiptStatus;
import app.dialogs.DigitalReceiptDialog;
import app.model.AccessLevel;
import app.model.PaymentMethod;
import app.model.Printer;
import app.model.Receipt;
import app.model.Setting;
import app.model.SettingsMenuItem;
import app.model.TaxModes;
import app.model.User;
import app.payment.BooleanCallback;
import app.payment.ReceiptPayProcedure;
import app.ui2.ActionDialog;
import app.ui2.ToastHelper;
import app.ui3.TaxAlternativeDialog;

import java.util.Iterator;

public class CashPaymentCommand extends Command {
  /**
   * Set by execute to true when ENABLE_CASH_CALC is off. It is passed to CashActivity as
   * AUTO_PERFORM_EXTRA, and it also turns on the customer payment-method check in
   * startCashActivity.
   */
  protected boolean skipCashCalc = false;
  /**
   * Sent unchanged to CashActivity as AUTO_PERFORM_METHOD_EXTRA; it is empty by default in this
   * class.
   */
  protected String extraText = "";

  /**
   * The voucher question appears only when the global voucher setting is off, some active printer
   * has voucher or voucher-copy printing enabled, and the receipt is not fully paid. Example: the
   * setting is off and one printer has voucher copy on, on an unpaid receipt, so the dialog shows;
   * in every other case the cash screen opens directly.
   */
  private void showVoucherPrompt() {
    boolean mustAskForVoucher = false;
    if (!Setting.ENABLE_VOUCHER_PRINT.getBoolean()) {
      for (Iterator iter = Printer.getActive().iterator(); iter.hasNext();) {
        Printer p = (Printer) iter.next();
        if (p.isVoucherPrintEnabled() || p.isVoucherCopyPrintEnabled()) {
          mustAskForVoucher = true;
        }
      }
    }
    if (mustAskForVoucher && !getReceipt().isPaymentComplete()) {
      final ActionDialog dialog = new ActionDialog(activity);
      dialog.setActionButtonTextRes(R.string.lbl_receiptPrintVoucher);
      dialog.setNeutralButtonTextRes(R.string.lbl_continue);
      dialog.setMessageRes(R.string.txt_receiptNotAllPrinted);
      dialog.show();
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(final DialogInterface dialogInterface) {
          // 3: print the voucher and continue, 4: continue without printing
          switch (dialog.getResultCode()) {
          // Runs the print-voucher command with this command's activity, listener and receipt
          // before the cash screen opens.
          case 3:
            Command command = CommandEnum.RECEIPT_PRINTVOUCHER.getAction();
            command.init(activity, getListener());
            command.setReceipt(getReceipt());
            command.execute();
            startCashActivity();
            break;
          case 4:
            startCashActivity();
            break;
          // Any other result code ends the command without opening the cash screen.
          default:
            notifyDone();
          break;
          }
        }
      });
    } else {
      startCashActivity();
    }
  }

  /**
   * Cash is refused only in the skip-calculation path, when the receipt has a customer whose
   * payment-method list is non-empty and lacks the cash method. A customer with an empty list is
   * allowed cash.
   */
  private void startCashActivity() {
    if (skipCashCalc && getReceipt().getCustomerId() != -1L && getReceipt().getCustomer().getPaymentMethodList().size() != 0
        && !getReceipt().getCustomer().getPaymentMethodList().contains(PaymentMethod.getCashMethod())) {
      // error, cash payment for this customer not possible
      ToastHelper.showMessageTextWithDuration(activity, getReceipt().getCustomer().getLabel() + "\n" + activity.getString(R.string.lbl_paymentMethod) + " '"
          + activity.getString(R.string.lbl_paymentMethodCash) + "'\n\n" + activity.getString(R.string.lbl_notAllowed) + "!", 2500);
      notifyDone();
    } else {
      Intent cashIntent = new Intent(activity, CashActivity.class);
      cashIntent.putExtra(CashActivity.RECEIPT_ID_EXTRA, getReceipt().getId());
      cashIntent.putExtra(CashActivity.AUTO_PERFORM_EXTRA, skipCashCalc);
      cashIntent.putExtra(CashActivity.AUTO_PERFORM_METHOD_EXTRA, extraText);

      // Registers this command as the activity's result listener so onActivityResult receives the
      // result of request code 1.
      activity.setResultListener(this);
      activity.startActivityForResult(cashIntent, 1);
    }
  }

  /**
   * Closes after a direct booking. The change is zeroed on a still open, changeable receipt. Only
   * when the receipt is now PAYED_READONLY is the current receipt cleared, data post-processed and
   * the command ended.
   */
  void performCloseAfterPayment() {
    AppLog.debugTagged("Speedy", "Command_ReceiptCash.performCloseAfterPayment was called");
    CustomerDisplayManager.getInstance().showExitScreen();
    if (getReceipt().getStatusValue() == ReceiptStatus.OPEN && getReceipt().canBeChanged()) {
      getReceipt().setAmountChange(0.0);
    }
    if (getReceipt().getStatusValue() == ReceiptStatus.PAYED_READONLY) {
      setReceiptById(-1L);
      DbManager.postProcessData();
      notifyDone();
    }
  }

  /**
   * Handles only request code 1 from startCashActivity. On RESULT_OK the current receipt is
   * cleared and data post-processed; any result code ends the command.
   */
  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    if (requestCode == 1) {
      if (resultCode == Activity.RESULT_OK) {
        setReceiptById(-1L);
        DbManager.postProcessData();
      }
      notifyDone();
    }
  }

  @Override
  public void execute() {
    if (Setting.ENABLE_CASH_CALC.getBoolean()) {
      skipCashCalc = false;
    } else {
      skipCashCalc = true;
    }
    startCashPayment();
  }

  /**
   * Returns 0 only when a receipt is loaded, the logged-in user has RECEIPT_CASH at ALLOWED, the
   * receipt type is 0 or 2, and the receipt can still be changed; any failed check returns 1.
   */
  @Override
  public int getState() {
    if (getReceipt().getId() == -1L) {
      return 1;
    }
    if (!User.getLoggedIn().hasPermission(SettingsMenuItem.RECEIPT_CASH, AccessLevel.ALLOWED)) {
      return 1;
    }
    Receipt receipt = getReceipt();
    if (receipt.getId() == -1L) {
      return 1;
    }
    if (receipt.getReceiptType() != 0 && receipt.getReceiptType() != 2) {
      return 1;
    }
    if (!receipt.canBeChanged()) {
      return 1;
    }
    return 0;
  }

  @Override
  public boolean isApplicable() {
    return true;
  }

  /**
   * Pending data is post-processed before the receipt is read. A missing or unchangeable receipt
   * ends the command at once.
   */
  protected void startCashPayment() {
    notifyStart();
    DbManager.postProcessData();

    Receipt receipt = getReceipt();
    if (receipt.getId() == -1L) {
      // this should not really happen because of getState, but if it happens, do nothing
      notifyDone();
    } else if (!receipt.canBeChanged()) {
      // receipt can not be changed
      notifyDone();
    } else {
      // Without a customer the change amount is reset to 0.0 before paying.
      if (receipt.getCustomerId() == -1L) {
        receipt.setAmountChange(0.0);
      }

      // In tax-alternative mode 3 the TaxAlternativeDialog comes first, and the voucher prompt
      // follows only once it is dismissed.
      if (TaxModes.getTaxAlternativeMode() == 3) {
        final TaxAlternativeDialog dlg = new TaxAlternativeDialog(activity, receipt);
        dlg.show();
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(final DialogInterface dialog) {
            showVoucherPrompt();
          }
        });
      } else {
        showVoucherPrompt();
      }
    }
  }

  /**
   * Books the receipt without CashActivity: total and given both equal the net sum, so tip and
   * change are 0. Example: a net sum of 12.50 gives amountTotal 12.50, amountGiven 12.50 and
   * amountChange 0.0. printInvoice follows ENABLE_INVOICE_PRINT only when an active printer can
   * print invoices or invoice copies; otherwise it keeps the value from createState.
   */
  protected void executePayment(String paymentInformation) {
    AppLog.debug("Command_ReceiptCash.executePaymentWithoutActivity");
    ReceiptPayProcedure.PaymentState paymentState = ReceiptPayProcedure.createState();
    paymentState.receipt = getReceipt();
    paymentState.amountTip = 0.0;
    paymentState.amountTotal = getReceipt().getAmountSumNetValue();
    paymentState.amountGiven = getReceipt().getAmountSumNetValue();
    paymentState.amountChange = 0.0;
    boolean atLeastOnePrinterActive = false;
    for (Iterator iter = Printer.getActive().iterator(); iter.hasNext();) {
      Printer p = (Printer) iter.next();
      if (p.isInvoicePrintEnabled() || p.isInvoiceCopyPrintEnabled()) {
        atLeastOnePrinterActive = true;
      }
    }
    if (atLeastOnePrinterActive) {
      paymentState.printInvoice = Setting.ENABLE_INVOICE_PRINT.getBoolean();
    }

    notifyStart();
    if (TaxModes.getTaxAlternativeMode() == 3) {
      final TaxAlternativeDialog dlg = new TaxAlternativeDialog(activity, paymentState.receipt);
      dlg.show();
      dlg.setOnDismissListener((DialogInterface dialog) -> {
        processPayment(paymentState, paymentInformation, dialog);
      });
    } else {
      // notifyDone runs right after doBooking returns; closing the receipt is left to
      // PaymentStatusListener.
      ReceiptPayProcedure.doBooking(activity, paymentState, paymentInformation, new PaymentStatusListener(activity, paymentState.receipt));
      notifyDone();
    }
  }
  
  /**
   * Booking step run from the tax-alternative dialog's dismiss listener, with the same state and
   * payment information as the direct branch.
   */
  private void processPayment(ReceiptPayProcedure.PaymentState paymentState, String paymentInformation, DialogInterface dialog) {
    ReceiptPayProcedure.doBooking(activity, paymentState, paymentInformation, new PaymentStatusListener(activity, paymentState.receipt));
    notifyDone();
  }

  /**
   * Callback given to doBooking. It keeps the context and the receipt so it can show a digital
   * receipt before closing the payment.
   */
  private class PaymentStatusListener implements BooleanCallback {
    Context context;
    Receipt receipt;

    public PaymentStatusListener(final Context context, final Receipt receipt) {
      this.context = context;
      this.receipt = receipt;
    }

    private void finishCashPayment(final DialogInterface dialog) {
      performCloseAfterPayment();
    }

    @Override
    public void onAccepted(final boolean resultOK) {
      // no action required
    }

    /**
     * Only a true resultOK closes the payment. With digital receipts enabled and shown on the
     * cashbox display, closing waits for the DigitalReceiptDialog callback; otherwise
     * performCloseAfterPayment runs at once. A false resultOK does nothing.
     */
    @Override
    public void onRejected(final boolean resultOK) {
      if (resultOK) {
        AppLog.debugTagged("Speedy", "Command_ReceiptCash.onPaymentStatusChange was called with resultOK: " + resultOK);
        if (DigitalReceiptManager.isEnabled()) {
          if (Setting.DIGITAL_RECEIPT_SHOW_ON_CASHBOX_DISPLAY.getBoolean()) {
            DigitalReceiptDialog dlg = new DigitalReceiptDialog(this.context);
            dlg.showReceipt(this.receipt, (DialogInterface dialog) -> {
              finishCashPayment(dialog);
            });
            dlg.show();
          } else {
            performCloseAfterPayment();
          }
        } else {
          performCloseAfterPayment();
        }
      }
    }
  }
}

/*
 * Pays the current receipt in one step with the first entry of PaymentMethod.getAll(false, false,
 * false, false). It refuses when the receipt's customer has a non-empty list of allowed methods
 * that lacks that entry. A static executing flag blocks further runs until the booking callback's
 * onRejected clears it. executePayment fills a payment state with no tip, no change, and both
 * total and given set to the receipt's net sum. It presets invoice printing when an active printer
 * prints invoices, then books at once or, in tax alternative mode 3, after a TaxAlternativeDialog
 * is dismissed.
 */
package command;

import android.content.Context;
import android.content.DialogInterface;

import app.core.AppLog;
import app.dialogs.DigitalReceiptDialog;
import app.model.Customer;
import app.model.LicenseManager;
import app.model.PaymentMethod;
import app.model.Printer;
import app.model.Receipt;
import app.model.Setting;
import app.model.TaxModes;
import app.payment.BooleanCallback;
import app.payment.ReceiptPayProcedure;
import app.ui2.ToastHelper;
import app.ui3.TaxAlternativeDialog;

import com.brideto.cashbox.model.devices.digitalreceipt.DigitalReceiptManager;
import com.brideto.cashbox.samposone.R;

import java.util.List;

public class CashLessDirectCommand extends CashPaymentCommand {
    /**
     * Shared by every instance. It is set in execute just before executePayment and cleared only
     * in PaymentCallback.onRejected, so an early return in execute leaves it unchanged.
     */
    private static boolean executing;

    static void setExecuting(boolean executing) {
        CashLessDirectCommand.executing = executing;
    }

    /**
     * Führt oder plant nach einem ggf. erforderlichen Dialog, den eigentlichen Buchungsvorgang aus
     */
    private void processPayment(ReceiptPayProcedure.PaymentState paymentState, String paymentMethodLabel, DialogInterface dialog) {
        // notifyDone runs as soon as doBooking returns, whatever result the callback later
        // reports; the dialog argument is not used.
        ReceiptPayProcedure.doBooking(activity, paymentState, paymentMethodLabel, new PaymentCallback(activity, paymentState.receipt));
        notifyDone();
    }

    /**
     * Keeps the context and receipt that the digital receipt dialog needs after a successful
     * booking.
     */
    private class PaymentCallback implements BooleanCallback {
        Context context;
        Receipt receipt;

        public PaymentCallback(Context context, Receipt receipt) {
            this.context = context;
            this.receipt = receipt;
        }

        /**
         * The dismissed dialog is ignored; dismissal only triggers the close step.
         */
        private void onDismiss(DialogInterface dialog) {
            performCloseAfterPayment();
        }

        @Override
        public void onAccepted(boolean resultOk) {
        }

        @Override
        public void onRejected(boolean resultOk) {
            // With resultOk false nothing is shown or closed, but the executing flag is still
            // cleared below. With true, the close step runs directly unless digital receipts are
            // enabled and set to show on the cashbox display, in which case it runs when that
            // dialog is dismissed.
            if (resultOk) {
                AppLog.debugTagged("Speedy", "Command_ReceiptCash.onPaymentStatusChange was called with resultOK: " + resultOk);
                if (DigitalReceiptManager.isEnabled()) {
                    if (Setting.DIGITAL_RECEIPT_SHOW_ON_CASHBOX_DISPLAY.getBoolean()) {
                        final DigitalReceiptDialog digitalReceiptDialog = new DigitalReceiptDialog(context);
                        digitalReceiptDialog.showReceipt(receipt, dialog -> onDismiss(dialog));
                        digitalReceiptDialog.show();
                    } else {
                        performCloseAfterPayment();
                    }
                } else {
                    performCloseAfterPayment();
                }
            }
            setExecuting(false);
        }
    }

    @Override
    public void execute() {

        List<PaymentMethod> paymentMethods = PaymentMethod.getAll(false, false, false, false);
        // With no method available the command returns before notifyStart, so no start or done is
        // reported.
        if ((paymentMethods == null) || (paymentMethods.size() == 0)) {
            return;
        }

        // Only the first method in the list is ever used by this command.
        final PaymentMethod paymentMethod = paymentMethods.get(0);

        // check if payment method is allowed for selected customer
        Customer customer = getReceipt().getCustomer();
        // A customer with id -1 is skipped, and so is a customer whose allowed list is empty,
        // which means no restriction.
        if (customer != null && customer.getId() != -1) {
            final List<PaymentMethod> list = customer.getPaymentMethodList();
            if (list.size() != 0 && !list.contains(paymentMethod)) {
                // The toast names the customer, the method and the refusal, and stays for 2500 ms.
                ToastHelper.showMessageTextWithDuration(activity, customer.getLabel() + "\n" + activity.getString(R.string.lbl_paymentMethod) + " '" + paymentMethod.getLabel() + "'\n\n"
                        + activity.getString(R.string.lbl_notAllowed) + "!", 2500);
                return;
            }
        }

        // A second tap while a booking is still running is only logged.
        if (!executing) {
            executing = true;
            executePayment(paymentMethod.getLabel());
        } else {
            AppLog.debug("Command_ReceiptCashLessDirect.execute: Blocked new execution before previous finished.");
        }
    }

    @Override
    public int getState() {
        // An unsaved receipt (id -1) yields state 1; otherwise the state comes from
        // CashPaymentCommand.
        if (getReceipt().getId() == -1) {
            return 1;
        } else {
            return super.getState();
        }
    }

    @Override
    public boolean isApplicable() {
        // Edition levels 0 and 3 exclude the command; any other level also needs at least one
        // method from the same getAll query that execute uses.
        int edition = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION);
        if (edition == 0 || edition == 3) {
            return false;
        }

        List<PaymentMethod> paymentMethods = PaymentMethod.getAll(false, false, false, false);
        return paymentMethods != null && !paymentMethods.isEmpty();
    }

    @Override
    protected void executePayment(String paymentMethodLabel) {
        AppLog.debug("Command_ReceiptCash.executePaymentWithoutActivity");

        // Given equals total, so the change is 0; for example, a net sum of 12.50 gives total
        // 12.50, given 12.50 and change 0.0.
        final ReceiptPayProcedure.PaymentState paymentState = ReceiptPayProcedure.createState();
        paymentState.receipt = getReceipt();
        paymentState.amountTip = 0.0;
        paymentState.amountTotal = getReceipt().getAmountSumNetValue();
        paymentState.amountGiven = getReceipt().getAmountSumNetValue();
        paymentState.amountChange = 0.0;

        //if there is any printer active, that is configured to print an invoice
        boolean isInvoiceActive = false;

        List<Printer> printers = Printer.getActive();
        // The loop does not stop at the first match; one printer with invoice or invoice copy
        // printing is enough.
        for (Printer p : printers) {
            if (p.isInvoicePrintEnabled() || p.isInvoiceCopyPrintEnabled()) {
                isInvoiceActive = true;
            }
        }

        // then the invoice print flag is preset from the settings
        if(isInvoiceActive) {
            // Without such a printer, printInvoice keeps the value set by createState.
            paymentState.printInvoice = Setting.ENABLE_INVOICE_PRINT.getBoolean();
        }

        // execute callback in order to inform the command list and show the next steps-info
        notifyStart();

        // In mode 3 the booking is deferred to the dialog's dismiss listener, which is attached
        // right after show.
        if (TaxModes.getTaxAlternativeMode() == 3) {
            final TaxAlternativeDialog dialog = new TaxAlternativeDialog(activity, paymentState.receipt);
            dialog.show();
            // The booking runs on any dismissal of the tax dialog, and the dialog interface is
            // passed along unused.
            dialog.setOnDismissListener(dialogInterface -> processPayment(paymentState, paymentMethodLabel, dialogInterface));
        } else {
            processPayment(paymentState, paymentMethodLabel, null);
        }
    }
}

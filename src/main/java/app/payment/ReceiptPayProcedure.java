/*
 * Models a checkout as a PaymentState that the screen edits and that these static methods
 * recompute: refreshAll, refreshAmounts and the applyTip methods derive tip, total, change and a
 * status message from the receipt's gross sum. doBooking validates the entered amounts against the
 * logged-in user's permissions and the payment method's tip limit, writes the amounts onto the
 * receipt and starts the payment driver. The driver's result comes back through the listener from
 * createPaymentCallback. On success the listener calls doBookingFinalize, which books the receipt
 * and triggers the drawer, vouchers, invoice, sending and digital receipt. On failure it writes
 * the saved amounts back with restoreReceipt. The global PAYMENT_PROCESS_MODE setting (simplified
 * or not) and the tip-strip flag decide which rules apply in nearly every step.
 */
package app.payment;

import android.content.Context;

import app.core.AppLog;
import app.db.DbManager;
import app.devices.printing.ContextManager;
import app.devices.printing.ReceiptStatus;
import app.dialogs.BaseThemedActivity;
import app.model.ProtocolEntry;
import app.model.PaymentMethod;
import app.model.AccessLevel;
import app.model.SettingsMenuItem;
import app.model.Printer;
import app.model.Receipt;
import app.model.ReceiptPosition;
import app.model.RecordType;
import app.model.Setting;
import app.model.User;
import app.payment.driver.PaymentDriver;
import app.payment.driver.PaymentMethodType;
import app.ui2.BaseActivity;
import app.ui2.ToastHelper;
import app.util.Message;
import app.util.Utility;

import command.Command;
import command.CommandEnum;

import com.brideto.cashbox.model.devices.customerdisplay.CustomerDisplayManager;
import com.brideto.cashbox.model.devices.digitalreceipt.DigitalReceiptManager;
import com.brideto.cashbox.model.devices.printer.PrintManager;
import com.brideto.cashbox.samposone.R;

import ui.tse.PaymentModeAdapter;

import java.util.List;

/**
 * Used to book a receipt, compute rounding and processes discount or tips.
 */
public abstract class ReceiptPayProcedure {
    /**
     * Mutable state shared by the screen and every static method here. A null amountTip,
     * amountTotal or amountGiven means nothing was entered, and each reader substitutes its own
     * default. The saved fields are what restoreReceipt writes back onto the receipt after a
     * rejected or failed payment. savedAmountChange is also the lower bound for negative change,
     * and savedAmountTip is the tip baseline in clampGiven and computeDefaultGiven.
     */
    public static class PaymentState {
        public Receipt receipt;
        /**
         * Null is read as a tip of 0 by every method that uses it.
         */
        public Double amountTip;
        public double savedAmountTip;
        /**
         * Null means the gross sum. The discount methods add the tip to it, but doBooking and
         * updateChange do not.
         */
        public Double amountTotal;
        public Double amountGiven;
        /**
         * Set by updateChange and doBooking, rounded to two decimals. When negative, it is never
         * allowed below savedAmountChange.
         */
        public double amountChange;
        /**
         * With the tip strip, updateChange forces change to 0, and doBooking turns an overpayment
         * into tip instead of change.
         */
        public boolean isTipStripEnabled;
        /**
         * Built from scratch by updateMessages. It must be non-null before setDiscountMessage
         * runs, because that method calls equals on it.
         */
        public String message;
        public double savedAmountGiven = 0d;
        public double savedAmountChange = 0d;
        /**
         * These three flags are read only in doBookingFinalize. printInvoice and sendReceipt start
         * their commands, and sendCopy is passed to both commands and to the digital receipt push.
         */
        public boolean printInvoice = false;
        public boolean sendReceipt = false;
        public boolean sendCopy = false;

        /**
         * One-line summary of the amounts for log output. It dereferences receipt, so it needs a
         * receipt to be set.
         */
        public String describe() {
            return  "ReceiptNr:" + receipt.getReceiptNumber() + " ReceiptID:" + receipt.getId() + " amountTip:" + amountTip + " amountTotal:" + amountTotal + " amountGiven:" + amountGiven + " amountChange:" + amountChange + " isTipStripEnabled:"+isTipStripEnabled;
        }
    }

    /**
     * Appends a discount note, or a not-paid, tip-too-high or minimum-amount note, to
     * paymentState.message. It derives the discount as the rounded gross minus the rounded smaller
     * of (given minus tip) and (total minus tip). Its percentage is taken against gross minus the
     * receipt's minimum amount.
     */
    private static void setDiscountMessage(PaymentState paymentState){
            double amountTip = 0d;
            double amountTotal = 0d;
            double amountGiven = 0d;
            if(paymentState.amountTip == null)
                amountTip = 0d;
            else
                amountTip = paymentState.amountTip;
            // Unlike doBooking, the default total here includes the tip, so a tip alone does not
            // produce a discount.
            if(paymentState.amountTotal == null)
                amountTotal = paymentState.receipt.getAmountSumGross() + amountTip;
            else
                amountTotal = paymentState.amountTotal;
            if(paymentState.amountGiven == null)
                amountGiven = amountTotal;
            else
                amountGiven = paymentState.amountGiven;
            // In simplified mode total and given become equal, so the discount depends only on
            // given minus tip.
            if(Setting.PAYMENT_PROCESS_MODE.getIntValue() ==
                    PaymentModeAdapter.PaymentProcessMode.PAYMENT_PROCESS_SIMPLIFIED.getCode()){
                // Don't check discounts in case of simplified payment process
                amountTotal = amountGiven;
            }

            // Example: gross 10.00, tip 0, total null, given 9.50. Total defaults to 10.00,
            // min(9.50, 10.00) is 9.50, and the discount is 0.50.
            double discount = Utility.roundDouble(paymentState.receipt.getAmountSumGross(),2) -
                    Utility.roundDouble(Math.min(amountGiven-amountTip, amountTotal-amountTip),2);
            // With a minimum amount of 0, the example above gives 0.50 / 10.00 * 100 = 5 percent.
            // A zero base yields 0 percent rather than dividing by zero.
            double discount_percent = ((paymentState.receipt.getAmountSumGross()-paymentState.receipt.getMinimumAmount()) != 0) ? discount / (paymentState.receipt.getAmountSumGross()-paymentState.receipt.getMinimumAmount()) * 100 : 0;
            // A negative discount means more than the total was paid, so no discount text is added
            // and any tip text stays as it is.
            if(discount < 0)
                return;
            // A percentage outside 0..100 means the payment goes below the minimum amount or
            // cannot be read as a discount, so an explanation is shown instead of a discount.
            if(discount_percent > 100 || discount_percent < 0){
                if(amountTip > amountGiven){
                    // If Tip is higher than the given money, just show that Tip is higher than given money
                    if(!(paymentState.amountChange < 0)){
                        if(amountTip == 0d){
                            paymentState.message= ContextManager.getString(R.string.txt_receiptNotPayed);
                        }else{
                            paymentState.message = ContextManager.getString(R.string.txt_payment_tipHigherThanGiven);
                        }
                    }
                }else{
                    // This assignment replaces any tip text already in the message with the
                    // minimum-amount note.
                    paymentState.message = ContextManager.getString(R.string.lbl_receiptCashRoundMinimumAmount) + " " + Utility.formatRounded(paymentState.receipt.getMinimumAmount(), 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue();
                }
            }else{
                // Discounts that round to 0.00 produce no text.
                if(Utility.roundDouble(discount, 2) > 0) {
                    // In simplified mode without the tip strip, an underpayment is reported as not
                    // paid rather than offered as a discount.
                    if (Setting.PAYMENT_PROCESS_MODE.getIntValue() == PaymentModeAdapter.PaymentProcessMode.PAYMENT_PROCESS_SIMPLIFIED.getCode() && !paymentState.isTipStripEnabled) {
                        paymentState.message = ContextManager.getString(R.string.txt_receiptNotPayed);
                    }else {
                        // Separates the discount text from tip text that appendTipText may already
                        // have written.
                        if (!paymentState.message.equals(""))
                            paymentState.message = paymentState.message + "     ";
                        paymentState.message = paymentState.message + Utility.formatRounded(discount, 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue() + " " + ContextManager.getString(R.string.lbl_discount) + "(Ø " + Utility.formatRounded(discount_percent, 1, Utility.FLEXIBLE_ONE_DECIMAL_FORMAT) + "% " + ContextManager.getString(R.string.lbl_receiptCashRoundOnProduct) + ")";
                    }
                }
            }
    }

    /**
     * Gate used by doBooking before it accepts an underpayment. It needs the round-down permission
     * and recomputes the discount the same way setDiscountMessage does. It rejects a percentage
     * outside 0..100, except for the managed-edit case, and rejects a tip over the limit of a
     * non-cash method. If everything passes, it writes the discount onto the receipt positions and
     * returns true. Every rejection shows a toast and returns false.
     */
    private static boolean checkDiscountPermission(PaymentState paymentState, PaymentMethod paymentMethod){
        if(!User.getLoggedIn().hasPermission(SettingsMenuItem.RECEIPT_CASH_ROUND, AccessLevel.RECEIPT_CASH_ROUND_DOWN)){
            ToastHelper.showMessageTextWithDuration(ContextManager.getContext(),
                    ContextManager.getString(R.string.lbl_noPermissionFor).replace("$1", ContextManager.getString(AccessLevel.RECEIPT_CASH_ROUND_DOWN.getLabelRes())), 900);
            return false;
        }
        else{
            // Get current values
            double amountTip = 0d;
            double amountTotal = 0d;
            double amountGiven = 0d;
            if(paymentState.amountTip == null)
                amountTip = 0d;
            else
                amountTip = paymentState.amountTip;
            if(paymentState.amountTotal == null)
                amountTotal = paymentState.receipt.getAmountSumGross() + amountTip;
            else
                amountTotal = paymentState.amountTotal;
            if(paymentState.amountGiven == null)
                amountGiven = amountTotal;
            else
                amountGiven = paymentState.amountGiven;
            // Rounding sums
            if(Setting.PAYMENT_PROCESS_MODE.getIntValue() ==
                    PaymentModeAdapter.PaymentProcessMode.PAYMENT_PROCESS_SIMPLIFIED.getCode()){
                // Don't check discounts in case of simplified payment process
                amountTotal = amountGiven;
            }
            // Get discount
            double discount = Utility.roundDouble(paymentState.receipt.getAmountSumGross(),2) - Utility.roundDouble(Math.min(amountGiven-amountTip, amountTotal-amountTip),2);
            // The percentage is measured against the positions that can take a discount, not
            // against the whole gross sum, so the discount applied to them adds up to the missing
            // amount.
            final double percent;
            {
                double amountNoDiscount = 0d;
                for (ReceiptPosition position : paymentState.receipt.getPositions()) {
                    // Cancelled positions and positions whose product group id is -2 are excluded
                    // here and again where the discount is applied, so the base and the targets
                    // match.
                    if(position.getStatus() != ReceiptStatus.CANCELED && position.getProduct().getProductGroup().getId() != -2) {
                        amountNoDiscount += position.getTotalGross();
                    }
                }
                // With no eligible positions the percentage is 100, which still passes the range
                // check below.
                percent = (amountNoDiscount != 0) ? discount / amountNoDiscount * 100 : 100;
            }

            // Example: eligible positions total 10.00, gross 12.00, given 11.00, no tip. The
            // discount is 1.00 and the percentage is 10, which is in range.
            if (percent > 100 || percent < 0) {
                if(amountTip > Utility.roundDouble(amountGiven, 2)){
                    // An edit of a referenced receipt with negative saved change and a negative
                    // percentage is allowed to continue.
                    if(paymentState.receipt.getReferenceReceiptId() != -1 && paymentState.savedAmountChange < 0 && percent < 0){
                    // Managed edit
                    }else{
                        if(amountTip == 0d) {
                            ToastHelper.showMessageTextWithDuration(ContextManager.getContext(),
                                    ContextManager.getString(R.string.txt_receiptNotPayed), 2500);
                        }else {
                            ToastHelper.showMessageTextWithDuration(ContextManager.getContext(),
                                    ContextManager.getString(R.string.txt_payment_tipHigherThanGiven), 2500
                            );
                        }
                        return false;
                    }
                }else {
                    // Incorrect amounts (Tip < Given) but percentage is only > 100
                    ToastHelper.showMessageTextWithDuration(
                            ContextManager.getContext(),
                            ContextManager.getString(R.string.txt_actionNotPossible) + "\n" + "\n" +
                                    ContextManager.getString(R.string.txt_discountNotAllowedForSuchProducts), 2500
                    );
                    return false;
                }
            }

            // Cash methods skip the tip limit. For other methods the limit is checked against the
            // gross sum.
            if(!paymentMethod.isCashMethod() && paymentMethod.exceedsTipLimit(paymentState.receipt.getAmountSumGross(), amountTip)){
                ToastHelper.showMessageText( ContextManager.getContext(), ContextManager.getString(R.string.lbl_tipIsToHighCustomer).replace("$1", paymentMethod.getMaxTipText(paymentState.receipt.getAmountSumGross())));
                return false;
            }

            // This changes the positions themselves. restoreReceipt resets only the receipt
            // amounts and method, not these position discounts.
            if(percent > 0) {
                for (ReceiptPosition position : paymentState.receipt.getPositions()) {
                    if(position.getStatus() != ReceiptStatus.CANCELED && position.getProduct().getProductGroup().getId() != -2) {
                        ReceiptPositionUtils.addDiscount(position, percent, ContextManager.getString(R.string.lbl_discount));
                    }
                }
            }
            return true;
        }
    }
    /**
     * Add tip string to message
     * @param paymentState The data of the current payment
     */

    private static void appendTipText(PaymentState paymentState) {
        // In simplified mode without the tip strip, no tip text is shown.
        if (Setting.PAYMENT_PROCESS_MODE.getIntValue() == PaymentModeAdapter.PaymentProcessMode.PAYMENT_PROCESS_SIMPLIFIED.getCode() && !paymentState.isTipStripEnabled) {
            return;
        }
        final double amountTip;
        final double amountTipPercent;

        if(paymentState.amountTip == null){
            amountTip = 0d;
        }
        else
            amountTip = paymentState.amountTip;

        // The percentage is taken against the gross sum and its sign is dropped. Example: a tip of
        // 1.50 on 10.00 gives 15%. A zero gross gives 0%.
        amountTipPercent = Math.abs(paymentState.receipt.getAmountSumGross() != 0 ? amountTip / paymentState.receipt.getAmountSumGross() * 100 : 0);

        if(Utility.roundDouble(amountTip, 2) != 0) {
            // A negative tip keeps its minus sign in the amount and is also prefixed with the
            // return label.
            if (Utility.roundDouble(amountTip, 2) < 0)
                paymentState.message = paymentState.message + ContextManager.getString(R.string.lbl_receiptCashReturn) + " ";

            paymentState.message = paymentState.message + Utility.formatRounded(amountTip, 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue() + " " +
                    ContextManager.getString(R.string.lbl_tip) + " (" +
                    Utility.formatRounded(amountTipPercent, 1, Utility.FLEXIBLE_ONE_DECIMAL_FORMAT) + "%)";
        }
    }
    /**
     * Check if the user is allowed to cash round up and set the change to 0
     * @param paymentState The data of the current payment
     * @return Is user allowed to cash round up
     */
    private static boolean applyCashRoundUp(PaymentState paymentState) {
            // Needs the round-up permission. On success it zeroes the receipt's change so
            // doBooking can count the whole overpayment as tip.
            if(User.getLoggedIn().hasPermission(SettingsMenuItem.RECEIPT_CASH_ROUND, AccessLevel.RECEIPT_CASH_ROUND_UP)) {
                paymentState.receipt.setAmountChange(0);
                return true;
            }else {
                ToastHelper.showMessageTextWithDuration(ContextManager.getContext(),
                        ContextManager.getString(R.string.lbl_noPermissionFor).replace("$1", ContextManager.getString(AccessLevel.RECEIPT_CASH_ROUND_UP.getLabelRes())), 900);
                return false;
            }
    }

    /**
     * Returns false for the BEYOND, SPOS and GPTOM driver types. For those, doBookingFinalize
     * shows its paid toast with the default duration instead of the short 900 ms one.
     */
    private static boolean shouldShowCloseToast(String paymentMethodName) {
        try {
            PaymentMethodType type = PaymentMethodType.fromConfig(paymentMethodName);
            switch (type) {
                case BEYOND:
                case SPOS:
                case GPTOM:
                    return false;
                default:
            }
        } catch (Exception e) {
            // A name that fromConfig cannot map is logged and treated like any other type, giving
            // true.
            AppLog.errorThrowable("Procedure_ReceiptPay.autoCloseSuccessToast: Failed with:", e);
        }
        return true;
    }

    /**
     * Undoes what doBooking wrote onto the receipt: given, change and tip go back to the saved
     * values, and the payment method is cleared to an empty string.
     */
    private static void restoreReceipt(PaymentState paymentState) {
        paymentState.receipt.setAmountGiven(paymentState.savedAmountGiven);
        paymentState.receipt.setAmountChange(paymentState.savedAmountChange);
        paymentState.receipt.setPaymentMethod("");
        paymentState.receipt.setAmountTip(paymentState.savedAmountTip);
    }

    // ---------------------------------------------------------------------------------------------

    public static PaymentState createState(){
        // Returns a state with no receipt. The caller must set receipt before calling any other
        // method, because all of them dereference it.
        return new PaymentState();
    }

    /**
     * Starts payment of the receipt with the named method. It works on two-decimal amounts, where
     * net is the entered total (gross if none) and given is the entered cash (net if none). It
     * computes the change, writes given, change and tip onto the receipt, and then picks the first
     * matching case to check the rules. A true result means only that the driver was started; the
     * booking is finished later by the listener.
     */
    public static boolean doBooking(final Context context, final PaymentState paymentState, final String paymentMethodName, final BooleanCallback callback){
        // A receipt that is not editable is rejected before anything is written, so no restore is
        // needed.
        if(!paymentState.receipt.isEditable(false))
            return false;
        // try to find the specified payment method
        final PaymentMethod paymentMethod = PaymentMethod.findByName(paymentMethodName, true);
        double amountSumGross = 0d;
        double amountSumNet = 0d;
        double amountTip = 0d;
        double amountGiven = 0d;

        amountSumGross = Utility.roundDouble(paymentState.receipt.getAmountSumGross(),2);
        if(paymentState.amountTip != null)
            amountTip = paymentState.amountTip;
        // Without an entered total, net equals gross and includes no tip.
        if(paymentState.amountTotal == null)
            amountSumNet = amountSumGross;
        else
            amountSumNet = Utility.roundDouble(paymentState.amountTotal,2);
        if(paymentState.amountGiven == null)
            amountGiven = amountSumNet;
        else
            amountGiven = Utility.roundDouble(paymentState.amountGiven,2);
        // Example: given 8.00, net 10.00 gives change -2.00. With savedAmountChange -1.00, the
        // change becomes -1.00 because -2.00 is lower.
        paymentState.amountChange = Utility.roundDouble(amountGiven - amountSumNet,2);
        if(paymentState.amountChange < 0){
            if(paymentState.amountChange < paymentState.savedAmountChange)
                paymentState.amountChange = Utility.roundDouble(paymentState.savedAmountChange,2);
            else
                paymentState.amountChange = Utility.roundDouble(paymentState.amountChange,2);
        }
        // A positive tip needs the round-up permission. The check comes before the receipt is
        // written, so returning here needs no restore.
        if(amountTip > 0){
            if(!User.getLoggedIn().hasPermission(SettingsMenuItem.RECEIPT_CASH_ROUND, AccessLevel.RECEIPT_CASH_ROUND_UP)){
                ToastHelper.showMessageTextWithDuration(ContextManager.getContext(),
                        ContextManager.getString(R.string.lbl_noPermissionFor).replace("$1", ContextManager.getString(AccessLevel.RECEIPT_CASH_ROUND_UP.getLabelRes())), 900);
                return false;
            }
        }
        // The amounts are written before the checks below, which is why every later rejection
        // calls restoreReceipt.
        paymentState.receipt.setAmountGiven(amountGiven);
        paymentState.receipt.setAmountChange(paymentState.amountChange);
        paymentState.receipt.setAmountTip(amountTip);

        // An exact payment of a total below gross moves net up to gross. Example: gross 10.00,
        // total 9.50, given 9.50 gives net 10.00. The cases below then see given below net and
        // treat it as a discount, or in simplified mode without the tip strip as not paid.
        if(amountSumNet == Utility.roundDouble(amountGiven, 2) && amountSumNet < amountSumGross )
            amountSumNet = amountSumGross;

        // First case, tip strip with overpayment of at least the full gross: the extra becomes
        // tip.
        if(paymentState.isTipStripEnabled && amountGiven > amountSumNet && amountSumNet >= amountSumGross){
            if(!applyCashRoundUp(paymentState)) {
                restoreReceipt(paymentState);
                return false;
            }
            // Change is 0 after applyCashRoundUp, so the tip is given minus gross. Example: given
            // 20.00 and gross 18.60 give a tip of 1.40.
            amountTip = paymentState.receipt.getAmountGivenValue() - paymentState.receipt.getAmountSumGross() - paymentState.receipt.getAmountChange();
            paymentState.receipt.setAmountTip(amountTip);
        }else if(paymentState.isTipStripEnabled && amountGiven < amountSumNet){
            if(!checkDiscountPermission(paymentState, paymentMethod)){
                restoreReceipt(paymentState);
                return false;
            }
        }else if((amountGiven < amountSumNet ||
                (amountSumNet < amountSumGross && amountGiven > amountSumNet)) &&
                Setting.PAYMENT_PROCESS_MODE.getIntValue() !=
                        PaymentModeAdapter.PaymentProcessMode.PAYMENT_PROCESS_SIMPLIFIED.getCode()){
            // Third case, outside simplified mode: either an underpayment, or an overpayment of a
            // total that is below gross. Both need the discount check.
            if(!checkDiscountPermission(paymentState, paymentMethod)){
                restoreReceipt(paymentState);
                return false;
            }
        }else if(amountSumNet < amountSumGross
                && amountGiven > amountSumGross
                && paymentState.isTipStripEnabled){
            // Fourth case, reachable only in simplified mode, because outside it the third case
            // already matches these amounts. A reduced total that is overpaid past gross needs
            // both round-up and discount permission, in that order.
            if(!applyCashRoundUp(paymentState)) {
                restoreReceipt(paymentState);
                return false;
            }
            if(!checkDiscountPermission(paymentState, paymentMethod)){
                restoreReceipt(paymentState);
                return false;
            }
        // This means nothing has given so we can't book the receipt
        }else if((amountGiven < amountSumNet ||
                (amountSumNet < (amountSumGross+paymentState.savedAmountTip))) &&
         paymentState.amountChange >= 0){
            // Requires change of at least 0. A negative change carried from savedAmountChange
            // therefore skips this rejection.
            ToastHelper.showMessageTextWithDuration(ContextManager.getContext(),
                    ContextManager.getString(R.string.txt_receiptNotPayed), 900);
            restoreReceipt(paymentState);
            return false;
        }else if(amountGiven > amountSumNet){
            // Last case, overpayment: cash may always give change back, but another method paying
            // out money needs the withdrawal permission.
            final User user = User.getLoggedIn();
            AppLog.debugTagged("Speedy","Procedure_ReceiptPay.doBooking: amountGiven ("+amountGiven+") > amountSum ("+amountSumNet+").");
            AppLog.debugTagged("Speedy","Procedure_ReceiptPay.doBooking: check withdrawal permission for user " + user + ".");
            if (!paymentMethod.isCashMethod() && !user.hasPermission(SettingsMenuItem.RECEIPT_CASH_WITHDRAWAL, AccessLevel.ALLOWED)) {
                AppLog.debugTagged("Speedy","Procedure_ReceiptPay.doBooking: amountGiven > amountSum, but non-cash withdrawal is not allowed for user "+user+".");
                ToastHelper.showMessageTextWithDuration(ContextManager.getContext(), ContextManager.getString( R.string.txt_receiptCashWithdrawalNotAllowed), 900);
                restoreReceipt(paymentState);
                return false;
            }
        }

        // Final tip-limit gate, which cash methods skip. The driver runs only if it passes.
        if(paymentMethod.isCashMethod() || !paymentMethod.exceedsTipLimit(amountSumGross, amountTip)) {
            PaymentDriver paymentDriver = paymentMethod.getPaymentCategory();
            // The listener has to be in place before execute, because it is the only route from
            // the driver's result to doBookingFinalize.
            paymentDriver.setExecutionListener(createPaymentCallback(paymentState, paymentMethodName, callback));
            // A driver that is not instant is treated as not available, and the payment is
            // refused.
            if(paymentDriver.isInstant()) {
                AppLog.debugTagged("Speedy","Procedure_ReceiptPay.doBooking: call execute on " + paymentDriver.getClass() + " for payment method '" + paymentMethodName + "' ...");

                // Logged before execution, so the attempt is recorded even if execute throws.
                ProtocolEntry.insert3(RecordType.RECEIPT, paymentState.receipt.getId(), ContextManager.getString(R.string.lbl_receipt) + " " + paymentState.receipt.getReceiptNumber(),
                        ContextManager.getString(R.string.txt_receiptPaymentStarted)
                                .replace("$1", paymentState.receipt.getPaymentMethodOrDefault(true))
                                .replace("$2", Utility.formatRounded(paymentState.receipt.getAmountSumGross(), 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue())
                                .replace("$3", Utility.formatRounded(amountGiven, 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue())
                                .replace("$4", Utility.formatRounded(paymentState.receipt.getAmountChange(), 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue())

                );
                try {
                    AppLog.debugTagged("Speedy","Procedure_ReceiptPay.doBooking: execute payment with amountGiven=" + paymentState.receipt.getAmountGivenValue() + "; amountSumGross=" + paymentState.receipt.getAmountSumGross() + "; amountChange=" + paymentState.receipt.getAmountChange() + ".");
                    AppLog.debugTagged("Speedy","Procedure_ReceiptPay.doBooking: execute payment as user " + User.getLoggedIn() + ".");
                    // Returning normally does not mean the payment is done. The outcome arrives
                    // only through the listener set above.
                    paymentDriver.execute(context, paymentMethod.getNote(), paymentState.receipt, paymentMethodName);
                } catch (Exception t) {
                    AppLog.errorTagged("Speedy","Procedure_ReceiptPay.doBooking (" + paymentMethodName + "): execute failed with " + t.getClass() + " " + t.getMessage());
                    // The receipt amounts are rolled back before the abort is recorded and shown.
                    restoreReceipt(paymentState);
                    t.printStackTrace();
                    ProtocolEntry.insert3(RecordType.RECEIPT, paymentState.receipt.getId(), ContextManager.getString(R.string.lbl_receipt) + " " + paymentState.receipt.getReceiptNumber(),
                            ContextManager.getString(R.string.txt_receiptPaymentAborted).replace("$1", paymentMethodName + "/" + paymentMethod.getType().name()).replace("$2", t.getClass() + " " + t.getMessage())
                    );

                    ToastHelper.showMessageText(context, ContextManager.getString(R.string.txt_receiptPaymentAborted).replace("$1", paymentMethodName + "/" + paymentMethod.getType().name()).replace("$2","Execute failed with " + t.getClass() + " " + t.getMessage()));
                    return false;
                }
            }else {
                // Logged as a warning; the receipt is then restored and a not-allowed toast is
                // shown.
                AppLog.warnTagged("Speedy","Procedure_ReceiptPay.doBooking: " + paymentDriver.getClass() + " (payment method " + paymentMethodName + ") not available (license?!)");
                restoreReceipt(paymentState);
                ToastHelper.showMessage(context, R.string.lbl_notAllowed);
                return false;
            }
        }else{
            // The message includes the method's allowed tip amount for this receipt.
            ToastHelper.showMessageText( ContextManager.getContext(), ContextManager.getString(R.string.lbl_tipIsToHighCashier).replace("$1", paymentMethod.getTipAmountText(paymentState.receipt)));
            restoreReceipt(paymentState);
            return false;
        }
        // The payment has been started; success or failure is handled by the listener.
        return true;
    }

    /**
     * Books the receipt after a successful payment. It stores the method and transaction data and
     * sets the read-only paid status, then records the booking. After that it runs the drawer,
     * vouchers, invoice, sending and digital receipt steps. It returns false only if copying the
     * receipt or setting the status fails.
     */
    public static boolean doBookingFinalize(final PaymentState paymentState, final String paymentMethodName, final String payment_transaction_id, BooleanCallback callback){
        AppLog.debugTagged("Speedy","Procedure_ReceiptPay.doBookingFinalize: finalize booking...");

        boolean copied = false;
        // A receipt that is not new is booked as a copy, and paymentState.receipt is swapped to
        // that copy, so later readers of the state see the copy.
        if (!paymentState.receipt.isNew()) {
            // book a copy of the receipt
            final Receipt originalReceipt = paymentState.receipt;
            try {
                paymentState.receipt = originalReceipt.copy(false);
                copied = true;
            } catch (Exception e) {
                // If copying fails, the original receipt is put back into the state before
                // returning false.
                paymentState.receipt = originalReceipt;
                ToastHelper.showMessageText(ContextManager.getContext(), e.getMessage());
                return false;
            }
        }
        final Receipt receiptToBook = paymentState.receipt;

        receiptToBook.setPaymentMethod(paymentMethodName);
        receiptToBook.setPaymentTransactionData(payment_transaction_id);
        // On an error status the receipt already holds the method and transaction data, and only a
        // protocol entry records the failure. A warning status is shown but does not stop the
        // booking.
        Message setStatusMessage = receiptToBook.setStatus(ReceiptStatus.PAYED_READONLY);
        if (setStatusMessage.isError() ) {
            ToastHelper.showMessageText(ContextManager.getContext(), setStatusMessage.getText());
            ProtocolEntry.insert3(RecordType.RECEIPT, receiptToBook.getId(), ContextManager.getString(R.string.lbl_receipt) + " " + receiptToBook.getReceiptNumber(), "Failed to set status. " + setStatusMessage.getText());
            return false;
        } else {
            if (setStatusMessage.isWarning()) {
                ToastHelper.showMessageText(ContextManager.getContext(), setStatusMessage.getText());
            }
        }

        // See shouldShowCloseToast: most methods get the short 900 ms toast.
        if(shouldShowCloseToast(receiptToBook.getPaymentMethod())) {
            ToastHelper.showMessageTextWithDuration(ContextManager.getContext(), ContextManager.getString(R.string.txt_receiptPayed).replace("$1", receiptToBook.getReceiptNumber()) + " (" + receiptToBook.getPaymentMethodOrDefault(true) + ")", 900);
        } else {
            ToastHelper.showMessageText(ContextManager.getContext(), ContextManager.getString(R.string.txt_receiptPayed).replace("$1", receiptToBook.getReceiptNumber()) + " (" + receiptToBook.getPaymentMethodOrDefault(true) + ")");
        }
        ProtocolEntry.insert3(RecordType.RECEIPT, receiptToBook.getId(), ContextManager.getString(R.string.lbl_receipt) + " " + receiptToBook.getReceiptNumber(),
                ContextManager.getString(R.string.txt_receiptPayedInfo)
                        .replace("$1", receiptToBook.getPaymentMethodOrDefault(true))
                        .replace("$2", Utility.formatRounded(receiptToBook.getAmountSumGross(), 2, Utility.TWO_DECIMAL_FORMAT))
                        .replace("$3", Utility.formatRounded(receiptToBook.getAmountGivenValue(), 2, Utility.TWO_DECIMAL_FORMAT))
                        .replace("$4", Utility.formatRounded(receiptToBook.getAmountChange(), 2, Utility.TWO_DECIMAL_FORMAT))
        );
        // Runs after the status and the protocol entry are written, before the customer display
        // and devices are triggered.
        DbManager.postProcessData();

        CustomerDisplayManager.getInstance().showReceiptTotal(receiptToBook);

        // The callback receives onAccepted exactly once here: true only when the drawer printer
        // reports an error after the kick, otherwise false. This happens before vouchers, invoice
        // and sending run.
        Printer drawerPrinter = PrintManager.getDrawerPrinter(receiptToBook.getPaymentMethod());
        if(drawerPrinter != null) {
            drawerPrinter.getDriverInstance().kickoutDrawer(drawerPrinter);
            if(drawerPrinter.getDriverInstance().getDeviceStatus().isError()) {
                callback.onAccepted(true);
                ToastHelper.showMessageText(ContextManager.getContext(), drawerPrinter.getDriverInstance().getDeviceStatus().getText());
            }else
                callback.onAccepted(false);
        }else {
            callback.onAccepted(false);
        }

        // Voucher printing errors are shown but do not change the result.
        if(Setting.ENABLE_VOUCHER_PRINT.getBoolean()){
            PrintManager.printVouchers(receiptToBook);
            if( PrintManager.getLastStatus().isError()){
                ToastHelper.showMessageText(ContextManager.getContext(), PrintManager.getLastStatus().getText());
            }
        }

        // The command runs only if its state after init is 0. Both commands receive sendCopy as
        // their event argument.
        if (paymentState.printInvoice) {
            Command command = CommandEnum.RECEIPT_PRINTINVOICE.getAction();
            command.init((BaseThemedActivity) BaseActivity.findActivity(ContextManager.getContext()), null);
            command.setReceipt(receiptToBook);
            if(command.getState() == 0)
                command.onEvent(paymentState.sendCopy);
        }
        if (paymentState.sendReceipt) {
            Command command = CommandEnum.RECEIPT_SEND.getAction();
            command.init((BaseThemedActivity) BaseActivity.findActivity(ContextManager.getContext()), null);
            command.setReceipt(receiptToBook);
            if(command.getState() == 0)
                command.onEvent(paymentState.sendCopy);
        }

        // The booked copy is deactivated only after the invoice and send commands have used it.
        if (copied) {
            // deactivate the booked copy
            receiptToBook.deactivate();
        }

        // The push runs with a callback. The receipt and its id are held in final locals so the
        // callback logs against the booked receipt, with a link on success and an error text on
        // failure.
        if(DigitalReceiptManager.isEnabled()) {
            final long receiptId = receiptToBook.getId();
            final Receipt _receipt = receiptToBook;
            DigitalReceiptManager.getInstance().pushReceipt(receiptToBook, paymentState.sendCopy, (result, type) -> {
                AppLog.debugTagged("Speedy","Receipt.setStatus: digital receipt push of '"+type+"' finished. Result: "+result.getType()+" "+result.getText());
                if (result.isError()) {
                    final String msg = ContextManager.getString(R.string.lbl_digitalReceiptCreatedErrorLog).replace("$1", _receipt.getReceiptNumber()).replace("$2", DigitalReceiptManager.getTypeKey()).replace("$3", result.getText());
                    ProtocolEntry.insert3(RecordType.RECEIPT, receiptId, type, msg);
                } else {
                    final String msg = ContextManager.getString(R.string.lbl_digitalReceiptCreatedSuccessLog).replace("$1", _receipt.getReceiptNumber()).replace("$2", DigitalReceiptManager.getTypeKey()).replace("$3", DigitalReceiptManager.getInstance().getReceiptUrl(_receipt));
                    ProtocolEntry.insert3(RecordType.RECEIPT, receiptId, type, msg);
                }
            });
        }

        // The booking itself succeeded even if printing, the drawer or the digital receipt
        // reported errors.
        return true;
    }

    /**
     * Creates the listener that finalizes the booking once the payment driver reports its result.
     * @param paymentState The data of the current payment
     * @param paymentMethodName Name of the payment method
     * @param bookingFinallizeCallback Callback notified about the booking result
     * @return The listener for the payment driver
     */
    public static PaymentDriver.ExecutionListener createPaymentCallback(final PaymentState paymentState, final String paymentMethodName, final BooleanCallback bookingFinallizeCallback) {
        // The payment method is looked up once, when the listener is created, and used for the
        // protocol texts of every result.
        final PaymentMethod paymentMethod = PaymentMethod.findByName(paymentMethodName, true);
        return (result) -> {
            // A null result is handled like an unknown failure.
            if(result == null){
                // payment failed (unknown error)
                AppLog.errorTagged("Speedy","Procedure_ReceiptPay.doBooking (" + paymentMethodName + "): could not complete transaction. Payment result is NULL!");
                // A receipt already in the paid read-only status keeps its amounts. Otherwise
                // doBooking's writes are undone.
                if(paymentState.receipt.getStatus() != ReceiptStatus.PAYED_READONLY)
                    restoreReceipt(paymentState);
                ProtocolEntry.insert3(RecordType.RECEIPT, paymentState.receipt.getId(), ContextManager.getString(R.string.lbl_receipt) + " " + paymentState.receipt.getReceiptNumber(),
                        ContextManager.getString(R.string.txt_receiptPaymentAborted).replace("$1", paymentMethodName + "/" + paymentMethod.getType().name()).replace("$2", "Payment result is NULL!"));

                ToastHelper.showMessageText(ContextManager.getContext(),  ContextManager.getString(R.string.txt_internalError) + "\nPayment result is NULL!");
                bookingFinallizeCallback.onRejected(false);
            }else{
                // Only result code 1 counts as success. The boolean result of doBookingFinalize is
                // passed to onRejected.
                if(result.getResultCode() == 1) {
                    // payment successfull --> finish booking
                    AppLog.debugTagged("Speedy","Procedure_ReceiptPay.doBooking (" + paymentMethodName + "): transaction completed. Result: " + result.getResultCode() + ", " + result.getMessage() + ". Data: " + result.getReceiptJsonText());
                    ProtocolEntry.insert3(RecordType.RECEIPT, paymentState.receipt.getId(), ContextManager.getString(R.string.lbl_receipt) + " " + paymentState.receipt.getReceiptNumber(),
                            ContextManager.getString(R.string.txt_receiptPaymentSucceeded).replace("$1", paymentMethodName + "/" + paymentMethod.getType().name()).replace("$2", result.getResultCode() + ", " + result.getMessage()));

                    bookingFinallizeCallback.onRejected(doBookingFinalize(paymentState, paymentMethodName, result.getReceiptJsonText(), bookingFinallizeCallback));
                }else {
                    // payment failed / aborted
                    AppLog.warnTagged("Speedy","Procedure_ReceiptPay.doBooking (" + paymentMethodName + "): could not complete transaction. Result: " + result.getResultCode() + ", " + result.getMessage());
                    if (paymentState.receipt.getStatus() != ReceiptStatus.PAYED_READONLY)
                        restoreReceipt(paymentState);

                    // The driver's data is stored on the receipt even for a failed payment.
                    paymentState.receipt.setPaymentTransactionData(result.getReceiptJsonText());
                    ProtocolEntry.insert3(RecordType.RECEIPT, paymentState.receipt.getId(), ContextManager.getString(R.string.lbl_receipt) + " " + paymentState.receipt.getReceiptNumber(),
                            ContextManager.getString(R.string.txt_receiptPaymentAborted).replace("$1", paymentMethodName + "/" + paymentMethod.getType().name()).replace("$2", result.getResultCode() + ", " + result.getMessage()));

                    ToastHelper.showMessageText(ContextManager.getContext(), result.getMessage());
                    // Any result code other than 1 ends in onRejected(false) after the driver's
                    // message is shown.
                    bookingFinallizeCallback.onRejected(false);
                }
            }

        };
    }


    // Refresh and set amounts -----------------------------------------------------

    public static void refreshAll(PaymentState paymentState){
        // Order matters: resetSimplifiedTip sets tip and total, updateChange reads total, and
        // updateMessages reads change and tip.
        resetSimplifiedTip(paymentState);
        updateChange(paymentState);
        updateMessages(paymentState);
    }

    /**
     * Example: gross 10.004 and tip 1.50 give a total of 10.00 + 1.50 = 11.50. A null tip leaves
     * the total equal to the rounded gross.
     */
    public static void applyTipToTotal(PaymentState paymentState){
        double total = 0d;
        if(paymentState.amountTip == null)
            total = 0d;
        else
            total = paymentState.amountTip;

        paymentState.amountTotal = Utility.roundDouble(paymentState.receipt.getAmountSumGross(),2) + total;
        updateChange(paymentState);
        updateMessages(paymentState);
    }

    /**
     * Reads amountTotal as the entered amount and derives the tip from it through clampGiven. A
     * cleared total also clears the tip.
     */
    public static void applyTipFromTotal(PaymentState paymentState){
        double amountTip = 0d;

        if(paymentState.amountTotal == null){
            paymentState.amountTip = null;
        }else{
            if(paymentState.amountTotal == null)
                amountTip = 0d;
            else
                amountTip = paymentState.amountTotal;

            // The base is gross plus savedAmountTip, so clampGiven compares the entered total with
            // the amount already owed including the saved tip.
            paymentState.amountTip = clampGiven(paymentState, paymentState.receipt.getAmountSumGross() + paymentState.savedAmountTip, amountTip);
        }
        updateChange(paymentState);
        updateMessages(paymentState);
    }

    /**
     * Runs the same three steps, in the same order, as refreshAll.
     */
    public static void refreshAmounts(PaymentState paymentState){
        resetSimplifiedTip(paymentState);
        updateChange(paymentState);
        updateMessages(paymentState);
    }

    /**
     * Computes change as given minus total, where a null total means the rounded gross and a null
     * given means the total. Under the tip strip the change is always 0. Otherwise negative change
     * is held at or above savedAmountChange, and every result is rounded to two decimals.
     */
    public static void updateChange(PaymentState paymentState){
        double amountSum = 0d;
        double amountGiven = 0d;
        if(paymentState.amountTotal == null) {
            amountSum = Utility.roundDouble(paymentState.receipt.getAmountSumGross(), 2);
        }else{
            amountSum = paymentState.amountTotal;
        }
        if(paymentState.amountGiven == null) {
            amountGiven = amountSum;
        }else{
            amountGiven = paymentState.amountGiven;
        }
        // The floor at 0 applies only to a defaulted given, for example a negative total from a
        // return, so no entered value is overwritten.
        if(paymentState.amountGiven == null && amountGiven < 0){
            amountGiven = 0;
        }
        paymentState.amountChange = amountGiven - amountSum;
        if(paymentState.isTipStripEnabled){
            // no change when the tip strip is enabled
            paymentState.amountChange = 0;
        }else {
            if (paymentState.amountChange >= 0)
                paymentState.amountChange = Utility.roundDouble(paymentState.amountChange, 2);
            else {
                // Example: amountGiven 5.00, total 10.00 gives -5.00. With savedAmountChange -2.00
                // the change becomes -2.00.
                if (paymentState.amountChange < paymentState.savedAmountChange)
                    paymentState.amountChange = Utility.roundDouble(paymentState.savedAmountChange, 2);
                else
                    paymentState.amountChange = Utility.roundDouble(paymentState.amountChange, 2);
            }
        }
    }

    /**
     * Turns an entered total into a tip. Examples with gross 10.00 and savedAmountTip 0
     * (roundedSum 10.00): 12.00 gives 12.00 - 10.00 = 2.00, 9.00 gives 0, and 0 gives 0. With
     * savedAmountTip -0.50 (roundedSum 9.50): 9.80 gives -0.20, and 9.00 is clamped to -0.50.
     */
    private static double clampGiven(PaymentState paymentState, double roundedSum, double given_minus_sum){
        double amountGiven = given_minus_sum;
        // If sum is bigger than payed
        if(amountGiven < roundedSum && amountGiven > paymentState.savedAmountTip && paymentState.savedAmountTip < 0) {
            amountGiven = paymentState.savedAmountTip;
        }else {
            // Values no greater than both the sum and the saved tip are kept unchanged, provided
            // the sum is not negative.
            if (!(amountGiven <= roundedSum && amountGiven <= paymentState.savedAmountTip && roundedSum >= 0)) {
                if(amountGiven < paymentState.receipt.getAmountSumGross() && amountGiven < paymentState.savedAmountTip && roundedSum < 0){
                    amountGiven = amountGiven - paymentState.receipt.getAmountSumGross();
                }else{
                    // With no saved tip, paying less than the sum yields no tip rather than a
                    // negative one.
                    if (amountGiven < roundedSum && roundedSum > 0 && paymentState.savedAmountTip == 0) {
                        // set Tip to zero
                        amountGiven = 0d;
                    }else {
                        amountGiven = amountGiven - Utility.roundDouble(paymentState.receipt.getAmountSumGross(), 2);
                    }
                }
            }
        }
        return amountGiven;
    }

    /**
     * Same case analysis as clampGiven, but it starts from amountGiven, or from gross plus saved
     * tip when nothing was given, and returns the tip. Examples with gross 18.60 and saved tip 0:
     * given 20.00 returns 1.40, and no given returns 0.
     */
    private static double computeDefaultGiven(PaymentState paymentState){
        double given = 0d;
        double amountSum = paymentState.receipt.getAmountSumGross() + paymentState.savedAmountTip;

        if(paymentState.amountGiven == null)
            given = amountSum;
        else
            given = paymentState.amountGiven;

        // If sum is bigger than payed
        if(given < amountSum && given > paymentState.savedAmountTip && paymentState.savedAmountTip < 0) {
            given = paymentState.savedAmountTip;
        }else {
            if (!(given <= amountSum && given <= paymentState.savedAmountTip && amountSum >= 0)) {
                // For a negative sum this branch subtracts gross plus saved tip, whereas
                // clampGiven subtracts only gross.
                if(given < amountSum && given < paymentState.savedAmountTip && amountSum < 0){
                    given = given - amountSum;
                }else{
                    if (given < amountSum && amountSum > 0 && paymentState.savedAmountTip == 0) {
                        given = 0d;
                    }else {
                        given = given - Utility.roundDouble(paymentState.receipt.getAmountSumGross(), 2);
                    }
                }
            }
        }
        return given;
    }

    /**
     * Acts only in simplified mode. Without the tip strip it clears the tip and sets the total to
     * the rounded gross. With the strip it derives the tip from the given amount and sets the
     * total to the rounded gross plus that tip.
     */
    private static void resetSimplifiedTip(PaymentState paymentState) {
        if (Setting.PAYMENT_PROCESS_MODE.getIntValue() == PaymentModeAdapter.PaymentProcessMode.PAYMENT_PROCESS_SIMPLIFIED.getCode()) {
            if (!paymentState.isTipStripEnabled) {
                paymentState.amountTip = 0d;
                // This overwrites any total the user entered, so updateChange then measures change
                // against the gross alone.
                paymentState.amountTotal = Utility.roundDouble(paymentState.receipt.getAmountSumGross(), 2);
            }else{
                // Cash Round
                paymentState.amountTip = paymentState.isTipStripEnabled ?
                        computeDefaultGiven(paymentState) : 0;
                // Generate new AmountTotal
                paymentState.amountTotal = Utility.roundDouble(paymentState.receipt.getAmountSumGross(), 2) + paymentState.amountTip;
            }
        }
    }

    /**
     * Rebuilds paymentState.message from an empty string. In simplified mode with the tip strip it
     * first adds the exact-amount note, or stops with a prompt to enter an amount. It then adds
     * tip text and finally discount text.
     */
    public static void updateMessages(PaymentState paymentState){
        paymentState.message = "";
        double amountGiven =
                paymentState.amountGiven == null ? 0 : paymentState.amountGiven.doubleValue();

        // Setting exact amount given.
        if (paymentState.isTipStripEnabled && Setting.PAYMENT_PROCESS_MODE.getIntValue() == PaymentModeAdapter.PaymentProcessMode.PAYMENT_PROCESS_SIMPLIFIED.getCode()) {
            // A null given counts as 0 here, so a receipt whose gross rounds to 0 also gets the
            // exact-amount note.
            if (amountGiven == Utility.roundDouble(paymentState.receipt.getAmountSumGross(), 2)) {
                paymentState.message = ContextManager.getString(R.string.lbl_exactAmountGiven);
            }else if(paymentState.amountGiven == null && paymentState.savedAmountTip == 0){
                // no amount given at the moment
                paymentState.message = ContextManager.getString(R.string.lbl_enterAnAmount);
                // The early return skips the tip and discount text while no amount has been
                // entered.
                return;
            }
        }
        // Tip text must come first, because setDiscountMessage adds a separator only when the
        // message is already non-empty.
        appendTipText(paymentState);
        setDiscountMessage(paymentState);
    }

}

/*
 * Takes a receipt cancel from the user's request to a CancelResult. requestCancel asks for a
 * password when one is required. showCancelDialog then shows the reason picker or the plain
 * warning, depending on CancelReasonDialogs.isCancelReasonEnabled. A confirmed dialog leads to
 * buildCancelResult: an editable receipt is cancelled in place, a non-editable OPEN receipt is
 * refused with a lock message, and any other receipt is reversed by a negated copy that references
 * the original.
 */
package app.payment;

import android.content.Context;

import com.brideto.cashbox.model.devices.printer.PrintManager;
import com.brideto.cashbox.samposone.R;

import app.db.DbManager;
import app.devices.printing.ReceiptStatus;
import app.model.LockManager;
import app.model.Printer;
import app.model.Receipt;
import app.model.ReceiptPosition;
import app.ui2.BaseActivity;
import app.util.Message;
import app.util.Utility;

import java.util.List;

public abstract class ReceiptCancelFlow {
    public static void requestCancel(BaseActivity activity, Receipt receipt, CancelResultCallback callback) {
        if (PasswordPrompt.isPasswordRequired()) {
            PasswordPrompt.confirmReceiptCancel(
                activity,
                1,
                accepted -> cancelAfterPassword(activity, receipt, callback, accepted));
        } else {
            showCancelDialog(activity, receipt, callback);
        }
    }

    public static CancelResult buildCancelResult(Context context, Receipt receipt, String reason) {
        // The editable check comes first, so only a non-editable OPEN receipt reaches the lock
        // message.
        if (receipt.isEditable(false)) {
            return cancelOpenReceipt(context, receipt, reason);
        }

        if (receipt.getStatusValue() == ReceiptStatus.OPEN) {
            // For denied and foreign locks the message puts the receipt's change description in
            // place of $1; any other lock state gets the generic denial text.
            LockManager.LockResult lockResult = receipt.getChangeInfo();
            String lockMessage;
            if (lockResult == LockManager.LockResult.LOCK_DENIED) {
                lockMessage = context
                    .getString(R.string.txt_lockDeniedLong)
                    .replace("$1", receipt.getChangeDescription());
            } else if (lockResult == LockManager.LockResult.LOCKED_FOREIGN) {
                lockMessage = context
                    .getString(R.string.txt_lockGrantedLong)
                    .replace("$1", receipt.getChangeDescription());
            } else {
                lockMessage = context.getString(R.string.lbl_lockDenied);
            }
            return new CancelResult(
                -1,
                false,
                Message.newError().appendText(lockMessage));
        }

        // Receipts that are not editable and not OPEN are reversed by a copy instead of being
        // changed.
        return cancelByCopy(context, receipt, reason);
    }

    private static void cancelAfterPassword(
        BaseActivity activity,
        Receipt receipt,
        CancelResultCallback callback,
        boolean accepted) {
        if (accepted) {
            showCancelDialog(activity, receipt, callback);
        } else {
            // A rejected password is reported as an error with receiptId -1.
            callback.onResult(new CancelResult(
                -1,
                false,
                Message.newError().setText(R.string.txt_passwordInvalid)));
        }
    }

    private static void applyCancelReason(
        Context context,
        Receipt receipt,
        CancelResultCallback callback,
        boolean confirmed,
        String reason) {
        if (confirmed) {
            callback.onResult(buildCancelResult(context, receipt, reason));
        } else {
            // Declining the dialog is not an error: it reports success with the receipt's own id
            // and completed false.
            callback.onResult(new CancelResult(receipt.getId(), false, Message.newSuccess()));
        }
    }

    /**
     * Handles the outcome the same way as applyCancelReason, but is reached from the warning
     * dialog, whose reason is always empty.
     */
    private static void applyCancelConfirm(
        Context context,
        Receipt receipt,
        CancelResultCallback callback,
        boolean confirmed,
        String reason) {
        if (confirmed) {
            callback.onResult(buildCancelResult(context, receipt, reason));
        } else {
            callback.onResult(new CancelResult(receipt.getId(), false, Message.newSuccess()));
        }
    }

    private static CancelResult cancelOpenReceipt(Context context, Receipt receipt, String reason) {
        // The reason goes in front of the memo and of each OPEN position's short text. For
        // example, "Wrong table" and memo "VIP" give "Wrong table\nVIP", and an empty memo gets
        // only the reason.
        if (!reason.isEmpty()) {
            receipt.setMemoText(reason + (receipt.getMemoText().length() > 0 ? "\n" + receipt.getMemoText() : ""));
            for (ReceiptPosition position : receipt.getPositions()) {
                if (position.getStatus() == ReceiptStatus.OPEN) {
                    position.setPosTextShort(reason + "\n" + position.getPosTextShort());
                }
            }
        }

        // Looks for any position that is not deleted or cancelled and has printed vouchers or
        // printed deposit vouchers.
        boolean receiptContainsVoucherItems = false;
        for (ReceiptPosition position : receipt.getPositions()) {
            if (position.getStatus() != ReceiptStatus.DELETED && position.getStatus() != ReceiptStatus.CANCELED) {
                if (position.getVoucherPrintedQuantity() > 0 || position.getDepositVoucherPrintedQuantityValue() > 0) {
                    receiptContainsVoucherItems = true;
                    break;
                }
            }
        }

        // One active printer with voucher cancel printing enabled is enough to set the flag.
        boolean printCancelText = false;
        List<Printer> printers = Printer.getActive();
        for (Printer printer : printers) {
            if (printer.isVoucherCancelationPrintEnabled()) {
                printCancelText = true;
                break;
            }
        }

        receipt.setAmountChange(0);
        receipt.setAmountGiven(0);
        // If setStatus returns an error, that message is returned as is and no vouchers are
        // printed; postProcessData still runs.
        Message message = receipt.setStatus(ReceiptStatus.CANCELED);

        if (!message.isError()) {
            PrintManager.printVouchers(receipt);
            // A warning is returned when vouchers were printed but no active printer prints
            // cancellations; otherwise a success message with the receipt number in place of $1.
            if (!printCancelText && receiptContainsVoucherItems) {
                message = Message.newWarning().appendText(context.getString(R.string.txt_receiptCancelPrinted));
            } else {
                message = Message.newSuccess().appendText(context.getString(R.string.txt_receiptCancelSuccess).replace("$1", receipt.getReceiptNumber()));
            }
        }

        DbManager.postProcessData();
        // Even on success the result has id -1 and completed false, because no new receipt exists.
        return new CancelResult(-1, false, message);
    }

    private static CancelResult cancelByCopy(Context context, Receipt receipt, String reason) {
        Receipt cancelCopy = receipt.copy(false);
        // OPEN positions get their quantity negated, so 3 becomes -3; every other position is
        // marked DELETED in the copy.
        for (ReceiptPosition position : cancelCopy.getPositions()) {
            if (position.getStatus() == ReceiptStatus.OPEN) {
                ReceiptPositionUtils.setQuantity(position, -position.getQuantity());
            } else {
                ReceiptPositionUtils.changeStatus(position, ReceiptStatus.DELETED);
            }
        }
        cancelCopy.setMemoText("");
        // Tip, change and given amount are negated, e.g. a tip of 2 becomes -2.
        cancelCopy.setAmountTip(receipt.getAmountTipValue() * -1);
        cancelCopy.setAmountChange(receipt.getAmountChange() * -1);
        cancelCopy.setAmountGiven(receipt.getAmountGiven() * -1);
        // For example, reason "Wrong table" gives "Wrong table\n" followed by the copy memo text,
        // with $1 set to the original receipt number and $2 to its date-time in minutes.
        cancelCopy.setMemoText((reason.isEmpty() ? "" : reason + "\n")
            + context
            .getString(R.string.txt_receiptCancelCopyMemo)
            .replace("$1", receipt.getReceiptNumber())
            .replace("$2", Utility.formatDateTime(receipt.getDateTime(), Utility.DATE_TIME_MINUTES_FORMAT))
            + (cancelCopy.getMemoText().length() > 0 ? "\n" + cancelCopy.getMemoText() : ""));
        cancelCopy.setReferenceReceiptId(receipt.getId());

        if (!reason.isEmpty()) {
            for (ReceiptPosition position : cancelCopy.getPositions()) {
                if (position.getStatus() == ReceiptStatus.OPEN) {
                    position.setPosTextShort(reason + "\n" + position.getPosTextShort());
                }
            }
        }

        // Deposits are handled before the data is post-processed; this is the only path that
        // returns completed true, and it carries the copy's id.
        cancelCopy.handleDeposit();
        DbManager.postProcessData();

        return new CancelResult(
            cancelCopy.getId(),
            true,
            Message.newSuccess().appendResource(R.string.txt_receiptCancelCopyInfo));
    }

    private static void showCancelDialog(Context context, Receipt receipt, CancelResultCallback callback) {
        if (CancelReasonDialogs.isCancelReasonEnabled()) {
            // The receipt's status is passed along so that OPEN receipts get the instant-cancel
            // title.
            CancelReasonDialogs.showCancelReasonSelection(context, receipt.getStatusValue(), (confirmed, reason) -> applyCancelReason(context, receipt, callback, confirmed, reason));
        } else {
            CancelReasonDialogs.showCancelWarning(context, (confirmed, reason) -> applyCancelConfirm(context, receipt, callback, confirmed, reason));
        }
    }

    /**
     * receiptId is the copy's id after a cancel by copy, the receipt's own id when the dialog is
     * declined, and -1 otherwise.
     */
    public static class CancelResult {
        public final long receiptId;
        public final boolean completed;
        public final Message status;

        public CancelResult(long receiptId, boolean completed, Message status) {
            this.receiptId = receiptId;
            this.completed = completed;
            this.status = status;
        }
    }

    public interface CancelResultCallback {
        void onResult(CancelResult result);
    }
}

/*
 * Cancels the current receipt through ReceiptCancelFlow, which reports back through
 * onCancelResult. onCancelResult shows the outcome, switches the command to the receipt id
 * returned by the flow when there is no error, and calls notifyDone. execute returns early with
 * notifyDone only when no receipt is loaded. getState requires a receipt, receipt-cancel
 * permission and a receipt that is not already canceled.
 */
package command;

import com.brideto.cashbox.samposone.R;

import app.devices.printing.ContextManager;
import app.devices.printing.ReceiptStatus;
import app.model.AccessLevel;
import app.model.LicenseManager;
import app.model.Receipt;
import app.model.SettingsMenuItem;
import app.model.User;
import app.payment.ReceiptCancelFlow;
import app.ui2.ToastHelper;

public class ReceiptCancelCommand extends Command {

    private void onCancelResult(ReceiptCancelFlow.CancelResult cancelResult) {
        Receipt delReceipt = getReceipt();
        // Errors and warnings are always shown. The plain status toast is skipped when the command
        // is suppressed, as ReceiptReopenCommand does.
        if (cancelResult.status.isError()) {
            ToastHelper.showMessageTextWithDuration(activity, cancelResult.status.getText(), 0);
        } else if (cancelResult.status.isWarning()) {
            String titleText = ContextManager.getString(R.string.txt_receiptCancelSuccess).replace("$1", delReceipt.getReceiptNumber());
            ToastHelper.showTitledMessage(activity, R.drawable.warning, titleText, cancelResult.status.getText(), 0);
        } else if (!isSuppressed()) {
            // An empty status produces no toast at all.
            if (!cancelResult.status.isEmpty()) {
                ToastHelper.showStatusWithDuration(activity, cancelResult.status, 900);
            }
        }

        // After a successful cancel, the command's receipt becomes the one named by the flow's
        // result. ReceiptReopenCommand compares this id with the original to see whether a
        // cancellation receipt was produced.
        if (!cancelResult.status.isError()) {
            setReceiptById(cancelResult.receiptId);
        }
        notifyDone();
    }

    @Override
    public void execute() {
        notifyStart();

        if (getReceipt().getId() == -1) {
            // keine Receipt available
            notifyDone();
            return;
        }
        // notifyDone is not called here. It follows in onCancelResult once the flow reports back.
        ReceiptCancelFlow.requestCancel(activity, getReceipt(), this::onCancelResult);
    }

    @Override
    public int getState() {
        // Prüfe, ob auch alle Daten geladen sind:
        if (getReceipt().getId() == -1) {
            // keine auswählbare Receipt Abfrage
            return 1;
        }
        // Prüfe, ob das RECEIPT_CANCEL nicht gesperrt ist:
        if (!User.getLoggedIn().hasPermission(SettingsMenuItem.RECEIPT, AccessLevel.RECEIPT_CANCEL)) {
            return 1;
        }

        // Prüfe, ob auch alle Daten geladen sind:
        Receipt delReceipt = getReceipt();
        if (delReceipt.getId() == -1) {
            // keine auswählbare Receipt Abfrage
            return 1;
        }
        // An inconsistent receipt returns 0 before the canceled check, so cancelling stays
        // available for it even when its status is CANCELED.
        if (!delReceipt.isConsistent()) {
            return 0;
        }
        if (delReceipt.getStatusValue() == ReceiptStatus.CANCELED) {
            return 1;
        }
        return 0;
    }

    @Override
    public boolean isApplicable() {
        // Applicable with either the edition feature or the scale feature.
        return LicenseManager.hasFeature(LicenseManager.Feature.EDITION) || LicenseManager.hasFeature(LicenseManager.Feature.SCALE);
    }
}

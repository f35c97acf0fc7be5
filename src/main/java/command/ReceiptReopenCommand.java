/*
 * Reopens a paid receipt, for payment types that support tips only. When the receipt is not
 * closed, is paid and read-only, and the lock is granted, its status is simply set back to OPEN.
 * Otherwise the user confirms a dialog. reopenReceipt then runs the receipt cancel command, and
 * that command's finish callback leads into copyPaidReceipt. copyPaidReceipt pays and prints the
 * resulting open cancellation receipt, then makes an editable copy of the original and sets it as
 * this command's receipt. Payment types without tip support only get a refusal message.
 */
package command;

import android.content.DialogInterface;

import com.brideto.cashbox.model.devices.digitalreceipt.DigitalReceiptManager;
import com.brideto.cashbox.model.devices.printer.PrintManager;
import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.devices.printing.ContextManager;
import app.devices.printing.ReceiptStatus;
import app.model.AccessLevel;
import app.model.LockManager;
import app.model.Receipt;
import app.model.SettingsMenuItem;
import app.model.User;
import app.payment.driver.PaymentMethodType;
import app.ui2.ActionDialog;
import app.ui2.ToastHelper;
import app.util.Message;
import app.util.Utility;

public class ReceiptReopenCommand extends Command {

	@Override
	public void execute() {
		notifyStart();
		final Receipt receipt = getReceipt();
		if (receipt.getId() == -1) {
			// No receipt available
			return;
		}

		// The payment type is read from the receipt's signature configuration and decides which of
		// the three branches runs.
		PaymentMethodType paymentDriverType = PaymentMethodType.fromConfig(receipt.getSignature());
		if (paymentDriverType.isSupportsTip()) {
			// check conditions to reopen a receipt:

			if (!receipt.isClosed() && receipt.getStatusValue() == ReceiptStatus.PAYED_READONLY) {
				if (receipt.getChangeInfo() == LockManager.LockResult.LOCK_GRANTED) {
					Message status = receipt.setStatus(ReceiptStatus.OPEN);
					if (!status.isError()) {
						// Once the receipt is open again, its digital receipt is marked as
						// canceled.
						DigitalReceiptManager.getInstance().markReceiptAsCanceled(receipt);

						ToastHelper.showMessageTextWithDuration(activity, ContextManager.getString(R.string.txt_receiptReopened).replace("$1", receipt.getReceiptNumber()), 900);
						notifyDone();
						return;
					}
				}
			}

			ActionDialog dialog = new ActionDialog(this.activity);
			dialog.setMessageRes(R.string.txt_receiptReopenWarning);
			dialog.setActionButtonTextRes(R.string.lbl_OK);
			dialog.setNeutralButtonTextRes(R.string.lbl_cancel);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					// Only result code 3 continues with cancel-and-copy. Any other result ends the
					// command with nothing changed.
					if (dialog.getResultCode() == 3) {
						reopenReceipt(receipt);
					} else {
						notifyDone();
						return;
					}
				}
			});
			dialog.show();
		} else if (paymentDriverType == PaymentMethodType.BEYOND
				|| paymentDriverType == PaymentMethodType.SPOS
				|| paymentDriverType == PaymentMethodType.GPTOM
				|| paymentDriverType == PaymentMethodType.ZVT
				|| paymentDriverType == PaymentMethodType.NATIVE_A920
		) {
			// The listed terminal payment types get a message that cancelling is still possible.
			// All other types without tip support get a plain refusal.
			ToastHelper.showMessageText(activity, ContextManager.getString(R.string.txt_receiptReopenNotAllowedForPaymentMethodButCancelPossible)
					.replace("$1", paymentDriverType.getDescription()));
			notifyDone();
			return;
		} else {
			ToastHelper.showMessageText(activity, ContextManager.getString(R.string.txt_receiptReopenNotAllowedForPaymentMethod)
					.replace("$1", paymentDriverType.getDescription()));
			notifyDone();
			return;
		}
	}

	private void reopenReceipt(final Receipt receipt) {
		// Step 1: cancel receipt
		final Command cancelCommand = CommandEnum.RECEIPT_CANCEL.getAction();
		cancelCommand.init(activity, new CommandListener() {
			@Override
			public void onCommandStarted(Command command) {
			}

			@Override
			public void onCommandFinished(Command command) {
				// The cancel command switches its receipt only after a successful cancel. An
				// unchanged id therefore means no cancellation receipt exists, and the reopen
				// stops here.
				if (command.getReceipt().getId() == receipt.getId()) {
					notifyDone();
				} else {
					AppLog.debugTagged("Speedy", "Command_ReceiptReopen.performStep" + 1 + ": command '" + cancelCommand.getClass() + "' has finished, try to pay negative receipt.");

					// pay the negative cancellation receipt:
					Receipt cancelledReceipt = command.getReceipt();
					// The new cancellation receipt is paid only if it is still OPEN. It gets the
					// original's payment method and is printed whatever status setStatus returns;
					// that status is only logged.
					if (cancelledReceipt != null && cancelledReceipt.getId() != -1 && cancelledReceipt.getStatusValue() == ReceiptStatus.OPEN) {
						cancelledReceipt.setPaymentMethod(receipt.getPaymentMethod());
						Message status = cancelledReceipt.setStatus(ReceiptStatus.PAYED_READONLY);
						PrintManager.printInvoice(activity, cancelledReceipt, false, false);

						AppLog.debugTagged("Speedy", "Command_ReceiptReopen.performStep" + 1 + ": paying negative receipt finished with status '" + status.getType() + " " + status.getText() + "'.");
					}

					// Step 2: copy receipt to reopen it:
					copyPaidReceipt(receipt);
				}
			}
		});
		cancelCommand.setReceipt(receipt);
		// Suppressed so the cancel command shows no success toast of its own. Its errors and
		// warnings still appear.
		cancelCommand.setSuppressed(true);
		// When the cancel command's state is not 0, the read-only message is shown and nothing is
		// cancelled.
		if (cancelCommand.getState() == 0) {
			AppLog.debugTagged("Speedy", "Command_ReceiptReopen.performStep" + 1 + ": call '" + cancelCommand.getClass() + "' to cancel already paid receipt.");

			cancelCommand.execute();
		} else {
			ToastHelper.showMessageTextWithDuration(activity, ContextManager.getString(R.string.txt_receiptReadonly).replace("$1", receipt.getReceiptNumber()), 900);
			notifyDone();
		}
	}

	private void copyPaidReceipt(Receipt receipt) {
		// Step 2: copy receipt to reopen it:
		if (!User.getLoggedIn().hasPermission(SettingsMenuItem.RECEIPT_COPY, AccessLevel.ALLOWED) && receipt.getId() != -1) {
			if (receipt.getStatusValue() == ReceiptStatus.OPEN && !User.getLoggedIn().hasPermission(SettingsMenuItem.RECEIPT_PARK, AccessLevel.ALLOWED)) {
				ToastHelper.showMessageTextWithDuration(activity, ContextManager.getString(R.string.txt_receiptReadonly).replace("$1", receipt.getReceiptNumber()), 900);
				notifyDone();
				return;
			}
		}
		AppLog.debugTagged("Speedy", "Command_ReceiptReopen.performStep" + 2 + ": create copy of paid receipt.");

		Receipt receiptCopy = receipt.copy(false);

		StringBuilder memoText = new StringBuilder();
		// An existing memo is kept and followed by a space. Example: memo "Table 4" becomes "Table
		// 4 " plus the copied-note text, which is filled with the original's number and its date
		// and time in minutes.
		if (receiptCopy.getMemoText().length() > 0) memoText.append(receiptCopy.getMemoText()).append(" ");
		memoText.append(ContextManager.getString(R.string.txt_receiptCopied)
				.replace("$1", receipt.getReceiptNumber())
				.replace("$2", Utility.formatDateTime(receipt.getDateTime(), Utility.DATE_TIME_MINUTES_FORMAT))
		);
		receiptCopy.setMemoText(memoText.toString());
		// The copy becomes this command's receipt before notifyDone reports completion.
		setReceipt(receiptCopy);

		AppLog.debugTagged("Speedy", "Command_ReceiptReopen.performStep" + 2 + ": copy of paid receipt finished.");
		notifyDone();
	}

	@Override
	public int getState() {
		// getState shows a toast for each missing permission, so each call can show a message.
		if (!User.getLoggedIn().hasPermission(SettingsMenuItem.RECEIPT, AccessLevel.CHANGE)) {
			ToastHelper.showMessageTextWithDuration(activity, ContextManager.getString(R.string.lbl_noPermissionFor)
							.replace("$1", ContextManager.getString(R.string.lbl_receipt) + "-" + ContextManager.getString(R.string.lbl_edit)),
					900);
			return 1;
		}
		if (!User.getLoggedIn().hasPermission(SettingsMenuItem.RECEIPT_COPY, AccessLevel.ALLOWED)) {
			ToastHelper.showMessageTextWithDuration(activity, ContextManager.getString(R.string.lbl_noPermissionFor).replace("$1", ContextManager.getString(R.string.lbl_receiptCopy)), 900);
			return 1;
		}

		Receipt receipt = getReceipt();
		if (receipt.getId() == -1) return 1;

		// Only a receipt that is paid and read-only can be reopened.
		if (receipt.getStatusValue() == ReceiptStatus.PAYED_READONLY) {
			return 0;
		}
		return 1;
	}
}

/*
 * Shows the digital receipt dialog for the command's current receipt, with no dialog when its id
 * is -1. getState allows the command only for a loaded receipt that has a receipt UUID and receipt
 * type 0, and isApplicable follows whether the digital receipt manager is enabled.
 */
package command;

import app.dialogs.BaseThemedActivity;
import app.dialogs.DigitalReceiptDialog;
import app.model.Receipt;

import com.brideto.cashbox.model.devices.digitalreceipt.DigitalReceiptManager;

public class DigitalReceiptCommand extends Command {

	@Override
	public void execute() {
		notifyStart();

		Receipt receipt = getReceipt();
		BaseThemedActivity activity = this.activity;
		if (receipt.getId() != -1) {
			DigitalReceiptDialog dialog = new DigitalReceiptDialog(activity);
			dialog.showReceipt(receipt, null);
		}
		notifyDone();
	}

	@Override
	public int getState() {
		// Prüfe, ob auch alle Daten geladen sind:
		Receipt receipt = getReceipt();
		if (receipt.getId() == -1) {
			// keine auswählbare Receipt Abfrage
			return 1;
		}
		// State 0 needs all three: an id other than -1, a non-empty UUID and type 0. A receipt of
		// any other type returns 1 even when it has a UUID.
		if (receipt.getReceiptUuid().isEmpty()) {
			return 1;
		}
		if (receipt.getReceiptType() != 0) {
			return 1;
		}
		return 0;
	}
	
	@Override
	public boolean isApplicable() {
		return DigitalReceiptManager.isEnabled();
	}
}

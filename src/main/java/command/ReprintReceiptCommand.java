/*
 * Prints the invoice of the current receipt, as a preview when its status is OPEN. execute calls
 * onEvent with null. An event may instead carry a Boolean that is passed to printInvoice as the
 * select-printer flag. getState needs the RECEIPT_REPRINT permission and a loaded receipt, and
 * isApplicable accepts edition levels 1, 2 and 3.
 */
package command;

import app.devices.printing.ReceiptStatus;
import app.model.AccessLevel;
import app.model.LicenseManager;
import app.model.Receipt;
import app.model.SettingsMenuItem;
import app.model.User;
import app.ui2.ToastHelper;

import com.brideto.cashbox.model.devices.printer.PrintManager;

public class ReprintReceiptCommand extends Command {

	@Override
	public int getState() {
		if( !User.getLoggedIn().hasPermission( SettingsMenuItem.RECEIPT_REPRINT, AccessLevel.ALLOWED ) ) {
			return 1;
		}
		if( getReceipt().getId() == -1 ) {
			return 1;
		}
		return 0;
	}
	
	@Override
	public void execute() {
		onEvent( null );
	}

    @Override
    public void onEvent(Object event) {
		// The event must be null or a Boolean; null, as sent by execute, means no printer
		// selection.
		boolean selectPrinter = event != null ? (Boolean)event : false;
		
		this.notifyStart();
		Receipt receipt = getReceipt();
		// An empty receipt ends here, and nothing is printed.
		if (receipt.getId() == -1) {
			return;
		}
		// For example, an OPEN receipt prints as a preview, while a PAYED_READONLY receipt prints
		// as a normal invoice.
		boolean isPreview = receipt.getStatusValue() == ReceiptStatus.OPEN;

		PrintManager.printInvoice( activity, receipt, isPreview, selectPrinter );
		if (PrintManager.getLastStatus().isError()) {
			ToastHelper.showMessageText(activity, PrintManager.getLastStatus().getText());
			this.notifyDone();
			return;
		}

        this.notifyDone();
    }

	@Override
	public boolean isApplicable() {
		int edition = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION);
		if( edition == 1
				|| edition == 3
				|| edition == 2 )
			return true;
		return false;
	}
}

/*
 * Builds a receipt whose only position is named with the null-receipt label and priced at 0, sets
 * it to PAYED_READONLY, then opens the cash drawer for its payment method, prints it and shows its
 * number. If the status change fails, the receipt is released and only the error text is shown.
 * getState returns 0 only for edition level 2 with the RECEIPTNULL permission, and isApplicable
 * checks the same edition level.
 */
package command;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.model.devices.printer.PrintManager;

import app.db.DbManager;
import app.devices.printing.ContextManager;
import app.devices.printing.ReceiptStatus;
import app.model.AccessLevel;
import app.model.LicenseManager;
import app.model.Printer;
import app.model.Receipt;
import app.model.ReceiptPosition;
import app.model.SettingsMenuItem;
import app.model.User;
import app.payment.ReceiptPositionUtils;
import app.ui2.ToastHelper;
import app.util.Message;

/**
 * Creates a zero-priced receipt, marks it as paid, opens the drawer and prints it, then calls
 * releaseLock.
 */
public class CreateNullReceiptCommand extends Command {

	@Override
	public int getState() {
		// The edition is checked first, so the user's permission is looked at only when the
		// edition level is 2.
		if( LicenseManager.getFeatureLevel( LicenseManager.Feature.EDITION ) != 2 ) {
			return 1;
		}
		if( !User.getLoggedIn().hasPermission( SettingsMenuItem.RECEIPTNULL, AccessLevel.ALLOWED ) ) {
			return 1;
		}
		
        return 0;		
	}

	@Override
	public void execute() {
        this.notifyStart();

		// neuen Nullbeleg anlegen
		Receipt receipt = Receipt.create(0);
		receipt.setCustomer(-1L);
		// The position is renamed and repriced on the next two lines, so the name and price passed
		// here do not carry through.
		ReceiptPosition p = receipt.createPosition(activity.getController(), 3, -1L, 1.0, null, false);
		ReceiptPositionUtils.setPositionNameChecked(p, ContextManager.getString(R.string.lbl_receiptNull), false);
		ReceiptPositionUtils.updateSalesPrice(p, 0);
		// setStatus reports failure through the returned Message instead of an exception, so the
		// caller must check isError before going on.
		Message message = receipt.setStatus(ReceiptStatus.PAYED_READONLY);
		if (message.isError()) {
			receipt.release();
			ToastHelper.showMessageText(activity, message.getText());
		}
		else {
	        Printer cashDrawer = PrintManager.getDrawerPrinter(receipt.getPaymentMethod());
			// A null drawer printer for this payment method skips the kickout, but printing still
			// goes ahead.
			if (cashDrawer != null) {
				cashDrawer.getDriverInstance().kickoutDrawer(cashDrawer);
			}
			PrintManager.printInvoice(activity, receipt, false, false);
			// A print error only adds a toast; the created toast on the next line still appears.
			if (PrintManager.getLastStatus().isError()) {
				ToastHelper.showMessageText(activity, PrintManager.getLastStatus().getText());
			}
		    // The "$1" placeholder in the text is replaced by the receipt number, and 900 is
		    // passed as the toast duration.
		    ToastHelper.showMessageTextWithDuration(activity, ContextManager.getString(R.string.txt_receiptCreated).replace("$1", receipt.getReceiptNumber()), 900);
		}
		// Runs on both the success and the error path, before releaseLock.
		DbManager.postProcessData();
		
		receipt.releaseLock();

        this.notifyDone();
	}
	
	
	@Override
	public boolean isApplicable() {
		// Same edition test as the first check in getState; edition 1, for example, returns false.
		if( LicenseManager.getFeatureLevel( LicenseManager.Feature.EDITION ) == 2 ) {
			return true;
		}
		return false;
	}
}

/*
 * Prints the vouchers of the current receipt and, when ENABLE_RECEIPT_AUTOPARK is on, then parks
 * it through the RECEIPT_PARK command. getState returns 0 only when several rules all hold. A
 * receipt must be loaded, be of type 0 and still be changeable, and voucher printing on close must
 * be off. At least one active printer must print vouchers, invoices or voucher copies, and the
 * status must be OPEN, or PAYED_READONLY with payment not complete. isApplicable excludes edition
 * 3 and edition 0 with the SCALE feature.
 */
package command;

import android.content.Intent;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.model.devices.printer.PrintManager;

import app.model.LicenseManager;
import app.model.Printer;
import app.model.Receipt;
import app.model.Setting;
import app.ui2.ToastHelper;

public class PrintReceiptCommand extends Command {

	@Override
	public int getState() {
		Receipt receipt = getReceipt();
		if( receipt.getId() == -1 ) {
			return 1;
		}
		if( receipt.getReceiptType() != 0 ) {
			return 1;
		}
		if( !receipt.canBeChanged() ) {
			return 1;
		}
		if( Setting.ENABLE_VOUCHER_PRINT.getBoolean() ) {
			//Wenn Gutscheindruck aktiv -> Belegdruck nicht möglich
			return 1;
		}
		
		boolean receiptPrinterAvailable = false;
		// The loop has no break; any single active printer with one of the three print kinds
		// enabled makes the flag true.
		for( Printer printer : Printer.getActive() ) {
			if( printer.isVoucherPrintEnabled() || printer.isInvoicePrintEnabled() || printer.isVoucherCopyPrintEnabled() ) {
				receiptPrinterAvailable = true;
			}
		}
		if( !receiptPrinterAvailable ) {
			return 1;
		}
		// For example, an OPEN receipt passes, a PAYED_READONLY receipt passes only while
		// isPaymentComplete is false, and any other status returns 1.
		switch( receipt.getStatusValue() ) {
		case OPEN:
			break;
		case PAYED_READONLY:
			//Rechnung wurde schon bezahlt
			if (receipt.isPaymentComplete()) {
				return 1;
			}
			break;
		default:
			return 1;
		}		

		return 0;
	}
	
	@Override
	public boolean isApplicable() {
		int edition = LicenseManager.getFeatureLevel( LicenseManager.Feature.EDITION );
		if( edition == 3 ) {
			return false;
		}
		// Edition 0 without SCALE stays applicable; only the pairing of edition 0 with SCALE is
		// excluded.
		if( edition == 0 && LicenseManager.hasFeature( LicenseManager.Feature.SCALE ) ) {
			return false;
		}

		return true;
	}
	
	
	@Override
	public void execute() {
		this.notifyStart();
		Receipt r = getReceipt();
		// execute checks for an empty receipt and for a locked, fully paid receipt itself, ending
		// each case with notifyDone before returning.
		if (r.getId() == -1) {
			this.notifyDone();
			return;
		}
		if( !r.canBeChanged() && r.isPaymentComplete() ) {
			ToastHelper.showMessage( activity, R.string.txt_receiptPrintNothing );
			this.notifyDone();
			return;
		}
		
		// The voucher print result only drives an error toast; autopark runs either way.
		PrintManager.printVouchers(r);
		if (PrintManager.getLastStatus().isError()) {
			ToastHelper.showMessageText( activity, PrintManager.getLastStatus().getText() );
		}
		
		if (Setting.ENABLE_RECEIPT_AUTOPARK.getBoolean()) {
			// The park command gets the same activity, listener and receipt. Its execute shows
			// the parked toast and switches to an empty receipt.
			Command autoParkCommand = CommandEnum.RECEIPT_PARK.getAction();
			// Because the listener is shared, it gets the park command's start and done callbacks
			// nested inside this command's own pair.
			autoParkCommand.init( activity, getListener() );
			
			autoParkCommand.setReceipt( getReceipt() );
			autoParkCommand.execute();
		}
        this.notifyDone();
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		// Keine besondere Aktion
	}

}

/*
 * Parks the current receipt and moves to a new empty one. execute sends true into onEvent, where
 * the real work runs. There it prints vouchers when enabled, handles the deposit, post-processes
 * data and switches to receipt id -1. It can then show a success toast with the number of the
 * receipt just parked.
 */
package command;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.model.devices.printer.PrintManager;

import app.db.DbManager;
import app.devices.printing.ContextManager;
import app.model.AccessLevel;
import app.model.Receipt;
import app.model.Setting;
import app.model.SettingsMenuItem;
import app.model.User;
import app.ui2.ToastHelper;
import app.util.Message;

public class ParkReceiptCommand extends Command {
	@Override
	public int getState() {
		// Id -1 means no receipt is loaded, so there is nothing to park.
		if( getReceipt().getId() == -1 ) {
			return 1;
		}
		if( !User.getLoggedIn().hasPermission( SettingsMenuItem.RECEIPT_PARK, AccessLevel.ALLOWED ) ) {
			return 1;
		}
		return 0;
	}
	
	@Override
	public void execute() {
		onEvent( true );
	}

    @Override
    public void onEvent(Object event) {
		// Only a Boolean event can suppress the toast. onEvent(false) hides it, while null or any
		// non-Boolean object shows it.
		boolean showParkedToast = event instanceof Boolean ? (Boolean)event : true;
		
		this.notifyStart();
        Receipt r = getReceipt();
		//Beleg drucken, wenn Gutscheine vorhanden
		if (Setting.ENABLE_VOUCHER_PRINT.getBoolean()) {
			PrintManager.printVouchers(r);
			if (PrintManager.getLastStatus().isError()) {
				ToastHelper.showMessageText(activity, PrintManager.getLastStatus().getText());
			}
		}

		// The deposit is handled on the old receipt before the data post-processing and before the
		// receipt is replaced.
		r.handleDeposit();

		DbManager.postProcessData();

		setReceiptById(-1);			//open new and empty receipt

		// r still refers to the parked receipt after the switch, so the toast shows its number
		// rather than the new one's.
		if( showParkedToast ) {
			// Erfolgsmeldung anzeigen
			ToastHelper.showStatusWithDuration( activity, Message.newSuccess().setText( ContextManager.getString(R.string.txt_receiptParked).replace("$1", r.getReceiptNumber() )), 900 );
		}

        this.notifyDone();
    }

	@Override
	public boolean isApplicable() { 
		// Always applicable; availability is decided only by getState.
		return true; 
	}
}

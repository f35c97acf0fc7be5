/*
 * Prints the current receipt's vouchers when voucher printing is enabled, then opens the receipt
 * selection screen limited to open receipts, with creation of new receipts allowed. A print error
 * is only shown as a toast, and navigation still happens.
 */
package command;

import android.content.Intent;

import com.brideto.cashbox.model.devices.printer.PrintManager;
import com.brideto.cashbox.view.main.ReceiptsSelectionActivity;

import app.model.Setting;
import app.ui2.ToastHelper;

public class OpenReceiptsCommand extends Command {

	@Override
	public void execute() {
		notifyStart();
		if (Setting.ENABLE_VOUCHER_PRINT.getBoolean()) {
			PrintManager.printVouchers(getReceipt());
			if (PrintManager.getLastStatus().isError()) {
				ToastHelper.showMessageText(activity, PrintManager.getLastStatus().getText());
			}
		}

		Intent nextIntent = new Intent(activity, ReceiptsSelectionActivity.class);
		nextIntent.putExtra("openReceiptsOnly", true);
		nextIntent.putExtra("allowReceiptCreation", true);
		activity.startActivity(nextIntent);
		notifyDone();
	}

	@Override
	public int getState() {
		return 0;
	}
}

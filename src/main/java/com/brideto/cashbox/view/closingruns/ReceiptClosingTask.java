/*
 * Resolves all open receipts in the background before a closing run. compute first runs a pass
 * that sets receipts with no positions, or of receipt type 10, 11, 12 or 13, to PAYED_READONLY.
 * Unless the task has been cancelled, mode then picks a second pass that either pays the remaining
 * open receipts in cash or cancels them with a reason; any other mode stops after the first pass.
 * Each pass queries the open receipts afresh and publishes a Progress before each receipt. It logs
 * per-receipt messages in a single tagged entry, calls DbManager.postProcessData, and returns its
 * error count, which compute adds up. Protocol entries mark the start and end of the second pass.
 */
package com.brideto.cashbox.view.closingruns;

import daldafen.payment.OpenReceiptsAction;

import com.brideto.cashbox.samposone.R;

import app.devices.printing.BaseAsyncTask;
import app.devices.printing.ContextManager;
import app.devices.printing.ReceiptStatus;
import app.core.AppLog;
import app.db.DbManager;
import app.model.ProtocolEntry;
import app.model.RecordType;
import app.model.PaymentMethod;
import app.model.Receipt;
import app.model.ReceiptPosition;
import app.model.Setting;
import app.payment.ReceiptPositionUtils;
import app.util.Message;

import java.util.List;

/**
 * Task for handling open receipts within a closing run.
 */
public class ReceiptClosingTask extends BaseAsyncTask<Integer> {

	/**
	 * Chooses the second pass in compute; only SET_CASH_PAID and CANCEL trigger one.
	 */
	private final OpenReceiptsAction mode;
	/**
	 * Used only by the CANCEL pass; null falls back to the default-reason setting, while an empty
	 * string is kept and adds no text.
	 */
	private final String cancelReason;
	
	/**
	 * Carries the zero-based index of the receipt about to be processed, the total number of
	 * receipts, and a message.
	 */
	protected static class Progress {
		private final int current;
		private final int total;
		private final String message;
		
		public Progress(int current, int total, String message){
			this.current = current;
			this.total = total;
			this.message = message;
		}
		
		public String getMessage(){
			return message;
		}
		
		public int getPercent(){
			// current divided by one hundredth of total, truncated by the int cast: current 50
			// with total 200 gives 50 / 2.0 = 25. Because the index is published before each
			// receipt, the last value for 200 receipts is 99, not 100.
			return (int) ((float) current / ((float) total / 100.0));
		}
		
	}
	
	public ReceiptClosingTask(OpenReceiptsAction mode, String cancelReason) {
	    this.mode = mode;
	    this.cancelReason = cancelReason;
	}

	/**
	 * A receipt whose status change returns a problem message is logged, but only error messages
	 * add to the count. Cancelling breaks the loop, yet the log and postProcessData still run and
	 * the partial count is returned.
	 */
	private int closeIrrelevantReceipts(){
	    List<Receipt> receipts = Receipt.findOpen();
	    int errors = 0;
	    StringBuilder errorLog = new StringBuilder();

	    int current = 0;
		int total = receipts.size();
		String processing = ContextManager.getString(R.string.txt_processingReceipts);

		for (Receipt r: receipts) {
	        if (isCancelled()) {
	        	break;
	        }
			// The post-increment makes the first published index 0.
			publishProgress(new Progress(current++, total, processing));
	        if (r.getPosCount() == 0 || r.getReceiptType() == 10 || r.getReceiptType() == 11
	        	|| r.getReceiptType() == 12 || r.getReceiptType() == 13) {
	        	Message msg = r.setStatus(ReceiptStatus.PAYED_READONLY);
	        	if (msg != null && msg.isProblem()) {
		        	if (msg.isError()) {
					    errors++;
		        	}
	        		errorLog.append("\tID ").append(r.getId()).append(": ").append(msg.getText()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	        	}
	        }
	    }

	    if (errorLog.length() > 0) {
	        errorLog.insert(0, "ReceiptClosingTask.closeIrrelevantReceipts: Following errors occured while handling open receipts:\n"); //$NON-NLS-1$
	        AppLog.errorTagged("Speedy", errorLog.toString()); //$NON-NLS-1$
	    }
	    // Runs even when the list is empty or the loop stopped early.
	    DbManager.postProcessData();
	    
		return errors;
	}

	private static boolean isCashPaymentAllowed(Receipt r) {
		// Cash is allowed when the customer has no payment method list, or an empty one. Otherwise
		// at least one method must be a cash method: a list holding a card method and a cash
		// method gives true, and a list holding only a card method gives false.
		List<PaymentMethod> customerPmList = r.getCustomer().getPaymentMethodList();
		boolean cashAllowed = true;
		if (customerPmList == null || customerPmList.isEmpty()) {
			cashAllowed = true;
		} else {
			cashAllowed = false;
			for (PaymentMethod pm: customerPmList) {
				if (pm.isCashMethod()) {
					cashAllowed = true;
					break;
				}
			}
		}
		return cashAllowed;
	}
	
	/**
	 * An empty or null reason only changes the status. Only error messages are counted and logged;
	 * non-error problems are ignored, unlike in closeIrrelevantReceipts.
	 */
	private int markAllOpenReceiptsAsCanceled(String cancelReasonText){
	    List<Receipt> receipts = Receipt.findOpen();
	    
		StringBuilder errorLog = new StringBuilder();
	    int errors = 0;

	    int current = 0;
		int total = receipts.size();
		String processing = ContextManager.getString(R.string.txt_processingReceipts);

		for (Receipt r : receipts) {
	        if (isCancelled()) {
	        	break;
	        }
			publishProgress(new Progress(current++, total, processing));
	        
	        if (cancelReasonText != null && cancelReasonText.length() > 0) {
	        	// The reason is put in front of the existing memo: reason "R" and memo "M" give
	        	// "R\nM"; positions get the same prefix on their short text, but only those still
	        	// OPEN.
	        	r.setMemoText(cancelReasonText + "\n" + r.getMemoText()); //$NON-NLS-1$
	        	for (ReceiptPosition rp : r.getPositions()) {
	        		if (rp.getStatus() == ReceiptStatus.OPEN) {
	        			ReceiptPositionUtils.setPositionNameChecked(rp, cancelReasonText + "\n" + rp.getPosTextShort(), false); //$NON-NLS-1$
	        		}
	        	}
	        }
		    Message result = r.setStatus(ReceiptStatus.CANCELED);
		    if (result != null && result.isError()) {
			    errors++;
			    errorLog.append("\tID ").append(r.getId()).append(": ").append(result.getText()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		    }
	    }

	    if (errorLog.length() > 0) {
	        errorLog.insert(0, "ReceiptClosingTask.markAllOpenReceiptsAsCanceled: Following errors occured while handling open receipts:\n"); //$NON-NLS-1$
	        AppLog.errorTagged("Speedy", errorLog.toString()); //$NON-NLS-1$
	    }
	    DbManager.postProcessData();
	    
		return errors;
	}

	/**
	 * Receipts whose customer does not allow cash are left untouched but still count as errors and
	 * get a log line.
	 */
	private int markAllOpenReceiptsAsPaid(){
	    List<Receipt> receipts = Receipt.findOpen();

	    int errors = 0;
	    StringBuilder errorLog = new StringBuilder();

	    int current = 0;
		int total = receipts.size();
		String processing = ContextManager.getString(R.string.txt_processingReceipts);

		for (Receipt r: receipts) {
	        if (isCancelled()) {
	        	break;
	        }
			publishProgress(new Progress(current++, total, processing));
	        
			// check if cash payment is allowed for the customer
			if (isCashPaymentAllowed(r)) {
				// The payment method is cleared, change is set to the net sum and nothing is
				// recorded as given, all before the status is set to PAYED_READONLY.
				r.setPaymentMethod(""); //$NON-NLS-1$
				r.setAmountChange(r.getAmountSumNetValue());
				r.setAmountGiven(0);
				
			    Message result = r.setStatus(ReceiptStatus.PAYED_READONLY);
			    if (result != null && result.isError()) {
				    errors++;
				    errorLog.append("\tID ").append(r.getId()).append(": ").append(result.getText()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			    }
			} else {
				errors++;
				errorLog.append("\tID ").append(r.getId()).append(": ").append("Payment in cash is not allowed for customer associated with this receipt.\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
	    }

	    if (errorLog.length() > 0) {
	        errorLog.insert(0, "ReceiptClosingTask.markAllOpenReceiptsAsPaid: Following errors occured while handling open receipts:\n"); //$NON-NLS-1$
	        AppLog.errorTagged("Speedy", errorLog.toString()); //$NON-NLS-1$
	    }
	    DbManager.postProcessData();
		return errors;
	}

	@Override
	protected Integer compute() {
		// The first pass always runs; its error count seeds the total that each second pass adds
		// to.
		int result = closeIrrelevantReceipts();

	    // A cancellation during the first pass skips the mode pass and its protocol entries.
	    if (!isCancelled()) {    	
	        switch (mode) {
			case SET_CASH_PAID:
			    ProtocolEntry.insert3(RecordType.NONE, -1, "", ContextManager.getString(R.string.lbl_closing) + ": " //$NON-NLS-1$ //$NON-NLS-2$
			    		+ ContextManager.getString(R.string.lbl_closingOpenReceiptsCash) + "..."); //$NON-NLS-1$
				result += markAllOpenReceiptsAsPaid();
			    ProtocolEntry.insert3(RecordType.NONE, -1, "", ContextManager.getString(R.string.lbl_closing) + ": " //$NON-NLS-1$ //$NON-NLS-2$
			    		+ ContextManager.getString(R.string.lbl_closingOpenReceiptsCash) + ". " + ContextManager.getString(R.string.lbl_finished)); //$NON-NLS-1$
				break;
			case CANCEL:
			    ProtocolEntry.insert3(RecordType.NONE, -1, "", ContextManager.getString(R.string.lbl_closing) + ": " //$NON-NLS-1$ //$NON-NLS-2$
			    		+ ContextManager.getString(R.string.lbl_closingOpenReceiptsCancel) + "..."); //$NON-NLS-1$
				// A reason chosen in the dialog takes precedence over the configured default.
				String usedCancelReason = cancelReason != null ? cancelReason : Setting.DALDAFEN_DEFAULT_CANCEL_RECEIPTS_REASON.getValue();
				result += markAllOpenReceiptsAsCanceled(usedCancelReason);
			    ProtocolEntry.insert3(RecordType.NONE, -1, "", ContextManager.getString(R.string.lbl_closing) + ": " //$NON-NLS-1$ //$NON-NLS-2$
			    		+ ContextManager.getString(R.string.lbl_closingOpenReceiptsCancel) + ". " + ContextManager.getString(R.string.lbl_finished)); //$NON-NLS-1$
				break;
			// CANCEL_AND_REOPEN and any other mode get no second pass.
			default:
		}
	    }

		return result;
	}
}

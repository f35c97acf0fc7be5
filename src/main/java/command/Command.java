/*
 * Abstract base for commands run from an activity. init binds the activity and a CommandListener
 * and clears per-run state. Subclasses implement execute and getState and report progress through
 * notifyStart and notifyDone. The receipt is loaded lazily and cached until init or setReceipt
 * changes it.
 */
package command;

import android.content.Intent;

import app.core.AppLog;
import app.dialogs.BaseThemedActivity;
import app.model.Receipt;
import app.ui2.ActivityResultListener;

/**
 * ein Command soll folgende Methoden bereitstellen
 *  - Commandname ausgeben (fuer Menueliste zB)
 *  - Zustand ausgeben
 */


public abstract class Command implements ActivityResultListener {
	
	/**
	 * Set only by init, and subclasses use it to show dialogs and start screens, so init must run
	 * before execute.
	 */
	protected BaseThemedActivity activity = null;
	
	private CommandListener listener = null;
	private Receipt receipt = null;

	private boolean suppressed = false;
	
	public void onEvent(Object obj) {
		execute();
	}

	public CommandListener getListener() {
		return listener;
	}

	/**
	 * With no receipt cached, this loads the receipt with id -1 and caches it, so it never returns
	 * null unless findById does.
	 */
	public Receipt getReceipt() {
		if(receipt == null) {
			receipt = Receipt.findById(-1);
		}
		return receipt;
	}


	public String getTitle() {
		return null;
	}

	/**
	 * Resets the receipt and the suppressed flag so nothing carries over from an earlier run. A
	 * null listener is only logged, and later notifications are then dropped.
	 */
	public void init(BaseThemedActivity activity,CommandListener listener) {
		this.activity = activity;
		receipt = null;
		suppressed = false;
		this.listener = listener;
		if(listener == null) {
			AppLog.warnTagged("Speedy", "Command.init: listener for " + this + " is null!");
		}
	}

	public boolean isApplicable() {
		return true;
	}

	public boolean requiresConfirmation() {
		return false;
	}

	public boolean isCancelable() {
		return true;
	}

	public boolean isSuppressed() {
		return suppressed;
	}

	protected void notifyDone() {
		if(listener != null) {
			listener.onCommandFinished(this);
		}
	}

	protected void notifyStart() {
		if(listener != null) {
			listener.onCommandStarted(this);
		}
	}

	/**
	 * A null argument is replaced by the receipt with id -1. A receipt with the same id as the
	 * cached one keeps the cached instance.
	 */
	public void setReceipt(Receipt receipt) {
		if(receipt == null) {
			receipt = Receipt.findById(-1);
		}
		if(this.receipt != null && this.receipt.getId() == receipt.getId()) {
			return;// Beleg haette sich nicht aendern muessen??
		}
		this.receipt = receipt;
	}

	public void setReceiptById(long receiptId) {
		setReceipt(Receipt.findById(receiptId));
	}

	public void setSuppressed(boolean suppressed) {
		this.suppressed = suppressed;
	}

	public void onDetach() {
	}
	public abstract void execute();
	
	public abstract int getState();

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// by default do nothing...
	}

}

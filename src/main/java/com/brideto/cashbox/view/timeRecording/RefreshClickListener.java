/*
 * Handles the refresh button on the cashbox selection control of TasksActivity. A click shows a
 * waiting dialog with a spinner and asks Cashbox to reload its list. When the callback arrives,
 * the dialog is closed, the selection entries are reloaded and any pending edits are written into
 * the current task. The details panel is then redrawn and the selection dialog reopened, so the
 * user picks from the fresh list.
 */
package com.brideto.cashbox.view.timeRecording;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.SelectionButtonWithLabel;

import app.model.Cashbox;
import app.model.RecordType;

import app.ui2.DefaultActionDialog;
import app.ui2.ToastHelper;

import app.util.Message;

class RefreshClickListener implements SelectionButtonWithLabel.AdditionalButtonListener {
	final TasksActivity activity;

	RefreshClickListener(TasksActivity tasksActivity) {
		this.activity = tasksActivity;
	}

	@Override
	public void onAdditionalButtonClick() {
		final DefaultActionDialog dlg = new DefaultActionDialog( activity.asBaseActivity());
		dlg.showSpinner(true);
		dlg.setMessageRes(R.string.lbl_waitForResponse);
		dlg.show();

		Cashbox.refreshCashboxList(activity, status -> finishRefresh(RefreshClickListener.this, dlg, status));
	}

	public static void finishRefresh(RefreshClickListener listener, final DefaultActionDialog dlg, Message status) {
		listener.handleRefreshResult(dlg, status);
	}

	/*
	 * die Liste der Arbeitsplätze aktualisieren und dann die Auswahlliste neu anzeigen
	 */
	private void handleRefreshResult(final DefaultActionDialog dlg, Message status) {
		// Returns before dismissing the dialog or touching any view when the activity is already
		// closing, since the callback can arrive after the screen was left.
		if(activity.isFinishing()) return;
		dlg.dismiss();
		
		if(status.isProblem()) {
			ToastHelper.showStatus(activity.asBaseActivity(), status);
		}

		activity.cashboxesSelectionBtn.setEntities(RecordType.CASHBOX, Cashbox.collectCashboxNames(false, true), null);
		activity.saveFieldsToCurrentTask();
		activity.updateDetailsPanel();
		activity.cashboxesSelectionBtn.openSelectionDialog();
	}
}

/*
 * Handles the refresh button on the cash-box selection of CustomersActivity. It shows a waiting
 * dialog and asks Cashbox to reload the cash-box list. When the answer arrives it closes the
 * dialog, reports any problem, loads the fresh names into the selection, redraws the customer and
 * reopens the selection.
 */
package com.brideto.cashbox.view.customers;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.SelectionButtonWithLabel;

import app.model.Cashbox;
import app.model.RecordType;
import app.ui2.DefaultActionDialog;
import app.ui2.ToastHelper;
import app.util.Message;

class CashboxRefreshListener implements SelectionButtonWithLabel.AdditionalButtonListener {
    final CustomersActivity activity;

    CashboxRefreshListener(CustomersActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdditionalButtonClick() {
        final DefaultActionDialog confirmDialog = new DefaultActionDialog(activity.asBaseActivity());
        confirmDialog.showSpinner(true);
        confirmDialog.setMessageRes(R.string.lbl_waitForResponse);
        confirmDialog.show();

        Cashbox.refreshCashboxList(activity, message -> onSyncResult(confirmDialog, message));
    }

    void onSyncResult(final DefaultActionDialog confirmDialog, final Message message) {
        // The result can arrive after the activity started finishing; in that case only the
        // waiting dialog is closed, unless the destroyed activity has already removed its window.
        if (activity.isFinishing()) {
            if (!activity.isDestroyed()) {
                confirmDialog.dismiss();
            }
            return;
        }
        confirmDialog.dismiss();
        if (message.isProblem()) {
            ToastHelper.showStatus(activity.asBaseActivity(), message);
        }
        // Pending edits are saved after the names are replaced and before refreshDetails, because
        // refreshDetails overwrites the form from the customer object.
        activity.getCashboxesSelection().setEntities(
                RecordType.CASHBOX, Cashbox.collectCashboxNames(false, true), null);
        activity.saveFieldsToCustomer();
        activity.refreshDetails();
        activity.getCashboxesSelection().openSelectionDialog();
    }
}

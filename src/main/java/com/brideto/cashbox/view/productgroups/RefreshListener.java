/*
 * Handles the refresh button beside the cashbox selector. It shows a wait spinner, asks
 * Cashbox.refreshCashboxList for fresh data, and in the callback reloads the cashbox names,
 * redraws the form and reopens the selection dialog.
 */
package com.brideto.cashbox.view.productgroups;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.SelectionButtonWithLabel;

import java.util.function.Consumer;

import app.model.Cashbox;
import app.model.RecordType;

import app.util.Message;

import app.ui2.DefaultActionDialog;
import app.ui2.ToastHelper;

class RefreshListener implements SelectionButtonWithLabel.AdditionalButtonListener {
    final ProductGroupsActivity activity;

    RefreshListener(ProductGroupsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdditionalButtonClick() {
        final DefaultActionDialog progressDialog = new DefaultActionDialog(activity.asBaseActivity());
        progressDialog.showSpinner(true);
        progressDialog.setMessageRes(R.string.lbl_waitForResponse);
        progressDialog.show();
        Cashbox.refreshCashboxList(activity, new Consumer<Message>() {
            @Override
            public void accept(Message t) {
                onRefreshFinished(progressDialog, t);
            }
        });
    }

    private void onRefreshFinished(final DefaultActionDialog progressDialog, Message status) {
        // All UI work is skipped when the activity is already finishing.
        if (!activity.isFinishing()) {
            progressDialog.dismiss();
            // The spinner closes in every case, but the status is shown only when it is a problem.
            if (status.isProblem()) {
                ToastHelper.showStatus(activity.asBaseActivity(), status);
            }
            activity.getCashboxesButton()
                .setEntities(RecordType.CASHBOX, Cashbox.collectCashboxNames(false, true), null);
            // Saving before showDetails keeps pending form edits, because showDetails rewrites the
            // cashbox selection from currentGroup.
            activity.saveForm();
            activity.showDetails();
            activity.getCashboxesButton()
                .openSelectionDialog();
        }
    }
}

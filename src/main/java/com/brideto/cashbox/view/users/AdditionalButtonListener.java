/*
 * Refreshes the cashbox list when the extra button of the cashbox selection is pressed. A waiting
 * dialog with a spinner is shown and Cashbox.refreshCashboxList runs with a callback.
 * onRequestFinished then closes the dialog, reports any problem, reloads the cashbox names into
 * the selection button and reopens its selection dialog.
 */
package com.brideto.cashbox.view.users;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.SelectionButtonWithLabel;

import app.model.Cashbox;
import app.model.RecordType;

import app.ui2.DefaultActionDialog;
import app.ui2.ToastHelper;

import app.util.Message;

class AdditionalButtonListener implements SelectionButtonWithLabel.AdditionalButtonListener {
    final UsersActivity activity;

    AdditionalButtonListener(UsersActivity activity) {
        this.activity = activity;
    }

    void onRequestFinished(final DefaultActionDialog dialog, Message e) {
        // Nothing is touched once the activity is finishing. Pending edits are stored before
        // refreshFields so that redrawing from the model does not drop them.
        if (!activity.isFinishing()) {
            dialog.dismiss();
            if (e.isProblem()) {
                ToastHelper.showStatus(activity.asBaseActivity(), e);
            }
            UsersActivity.getCashboxesSelection(activity).setEntities(RecordType.CASHBOX, Cashbox.collectCashboxNames(false, true), null);
            UsersActivity.storeEditedFields(activity);
            UsersActivity.refreshFields(activity);
            UsersActivity.getCashboxesSelection(activity).openSelectionDialog();
        }
    }

    @Override
    public void onAdditionalButtonClick() {
        final DefaultActionDialog dialog = new DefaultActionDialog(activity.asBaseActivity());
        dialog.showSpinner(true);
        dialog.setMessageRes(R.string.lbl_waitForResponse);
        dialog.show();

        Cashbox.refreshCashboxList(activity, message -> onRequestFinished(dialog, message));
    }
}

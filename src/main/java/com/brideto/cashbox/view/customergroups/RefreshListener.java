/*
 * Handles the refresh button of the cashbox selection: shows a wait dialog, asks
 * Cashbox.refreshCashboxList to reload the list and, when the result arrives, reloads the button's
 * entities, commits pending edits, refills the form and reopens the selection dialog.
 */
package com.brideto.cashbox.view.customergroups;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.SelectionButtonWithLabel;

import app.model.Cashbox;
import app.model.RecordType;
import app.ui2.DefaultActionDialog;
import app.ui2.ToastHelper;
import app.util.Message;

class RefreshListener implements SelectionButtonWithLabel.AdditionalButtonListener {
  final CustomerGroupsActivity activity;

  RefreshListener(CustomerGroupsActivity activity) {
    this.activity = activity;
  }

  private void onRefreshResult(DefaultActionDialog waitDialog, Message message) {
    // The result may arrive after the user has left the screen, so nothing is touched once the
    // activity is finishing.
    if (!activity.isFinishing()) {
      waitDialog.dismiss();
      if (message.isProblem()) {
        // provide some information to the user
        ToastHelper.showStatus(activity.asBaseActivity(), message);
      }
      CustomerGroupsActivity.getCashboxesSelectionButton(activity)
          .setEntities(RecordType.CASHBOX, Cashbox.collectCashboxNames(false, true), null);
      // Pending edits are saved before updateDetails refills the form, so they are not overwritten
      // by the group's stored values.
      CustomerGroupsActivity.saveFields(activity);
      CustomerGroupsActivity.updateDetails(activity);
      CustomerGroupsActivity.getCashboxesSelectionButton(activity).openSelectionDialog();
    }
  }

  @Override
  public void onAdditionalButtonClick() {
    final DefaultActionDialog waitDialog = new DefaultActionDialog(activity.asBaseActivity());
    waitDialog.showSpinner(true);
    waitDialog.setMessageRes(R.string.lbl_waitForResponse);
    waitDialog.show();
    Cashbox.refreshCashboxList(activity, message -> onRefreshResult(waitDialog, (Message) message));
  }
}

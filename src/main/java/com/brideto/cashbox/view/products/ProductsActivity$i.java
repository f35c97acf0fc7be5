/*
 * Listens for the extra button of the cashbox selection button. It shows a spinner dialog and asks
 * Cashbox.refreshCashboxList for fresh data, passing a ResponseConsumer that calls
 * forwardResponse. handleResponse then closes the dialog, shows a toast for a problem response,
 * reloads the button's cashbox names, saves and updates the form and reopens the selection dialog.
 */
package com.brideto.cashbox.view.products;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.SelectionButtonWithLabel;

import app.model.Cashbox;
import app.model.RecordType;

import app.util.Message;

import app.ui2.DefaultActionDialog;
import app.ui2.ToastHelper;

class ProductsActivity$i implements SelectionButtonWithLabel.AdditionalButtonListener {
    final ProductsActivity activity;

    ProductsActivity$i(ProductsActivity element) {
        this.activity = element;
    }

    @Override
    public void onAdditionalButtonClick() {
        DefaultActionDialog dlg = new DefaultActionDialog(activity.asBaseActivity());
        dlg.showSpinner(true);
        dlg.setMessageRes(R.string.lbl_waitForResponse);
        dlg.show();

        Cashbox.refreshCashboxList(activity, new ResponseConsumer(this, dlg));
    }

    public static void forwardResponse(ProductsActivity$i listener, DefaultActionDialog dialog, Message response) {
        listener.handleResponse(dialog, response);
    }

    private void handleResponse(DefaultActionDialog dlg, Message response) {
        // The activity's views are not touched once it is finishing, and the dialog is left as it
        // is.
        if(activity.isFinishing()) {
            return;
        }
        dlg.dismiss();
        if(response.isProblem()) {
            ToastHelper.showStatus(activity.asBaseActivity(), response);
        }
        // The names are reloaded even after a problem response, so the list shows whatever
        // collectCashboxNames returns at this point.
        ProductsActivity.getCashboxesSelectionBtn(activity).setEntities(RecordType.CASHBOX, Cashbox.collectCashboxNames(false, true), null);
        ProductsActivity.saveForm(activity);
        ProductsActivity.updateForm(activity);
        ProductsActivity.getCashboxesSelectionBtn(activity).openSelectionDialog();
    }
}

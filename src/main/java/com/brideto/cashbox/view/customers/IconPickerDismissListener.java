/*
 * Applies the image chosen in an AssetImageSelectionDialog to the customer shown by
 * CustomersActivity when the dialog closes, then redraws the details and reloads the list so both
 * show it.
 */
package com.brideto.cashbox.view.customers;

import android.content.DialogInterface;

import app.dialogs.AssetImageSelectionDialog;

class IconPickerDismissListener implements DialogInterface.OnDismissListener {
    final CustomersActivity activity;
    final AssetImageSelectionDialog dialog;

    IconPickerDismissListener(CustomersActivity activity, AssetImageSelectionDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onDismiss(DialogInterface d) {
        String selectedImage = dialog.getSelectedImage();
        activity.getCustomer().setImagePath(selectedImage);
        activity.refreshDetails();
        activity.reloadListKeepPosition();
    }
}

/*
 * When the asset image dialog closes, copies the chosen image into the activity's selected user,
 * then refreshes the detail fields and the user list so both show it.
 */
package com.brideto.cashbox.view.users;

import android.content.DialogInterface;

import app.dialogs.AssetImageSelectionDialog;

class ImageDialogDismissListener implements DialogInterface.OnDismissListener {
    final UsersActivity activity;
    final AssetImageSelectionDialog dialog;

    ImageDialogDismissListener(UsersActivity activity, AssetImageSelectionDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        String imageName = dialog.getSelectedImage();
        UsersActivity.getSelectedUser(activity).setImagePath(imageName);
        UsersActivity.refreshFields(activity);
        UsersActivity.refreshListView(activity);
    }
}

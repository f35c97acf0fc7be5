/*
 * Shows one confirmation dialog that asks the user to type a phrase and, if the phrase matches,
 * wipes all stored data through DbManager. The activity has no layout of its own. The dialog's
 * dismiss listener decides the outcome, shows a toast and then finishes the activity, so every way
 * of closing the dialog also ends the screen.
 */
package com.brideto.cashbox.view.settings;

import android.content.DialogInterface;
import android.os.Bundle;

import com.brideto.cashbox.samposone.R;

import app.db.DbManager;
import app.dialogs.BaseThemedActivity;
import app.ui2.ActionDialog;
import app.ui2.ToastHelper;

public class ApplicationClearDataActivity extends BaseThemedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        enableThemeOverlay();

        super.onCreate(savedInstanceState);

        final ActionDialog dialog = new ActionDialog(ApplicationClearDataActivity.this);
        dialog.setTitle(R.string.lbl_deleteAllData);
        dialog.setTitleIconRes(R.drawable.stop);
        // The warning text carries a $1 placeholder, which is replaced by the confirmation phrase
        // so the user sees exactly what to type.
        dialog.setMessage(getString(R.string.txt_deleteAllDataWarning).replace("$1", getString(R.string.lbl_deleteAllDataConfirmASCII)));
        dialog.showInputField(true);
        dialog.setInputLabelRes(0);
        dialog.setNeutralButtonTextRes(R.string.lbl_cancel);
        dialog.setActionButtonTextRes(R.string.lbl_deleteExclamation);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Only result code 3 leads to the phrase check; any other result goes straight to
                // finish() and nothing is deleted. The typed text is trimmed and upper-cased, so
                // case and surrounding spaces do not matter.
                if(dialog.getResultCode() == 3) {
                    // the typed phrase must match the confirmation phrase before all data is wiped
                    if(dialog.getInputText().toUpperCase().trim().equals(getString(R.string.lbl_deleteAllDataConfirmASCII).toUpperCase()) )  {
                        DbManager.wipeAllData();
                        ToastHelper.showMessage(asBaseActivity(), R.string.txt_deleteAllDataSuccess);
                    } else {
                        ToastHelper.showMessage(asBaseActivity(), R.string.txt_wrongPhrase);
                    }
                }
                // The dialog is the whole screen, so the screen closes with it either way.
                finish();
            }
        });

        dialog.show();
    }
}

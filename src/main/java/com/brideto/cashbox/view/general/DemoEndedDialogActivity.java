package com.brideto.cashbox.view.general;

import android.os.Bundle;

import com.brideto.cashbox.samposone.R;

import app.dialogs.BaseThemedActivity;
import app.ui2.ActionDialog;

/**
 * Tells the user that the demo period of the licence features has ended. LicenseManager starts
 * it when the demo time runs out; closing the message closes the screen.
 */
public class DemoEndedDialogActivity extends BaseThemedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getTheme().applyStyle(R.style.Local_Theme_Dialog, true);

        ActionDialog dialog = new ActionDialog(this);
        dialog.setTitle(R.string.lbl_demo);
        dialog.setTitleIconRes(R.drawable.warning);
        dialog.setMessageRes(R.string.txt_demoPeriodEnded);
        dialog.setActionButtonTextRes(R.string.lbl_OK);
        dialog.setOnDismissListener(dialogInterface -> finish());
        dialog.show();
    }
}

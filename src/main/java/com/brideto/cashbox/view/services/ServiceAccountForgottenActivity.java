/*
 * Collects an account name, a new password entered twice and a free-text message, and submits them
 * through ServiceAccountManagement as a password recovery request. The request returns its Message
 * directly, so the outcome is handled inside the click. A problem is shown and the form stays
 * open; success is shown for 2500 ms, sets RESULT_OK and closes the activity. The name field is
 * prefilled from the stored service account name when the screen is created.
 */
package com.brideto.cashbox.view.services;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;

import app.dialogs.BaseThemedActivity;
import app.model.Setting;
import app.payment.ServiceAccountManagement;
import app.ui2.ToastHelper;
import app.util.Message;

public class ServiceAccountForgottenActivity extends BaseThemedActivity {

	private EditTextWithLabel accountNameEdit;
	private EditTextWithLabel accountPasswordEdit;
	private EditTextWithLabel accountPasswordRepeatEdit;
	private EditTextWithLabel messageEdit;
	
	private void onCloseBtnClick(View v) {
		finish();
	}
	
	private void onSendBtnClick(View v) {
		String accountName = accountNameEdit.getText().toString();
		String accountPassword = accountPasswordEdit.getText().toString();
		String accountPasswordRepeat = accountPasswordRepeatEdit.getText().toString();
		String message = messageEdit.getText().toString();
		// The outcome is known as soon as this call returns; no callback is involved.
		Message m = ServiceAccountManagement.sendPasswordRecoveryRequest(this, accountName, accountPassword, accountPasswordRepeat, message);
		if(m.isProblem()) {
			// On a problem the form stays open with all entered values, so the user can correct
			// them and send again.
			ToastHelper.showStatusWithDuration(this, m, 0);
		}
		else {
			ToastHelper.showStatusWithDuration(this, m, 2500);
			// RESULT_OK lets a caller that started this screen for a result see that the request
			// was accepted.
			setResult(RESULT_OK);
			finish();
		}
	}
	
   @Override
   public void onCreate(Bundle savedInstanceState) {
   	enableThemeOverlay();
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_services_account_forgotten);
      
      TextView titleView = findViewById(R.id.titleTextView);
      accountNameEdit = findViewById(R.id.accountNameEditText);
      accountPasswordEdit = findViewById(R.id.accountPasswordEditText);
      accountPasswordRepeatEdit = findViewById(R.id.accountPasswordRepeatEditText);
      messageEdit = findViewById(R.id.messageTextView);
      ButtonWithScaledImage sendBtn = findViewById(R.id.sendBtn);
      ButtonWithScaledImage closeBtn = findViewById(R.id.closeBtn);

      String title = getString(R.string.lbl_password) + " " + getString(R.string.lbl_passwordForgotten);
      titleView.setText(title);
      // Prefilled with the stored account name, so the user usually only has to enter the
      // passwords and the message.
      accountNameEdit.setText(Setting.SERVICE_ACCOUNT_NAME.getValue());
      
      sendBtn.setOnClickListener(v -> onSendBtnClick(v));
      closeBtn.setOnClickListener(v -> onCloseBtnClick(v));

   }
   
	
}

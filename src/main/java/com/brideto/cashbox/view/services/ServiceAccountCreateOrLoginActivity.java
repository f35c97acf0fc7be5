/*
 * Lets the user either create a central service account or log in to one, and picks the form from
 * the integer "mode" intent extra: 1 or a missing extra means create, any other value means login.
 * The go-ahead button reads the entered fields and hands them to ServiceAccountManagement,
 * together with a consumer object built from this activity. Results come back through the static
 * onCreateResult and onLoginResult methods, which pass them to instance handlers. Both handlers
 * ignore results once the activity is finishing. A problem is shown for 2500 ms and the form stays
 * open; success is shown for 900 ms and closes the activity.
 */
package com.brideto.cashbox.view.services;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;

import app.dialogs.BaseThemedActivity;
import app.payment.ServiceAccountManagement;
import app.services.AccountCreateConsumer;
import app.services.AccountLoginConsumer;
import app.ui2.ActionDialog;
import app.ui2.ToastHelper;
import app.util.Message;

/*
 * - Activity zum Anlegen oder Login für einen zentralen Account
 */
public class ServiceAccountCreateOrLoginActivity extends BaseThemedActivity {

	/**
	 * 1 selects account creation and any other value selects login; onCreate overwrites it from
	 * the intent before any click can read it.
	 */
	private int mode = 1;
	private EditTextWithLabel accountNameEdit;
	private EditTextWithLabel accountPasswordEdit;
	private EditTextWithLabel accountPasswordRepeatEdit;
	
	/**
	 * Spinner that is only shown while an account is being created; handleCreateResult sets it
	 * back to null.
	 */
	private ActionDialog progressDialog;
	
	private void createAccount() {
		String accountName = accountNameEdit.getText().toString();
		String accountPassword = accountPasswordEdit.getText().toString();
		String accountPasswordRepeat = accountPasswordRepeatEdit.getText().toString();

		// The dialog is shown before the request starts, so it is already visible when a result
		// arrives. It is cancelable, so the user can dismiss it while waiting.
		progressDialog = new ActionDialog(this);
		progressDialog.setCancelable(true);
		progressDialog.setMessage(getString(R.string.txt_servicesAccountCreateProgress));
		progressDialog.showSpinner(true);
		progressDialog.show();
		ServiceAccountManagement.createAccount(this, accountName, accountPassword, accountPasswordRepeat, new AccountLoginConsumer(this));
	}

	/**
	 * Static bridge that lets a consumer holding only an activity reference deliver a result to
	 * the instance handler.
	 */
	public static void onCreateResult(ServiceAccountCreateOrLoginActivity activity, Message m) {
		activity.handleCreateResult(m);
	}

	private void handleLoginResult(Message m) {
		if (isFinishing()) { // Activity is already closing
			return;
		}
		// A problem keeps the form open so the input can be corrected; only a result without a
		// problem closes the activity.
		if(m.isProblem()) {
			ToastHelper.showStatusWithDuration(asBaseActivity(), m, 2500);
		}
		else {
			ToastHelper.showStatusWithDuration(asBaseActivity(), m, 900);
			this.finish();
		}
	}
	
	public static void onLoginResult(ServiceAccountCreateOrLoginActivity activity, Message m) {
		activity.handleLoginResult(m);
	}

	private void loginAccount() {
		String accountName = accountNameEdit.getText().toString();
		String accountPassword = accountPasswordEdit.getText().toString();
		ServiceAccountManagement.loginWithPassword(this, accountName, accountPassword, new AccountCreateConsumer(this));
	}
	
	private void handleCreateResult(Message m) {
		if (isFinishing()) { // Activity is already closing
			return;
		}
		// dismiss can throw IllegalArgumentException when the dialog is no longer attached to a
		// window. The exception is swallowed so the result message is still shown.
		try {
			if ( progressDialog != null && progressDialog.isShowing() ) {
				progressDialog.dismiss();
			}
		}
		catch (IllegalArgumentException e) {
			// nur Absturz verhindern
		}
		// Reset whether or not the dismiss succeeded, so a later create builds a fresh dialog.
		progressDialog = null;
		if(m.isProblem()) {
			ToastHelper.showStatusWithDuration(this, m, 2500);
		}
		else {
			ToastHelper.showStatusWithDuration(this, m, 900);
			this.finish();
		}
	}

	private void openForgottenPassword(View view) {
		startActivity(new Intent(asBaseActivity(), ServiceAccountForgottenActivity.class));
	}
	
	/**
	 * Dispatches on the mode fixed in onCreate: 1 creates an account and anything else logs in.
	 */
	private void onGoAheadClick(View v) {
		if(mode != 1) {
			loginAccount();
		}
		else {
			createAccount();
		}
	}
	
	private void onCloseBtnClick(View v) {
		finish();
	}

   @Override
   public void onCreate(Bundle savedInstanceState) {
   	enableThemeOverlay();
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_services_account_create);
      
      TextView titleView = findViewById(R.id.titleTextView);
      TextView descView = findViewById(R.id.descriptionTextView);
      accountNameEdit = findViewById(R.id.accountNameEditText);
      accountPasswordEdit = findViewById(R.id.accountPasswordEditText);
      accountPasswordRepeatEdit = findViewById(R.id.accountPasswordRepeatEditText);
      ButtonWithScaledImage forgottenBtn = findViewById(R.id.forgottenBtn);
      ButtonWithScaledImage goAheadBtn = findViewById(R.id.goAheadBtn);
      ButtonWithScaledImage closeBtn = findViewById(R.id.closeBtn);
      
      // A missing extra falls back to 1, so starting this activity without a mode opens the create
      // form.
      mode = getIntent().getIntExtra("mode", 1);
      if(mode != 1) { // login
    	  // Login needs no repeated password, so that field is set to GONE, which also frees its
    	  // space in the layout.
    	  accountPasswordRepeatEdit.setVisibility(View.GONE);
    	  titleView.setText(R.string.lbl_login);
    	  descView.setText(R.string.txt_servicesAccountLoginDesc);
    	  // The label joins two string resources with a space and adds a question mark.
    	  String btnText =  getString(R.string.lbl_password) + " " + getString(R.string.lbl_passwordForgotten) + "?";
    	  forgottenBtn.setText(btnText);
    	  forgottenBtn.setOnClickListener(v -> openForgottenPassword(v));
    	  forgottenBtn.setVisibility(View.VISIBLE);
    	  goAheadBtn.setText(R.string.lbl_login);
      }
      else { // create account
    	  titleView.setText(R.string.lbl_servicesAccountCreate);
    	  descView.setText(R.string.txt_servicesAccountCreateDesc);
      	  // The create form shows the repeat field and hides the forgotten-password button.
      	  accountPasswordRepeatEdit.setVisibility(View.VISIBLE);
    	  forgottenBtn.setVisibility(View.GONE);
    	  goAheadBtn.setText(R.string.lbl_servicesAccountCreate);
      }
    
      goAheadBtn.setOnClickListener(v -> onGoAheadClick(v));
      closeBtn.setOnClickListener(v -> onCloseBtnClick(v));

   }
   
	
}

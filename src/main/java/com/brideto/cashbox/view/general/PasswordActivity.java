package com.brideto.cashbox.view.general;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import app.devices.printing.PasswordUtil;
import app.dialogs.BaseThemedActivity;

/**
 * Password prompt started for a result. Extras: message and pwhint (string resources), pwcompare
 * (the stored password; without it a new password is entered), pwEncode (pwcompare holds the
 * PasswordUtil hash of the password), allowExit, dimBackground and payloadLong. RESULT_OK comes
 * only for a matching password, or for any new one, with the entered text as "pw" and payloadLong
 * echoed (-1 if none was given); leaving gives RESULT_CANCELED.
 */
public class PasswordActivity extends BaseThemedActivity {
    private EditText passwordInput;
    private TextView hintTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getTheme().applyStyle(R.style.Local_Theme_Dialog, true);
        setContentView(R.layout.activity_password);

        TextView messageTextView = findViewById(R.id.messageTextView);
        passwordInput = findViewById(R.id.passwordTextInput);
        hintTextView = findViewById(R.id.hintTextView);

        int message = getIntent().getIntExtra("message", 0);
        if (message != 0) {
            messageTextView.setText(message);
        }
        findViewById(R.id.exitBtn).setVisibility(getIntent().getBooleanExtra("allowExit", false) ? View.VISIBLE : View.GONE);
        findViewById(R.id.rootLayout).setBackgroundColor(getColor(
                getIntent().getBooleanExtra("dimBackground", true) ? R.color.my_transparent_semi_black_light : R.color.my_transparent));
    }

    public void onOkBtnClick(View view) {
        String password = passwordInput.getText().toString();
        String comparePassword = getIntent().getStringExtra("pwcompare");
        if (comparePassword != null) {
            String enteredPassword = getIntent().getBooleanExtra("pwEncode", false) ? PasswordUtil.hashPassword("", password) : password;
            if (!enteredPassword.equals(comparePassword)) {
                // A wrong password stays on the prompt and shows the hint where to get help.
                passwordInput.setText("");
                int hint = getIntent().getIntExtra("pwhint", 0);
                hintTextView.setText(getString(R.string.txt_passwordInvalid) + (hint != 0 ? "\n" + getString(hint) : ""));
                hintTextView.setVisibility(View.VISIBLE);
                return;
            }
        }
        setResult(RESULT_OK, new Intent().putExtra("pw", password).putExtra("payloadLong", getIntent().getLongExtra("payloadLong", -1)));
        finish();
    }

    public void onExitBtnClick(View view) {
        setResult(RESULT_CANCELED, new Intent().putExtra("payloadLong", getIntent().getLongExtra("payloadLong", -1)));
        finish();
    }

    /**
     * Back leaves only where leaving is allowed.
     */
    @Override
    public void onBackPressed() {
        if (getIntent().getBooleanExtra("allowExit", false)) {
            onExitBtnClick(null);
        }
    }
}

/*
 * Shows recent system log output in a text view with the newest line on top. The log loads on
 * create and again on each refresh click; the close click finishes the activity.
 */
package com.brideto.cashbox.view.basicsettings;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import app.dialogs.BaseThemedActivity;

public class CatlogActivity extends BaseThemedActivity {

    private TextView logView;

    private void loadLogcat() {
        Process process = null;
        BufferedReader bufferedReader = null;
        // This is passed to logcat's -t option, so at most the last 200 entries are read.
        String lines = "200";
        try {
            // -d dumps the buffer and exits, so readLine eventually returns null and the loop
            // ends. -v time prefixes each entry with its timestamp.
            process = Runtime.getRuntime().exec("logcat -d -v time -t " + lines);
            bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            StringBuilder log = new StringBuilder();
            String line;
            // newest entries first
            while ((line = bufferedReader.readLine()) != null) {
                // Inserting each line at position 0 reverses the order; for example, lines A, B, C
                // produce "C\nB\nA\n".
                log.insert(0, line + "\n");
            }
            logView.setText(log.toString());

        } catch (Exception e) {
            // Only the exception's class is logged, and the view keeps whatever text it showed
            // before.
            AppLog.errorTagged("Speedy", "Exception during read logcat " + e.getClass().toString());
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception ignored) {
                }
            }
            // The process is destroyed even after a full read, and also on failure if exec itself
            // succeeded.
            if (process != null) {
                process.destroy();
            }
        }
    }

    public void onCloseBtnClick(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.applyTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catlog);
        logView = findViewById(R.id.logText);
        loadLogcat();
    }

    public void onRefreshBtnClick(View v) {
        loadLogcat();
    }
}

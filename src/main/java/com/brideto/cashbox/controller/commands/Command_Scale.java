package com.brideto.cashbox.controller.commands;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.brideto.cashbox.model.devices.scale.ScaleManager;
import com.brideto.cashbox.samposone.R;

import q2.BaseCommand;

import r2.AppConfig;

import r4.DisplayUtils;

import app.ui2.BaseActivity;

/**
 * Command that opens a full-screen scale display. It is offered only while the scale is connected.
 */
public class Command_Scale extends BaseCommand {

    @Override
    public void execute() {
        beginExecution();
        Intent intent = new Intent(activity, ShowScaleActivity.class);
        activity.startActivity(intent);
        endExecution();
    }

    @Override
    public int getStatus() {
        // Status 0 means the scale is connected, 1 means it is not.
        return ScaleManager.getInstance().isConnected() ? 0 : 1;
    }

    @Override
    public boolean isAvailable() {
        return ScaleManager.getInstance().isConnected();
    }

    public static class ShowScaleActivity extends BaseActivity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            RelativeLayout relativeLayout = new RelativeLayout(this);
            // 17 is Gravity.CENTER, so the close button sits in the middle of the black screen.
            relativeLayout.setGravity(17);
            relativeLayout.setBackgroundColor(getResources().getColor(R.color.my_black));
            // -1 is MATCH_PARENT for width and height; -2 on the button is WRAP_CONTENT.
            relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));

            Button btnCloseApp = new Button(this);
            btnCloseApp.setText(R.string.lbl_close);
            btnCloseApp.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_simplebutton_neutral));
            btnCloseApp.setCompoundDrawables(getResources().getDrawable(R.drawable.close16), null, null, null);
            btnCloseApp.setPadding(DisplayUtils.dp(30), DisplayUtils.dp(10), DisplayUtils.dp(30), DisplayUtils.dp(10));
            btnCloseApp.setLayoutParams(new ViewGroup.LayoutParams(-2, -2));
            btnCloseApp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Weighing is stopped before finish() so the weighing session does not outlive
                    // this screen.
                    ScaleManager.getInstance().stopWeighing(ShowScaleActivity.this, false);
                    ShowScaleActivity.this.finish();
                }
            });
            relativeLayout.addView(btnCloseApp);
            setContentView(relativeLayout);
            // Weighing starts only after the content view is set, with unit "kg", a zero value and
            // the configured currency code.
            ScaleManager.getInstance().startWeighing(this, "kg", "", 0.0d, AppConfig.CURRENCY.getCode(), null);
        }
    }
}

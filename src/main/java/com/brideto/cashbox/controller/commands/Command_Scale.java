/*
 * Offers a scale screen as a command, usable only while ScaleManager reports a configured driver.
 * execute opens ShowScaleActivity, which builds its layout in code and starts a weighing through
 * the ScaleManager singleton as it is created. It calls stopWeighing before it finishes, whether
 * it is left through its close button or the back key.
 */
package com.brideto.cashbox.controller.commands;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.brideto.cashbox.model.devices.scale.ScaleManager;
import com.brideto.cashbox.samposone.R;

import command.Command;

import app.model.Setting;

import app.ui2.BaseActivity;
import app.ui2.UiUtils;

public class Command_Scale extends Command {

    /**
     * startActivity only queues the launch and returns at once, so notifyDone runs right after the
     * screen is requested, not when weighing ends.
     */
    @Override
    public void execute() {
        notifyStart();
        Intent intent = new Intent(activity, ShowScaleActivity.class);
        activity.startActivity(intent);
        notifyDone();
    }

    /**
     * Returns 0 when a scale driver is configured and 1 otherwise, the same test that isApplicable
     * uses.
     */
    @Override
    public int getState() {
        return ScaleManager.isDriverConfigured() ? 0 : 1;
    }

    @Override
    public boolean isApplicable() {
        return ScaleManager.isDriverConfigured();
    }

    public static class ShowScaleActivity extends BaseActivity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The whole screen is built here without an XML layout: one black RelativeLayout
            // holding a single close button.
            RelativeLayout relativeLayout = new RelativeLayout(this);
            relativeLayout.setGravity(17);
            relativeLayout.setBackgroundColor(getResources().getColor(R.color.my_black));
            relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));

            Button btnCloseApp = new Button(this);
            btnCloseApp.setText(R.string.lbl_close);
            btnCloseApp.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_simplebutton_neutral));
            btnCloseApp.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.close16), null, null, null);
            btnCloseApp.setPadding(UiUtils.dpToPx(30), UiUtils.dpToPx(10), UiUtils.dpToPx(30), UiUtils.dpToPx(10));
            btnCloseApp.setLayoutParams(new ViewGroup.LayoutParams(-2, -2));
            btnCloseApp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // stopWeighing is given this activity and is called before finish, while the
                    // activity is still running.
                    ScaleManager.getInstance().stopWeighing(ShowScaleActivity.this, false);
                    ShowScaleActivity.this.finish();
                }
            });
            relativeLayout.addView(btnCloseApp);
            setContentView(relativeLayout);
            // Weighing starts only after setContentView, with the configured currency and the unit
            // "kg"; the empty strings and zeros are passed as they stand.
            ScaleManager.getInstance().weighProduct(this, null, Setting.CURRENCY.getValue(), "kg", "", "", 0.0d, 0.0d, 0);
        }

        @Override
        public void onBackPressed() {
            // Leaving with the back button also stops weighing, as the close button does.
            ScaleManager.getInstance().stopWeighing(this, false);
            super.onBackPressed();
        }
    }
}

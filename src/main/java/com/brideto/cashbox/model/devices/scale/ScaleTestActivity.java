/*
 * Test screen that starts the scale when it is created and offers one close button that disables
 * it again. onCreate builds a black full-size RelativeLayout in code, centers a themed close
 * button in it and only then calls ScaleManager.enableScale with the configured currency; the
 * button's handler calls disableScale and finishes the activity.
 */
package com.brideto.cashbox.model.devices.scale;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonWithScaledImage;

import app.dialogs.BaseThemedActivity;

import app.model.Setting;

import app.ui2.UiUtils;

public class ScaleTestActivity extends BaseThemedActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout rlRoot = new RelativeLayout(this);
        rlRoot.setGravity(Gravity.CENTER);
        rlRoot.setBackgroundColor(getResources().getColor(R.color.my_black));
        rlRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ButtonWithScaledImage btnClose = new ButtonWithScaledImage(this);
        btnClose.setText(R.string.lbl_close);
        btnClose.setBackground(UiUtils.getDrawable(this, R.drawable.background_simplebutton_neutral));
        btnClose.setDrawables(UiUtils.getDrawable(this, R.drawable.close), null, null, null);
        btnClose.setPadding(UiUtils.dpToPixels(this, 30), UiUtils.dpToPixels(this, 10), UiUtils.dpToPixels(this, 30), UiUtils.dpToPixels(this, 10));
        btnClose.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rlRoot.addView(btnClose);

        setContentView(rlRoot);
        btnClose.setOnClickListener(v -> onCloseClicked(ScaleTestActivity.this, v));
        // This runs on every creation of the activity, including recreation, so each new instance
        // enables the scale again.
        ScaleManager.getInstance().enableScale(this, Setting.CURRENCY.getValue());
    }

    private void onCloseClicked(Context context, View v) {
        // disableScale is called before finish(), while this context is still alive.
        ScaleManager.getInstance().disableScale(context, false);
        finish();
    }
}

package com.brideto.cashbox.view.basicsettings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import app.model.AppConfig;
import app.model.LicenseManager;
import app.model.NumberRangeManager;
import app.model.Setting;

import app.util.Message;

import app.dialogs.BaseThemedActivity;

import app.ui2.ActionDialog;
import app.ui2.ToastHelper;

import app.support.RemoteSupport;

/**
 * Zeigt die App-Credits und unterstützt das Durchführen von Remote Support an.
 */
public class CreditsActivity extends BaseThemedActivity {

    private ImageView appIconView;
    private TextView appTitleView;
    private TextView versionView;
    private TextView copyrightView;
    private TextView creditsView;
    private TextView technicalInfoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.applyTheme();
        super.onCreate(savedInstanceState);
        // set layout
        setContentView(R.layout.activity_credits);

        appIconView = findViewById(R.id.appIconImageView);
        appTitleView = findViewById(R.id.appTitleTextView);
        versionView = findViewById(R.id.appVersionTextView);
        copyrightView = findViewById(R.id.appCopyrightTextView);
        creditsView = findViewById(R.id.creditsTextView);
        technicalInfoView = findViewById(R.id.technicalInfoTextView);

        // set data

        appIconView.setImageResource(AppConfig.getIconLargeRes());
        if (AppConfig.getFooterCopyrightRes() != 0) {
            copyrightView.setVisibility(View.VISIBLE);
            copyrightView.setText(getString(AppConfig.getFooterCopyrightRes()));
        } else {
            copyrightView.setVisibility(View.GONE);
        }

        appTitleView.setText(LicenseManager.getEditionText());
        String installedLabel = getString(R.string.lbl_versionInstalled);
        String licensedLabel = getString(R.string.lbl_versionLicensed);
        // Produces two lines, the installed version first and the licensed version second, each
        // after its localized label.
        String version = installedLabel + ": " + LicenseManager.getCurrentVersionName() + "\n" + licensedLabel + ": " + LicenseManager.getLicensedVersion().getVersionName();
        versionView.setText(version);

        // The mask is set before setText because the auto-link mask is applied to URLs when
        // setText is called.
        creditsView.setAutoLinkMask(Linkify.WEB_URLS);
        creditsView.setText(Html.fromHtml(getString(R.string.txt_devCredits)));


        // Builds eight lines joined by "\n". The app namespace line has no label, and both number
        // range lines share one label followed by "min" or "max".
        String technicalInfo =
                getString(R.string.lbl_deviceID) + ": " + LicenseManager.getDeviceId() + "\n" +
                        getString(R.string.lbl_deviceSerialNr) + ": " + LicenseManager.getDeviceSerial() + "\n" +
                        getString(R.string.lbl_cashboxID) + ": " + Setting.CASHBOX_ID.getValue() + "\n" +
                        getString(R.string.lbl_id) + ": " + Setting.APP_UUID.getValue() + "\n" +
                        LicenseManager.getAppNamespace() + "\n" +
                        getString(R.string.lbl_numberRange) + " min: " + NumberRangeManager.getInstance().getMinId() + "\n" +
                        getString(R.string.lbl_numberRange) + " max: " + NumberRangeManager.getInstance().getMaxId() + "\n" +
                        getString(R.string.lbl_licenseKey) + ": " + LicenseManager.getLicenseKey();

        technicalInfoView.setText(technicalInfo);

    }

    public void onCloseBtnClick(View view) {
        finish();
    }

    public void onRunRemoteSupportBtnClick(View view) {

        final ActionDialog supportDialog = new ActionDialog(this);
        supportDialog.setNeutralButtonTextRes(R.string.lbl_cancel);
        supportDialog.setActionButtonTextRes(R.string.lbl_remoteSupport);
        supportDialog.setTitleIconRes(R.drawable.remotesupport);
        supportDialog.setTitle(R.string.lbl_remoteSupport);
        supportDialog.setMessageRes(R.string.txt_remoteSupportStartHint);
        // The listener is attached before show so the result code is read on dismiss.
        supportDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // result code 3: the remote support button was pressed
                if (supportDialog.getResultCode() == 3) {

                    // This dialog is built inside the first dialog's dismiss listener, so it
                    // appears only after the user confirms.
                    final ActionDialog actionDialog = new ActionDialog(CreditsActivity.this.asBaseActivity());
                    // A null message leaves the $4 placeholder empty.
                    actionDialog.setMessage(getRemoteSupportText(CreditsActivity.this, null));
                    actionDialog.setTitleIconRes(R.drawable.remotesupport);
                    actionDialog.setTitle(R.string.lbl_remoteSupport);
                    actionDialog.setNeutralButtonTextRes(R.string.lbl_remoteSupportFinish);
                    actionDialog.showSpinner(true);
                    actionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // result code 4: the finish button was pressed
                            if (actionDialog.getResultCode() == 4) {
                                // Both this finish path and onFinished call Setting.reload.
                                RemoteSupport.getInstance().stop();
                                Setting.reload();
                            }
                        }
                    });
                    actionDialog.show();
                    RemoteSupport remoteSupport = RemoteSupport.getInstance();
                    // The listener is set before start so callbacks raised by the session reach
                    // this dialog.
                    remoteSupport.setListener(new RemoteSupport.RemoteSupportListener() {

                        @Override
                        public void onFinished(Message message) {
                            actionDialog.dismiss();
                            // When the activity is finishing, the settings reload and the toast
                            // are skipped; the dialog is still dismissed.
                            if (!CreditsActivity.this.asBaseActivity().isFinishing()) {
                                Setting.reload();
                                ToastHelper.showStatus(CreditsActivity.this.asBaseActivity(), message);
                            }
                        }

                        @Override
                        public void onMessage(Message message) {
                            actionDialog.setMessage(getRemoteSupportText(CreditsActivity.this, message));
                        }
                    });
                    remoteSupport.start();

                }
            }
        });
        supportDialog.show();
    }

    public void onCatlogBtnClick(View v) {
        Intent catlogIntent = new Intent(this, CatlogActivity.class);
        startActivity(catlogIntent);
    }

    private String formatRemoteSupportText(Message message) {

        // Replaces $1 to $4 in the running text. $3 takes the first four characters of APP_UUID,
        // so "ab12cd" gives "ab12", and a value shorter than four characters throws
        // StringIndexOutOfBoundsException.
        return getString(R.string.txt_remoteSupportRunning).
                replace("$1", Setting.CASHBOX_NAME.getValue()).
                replace("$2", LicenseManager.getDeviceId()).
                replace("$3", Setting.APP_UUID.getValue().substring(0, 4)).
                replace("$4", message != null ? message.getText() : "");

    }

    /**
     * Static entry point used by the anonymous listeners; it delegates to the given activity's
     * formatRemoteSupportText.
     */
    static String getRemoteSupportText(CreditsActivity activity, Message message) {
        return activity.formatRemoteSupportText(message);
    }
}

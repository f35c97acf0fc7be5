/*
 * Shows the device's license state in a popup activity and lets the user enter, activate or
 * deactivate a license key and switch feature demos on and off. updateLicenseViews reads
 * everything from LicenseManager's static state and rebuilds the texts, visibility, colors and
 * switch states. It runs on every resume, after every switch change and after every server answer.
 * Activation and deactivation each show a spinner dialog, register a one-shot status listener with
 * LicenseManager and then start the request; the listener removes itself, dismisses the spinner
 * and redraws. When activation is refused without an HTTP error, a chain of dialogs offers an
 * upgrade or replacing another device, and both reuse the activation listener.
 */
package com.brideto.cashbox.view.basicsettings;

import app.settings.DeviceListAdapter;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.ListViewWithoutSlider;
import com.brideto.commonslib.view.SwitchWithLabel;

import app.model.AppConfig;
import app.model.DaldaFen;
import app.model.LicenseManager;

import app.core.AppLog;

import app.util.Message;
import app.util.Utility;

import app.dialogs.BaseThemedActivity;
import app.dialogs.SelectionDialog;

import app.ui2.ActionDialog;
import app.ui2.ToastHelper;

import app.devices.printing.ContextManager;

import app.network.NetworkManager;

import app.db.DbManager;

import org.joda.time.DateTime;

/**
 * The public button handlers take a single View, the signature Android needs for methods named in
 * a layout's onClick attribute; nothing in this class calls them directly.
 */
public class LicenseActivity extends BaseThemedActivity {

    // UI
    private TextView deviceIdText;
    private TextView deviceSerialText;
    /**
     * Each edition switch maps to one EDITION level, as set by the listeners in onCreate: club 1,
     * pro 2, ECR 3.
     */
    private SwitchWithLabel clubSwitch;
    private SwitchWithLabel ecrSwitch;
    private SwitchWithLabel proSwitch;
    /**
     * Every switch from here on stands for one LicenseManager.Feature, and its listener starts
     * that demo at level 2.
     */
    private SwitchWithLabel scaleSwitch;
    private SwitchWithLabel userMgmtSwitch;
    private SwitchWithLabel networkSwitch;
    private SwitchWithLabel balanceSwitch;
    private SwitchWithLabel paymentSwitch;
    private SwitchWithLabel cloudSignatureSwitch;
    /**
     * updateButtonVisibility shows at most one of the activate and deactivate buttons, and never
     * either one while the key input is empty.
     */
    private ButtonWithScaledImage activateButton;
    private ButtonWithScaledImage deactivateButton;
    private ButtonWithScaledImage buyButton;
    private View purchaseUpgradeInfoView;
    private View demoImageView;
    private TextView demoInfoText;
    /**
     * Created anew by each activate or deactivate click and then dismissed by the status
     * listeners. The upgrade and replace paths show the same instance again, and
     * deactivationListener sets it back to null.
     */
    private ActionDialog progressDialog;

    /**
     * Every activation, upgrade, replacement and deactivation request reads its key from this
     * field, and it becomes read-only once the license is valid.
     */
    private EditTextWithLabel licenseKeyInput;
    private TextView licenseStatusText;
    private TextView licenseInfoText;
    private TextView partnerInfoText;
    private TextView licenseTypeText;
    private TextView validFromToText;
    private TextView validToVersionText;
    private TextView deviceListTitleView;

    /**
     * updateLicenseViews replaces its adapter on each call, and the device list title reads its
     * count back from that adapter.
     */
    private ListViewWithoutSlider deviceListView;

    private ImageView appIconImageView;
    private TextView appTitleTextView;
    private TextView appVersionTextView;

    // Variablen
    private Handler handler = new Handler();

    // Hilfsfunktionen
    // -------------------------------------------------------------------------------------------------
    private void updateLicenseViews() {
        // Holds no state of its own and overwrites every view it touches, so it can be called any
        // number of times. The order is header, device data, license details, validity, editions,
        // features, demo notice and finally the buttons, which depend on the license state set
        // just before.
        appTitleTextView.setText(LicenseManager.getEditionText());
        // Shows two lines, installed version and licensed version, so the user can compare them
        // directly.
        appVersionTextView.setText(
                getString(R.string.lbl_versionInstalled) + ": " + LicenseManager.getCurrentVersionName() + "\n" +
                getString(R.string.lbl_versionLicensed) + ": " + LicenseManager.getLicensedVersion().getVersionName()
        );

        deviceIdText.setText(getString(R.string.lbl_deviceID) + ": " + LicenseManager.getDeviceId());
        deviceSerialText.setText(getString(R.string.lbl_deviceSerialNr) + ": " + LicenseManager.getDeviceSerial());
        if (deviceSerialText.getText().length() == 0) {
            deviceSerialText.setHeight(0);
        }

        // A fresh adapter on each call keeps the list in step with LicenseManager's current device
        // data. Argument 0 is passed as it stands.
        deviceListView.setAdapter(new DeviceListAdapter(this, 0));

        // A non-empty stored key shows the license details and hides the purchase hint and buy
        // button. With no key the details are hidden instead, but the validity block further down
        // may show validFromToText again.
        if (LicenseManager.getLicenseKey().length() > 0) {
            purchaseUpgradeInfoView.setVisibility(View.GONE);
            buyButton.setVisibility(View.GONE);

            licenseStatusText.setVisibility(View.VISIBLE);
            licenseInfoText.setVisibility(View.VISIBLE);
            partnerInfoText.setVisibility(View.VISIBLE);
            licenseTypeText.setVisibility(View.VISIBLE);
            validFromToText.setVisibility(View.VISIBLE);
            validToVersionText.setVisibility(View.VISIBLE);
            deviceListTitleView.setVisibility(View.VISIBLE);

            // The status text is the message LicenseManager holds for the current status. Its
            // color is chosen below from isLicensed.
            licenseStatusText.setText(LicenseManager.getLicenseStatus().statusMessage);
            licenseTypeText.setText(LicenseManager.getContractTypeTextLong());
            licenseInfoText.setText(LicenseManager.getCustomerAddress());
            String vendorAddress = LicenseManager.getVendorAddress();
            // A null or empty vendor address hides the support contact completely instead of
            // showing the bare label.
            if (vendorAddress != null && vendorAddress.length() > 0) {
                partnerInfoText.setText(getString(R.string.lbl_supportContact) + "\n" + LicenseManager.getVendorAddress());
            } else {
                partnerInfoText.setVisibility(View.GONE);
            }
            // Example: with a maximum of 3 devices and 2 rows in the adapter, the title is
            // template 1 with $1=3, a space, then template 2 with $1=2. With a maximum of 0 the
            // first part is dropped. With 0 rows, a space and lbl_none are appended.
            deviceListTitleView.setText(
                    (LicenseManager.getMaxDeviceCount() > 0
                            ? getString(R.string.txt_licenseInfoDeviceListTitle1).replace("$1", Integer.toString(LicenseManager.getMaxDeviceCount())) + " "
                            : ""
                    ) +
                    getString(R.string.txt_licenseInfoDeviceListTitle2).replace("$1", Integer.toString(deviceListView.getAdapter().getCount())) +
                    (deviceListView.getAdapter().getCount() == 0 ? " " + getString(R.string.lbl_none) : "")
            );

            // Licensed gives green text and locks the key against edits. Otherwise the text is red
            // and the key stays editable so it can be corrected and sent again.
            if (LicenseManager.isLicensed()) {
                licenseStatusText.setTextColor(ContextManager.getContext().getResources().getColor(R.color.ppm_green_normal));
                licenseKeyInput.setIsReadonly(true);
            } else {
                licenseStatusText.setTextColor(ContextManager.getContext().getResources().getColor(R.color.ppm_red_normal));
                licenseKeyInput.setIsReadonly(false);
            }
        }
        else {
            purchaseUpgradeInfoView.setVisibility(View.VISIBLE);
            buyButton.setVisibility(View.VISIBLE);

            licenseStatusText.setVisibility(View.GONE);
            licenseInfoText.setVisibility(View.GONE);
            partnerInfoText.setVisibility(View.GONE);
            licenseTypeText.setVisibility(View.GONE);
            validFromToText.setVisibility(View.GONE);
            validToVersionText.setVisibility(View.GONE);
            deviceListTitleView.setVisibility(View.GONE);
        }

        // Each bound is added only when present. With only validTo set, the text is lbl_valid, a
        // space, lbl_dateTo, a space and the dotted date. With both bounds null the line is
        // hidden.
        DateTime validFrom = LicenseManager.getValidFrom();
        DateTime validTo = LicenseManager.getValidTo();
        if (validFrom == null && validTo == null) {
            validFromToText.setVisibility(View.GONE);
        } else {
            validFromToText.setVisibility(View.VISIBLE);
            String s = getString(R.string.lbl_valid);
            if (validFrom != null) {
                s += " " + getString(R.string.lbl_dateFrom) + " " + Utility.formatDateTime(validFrom, Utility.DATE_FORMAT_DOTTED);
            }
            if (validTo != null) {
                s += " " + getString(R.string.lbl_dateTo) + " " + Utility.formatDateTime(validTo, Utility.DATE_FORMAT_DOTTED);
            }
            validFromToText.setText(s);
        }
        // Set on every call, even when the line is hidden because there is no key.
        validToVersionText.setText(
                getString(R.string.lbl_versionLicensed) + ": " + LicenseManager.getLicensedVersion().getVersionName()
        );


        // Features
        clubSwitch.setVisibility(View.GONE);
        ecrSwitch.setVisibility(View.GONE);
        proSwitch.setVisibility(View.GONE);
        // All three edition switches start out hidden, and each one is shown again by the first
        // matching branch. A demo at its level gives an enabled, checked switch labelled demo. A
        // licensed level gives a disabled, checked switch, so a licensed edition can't be switched
        // off. Without any EDITION feature it is enabled and unchecked.
        if (LicenseManager.getDemoLevel(LicenseManager.Feature.EDITION) == 1) {
            clubSwitch.setVisibility(View.VISIBLE);
            clubSwitch.setEnabled(true);
            clubSwitch.setCheckedQuietly(true, true);
            clubSwitch.setLabel(getString(AppConfig.getAppNameRes()) + " " + getString(R.string.lbl_editionClub) + " (" + getString(R.string.lbl_demo) + ")");
        } else if (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 1) {
            clubSwitch.setVisibility(View.VISIBLE);
            clubSwitch.setEnabled(false);
            clubSwitch.setCheckedQuietly(true, true);
            clubSwitch.setLabel(getString(AppConfig.getAppNameRes()) + " " + getString(R.string.lbl_editionClub) + " (" + getString(R.string.lbl_licensed) + ")");
        } else if (AppConfig.isDemo() && !LicenseManager.hasFeature(LicenseManager.Feature.EDITION)) {
            clubSwitch.setVisibility(View.VISIBLE);
            clubSwitch.setEnabled(true);
            clubSwitch.setCheckedQuietly(false, true);
            clubSwitch.setLabel(getString(AppConfig.getAppNameRes()) + " " + getString(R.string.lbl_editionClub) + " (" + getString(R.string.lbl_notLicensed) + ")");
        }

        if (LicenseManager.getDemoLevel(LicenseManager.Feature.EDITION) == 3) {
            ecrSwitch.setVisibility(View.VISIBLE);
            ecrSwitch.setEnabled(true);
            ecrSwitch.setCheckedQuietly(true, true);
            ecrSwitch.setLabel(getString(AppConfig.getAppNameRes()) + " " + getString(R.string.lbl_editionEcr) + " (" + getString(R.string.lbl_demo) + ")");
        } else if (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 3) {
            ecrSwitch.setVisibility(View.VISIBLE);
            ecrSwitch.setEnabled(false);
            ecrSwitch.setCheckedQuietly(true, true);
            ecrSwitch.setLabel(getString(AppConfig.getAppNameRes()) + " " + getString(R.string.lbl_editionEcr) + " (" + getString(R.string.lbl_licensed) + ")");
        } else if (! LicenseManager.hasFeature(LicenseManager.Feature.EDITION)) {
            ecrSwitch.setVisibility(View.GONE);
            ecrSwitch.setEnabled(true);
            ecrSwitch.setCheckedQuietly(false, true);
            ecrSwitch.setLabel(getString(AppConfig.getAppNameRes()) + " " + getString(R.string.lbl_editionEcr) + " (" + getString(R.string.lbl_notLicensed) + ")");
        }

        if (LicenseManager.getDemoLevel(LicenseManager.Feature.EDITION) == 2) {
            proSwitch.setVisibility(View.VISIBLE);
            proSwitch.setEnabled(true);
            proSwitch.setCheckedQuietly(true, true);
            proSwitch.setLabel(getString(AppConfig.getAppNameRes()) + " " + getString(R.string.lbl_editionPro) + " (" + getString(R.string.lbl_demo) + ")");
        } else if (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2) {
            proSwitch.setVisibility(View.VISIBLE);
            proSwitch.setEnabled(false);
            proSwitch.setCheckedQuietly(true, true);
            proSwitch.setLabel(getString(AppConfig.getAppNameRes()) + " " + getString(R.string.lbl_editionPro) + " (" + getString(R.string.lbl_licensed) + ")");
        } else if (! LicenseManager.hasFeature(LicenseManager.Feature.EDITION)) {
            proSwitch.setVisibility(View.VISIBLE);
            proSwitch.setEnabled(true);
            proSwitch.setCheckedQuietly(false, true);
            proSwitch.setLabel(getString(AppConfig.getAppNameRes()) + " " + getString(R.string.lbl_editionPro) + " (" + getString(R.string.lbl_notLicensed) + ")");
        }

        // The demo check comes before hasFeature, so a running demo is shown as demo even when
        // hasFeature also holds. In this branch scale's visibility is left as it was; only the
        // licensed and unlicensed branches set it.
        if (LicenseManager.isDemoFeature(LicenseManager.Feature.SCALE)) {
            scaleSwitch.setEnabled(true);
            scaleSwitch.setCheckedQuietly(true, true);
            scaleSwitch.setLabel(getString(R.string.lbl_feature_Scale) + " (" + getString(R.string.lbl_demo) + ")");
        } else if (LicenseManager.hasFeature(LicenseManager.Feature.SCALE)) {
            scaleSwitch.setVisibility(View.VISIBLE);
            scaleSwitch.setEnabled(false);
            scaleSwitch.setCheckedQuietly(true, true);
            scaleSwitch.setLabel(getString(R.string.lbl_feature_Scale) + " (" + getString(R.string.lbl_licensed) + ")");
        } else {
            scaleSwitch.setVisibility(View.GONE);
            scaleSwitch.setEnabled(true);
            scaleSwitch.setCheckedQuietly(false, true);
            scaleSwitch.setLabel(getString(R.string.lbl_feature_Scale) + " (" + getString(R.string.lbl_notLicensed) + ")");
        }

        // User management never changes its visibility here, so it keeps whatever the layout or
        // earlier code gave it.
        if (LicenseManager.isDemoFeature(LicenseManager.Feature.USER_MANAGEMENT)) {
            userMgmtSwitch.setEnabled(true);
            userMgmtSwitch.setCheckedQuietly(true, true);
            userMgmtSwitch.setLabel(getString(R.string.lbl_feature_UserMgmt) + " (" + getString(R.string.lbl_demo) + ")");
        } else if (LicenseManager.hasFeature(LicenseManager.Feature.USER_MANAGEMENT)) {
            userMgmtSwitch.setEnabled(false);
            userMgmtSwitch.setCheckedQuietly(true, true);
            userMgmtSwitch.setLabel(getString(R.string.lbl_feature_UserMgmt) + " (" + getString(R.string.lbl_licensed) + ")");
        } else {
            userMgmtSwitch.setEnabled(true);
            userMgmtSwitch.setCheckedQuietly(false, true);
            userMgmtSwitch.setLabel(getString(R.string.lbl_feature_UserMgmt) + " (" + getString(R.string.lbl_notLicensed) + ")");
        }

        // Unlicensed network is hidden and also disabled, so no demo can be started from it while
        // it is in that state.
        if (LicenseManager.isDemoFeature(LicenseManager.Feature.NETWORK)) {
            networkSwitch.setEnabled(true);
            networkSwitch.setCheckedQuietly(true, true);
            networkSwitch.setLabel(getString(R.string.lbl_feature_Network) + " (" + getString(R.string.lbl_demo) + ")");
        } else if (LicenseManager.hasFeature(LicenseManager.Feature.NETWORK)) {
            networkSwitch.setVisibility(View.VISIBLE);
            networkSwitch.setEnabled(false);
            networkSwitch.setCheckedQuietly(true, true);
            networkSwitch.setLabel(getString(R.string.lbl_feature_Network) + " (" + getString(R.string.lbl_licensed) + ")");
        } else {
            networkSwitch.setVisibility(View.GONE);
            networkSwitch.setEnabled(false);
            networkSwitch.setCheckedQuietly(false, true);
            networkSwitch.setLabel(getString(R.string.lbl_feature_Network) + " (" + getString(R.string.lbl_notLicensed) + ")");
        }

        // Balance and payment follow the same three states and, like user management, never change
        // their visibility.
        if (LicenseManager.isDemoFeature(LicenseManager.Feature.BALANCE)) {
            balanceSwitch.setEnabled(true);
            balanceSwitch.setCheckedQuietly(true, true);
            balanceSwitch.setLabel(getString(R.string.lbl_feature_Balance) + " (" + getString(R.string.lbl_demo) + ")");
        } else if (LicenseManager.hasFeature(LicenseManager.Feature.BALANCE)) {
            balanceSwitch.setEnabled(false);
            balanceSwitch.setCheckedQuietly(true, true);
            balanceSwitch.setLabel(getString(R.string.lbl_feature_Balance) + " (" + getString(R.string.lbl_licensed) + ")");
        } else {
            balanceSwitch.setEnabled(true);
            balanceSwitch.setCheckedQuietly(false, true);
            balanceSwitch.setLabel(getString(R.string.lbl_feature_Balance) + " (" + getString(R.string.lbl_notLicensed) + ")");
        }

        if (LicenseManager.isDemoFeature(LicenseManager.Feature.PAYMENT)) {
            paymentSwitch.setEnabled(true);
            paymentSwitch.setCheckedQuietly(true, true);
            paymentSwitch.setLabel(getString(R.string.lbl_feature_Payment) + " (" + getString(R.string.lbl_demo) + ")");
        } else if (LicenseManager.hasFeature(LicenseManager.Feature.PAYMENT)) {
            paymentSwitch.setEnabled(false);
            paymentSwitch.setCheckedQuietly(true, true);
            paymentSwitch.setLabel(getString(R.string.lbl_feature_Payment) + " (" + getString(R.string.lbl_licensed) + ")");
        } else {
            paymentSwitch.setEnabled(true);
            paymentSwitch.setCheckedQuietly(false, true);
            paymentSwitch.setLabel(getString(R.string.lbl_feature_Payment) + " (" + getString(R.string.lbl_notLicensed) + ")");
        }

        // Cloud signature is shown when licensed and hidden when unlicensed, the same as scale and
        // network.
        if (LicenseManager.isDemoFeature(LicenseManager.Feature.CLOUDSIGNATURE)) {
            cloudSignatureSwitch.setEnabled(true);
            cloudSignatureSwitch.setCheckedQuietly(true, true);
            cloudSignatureSwitch.setLabel(getString(R.string.lbl_feature_Cloudsignature) + " (" + getString(R.string.lbl_demo) + ")");
        } else if (LicenseManager.hasFeature(LicenseManager.Feature.CLOUDSIGNATURE)) {
            cloudSignatureSwitch.setVisibility(View.VISIBLE);
            cloudSignatureSwitch.setEnabled(false);
            cloudSignatureSwitch.setCheckedQuietly(true, true);
            cloudSignatureSwitch.setLabel(getString(R.string.lbl_feature_Cloudsignature) + " (" + getString(R.string.lbl_licensed) + ")");
        } else {
            cloudSignatureSwitch.setVisibility(View.GONE);
            cloudSignatureSwitch.setEnabled(true);
            cloudSignatureSwitch.setCheckedQuietly(false, true);
            cloudSignatureSwitch.setLabel(getString(R.string.lbl_feature_Cloudsignature) + " (" + getString(R.string.lbl_notLicensed) + ")");
        }

        // The demo picture and countdown appear only while LicenseManager reports an active demo.
        if (LicenseManager.isDemoActive()) {
            demoImageView.setVisibility(View.VISIBLE);
            demoInfoText.setVisibility(View.VISIBLE);
        } else {
            demoImageView.setVisibility(View.GONE);
            demoInfoText.setVisibility(View.GONE);
        }
        // The countdown text is refreshed even when hidden, so it is current the moment a demo
        // starts.
        updateDemoPeriodText();
        updateButtonVisibility();
    }

    /**
     * Fills $1 of the template with the remaining demo time, in
     * LicenseManager.TIME_FORMATTER. This is also called once a second by periodicRefresh.
     */
    private void updateDemoPeriodText() {
        demoInfoText.setText(
                getString(R.string.txt_demoPeriodRemaining).replace("$1", LicenseManager.getDemoTimeRemaining().toString(LicenseManager.TIME_FORMATTER))
        );
    }

    /**
     * Handles the result of activateLicense, upgradeAndActivate and activateReplacing. The
     * parameter is not used; the outcome is read back from LicenseManager.
     */
    LicenseManager.LicenseStatusListener activationListener = new LicenseManager.LicenseStatusListener() {
        @Override
        public void onLicenseStatusChanged(boolean extendedStatusFlag) {
            // Removing itself first makes the listener one-shot. Every request path adds it again
            // right before it calls LicenseManager, so each request gets exactly one callback.
            LicenseManager.removeStatusListener(this);
            // Once the activity is finishing, its views and dialogs must not be touched, so the
            // answer is dropped.
            if (isFinishing()) {
                return;
            }
            try {
                // Dismissing a dialog whose window is already gone can throw
                // IllegalArgumentException. It is swallowed so the screen still updates.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (IllegalArgumentException x) {
                // ignorieren
            }
            // An HTTP error or a valid license both end here with a redraw and a toast of the
            // status message. Only a refusal with no HTTP error and no license goes on to the
            // upgrade and replace dialogs.
            if (!LicenseManager.getHttpErrorMessage().isEmpty() || LicenseManager.isLicensed()) {
                updateLicenseViews();
                ToastHelper.showMessageText(asBaseActivity(), LicenseManager.getLicenseStatus().statusMessage);
            } else {
                AppLog.debugTagged("Speedy", "LicenseActivity.LicenseStatusListener: license could not be activated. Reason text from server: " + LicenseManager.getLicenseStatus().statusMessage);

                final ActionDialog dialog = new ActionDialog(asBaseActivity());
                dialog.setTitle(R.string.lbl_licenseNotActiveShort);
                // Example: with 3 licensed devices and a maximum of 3, $1 and $2 both become 3,
                // telling the user that every slot is taken.
                dialog.setMessage(
                        getString(R.string.txt_licenseUpgradeQuestion)
                                .replace("$1", Integer.toString(LicenseManager.getLicensedDevices(true).size()))
                                .replace("$2", Integer.toString(LicenseManager.getMaxDeviceCount()))
                );
                dialog.setActionButtonTextRes(R.string.lbl_licenseUpgrade);
                dialog.setNeutralButtonTextRes(R.string.lbl_licenseDeactivateOther);
                dialog.showOkButton(true);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Result code 3 leads to a second confirmation before upgrading. Result
                        // code 4 lists other devices to replace. Any other code just closes.
                        if (dialog.getResultCode() == 3) {
                            // ok wir aktualisieren
                            final ActionDialog confirmDialog = new ActionDialog(asBaseActivity());
                            confirmDialog.setTitle(R.string.lbl_licenseUpgrade);
                            confirmDialog.setMessageRes(R.string.txt_licenseUpgradeAsk);
                            confirmDialog.setActionButtonTextRes(R.string.lbl_licenseUpgrade);
                            confirmDialog.setNeutralButtonTextRes(R.string.lbl_cancel);
                            confirmDialog.showOkButton(false);
                            confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    // Only a confirmed result code 3 sends the upgrade. It reuses
                                    // progressDialog and re-registers this listener, because the
                                    // listener removed itself above.
                                    if (confirmDialog.getResultCode() == 3) {
                                        progressDialog.show();
                                        LicenseManager.addStatusListener(activationListener);
                                        LicenseManager.upgradeAndActivate(licenseKeyInput.getText().toString());
                                    }
                                }
                            });
                            confirmDialog.show();
                        } else if (dialog.getResultCode() == 4) {
                            // anderes Gerät deaktivieren
                            final SelectionDialog selectionDialog = new SelectionDialog(asBaseActivity());
                            selectionDialog.setTitle(R.string.lbl_licenseDeactivateOther);
                            selectionDialog.setMessage(R.string.lbl_licenseDeactivateOtherDesc);
                            selectionDialog.setAutoSelectSingleFlag(false);
                            selectionDialog.setMultiSelect(false);
                            selectionDialog.setCloseVisible(true);
                            selectionDialog.setSelectButtonsVisible(false);
                            final BaseAdapter adapter = new DeviceListAdapter(asBaseActivity(), 15);
                            selectionDialog.setAdapter(adapter);
                            selectionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    // A negative position means the list was closed without a
                                    // choice, so nothing is sent.
                                    if (selectionDialog.getSelectedPosition() >= 0) {
                                        LicenseManager.LicenseDevice deviceToDeactivate = (LicenseManager.LicenseDevice) adapter.getItem(selectionDialog.getSelectedPosition());
                                        progressDialog.show();
                                        LicenseManager.addStatusListener(activationListener);
                                        // The selected device's appUuid tells LicenseManager which
                                        // activation to give up for this device. The answer comes
                                        // back to this same listener, so a new refusal opens the
                                        // dialogs again.
                                        LicenseManager.activateReplacing(licenseKeyInput.getText().toString(), deviceToDeactivate.appUuid);
                                    }
                                }
                            });
                            selectionDialog.show();
                        }
                    }
                });
                dialog.show();
                // Redraws right away so the status text and its red color match the refusal while
                // the dialog is open.
                updateLicenseViews();
            }
        }
    };
    /**
     * Handles the deactivate answer. The boolean parameter is ignored; the redraw reads the new
     * state from LicenseManager.
     */
    LicenseManager.LicenseStatusListener deactivationListener = new LicenseManager.LicenseStatusListener() {
        @Override
        public void onLicenseStatusChanged(boolean timeout) {
            LicenseManager.removeStatusListener(this);
            if (isFinishing()) {
                return;
            }
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (IllegalArgumentException x) {
                // ignorieren
            }
            // Dropping the reference means the next button click always builds a new dialog.
            progressDialog = null;

            updateLicenseViews();
        }
    };

    // Zyklischer Timer
    // -------------------------------------------------------------------------------------------------
    private Runnable periodicRefresh = new Runnable() {
        @Override
        public void run() {
            updateDemoPeriodText();
            // Posting itself again after 1000 ms keeps the countdown ticking. The first post comes
            // from onCreate, and the handler runs it on the thread that created the activity.
            handler.postDelayed(this, 1000l);
        }
    };


    // Standard Activity Lifecycle Operationen
    // -------------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Resolves every view once, and onResume then fills them. Field lookups must happen here
        // because updateLicenseViews dereferences all of them without null checks.
        super.enableThemeOverlay();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_basicsettings_license_popup);

        // Defaults für UI-Elemente suchen
        licenseKeyInput = (EditTextWithLabel) findViewById(R.id.licenseKeyInput);

        licenseStatusText = (TextView) findViewById(R.id.licenseStatusText);
        licenseInfoText = (TextView) findViewById(R.id.licenseInfoText);
        partnerInfoText = (TextView) findViewById(R.id.partnerInfoText);
        licenseTypeText = (TextView) findViewById(R.id.licenseTypeText);
        validFromToText = (TextView) findViewById(R.id.validFromToText);
        validToVersionText = (TextView) findViewById(R.id.validToVersionText);
        deviceListTitleView = (TextView) findViewById(R.id.deviceListTitleView);
        deviceListView = (ListViewWithoutSlider) findViewById(R.id.deviceListView);

        appIconImageView = (ImageView) findViewById(R.id.appIconImageView);
        appTitleTextView = (TextView) findViewById(R.id.appTitleTextView);
        appVersionTextView = (TextView) findViewById(R.id.appVersionTextView);

        deviceIdText = (TextView) findViewById(R.id.deviceIDText);
        deviceSerialText = (TextView) findViewById(R.id.deviceSerialNrText);
        clubSwitch = (SwitchWithLabel) findViewById(R.id.featureSwitch_Club);
        ecrSwitch = (SwitchWithLabel) findViewById(R.id.featureSwitch_Ecr);
        proSwitch = (SwitchWithLabel) findViewById(R.id.featureSwitch_Pro);
        scaleSwitch = (SwitchWithLabel) findViewById(R.id.featureSwitch_Scale);
        userMgmtSwitch = (SwitchWithLabel) findViewById(R.id.featureSwitch_UserMgmt);
        networkSwitch = (SwitchWithLabel) findViewById(R.id.featureSwitch_Network);
        balanceSwitch = (SwitchWithLabel) findViewById(R.id.featureSwitch_Balance);
        paymentSwitch = (SwitchWithLabel) findViewById(R.id.featureSwitch_Payment);
        cloudSignatureSwitch = (SwitchWithLabel) findViewById(R.id.featureSwitch_Cloudsignature);
        activateButton = (ButtonWithScaledImage) findViewById(R.id.licenseActivateBtn);
        deactivateButton = (ButtonWithScaledImage) findViewById(R.id.licenseDeactivateBtn);
        buyButton = (ButtonWithScaledImage) findViewById(R.id.buyBtn);

        purchaseUpgradeInfoView = findViewById(R.id.purchaseUpgradeInfoText);
        demoImageView = findViewById(R.id.demoImageView);
        demoInfoText = (TextView) findViewById(R.id.demoInfoText);

        // Allgemeine Daten
        appIconImageView.setImageResource(AppConfig.getIconLargeRes());

        // Buttons
        if (AppConfig.getSupportWebsite() != null && AppConfig.getSupportWebsite().length() > 0) {
            // This first buy-button state only lasts until onResume, where updateLicenseViews and
            // updateButtonVisibility set it again from the key.
            buyButton.setVisibility(View.VISIBLE);
        } else {
            buyButton.setVisibility(View.GONE);
        }

        // Default-Werte setzen
        licenseKeyInput.setText(LicenseManager.getLicenseKey());

        // Starts the once-a-second countdown refresh described at periodicRefresh.
        handler.postDelayed(periodicRefresh, 1000l);

        // Listener definieren
        clubSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Unchecking any of the three edition switches removes the single EDITION demo,
                // whatever level it had. Checking starts it at this switch's level, here 1 for
                // club. Every listener then redraws, so labels and enabled states follow at once.
                if (!isChecked) {
                    LicenseManager.removeDemoFeature(LicenseManager.Feature.EDITION);
                } else {
                    LicenseManager.startDemoFeature(LicenseManager.Feature.EDITION, 1);
                }
                updateLicenseViews();
            }
        });
        ecrSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Checking ECR starts the EDITION demo at level 3, replacing whichever edition
                // level was chosen before.
                if (!isChecked) {
                    LicenseManager.removeDemoFeature(LicenseManager.Feature.EDITION);
                } else {
                    LicenseManager.startDemoFeature(LicenseManager.Feature.EDITION, 3);
                }
                updateLicenseViews();
            }
        });
        proSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Checking pro starts the EDITION demo at level 2.
                if (!isChecked) {
                    LicenseManager.removeDemoFeature(LicenseManager.Feature.EDITION);
                } else {
                    LicenseManager.startDemoFeature(LicenseManager.Feature.EDITION, 2);
                }
                updateLicenseViews();
            }
        });
        scaleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Scale and every feature switch below it start their demo at level 2 and stop it
                // when unchecked.
                if (!isChecked) {
                    LicenseManager.removeDemoFeature(LicenseManager.Feature.SCALE);
                } else {
                    LicenseManager.startDemoFeature(LicenseManager.Feature.SCALE, 2);
                }
                updateLicenseViews();
            }
        });
        userMgmtSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!isChecked) {
                    LicenseManager.removeDemoFeature(LicenseManager.Feature.USER_MANAGEMENT);
                } else {
                    LicenseManager.startDemoFeature(LicenseManager.Feature.USER_MANAGEMENT, 2);
                }
                updateLicenseViews();
            }
        });
        networkSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!isChecked) {
                    LicenseManager.removeDemoFeature(LicenseManager.Feature.NETWORK);
                } else {
                    LicenseManager.startDemoFeature(LicenseManager.Feature.NETWORK, 2);
                }
                updateLicenseViews();
            }
        });
        balanceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!isChecked) {
                    LicenseManager.removeDemoFeature(LicenseManager.Feature.BALANCE);
                } else {
                    LicenseManager.startDemoFeature(LicenseManager.Feature.BALANCE, 2);
                }
                updateLicenseViews();
            }
        });
        paymentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!isChecked) {
                    LicenseManager.removeDemoFeature(LicenseManager.Feature.PAYMENT);
                } else {
                    LicenseManager.startDemoFeature(LicenseManager.Feature.PAYMENT, 2);
                }
                updateLicenseViews();
            }
        });
        cloudSignatureSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!isChecked) {
                    LicenseManager.removeDemoFeature(LicenseManager.Feature.CLOUDSIGNATURE);
                } else {
                    LicenseManager.startDemoFeature(LicenseManager.Feature.CLOUDSIGNATURE, 2);
                }
                updateLicenseViews();
            }
        });

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked again on click because updateButtonVisibility can show the buy button
                // even when no website is configured; then the click does nothing.
                if (AppConfig.getSupportWebsite() != null && AppConfig.getSupportWebsite().length() > 0) {
                    // Link zum Kauf öffnen
                    String url = AppConfig.getSupportWebsite() + "?edition=PRO&deviceID=" + LicenseManager.getDeviceId();
                    // The website gets a query string with a fixed PRO edition and this device's
                    // ID, and is opened in whatever app handles ACTION_VIEW.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * The watcher is attached only while resumed, matching onResume. This way setText in onCreate
     * doesn't trigger it and a paused activity ignores text changes.
     */
    @Override
    protected void onPause() {
        licenseKeyInput.removeTextChangedListener(textWatcher);
        super.onPause();
    }

    @Override
    protected void onResume() { // bei jedem Resume neu laden
        super.onResume();

        // Reloads on each resume so changes made elsewhere while the activity was in the
        // background become visible.
        updateLicenseViews();
        // Moving focus to the details table keeps the key input from starting out focused.
        findViewById(R.id.detailsTable).requestFocus();
        licenseKeyInput.addTextChangedListener(textWatcher);
    }

    // Funktionen zu Events auf User Interface Elementen
    // -------------------------------------------------------------------------------------------------
    public void onCloseBtnClick(View view) {
        // When hideKeyboard reports true, the press only closes the keyboard and the activity
        // stays open; a second press closes it.
        if (hideKeyboard(true)) {
            return;
        }
        // A key that is empty after trimming, for example only spaces, deletes the stored license
        // on close.
        if (licenseKeyInput.getText().toString().trim().length() == 0) {
            LicenseManager.deleteLicense();
        }
        finish(); // Diese Activity wird beendet.
    }

    /**
     * Only afterTextChanged does work, re-choosing the buttons on every edit of the key.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        @Override
        public void afterTextChanged(Editable s) {
            updateButtonVisibility();
        }
    };

    private void updateButtonVisibility() {
        // Uses the untrimmed length, so a key of only spaces counts as entered here and shows the
        // activate button.
        if (licenseKeyInput.getText().length() == 0) {
            buyButton.setVisibility(View.VISIBLE);
            activateButton.setVisibility(View.GONE);
            deactivateButton.setVisibility(View.GONE);
        } else {
            buyButton.setVisibility(View.GONE);
            // With a key entered, the button depends on whether LicenseManager currently reports a
            // valid license, not on whether the typed key matches the stored one.
            if (LicenseManager.isLicensed()) {
                activateButton.setVisibility(View.GONE);
                deactivateButton.setVisibility(View.VISIBLE);
            } else {
                activateButton.setVisibility(View.VISIBLE);
                deactivateButton.setVisibility(View.GONE);
            }
        }
    }

    public void onLicenseActivateBtnClick(View view) {
        // Runs before the network check, so it happens even when the click ends in the offline
        // toast.
        DbManager.postProcessData();

        // Without a connection the request is skipped and a toast is shown for 2500 ms.
        if (!NetworkManager.getInstance().isNetworkConnected()) {
            ToastHelper.showMessageWithDuration(this, R.string.lbl_services_http_444, 2500);
        } else {
            // Die neue Lizenz aktivieren
            LicenseManager.removeStatusListener(activationListener);
            // The listener was just removed so adding it again below can't register it twice if an
            // earlier request is still pending. Any demo is ended before the real license is
            // requested.
            LicenseManager.endDemoPeriod();
            progressDialog = new ActionDialog(this);
            // Cancelable so the user can dismiss the spinner. The listener stays registered and
            // still handles the answer if it comes later.
            progressDialog.setCancelable(true);
            progressDialog.setMessage(getString(R.string.txt_licenseCheckWait));
            progressDialog.showSpinner(true);
            progressDialog.show();
            LicenseManager.addStatusListener(activationListener);
            // Sends the typed key, not the stored one. The result arrives through
            // activationListener.
            LicenseManager.activateLicense(licenseKeyInput.getText().toString(), false);
        }
    }

    public void onLicenseDeactivateBtnClick(final View view) {
        // Called first, just as in the activate path.
        DbManager.postProcessData();

        if (!NetworkManager.getInstance().isNetworkConnected()) {
            ToastHelper.showMessageWithDuration(this, R.string.lbl_services_http_444, 2500);
        } else {
            // Deactivation additionally needs the services reported by DaldaFen to be reachable.
            // Any problem is shown as a toast and no request is sent.
            Message messages = DaldaFen.checkServicesConnected(true);
            if (messages.isProblem()) {
                ToastHelper.showMessageText(this, messages.getText());
            } else {
                // Die Lizenz deaktivieren
                progressDialog = new ActionDialog(this);
                progressDialog.setCancelable(true);
                progressDialog.setMessage(getString(R.string.txt_licenseCheckWait));
                progressDialog.showSpinner(true);
                progressDialog.show();
                // Registered before deactivate is called, so an answer that comes back quickly
                // still reaches the listener.
                LicenseManager.addStatusListener(deactivationListener);
                LicenseManager.deactivate(licenseKeyInput.getText().toString());
            }
        }
    }
}

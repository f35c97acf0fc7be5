/*
 * Builds the general page of the basic settings, showing the edition, the installed and licensed
 * version, a demo marker, company and cashbox summaries, and whether the app is exempt from
 * battery optimization and background data limits. Each resume calls refreshDisplay, which
 * rebuilds the texts from Setting and LicenseManager values and then shows or hides controls by
 * the edition feature level. On start, unless the device model is excluded, an asynchronous
 * request to the install server reports whether an update exists, and its answer decides whether
 * the update control accepts a click or a long click. A click or long click passes through a
 * storage permission request (code 101) and a confirmation dialog before SoftwareUpdateDialog
 * opens with the long-click flag. Dismissing the company, location or cashbox name dialog calls
 * refreshDisplay, so the summaries show the edits.
 */
package app.settings;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.basicsettings.CreditsActivity;
import com.brideto.cashbox.view.basicsettings.LicenseActivity;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;

import app.core.AppLog;
import app.model.AppConfig;
import app.model.Cashbox;
import app.model.Country;
import app.model.LicenseManager;
import app.model.Setting;
import app.network.NetworkManager;
import app.network.NetworkRequest;
import app.settings2.CountrySettings;
import app.ui2.ActionDialog;
import app.ui2.ToastHelper;
import app.ui2.UiUtils;
import app.util.FileHelper;
import app.util.JsonHelper;

import org.json.JSONObject;

/**
 * The view fields are bound in onCreateView, and the methods that use them run between then and
 * onDetach, which clears most of them.
 */
public class BasicSettingsGeneralFragment extends Fragment {

    private ImageView appIcon;
    private ImageView demoImage;
    private TextView appTitle;
    private TextView appVersion;
    private TextView appCopyright;
    private TextView rateAppText;
    private TextView androidPermissionText;
    private TextView backgroundPermissionText;
    private TextView batteryOptimizationText;
    private ButtonWithScaledImage licenseButton;
    private ViewGroup updateButton;
    private TextView updateText;
    private ButtonWithScaledImage versionHistoryButton;
    private ButtonWithScaledImage manualButton;
    private EditTextWithLabel companySummary;
    private EditTextWithLabel cashboxName;
    private EditTextWithLabel cashboxLocationSummary;
    private ButtonWithScaledImage countrySettingsButton;
    private TextView appInfoText;

    /**
     * Created on the first check and reused by later checks, so a check still running is not
     * started twice; onDetach removes its listener so a late result no longer reaches this
     * fragment.
     */
    private NetworkRequest updateChecker = null;
    /**
     * Set by whichever handler started the update flow and read when the confirmation dialog
     * closes; it is kept as a field because the permission callback path has no access to the
     * pressed view.
     */
    private boolean longClickMode = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        View result = inflater.inflate(R.layout.fragment_basicsettings_general, container, false);

        appIcon = result.findViewById(R.id.appIconImageView);
        demoImage = result.findViewById(R.id.demoImageView);
        appTitle = result.findViewById(R.id.appTitleTextView);
        appVersion = result.findViewById(R.id.appVersionTextView);
        appCopyright = result.findViewById(R.id.appCopyrightTextView);
        rateAppText = result.findViewById(R.id.rateAppTextView);
        licenseButton = result.findViewById(R.id.licenseBtn);
        updateButton = result.findViewById(R.id.updateBtn);
        updateText = result.findViewById(R.id.updateTextView2);
        versionHistoryButton = result.findViewById(R.id.versionHistoryBtn);
        manualButton = result.findViewById(R.id.manualBtn);
        companySummary = result.findViewById(R.id.companySummaryEditText);
        cashboxName = result.findViewById(R.id.cashBoxNameEditText);
        cashboxLocationSummary = result.findViewById(R.id.cashboxLocationSummaryEditText);
        countrySettingsButton = result.findViewById(R.id.countrySettingsBtn);
        appInfoText = result.findViewById(R.id.appInfoTextView);

        androidPermissionText = result.findViewById(R.id.androidPermissionTextView);
        backgroundPermissionText = result.findViewById(R.id.backgroundPermissionTextView);
        batteryOptimizationText = result.findViewById(R.id.batteryOptimizationPermissionTextView);

        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        appIcon.setImageResource(AppConfig.getIconLargeRes());
        licenseButton.setOnClickListener(v -> openLicense(v));
        updateButton.setOnClickListener(v -> onUpdateClick(v));
        updateButton.setOnLongClickListener(v -> onUpdateLongClick(v));
        // setOnClickListener and setOnLongClickListener make a view clickable, so these two calls
        // must come after them to keep the button inert until onUpdateCheckResult enables it.
        updateButton.setClickable(false);
        updateButton.setLongClickable(false);
        versionHistoryButton.setOnClickListener(v -> openVersionHistory(v));
        manualButton.setOnClickListener(v -> openManual(v));
        // The label joins two strings with " / " because the summary shows the country and the
        // company data together.
        companySummary.setLabel(getString(R.string.lbl_country) + " / " + getString(R.string.lbl_companyTitle));
        companySummary.setClickable(true);
        // Read-only fields with a click listener act as buttons: tapping opens a dialog instead of
        // editing the text in place.
        companySummary.setIsReadonly(true);
        companySummary.setOnClickListener(v -> showCountryDialog(v));
        cashboxName.setClickable(true);
        cashboxName.setIsReadonly(true);
        cashboxName.setOnClickListener(v -> showCashboxNameDialog(v));
        cashboxLocationSummary.setLabel(getString(R.string.lbl_cashboxName) + " / " + getString(R.string.lbl_locationTitle));
        cashboxLocationSummary.setClickable(true);
        cashboxLocationSummary.setIsReadonly(true);
        cashboxLocationSummary.setOnClickListener(v -> showLocationDialog(v));
        countrySettingsButton.setOnClickListener(v -> openCountrySettings(v));
        // Links in the technical details text are passed to handleAppInfoClick, which reacts only
        // to the "openAppInfo" target.
        UiUtils.setHtmlTextWithLinks(appInfoText, getString(R.string.lbl_basicSettings_technical_details), url -> handleAppInfoClick(view, url));
    }

    @Override
    public void onStart() {
        super.onStart();

        // The check runs on every start, so returning to the page asks the server again;
        // checkForUpdates returns early while a request is still in progress.
        if (isUpdateSupported()) {
            checkForUpdates();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the listener keeps a response that arrives after detach from calling
        // onUpdateCheckResult, whose views are cleared below.
        if (updateChecker != null) {
            updateChecker.setListener(null);
            updateChecker = null;
        }

        // Clearing these references lets the view hierarchy be garbage-collected while the
        // fragment instance itself is still kept.
        appIcon = null;
        demoImage = null;
        appTitle = null;
        appVersion = null;
        appCopyright = null;
        rateAppText = null;
        licenseButton = null;
        updateButton = null;
        updateText = null;
        versionHistoryButton = null;
        manualButton = null;
        companySummary = null;
        cashboxName = null;
        cashboxLocationSummary = null;
        countrySettingsButton = null;
        appInfoText = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshing on every resume picks up changes made in other screens, such as the license
        // or country settings activities, when the user returns.
        refreshDisplay();
    }

    /**
     * Rebuilds every text from the current stored values; it runs on resume and after each dialog
     * that may have changed those values.
     */
    private void refreshDisplay() {
        appTitle.setText(LicenseManager.getEditionText());
        // Produces two lines, the installed version name and then the licensed version name, each
        // after its label and ": ".
        appVersion.setText(getString(R.string.lbl_versionInstalled) + ": " + LicenseManager.getCurrentVersionName() + "\n" +
                getString(R.string.lbl_versionLicensed) + ": " + LicenseManager.getLicensedVersion().getVersionName());
        if (LicenseManager.isDemoActive()) {
            demoImage.setVisibility(View.VISIBLE);
        } else {
            demoImage.setVisibility(View.GONE);
        }

        // The country display name is looked up once and passed to both summary builders.
        final String countryName = Country.fromCode(Setting.COUNTRY.getValue()).getDisplayName();
        companySummary.setText(buildCompanySummary(countryName));
        cashboxName.setText(Setting.CASHBOX_NAME.getValue());
        cashboxLocationSummary.setText(buildCashboxSummary(countryName));

        // Permission texts are rebuilt on each refresh, so a change made in the system settings
        // shows up when the user returns.
        setUpPermissionTextViews();

        // UI anpassen
        updateButtonVisibility();
    }

    /**
     * Below Android N all three permission texts are hidden; otherwise the battery and background
     * texts are filled and androidPermissionText keeps its layout state. Any exception, for
     * example from a missing context, is logged and leaves the views as they were.
     */
    private void setUpPermissionTextViews() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                androidPermissionText.setVisibility(View.GONE);
                backgroundPermissionText.setVisibility(View.GONE);
                batteryOptimizationText.setVisibility(View.GONE);
            } else {
                PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
                // Each text variant carries links, and the handlers open a settings screen only
                // when the link target is "androidBatteryOptimizationSettings".
                if (powerManager.isIgnoringBatteryOptimizations(getContext().getPackageName())) {
                    batteryOptimizationText.setText(R.string.txt_allowed_IgnoringBatteryOptimizationsSettings);
                    UiUtils.setHtmlTextWithLinks(batteryOptimizationText, getString(R.string.txt_allowed_IgnoringBatteryOptimizationsSettings),
                            url -> openBatteryOptimizationSettings(url));
                } else {
                    batteryOptimizationText.setText(R.string.txt_not_allowed_IgnoringBatteryOptimizationsSettings);
                    UiUtils.setHtmlTextWithLinks(batteryOptimizationText, getString(R.string.txt_not_allowed_IgnoringBatteryOptimizationsSettings),
                            url -> openBatteryOptimizationSettingsAlt(url));
                }

                ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                // Only the DISABLED status counts as allowed; any other status, including data
                // saver being on with this app exempted, shows the not-allowed text.
                if (connectivityManager.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED) {
                    backgroundPermissionText.setText(R.string.txt_allowed_backgroundActivitySettings);
                    UiUtils.setHtmlTextWithLinks(backgroundPermissionText, getString(R.string.txt_allowed_backgroundActivitySettings),
                            url -> openBackgroundSettings(url));
                } else {
                    backgroundPermissionText.setText(R.string.txt_not_allowed_backgroundActivitySettings);
                    UiUtils.setHtmlTextWithLinks(backgroundPermissionText, getString(R.string.txt_not_allowed_backgroundActivitySettings),
                            url -> openBackgroundSettingsAlt(url));
                }
            }
        } catch (Exception e) {
            AppLog.errorThrowable("BasicSettingsGeneralFragment.setUpPermissionTextViews", e);
        }

    }

    /**
     * Hides every optional control first and then reveals the ones this build and edition allow,
     * so repeated calls always start from the same state.
     */
    private void updateButtonVisibility() {
        appCopyright.setVisibility(View.GONE);
        rateAppText.setVisibility(View.GONE);
        licenseButton.setVisibility(View.GONE);
        updateButton.setVisibility(View.GONE);
        versionHistoryButton.setVisibility(View.GONE);
        companySummary.setVisibility(View.GONE);
        cashboxName.setVisibility(View.GONE);
        cashboxLocationSummary.setVisibility(View.GONE);
        countrySettingsButton.setVisibility(View.GONE);

        if (AppConfig.getFooterCopyrightRes() != 0) {
            appCopyright.setVisibility(View.VISIBLE);
            appCopyright.setText(getString(AppConfig.getFooterCopyrightRes()));
        }

        if (AppConfig.getRateAppRes() != 0) {
            rateAppText.setVisibility(View.VISIBLE);
            rateAppText.setText(AppConfig.getRateAppRes());
            // LinkMovementMethod makes the links inside the rate-app text respond to taps.
            rateAppText.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // The version history button appears only in debug builds and only on devices where
        // updates are supported.
        if (isUpdateSupported()) {
            updateButton.setVisibility(View.VISIBLE);
            if (AppConfig.isDebug()) {
                versionHistoryButton.setVisibility(View.VISIBLE);
            }
        }

        // Levels: 2 shows the license button, both summaries and, when a settings activity class
        // exists, the country settings button; 3 shows both summaries without the license button;
        // 0 and 1 show the license button and the cashbox name. Any other level leaves all of them
        // hidden, e.g. level 3 gives company and location summaries only.
        switch (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION)) {
            case 2:
                licenseButton.setVisibility(View.VISIBLE);
                companySummary.setVisibility(View.VISIBLE);
                cashboxLocationSummary.setVisibility(View.VISIBLE);
                if (CountrySettings.getSettingsActivityClass() != null) {
                    countrySettingsButton.setVisibility(View.VISIBLE);
                }
                break;
            case 3:
                companySummary.setVisibility(View.VISIBLE);
                cashboxLocationSummary.setVisibility(View.VISIBLE);
                break;
            case 0:
            case 1:
                licenseButton.setVisibility(View.VISIBLE);
                cashboxName.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Shows the OK text as a default, which the outcome then replaces. Without a network it shows
     * an error with the 444 label and disables the button without sending a request.
     */
    private void checkForUpdates() {
        updateText.setText(getString(R.string.txt_updateOK));
        if (!NetworkManager.getInstance().isNetworkConnected()) {
            updateText.setText(getString(R.string.txt_updateError) + " " + getString(R.string.lbl_services_http_444));
            updateText.setTextColor(UiUtils.getThemeColor(getActivity(), R.attr.controlTextColor));
            updateButton.setClickable(false);
            updateButton.setLongClickable(false);
            return;
        }

        if (updateChecker == null) {
            updateChecker = new NetworkRequest();
        }
        // A request already running will call onUpdateCheckResult itself, so a second start only
        // returns.
        if (updateChecker.isInProgress()) {
            return;
        }

        // The listener is set again on every check because onDetach clears it on the shared
        // request object.
        updateChecker.setListener((resultCode, resultMessage, resultResponse) -> onUpdateCheckResult(resultCode, resultMessage, resultResponse));

        // The namespace and license key are URL-encoded, the version code and app UUID are
        // appended as they are, and mode=check and buildType=release are fixed values.
        String requestUrl = Setting.INSTALL_SERVER_BASEURL.getValue() + "/checkForUpdates.php" +
                "?applicationId=" + NetworkManager.urlEncode(LicenseManager.getAppNamespace()) +
                "&mode=check" +
                "&buildType=release" +
                "&installedVersionCode=" + LicenseManager.getCurrentVersionCode() +
                "&appUuid=" + Setting.APP_UUID.getValue() +
                "&licenseKey=" + NetworkManager.urlEncode(LicenseManager.getLicenseKey());

        // The install server base URL is registered through addTrustedHosts before the request is
        // sent to it.
        NetworkManager.getInstance().addTrustedHosts(Setting.INSTALL_SERVER_BASEURL.getValue(), null);
        // Returns at once; the response arrives later through the listener set above.
        updateChecker.requestAsync(requestUrl, null, null);
    }

    /**
     * Updates are not offered on the listed device models; the check is made on start, when
     * setting visibility, and again in requestUpdate.
     */
    private static boolean isUpdateSupported() {
        // Auf diesen Gerätemodellen wird kein Software-Update angeboten
        return !(Build.MODEL.equals("A920") || Build.MODEL.equals("A77"));
    }

    /**
     * Returns without touching anything when the fragment is not visible or its activity is gone
     * or finishing, because the views may already be cleared.
     */
    private void onUpdateCheckResult(int resultCode, String resultMessage, String resultResponse) {

        if (!isVisible()) {
            return;
        }

        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // Any status other than 200 shows the code and message, e.g. 500 with its message gives
        // "(500 <message>)" after the error text, and disables both click types.
        if (resultCode != 200) {
            updateText.setText(getString(R.string.txt_updateError) + " (" + resultCode + " " + resultMessage + ")");
            updateText.setTextColor(UiUtils.getThemeColor(getActivity(), R.attr.controlTextColor));
            updateButton.setClickable(false);
            updateButton.setLongClickable(false);
            return;
        }

        // Antwort verarbeiten
        int availableVersionCode;
        String availableVersionName;
        String targetFileName;
        boolean isUpdateNecessary;
        boolean isUpdateImportant;
        try {
            // availableVersionCode and availableVersionName are required, and a missing one throws
            // into the catch below; targetFileName defaults to "?" and both flags default to
            // false.
            JSONObject responseObj = new JSONObject(resultResponse);
            availableVersionCode = responseObj.getInt("availableVersionCode");
            availableVersionName = responseObj.getString("availableVersionName");
            targetFileName = JsonHelper.getStringOrDefault(responseObj, "targetFileName", "?");
            isUpdateNecessary = responseObj.optBoolean("isUpdateNecessary", false);
            isUpdateImportant = responseObj.optBoolean("isUpdateImportant", false);
        } catch (Exception e) {
            // The full response text is logged so a malformed reply can be inspected.
            AppLog.warnTagged("Speedy", "Check for software updates failed. Wrong response: " + resultResponse);
            updateText.setText(getString(R.string.txt_updateError) + " (internal error)");
            updateText.setTextColor(UiUtils.getThemeColor(getActivity(), R.attr.controlTextColor));
            updateButton.setClickable(false);
            updateButton.setLongClickable(false);
            return;
        }

        // Info-Text anpassen
        if (!isUpdateNecessary) {
            updateText.setText(getString(R.string.txt_updateOK));
            updateText.setTextColor(UiUtils.getThemeColor(getActivity(), R.attr.controlTextColor));
            updateButton.setClickable(false);
            updateButton.setLongClickable(true);
        } else {
            AppLog.infoTagged("Speedy", "Check for software update. New version " + availableVersionCode + " available (" + targetFileName + "). Current version is " + LicenseManager.getCurrentVersionCode());
            updateButton.setClickable(true);
            updateButton.setLongClickable(true);
            // Important and normal updates differ only in the message text; both use the highlight
            // color.
            if (isUpdateImportant) {
                updateText.setText(getString(R.string.txt_updateAvailableImportant) + " (" + availableVersionName + ")");
                updateText.setTextColor(UiUtils.getThemeColor(getActivity(), R.attr.controlTextColorHighlight));
            } else {
                updateText.setText(getString(R.string.txt_updateAvailable) + " (" + availableVersionName + ")");
                updateText.setTextColor(UiUtils.getThemeColor(getActivity(), R.attr.controlTextColorHighlight));
            }
        }
    }


    private void onUpdateClick(View button) {
        // The guard matters because the listener can still be reached while the button is marked
        // non-clickable.
        if (!button.isClickable()) {
            return;
        }
        // Records a short click so the update dialog is opened in normal mode.
        longClickMode = false;
        requestUpdate();
    }

    /**
     * Returning true consumes the long press so no click follows; returning false when long clicks
     * are disabled lets the event pass on.
     */
    private boolean onUpdateLongClick(View button) {
        if (!button.isLongClickable()) {
            return false;
        }
        longClickMode = true;
        requestUpdate();
        return true;
    }

    /**
     * When requestStoragePermission returns true the flow stops here and resumes in
     * onRequestPermissionsResult with code 101; otherwise the confirmation dialog opens at once.
     */
    private void requestUpdate() {
        if (!isUpdateSupported()) {
            return;
        }

        // 101: Anfrage-Code der Speicherberechtigung
        if (FileHelper.requestStoragePermission(getActivity(), 101)) {
            return;
        }
        showUpdateConfirmDialog();
    }

    /**
     * The user's choice is read from the dialog's result code when it is dismissed, not from a
     * button listener.
     */
    private void showUpdateConfirmDialog() {
        ActionDialog actionDialog = new ActionDialog(getActivity());
        actionDialog.setActionButtonTextRes(R.string.lbl_update);
        actionDialog.setNeutralButtonTextRes(R.string.lbl_cancel);
        actionDialog.setTitle(R.string.lbl_update);
        actionDialog.setTitleIconRes(R.drawable.warning);
        actionDialog.setMessageRes(R.string.txt_updateExecuteWarning);
        actionDialog.setOnDismissListener(dialog -> onUpdateDialogDismissed(actionDialog, dialog));
        actionDialog.show();
    }

    /**
     * Any result code other than 3, such as cancel or back, ends the flow without starting the
     * update.
     */
    private void onUpdateDialogDismissed(ActionDialog dialog, DialogInterface dialogI) {
        // 3: Dialog bestätigt
        if (dialog.getResultCode() == 3) {
            // Passes the mode recorded by whichever click handler started the flow.
            SoftwareUpdateDialog softwareUpdateDialog = new SoftwareUpdateDialog(getActivity(), longClickMode);
            softwareUpdateDialog.show();
        }
    }

    /**
     * Opens the version info page in a browser; if no activity can handle the intent, the
     * exception is caught and a toast reports that no browser is installed.
     */
    private static void openVersionHistory(View button) {
        try {
            String url = "https://www.vendor.example/server/install/getVersionInfotext.php";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            button.getContext().startActivity(intent);
        } catch (Exception e) {
            ToastHelper.showMessage(button.getContext(), R.string.txt_noBrowserInstalled);
        }
    }

    /**
     * When no settings activity class is set nothing happens; updateButtonVisibility keeps the
     * button hidden in that case.
     */
    private static void openCountrySettings(View button) {
        Class<?> clazz = CountrySettings.getSettingsActivityClass();
        if (clazz != null) {
            Intent intent = new Intent(button.getContext(), clazz);
            button.getContext().startActivity(intent);
        }
    }

    private static void openLicense(View licenseButton) {
        Intent intent = new Intent(licenseButton.getContext(), LicenseActivity.class);
        licenseButton.getContext().startActivity(intent);
    }

    /**
     * The manual URL comes from AppConfig; a failure to open it shows the same no-browser toast as
     * the version history.
     */
    private static void openManual(View button) {
        try {
            String url = AppConfig.getManualUrl();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            button.getContext().startActivity(intent);
        } catch (Exception e) {
            ToastHelper.showMessage(button.getContext(), R.string.txt_noBrowserInstalled);
        }
    }

    /**
     * Dismissing the company dialog refreshes the display so the company summary shows the stored
     * edits.
     */
    private void showCountryDialog(View button) {
        CompanyDataDialog companyDataDialog = new CompanyDataDialog(button.getContext());
        companyDataDialog.show();
        companyDataDialog.setOnDismissListener(dialog -> refreshOnDismiss(dialog));
    }

    /**
     * The location dialog can change the cashbox address fields, so its dismissal rebuilds both
     * summaries.
     */
    private void showLocationDialog(View button) {
        CashboxSettingsDialog cashboxSettingsDialog = new CashboxSettingsDialog(button.getContext());
        cashboxSettingsDialog.show();
        cashboxSettingsDialog.setOnDismissListener(dialog -> onLocationDialogDismissed(dialog));
    }

    /**
     * The name is limited to 20 characters on a single line and is prefilled with the current
     * stored name.
     */
    private void showCashboxNameDialog(View button) {
        ActionDialog cashboxNameDialog = new ActionDialog(button.getContext());
        cashboxNameDialog.setTitle(R.string.lbl_cashboxName);
        cashboxNameDialog.setInputHelpTextRes(R.string.helpTxt_cashboxName);
        cashboxNameDialog.setInputMaxLength(20);
        cashboxNameDialog.setInputText(Setting.CASHBOX_NAME.getValue());
        cashboxNameDialog.showInputField(true);
        cashboxNameDialog.setMessageRes(R.string.txt_cashboxNameHint);
        cashboxNameDialog.setActionButtonTextRes(R.string.lbl_OK);
        cashboxNameDialog.setNeutralButtonTextRes(R.string.lbl_cancel);
        cashboxNameDialog.getInputField().setSingleLine(true);
        cashboxNameDialog.show();
        cashboxNameDialog.setOnDismissListener(dialog -> onCashboxNameDialogDismissed(cashboxNameDialog, dialog));
    }

    /**
     * Trims the entered name and acts only when it differs from the stored one, e.g. old "Bar 1"
     * and input " Bar 1 " change nothing. On a change it stores the new name, renames the cashbox
     * and refreshes.
     */
    private void onCashboxNameDialogDismissed(ActionDialog cashboxNameDialog, DialogInterface dialogInterface) {
        // 3: Dialog bestätigt
        if (cashboxNameDialog.getResultCode() == 3) {
            String cashboxNameNew = cashboxNameDialog.getInputText().trim();
            // The old name is read before setValue so renameCashbox receives the previous name.
            String cashboxNameOld = Setting.CASHBOX_NAME.getValue();
            if (!cashboxNameOld.equals(cashboxNameNew)) {
                Setting.CASHBOX_NAME.setValue(cashboxNameNew);
                Cashbox.renameCashbox(cashboxNameOld, cashboxNameNew);
                refreshDisplay();
            }
        }
    }

    private void onLocationDialogDismissed(DialogInterface dialog) {
        refreshDisplay();
    }

    /**
     * Appends each non-empty part on its own line, with a newline only when something precedes it;
     * postal code and city share a line, separated by a space only when a postal code exists.
     * Example: ID "7", location "Main", postal "1010", city "Town", country "Land" gives "<id
     * label> 7\nMain\n1010 Town\nLand".
     */
    private String buildCashboxSummary(String countryName) {
        String result = "";
        result += Setting.CASHBOX_ID.getValue().length() > 0 ? (getString(R.string.lbl_id) + " " + Setting.CASHBOX_ID.getValue()) : "";
        result += Setting.CASHBOX_NAME.getValue().length() > 0 ? (result.length() > 0 ? "\n" : "") + Setting.CASHBOX_NAME.getValue() : "";
        result += Setting.CASHBOX_LOCATION_NAME.getValue().length() > 0 ? (result.length() > 0 ? "\n" : "") + Setting.CASHBOX_LOCATION_NAME.getValue() : "";
        result += Setting.CASHBOX_LOCATION_STREET.getValue().length() > 0 ? (result.length() > 0 ? "\n" : "") + Setting.CASHBOX_LOCATION_STREET.getValue() : "";
        result += (Setting.CASHBOX_LOCATION_POSTALCODE.getValue().length() > 0 || Setting.CASHBOX_LOCATION_CITY.getValue().length() > 0) ? (result.length() > 0 ? "\n" : "") +
                Setting.CASHBOX_LOCATION_POSTALCODE.getValue() + (Setting.CASHBOX_LOCATION_POSTALCODE.getValue().length() > 0 ? " " : "") + Setting.CASHBOX_LOCATION_CITY.getValue() : "";
        // The country is added only when a postal code or city is present, so a summary without an
        // address carries no country line.
        result += (Setting.CASHBOX_LOCATION_POSTALCODE.getValue().length() > 0 || Setting.CASHBOX_LOCATION_CITY.getValue().length() > 0) && countryName.length() > 0 ? (result.length() > 0 ? "\n" : "") + countryName : "";
        return result;
    }

    /**
     * Unlike the cashbox summary, the country is added whenever its name is non-empty, even
     * without an address; tax ID and VAT number get their labels. Example: only company "Shop" and
     * country "Land" gives "Shop\nLand".
     */
    private String buildCompanySummary(String countryName) {
        String result = "";
        result += Setting.COMPANY_NAME.getValue().length() > 0 ? (result.length() > 0 ? "\n" : "") + Setting.COMPANY_NAME.getValue() : "";
        result += Setting.COMPANY_STREET.getValue().length() > 0 ? (result.length() > 0 ? "\n" : "") + Setting.COMPANY_STREET.getValue() : "";
        result += (Setting.COMPANY_POSTALCODE.getValue().length() > 0 || Setting.COMPANY_CITY.getValue().length() > 0) ? (result.length() > 0 ? "\n" : "") +
                Setting.COMPANY_POSTALCODE.getValue() + (Setting.COMPANY_POSTALCODE.getValue().length() > 0 ? " " : "") + Setting.COMPANY_CITY.getValue() : "";
        result += countryName.length() > 0 ? (result.length() > 0 ? "\n" : "") + countryName : "";
        result += Setting.COMPANY_FISCALTAXID.getValue().length() > 0 ? (result.length() > 0 ? "\n" : "") + getString(R.string.lbl_companyFiscalTaxID) + " " + Setting.COMPANY_FISCALTAXID.getValue() : "";
        result += Setting.COMPANY_VATNUMBER.getValue().length() > 0 ? (result.length() > 0 ? "\n" : "") + getString(R.string.lbl_companyVATNumber) + " " + Setting.COMPANY_VATNUMBER.getValue() : "";
        return result;
    }

    /**
     * Used by the company dialog so any change it stores appears in both summaries.
     */
    private void refreshOnDismiss(DialogInterface dialog) {
        refreshDisplay();
    }

    /**
     * Only request code 101 is handled, and only the first grant result is checked; a denied or
     * empty result, as from a cancelled request, shows a toast explaining the storage permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 101) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showUpdateConfirmDialog();
            } else {
                ToastHelper.showMessage(getActivity(), R.string.txt_permissionAccessStorage);
            }
        }
    }

    /**
     * Link targets other than "openAppInfo" are ignored.
     */
    private static void handleAppInfoClick(View view, String url) {
        if ("openAppInfo".equals(url)) {
            Intent intent = new Intent(view.getContext(), CreditsActivity.class);
            view.getContext().startActivity(intent);
        }
    }

    /**
     * Opens the battery optimization list only for the matching link target; if the system has no
     * such screen, a toast reports the failure.
     */
    private void openBatteryOptimizationSettings(String url) {
        if ("androidBatteryOptimizationSettings".equals(url)) {
            try {
                Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                getContext().startActivity(intent);
            } catch (Exception e) {
                ToastHelper.showMessageText(getContext(), getString(R.string.txt_androidSettingsOpenFailed));
            }
        }
    }

    /**
     * Used when the app is not exempt; it reacts to the same link target and opens the same
     * settings screen as the handler above.
     */
    private void openBatteryOptimizationSettingsAlt(String url) {
        if ("androidBatteryOptimizationSettings".equals(url)) {
            try {
                Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                getContext().startActivity(intent);
            } catch (Exception e) {
                ToastHelper.showMessageText(getContext(), getString(R.string.txt_androidSettingsOpenFailed));
            }
        }
    }

    /**
     * Opens the data saver exemption settings only for the "androidBackgroundActivitySettings"
     * link target.
     */
    private void openBackgroundSettings(String url) {
        if ("androidBackgroundActivitySettings".equals(url)) {
            try {
                Intent intent = new Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS);
                getContext().startActivity(intent);
            } catch (Exception e) {
                ToastHelper.showMessageText(getContext(), getString(R.string.txt_androidSettingsOpenFailed));
            }
        }
    }

    /**
     * Used when background data is restricted for the app; a failure to open the screen shows the
     * same toast.
     */
    private void openBackgroundSettingsAlt(String url) {
        if ("androidBackgroundActivitySettings".equals(url)) {
            try {
                Intent intent = new Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS);
                getContext().startActivity(intent);
            } catch (Exception e) {
                ToastHelper.showMessageText(getContext(), getString(R.string.txt_androidSettingsOpenFailed));
            }
        }
    }
}

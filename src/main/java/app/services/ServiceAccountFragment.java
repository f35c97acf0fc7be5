/*
 * Runs the service account screen: it shows the account name, sync status and server URL, and
 * offers login, account creation, logoff, account deletion and, while logged out, a server URL
 * editor. onCreateView binds the views, onActivityCreated attaches click handlers, and each
 * onResume registers the device again with the stored credentials, sets button visibility,
 * refreshes the status lines and subscribes to sync events until onPause. Asynchronous account
 * operations report back through LoginResultConsumer, RefreshResultConsumer and
 * DialogDismissConsumer, which call static entry points that forward to this instance. Whether
 * Setting.SERVICE_ACCOUNT_NAME is empty decides between the logged-out and logged-in layouts.
 */
package app.services;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brideto.cashbox.model.network.ServiceSyncHelper;
import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.services.ServiceAccountCreateOrLoginActivity;
import com.brideto.commonslib.view.ButtonWithScaledImage;

import app.db.DbManager;
import app.model.AppConfig;
import app.model.DaldaFen;
import app.model.Setting;
import app.payment.ServiceAccountManagement;
import app.ui2.ActionDialog;
import app.ui2.HtmlDialogs;
import app.ui2.ToastHelper;
import app.util.Message;

/**
 * <p>
 * Das Fragment implementiert die Login-Maske für den Service-Account
 * </p>
 */
public class ServiceAccountFragment extends Fragment {
    private TextView accountNameText;                      // Anzeigefeld Account-Name
    private TextView infoText;                             // Textfeld für Login-Meldungen
    private TextView messageText;                          // Textfeld für Status des Services
    private ButtonWithScaledImage loginButton;           // Button zum Einloggen in einen bestehenden Account
    private ButtonWithScaledImage logoffButton;          // Button zum Abmelden vom Service
    private ButtonWithScaledImage createButton;          // Button zum Anlegen eines neuen Accounts
    private ButtonWithScaledImage deleteButton;          // Button zum Löschen des Accounts (wenn eingeloggt)
    private TextView introductionText;                     // Einführung
    private TextView disclaimerText;                       // Disclaimer-Text
    private TextView cloudPortalText;                       // URL für Cloud-Portal
    private ButtonWithScaledImage serverUrlEditButton;   // Button zum Anzeigen und Ändern der Server-URL
    private TextView serverUrlText;                        // Anzeigefeld Server-Url

    /**
     * Kept in a field so onResume and onPause hand the same listener object to
     * setOnSyncFinishedListener and removeOnSyncFinishedListener.
     */
    private final ServiceSyncHelper.OnSyncFinishedListener networkListener = syncPhase -> onNetworkEvent(syncPhase);

    /**
     * In the Fragment lifecycle this runs after onCreateView, so every view field used here is
     * already bound.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        introductionText.setPaintFlags(introductionText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        introductionText.setOnClickListener(ServiceAccountFragment::showAccountHelp);

        disclaimerText.setPaintFlags(disclaimerText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Null and empty both hide the disclaimer link; its click listener is still attached, but
        // a view that is gone receives no clicks.
        if(AppConfig.getSupportWebsite() != null && AppConfig.getSupportWebsite().length() > 0)
        {
            disclaimerText.setVisibility(View.VISIBLE);
        }
        else
        {
            disclaimerText.setVisibility(View.GONE);
        }
        disclaimerText.setOnClickListener(ServiceAccountFragment::openServiceWebsite);

        String cloudPortalUrl = AppConfig.getWebsiteUrl();
        // getWebsiteUrl is used with isEmpty directly, so a null result would throw here.
        if(cloudPortalUrl.isEmpty())
        {
            cloudPortalText.setVisibility(View.GONE);
        }
        else
        {
            // The "$1" placeholder is replaced with the URL, and only the URL part is underlined.
            // Example: template "Portal: $1" with a 10-character URL gives start 8 and end 18. The
            // template must contain "$1"; otherwise indexOf gives -1 and setSpan throws.
            String urlMessage = getString(R.string.lbl_cloudPortalUrl).replace("$1", cloudPortalUrl);
            final int cloudPortalUrlStart = urlMessage.indexOf(cloudPortalUrl);
            final int cloudPortalUrlEnd = cloudPortalUrlStart + cloudPortalUrl.length();
            SpannableString span = new SpannableString(urlMessage);
            span.setSpan(new UnderlineSpan(), cloudPortalUrlStart, cloudPortalUrlEnd, 0);
            cloudPortalText.setVisibility(View.VISIBLE);
            cloudPortalText.setText(span);
            cloudPortalText.setOnClickListener(ServiceAccountFragment::openCloudPortal);
        }

        // Login and create only start the other activity and wait for no result; when this screen
        // returns, onResume reads the stored account again.
        loginButton.setOnClickListener(ServiceAccountFragment::openLoginAccount);
        logoffButton.setOnClickListener(this::onLogoffClick);
        createButton.setOnClickListener(ServiceAccountFragment::openCreateAccount);

        deleteButton.setOnClickListener(ServiceAccountFragment.this::onDeleteAccountClick);

        serverUrlEditButton.setOnClickListener(ServiceAccountFragment.this::onServerUrlEditClick);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_services_account, container, false);
        accountNameText = (TextView) view.findViewById(R.id.accountNameTextView);
        infoText = (TextView) view.findViewById(R.id.infoTextView);
        messageText = (TextView) view.findViewById(R.id.messageTextView);
        loginButton = (ButtonWithScaledImage) view.findViewById(R.id.accountLoginBtn);
        logoffButton = (ButtonWithScaledImage) view.findViewById(R.id.accountLogoffBtn);
        createButton = (ButtonWithScaledImage) view.findViewById(R.id.accountCreateBtn);
        deleteButton = (ButtonWithScaledImage) view.findViewById(R.id.accountDeleteBtn);

        introductionText = (TextView) view.findViewById(R.id.introductionTextView);
        disclaimerText = (TextView) view.findViewById(R.id.disclaimerTextView);
        cloudPortalText = (TextView) view.findViewById(R.id.cloudPortalUrlText);
        serverUrlEditButton = (ButtonWithScaledImage) view.findViewById(R.id.serverURLEditBtn);
        serverUrlText = (TextView) view.findViewById(R.id.serverUrlText);

        return view;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        ServiceSyncHelper.removeOnSyncFinishedListener(getActivity(), networkListener);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // registerDevice reports later through showLoginResult, while the button layout and status
        // lines below are built at once from the current settings.
        loginWithStoredCredentials();

        updateButtonVisibility();
        refreshAccountViews();

        ServiceSyncHelper.enableSync(false);
        ServiceSyncHelper.setOnSyncFinishedListener(getActivity(), networkListener);
    }

    /**
     * Only finished syncs, successful or failed, trigger a refresh of the status lines; every
     * other phase is ignored.
     */
    private void onNetworkEvent(ServiceSyncHelper.SyncPhase syncPhase)
    {
        switch(syncPhase)
        {
            case E_SYNC_FINISHED_SUCCESS:
            case E_SYNC_FINISHED_ERROR:
                refreshAccountViews();
                break;
            default:
                break;
        }
    }

    /**
     * <p>
     * Einloggen mit gespeicherten Account-Daten und Anzeigen der Ergebnisse.
     * </p>
     */
    private void loginWithStoredCredentials()
    {
        // With no stored account name, the info line is hidden and no registration starts. Because
        // this is also called after each account operation and after a server URL change, each of
        // those registers the device again.
        if(Setting.SERVICE_ACCOUNT_NAME.getValue().isEmpty())
        {
            infoText.setVisibility(View.GONE);
        }
        else
        {
            ServiceAccountManagement.registerDevice(
                    getActivity(),
                    Setting.SERVICE_ACCOUNT_NAME.getValue(),
                    Setting.SERVICE_ACCOUNT_PASSWD.getValue(),
                    new LoginResultConsumer(ServiceAccountFragment.this));
        }
    }

    private static void openLoginAccount(View v)
    {
        Intent intent = new Intent(v.getContext(), ServiceAccountCreateOrLoginActivity.class);
        intent.putExtra("mode", 2); // 2: Login in bestehenden Account
        v.getContext().startActivity(intent);
    }

    private static void openCreateAccount(View v)
    {
        Intent intent = new Intent(v.getContext(), ServiceAccountCreateOrLoginActivity.class);
        intent.putExtra("mode", 1); // 1: Neuen Account anlegen
        v.getContext().startActivity(intent);
    }

    /**
     * Static entry used by LoginResultConsumer once registration finishes.
     */
    public static void onLoginResult(ServiceAccountFragment serviceAccountFragment, Message message)
    {
        serviceAccountFragment.showLoginResult(message);
    }

    private void showLoginResult(Message message)
    {
        // The result can arrive after the fragment has been detached; getString and getResources
        // would then throw, so the result is dropped.
        if(!isAdded())
        {
            return;
        }
        if(message.isSuccess())
        {
            // "$1" in the success text is replaced by the stored account name.
            String text = getString(R.string.lbl_login_success).replace("$1", Setting.SERVICE_ACCOUNT_NAME.getValue());
            infoText.setText(text);
            infoText.setTextColor(getResources().getColor(R.color.ppm_green_normal));
            infoText.setVisibility(View.VISIBLE);
        }
        else
        {
            String text = getString(R.string.lbl_login_failure) + " " + getString(R.string.lbl_error) + " " + message.getText();
            infoText.setText(text);
            infoText.setTextColor(getResources().getColor(R.color.speedy_primary_orange));
            infoText.setVisibility(View.VISIBLE);
        }
    }

    private void updateButtonVisibility()
    {
        // Logged out: login, create and the introduction are shown, and the server URL button
        // appears only when isBetaFeatureH is set. Logged in: only delete and logoff are shown, so
        // the server URL can be changed only while logged out.
        boolean noAccount = Setting.SERVICE_ACCOUNT_NAME.getValue().isEmpty();
        if(noAccount)
        {
            loginButton.setVisibility(View.VISIBLE);
            createButton.setVisibility(View.VISIBLE);
            introductionText.setVisibility(View.VISIBLE);

            deleteButton.setVisibility(View.GONE);
            logoffButton.setVisibility(View.GONE);

            if(AppConfig.isBetaFeatureH())
            {
                serverUrlEditButton.setVisibility(View.VISIBLE);
            }
            else
            {
                serverUrlEditButton.setVisibility(View.GONE);
            }
        }
        else
        {
            loginButton.setVisibility(View.GONE);
            createButton.setVisibility(View.GONE);
            introductionText.setVisibility(View.GONE);

            deleteButton.setVisibility(View.VISIBLE);
            logoffButton.setVisibility(View.VISIBLE);
            serverUrlEditButton.setVisibility(View.GONE);
        }
    }

    private void onLogoffClick(View v)
    {
        if(ServiceSyncHelper.getSyncState().batchLimit != 401)
        {
            // Verbindung nur prüfen, wenn die letzte Antwort nicht 401 war
            Message msg = DaldaFen.checkServicesConnected(true);
            if(msg.isProblem())
            {
                ToastHelper.showMessageText(getActivity(), msg.getText());
                return;
            }
        }

        final ActionDialog logoffAccountDialog = new ActionDialog(getActivity());
        logoffAccountDialog.setTitle(R.string.lbl_logoff);
        logoffAccountDialog.setMessageRes(R.string.lbl_servicesAccountLogoffWarning);
        logoffAccountDialog.setActionButtonTextRes(R.string.lbl_logoff);
        logoffAccountDialog.setNeutralButtonTextRes(R.string.lbl_cancel);
        // The dismiss listener runs on every kind of close, including cancel, so onLogoffDismissed
        // checks the result code.
        logoffAccountDialog.setOnDismissListener((dialog) -> onLogoffDismissed(logoffAccountDialog, dialog));
        logoffAccountDialog.show();
    }

    private void onLogoffDismissed(ActionDialog logoffAccountDialog, DialogInterface dialogInterface)
    {
        // Ergebniscode 3: Dialog wurde mit dem Aktions-Button bestätigt
        if(logoffAccountDialog.getResultCode() == 3)
        {
            // The old login message is cleared before logoff starts; the result reaches
            // applyRefreshResult through RefreshResultConsumer.
            infoText.setText("");
            infoText.setVisibility(View.GONE);
            ServiceAccountManagement.logoffDevice(new RefreshResultConsumer(ServiceAccountFragment.this));
        }
    }

    private void onDeleteAccountClick(View v)
    {
        // Unlike logoff, deletion always checks the connection first, whatever the last sync state
        // was.
        Message msg = DaldaFen.checkServicesConnected(true);
        if(msg.isProblem())
        {
            ToastHelper.showMessageText(v.getContext(), msg.getText());
            return;
        }

        final ActionDialog deleteAccountDialog = new ActionDialog(v.getContext());
        deleteAccountDialog.setTitle(R.string.lbl_servicesAccountDelete);
        deleteAccountDialog.setTitleIconRes(R.drawable.stop);
        // The warning text names, through "$1", the phrase the user must type into the input field
        // to confirm.
        deleteAccountDialog.setMessage(v.getContext().getString(R.string.txt_servicesAccountDeleteWarning).replace("$1", v.getContext().getString(R.string.lbl_servicesAccountDeleteASCII)));
        deleteAccountDialog.showInputField(true);
        deleteAccountDialog.setInputLabelRes(0);
        deleteAccountDialog.setActionButtonTextRes(R.string.lbl_delete);
        deleteAccountDialog.setNeutralButtonTextRes(R.string.lbl_cancel);
        deleteAccountDialog.setOnDismissListener((dialog) -> onDeleteDialogDismissed(deleteAccountDialog, v, dialog));
        deleteAccountDialog.show();
    }

    private void onDeleteDialogDismissed(ActionDialog deleteAccountDialog, View v, DialogInterface dialogInterface)
    {
        // Same confirm code as in onLogoffDismissed. The input is trimmed and upper-cased, and the
        // phrase is upper-cased too, so a lower-case entry with surrounding spaces still matches.
        // Any other entry only shows a toast and deletes nothing.
        if(deleteAccountDialog.getResultCode() == 3)
        {
            String inputCheck = deleteAccountDialog.getInputText().toUpperCase().trim();
            if(inputCheck.equals(v.getContext().getString(R.string.lbl_servicesAccountDeleteASCII).toUpperCase()))
            {
                startAccountDeletion();
            }
            else
            {
                ToastHelper.showMessage(v.getContext(), R.string.txt_wrongPhrase);
            }
        }
    }

    private void startAccountDeletion()
    {
        // The progress dialog goes into DialogDismissConsumer together with this fragment, so
        // finishAccountOperation can close this exact dialog when deleteAccount reports back.
        final ActionDialog deletionProgressDialog = new ActionDialog(getActivity());
        deletionProgressDialog.setCancelable(true);
        deletionProgressDialog.setMessage(getString(R.string.lbl_servicesAccountDeleteProgress));
        deletionProgressDialog.showProgressBar(true);
        deletionProgressDialog.show();

        ServiceAccountManagement.deleteAccount(
                getActivity(),
                new DialogDismissConsumer(ServiceAccountFragment.this, deletionProgressDialog)
        );
    }

    public static void onAccountOperationDone(ServiceAccountFragment serviceAccountFragment, ActionDialog dialog, Message message)
    {
        serviceAccountFragment.finishAccountOperation(dialog, message);
    }

    private void finishAccountOperation(final ActionDialog deletionProgressDialog, Message message)
    {
        // isVisible is stricter than the isAdded check used elsewhere: while the fragment is
        // hidden, the whole handler is skipped, including closing the dialog and the status toast.
        if(!isVisible())
        {
            return;
        }

        // The dialog is cancelable, so the user may already have closed it.
        if(deletionProgressDialog.isShowing())
        {
            deletionProgressDialog.dismiss();
        }
        // Settings are read again, so the screen shows whatever account state the operation left
        // behind.
        loginWithStoredCredentials();
        updateButtonVisibility();
        refreshAccountViews();
        ToastHelper.showStatus(getActivity(), message);
    }

    private void refreshAccountViews()
    {
        // Rebuilds every status line from stored settings and ServiceSyncHelper; it is called on
        // resume, after finished syncs and after each account operation.
        String device_server_url = Setting.SERVICE_SERVER_BASEURL.getValue();
        String server_url_text = getString(R.string.lbl_serviceServerUrl).replace("$1", device_server_url);
        serverUrlText.setText(server_url_text);

        String accountName = Setting.SERVICE_ACCOUNT_NAME.getValue();
        if(accountName.length() > 0)
        {
            accountNameText.setText(accountName);
            accountNameText.setVisibility(View.VISIBLE);
        }
        else
        {
            accountNameText.setVisibility(View.GONE);
        }
        Message message = ServiceSyncHelper.getSyncStatus();
        // A problem gets a warning icon and orange text; otherwise the icon is removed and the
        // text turns green, which matters because these views stay in place between refreshes.
        if(message.isProblem())
        {
            messageText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.warning), null, null, null);
            messageText.setTextColor(getResources().getColor(R.color.speedy_primary_orange));
            messageText.setText(message.getText());
        }
        else
        {
            messageText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            messageText.setTextColor(getResources().getColor(R.color.ppm_green_normal));
            messageText.setText(message.getText());
        }
    }

    private static void showAccountHelp(View v)
    {
        HtmlDialogs.showHtmlResourceDialog(v.getContext(), R.string.helpTxt_servicesAccountDesc);
    }

    private static void openServiceWebsite(View v)
    {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.getSupportWebsite()));
        v.getContext().startActivity(i);
    }

    private static void openCloudPortal(View v)
    {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.getWebsiteUrl()));
        v.getContext().startActivity(i);
    }

    private void onServerUrlEditClick(View v)
    {
        // The input starts with the current base URL, so confirming without edits stores the same
        // value again.
        final ActionDialog accountEditServerUrlDialog = new ActionDialog(v.getContext());

        accountEditServerUrlDialog.setMessage(v.getContext().getString(R.string.txt_servicesServerURLEdit));
        accountEditServerUrlDialog.showInputField(true);
        accountEditServerUrlDialog.setInputLabelRes(0);
        accountEditServerUrlDialog.setInputText(Setting.SERVICE_SERVER_BASEURL.getValue());
        accountEditServerUrlDialog.setNeutralButtonTextRes(R.string.lbl_cancel);
        accountEditServerUrlDialog.setActionButtonTextRes(R.string.lbl_OK);
        accountEditServerUrlDialog.setOnDismissListener((dialog) -> onServerUrlDialogDismissed(accountEditServerUrlDialog, dialog));
        accountEditServerUrlDialog.show();
    }

    private void onServerUrlDialogDismissed(ActionDialog accountEditServerUrlDialog, DialogInterface dialogInterface)
    {
        if(accountEditServerUrlDialog.getResultCode() == 3)
        {
            // The entered text is stored as typed, then DbManager.postProcessData runs before
            // registration is tried against the new URL.
            Setting.SERVICE_SERVER_BASEURL.setValue(accountEditServerUrlDialog.getInputText());
            DbManager.postProcessData();
            loginWithStoredCredentials();
            refreshAccountViews();
        }
    }

    /**
     * Static entry used by RefreshResultConsumer once logoff finishes.
     */
    public static void onRefreshResult(ServiceAccountFragment serviceAccountFragment, Message message)
    {
        serviceAccountFragment.applyRefreshResult(message);
    }

    private void applyRefreshResult(Message message)
    {
        if(!isAdded())
        {
            return;
        }
        // After logoff, registration runs only if an account name is still stored. A successful
        // result shows nothing; only a problem shows a toast.
        loginWithStoredCredentials();
        refreshAccountViews();
        updateButtonVisibility();

        if(message.isProblem())
        {
            ToastHelper.showStatus(getActivity(), message);
        }
    }
}

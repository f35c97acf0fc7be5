/*
 * Edits and persists the service synchronisation settings and shows live sync progress. Every
 * control change runs the same cycle: saveSyncSettings reads the controls, applies the chosen
 * mode's preset and writes the settings; loadSyncSettings reads them back into the controls;
 * updateControlsState enforces the dependencies between the direction buttons. While resumed, the
 * fragment registers syncStatusListener with ServiceSyncHelper, which swaps the traffic icon per
 * sync phase and refreshes the progress text. On pause it saves, marks sync inactive and removes
 * the listener again.
 */
package app.services;

import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brideto.cashbox.model.network.ServiceSyncHelper;
import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.cashbox.view.services.ServicesSyncDirButton;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.NumberPickerWithLabel;
import com.brideto.commonslib.view.SwitchWithLabel;

import app.payment.ServiceAccountManagement;

import app.model.LicenseManager;
import app.model.RecordType;

import app.util.Message;

import app.dialogs.BaseThemedActivity;

import app.ui2.ActionDialog;
import app.ui2.HtmlDialogs;
import app.ui2.UiUtils;

import app.model.Setting;

import app.db.DbManager;

import app.support.SyncMode;

import app.core.AppLog;

public class ServiceSyncFragment extends Fragment {

    private ImageView statusImage;
    private SwitchWithLabel enableSwitch;
    private ButtonWithScaledImage nowButton;
    private ProgressBar progressBar;
    private TextView messageView;
    private SpinnerWithLabel syncModeSpinner;
    private TextView annotationsView;
    private LinearLayout buttonBox;
    private NumberPickerWithLabel daysPicker;
    private View customConfigBox;
    private ServicesSyncDirButton productsButton;
    private ServicesSyncDirButton customersButton;
    private ServicesSyncDirButton usersButton;
    private ServicesSyncDirButton receiptsButton;
    private ServicesSyncDirButton protocolButton;
    private SwitchWithLabel favoritesSwitch;
    private SwitchWithLabel grantLockSwitch;

    /**
     * Maps each sync phase to a status icon: up-traffic while sending client data, down-traffic
     * while processing the response, a prepare icon before sending, and the error icon plus a
     * status refresh for any phase without its own case. C2_SEND_WITHOUT_CLIENTDATA and A_IDLE
     * leave the icon as it is.
     */
    private ServiceSyncHelper.OnSyncFinishedListener syncStatusListener = new ServiceSyncHelper.OnSyncFinishedListener() {
        @Override
        public void onSyncPhaseChanged(ServiceSyncHelper.SyncPhase newState) {
            AppLog.debugTagged("Speedy", "ServiceSyncFragment.SyncStatusListener: newState=" + newState.name());
            switch (newState) {
                case C1_SEND_WITH_CLIENTDATA:
                    statusImage.setImageDrawable(UiUtils.getDrawable(getActivity(), R.drawable.networktraffic_up));
                    break;
                case C2_SEND_WITHOUT_CLIENTDATA:
                    break;
                case D_PROCESSING_RESPONSE:
                    statusImage.setImageDrawable(UiUtils.getDrawable(getActivity(), R.drawable.networktraffic_down));
                    break;
                case E_SYNC_FINISHED_SUCCESS:
                    // On success the status text is refreshed first. The icon choice then depends
                    // on whether the sync state reports its limit reached.
                    updateStatusView();
                    // when idle show the inactive icon at once, otherwise after a short delay
                    if(!ServiceSyncHelper.getSyncState().hasLimitReached()) {
                        statusImage.setImageDrawable(UiUtils.getDrawable(getActivity(), R.drawable.networktraffic_inactive));
                    } else {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The delayed runnable can fire after the fragment was detached,
                                // when getActivity would return null, so it only touches the icon
                                // while the fragment is still added.
                                if(isAdded()) {
                                    statusImage.setImageDrawable(UiUtils.getDrawable(getActivity(), R.drawable.networktraffic_inactive));
                                }
                            }
                        }, 300);
                    }

                    break;
                case A_IDLE:
                    break;
                case B_PREPARING_TO_SEND:
                    statusImage.setImageDrawable(UiUtils.getDrawable(getActivity(), R.drawable.networktraffic_prepare));
                    break;
                default:
                    // Every phase not handled by a case above lands here and shows the error icon
                    // after refreshing the status text.
                    updateStatusView();
                    statusImage.setImageDrawable(UiUtils.getDrawable(getActivity(), R.drawable.networktraffic_error));
                    break;
            }
        }
    };

    /**
     * Applies the dependencies between controls. It shows the sync-now button only while the
     * enable switch is on, shows the per-entity box only in custom mode, and lets the receipts
     * button force and lock the directions of products, customers and users.
     */
    private void updateControlsState() {
        if(enableSwitch.isCheckedAndResetSilent(false)) {
            nowButton.setVisibility(View.VISIBLE);
        } else {
            nowButton.setVisibility(View.GONE);
        }

        // The custom configuration box follows the stored mode rather than the spinner, so it
        // reflects whatever saveSyncSettings last wrote.
        if(SyncMode.fromCode(Setting.SERVICE_SYNC_MODE.getIntValue()) == SyncMode.SYNCMODE_CUSTOM) {
            customConfigBox.setVisibility(View.VISIBLE);
        } else {
            customConfigBox.setVisibility(View.GONE);
        }

        // Receiving receipts forces receiving of products, customers and users and disables those
        // down buttons so they cannot be turned off. When receipts are not received, the buttons
        // are re-enabled but keep their current checked state.
        if(receiptsButton.isDownChecked(false)) {
            productsButton.setDownChecked(true, true);
            productsButton.setDownEnabled(false);
            customersButton.setDownChecked(true, true);
            customersButton.setDownEnabled(false);
            usersButton.setDownChecked(true, true);
            usersButton.setDownEnabled(false);
        } else {
            productsButton.setDownEnabled(true);
            customersButton.setDownEnabled(true);
            usersButton.setDownEnabled(true);
        }

        // The same rule applies to sending: sending receipts forces and locks sending of products,
        // customers and users.
        if(receiptsButton.isUpChecked(false)) {
            productsButton.setUpChecked(true, true);
            productsButton.setUpEnabled(false);
            customersButton.setUpChecked(true, true);
            customersButton.setUpEnabled(false);
            usersButton.setUpChecked(true, true);
            usersButton.setUpEnabled(false);
        } else {
            productsButton.setUpEnabled(true);
            customersButton.setUpEnabled(true);
            usersButton.setUpEnabled(true);
        }

        // Grant lock is offered only when receipts go both ways; otherwise the switch is hidden
        // and also unchecked.
        if(receiptsButton.isDownChecked(false) && receiptsButton.isUpChecked(false)) {
            grantLockSwitch.setVisibility(View.VISIBLE);
        } else {
            grantLockSwitch.setVisibility(View.GONE);
            grantLockSwitch.setCheckedQuietly(false, true);
        }

        // When networking is only a demo feature, receipts and protocol are cleared and disabled
        // in both directions, and their small text shows the not-available notice.
        if( LicenseManager.isDemoFeature(LicenseManager.Feature.NETWORK) ) {
            receiptsButton.setUpEnabled(false);
            receiptsButton.setUpChecked(false, true);
            receiptsButton.setDownEnabled(false);
            receiptsButton.setDownChecked(false, true);
            receiptsButton.setTextSmall(R.string.txt_demoFunctionNotAvailable);

            protocolButton.setUpEnabled(false);
            protocolButton.setUpChecked(false, true);
            protocolButton.setDownEnabled(false);
            protocolButton.setDownChecked(false, true);
            protocolButton.setTextSmall(R.string.txt_demoFunctionNotAvailable);
        }

        // protocol can not be received !
        protocolButton.setDownEnabled(false);
        // Runs regardless of license and after the demo block, so the protocol down direction
        // stays cleared and disabled in every case.
        protocolButton.setDownChecked(false, true);

    }

    /**
     * Reads the mode from the spinner and stores it, overwrites the direction controls with that
     * mode's preset, then persists every control's value. It then runs DbManager.postProcessData
     * and registers the device with the stored account credentials.
     */
    private void saveSyncSettings() {
        SyncMode syncMode = (SyncMode) syncModeSpinner.getSelection(true);
        // With no selection the mode falls back to archive-only, and that fallback is what gets
        // stored.
        if(syncMode == null) { syncMode = SyncMode.SYNCMODE_ARCHIVEONLY; }
        Setting.SERVICE_SYNC_MODE.setIntValue(syncMode.getCode());

        // The three preset modes overwrite every direction control, all sending upward. They
        // differ only in what is received: nothing; master data (products, customers, users); or
        // everything except protocol, with grant lock on. Any other mode, such as custom, has no
        // case and keeps the user's own choices.
        switch (syncMode) {
            case SYNCMODE_ARCHIVEONLY:
                productsButton.setUpChecked(true, false);
                customersButton.setUpChecked(true, false);
                usersButton.setUpChecked(true, false);
                receiptsButton.setUpChecked(true, false);
                protocolButton.setUpChecked(true, false);
                favoritesSwitch.setCheckedQuietly(true, false);

                productsButton.setDownChecked(false, false);
                customersButton.setDownChecked(false, false);
                usersButton.setDownChecked(false, false);
                receiptsButton.setDownChecked(false, false);
                protocolButton.setDownChecked(false, false);
                grantLockSwitch.setCheckedQuietly(false, false);
                break;
            case SYNCMODE_ARCHIVE_AND_RECEIVE_MASTERDATA:
                productsButton.setUpChecked(true, false);
                customersButton.setUpChecked(true, false);
                usersButton.setUpChecked(true, false);
                receiptsButton.setUpChecked(true, false);
                protocolButton.setUpChecked(true, false);
                favoritesSwitch.setCheckedQuietly(true, false);

                productsButton.setDownChecked(true, false);
                customersButton.setDownChecked(true, false);
                usersButton.setDownChecked(true, false);
                receiptsButton.setDownChecked(false, false);
                protocolButton.setDownChecked(false, false);
                grantLockSwitch.setCheckedQuietly(false, false);
                break;
            case SYNCMODE_ARCHIVE_AND_RECEIVE_ALL_WITH_LOCKING:
                productsButton.setUpChecked(true, false);
                customersButton.setUpChecked(true, false);
                usersButton.setUpChecked(true, false);
                receiptsButton.setUpChecked(true, false);
                protocolButton.setUpChecked(true, false);
                favoritesSwitch.setCheckedQuietly(true, false);

                productsButton.setDownChecked(true, false);
                customersButton.setDownChecked(true, false);
                usersButton.setDownChecked(true, false);
                receiptsButton.setDownChecked(true, false);
                protocolButton.setDownChecked(false, false);
                grantLockSwitch.setCheckedQuietly(true, false);
                break;
        }

        // Directions are read from the controls after the preset was applied, so in a preset mode
        // the preset values are what get stored.
        Setting.SERVICE_SYNC_DIR_PRODUCTS.setIntValue(productsButton.getDirection(true));
        Setting.SERVICE_SYNC_DIR_CUSTOMERS.setIntValue(customersButton.getDirection(true));
        Setting.SERVICE_SYNC_DIR_USERS.setIntValue(usersButton.getDirection(true));
        Setting.SERVICE_SYNC_DIR_RECEIPTS.setIntValue(receiptsButton.getDirection(true));
        Setting.SERVICE_SYNC_DIR_PROTOCOL.setIntValue(protocolButton.getDirection(true));
        // Favorites have no direction button. A checked switch is stored as direction 3 and an
        // unchecked one as 0, and loadSyncSettings treats any non-zero value as checked.
        Setting.SERVICE_SYNC_DIR_FAVORITES.setIntValue(favoritesSwitch.isCheckedAndResetSilent(true) ? 3 : 0);

        if(grantLockSwitch.isCheckedAndResetSilent(true)) {
            // Grant lock is stored as the codes of RECEIPT and RECEIPT_CONFIRMATION joined by a
            // semicolon. An empty string means off, which loadSyncSettings reads back as
            // unchecked.
            String entityTypeStr = RecordType.RECEIPT.getCode() + ";" +  RecordType.RECEIPT_CONFIRMATION.getCode();
            Setting.SERVICE_SYNC_GRANTLOCK_ENTITYTYPES.setValue(entityTypeStr);
        } else {
            Setting.SERVICE_SYNC_GRANTLOCK_ENTITYTYPES.setValue("");
        }

        Setting.SERVICE_SYNC_ENABLED.setBoolean(enableSwitch.isCheckedAndResetSilent(true));
        // The picker yields a double; the cast drops any fraction, although the picker is
        // configured for zero decimal places.
        Setting.SERVICE_REORG_DAYS.setIntValue((int) daysPicker.getValue(true));

        DbManager.postProcessData();

        // Registration runs last, after every setting above has been written.
        ServiceAccountManagement.registerDevice(getActivity(), Setting.SERVICE_ACCOUNT_NAME.getValue(), Setting.SERVICE_ACCOUNT_PASSWD.getValue(), null);
    }

    /**
     * A problem status takes priority, showing the error icon and the status text in orange.
     * Otherwise the sync counts choose between a progress display and the plain status text in
     * green.
     */
    private void updateStatusView() {
        Message syncStatus = ServiceSyncHelper.getSyncStatus();
        if(syncStatus.isProblem()) {
            statusImage.setImageDrawable(UiUtils.getDrawable(getActivity(), R.drawable.networktraffic_error));
            progressBar.setVisibility(View.GONE);
            messageView.setTextColor(getResources().getColor(R.color.speedy_primary_orange));
            messageView.setText(syncStatus.getText());
        } else {
            ServiceSyncHelper.SyncCounts syncCounts = ServiceSyncHelper.getSyncState().computeCounts();
            // Anything below 100 percent counts as still transmitting; 100 shows the finished
            // status text and hides the bar.
            if(syncCounts.percent < 100) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(syncCounts.percent);
                messageView.setTextColor(getResources().getColor(R.color.ppm_green_normal));
                // Because the left side is already a String, the char ' ' appends a space rather
                // than adding to the count. With processed 30, total 120 and percent 25, the text
                // ends in "30", the lbl_of string, "120 (25%)".
                messageView.setText(getString(R.string.txt_transmitting) + " " + syncCounts.processed + ' ' + getString(R.string.lbl_of) + ' ' + syncCounts.total +
                        " (" + syncCounts.percent + "%)");
            } else {
                progressBar.setVisibility(View.GONE);
                messageView.setTextColor(getResources().getColor(R.color.ppm_green_normal));
                messageView.setText(syncStatus.getText());
            }
        }
    }

    /**
     * Pushes the stored settings back into the controls, refreshing the status text first. It
     * covers each value that saveSyncSettings writes: mode, directions, favorites, grant lock,
     * enabled flag and reorganisation days.
     */
    private void loadSyncSettings() {
        updateStatusView();

        SyncMode syncMode = SyncMode.fromCode(Setting.SERVICE_SYNC_MODE.getIntValue());
        // The spinner index is the mode's position in SyncMode.values(), which is the order in
        // which SyncModeAdapter lists its items.
        syncModeSpinner.setSelection(SyncModeAdapter.indexOf(syncMode), false, true);
        // The annotations link is shown only for modes with a help resource; a resource id of 0
        // means the mode has none.
        if(syncMode.getHelpRes() != 0) {
            annotationsView.setVisibility(View.VISIBLE);
        } else {
            annotationsView.setVisibility(View.GONE);
        }

        productsButton.setDirection(Setting.SERVICE_SYNC_DIR_PRODUCTS.getIntValue(), true);
        customersButton.setDirection(Setting.SERVICE_SYNC_DIR_CUSTOMERS.getIntValue(), true);
        usersButton.setDirection(Setting.SERVICE_SYNC_DIR_USERS.getIntValue(), true);
        receiptsButton.setDirection(Setting.SERVICE_SYNC_DIR_RECEIPTS.getIntValue(), true);
        protocolButton.setDirection(Setting.SERVICE_SYNC_DIR_PROTOCOL.getIntValue(), true);
        favoritesSwitch.setCheckedQuietly((Setting.SERVICE_SYNC_DIR_FAVORITES.getIntValue() != 0), true);
        grantLockSwitch.setCheckedQuietly((Setting.SERVICE_SYNC_GRANTLOCK_ENTITYTYPES.getValue().length() > 0), true);

        enableSwitch.setCheckedQuietly(Setting.SERVICE_SYNC_ENABLED.getBoolean(), true);
        daysPicker.setValue(Setting.SERVICE_REORG_DAYS.getIntValue(), false, true);
        // The reorganisation days can only be edited while sync is switched off.
        if(enableSwitch.isCheckedAndResetSilent(true)) {
            daysPicker.setEnabled(false);
        } else {
            daysPicker.setEnabled(true);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_services_sync, container, false);

        statusImage = (ImageView) mainView.findViewById(R.id.serviceSyncStatusImage);
        enableSwitch = (SwitchWithLabel) mainView.findViewById(R.id.serviceSyncEnableSwitch);
        nowButton = (ButtonWithScaledImage) mainView.findViewById(R.id.serviceSyncNowBtn);
        progressBar = (ProgressBar) mainView.findViewById(R.id.progressBar);
        messageView = (TextView) mainView.findViewById(R.id.messageTextView);
        syncModeSpinner = (SpinnerWithLabel) mainView.findViewById(R.id.syncModeSpinner);
        annotationsView = (TextView) mainView.findViewById(R.id.syncModeAnnotationsBtn);
        buttonBox = (LinearLayout) mainView.findViewById(R.id.syncBtnBox);
        daysPicker = (NumberPickerWithLabel) mainView.findViewById(R.id.daysNumberPicker);
        customConfigBox = mainView.findViewById(R.id.customConfigBox);
        productsButton = (ServicesSyncDirButton) mainView.findViewById(R.id.syncDirProductsBtn);
        customersButton = (ServicesSyncDirButton) mainView.findViewById(R.id.syncDirCustomersBtn);
        usersButton = (ServicesSyncDirButton) mainView.findViewById(R.id.syncDirUsersBtn);
        receiptsButton = (ServicesSyncDirButton) mainView.findViewById(R.id.syncDirReceiptsBtn);
        protocolButton = (ServicesSyncDirButton) mainView.findViewById(R.id.syncDirProtocolBtn);
        favoritesSwitch = (SwitchWithLabel) mainView.findViewById(R.id.servicesSyncFavoritesSwitch);
        grantLockSwitch = (SwitchWithLabel) mainView.findViewById(R.id.serviceSyncGrantLockSwitch);

        // The days picker accepts whole numbers within the setting's own minimum and maximum.
        daysPicker.setStepSize(1);
        daysPicker.setMinValue(Setting.SERVICE_REORG_DAYS.getMinValue());
        daysPicker.setMaxValue(Setting.SERVICE_REORG_DAYS.getMaxValue());
        daysPicker.setNumberOfAllowedDecimalPlaces(0);
        daysPicker.setPrefixText("");
        daysPicker.setSuffixText(getString(R.string.lbl_days));
        daysPicker.setOnValueChangedListener(new NumberPickerWithLabel.ValueChangedListener()  {
            @Override
            public void onValueChanged(View view, double value) {
                // A value of 0 gets the switched-off label as prefix; any other value clears the
                // prefix.
                if(value == 0) {
                    daysPicker.setPrefixText(getString(R.string.lbl_switchedOff));
                } else {
                    daysPicker.setPrefixText("");
                }
            }
        });

        syncModeSpinner.setAdapter(new SyncModeAdapter(getActivity()));
        // Each selection saves first, so the new mode's preset is applied and stored. It then
        // reloads and re-applies the dependencies, so the controls show what was saved.
        syncModeSpinner.setOnItemSelectedListener(new SpinnerWithLabel.SpinnerItemSelectedListener() {
            @Override
            public void onItemSelected(SpinnerWithLabel spinner, View view, int selectedItem, long itemId) {
                saveSyncSettings();
                loadSyncSettings();
                updateControlsState();
            }
        });

        // underline the annotations link
        annotationsView.setPaintFlags(annotationsView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Opens the help for the stored mode rather than the spinner's current item, and does
        // nothing for modes without help.
        annotationsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SyncMode mode = SyncMode.fromCode(Setting.SERVICE_SYNC_MODE.getIntValue());
                if(mode.getHelpRes() != 0) {
                    HtmlDialogs.showHtmlResourceDialog(getActivity(), mode.getHelpRes());
                }
            }
        });

        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton switchButton, boolean checked) {
                // SERVICE_SYNC_ENABLED is written from the switch before ServiceSyncHelper is told
                // to enable or disable sync.
                saveSyncSettings();
                if (checked) {
                    ServiceSyncHelper.enableSync(false);
                } else {
                    ServiceSyncHelper.disableSync();
                }
                loadSyncSettings();
                updateControlsState();
            }
        });

        nowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A full resync first asks for confirmation in an action dialog with cancel and
                // continue buttons.
                final ActionDialog dialog = new ActionDialog(getActivity());
                dialog.setTitle(R.string.lbl_servicesSyncFullRunning);
                dialog.setMessageRes(R.string.lbl_servicesSyncFullRunningWarning);
                dialog.setNeutralButtonTextRes(R.string.lbl_cancel);
                dialog.setActionButtonTextRes(R.string.lbl_continue);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dlg) {
                        // Only result code 3 starts the full run; dismissing the dialog in any
                        // other way does nothing. Settings are saved before the sync is triggered,
                        // everything is marked for resync and the sync is refreshed.
                        if(dialog.getResultCode() == 3) {
                            saveSyncSettings();
                            ServiceSyncHelper.triggerSync();
                            ServiceSyncHelper.resyncEverything(true);
                            ServiceSyncHelper.refreshSync();
                            updateControlsState();
                        }
                    }
                });
                dialog.show();
            }
        });


        // Each direction button runs the same save, reload and dependency cycle. In a preset mode,
        // the click's change is replaced by that mode's preset when saving.
        productsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveSyncSettings();
                loadSyncSettings();
                updateControlsState();
            }
        });

        customersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveSyncSettings();
                loadSyncSettings();
                updateControlsState();
            }
        });

        usersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveSyncSettings();
                loadSyncSettings();
                updateControlsState();
            }
        });

        receiptsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveSyncSettings();
                loadSyncSettings();
                updateControlsState();
            }
        });

        protocolButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveSyncSettings();
                loadSyncSettings();
                updateControlsState();
            }
        });

        grantLockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton switchButton, boolean checked) {
                saveSyncSettings();
                loadSyncSettings();
                updateControlsState();
                // Besides the usual cycle, a grant-lock change registers the device once more with
                // the stored credentials.
                ServiceAccountManagement.registerDevice(getActivity(), Setting.SERVICE_ACCOUNT_NAME.getValue(), Setting.SERVICE_ACCOUNT_PASSWD.getValue(), null);
            }
        });

        // The activity must be a BaseThemedActivity or this cast throws. In portrait the button
        // box stacks vertically and the enable switch takes the full width. In landscape the box
        // is horizontal and the switch uses width 0 with weight 1, so it shares the row's leftover
        // space by weight.
        if(!((BaseThemedActivity)getActivity()).isScreenLandscape()) {
            buttonBox.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) enableSwitch.getLayoutParams();
            layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            layoutParams.weight = 0;
            enableSwitch.setLayoutParams(layoutParams);
        } else {
            buttonBox.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) enableSwitch.getLayoutParams();
            layoutParams.width = 0;
            layoutParams.weight = 1.0f;
            enableSwitch.setLayoutParams(layoutParams);
        }

        return mainView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Settings are saved on every pause. Sync is then marked inactive, and the listener
        // registered in onResume is removed, so the two calls pair up.
        saveSyncSettings();
        ServiceSyncHelper.setSyncActive(false);
        ServiceSyncHelper.removeOnSyncFinishedListener(getActivity(), syncStatusListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Controls are loaded and their dependencies applied before sync is marked active and the
        // status listener is attached.
        loadSyncSettings();
        updateControlsState();
        ServiceSyncHelper.setSyncActive(true);
        ServiceSyncHelper.setOnSyncFinishedListener(getActivity(), syncStatusListener);
    }
}

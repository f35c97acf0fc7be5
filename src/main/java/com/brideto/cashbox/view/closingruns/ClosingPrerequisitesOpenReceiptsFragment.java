/*
 * Shows the open receipts that block a closing run and lets the user pick how they will be
 * handled: cancel and reopen, set cash paid, or cancel. onCreateView inflates the layout, shows a
 * progress bar in place of the list, and preselects a toggle from a setting. It hides the
 * cancel-and-reopen option unless the edition feature level is 2. onViewCreated then starts an
 * asynchronous load whose callback fills the list and the warning text. Each click handler checks
 * only its own toggle, unchecks the other two, and reports the choice to the hosting activity
 * through returnResult.
 */
package com.brideto.cashbox.view.closingruns;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import daldafen.payment.OpenReceiptsAction;

import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.ProgressBar;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;

import app.devices.printing.BaseAsyncTask;
import app.devices.printing.ReceiptStatus;
import app.model.LicenseManager;
import app.model.Setting;
import app.core.AppLog;
import app.payment.CancelReasonDialogs;
import app.receipts.ReceiptListLoader;
import app.ui2.HtmlDialogs;
import app.ui3.ReceiptListAdapter;

public class ClosingPrerequisitesOpenReceiptsFragment extends Fragment {
    private ListView receiptsList;
    private TextView infoText;
    private ProgressBar progressBar;

    private ToggleButtonWithScaledImage cancelAndReopenToggle;
    private ToggleButtonWithScaledImage setCashPaidToggle;
    private ToggleButtonWithScaledImage cancelToggle;

    /**
     * Callback for the cancel-reason dialog; when confirmed, the chosen predefined text id travels
     * to the activity as the additional text, and when declined only the cancel toggle is cleared,
     * so the other two keep whatever state they had.
     */
    private void onCancelWithReason(boolean confirmed, String selectedPredefinedTextId) {
        if (confirmed) {
            cancelAndReopenToggle.setChecked(false);
            setCashPaidToggle.setChecked(false);
            cancelToggle.setChecked(true);
            
            // send the selected reason back
            returnResult(OpenReceiptsAction.CANCEL, selectedPredefinedTextId);
        } else {
            cancelToggle.setChecked(false);
        }
    }

    /**
     * The cancelled flag is not consulted; the count comes straight from the loaded list, so 3
     * receipts turn the "$1" placeholder of the warning title into "3".
     */
    private void showOpenReceipts(boolean cancelled, final ReceiptListLoader receiptList) {
        int openReceipts = receiptList.getReceipts().size();
        ((ReceiptListAdapter)receiptsList.getAdapter()).setData(receiptList);
        infoText.setText(getString(R.string.txt_closingOpenReceiptsWarningTitle).replace("$1", Integer.toString(openReceipts)));
        // Reverses the initial state from onCreateView: the progress bar goes away and the list
        // becomes visible.
        progressBar.setVisibility(View.GONE);
        receiptsList.setVisibility(View.VISIBLE);
    }

    private void onCancelAndReopenClick(View anchorView) {
        cancelAndReopenToggle.setChecked(true);
        setCashPaidToggle.setChecked(false);
        cancelToggle.setChecked(false);
        returnResult(OpenReceiptsAction.CANCEL_AND_REOPEN, null);
    }

    private void onCancelClick(View anchorView) {
        // With cancel reasons enabled, nothing is reported and no toggle changes until the dialog
        // answers through onCancelWithReason.
        if (CancelReasonDialogs.isCancelReasonEnabled()) {
            CancelReasonDialogs.showCancelReasonSelection(
                getActivity(), ReceiptStatus.OPEN, this::onCancelWithReason
            );
        } else {
            cancelAndReopenToggle.setChecked(false);
            setCashPaidToggle.setChecked(false);
            cancelToggle.setChecked(true);
            
            returnResult(OpenReceiptsAction.CANCEL, null);            
        }
    }

    private void onInfoClick(View infoButton) {
        HtmlDialogs.showHtmlResourceDialog(getActivity(), R.string.txt_closingOpenReceiptsHelp);
    }

    private void onSetCashPaidClick(View anchorView) {
        cancelAndReopenToggle.setChecked(false);
        setCashPaidToggle.setChecked(true);
        cancelToggle.setChecked(false);
        returnResult(OpenReceiptsAction.SET_CASH_PAID, null);
    }
    
    /**
     * The choice only has an effect when hosted by DaldaFenCreateActivity; any other host gets a
     * log entry and the choice is dropped.
     */
    private void returnResult(OpenReceiptsAction action, String additionalText) {
    	// getActivity() is null once the fragment is detached, and instanceof is false for null,
    	// so that case also lands in the logging branch.
    	Activity activity = getActivity();
    	if (activity instanceof DaldaFenCreateActivity) {
    		((DaldaFenCreateActivity)activity).setOpenReceiptsAction(action, additionalText);
		} else {
			AppLog.errorTagged("Speedy", "ClosingPrerequisitesOpenReceiptsFragment.returnResult: parent activity is not of type DaldaFenStepBaseActivity!"); //$NON-NLS-1$
		}

    }

    public void loadOpenReceipts() {
        // A new task is created on every call, and its result is handed to showOpenReceipts after
        // a cast to ReceiptListLoader.
        BaseAsyncTask loadTask = new DaldaFenCreateActivity.OpenReceiptsLoadTask();
        loadTask.addCallback((cancelled, result) -> showOpenReceipts(cancelled, (ReceiptListLoader) result));
        loadTask.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_closing_run_step_prereq_openreceipts, container, false);

        this.infoText = result.findViewById(R.id.explanationTextView);
        
        ButtonWithScaledImage infoBtn = result.findViewById(R.id.infoBtn);
        infoBtn.setOnClickListener(this::onInfoClick);

        this.receiptsList = result.findViewById(R.id.receiptsListView);
        // The list stays invisible and the progress bar visible until the load callback swaps
        // them.
        this.receiptsList.setVisibility(View.INVISIBLE);
        // The adapter is installed here so that showOpenReceipts can cast it and feed it the
        // loaded data.
        this.receiptsList.setAdapter(new ReceiptListAdapter(true, null));
        this.progressBar = result.findViewById(R.id.progressBar);
        this.progressBar.setVisibility(View.VISIBLE);

        this.cancelAndReopenToggle = result.findViewById(R.id.cancelAndReopenReceiptsToggle);
        this.cancelAndReopenToggle.setOnClickListener(this::onCancelAndReopenClick);
        
        this.setCashPaidToggle = result.findViewById(R.id.setReceiptsCashPaidToggle);
        this.setCashPaidToggle.setOnClickListener(this::onSetCashPaidClick);

        this.cancelToggle = result.findViewById(R.id.cancelReceiptsToggle);
        this.cancelToggle.setOnClickListener(this::onCancelClick);
        
        // The setting's value is mapped to an action by name; if that yields none of the three
        // actions, no toggle starts checked.
        OpenReceiptsAction defaultOpenReceiptsAction = OpenReceiptsAction.getByName(Setting.DALDAFEN_DEFAULT_OPEN_RECEIPTS_ACTION.getValue());
        this.cancelAndReopenToggle.setChecked(defaultOpenReceiptsAction == OpenReceiptsAction.CANCEL_AND_REOPEN);
        this.setCashPaidToggle.setChecked(defaultOpenReceiptsAction == OpenReceiptsAction.SET_CASH_PAID);
        this.cancelToggle.setChecked(defaultOpenReceiptsAction == OpenReceiptsAction.CANCEL);

        // Outside edition level 2 the cancel-and-reopen option is hidden, and a default of
        // CANCEL_AND_REOPEN falls back to the cancel toggle; only the toggles change here, and
        // nothing is sent to the activity.
        if (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2) {
            this.cancelAndReopenToggle.setVisibility(View.VISIBLE);
        } else {
            this.cancelAndReopenToggle.setVisibility(View.GONE);
            if (this.cancelAndReopenToggle.isChecked()) {
            	this.cancelAndReopenToggle.setChecked(false);
            	this.cancelToggle.setChecked(true);
            }
        }
        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The load starts only after onCreateView has assigned the views that its callback writes
        // to.
        loadOpenReceipts();
    }
}

/*
 * Shows one closing run, found by the id in the intent extras, as a rendered preview, with buttons
 * to close, print and send it. onCreate reads the extras, shows a wait dialog and starts
 * PreviewTask in the background. The task's HTML result goes through onPreviewReady to
 * showDisplayText, which puts it into a DaldaFenPreviewFragment and dismisses that dialog.
 * Printing runs ReceiptPrintTask with its own dialog. Print and send are refused with a toast
 * while LicenseManager reports the EDITION feature as demo.
 */
package com.brideto.cashbox.view.closingruns;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.dialogs.BaseThemedActivity;

import daldafen.payment.DaldaFenPreviewFragment;
import daldafen.payment.DaldaFenPrintTask;

import com.brideto.cashbox.model.devices.printer.PrintManager;
import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonWithScaledImage;

import app.devices.printing.BaseAsyncTask;
import app.devices.printing.ContextManager;

import app.ui2.DefaultActionDialog;
import app.ui2.ToastHelper;

import app.model.DaldaFen;
import app.model.LicenseManager;

import app.util.Message;

public class DaldaFenDisplayActivity extends BaseThemedActivity {
    private TextView titleTextView;
    private ButtonWithScaledImage sendButton;
    private DaldaFen daldaFen;
    /**
     * Read from the intent extras, defaulting to false when absent; with the changed-user id they
     * decide which title updateTitle shows.
     */
    private boolean isSim;
    private boolean isCollection;
    /**
     * Holds only the preview wait dialog from onCreate; showDisplayText sets it to null after
     * dismissing it, so it is dismissed once.
     */
    private DefaultActionDialog progressDialog;

    /**
     * Renders the HTML off the UI thread from the DaldaFen instance the activity already loaded,
     * not by reloading it by id.
     */
    private static class PreviewTask extends BaseAsyncTask<String> {
        private final boolean simulation;
        private final DaldaFen daldaFen;

        @Override
        protected String compute() {
            // Passes the simulation flag through to renderHtml together with the fixed arguments
            // false and 50.
            return daldaFen.renderHtml(simulation, false, 50);
        }

        private PreviewTask(final boolean simulationParam, final DaldaFen daldaFenParam) {
            this.simulation = simulationParam;
            this.daldaFen = daldaFenParam;
        }
    }

    private void showDisplayText(final String text) {
        final DaldaFenPreviewFragment fragment = new DaldaFenPreviewFragment();
        final Bundle bundle = new Bundle();
        // The rendered text reaches the fragment only as a Bundle argument under this key.
        bundle.putString("DaldaFenDisplayFragment.displayText", text);
        fragment.setArguments(bundle);
        // commitAllowingStateLoss lets the replace go ahead even when the task finishes after the
        // activity's state has been saved, where a plain commit would throw.
        getFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commitAllowingStateLoss();
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * The success flag is not checked, so whatever text the task returns is shown and the dialog
     * dismissed.
     */
    private void onPreviewReady(final boolean successIgnored, final String resultText) {
        showDisplayText(resultText);
    }

    /**
     * Carries only the id and reloads the closing run inside compute, on the background thread.
     */
    private static class ReceiptPrintTask extends BaseAsyncTask<Message> {
        private final long daldaFenId;

        @Override
        protected Message compute() {
            final DaldaFen daldaFen = DaldaFen.findDaldaFen(daldaFenId);
            PrintManager.printDaldaFen(daldaFen);
            // The result is whatever status PrintManager recorded for the print call just made.
            return PrintManager.getLastStatus();
        }

        private ReceiptPrintTask(final long daldaFenIdParam) {
            this.daldaFenId = daldaFenIdParam;
        }
    }

    /**
     * The dialog parameter shadows the field, so this dismisses the print dialog and leaves the
     * preview field alone; a successful print shows nothing.
     */
    private void onReceiptPrinted(final DefaultActionDialog progressDialog, final boolean successIgnored, final Message resultMessage) {
        progressDialog.dismiss();
        if(resultMessage.isProblem()) {
            ToastHelper.showStatus(this, resultMessage);
        }
    }

    private void onCloseClicked(final View v) {
        // Hands RESULT_OK with an empty intent back to the starting activity.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    private void onPrintClicked(final View v) {
        if(!LicenseManager.isDemoFeature(LicenseManager.Feature.EDITION)) {
            final DefaultActionDialog progressDialog = new DefaultActionDialog(this);
            progressDialog.showSpinner(true);
            progressDialog.showProgressBar(false);
            progressDialog.setTitle(R.string.lbl_wait);
            BaseAsyncTask<Message> receiptPrintTask = new ReceiptPrintTask(daldaFen.getId());
            // The callback is registered before execute, so the dialog it dismisses is always the
            // one created here.
            receiptPrintTask.addCallback((success, resultMessage) -> onReceiptPrinted(progressDialog, success, (Message) resultMessage));
            // The dialog is requested with a delay of 500 before the task starts, so the spinner
            // does not appear at once.
            progressDialog.showAfterDelay(500);
            receiptPrintTask.execute();
        } else {
            ToastHelper.showMessageText(this, ContextManager.getString(R.string.txt_closingDemoInfo));
        }
    }

    private void onSendClicked(final View v) {
        if(!LicenseManager.isDemoFeature(LicenseManager.Feature.EDITION)) {
            DaldaFenPrintTask.show(this, daldaFen);
        } else {
            ToastHelper.showMessageText(this, ContextManager.getString(R.string.txt_closingDemoInfo));
        }
    }

    /**
     * Non-simulated runs get the closing label plus the run number, for example number 12 gives
     * "<closing label> 12". Simulated runs get the collection label when isCollection is set,
     * otherwise the sim-user label when getChangedUserId is not -1, else the second sim label.
     */
    private void updateTitle() {
        final String titleText;
        if(isSim) {
            if(isCollection) {
                titleText = getString(R.string.lbl_closingCollection);
            } else {
                if(daldaFen.getChangedUserId() != -1) {
                    titleText = getString(R.string.lbl_closingSimUser);
                } else {
                    titleText = getString(R.string.lbl_closingSim2);
                }
            }
        } else {
            titleText = getString(R.string.lbl_closing) + " " + daldaFen.getNumber();
        }
        titleTextView.setText(titleText);

        // Levels 0 and 1 hide the send button and levels 2 and 3 show it; any other level leaves
        // the visibility from the layout.
        final int featureLevel = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION);
        if(featureLevel == 0 || featureLevel == 1) {
            sendButton.setVisibility(View.GONE);
        } else if(featureLevel == 2 || featureLevel == 3) {
            sendButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The theme overlay is enabled before super.onCreate, ahead of any view inflation.
        enableThemeOverlay();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_closing_run_display);
        titleTextView = findViewById(R.id.titleTextView);
        ((ButtonWithScaledImage)findViewById(R.id.closeBtn)).setOnClickListener(this::onCloseClicked);
        ((ButtonWithScaledImage)findViewById(R.id.printBtn)).setOnClickListener(this::onPrintClicked);
        sendButton = findViewById(R.id.sendBtn);
        sendButton.setOnClickListener(this::onSendClicked);

        // A missing id extra is passed to findDaldaFen as -1.
        daldaFen = DaldaFen.findDaldaFen(getIntent().getLongExtra("DaldaFenDisplayActivity.daldaFenId", -1));
        isSim = getIntent().getBooleanExtra("DaldaFenDisplayActivity.isSim", false);
        isCollection = getIntent().getBooleanExtra("DaldaFenDisplayActivity.isCollection", false);

        // The receipt filter is rebuilt for single closing runs only, and before the preview task
        // reads the run.
        if(!isCollection) {
            daldaFen.rebuildReceiptFilter();
        }

        progressDialog = new DefaultActionDialog(ContextManager.getContext());
        progressDialog.setTitle(R.string.lbl_wait);
        progressDialog.showSpinner(true);
        progressDialog.setMessageRes(R.string.txt_generatePreview);
        progressDialog.show();

        // isSim becomes the task's simulation flag for rendering.
        BaseAsyncTask<String> previewTask = new PreviewTask(isSim, daldaFen);
        previewTask.addCallback((s, a) -> onPreviewReady(s, (String) a));
        previewTask.execute();

        // Runs after the views and daldaFen fields above are assigned, which it reads.
        updateTitle();
    }
}

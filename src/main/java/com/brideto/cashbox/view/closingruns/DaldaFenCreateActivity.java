/*
 * Runs a closing run as a step-by-step wizard: it creates or reloads a DaldaFen record, locks the
 * receipts that are not yet closed, and then shows one fragment per enabled step before it
 * finalizes, unlocks, backs up and finishes. The field `step` is the cursor. `showCurrentStep`
 * dispatches on it, and each `run*` method either shows its fragment or, when its setting disables
 * it, advances at once through `onCloseButtonClicked`. Long work runs in `BaseAsyncTask`
 * subclasses whose callbacks move the wizard on, while one shared progress dialog is shown,
 * updated, hidden and re-shown around message dialogs. The step, record id and open-receipt
 * choices are saved and restored across recreation, and a pending cash count is kept in a static
 * field until the run ends.
 */
package com.brideto.cashbox.view.closingruns;

import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.core.AppLog;
import app.currency.CashCount;
import app.dialogs.BaseThemedActivity;
import app.db.DbManager;
import app.devices.printing.BaseAsyncTask;
import app.devices.printing.ContextManager;
import app.devices.printing.ReceiptStatus;
import app.exchange.AutomaticBackupHelper;
import app.model.DaldaFen;
import app.model.LicenseManager;
import app.model.NumberRangeManager;
import app.model.AccessLevel;
import app.model.SettingsMenuItem;
import app.model.Printer;
import app.model.Receipt;
import app.model.ReceiptPosition;
import app.model.Setting;
import app.model.User;
import app.payment.ReceiptPositionUtils;
import app.receipts.ReceiptListLoader;
import app.receipts.Report;
import app.ui2.ActionDialog;
import app.ui2.DefaultActionDialog;
import app.ui2.ToastHelper;
import app.util.Message;
import app.util.Utility;

import daldafen.payment.ClosingPrerequisitesLockingFragment;
import daldafen.payment.DaldaFenCountCashFragment;
import daldafen.payment.DaldaFenMemoFragment;
import daldafen.payment.DaldaFenPaymentFragment;
import daldafen.payment.DaldaFenPreviewFragment;
import daldafen.payment.OpenReceiptsAction;
import daldafen.payment.PaymentStrategies;
import daldafen.payment.PaymentStrategy;
import daldafen.payment.ReceiptFilterPredicate;

import com.brideto.cashbox.model.network.ServiceSyncHelper;
import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonWithScaledImage;

import java.util.List;

/**
 * Activity hosting the closing-run wizard; the fragments call back into its public methods to
 * enable buttons, set the memo, choose the open-receipt action and confirm payments.
 */
public class DaldaFenCreateActivity extends BaseThemedActivity {

    /**
     * Static, so it outlives the activity instance and is not written to the saved state; it is
     * set by onPaymentConfirmed, handed to the payment fragment, and cleared only when the run
     * finishes or is cancelled.
     */
    private static CashCount pendingPayment = null;

    /**
     * Steps in wizard order; FINISH runs finalization and CLOSE runs unlock-and-cancel, so neither
     * has a fragment of its own.
     */
    private enum Step {
        LOCK_RECEIPTS, OPEN_RECEIPTS, PREVIEW, COUNT_CASH, PAYMENT, MEMO, FINAL_CHECK, FINISH, CLOSE
    }

    /**
     * Back button; its label switches to cancel when previousStep would lead to CLOSE.
     */
    private ButtonWithScaledImage leftButton;
    /**
     * Forward button, labelled "next" or "finish" depending on nextEnabledStep.
     */
    private ButtonWithScaledImage closeButton;
    /**
     * Single wait/progress dialog shared by every async task in this activity; showProgressDialog
     * reconfigures it for each use.
     */
    private DefaultActionDialog progressDialog;

    private DaldaFen daldaFen;
    /**
     * Current wizard position; it starts at LOCK_RECEIPTS and is overwritten from the saved state
     * on recreation.
     */
    private Step step = Step.LOCK_RECEIPTS;
    private TextView titleView;
    /**
     * True only after the open-receipt processing task finished uncancelled with zero errors;
     * runOpenReceipts resets it each time the step is entered.
     */
    private boolean openReceiptsHandled = false;
    /**
     * Starts from the configured default setting and can be replaced by the open-receipts fragment
     * through setOpenReceiptsAction or by the saved state.
     */
    private OpenReceiptsAction openReceiptsAction = OpenReceiptsAction
            .getByName(Setting.DALDAFEN_DEFAULT_OPEN_RECEIPTS_ACTION.getValue());
    /**
     * Null means no reason was chosen; runOpenReceiptsProcessing then fills in the configured
     * default reason.
     */
    private String cancelReasonText = null;
    /**
     * One reused empty fragment that blanks the container while a step's async work runs.
     */
    private final Fragment stepPlaceholderFragment = new Fragment();

    /**
     * Per-step visibility flags; the defaults of true apply only until loadSettings runs in
     * onCreate.
     */
    private boolean showOpenReceipts = true;
    private boolean showPreview = true;
    private boolean showCountCash = true;
    private boolean showPayment = true;
    private boolean showMemo = true;
    private boolean showFinalCheck = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_closing_run_create);

        // The dialog is created before any button state is set, because later steps show it
        // immediately.
        progressDialog = new DefaultActionDialog(this);

        titleView = findViewById(R.id.titleTextView);

        leftButton = findViewById(R.id.leftButton);
        leftButton.setOnClickListener(this::onLeftButtonClicked);
        closeButton = findViewById(R.id.closeButton);
        closeButton.setOnClickListener(this::onCloseButtonClicked);
        // Called before loadSettings, so the labels here reflect the default flags;
        // showCurrentStep sets them again once the settings are loaded.
        setNextButtonState(false);
        setBackButtonState(false);

        loadSettings();

        // A restored step name that is missing or not an enum constant makes valueOf throw, and
        // the wizard then falls back to LOCK_RECEIPTS.
        if (savedInstanceState != null) {
            String stepName = savedInstanceState.getString("DaldaFenStepBaseActivity.daldaFenStep", "");
            try {
                step = Step.valueOf(stepName);
            } catch (Exception ignore) {
                step = Step.LOCK_RECEIPTS;
            }
            // An id of -1 is what onSaveInstanceState writes when no record existed yet, so the
            // record is looked up only for other values.
            long daldaFenId = savedInstanceState.getLong("DaldaFenStepBaseActivity.daldaFenId", -1);
            if (daldaFenId != -1) {
                setDaldaFen(DaldaFen.findDaldaFen(savedInstanceState.getLong("DaldaFenStepBaseActivity.daldaFenId")));
            }
            openReceiptsHandled = savedInstanceState.getBoolean("DaldaFenStepBaseActivity.openReceiptsHandled", false);

            // The action is only overwritten when a saved value exists, so the setting default
            // survives otherwise.
            if (savedInstanceState.containsKey("DaldaFenStepBaseActivity.openReceiptsAction")) {
                openReceiptsAction = OpenReceiptsAction.getByName(
                        savedInstanceState.getString("DaldaFenStepBaseActivity.openReceiptsAction"));
            }
            cancelReasonText = savedInstanceState.getString("DaldaFenStepBaseActivity.cancelReasonText", null);
        }

        // Without a record, one is created off the UI thread and onDaldaFenCreated then shows the
        // current step, which after recreation is the restored step rather than the first one.
        if (daldaFen == null) {
            showWaitDialog(R.string.txt_generateDaldaFen, false);
            BaseAsyncTask<Long> task = new CreateDaldaFenTask();
            task.addCallback(this::onDaldaFenCreated);
            task.execute();
        } else {
            showCurrentStep();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // -1 marks that no record exists yet; onCreate checks for this value on restore.
        long daldaFenId = daldaFen == null ? -1 : daldaFen.getId();
        outState.putLong("DaldaFenStepBaseActivity.daldaFenId", daldaFenId);
        outState.putString("DaldaFenStepBaseActivity.daldaFenStep", step.name());
        outState.putBoolean("DaldaFenStepBaseActivity.openReceiptsHandled", openReceiptsHandled);
        outState.putString("DaldaFenStepBaseActivity.openReceiptsAction", openReceiptsAction.name());
        outState.putString("DaldaFenStepBaseActivity.cancelReasonText", cancelReasonText);
        super.onSaveInstanceState(outState);
    }

    /**
     * Callback of CreateDaldaFenTask; the cancelled flag is ignored and the returned id is loaded
     * before the wizard is shown.
     */
    private void onDaldaFenCreated(boolean cancelled, Long daldaFenId) {
        setDaldaFen(DaldaFen.findDaldaFen(daldaFenId));
        showCurrentStep();
    }

    /**
     * The single dispatcher for the wizard: every step change assigns `step` and then calls here,
     * and each runner either shows its fragment or advances again.
     */
    private void showCurrentStep() {
        // though we do not need to replace the preview with a placeholder on the first call, it's no harm
        getFragmentManager().beginTransaction().replace(R.id.fragmentContainer, stepPlaceholderFragment).commit();
        // buttons instantly take at least that default values
        setNextButtonState(false);
        setBackButtonState(false);

        // The runners for disabled steps call onCloseButtonClicked themselves, so one call here
        // can pass through several steps in a row.
        switch (step) {
            case OPEN_RECEIPTS -> runOpenReceipts();
            case PREVIEW -> runPreviewStep();
            case LOCK_RECEIPTS -> runLockReceipts();
            case COUNT_CASH -> runCashCount();
            case PAYMENT -> runPayment();
            case MEMO -> runMemo();
            case FINAL_CHECK -> runFinalCheck();
            case FINISH -> runFinalize();
            case CLOSE -> unlockAndCancel();
        }
    }

    /**
     * Callback of DaldaFenLoadTask in the PREVIEW step: it refreshes the in-memory record after
     * regeneration, then shows the preview or skips past it.
     */
    private void reloadDaldaFen(boolean cancelled, Long daldaFenId) {
        setDaldaFen(DaldaFen.findDaldaFen(daldaFenId));
        runPreviewIfEnabled();
        dismissProgressDialog();
    }

    /**
     * daldaFen must not be null. Without a number, the title is the plain label.
     */
    private void setDaldaFen(DaldaFen daldaFen) {
        this.daldaFen = daldaFen;
        String title = this.getString(R.string.lbl_closing);
        if (!daldaFen.getNumber().isEmpty()) {
            title += " " + daldaFen.getNumber();
        }
        titleView.setText(title);
    }

    /**
     * Loads the open receipts asynchronously; whether the step is shown or skipped is decided in
     * onOpenReceiptsLoaded.
     */
    private void runOpenReceipts() {
        openReceiptsHandled = false;
        BaseAsyncTask<ReceiptListLoader> task = new OpenReceiptsLoadTask();
        showWaitDialog(R.string.txt_generateDaldaFen, false);
        task.addCallback(this::onOpenReceiptsLoaded);
        task.execute();
    }

    /**
     * Example: with showOpenReceipts false, action CANCEL_AND_REOPEN and edition level 1, three
     * open receipts still show the step; with level 2 the step is skipped.
     */
    private void onOpenReceiptsLoaded(boolean cancelled, ReceiptListLoader loader) {
        int openReceiptCount = loader.getReceipts().size();
        // the step is also needed when open receipts are to be cancelled and reopened, except for edition level 2
        boolean showStep = showOpenReceipts
                || (openReceiptsAction == OpenReceiptsAction.CANCEL_AND_REOPEN
                && LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) != 2);
        if (openReceiptCount > 0 && showStep) {
            showOpenReceiptsPrerequisitesStep();
        } else {
            // Skipping still goes through advanceStep, which for OPEN_RECEIPTS runs the receipt
            // processing task rather than moving straight to PREVIEW.
            onCloseButtonClicked(null);
        }
    }

    /**
     * A missing record is passed as -1, which makes DaldaFenLoadTask create a new run instead of
     * loading one.
     */
    private void runPreviewStep() {
        showWaitDialog(R.string.txt_generateDaldaFen, false);
        BaseAsyncTask<Long> task = new DaldaFenLoadTask(this.daldaFen == null ? -1 : this.daldaFen.getId());
        task.addCallback(this::reloadDaldaFen);
        task.execute();
    }

    /**
     * Locks the receipts first and shows the locking fragment only after the lock task finishes.
     */
    private void runLockReceipts() {
        lockReceipts(true, this::showLockReceiptsStep);
    }

    /**
     * The drawers are opened every time this step is entered, whether or not the count screen is
     * shown.
     */
    private void runCashCount() {
        new KickOutDrawersTask().execute();
        if (showCountCash) {
            showCashCountStep(daldaFen.getId());
        } else {
            // With counting disabled, the calculated balance is taken as the counted balance, so
            // the payment amount computed later is based on it.
            daldaFen.setBalanceSet(daldaFen.getBalanceCalc());
            onCloseButtonClicked(null);
        }
    }

    private void runPayment() {
        // Called for its side effect of creating or refreshing the payment receipt before the
        // payment screen or the next step uses it.
        getPaymentDocument();
        if (showPayment) {
            showPaymentStep(daldaFen.getId());
        } else {
            onCloseButtonClicked(null);
        }
    }

    /**
     * Returns the first position of the run's final payment receipt and creates that receipt first
     * when none exists yet.
     */
    private ReceiptPosition getPaymentDocument() {
        // A payment receipt without positions is treated as absent, so a fresh receipt and
        // position are created below.
        if (daldaFen.getFinalPaymentReceiptId() != -1 && daldaFen.getFinalPaymentReceipt().getPositions().isEmpty()) {
            daldaFen.setFinalPaymentReceiptId(-1);
        }

        // The strategy is built from the current settings on every call, so a settings change
        // takes effect the next time the document is needed.
        PaymentStrategy paymentStrategy = PaymentStrategies.createStrategy(
                Setting.DALDAFEN_PAYMENT_STRATEGY.getValue(), Setting.DALDAFEN_PAYMENT_STRATEGY_SETTINGS.getValue());

        //Find or create the final payment document receipt
        ReceiptPosition paymentDocument;
        if (daldaFen.getFinalPaymentReceiptId() == -1) {
            Receipt paymentReceipt = Receipt.create(2);
            paymentReceipt.setCustomer(-1L);
            // Creates the position that carries the payment amount; the receipt's id is linked to
            // the run a few lines below.
            paymentDocument = paymentReceipt.createPosition(this.getController(), 2, -1L, 1.0, null, false);
            if (!paymentStrategy.getText().isEmpty()) {
                ReceiptPositionUtils.setPositionNameChecked(paymentDocument, paymentStrategy.getText(), false);
            } else {
                ReceiptPositionUtils.setPositionNameChecked(paymentDocument,
                        getString(R.string.lbl_paymentOutBank), false);
            }

            // The amount is derived from the counted balance, which at this point is either the
            // user's count or the calculated balance copied over in runCashCount.
            double computedAmount = paymentStrategy.computeAmount(daldaFen.getBalanceSet());
            // A NaN amount becomes 0.0 only when the payment step is hidden; when it is shown, the
            // computed value is stored as it is.
            ReceiptPositionUtils.setManualSalesPrice(paymentDocument, !showPayment && Double.isNaN(computedAmount) ? 0.0 : computedAmount);

            daldaFen.setFinalPaymentReceiptId(paymentReceipt.getId());
        } else {
            // An existing receipt is reused, and its first position is the payment document.
            paymentDocument = daldaFen.getFinalPaymentReceipt().getPositions().get(0);
        }

        // When the payment step is shown, a reused document keeps the amount set through
        // onPaymentConfirmed.
        if ((!showPayment)) {
            // without a payment step, the sales price is always re-set from the payment strategy
            double computedAmount = paymentStrategy.computeAmount(daldaFen.getBalanceSet());
            ReceiptPositionUtils.setManualSalesPrice(paymentDocument, !showPayment && Double.isNaN(computedAmount) ? 0.0 : computedAmount);
        }
        return paymentDocument;
    }

    /**
     * Falls back to the configured default memo when the run has none yet.
     */
    private void runMemo() {
        String memo = daldaFen.getMemo();
        if (memo == null || memo.isEmpty()) {
            memo = Setting.DALDAFEN_DEFAULT_MEMO.getValue();
        }
        // With the memo step hidden, the memo is stored on the run directly and the wizard
        // advances.
        if (showMemo) {
            showMemoStep(memo);
        } else {
            daldaFen.setMemo(memo);
            onCloseButtonClicked(null);
        }
    }

    /**
     * FINAL_CHECK and PREVIEW share the preview rendering; only the setting that gates them
     * differs.
     */
    private void runFinalCheck() {
        runPreview(showFinalCheck);
    }

    private void runPreviewIfEnabled() {
        runPreview(showPreview);
    }

    /**
     * Renders the run as HTML off the UI thread and shows it in a preview fragment, or advances
     * when the gate is false.
     */
    private void runPreview(boolean doRun) {
        if (doRun) {
            showWaitDialog(R.string.txt_generatePreview, false);
            BaseAsyncTask<String> task = new DaldaFenTextTask(daldaFen.getId());
            task.addCallback(this::onPreviewTextReady);
            task.execute();
        } else {
            onCloseButtonClicked(null);
        }
    }

    /**
     * Progress updates change the dialog text for each finalization stage, and the result message
     * decides between error, warning and success in onFinalCheckResult.
     */
    private void runFinalize() {
        showWaitDialog(R.string.txt_finalizeDaldaFen, false);
        DaldaFenFinalizationTask finishTask = new DaldaFenFinalizationTask(daldaFen.getId());
        finishTask.addProgressListener(this::updateFinalizeProgress);
        finishTask.addCallback(this::onFinalCheckResult);
        finishTask.execute();
    }

    /**
     * An error message leads to cancelling and unlocking after it is dismissed, a warning still
     * leads to the success message, and anything else shows success directly.
     */
    private void onFinalCheckResult(boolean cancelled, Message result) {
        if (result.isError()) {
            showMessageDialog(result, 0, this::onErrorDismissed);
        } else if (result.isWarning()) {
            showMessageDialog(result, 0, this::onFinalCheckDismissed);
        } else {
            showSuccessMessage();
        }
    }

    private void onErrorDismissed(DialogInterface dialog) {
        unlockAndCancel();
    }

    private void onFinalCheckDismissed(DialogInterface dialog) {
        showSuccessMessage();
    }

    /**
     * Builds the closing summary and, once it is dismissed, unlocks the receipts and runs the
     * backup.
     */
    private void showSuccessMessage() {
        // With the final check enabled, the message closes itself after 3000 ms; otherwise the
        // delay is 0, so showMessageDialog shows an OK button instead.
        int delay = 0;
        if (showFinalCheck) {
            delay = 3000;
        }
        boolean isTrial = LicenseManager.isDemoFeature(LicenseManager.Feature.EDITION);
        // The payment is shown as its absolute value rounded to two places, so an outgoing -125.5
        // and an incoming 125.5 both display as 125.50.
        String daldaFenPaymentAmountText = Utility.formatRounded(
                Math.abs(daldaFen.getSumFinalPaymentOut()),
                2,
                Utility.TWO_DECIMAL_FORMAT);
        // $1 in the success text is replaced with the run number, and $1 and $2 in the payment
        // text with the amount and the currency.
        Message message = Message
                .newSuccess()
                .setText(ContextManager.getString(R.string.txt_closingSuccess)
                        .replace("$1", daldaFen.getNumber()))
                .appendText("\n")
                .appendText(ContextManager.getString(R.string.txt_closingPaymentInfo)
                        .replace("$1", daldaFenPaymentAmountText)
                        .replace("$2", daldaFen.getCurrency()));

        if (isTrial) {
            message
                    .appendText("\n")
                    .appendText(ContextManager.getString(R.string.txt_closingDemoInfo));
        }
        showMessageDialog(message, delay, this::onPreviewAccepted);
    }

    private void onPreviewAccepted(DialogInterface dialog) {
        unlockReceiptsAndFinish();
    }

    /**
     * The receipts are unlocked before the backup task runs, because runBackupTask is the lock
     * task's follow-up.
     */
    private void unlockReceiptsAndFinish() {
        ServiceSyncHelper.enableSync(false);
        lockReceipts(false, this::runBackupTask);
    }

    private void runBackupTask() {
        showWaitDialog(R.string.txt_finalizeDaldaFen, false);
        BaseAsyncTask<Message> task = new BackupFinalizeTask();
        task.addProgressListener(this::updateBackupProgress);
        task.addCallback(this::onFinalizeDone);
        task.execute();
    }

    /**
     * Used both for the CLOSE step and after a finalization error; it unlocks the receipts and
     * then shows the cancellation notice.
     */
    private void unlockAndCancel() {
        ServiceSyncHelper.enableSync(false);
        lockReceipts(false, this::showCanceledMessage);
    }

    /**
     * The text changes only while the dialog is visible; a stage not listed here shows the
     * finished label.
     */
    private void updateFinalizeProgress(DaldaFenFinalizationTask.Step updateStep) {
        if (progressDialog.isShowing()) {
            int progressMessageRes = R.string.lbl_finished;
            switch (updateStep) {
                case FINALIZE_CLOSING_RUN -> progressMessageRes = R.string.txt_finalizeDaldaFen;
                case PRINT_CLOSING_RUN -> progressMessageRes = R.string.txt_printingDaldaFen;
                case PRINT_FINAL_PAYMENT -> progressMessageRes = R.string.txt_printingFinalPayment;
                case SEND_MAIL -> progressMessageRes = R.string.lbl_sendingEmail;
                case PURGE_TSE -> progressMessageRes = R.string.lbl_tsePurge;
            }
            progressDialog.setMessageRes(progressMessageRes);
        }
    }

    /**
     * The number-range and database stages share the generic wait text; DONE falls to the finished
     * label.
     */
    private void updateBackupProgress(BackupFinalizeTask.BackupStage stage) {
        if (progressDialog.isShowing()) {
            int progressMessageRes = R.string.lbl_finished;
            switch (stage) {
                case UPDATE_NUMBER_RANGE -> progressMessageRes = R.string.lbl_wait;
                case SAVE_DB -> progressMessageRes = R.string.lbl_wait;
                case EXPORT_BACKUP -> progressMessageRes = R.string.lbl_backupTitle;
            }
            progressDialog.setMessageRes(progressMessageRes);
        }
    }

    /**
     * The static pending payment is cleared here so that the next run does not inherit it; a
     * backup problem is reported as a toast, but the result is still OK.
     */
    private void onFinalizeDone(boolean cancelled, Message result) {
        pendingPayment = null;
        dismissProgressDialog();
        if (result.isProblem()) {
            ToastHelper.showMessageText(ContextManager.getContext(), result.getText());
        }
        setResult(RESULT_OK);
        finish();
    }

    /**
     * errorCount counts receipts that failed to process; any error keeps the wizard on this step
     * even if the task was not cancelled.
     */
    private void onReceiptsProcessed(boolean cancelled, Integer errorCount) {
        this.openReceiptsHandled = !cancelled;
        if (errorCount > 0) {
            openReceiptsHandled = false;
            String errorMessage = getString(R.string.txt_errorProcessingReceipts);
            // $1 in the error text is replaced with the count, for example 2 failed receipts give
            // "2" in the message.
            String message = errorMessage.replace("$1", Integer.toString(errorCount));

            showMessageDialog(Message.newError().setText(message), 0, null);
        }

        // On success, plainNextStep moves from OPEN_RECEIPTS to PREVIEW, and runPreviewStep then
        // decides whether the preview is shown.
        if (openReceiptsHandled) { // processing finished without errors:
            //automatically move to next step
            step = plainNextStep();
            showCurrentStep();
        } else if (showOpenReceipts) {
            Fragment fragment = getFragmentManager().findFragmentByTag("DaldaFenPrerequisitesOpenReceiptsFragment");
            if (fragment instanceof ClosingPrerequisitesOpenReceiptsFragment) {
                ((ClosingPrerequisitesOpenReceiptsFragment) fragment).loadOpenReceipts();
            }

            setNextButtonState(false);
            setBackButtonState(true);
        } else {
            // ordinary result of open receipts handling, but the step was not shown, so we directly close
            this.step = Step.CLOSE;
            showCurrentStep();
        }

        dismissProgressDialog();
    }

    /**
     * Processes the open receipts with the chosen action and reason; this runs whenever the wizard
     * leaves OPEN_RECEIPTS forward, even when the step was skipped.
     */
    private void runOpenReceiptsProcessing() {
        // supply default reason if not given
        if (cancelReasonText == null) {
            cancelReasonText = Setting.DALDAFEN_DEFAULT_CANCEL_RECEIPTS_REASON.getValue();
        }

        ReceiptClosingTask closingTask = new ReceiptClosingTask(openReceiptsAction, cancelReasonText);
        // This dialog is cancellable, with a progress bar and an OK button; its dismiss listener
        // decides whether the task is cancelled.
        showProgressDialog(R.string.txt_processingReceipts, true, true,
                dialog -> onReceiptsProcessingDismissed(closingTask, dialog));
        closingTask.addProgressListener(this::updateReceiptsProgress);
        closingTask.addCallback(this::onReceiptsProcessed);
        closingTask.execute();
    }

    /**
     * Fills the bar and the text from each progress report of the closing task.
     */
    private void updateReceiptsProgress(ReceiptClosingTask.Progress progress) {
        progressDialog.setProgress(progress.getPercent());
        progressDialog.setMessage(progress.getMessage());
    }

    private void onPreviewTextReady(boolean cancelled, String previewText) {
        showDisplayStep(previewText);
    }

    /**
     * Only a dismissal that reports result code 1 cancels the closing task; other dismissals leave
     * it running.
     */
    private void onReceiptsProcessingDismissed(ReceiptClosingTask closingTask, DialogInterface dialog) {
        if (progressDialog.getResultCode() == 1) {
            closingTask.cancel();
            dismissProgressDialog();
        }
    }

    /**
     * The tag is what onReceiptsProcessed uses to find this fragment again and reload its list.
     */
    private void showOpenReceiptsPrerequisitesStep() {
        getFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, new ClosingPrerequisitesOpenReceiptsFragment(),
                        "DaldaFenPrerequisitesOpenReceiptsFragment")
                .commit();
        dismissProgressDialog();
        setBackButtonState(true);
        setNextButtonState(true);
    }

    /**
     * Hands the rendered HTML to the preview fragment through its arguments and enables both
     * buttons.
     */
    private void showDisplayStep(String textHtml) {
        Fragment fragment = new DaldaFenPreviewFragment();
        Bundle args = new Bundle();
        args.putString("DaldaFenDisplayFragment.displayText", textHtml);
        fragment.setArguments(args);

        getFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
        dismissProgressDialog();
        setNextButtonState(true);
        setBackButtonState(true);
    }

    /**
     * The notice closes itself after 1200 ms, and the activity finishes when it is dismissed.
     */
    private void showCanceledMessage() {
        int delay = 1200;
        showMessageDialog(Message.newSuccess().setText(R.string.txt_closingCanceled), delay, this::onCancelDialogDismissed);
    }

    /**
     * Releases the run and drops the reference before finishing, and clears the static pending
     * payment as finalization does.
     */
    private void onCancelDialogDismissed(DialogInterface dialogInterface) {
        if (daldaFen != null) {
            daldaFen.release();
            daldaFen = null;
        }
        pendingPayment = null;
        dismissProgressDialog();
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Shown as the follow-up of the lock task, so the locking screen appears only after every
     * receipt has been processed.
     */
    private void showLockReceiptsStep() {
        getFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, new ClosingPrerequisitesLockingFragment())
                .commit();
        dismissProgressDialog();
    }

    /**
     * Next stays disabled until the fragment confirms an amount through onPaymentConfirmed.
     */
    private void showPaymentStep(long paymentDocumentId) {
        DaldaFenPaymentFragment fragment = new DaldaFenPaymentFragment();
        // Passes the count kept from an earlier confirmation, which is null on a first visit.
        fragment.setCurrency(pendingPayment);

        Bundle args = new Bundle();
        args.putLong("DaldaFenPaymentFragment.closingID", paymentDocumentId);
        fragment.setArguments(args);

        getFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
        dismissProgressDialog();
        setNextButtonState(false);
        setBackButtonState(true);
    }

    /**
     * Next stays disabled until the count fragment calls setNextEnabled.
     */
    private void showCashCountStep(long daldaFenId) {
        Fragment fragment = new DaldaFenCountCashFragment();
        Bundle args = new Bundle();
        args.putLong("DaldaFenStepCountCashFragment.closingID", daldaFenId);
        fragment.setArguments(args);

        getFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
        dismissProgressDialog();
        setNextButtonState(false);
        setBackButtonState(true);
    }

    /**
     * The starting memo text goes in through the arguments; edits come back through setMemo.
     */
    private void showMemoStep(String memo) {
        Fragment fragment = new DaldaFenMemoFragment();
        Bundle args = new Bundle();
        args.putString("DaldaFenMemoFragment.displayText", memo);
        fragment.setArguments(args);

        getFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
        dismissProgressDialog();
        setNextButtonState(true);
        setBackButtonState(true);
    }

    /**
     * Callback of the regeneration started in runPaymentProcessing; it advances whatever the
     * cancelled flag says.
     */
    private void onPaymentCreated(boolean cancelled, Long daldaFenId) {
        step = plainNextStep();
        showCurrentStep();
    }

    /**
     * Preview and final check also need the logged-in user to be allowed the closing simulation
     * menu item; the other steps depend on their settings alone.
     */
    private void loadSettings() {
        showOpenReceipts = Setting.DALDAFEN_SHOW_OPEN_RECEIPTS.getBoolean();
        showPreview = Setting.DALDAFEN_SHOW_PREVIEW.getBoolean()
                && User.getLoggedIn().hasPermission(SettingsMenuItem.CLOSING_RUN_SIM, AccessLevel.ALLOWED);
        showCountCash = Setting.DALDAFEN_SHOW_CASH_COUNT.getBoolean();
        showPayment = Setting.DALDAFEN_SHOW_PAYMENT.getBoolean();
        showMemo = Setting.DALDAFEN_SHOW_MEMO.getBoolean();
        showFinalCheck = Setting.DALDAFEN_SHOW_FINAL_CHECK.getBoolean()
                && User.getLoggedIn().hasPermission(SettingsMenuItem.CLOSING_RUN_SIM, AccessLevel.ALLOWED);
    }

    /**
     * Back: moves to the nearest enabled earlier step, or to CLOSE, which cancels the run.
     */
    private void onLeftButtonClicked(@SuppressWarnings("unused") View button) {
        setNextButtonState(false);
        setBackButtonState(false);
        step = previousStep();
        showCurrentStep();
    }

    /**
     * Forward: disables both buttons so they cannot be pressed twice, then lets advanceStep pick
     * the work for the current step.
     */
    private void onCloseButtonClicked(@SuppressWarnings("unused") View button) {
        setNextButtonState(false);
        setBackButtonState(false);
        advanceStep();
    }

    /**
     * OPEN_RECEIPTS and PAYMENT must finish async processing before the step changes, and their
     * callbacks advance later; every other step moves on at once.
     */
    private void advanceStep() {
        switch (step) {
            case OPEN_RECEIPTS -> runOpenReceiptsProcessing();
            case PAYMENT -> runPaymentProcessing();
            default -> {
                step = plainNextStep();
                showCurrentStep();
            }
        }
    }

    /**
     * DaldaFenLoadTask regenerates the run, so its totals include the payment document before
     * the step advances.
     */
    private void runPaymentProcessing() {
        // Regenerates the run so its totals include the payment document before the step advances.
        if (getPaymentDocument().getSalesPrice() != 0) {
            // open the cash drawers when there is an amount to pay
            new KickOutDrawersTask().execute();
        }
        showWaitDialog(R.string.txt_generateDaldaFen, false);
        BaseAsyncTask<Long> task = new DaldaFenLoadTask(daldaFen.getId());
        task.addCallback(this::onPaymentCreated);
        task.execute();
    }

    /**
     * Used only to label the forward button; it predicts where forward leads by skipping disabled
     * steps. Example: at LOCK_RECEIPTS with open receipts and preview disabled but cash count
     * enabled, the result is COUNT_CASH.
     */
    private Step nextEnabledStep() {
        // a disabled step falls through to the following ones
        switch (step) {
            case LOCK_RECEIPTS:
                if (showOpenReceipts) {
                    return Step.OPEN_RECEIPTS;
                }
            case OPEN_RECEIPTS:
                if (showPreview) {
                    return Step.PREVIEW;
                }
            case PREVIEW:
                if (showCountCash) {
                    return Step.COUNT_CASH;
                }
            case COUNT_CASH:
                if (showPayment) {
                    return Step.PAYMENT;
                }
            case PAYMENT:
                if (showMemo) {
                    return Step.MEMO;
                }
            case MEMO:
                if (showFinalCheck) {
                    return Step.FINAL_CHECK;
                }
                // MEMO with the final check disabled, and FINAL_CHECK itself, both reach FINISH,
                // so the button then reads "finish".
                break;
            case FINAL_CHECK:
                break;
            case FINISH:
                return Step.FINISH;
            case CLOSE:
                return Step.CLOSE;
            default:
                return Step.LOCK_RECEIPTS;
        }
        return Step.FINISH;
    }

    /**
     * The real transition used when advancing; disabled steps are skipped later by their runners,
     * not here.
     */
    private Step plainNextStep() {
        switch (step) {
            case LOCK_RECEIPTS -> {
                return Step.OPEN_RECEIPTS;
            }
            case OPEN_RECEIPTS -> {
                return Step.PREVIEW;
            }
            case PREVIEW -> {
                return Step.COUNT_CASH;
            }
            case COUNT_CASH -> {
                return Step.PAYMENT;
            }
            case PAYMENT -> {
                return Step.MEMO;
            }
            case MEMO -> {
                return Step.FINAL_CHECK;
            }
            case FINAL_CHECK, FINISH -> {
                return Step.FINISH;
            }
            case CLOSE -> {
                return Step.CLOSE;
            }
            default -> {
                return Step.LOCK_RECEIPTS;
            }
        }
    }

    /**
     * Steps before COUNT_CASH have nothing to go back to and yield CLOSE. Example: at PAYMENT with
     * cash count and preview both disabled, the checks fall through and the result is CLOSE.
     */
    private Step previousStep() {
        // a disabled step falls through to the preceding ones
        switch (step) {
            case FINAL_CHECK:
                if (showMemo) {
                    return Step.MEMO;
                }
            case MEMO:
                if (showPayment) {
                    return Step.PAYMENT;
                }
            case PAYMENT:
                if (showCountCash) {
                    return Step.COUNT_CASH;
                }
            case COUNT_CASH:
                if (showPreview) {
                    return Step.PREVIEW;
                }
                break;
            case FINISH:
                return Step.FINISH;
            default:
                break;
        }
        return Step.CLOSE;
    }

    /**
     * The label is recomputed from the current step on every call, so it must be called again
     * after `step` changes.
     */
    private void setNextButtonState(boolean enable) {
        closeButton.setEnabled(enable);
        if (nextEnabledStep() == Step.FINISH) {
            closeButton.setText(R.string.lbl_closingPerformFinish);
            closeButton.setDrawableResources(0, 0, R.drawable.check, 0);
        } else {
            closeButton.setText(R.string.lbl_next);
            closeButton.setDrawableResources(0, 0, R.drawable.right, 0);
        }
    }

    /**
     * When going back would cancel, the button is shown as cancel with a close icon.
     */
    private void setBackButtonState(boolean enable) {
        leftButton.setEnabled(enable);
        if (previousStep() == Step.CLOSE) {
            leftButton.setText(R.string.lbl_cancel);
            leftButton.setDrawableResources(R.drawable.close, 0, 0, 0);
        } else {
            leftButton.setText(R.string.lbl_back);
            leftButton.setDrawableResources(R.drawable.left, 0, 0, 0);
        }
    }

    /**
     * Shows the wait dialog with a spinner and, optionally, a progress bar.
     *
     * @param messageRes   The message resource ID to be displayed.
     * @param useMultiStep Set to `true` to also show a progress bar.
     */
    private void showWaitDialog(int messageRes, boolean useMultiStep) {
        showProgressDialog(messageRes, useMultiStep, false, null);
    }

    /**
     * Every wait and progress dialog in this activity goes through here; a cancellable dialog also
     * gets an OK button and closes on the back key.
     */
    private void showProgressDialog(int messageId, boolean showProgressBar, boolean cancelable,
            DialogInterface.OnDismissListener onDismissListener) {
        progressDialog.setTitle(R.string.lbl_wait);
        progressDialog.showSpinner(true);
        progressDialog.showProgressBar(showProgressBar);
        progressDialog.showOkButton(cancelable);
        progressDialog.setBackKeyDismisses(cancelable);

        progressDialog.setMessageRes(messageId);
        progressDialog.setOnDismissListener(onDismissListener);
        // An already visible dialog is only updated in place; otherwise it is shown with a 500 ms
        // delay.
        if (!progressDialog.isShowing()) {
            progressDialog.showAfterDelay(500);
        }
    }

    /**
     * Locks or unlocks the receipts off the UI thread and runs followUpAction once the task ends;
     * daldaFen must already be set because its id is read here.
     */
    private void lockReceipts(boolean doLocking, Runnable followUpAction) {
        showWaitDialog(doLocking ? R.string.txt_lockingReceipts : R.string.txt_unlockingReceipts, true);
        ReceiptLockTask asyncTask = new ReceiptLockTask(doLocking, daldaFen.getId());
        asyncTask.addProgressListener(progressDialog::setProgress);
        // The follow-up runs whether or not the task was cancelled.
        asyncTask.addCallback((cancelled, result) -> DaldaFenCreateActivity.runAfterLock(followUpAction, cancelled, result));
        asyncTask.execute();
    }

    private static void runAfterLock(Runnable followUpAction, @SuppressWarnings("unused") boolean cancelled, @SuppressWarnings("unused") Void result) {
        followUpAction.run();
    }

    /**
     * Restores the progress dialog if it was visible before the message and then calls the
     * caller's follow-up.
     */
    private void onMessageDismissed(boolean showProgressDialog, DialogInterface.OnDismissListener followupDismissListener, DialogInterface dialogInterface) {
        if (showProgressDialog) {
            progressDialog.showAfterDelay(500);
        }
        if (followupDismissListener != null) {
            followupDismissListener.onDismiss(dialogInterface);
        }
    }

    /**
     * Hides the progress dialog while the message is up; a delay above 0 closes the message
     * automatically, and 0 shows an OK button instead.
     */
    private void showMessageDialog(Message message, int delay, DialogInterface.OnDismissListener followupDismissListener) {
        ActionDialog dialog = new ActionDialog(this);
        if (message.isWarning()) {
            dialog.setTitle(R.string.lbl_warning);
            dialog.setTitleIconRes(R.drawable.warning);
        } else if (message.isError()) {
            dialog.setTitle(R.string.lbl_error);
            dialog.setTitleIconRes(R.drawable.stop);
        }
        dialog.setMessage(message.getText());
        dialog.showOkButton(delay == 0);
        if (delay > 0) {
            dialog.dismissAfterDelay(delay);
        }
        // Read before the hide call below, so the dismiss handler knows whether to bring the
        // progress dialog back.
        boolean showProgressDialog = progressDialog.isShowing();
        dialog.setOnDismissListener(di -> onMessageDismissed(showProgressDialog, followupDismissListener, di));
        progressDialog.hide();
        dialog.show();
    }

    private void dismissProgressDialog() {
        progressDialog.dismiss();
        // Removing the listener stops a later dismissal from running a stale handler such as the
        // one that cancels the closing task.
        progressDialog.setOnDismissListener(null);
    }

    /**
     * While the back button is disabled, the system back key is ignored and the activity stays
     * open.
     */
    @Override
    public void onBackPressed() {
        // back acts like the left button, as long as that one is enabled
        if (leftButton.isEnabled()) {
            onLeftButtonClicked(null);
        }
    }

    /**
     * Whenever next is enabled or disabled this way, back is also enabled.
     */
    @SuppressWarnings("unused")
    public void setNextEnabled(boolean enable) {
        setNextButtonState(enable);
        setBackButtonState(true);
    }

    /**
     * Finishing the preview disables back, turns sync off and advances; otherwise back is enabled
     * again.
     */
    @SuppressWarnings("unused")
    public void setFinished(boolean finishPreview) {
        setBackButtonState(!finishPreview);
        if (finishPreview) {
            ServiceSyncHelper.disableSync();
            onCloseButtonClicked(null);
        }
    }

    /**
     * Writes straight to the run; daldaFen must be set.
     */
    public void setMemo(String memo) {
        daldaFen.setMemo(memo);
    }

    /**
     * Takes effect the next time the wizard leaves OPEN_RECEIPTS, when runOpenReceiptsProcessing
     * uses these values.
     */
    public void setOpenReceiptsAction(OpenReceiptsAction action, String reason) {
        this.openReceiptsAction = action;
        this.cancelReasonText = reason;
    }

    /**
     * Stores the count statically even when no amount is set, then updates the payment document's
     * price and, if given, its name; next is enabled only when an amount was set.
     */
    public void onPaymentConfirmed(boolean setAmount, double amount, String text, CashCount pendingPayment) {
        DaldaFenCreateActivity.pendingPayment = pendingPayment;
        if (setAmount) {
            ReceiptPosition paymentDocument = getPaymentDocument();

            ReceiptPositionUtils.updateSalesPrice(paymentDocument, amount);
            if (text != null && !text.isEmpty()) {
                ReceiptPositionUtils.setPositionNameChecked(paymentDocument, text, false);
            }
        }

        setNextButtonState(setAmount);
        setBackButtonState(true);
    }

    /**
     * Creates a new run in the background and returns its id for onDaldaFenCreated.
     */
    private static class CreateDaldaFenTask extends BaseAsyncTask<Long> {
        @Override
        protected Long compute() {
            DaldaFen daldaFen = DaldaFen.createDaldaFen(false, -1);
            return daldaFen.getId();
        }
    }

    /**
     * Loads the run by id and returns its HTML rendering for the preview fragment.
     */
    private static class DaldaFenTextTask extends BaseAsyncTask<String> {
        private final Long daldaFenId;

        private DaldaFenTextTask(long daldaFenId) {
            this.daldaFenId = daldaFenId;
        }

        @Override
        protected String compute() {
            DaldaFen run = DaldaFen.findDaldaFen(daldaFenId);
            return run.renderHtml(false, false, 50);
        }
    }

    /**
     * Regenerates the run in the background and returns the id of the run it worked on.
     */
    private static class DaldaFenLoadTask extends BaseAsyncTask<Long> {
        private final long closingId;

        private DaldaFenLoadTask(long closingId) {
            this.closingId = closingId;
        }

        @Override
        protected Long compute() {
            // An id of -1 creates a new run instead of looking one up.
            DaldaFen run = closingId == -1
                    ? DaldaFen.createDaldaFen(false, -1)
                    : DaldaFen.findDaldaFen(closingId);
            run.generate();
            return run.getId();
        }
    }

    /**
     * Runs the three post-closing stages in order and reports each one through publishProgress
     * before it starts.
     */
    private static class BackupFinalizeTask extends BaseAsyncTask<Message> {
        private enum BackupStage {
            UPDATE_NUMBER_RANGE, SAVE_DB, EXPORT_BACKUP, DONE
        }

        @Override
        protected Message compute() {
            publishProgress(BackupStage.UPDATE_NUMBER_RANGE);
            NumberRangeManager.getInstance().checkAndUpdateNumberRange(false, false);

            publishProgress(BackupStage.SAVE_DB);
            DbManager.postProcessData();

            publishProgress(BackupStage.EXPORT_BACKUP);
            final Message backupCreationResult = AutomaticBackupHelper.runAutomaticExport();
            // A failed export stops the task here and returns the problem with an error label in
            // front, so DONE is never published in that case.
            if (backupCreationResult.isProblem()) {
                AppLog.warnTagged("Speedy", "DaldaFenCreateActivity: automatic backup creation failed! " + backupCreationResult.getText());
                return backupCreationResult.prependText(ContextManager.getString(R.string.lbl_backupExportError));
            }

            publishProgress(BackupStage.DONE);
            // An empty message means success, and onFinalizeDone then shows no toast.
            return Message.empty();
        }
    }

    /**
     * Locks or unlocks every receipt returned by findByClosingStatus(false) and reports progress
     * as a percentage.
     */
    private static class ReceiptLockTask extends BaseAsyncTask<Void> {
        private final boolean lockReceipts;
        private final long daldaFenId;

        private ReceiptLockTask(boolean lockReceipts, long daldaFenId) {
            this.lockReceipts = lockReceipts;
            this.daldaFenId = daldaFenId;
        }

        @Override
        protected Void compute() {
            List<Receipt> receipts = Receipt.findByClosingStatus(false);
            int i = 0;
            // percentStep is the number of receipts per percent. Example: 200 receipts give 2.0,
            // so after 50 receipts the progress is 25; with no receipts the loop never runs.
            float percentStep = receipts.size() / 100f;
            for (Receipt r : receipts) {
                if (lockReceipts) {
                    r.save(true);
                } else {
                    r.releaseLock();
                }
                i++;
                publishProgress((int) (i / percentStep));
            }
            return null;
        }
    }

    /**
     * Opens the cash drawer of each active printer that has a drawer enabled.
     */
    private static class KickOutDrawersTask extends BaseAsyncTask<Void> {
        @Override
        protected Void compute() {
            for (Printer p : Printer.getActive()) {
                if (p.isDrawerEnabled()) {
                    p.getDriverInstance().kickoutDrawer(p);
                }
            }
            return null;
        }
    }

    /**
     * Loads the open receipts sorted by receipt number in ascending order; the static helpers
     * expose the same openness test.
     */
    public static class OpenReceiptsLoadTask extends BaseAsyncTask<ReceiptListLoader> {
        public static boolean isOpenReceipt(ReceiptListLoader.ReceiptRow r) {
            return matchesOpenReceiptFilter(r);
        }

        /**
         * A row counts as open only when its status is OPEN and it either has no positions or its
         * receipt type is one of 10 to 13.
         */
        private static boolean matchesOpenReceiptFilter(ReceiptListLoader.ReceiptRow r) {
            return r.statusId == ReceiptStatus.OPEN.getCode() && (r.posCount == 0
                    || r.receiptType == 10
                    || r.receiptType == 11
                    || r.receiptType == 12
                    || r.receiptType == 13);
        }

        @Override
        protected ReceiptListLoader compute() {
            ReceiptListLoader loader = new ReceiptListLoader();
            loader.configure(
                    true,
                    true,
                    ReceiptListLoader.ReceiptSortColumn.RECEIPT_NUMBER,
                    Report.SortOrder.ASC,
                    ReceiptListLoader.ReceiptDateField.RECEIPT,
                    ReceiptListLoader.ReceiptStatusFilter.OPEN,
                    "",
                    null,
                    null,
                    null);
            // execute loading
            loader.loadReceipts();
            // The loader is pruned with ReceiptFilterPredicate before it is returned, so
            // onOpenReceiptsLoaded counts only the receipts that remain.
            loader.removeReceipts(new ReceiptFilterPredicate());
            return loader;
        }
    }
}

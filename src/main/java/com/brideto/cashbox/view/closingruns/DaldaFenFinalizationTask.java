/*
 * Finalizes a closing run in the background and reports a single combined Message. compute goes
 * through the Step values, publishing each as progress: finalizeDaldaFen runs the terminal
 * end-of-day for qualifying payment methods (result kept in lastResult), sets up the final payment
 * receipt and memo and finalizes the run, then the run and final payment are printed, mail is sent
 * and the TSE purged. An error from finalization is returned at once; problems from the later
 * steps and from lastResult turn the result into a warning and append their text. In the demo
 * edition the run is only released and post-processed.
 */
package com.brideto.cashbox.view.closingruns;

import com.brideto.cashbox.model.devices.printer.PrintManager;
import com.brideto.cashbox.model.devices.tse.TseDriverFactory;
import com.brideto.cashbox.model.fendatra.PrintForm_Multipurpose;
import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.printer.PrintDataMap;
import com.brideto.devicedriverlib.tse.TSEDriverInterface;

import app.devices.printing.BaseAsyncTask;
import app.devices.printing.ContextManager;
import app.devices.printing.ObjectStatus;
import app.devices.printing.ReceiptStatus;

import app.core.AppLog;

import app.db.DbManager;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.model.DaldaFen;
import app.model.LicenseManager;
import app.model.PaymentMethod;
import app.model.Printer;
import app.model.Receipt;
import app.model.Setting;
import app.model.User;

import org.json.JSONArray;
import org.json.JSONObject;

import app.payment.driver.PaymentDriver;

import app.util.JsonHelper;
import app.util.Message;
import app.util.Utility;

public class DaldaFenFinalizationTask extends BaseAsyncTask<Message> {

    /**
     * compute publishes these in declaration order; the demo path publishes only
     * FINALIZE_CLOSING_RUN and DONE, and an error from finalization returns before DONE is
     * published.
     */
    public enum Step {
        FINALIZE_CLOSING_RUN,
        PRINT_CLOSING_RUN,
        PRINT_FINAL_PAYMENT,
        SEND_MAIL,
        PURGE_TSE,
        DONE,
    }

    private final long daldaFenId;
    /**
     * Static, so all instances share it. It carries the terminal end-of-day result from
     * finalizeDaldaFen into compute, where it is appended last.
     */
    private static Message lastResult = Message.newSuccess();

    @SuppressWarnings("unused")
    public DaldaFenFinalizationTask(final long daldaFenIdParam) {
        this.daldaFenId = daldaFenIdParam;
    }

    /**
     * Runs only at EDITION levels 2 and 3, otherwise returns a plain success. Each payment method
     * that allows change, is ACTIVE and has a terminal type gets executeEndOfDay on a
     * single-thread executor, and this thread waits on a one-count latch until that method's
     * driver callback or failure counts it down, so terminals are handled one after another.
     * Results collect in the shared endOfDayJsonData array and resultMessage.
     */
    private static Message finalizationExecuteTerminalEndOfDay(final DaldaFen daldaFen) {
        final JSONArray  endOfDayJsonData = new JSONArray();
        // Starts as success; onEndOfDayResult marks it warning and appends text for each terminal
        // whose end-of-day fails.
        final Message resultMessage = new Message().markSuccess();
        final int featureLevel = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION);
        if(featureLevel == 2 || featureLevel == 3) {
            final List<PaymentMethod> allPaymentMethod = PaymentMethod.getAll(false, false, false, false);
            final ExecutorService executor = Executors.newSingleThreadExecutor();
            for (final PaymentMethod paymentMethod: allPaymentMethod) {
                if(paymentMethod.isChangeAllowed() && paymentMethod.getStatus() == ObjectStatus.ACTIVE && paymentMethod.getType().isTerminal()) {
                    try {
                        final CountDownLatch latch = new CountDownLatch(1);
                        executor.execute(() -> executeEndOfDay(paymentMethod, endOfDayJsonData, resultMessage, latch));
                        // There is no timeout: the loop continues only after onEndOfDayResult or
                        // the catch in executeEndOfDay counts this latch down.
                        latch.await();
                    } catch(Exception e) {
                        AppLog.errorThrowable("DaldaFenFinalizationTask.finalizationExecuteTerminalEndOfDay: caught exception: ", e);
                    }
                }
            }

            // Nothing else is submitted, so shutdown lets the executor's thread end once its last
            // task returns.
            executor.shutdown();

            try {
                // contextData is rewritten only when at least one entry was collected: it is
                // parsed as a JSON object and given an "endOfDay" array, for example two terminals
                // with data give two objects, each carrying paymentMethodDescription. A parse or
                // write failure is logged and leaves contextData as it was.
                if(endOfDayJsonData.length() > 0) {
                    final JSONObject contextDataJson = new JSONObject(daldaFen.getContextData());
                    contextDataJson.put("endOfDay", endOfDayJsonData);
                    daldaFen.setContextData(contextDataJson.toString());
                }
            }catch(Exception e) {
                AppLog.errorThrowable("DaldaFenFinalizationTask.finalizationExecuteTerminalEndOfDay: Writing contextData failed with: ", e);
            }
        }
        AppLog.debug("DaldaFenFinalizationTask.finalizationExecuteTerminalEndOfDay: final resultMessage is Success? " + resultMessage.isSuccess());
        return resultMessage;
    }

    private static Message finalizationPrintDaldaFen(final DaldaFen daldaFen) {
        PrintManager.printDaldaFen(daldaFen);
        return PrintManager.getLastStatus();
    }

    private static Message finalizationPrintFinalPayment(final DaldaFen daldaFen) {
        // Prints only when the net sum compares unequal to 0.0; a sum of 0.0 prints nothing and
        // returns Message.empty().
        if(Utility.compareDoubles(daldaFen.getFinalPaymentReceipt().getAmountSumNetValue(), 0.0) != 0) {
            PrintManager.printPayment(daldaFen.getFinalPaymentReceipt(), false);
            return PrintManager.getLastStatus();
        } else {
            return Message.empty();
        }
    }

    private static Message finalizationPurgeTSE(final DaldaFen daldaFen) {
        // Any receipt in status OPEN skips the purge.
        if(Receipt.countByStatus(ReceiptStatus.OPEN, -1) > 0) {
            // wenn noch nicht abgeschlossene Quittungen vorhanden sind, wird hier abgebrochen
            AppLog.debug("DaldaFenFinalizationTask.finalizationPurgeTSE: skipping purge since there are open receipts.");
        } else {
            // A null driver means no purge is attempted; purge takes the cashbox id setting.
            final TSEDriverInterface tseDriver = TseDriverFactory.getDriver(Setting.SMARTCARD_DRIVER.getValue(), Setting.SMARTCARD_ADDRESS.getValue());
            if (tseDriver != null) {
                final Message deviceMessage = tseDriver.purge(Setting.CASHBOX_ID.getValue());
                if (deviceMessage.isProblem()) {
                    AppLog.warnTagged("Speedy", "DaldaFenFinalizationTask.finalizationPurgeTSE: " + deviceMessage.getText());
                }
            }
        }

        // Device problems above are only logged; this step always hands compute Message.empty().
        return Message.empty();
    }

    private static Message finalizationSendMail(final DaldaFen daldaFen) {
        final int featureLevel = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION);
        // Mail goes out only at EDITION levels 2 or 3 with auto-send on; with an empty address
        // setting a warning combining the auto-send label and the empty-address text is returned
        // instead.
        if((featureLevel == 2 || featureLevel == 3) && Setting.DALDAFEN_AUTO_SEND.getBoolean()) {
            if(!Setting.DALDAFEN_SEND_EMAIL_ADDRESS.getValue().isEmpty()) {
                return daldaFen.sendEmail(null);
            } else {
                return Message.newWarning().setText(ContextManager.getString(R.string.lbl_daldaFenAutoSend) + ": " + ContextManager.getString(R.string.txt_empty_mail_address));
            }
        } else {
            return Message.empty();
        }
    }

    /**
     * The terminal end-of-day runs first and its message is parked in lastResult for compute to
     * append at the end. The final payment receipt then gets its change amount set to its net sum
     * and becomes PAYED_READONLY, with problems only logged. The memo may gain a created-by line
     * in front and a rendered appendix behind, and daldaFen.finalizeDaldaFen's message is
     * returned.
     */
    private static Message finalizeDaldaFen(final DaldaFen daldaFen) {
        lastResult = finalizationExecuteTerminalEndOfDay(daldaFen);

        final Receipt finalPaymentReceipt = daldaFen.getFinalPaymentReceipt();
        finalPaymentReceipt.setAmountChange(finalPaymentReceipt.getAmountSumNetValue());
        final Message message = finalPaymentReceipt.setStatus(ReceiptStatus.PAYED_READONLY);
        // setStatus may return null, which counts as no problem.
        if (message != null && message.isProblem()) {
            // Problemmeldung
            AppLog.errorTagged("Speedy","finalizeDaldaFen:finalPaymentReceipt.setStatus " + message.getText());
        }

        // For a logged-in user (id not -1) the created-by text, with "$1" replaced by the user
        // name, is put before the old memo on its own line.
        if(User.getLoggedIn().getId() != -1) {
            daldaFen.setMemo(ContextManager.getString(R.string.lbl_createdBy).replace("$1", User.getLoggedIn().getUserName()) + "\n" + daldaFen.getMemo());
        }

        // When the appendix setting is not empty, it is rendered as a template by
        // PrintForm_Multipurpose for printer id -1 with this run under OBJECT_CLOSING_RUN, and the
        // output is appended after a newline.
        if(!Setting.DALDAFEN_MEMOTEXT_APPENDIX.getValue().isEmpty()) {
            final Printer printer = Printer.findById(-1);
            final PrintDataMap printDataMap = new PrintDataMap();
            printDataMap.put(PrintDataMap.PrintDataKey.OBJECT_CLOSING_RUN, daldaFen);
            final PrintForm_Multipurpose printerForm = new PrintForm_Multipurpose();
            final String memoTextAppendix = printerForm.print(printer, printDataMap, Setting.DALDAFEN_MEMOTEXT_APPENDIX.getValue());
            daldaFen.setMemo(daldaFen.getMemo() + "\n" + memoTextAppendix);
        }

        return daldaFen.finalizeDaldaFen();
    }

    /**
     * Driver callback for one payment method. On success a non-null jsonData is tagged with the
     * method label and added to the array. On failure resultMessage becomes a warning with the
     * failure template, "$1" being the label and "$2" the errorMessage field of jsonData or "",
     * and jsonData is tagged and added as well; exceptions are logged.
     */
    private static void onEndOfDayResult(final PaymentMethod paymentMethod, final JSONArray endOfDayJsonData, final Message resultMessage, final CountDownLatch latch,
                                               final Message resultData, final JSONObject jsonData) {
        if(resultData.isSuccess()) {
            AppLog.info("DaldaFenFinalizationTask.finalizationExecuteTerminalEndOfDay: EOD was successfull for driver: " + paymentMethod.getType().getDescription() + " " + paymentMethod.getLabel());
            try {
                if(jsonData != null) {
                    jsonData.put("paymentMethodDescription", paymentMethod.getLabel());
                    endOfDayJsonData.put(jsonData);
                }
            }catch(Exception e) {
                AppLog.errorThrowable("DaldaFenFinalizationTask.finalizationExecuteTerminalEndOfDay: Writing data to json failed with: ", e);
            }
        } else {
            try {
                AppLog.debug("DaldaFenFinalizationTask.finalizationExecuteTerminalEndOfDay: EOD failed for driver: " + paymentMethod.getType().getDescription() + " " + paymentMethod.getLabel());
                if(resultMessage.getText().length() > 0) {
                    resultMessage.appendNewline();
                }
                resultMessage.markWarning().appendNewline().appendText(ContextManager.getString(R.string.txt_executingTerminalEndOfDayFailedForPaymentMethod)
                        .replace("$1", paymentMethod.getLabel())
                        .replace("$2", JsonHelper.getStringOrDefault(jsonData, "errorMessage", "")));
                jsonData.put("paymentMethodDescription", paymentMethod.getLabel());
                endOfDayJsonData.put(jsonData);
            }catch(Exception e) {
                AppLog.errorThrowable("DaldaFenFinalizationTask.finalizationExecuteTerminalEndOfDay: failed with: ", e);
            }
        }
        // Counts down after both branches and after any caught exception, which releases the await
        // in finalizationExecuteTerminalEndOfDay.
        latch.countDown();
    }

    /**
     * Runs on the executor thread. The listener is registered before prepare is called, so a
     * result delivered during prepare already reaches onEndOfDayResult.
     */
    private static void executeEndOfDay(final PaymentMethod paymentMethod, final JSONArray endOfDayJsonData, final Message resultMessage, final CountDownLatch latch) {
        AppLog.debug("DaldaFenFinalizationTask.finalizationExecuteTerminalEndOfDay started.");
        try {
            final PaymentDriver paymentDriver = paymentMethod.getPaymentCategory();
            paymentDriver.setReceiptListener((resultData, jsonData) -> onEndOfDayResult(paymentMethod, endOfDayJsonData, resultMessage, latch, resultData, jsonData));
            paymentDriver.prepare(ContextManager.getContext(), paymentMethod);
        } catch(Exception e) {
            AppLog.errorThrowable("DaldaFenFinalizationTask.executeEndOfDay: failed with: ", e);
            // On failure the latch is counted down here, so the waiting loop moves on to the next
            // payment method.
            latch.countDown();
        }
    }

    @Override
    protected Message compute() {
        publishProgress(Step.FINALIZE_CLOSING_RUN);
        final Message resultMessage = Message.newSuccess();
        final DaldaFen daldaFen = DaldaFen.findDaldaFen(daldaFenId);

        // Demo edition: the run is released and post-processed without terminal end-of-day,
        // printing, mail or purge, and the success result is returned.
        if (LicenseManager.isDemoFeature(LicenseManager.Feature.EDITION)) {
            daldaFen.release();
            DbManager.postProcessData();
        } else {
            final Message message = finalizeDaldaFen(daldaFen);
            // An error stops everything: no printing, mail or purge and no DONE step. A warning
            // makes the result a warning with its text; a success with text appends that text and
            // stays a success.
            if(message.isError()) {
                return message;
            } else if(message.isWarning()) {
                resultMessage.markWarning().appendText(message.getText());
            } else if(!message.getText().isEmpty()) {
                resultMessage.appendText(message.getText());
            }

            publishProgress(Step.PRINT_CLOSING_RUN);
            final Message printDaldaFenMessage = finalizationPrintDaldaFen(daldaFen);
            if(printDaldaFenMessage.isProblem()) {
                // Each later problem marks the result warning and adds a newline plus its text, so
                // print and mail failures give "...\n<print text>\n<mail text>".
                resultMessage.markWarning().appendNewline().appendText(printDaldaFenMessage.getText());
            }

            publishProgress(Step.PRINT_FINAL_PAYMENT);
            final Message printFinalPaymentMessage = finalizationPrintFinalPayment(daldaFen);
            if(printFinalPaymentMessage.isProblem()) {
                resultMessage.markWarning().appendNewline().appendText(printFinalPaymentMessage.getText());
            }

            publishProgress(Step.SEND_MAIL);
            final Message sendMailMessage = finalizationSendMail(daldaFen);
            if(sendMailMessage.isProblem()) {
                resultMessage.markWarning().appendNewline().appendText(sendMailMessage.getText());
            }

            publishProgress(Step.PURGE_TSE);
            final Message purgeTseMessage = finalizationPurgeTSE(daldaFen);
            if(purgeTseMessage.isProblem()) {
                resultMessage.markWarning().appendNewline().appendText(purgeTseMessage.getText());
            }

            // lastResult was filled at the start of finalization but is appended only now, after
            // the purge step.
            if(lastResult.isProblem()) {
                resultMessage.markWarning().appendNewline().appendText(lastResult.getText());
            }
        }

        publishProgress(Step.DONE);
        return resultMessage;
    }
}

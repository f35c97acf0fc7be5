/*
 * Speaks customer-display output aloud through Android's TextToSpeech instead of drawing it. Item
 * lines, receipt totals, test messages and raw text are built into sentences and queued on one
 * engine. The engine is created in the constructor and released in shutdown; after that, every
 * speak request is silently dropped. Screen-only calls such as clearing, the welcome screen and
 * the exit screen do nothing.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import android.speech.tts.TextToSpeech;

import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.drivers.DeviceDriver;

import app.devices.printing.ContextManager;
import app.devices.printing.ReceiptStatus;
import app.devices.printing.ServerTimeSync;
import app.model.Receipt;
import app.model.ReceiptPosition;
import app.model.Setting;
import app.util.Utility;

import java.util.HashMap;

public class CustomerDisplayDriverTextToSpeech extends DeviceDriver implements CustomerDisplay {
    private TextToSpeech textToSpeechEngine = null;
    /**
     * Reused for every utterance; only the volume key is ever set, and it is overwritten before
     * each speak call.
     */
    private HashMap<String, String> params = new HashMap<String, String>();


    public CustomerDisplayDriverTextToSpeech(String adapterName) {
        super(adapterName);
        // The engine is created with no init listener, so nothing here waits for or checks that
        // initialisation finished.
        textToSpeechEngine = new TextToSpeech(ContextManager.getContext(), null);
    }


    @Override
    protected void connect(boolean currentThreadIsConnectionThread) {
    }


    @Override
    public void setScaleDisplayEnabled(boolean enabled, float height, float width, int gravity) {
        CustomerDisplayScaleHelper.applyScaleDisplay(this, enabled, height, width, gravity);
    }


    @Override
    public void clearDisplay() {
    }

    /**
     * Every spoken output funnels through here, so the null check is what turns calls after
     * shutdown into no-ops.
     */
    private void speakText(String text) {
        if (textToSpeechEngine != null) {
            // The volume setting is divided by 100 and passed as a string, so a setting of 75
            // becomes "0.75".
            params.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, Double.toString(Setting.AUDIO_VOLUME_TEXT2SPEEACH.getIntValue() / 100.0));
            // QUEUE_ADD appends to speech still playing rather than cutting it off.
            textToSpeechEngine.speak(text, TextToSpeech.QUEUE_ADD, params);
        }
    }


    public void write(String text) {
        speakText(text);
    }


    @Override
    public void showWelcomeScreen() {
        // do nothing
    }


    /**
     * Snapshot of the last spoken position, used to avoid announcing the same line again.
     */
    private ReceiptPosition lastReceiptPos = null;
    private double lastQuantity = 0;
    private double lastPrice = 0;
    private String lastPosText = "";

    @Override
    public void writeReceiptPosition(ReceiptPosition pos) {
        // Speaks only if the position object (compared by reference), its quantity, short text or
        // gross total changed. Repeated calls with an unchanged position stay silent, while
        // raising the quantity from 1 to 2 is announced again.
        if (lastReceiptPos != pos || lastQuantity != pos.getQuantity() || !lastPosText.equals(pos.getPosTextShort()) || lastPrice != pos.getTotalGross()) {
            lastReceiptPos = pos;
            lastQuantity = pos.getQuantity();
            lastPosText = pos.getPosTextShort();
            lastPrice = pos.getTotalGross();

            String text = pos.getPosTextShort() + " " + Utility.formatRounded(pos.getTotalGross(), 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue();

            speakText(text);
        }
    }


    @Override
    public void showReceiptTotal(Receipt receipt) {
        // Before payment the total is announced; once the receipt is PAYED_READONLY, the amount
        // given with its payment method and the change are announced instead.
        if (receipt.getStatus() != ReceiptStatus.PAYED_READONLY) {
            String text =
                    ContextManager.getString(R.string.lbl_receiptCashAmountTotal)
                            + " " + Utility.formatRounded(receipt.getAmountSumGross(), 2, Utility.TWO_DECIMAL_FORMAT)
                            + " " + Setting.CURRENCY.getValue();
            speakText(text);
        } else {
            // In this branch the currency follows each amount without a space.
            String text =
                    ContextManager.getString(R.string.lbl_receiptCashAmountGiven)
                            + " " + receipt.getPaymentMethodOrDefault(true) + " " +
                            Utility.formatRounded(receipt.getAmountGiven(), 2, Utility.TWO_DECIMAL_FORMAT) + Setting.CURRENCY.getValue()
                            + ". "
                            + ContextManager.getString(R.string.lbl_receiptCashAmountDrawback)
                            + " " + Utility.formatRounded(receipt.getAmountChange(), 2, Utility.TWO_DECIMAL_FORMAT) + Setting.CURRENCY.getValue();

            speakText(text);
        }
    }


    @Override
    public void showExitScreen() {
    }


    @Override
    public void shutdown() {
        // stop drops queued speech before shutdown releases the engine; nulling the field then
        // disables speakText.
        if (textToSpeechEngine != null) {
            textToSpeechEngine.stop();
            textToSpeechEngine.shutdown();
        }
        textToSpeechEngine = null;
    }


    @Override
    public void writeTestMessage() {
        // Name of the cashbox, the current client time to the minute, and the o'clock label.
        String text =
                Setting.CASHBOX_NAME.getValue() +
                        ". "
                        + Utility.formatDateTime(ServerTimeSync.getClientTime(), Utility.DATE_TIME_MINUTES_FORMAT)
                        + " " + ContextManager.getString(R.string.lbl_oclock);
        speakText(text);
    }
}

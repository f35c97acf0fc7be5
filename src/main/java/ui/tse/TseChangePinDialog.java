/*
 * Lets the user change the TSE PIN or PUK. The constructor wires the buttons and resolves the
 * driver; the caller then picks the mode and preset credentials and calls show, which fills
 * labels, hints and length limits for that mode. Save trims and checks the three fields, passes
 * them to the driver and, on a non-problem reply, sets result to 1 and closes, while cancel closes
 * with 0. The caller reads getResult and getNewPin once the dialog has been dismissed.
 */
package ui.tse;

import android.content.Context;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import app.model.Setting;
import app.ui2.ImmersiveDialog;
import app.ui2.ToastHelper;
import app.util.Message;

import com.brideto.cashbox.model.devices.tse.TseDriverFactory;
import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.devicedriverlib.tse.TSEDriverInterface;
import com.brideto.devicedriverlib.tse.TSEDriver_Dummy;

public class TseChangePinDialog extends ImmersiveDialog {

    public enum PinChangeType {
        CHANGE_PIN, CHANGE_PUK
    }

    private EditTextWithLabel oldPinField;
    private EditTextWithLabel newPinField;
    private EditTextWithLabel repeatPinField;
    private ButtonWithScaledImage cancelButton;
    private ButtonWithScaledImage saveButton;
    private TextView titleView;

    /**
     * Preset for the old-value field; initialPuk is also passed to the driver as the third
     * argument of a PIN change.
     */
    private String initialPin = "";
    private String initialPuk = "";
    /**
     * Read both by the save handler and by updateScreen; it must be set before show, because the
     * screen is laid out there.
     */
    private PinChangeType mode = PinChangeType.CHANGE_PIN;
    // 0 = cancelled, 1 = PIN/PUK changed successfully
    private int result = 0;
    private TSEDriverInterface driver = null;

    public TseChangePinDialog(Context ctx) {
        super(ctx);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.fragment_tse_changepin);

        titleView = (TextView) findViewById(R.id.titleTextView);
        oldPinField = (EditTextWithLabel) findViewById(R.id.oldPIN);
        newPinField = (EditTextWithLabel) findViewById(R.id.newPIN);
        repeatPinField = (EditTextWithLabel) findViewById(R.id.newPIN2);
        cancelButton = (ButtonWithScaledImage) findViewById(R.id.cancelButton);
        saveButton = (ButtonWithScaledImage) findViewById(R.id.saveButton);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                result = 0;
                TseChangePinDialog.this.dismiss();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both validation methods return null only when no driver is present, which ends
                // in the internal-error toast below.
                Message msg = null;

                switch (mode) {
                    case CHANGE_PIN: msg = validateAndChangePin(); break;
                    case CHANGE_PUK: msg = validateAndChangePuk(); break;
                    default: msg = validateAndChangePin(); break;
                }
                if (msg == null) {
                    ToastHelper.showMessage(getContext(), R.string.txt_internalError);
                } else if (msg.isProblem()) {
                    ToastHelper.showStatus(getContext(), msg);
                } else {
                    ToastHelper.showMessage(getContext(), R.string.txt_transmissionSuccess);
                    // The only place result becomes 1; callers check it in their dismiss listener.
                    result = 1;
                    TseChangePinDialog.this.dismiss();
                }
            }
        });

        // The driver is resolved once, from the settings current at construction. With no driver,
        // or the dummy driver, the dialog is never shown and keeps result 0. The early return skips
        // the dummy check.
        driver = TseDriverFactory.getDriver(Setting.SMARTCARD_DRIVER.getValue(), Setting.SMARTCARD_ADDRESS.getValue());
        if (driver == null) {
            ToastHelper.showMessage(getContext(), R.string.lbl_connection_error);
            result = 0;
            dismiss();
            return;
        }

        // A dummy driver counts as no device; show() repeats both checks so the dialog stays
        // hidden.
        if (driver instanceof TSEDriver_Dummy) {
            ToastHelper.showMessage(getContext(), R.string.lbl_connection_error);
            result = 0;
            dismiss();
        }
    }



    private Message validateAndChangePin() {
        // Trimmed values are written back so the comparisons and the driver see the same text the
        // user now sees; " 12345 " becomes "12345".
        oldPinField.setText(oldPinField.getText().toString().trim());
        newPinField.setText(newPinField.getText().toString().trim());
        repeatPinField.setText(repeatPinField.getText().toString().trim());

        // A mismatch between new and repeat is reported first; only then is old compared with new,
        // so old "11111" with new and repeat "11111" gives the same-PIN error.
        if(!newPinField.getText().toString().equals(repeatPinField.getText().toString())) {
            return Message.newError().setText(R.string.txt_compareTwoInputs);
        } else if (oldPinField.getText().toString().equals(newPinField.getText().toString())) {
            return Message.newError().setText(R.string.txt_tseSamePIN);
        }

        if (driver != null) {
            // The driver's message is returned unchanged and decides success or failure in the
            // save handler.
            Message msg = driver.changePIN(oldPinField.getText().toString(), newPinField.getText().toString(), initialPuk);
            return msg;
        }
        return null;
    }



    /**
     * Same trimming and checks as the PIN path; only the driver call differs, and it takes no
     * preset PUK.
     */
    private Message validateAndChangePuk() {
        oldPinField.setText(oldPinField.getText().toString().trim());
        newPinField.setText(newPinField.getText().toString().trim());
        repeatPinField.setText(repeatPinField.getText().toString().trim());

        if(!newPinField.getText().toString().equals(repeatPinField.getText().toString())) {
            return Message.newError().setText(R.string.txt_compareTwoInputs);
        } else if (oldPinField.getText().toString().equals(newPinField.getText().toString())) {
            return Message.newError().setText(R.string.txt_tseSamePIN);
        }

        if (driver != null) {
            Message msg = driver.changePUK(oldPinField.getText().toString(), newPinField.getText().toString());
            return msg;
        }
        return null;
    }



    /**
     * Each call allocates fresh filter arrays; only the one matching the mode is filled and handed
     * to the new and repeat fields, so the old-value field gets no length limit here.
     */
    private void updateScreen() {
        InputFilter[] pinFilters = new InputFilter[1];
        InputFilter[] pukFilters = new InputFilter[1];

        switch (mode) {
            case CHANGE_PIN:
                // Caps the new-PIN fields at 5 characters, matching the 5-digit hints below.
                pinFilters[0] = new InputFilter.LengthFilter(5);
                titleView.setText(getContext().getString(R.string.lbl_tsePinChange));
                // PIN
                oldPinField.setLabel(getContext().getString(R.string.lbl_tsePINOld));
                oldPinField.setHint("5 " + getContext().getString(R.string.lbl_digits));
                // Prefills the old field with the preset PIN so the user needs to type only the
                // new value.
                oldPinField.setText(initialPin);
                newPinField.setLabel(getContext().getString(R.string.lbl_tsePINNew));
                newPinField.setHint("5 " + getContext().getString(R.string.lbl_digits));
                newPinField.setFilters(pinFilters);
                repeatPinField.setLabel(getContext().getString(R.string.lbl_tsePINNew) + " (" + getContext().getString(R.string.lbl_passwordRepetition) + ")");
                repeatPinField.setHint("5 " + getContext().getString(R.string.lbl_digits));
                repeatPinField.setFilters(pinFilters);
                break;
            case CHANGE_PUK:
                // The PUK variant caps input at 6 characters and prefills the preset PUK.
                pukFilters[0] = new InputFilter.LengthFilter(6);
                titleView.setText(getContext().getString(R.string.lbl_tsePukChange));
                // PUK
                oldPinField.setLabel(getContext().getString(R.string.lbl_tsePUKOld));
                oldPinField.setHint("6 " + getContext().getString(R.string.lbl_digits));
                oldPinField.setText(initialPuk);
                newPinField.setLabel(getContext().getString(R.string.lbl_tsePUKNew));
                newPinField.setHint("6 " + getContext().getString(R.string.lbl_digits));
                newPinField.setFilters(pukFilters);
                repeatPinField.setLabel(getContext().getString(R.string.lbl_tsePUKNew) + " (" + getContext().getString(R.string.lbl_passwordRepetition) + ")");
                repeatPinField.setHint("6 " + getContext().getString(R.string.lbl_digits));
                repeatPinField.setFilters(pukFilters);
                break;
            // Mirrors the CHANGE_PIN layout.
            default:
                pinFilters[0] = new InputFilter.LengthFilter(5);
                titleView.setText(getContext().getString(R.string.lbl_tsePinChange));
                // PIN
                oldPinField.setLabel(getContext().getString(R.string.lbl_tsePINOld));
                oldPinField.setHint("5 " + getContext().getString(R.string.lbl_digits));
                oldPinField.setText(initialPin);
                newPinField.setLabel(getContext().getString(R.string.lbl_tsePINNew));
                newPinField.setHint("5 " + getContext().getString(R.string.lbl_digits));
                newPinField.setFilters(pinFilters);
                repeatPinField.setLabel(getContext().getString(R.string.lbl_tsePINNew) + " (" + getContext().getString(R.string.lbl_passwordRepetition) + ")");
                repeatPinField.setHint("5 " + getContext().getString(R.string.lbl_digits));
                repeatPinField.setFilters(pinFilters);
                break;
        }
    }



    /*************************************************************************
     * public API
     *************************************************************************/


    public String getNewPin() {
        // In PUK mode this returns the new PUK, which is how the caller stores either value
        // through one getter.
        return newPinField.getText().toString();
    }

    /**
     * 0 until a save succeeds; reading it before dismissal reflects only the current state.
     */
    public int getResult() {
        return result;
    }

    public void setMode(PinChangeType mode) {
        this.mode = mode;
    }

    /**
     * Only stored here; the values reach the fields when show runs updateScreen.
     */
    public void setInitialCredentials(String pin, String puk) {
        initialPin = pin;
        initialPuk = puk;
    }

    @Override
    public void show() {
        // With no usable driver the call does nothing, so no window opens and result stays 0.
        if (driver == null || driver instanceof TSEDriver_Dummy) {
            return;
        }
        super.show();
        // Runs after super.show so the fields are filled with the mode and credentials set by
        // then.
        updateScreen();
    }
}

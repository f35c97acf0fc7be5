/*
 * Shows the receipt number, payment method, amount given and date of the receipt found by the
 * "receiptID" extra, and lets the user draw a signature. Finish accepts the drawing only after
 * FingerPaintView's minimum draw time. It then exports the drawing into signatureBitmap and swaps
 * the drawing view for a confirmation view that has accept and refuse buttons. Accept encodes the
 * bitmap as base64 JPEG text. signatureBitmap is the state these steps share, and
 * onSaveInstanceState keeps it, so a recreated activity returns straight to the confirmation view.
 */
package com.brideto.cashbox.model.payment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.FingerPaintView;
import com.brideto.commonslib.view.ButtonWithScaledImage;

import app.core.AppLog;
import app.devices.printing.ContextManager;
import app.dialogs.BaseThemedActivity;
import app.model.Receipt;
import app.model.Setting;
import app.ui2.ToastHelper;
import app.util.Utility;

import java.io.ByteArrayOutputStream;

/**
 * Eine Activity, in welcher ein Benutzer eine Unterschrift auf dem Touchscreen leisten kann. Nimmt der Benutzer die Unterschrift an,
 * wird sie kodiert im Extra "signature" mit dem Ergebnis-Code 1 zurückgeliefert; bei Abbruch lautet der Ergebnis-Code -1.
 */
public class PaymentDriverSignatureActivity extends BaseThemedActivity {
    private ButtonWithScaledImage eraseButton, finishButton, quitButton, acceptButton;
    private FingerPaintView paintView;
    /**
     * Set only by a successful finishDrawing or by restoring saved state; accepting or a too-short
     * drawing sets it back to null.
     */
    private Bitmap signatureBitmap = null;

    /**
     * Encode a bitmap (usually signature) as JPEG into a String
     *
     * @param signatureBitmap - the signature as bitmap
     * @return - signature as encoded String
     */
    private static String encodeSignature(Bitmap signatureBitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG at quality 40 keeps the returned extra small; the encoded text is what callers
        // receive as "signature".
        signatureBitmap.compress(Bitmap.CompressFormat.JPEG, 40, baos);
        baos.size();
        return Utility.base64Encode(baos.toByteArray(), false);
    }

    private void acceptSignature(View v) {
        // Requires signatureBitmap to be set; the accept button is made visible only by
        // showSignatureConfirmation, which runs only once a bitmap exists.
        String signatureAsString = encodeSignature(signatureBitmap);
        AppLog.debugTagged("Speedy", "SignatureActivity.onAcceptBtnClicked: Signature created with " + signatureAsString.getBytes().length + " bytes");

        Intent result = new Intent();
        result.putExtra("signature", signatureAsString);
        setResult(1, result);
        // Clearing it before finish means a state save during finishing stores no bitmap.
        signatureBitmap = null;
        finish();
    }

    private void clearDrawing(View v) {
        paintView.clear();
    }

    /**
     * when the user finishes his drawing, the "Finished" button is pressed
     *
     * @param v - the button pressed
     */
    private void finishDrawing(View v) {
        AppLog.debugTagged("Speedy", "SignatureActivity.onFinishBtnClicked: drawing of signature complete");
        // A drawing shorter than the minimum draw time is rejected with a shorter toast (900 ms
        // instead of 2500), and the user stays on the drawing view.
        if (paintView.hasMinimumDrawTime()) {
            ToastHelper.showMessageTextWithDuration(this, ContextManager.getString(R.string.txt_paymentMedthodDriver_signature_user_finished), 2500);
            signatureBitmap = paintView.exportBitmap(250.0F);
            showSignatureConfirmation();
        } else {
            ToastHelper.showMessageTextWithDuration(this, ContextManager.getString(R.string.txt_pamyentMethodDriver_signature_user_unfinished), 900);
            signatureBitmap = null;
        }
    }

    private void cancelSignature(View v) {
        setResult(-1);
        finish();
    }

    private void showSignatureConfirmation() {
        ImageView imv = findViewById(R.id.signatureImageView);
        imv.setImageBitmap(signatureBitmap);
        // After a drawing is accepted, the quit button reads as "refuse" but still cancels with
        // result -1.
        quitButton.setText(ContextManager.getString(R.string.lbl_refuse));

        RelativeLayout mainV = findViewById(R.id.mainView);
        RelativeLayout confirmV = findViewById(R.id.confirmView);

        // Swaps the drawing view and its finish and erase buttons for the confirmation view and
        // the accept button.
        confirmV.setVisibility(View.VISIBLE);
        acceptButton.setVisibility(View.VISIBLE);

        mainV.setVisibility(View.GONE);
        finishButton.setVisibility(View.GONE);
        eraseButton.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_paymentmethod_signature);

        TextView receiptNoTView = findViewById(R.id.receiptNumberTextView);
        TextView amountTView = findViewById(R.id.amountTextView);
        TextView paymentMethTView = findViewById(R.id.paymentMethodTextView);
        TextView dateTView = findViewById(R.id.dateTextView);

        paintView = findViewById(R.id.paint);
        eraseButton = findViewById(R.id.eraseBtn);
        finishButton = findViewById(R.id.finishBtn);
        quitButton = findViewById(R.id.quitBtn);
        acceptButton = findViewById(R.id.acceptBtn);

        // A missing "receiptID" extra falls back to -1 as the lookup id.
        Receipt rcpt = Receipt.findById(getIntent().getLongExtra("receiptID", -1L));

        receiptNoTView.setText(getText(R.string.lbl_receipt) + " " + rcpt.getReceiptNumber());
        paymentMethTView.setText(getIntent().getStringExtra("paymentMethod"));
        // Shows the amount given, rounded to two decimals and followed by the currency setting.
        amountTView.setText(Utility.formatRounded(rcpt.getAmountGivenValue(), 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue());
        dateTView.setText(Utility.formatDateTime(rcpt.getDateTime(), Utility.DATE_TIME_MINUTES_FORMAT));

        finishButton.setOnClickListener(v -> finishDrawing(v));
        acceptButton.setOnClickListener(v -> acceptSignature(v));
        eraseButton.setOnClickListener(v -> clearDrawing(v));
        quitButton.setOnClickListener(v -> cancelSignature(v));
        // On recreation, a saved bitmap skips the drawing step and reopens the confirmation view.
        if (savedInstanceState != null && savedInstanceState.containsKey("bitmap")) {
            signatureBitmap = savedInstanceState.getParcelable("bitmap");
            if (signatureBitmap != null) {
                showSignatureConfirmation();
            }

        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bitmap toSave = signatureBitmap;
        // The key is written only when a bitmap exists, so onCreate's containsKey check finds it
        // only after a successful finish.
        if (toSave != null) {
            outState.putParcelable("bitmap", toSave);
        }
    }


}

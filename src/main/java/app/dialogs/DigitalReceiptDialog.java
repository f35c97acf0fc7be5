/*
 * Shows a digital receipt as a QR code in a dialog, or skips the dialog and calls the listener at
 * once when the receipt has no URL. showReceipt stores the URL in a field before calling show, and
 * onCreate, which runs on the first show, reads that field to draw the code and wire the tap
 * handler, so the URL must be set before the dialog is first shown.
 */
package app.dialogs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.brideto.cashbox.model.devices.digitalreceipt.DigitalReceiptManager;
import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonWithScaledImage;

import app.model.Receipt;
import app.model.Setting;
import app.ui2.ImmersiveDialog;
import app.ui2.ToastHelper;
import app.util.ImageHelper;

public class DigitalReceiptDialog extends ImmersiveDialog {

    /**
     * Starts empty; filled by showReceipt and read later by onCreate and the QR click handler.
     */
    private String receiptUrl = "";

    public DigitalReceiptDialog(Context context) {
        super(context);
    }

    private void openUrl(String url) {
        // Hands the URL to any app that can view it; if starting the activity throws, for example
        // because no browser is installed, a toast replaces the failure.
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            this.getContext().startActivity(browserIntent);
        } catch (Exception ignore) {
            ToastHelper.showMessage(getContext(), R.string.txt_noBrowserInstalled );
        }
    }

    public void showReceipt(Receipt receipt, OnDismissListener listener) {

        receiptUrl = DigitalReceiptManager.getInstance().getReceiptUrl(receipt);
        //Bei leerer URL wird der Dialog nicht angezeigt, sondern direkt der Listener aufgerufen.
        if (receiptUrl.isEmpty()) {
            if (listener != null) {
                listener.onDismiss(DigitalReceiptDialog.this);
            }
        } else {
            // Show the dialog.
            this.setOnDismissListener(listener);
            this.show();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.fragment_digital_receipt_qr);

        ImageView qrImageView = findViewById(R.id.qrImageView);
        TextView hintTextView = findViewById(R.id.hintTextView);
        ButtonWithScaledImage closeBtn = findViewById(R.id.closeBtn);

        // Encodes the stored URL into a 640 pixel QR bitmap.
        qrImageView.setImageBitmap(ImageHelper.createQrcodeBitmap(receiptUrl, 640));
        qrImageView.setOnClickListener(v -> openUrl(receiptUrl));

        if (Setting.DIGITAL_RECEIPT_HINT_TEXT.getValue().isEmpty()) {
            hintTextView.setText(R.string.lbl_digitalReceiptsHintTextDefault);
        } else {
            hintTextView.setText(Setting.DIGITAL_RECEIPT_HINT_TEXT.getValue());
        }

        closeBtn.setOnClickListener(v -> this.dismiss());


    }

}

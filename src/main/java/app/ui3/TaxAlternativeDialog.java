/*
 * Shows a modal choice between two alternative tax modes for a receipt, with button labels taken
 * from settings. Tapping a button writes mode 1 or 2 into the receipt and closes the dialog. The
 * back key is ignored, so it does not close the dialog.
 */
package app.ui3;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.TitleDialogTextView;

import app.model.Receipt;
import app.model.Setting;

import app.ui2.ImmersiveDialog;
import app.ui2.UiUtils;

public class TaxAlternativeDialog extends ImmersiveDialog {

    private Receipt receipt;

    public TaxAlternativeDialog(Context context, Receipt receipt) {
        super(context);

        this.receipt = receipt;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView( R.layout.fragment_choose_alternativetax_dialog);

        TitleDialogTextView title = (TitleDialogTextView)findViewById(R.id.title);
        // Removes every "$1" from the prompt text, so the prompt names no subject.
        title.setText( getContext().getString(R.string.lbl_selectPlease).replace("$1", ""));

        ButtonWithScaledImage taxButton1 = (ButtonWithScaledImage)findViewById(R.id.taxMode1Btn);
        ButtonWithScaledImage taxButton2 = (ButtonWithScaledImage)findViewById(R.id.taxMode2Btn);
        taxButton1.setText(Setting.TAX_ALTERNATIVE_LABEL1.getValue());
        taxButton2.setText(Setting.TAX_ALTERNATIVE_LABEL2.getValue());
        // Button height is the larger of 35dp and the command button setting, multiplied by 1.6
        // and truncated to int. For example, 70 px against a setting of 60 gives 112 px.
        int taxButtonHeight = UiUtils.dpToPixels(getContext(), 35);
        if( taxButtonHeight < Setting.COMMAND_BTN_HEIGHT.getIntValue() ) {
            taxButtonHeight = Setting.COMMAND_BTN_HEIGHT.getIntValue();
        }
        taxButtonHeight *= 1.6F;

        ViewGroup.LayoutParams paramsButton1 = taxButton1.getLayoutParams();
        paramsButton1.height = taxButtonHeight;
        taxButton1.setLayoutParams(paramsButton1);
        ViewGroup.LayoutParams paramsButton2 = taxButton2.getLayoutParams();
        paramsButton2.height = taxButtonHeight;
        taxButton2.setLayoutParams(paramsButton2);

        // Text size is 1.4 times the receipt font size, truncated; a font size of 15 gives 21.
        int buttonTextSize = (int)(Setting.RECEIPT_FONT_SIZE.getIntValue()*1.4F);
        taxButton1.setTextSize(buttonTextSize);
        taxButton2.setTextSize(buttonTextSize);

        taxButton1.setOnClickListener( (btn)->onTaxMode1Clicked(btn) );
        taxButton2.setOnClickListener( (btn)->onTaxMode2Clicked(btn) );
    }

    @Override
    public void onBackPressed() {
        // die Zurück-Taste wird ignoriert, damit eine Steuerart gewählt werden muss
    }

    private void onTaxMode1Clicked(View view) {
        if(receipt!=null) {
            receipt.setTaxMode(1);
        }
        // Clearing the reference means a repeated tap before the dialog is gone no longer changes
        // the receipt.
        receipt = null;
        dismiss();
    }

    private void onTaxMode2Clicked(View view) {
        if(receipt!=null) {
            receipt.setTaxMode(2);
        }
        receipt = null;
        dismiss();
    }

}

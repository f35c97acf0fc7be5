/*
 * Edits a PriceLevel: its name, its status chosen by three mutually exclusive toggles, whether it
 * is the default level, and whether it prints on receipts. showPriceLevel must be called before
 * the user can close the dialog, because saving writes straight into that level. The close button
 * and the back key both refuse to save a level that is marked both hidden and default, and
 * otherwise save and dismiss. A hidden default level is blocked when the dialog opens as well as
 * when it saves.
 */
package app.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import app.devices.printing.ContextManager;
import app.devices.printing.ObjectStatus;
import app.model.PriceLevel;
import app.ui2.ImmersiveDialog;
import app.ui2.ToastHelper;

import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.SwitchWithLabel;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;

public class ProductPriceLevelEditDialog extends ImmersiveDialog {
    PriceLevel priceLevel;
    EditTextWithLabel nameEdit;
    ButtonWithScaledImage closeButton;
    ToggleButtonWithScaledImage activeToggle;
    ToggleButtonWithScaledImage inactiveToggle;
    ToggleButtonWithScaledImage hiddenToggle;
    SwitchWithLabel defaultPriceLevelSwitch;
    SwitchWithLabel printOnReceiptSwitch;


    public ProductPriceLevelEditDialog(final Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fragment_product_pricelevel_edit_dialog);

        nameEdit = (EditTextWithLabel) findViewById(R.id.nameEditText);
        closeButton = (ButtonWithScaledImage) findViewById(R.id.closeButton);
        activeToggle = (ToggleButtonWithScaledImage) findViewById(R.id.productLevelStatusActiveTgBtn);
        inactiveToggle = (ToggleButtonWithScaledImage) findViewById(R.id.productLevelStatusInactiveTgBtn);
        hiddenToggle = (ToggleButtonWithScaledImage) findViewById(R.id.productLevelStatusHiddenTgBtn);
        defaultPriceLevelSwitch = findViewById(R.id.defaultPriceLevel);
        printOnReceiptSwitch = findViewById(R.id.printOnReceipt);

        // Each toggle clears the other two, so exactly one status stays checked after a tap.
        activeToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activeToggle.setChecked(true);
                inactiveToggle.setChecked(false);
                hiddenToggle.setChecked(false);
            }
        });

        inactiveToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activeToggle.setChecked(false);
                inactiveToggle.setChecked(true);
                hiddenToggle.setChecked(false);
            }
        });

        hiddenToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activeToggle.setChecked(false);
                inactiveToggle.setChecked(false);
                hiddenToggle.setChecked(true);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // When hidden and default are both selected, a toast is shown and the dialog stays
                // open; otherwise the level is saved and the dialog closes.
                if( hiddenToggle.isChecked() && defaultPriceLevelSwitch.isCheckedAndResetSilent(false) ) {
                    ToastHelper.showMessage(context, R.string.txt_priceLevel_default_not_invisible);
                } else {
                    onSaveRequested(ProductPriceLevelEditDialog.this);
                }
            }
        });

        // Back applies the same check as the close button before saving and closing. Returning
        // true consumes the key, so the default back handling does not run as well.
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if( hiddenToggle.isChecked() && defaultPriceLevelSwitch.isCheckedAndResetSilent(false) ) {
                        ToastHelper.showMessage(context, R.string.txt_priceLevel_default_not_invisible);
                    } else {
                        onSaveRequested(ProductPriceLevelEditDialog.this);
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    static void onSaveRequested(ProductPriceLevelEditDialog dialog) {
        dialog.saveAndDismiss();
    }

    private void saveAndDismiss() {
        saveScreen();
        dismiss();
    }

    /**
     * If no toggle is checked, the status is left unchanged. Turning the default switch off does
     * not clear an existing default, since only makeDefault is called. All changes are flushed at
     * the end.
     */
    private void saveScreen() {
        priceLevel.setName(nameEdit.getText().toString());
        if(activeToggle.isChecked()) {
            priceLevel.setStatus(ObjectStatus.ACTIVE);
        }
        else if(inactiveToggle.isChecked()){
            priceLevel.setStatus(ObjectStatus.INACTIVE);
        }
        else if(hiddenToggle.isChecked()) {
            priceLevel.setStatus(ObjectStatus.INVISIBLE);
        }

        if( defaultPriceLevelSwitch.isCheckedAndResetSilent(true) ) {
            priceLevel.makeDefault();
        }

        priceLevel.setPrintOnReceipt( printOnReceiptSwitch.isCheckedAndResetSilent(true) );

        PriceLevel.flushPending();
    }

    public void showPriceLevel(PriceLevel priceLevel) {
        this.priceLevel = priceLevel;
        nameEdit.setText(priceLevel.getName());
        // the default price level must not be set invisible
        if (PriceLevel.getDefault() == priceLevel) {
            hiddenToggle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ToastHelper.showMessage(getContext(), R.string.txt_priceLevel_default_not_invisible);
                    hiddenToggle.setChecked(false);
                }
            });
        }

        switch (priceLevel.getStatus()) {
            case ACTIVE:
                activeToggle.setChecked(true);
                inactiveToggle.setChecked(false);
                hiddenToggle.setChecked(false);
                break;
            case INACTIVE:
                activeToggle.setChecked(false);
                inactiveToggle.setChecked(true);
                hiddenToggle.setChecked(false);
                break;
            case INVISIBLE:
                activeToggle.setChecked(false);
                inactiveToggle.setChecked(false);
                hiddenToggle.setChecked(true);
                break;
        }

        // Default state is decided by id equality, while the check above compares object identity.
        defaultPriceLevelSwitch.setCheckedQuietly(PriceLevel.getDefault().getId() == priceLevel.getId(), true);
        printOnReceiptSwitch.setCheckedQuietly(priceLevel.isPrintOnReceipt(), true);
        // The label template's "$1" is replaced with the level name, so a level named Lunch
        // appears in the label as Lunch.
        printOnReceiptSwitch.setLabel(ContextManager.getString(R.string.lbl_priceLevel_print_on_receipt).replace("$1", priceLevel.getName()));
    }


    /* / **************************************************** 
	 * OnClickListener
	 * ****************************************************
	 */

    public void onProductStatusActiveTgBtnClick(View caller) {
        // Repeats the exclusive selection done by the toggle click listeners, for the active
        // status.
        activeToggle.setChecked(true);
        inactiveToggle.setChecked(false);
        hiddenToggle.setChecked(false);
    }

    public void onProductStatusHiddenTgBtnClick(View caller) {
        // Selects hidden and clears the other two, without the default-level check that
        // showPriceLevel installs on the toggle itself.
        activeToggle.setChecked(false);
        inactiveToggle.setChecked(false);
        hiddenToggle.setChecked(true);
    }

    public void onProductStatusInactiveTgBtnClick(View caller) {
        // Selects inactive and clears the other two toggles.
        activeToggle.setChecked(false);
        inactiveToggle.setChecked(true);
        hiddenToggle.setChecked(false);
    }
}

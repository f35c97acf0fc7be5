/*
 * Shows and edits the cashbox identity and location settings in a title-less dialog. The
 * constructor binds views, loads values through updateScreen, and then asks the country provider
 * for an overview. When that overview is an error, already filled fields are locked and its text
 * is shown as a warning. Location fields are written back through saveScreen when the dialog
 * closes by back or the close button. The cashbox name can only be changed through a separate
 * input dialog, which also renames the cashbox.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import app.settings2.CountrySettings;
import app.db.DbManager;
import app.dialogs.BaseThemedActivity;
import app.util.Message;
import app.model.Cashbox;
import app.model.Country;
import app.model.Setting;
import app.ui2.ActionDialog;
import app.ui2.ImmersiveDialog;

import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;

public class CashboxSettingsDialog extends ImmersiveDialog {
    private TextView warningMessageText;
    private EditTextWithLabel cashboxIdEdit;
    private EditTextWithLabel cashboxNameEdit;
    private EditTextWithLabel locationNameEdit;
    private EditTextWithLabel locationStreetEdit;
    private EditTextWithLabel locationPostalCodeEdit;
    private EditTextWithLabel locationCityEdit;
    private EditTextWithLabel locationCountryEdit;
    private ButtonWithScaledImage closeButton;


    public CashboxSettingsDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fragment_basicsettings_cashbox_dialog);

        warningMessageText = findViewById(R.id.warningMessageText);
        cashboxIdEdit = findViewById(R.id.cashboxIDText);
        cashboxNameEdit = findViewById(R.id.cashboxNameText);
        locationNameEdit = findViewById(R.id.locationNameEditText);
        locationStreetEdit = findViewById(R.id.locationStreetEditText);
        locationPostalCodeEdit = findViewById(R.id.locationPostalCodeEditText);
        locationCityEdit = findViewById(R.id.locationCityEditText);
        locationCountryEdit = findViewById(R.id.locationCountryEditText);
        closeButton = findViewById(R.id.closeBtn);
        closeButton.setOnClickListener(this::onCloseClick);

        // The cashbox id is display-only and is never written by this dialog.
        cashboxIdEdit.setIsReadonly(true);

        cashboxNameEdit.setClickable(true);
        cashboxNameEdit.setIsReadonly(true);
        cashboxNameEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Unsaved location edits are stored first, because refreshScreen after a rename
                // rewrites every field from the settings and would drop them.
                saveFromDialog(CashboxSettingsDialog.this);

                final ActionDialog dialog = new ActionDialog(getContext());
                dialog.setTitle(R.string.lbl_cashboxName);
                dialog.setInputHelpTextRes(R.string.helpTxt_cashboxName);
                // Names are limited to 20 characters.
                dialog.setInputMaxLength(20);
                dialog.setInputText(Setting.CASHBOX_NAME.getValue());
                dialog.showInputField(true);
                dialog.setMessageRes(R.string.txt_cashboxNameHint);
                dialog.setActionButtonTextRes(R.string.lbl_OK);
                dialog.setNeutralButtonTextRes(R.string.lbl_cancel);
                dialog.getInputField().setSingleLine(true);
                dialog.show();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dlg) {
                        // Only result code 3 with a changed name updates the setting, renames the
                        // cashbox from the old name to the new one and reloads the fields.
                        if (dialog.getResultCode() == 3) {
                            String newValue = dialog.getInputText().trim();
                            Setting setting = Setting.CASHBOX_NAME;
                            String oldValue = setting.getValue();
                            if (!oldValue.equals(newValue)) {
                                setting.setValue(newValue);

                                Cashbox.renameCashbox(oldValue, newValue);
                                refreshScreen(CashboxSettingsDialog.this);
                            }
                        }
                    }
                });
            }
        });

        updateScreen();

        Message message = CountrySettings.getProvider().getOverview();
        // Under an error overview, only fields that already hold text become read-only, so empty
        // ones can still be filled in. The name field is also disabled and made non-clickable so
        // the rename dialog cannot open, and the country field is always locked.
        if ( message.isError() ) {
            if ( cashboxNameEdit.getText().length() > 0 ) {
                cashboxNameEdit.setClickable(false);
                cashboxNameEdit.setEnabled(false);
                cashboxNameEdit.setIsReadonly(true);
            }
            if ( locationNameEdit.getText().length() > 0 ) {
                locationNameEdit.setIsReadonly(true);
            }
            if ( locationStreetEdit.getText().length() > 0 ) {
                locationStreetEdit.setIsReadonly(true);
            }
            if ( locationPostalCodeEdit.getText().length() > 0 ) {
                locationPostalCodeEdit.setIsReadonly(true);
            }
            if ( locationCityEdit.getText().length() > 0 ) {
                locationCityEdit.setIsReadonly(true);
            }
            locationCountryEdit.setIsReadonly(true);

            warningMessageText.setVisibility(View.VISIBLE);
            warningMessageText.setText(message.getText());
        } else {
            warningMessageText.setVisibility(View.GONE);
        }
    }

    static void saveFromDialog(CashboxSettingsDialog dialog) {
        dialog.saveScreen();
    }

    static void refreshScreen(CashboxSettingsDialog dialog) {
        dialog.updateScreen();
    }

    private void onCloseClick(View view){
        onBackPressed();
    }

    /**
     * Only user-edited location fields are written. The name is stored by its own dialog and the
     * country is never written here. postProcessData runs after every save, even when nothing
     * changed.
     */
    private void saveScreen() {
        if (locationNameEdit.isUserEdited()) {
            Setting.CASHBOX_LOCATION_NAME.setValue(locationNameEdit.getTextAndResetEdited(true).toString());
        }
        if (locationStreetEdit.isUserEdited()) {
            Setting.CASHBOX_LOCATION_STREET.setValue(locationStreetEdit.getTextAndResetEdited(true).toString());
        }
        if (locationPostalCodeEdit.isUserEdited()) {
            Setting.CASHBOX_LOCATION_POSTALCODE.setValue(locationPostalCodeEdit.getTextAndResetEdited(true).toString());
        }
        if (locationCityEdit.isUserEdited()) {
            Setting.CASHBOX_LOCATION_CITY.setValue(locationCityEdit.getTextAndResetEdited(true).toString());
        }
        DbManager.postProcessData();
    }

    private void updateScreen() {
        cashboxIdEdit.setTextKeepSelection(Setting.CASHBOX_ID.getValue(), true);
        cashboxNameEdit.setTextKeepSelection(Setting.CASHBOX_NAME.getValue(), true);
        locationNameEdit.setTextKeepSelection(Setting.CASHBOX_LOCATION_NAME.getValue(), true);
        locationStreetEdit.setTextKeepSelection(Setting.CASHBOX_LOCATION_STREET.getValue(), true);
        locationPostalCodeEdit.setTextKeepSelection(Setting.CASHBOX_LOCATION_POSTALCODE.getValue(), true);
        locationCityEdit.setTextKeepSelection(Setting.CASHBOX_LOCATION_CITY.getValue(), true);
        // COUNTRY stores a code; the field shows that code's display name.
        locationCountryEdit.setTextKeepSelection(Country.fromCode(Setting.COUNTRY.getValue()).getDisplayName(), true);
    }

    @Override
    public void onBackPressed() {
        // Saving and dismissing happen only when hideKeyboard returns false. If the owner is not a
        // BaseThemedActivity, back does nothing, and so does the close button, since it calls this
        // method.
        Activity owner = findOwnerActivity();
        if ( owner instanceof BaseThemedActivity ) {
            if (!((BaseThemedActivity)owner).hideKeyboard(true)) {
                saveScreen();
                dismiss();
            }
        }
    }
}

/*
 * A dialog for editing the company's name, address, country and tax numbers, all kept in `Setting`
 * entries. `updateScreen` copies the stored values into the widgets. `saveScreen` writes back only
 * the widgets that report a user edit, then calls `DbManager.postProcessData`. Saving happens on
 * back press, in `onStop`, and on a country change made by the user. A country change is followed
 * by a reload so the free-text country field appears or hides. While the country provider's
 * overview reports an error, filled fields become read-only and a warning is shown.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;

import app.model.Country;
import app.model.Setting;

import app.db.DbManager;
import app.dialogs.BaseThemedActivity;
import app.dialogs.TextDrawableAdapter;
import app.settings2.CountrySettings;
import app.ui2.ImmersiveDialog;

import java.util.ArrayList;
import java.util.List;

public class CompanyDataDialog extends ImmersiveDialog {

	private ButtonWithScaledImage closeButton;
	private EditTextWithLabel companyName;
	private EditTextWithLabel street;
	private EditTextWithLabel postalCode;
	private EditTextWithLabel city;
	private SpinnerWithLabel countrySpinner;
	private EditTextWithLabel countryEdit;
	private EditTextWithLabel fiscalTaxId;
	private EditTextWithLabel vatNumber;
	private TextView warningText;

	/**
	 * `updateScreen` has to run before the read-only checks, because those checks test the text it
	 * has just loaded. Empty fields stay editable so missing data can still be entered, while both
	 * country widgets are locked whether filled or not.
	 */
	public CompanyDataDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fragment_basicsettings_company_dialog);

		warningText=(TextView)findViewById(R.id.warningMessageText);
		companyName = (EditTextWithLabel)findViewById(R.id.companyNameEditText);
		street = (EditTextWithLabel)findViewById(R.id.companyStreetEditText);
		postalCode = (EditTextWithLabel)findViewById(R.id.companyPostalCodeEditText);
		city = (EditTextWithLabel)findViewById(R.id.companyCityEditText);
		countrySpinner = (SpinnerWithLabel)findViewById(R.id.companyCountrySpinner);
		countryEdit = (EditTextWithLabel)findViewById(R.id.companyCountryEditText);
		fiscalTaxId = (EditTextWithLabel)findViewById(R.id.companyFiscalTaxIDEditText);
		vatNumber = (EditTextWithLabel)findViewById(R.id.companyVATNumberEditText);
		closeButton = (ButtonWithScaledImage) findViewById(R.id.closeBtn);

		// Spinner positions follow the `Country.values()` order, and `saveScreen` maps a position
		// back to a country with `Country.fromOrdinal`, so the two must stay in step.
		List<String> countryNames = new ArrayList<>();
		for(Country country : Country.values()) {
			countryNames.add(country.getName());
		}

		TextDrawableAdapter countrySpinnerAdapter = new TextDrawableAdapter(getContext(), countryNames);
		countrySpinner.setAdapter(countrySpinnerAdapter);

		countrySpinner.setOnItemSelectedListener(new SpinnerWithLabel.SpinnerItemSelectedListener() {
			@Override
			public void onItemSelected(SpinnerWithLabel spinner, View view, int position, long id) {
				// Selection events are acted on only once the owner activity reports user
				// interaction; otherwise they are ignored. After saving, `updateScreen` re-reads
				// the settings so `countryEdit` visibility follows the newly chosen country.
				final Activity ownerActivity = findOwnerActivity();
				if (ownerActivity instanceof BaseThemedActivity && ((BaseThemedActivity) ownerActivity).userInteracted) {
					saveScreen();
					updateScreen();
				}
			}
		});

		closeButton.setOnClickListener((view) -> onCloseClicked(view));
		
		updateScreen();
		if(CountrySettings.getProvider().getOverview().isError()) {
			if (companyName.getText().length() > 0) {
				companyName.setIsReadonly(true);
			}

			if (street.getText().length() > 0) {
				street.setIsReadonly(true);
			}

			if (postalCode.getText().length() > 0) {
				postalCode.setIsReadonly(true);
			}

			if (city.getText().length() > 0) {
				city.setIsReadonly(true);
			}

			countrySpinner.setIsReadonly(true);
			countryEdit.setIsReadonly(true);

			if (fiscalTaxId.getText().length() > 0) {
				fiscalTaxId.setIsReadonly(true);
			}

			if (vatNumber.getText().length() > 0) {
				vatNumber.setIsReadonly(true);
			}
			warningText.setVisibility(View.VISIBLE);
			warningText.setText(R.string.txt_dataNotEditableNonClosedReceiptsExisting);

		} else  {
			warningText.setVisibility(View.GONE);
		}
	}
	
	private void onCloseClicked(@SuppressWarnings("UnusedParameters") View v) {
		dismiss();
	}

	private void saveScreen() {
        // Each value is written only when its widget reports a user edit, and
        // `getTextAndResetEdited(true)` resets that flag. Calling `saveScreen` twice, for example
        // on back press and then in `onStop`, therefore writes each edit once.
        if(companyName.isUserEdited()) Setting.COMPANY_NAME.setValue(companyName.getTextAndResetEdited(true).toString());
        if(street.isUserEdited()) Setting.COMPANY_STREET.setValue(street.getTextAndResetEdited(true).toString());
        if(postalCode.isUserEdited()) Setting.COMPANY_POSTALCODE.setValue(postalCode.getTextAndResetEdited(true).toString());
        if(city.isUserEdited()) Setting.COMPANY_CITY.setValue(city.getTextAndResetEdited(true).toString());

        // A named country stores its code. The `OTHER` entry stores the free text typed into
        // `countryEdit` as the `COUNTRY` value.
        if(countrySpinner.isSelectionChanged() || countryEdit.isUserEdited()) {
        	Country country = Country.fromOrdinal(countrySpinner.getSelectedItemPosition());
        	if(country != Country.OTHER) Setting.COUNTRY.setValue(country.getCode());

        	else Setting.COUNTRY.setValue(countryEdit.getTextAndResetEdited(true).toString());
		}

		if(fiscalTaxId.isUserEdited()) Setting.COMPANY_FISCALTAXID.setValue(fiscalTaxId.getTextAndResetEdited(true).toString());
		if(vatNumber.isUserEdited()) Setting.COMPANY_VATNUMBER.setValue(vatNumber.getTextAndResetEdited(true).toString());

        // Runs after every save, even when no field was written.
        DbManager.postProcessData();
	}

	private void updateScreen() {
		companyName.setTextKeepSelection(Setting.COMPANY_NAME.getValue(), true);
        street.setTextKeepSelection(Setting.COMPANY_STREET.getValue(), true);
        postalCode.setTextKeepSelection(Setting.COMPANY_POSTALCODE.getValue(), true);
        city.setTextKeepSelection(Setting.COMPANY_CITY.getValue(), true);

        Country country = Country.fromCode(Setting.COUNTRY.getValue());
        countrySpinner.setSelection(country.indexOf(), false, true);
        // `countryEdit` is shown only for `OTHER`, where it displays the raw `COUNTRY` value. For
        // any other country it is hidden and emptied.
        if(country != Country.OTHER)
		{
			countryEdit.setVisibility(View.GONE);
			countryEdit.setTextKeepSelection("", true);
		}
        else {
			countryEdit.setVisibility(View.VISIBLE);
			countryEdit.setTextKeepSelection(Setting.COUNTRY.getValue(), true);
		}
        fiscalTaxId.setTextKeepSelection(Setting.COMPANY_FISCALTAXID.getValue(), true);
        vatNumber.setTextKeepSelection(Setting.COMPANY_VATNUMBER.getValue(), true);
	}

	
	@Override
	public void onBackPressed() {
		// A true result from `hideKeyboard` consumes the press. Only a false result saves and
		// dismisses.
		final Activity ownerActivity = findOwnerActivity();
		if (ownerActivity instanceof BaseThemedActivity) {
			if(!((BaseThemedActivity)ownerActivity).hideKeyboard(true)) {
				saveScreen();
				dismiss();
			}
		}
	}
	
	@Override
	protected void onStop() {
		// The close button only dismisses, so this save is what keeps edits made before closing
		// that way.
		super.onStop();
		saveScreen();
	}
}

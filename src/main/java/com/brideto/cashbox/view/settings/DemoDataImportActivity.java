/*
 * Lets the user pick a demo data set from a sector spinner, type a confirmation phrase or
 * password, and then import the matching CSV data and images. Selecting a spinner item reveals the
 * confirmation field and sets its prompt. The import button then reads the spinner position and
 * the typed text, imports from an asset folder and stores the extracted image paths in Setting
 * values. It runs DbManager.postProcessData() last and closes the screen. A wrong phrase or no
 * selection only shows a toast and leaves the screen open for another try.
 */
package com.brideto.cashbox.view.settings;

import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.commonslib.view.EditTextWithLabel;

import app.db.DbManager;
import app.dialogs.BaseThemedActivity;
import app.model.Setting;
import app.ui2.ToastHelper;
import app.util.FileAssetHelper;

import v3.SectorAdapter;

public class DemoDataImportActivity   extends BaseThemedActivity {
    private SpinnerWithLabel sectorSpinner;
    /**
     * The confirmation views start hidden in onCreate and are only shown after the spinner reports
     * a selection.
     */
    private EditTextWithLabel confirmationEditText;
    private TextView confirmationTextView;

    public void onCancelBtnClick(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        enableThemeOverlay();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demodata_import);

        // views
        sectorSpinner = findViewById(R.id.sectorSpinner);
        confirmationEditText = findViewById(R.id.confirmationEditText);
        confirmationTextView = findViewById(R.id.confirmationTextView);

        confirmationTextView.setVisibility(View.GONE);
        confirmationEditText.setVisibility(View.GONE);

        // sector
        SectorAdapter sectorAdapter = new SectorAdapter(this);
        sectorSpinner.setAdapter(sectorAdapter);
        sectorSpinner.setSelection(-1, false, true);

        sectorSpinner.setOnItemSelectedListener( new SpinnerWithLabel.SpinnerItemSelectedListener() {
            @Override
            public void onItemSelected(SpinnerWithLabel spinner, View view, int position, long id) {
                // Position 4 is the password-protected entry, so its prompt asks for a password.
                // Every other position, including 0, shows the general prompt with $1 replaced by
                // the upper-cased import label, which is the phrase that cases 1 to 3 expect.
                if (position == 4) {
                    confirmationEditText.setVisibility(View.VISIBLE);
                    confirmationTextView.setVisibility(View.VISIBLE);
                    confirmationTextView.setText(getString(R.string.txt_confirmationTextPassword));
                } else {
                    confirmationEditText.setVisibility(View.VISIBLE);
                    confirmationTextView.setVisibility(View.VISIBLE);
                    confirmationTextView.setText(getString(R.string.txt_confirmationTextGeneral).replace("$1", getString(R.string.lbl_importDemo).toUpperCase()));
                }
            }
        });
    }

    /**
     * Before the selection is read, any horizontal or vertical banner path that contains the
     * lower-case marker checked below is reset to an empty string. This runs on every click, even
     * when nothing is selected or the phrase is wrong, so a franchise banner from an earlier
     * import is dropped before case 4 can set a new one.
     */
    public void onImportBtnClick(View view) {
        Setting horBannerSetting = Setting.BANNER_HOR_FILEPATH;
        if(horBannerSetting.getValue().toLowerCase().contains("coffeebike")) {
            horBannerSetting.setValue("");
        }
        Setting verBannerSetting = Setting.BANNER_VER_FILEPATH;
        if(verBannerSetting.getValue().toLowerCase().contains("coffeebike")) {
            verBannerSetting.setValue("");
        }
        switch(sectorSpinner.getSelectedItemPosition()) {
            case 0:
                // Position 0 counts as no choice and gets the same toast as the default branch,
                // which covers any position outside 0 to 4.
                ToastHelper.showMessageWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
                break;

            // Cases 1 to 3 follow one pattern. The trimmed, upper-cased input must equal the
            // upper-cased import label. The sector's CSV folder is then imported, and its logo is
            // extracted into the public Pictures directory as ExampleLogo.png. The path returned
            // by the extraction becomes the printer logo setting.
            case 1: // gastronomy
                if(confirmationEditText.getText().toString().toUpperCase().trim().equals(getString(R.string.lbl_importDemo).toUpperCase()) )  {
                    DbManager.importCsvData("/demodata/gastronomy");
                    Setting.PRINTER_LOGO_FILEPATH.setValue(FileAssetHelper.extractAssetFile("/demodata/gastronomy/Logo.png", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/ExampleLogo.png"));
                    // Post-processing runs only after the CSV import and the logo setting are in
                    // place.
                    DbManager.postProcessData();
                    ToastHelper.showMessageTextWithDuration(asBaseActivity(), getString(R.string.txt_importDemoDataSuccess), 900);
                    // finish() is called only on success, so after a wrong phrase the screen stays
                    // open and the user can correct the text.
                    finish();
                } else {
                    ToastHelper.showMessageWithDuration(asBaseActivity(), R.string.txt_wrongPhrase, 900);
                }
                break;

            case 2: // beauty
                if(confirmationEditText.getText().toString().toUpperCase().trim().equals(getString(R.string.lbl_importDemo).toUpperCase()) )  {
                    DbManager.importCsvData("/demodata/beauty");
                    Setting.PRINTER_LOGO_FILEPATH.setValue(FileAssetHelper.extractAssetFile("/demodata/beauty/Logo.png", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/ExampleLogo.png"));
                    DbManager.postProcessData();
                    ToastHelper.showMessageTextWithDuration(asBaseActivity(), getString(R.string.txt_importDemoDataSuccess), 900);
                    finish();
                } else {
                    ToastHelper.showMessageWithDuration(asBaseActivity(), R.string.txt_wrongPhrase, 900);
                }
                break;

            case 3: // Café
                if(confirmationEditText.getText().toString().toUpperCase().trim().equals(getString(R.string.lbl_importDemo).toUpperCase()) )  {
                    DbManager.importCsvData("/demodata/cafe");
                    Setting.PRINTER_LOGO_FILEPATH.setValue(FileAssetHelper.extractAssetFile("/demodata/cafe/Logo.png", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/ExampleLogo.png"));
                    DbManager.postProcessData();
                    ToastHelper.showMessageTextWithDuration(asBaseActivity(), getString(R.string.txt_importDemoDataSuccess), 900);
                    finish();
                } else {
                    ToastHelper.showMessageWithDuration(asBaseActivity(), R.string.txt_wrongPhrase, 900);
                }
                break;

            case 4: // password-protected franchise data
                // Case 4 checks the input against two passwords in turn, and the first one that
                // matches picks the asset folder. Besides the logo, it extracts horizontal and
                // vertical banners and stores their paths in the banner settings, refilling values
                // that may have been emptied at the top of this method. For example, input
                // matching only the second password imports the second folder and writes three
                // image paths before post-processing.
                if(confirmationEditText.getText().toString().toUpperCase().trim().equals(getString(R.string.txt_sectorFranchisePasswordCoffeeBike).toUpperCase()) )  {
                    DbManager.importCsvData("/demodata/coffeebike");
                    Setting.PRINTER_LOGO_FILEPATH.setValue(FileAssetHelper.extractAssetFile("/demodata/coffeebike/Logo.png", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/CoffeeBikeLogo.png"));
                    horBannerSetting.setValue(FileAssetHelper.extractAssetFile("/demodata/coffeebike/BannerHorizontal.png", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/CoffeeBikeBannerHorizontal.png"));
                    verBannerSetting.setValue(FileAssetHelper.extractAssetFile("/demodata/coffeebike/BannerVertical.png", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/CoffeeBikeBannerVertical.png"));
                    DbManager.postProcessData();
                    ToastHelper.showMessageTextWithDuration(asBaseActivity(), getString(R.string.txt_importDemoDataSuccess), 900);
                    finish();
                } else if(confirmationEditText.getText().toString().toUpperCase().trim().equals(getString(R.string.txt_sectorFranchisePasswordWaffleBike).toUpperCase()) )  {
                    DbManager.importCsvData("/demodata/wafflebike");
                    Setting.PRINTER_LOGO_FILEPATH.setValue(FileAssetHelper.extractAssetFile("/demodata/wafflebike/Logo.png", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/WaffleBikeLogo.png"));
                    horBannerSetting.setValue(FileAssetHelper.extractAssetFile("/demodata/wafflebike/BannerHorizontal.png", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/WaffleBikeBannerHorizontal.png"));
                    verBannerSetting.setValue(FileAssetHelper.extractAssetFile("/demodata/wafflebike/BannerVertical.png", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/WaffleBikeBannerVertical.png"));
                    DbManager.postProcessData();
                    ToastHelper.showMessageTextWithDuration(asBaseActivity(), getString(R.string.txt_importDemoDataSuccess), 900);
                    finish();
                } else {
                    ToastHelper.showMessageWithDuration(asBaseActivity(), R.string.txt_wrongPhrase, 900);
                }
                break;

            // Also reached when the spinner reports a position outside 0 to 4, for example when no
            // item has been selected.
            default:
                ToastHelper.showMessageWithDuration(asBaseActivity(), R.string.txt_dataNoEntrySelected, 900);
        }
    }
}

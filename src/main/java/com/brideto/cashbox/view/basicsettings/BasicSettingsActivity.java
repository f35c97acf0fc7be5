/*
 * Shows the basic settings in six tabs, each tab id mapped to its own settings fragment class.
 * createFragment builds a fragment on the first request for its tab and caches it by tab id, so
 * returning to a tab reuses the same instance and its state. onDestroy empties the cache and calls
 * DbManager.postProcessData. onResume moves focus to the fragment container.
 */
package com.brideto.cashbox.view.basicsettings;

import app.settings.BasicSettingsGeneralFragment;
import app.settings.BasicSettingsMiscFragment;
import app.settings.BasicSettingsMoneyFragment;
import app.settings.DaldaFenSettingsFragment;
import app.settings.PrintingSettingsFragment;
import app.settings.ReceiptSettingsFragment;

import android.app.Fragment;
import android.os.Bundle;
import android.util.SparseArray;

import com.brideto.cashbox.samposone.R;

import app.dialogs.TabbedBaseActivity;

import app.db.DbManager;

import app.ui2.UiUtils;

public class BasicSettingsActivity extends TabbedBaseActivity {

    private final TabInfo[] tabs = new TabInfo[]{
            new TabInfo(0, R.drawable.home, R.string.lbl_basicSettings_general_short, R.drawable.home, R.string.lbl_basicSettings_general),
            new TabInfo(1, R.drawable.payed, R.string.lbl_basicSettings_money_short, R.drawable.payed, R.string.lbl_basicSettings_money),
            new TabInfo(2, R.drawable.print, R.string.lbl_basicSettings_receipts_short, R.drawable.print, R.string.lbl_basicSettings_receipts),
            new TabInfo(3, R.drawable.printer, R.string.lbl_basicSettings_printing_short, R.drawable.printer, R.string.lbl_basicSettings_printing),
            new TabInfo(4, R.drawable.report_lock, R.string.lbl_basicSettings_daldafen_short, R.drawable.report_lock, R.string.lbl_basicSettings_daldafen),
            new TabInfo(5, R.drawable.settings, R.string.lbl_basicSettings_misc_short, R.drawable.settings, R.string.lbl_basicSettings_misc)};
    /**
     * This is a raw SparseArray keyed by tab id, with initial capacity equal to the tab count.
     * Every value must be a Fragment because createFragment casts on read.
     */
    private final SparseArray fragmentCache = new SparseArray(tabs.length);

    @Override
    protected Fragment createFragment(int position) {
        int tabId = tabs[position].tabId;
        // The lookup uses the tab id, not the position. A miss returns the default null, which
        // triggers creation below.
        Fragment fragment = (Fragment) fragmentCache.get(tabId, null);
        if (fragment == null) {
            if (tabId == 0) {
                fragment = new BasicSettingsGeneralFragment();
            } else if (tabId == 1) {
                fragment = new BasicSettingsMoneyFragment();
            } else if (tabId == 2) {
                fragment = new ReceiptSettingsFragment();
            } else if (tabId == 3) {
                fragment = new PrintingSettingsFragment();
            } else if (tabId == 4) {
                fragment = new DaldaFenSettingsFragment();
            } else if (tabId == 5) {
                fragment = new BasicSettingsMiscFragment();
            } else {
                // An unknown tab id gets an empty plain Fragment. It is cached like the others, so
                // it is also built only once.
                fragment = new Fragment();
            }
            fragmentCache.put(tabId, fragment);
        }
        return fragment;
    }

    @Override
    protected TabInfo getTabInfo(int position) {
        return tabs[position];
    }

    @Override
    protected int getTabCount() {
        return tabs.length;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleText(getText(R.string.lbl_basicSettings));
        setTitleIcon(UiUtils.getDrawable(this, R.drawable.settings));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        fragmentCache.clear();
        DbManager.postProcessData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not just the first, so focus returns to the fragment container
        // each time the activity comes back.
        findViewById(R.id.fragmentContainer).requestFocus();
    }
}

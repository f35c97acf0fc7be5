/*
 * Builds a tabbed screen of peripheral device settings, where some tabs appear only under certain
 * licence conditions. onCreate fills the tab list before calling super.onCreate. createFragment
 * maps each tab's id to its settings fragment and caches fragments by id. onDestroy clears that
 * cache and then runs DbManager.postProcessData.
 */
package com.brideto.cashbox.view.peripherals;

import android.app.Fragment;
import android.os.Bundle;
import android.util.SparseArray;

import com.brideto.cashbox.samposone.R;

import app.db.DbManager;

import app.dialogs.TabbedBaseActivity;

import app.model.LicenseManager;

import app.peripherals.CustomerDisplayFragment;
import app.peripherals.BarcodeScannerFragment;
import app.peripherals.DallasKeyFragment;
import app.peripherals.PeripheralDigitalReceiptFragment;
import app.peripherals.PeripheralKeyboardFragment;
import app.peripherals.PeripheralNfcSensorFragment;
import app.peripherals.PeripheralPagerSystemFragment;
import app.peripherals.ScaleSettingsFragment;

import app.ui2.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity zum Verwalten der Peripheriegeräte.
 */
public class PeripheralActivity extends TabbedBaseActivity {

    /**
     * Ordered as displayed, so a list index is a tab position; ids can skip numbers when licence
     * checks leave a tab out.
     */
    private final List<TabInfo> tabs = new ArrayList<TabInfo>();
    /**
     * Keyed by tab id, not by position, with one slot for each of the ids 0 to 7.
     */
    private final SparseArray<Fragment> fragmentCache = new SparseArray<Fragment>(8);

    @Override
    protected Fragment createFragment(int position) {
        // Position and id differ once a tab is skipped: without the scale licence, position 2
        // holds id 3 and yields the barcode scanner fragment.
        final TabInfo tabInfo = tabs.get(position);
        Fragment fragment = fragmentCache.get(tabInfo.tabId, null);
        if (fragment == null) {
            switch (tabInfo.tabId) {
                case 0:
                    fragment = new PeripheralKeyboardFragment();
                    break;
                case 1:
                    fragment = new CustomerDisplayFragment();
                    break;
                case 2:
                    fragment = new ScaleSettingsFragment();
                    break;
                case 3:
                    fragment = new BarcodeScannerFragment();
                    break;
                case 4:
                    fragment = new PeripheralNfcSensorFragment();
                    break;
                case 5:
                    fragment = new DallasKeyFragment();
                    break;
                case 6:
                    fragment = new PeripheralPagerSystemFragment();
                    break;
                case 7:
                    fragment = new PeripheralDigitalReceiptFragment();
                    break;
                default:
                    // An unknown id gets an empty Fragment, which is cached like the others.
                    fragment = new Fragment();
            }
            fragmentCache.put(tabInfo.tabId, fragment);
        }
        return fragment;
    }

    @Override
    protected TabInfo getTabInfo(int position) {
        return tabs.get(position);
    }

    @Override
    protected int getTabCount() {
        return tabs.size();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keyboard, customer display, barcode scanner, NFC sensor and pager system tabs are always
        // added; the other three depend on licence checks.
        tabs.add(new TabInfo(0, R.drawable.keyboard, R.string.lbl_keyboard, R.drawable.keyboard, R.string.lbl_keyboard));
        tabs.add(new TabInfo(1, R.drawable.display, R.string.lbl_customerDisplay, R.drawable.display, R.string.lbl_customerDisplay));
        // Scale settings need licence version 3.7 or later plus the SCALE feature.
        if (LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_7) && LicenseManager.hasFeature(LicenseManager.Feature.SCALE)) {
            tabs.add(new TabInfo(2, R.drawable.scale, R.string.lbl_scale, R.drawable.scale, R.string.lbl_scale));
        }
        tabs.add(new TabInfo(3, R.drawable.barcode, R.string.lbl_barcodescanner, R.drawable.barcode, R.string.lbl_barcodescanner));
        tabs.add(new TabInfo(4, R.drawable.nfc, R.string.lbl_nfcsensor, R.drawable.nfc, R.string.lbl_nfcsensor));
        // The Dallas key tab needs version 3.7 or later plus USER_MANAGEMENT.
        if (LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_7) && LicenseManager.hasFeature(LicenseManager.Feature.USER_MANAGEMENT)) {
            tabs.add(new TabInfo(5, R.drawable.key, R.string.lbl_dallaskey, R.drawable.key, R.string.lbl_dallaskey));
        }
        tabs.add(new TabInfo(6, R.drawable.call, R.string.lbl_pagerSystem, R.drawable.call, R.string.lbl_pagerSystem));
        // Digital receipts need version 4.0 or later and an EDITION feature level equal to 2.
        if (LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_4_0) && LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2) {
            tabs.add(new TabInfo(7, R.drawable.report, R.string.lbl_digitalReceipts, R.drawable.report, R.string.lbl_digitalReceipts));
        }

        // Called only after the list is complete, so the base class's creation sees every tab.
        super.onCreate(savedInstanceState);

        setTitleText(getText(R.string.lbl_peripheralDevices));
        setTitleIcon(UiUtils.getDrawable(this, R.drawable.device));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dropping the cached fragments releases them together with the activity.
        fragmentCache.clear();
        DbManager.postProcessData();
    }
}

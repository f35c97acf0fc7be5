/*
 * Edits accounting accounts in five tabs that all reuse one shared AccountingEditFragment and only
 * change which AccountGroup it shows. onCreate looks up the accounting system named in the
 * settings, creates its entries, shows that system's label in the title and adds a reset button. A
 * simulation button is added only for users who hold three specific permissions. Reset calls
 * resetAccountNumber on every AccountType, deletes every AccountingRule and refreshes the shared
 * fragment. Simulation opens an ExportSimulationDialog preselected with a DatevExporter.
 * DbManager.postProcessData runs before simulating, after a reset and on destroy.
 */
package com.brideto.cashbox.view.accounting;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import com.brideto.cashbox.samposone.R;

import accounting.AccountGroup;
import accounting.AccountType;
import accounting.AccountingEntries;
import accounting.AccountingRule;
import accounting.AccountingSystem;

import accounting2.AccountingEditFragment;

import app.db.DbManager;

import app.dialogs.TabbedBaseActivity;

import app.exchange.DatevExporter;
import app.exchange.ExImportBase;

import app.export.ui.ExportSimulationDialog;

import app.model.AccessLevel;
import app.model.SettingsMenuItem;
import app.model.Setting;
import app.model.User;

import app.ui2.ActionDialog;
import app.ui2.UiUtils;

import java.util.ArrayList;

public class AccountingEditActivity extends TabbedBaseActivity {
    /**
     * The first argument is the tab id that createFragment switches on. getTabInfo returns
     * tabs[position], so the array order is the tab order.
     */
    private final TabInfo[] tabs = new TabInfo[]{
            new TabInfo(0, 0, R.string.lbl_accountingFinancialAccounts, 0, R.string.lbl_accountingFinancialAccounts),
            new TabInfo(1, 0, R.string.lbl_accountingRevenueAccountsShort, 0, R.string.lbl_accountingRevenueAccounts),
            new TabInfo(2, 0, R.string.lbl_accountingCouponsAndPayablesShort, 0, R.string.lbl_accountingCouponsAndPayables),
            new TabInfo(3, 0, R.string.lbl_accountingExpenseAccountsShort, 0, R.string.lbl_accountingExpenseAccounts),
            new TabInfo(4, 0, R.string.lbl_accountingOtherAccounts, 0, R.string.lbl_accountingOtherAccounts)};
    /**
     * One instance serves every tab. It is created lazily by whichever createFragment call comes
     * first and dropped in onDestroy. Each call re-targets the same object, so the group it shows
     * is the one set by the most recent createFragment call.
     */
    private AccountingEditFragment accountingFragment = null;

    @Override
    protected Fragment createFragment(int position) {
        // The position indexes the tabs array directly, so a position outside 0..4 throws
        // ArrayIndexOutOfBoundsException before any branch runs.
        int tabId = tabs[position].tabId;
        if (tabId == 0) {
            if (accountingFragment == null) {
                accountingFragment = new AccountingEditFragment();
            }
            accountingFragment.setAccountType(AccountGroup.FINANCIAL_ACCOUNTS);
            return accountingFragment;
        } else if (tabId == 1) {
            if (accountingFragment == null) {
                accountingFragment = new AccountingEditFragment();
            }
            accountingFragment.setAccountType(AccountGroup.REVENUE_ACCOUNTS);
            return accountingFragment;
        } else if (tabId == 2) {
            if (accountingFragment == null) {
                accountingFragment = new AccountingEditFragment();
            }
            accountingFragment.setAccountType(AccountGroup.COUPONANDPAYABLES_ACCOUNTS);

            return accountingFragment;
        } else if (tabId == 3) {
            if (accountingFragment == null) {
                accountingFragment = new AccountingEditFragment();
            }
            accountingFragment.setAccountType(AccountGroup.EXPENSE_ACCOUNTS);
            return accountingFragment;
        } else if (tabId == 4) {
            if (accountingFragment == null) {
                accountingFragment = new AccountingEditFragment();

            }
            accountingFragment.setAccountType(AccountGroup.OTHER_ACCOUNTS);
            return accountingFragment;
        } else {
            // A tab id outside 0..4 falls back to financial accounts, the same group as tab 0.
            if (accountingFragment == null) {
                accountingFragment = new AccountingEditFragment();

            }
            accountingFragment.setAccountType(AccountGroup.FINANCIAL_ACCOUNTS);
            return accountingFragment;
        }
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
        applyTheme();
        super.onCreate(savedInstanceState);
        // The width is 600 dp converted to pixels by the device; the height argument of -1 is
        // passed through unchanged.
        setContentSize(UiUtils.dpToPixels(this, 600), -1);
        // The stored setting value picks the AccountingSystem. Its entries are created for this
        // activity, and its label fills the parentheses of the title, giving "<adjust label>
        // (<system label>)".
        AccountingSystem acs = AccountingSystem.fromName(Setting.ACCOUNTING_SYSTEM.getValue());
        AccountingEntries.create(this, acs);
        setTitleText(getString(R.string.lbl_accountingSystemAdjust) + " (" +  getString(acs.getLabelResId()) + ")");
        addBarButton(R.string.lbl_reset, R.drawable.delete, this::showResetDialog);
        // All three permissions must be at ALLOWED level. Lacking any one of product turnover
        // statistics, export or closing run creation leaves the simulation button out.
        if (User.getLoggedIn().hasPermission(SettingsMenuItem.STATISTICS_PRODUCTTURNOVER, AccessLevel.ALLOWED)
                && User.getLoggedIn().hasPermission(SettingsMenuItem.EXPORT, AccessLevel.ALLOWED)
                && User.getLoggedIn().hasPermission(SettingsMenuItem.CLOSING_RUN_CREATE, AccessLevel.ALLOWED)
                ) {
            addBarButton(R.string.lbl_simulation, R.drawable.play, this::showSimulationDialog);
        }
    }

    private void showSimulationDialog(View v) {
        DbManager.postProcessData();
        ExImportBase exporter = new DatevExporter();
        ExportSimulationDialog exportSimulationDialog = new ExportSimulationDialog(this);
        exportSimulationDialog.setTitleText(exporter.getTitle());
        exportSimulationDialog.setSelectedItem(exporter);
        exportSimulationDialog.show();
    }

    private void showResetDialog(View v) {

        final ActionDialog actionDialog = new ActionDialog(this);
        actionDialog.setTitle(R.string.lbl_reset);
        actionDialog.setMessageRes(R.string.txt_resetQuestion);
        actionDialog.setActionButtonTextRes(R.string.lbl_reset);
        actionDialog.setNeutralButtonTextRes(R.string.lbl_cancel);
        actionDialog.show();
        // The listener reads the result code on dismiss. Only code 3 changes data; cancelling or
        // dismissing any other way leaves accounts and rules untouched.
        actionDialog.setOnDismissListener(dialog -> {
            // result code 3: the reset button was pressed
            if(actionDialog.getResultCode() == 3){
                AccountType[] accountTypes = AccountType.values();
                for(AccountType accountType : accountTypes) {
                    accountType.resetAccountNumber();
                }
                // The rules are copied into a new list first, so deleting them never touches the
                // collection being iterated.
                ArrayList<AccountingRule> accountingRules = new ArrayList(AccountingRule.getAll());
                for (AccountingRule accountingRule : accountingRules) {
                    accountingRule.delete();
                }
                DbManager.postProcessData();
                // The fragment is null if no tab was ever created or the activity was destroyed;
                // the refresh is skipped in that case.
                if(accountingFragment != null){
                    accountingFragment.refreshAdapters();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the reference means a later reset skips the refresh instead of calling into a
        // fragment of a destroyed activity.
        accountingFragment = null;
        DbManager.postProcessData();
    }
}

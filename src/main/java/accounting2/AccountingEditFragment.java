/*
 * Shows, for one account group, the standard account numbers and the accounting rules, and lets
 * the user add and edit rules. refreshAdapters rebuilds both list adapters from accountType
 * whenever the group changes, the view is created or a rule dialog closes. The add button creates
 * and saves a rule first, then opens AccountingRuleEditDialog on it, and that dialog's dismissal
 * post-processes data and rebuilds the lists. Views are bound in onCreateView, wired in
 * onViewCreated and dropped in onDestroy.
 */
package accounting2;

import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.ListViewWithoutSlider;

import accounting.AccountGroup;
import accounting.AccountingRule;

import app.db.DbManager;

public class AccountingEditFragment extends Fragment {

    private ListViewWithoutSlider ruleListView;
    private ButtonWithScaledImage addRuleButton;
    private TextView hintView;
    private ListViewWithoutSlider standardAccountsListView;

    private AccountGroup accountType = AccountGroup.FINANCIAL_ACCOUNTS;
    
    private void onRuleDialogDismissed(DialogInterface dialog) {
        // Post-processing runs before the adapters are rebuilt, so the new lists reflect the
        // dialog's edits; the selection is then cleared on the freshly created rule adapter, not
        // the discarded one.
        DbManager.postProcessData();
        refreshAdapters();
        ((AccountingRuleListAdapter) ruleListView.getAdapter()).setSelectedRule(null);
    }

    private void onAddRuleClicked(View v) {
        // The rule is created for the current group, enabled and saved before the dialog opens, so
        // the dialog edits a rule that already exists.
        final AccountingRule rule = AccountingRule.create(accountType);
        rule.setEnabled(true);
        AccountingRule.saveAll();
        ((AccountingRuleListAdapter) ruleListView.getAdapter()).setSelectedRule(null);
        
        final AccountingRuleEditDialog dlg = new AccountingRuleEditDialog(getActivity());
        dlg.loadRule(accountType, rule);
        dlg.show();
       
        // Both the dialog's close and cancel buttons end in dismiss, so this runs after either
        // one.
        dlg.setOnDismissListener(dismissedDialog -> { onRuleDialogDismissed(dismissedDialog); });
    }

    public void setAccountType(AccountGroup accountType) {
        this.accountType = accountType;
        refreshAdapters();
    }

    public void refreshAdapters() {
        // Only runs while attached, because the adapters are built with getActivity(); each call
        // builds new adapters rather than updating the old ones.
        if(isAdded()) {
            standardAccountsListView.setAdapter(new AccountNumberListAdapter(getActivity(), accountType));
            ruleListView.setAdapter(new AccountingRuleListAdapter(getActivity(), accountType));
            
            // OTHER_ACCOUNTS has no rule editing here: rule list, add button and hint are hidden,
            // leaving only the standard account list.
            if(accountType== AccountGroup.OTHER_ACCOUNTS) {
                ruleListView.setVisibility(View.GONE);
                addRuleButton.setVisibility(View.GONE);
                hintView.setVisibility(View.GONE);
            } else {
                ruleListView.setVisibility(View.VISIBLE);
                addRuleButton.setVisibility(View.VISIBLE);
                hintView.setVisibility(View.VISIBLE);                
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_accounting_edit, container, false);
        ruleListView = (ListViewWithoutSlider) rootView.findViewById(R.id.accountingRulesListView);
        addRuleButton = (ButtonWithScaledImage) rootView.findViewById(R.id.accountingRulesAddBtn);
        hintView = (TextView)rootView.findViewById(R.id.accountingHint);
        standardAccountsListView = (ListViewWithoutSlider) rootView.findViewById(R.id.accountingStandardAccountsListBox);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ruleListView = null;
        addRuleButton = null;
        hintView = null;
        standardAccountsListView = null;
    }
 
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ruleListView.setItemsClickable(true);
        // Tapping a rule selects it in the adapter, and tapping the already selected rule again
        // clears the selection, since the adapter holds one selected rule.
        ruleListView.setOnItemClickListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                AccountingRuleListAdapter adapter = (AccountingRuleListAdapter) getRuleListView(AccountingEditFragment.this).getAdapter();
                AccountingRule rule = (AccountingRule) adapter.getItem(position);

                if (adapter.getSelectedRule() == rule) {
                    adapter.setSelectedRule(null);
                } else {
                    adapter.setSelectedRule(rule);
                }
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
            }
        });
        
        addRuleButton.setOnClickListener((v) ->onAddRuleClicked(v));
        refreshAdapters();
    }
    
    /**
     * Static accessor the anonymous listener uses to reach this fragment's rule list.
     */
    static ListViewWithoutSlider getRuleListView(AccountingEditFragment f) {
        return f.ruleListView;
    }
}

/*
 * Shows the accounting rules of one account group as list rows, each with a one-line description
 * and the target account number, plus edit, reorder and delete buttons on the selected rule.
 * Entries are reloaded from AccountingRule.getByCategory every time notifyDataSetChanged runs.
 * Changes made through the buttons and dialogs become visible by calling it, either directly or
 * through setSelectedRule. Each button carries its rule in its tag, which lets four shared click
 * listeners serve every row.
 */
package accounting2;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonWithScaledImage;

import app.model.BaseEntity;

import accounting.AccountGroup;
import accounting.AccountingRule;

import app.core.AppLog;

import app.util.Utility;

import app.devices.printing.ContextManager;

import app.ui2.ActionDialog;

import java.util.List;

public class AccountingRuleListAdapter extends BaseAdapter {
    private Context context;

    private AccountGroup accounting;
    private List entries = null;
    private LayoutInflater inflater;

    /**
     * Rule whose row shows its button box; null means no row is expanded. getView matches it with
     * ==, so it must be the same object as the list entry.
     */
    private AccountingRule selectedRule = null;

    private View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Closing the edit dialog clears the selection, and that also reloads the list so the
            // edited rule shows its new values.
            AccountingRuleEditDialog editDialog = new AccountingRuleEditDialog(context);
            editDialog.loadRule(accounting, (AccountingRule)view.getTag());
            editDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    setSelectedRule(null);
                }
            });
            editDialog.show();
        }
    };

    private View.OnClickListener moveUpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ((AccountingRule) view.getTag()).moveDown();
            // Reloads the entries so the rows appear in their new order.
            notifyDataSetChanged();
        }
    };

    private View.OnClickListener moveDownClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ((AccountingRule) view.getTag()).moveUp();
            notifyDataSetChanged();
        }
    };

    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Deletion needs confirmation; if the dialog is closed any other way, the rule is
            // kept.
            final ActionDialog dialog = new ActionDialog(context);
            dialog.setMessageRes(R.string.txt_dataDeleteWarning);
            dialog.setMessageTextSize(18);
            dialog.setActionButtonTextRes(R.string.lbl_deleteExclamation);
            dialog.setNeutralButtonTextRes(R.string.lbl_cancel);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dismissedDialog) {
                    // 3 = action button confirmed
                    if (dialog.getResultCode() == 3){
                        ((AccountingRule) view.getTag()).delete();
                        // Clearing the selection both hides the button box and reloads the list,
                        // which no longer contains the deleted rule.
                        setSelectedRule(null);
                    }
                }
            });
            dialog.show();
        }
    };



    public AccountingRuleListAdapter(Context ctx, AccountGroup acc) {
        super();
        context = ctx;
        this.inflater = LayoutInflater.from(context);
        accounting = acc;
        entries = AccountingRule.getByCategory(accounting);
    }

    public AccountingRule getSelectedRule() {
        return selectedRule;
    }

    /**
     * Besides storing the rule, this reloads all entries from storage, because
     * notifyDataSetChanged is overridden below; it is more than a redraw.
     */
    public void setSelectedRule(AccountingRule selectedRule) {
        this.selectedRule = selectedRule;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (entries == null) {
            return 0;
        }
        return entries.size();
    }

    @Override
    public Object getItem(int iPosition) {
        return entries.get(iPosition);
    }

    @Override
    public long getItemId(int iPosition) {
        // Every row reports id -1; the listeners find their rule through view tags instead.
        return -1;
    }

    @Override
    public View getView(int iPosition, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // A recycled row is reused as is; every view below is set again on each call.
            row = inflater.inflate(R.layout.fragment_accounting_rule_listitem, parent, false);
        }

        TextView descriptionTextView = row.findViewById(R.id.descriptionTextView);
        TextView accountNumberTextView = row.findViewById(R.id.accountNumberTextView);
        View buttonBox = row.findViewById(R.id.btnBox);
        ButtonWithScaledImage editButton = row.findViewById(R.id.editBtn);
        ButtonWithScaledImage moveUpButton = row.findViewById(R.id.moveUpBtn);
        ButtonWithScaledImage moveDownButton = row.findViewById(R.id.moveDownBtn);
        ButtonWithScaledImage deleteButton = row.findViewById(R.id.deleteBtn);

        AccountingRule rule = (AccountingRule)entries.get(iPosition);

        // Labels of taxes, groups, regions, products and receipts are joined with ", " and
        // newlines become spaces. For example, taxes labelled "A" and "B\nC" give "A, B C". The
        // amount as a percentage and a non-empty keyword are appended after them.
        StringBuilder descriptionText = new StringBuilder();
        for (BaseEntity entity : rule.getTaxes()) {
            descriptionText.append((descriptionText.length() > 0) ? ", " : "");
            descriptionText.append(entity.getLabel().replace("\n", " "));
        }
        for (BaseEntity entity : rule.getGroups()) {
            descriptionText.append((descriptionText.length() > 0) ? ", " : "");
            descriptionText.append(entity.getLabel().replace("\n", " "));
        }
        for (BaseEntity entity : rule.getRegions()) {
            descriptionText.append((descriptionText.length() > 0) ? ", " : "");
            descriptionText.append(entity.getLabel().replace("\n", " "));
        }
        for (BaseEntity entity : rule.getProducts()) {
            descriptionText.append((descriptionText.length() > 0) ? ", " : "");
            descriptionText.append(entity.getLabel().replace("\n", " "));
        }
        for (BaseEntity entity : rule.getReceipts()) {
            descriptionText.append((descriptionText.length() > 0) ? ", " : "");
            descriptionText.append(entity.getLabel().replace("\n", " "));
        }
        if (rule.getAmount() != null) {
            descriptionText.append((descriptionText.length() > 0) ? ", " : "");
            descriptionText.append(ContextManager.getString(R.string.lbl_taxPercentageShort));
            descriptionText.append(" ").append(Utility.formatRounded(rule.getAmount(), 2, Utility.UP_TO_TWO_DECIMAL_FORMAT)).append("%");
        }
        if (rule.getKeyword() != null && rule.getKeyword().length() > 0) {
            descriptionText.append((descriptionText.length() > 0) ? ", " : "");
            descriptionText.append(rule.getKeyword());
        }

        descriptionTextView.setText(descriptionText.toString());
        accountNumberTextView.setText(ContextManager.getString(R.string.lbl_accountingAccountNumber) + " " + Integer.toString(rule.getAccount()));

        // Tagging each button with its rule tells the shared listeners which rule to act on.
        editButton.setTag(rule);
        moveUpButton.setTag(rule);
        moveDownButton.setTag(rule);
        deleteButton.setTag(rule);

        // Selecting the row passes the selected state down to its child views, so the buttons are
        // reset to unselected and do not look pressed.
        if (rule == selectedRule) {
            buttonBox.setVisibility(View.VISIBLE);
            row.setSelected(true);
            editButton.setSelected(false);
            moveUpButton.setSelected(false);
            moveDownButton.setSelected(false);
            deleteButton.setSelected(false);
        }
        else {
            // INVISIBLE rather than GONE keeps the space of the button box in unselected rows.
            buttonBox.setVisibility(View.INVISIBLE);
            row.setSelected(false);
        }
        editButton.setOnClickListener(editClickListener);
        moveUpButton.setOnClickListener(moveUpClickListener);
        moveDownButton.setOnClickListener(moveDownClickListener);
        deleteButton.setOnClickListener(deleteClickListener);


        return row;
    }

    @Override
    public void notifyDataSetChanged() {
        // Reloading before the redraw means every notify shows added, moved or deleted rules.
        entries = AccountingRule.getByCategory(accounting);
        AppLog.debugTagged("Speedy", "AccountingRuleListAdapter.notifyDataSetChanged: curr number of entries = "+entries.size());
        super.notifyDataSetChanged();
    }
}

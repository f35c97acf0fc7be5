/*
 * Lists the account types of one account group as editable numeric rows, so the user can enter an
 * own account number for each type. The entries are loaded once in the constructor. getView fills
 * an EditTextWithLabel with the type's label, shows its default number as hint and its user number
 * as text. Edits flow back through a text watcher, which writes the parsed number into whichever
 * AccountType is currently stored in the row's tag.
 */
package accounting2;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.EditTextWithLabel;

import accounting.AccountGroup;
import accounting.AccountType;

import app.util.Utility;

import java.util.List;

import app.dialogs.PaddedAdapter;

import app.ui2.UiUtils;

import app.devices.printing.ContextManager;

public class AccountNumberListAdapter extends PaddedAdapter {
    List entries;
    private Context context;
    private LayoutInflater inflater;
    AccountGroup accounting;
    /**
     * Vertical row margin in pixels; being static, it is shared by every adapter instance and
     * recomputed by each constructor call.
     */
    private static int margin;

    public AccountNumberListAdapter(Context ctx, AccountGroup acc) {
        this.context = ctx;
        margin = UiUtils.dpToPx(1);
        this.inflater = LayoutInflater.from(ctx);
        accounting = acc;
        this.entries = AccountType.getByGroup(accounting);
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int iPos) {
        return entries.get(iPos);
    }

    @Override
    public long getItemId(int iPos) {
        return iPos;
    }

    @Override
    public View getView(int iPosition, View convertView, ViewGroup parent) {
        TextWatcher textWatcher;
        EditTextWithLabel row;
        // Only a newly created row gets layout params, the digits-only key listener and, further
        // down, a text watcher; a recycled row keeps the ones it already has.
        if (convertView == null) {
            row = new EditTextWithLabel(context);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.bottomMargin = layoutParams.topMargin = margin;
            row.setLayoutParams(layoutParams);
            row.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        }
        else {
            row = (EditTextWithLabel) convertView;
        }

        AccountType acType = (AccountType)entries.get(iPosition);
        row.setLabel(acType.getLabel());
        row.setPrefixText(ContextManager.getString(R.string.lbl_accountingAccountNumber));
        row.setIsReadonly(false);
        // The default number shows as hint only while the field is empty.
        row.setHint(Integer.toString(acType.getDefaultAccountNumber()));
        row.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Clear the tag so the row's watcher ignores the text set for the new entry.
        row.setTag(null);
        // A user number of zero or below is shown as an empty field rather than as a number.
        if (acType.getUserAccountNumber() > 0) {
            row.setText(Integer.toString(acType.getUserAccountNumber()));
        }
        else {
            row.setText("");
        }
        // The tag is set only after the text, so the watcher stores just the user's later edits
        // into this entry.
        row.setTag(acType);

        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The target comes from the tag, not from a captured entry, so the single watcher
                // of a recycled row always follows the entry the row now shows.
                AccountType at = (AccountType)row.getTag();
                if (at != null) {
                    try {
                        // Empty or non-numeric text is stored as -1; for example, clearing the
                        // field sets the account number to -1.
                        at.setAccountNumber(Utility.parseIntOrDefault(row.getText().toString(), -1));
                    }
                    catch (Exception e) {
                        // nothing to do
                    }
                }
            }
        };

        // Adding the watcher only once keeps a recycled row from collecting one more watcher on
        // every bind.
        if (convertView == null) {
            row.addTextChangedListener(textWatcher);
        }

        return row;
    }
}

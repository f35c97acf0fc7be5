/*
 * Lists the customer-credit balance positions of a receipt's customer as read-only rows showing a
 * label and the available amount. Positions are fetched once in the constructor, and those with an
 * available amount of zero are dropped. Each row's text size is the receipt font size setting
 * minus three.
 */
package app.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import app.model.AccountType;
import app.model.Balance;
import app.model.BalancePosition;
import app.model.Receipt;
import app.model.Setting;
import app.model.TaxModes;
import app.util.Utility;

import java.util.Iterator;
import java.util.List;

public class CustomerCreditAdapter extends BaseAdapter
{
    private List<BalancePosition> customers = null;
    private LayoutInflater inflater;
    private Context context;
    private int fontSize = TaxModes.getTaxMode();

    public CustomerCreditAdapter(Context context, Receipt receipt)
    {
        this.context = context;
        this.inflater = LayoutInflater.from(context);

        // The lookup runs only here, so later balance changes appear only in a new adapter.
        Balance balance = Balance.findByCustomer(AccountType.CUSTOMER_CREDIT, receipt.getCustomerId(), false);
        customers = balance.getPositions();

        // positions with a zero amount are not shown
        for(Iterator<BalancePosition> iterator = customers.iterator(); iterator.hasNext();) {
            BalancePosition balancePosition = iterator.next();
            if(balancePosition.getAvailableAmount() == 0)
            {
                iterator.remove();
            }
        }
    }

    @Override
    public int getCount()
    {
        return customers == null? 0 : customers.size();
    }

    @Override
    public Object getItem(int position)
    {
        // getItem and getItemId return placeholders; getView reads the positions list directly.
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Read again for every row, so a changed font size takes effect on the next redraw; a
        // setting of 18, for example, gives 15 sp text.
        int listFontSize = Setting.RECEIPT_FONT_SIZE.getIntValue();

        View view = convertView;
        if (view == null)
        {

            view = inflater.inflate(R.layout.fragment_receipt_head_customercredititem, parent, false);
        }
        TextView listItemTextTextView = view.findViewById(R.id.listItemText);
        TextView listItemTextPriceView = view.findViewById(R.id.listItemPrice);

        BalancePosition item = customers.get(position);
        listItemTextTextView.setTextSize((float) listFontSize - 3.0f);
        listItemTextPriceView.setTextSize((float) listFontSize - 3.0f);

        listItemTextTextView.setText(item.getLabel());
        // The amount is formatted to two decimals, followed by a space and the currency setting.
        listItemTextPriceView.setText(Utility.formatRounded(item.getAvailableAmount(), 2, Utility.TWO_DECIMAL_FORMAT) + " "
                              + Setting.CURRENCY.getValue());
        return view;
    }

    @Override
    public boolean isEnabled(int position)
    {
        // Every row is disabled, so no row can be clicked or selected.
        return false;
    }
}

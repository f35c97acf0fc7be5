/*
 * Binds credit overview entries to list item views. setData replaces the list and triggers a
 * rebind. getView reuses a recycled view when one is given and fills the customer name, the credit
 * text and the rounded total with the currency.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import app.model.Setting;
import app.receipts.CreditOverviewReport;
import app.util.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one cell for each entry of a CreditOverviewReport: the customer, the credit text and the
 * available amount. The list stays empty until setData is called.
 */
public class ScaleDisplayHelper extends BaseAdapter {
    private final LayoutInflater inflater;
    /**
     * Starts as an empty list, so the adapter works before setData is called.
     */
    private List<CreditOverviewReport.CreditEntry> entries = new ArrayList<>();

    public ScaleDisplayHelper(Context context) {
        super();
        this.inflater = LayoutInflater.from(context);
    }

    public void setData(List<CreditOverviewReport.CreditEntry> entries) {
        // The passed list itself is kept, not a copy, and it must not be null because getCount
        // reads its size.
        this.entries = entries;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The customer's id serves as the item id.
        return entries.get(position).customer.getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_statistics_creditoverview_listitem, parent, false);
        }
        CreditOverviewReport.CreditEntry entry = entries.get(position);
        TextView customerNameView = view.findViewById(R.id.customerName);
        TextView creditTextView = view.findViewById(R.id.creditText);
        TextView amountView = view.findViewById(R.id.amount);

        // The name is read from the customer object nested inside the entry's customer field.
        customerNameView.setText(entry.customer.getCustomer().getName());
        creditTextView.setText(entry.customer.getText());
        // Rounded to two decimals and followed by a space and the configured currency value.
        amountView.setText(Utility.formatRounded(entry.total, 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue());
        return view;
    }
}

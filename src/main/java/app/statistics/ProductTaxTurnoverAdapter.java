/*
 * Groups product turnover rows by tax rate for a read-only list. updateData sums each rate's net
 * amount and tax amount, drops groups whose net is zero, sorts by ascending rate and refreshes the
 * view. getView then shows one line per group: the rate with its taxable base, and the tax total.
 * The tax mode read at construction can hide the whole list, because getCount reports zero when
 * that mode is 0.
 */
package app.statistics;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import app.devices.printing.ContextManager;
import app.model.Setting;
import app.model.TaxModes;
import app.receipts.ProductTurnoverReport;
import app.util.Utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ProductTaxTurnoverAdapter extends BaseAdapter  {
    private final LayoutInflater inflater;
    /**
     * Read once in the constructor and final, so a later change of tax mode only takes effect in a
     * new adapter.
     */
    private final int enabled;
    private final List items;

    public ProductTaxTurnoverAdapter(Context context) {
        enabled = TaxModes.getTaxMode();
        items = new ArrayList();
        inflater = LayoutInflater.from(context);
    }

    // Orders tax groups by ascending tax rate
    private static int compareByTaxRate(TaxGroup taxGroup1, TaxGroup taxGroup2) {
        return Double.compare(taxGroup1.rate, taxGroup2.rate);
    }

    public void updateData(List data) {
        HashMap taxRateMap = new HashMap();
        for (ProductTurnoverReport.TurnoverRow turnoverRow : (List<ProductTurnoverReport.TurnoverRow>)data) {
            // Groups are keyed by the boxed taxPercentage, so rates must be exactly equal to
            // merge. For example, rows at 19.0, 7.0 and 19.0 give two groups, and 19.0 against
            // 19.0000001 would give two separate groups.
            TaxGroup taxGroup = (TaxGroup) taxRateMap.get(turnoverRow.taxPercentage);
            if (taxGroup == null) {
                taxGroup = new TaxGroup();
                taxGroup.rate = turnoverRow.taxPercentage;
                taxRateMap.put(taxGroup.rate, taxGroup);
            }
            taxGroup.net += turnoverRow.amountNet;
            // The field named gross accumulates taxAmount, not amountGross, and getView shows it
            // in the right-hand price column.
            taxGroup.gross += turnoverRow.taxAmount;
        }
        // Clearing happens only after the map is built, so every call replaces the previous groups
        // entirely.
        items.clear();
        for (TaxGroup grp : (Collection<TaxGroup>) taxRateMap.values()) {
            // A group whose summed net compares equal to zero is left out, for example a sale of
            // 10 and a refund of -10 at the same rate.
            if (Utility.compareDoubles(grp.net, 0.0)!=0) {
                items.add(grp);
            }
        }
        // HashMap iteration order is unspecified, so sorting is what makes the rates appear in a
        // stable ascending order.
        Collections.sort(items, (TaxGroup grp1, TaxGroup grp2) -> ProductTaxTurnoverAdapter.compareByTaxRate(grp1, grp2));
        notifyDataSetChanged();
    }

    public int getCount() {
        if (enabled==0) {
            return 0;
        }
        return items.size();
    }

    /**
     * Rows carry no item or id and isEnabled returns false, so the list only displays values and
     * cannot be selected.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return -1;
    }

    public View getView(int position, View v, ViewGroup vgParent) {
        View view;
        TextView textView;
        TextView textView2;
        if (v == null) {
            view = inflater.inflate(R.layout.fragment_statistics_productturnover_tax_listitem, vgParent, false);
        } else {
            view = v;
        }
        textView = view.findViewById(R.id.listItemText);
        textView2 = view.findViewById(R.id.listItemPrice);
        TaxGroup taxGroup = (TaxGroup)items.get(position);
        // When the tax mode is 0, getCount already returns 0, so this branch only blanks a view
        // that is rendered anyway.
        if (enabled==0) {
            textView.setText("");
            textView2.setText("");
        } else {
            // The label joins the rate, the VAT and "on" strings, the net base with two decimals,
            // and the currency setting, giving something like "19% <VAT> <on> 100.00 <currency>".
            textView.setText(
                Utility.formatRounded(taxGroup.rate, 2, Utility.UP_TO_TWO_DECIMAL_FORMAT) + "% " +
                ContextManager.getString(R.string.lbl_VAT) + " " +
                ContextManager.getString(R.string.lbl_on) + " " +
                Utility.formatRounded(taxGroup.net, 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue()
            );
            textView2.setText(
                    Utility.formatRounded(taxGroup.gross, 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue()
            );
        }
        return view;
    }

    public boolean isEnabled(int i) {
        return false;
    }

    private static class TaxGroup {
        public double rate = 0.0;
        public double net = 0.0;
        public double gross = 0.0;
    }
}

/*
 * Binds the per-product rows of a ProfitReport to list items that show product, quantity with
 * unit, and revenue, expense and profit sums. The report arrives through setData, which also
 * decides whether group detail lines appear; until then the list is empty. For each row, getView
 * looks up the row's group totals in the report. When details are on, it adds the group text and a
 * line with the group's revenue, expenses and profit in the configured currency.
 */
package app.statistics.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import app.model.Setting;

import app.util.Utility;

import app.devices.printing.ContextManager;

import app.receipts.ProfitReport;

public class ProfitListAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    private final int layoutResId;
    private ProfitReport report;
    private boolean showDetails;

    public ProfitListAdapter(Context ctx, boolean small) {
        super();
        context = ctx;
        this.inflater = LayoutInflater.from(context);
        // The item layout is fixed at construction; small picks the small-screen variant.
        this.layoutResId = small ? R.layout.fragment_statistics_profit_listitem_smallscreen : R.layout.fragment_statistics_profit_listitem;
    }

    public void setData(ProfitReport report_, boolean bShowDetails) {
        this.report = report_;
        this.showDetails = bShowDetails;
        // Redraws the list with the new report and detail flag; passing null empties it.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Without a report every query answers as if the list were empty: count 0, item null, id
        // 0.
        if (report == null) {
            return 0;
        }
        return report.getRows().size();
    }

    @Override
    public Object getItem(int i) {
        if (report == null) {
            return null;
        }
        return report.getRows().get(i);
    }

    @Override
    public long getItemId(int i) {
        if (report == null) {
            return 0;
        }
        return report.getRows().get(i).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = inflater.inflate(this.layoutResId, parent, false);
        }
        // With no report, the row is returned inflated but left unfilled.
        if (report == null) {
            return row;
        }

        ProfitReport.ProductRow productRow = report.getRows().get(position);

        TextView productTextView = row.findViewById(R.id.productText);
        TextView productGroupTextView = row.findViewById(R.id.productGroupText);
        TextView productGroupText2View = row.findViewById(R.id.productGroupText2);
        TextView revenuePriceSumView = row.findViewById(R.id.revenuePriceSum);
        TextView expensePriceSumView = row.findViewById(R.id.expensePriceSum);
        TextView profitPriceSumView = row.findViewById(R.id.profitPriceSum);
        TextView quantityView = row.findViewById(R.id.quantity);

        // Hidden first on every bind, because a recycled row may still show them from an earlier
        // product.
        productGroupTextView.setVisibility(View.GONE);
        productGroupText2View.setVisibility(View.GONE);

        ProfitReport.GroupTotals groupData = report.getGroup(productRow);
        // Group lines appear only when details were requested and the report has totals for this
        // row's group.
        if (showDetails && groupData != null) {
            productGroupTextView.setVisibility(View.VISIBLE);
            productGroupText2View.setVisibility(View.VISIBLE);
            productGroupTextView.setText(productRow.productGroupText);
            // Three label, sum and currency triples for revenue, expenses and profit, with sums
            // rounded to two decimals and the whole line in parentheses.
            String productGroupText = String.format("(%s: %s %s, %s: %s %s, %s: %s %s)",
                    ContextManager.getString(context, R.string.lbl_revenue), Utility.formatRounded(groupData.revenue, 2, Utility.TWO_DECIMAL_FORMAT), Setting.CURRENCY.getValue(),
                    ContextManager.getString(context, R.string.lbl_expenses), Utility.formatRounded(groupData.expense, 2, Utility.TWO_DECIMAL_FORMAT), Setting.CURRENCY.getValue(),
                    ContextManager.getString(context, R.string.lbl_profit), Utility.formatRounded(groupData.profit, 2, Utility.TWO_DECIMAL_FORMAT), Setting.CURRENCY.getValue());
            productGroupText2View.setText(productGroupText);
        }

        productTextView.setText(productRow.productText);
        // Quantity keeps up to six decimals, while the money sums below are rounded to two.
        quantityView.setText(Utility.formatRounded(productRow.quantity, 6, Utility.UP_TO_SIX_DECIMAL_FORMAT) + " " + productRow.unit);
        revenuePriceSumView.setText(Utility.formatRounded(productRow.revenue, 2, Utility.TWO_DECIMAL_FORMAT));
        expensePriceSumView.setText(Utility.formatRounded(productRow.expense, 2, Utility.TWO_DECIMAL_FORMAT));
        profitPriceSumView.setText(Utility.formatRounded(productRow.profit, 2, Utility.TWO_DECIMAL_FORMAT));

        return row;
    }

}

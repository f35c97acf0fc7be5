/*
 * Binds coupon overview rows to list item views for an AdapterView. setReport swaps the report and
 * notifies the view, which then asks getCount and calls getView for each visible position. Each
 * getView call reuses a recycled view when one is given, reads the row at that position and fills
 * four text fields from the row's coupon article and its total.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import app.devices.printing.ContextManager;
import app.model.Setting;
import app.receipts.CouponOverviewReport;
import app.util.Utility;

/**
 * Shows one cell for each entry of a CouponOverviewReport: coupon number, text, validity and the
 * available amount. The grid stays empty until setReport is called.
 */
public class CouponListAdapter extends BaseAdapter {
    /**
     * Kept only to resolve the coupon label string while binding each cell.
     */
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Null until setReport is first called, which is why getCount guards against it.
     */
    private CouponOverviewReport report;

    public CouponListAdapter(Context context) {
        super();
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public void setReport(CouponOverviewReport report) {
        this.report = report;
        // Makes the attached grid query getCount again and rebind its visible cells.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return report == null ? 0 : report.getRows().size();
    }

    @Override
    public Object getItem(int position) {
        return report.getRows().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The coupon article's id serves as the item id.
        return report.getRows().get(position).article.getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Inflated against the parent for its layout parameters but not attached, because the
            // AdapterView adds the returned view itself.
            view = inflater.inflate(R.layout.fragment_statistics_couponoverview_listitem, parent, false);
        }
        CouponOverviewReport.CouponEntry entry = report.getRows().get(position);
        TextView couponNumberView = view.findViewById(R.id.couponNumber);
        TextView couponTextView = view.findViewById(R.id.couponText);
        TextView validityView = view.findViewById(R.id.validity);
        TextView amountView = view.findViewById(R.id.amount);

        couponNumberView.setText(ContextManager.getString(context, R.string.lbl_coupon) + " " + entry.article.getNumber());
        couponTextView.setText(entry.article.getText());
        validityView.setText(Utility.formatDateTime(entry.article.getValidTo(), Utility.DATE_FORMAT_DOTTED));
        // The total is rounded to two decimals and followed by a space and the configured currency
        // value.
        amountView.setText(Utility.formatRounded(entry.total, 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue());
        return view;
    }
}

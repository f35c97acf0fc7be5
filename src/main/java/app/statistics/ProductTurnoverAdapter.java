/*
 * Lists product turnover rows, optionally under product-group headings, with bars scaled to the
 * largest quantity, net and gross amount. setData copies the rows, marks each row that starts a
 * new run of productGroupId and records the maximum of each measure. getView uses those marks to
 * show a heading with the group's totals, and uses the maxima to size each row's bars. Headings
 * follow consecutive rows only, so rows of one group that are not adjacent start a fresh heading
 * each time. The net column and tax rate appear only at edition feature level 2.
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
import app.model.LicenseManager;
import app.receipts.ProductTurnoverReport;
import app.util.Utility;

import java.util.ArrayList;
import java.util.List;

public class ProductTurnoverAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List turnovers;
    /**
     * The three maxima are reset on each setData call and serve as denominators for the bar widths
     * in getView.
     */
    private double maxQuantity;
    private double maxNet;
    private double maxGross;
    /**
     * Holds the first row of each group run. getView runs a linear contains check on every render,
     * so the cost grows with the number of headings.
     */
    private List groupHeaders = new ArrayList();
    private boolean showGroups;

    public ProductTurnoverAdapter(Context context) {
        this.showGroups = true;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void setData(List turnoverList, boolean showGroups) {
        // The rows are copied into a new list, so later additions to or removals from the caller's
        // list do not change what the adapter shows.
        turnovers = new ArrayList(turnoverList);
        this.showGroups = showGroups;
        groupHeaders.clear();
        maxQuantity = 0.0;
        maxNet = 0.0;
        maxGross = 0.0;

        // The -1 start value makes the first row open a heading whenever groups are shown, as long
        // as no row has group id -1.
        long lastProductGroupId = -1;
        for (ProductTurnoverReport.TurnoverRow row : (List<ProductTurnoverReport.TurnoverRow>)turnovers) {
            if (showGroups && lastProductGroupId!=row.productGroupId) {
                groupHeaders.add(row);
                lastProductGroupId = row.productGroupId;
            }
            // The maxima start at 0, so negative values never become the maximum. A column with
            // only negative values keeps a maximum of 0, and its bars get zero width.
            if (row.quantity>maxQuantity) {
                maxQuantity = row.quantity;
            }
            if (row.amountNet>maxNet) {
                maxNet = row.amountNet;
            }
            if (row.amountGross>maxGross) {
                maxGross = row.amountGross;
            }
        }
        notifyDataSetChanged();
    }

    public int getCount() {
        // turnovers stays null until the first setData call, so the list is empty before then.
        if (turnovers==null) {
            return 0;
        }
        return turnovers.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return -1;
    }

    public View getView(int position, View view, ViewGroup parent) {
        // A recycled view keeps the visibility and widths from its previous row, which is why
        // every branch below sets them again explicitly.
        if (view==null) {
            view = inflater.inflate(R.layout.fragment_statistics_productturnover_listitem, parent, false);
        }
        final TextView productGroupTextView = view.findViewById(R.id.turnoverProductGroupText);
        final TextView productGroupText2View = view.findViewById(R.id.turnoverProductGroupText2);
        final TextView productTextView = view.findViewById(R.id.turnoverProductText);
        final TextView quantityTextView = view.findViewById(R.id.turnoverQuantity);
        final View quantityRatingView = view.findViewById(R.id.turnoverQuantityRating);
        final TextView netTextView = view.findViewById(R.id.amountNet);
        final TextView grossTextView = view.findViewById(R.id.amountGross);
        final View netRatingView = view.findViewById(R.id.amountNetRating);
        final View grossRatingView = view.findViewById(R.id.amountGrossRating);
        final TextView taxPercentageView = view.findViewById(R.id.taxPercentage);

        ProductTurnoverReport.TurnoverRow row = (ProductTurnoverReport.TurnoverRow)turnovers.get(position);
        if (groupHeaders.contains(row)) {
            productGroupTextView.setVisibility(View.VISIBLE);
            productGroupText2View.setVisibility(View.VISIBLE);


            productGroupTextView.setText(row.productGroupText);
            double groupNetSum = 0.0;
            double groupGrossSum = 0.0;
            // The total covers every row in the list with this group id, not just this run. For
            // example, net rows of 5 and 7 in the group give 12, and the loop rescans all rows for
            // each heading it draws.
            for (ProductTurnoverReport.TurnoverRow subRow : (List<ProductTurnoverReport.TurnoverRow>)turnovers) {
                if (subRow.productGroupId==row.productGroupId) {
                    groupNetSum += subRow.amountNet;
                    groupGrossSum += subRow.amountGross;
                }
            }
            // The text reads as "(net sum, net label, gross sum, gross label)" in parentheses,
            // with both sums rounded to two decimals.
            String groupSum = "(" +
                    Utility.formatRounded(groupNetSum, 2, Utility.TWO_DECIMAL_FORMAT) + " " +
                    ContextManager.getString(R.string.lbl_cashNetLowerCase) + ", " +
                    Utility.formatRounded(groupGrossSum, 2, Utility.TWO_DECIMAL_FORMAT) + " " +
                    ContextManager.getString(R.string.lbl_cashGrossLowerCase) +
                    ")";

            productGroupText2View.setText(groupSum);

        } else {
            // The heading must be hidden here, because a recycled view may have shown one for an
            // earlier row.
            productGroupTextView.setVisibility(View.GONE);
            productGroupText2View.setVisibility(View.GONE);
        }
        productTextView.setText(row.productText);
        quantityTextView.setText(Utility.formatRounded(row.quantity, 6, Utility.UP_TO_SIX_DECIMAL_FORMAT) + " " + row.quantityUnit);
        netTextView.setText(Utility.formatRounded(row.amountNet, 2, Utility.TWO_DECIMAL_FORMAT));
        grossTextView.setText(Utility.formatRounded(row.amountGross, 2, Utility.TWO_DECIMAL_FORMAT));
        taxPercentageView.setText(Utility.formatRounded(row.taxPercentage, 2, Utility.UP_TO_TWO_DECIMAL_FORMAT) + "%");

        // Only edition level 2 shows the net amount, its bar and the tax rate. The gross column
        // stays visible at every level.
        if (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2) {
            netTextView.setVisibility(View.VISIBLE);
            netRatingView.setVisibility(View.VISIBLE);
            taxPercentageView.setVisibility(View.VISIBLE);
        } else {
            netTextView.setVisibility(View.GONE);
            netRatingView.setVisibility(View.GONE);
            taxPercentageView.setVisibility(View.GONE);
        }

        // The width is the row's share of the column maximum times 70, truncated to an int. For
        // example, quantity 3 with a maximum of 6 gives 35, and the maximum row itself gives 70.
        // Zero or negative values get width 0, which also avoids dividing by a zero maximum.
        if (row.quantity>0.0 && maxQuantity>0.0) {
            quantityRatingView.getLayoutParams().width = (int)(row.quantity/maxQuantity*70.0);
        } else {
            quantityRatingView.getLayoutParams().width = 0;
        }
        if (row.amountNet>0.0 && maxNet>0.0) {
            netRatingView.getLayoutParams().width = (int)(row.amountNet / maxNet * 70.0);
        } else {
            netRatingView.getLayoutParams().width = 0;
        }
        if (row.amountGross>0.0 && maxGross>0.0) {
            grossRatingView.getLayoutParams().width = (int)(row.amountGross/maxGross*70.0);
        } else {
            grossRatingView.getLayoutParams().width = 0;
        }

        return view;
    }

    /**
     * Every row is disabled, so the list shows turnover figures without any selection or click
     * handling.
     */
    public boolean isEnabled(int position) {
        return false;
    }
}

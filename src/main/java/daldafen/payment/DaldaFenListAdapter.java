/*
 * Adapter that renders closing runs into list rows. The list starts as an empty immutable list,
 * and setItems replaces the reference and notifies observers. getView reuses a recycled row when
 * given one and fills it from the DaldaFen at that position: number, date, cashbox, receipt range,
 * turnovers, balance, difference, final payment and memo.
 */
package daldafen.payment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import app.devices.printing.ContextManager;
import app.model.DaldaFen;
import app.util.Utility;

import java.util.Collections;
import java.util.List;

/**
 * List adapter for displaying a list of closing runs
 */
public class DaldaFenListAdapter extends BaseAdapter {
    /**
     * Holds the reference passed to setItems, with no copy made here, so changes the caller makes
     * to that list are what getCount and getView read.
     */
    private List items;
    private final LayoutInflater inflater;
    private final Context context;

    /**
     * constructor
     * @param context context for this Adapter
     */
    public DaldaFenListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        // Starting with an empty list lets getCount return 0 before setItems is called.
        items = Collections.emptyList();
    }

    /**
     * Returns the same list reference the adapter draws from.
     */
    public List getItems() {
        return items;
    }

    /**
     * set the list of closing runs to display
     * @param items list
     */
    public void setItems(List items) {
        this.items = items;
        notifyDataSetChanged();
    }


    /** {@inheritDoc} */
    public int getCount() {
        return items.size();
    }

    /** {@inheritDoc} */
    public Object getItem(int position) {
        return null;
    }

    /** {@inheritDoc} */
    public long getItemId(int position) {
        // Every item must be a DaldaFen; any other element fails this cast.
        DaldaFen s = (DaldaFen) items.get(position);
        return s.getId();
    }

    /** {@inheritDoc} */
    public View getView(int position, View view, ViewGroup viewGroup) {
        // A view is inflated only when no recycled one is passed in; the child views are looked up
        // again on each call.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_daldafen_listitem, viewGroup, false);
        }

        TextView runNumberText = (TextView) view.findViewById(R.id.runNumber);
        TextView runDateTimeText = (TextView) view.findViewById(R.id.runDateTime);
        TextView cashboxNameText = (TextView) view.findViewById(R.id.cashboxName);

        TextView receiptRangeText = (TextView) view.findViewById(R.id.receiptRangeText);
        TextView turnoverNet = (TextView) view.findViewById(R.id.turnoverNet);
        TextView turnoverGross = (TextView) view.findViewById(R.id.turnoverGross);
        TextView balanceText = (TextView) view.findViewById(R.id.balanceText);
        TextView balanceDiff = (TextView) view.findViewById(R.id.balanceDiff);
        TextView finalPaymentOutText = (TextView) view.findViewById(R.id.finalPaymentOutText);
        TextView memoText = (TextView) view.findViewById(R.id.memoText);

        DaldaFen daldaFen = (DaldaFen) items.get(position);

        runNumberText.setText(daldaFen.getNumber());
        runDateTimeText.setText(daldaFen.getDate().toString(Utility.DATE_TIME_MINUTES_FORMAT));
        cashboxNameText.setText(daldaFen.getCashboxName());

        // Both ids at -1 mark a run without receipts; if either id is set, the first and last
        // receipt numbers are shown as a range.
        if (daldaFen.getReceiptIdFrom() == -1 && daldaFen.getReceiptIdTo() == -1) {
            receiptRangeText.setText(R.string.lbl_receiptsNone);
        } else {
            String txt = ContextManager.getString(R.string.lbl_receipts);
            receiptRangeText.setText(txt + " " + daldaFen.getFirstReceipt().getReceiptNumber() + " - " +  daldaFen.getLastReceipt().getReceiptNumber());
        }
        turnoverNet.setText(formatAmount(daldaFen.getNetTurnover(), daldaFen.getCurrency()));
        turnoverGross.setText(formatAmount(daldaFen.getGrossTurnover(), daldaFen.getCurrency()));
        balanceText.setText(formatAmount(daldaFen.getBalanceNewTotal(), daldaFen.getCurrency()));
        balanceDiff.setText(formatAmount(daldaFen.getBalanceDifference(), daldaFen.getCurrency()));
        // A negative difference is shown in red, zero or a surplus in green.
        if (daldaFen.getBalanceDifference() < 0.0) {
            balanceDiff.setTextColor(context.getResources().getColor(R.color.ppm_red_full));
        } else {
            balanceDiff.setTextColor(context.getResources().getColor(R.color.ppm_green_normal));
        }
        // Shown as an absolute amount, so a final payment out of -20 displays as 20 with two
        // decimals and the currency.
        finalPaymentOutText.setText(formatAmount(Math.abs(daldaFen.getSumFinalPaymentOut()), daldaFen.getCurrency()));
        memoText.setText(daldaFen.getMemo());

        return view;
    }

    /**
     * Rounds to two decimals with TWO_DECIMAL_FORMAT and appends a space and the currency id.
     */
    private String formatAmount(double amount, String currencyId) {
        return Utility.formatRounded(amount, 2, Utility.TWO_DECIMAL_FORMAT) + " " + currencyId;
    }
}

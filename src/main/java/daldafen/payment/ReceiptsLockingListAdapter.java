/*
 * Adapter that shows each receipt with its number, its cashbox, a date label relative to the
 * client clock and its lock state. The list is unset until setReceipts is called; the locking
 * fragment calls it before attaching the adapter.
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
import app.devices.printing.ServerTimeSync;
import app.model.Receipt;

import java.util.List;

import org.joda.time.Days;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * adapter for displaying receipts that are relevant for a new closing run
 */
public class ReceiptsLockingListAdapter extends BaseAdapter {
    /**
     * Joda formatters are immutable, so one static instance serves every row.
     */
    private static final DateTimeFormatter timeFormatter = DateTimeFormat.forPattern("HH:mm");
    private static final DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("dd.MM.yyyy HH:mm");

    /**
     * Stored as passed, with no copy made here.
     */
    private List receipts;
    private final LayoutInflater inflater;

    /**
     * constructor
     * @param context context for this Adapter
     */
    public ReceiptsLockingListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setReceipts(List receipts) {
        this.receipts = receipts;
        notifyDataSetChanged();
    }

    /** {@inheritDoc} */
    public int getCount() {
        // Requires setReceipts to have been called first; receipts has no default.
        return receipts.size();
    }

    /** {@inheritDoc} */
    public Object getItem(int position) {
        return receipts.get(position);
    }

    /** {@inheritDoc} */
    public long getItemId(int position) {
        Receipt receipt = (Receipt) receipts.get(position);
        return receipt.getId();
    }

    /** {@inheritDoc} */
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_receipts_locking_listitem, viewGroup, false);
        }

        TextView receiptNumberText = (TextView) view.findViewById(R.id.receiptNumber);
        TextView cashboxNameText = (TextView) view.findViewById(R.id.cashboxName);
        TextView receiptDateTimeText = (TextView) view.findViewById(R.id.receiptDateTime);
        TextView lockedStatusTextView = (TextView) view.findViewById(R.id.lockedStatusTextView);

        Receipt receipt = (Receipt) receipts.get(position);
        receiptNumberText.setText(receipt.getReceiptNumber());
        cashboxNameText.setText(receipt.getCashboxName());

        String text;
        Days diff;
        try {
            // Counts days between calendar dates, not 24-hour spans: a receipt from 23:50
            // yesterday counts as 1 at 00:10 today.
            diff = Days.daysBetween(receipt.getDateTime().toLocalDate(), ServerTimeSync.getClientTime().toLocalDate());
            int daysDifference = diff.getDays();
            // 0 shows the today label with HH:mm and 1 the yesterday label. Any other count,
            // including negative ones for receipts dated after the client clock, shows the full
            // dd.MM.yyyy HH:mm.
            if(daysDifference == 0) {
                String dayLabel = ContextManager.getString(R.string.lbl_today);
                text = dayLabel + ' ' + receipt.getDateTime().toString(timeFormatter);

            } else if(daysDifference == 1) {
                String dayLabel = ContextManager.getString(R.string.lbl_yesterday);
                text = dayLabel + ' ' + receipt.getDateTime().toString(timeFormatter);

            } else {
                text = receipt.getDateTime().toString(dateTimeFormatter);
            }
        } catch(Exception e) {
            // Any failure while building the label, such as a missing date, shows the internal
            // error text instead.
            text = ContextManager.getString(R.string.txt_internalError);
        }
        receiptDateTimeText.setText(text);

        // Every branch sets visibility, because a recycled row may have been hidden by the default
        // branch.
        switch (receipt.getChangeInfo()) {
            case LOCKED_FOREIGN:
                String lockGranted = ContextManager.getString(R.string.lbl_lockGranted);
                // Only this state adds text from the receipt, inserted for $1.
                lockGranted = lockGranted.replace("$1", receipt.getChangeDescription());
                lockedStatusTextView.setVisibility(View.VISIBLE);
                lockedStatusTextView.setText(lockGranted);
                break;
            case LOCK_REQUESTED_WAIT_FOR_CALLBACK:
                lockedStatusTextView.setVisibility(View.VISIBLE);
                lockedStatusTextView.setText(R.string.lbl_lockRequested);
                break;
            case NOT_LOCKED:
                lockedStatusTextView.setVisibility(View.VISIBLE);
                lockedStatusTextView.setText(R.string.lbl_lockNone);
                break;
            case LOCK_DENIED:
                lockedStatusTextView.setVisibility(View.VISIBLE);
                lockedStatusTextView.setText(R.string.lbl_lockDenied);
                break;
            default:
                // Any other state, such as LOCK_GRANTED, which the locking fragment filters out,
                // hides the status line.
                lockedStatusTextView.setVisibility(View.GONE);
        }
        return view;
    }
}

/*
 * Lists every Printer returned by Printer.getAll, sorted by Printer.NameComparator, as rows
 * inflated from a small list item layout showing the device name. The list is read once in the
 * constructor. Row ids are printer ids, and findPositionById maps an id back to its row. Each
 * row's look follows the printer's ObjectStatus: invisible printers are faded with the diagonal
 * stroke shown, inactive ones keep full opacity with the stroke shown, and all others show no
 * stroke.
 */
package app.fendatra.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import app.model.Printer;

import java.util.Collections;
import java.util.List;

import app.ui2.UiUtils;

import app.devices.printing.ObjectStatus;

public class ReceiptListAdapter extends BaseAdapter {
    private final List receipts;
    private final int screenDistance;
    private final int itemBackgroundColor;

    public ReceiptListAdapter(Context ctx) {
        super();
        screenDistance = UiUtils.getThemeDimensionPixelSize(ctx, R.attr.listviewDetailScreenDistance);
        itemBackgroundColor = UiUtils.getThemeColor(ctx, R.attr.listItemBackgroundColor);

        receipts = Printer.getAll();
        // Sorts in place, so the list from Printer.getAll must be mutable.
        Collections.sort(receipts, new Printer.NameComparator());
    }

    /**
     * Linear scan with a running index. For example, when the matching printer is third in sorted
     * order, the result is 2. Returns -1 when no printer has the id.
     */
    public int findPositionById(long id) {
        int i = -1;
        for (Object printerObject : receipts) {
            i++;
            Printer printer = (Printer) printerObject;
            if (printer.getId() == id) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return receipts.size();
    }

    @Override
    public Object getItem(int i) {
        return receipts.get(i);
    }

    @Override
    public long getItemId(int i) {
        return ((Printer) receipts.get(i)).getId();
    }

    @Override
    public View getView(int i, View v, ViewGroup vg) {
        if (v == null) {
            v = LayoutInflater.from(vg.getContext()).inflate(R.layout.fragment_simplelistitem_small, vg, false);
        }
        TextView tv = v.findViewById(R.id.simpleListItemText);
        View dsv = v.findViewById(R.id.diagonalStrokeView);

        Printer printer = (Printer) receipts.get(i);

        // The selector background is rebuilt on every bind, including for recycled views.
        v.setBackground(UiUtils.createCustomSelectorDrawable(vg.getContext(),
                itemBackgroundColor, UiUtils.maxAlpha, 0, true, 0, screenDistance));

        tv.setText(printer.getDeviceName());

        ObjectStatus status = printer.getStatus();
        // Alpha 100 of 255, about 39 percent, fades invisible printers. The other branches set
        // alpha back to 255 because a recycled row may still carry the faded colour.
        if (status == ObjectStatus.INVISIBLE) {
            tv.setTextColor(tv.getTextColors().withAlpha(100));
            dsv.setVisibility(View.VISIBLE);
        } else if (status == ObjectStatus.INACTIVE) {
            tv.setTextColor(tv.getTextColors().withAlpha(255));
            dsv.setVisibility(View.VISIBLE);
        } else {
            tv.setTextColor(tv.getTextColors().withAlpha(255));
            dsv.setVisibility(View.GONE);
        }
        return v;
    }
}

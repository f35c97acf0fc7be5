/*
 * Builds the per-rate tax summary rows shown under a receipt. The constructor groups the receipt's
 * positions by tax percentage, leaving out canceled and zero-rate positions. For each row, getView
 * looks up the rate at that index through taxRateAt and sums its tax through totalForRate. The
 * display mode is read once from TaxModes. It decides whether any rows appear and whether they
 * read as inclusive or additional VAT.
 */
package app.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import app.model.Receipt;
import app.model.ReceiptPosition;
import app.model.Setting;
import app.model.TaxModes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.devices.printing.ContextManager;
import app.devices.printing.ReceiptStatus;
import app.util.Utility;

public class ReceiptTaxAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Maps each tax percentage to the list of positions at that rate. Insertion order makes row
     * order the order in which each rate first appears on the receipt.
     */
    LinkedHashMap groups = new LinkedHashMap();
    /**
     * Read once, when the adapter is created. A later change to the tax mode only takes effect in
     * a new adapter.
     */
    private int displayMode = TaxModes.getTaxMode();

    public ReceiptTaxAdapter(Context context, Receipt receipt) {
        this.context = context;
        inflater = LayoutInflater.from(context);

        Iterator i$ = receipt.getPositions().iterator();
        while(i$.hasNext()) {
            ReceiptPosition position = (ReceiptPosition)i$.next();
            // Canceled positions and positions with a zero rate produce no group, so a receipt
            // without taxed lines yields an empty list.
            if(position.getStatus() != ReceiptStatus.CANCELED && position.getTaxPercentage() != 0.0) {
                List entryList = null;
                Double taxPerc = position.getTaxPercentage();
                // Boxed Double keys compare by value, so positions at 20%, 10% and 20% give two
                // groups: 20.0 holds the first and third, and 10.0 holds the second. Row 0 is then
                // 20% and row 1 is 10%.
                if(groups.containsKey(taxPerc)) {
                    entryList = (List)groups.get(taxPerc);
                    entryList.add(position);
                } else {
                    entryList = new ArrayList();
                    entryList.add(position);
                    groups.put(taxPerc, entryList);
                }
            }
        }
    }

    /**
     * Walks the entries in insertion order and counts pos down until it reaches zero. An index at
     * or past groups.size() returns null.
     */
    private Double taxRateAt(int pos){
        Iterator i$ = groups.entrySet().iterator();
        while(i$.hasNext()) {
            Map.Entry mapEntry = (Map.Entry)i$.next();

            if(pos-- == 0) {
                return (Double)mapEntry.getKey();
            }
        }
        return null;
    }

    /**
     * Adds up getTotalTax of every position in the group. A rate with no group gives 0.0.
     */
    private double totalForRate(Double rate) {
        double out = 0.0;
        List positionList = (List)groups.get(rate);
        if(positionList != null) {
            Iterator i$ = positionList.iterator();
            while(i$.hasNext()) {
                out += ((ReceiptPosition)i$.next()).getTotalTax();
            }
        }
        return out;
    }

    @Override
    public int getCount() {
        // Mode 0 hides the summary by reporting no rows, even when groups exist.
        if(displayMode == 0) {
            return 0;
        }
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return -1;
    }


    @Override
    public boolean isEnabled(int position) {
        // Every row is display-only and cannot be clicked.
        return false;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Rows are drawn 3 units smaller than the receipt font setting, e.g. 16 gives 13.
        // setTextSize without a unit uses scaled pixels.
        int fontSize = Setting.RECEIPT_FONT_SIZE.getIntValue();
        if(view == null) {
            view = inflater.inflate(R.layout.fragment_receipt_tax_listitem, parent, false);
        }
        TextView itemName = view.findViewById(R.id.listItemText);
        TextView itemPrice = view.findViewById(R.id.listItemPrice);

        Double taxRate = taxRateAt(position);

        itemName.setTextSize(fontSize - 3);
        itemPrice.setTextSize(fontSize - 3);
        // Mode 1 labels the rate as included VAT and mode 2 as VAT added on top. Both show the
        // summed tax with two decimals, and every other mode leaves the row blank.
        switch(displayMode) {
            case 1:
                itemName.setText(ContextManager.getString(R.string.lbl_inclusive) + " " + Utility.formatRounded(taxRate, 2, Utility.UP_TO_TWO_DECIMAL_FORMAT) + "% " + ContextManager.getString(R.string.lbl_VAT));
                itemPrice.setText(Utility.formatRounded(totalForRate(taxRate), 2, Utility.TWO_DECIMAL_FORMAT));
                break;
            case 2:
                itemName.setText(ContextManager.getString(R.string.lbl_additionally) + " " + Utility.formatRounded(taxRate, 2, Utility.UP_TO_TWO_DECIMAL_FORMAT) + "% " + ContextManager.getString(R.string.lbl_VAT));
                itemPrice.setText(Utility.formatRounded(totalForRate(taxRate), 2, Utility.TWO_DECIMAL_FORMAT));
                break;
            case 3:
                itemName.setText("");
                itemPrice.setText("");
                break;
            default:
                itemName.setText("");
                itemPrice.setText("");
                break;
        }
        return view;
    }
}

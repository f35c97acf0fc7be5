/*
 * Shows each price tier as a row with a quantity picker, a price picker and a delete button, and
 * edits the tier objects directly in the list it was given. The constructor sorts that list in
 * place and quantity edits re-sort it, so the caller sees the same order. Each picker and button
 * keeps its tier in its tag, so the listeners act on whatever tier a recycled row currently shows.
 * Quantity changes are checked by checkBulk when focus leaves the picker, while prices are stored
 * without checks.
 */
package app.pricing;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.NumberPickerWithLabel;

import app.model.Product;
import app.model.Setting;

import java.util.Collections;
import java.util.List;

import app.ui2.ActionDialog;
import app.ui2.BaseActivity;
import app.ui2.ToastHelper;
import app.util.Utility;

public class PriceBulkListAdapter extends BaseAdapter{
    LayoutInflater inflater;
    List bulks;
    Context context;

    public PriceBulkListAdapter(Context context, List bulks){
        Collections.sort(bulks, new Product.BulkPrice.BulkPriceComparator());
        this.bulks = bulks;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return bulks.size();
    }

    @Override
    public Object getItem(int position) {
        return bulks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are not used: every row reports 0.
        return 0;
    }

    /**
     * Rejects a quantity of zero, or one equal to any other tier's quantity, by showing a toast
     * and returning false. The identity check skips the tier being edited. For example, with tiers
     * 10 and 100, changing 10 to 100 fails and the caller resets the picker to 10.
     */
    private boolean checkBulk(Product.BulkPrice currentBulk, double currentValue){
        if(Utility.compareDoubles(currentValue, 0.0d) == 0){
            ToastHelper.showMessage(this.context, R.string.txt_priceBulk_not_zero);
            return false;
        }

        for(Product.BulkPrice bulk : (List<Product.BulkPrice>)bulks){
            if(bulk != currentBulk) {
                if(Utility.compareDoubles((bulk.getQuantity()), currentValue) == 0){
                    ToastHelper.showMessage(this.context, R.string.txt_priceBulk_duplicated);
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            convertView = inflater.inflate(R.layout.fragment_product_pricebulk_listitem, parent, false);
        }

        Product.BulkPrice bp = (Product.BulkPrice) bulks.get(position);
        NumberPickerWithLabel amountPicker;
        NumberPickerWithLabel priceTextView;


        // Zero-quantity tiers are hidden rather than removed. Visibility is set both ways because
        // rows are recycled.
        if(Utility.compareDoubles(bp.getQuantity(), 0.0) == 0){
            convertView.setVisibility(View.GONE);
        }else{
            convertView.setVisibility(View.VISIBLE);
        }

        //Picker numeric(quantity)
        amountPicker = (NumberPickerWithLabel)convertView.findViewById(R.id.amountNumberPicker) ;
        amountPicker.setTag(bp);
        amountPicker.setButtonsVisible(false);
        // The number of decimal places follows the product's rounding for the current quantity.
        amountPicker.setNumberOfAllowedDecimalPlaces(bp.getProduct().getRoundedPlaces(bp.getQuantity()));
        amountPicker.setSuffixText(bp.getProduct().getQuantityUnitOrDefault());
        amountPicker.setValue(bp.getQuantity(), false, true);
        amountPicker.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    NumberPickerWithLabel amountPickerWithLabel = (NumberPickerWithLabel) v;
                    Product.BulkPrice oldbulkPrice = (Product.BulkPrice) amountPickerWithLabel.getTag();
                    double value = amountPickerWithLabel.getValue(false);
                    // Only a changed value is checked. On success the tier is updated, the
                    // keyboard hidden and the list re-sorted; on failure the picker shows the old
                    // quantity again.
                    if(Utility.compareDoubles((oldbulkPrice).getQuantity(), value) != 0){
                        if(checkBulk(oldbulkPrice, value)) {
                            oldbulkPrice.setQuantity(value);
                            ((BaseActivity) BaseActivity.findActivity(context)).hideKeyboard(false);
                            Collections.sort(bulks, new Product.BulkPrice.BulkPriceComparator());
                        }else{
                            amountPickerWithLabel.setValue(oldbulkPrice.getQuantity(), false, true);
                        }
                    }
                }
            }
        });

        //Picker value (price)
        priceTextView = (NumberPickerWithLabel)convertView.findViewById(R.id.priceTextView) ;
        priceTextView.setTag(bp);

        // Up to six decimals may be typed, output goes through the two-to-six-decimal formatter,
        // and the suffix reads as currency per quantity unit.
        priceTextView.setNumberOfAllowedDecimalPlaces(6);
        priceTextView.setOutputFormatter(Utility.TWO_TO_SIX_DECIMAL_FORMAT);
        priceTextView.setButtonsVisible(false);
        priceTextView.setSuffixText(Setting.CURRENCY.getValue() + "/" + bp.getProduct().getQuantityUnitOrDefault() );
        priceTextView.setValue(bp.getPrice(), false, true);
        priceTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    NumberPickerWithLabel q = (NumberPickerWithLabel) v;
                    Product.BulkPrice oldbulkPrice = (Product.BulkPrice) q.getTag();
                    // The price is taken on every focus loss, without comparison or validation.
                    oldbulkPrice.setPrice(q.getValue(false));
                }
            }
        });

        //Button
        ButtonWithScaledImage btn = (ButtonWithScaledImage)convertView.findViewById(R.id.deleteBtn) ;
        btn.setTag(bp);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Asks for confirmation; the tier is removed only when the dialog ends through its
                // delete action, after which the list redraws.
                final ActionDialog dlg = new ActionDialog(context);
                dlg.showOkButton(false);
                dlg.setActionButtonTextRes(R.string.lbl_deleteExclamation);
                dlg.setNeutralButtonTextRes(R.string.lbl_cancel);
                dlg.setMessageRes(R.string.txt_priceBulk_delete);
                dlg.setMessageTextSize(18);
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        // 3: the action (delete) button was pressed
                        if (dlg.getResultCode() == 3) {
                            // Removal goes by the tag, meaning the tier object bound to this
                            // button, not by position.
                            bulks.remove(v.getTag());
                            notifyDataSetChanged();
                        }
                    }
                });
                dlg.show();
            }
        });

        return convertView;
    }
}

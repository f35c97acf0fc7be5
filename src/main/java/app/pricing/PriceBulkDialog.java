/*
 * Dialog for editing the quantity-price tiers of one product. The caller's list is shown through a
 * PriceBulkListAdapter, which sorts and edits that same list in place. The add button appends a
 * tier and then rebuilds the adapter. The back key and the close button both move focus to the
 * list before dismissing, so a focused picker loses focus and its listener stores the typed value
 * into its tier.
 */
package app.pricing;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.ListViewWithoutSlider;
import com.brideto.commonslib.view.TitleDialogTextView;

import app.model.Product;

import java.util.List;

import app.devices.printing.ContextManager;
import app.dialogs.BaseThemedActivity;
import app.ui2.BaseActivity;
import app.ui2.ImmersiveDialog;

public class PriceBulkDialog extends ImmersiveDialog {
    private final List priceBulks;
    private final ListViewWithoutSlider listView;

    public PriceBulkDialog(Context context, List priceBulks, Product product) {
        super(context);
        this.priceBulks = priceBulks;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fragment_product_pricebulks_edit_dialog);
        listView = (ListViewWithoutSlider)findViewById(R.id.priceBulksListView);
        TitleDialogTextView titleTextView = (TitleDialogTextView)findViewById(R.id.titleTextView);
        ButtonWithScaledImage addBtn = (ButtonWithScaledImage) findViewById(R.id.addBtn);
        ButtonWithScaledImage closeDialogButton = (ButtonWithScaledImage) findViewById(R.id.closeButton);

        // The string resource holds "$1" as a placeholder for the product's short text.
        titleTextView.setText(ContextManager.getString(R.string.lbl_priceBulk_for).replace("$1", product.getTextShort()));

        addBtn.setOnClickListener((View v) -> {
            addBulk(priceBulks, product, v);
        });

        closeDialogButton.setOnClickListener((View v) -> {
            onCloseClick(v);
        });

        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    listView.requestFocus();
                    saveScreen();
                    dismiss();
                    // Returning true consumes the back key, so the dialog's default cancel
                    // handling does not also run.
                    return true;
                }
                return false;
            }
        });
        updateScreen();
    }

    private void saveScreen() {
    }

    private void updateScreen() {
        // A new adapter re-sorts the list in its constructor and redraws every row.
        listView.setAdapter(new PriceBulkListAdapter(getContext(), priceBulks));
    }

    private void addBulk(List priceBulks, Product product, View v){
        // An empty list, or one holding only a zero-quantity tier (which the list adapter hides),
        // starts at quantity 10. Otherwise the new tier takes ten times the last tier's quantity,
        // so 10 is followed by 100, and the price starts at 0. Because the adapter keeps the list
        // sorted, "last" means last in comparator order.
        if(priceBulks.size() == 0 || (priceBulks.size() == 1 && ((Product.BulkPrice)priceBulks.get(0)).getQuantity() == 0.0d)){
            priceBulks.add(Product.BulkPrice.createBulkPrice(10.0d, 0.0d, product));
        }else{
            priceBulks.add(Product.BulkPrice.createBulkPrice( ((Product.BulkPrice)priceBulks.get(priceBulks.size() - 1)).getQuantity() * 10, 0.0d, product));
        }

        updateScreen();
    }

    private void onCloseClick(View button) {
        // close only if the owner activity had no keyboard left to hide
        if(findOwnerActivity()  instanceof BaseActivity && !((BaseThemedActivity)findOwnerActivity()).hideKeyboard(true)) {
            // behave as on OnBackPressed ...
            listView.requestFocus();
            saveScreen();
            dismiss();
        }
    }

}

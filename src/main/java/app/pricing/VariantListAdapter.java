/*
 * Shows a list of product variants with name and price, and only the selected row shows its edit,
 * move and delete buttons. Each button carries its row's variant as a tag, and one shared listener
 * per action reads that tag. Edit opens VariantEditDialog bound to the adapter's own list, so
 * changes land in that list directly. Moves and confirmed deletes change the list in place and
 * redraw the rows.
 */
package app.pricing;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonWithScaledImage;

import app.model.Product.ProductVariant;
import app.model.Setting;
import app.ui2.ActionDialog;
import app.util.Utility;

import java.util.ArrayList;
import java.util.List;

public class VariantListAdapter extends BaseAdapter {

    // UI elements
    private Context context;
    private LayoutInflater inflater;

    // data objects
    private List items;
    private ProductVariant selectedVariant = null;


    /**
     * When the dialog closes, clearing the selection also refreshes the rows, which shows the
     * edited names and prices.
     */
    private View.OnClickListener editClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            final VariantEditDialog dialog = new VariantEditDialog(context);
            dialog.bind(items, (ProductVariant) v.getTag());
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    setSelectedVariant(null);
                }
            });
            dialog.show();
        }
    };

    private View.OnClickListener moveUpClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            final ProductVariant variant = (ProductVariant) v.getTag();
            // The top row stays in place. Otherwise the variant is removed and put back one slot
            // earlier: [A,B,C] moving C gives [A,C,B]. The refresh runs in both cases.
            int index = items.indexOf(variant);
            if (index == 0) {
                // nicht bewegbar
            } else {
                items.remove(variant);
                items.add(index - 1, variant);
            }
            notifyDataSetChanged();
        }
    };

    private View.OnClickListener moveDownClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            final ProductVariant variant = (ProductVariant) v.getTag();
            int index = items.indexOf(variant);
            // After removal, index + 1 lands just past the former next item: [A,B,C] moving A
            // gives [B,A,C].
            if (index == items.size() - 1) {
                // nicht bewegbar
            } else {
                items.remove(variant);
                items.add(index + 1, variant);
            }
            notifyDataSetChanged();
        }
    };

    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        public void onClick(final View v) {
            final ActionDialog dialog = new ActionDialog(context);
            dialog.setMessageRes(R.string.txt_dataDeleteWarning);
            dialog.setActionButtonTextRes(R.string.lbl_deleteExclamation);
            dialog.setNeutralButtonTextRes(R.string.lbl_cancel);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // The variant is removed only for result code 3; any other result keeps the
                    // list as it is.
                    if (dialog.getResultCode() == 3) {
                        items.remove(v.getTag());
                        setSelectedVariant(null);
                    }
                }
            });
            dialog.show();
        }
    };

    public VariantListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Creates an empty list on first use, so callers can add to it before setItems is ever called.
     */
    public List getItemList() {
        if (items == null) {
            items = new ArrayList<ProductVariant>();
        }
        return items;
    }

    public ProductVariant getSelectedVariant() {
        return selectedVariant;
    }

    /**
     * The given list is stored as the same object. null is accepted, and getCount then reports 0.
     */
    public void setItems(List items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setSelectedVariant(ProductVariant selectedVariant) {
        this.selectedVariant = selectedVariant;
        notifyDataSetChanged();
    }

    public int getCount() {
        return items == null ? 0 : items.size();
    }

    public Object getItem(int i) {
        return items.get(i);
    }

    public long getItemId(int i) {
        return -1;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is not reused.
        View v = inflater.inflate(R.layout.fragment_productvariant_listitem, parent, false);
        TextView descriptionTextView = (TextView) v.findViewById(R.id.descriptionTextView);
        TextView priceTextView = (TextView) v.findViewById(R.id.priceTextView);
        View btnBox = v.findViewById(R.id.btnBox);
        ButtonWithScaledImage editBtn = (ButtonWithScaledImage) v.findViewById(R.id.editBtn);
        ButtonWithScaledImage moveUpBtn = (ButtonWithScaledImage) v.findViewById(R.id.moveUpBtn);
        ButtonWithScaledImage moveDownBtn = (ButtonWithScaledImage) v.findViewById(R.id.moveDownBtn);
        ButtonWithScaledImage deleteBtn = (ButtonWithScaledImage) v.findViewById(R.id.deleteBtn);

        ProductVariant variant = (ProductVariant) items.get(position);
        // Line breaks, which the edit dialog allows in names, are dropped so the name fits on one
        // row; a factor of 0 shows no price.
        descriptionTextView.setText(variant.getName().replace("\n", ""));
        if (variant.getFactor() == 0) {
            priceTextView.setText("");
        } else {
            priceTextView.setText(Utility.formatRounded(variant.getFactor(), 6, Utility.TWO_TO_SIX_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue());
        }

        editBtn.setTag(variant);
        moveUpBtn.setTag(variant);
        moveDownBtn.setTag(variant);
        deleteBtn.setTag(variant);

        // Selecting the row passes the selected state down to its child views, so the buttons are
        // reset right after. The button box of other rows is INVISIBLE rather than GONE, so every
        // row keeps the same height.
        if (variant == selectedVariant) {
            btnBox.setVisibility(View.VISIBLE);
            v.setSelected(true);
            editBtn.setSelected(false);
            moveUpBtn.setSelected(false);
            moveDownBtn.setSelected(false);
            deleteBtn.setSelected(false);
        } else {
            btnBox.setVisibility(View.INVISIBLE);
            v.setSelected(false);
        }

        editBtn.setOnClickListener(editClickListener);
        moveUpBtn.setOnClickListener(moveUpClickListener);
        moveDownBtn.setOnClickListener(moveDownClickListener);
        deleteBtn.setOnClickListener(deleteClickListener);

        return v;
    }

}

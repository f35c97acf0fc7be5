/*
 * Shows the variants of a receipt position's product as toggle buttons. The variant list is taken
 * once, in the constructor. updateSelection asks VariantHelper which variants are booked on a
 * position, stores the answers in a BitSet indexed like that list, and redraws; until it is
 * called, every button is unchecked. getView binds each cell, and clicks on the toggle, plus and
 * minus buttons go to the VariantActionListener, with the variant taken from the view's tag.
 */
package com.brideto.cashbox.view.main;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.colorpicker.ColorPickerPanelView;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;

import app.model.LicenseManager;
import app.model.Product;
import app.model.ReceiptPosition;
import app.model.Setting;
import app.payment.VariantHelper;
import app.util.Utility;

import java.util.BitSet;
import java.util.List;

public class ProductVariantAdapter extends BaseAdapter {
    private final List<Product.ProductVariant> variants;
    /**
     * Bit i tells whether variants.get(i) is booked.
     */
    private final BitSet selection;
    private final String currency;
    /**
     * Read once, when the adapter is created.
     */
    private final int buttonHeight = Setting.COMMAND_BTN_HEIGHT.getIntValue();
    private final boolean editable;
    /**
     * The colour layer, the prices and the plus and minus buttons require edition level 2 and a
     * licence of at least 3.4.
     */
    private final boolean priceEnabled;
    private final VariantActionListener listener;

    /**
     * Callbacks receive the variant of the pressed button; the adapter changes no selection
     * itself, so the owner must call updateSelection for the result to show.
     */
    public interface VariantActionListener {
        void onSelect(Product.ProductVariant variant);
        void onIncrement(Product.ProductVariant variant);
        void onDecrement(Product.ProductVariant variant);
    }


    /**
     * Only the position's product is used here; with editable false the toggles are disabled and
     * plus and minus stay hidden.
     */
    public ProductVariantAdapter(ReceiptPosition receiptPosition, String currency,
                                 boolean editable, VariantActionListener listener) {
        this.variants = receiptPosition.getProduct().getVariants();
        selection = new BitSet(variants.size());
        this.priceEnabled = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2
                && LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_4);


        this.currency = currency;
        this.editable = editable;
        this.listener = listener;
    }

    public void updateSelection(ReceiptPosition receiptPosition) {
        // Clearing first and then setting every index drops the bits of variants that are no
        // longer booked.
        selection.clear();
        for (int i = 0; i < variants.size(); ++i) {
            final boolean selected = VariantHelper.isVariantBooked(receiptPosition, variants.get(i));
            selection.set(i, selected);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return variants.size();
    }

    @Override
    public Object getItem(int position) {
        return variants.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row shares id -1, so rows cannot be told apart by id.
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View rowView = convertView;
        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            rowView = inflater.inflate(R.layout.fragment_main_productvariant_griditem, viewGroup, false);
            ViewGroup.LayoutParams layoutParams = rowView.getLayoutParams();
            // The height is applied only when a cell is inflated; recycled cells keep it.
            layoutParams.height = buttonHeight;
            rowView.setLayoutParams(layoutParams);
        }

        ToggleButtonWithScaledImage button = rowView.findViewById(R.id.toggleBtn);
        View colorLayer = rowView.findViewById(R.id.colorLayer);
        TextView descriptionTextView = rowView.findViewById(R.id.descriptionTextView);
        TextView priceTextView = rowView.findViewById(R.id.priceTextView);
        View minusBtn = rowView.findViewById(R.id.minusBtn);
        View plusBtn = rowView.findViewById(R.id.plusBtn);
        View minusIcon = rowView.findViewById(R.id.minusIcon);
        View plusIcon = rowView.findViewById(R.id.plusIcon);

        Product.ProductVariant productVariant = (Product.ProductVariant) getItem(position);

        if(priceEnabled) {
            colorLayer.setVisibility(View.VISIBLE);
            colorLayer.setBackgroundColor(ColorPickerPanelView.parseColor(productVariant.getColor()));
            // Alpha 90 out of 255 lets the variant colour show as a light tint.
            colorLayer.getBackground().setAlpha(90);
        } else {
            colorLayer.setVisibility(View.GONE);
        }
        descriptionTextView.setText(Utility.replaceNewlines(productVariant.getName()));
        // A non-zero factor is shown as the price when prices are enabled, and the description
        // then gets one line instead of two.
        if (productVariant.getFactor() != 0.0 && priceEnabled && Setting.SHOW_PRODUCT_PRICES.getBoolean()) {
            priceTextView.setVisibility(View.VISIBLE);
            String priceText = Utility.formatRounded(productVariant.getFactor(),
                    6, Utility.TWO_TO_SIX_DECIMAL_FORMAT);
            priceText += " " + currency;
            priceTextView.setText(priceText);
            priceTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            descriptionTextView.setMaxLines(1);
        } else {
            priceTextView.setVisibility(View.GONE);
            descriptionTextView.setMaxLines(2);
        }
        button.setEnabled(editable);
        button.setOnClickListener(selectListener);
        // The tag tells the shared selectListener which variant was pressed; the checked state
        // comes from the selection bits, not from the button.
        button.setTag(productVariant);
        button.setChecked(selection.get(position));

        // Plus and minus appear only for variants printed on the deposit voucher, and only when
        // prices are enabled and the adapter is editable.
        if (productVariant.isPrintOnDepositVoucher()
                && priceEnabled && editable) {
            minusBtn.setVisibility(View.VISIBLE);
            plusBtn.setVisibility(View.VISIBLE);
            minusIcon.setVisibility(View.VISIBLE);
            plusIcon.setVisibility(View.VISIBLE);
            minusBtn.setOnClickListener(minusListener);
            plusBtn.setOnClickListener(plusListener);
            minusBtn.setTag(productVariant);
            plusBtn.setTag(productVariant);
        } else {
            minusBtn.setVisibility(View.GONE);
            plusBtn.setVisibility(View.GONE);
            minusIcon.setVisibility(View.GONE);
            plusIcon.setVisibility(View.GONE);
        }

        return rowView;
    }

    private final View.OnClickListener selectListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final Product.ProductVariant variant = (Product.ProductVariant)view.getTag();
            // A view with no variant tag is ignored; the same guard is in the minus and plus
            // listeners.
            if (variant == null) {
                return;
            }
            listener.onSelect(variant);
        }
    };

    private final View.OnClickListener minusListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final Product.ProductVariant variant = (Product.ProductVariant)view.getTag();
            if (variant == null) {
                return;
            }
            listener.onDecrement(variant);
        }
    };

    private final View.OnClickListener plusListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final Product.ProductVariant variant = (Product.ProductVariant)view.getTag();
            if (variant == null) {
                return;
            }
            listener.onIncrement(variant);
        }
    };
}

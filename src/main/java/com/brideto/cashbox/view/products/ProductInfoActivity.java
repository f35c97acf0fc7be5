/*
 * Shows a read-only detail screen for one product, looked up by the "productid" intent extra.
 * onCreate loads the product and closes the screen at once when none is found. Otherwise it binds
 * the views and calls populateViews, which fills them with the product's image, number, texts,
 * price at the requested price level, tax, deposit, memo and variants. The print button appears
 * only when a print template is configured and the license edition level is 2. Clicking it hands
 * the product to PrintManager.
 */
package com.brideto.cashbox.view.products;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brideto.cashbox.model.devices.printer.PrintManager;
import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonWithScaledImage;

import app.model.LicenseManager;
import app.model.Product;
import app.model.Setting;

import app.util.ImageHelper;
import app.util.Utility;

import app.dialogs.BaseThemedActivity;

public class ProductInfoActivity extends BaseThemedActivity {
    private Product product = null;
    /**
     * Taken from the "priceLevel" intent extra, 1 when absent, and passed to getPrice together
     * with 0.
     */
    private int priceLevel;
    private TextView titleTextView;
    private ImageView productImageView;
    private TextView productNumberTextView;
    private TextView productGroupTextView;
    private TextView productTextView;
    private TextView salesPriceView;
    private TextView salesPrice2View;
    private TextView memoTextView;
    private TextView variantsView;
    private ButtonWithScaledImage printButton;

    /**
     * Reads product and every view field without null checks, so it must run only after onCreate
     * has loaded the product and bound all views.
     */
    private void populateViews() {
        // Image
        if (product.getImagePath().length() > 0) {
            // The image is shown only when the product has an image path, loaded at 100 by 100;
            // GONE otherwise removes its space from the layout.
            productImageView.setVisibility(View.VISIBLE);
            productImageView.setImageBitmap(ImageHelper.loadImage(ProductInfoActivity.this,
                    product.getImagePath(), 100, 100));
        }
        else {
            productImageView.setVisibility(View.GONE);
        }
        // Product Number
        if (product.getProductNumber().length() > 0) {
            // Like the image, the product number row collapses entirely when the number is empty.
            productNumberTextView.setVisibility(View.VISIBLE);
            productNumberTextView.setText(product.getProductNumber());
        }
        else {
            productNumberTextView.setVisibility(View.GONE);
        }
        // Title
        titleTextView.setText(product.getTextShort());

        // Group
        productGroupTextView.setText(getString(R.string.lbl_productGroup) + " " + product.getProductGroup().getLabel());

        // Text

        if (product.getTextLong().length() > 0)
             productTextView.setText(product.getTextLong());
        else productTextView.setText(product.getTextShort());

        // Prices / Taxes
        salesPriceView.setText(Utility.formatRounded(product.getPrice(priceLevel, 0),
                2, Utility.TWO_DECIMAL_FORMAT) + " "
                + Setting.CURRENCY.getValue());
        // With alternative tax handling 0, a single rate is shown. Otherwise both rates appear,
        // each followed by its configured label in parentheses. For rates 19 and 7 this gives the
        // VAT label, "19%", label 1, then ", " and "7%" with label 2.
        String text = "";
        if (Setting.TAX_ALTERNATIVE_HANDLING.getIntValue() == 0) {
            text = getString(R.string.lbl_VAT) + " " + Utility.formatRounded(product.getTaxPercentage(),
                    2, Utility.UP_TO_TWO_DECIMAL_FORMAT) + "%";
        }
        else {
            text = getString(R.string.lbl_VAT)
                    + " " + Utility.formatRounded(product.getTaxPercentage(), 2,
                    Utility.UP_TO_TWO_DECIMAL_FORMAT)+"% (" + Setting.TAX_ALTERNATIVE_LABEL1.getValue() + ")"
                    + ", " + Utility.formatRounded(product.getTaxPercentage2(), 2,
                    Utility.UP_TO_TWO_DECIMAL_FORMAT)+"% (" + Setting.TAX_ALTERNATIVE_LABEL2.getValue() + ")";
        }
        // Any non-zero deposit, negative ones included, is appended on a new line as an amount
        // with the currency.
        if (product.getDepositPrice() != 0) {
            text += "\n" + getString(R.string.lbl_deposit) + " "
                    + Utility.formatRounded(product.getDepositPrice(),
                    2, Utility.TWO_DECIMAL_FORMAT) + " "
                    + Setting.CURRENCY.getValue();
        }
        salesPrice2View.setText(text);
        salesPrice2View.setText(text);

        // Memo
        memoTextView.setText(product.getMemoText());

        // Variants
        String info = "";
        // Each variant gets its own line: a middle dot plus the name, truncated with an ellipsis
        // at 30 characters. A non-zero factor follows as a two-decimal amount with the currency,
        // so a variant with factor 0 shows its name only.
        for (Product.ProductVariant productVariant: product.getVariants()) {
            info += (info.length() > 0 ? "\n" : "");
            info += Utility.truncateWithEllipsis("\u00B7 " + productVariant.getName(), 30, true, true);
            info += (productVariant.getFactor() != 0.0 ? " (" + Utility.formatRounded(productVariant.getFactor(), 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue() + ")" : "");
        }
        // The heading is added only when at least one variant exists; with none, variantsView is
        // not touched and keeps the text from the layout.
        if (info.length() > 0) {
            info = getString(R.string.lbl_productVariants) + ":\n" + info;
            variantsView.setText(info);
        }

        // Print
        if (Setting.PRODUCT_INFO_PRINT_TEMPLATE.getValue().trim().length() != 0 &&
                LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2) {
            printButton.setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE rather than GONE, so the button keeps its place in the layout when
            // printing is not offered.
            printButton.setVisibility(View.INVISIBLE);
        }
    }

    // onClick Handler...
    public void onCloseBtnClick(View view) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.enableThemeOverlay();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_info);

        // A missing extra yields id -1. Finishing and returning here, before any view is bound,
        // keeps populateViews from ever running without a product.
        product = Product.getById(getIntent().getLongExtra("productid", -1));
        if(product == null || product.getId() == -1) {
            finish();
            return;
        }
        priceLevel = getIntent().getIntExtra("priceLevel", 1);

        titleTextView = findViewById(R.id.titleTextView);
        productImageView = findViewById(R.id.productImageView);
        productNumberTextView = findViewById(R.id.productNumberTextView);
        productGroupTextView = findViewById(R.id.productGroupTextView);
        productTextView = findViewById(R.id.productTextView);
        salesPriceView = findViewById(R.id.productSalesPriceView);
        salesPrice2View = findViewById(R.id.productSalesPrice2View);
        memoTextView = findViewById(R.id.productMemoTextView);
        variantsView = findViewById(R.id.productVariantsView);
        printButton = findViewById(R.id.printBtn);

        populateViews();
    }

    /**
     * Prints the product loaded in onCreate; the button is only visible under the template and
     * edition check in populateViews.
     */
    public void onPrintBtnClick(View view) {
        PrintManager.printProductInfo(product);
    }
}

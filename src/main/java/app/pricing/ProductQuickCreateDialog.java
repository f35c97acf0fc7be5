/*
 * Collects the minimum fields for a new product (number, name, group, sales price and up to two
 * tax rates) and builds a Product from them. The outcome is reported through resultCode: -1 until
 * a button acts, 1 when a product was created, and 2 on cancel. A product counts as created when
 * built directly, after confirming missing values, or after returning from the full product
 * screen. Callers read getResultCode and getProduct after the dialog closes. Picking a group
 * pre-fills the tax inputs with any rate that all products of that group share.
 */
package app.pricing;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.cashbox.view.products.ProductsActivity;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.NumberPickerWithLabel;

import app.db.DbManager;
import app.devices.printing.ContextManager;
import app.ui2.BaseActivity;
import app.model.BaseEntity;
import app.model.RecordType;
import app.model.Product;
import app.model.ProductGroup;
import app.model.Setting;
import app.model.TaxModes;
import app.ui2.ActionDialog;
import app.ui2.ActivityResultListener;
import app.ui2.ImmersiveDialog;
import app.util.Utility;

import java.util.List;

public class ProductQuickCreateDialog extends ImmersiveDialog {
    private BaseActivity activity;
    private int resultCode = -1;
    /**
     * The product last built by collectProduct. It stays null if the dialog is cancelled before
     * any build.
     */
    private Product product = null;

    private EditTextWithLabel productNumberInput; // Artikelnummer
    private EditTextWithLabel productTextShortInput; // Artikelname
    private SelectionButtonWithLabel productGroupEditSpinner;
    private NumberPickerWithLabel salesPriceInput;
    private NumberPickerWithLabel taxPercentageInput;
    private NumberPickerWithLabel taxPercentage2Input;

    private TextView moreButton;
    private ButtonWithScaledImage createButton;
    private ButtonWithScaledImage cancelButton;

    public ProductQuickCreateDialog(BaseActivity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_product_quickcreate);

        this.activity = activity;
        productNumberInput = (EditTextWithLabel) findViewById(R.id.productNumberInput);
        productTextShortInput = (EditTextWithLabel) findViewById(R.id.productTextShortInput);
        productGroupEditSpinner = (SelectionButtonWithLabel) findViewById(R.id.productGroupEditSpinner);
        salesPriceInput = (NumberPickerWithLabel) findViewById(R.id.salesPriceInput);
        taxPercentageInput = (NumberPickerWithLabel) findViewById(R.id.taxPercentageInput);
        taxPercentage2Input = (NumberPickerWithLabel) findViewById(R.id.taxPercentage2Input);
        moreButton = (TextView) findViewById(R.id.moreBtn);
        createButton = (ButtonWithScaledImage) findViewById(R.id.createBtn);
        cancelButton = (ButtonWithScaledImage) findViewById(R.id.cancelBtn);

        productGroupEditSpinner.setEntities(RecordType.PRODUCTGROUP, ProductGroup.getAll(), ProductGroup.findById(-1));
        // Price and tax inputs start at 0 with stepper buttons hidden and two decimal places. The
        // create check treats 0 as missing.
        salesPriceInput.setButtonsVisible(false);
        salesPriceInput.setValue(0, false, true);
        salesPriceInput.setSuffixText(Setting.CURRENCY.getValue());
        salesPriceInput.setNumberOfAllowedDecimalPlaces(2);
        salesPriceInput.setOutputFormatter(Utility.TWO_DECIMAL_FORMAT);

        taxPercentageInput.setButtonsVisible(false);
        taxPercentageInput.setValue(0, false, true);
        taxPercentageInput.setSuffixText("%");
        taxPercentageInput.setNumberOfAllowedDecimalPlaces(2);
        taxPercentage2Input.setButtonsVisible(false);
        taxPercentage2Input.setValue(0, false, true);
        taxPercentage2Input.setSuffixText("%");
        taxPercentage2Input.setNumberOfAllowedDecimalPlaces(2);

        // Tax mode 0 hides both tax inputs. Otherwise, alternative mode 0 keeps one input with the
        // plain label, and any other alternative mode shows two inputs labelled with
        // TAX_ALTERNATIVE_LABEL1 and TAX_ALTERNATIVE_LABEL2. collectProduct still reads hidden
        // inputs, so their current value is stored.
        if (TaxModes.getTaxMode() != 0) {
            if (TaxModes.getTaxAlternativeMode() == 0) {
                this.taxPercentage2Input.setVisibility(View.GONE);
                this.taxPercentageInput.setLabel(ContextManager.getString(R.string.lbl_taxPercentage));
            } else {
                this.taxPercentageInput.setLabel(ContextManager.getString(R.string.lbl_taxPercentageShort) + " " + Setting.TAX_ALTERNATIVE_LABEL1.getValue());
                this.taxPercentage2Input.setLabel(ContextManager.getString(R.string.lbl_taxPercentageShort) + " " + Setting.TAX_ALTERNATIVE_LABEL2.getValue());
            }
        } else {
            this.taxPercentageInput.setVisibility(View.GONE);
            this.taxPercentage2Input.setVisibility(View.GONE);
        }

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds the product from the current fields before leaving, so the full product
                // screen opens on its id.
                Product product = collectProduct();
                Intent intent = new Intent(activity, ProductsActivity.class);
                intent.putExtra("productID", product.getId());
                activity.startActivityForResult(intent, 999900010);
                // Any result from the started activity counts as a creation. The request and
                // result codes passed in are not checked: resultCode becomes 1 and the dialog
                // closes.
                activity.setResultListener(new ActivityResultListener() {
                    @Override
                    public void onActivityResult(int requestCode, int resultCode, Intent data) {
                        ProductQuickCreateDialog.this.resultCode = 1;
                        ProductQuickCreateDialog.this.dismiss();
                    }
                });
            }
        });

        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String message = "";
                // Collects warnings instead of blocking. A zero price adds one line, and a zero
                // rate in any visible tax input adds another.
                if (salesPriceInput.getValue(false) == 0) {
                    message += ContextManager.getString(R.string.txt_productCreatePriceMissing);
                }
                // && binds tighter than ||, so this reads as (first input visible and 0) or
                // (second input visible and 0).
                if (taxPercentageInput.getVisibility() == View.VISIBLE && taxPercentageInput.getValue(false) == 0 || (taxPercentage2Input.getVisibility() == View.VISIBLE && taxPercentage2Input.getValue(false) == 0)) {
                    message += (message.length() > 0 ? "\n" : "") + ContextManager.getString(R.string.txt_productCreateTaxPercentageMissing);
                }
                // With warnings, such as price 0 and first tax 0, the message holds both lines
                // plus the continue prompt. The product is built only if the confirmation dialog
                // ends with result code 3.
                if (message.length() > 0) {
                    message += "\n" + ContextManager.getString(R.string.txt_productCreateContinue);
                    ActionDialog actionDialog = new ActionDialog(activity);
                    actionDialog.setMessage(message);
                    actionDialog.setActionButtonTextRes(R.string.lbl_productCreate);
                    actionDialog.setNeutralButtonTextRes(R.string.lbl_cancel);
                    actionDialog.setOnDismissListener(new OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (actionDialog.getResultCode() == 3) {
                                collectProduct();
                                ProductQuickCreateDialog.this.resultCode = 1;
                                ProductQuickCreateDialog.this.dismiss();
                            }
                        }
                    });
                    actionDialog.show();
                } else {
                    // With no warnings, the product is built and the dialog closes at once.
                    collectProduct();
                    ProductQuickCreateDialog.this.resultCode = 1;
                    ProductQuickCreateDialog.this.dismiss();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel leaves product as it was and only records result 2.
                ProductQuickCreateDialog.this.resultCode = 2;
                ProductQuickCreateDialog.this.dismiss();
            }
        });


        // Bei Gruppenwechsel die gemeinsamen Steuersätze der Artikel dieser Gruppe übernehmen
        productGroupEditSpinner.setOnSelectionChangedListener(new SelectionButtonWithLabel.SelectionChangedListener() {
            @Override
            public void onSelectionChanged(List selection) {
                // Only a selected group whose id is not -1 triggers the tax pre-fill.
                if (productGroupEditSpinner.getSelectedEntity(false).getId() != -1) {
                    ProductQuickCreateDialog.this.updatePricesFromGroup();
                }
            }

            @Override
            public void onSelectionCleared() {
            }
        });
    }


    /**
     * Each call creates a fresh Product via createNew, fills it from the inputs and replaces the
     * product field. With no group selected, group id -1 is stored. Price and both tax values are
     * read even when their inputs are hidden.
     */
    private Product collectProduct() {
        product = Product.createNew();
        product.setProductType(Product.ProductType.PRODUCT_STANDARD);
        product.setProductNumber(this.productNumberInput.getText().toString());
        product.setTextShort(productTextShortInput.getText().toString());

        ProductGroup productGroup = (ProductGroup) productGroupEditSpinner.getSelectedEntity(true);
        if (productGroup == null) {
            product.setGroupId(-1);
        } else {
            product.setGroupId(productGroup.getId());
        }

        product.setSalesPrice(salesPriceInput.getValue(true));
        product.setTaxPercentage(taxPercentageInput.getValue(true));
        product.setTaxPercentage2(taxPercentage2Input.getValue(true));

        DbManager.postProcessData();
        return product;
    }


    /**
     * Finds a tax rate that every product of the selected group shares, tracked separately for
     * both rates, with -1 meaning "no value yet" or "mixed". The first product sets the candidate,
     * and a later different rate sets it to -1 and keeps the mixed flag on for the rest of the
     * loop. Rates 19, 19, 7 end at -1 and the input is left alone, while rates 7, 7 fill in 7. An
     * empty group or no selection changes nothing.
     */
    private void updatePricesFromGroup() {
        ProductGroup group = (ProductGroup) productGroupEditSpinner.getSelectedEntity(false);
        if (group == null) {
            return;
        }
        double taxPercentage = -1;
        double taxPercentage2 = -1.0d;
        boolean mixed = false;
        boolean mixed2 = false;
        for (Product p : (List<Product>) Product.getByGroup(group)) {
            if (mixed) {
                taxPercentage = -1.0d;
            } else if (taxPercentage < 0) {
                taxPercentage = p.getTaxPercentage();
            } else {
                if (taxPercentage != p.getTaxPercentage()) {
                    taxPercentage = -1.0d;
                    mixed = true;
                }
            }
            if (mixed2) {
                taxPercentage2 = -1.0d;
            } else if (taxPercentage2 < 0.0d) {
                taxPercentage2 = p.getTaxPercentage2();
            } else {
                if (taxPercentage2 != p.getTaxPercentage2()) {
                    taxPercentage2 = -1.0d;
                    mixed2 = true;
                }
            }
        }
        // An input is overwritten only when a shared rate was found.
        if (taxPercentage >= 0) {
            this.taxPercentageInput.setValue(taxPercentage, false, true);
        }
        if (taxPercentage2 >= 0.0d) {
            this.taxPercentage2Input.setValue(taxPercentage2, false, true);
        }
    }

    public Product getProduct() {
        return product;
    }

    public int getResultCode() {
        return resultCode;
    }

    /**
     * An id of -1 selects the first group from getAll, or nothing when there are no groups. Any
     * other id is looked up. The tax pre-fill then runs directly, without the id check of the
     * selection listener.
     */
    public void setProductGroupId(long productGroupId) {
        if (productGroupId == -1) {
            List allGroups = ProductGroup.getAll();
            if (allGroups.size() > 0) {
                productGroupEditSpinner.setSelectedEntity((BaseEntity) allGroups.get(0), true);
            }
        } else {
            productGroupEditSpinner.setSelectedEntity(ProductGroup.findById(productGroupId), true);
        }
        updatePricesFromGroup();
    }

    /**
     * The same text fills both the product number and the short name.
     */
    public void setProductText(String productText) {
        this.productNumberInput.setText(productText);
        this.productTextShortInput.setText(productText);
    }
}

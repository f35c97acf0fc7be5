/*
 * Edits one product variant that belongs to a shared list of variants. bind stores the variant and
 * the list, and updateScreen copies the variant's values into the fields. saveScreen writes the
 * field values back onto the variant object before every action that reads them: closing, the
 * group selection and the color picker. Variants that share a sort order other than -1 form a
 * group; the group dialog renumbers that group through assignGroupNumber, and a color change is
 * copied to every member. Closing by button or back key dismisses only when the name does not
 * overlap another variant's name, and the license decides which fields are shown.
 */
package app.pricing;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.cashbox.view.general.colorpicker.ColorPickerDialog;
import com.brideto.cashbox.view.general.colorpicker.ColorPickerPanelView;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.SwitchWithLabel;

import app.devices.printing.ContextManager;
import app.dialogs.BaseThemedActivity;
import app.dialogs.CheckableListAdapter;
import app.dialogs.SelectionDialog;
import app.model.LicenseManager;
import app.model.Product.ProductVariant;
import app.model.Setting;
import app.model.TaxModes;
import app.ui2.ImmersiveDialog;
import app.ui2.ToastHelper;
import app.util.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * bind must be called before the dialog is shown, because the close, back, group and color
 * handlers all dereference variant and variants without a null check.
 */
public class VariantEditDialog extends ImmersiveDialog {

    // UI elements
    private Context context;

    private EditTextWithLabel descriptionField;
    private EditTextWithLabel salesPriceField;
    private SelectionButtonWithLabel variantGroupButton;
    private SwitchWithLabel internalSwitch;
    private SwitchWithLabel multipleBookingSwitch;
    private SwitchWithLabel negativeBookingSwitch;
    private ColorPickerPanelView colorPicker;
    private ButtonWithScaledImage closeButton;


    // data objects
    private ProductVariant variant = null;
    /**
     * The list passed to bind, which getVariants returns unchanged; all edits are made on the
     * variant objects inside it.
     */
    private List<ProductVariant> variants = null;


    public VariantEditDialog(Context context) {
        super(context);
        this.context = context;
        // Android requires window features to be requested before setContentView, so this call
        // must stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // include for not using any title at all
        setContentView(R.layout.fragment_productvariant_edit_dialog);

        descriptionField = (EditTextWithLabel) findViewById(R.id.descriptionEditText);
        salesPriceField = (EditTextWithLabel) findViewById(R.id.salesPriceEditText);
        variantGroupButton = (SelectionButtonWithLabel) findViewById(R.id.variantGroupSelectionBtn);
        internalSwitch = (SwitchWithLabel) findViewById(R.id.isInternalSwitch);
        multipleBookingSwitch = (SwitchWithLabel) findViewById(R.id.isMultipleBookingSwitch);
        negativeBookingSwitch = (SwitchWithLabel) findViewById(R.id.isNegativeBookingSwitch);
        colorPicker = (ColorPickerPanelView) findViewById(R.id.colorPicker);

        closeButton = (ButtonWithScaledImage) findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The context must be a BaseThemedActivity or the cast throws; when hideKeyboard
                // returns true nothing else happens, so a second click is needed to save and
                // close.
                if (!((BaseThemedActivity) context).hideKeyboard(true)) {
                    // Saving comes first because isNameUnique reads the name from the variant, not
                    // from the field; when the name is rejected the dialog stays open, but the
                    // rejected name is already written to the variant.
                    saveScreen();
                    if (isNameUnique()) {
                        dismiss();
                    }
                }

            }
        });


        multipleBookingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking or unchecking multiple booking shows or hides the negative-booking
                // switch.
                applyEditionVisibility();
            }
        });
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                // Back runs the same save-and-check as the close button but skips the keyboard
                // check, and it returns true even when the name is rejected, so back never closes
                // the dialog past a name conflict.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    saveScreen();
                    if (isNameUnique()) {
                        dismiss();
                    }
                    return true;
                }
                return false;
            }
        });

        variantGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving before the list is built keeps the typed values, since the dismiss
                // handler below calls updateScreen, which rewrites every field from the variant.
                saveScreen();

                // Selektion herauslesen und Variantengruppe setzen
                final List<String> variantNameList = new ArrayList<String>();
                // The edited variant is left out of the choices because it is always added to the
                // group afterwards.
                for (ProductVariant productVariant : variants) {
                    if (productVariant != variant) {
                        variantNameList.add(productVariant.getName());
                    }
                }

                final SelectionDialog selectionDialog = new SelectionDialog(context);
                selectionDialog.setCloseVisible(true);
                selectionDialog.setSelectButtonsVisible(true);
                selectionDialog.setMultiSelect(true);
                selectionDialog.setTitle(R.string.lbl_productVariantGroupLabel);
                selectionDialog.setAdapter(new CheckableListAdapter(getContext(), variantNameList));
                // Marks the current group members as preselected by looking up each member's name
                // in the choice list. The edited variant also matches the sort order, but its name
                // was excluded, so it marks nothing.
                if (variant.getSortOrder() != -1) {
                    for (ProductVariant productVariant : variants) {
                        if (productVariant.getSortOrder() == variant.getSortOrder()) {
                            for (int entryIndex = 0; entryIndex < variantNameList.size(); entryIndex++) {
                                if (variantNameList.get(entryIndex).equals(productVariant.getName())) {
                                    selectionDialog.setSelectedPosition(entryIndex);
                                    break;
                                }
                            }
                        }
                    }
                }

                selectionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Selected names are mapped back to variants by name, so two variants with
                        // the same name are both added when that name is chosen.
                        List<?> selectedVariants = selectionDialog.getSelectedItems();
                        List<ProductVariant> selectedVariantsEntities = new ArrayList<ProductVariant>();
                        for (Object selectedVariant : selectedVariants) {
                            for (ProductVariant productVariant : variants) {
                                if (productVariant.getName().equals(selectedVariant)) {
                                    selectedVariantsEntities.add(productVariant);
                                }
                            }
                        }
                        // The edited variant always joins. Choosing nothing therefore gives a
                        // one-element list, which assignGroupNumber treats as leaving the group.
                        selectedVariantsEntities.add(variant);
                        assignGroupNumber(selectedVariantsEntities);
                        updateScreen();
                    }
                });
                selectionDialog.show();
            }
        });

        colorPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveScreen();
                final ColorPickerDialog colorPickerDialog = new ColorPickerDialog(context);
                colorPickerDialog.setColorHex(variant.getColor());
                colorPickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The picked color goes to the edited variant first and is then copied to
                        // every variant with the same group number.
                        variant.updateColor(colorPickerDialog.getSelectedColorHex());
                        // change the color for all, which are in the same group
                        if (variant.getSortOrder() != -1) {
                            for (ProductVariant productVariant : variants) {
                                if (productVariant.getSortOrder() == variant.getSortOrder()) {
                                    productVariant.updateColor(variant.getColor());
                                }
                            }
                        }

                        updateScreen();
                    }
                });
                colorPickerDialog.show();
            }
        });

        applyEditionVisibility();
    }

    /**
     * Dissolves the edited variant's old group by setting -1 on every variant holding its number,
     * then gives all passed variants the lowest positive number no variant uses. An empty list
     * returns before anything changes; a single variant only leaves its old group. Example: orders
     * 1,1,2,-1; editing a 1 and choosing the -1 variant clears group 1 to give -1,-1,2,-1, and 1
     * is then free for the two chosen variants.
     */
    private void assignGroupNumber(List<ProductVariant> variants) {
        if (variants.size() == 0) {
            return;
        }

        int oldNumber = variant.getSortOrder();
        for (ProductVariant productVariant : this.variants) {
            if (productVariant.getSortOrder() == oldNumber) {
                productVariant.updateSortOrder(-1);
            }
        }

        if (variants.size() == 1) {
            return;
        }

        // find the lowest group number not used by any variant yet
        int newNumber = 1;
        // When every number up to the bound is taken, the search ends at 9999999 and that value is
        // assigned.
        while (newNumber < 9999999) {
            boolean numberIsFree = true;
            for (ProductVariant productVariant : this.variants) {
                if (productVariant.getSortOrder() == newNumber) {
                    numberIsFree = false;
                    break;
                }
            }
            if (numberIsFree) {
                break;
            }
            newNumber++;
        }

        // The loop variable hides the field; this loop updates the passed list, not only the
        // edited variant.
        for (ProductVariant variant : variants) {
            variant.updateSortOrder(newNumber);
        }
    }

    /**
     * Removes spaces after each line break and at the very start, merges runs of line breaks and
     * runs of spaces. Spaces before a line break or at the end remain. Example: "  Big \n\n  Cup"
     * becomes "Big \nCup".
     */
    private String normalizeText(String text) {
        text = text.replaceAll("\n *", "\n");
        text = text.replaceAll("^ *", "");
        text = text.replaceAll("\n+", "\n");
        text = text.replaceAll(" +", " ");
        return text;
    }

    /**
     * The full set of fields appears only for edition level 2 with at least the VERSION_3_4
     * license; otherwise only the description and the internal switch are visible.
     */
    private void applyEditionVisibility() {
        if (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2
                && LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_4)) {
            salesPriceField.setVisibility(View.VISIBLE);
            variantGroupButton.setVisibility(View.VISIBLE);
            internalSwitch.setVisibility(View.VISIBLE);
            multipleBookingSwitch.setVisibility(View.VISIBLE);
            // The negative-booking switch is shown only when multiple booking reads as checked.
            if (multipleBookingSwitch.isCheckedAndResetSilent(false)) {
                negativeBookingSwitch.setVisibility(View.VISIBLE);
            } else {
                negativeBookingSwitch.setVisibility(View.GONE);
            }
            colorPicker.setVisibility(View.VISIBLE);
        } else {
            salesPriceField.setVisibility(View.GONE);
            variantGroupButton.setVisibility(View.GONE);
            internalSwitch.setVisibility(View.VISIBLE);
            multipleBookingSwitch.setVisibility(View.GONE);
            negativeBookingSwitch.setVisibility(View.GONE);
            colorPicker.setVisibility(View.GONE);
        }
    }

    /**
     * Both names are trimmed and padded with one space, and the check is for containment in either
     * direction. This rejects exact duplicates and also a name that appears as whole words inside
     * another. Example: " Large " is inside " Extra Large ", so it fails, while " Cup " is not
     * inside " Cups ". Only the first conflict is reported, with $1 and $2 in the message
     * replaced.
     */
    private boolean isNameUnique() {
        String name = " " + variant.getName().trim() + " ";
        for (ProductVariant productVariant : variants) {
            if (variant == productVariant) {
                continue;
            }
            String otherName = " " + productVariant.getName().trim() + " ";
            if (name.contains(otherName) || otherName.contains(name)) {
                String message = getContext().getString(R.string.txt_productVarianttextNotUnique);
                ToastHelper.showMessageText(getContext(), message.replace("$1", name.trim()).replace("$2", otherName.trim()));
                return false;
            }
        }
        return true;
    }

    /**
     * The three switches map to printOnVoucher, printOnDepositVoucher and enabled, and
     * updateScreen reads the same three back into the same switches, so the two methods must
     * change together.
     */
    private void saveScreen() {
        variant.updateName(normalizeText(descriptionField.getText().toString()));
        // Text that cannot be parsed as a price is stored as 0.0.
        variant.updateFactor(Utility.parseDoubleOrDefault(salesPriceField.getText().toString(), 0.0));
        variant.updatePrintOnVoucher(internalSwitch.isCheckedAndResetSilent(true));
        variant.updatePrintOnDepositVoucher(multipleBookingSwitch.isCheckedAndResetSilent(true));
        variant.updateEnabled(negativeBookingSwitch.isCheckedAndResetSilent(true));
        variant.updateColor(colorPicker.getColorString(true));
    }

    private void updateScreen() {
        if (variant == null) {
            return;
        }
        descriptionField.setTextKeepSelection(variant.getName(), true);
        // The factor is shown rounded to six decimals, with at least two.
        salesPriceField.setTextKeepSelection(Utility.formatRounded(variant.getFactor(), 6, Utility.TWO_TO_SIX_DECIMAL_FORMAT), true);
        salesPriceField.setSuffixText(Setting.CURRENCY.getValue());
        internalSwitch.setCheckedQuietly(variant.isPrintOnVoucher(), true);
        multipleBookingSwitch.setCheckedQuietly(variant.isPrintOnDepositVoucher(), true);
        negativeBookingSwitch.setCheckedQuietly(variant.isEnabled(), true);
        colorPicker.setColor(ColorPickerPanelView.parseColor(variant.getColor()));
        colorPicker.setColorString(variant.getColor());

        // Tax mode 1 labels the price as including VAT, mode 2 as VAT added, and any other mode as
        // the plain sales price.
        switch (TaxModes.getTaxMode()) {
            default:
                salesPriceField.setLabel(ContextManager.getString(R.string.lbl_productSalesPrice));
                break;
            case 1:
                salesPriceField.setLabel(ContextManager.getString(R.string.lbl_productSalesPrice) + " " + ContextManager.getString(R.string.lbl_inclusive) + " " + ContextManager.getString(R.string.lbl_VAT));
                break;
            case 2:
                salesPriceField.setLabel(ContextManager.getString(R.string.lbl_productSalesPrice) + " " + ContextManager.getString(R.string.lbl_additionally) + " " + ContextManager.getString(R.string.lbl_VAT));
                break;
        }

        // The group button lists the other members of the variant's group, comma separated.
        // Example: grouped "Small" and "Large" shows "Large" while "Small" is edited; ungrouped
        // variants show an empty text.
        String variantList = "";
        if (variants != null) {
            for (ProductVariant productVariant : variants) {
                if (productVariant.getSortOrder() != -1 && productVariant.getSortOrder() == variant.getSortOrder() && productVariant != variant) {
                    variantList += (variantList.length() > 0 ? ", " : "") + productVariant.getName();
                }
            }
        }
        variantGroupButton.setText(variantList);
    }

    public List<ProductVariant> getVariants() {
        return variants;
    }

    public void bind(List<ProductVariant> variants, ProductVariant variant) {
        this.variant = variant;
        this.variants = variants;
        updateScreen();
        // Runs after updateScreen so the negative-booking switch follows the multiple-booking
        // state that was just loaded.
        applyEditionVisibility();
    }

}

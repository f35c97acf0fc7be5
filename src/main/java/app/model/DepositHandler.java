/*
 * Maintains deposit handling for products through an internal product group with id -100. Enabling
 * it turns the setting on and builds that group, plus one negative-priced deposit-return product
 * for each distinct deposit amount and tax-rate pair that visible products use. Disabling it turns
 * the setting off and hides the group, but leaves its products as they are. ProductGroup.findById
 * signals a missing group with an id of -1.
 */
package app.model;

import com.brideto.cashbox.samposone.R;

import app.devices.printing.ContextManager;
import app.devices.printing.ObjectStatus;
import app.util.Utility;

import java.util.ArrayList;
import java.util.List;

public abstract class DepositHandler {

    public static void disableDeposit() {
        Setting.ENABLE_DEPOSIT_HANDLING.setBoolean(false);
        ProductGroup depositGroup = ProductGroup.findById(-100);
        if (depositGroup.getId() != -1) {
            depositGroup.setStatus(ObjectStatus.INVISIBLE);
            // Produkte der Deposit-Artikelgruppe lassen wir so wie sie sind.
        }
    }

    public static void enableDeposit() {
        Setting.ENABLE_DEPOSIT_HANDLING.setBoolean(true);
        DepositHandler.updateDepositProducts();
    }

    /**
     * erzeugt bei aktivierter Pfandverwaltung (Setting.ENABLE_DEPOSIT_HANDLING) eine interne Artikelgruppe
     * für Pfandartikel und für jede Kombination aus Pfandbetrag und Steuersätzen der sichtbaren Artikel
     * einen internen Artikel für zurückgegebenes Pfand.
     * @return true, wenn etwas angelegt wurde
     */
    public static boolean updateDepositProducts() {
        // Nothing is created while deposit handling is off, so the method can be called freely
        // after product edits.
        if (Setting.ENABLE_DEPOSIT_HANDLING.getBoolean() == false) {
            return false;
        }
        boolean bRet = false;
        // With no product groups at all, ungrouped products (group id -1) are moved to a new
        // default group first.
        if (ProductGroup.getAll().size() == 0) {
            // Artikel ohne Gruppe einer neuen Standardgruppe zuordnen
            ProductGroup prodGroup = ProductGroup.createNew();
            prodGroup.setText(ContextManager.getString(R.string.lbl_products));
            prodGroup.setBgColor("ff111111");
            prodGroup.setTextColor("ffffffff");
            for (Product product : (List<Product>) Product.getSortedProducts()) {
                if (product.getGroupId() == -1) {
                    product.setGroupId(prodGroup.getId());
                }
            }
            bRet = true;
        }

        // Deposit-Artikelgruppe
        ProductGroup depositGroup = ProductGroup.findById(-100);
        if (depositGroup.getId() == -1) {
            ProductGroup.create(-100, ContextManager.getString(R.string.lbl_depositProductGroupText), 1000);
            bRet = true;
        } else if (depositGroup.getStatus() == ObjectStatus.INVISIBLE) {
            depositGroup.setStatus(ObjectStatus.ACTIVE);
        }
        ArrayList<Product> depositProductList = new ArrayList<>();
        for (Product prod : (List<Product>) Product.getSortedProducts()) {
            if (prod.getGroupId() == -100) {
                depositProductList.add(prod);
            }
        }
        // A copy is walked so that creating products inside the loop cannot disturb the iteration.
        for (Product product : new ArrayList<Product>(Product.getSortedProducts())) {
            // Deposit-return products carry negative deposit prices and so never pass this test
            // themselves.
            if (product.getDepositPrice() > 0) {
                if (product.getStatus() != ObjectStatus.INVISIBLE && product.getProductGroup().getStatus() != ObjectStatus.INVISIBLE) {
                    boolean bFound = false;
                    for (Product depositProduct : depositProductList) {
                        // A match needs the negated deposit and both tax percentages equal. For
                        // example, a 0.25 deposit at 19% is covered by an existing product with
                        // -0.25 at 19%.
                        if (depositProduct.getDepositPrice() == -product.getDepositPrice() &&
                                depositProduct.getTaxPercentage() == product.getTaxPercentage() &&
                                depositProduct.getTaxPercentage2() == product.getTaxPercentage2()) {
                            bFound = true;
                        }
                    }
                    if (bFound == false) {
                        // Pfandprodukt anlegen
                        Product newProd = Product.createNew();
                        newProd.setTextShort(ContextManager.getString(R.string.lbl_depositProductText) +
                                "\n" + Utility.formatRounded(product.getDepositPrice(), 6, Utility.TWO_TO_SIX_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue() +
                                ((TaxModes.getTaxMode() != 0) ? " (" + product.getTaxPercentage() + "%)" : ""));
                        newProd.setGroupId(-100);
                        newProd.setDepositPrice(-product.getDepositPrice());
                        newProd.setTaxPercentage(product.getTaxPercentage());
                        newProd.setTaxPercentage2(product.getTaxPercentage2());
                        newProd.setStatus(ObjectStatus.ACTIVE);
                        // Adding the new product to the list keeps a second product with the same
                        // deposit and taxes from creating a duplicate in this run.
                        depositProductList.add(newProd);
                        bRet = true;
                    }
                }
            }
        }
        return bRet;
    }
}

/*
 * Drives the editing of receipt positions. The open methods check ids, type and return
 * permissions, snapshot the position, then start a type-specific detail screen, optionally wiring
 * a result callback. createPositionState collects licence, permission and product settings into a
 * ChangeListenerHolder of UI flags, and buildPositionInfo turns that holder into a text block.
 * deletePosition finalises a position already marked deleted or rolls it back to its snapshot, and
 * removePosition reopens such a position and drops its snapshots. Both also handle the
 * complementary warehouse position found by ReceiptPositionLookup. applyPositionUpdate compares a
 * position with its snapshot and passes the differences to ReceiptLinePrinter.
 */
package app.payment;

import android.content.Context;
import android.content.Intent;

import com.brideto.cashbox.model.devices.scale.ScaleManager;
import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.main.PosDetailPaymentInOutActivity;
import com.brideto.cashbox.view.main.PosDetailProductActivity;
import com.brideto.cashbox.view.main.PosDetailTransitItemActivity;
import com.brideto.cashbox.view.main.PosDetailWarehouseActivity;

import app.core.AppLog;
import app.db.DbManager;
import app.devices.printing.ContextManager;
import app.devices.printing.ReceiptStatus;
import app.model.AccessLevel;
import app.model.Balance;
import app.model.BalancePosition;
import app.model.ProtocolEntry;
import app.model.ChangeTrackedEntity;
import app.model.Customer;
import app.model.CustomerGroup;
import app.model.Discount;
import app.model.LicenseManager;
import app.model.SettingsMenuItem;
import app.model.Product;
import app.model.ProductGroup;
import app.model.Receipt;
import app.model.ReceiptPosition;
import app.model.ReceiptPositionDiscount;
import app.model.Setting;
import app.model.TaxModes;
import app.model.User;
import app.ui2.BaseActivity;
import app.ui3.ChangeListenerHolder;
import app.util.Message;
import app.util.Utility;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.IntConsumer;

@SuppressWarnings("WeakerAccess")
public abstract class ReceiptPositionHelper
{
    /**
     * One listener instance shared by every call to deletePositionOrRevert; it is handed to
     * restoreSnapshot each time a position is rolled back.
     */
    private static final BiConsumer<ChangeTrackedEntity, ChangeTrackedEntity.Syncable> restoreListener = new ResultBiConsumer();

    /**
     * Takes the same argument pair as restoreListener's BiConsumer type. The arguments must really
     * be a ReceiptPosition and a ReceiptPosition.PositionSnapshot, because applyPositionUpdate
     * casts them without checking.
     */
    public static void processPosition(ChangeTrackedEntity position, ChangeTrackedEntity.Syncable oldPos) {
        applyPositionUpdate(position, oldPos);
    }

    /**
     * The complementary warehouse position is handled first, with its own receipt, and the main
     * position second with d.receipt. The lookup returns null unless the receipt has type 12 and
     * holds another OPEN type-10 position for the same product. In that case the complement step
     * counts as a success.
     */
    public static Message deletePosition(Context context, ChangeListenerHolder d) {
        ReceiptPosition correspondingPosition = ReceiptPositionLookup.findWarehouseComplementaryPosition(d.position);
        Message deleteCorrespondingMsg = correspondingPosition != null ?
            deletePositionOrRevert(context, correspondingPosition, correspondingPosition.getReceipt()) : Message.newSuccess();
        Message deleteMsg = deletePositionOrRevert(context, d.position, d.receipt);
        // The complement's outcome is folded into the main message, so a caller sees a failed
        // complement restore even when the main position succeeded.
        deleteMsg.appendConditional(deleteCorrespondingMsg, true, true);
        return deleteMsg;
    }

    /**
     * löscht eine Position endgültig im Datenbestand, wenn die Position bereits gelöscht ist, bzw. stellt die Position
     * aus einem Snapshot wieder her.
     * @return Message
     */
    private static Message deletePositionOrRevert(Context context, ReceiptPosition position, Receipt receipt) {
        Message message;
        // Three cases: a position already marked deleted (valid, DELETED, status code -2) is
        // released for good. Any other valid position is rolled back to its snapshot. An invalid
        // position is left untouched.
        if(isDeletedPosition(position)) {
            position.release();
            message = Message.newSuccess();

            // The protocol label is built from the receipt number and the position id, for example
            // "<receipt label> 1042 <pos abbr> 7".
            String lbl1 = context.getString(R.string.lbl_receipt) + " " + position.getReceipt().getReceiptNumber()
                + " " + context.getString(R.string.lbl_receiptPosShortAbbr) + " " + position.getId();
            String lbl2 = context.getString(R.string.txt_receiptPositionDiscardProtocol);
            ProtocolEntry.insert3(position.getEntityType(), position.getReceiptId(), lbl1, lbl2);
            
        } else if(position.isValid()) {
            // stelle Position'S/Beleg ggf. wieder her
            if (position.restoreSnapshot(null, restoreListener)) {
                // gelöschte Rabatte endgültig entfernen
                for (ReceiptPositionDiscount discount : position.getDiscounts()) {
                    // Only discounts that carry both DELETED and status code -2 are released.
                    // Discounts in any other state stay attached to the restored position.
                    if (discount.getStatus() == ReceiptStatus.DELETED && discount.getStatusCode() == -2) {
                        discount.release();
                    }
                }
                // Totals are recalculated after the deleted discounts are dropped, so the receipt
                // sums match the restored position instead of the edited one.
                receipt.recalculate();
                message = Message.newSuccess();
            } else {
                AppLog.warn("Procedure_ReceiptPositionEdit.deletePositionIfPossibleOrRevert: could not revert to snapshot for " +
                    "position '" + receipt.getId() + ":" + position.getId() + "'.");
                // A failed restore is reported to the caller but does not stop the post-processing
                // and protocol entry below.
                message = Message.newError().setText(R.string.txt_receiptPositionRestoreError);
            }
            // Runs after both a successful and a failed restore.
            DbManager.postProcessData();
            
            String lbl1 = context.getString(R.string.lbl_receipt) + " " + position.getReceipt().getReceiptNumber()
                + " " + context.getString(R.string.lbl_receiptPosShortAbbr) + " " + position.getId();
            // The "$1" placeholder in the restore protocol text is replaced with the position's
            // timestamp in DATE_TIME_FORMAT.
            String lbl2 = context.getString(R.string.txt_receiptPositionRestoreProtocol).replace("$1",
                Utility.formatDateTime(position.getTimestamp(), Utility.DATE_TIME_FORMAT));
            ProtocolEntry.insert3(position.getEntityType(), position.getReceiptId(), lbl1, lbl2);
        } else {
            // Nothing is changed or logged for an invalid position, yet the caller still gets a
            // success.
            message = Message.newSuccess();
        }
        return message;
    }

    /**
     * Detail-Seite einer Position öffnen; Benutzerüberprüfung sollte zuvor stattfinden.
     */
    public static Message openPosition(BaseActivity activity, long receiptId, long posId) {
        // -1 marks a missing id. Either one being -1 gives an internal error before any lookup is
        // made.
        if(receiptId == -1L || posId == -1L) {
            return Message.newError().setText(R.string.txt_internalError);
        }
        ReceiptPosition position = ReceiptPosition.findPositionInternal(receiptId, posId, true);
        // No callback is passed, so the detail screen is started without waiting for a result.
        return openPositionDetail(activity, position, null);
    }

    /**
     * Detail-Seite einer Position öffnen; Benutzerüberprüfung sollte zuvor stattfinden. Rückmeldung erfolgt in der übergebenen callback Methode.
     */
    public static Message openPositionDetail(BaseActivity activity, ReceiptPosition position, IntConsumer callback) {
        // position must not be null, because its type is read directly. Types 0 and 3 share the
        // product screen. Any type outside 0, 2, 3, 4 and 10 yields an internal error, and each
        // target method rechecks the type itself.
        switch(position.getPosType()) {
            case 0:
            case 3:
                return openProductDetail(activity, position, callback);
            case 4:
                return openTransitItemDetail(activity, position, callback);
            case 10:
                return openWarehouseDetail(activity, position, callback);
            case 2:
                return openPaymentInOutDetail(activity, position, callback);
            default:
                return Message.newError().setText(R.string.txt_internalError);
        }
    }

    /*
     * private helper
     */

    /**
     * Detail-Seite einer Position öffnen; Benutzerüberprüfung sollte zuvor stattfinden. Rückmeldung erfolgt in der übergebenen callback Methode.
     */
    private static Message openPaymentInOutDetail(BaseActivity activity, ReceiptPosition position, IntConsumer callback)
    {
        // Rechecks the id and type 2 even though openPositionDetail already dispatched on the
        // type, so a direct call with a wrong position fails cleanly.
        if(position.getId() == -1L || position.getPosType() != 2) {
            // internal error
            return Message.newError().setText(R.string.txt_internalError);
        } else {
            // create a snapshot of the position
            position.createSnapshot();

            // start the specialized position-edit-activity for payments
            Intent detailViewIntent = new Intent(activity, PosDetailPaymentInOutActivity.class);
            // Only the receipt id and position id travel in the intent, not the position object.
            detailViewIntent.putExtra("receiptID", position.getReceiptId());
            detailViewIntent.putExtra("receiptPosID", position.getId());

            // With a callback, a request code unique to this screen type and position is built. A
            // listener is set on the activity that forwards the result code only when the
            // returning request code matches. Without a callback the screen is started
            // fire-and-forget.
            if(callback != null) {
                final int requestCode = buildRequestCode((short) -21420, position);
                activity.setResultListener((_requestCode, resultCode, _data) -> onPaymentInOutResult(requestCode, callback, _requestCode, resultCode, _data));
                activity.startActivityForResult(detailViewIntent, requestCode);
            } else {
                activity.startActivity(detailViewIntent);
            }
            // An empty message tells the caller that the screen was started and there is nothing
            // to show.
            return Message.empty();
        }
    }

    /**
     * Detail-Seite einer Position öffnen; Benutzerüberprüfung sollte zuvor stattfinden. Rückmeldung erfolgt in der übergebenen callback Methode.
     */
    private static Message openProductDetail(BaseActivity activity, ReceiptPosition position, IntConsumer callback)
    {
        // Accepts both product position types, 0 and 3.
        if(position.getId() == -1L || (position.getPosType() != 0 && position.getPosType() != 3)) {
            // internal error
            return Message.newError().setText(R.string.txt_internalError);
        } else {
            // check permissions
            User user = User.getLoggedIn();
            // Each permission check only blocks negative quantities, that is returns. For example,
            // a coupon position with quantity -1 and no REDEEM right on COUPON_BOOKINGS is
            // refused, while the same position with quantity 1 opens.
            switch(position.getProductType()) {
            case COUPON:
                if(!user.hasPermission(SettingsMenuItem.COUPON_BOOKINGS, AccessLevel.REDEEM) && position.getQuantity() < 0.0) {
                    // no permission to return coupons
                    String errorText = activity.getString(R.string.lbl_noPermissionFor).replace("$1", activity.getString(R.string.lbl_salesCouponReturn));
                    return Message.newError().setText(errorText);
                }
                break;
            case CUSTOMER_CREDIT:
                if(!user.hasPermission(SettingsMenuItem.CREDIT_BOOKINGS, AccessLevel.REDEEM) && position.getQuantity() < 0.0) {
                    // no permission to return credit
                    String errorText = activity.getString(R.string.lbl_noPermissionFor).replace("$1", activity.getString(R.string.lbl_salesCreditReturn));
                    return Message.newError().setText(errorText);
                }
                break;
            default:
                // Every other product type falls back to the general return right on
                // RECEIPT_POS_RETURNS.
                if(!user.hasPermission(SettingsMenuItem.RECEIPT_POS_RETURNS, AccessLevel.ALLOWED) && position.getQuantity() < 0.0) {
                    // general return permission denied
                    String errorText = activity.getString(R.string.lbl_noPermissionFor).replace("$1", activity.getString(R.string.lbl_salesReturn));
                    return Message.newError().setText(errorText);
                }
            }

            // create a snapshot of the position
            position.createSnapshot();

            // start the specialized position-edit-activity for product-sales
            Intent detailViewIntent = new Intent(activity, PosDetailProductActivity.class);
            detailViewIntent.putExtra("receiptID", position.getReceiptId());
            detailViewIntent.putExtra("receiptPosID", position.getId());

            if(callback != null) {
                // The snapshot is taken only after the permission checks pass, so a refused return
                // leaves no snapshot behind.
                final int requestCode = buildRequestCode((short) -21134, position);
                activity.setResultListener((_requestCode, resultCode, _data) -> onProductResult(requestCode, callback, _requestCode, resultCode, _data));
                activity.startActivityForResult(detailViewIntent, requestCode);
            } else {
                activity.startActivity(detailViewIntent);
            }
            return Message.empty();
        }
    }

    /**
     * Detail-Seite einer Position öffnen; Benutzerüberprüfung sollte zuvor stattfinden. Rückmeldung erfolgt in der übergebenen callback Methode.
     */
    private static Message openTransitItemDetail(BaseActivity activity, ReceiptPosition position, IntConsumer callback)
    {
        // Transit item positions (type 4) are only opened here. createPositionState sets enableAll
        // to false for this type, so their fields come up read-only.
        if(position.getId() == -1L || position.getPosType() != 4) {
            // internal error
            return Message.newError().setText(R.string.txt_internalError);
        } else {
            // create a snapshot of the position
            position.createSnapshot();

            // start the specialized position-edit-activity for transit items
            Intent detailViewIntent = new Intent(activity, PosDetailTransitItemActivity.class);
            detailViewIntent.putExtra("receiptID", position.getReceiptId());
            detailViewIntent.putExtra("receiptPosID", position.getId());

            if(callback != null) {
                final int requestCode = buildRequestCode((short) -20939, position);
                activity.setResultListener((_requestCode, resultCode, _data) -> onTransitItemResult(requestCode, callback, _requestCode, resultCode, _data));
                activity.startActivityForResult(detailViewIntent, requestCode);
            } else {
                activity.startActivity(detailViewIntent);
            }
            return Message.empty();
        }
    }

    /**
     * Detail-Seite einer Position öffnen; Benutzerüberprüfung sollte zuvor stattfinden. Rückmeldung erfolgt in der übergebenen callback Methode.
     */
    private static Message openWarehouseDetail(BaseActivity activity, ReceiptPosition position, IntConsumer callback)
    {
        // Warehouse movement positions have type 10, the same type ReceiptPositionLookup searches
        // for as the complementary position.
        if(position.getId() == -1L || position.getPosType() != 10) {
            // internal error
            return Message.newError().setText(R.string.txt_internalError);
        } else {
            // create a snapshot of the position
            position.createSnapshot();

            // start the specialized position-edit-activity for warehouse movements
            Intent detailViewIntent = new Intent(activity, PosDetailWarehouseActivity.class);
            detailViewIntent.putExtra("receiptID", position.getReceiptId());
            detailViewIntent.putExtra("receiptPosID", position.getId());

            if(callback != null) {
                final int requestCode = buildRequestCode((short) -21737, position);
                activity.setResultListener((_requestCode, resultCode, _data) -> onWarehouseResult(requestCode, callback, _requestCode, resultCode, _data));
                activity.startActivityForResult(detailViewIntent, requestCode);
            } else {
                activity.startActivity(detailViewIntent);
            }
            return Message.empty();
        }
    }

    /**
     * Erstelle aus den Daten der {@link ChangeListenerHolder} die Info zu einer Position.
     * Categories:
     * - Gutschein
     * - Kundenguthaben
     * - Lager / Warenbestand
     * - (allgemeines Produkt => nichts anzeigen)
     */
    public static String buildPositionInfo(Context context, ChangeListenerHolder holder) {
        // Product types other than COUPON, CUSTOMER_CREDIT and PRODUCT_WITH_WAREHOUSE fall through
        // the switch and return an empty string.
        StringBuilder infoB = new StringBuilder();
        switch (holder.position.getProductType()) {
            case COUPON: {
                Balance balance = holder.position.getBalance();
                for (BalancePosition pos : balance.getPositions()) {
                    for (BalancePosition.BalanceReceiptLine r : pos.getReceiptPositions()) {
                        // Each line's value is quantity times amount. For example, quantity 2 at
                        // 5.0 gives "+10.00" followed by the holder's currency, and lines worth
                        // exactly 0 are skipped.
                        double amount = r.quantity * r.amount;
                        if (amount != 0) {
                            infoB.append(context.getString(R.string.lbl_receipt));
                            infoB.append(" ");
                            infoB.append(r.receiptNumber);
                            infoB.append(" ");
                            infoB.append(context.getString(R.string.lbl_dated));
                            infoB.append(" ");
                            infoB.append(Utility.formatDateTime(r.date, Utility.DATE_TIME_MINUTES_FORMAT));
                            infoB.append("   ");
                            // Only positive values get an explicit "+"; negative values keep the
                            // minus from the number formatting.
                            if (amount > 0) {
                                infoB.append("+");
                            }
                            infoB.append(Utility.formatRounded(amount, 2, Utility.TWO_DECIMAL_FORMAT));
                            infoB.append(" ");
                            infoB.append(holder.currency);
                            infoB.append("\n");
                        }
                    }
                }
                break;
            }
            case CUSTOMER_CREDIT: {
                Balance balance = holder.position.getBalance();
                long productId = holder.product.getId();
                // The credit total covers only the holder's product, and so does the line list
                // below, which is built from getPositionsByProduct.
                final double sum = balance.getTotalByProduct(productId);
                infoB.append(context.getString(R.string.lbl_creditCurrentValue));
                infoB.append(": ");
                if (sum > 0) {
                    infoB.append("+");
                }
                // A zero total gets a space where the sign would stand, while a positive total
                // gets "+".
                if (sum == 0) {
                    infoB.append(" ");
                }
                infoB.append(Utility.formatRounded(sum, 2, Utility.TWO_DECIMAL_FORMAT));
                infoB.append(" ");
                infoB.append(holder.currency);
                // The second newline leaves an empty line between the total and the list of
                // receipt lines.
                infoB.append("\n");
                infoB.append("\n");
                for (BalancePosition pos : (List<BalancePosition>) balance.getPositionsByProduct(productId)) {
                    for (BalancePosition.BalanceReceiptLine r : pos.getReceiptPositions()) {
                        double amount = r.quantity * r.amount;
                        if (amount != 0) {
                            infoB.append(context.getString(R.string.lbl_receipt));
                            infoB.append(" ");
                            infoB.append(r.receiptNumber);
                            infoB.append(" ");
                            infoB.append(context.getString(R.string.lbl_dated));
                            infoB.append(" ");
                            infoB.append(Utility.formatDateTime(r.date, Utility.DATE_TIME_MINUTES_FORMAT));
                            infoB.append("   ");
                            if (amount > 0) {
                                infoB.append("+");
                            }
                            infoB.append(Utility.formatRounded(amount, 2, Utility.TWO_DECIMAL_FORMAT));
                            infoB.append(" ");
                            infoB.append(holder.currency);
                            infoB.append("\n");
                        }
                    }
                }
                break;
            }
            case PRODUCT_WITH_WAREHOUSE: {
                Product product = holder.product;
                for (Product.TaxSum t : (List<Product.TaxSum>) product.getTaxSummaries()) {
                    // An entry is shown only when it is visible to the user and also worth
                    // listing. It is visible if the user holds WAREHOUSE_SHOW_ALL or the entry id
                    // is the default warehouse or the position's balance. It is worth listing if
                    // its sum is non-zero or its id is the product's balance or the default
                    // warehouse.
                    if ((holder.user.hasPermission(SettingsMenuItem.WAREHOUSE_SHOW_ALL, AccessLevel.ALLOWED) ||
                        t.taxRate.getId() == Setting.WAREHOUSE_DEFAULT_ID.getLong() ||
                        t.taxRate.getId() == holder.position.getBalanceId()) &&
                        (t.netSum != 0 || t.taxRate.getId() == product.getBalancesId() || t.taxRate.getId() == Setting.WAREHOUSE_DEFAULT_ID.getLong())) {

                        // The newline separates entries, so the text has no leading or trailing
                        // break.
                        if (infoB.length() > 0) {
                            infoB.append("\n");
                        }
                        infoB.append(t.taxRate.getLabel());
                        infoB.append(": ");
                        double netSum = t.netSum;
                        // The number of decimal places comes from the product for this particular
                        // sum.
                        infoB.append(Utility.formatRounded(netSum, product.getRoundedPlaces(netSum), Utility.UP_TO_SIX_DECIMAL_FORMAT));
                        infoB.append(" ");
                        infoB.append(product.getQuantityUnitOrDefault());
                    }
                }
                // If no entry qualified, a single current-stock line with 0 and the product's unit
                // is shown instead.
                if (infoB.length() == 0) {
                    infoB.append(context.getString(R.string.lbl_warehouseCurrentStock));
                    infoB.append(": 0 ");
                    infoB.append(product.getQuantityUnitOrDefault());
                }
                break;
            }
        }
        return infoB.toString();
    }

    /**
     * Erstelle aus den Daten aus der Datenbank den {@link ChangeListenerHolder} für die Position.
     */
    public static ChangeListenerHolder createPositionState(Context context, long receiptId, long posId) {
        // The position and everything reached from it (receipt, product, product group, customer,
        // customer group) are dereferenced without null checks, so each must exist.
        ReceiptPosition position = ReceiptPosition.findPositionInternal(receiptId, posId, true);
        Receipt receipt = position.getReceipt();
        Product product = position.getProduct();
        ProductGroup productGroup = position.getProductGroup();
        User user = User.getLoggedIn();
        Customer customer = receipt.getCustomer();
        CustomerGroup customerGroup = customer.getCustomerGroup();
        // enableAll is the master switch: the position is valid, the user may change receipt
        // positions, and the position is not type 4. Nearly every other edit flag is ANDed with
        // it.
        boolean enableAll = position.isValid() && user.hasPermission(SettingsMenuItem.RECEIPT_POS, AccessLevel.CHANGE) &&
            position.getPosType() != 4;
        boolean editQuantity = enableAll, editSalesPrice = enableAll, editText = enableAll, editTextMemo = enableAll;
        boolean scaleWeighable = false;
        // Only edition level 2 with a licence of at least 3.4 narrows the edit flags by product
        // settings. Otherwise every edit flag equals enableAll.
        if(LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2 &&
            LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_4)) {
            editQuantity = enableAll && product.isAlterQuantity();
            editSalesPrice = enableAll && product.isAlterSalesPrice();
            editText = enableAll && product.isAlterText();
            editTextMemo = enableAll && product.isAlterMemoText();
            // Weighing on a scale is offered only when the quantity itself is not editable, the
            // position uses a weight unit, and a scale driver is configured.
            scaleWeighable = enableAll && !editQuantity && position.isWeightUnit() && ScaleManager.isDriverConfigured();
        }
        // Permission-Checks for Returns
        boolean returnAllowed;
        boolean warehouseVisible;
        // Coupon and credit returns need the REDEEM right on their own booking menus. For both,
        // warehouse visibility follows enableAll alone, while other products also need
        // WAREHOUSE_SHOW_ALL.
        switch (position.getProductType()) {
            case COUPON:
                returnAllowed = enableAll && user.hasPermission(SettingsMenuItem.COUPON_BOOKINGS, AccessLevel.REDEEM);
                warehouseVisible = enableAll;
                break;
            case CUSTOMER_CREDIT:
                returnAllowed = enableAll && user.hasPermission(SettingsMenuItem.CREDIT_BOOKINGS, AccessLevel.REDEEM);
                warehouseVisible = enableAll;
                break;
            default:
                returnAllowed = enableAll && user.hasPermission(SettingsMenuItem.RECEIPT_POS_RETURNS, AccessLevel.ALLOWED);
                warehouseVisible = enableAll && user.hasPermission(SettingsMenuItem.WAREHOUSE_SHOW_ALL, AccessLevel.ALLOWED);
                break;
        }
        // Discount
        boolean discountAllowed = enableAll &&
            Discount.countWithUsage(16, true) != 0 &&
            LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) != 0 &&
            user.hasPermission(SettingsMenuItem.RECEIPT_POS_DISCOUNT, AccessLevel.ALLOWED);
        // The checks below run in a fixed order and each one overwrites the note. When several
        // block discounts, the last one wins: product -2 together with customer -2 gives a note
        // naming the customer.
        String discountNote = "";
        if(product.getDiscountId() == -2L) {
            discountAllowed = false;
            discountNote = context.getString(R.string.lbl_discountNotAllowed) + " (" + context.getString(R.string.lbl_product) + ")";
        }
        // The product group is consulted only when the product's discount id is -1. The customer
        // group below follows the same rule with the customer's id.
        if(product.getDiscountId() == -1L && productGroup.getDiscountId() == -2L) {
            discountAllowed = false;
            discountNote = context.getString(R.string.lbl_discountNotAllowed) + " (" + context.getString(R.string.lbl_productGroup) + ")";
        }
        if(customer.getDiscountId() == -2L) {
            discountAllowed = false;
            discountNote = context.getString(R.string.lbl_discountNotAllowed) + " (" + ContextManager.getString(context, R.string.lbl_customer) + ")";
        }
        if(customer.getDiscountId() == -1L && customerGroup.getDiscountId() == -2L) {
            discountAllowed = false;
            discountNote = context.getString(R.string.lbl_discountNotAllowed) + " (" + context.getString(R.string.lbl_customerGroup) + ")";
        }
        // Variants
        List<?> variants = product.getVariants();
        // Variants count as available only at edition level 2 and only when the product actually
        // has some.
        boolean variantsAvailable = (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2 &&
            !variants.isEmpty());
        // Keyboard
        boolean keyboardShowDecimal = Setting.KEYBOARD_PRICE_NO_DECIMAL.getBoolean();
        // Tax alternative
        boolean taxFurtherAvailable = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2 &&
            LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_6);
        // A tax mode of 0 disables the alternative tax option regardless of licence.
        int defaultTax = TaxModes.getTaxMode();
        boolean taxAlterAvailable = defaultTax != 0 &&
            LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_6);
        // (resume) delete in shopping-cart
        boolean revertable = enableAll && isDeletedPosition(position);
        // cancelable
        boolean cancelable = !revertable && enableAll && user.hasPermission(SettingsMenuItem.RECEIPT_POS, AccessLevel.RECEIPT_CANCEL);
        // coupons
        boolean couponsEnumerable = user.hasPermission(SettingsMenuItem.COUPON_BOOKINGS, AccessLevel.ENUMERATE);
        // Coupon enumerate and create rights are read straight from the user, independent of
        // enableAll.
        boolean couponsCreatable = user.hasPermission(SettingsMenuItem.COUPON_BOOKINGS, AccessLevel.CREATE);
        // rounding
        int precision = 6;
        if(LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2 &&
            LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_5)) {
            // Below edition level 2 or licence 3.5, the quantity precision stays fixed at 6
            // places.
            precision = product.getRoundedPlaces(position.getQuantity());
        }
        int bookingFocus = product.getBookingFocus();
        // The booking focus is 0 when editing is disabled or the edition is not 2. Otherwise a
        // product value of 0 falls back to the global PRODUCT_BOOKING_FOCUS setting.
        if(!enableAll || LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) != 2) {
            bookingFocus = 0;
        } else if(bookingFocus == 0) {
            bookingFocus = Setting.PRODUCT_BOOKING_FOCUS.getIntValue();
        }

        String currency = Setting.CURRENCY.getValue();
        // The arguments are positional, so their order must match the ChangeListenerHolder
        // constructor exactly.
        ChangeListenerHolder d = new ChangeListenerHolder(position, receipt, product, user, enableAll, editQuantity, editSalesPrice, editText, editTextMemo,
            scaleWeighable, returnAllowed, discountAllowed, variantsAvailable, warehouseVisible, keyboardShowDecimal,
            taxFurtherAvailable, taxAlterAvailable, revertable, cancelable, couponsEnumerable, couponsCreatable, precision, defaultTax, bookingFocus, currency,
            discountNote);
        return d;
    }

    /*
     private helper
   */

    private static int buildRequestCode(short refCode, ReceiptPosition pos) {
        // The reference code fills the upper 16 bits, and the low bytes of the receipt id and
        // position id fill bits 8 to 15 and 0 to 7. For example, refCode -1, receipt id 0x1234 and
        // position id 5 give 0xFFFF3405, which is -52219, and Math.abs turns it into 52219.
        // Positions whose ids share the same low bytes get the same code.
        return Math.abs(((int) refCode) << 16 | ((int) (0xFF & pos.getReceiptId())) << 8 | ((int) (0xFF & pos.getId())));
    }

    /**
     * A position counts as deleted only if it is valid, has status DELETED and has status code -2.
     * A DELETED position with any other code is treated like a normal one.
     */
    private static boolean isDeletedPosition(ReceiptPosition position) {
        return position.isValid() && position.getStatus() == ReceiptStatus.DELETED &&
            position.getStatusCode() == -2;
    }

    /**
     * The four result handlers behave the same way: results carrying another request code are
     * ignored, and only the result code reaches the callback, while the returned intent data is
     * dropped.
     */
    @SuppressWarnings("unused")
    private static void onPaymentInOutResult(int requestCode, IntConsumer callback, int _requestCode, int resultCode, Intent _data) {
        if(_requestCode == requestCode) {
            callback.accept(resultCode);
        }
    }

    @SuppressWarnings("unused")
    private static void onProductResult(int requestCode, IntConsumer callback, int _requestCode, int resultCode, Intent _data) {
        if(_requestCode == requestCode) {
            callback.accept(resultCode);
        }
    }

    @SuppressWarnings("unused")
    private static void onTransitItemResult(int requestCode, IntConsumer callback, int _requestCode, int resultCode, Intent _data) {
        if(_requestCode == requestCode) {
            callback.accept(resultCode);
        }
    }

    @SuppressWarnings("unused")
    private static void onWarehouseResult(int requestCode, IntConsumer callback, int _requestCode, int resultCode, Intent _data) {
        if(_requestCode == requestCode) {
            callback.accept(resultCode);
        }
    }

    /**
     * oldPos must be the snapshot taken when the position was opened, because its fields supply
     * the old values for every comparison.
     */
    private static void applyPositionUpdate(ChangeTrackedEntity position, ChangeTrackedEntity.Syncable oldPos) {
        ReceiptPosition rPos = (ReceiptPosition) position;
        ReceiptPosition.PositionSnapshot oldRPos = (ReceiptPosition.PositionSnapshot) oldPos;

        // With the balance unchanged, only the quantity, price, tax and status differences between
        // the position and its snapshot are passed to printLine.
        if(rPos.getBalanceId() == oldRPos.balanceId) {
            ReceiptLinePrinter.printLine(rPos.getProduct(), rPos.getBalance(), rPos.getQuantity(), oldRPos.quantity,
                rPos.getSalesPrice(), oldRPos.salesPricePerUnit, rPos.getTaxPercentage(), oldRPos.taxPercentage,
                rPos.getStatus(), oldRPos.status);
        } else {
            // 1. Verschiebe den Bestand vom alten Lager in's Lager auf der Position
            ReceiptLinePrinter.printPosition(rPos, rPos.getBalance(), Balance.getById(oldRPos.balanceId));
            // 2. Überarbeite :getQuantity basierend auf dem neuen Bestand
            ReceiptLinePrinter.printLine(rPos.getProduct(), rPos.getBalance(), rPos.getQuantity(), oldRPos.quantity,
                rPos.getSalesPrice(), oldRPos.salesPricePerUnit, rPos.getTaxPercentage(), oldRPos.taxPercentage,
                rPos.getStatus(), oldRPos.status);
        }
    }

    /**
     * Setzt eine aus dem Warenkorb entfernte Position (und ggf. die zugehörige Lagerposition) wieder auf OPEN
     * und verwirft die Snapshots der Positionen.
     */
    public static void removePosition(ReceiptPosition position) {
        // The complement is looked up before any status change. The lookup only finds OPEN
        // warehouse positions, so the complement must still be OPEN at this point.
        ReceiptPosition correspondingPosition = ReceiptPositionLookup.findWarehouseComplementaryPosition(position);
        // Both positions are reopened only when the main position is in the deleted state.
        // Otherwise only the snapshots are dropped.
        if(isDeletedPosition(position)) {
            resetPositionToOpen(position);
            if (correspondingPosition != null) {
                resetPositionToOpen(correspondingPosition);
            }
        }
        // clear all snapshots
        position.clearSnapshots();
        if (correspondingPosition != null) {
            correspondingPosition.clearSnapshots();
        }

        // Called once at the end, after both positions were updated.
        DbManager.postProcessData();
    }

    /**
     * Position in Status 'OPEN' setzen und dabei Rabatte der Position auch nach OPEN zurücksetzen.
     * @param position {@link ReceiptPosition} die Position
     */
    private static void resetPositionToOpen(ReceiptPosition position) {
        // Every discount is reopened before the position's own status changes, so the position
        // does not become OPEN while its discounts are still marked deleted.
        for(ReceiptPositionDiscount discount : position.getDiscounts()) {
            discount.setStatus(ReceiptStatus.OPEN);
            discount.onIndexSelected(-1);
        }
        ReceiptPositionUtils.changeStatus(position, ReceiptStatus.OPEN);
        position.onIndexSelected(-1);
    }
}

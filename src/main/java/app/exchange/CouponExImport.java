/*
 * Moves coupon balances between the database and CSV or Excel sheets, with one sheet row per
 * coupon and product position. Export sorts all coupon balances with Balance.NameComparator and
 * chooses each coupon's positions in up to three fallback passes. exportRow writes each chosen
 * position under a fixed header of localized column names. Import opens the file in importData,
 * then importInternal reads the rows inside one transaction held under DbOpenHelper.lock: it finds
 * the coupon by id, then by number, or creates it (numbering it automatically when no number is
 * given), updates its text and validity, and books the gap between the file's value and the
 * current available amount on one shared receipt that is saved after the loop. Column names, title
 * and markers are read once in the constructor, and both directions report through the inherited
 * message.
 */
package app.exchange;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.db.DbManager;
import app.db.DbOpenHelper;
import app.devices.printing.AppContext;
import app.devices.printing.DateInterval;
import app.devices.printing.ObjectStatus;
import app.devices.printing.ReceiptStatus;
import app.devices.printing.ServerTimeSync;
import app.model.AccountType;
import app.model.Balance;
import app.model.BalancePosition;
import app.model.ExportFormat;
import app.model.Product;
import app.model.ProductGroup;
import app.model.Receipt;
import app.model.ReceiptPosition;
import app.model.Setting;
import app.payment.ReceiptPositionUtils;
import app.pdf.CsvSpreadsheet;
import app.pdf.ExcelSpreadsheetWriter;
import app.pdf.SpreadsheetWriter;
import app.util.FileHelper;
import app.util.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;

public class CouponExImport extends ExImportBase {

    /**
     * A raw weak reference, so every reader casts the result; getHelpText returns an empty string
     * and importData and exportData return early once the context has been cleared.
     */
    private final WeakReference activityRef;
    /**
     * Used only for the validity update, where a zero result counts as an unchanged date and
     * nothing is written.
     */
    private final DateTimeComparator comparator;

    /**
     * Used as getTitle's result, in every file name from buildFileName, and in the import
     * receipt's memo and payment method.
     */
    private final String title;

    /**
     * These strings are the export header, and import looks cells up by the same strings, so a
     * file is read only through headers that match the current localized labels.
     */
    private final String idColumn;
    private final String couponNumberColumn;
    private final String couponTextColumn;
    private final String validityColumn;
    private final String productIdColumn;
    private final String productColumn;
    private final String currentValueColumn;
    private final String currencyColumn;

    /**
     * Prefixes that export puts before the product text to flag a deleted product or one whose
     * type is not coupon; import never reads the product or currency column.
     */
    private final String wrongProductTypeMarker;
    private final String deletedProductMarker;


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Constructor
    public CouponExImport(AppContext activity) {
        // Every column name, the title and both markers are read from this context here and never
        // read again, so the constructor needs a live context.
        this.activityRef = new WeakReference(activity);

        this.comparator = DateTimeComparator.getInstance();

        this.title = activity.getString(R.string.lbl_couponOverview);

        this.idColumn = activity.getString(R.string.lbl_id);
        this.couponNumberColumn = activity.getString(R.string.lbl_couponNumber);
        this.couponTextColumn = activity.getString(R.string.lbl_coupon) + activity.getString(R.string.lbl_text);
        this.validityColumn = activity.getString(R.string.lbl_validity);
        this.productIdColumn = activity.getString(R.string.lbl_fieldNameProductID);
        this.productColumn = activity.getString(R.string.lbl_product) + activity.getString(R.string.lbl_text);
        this.currentValueColumn = activity.getString(R.string.lbl_couponCurrentValue);
        this.currencyColumn = activity.getString(R.string.lbl_fieldNameCurrency);

        // Yields "<label> " with a trailing space so the product text can follow directly; the
        // deleted marker adds "!" inside the brackets.
        this.wrongProductTypeMarker = "<" + activity.getString(R.string.txt_couponWrongProductType) + "> ";
        this.deletedProductMarker = "<" + activity.getString(R.string.lbl_status_deleted) +"!> ";
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // import everything synchronized from DbOpenHelper.lock so that no other syncing conflicts might happen
    private void importInternal(AppContext appContext, SpreadsheetWriter writer, ExportFormat exportFormat, boolean checkOnly) {
        try {
            // rowCount counts rows that booked an amount or changed coupon data, or every row in
            // check-only mode. impossibleRowCount counts rows skipped for a non-unique number or
            // for having no id, no number and no automatic numbering. wrongProductTypeRowCount
            // counts rows whose product is not a coupon product. All three feed the final message.
            int rowCount = 0;
            int impossibleRowCount = 0;
            int wrongProductTypeRowCount = 0;
            // Holding the lock across the whole loop inside one transaction lets every row commit
            // together at the end, and lets the catch below roll all of them back.
            synchronized(DbOpenHelper.lock) {
                DbOpenHelper.openTransaction();

                // One receipt collects every booking of the run; it is created only at the first
                // booking, so an import that changes no values saves no receipt.
                Receipt receipt = null;
                while (writer.next()) {
                    // Cancelling leaves the loop before the receipt is saved and commits the rows
                    // handled so far, and no result message is shown.
                    if (!isSelected()) {
                        writer.close();
                        DbOpenHelper.commitTransaction();
                        return;
                    }
                        // In check-only mode a row is only counted; no cell is read and no data
                        // changes.
                        if (!checkOnly) {
                            // General
                            long couponId = writer.getLong(idColumn, -1L);
                            // The number is trimmed, but the text is not, so it is compared and
                            // stored exactly as it appears in the cell.
                            String couponNumber = writer.getString(couponNumberColumn, "").trim();
                            String couponText = writer.getString(couponTextColumn, "");
                            // When no date is parsed, the coupon's validity is left as it is
                            // further down.
                            DateTime couponValidTo = Utility.parseDateTime(writer.getString(this.validityColumn, null), Utility.DATE_FORMAT_DOTTED, true);

                            // Booking
                            Product product = Product.getById(writer.getLong(productIdColumn, -1L));
                            // Stays null when the column is missing or the cell is empty, so a
                            // blank cell books nothing, while a cell holding 0 sets the credit to
                            // zero; a given value is rounded to two places.
                            Double couponCurrentValue = null;
                            if (writer.hasColumn(currentValueColumn)) {
                                if (writer.getString(currentValueColumn, "").length() > 0) {
                                    couponCurrentValue = Utility.roundDouble(writer.getDouble(currentValueColumn, 0.0), 2);
                                }
                            }


                            // get coupon
                            boolean couponDataChanged = false;
                            // A coupon counts as not found when its id is -1, which is also what
                            // happens when the id cell is empty because of the -1 default; an id
                            // that names a balance of another type falls to the lookup by number
                            // as well.
                            Balance coupon = Balance.getById(couponId);
                            // For an existing coupon, only a non-empty number that differs from
                            // the stored one renames it; a blank number cell keeps the current
                            // number.
                            if(coupon.getId() != -1 && coupon.getType() == AccountType.COUPON) {
                                if(couponNumber.length()>0 && !couponNumber.equals(coupon.getNumber())) {
                                    // update coupon with new couponNumber
                                    boolean couponNumberIsUnique = true;
                                    // Compares trimmed numbers across all coupons except this one.
                                    // Example: renaming coupon 5 to "A1" while coupon 7 holds "A1
                                    // " fails, the row counts as impossible, and none of its text,
                                    // validity or amount is applied.
                                    for(Balance c : Balance.getListByType(AccountType.COUPON)) {
                                        if( c.getNumber().trim().equals(couponNumber) && c.getId()!=coupon.getId() ) {
                                            couponNumberIsUnique = false;
                                            break;
                                        }
                                    }
                                    if(couponNumberIsUnique) {
                                        AppLog.debugTagged("Speedy","CouponExImport.importInternal: updated couponNumber '"+couponNumber+" of couponID "+coupon.getId());
                                        coupon.setNumber(couponNumber);
                                        couponDataChanged = true;
                                    } else {
                                        AppLog.warnTagged("Speedy", "CouponExImport.importInternal: given couponNumber '" + couponNumber + " is not unique! Cannot update coupon with ID " + coupon.getId());
                                        impossibleRowCount++;
                                        continue;
                                    }
                                }
                            } else {
                                // no couponID given -> search for couponNumber
                                if(couponNumber.length()>0) {
                                    // search for a coupon with this couponNumber
                                    for(Balance c : Balance.getListByType(AccountType.COUPON)) {
                                        // The first coupon whose trimmed number matches is taken;
                                        // once one is found, the creation step below is skipped.
                                        if( c.getNumber().trim().equals(couponNumber) ) {
                                            coupon = c;
                                            AppLog.debugTagged("Speedy","CouponExImport.importInternal: no couponID given. Found existing coupon ID "+coupon.getId()+" for couponNumber '"+couponNumber+"'");
                                            break;
                                        }
                                    }
                                } else {
                                    // no couponNumber given -> auto-create one
                                    boolean enabledNumbering = Setting.COUPON_ENABLE_NUMBERING.getBoolean();
                                    // Automatic numbering reads the next counter value, formats it
                                    // with the configured pattern and advances the counter by one.
                                    if(enabledNumbering) {
                                        int nextNumber = Setting.COUPON_NUMBER_NEXT.getIntValue();
                                        couponNumber = Utility.formatNumber(nextNumber, Setting.COUPON_NUMBER_FORMATTING.getValue());
                                        // The counter moves on before the product check further
                                        // down, so a row later skipped for a wrong product type
                                        // still uses up a number.
                                        Setting.COUPON_NUMBER_NEXT.setIntValue(nextNumber + 1);
                                        AppLog.debugTagged("Speedy","CouponExImport.importInternal: no couponID and no couponNumber given. Auto-created couponNumber '"+couponNumber+"'");
                                    } else {
                                        AppLog.warnTagged("Speedy","CouponExImport.importInternal: no couponID, no couponNumber and no couponNumber auto-creation. Ignore this import line.");
                                        impossibleRowCount++;
                                        continue;
                                    }
                                }
                                // A new coupon is created only when no existing coupon was
                                // resolved by id or number.
                                if(coupon.getId()==-1 || coupon.getType() != AccountType.COUPON) {
                                    // create new couponID
                                    coupon = Balance.createNew(AccountType.COUPON);
                                    // The number is either the one from the cell that matched no
                                    // coupon or the one just generated.
                                    coupon.setNumber(couponNumber);
                                    // A new coupon is valid from the client's current time for the
                                    // configured number of months; a validity cell in the same row
                                    // replaces this date just below.
                                    coupon.setValidTo(ServerTimeSync.getClientTime().plusMonths(Setting.COUPON_VALIDITY_MONTHS.getIntValue()));
                                    couponDataChanged = true;
                                    AppLog.debugTagged("Speedy","CouponExImport.importInternal: created new coupon with number '"+couponNumber+"' and ID "+coupon.getId());
                                }
                            }

                            // Update coupon text
                            if(couponText.length()>0 && !couponText.equals(coupon.getText())) {
                                coupon.setText(couponText);
                                AppLog.debugTagged("Speedy","CouponExImport.importInternal: updated couponText '"+couponText+"' of couponID "+coupon.getId());
                                couponDataChanged = true;
                            }

                            // Update coupon validTo
                            if(couponValidTo!=null && 0!=comparator.compare(couponValidTo,coupon.getValidTo())) {
                                coupon.setValidTo(couponValidTo);
                                AppLog.debugTagged("Speedy","CouponExImport.importInternal: updated couponValidTo '"+couponValidTo+" of couponID "+coupon.getId());
                                couponDataChanged = true;
                            }

                            // AutomicCorrections
                            if(product.getId()!=-1) {
                                // A deleted product of another type is retyped to coupon and so
                                // passes the next check; an active product of the wrong type does
                                // not.
                                if(product.getStatus()== ObjectStatus.DELETED && product.getProductType()!= Product.ProductType.COUPON) {
                                    AppLog.warnTagged("Speedy","CouponExImport.importInternal: automically corrected product type of productID "+product.getId()+" '"+product.getLabel()+"'");
                                    product.setProductType(Product.ProductType.COUPON);
                                }
                                // Skipping here happens after the number, text and validity
                                // changes above were already set on the coupon object; the row is
                                // counted only as a wrong product type.
                                if(product.getProductType()!= Product.ProductType.COUPON) {
                                    AppLog.warnTagged("Speedy","CouponExImport.importInternal: productID "+product.getId()+" '"+product.getLabel()+"' of couponID "+coupon.getId()+" has not productType 'coupon'. Ignore this entry.");
                                    wrongProductTypeRowCount++;
                                    continue;
                                }
                            }


                            // Analyze existing credit
                            double couponCurrentValueBefore = 0.0;
                            // With no product given, the first position's product and available
                            // amount are adopted. With a product given, only its own position
                            // counts. If nothing matches, the prior value stays 0 and the full
                            // file value is booked.
                            for(BalancePosition bp : coupon.getPositions()) {
                                if(product.getId()==-1) {
                                    AppLog.warnTagged("Speedy","CouponExImport.importInternal: determine coupon amount. No productID given, take the first entry");
                                    product = bp.getProduct();
                                    couponCurrentValueBefore = Utility.roundDouble(bp.getAvailableAmount(), 2);
                                    break;
                                } else if(bp.getProduct().getId() == product.getId()) {
                                    couponCurrentValueBefore = Utility.roundDouble(bp.getAvailableAmount(), 2);
                                    break;
                                }
                            }
                            // Example: a file value of 50.00 against 30.00 available gives +20.00;
                            // a file value of 10.00 gives -20.00; with no value cell the
                            // difference stays 0 and nothing is booked.
                            double difference = 0.0;
                            if(null!=couponCurrentValue)
                                difference = couponCurrentValue - couponCurrentValueBefore;


                            // Book amount
                            if(Math.abs(difference)>=0.01) {
                                // Only differences of at least one cent in either direction are
                                // booked; smaller gaps leave the amount as it is.
                                AppLog.debugTagged("Speedy","CouponExImport.importInternal: book amount "+difference+" on couponID "+coupon.getId()+", couponNumber "+coupon.getNumber());
                                // Still no product here means no product id was given and the
                                // coupon has no positions, so the first coupon product in the
                                // product master is used, or one is created.
                                if(product.getId()==-1) {
                                    List<Product> cws = Product.getByProductType(Product.ProductType.COUPON);
                                    if(cws.size()>0) {
                                        product = cws.get(0);
                                        AppLog.warnTagged("Speedy","CouponExImport.importInternal: book amount, but no coupon product given. Take the first coupon product from product master "+product.getId()+" "+product.getLabel());
                                    } else {
                                        AppLog.warnTagged("Speedy","CouponExImport.importInternal: book amount, but no coupon product given and found in product master. Auto-create coupon product (for convinience!");
                                        // The new product gets the coupon type, the coupon label
                                        // as short text, booking method 2, and the first product
                                        // group if any group exists.
                                        product = Product.createNew();
                                        product.setProductType(Product.ProductType.COUPON);
                                        product.setTextShort(appContext.getString(R.string.lbl_coupon));
                                        product.setBookingMethod(2);
                                        List<ProductGroup> list = ProductGroup.getAll();
                                        if(list.size()>0)
                                            product.setGroupId(list.get(0).getId());
                                    }
                                }
                                if(receipt==null) {
                                    receipt = Receipt.create(0);
                                }
                                // One position for each booked row, built from the chosen product
                                // id and the signed difference, so a lower file value books a
                                // negative amount.
                                ReceiptPosition rp = receipt.createPosition(appContext,  0, product.getId(), 1.0, difference, false);
                                // The coupon's id goes into the position's warehouse id; this is
                                // the only step that ties the booking to this coupon.
                                ReceiptPositionUtils.setWarehouseId(rp, coupon.getId());
                                // The memo records the credit before and after plus the currency
                                // setting, for example "30.00 -> 50.00".
                                ReceiptPositionUtils.setMemoText(rp, appContext.getString(R.string.lbl_couponCurrentValue)+" "+ Utility.formatRounded(couponCurrentValueBefore, 2, Utility.TWO_DECIMAL_FORMAT) + " -> "+Utility.formatRounded(couponCurrentValue, 2, Utility.TWO_DECIMAL_FORMAT)+" "+Setting.CURRENCY.getValue());
                                // A booked row counts once; a row that changes no amount counts
                                // only if it changed the coupon's number, text or validity.
                                rowCount++;
                            } else if(couponDataChanged)
                                rowCount++;

                    } else {
                        rowCount++;
                    }
                }
                // save booking data
                if(receipt!=null) {
                    // The receipt is saved once, after all rows, with the title in its memo and
                    // payment method and a read-only paid status.
                    receipt.setMemoText(appContext.getString(R.string.lbl_import) + " " + this.getTitle());
                    receipt.setPaymentMethod(appContext.getString(R.string.lbl_import) + " " + this.getTitle());
                    receipt.setAmountTip(receipt.getAmountSumNetValue());
                    receipt.setStatus(ReceiptStatus.PAYED_READONLY);
                    receipt.save(false);
                    AppLog.debugTagged("Speedy","CouponExImport.importInternal: done. Booked "+receipt.getPosCount()+" coupon updates on receipt "+receipt.getReceiptNumber());
                }

                // The commit follows the receipt save, so the bookings and every coupon change
                // from the rows are stored together.
                DbOpenHelper.commitTransaction();
            }

            // The writer is closed only after the lock is released.
            writer.close();

            // Report happy result
            message.reset();
            // Check-only mode reports the row count and the expected file name; a real import
            // reports the number of changed rows.
            if(checkOnly) {
                message.setText(appContext.getString(R.string.txt_importInfo)
                        .replace("$1", Integer.toString(rowCount))
                        .replace("$2", buildFileName(exportFormat,null)));
            } else {
                message.setText(appContext.getString(R.string.txt_importSuccess)
                        .replace("$1", Integer.toString(rowCount)));
            }

            // Each error count is appended to the result text and marks the message as an error,
            // so one message can show the success count and both skip counts.
            if (impossibleRowCount>0)
                message.markError().appendText(appContext.getString(R.string.txt_importNoIDError)
                        .replace("$1", Integer.toString(impossibleRowCount)));
            if (wrongProductTypeRowCount>0)
                message.markError().appendText(appContext.getString(R.string.txt_importWrongProductTypeError)
                        .replace("$1", Integer.toString(wrongProductTypeRowCount)));

        } catch (Exception ex) {
            // Any exception from a row ends the whole import rather than just that row.
            AppLog.warnThrowable("CouponExImport.importInternal: failure.", ex);
            writer.close();
            // The failure path rolls back and reloads the cached data, so coupons and bookings
            // created by rows before the exception do not stay.
            DbOpenHelper.rollbackTransaction();
            DbManager.refreshAll();
            message.markError();
            // Exceptions without a message are reported by their class name.
            if (ex.getMessage() != null) {
                message.setText(ex.getMessage());
            } else {
                message.setText(ex.getClass().getName());
            }
        }
    }

    /**
     * Adds one row and returns rowCount plus one. If any step throws, the failure is logged and
     * the count comes back unchanged, so the export goes on and the partly filled row is not
     * counted.
     */
    private int exportRow(SpreadsheetWriter writer, int rowCount, Balance coupon, BalancePosition bp) {
        try {
            writer.addRow();
            writer.setLong(idColumn, coupon.getId());
            writer.setString(couponNumberColumn, coupon.getNumber());
            writer.setString(couponTextColumn, coupon.getText());
            writer.setString(validityColumn, Utility.formatDateTime(coupon.getValidTo(), Utility.DATE_FORMAT_DOTTED));

            String label = "";
            // A coupon with no suitable position still gets a row, with blank product cells and a
            // value of 0.0.
            if(bp==null ) {
                writer.setString(productIdColumn, "");
                writer.setString(productColumn, "");
                writer.setCurrency(currentValueColumn, 0.0);
            } else {
                // A position with no product id gets an empty cell instead of -1.
                if (bp.getProductId() == -1)
                    writer.setString(productIdColumn, "");
                else
                    writer.setLong(productIdColumn, bp.getProductId());
                Product product = bp.getProduct();
                // The deleted marker takes precedence, so a deleted product of the wrong type
                // shows only the deleted marker.
                if(product.getStatus()== ObjectStatus.DELETED)
                    label = deletedProductMarker;
                else if(product.getProductType()!= Product.ProductType.COUPON)
                    label = wrongProductTypeMarker;
                writer.setString(productColumn, label+product.getTextShort());
                // The available amount is rounded to two places, matching the rounding import uses
                // when it compares values.
                writer.setCurrency(currentValueColumn, Utility.roundDouble(bp.getAvailableAmount(), 2));
            }
            writer.setString(currencyColumn, Setting.CURRENCY.getValue());
            rowCount++;

        } catch (Exception ex) {
            if(bp!=null)
                AppLog.warnThrowable("CouponExImport.export: error at BalanceID "+bp.getAccount().getId()+", PosID "+bp.getId()+".", ex);
            else
                AppLog.warnThrowable("CouponExImport.export: error.", ex);
        }
        return rowCount;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Implementation of ExImportBase
    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getHelpText() {
        // Falls back to an empty help text once the context is gone.
        final AppContext appContext = (AppContext)activityRef.get();
        if (appContext == null) {
            return "";
        }

        return appContext.getString(R.string.helpTxt_exImportCouponImport);
    }


    ///////////////////////////////
    // Import

    @Override
    public void importData(String folderName, ExportFormat exportFormat, boolean checkOnly) {
        final AppContext appContext = (AppContext)activityRef.get();
        // The message is cleared first, so an unselected item, a cleared context or an unsupported
        // format returns with an empty message.
        message.reset();
        message.setText("");

        if (!isSelected() || appContext == null) {
            return;
        }

        // Import looks for exactly the name that export builds, in the given folder.
        final String fileName = buildFileName(exportFormat, null);

        try {
            FileInputStream importFileStream = new FileInputStream(folderName + File.separator + fileName);
            SpreadsheetWriter writer;
            // Only Excel and CSV are read; any other format closes the stream and returns with no
            // message.
            if(exportFormat==ExportFormat.EXCEL)
                writer = new ExcelSpreadsheetWriter();
            else if(exportFormat==ExportFormat.CSV)
                writer = new CsvSpreadsheet();
            else {
                importFileStream.close();
                return;
            }
            // If reading the template fails, the stream is closed and the exception is rethrown to
            // the read-error branch; after success, importInternal closes the writer.
            try {
                writer.openTemplate(importFileStream);
            } catch (Exception e) {
                importFileStream.close();
                throw e;
            }
            importInternal(appContext, writer, exportFormat, checkOnly);
        } catch (FileNotFoundException e) {
            // A missing file is reported with the expected file name; the context is not null here
            // because of the earlier check.
            message.markError();
            message.setText(appContext.getString(R.string.txt_importFileNotFoundError).replace("$1", fileName));
        } catch (Exception e) {
            message.markError();
            message.setText(appContext.getString(R.string.txt_importFileReadError).replace("$1", fileName) + " " + e.getClass() + " " + e.getMessage());
        }
    }


    ///////////////////////////////
    // Export

    @Override
    public String buildFileName(ExportFormat exportFormat, DateInterval interval) {
        // Example: title "T", cashbox name "K" and CSV give "T K.csv" before sanitizing; an
        // unknown format gives no suffix.
        String suffix = (exportFormat==ExportFormat.CSV) ? ".csv" : (exportFormat==ExportFormat.EXCEL) ? ".xlsx" : "";
        return FileHelper.sanitizeFileName(title + " " + Setting.CASHBOX_NAME.getValue() + suffix);
    }


    @Override
    public void exportData(String folderName, ExportFormat exportFormat, DateInterval interval, boolean allowOverride) {
        final AppContext appContext = (AppContext)activityRef.get();
        message.reset();
        message.setText("");

        if (!isSelected() || appContext == null) {
            return;
        }

        DbManager.postProcessData();

        FileOutputStream fileOutputStream = null;
        SpreadsheetWriter writer = null;
        try {
            List<Balance> couponList = Balance.getListByType(AccountType.COUPON);
            // Coupons are written in the order of Balance.NameComparator.
            Collections.sort(couponList, new Balance.NameComparator());

            // With allowOverride set, only the coupon count and the target name are reported and
            // no file is written.
            if(allowOverride) {
                message.reset();
                // Export without data. Just show result.
                message.setText(appContext.getString(R.string.txt_exportInfo)
                        .replace("$1", Integer.toString(couponList.size()))
                        .replace("$2", buildFileName(exportFormat,null)));
                return;
            }

            // File output stream
            File file = new File(folderName + File.separator + buildFileName(exportFormat,null));
            // An existing file with this name is truncated rather than appended to.
            fileOutputStream = new FileOutputStream(file, false);

            if(exportFormat==ExportFormat.EXCEL) {
                writer = new ExcelSpreadsheetWriter();
                // Excel output starts from the bundled template resource, while CSV output starts
                // empty.
                writer.open(appContext.getResources().openRawResource(R.raw.excel_template), fileOutputStream);
            } else if(exportFormat==ExportFormat.CSV) {
                writer = new CsvSpreadsheet();
                writer.open(null, fileOutputStream);
            } else {
                AppLog.errorTagged("Speedy","Export: unsupported file type "+exportFormat.name());
                fileOutputStream.close();
                return;
            }

            // Header
            List<String> cols = new ArrayList<>();
            // The header order here sets the column order of every row that exportRow writes.
            cols.add(idColumn);
            cols.add(couponNumberColumn);
            cols.add(couponTextColumn);
            cols.add(validityColumn);
            cols.add(productIdColumn);
            cols.add(productColumn);
            cols.add(currentValueColumn);
            cols.add(currencyColumn);
            writer.writeHeader(cols);

            // Data
            int rowCount = 0;
            // Example: a coupon with position A (amount 0, active coupon product) and position B
            // (amount 15) gets only a row for B; it falls to the later passes only if every amount
            // is 0.
            for(Balance coupon : couponList) {
                // Cancelling closes the writer without saving and leaves the message empty.
                if (!isSelected()) {
                    writer.close();
                    return;
                }

                List<BalancePosition> bps = coupon.getPositions();

                // Export available amount
                boolean done = false;
                // The first pass writes every position with a non-zero available amount, so one
                // coupon can produce several rows.
                for(BalancePosition bp : bps) {
                    if (bp.getAvailableAmount()!=0) {
                        rowCount = exportRow(writer, rowCount, coupon, bp);
                        done = true;
                    }
                }
                // Export active coupon products
                if(!done)
                    for(BalancePosition bp : bps) {
                        // The second pass runs only when every amount is zero, and writes active
                        // coupon products.
                        if (bp.getProduct().getProductType()== Product.ProductType.COUPON && bp.getProduct().getStatus() == ObjectStatus.ACTIVE) {
                            rowCount = exportRow(writer, rowCount, coupon, bp);
                            done = true;
                        }
                    }
                // Export coupon products that are not deleted
                if(!done)
                    for(BalancePosition bp : bps) {
                        // The third pass runs only when the second found nothing, so in effect it
                        // picks coupon products that are neither active nor deleted.
                        if (bp.getProduct().getProductType() == Product.ProductType.COUPON && bp.getProduct().getStatus()!= ObjectStatus.DELETED) {
                            rowCount = exportRow(writer, rowCount, coupon, bp);
                            done = true;
                        }
                    }
                // Export coupon data without position
                if(!done)
                    rowCount = exportRow(writer, rowCount, coupon, null);
            }

            // The sheet is saved and closed before the file is registered with the media store and
            // the success count is reported.
            writer.save();
            writer.close();
            FileHelper.updateFileInMediaStore(appContext, file);

            // Report happy result
            message.reset();
            message.setText(appContext.getString(R.string.txt_exportSuccess)
                    .replace("$1", Integer.toString(rowCount)));
        } catch (Exception ex) {
            // On failure both the writer and the stream are closed, and errors from closing them
            // are ignored so the original error is the one reported.
            if (writer != null) {
                try { writer.close(); } catch (Exception ignored) { }
            }
            if (fileOutputStream != null) {
                try { fileOutputStream.close(); } catch (Exception ignored) { }
            }
            message.markError();
            if (ex.getMessage() != null) {
                message.setText(ex.getMessage());
            } else {
                message.setText(ex.getClass().getName());
            }

        }

    }


}

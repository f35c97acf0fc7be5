/*
 * Moves product master data between the product store and CSV or Excel spreadsheets, in both
 * directions, with a preview mode that only counts records and reports the file name. Export reads
 * the sorted product list, builds a header whose columns depend on the licensed edition level and
 * on settings, and writes one row per product. Import opens the same file name, walks its rows
 * inside one database transaction and applies each present column to an existing or newly created
 * product. Both directions match cells by localized column titles held in static fields, so a file
 * round-trips only when those titles agree. Each import and export entry point resets the
 * inherited message object first, returns early when this exchange item is not selected, and
 * reports results and errors through that message rather than throwing.
 */
package app.exchange;

import android.content.Context;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.db.DbManager;
import app.db.DbOpenHelper;
import app.devices.printing.ContextManager;
import app.devices.printing.DateInterval;
import app.devices.printing.ObjectStatus;
import app.model.Balance;
import app.model.ExportFormat;
import app.model.LicenseManager;
import app.model.Product;
import app.model.Setting;
import app.model.TaxModes;
import app.pdf.CsvSpreadsheet;
import app.pdf.ExcelSpreadsheetWriter;
import app.pdf.SpreadsheetWriter;
import app.util.FileHelper;
import app.util.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ProductExImport extends ExImportBase
{
  /**
   * Column titles and the base file name come from string resources and are resolved once, when
   * the class is initialized, so ContextManager must be able to return strings by then, and later
   * language changes do not affect them. Import and export read the same fields, which keeps
   * header lookup symmetric.
   */
  private static final String productsFileName = ContextManager.getString(R.string.lbl_fileNameProducts);
  private static final String columnId = ContextManager.getString(R.string.lbl_fieldNameProductID);
  private static final String columnType = ContextManager.getString(R.string.lbl_fieldNameProductType);
  private static final String columnNumber = ContextManager.getString(R.string.lbl_fieldNameProductNumber);
  private static final String columnImage = ContextManager.getString(R.string.lbl_fieldNameProductImage);
  private static final String columnTextShort = ContextManager.getString(R.string.lbl_fieldNameProductTextShort);
  private static final String columnTextLong = ContextManager.getString(R.string.lbl_fieldNameProductTextLong);
  private static final String columnMemoText = ContextManager.getString(R.string.lbl_fieldNameMemoText);
  private static final String columnGroupId = ContextManager.getString(R.string.lbl_fieldNameProductGroupID);
  private static final String columnStatus = ContextManager.getString(R.string.lbl_fieldNameStatus);
  private static final String columnSortIndex = ContextManager.getString(R.string.lbl_fieldNameSortIndex);
  private static final String columnQuantityUnit = ContextManager.getString(R.string.lbl_fieldNameProductQuantityUnit);
  private static final String columnPurchasePrice = ContextManager.getString(R.string.lbl_fieldNameProductPurchasePrice);
  private static final String columnSalesPrice = ContextManager.getString(R.string.lbl_fieldNameProductSalesPrice);
  /**
   * The extra sales price columns reuse the main sales price title with a suffix, such as that
   * title followed by " 2", so they change together with that one resource.
   */
  private static final String columnSalesPrice2 = ContextManager.getString(R.string.lbl_fieldNameProductSalesPrice) + " 2";
  private static final String columnSalesPrice3 = ContextManager.getString(R.string.lbl_fieldNameProductSalesPrice) + " 3";
  private static final String columnSalesPrice4 = ContextManager.getString(R.string.lbl_fieldNameProductSalesPrice) + " 4";
  private static final String columnDepositPrice = ContextManager.getString(R.string.lbl_fieldNameProductDepositPrice);
  private static final String columnDiscountId = ContextManager.getString(R.string.lbl_fieldNameDiscountID);
  private static final String columnPrintVoucher = ContextManager.getString(R.string.lbl_fieldNameProductPrintVoucher);
  private static final String columnPrintDepositVoucher = ContextManager.getString(R.string.lbl_fieldNameProductPrintDepositVoucher);
  private static final String columnTaxPercentage = ContextManager.getString(R.string.lbl_fieldNameProductTaxPercentage);
  private static final String columnTaxPercentage2 = ContextManager.getString(R.string.lbl_fieldNameProductTaxPercentage2);
  private static final String columnBookingMethod = ContextManager.getString(R.string.lbl_fieldNameProductBookingMethod);
  private static final String columnBookingFocus = ContextManager.getString(R.string.lbl_fieldNameProductBookingFocus);
  private static final String columnBookingTextTemplates = ContextManager.getString(R.string.lbl_fieldNameProductBookingTextTemplates);
  private static final String columnAlterQuantity = ContextManager.getString(R.string.lbl_fieldNameProductAlterQuantity);
  private static final String columnAlterSalesPrice = ContextManager.getString(R.string.lbl_fieldNameProductAlterSalesPrice);
  private static final String columnAlterText = ContextManager.getString(R.string.lbl_fieldNameProductAlterText);
  private static final String columnAlterMemoText = ContextManager.getString(R.string.lbl_fieldNameProductAlterMemoText);
  private static final String columnQuantityDecimalPlaces = ContextManager.getString(R.string.lbl_fieldNameProductQuantityDecimalPlaces);
  private static final String columnRating = ContextManager.getString(R.string.lbl_fieldNameRating);
  private static final String columnWarehouseId = ContextManager.getString(R.string.lbl_fieldNameWarehouseID);
  private static final String columnCashboxes = ContextManager.getString(R.string.lbl_fieldNameCashboxes);
  private static final String columnTare = ContextManager.getString(R.string.lbl_fieldNameProductTare);

  /**
   * Application context, used for the Excel template resource, the asset manager for demo data and
   * the media store update after export.
   */
  private final Context context = ContextManager.getApplicationContext();

  /**
   * Walks every data row of an already opened spreadsheet and applies it to products, closing the
   * sheet on the stop, success and failure paths. With targetIsPreviewDir set, no product is
   * created or changed and only the row count is reported. Rows whose id cell does not give a
   * valid id are counted separately, repeated ids are collected for the error text, and rows past
   * the product limit are skipped without being counted.
   */
  private void importRows(SpreadsheetWriter spreadsheet, ExportFormat fileType, boolean targetIsPreviewDir) {
    int importedRecords = 0;
    int recordsWithoutId = 0;
    StringBuilder recordsWithIdenticalIds = new StringBuilder();
    boolean identicalIdsDropped = false;
    // Integer.MAX_VALUE acts as no limit; any smaller value makes the loop compare it against the
    // current product count before each creation.
    int maxProducts = Product.getMaxProductCount();
    // Ids already seen in this file, used to spot duplicates; contains is a linear scan, so each
    // check costs time in proportion to the ids read so far.
    List<Long> recordIds = new ArrayList<>();

    try {
      // the licensed edition level decides which columns are handled
      int featureLevel = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION);
      // The balance feature is read once here, alongside the edition level, and gates the
      // warehouse column below.
      boolean featureBalances = LicenseManager.hasFeature(LicenseManager.Feature.BALANCE);

      // All row updates share one transaction under the helper's lock, so on an exception the
      // whole file is rolled back; other users of the same lock wait until the loop ends.
      synchronized (DbOpenHelper.lock) {
        DbOpenHelper.openTransaction();
        AppLog.debugTagged("Speedy", "ProductExImport.importInternal: iterate data rows ...");

        while (spreadsheet.next()) {
          // When the item is deselected mid-way, the rows handled so far are committed rather than
          // discarded, and the method returns without writing a result message, leaving the empty
          // text set by the caller.
          if(!isSelected()) {
            spreadsheet.close();
            DbOpenHelper.commitTransaction();
            return;
          }

          // A file without an id column yields an empty id for every row, so in a real import
          // every row becomes a new product.
          String recordId = "";
          if (spreadsheet.hasColumn(columnId)) {
            recordId = spreadsheet.getString(columnId, "").trim();
          }

          Product dataRow = null;
          // An empty cell or a lone "*" both mean that a new id is assigned; any other text must
          // parse to a valid id.
          boolean noId = recordId.isEmpty() || "*".equals(recordId);
          if (!noId) {
            // Text that does not parse falls back to -1; rows failing isValidId are counted in
            // recordsWithoutId and skipped, so such a row is reported as an id error instead of
            // creating a product.
            long id = Utility.parseLongOrDefault(recordId, -1L);
            if (!DbManager.isValidId(id)) {
              recordsWithoutId++;
              continue;
            } else if (recordIds.contains(id)) {
              // The cap is tested before appending, so the text can pass 50 characters once: with
              // five-digit ids each entry adds 7 characters, the eighth is appended at length 49,
              // giving 56, and from the ninth on ids are only flagged as dropped.
              if(recordsWithIdenticalIds.length() < 50) {
                recordsWithIdenticalIds.append(id).append(", ");
              } else {
                identicalIdsDropped = true;
              }
              continue;
            }
            // The id is recorded before the limit check, so a row skipped for the product limit
            // still makes later rows with the same id count as duplicates.
            recordIds.add(id);

            dataRow = Product.getById(id);
            // A missing product, returned as null or with id -1, is created under the file's id
            // only in a real import; in preview mode dataRow may stay null, and the preview path
            // never dereferences it.
            if ((dataRow == null || dataRow.getId() == -1) && !targetIsPreviewDir) {
              // The product count is fetched again for each row, so products created earlier in
              // this loop count toward the limit: with a limit of 100 and 98 stored, two new rows
              // are created and later new rows are skipped, while rows updating existing products
              // still apply.
              if (maxProducts < Integer.MAX_VALUE && Product.getSortedProducts().size() >= maxProducts) {
                continue;
              }
              dataRow = Product.createProduct(id, "", 10);
            }
          } else if (!targetIsPreviewDir) {
            if (maxProducts < Integer.MAX_VALUE && Product.getSortedProducts().size() >= maxProducts) {
              continue;
            }
            // generate a new row with a new ID
            dataRow = Product.createNew();
          }

          // Each block below writes a field only when its column exists in the file, so a partial
          // file leaves the product's other values as they are.
          if (!targetIsPreviewDir) {
            // The edition level decides which columns are accepted: level 2 takes every
            // edition-gated column, levels 2 and 3 take product number, second sales price and tax
            // rates, levels 1 and 2 take purchase price and discount, any non-zero level takes
            // deposit fields, and every level except 3 takes the image. Export applies the same
            // level rules but also depends on deposit handling, the alternative tax mode and the
            // network feature, which import does not check.
            if (featureLevel == 2) {
              if (spreadsheet.hasColumn(columnType)) {
                dataRow.setProductType(Product.ProductType.fromCode(spreadsheet.getInt(columnType, -1)));
              }
            }
            if (featureLevel == 3 || featureLevel == 2) {
              if (spreadsheet.hasColumn(columnNumber)) {
                dataRow.setProductNumber(spreadsheet.getString(columnNumber, ""));
              }
            }
            if(featureLevel != 3) {
              if (spreadsheet.hasColumn(columnImage)) {
                dataRow.setImagePath(spreadsheet.getString(columnImage, ""));
              }
            }
            if (spreadsheet.hasColumn(columnTextShort)) {
              dataRow.setTextShort(spreadsheet.getString(columnTextShort, ""));
            }
            if (spreadsheet.hasColumn(columnTextLong)) {
              dataRow.setTextLong(spreadsheet.getString(columnTextLong, ""));
            }
            if (spreadsheet.hasColumn(columnMemoText)) {
              dataRow.setMemoText(spreadsheet.getString(columnMemoText, ""));
            }
            if (spreadsheet.hasColumn(columnGroupId)) {
              // -1 is the default for group ids here and for discount and warehouse ids below, the
              // same value export treats as no assigned discount or warehouse.
              dataRow.setGroupId(spreadsheet.getLong(columnGroupId, -1L));
            }
            if (spreadsheet.hasColumn(columnSortIndex)) {
              dataRow.setSortIndex(spreadsheet.getInt(columnSortIndex, 0));
            }
            if (featureLevel == 2) {
              if (spreadsheet.hasColumn(columnQuantityUnit)) {
                dataRow.setQuantityUnit(spreadsheet.getString(columnQuantityUnit, ""));
              }
            }
            if (featureLevel == 2) {
              if (spreadsheet.hasColumn(columnQuantityDecimalPlaces)) {
                dataRow.setQuantityDecimalPlaces(spreadsheet.getInt(columnQuantityDecimalPlaces, 0));
              }
            }
            if (featureLevel == 1 || featureLevel == 2) {
              if (spreadsheet.hasColumn(columnPurchasePrice)) {
                dataRow.setPurchasePrice(spreadsheet.getDouble(columnPurchasePrice, 0));
              }
            }
            if (spreadsheet.hasColumn(columnSalesPrice)) {
              dataRow.setSalesPrice(spreadsheet.getDouble(columnSalesPrice, 0));
            }
            if (featureLevel == 3 || featureLevel == 2) {
              if (spreadsheet.hasColumn(columnSalesPrice2)) {
                // Extra sales prices are read as text, not numbers, because export may write them
                // either as an amount or as bulk price text, and setSalesPrices receives that cell
                // text unchanged.
                dataRow.setSalesPrices(2, spreadsheet.getString(columnSalesPrice2, ""));
              }
            }
            if (featureLevel == 2) {
              if (spreadsheet.hasColumn(columnSalesPrice3)) {
                dataRow.setSalesPrices(3, spreadsheet.getString(columnSalesPrice3, ""));
              }
            }
            if (featureLevel == 2) {
              if (spreadsheet.hasColumn(columnSalesPrice4)) {
                dataRow.setSalesPrices(4, spreadsheet.getString(columnSalesPrice4, ""));
              }
            }
            if(featureLevel == 1 || featureLevel == 2) {
              if(spreadsheet.hasColumn(columnDiscountId)) {
                dataRow.setDiscountId(spreadsheet.getLong(columnDiscountId, -1L));
              }
            }
            if (featureLevel != 0) {
              if (spreadsheet.hasColumn(columnDepositPrice)) {
                dataRow.setDepositPrice(spreadsheet.getDouble(columnDepositPrice, 0));
              }
            }
            if (spreadsheet.hasColumn(columnPrintVoucher)) {
              dataRow.setPrintVoucher(spreadsheet.getBoolean(columnPrintVoucher, false));
            }
            if (featureLevel != 0) {
              if (spreadsheet.hasColumn(columnPrintDepositVoucher)) {
                dataRow.setPrintDepositVoucher(spreadsheet.getBoolean(columnPrintDepositVoucher, false));
              }
            }
            if (spreadsheet.hasColumn(columnStatus)) {
              // The default passed for the status is ACTIVE's code.
              dataRow.setStatus(ObjectStatus.fromCode(spreadsheet.getInt(columnStatus, ObjectStatus.ACTIVE.getCode())));
            }
            if (featureLevel == 3 || featureLevel == 2) {
              if (spreadsheet.hasColumn(columnTaxPercentage)) {
                dataRow.setTaxPercentage(spreadsheet.getDouble(columnTaxPercentage, 0));
              }
            }
            if (featureLevel == 3 || featureLevel == 2) {
              if (spreadsheet.hasColumn(columnTaxPercentage2)) {
                dataRow.setTaxPercentage2(spreadsheet.getDouble(columnTaxPercentage2, 0));
              }
            }
            if (featureLevel == 2) {
              if (spreadsheet.hasColumn(columnBookingMethod)) {
                dataRow.setBookingMethod(spreadsheet.getInt(columnBookingMethod, 1));
              }
            }
            if (featureLevel == 2) {
              if (spreadsheet.hasColumn(columnBookingTextTemplates)) {
                dataRow.setVariantsFromString(spreadsheet.getString(columnBookingTextTemplates, ""));
              }
            }
            if (featureLevel == 2) {
              if (spreadsheet.hasColumn(columnBookingFocus)) {
                dataRow.setBookingFocus(spreadsheet.getInt(columnBookingFocus, 0));
              }
            }
            if (featureLevel == 2) {
              if (spreadsheet.hasColumn(columnAlterQuantity)) {
                dataRow.setAlterQuantity(spreadsheet.getBoolean(columnAlterQuantity, false));
              }
            }
            if (featureLevel == 2) {
              if (spreadsheet.hasColumn(columnAlterSalesPrice)) {
                dataRow.setAlterSalesPrice(spreadsheet.getBoolean(columnAlterSalesPrice, false));
              }
            }
            if (featureLevel == 2) {
              if (spreadsheet.hasColumn(columnAlterText)) {
                dataRow.setAlterText(spreadsheet.getBoolean(columnAlterText, false));
              }
            }
            if (featureLevel == 2) {
              if (spreadsheet.hasColumn(columnAlterMemoText)) {
                dataRow.setAlterMemoText(spreadsheet.getBoolean(columnAlterMemoText, false));
              }
            }
            if (featureLevel == 2) {
              if (spreadsheet.hasColumn(columnRating)) {
                dataRow.setRating(spreadsheet.getInt(columnRating, 0));
              }
            }
            // The warehouse id is resolved through Balance.getById and the id of the returned
            // balance is stored, not the raw cell value.
            if (featureLevel == 2 && featureBalances) {
              if (spreadsheet.hasColumn(columnWarehouseId)) {
                long warehouseId = spreadsheet.getLong(columnWarehouseId, -1L);
                Balance warehouse = Balance.getById(warehouseId);
                dataRow.setBalancesId(warehouse.getId());
              }
            }
            if (spreadsheet.hasColumn(columnCashboxes)) {
              dataRow.setCashboxes(spreadsheet.getString(columnCashboxes, ""));
            }
            // The tare column depends only on the scale feature, not on the edition level, on
            // import as on export.
            if (LicenseManager.hasFeature(LicenseManager.Feature.SCALE)) {
              if (spreadsheet.hasColumn(columnTare)) {
                dataRow.setTare(spreadsheet.getString(columnTare, ""));
              }
            }
          }
          // Every row reaching here is counted, including preview rows and rows without an id, but
          // not rows skipped for bad ids, duplicates or the product limit.
          importedRecords++;
        }
        AppLog.debugTagged("Speedy", "ProductExImport.importInternal: iterate data rows done.");
        DbOpenHelper.commitTransaction();
      }

      spreadsheet.close();
      // The result text is rebuilt from scratch: $1 is the imported count and, in preview, $2 is
      // the file name.
      message.reset();
      if (targetIsPreviewDir) {
        message.setText(ContextManager.getString(R.string.txt_importInfo)
            .replace("$1", Integer.toString(importedRecords))
            .replace("$2", buildFileName(fileType, null)));
      } else {
        message.setText(ContextManager.getString(R.string.txt_importSuccess)
            .replace("$1", Integer.toString(importedRecords)));
      }
      // Removes the trailing ", " left by the last append, so "12, 15, " becomes "12, 15".
      if(recordsWithIdenticalIds.length() > 0) {
        recordsWithIdenticalIds.delete(recordsWithIdenticalIds.length() - 2, recordsWithIdenticalIds.length());
      }
      // ",..." is appended only when further duplicates were left out after the 50-character
      // cap was hit.
      if(identicalIdsDropped) {
        recordsWithIdenticalIds.append(",...");
      }
      // The id error is added to the success text set above, and markError flags the message as
      // failed even though the valid rows were committed.
      if(recordsWithoutId > 0) {
        message.markError();
        message.setText(message.getText() + " " + ContextManager.getString(R.string.txt_importNoIDError).replace("$1", Integer.toString(recordsWithoutId)));
      }
      // Duplicate ids are added the same way through appendText, giving for example the success
      // text followed by the duplicate error listing "12, 15,...".
      if(recordsWithIdenticalIds.length() > 0) {
        message.markError();
        message.appendText(" " + ContextManager.getString(R.string.txt_importIdenticalIDsError).replace("$1", recordsWithIdenticalIds.toString()));
      }
    } catch (Exception e) {
      // Any exception from reading or applying rows ends up here: the sheet is closed, the whole
      // transaction is rolled back so none of the file's rows remain, and the exception's message,
      // or its class name when it has none, replaces the result text.
      AppLog.warnTagged("Speedy", "Import: " + e.getClass() + " " + e.getMessage());
      spreadsheet.close();
      DbOpenHelper.rollbackTransaction();
      message.markError();
      if(e.getMessage() != null) {
        message.setText(e.getMessage());
      } else {
        message.setText(e.getClass().getName());
      }
    }
  }

  @Override
  public String getTitle() {
    return ContextManager.getString(R.string.lbl_products);
  }

  /**
   * Builds the fixed file name used by both directions from the base resource name; CSV gets
   * ".csv", Excel ".xlsx", any other format no extension, and the date interval is ignored. The
   * result passes through sanitizeFileName, so import and export agree on the name as long as both
   * call this method.
   */
  @Override
  public String buildFileName(ExportFormat fileType, DateInterval params) {
    String fileName = productsFileName;
    if (fileType == ExportFormat.CSV) {
      fileName += ".csv";
    } else if (fileType == ExportFormat.EXCEL) {
      fileName += ".xlsx";
    }
    return FileHelper.sanitizeFileName(fileName);
  }

  /**
   * Writes all products to a file named by buildFileName inside targetPath, replacing an existing
   * one, or in preview mode only reports how many products would be written. A deselected item
   * leaves the message empty, and failures are reported through the message instead of being
   * thrown.
   */
  @Override
  public void exportData(String targetPath, ExportFormat fileType, DateInterval params, boolean targetIsPreviewDir) {
    message.reset();
    message.setText("");

    if(!isSelected()) {
      return;
    }
    FileOutputStream writer = null;
    try {
      // The sorted list is fetched once and used for both the count in the message and the rows,
      // so the two agree.
      List<Product> products = Product.getSortedProducts();
      if (targetIsPreviewDir) {
        message.reset();
        message.setText(ContextManager.getString(R.string.txt_exportInfo)
            .replace("$1", Integer.toString(products.size()))
            .replace("$2", buildFileName(fileType, null)));
      } else {
        // Opening the stream with append set to false truncates any earlier export with the same
        // name.
        File saveFile = new File(targetPath + File.separator + buildFileName(fileType, null));
        writer = new FileOutputStream(saveFile, false);

        SpreadsheetWriter spreadsheet;
        // Excel output starts from a bundled raw template, while CSV needs none and gets null.
        if (fileType == ExportFormat.EXCEL) {
          spreadsheet = new ExcelSpreadsheetWriter();
          spreadsheet.open(context.getResources().openRawResource(R.raw.excel_template), writer);
        } else if (fileType == ExportFormat.CSV) {
          spreadsheet = new CsvSpreadsheet();
          spreadsheet.open(null, writer);
        } else {
          AppLog.errorTagged("Speedy", "ProductExImport: unsupported file type " + fileType.name());
          writer.close();
          return;
        }

        int featureLevel = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION);
        boolean featureBalances = LicenseManager.hasFeature(LicenseManager.Feature.BALANCE);

        // The order of this list sets the column order in the file; import finds columns by title,
        // so reordering here does not affect reading.
        List<String> columnNames = new ArrayList<>();
        columnNames.add(columnId);
        if (featureLevel == 2) {
          columnNames.add(columnType);
        }
        if (featureLevel == 3 || featureLevel == 2) {
          columnNames.add(columnNumber);
        }
        columnNames.add(columnTextShort);
        columnNames.add(columnTextLong);
        columnNames.add(columnMemoText);
        columnNames.add(columnGroupId);
        columnNames.add(columnSortIndex);
        if (featureLevel == 2) {
          columnNames.add(columnQuantityUnit);
        }
        if (featureLevel == 2) {
          columnNames.add(columnQuantityDecimalPlaces);
        }
        if (featureLevel == 1 || featureLevel == 2) {
          columnNames.add(columnPurchasePrice);
        }
        columnNames.add(columnSalesPrice);
        if (featureLevel == 3 || featureLevel == 2) {
          columnNames.add(columnSalesPrice2);
        }
        if (featureLevel == 2) {
          columnNames.add(columnSalesPrice3);
        }
        if (featureLevel == 2) {
          columnNames.add(columnSalesPrice4);
        }
        if(featureLevel == 1 || featureLevel == 2) {
          columnNames.add(columnDiscountId);
        }
        // The second tax rate is exported only when an alternative tax mode is active, though
        // import accepts it whenever the column is present at edition levels 2 and 3.
        if (featureLevel == 3 || featureLevel == 2) {
          columnNames.add(columnTaxPercentage);
          if (TaxModes.getTaxAlternativeMode() != 0) {
            columnNames.add(columnTaxPercentage2);
          }
        }
        // Deposit columns on export also need the deposit handling setting, which import does not
        // check.
        if (featureLevel != 0 && Setting.ENABLE_DEPOSIT_HANDLING.getBoolean()) {
          columnNames.add(columnDepositPrice);
        }
        columnNames.add(columnPrintVoucher);
        if (featureLevel != 0 && Setting.ENABLE_DEPOSIT_HANDLING.getBoolean()) {
          columnNames.add(columnPrintDepositVoucher);
        }
        columnNames.add(columnStatus);
        if (featureLevel == 2) {
          columnNames.add(columnBookingMethod);
          columnNames.add(columnBookingFocus);
          columnNames.add(columnBookingTextTemplates);
          columnNames.add(columnAlterQuantity);
          columnNames.add(columnAlterSalesPrice);
          columnNames.add(columnAlterText);
          columnNames.add(columnAlterMemoText);
        }
        if (featureLevel == 2) {
          columnNames.add(columnRating);
        }
        if (featureLevel == 2 && featureBalances) {
          columnNames.add(columnWarehouseId);
        }
        if(featureLevel != 3) {
          columnNames.add(columnImage);
        }
        // Cashboxes are exported only with the network feature, while import takes the column at
        // every level.
        if (LicenseManager.hasFeature(LicenseManager.Feature.NETWORK)) {
          columnNames.add(columnCashboxes);
        }
        if (LicenseManager.hasFeature(LicenseManager.Feature.SCALE)) {
          columnNames.add(columnTare);
        }
        // The header is written once before any row, and the rows are then filled by column title.
        spreadsheet.writeHeader(columnNames);

        // Deselecting during the loop returns at once, before save and the media store update, and
        // without a success message.
        for (Product product : products) {
          if(!isSelected()) {
            return;
          }
          spreadsheet.addRow();

          // Each row sets values for every column title, also those the header left out; only
          // discount, warehouse, tare and the extra sales prices are written conditionally.
          spreadsheet.setLong(columnId, product.getId());
          spreadsheet.setInt(columnType, product.getProductType().getCode());
          spreadsheet.setString(columnNumber, product.getProductNumber());
          spreadsheet.setString(columnImage, product.getImagePath());
          spreadsheet.setString(columnTextShort, product.getTextShort());
          spreadsheet.setString(columnTextLong, product.getTextLong());
          spreadsheet.setString(columnMemoText, product.getMemoText());
          spreadsheet.setLong(columnGroupId, product.getGroupId());
          spreadsheet.setInt(columnSortIndex, product.getSortIndex());
          spreadsheet.setString(columnQuantityUnit, product.getQuantityUnitOrDefault());
          spreadsheet.setInt(columnQuantityDecimalPlaces, product.getQuantityDecimalPlaces());
          // Amounts are rounded to six decimal places here and the tax rates further down to two
          // before writing.
          spreadsheet.setCurrency(columnPurchasePrice, Utility.roundDouble(product.getPurchasePrice(), 6));
          spreadsheet.setCurrency(columnSalesPrice, Utility.roundDouble(product.getPrice(1, 0), 6));
          // An extra sales price is written as text when the product has bulk prices for that
          // level, as a rounded amount when hasBulkPriceFor with 0 holds, and otherwise the cell
          // is not set.
          if (product.hasBulkPrices(2)) {
            spreadsheet.setString(columnSalesPrice2, product.getSalesPriceText(2));
          } else if (product.hasBulkPriceFor(2, 0)) {
            spreadsheet.setCurrency(columnSalesPrice2, Utility.roundDouble(product.getPrice(2, 0), 6));
          }
          if (product.hasBulkPrices(3)) {
            spreadsheet.setString(columnSalesPrice3, product.getSalesPriceText(3));
          } else if (product.hasBulkPriceFor(3, 0)) {
            spreadsheet.setCurrency(columnSalesPrice3, Utility.roundDouble(product.getPrice(3, 0), 6));
          }
          if (product.hasBulkPrices(4)) {
            spreadsheet.setString(columnSalesPrice4, product.getSalesPriceText(4));
          } else if (product.hasBulkPriceFor(4, 0)) {
            spreadsheet.setCurrency(columnSalesPrice4, Utility.roundDouble(product.getPrice(4, 0), 6));
          }
          // -1 marks an unassigned discount, so the cell is not set instead of holding -1; the
          // warehouse id below follows the same rule.
          if(product.getDiscountId() != -1L) {
            spreadsheet.setLong(columnDiscountId, product.getDiscountId());
          }
          spreadsheet.setCurrency(columnDepositPrice, Utility.roundDouble(product.getDepositPrice(), 6));
          // Booleans are written as the true and false labels from Utility, and import reads these
          // columns back with getBoolean.
          spreadsheet.setString(columnPrintVoucher, Utility.getTrueOrFalseLabel(product.isPrintVoucher()));
          spreadsheet.setString(columnPrintDepositVoucher, Utility.getTrueOrFalseLabel(product.isPrintDepositVoucher()));
          spreadsheet.setInt(columnStatus, product.getStatus().getCode());
          spreadsheet.setPercent(columnTaxPercentage, Utility.roundDouble(product.getTaxPercentage(), 2));
          spreadsheet.setPercent(columnTaxPercentage2, Utility.roundDouble(product.getTaxPercentage2(), 2));
          spreadsheet.setInt(columnBookingMethod, product.getBookingMethod());
          spreadsheet.setString(columnBookingTextTemplates, product.getVariantsString());
          spreadsheet.setInt(columnBookingFocus, product.getBookingFocus());
          spreadsheet.setString(columnAlterQuantity, Utility.getTrueOrFalseLabel(product.isAlterQuantity()));
          spreadsheet.setString(columnAlterSalesPrice, Utility.getTrueOrFalseLabel(product.isAlterSalesPrice()));
          spreadsheet.setString(columnAlterText, Utility.getTrueOrFalseLabel(product.isAlterText()));
          spreadsheet.setString(columnAlterMemoText, Utility.getTrueOrFalseLabel(product.isAlterMemoText()));
          spreadsheet.setInt(columnRating, product.getRating());
          if (product.getBalancesId() != -1L) {
            spreadsheet.setLong(columnWarehouseId, product.getBalancesId());
          }
          spreadsheet.setString(columnCashboxes, product.getCashboxes());
          if (LicenseManager.hasFeature(LicenseManager.Feature.SCALE)) {
            spreadsheet.setString(columnTare, product.getTare());
          }
        }
        // The sheet is saved before it is closed, and the media store is told about the file only
        // after both.
        spreadsheet.save();
        spreadsheet.close();
        FileHelper.updateFileInMediaStore(context, saveFile);
        message.reset();
        message.setText(ContextManager.getString(R.string.txt_exportSuccess)
            .replace("$1", Integer.toString(products.size())));
      }
    } catch(Exception ex) {
      // On failure the stream is closed quietly, and the exception's message, or its class name
      // when it has none, becomes the error text.
      if (writer != null) {
        try { writer.close(); } catch (Exception ignored) { }
      }
      message.markError();
      if(ex.getMessage() != null) {
        message.setText(ex.getMessage());
      } else {
        message.setText(ex.getClass().getName());
      }
    }
  }

  /**
   * Imports the products from the given asset file. Existing records with same ID will be updated.
   *
   * @param assetsFileName File to load the data from.
   */
  @Override
  public void importDemoData(String assetsFileName) {
    // The message is cleared first, so a deselected item leaves an empty text.
    message.reset();
    message.setText("");

    if(!isSelected()) {
      return;
    }
    try {
      // Demo data comes from the app's assets rather than the file system and is always applied as
      // a real import, never as a preview.
      InputStream demoDataAsset = context.getAssets().open(assetsFileName);
      SpreadsheetWriter sheet = new CsvSpreadsheet(); // demo data is always read as CSV
      sheet.openTemplate(demoDataAsset);
      importRows(sheet, ExportFormat.CSV, false);
    } catch (Exception ex) {
      message.markError();
      // Any failure, including a missing asset, is reported with the demo-data error text followed
      // by the exception's message.
      message.setText(ContextManager.getString(R.string.txt_importDemoDataError) + " " + ex.getMessage());
    }
  }

  /**
   * Opens the products file in targetPath under the name from buildFileName, picks the sheet type
   * for the format and hands it to importRows, which closes the sheet. A missing file gets its own
   * error naming the expected file; other failures report the file name, the exception class and
   * its message.
   */
  @Override
  public void importData(String targetPath, ExportFormat fileType, boolean targetIsPreviewDir) {
    message.reset();
    message.setText("");

    if(!isSelected()) {
      return;
    }
    try {
      String fileName = targetPath + File.separator + buildFileName(fileType, null);
      AppLog.debugTagged("Speedy", "ProductExImport.importFileData: open FileInputStream on '" + fileName + "' ...");
      FileInputStream reader = new FileInputStream(fileName);
      AppLog.debugTagged("Speedy", "ProductExImport.importFileData: open FileInputStream done. Create writer for type " + fileType.name() + "...");
      SpreadsheetWriter writer;
      if (fileType == ExportFormat.EXCEL) {
        writer = new ExcelSpreadsheetWriter();
      } else if (fileType == ExportFormat.CSV) {
        writer = new CsvSpreadsheet();
      } else {
        // An unsupported format closes the stream and returns with a warning in the log and an
        // empty result message.
        AppLog.warnTagged("Speedy", "ProductExImport.importFileData: unsupported file type " + fileType.name());
        reader.close();
        return;
      }
      AppLog.debugTagged("Speedy", "ProductExImport.importFileData: open FileInputStream done. openFromStreamForReadAccess ...");
      // If the sheet cannot be opened, the raw stream is closed here before the exception goes on
      // to the read-error handler below.
      try {
        writer.openTemplate(reader);
      } catch (Exception ex) {
        reader.close();
        throw ex;
      }
      AppLog.debugTagged("Speedy", "ProductExImport.importFileData: call importInternal ...");
      importRows(writer, fileType, targetIsPreviewDir);
    } catch (FileNotFoundException ex) {
      AppLog.errorTagged("Speedy", "ProductExImport.importFileData: failed with " + ex.getClass() + " " + ex.getMessage());
      message.markError();
      message.setText(ContextManager.getString(R.string.txt_importFileNotFoundError).replace("$1", buildFileName(fileType, null)));
    } catch (Exception ex) {
      AppLog.errorTagged("Speedy", "ProductExImport.importFileData: failed with " + ex.getClass() + " " + ex.getMessage());
      message.markError();
      message.setText(ContextManager.getString(R.string.txt_importFileReadError).replace("$1", buildFileName(fileType, null)) + " " + ex.getClass() + " " + ex.getMessage()) ;
    }
  }
}

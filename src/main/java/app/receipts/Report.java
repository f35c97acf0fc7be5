package app.receipts;

import com.brideto.cashbox.model.devices.printer.PrinterDriverPDF;
import com.brideto.cashbox.model.fendatra.PrintForm;
import com.brideto.devicedriverlib.printer.PrintDataMap;

import app.devices.printing.ContextManager;
import app.devices.printing.DateInterval;
import app.model.BaseEntity;
import app.model.Printer;
import app.model.ProtocolEntry;
import app.model.Setting;
import app.util.FileHelper;
import app.util.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the statistics reports. A report keeps its filters (search text, date interval, selected
 * entities, sort key and order) and the rows its subclass loads into entries; it is printed with
 * the subclass's print form and named by its resources.
 */
public abstract class Report<T> {
    protected final String searchText;
    protected final DateInterval dateInterval;
    protected final List<BaseEntity> entities;
    protected final SortKey sortKey;
    protected final SortOrder sortOrder;
    protected final List<T> entries = new ArrayList<>();

    /**
     * A null entity list stands for no entity filter.
     */
    protected Report(String searchText, DateInterval dateInterval, List<BaseEntity> entities, SortKey sortKey, SortOrder sortOrder) {
        this.searchText = searchText;
        this.dateInterval = dateInterval;
        this.entities = entities == null ? new ArrayList<>() : entities;
        this.sortKey = sortKey;
        this.sortOrder = sortOrder;
    }

    public abstract PrintForm createPrintForm();

    protected abstract int getFileNameRes();

    protected abstract int getSubjectRes();

    protected abstract int getMailTextRes();

    /**
     * True when the rows come sorted from loading and are not sorted afterwards.
     */
    public boolean isDeferredSort() {
        return false;
    }

    public boolean isExportable() {
        return false;
    }

    public List<T> getRows() {
        return entries;
    }

    public PrintForm getPrintForm() {
        return createPrintForm();
    }

    public String getSearchTerm() {
        return searchText;
    }

    public List<BaseEntity> getFilterEntries() {
        return entities;
    }

    public DateInterval getDateInterval() {
        return dateInterval;
    }

    public boolean hasDateInterval() {
        return dateInterval != null;
    }

    public SortKey getSortField() {
        return sortKey;
    }

    /**
     * The mail subject.
     */
    public String getLabel() {
        return ContextManager.getString(getSubjectRes());
    }

    /**
     * The mail text.
     */
    public String getText() {
        return ContextManager.getString(getMailTextRes());
    }

    /**
     * The file name without extension: name, end of the date interval and cashbox name.
     */
    public String getFileName() {
        String fileName = ContextManager.getString(getFileNameRes());
        if (dateInterval != null) {
            fileName += " " + dateInterval.getDisplayRangeTo();
        }
        return FileHelper.sanitizeFileName(fileName + " " + Setting.CASHBOX_NAME.getValue());
    }

    /**
     * Renders the report into a PDF and handles it as the config says (save, mail or share). The
     * printer only supplies the page settings, as in PrintManager.printToPdf.
     */
    public Message generatePdf(PrinterDriverPDF.PrintConfig config, PrintDataMap printParams) {
        PrintDataMap reportDataMap = new PrintDataMap();
        if (printParams != null) {
            reportDataMap.putAll(printParams);
        }
        reportDataMap.put(PrintDataMap.PrintDataKey.OBJECT_REPORT, this);
        ProtocolEntry.disableLogging();
        Printer printer = new Printer(9999999L);
        printer.setCopies(60);
        printer.setHeaderTextPrintEnabled(true);
        printer.setFooterTextPrintEnabled(true);
        ProtocolEntry.enableLogging();
        PrinterDriverPDF pdfDriver = new PrinterDriverPDF(config.toJson());
        pdfDriver.writeData(printer, reportDataMap, getPrintForm().print(printer, reportDataMap, null));
        return pdfDriver.getDeviceStatus();
    }

    /**
     * Marks the sort enums of the reports.
     */
    public interface SortKey {
    }

    public enum SortOrder {
        ASC(0),
        DESC(1);

        private final int code;

        SortOrder(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Unknown codes give ASC.
         */
        public static SortOrder fromCode(int code) {
            for (SortOrder sortOrder : values()) {
                if (sortOrder.code == code) {
                    return sortOrder;
                }
            }
            return ASC;
        }
    }
}

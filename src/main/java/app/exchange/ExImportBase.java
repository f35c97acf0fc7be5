package app.exchange;

import app.devices.printing.DateInterval;
import app.model.ExportFormat;
import app.util.Message;

/**
 * Base of the export and import handlers offered in the export/import screen. A handler only works
 * while it is selected: every run of a subclass stops at isSelected() when it is not. Callers that
 * run a handler outside the screen select it first.
 */
public abstract class ExImportBase {

    /**
     * Status of the last run, shown in the list and checked by the callers.
     */
    protected Message message = new Message();

    private boolean selected = false;

    /**
     * @return title of the data handled, shown in the list and the progress dialog
     */
    public abstract String getTitle();

    /**
     * @return name of the file written by exportData and read by importData
     */
    public abstract String buildFileName(ExportFormat exportFormat, DateInterval dateInterval);

    /**
     * Writes the data into the given directory. With onlyDryRun set, nothing is written and the
     * status tells what would be exported.
     */
    public abstract void exportData(String directoryName, ExportFormat exportFormat, DateInterval dateInterval, boolean onlyDryRun);

    /**
     * Reads the data from the given directory. With onlyDryRun set, nothing is changed and the
     * status tells what would be imported.
     */
    public abstract void importData(String directoryName, ExportFormat exportFormat, boolean onlyDryRun);

    /**
     * Reads the data from a CSV file of the assets. Handlers without such data import nothing.
     */
    public void importDemoData(String assetFileName) {
    }

    /**
     * @return help text of the export, or null if there is none
     */
    public String getHelpText() {
        return null;
    }

    /**
     * @return help text of the import, or null if there is none
     */
    public String getImportHelpText() {
        return null;
    }

    /**
     * @return text the user has to confirm before the import, empty if there is none
     */
    public String getWarningText() {
        return "";
    }

    public Message getStatusMessage() {
        return message;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Clears the status of an earlier run.
     */
    public void prepare() {
        message.reset();
    }

    /**
     * Stops a running export or import at its next check.
     */
    public void cancel() {
        selected = false;
    }
}

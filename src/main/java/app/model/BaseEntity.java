/*
 * Abstract base for records that expose an ID, a record type and a display label; the shortened
 * and array forms of the label are derived from getLabel, and release does nothing here.
 */
package app.model;

public abstract class BaseEntity {

    public abstract String getLabel();

    public abstract RecordType getEntityType();

    public abstract long getId();

    public void release() {
    }

    public String getShortLabel(int maxLength) {
        String text = getLabel();
        if (text.length() > maxLength) {
            return text.substring(0, maxLength - 3) + "...";
        }
        return text;
    }

    public String getDetails() {
        return "";
    }

    public String[] getLabels() {
        String label = getLabel();
        return new String[]{label};
    }
}

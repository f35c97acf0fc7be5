/*
 * Lists the export formats. fromName matches exact constant names and returns EXCEL for anything
 * else, including null.
 */
package app.model;

public enum ExportFormat {
    CSV,
    EXCEL;

    public static ExportFormat fromName(String value) {

        for (ExportFormat f : values()) {
            if (f.name().equals(value)) {
                return f;
            }
        }
        return EXCEL;
    }
}

package app.types;

/**
 * Font of the printer and display templates.
 */
public enum FontType {
    FONT_A
}

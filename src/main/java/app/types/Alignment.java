package app.types;

/**
 * Text alignment of the printer and display templates.
 */
public enum Alignment {
    ALIGNMENT_LEFT,
    ALIGNMENT_CENTER,
    ALIGNMENT_RIGHT
}

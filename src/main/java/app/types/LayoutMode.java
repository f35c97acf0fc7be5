package app.types;

/**
 * Character size of the display template text: vertical and horizontal magnification.
 */
public enum LayoutMode {
    VARTICAL_1_HORIZONTAL_1,
    VARTICAL_2_HORIZONTAL_1,
    VARTICAL_3_HORIZONTAL_2
}

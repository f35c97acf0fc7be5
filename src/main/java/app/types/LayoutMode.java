package app.types;

/**
 * Character size of the display template text: vertical and horizontal magnification.
 */
public enum LayoutMode {
    VARTICAL_1_HORIZONTAL_1(1, 1),
    VARTICAL_2_HORIZONTAL_1(2, 1),
    VARTICAL_3_HORIZONTAL_2(3, 2);

    private final int vertical;
    private final int horizontal;

    LayoutMode(int vertical, int horizontal) {
        this.vertical = vertical;
        this.horizontal = horizontal;
    }

    public int getVertical() {
        return vertical;
    }

    public int getHorizontal() {
        return horizontal;
    }
}

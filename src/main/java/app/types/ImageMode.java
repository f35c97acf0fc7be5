package app.types;

/**
 * How an image is printed.
 */
public enum ImageMode {
    IMAGE_MODE_NORMAL,
    IMAGE_MODE_DOUBLE
}

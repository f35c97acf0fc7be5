package app.types;

/**
 * How an image is printed.
 */
public enum ImageMode {
}

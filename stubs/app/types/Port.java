// Stand-in for the thermal-printer SDK's port type constants (vendor SDK, not available).
package app.types;

/**
 * Port through which a printer model is opened.
 */
public enum Port {
}

package app.logging;

/**
 * Kind of a reported terminal event.
 */
public enum LogType {
    TERMINAL_ACTION,
    TRANSACTION
}

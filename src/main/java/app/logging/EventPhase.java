package app.logging;

/**
 * Phase of a reported terminal event.
 */
public enum EventPhase {
    INITIATED,
    COMPLETED
}

package terminal;

/**
 * Whether the terminal is accessed via the cloud or locally.
 */
public enum TerminalAccess {
    /**
     * LOCAL is the builder's access when none is set.
     */
    CLOUD, LOCAL
}

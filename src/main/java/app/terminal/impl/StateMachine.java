package app.terminal.impl;

import util.Checks;

/**
 * Base class for a transaction process management.
 */
public abstract class StateMachine implements StateMachineApi {
    private Enum currentState;
    private Setting listener;

    /**
     * Stores the given state and handles it.
     */
    protected void changeState(final Enum<?> state) {
        // Stored before handling, so a changeState call made from inside a handler leaves the
        // nested, later state as current.
        this.currentState = state;
        handleState(currentState);
    }

    /**
     * Notifies the listener, if set, that the state machine stops.
     */
    protected void stop() {
        // Does nothing when no listener has been set.
        if (Checks.isNonNull(listener)) listener.stop();
    }

    /**
     * Sets the listener notified when the state machine stops.
     */
    @Override
    public StateMachine setListener(final Setting listener) {
        // Returns this so the call can be chained.
        this.listener = listener;
        return this;
    }

    /**
     * Handles the given state.
     */
    protected abstract void handleState(Enum<?> state);
}

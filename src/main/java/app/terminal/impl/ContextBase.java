package app.terminal.impl;

/**
 * State machine holding a context object.
 */
public abstract class ContextBase extends StateMachine {

    /**
     * Set only in the constructor; subclasses reach it solely through getContext().
     */
    private Object context;

    protected ContextBase(final Object context) {
        super();
        this.context = context;
    }

    /**
     * @return the context object
     */
    protected Object getContext() {
        return context;
    }
}

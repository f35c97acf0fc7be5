package app.events;

import java.util.EventListener;

/**
 * Receives the data frames a printer sends on its own.
 */
public interface DataListener extends EventListener {
}

/*
 * Marker interface for application event listeners; it adds nothing to EventListener.
 */
package app.events;

import java.util.EventListener;

public interface AppEventListener extends EventListener {
}

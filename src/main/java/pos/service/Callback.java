/*
 * Declares a single no-argument callback, onConnectionChanged, for implementers to supply.
 */
package pos.service;

public interface Callback
{
	public void onConnectionChanged();

}

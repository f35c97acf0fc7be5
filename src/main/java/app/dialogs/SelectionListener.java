/*
 * Callback for reporting a choice either by its path or by its list index.
 */
package app.dialogs;

public interface SelectionListener {
    public void onPathSelected(String path);
    public void onIndexSelected(int index);
}

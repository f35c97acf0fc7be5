/*
 * Callback that receives the index of a selected entry.
 */
package app.model;

public interface IndexListener {
    void onIndexSelected(int index);
}

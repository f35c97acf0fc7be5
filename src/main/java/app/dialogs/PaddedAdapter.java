/*
 * Adapter base whose getPaddedView returns the subclass's getView result with all its padding set
 * to zero.
 */
package app.dialogs;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class PaddedAdapter extends BaseAdapter {
    public View getPaddedView(int position, View convertView, ViewGroup parent) {
        View view = getView(position, convertView, parent);
        view.setPadding(0, 0, 0, 0);
        return view;
    }
}

/*
 * Shows a list of text items as plain TextViews with medium text and 10 dp padding, reusing
 * recycled views.
 */
package app.ui2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class TextListAdapter extends BaseAdapter {

    /**
     * Each element must be a CharSequence, since getView casts it.
     */
    private final List items;

    private final int padding;

    public TextListAdapter(final Context context, final List items) {
        padding = UiUtils.dpToPixels(context, 10);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids do not tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, final View itemView, final ViewGroup parent) {
        TextView textView;
        // New views get style and padding once; recycled views are taken to be TextViews made here
        // and only get new text.
        if (itemView == null) {
            textView = new TextView(parent.getContext());
            textView.setTextAppearance(parent.getContext(), android.R.style.TextAppearance_Medium);
            textView.setPadding(padding, padding, padding, padding);
        } else {
            textView = (TextView) itemView;
        }
        final CharSequence text = (CharSequence)items.get(position);
        textView.setText(text);
        return textView;
    }
}

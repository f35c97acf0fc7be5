/*
 * Shows printer labels as a list, one padded text row per entry, from a list supplied at
 * construction.
 */
package app.ui3;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import app.model.Printer;

import app.ui2.UiUtils;

import java.util.List;

public class TextListAdapter extends BaseAdapter {

    // interner Datenspeicher
    private List items = null;
    private int padding;

    // weitere Objekte, die gebraucht werden
    private LayoutInflater inflater;
    private Context context;

    public TextListAdapter(Context context, List dataList) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // The list is held, not copied, and every entry must be a Printer, because getView casts
        // each one.
        this.items = dataList;
        this.padding = UiUtils.dpToPx(10);
    }

    // --------------------------------------------------------------------------------------------
    // BaseAdapter - Implementierung

    @Override
    public int getCount() {
        // A null list shows as empty.
        if(items==null) return 0;
        else return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Rows have no ids, and hasStableIds reports false to match.
        return -1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A new TextView is built for every row and convertView is ignored, so all styling is
        // applied from scratch each time.
        TextView textView = new TextView(context);
        textView.setText( ((Printer)items.get(position)).getLabel() );
        textView.setPadding(padding, padding, padding, padding);
        // Text size comes from the theme's control text size, in pixels.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, UiUtils.getThemeDimensionPixelSize(context, R.attr.controlTextSize));
        textView.setBackgroundResource(R.drawable.background_simplebutton_transparent);
        return textView;
    }

}

/*
 * Lists every SyncMode value, in declaration order, as a padded TextView showing the mode's label,
 * for use in a spinner. indexOf maps a mode back to its position.
 */
package app.services;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import app.dialogs.PaddedAdapter;

import app.ui2.UiUtils;

import app.support.SyncMode;

import app.devices.printing.ContextManager;

public class SyncModeAdapter extends PaddedAdapter {
    /**
     * These are static, so all adapters share them; each constructor overwrites them from its own
     * context's theme.
     */
    private static int itemPadding = 0;
    private static int textSize = 0;
    private static int textColor = 0;

    private Context context;

    public static int indexOf(SyncMode type) {
        for(int i=0; i < SyncMode.values().length; i++) {
            if(SyncMode.values()[i] == type) {
                return i;
            }
        }
        // Returns -1 when the mode is not among the values, for example for null.
        return -1;
    }

    public SyncModeAdapter(Context context) {
        this.context = context;

        // Padding is 10 dp converted to pixels. The text size comes from the theme in pixels,
        // which is why getView sets it with COMPLEX_UNIT_PX.
        itemPadding = UiUtils.dpToPx(10);
        textSize = UiUtils.getThemeDimensionPixelSize(context, R.attr.controlTextSize);
        textColor = UiUtils.getThemeColor(context, R.attr.controlTextColor);
    }

    @Override
    public int getCount() {
        return SyncMode.values().length;
    }

    @Override
    public Object getItem(int position) {
        return SyncMode.values()[position];
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so items can only be told apart by position.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView;

        // Styling is applied only to newly created views; a recycled view keeps its styling and
        // just gets the label for its position.
        if (convertView == null) {
            textView = new TextView(context);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            textView.setTextColor(textColor);
            textView.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
        } else {
            textView = (TextView) convertView;
        }

        textView.setText(ContextManager.getString(SyncMode.values()[position].getLabelRes()));

        return textView;
    }
}

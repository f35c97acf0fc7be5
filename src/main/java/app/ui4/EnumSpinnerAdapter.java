/*
 * Adapts every RecordType constant to a spinner in declaration order, showing each as a
 * single-line TextView with its plural name. Styling values are read from the theme in the
 * constructor and stored in static fields, so each new adapter overwrites them for all instances.
 * getPosition and getItemId map between list positions, constants and their codes.
 */
package app.ui4;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import app.dialogs.PaddedAdapter;
import app.model.RecordType;
import app.ui2.UiUtils;

public class EnumSpinnerAdapter extends PaddedAdapter {
    private Context context;
    private static int padding;
    private static int textSize;
    private static int textColor;

    public EnumSpinnerAdapter(Context context) {
        this.context = context;

        padding = UiUtils.dpToPx(10);
        textSize = UiUtils.getThemeDimensionPixelSize(context, R.attr.controlTextSize);
        textColor = UiUtils.getThemeColor(context, R.attr.controlTextColor);
    }

    /**
     * Returns the declaration index of item, or -1 when it matches no constant, e.g. null.
     */
    public int getPosition(RecordType item) {
        for(int i=0;i<RecordType.values().length; i++) {
            if(RecordType.values()[i] == item) {
                return(i);
            }
        }
        return(-1);
    }

    @Override
    public int getCount() {
        return RecordType.values().length;
    }

    @Override
    public Object getItem(int position) {
        return(RecordType.values()[position]);
    }

    @Override
    public long getItemId(int position) {
        // The id is the constant's code, not its position.
        return(RecordType.values()[position].getCode());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view;
        // Only new views get styling; recycled views keep theirs and just get new text.
        if(convertView == null) {
            view = new TextView(context);
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            view.setTextColor(textColor);
            view.setPadding(padding, padding, padding, padding);
            view.setSingleLine();
            view.setMaxLines(1);
        } else {
            view = (TextView) convertView;
        }
        view.setText(RecordType.values()[position].getPluralName());
        return(view);
    }
}

/*
 * Offers a fixed choice of three tax labels, "---" followed by the two alternative labels read
 * from settings when the adapter is built. They are rendered as single-line text rows. Item ids
 * are the positions themselves, so position 0 and id 0 both stand for the "---" entry.
 */
package app.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import app.model.Setting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.dialogs.PaddedAdapter;

import app.ui2.UiUtils;

public class TaxLabelAdapter extends PaddedAdapter {

    private Context context;
    /**
     * Static, shared by all instances and overwritten by each constructor.
     */
    private static int listPadding;
    private static int textSize;
    private static int textColor;
    private List labels;

    public TaxLabelAdapter(Context context) {
        super();
        this.context = context;
        TaxLabelAdapter.listPadding = UiUtils.dpToPx(10);
        TaxLabelAdapter.textSize = UiUtils.getThemeDimensionPixelSize(this.context, R.attr.controlTextSize);
        TaxLabelAdapter.textColor = UiUtils.getThemeColor(this.context, R.attr.controlTextColor);

        // Setting values are read only here, so later changes to them appear only in a new
        // adapter.
        labels = new ArrayList<String>(Arrays.asList("---",
                Setting.TAX_ALTERNATIVE_LABEL1.getValue(), Setting.TAX_ALTERNATIVE_LABEL2.getValue()));
    }

    @Override
    public int getCount() {
        return labels.size();
    }

    @Override
    public Object getItem(int position) {
        return labels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id because the labels have no ids of their own.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView v;

        if (convertView == null) {
            v = new TextView(context);
            v.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            v.setTextColor(textColor);
            v.setPadding(listPadding, listPadding, listPadding, listPadding);
            v.setSingleLine();
        } else {
            v = (TextView) convertView;
        }
        v.setText((String) labels.get(position));
        return v;
    }

}

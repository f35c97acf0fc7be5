/*
 * Supplies the single-line tab buttons for AssetImageSelectionDialog's directory grid, one per
 * AssetEntry in the list it is given. The entry passed as selected is painted in the theme's
 * pressed colour; every other entry uses the neutral button drawable. The dialog builds a new
 * adapter whenever its current entry changes, because the selection is fixed for the adapter's
 * lifetime.
 */
package app.dialogs;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import app.ui2.UiUtils;

import java.util.List;

public class EntryButtonAdapter extends BaseAdapter {
    private final int textSize;
    private final int itemHeight;
    private final int textColor;
    private final int selectedColor;
    private final List entries;
    /**
     * Compared by identity in getView, not by path. Two entries with equal paths are therefore
     * never both highlighted.
     */
    private final AssetImageSelectionDialog.AssetEntry selectedEntry;

    public EntryButtonAdapter(Context context, List entries, AssetImageSelectionDialog.AssetEntry selectedEntry) {
        this.entries = entries;
        this.selectedEntry = selectedEntry;
        // A pixel size from the theme, applied later with COMPLEX_UNIT_PX so it is not scaled a
        // second time.
        this.textSize = UiUtils.getThemeDimensionPixelSize(context, R.attr.controlTextSize);
        this.itemHeight = UiUtils.dpToPixels(context, 45);
        this.textColor = UiUtils.getThemeColor(context, R.attr.controlTextColor);
        this.selectedColor = UiUtils.getThemeColor(context, R.attr.simpleButtonBackgroundColorPressed);
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int idx) {
        return entries.get(idx);
    }

    @Override
    public long getItemId(int idx) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        TextView listItem;
        // Size and colour are set only on new views. Recycled views keep the values from their
        // first creation, which are the same for this adapter.
        if(view == null) {
            listItem = new TextView(parent.getContext());
            listItem.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            listItem.setTextColor(textColor);
        } else {
            listItem = (TextView)view;
        }

        AssetImageSelectionDialog.AssetEntry entry = (AssetImageSelectionDialog.AssetEntry)entries.get(position);
        listItem.setText(entry.label);
        // Long labels are cut to one line with a trailing ellipsis, so all tabs keep the same
        // height.
        listItem.setMaxLines(1);
        listItem.setEllipsize(TextUtils.TruncateAt.END);
        listItem.setGravity(Gravity.CENTER);
        listItem.setPadding( 10, 5, 10, 5);
        if(selectedEntry == entry) {
            // Clears any earlier background before filling the view with the pressed colour.
            listItem.setBackground(null);
            listItem.setBackgroundColor(selectedColor);
        } else {
            listItem.setBackgroundResource(R.drawable.background_simplebutton_neutral);
        }

        listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return listItem;
    }
}

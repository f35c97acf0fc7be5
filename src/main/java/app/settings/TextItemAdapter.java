/*
 * A list adapter that shows the entries of `AppConfig.getAddonList()` as plain text rows, treating
 * each entry as an `AppConfig.ThemeEntry`. `findPosition` turns a theme name into a resource id
 * and returns the index of the entry with that id.
 */
package app.settings;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import app.model.AppConfig;

import java.util.List;

import app.dialogs.PaddedAdapter;

import app.ui2.UiUtils;

public class TextItemAdapter extends PaddedAdapter {
    private final List items;
	private final Context context;
	private final int padding;
	private final int textSize;
	private final int textColor;

    public TextItemAdapter(Context context) {
    	this.context = context;
		// Padding, text size and color are read from the theme once and reused for every row.
		padding = UiUtils.dpToPixels(context, 10);
		textSize = UiUtils.getThemeDimensionPixelSize(context, R.attr.controlTextSize);
		textColor = UiUtils.getThemeColor(context, R.attr.controlTextColor);
        this.items = AppConfig.getAddonList();
    }
    
    public int findPosition(String id) {
    	// On duplicate ids the first match wins. When no entry matches, the result is -1.
    	int overlayResId = AppConfig.ThemeEntry.getThemeResIDByName(context, id);
    	for(int i = 0; i < items.size(); i++) {
    		if(((AppConfig.ThemeEntry)items.get(i)).getResId() == overlayResId) {
    			return i;
    		}
    	}
    	return -1;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        // An out-of-range index yields null instead of throwing.
        try {
            return items.get(i);
        } catch(IndexOutOfBoundsException ex) {
            return null;
        }
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
    	TextView tv;
        // Styling is applied only to newly created views. A recycled view keeps its styling and
        // gets only new text.
        if(convertView == null) {
            tv = new TextView(context);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			tv.setTextColor(textColor);
			tv.setPadding(padding, padding, padding, padding);
        }
        else {
        	tv = (TextView)convertView;
        }
        final AppConfig.ThemeEntry themeEntry = (AppConfig.ThemeEntry) items.get(i);
        tv.setText(themeEntry.getTitle(context));
        return tv;
    }
}

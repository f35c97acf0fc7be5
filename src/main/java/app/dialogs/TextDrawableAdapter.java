/*
 * Shows a list of strings as padded text rows, each led by the drawable at the same index if there
 * is one. Every constructor ends in the one that copies both lists, so later changes to the
 * caller's lists do not reach the adapter. String resource IDs are turned into strings once, at
 * construction.
 */
package app.dialogs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import app.devices.printing.ContextManager;
import app.ui2.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class TextDrawableAdapter extends PaddedAdapter
{
    private final List<String> items;
    private final List<Drawable> icons;
    private final int padding;
    private final int textSize;
    private final int textColor;

    public TextDrawableAdapter(Context context, int[] itemResIDs)
    {
        this(context, loadItems(itemResIDs));
    }

    /**
     * The strings come from ContextManager, not from the context argument.
     */
    private static List<String> loadItems(int[] itemResIDs)
    {
        List<String> items = new ArrayList<>();
        for (int itemResID : itemResIDs)
        {
            items.add(ContextManager.getString(itemResID));
        }
        return items;
    }

    public TextDrawableAdapter(Context context, List<String> items)
    {
        // With an empty icon list, every row is text only.
        this(context, items, new ArrayList<>());
    }

    public TextDrawableAdapter(Context context, List<String> items, List<Drawable> icons)
    {
        this.items = new ArrayList<>(items);
        this.icons = new ArrayList<>(icons);

        this.padding = UiUtils.dpToPixels(context, 10);
        this.textSize = UiUtils.getThemeDimensionPixelSize(context, R.attr.controlTextSize);
        this.textColor = UiUtils.getThemeColor(context, R.attr.controlTextColor);
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        TextView v;
        // Only new views get text size, colour and padding; recycled ones already have them.
        if (convertView == null)
        {
            v = new TextView(parent.getContext());
            v.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            v.setTextColor(textColor);
            v.setPadding(padding, padding, padding, padding);
        }
        else
        {
            v = (TextView) convertView;
        }
        v.setText(items.get(position));

        // There may be fewer icons than items: with 5 items and 3 icons, positions 0 to 2 get
        // icons and positions 3 and 4 are cleared, since recycled views may still hold an icon.
        if (icons.size() >= position + 1)
        {
            // Intrinsic bounds use the drawable's own size.
            v.setCompoundDrawablesWithIntrinsicBounds(icons.get(position), null, null, null);
        }
        else
        {
            v.setCompoundDrawablesWithIntrinsicBounds((Drawable) null, null, null, null);
        }
        return v;
    }
}

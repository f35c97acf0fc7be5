/*
 * Builds the rows of a selection dialog, one text button per added entry, each with an optional
 * left icon and its own click action. addButton fills the item list and fixes each icon's bounds
 * once. getView creates or reuses a TextView, then binds text, icon and action. Every row shares
 * one click listener: it dismisses the dialog first, then runs the action stored in the row's tag.
 */
package app.dialogs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import java.util.ArrayList;
import java.util.List;

import app.ui2.UiUtils;

public class ButtonListAdapter extends BaseAdapter
{
    /**
     * Data for one row. The fields default to empty text, no icon and no action, and addButton
     * overwrites all three.
     */
    public static class ButtonItem
    {
        String text = "";
        Drawable icon = null;
        View.OnClickListener onClick = null;
    }

    private final Context context;
    /**
     * Holds ButtonItem objects in the order they were added, so a row's position is its list
     * index.
     */
    private final List buttons = new ArrayList();
    private final SelectionDialog dialog;
    /**
     * These pixel sizes are resolved once in the constructor and reused for every icon and row.
     */
    private final int drawableWidth, drawableHeight, drawablePadding, contentPadding;

    public ButtonListAdapter(Context context, SelectionDialog dialog)
    {
        this.context = context;
        this.dialog = dialog;

        // A theme value of zero or less makes addButton fall back to the icon's intrinsic size.
        drawableWidth = UiUtils.getThemeDimensionPixelSize(context, R.attr.drawableWidth);
        drawableHeight = UiUtils.getThemeDimensionPixelSize(context, R.attr.drawableHeight);
        drawablePadding = UiUtils.dpToPixels(context, 20);
        contentPadding = UiUtils.dpToPixels(context, 10);
    }

    /**
     * Reused views can show a different item, so the action is read from the view's tag at click
     * time. getView always stores the current item's action there, so the click runs the action of
     * the row as it is drawn now.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if(dialog != null)
            {
                dialog.dismiss();
            }

            ((View.OnClickListener) view.getTag()).onClick(view);
        }
    };

    public void addButton(String text, int iconResId, View.OnClickListener onClick)
    {
        ButtonItem button = new ButtonItem();
        button.text = text;
        // A resource id of 0 means no icon, and the row then shows only text.
        button.icon = iconResId != 0? UiUtils.getDrawable(context, iconResId) : null;
        if(button.icon != null)
        {
            // setCompoundDrawables draws using the drawable's bounds. A positive theme dimension
            // overrides each side; otherwise the drawable's intrinsic size is used.
            int width = drawableWidth > 0? drawableWidth : button.icon.getIntrinsicWidth();
            int height = drawableHeight > 0? drawableHeight : button.icon.getIntrinsicHeight();
            button.icon.setBounds(0, 0, width, height);
        }
        button.onClick = onClick;
        // Adding does not call notifyDataSetChanged; the list view only picks up the new row when
        // it next queries the adapter.
        buttons.add(button);
    }

    @Override
    public int getCount()
    {
        return buttons.size();
    }

    @Override
    public Object getItem(int position)
    {
        return buttons.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The id is just the position, because items have no identity of their own.
        return position;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent)
    {
        // The cast holds because every view this adapter creates is a TextView.
        TextView tv = (TextView) convertView;
        // Styling and the listener are applied only when the view is created. The per-item fields
        // below are set on every call.
        if (tv == null)
        {
            tv = new TextView(context);
            tv.setCompoundDrawablePadding(drawablePadding);
            tv.setClickable(true);
            tv.setFocusable(true);
            tv.setOnClickListener(clickListener);
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setTextColor(UiUtils.getColorStateList(context, R.color.colorstatelist_simplebutton));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, UiUtils.getThemeDimensionPixelSize(context, R.attr.controlTextSize));
            tv.setBackground(UiUtils.getDrawable(context, R.drawable.background_simplebutton_transparent));
            tv.setPadding(contentPadding, contentPadding, contentPadding, contentPadding);
        }

        ButtonItem button = (ButtonItem) buttons.get(pos);
        tv.setText(button.text);
        // The shared clickListener reads this tag to find the row's action.
        tv.setTag(button.onClick);
        // The icon goes on the left. Passing null clears any icon left over from a recycled row.
        tv.setCompoundDrawables(button.icon, null, null, null);

        return tv;
    }
}

/*
 * Shows a list of labels, with optional icons and title, and records which row the user tapped.
 * Labels, icons and title are set before showing and are read in onCreate, where the list adapter
 * is built over the same label and icon lists. A row click stores its position and dismisses; the
 * close button stores -1 and dismisses. onStart also resets the index to -1, so after dismissal
 * getSelectedIndex and getSelectedItem report the choice from the latest showing.
 */
package app.dialogs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.TitleDialogTextView;

import java.util.ArrayList;
import java.util.List;

import app.ui2.ImmersiveDialog;
import app.ui2.UiUtils;

public class PopupMenuDialog extends ImmersiveDialog
{
    /**
     * Final lists whose contents the setters replace; the adapter holds these same list objects,
     * so it reads whatever they contain at drawing time.
     */
    private final List<String> labels = new ArrayList<>();
    private final List<Integer> icons = new ArrayList<>();
    private CharSequence title = null;
    /**
     * -1 means no choice; any other value is a position in labels.
     */
    private int selectedIndex = -1;

    public PopupMenuDialog(Context context)
    {
        super(context);
    }

    public int getSelectedIndex()
    {
        return selectedIndex;
    }

    public String getSelectedItem()
    {
        if (selectedIndex >= 0)
        {
            return labels.get(selectedIndex);
        }
        else
        {
            return null;
        }
    }

    /**
     * Icons are drawn only when their count equals the label count, and a null entry leaves its
     * row without an icon.
     */
    public void setIcons(List<Integer> icons)
    {
        this.icons.clear();
        this.icons.addAll(icons);
    }

    public void setLabels(List<String> labels)
    {
        this.labels.clear();
        this.labels.addAll(labels);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fragment_popup_menu);

        TitleDialogTextView titleTextView = findViewById(R.id.titleTextView);
        ListView menuListView = findViewById(R.id.menuListView);
        ButtonWithScaledImage closeButton = findViewById(R.id.closeBtn);

        // A null or empty title hides the title view entirely rather than leaving an empty header.
        if (title == null || title.length() == 0)
        {
            titleTextView.setText(null);
            titleTextView.setVisibility(View.GONE);
        }
        else
        {
            titleTextView.setText(title);
            titleTextView.setVisibility(View.VISIBLE);
        }

        menuListView.setOnItemClickListener((parent, view, position, id) ->
        {
            selectedIndex = position;
            dismiss();
        });

        menuListView.setAdapter(new MenuItemAdapter(getContext(), labels, icons));

        closeButton.setOnClickListener(v ->
        {
            selectedIndex = -1;
            dismiss();
        });
    }

    @Override
    public void setTitle(CharSequence title)
    {
        // Only stores the title for onCreate and does not pass it to the base dialog, so it is
        // shown only if set before onCreate runs.
        this.title = title;
    }

    @Override
    public void setTitle(int titleId)
    {
        setTitle(getContext().getText(titleId));
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Clears any choice from an earlier showing, so a dialog closed another way, such as with
        // the back key, reports -1.
        selectedIndex = -1;
    }

    /**
     * Builds plain TextView rows with an optional left icon scaled to a 20 dp square.
     */
    private static class MenuItemAdapter extends BaseAdapter
    {
        private final List<String> labels;
        private final List<Integer> icons;
        private final int iconSize;
        private final int padding;
        private final int textSize;
        private final int textColor;

        public MenuItemAdapter(Context context, List<String> labels, List<Integer> icons)
        {
            this.padding = UiUtils.dpToPixels(context, 10);
            this.iconSize = UiUtils.dpToPixels(context, 20);
            this.textSize = UiUtils.getThemeDimensionPixelSize(context, R.attr.controlTextSize);
            this.textColor = UiUtils.getThemeColor(context, R.attr.controlTextColor);

            this.labels = labels;
            this.icons = icons;
        }

        @Override
        public int getCount()
        {
            return labels.size();
        }

        @Override
        public Object getItem(int position)
        {
            return labels.get(position);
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
            // The instanceof check also fails for a null convertView, so a styled TextView is
            // created whenever nothing reusable is passed in.
            if (convertView instanceof TextView)
            {
                v = (TextView) convertView;
            }
            else
            {
                v = new TextView(parent.getContext());
                v.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                v.setTextColor(textColor);
                v.setMaxLines(2);
                v.setPadding(padding, padding, padding, padding);

                v.setCompoundDrawablePadding(padding);
                // Tinting compound drawables needs API level M or later; on older versions icons
                // keep their own colours.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    v.setCompoundDrawableTintList(ColorStateList.valueOf(textColor));
                }
            }
            v.setText(labels.get(position));

            // Both lists must have the same length, so, for example, 3 labels with 2 icons show no
            // icons at all.
            if (icons.size() == labels.size() && icons.get(position) != null)
            {
                Drawable icon = UiUtils.getDrawable(parent.getContext(), icons.get(position));
                // setCompoundDrawables draws nothing without explicit bounds, so each icon is
                // fitted to the iconSize square.
                icon.setBounds(0, 0, iconSize, iconSize);
                v.setCompoundDrawables(icon, null, null, null);
            }
            else
            {
                v.setCompoundDrawables(null, null, null, null);
            }
            return v;
        }
    }
}

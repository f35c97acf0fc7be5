/*
 * Shows a list of strings as rows with an optional checkbox. The hosting ListView owns the checked
 * state. Item ids are positions, so getView ticks a box when the ListView reports that row's
 * position among its checked ids.
 */
package app.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonWithScaledImage;

import java.util.List;

public class CheckableListAdapter extends BaseAdapter
{
    private Context context;
    /**
     * The caller's list is kept, not copied. Its elements must be CharSequence, because getView
     * casts them.
     */
    private List items;
    private boolean showCheckboxes = true;
    private LayoutInflater inflater;

    public CheckableListAdapter(Context context, List items)
    {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    /**
     * The change does not notify the list, so it shows only on rows bound after the next refresh.
     */
    public void setCheckboxVisible(boolean showCheckboxes)
    {
        this.showCheckboxes = showCheckboxes;
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int i)
    {
        return items.get(i);
    }

    @Override
    public long getItemId(int id)
    {
        // With no list, -1 is returned. In every other case the id equals the position.
        if (items == null)
        {
            return -1;
        }
        return id;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        View rowView = view;
        if (rowView == null)
        {
            rowView = inflater.inflate(R.layout.fragment_simplelistitem_medium_multiselection, viewGroup, false);
        }
        CheckBox cbCheck = rowView.findViewById(R.id.checkbox);
        TextView tvText = rowView.findViewById(R.id.textView);
        TextView tvText2 = rowView.findViewById(R.id.textView2);
        ButtonWithScaledImage deleteBtn = rowView.findViewById(R.id.deleteBtn);

        if (showCheckboxes)
        {
            cbCheck.setVisibility(View.VISIBLE);
        }
        else
        {
            cbCheck.setVisibility(View.GONE);
        }
        // The delete button and the second text line are always hidden in this adapter.
        deleteBtn.setVisibility(View.GONE);

        tvText.setText((CharSequence) items.get(i));
        tvText2.setVisibility(View.GONE);

        // The box is cleared first because a recycled row may still show a tick from another
        // position.
        cbCheck.setChecked(false);
        // The parent must be a ListView. The checked ids are positions, so with checked ids {0, 2}
        // only rows 0 and 2 are ticked.
        long checked[] = ((ListView) viewGroup).getCheckedItemIds();
        for (long checkedId : checked)
        {
            if (i == checkedId)
            {
                cbCheck.setChecked(true);
                cbCheck.jumpDrawablesToCurrentState();// prevent state change animation ...
                break;
            }
        }

        return rowView;
    }

    @Override
    public boolean hasStableIds()
    {
        // ListView.getCheckedItemIds returns an empty array unless the adapter reports stable ids,
        // so getView depends on this being true.
        return true;
    }
}

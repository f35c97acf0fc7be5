/*
 * Uses caller-built views directly as list rows, one per entry, and notifies the list after each
 * add, insert or remove. The list is held by reference, so direct edits by the caller need their
 * own notifyDataSetChanged.
 */
package app.dialogs;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public class ViewListAdapter extends BaseAdapter
{
    private final List<View> items;

    public ViewListAdapter(List<View> items)
    {
        this.items = items;
    }

    public void addView(View newItem)
    {
        items.add(newItem);
        this.notifyDataSetChanged();
    }

    public void insertView(View newItem, int index)
    {
        items.add(index, newItem);
        this.notifyDataSetChanged();
    }

    public void removeView(View oldItem)
    {
        items.remove(oldItem);
        this.notifyDataSetChanged();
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
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Ignores convertView and returns the stored view, so rows are never recycled.
        return items.get(position);
    }
}

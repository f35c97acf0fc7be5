/*
 * Shows every item of a BaseAdapter as a direct child view, with no scrolling and no view
 * recycling, and rebuilds all children whenever the adapter reports a change. setAdapter registers
 * a data-set observer whose onChanged calls refreshViews, so the children follow the adapter's
 * contents. When items are clickable, each item view sits inside a FrameLayout wrapper. The shared
 * click handler turns the wrapper's child index back into an adapter position and passes it to the
 * item listener.
 */
package com.brideto.commonslib.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import app.core.AppLog;

public class ListViewWithoutSlider extends LinearLayoutWithMax {
    private BaseAdapter adapter = null;
    private boolean itemsClickable = false;
    private AdapterView.OnItemSelectedListener onItemClickListener = null;

    /**
     * Observer registered on the current adapter. Any data change throws away and recreates all
     * item views.
     */
    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            refreshViews();
        }
    };

    private final OnClickListener itemClickHandler = new OnClickListener() {
        public void onClick(View view) {
            if(onItemClickListener != null) {
                // The clicked view is a wrapper, and refreshViews adds exactly one child per
                // adapter item in adapter order, so the child index doubles as the adapter
                // position.
                int index = indexOfChild(view);
                if(index >= 0) {
                    // The AdapterView argument is null because this layout is not an AdapterView.
                    onItemClickListener.onItemSelected(null, view, index, adapter.getItemId(index));
                } else {
                    AppLog.warnTagged("Speedy", "ListViewWithoutSlider: clicked item is not a child view?!");
                }
            }
        }
    };

    public ListViewWithoutSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Rebuilds from scratch by removing all children, then asking the adapter for a fresh view at
     * each position. Passing null as convertView means no view is reused. A null adapter or a
     * count of 0 leaves the layout empty.
     */
    private void refreshViews() {
        removeAllViews();

        if(adapter == null) {
            return;
        }

        for(int i=0; i<adapter.getCount(); i++) {
            View view = adapter.getView(i, null, this);

            if(itemsClickable) {
                // The wrapper gives each item a single clickable direct child, which the index
                // lookup in itemClickHandler relies on.
                FrameLayout wrapperView = new FrameLayout(getContext());
                wrapperView.addView( view );
                wrapperView.setClickable(true);
                wrapperView.setOnClickListener(itemClickHandler);

                addView(wrapperView);

            } else {
                addView(view);
            }
        }
    }

    public void setAdapter(BaseAdapter adapter) {
        // Unregister from the previous adapter first, so its later changes no longer rebuild this
        // layout.
        if(this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }
        this.adapter = adapter;

        refreshViews();
        adapter.registerDataSetObserver(dataSetObserver);
    }

    /**
     * Rebuilds at once so that wrappers are added or removed to match the new setting.
     */
    public void setItemsClickable(boolean b) {
        itemsClickable = b;
        refreshViews();
    }

    public BaseAdapter getAdapter() {
        return adapter;
    }

    public void setOnItemClickListener(AdapterView.OnItemSelectedListener l) {
        this.onItemClickListener = l;
    }
}

package com.brideto.commonslib.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import app.core.AppLog;

/**
 * <i>ListViewHorizontal</i> ist eine horizontal scrollbare Liste, deren Elemente aus einem BaseAdapter erzeugt werden.
 *
 */
public class ListViewHorizontal extends HorizontalScrollView {

  /**
   * This is the sole child of the scroll view, which accepts only one; all item views live inside
   * it.
   */
  private LinearLayout container = null;
  private AdapterView.OnItemClickListener itemClickListener = null;
  private AdapterView.OnItemLongClickListener itemLongClickListener = null;
  private BaseAdapter adapter = null;

  private final DataSetObserver dataSetObserver = new DataSetObserver() {
    @Override
    public void onChanged() {
      super.onChanged();
      populateItems();
    }
  };

  /**
   * Interner globaler Click-Listener für alle Kinder
   */
  private OnClickListener childClickListener = new OnClickListener() {
    @Override
    public void onClick(View v) {
      if(itemClickListener != null) {
        // The child index equals the adapter position because populateItems adds the children in
        // adapter order. The AdapterView argument is passed as null.
        int pos = container.indexOfChild(v);
        if(pos >= 0) {
          itemClickListener.onItemClick(null, v, pos, adapter.getItemId(pos));
        } else {
          AppLog.warnTagged("Speedy", "ListViewWithoutSlider: clicked item is not a child view?!");
        }
      }
    }
  };

  private OnLongClickListener childLongClickListener = new OnLongClickListener() {
    @Override
    public boolean onLongClick(View view) {
      if(itemLongClickListener != null) {
        int pos = container.indexOfChild(view);
        if(pos >= 0) {
          return itemLongClickListener.onItemLongClick(null, view, pos, adapter.getItemId(pos));
        } else {
          AppLog.warnTagged("Speedy", "ListViewWithoutSlider: clicked item is not a child view?!");
        }
      }
      return false;
    }
  };

  public ListViewHorizontal(Context context, AttributeSet attrs) {
    super(context, attrs);
    initContainer(context);
  }

  /**
   * Initialisiert den ViewContainer und bindet ihn an das ScollView.
   * <ol>
   * <li> Es wird ein neues <code>LinearLayout</code> erzeugt
   * <li> Als Orientation wird <code>LinearLayout.HORIZONTAL</code> gesetzt
   * <li> Das Linear-Layout wird an den Bereich des ScrollViews gebunden.
   * </ol>
   *
   * @param context Context
   */
  private void initContainer(final Context context) {
    container = new LinearLayout(context);
    container.setOrientation(LinearLayout.HORIZONTAL);
    this.addView(container);
  }

  /**
   * Löscht alle bisherigen Elemente und erzeugt sie neu aus dem Adapter.<br/>
   */
  private void populateItems() {
    // Every child is recreated from the adapter with no convertView, so nothing is recycled and
    // all items exist at once.
    container.removeAllViews();
    if(adapter == null) {
      return;
    }
    for(int idx = 0; idx < adapter.getCount(); idx++) {
      View child = adapter.getView(idx, null, this);
      if(this.childClickListener == null && this.childLongClickListener == null) {
        child.setClickable(false);
        child.setOnClickListener(null);
        child.setOnLongClickListener(null);
      } else {
        child.setClickable(true);
        child.setOnClickListener(childClickListener);
        child.setOnLongClickListener(childLongClickListener);
      }
      container.addView(child);
    }
  }

  /**
   * Löst ein Nachladen der Daten aus.
   */
  public void setAdapter(BaseAdapter adapter) {
    // The items are filled immediately, and every later adapter change rebuilds all children.
    if(this.adapter != null) {
      this.adapter.unregisterDataSetObserver(dataSetObserver);
    }
    this.adapter = adapter;
    populateItems();
    adapter.registerDataSetObserver(dataSetObserver);
  }

  public BaseAdapter getAdapter() {
    return adapter;
  }

  public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
    itemClickListener = l;
  }

  public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener l) {
    itemLongClickListener = l;
  }

}

/*
 * Offers product groups as choices in a selection control: all groups sorted, preceded by an entry
 * for id -1, with one excluded group removed. getView draws list rows with a space indent per
 * ancestor and padding, while getPaddedView draws the same text without indent. Both go through
 * buildView, which strikes through every group whose status is not ACTIVE.
 */
package app.ui.productgroup;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import app.devices.printing.ContextManager;
import app.devices.printing.ObjectStatus;

import app.dialogs.PaddedAdapter;

import app.model.ProductGroup;

import app.ui2.UiUtils;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ProductGroupSelectAdapter extends PaddedAdapter
{
  private final Context context;
  private final int padding;
  private final int textSize;
  private final int textColor;
  private final List groups;
  
  public ProductGroupSelectAdapter(Context context, ProductGroup dontIncludeGroup)
  {
    this.context = context;
    padding = UiUtils.dpToPixels(context, 10);
    textSize = UiUtils.getThemeDimensionPixelSize(context, R.attr.controlTextSize);
    textColor = UiUtils.getThemeColor(context, R.attr.controlTextColor);

    // Gruppen laden
    groups = ProductGroup.getAll();
    Collections.sort(groups, new ProductGroup.ProductGroupComparator());

    // The entry found for id -1 becomes position 0 and is shown with the no-value label instead of
    // its own text.
    groups.add(0, ProductGroup.findById(-1L));
    
    // Removal goes through the iterator so the list can shrink during traversal; matching is by
    // id, so excluding a group with id -1 would also drop the no-value entry.
    Iterator it = groups.iterator();
    while(it.hasNext())
    {
      if(((ProductGroup) it.next()).getId() == dontIncludeGroup.getId())
      {
        it.remove();
      }
    }
    
  }

  private View buildView(int position, View convertView, ViewGroup parent, boolean indent) 
  {
    TextView textView;
    if(convertView == null)
    {
      textView = new TextView(this.context);
      textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
      textView.setTextColor(textColor);
      textView.setSingleLine();
      textView.setMaxLines(1);
    }
    else
    {
      textView = (TextView) convertView;
    }
  
    ProductGroup group = (ProductGroup) groups.get(position);
    
    String indentText = "";
    if(indent)
    {
      // verschachtelte Produktgruppen identifizieren
      int level = 0;

      // Einrückung je Hierarchieebene; bei zu tiefer Hierarchie keine Einrückung
      String lueckentext = "          ";
      String collected = "";
      ProductGroup current = group;
      // Each ancestor adds ten spaces, so a group with two ancestors gets a twenty-space prefix.
      // The prefix is kept only once a root is reached; at depth 99 the loop stops and the text
      // stays unindented.
      while(level < 100)
      {
        if(level == 99)
        {
          break;
        }
        if(current.getParentProductGroupId() == -1L)
        {
          indentText = collected;
          break;
        }
        level += 1;
        collected += lueckentext;
        current = current.getParent();
      }
    }
        
    String text;
    if(group.getId() == -1L)
    {
      text = ContextManager.getString(context, R.string.lbl_noValue); 
    }
    else
    {
      text = indentText + group.getText(); 
    }
    
    textView.setText(text); 
    if(group.getStatus() == ObjectStatus.ACTIVE)
    {
      // The flag is cleared as well as set because a recycled TextView may still carry the
      // strike-through from an earlier row.
      textView.setPaintFlags(textView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
    }
    else
    {
      textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }
    
    return textView;
  }  

  @Override
  public View getPaddedView(int position, View convertView, ViewGroup parent) 
  {
    return buildView(position, convertView, parent, false);
  }
  
  /**
   * Returns the position of the entry with the given id, the no-value entry for -1 included, or -1
   * if none matches.
   */
  public int indexOf(long id)
  {
    int i = -1;
    for(ProductGroup productGroup: (List<ProductGroup>)groups)
    {
      i++;
      if (productGroup.getId() == id)
        return i;
    }
    return -1;    
  }

  @Override
  public int getCount()
  {
    return groups.size();
  }

  @Override
  public Object getItem(int position)
  {
    return groups.get(position);
  }

  @Override
  public long getItemId(int position)
  {
    return ((ProductGroup) groups.get(position)).getId();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    View view = buildView(position, convertView, parent, true);
    view.setPadding(padding, padding, padding, padding);
    
    return view;
  }

}

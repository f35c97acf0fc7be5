/*
 * Lists the four product-group sort modes as text rows. The list holds the mode codes 0 to 3 in
 * order, so position and code coincide; getItemId gives the code and indexOf maps a code back to
 * its position, which lets a caller store a mode number and restore the selection from it.
 */
package app.ui.productgroup;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import java.util.ArrayList;
import java.util.List;

import app.dialogs.PaddedAdapter;

import app.ui2.UiUtils;

public class SortModeAdapter extends PaddedAdapter
{
  private static int padding;
  private static int textSize;
  private static int textColor;

  private List modes;
  private Context context; 

  public SortModeAdapter(Context context)
  {
    this.context = context;
    modes = new ArrayList();
    
    padding = UiUtils.dpToPx(10);
    textSize = UiUtils.getThemeDimensionPixelSize(context, R.attr.controlTextSize);
    textColor = UiUtils.getThemeColor(context, R.attr.controlTextColor);
    
    // display modes: 0 = manually, 1 = alphabetically by text, 2 = alphabetically by number, 3 = by rating
    modes.clear();
    modes.add(0);
    modes.add(1);
    modes.add(2);
    modes.add(3);
  }
  
  /**
   * The Integer is unboxed and widened to long, so the comparison is numeric; a code outside 0 to
   * 3 gives -1.
   */
  public int indexOf(long mode)
  {
    for (int i = 0; i < modes.size(); i++)
    {
      if ((Integer)modes.get(i) == mode)
        return i;
    }
    return -1;    
  }

  @Override
  public int getCount()
  {
    return modes.size();
  }

  @Override
  public Object getItem(int position)
  {
    return null;
  }

  @Override
  public long getItemId(int position)
  {
    // A position past the list maps to 0, the code of manual sorting.
    if (position < modes.size())
      return (Integer)modes.get(position);
    else
      return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    TextView tv;
    if (convertView == null)
    {
      tv = new TextView(context);
      tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
      tv.setTextColor(textColor);
      // Padding is set only on newly created views; a recycled view keeps what it was created
      // with.
      tv.setPadding(padding, padding, padding, padding);
    }
    else
    {
      tv = (TextView) convertView;
    }

    // Each mode code picks its display string; every case ends with a break, so the order of the
    // cases does not matter.
    switch ((Integer)modes.get(position)) 
    {
      case 1: {
        tv.setText((context.getResources().getText(R.string.txt_productGroupDisplayMode_alphabeticallySortedText))); 
        break; 
      }
      case 2: {
        tv.setText((context.getResources().getText(R.string.txt_productGroupDisplayMode_alphabeticallySortedNumber))); 
        break; 
      }
      case 3: {
        tv.setText((context.getResources().getText(R.string.txt_productGroupDisplayMode_sortedByRating))); 
        break;
      }
      case 0: {
        tv.setText((context.getResources().getText(R.string.txt_productGroupDisplayMode_manuallySorted))); 
        break;
      }
    }
    
    return tv;
  }

}

/*
 * Backs a list of all product groups, loaded and sorted once at construction. Each row takes the
 * group's own background and text colors, is shifted right by one indent step per ancestor, and is
 * dimmed with the diagonal stroke shown when the group is invisible, inactive or hidden in the
 * cashbox.
 */
package app.ui.productgroup;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;

import app.model.ProductGroup;

import app.ui2.UiUtils;

import java.util.Collections;
import java.util.List;

public class ProductGroupListAdapter extends BaseAdapter
{
  private final int detailScreenDistance;
  private final int indentStep;
  private final List groups;

  public ProductGroupListAdapter(Context context)
  {
    detailScreenDistance = UiUtils.getThemeDimensionPixelSize(context, R.attr.listviewDetailScreenDistance);
    // Indent per hierarchy level: 20dp in pixels, multiplied by the depth in getView.
    indentStep = UiUtils.dpToPixels(context, 20);
    
    // Gruppen laden
    groups = ProductGroup.getAll();
    Collections.sort(groups, new ProductGroup.ProductGroupComparator());
  }
  
  /**
   * Matches by object identity, so the group must be the very instance held in this list, not an
   * equal object loaded elsewhere.
   */
  public int indexOf(ProductGroup pg)
  {
    int i = -1;
    for(ProductGroup productGroup: (List<ProductGroup>)groups)
    {
      i++;
      if (productGroup == pg)
        return i;
    }
    return -1;    
  }
  
  public List getGroups()
  {
    return groups;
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
    return ((ProductGroup)groups.get(position)).getId();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    View result = convertView;
    if (result == null)
    {
      result = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_simplelistitem_small, parent, false);
    }
    
    TextView tv = result.findViewById(R.id.simpleListItemText);
    View v = result.findViewById(R.id.diagonalStrokeView);
    
    ProductGroup g = (ProductGroup) groups.get(position);
    result.setBackground(UiUtils.createCustomSelectorDrawable(parent.getContext(), g.getBgColorValue(), UiUtils.maxAlpha, 0, true, 0, detailScreenDistance));
    tv.setTextColor(g.getTextColorValue());

    // Einrückung ermitteln
    String indent = "";
    int level = 0;
    int leftMargin = 0;
    ProductGroup group = g;
    // Walks parent links up to a root, adding one indentStep per level, so a group two levels
    // below a root gets twice 20dp. Reaching level 99 is treated as a cycle: it logs a warning,
    // drops the margin and prefixes the text with a marker.
    while (level < 100)
    {
      if (level == 99)
      {
        AppLog.warnTagged("Speedy", "ProductGroupListViewAdapter.getView: endless hierarchy loop for product group "+group.getLabel());
        indent = "!!! ";
        leftMargin = 0;
        break;
      }
      if (group.getParentProductGroupId() == -1L)
        break;
      leftMargin += indentStep;
      group = group.getParent();
      level += 1;
    }
    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tv.getLayoutParams();
    layoutParams.leftMargin = leftMargin;
    tv.setLayoutParams(layoutParams);
    
    tv.setText(indent + g.getText());
    tv.setMaxLines(3);
    tv.setEllipsize(TextUtils.TruncateAt.END);

    switch(g.getStatus())
    {
      case INVISIBLE:
        // Alpha 100 dims the text, while the other branches force full opacity whatever alpha the
        // group's text color carries.
        tv.setTextColor(tv.getTextColors().withAlpha(100));
        v.setVisibility(View.VISIBLE);
        break;
      case INACTIVE:
        tv.setTextColor(tv.getTextColors().withAlpha(255));
        v.setVisibility(View.VISIBLE);
        break;
      case ACTIVE:
      default:
        tv.setTextColor(tv.getTextColors().withAlpha(255));
        v.setVisibility(View.GONE);
        break;
    }
    
    // Runs after the status switch, so a group hidden in the cashbox is dimmed and stroked even
    // when its status is ACTIVE.
    if (!g.isVisibleInCashbox())
    {
      tv.setTextColor(tv.getTextColors().withAlpha(100));
      v.setVisibility(View.VISIBLE);
    }
    
    return result;
  }

}

/*
 * Supplies list rows for a warehouse inventory: setData swaps in the model and display mode and
 * refreshes the list, and getView fills each row from the model's item at that position. Each row
 * shows name, purchase price, quantity with unit and value, plus two bars whose widths scale
 * against the model's largest quantity and value. In detailed mode a header with category path and
 * totals is shown above the item. Otherwise the category path and warehouse number are folded into
 * the item text.
 */
package warehouse.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import app.devices.printing.ContextManager;
import app.model.Setting;
import app.receipts.WarehouseInventory;
import app.ui2.UiUtils;
import app.util.Utility;

public class WarehouseInventoryAdapter extends BaseAdapter
{
  private final Context context;
  private final LayoutInflater inflater;
  private final int layoutId;

  private WarehouseInventory model;
  private boolean detailed;


  public WarehouseInventoryAdapter(Context context, boolean smallScreen)
  {
    // Starts detailed, so rows render with headers until setData says otherwise.
    this.detailed = true;
    this.context = context;
    this.inflater = LayoutInflater.from(context);
    // The layout is fixed at construction, and whichever one is chosen must contain every view id
    // that getView looks up.
    this.layoutId = smallScreen ? R.layout.fragment_statistics_warehouseinventory_listitem_smallscreen : R.layout.fragment_statistics_warehouseinventory_listitem;
  }


  public void setData(WarehouseInventory model, boolean detailed)
  {
    this.model = model;
    this.detailed = detailed;
    notifyDataSetChanged();
  }


  @Override
  public int getCount()
  {
    return (model == null ? 0 : model.getItems().size());
  }


  @Override
  public Object getItem(int position)
  {
    return (model == null ? null : model.getItems().get(position));
  }


  @Override
  public long getItemId(int position)
  {
    // Every row reports the same id, -1.
    return -1L;
  }


  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    View view;
    if(convertView == null)
    {
      view = inflater.inflate(layoutId, parent, false);
    }
    else
    {
      view = convertView;
    }

    // With no model the row is returned unfilled; getCount is 0 then, so this is only reached if a
    // caller asks anyway.
    if(model == null)
    {
      return view;
    }

    WarehouseInventory.InventoryItem inventoryItem = (WarehouseInventory.InventoryItem) model.getItems().get(position);

    TextView headerTextView = (TextView) view.findViewById(R.id.headerText);
    TextView headerTextView2 = (TextView) view.findViewById(R.id.headerText2);
    TextView itemTextView = (TextView) view.findViewById(R.id.itemText);
    TextView purchasePriceTextView = (TextView) view.findViewById(R.id.purchasePrice);
    TextView quantityTextView = (TextView) view.findViewById(R.id.quantity);
    View quantityRatingView = view.findViewById(R.id.quantityRating);
    TextView valueTextView = (TextView) view.findViewById(R.id.value);
    View valueRatingView = view.findViewById(R.id.valueRating);

    // Both headers are hidden first because a recycled row may still show them from an earlier
    // detailed item.
    headerTextView.setVisibility(View.GONE);
    headerTextView2.setVisibility(View.GONE);
    WarehouseInventory.ItemTotals itemTotals = model.getItemTotals(inventoryItem);
    if(detailed && itemTotals != null)
    {
      headerTextView.setVisibility(View.VISIBLE);
      headerTextView2.setVisibility(View.VISIBLE);
      headerTextView.setText(inventoryItem.categoryNamePath);
      // The warehouse number part, with its trailing comma, is left out when the number is empty;
      // value is shown with the configured currency.
      headerTextView2.setText(String.format("(%s%s: %s %s, %s: %s)",
          (inventoryItem.warehouseNumber.isEmpty() ? "" : ((ContextManager.getString(context, R.string.lbl_warehouseNumber) + ": " + Utility.replaceNewlines(inventoryItem.warehouseNumber) + ", "))),
          ContextManager.getString(context, R.string.lbl_valueTotal),
          Utility.formatRounded(itemTotals.value, 2, Utility.TWO_DECIMAL_FORMAT), Setting.CURRENCY.getValue(),
          ContextManager.getString(context, R.string.lbl_quantity),
          Utility.formatRounded(itemTotals.quantity, 6, Utility.UP_TO_SIX_DECIMAL_FORMAT)
      ));
    }
    if(detailed)
    {
      itemTextView.setText(inventoryItem.itemName);
    }
    else
    {
      // Without headers the category path and, if present, the warehouse number go in parentheses
      // after the item name.
      itemTextView.setText(inventoryItem.itemName + " (" + inventoryItem.categoryNamePath + (inventoryItem.warehouseNumber.isEmpty() ? "" : (", " + inventoryItem.warehouseNumber)) + ")");
    }
    purchasePriceTextView.setText(Utility.formatRounded(inventoryItem.purchasePrice, 2, Utility.TWO_DECIMAL_FORMAT));
    quantityTextView.setText(Utility.formatRounded(inventoryItem.quantity, 6, Utility.UP_TO_SIX_DECIMAL_FORMAT) + " " + inventoryItem.unitName);

    int width = 0;
    // The bar is at most 70 dp wide, scaled by the item's share of the maximum: a quarter of the
    // maximum gives (int)(0.25 * 70) = 17 dp before conversion to pixels. A non-positive quantity
    // or maximum leaves width 0, which also clears a recycled bar.
    if(inventoryItem.quantity > 0 && model.getMaxQuantity() > 0)
    {
      width = 70;
      width = (int) (inventoryItem.quantity / model.getMaxQuantity() * width);
      width = UiUtils.dpToPixels(context, width);
    }
    quantityRatingView.getLayoutParams().width = width;

    valueTextView.setText(Utility.formatRounded(inventoryItem.value, 2, Utility.TWO_DECIMAL_FORMAT));

    width = 0;
    // Same scaling for value against the model's largest value.
    if(inventoryItem.value > 0 && model.getMaxValue() > 0)
    {
      width = 70;
      width = (int) (inventoryItem.value / model.getMaxValue() * width);
      width = UiUtils.dpToPixels(context, width);
    }
    valueRatingView.getLayoutParams().width = width;

    return view;
  }
}

/*
 * Supplies the product types a user may pick, each drawn as an icon followed by its localized
 * name. The constructor builds the list once: PRODUCT_STANDARD first, TEXT_ONLY last, and the
 * warehouse, coupon and customer-credit types between them only when the BALANCE license feature
 * is present. The list therefore has either 2 or 5 entries.
 */
package app.pricing;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.TextViewWithScaledImage;

import app.dialogs.PaddedAdapter;
import app.devices.printing.ContextManager;
import app.model.LicenseManager;
import app.model.Product;
import app.model.Product.ProductType;
import app.ui2.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class ProductTypeAdapter extends PaddedAdapter {
    private Context context;
    private List types;

    /**
     * These fields are static, so every new adapter overwrites the sizes and colour for all
     * instances with values from its own context's theme.
     */
    private static int iconPadding;
    private static int textSize;
    private static int textColor;
    private static int drawablePadding;
    private static int iconSize;

    public ProductTypeAdapter(Context context){
        this.context=context;
        iconPadding = UiUtils.dpToPx(10);
        textSize = UiUtils.getThemeDimensionPixelSize(context, R.attr.controlTextSize);
        textColor = UiUtils.getThemeColor(context, R.attr.controlTextColor);
        drawablePadding = UiUtils.dpToPx(20);
        iconSize = UiUtils.dpToPx(25);

        types = new ArrayList<Product.ProductType>();
        types.add(ProductType.PRODUCT_STANDARD);
        if(LicenseManager.hasFeature(LicenseManager.Feature.BALANCE)){
            types.add(ProductType.PRODUCT_WITH_WAREHOUSE);
            types.add(ProductType.COUPON);
            types.add(ProductType.CUSTOMER_CREDIT);
        }
        types.add(ProductType.TEXT_ONLY);
   }

    /**
     * Returns 0 for a type not in the list, and position 0 is always PRODUCT_STANDARD.
     */
    public int positionOf(ProductType type){
        for(int i=0; i<types.size(); i++){
            if(types.get(i)==type)
                return i;
        }
        return 0;
    }

    @Override
    public int getCount() {
        return types.size();
    }

    @Override
    public Object getItem(int position) {
        // A negative position yields null instead of an index error.
        if(position<0)
            return null;
        return types.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the type's own code, not its position.
        ProductType type = (ProductType)types.get(position);
        return type.getCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextViewWithScaledImage view;
        // Styling is applied only to newly created views. Recycled views keep it, and only the
        // icon and text are reset for each row.
        if(convertView == null) {
            view = new TextViewWithScaledImage(context);
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            view.setTextColor(textColor);
            view.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
            view.setCompoundDrawablePadding(drawablePadding);
            view.setGravity(Gravity.CENTER_VERTICAL);
        } else {
            view = (TextViewWithScaledImage) convertView;
        }

        Product.ProductType pType = (Product.ProductType) types.get(position);
        view.setCompoundDrawablesWithIntrinsicBounds(pType.getIconRes(), 0, 0, 0);
        view.setDrawableSize(iconSize,iconSize);
        view.setText(ContextManager.getString(pType.getNameRes()));
        return view;
    }

}

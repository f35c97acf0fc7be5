/*
 * Feeds the product group bar of the main screen. setSelectedGroup stores the current group, and
 * the overridden notifyDataSetChanged calls loadItems, which re-reads size and transparency
 * settings and rebuilds the item list before the bar redraws. Depending on the selected group, the
 * list holds the top-level groups, the group's children or its siblings. Below top level, Home and
 * Back items go in front, and under the required licence the favourites items are placed first.
 * Those navigation and favourites entries are ProductGroup subclasses with fixed negative ids,
 * which ProductGridAdapter recognises by their class.
 */
package com.brideto.cashbox.view.main;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import app.devices.printing.ContextManager;
import app.devices.printing.ObjectStatus;
import app.model.LicenseManager;
import app.model.ProductGroup;
import app.model.Product;
import app.model.Setting;
import app.ui2.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Adapter zum anzeigen der Produktgruppen eines Hauptmenues.
 */
public class ProductGroupAdapter extends BaseAdapter {
    private final Context        context;
    private final LayoutInflater inflater;
    /**
     * The navigation and favourites entries are created once per adapter and re-inserted into each
     * rebuilt list.
     */
    private final HomeGroupItem  homeItem;
    private final BackGroupItem  backItem;
    private final FavoritesTopGroupItem favoritesTopItem;
    private final FavoritesGroupItem favoritesItem;

    /**
     * Id -1 means top level, both here and as the parent id passed to getChildrenOf().
     */
    private ProductGroup         selectedGroup    = ProductGroup.findById(-1L);
    /**
     * Empty until the first notifyDataSetChanged.
     */
    private List<ProductGroup>   items            = new ArrayList<ProductGroup>();
    private int                  buttonHeight;
    private int                  fontSize;
    /**
     * Ranges from 0 to 255 and is derived from the transparency setting the same way as in the
     * product grid.
     */
    private int                  backgroundAlpha;
    /**
     * Side length of the square group icon: the button height less 20 dp.
     */
    private int                  iconSize;
    /**
     * The paddings are converted from dp once, at construction.
     */
    private final int            verticalPadding;
    private final int            horizontalPadding;

    public ProductGroupAdapter(Context context) {
        super();

        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.homeItem = new HomeGroupItem(context);
        this.backItem = new BackGroupItem(context);
        this.favoritesTopItem = new FavoritesTopGroupItem(context);
        this.favoritesItem = new FavoritesGroupItem(context);
        verticalPadding = UiUtils.dpToPixels(context, 2);
        horizontalPadding = UiUtils.dpToPixels(context, 4);
    }

    private void loadItems() {
        buttonHeight = Setting.COMMAND_BTN_HEIGHT.getIntValue();
        fontSize = Setting.RECEIPT_FONT_SIZE.getIntValue();
        // Transparenz der Buttons
        // Intensity_max = 100% = alpha 0x00
        // Intensity_min = 0% = alpha 0xff
        backgroundAlpha =
                (int) (255 - Setting.TRANSPARENCY.getIntValue() * 2.55);
        // For example, a button height of 100 px on a screen where 20 dp is 40 px gives 60 px
        // icons; a small button height can make this zero or negative.
        iconSize = buttonHeight - UiUtils.dpToPixels(context, 20);

        items.clear();
        // Id -1 means no group below top level is selected.
        if (selectedGroup.getId() == -1) {
            // Die Toplevel-Gruppen auflisten
            items = ProductGroup.getChildrenOf(-1L);
            Collections.sort(items, new ProductGroup.ProductGroupComparator());
            removeInvisible(items);
        }
        else {
            List<ProductGroup> children = ProductGroup.getChildrenOf(selectedGroup.getId());
            removeInvisible(children);
            // A childless group directly under top level falls back to the top-level list, without
            // Home or Back.
            if (children.isEmpty() && selectedGroup.getParentProductGroupId() == -1) {
                // Dann hat diese Gruppe keine Unterpunkte mehr - also zu den Hauptgruppen zurueckwechseln
                items = ProductGroup.getChildrenOf(-1L);
                Collections.sort(items, new ProductGroup.ProductGroupComparator());
                removeInvisible(items);
            }
            else if (children.isEmpty()) {
                // Der eigene ParentProductGroup muss gesetzt sein, also haben wir ein (evtl. unbenutztes) Geschwister
                // und fuegen die direkten Geschwister ein
                items = ProductGroup.getChildrenOf(selectedGroup.getParentProductGroupId());
                Collections.sort(items, new ProductGroup.ProductGroupComparator());
                removeInvisible(items);
                // Inserting Back and then Home at index 0 puts Home first and Back second, ahead
                // of the groups.
                items.add(0, backItem);
                items.add(0, homeItem);
            }
            else {
                // Die eigenen Kinder hinzufuegen
                items = children;
                // Sorting and filtering work on the list returned by getChildrenOf, so that list
                // must allow removal and insertion.
                Collections.sort(items, new ProductGroup.ProductGroupComparator());
                removeInvisible(items);
                items.add(0, backItem);
                items.add(0, homeItem);
            }

        }
        // The double negation requires edition level 2 and a licence of at least 3.5. Each
        // favourites item appears only when its product list is non-empty. Top favourites is
        // inserted last at index 0, so the final order is top favourites, favourites, Home, Back,
        // then the groups.
        if (!(LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) != 2
                || !LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_5))) {
            if (Product.getTopRated().size() > 0) {
                items.add(0, favoritesItem);
            }
            if (Product.getHighRated().size() > 0) {
                items.add(0, favoritesTopItem);
            }
        }
    }

    /**
     * Unsichtbare Produktgruppen aus der Liste entfernen
     * 
     * @param data
     *            Liste mit Produktgruppen
     */
    private static void removeInvisible(List<ProductGroup> data) {
        // An element is dropped when its status is INVISIBLE or it is not visible in the cashbox;
        // removal goes through the iterator so the loop can change the list it walks.
        Iterator<ProductGroup> iter = data.iterator();
        while (iter.hasNext()) {
            ProductGroup element = iter.next();
            if (element.getStatus() == ObjectStatus.INVISIBLE || !element.isVisibleInCashbox()) {
                iter.remove();
            }
        }
    }

    /**
     * Eine Gruppe als aktuelle Gruppe setzen. Alle weiteren Anzeigen innerhalb des Adapters bauen sich darauf auf.
     * 
     * @param group
     *            Die gewünschte aktuelle Gruppe
     */
    public void setSelectedGroup(ProductGroup group) {
        // The list is rebuilt only on the next notifyDataSetChanged; the group must not be null,
        // because loadItems reads its id.
        selectedGroup = group;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The navigation and favourites items return their fixed negative ids here.
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProductGroup group = items.get(position);

        View rowView = convertView;
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.fragment_main_productgroup_griditem, parent, false);
        }
        TextView productGroupText = rowView.findViewById(R.id.productGroupGridItemText);
        ImageView diagonalStrokeView = rowView.findViewById(R.id.diagonalStrokeView);
        rowView.getLayoutParams().height = buttonHeight;

        int cl = group.getBgColorValue();
        int textColor = group.getTextColorValue();
        Drawable icon = group.getIcon();
        // setCompoundDrawables draws a drawable at its current bounds, so the icon is sized to
        // iconSize first; groups without an icon show text only.
        if (icon != null) {
            icon.setBounds(0, 0, iconSize, iconSize);
        }

        // Group cells use no corner radius, unlike product cells.
        rowView.setBackground(UiUtils.createCustomSelectorDrawable(context, cl, backgroundAlpha, 0, false, 0, 0));
        productGroupText.setTextSize(fontSize);
        productGroupText.setText(group.getText());
        productGroupText.setTextColor(textColor);
        productGroupText.setCompoundDrawables(icon, null, null, null);
        productGroupText.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);

        // Inactive groups get the stroke but stay tappable, since isEnabled is not overridden.
        if (group.getStatus() == ObjectStatus.INACTIVE) {
            diagonalStrokeView.setVisibility(View.VISIBLE);
        }
        else {
            diagonalStrokeView.setVisibility(View.INVISIBLE);
        }

        return rowView;
    }

    @Override
    public void notifyDataSetChanged() {
        // The reload runs before super so the redrawn bar sees the new list.
        loadItems();
        super.notifyDataSetChanged();
    }

    /**
     * Home entry with fixed id -992, a medium grey background, a text colour derived from that
     * background, and a status that is always active; its private constructor leaves creation to
     * the outer adapter.
     */
    public static class HomeGroupItem extends ProductGroup {
        private final Drawable   icon;
        private final int        color;
        private final int        textColor;

        private HomeGroupItem(Context ctx) {
            super(-992L);

            color = UiUtils.getColor(ctx, R.color.my_grey_medium);
            textColor = UiUtils.getTextColorByBackgroundColor(color);
            icon = UiUtils.getDrawable(ctx, R.drawable.home);
        }

        @Override
        public int getBgColorValue() {
            return color;
        }

        @Override
        public Drawable getIcon() {
            return icon;
        }

        @Override
        public String getText() {
            return ContextManager.getString(R.string.lbl_home);
        }

        @Override
        public ObjectStatus getStatus() {
            return ObjectStatus.ACTIVE;
        }

        @Override
        public int getTextColorValue() {
            return textColor;
        }

    }

    /**
     * Back entry with fixed id -993, styled like Home but with the back icon and label.
     */
    public static class BackGroupItem extends ProductGroup {
        private final Drawable   icon;
        private final int        color;
        private final int        textColor;

        private BackGroupItem(Context ctx) {
            super(-993L);

            color = UiUtils.getColor(ctx, R.color.my_grey_medium);
            textColor = UiUtils.getTextColorByBackgroundColor(color);
            icon = UiUtils.getDrawable(ctx, R.drawable.back);
        }

        @Override
        public int getBgColorValue() {
            return color;
        }

        @Override
        public Drawable getIcon() {
            return icon;
        }

        @Override
        public String getText() {
            return ContextManager.getString(R.string.lbl_back);
        }

        @Override
        public ObjectStatus getStatus() {
            return ObjectStatus.ACTIVE;
        }

        @Override
        public int getTextColorValue() {
            return textColor;
        }

    }

    /**
     * Top-favourites entry with fixed id -990 and a light grey background; when it is the filter
     * group, ProductGridAdapter lists Product.getHighRated.
     */
    public static class FavoritesTopGroupItem extends ProductGroup {
        private final Drawable   icon;
        private final int        color;
        private final int        textColor;

        private FavoritesTopGroupItem(Context ctx) {
            super(-990L);

            color = UiUtils.getColor(ctx, R.color.my_grey_light);
            textColor = UiUtils.getTextColorByBackgroundColor(color);
            icon = UiUtils.getDrawable(ctx, R.drawable.favorite);
        }

        @Override
        public int getBgColorValue() {
            return color;
        }

        @Override
        public Drawable getIcon() {
            return icon;
        }

        @Override
        public String getText() {
            return ContextManager.getString(R.string.lbl_favoritesTop);
        }

        @Override
        public ObjectStatus getStatus() {
            return ObjectStatus.ACTIVE;
        }

        @Override
        public int getTextColorValue() {
            return textColor;
        }

    }

    /**
     * Favourites entry with fixed id -991, styled like the top-favourites entry but with its own
     * label; ProductGridAdapter lists Product.getTopRated for it.
     */
    public static class FavoritesGroupItem extends ProductGroup {
        private final Drawable   icon;
        private final int        color;
        private final int        textColor;

        private FavoritesGroupItem(Context ctx) {
            super(-991L);

            color = UiUtils.getColor(ctx, R.color.my_grey_light);
            textColor = UiUtils.getTextColorByBackgroundColor(color);
            icon = UiUtils.getDrawable(ctx, R.drawable.favorite);
        }

        @Override
        public int getBgColorValue() {
            return color;
        }

        @Override
        public Drawable getIcon() {
            return icon;
        }

        @Override
        public String getText() {
            return ContextManager.getString(R.string.lbl_favorites);
        }

        @Override
        public ObjectStatus getStatus() {
            return ObjectStatus.ACTIVE;
        }

        @Override
        public int getTextColorValue() {
            return textColor;
        }
    }
}

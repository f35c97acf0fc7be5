/*
 * Supplies the product buttons of the main sales grid. setFilter only records the chosen group and
 * search text and works out which list to show. The overridden notifyDataSetChanged then calls
 * loadProducts, which re-reads display settings and licence levels into fields and fetches the
 * product list before the grid redraws, so a filter change appears only after that call. getView
 * builds each cell's colour, image, memo icon, text, warehouse balance and price from those cached
 * fields and live settings. isEnabled blocks taps on inactive products, and a touch listener on
 * the memo corner opens the product info screen.
 */
package com.brideto.cashbox.view.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.products.ProductInfoActivity;

import app.devices.printing.ContextManager;
import app.devices.printing.ObjectStatus;
import app.model.AccessLevel;
import app.model.LicenseManager;
import app.model.PriceLevel;
import app.model.Product;
import app.model.ProductGroup;
import app.model.ProductPriceLevelFinder;
import app.model.Setting;
import app.model.SettingsMenuItem;
import app.model.User;
import app.ui2.UiUtils;
import app.util.ImageHelper;
import app.util.Utility;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ProductGridAdapter extends BaseAdapter {
    private final Context            context;
    private final LayoutInflater     inflater;
    private ProductGroup             group;
    /**
     * Non-empty search text overrides every group mode in loadProducts.
     */
    private String                   searchText           = null;

    /**
     * When false, loadProducts shows the full visible product list, even if a favourites item was
     * chosen.
     */
    private boolean                  groupMode            = false;
    private boolean                  topFavoritesMode     = false;
    private boolean                  favoritesMode        = false;
    private List<Product>            products             = new ArrayList<Product>();
    private int                      buttonHeight         = 0;
    private int                      fontSize             = 0;
    private String                   currency             = "";

    /**
     * Holds the edition feature level, not a separate setting; getView shows product numbers only
     * when it is 2 or 3.
     */
    private int                      numberDisplayMode    = 0;
    private boolean                  depositHandling      = false;

    private boolean                  showBalance          = false;
    private boolean                  allWarehouses        = false;

    public ProductGridAdapter(Context context) {
        super();
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * notifyDataSetChanged calls this; until then the list is empty and the cached sizes, currency
     * and flags keep their zero or empty defaults.
     */
    private void loadProducts() {
        buttonHeight = Setting.PRODUCT_BUTTON_HEIGHT.getIntValue();
        fontSize = Setting.PRODUCT_BUTTON_FONT_SIZE.getIntValue();
        currency = Setting.CURRENCY.getValue();
        numberDisplayMode = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION);

        // Deposits are added to prices only when the edition level is non-zero and deposit
        // handling is enabled.
        depositHandling = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) != 0 && Setting.ENABLE_DEPOSIT_HANDLING.getBoolean();
        // Warehouse balances need edition level 2, a licence of at least 3.6 and the show-balance
        // setting.
        showBalance =
                LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2
                        && LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_6)
                        && Setting.SHOW_PRODUCT_BALANCE.getBoolean();

        // With this permission every listed warehouse balance is shown; otherwise only the default
        // warehouse's.
        allWarehouses = User.getLoggedIn().hasPermission(SettingsMenuItem.WAREHOUSE_SHOW_ALL, AccessLevel.ALLOWED);

        // mögliche Suchvorgaben ausführen
        if (searchText != null && searchText.length() != 0) {
            // The checks run in priority order: search text first, then the whole visible list
            // outside group mode, then the two favourites items, and finally the chosen group's
            // products.
            products = Product.search(searchText, false);
        }
        else if (groupMode == false) {
            products = Product.getVisibleSorted();
        }
        else if (topFavoritesMode == true) {
            // The top-favourites item lists getHighRated, while the plain favourites item lists
            // getTopRated.
            products = Product.getHighRated();
        }
        else if (favoritesMode == true) {
            products = Product.getTopRated();
        }
        else {
            products = Product.getByGroup(group);
        }
    }

    /**
     * Only stores the filter; notifyDataSetChanged must follow to reload. For example, a group G
     * with search text "ab" gives groupMode false, so loadProducts searches for "ab" and ignores
     * G.
     */
    public void setFilter(ProductGroup group, String searchText) {
        this.group = group;
        this.searchText = searchText;
        // Group mode needs grouping by product groups switched on, a non-null group and no search
        // text.
        this.groupMode = Setting.SHOW_BY_PRODUCT_GROUPS.getBoolean() && group != null
                && (searchText == null || searchText.length() == 0);
        // The favourites modes are recognised by the sentinel item classes of ProductGroupAdapter,
        // so any other group leaves both false; they only take effect when groupMode is true.
        this.favoritesMode = group instanceof ProductGroupAdapter.FavoritesGroupItem;
        this.topFavoritesMode = group instanceof ProductGroupAdapter.FavoritesTopGroupItem;
    }

    @Override
    public int getCount() {
        // isEnabled guards against a null list in the same way, but getItem, getItemId and getView
        // assume the list is present.
        return products == null ? 0 : products.size();
    }

    @Override
    public Object getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        return products.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        Product product = products.get(position);

        // Recycled cells come back with the previous product's state, so every branch below sets
        // each property it touches explicitly.
        if (convertView == null) {
            rowView = (RelativeLayout) inflater.inflate(R.layout.fragment_main_product_griditem, parent, false);
        }
        else {
            rowView = (RelativeLayout) convertView;
        }

        ImageView productImage = rowView.findViewById(R.id.productImage);
        ImageView memoImage = rowView.findViewById(R.id.memoImage);
        View productTextBox = rowView.findViewById(R.id.productTextBox);
        TextView productText = rowView.findViewById(R.id.productText);
        TextView productPriceText = rowView.findViewById(R.id.productPriceText);
        TextView balanceInfoText = rowView.findViewById(R.id.productBalanceInfoText);
        ImageView diagonalStrokeView = rowView.findViewById(R.id.diagonalStrokeView);

        int cornerRadius = Setting.PRODUCT_BUTTON_CORNER_RADIUS.getIntValue();

        // The height is applied on every bind from the cached setting.
        rowView.getLayoutParams().height = buttonHeight;
        if (cornerRadius > 0) {
            rowView.setClipToOutline(true);
        }

        // Transparenz der Buttons
        // Intensity_max = 100% = alpha 0x00
        // Intensity_min = 0% = alpha 0xff
        int alpha =
                (int) (255 - Setting.TRANSPARENCY.getIntValue() * 2.55);
        // The transparency setting maps linearly to alpha: 0 gives 255 (opaque), 40 gives 255 -
        // 102 = 153, and 100 gives 0. An image path starting with '#' is read as a colour; if
        // Utility.parseColor returns its null default, the group's background colour is used
        // instead.
        Integer cl = null;
        if (product.getImagePath().length() > 0 && product.getImagePath().startsWith("#")) {
            cl = Utility.parseColor(product.getImagePath(), null);
        }
        if (cl == null) {
            cl = product.getProductGroup().getBgColorValue();
        }
        // Only the red, green and blue parts of the chosen colour are kept; the alpha byte is
        // replaced by the transparency value.
        Integer color = Color.argb(alpha, Color.red(cl), Color.green(cl), Color.blue(cl));

        // A product counts as inactive when it or its group is inactive. It then gets the diagonal
        // stroke, unless its short text is empty; in that case the stroke stays hidden and 0 is
        // passed in place of the colour.
        if (product.getStatus() == ObjectStatus.INACTIVE || product.getProductGroup().getStatus() == ObjectStatus.INACTIVE) {
            if (product.getTextShort().length() > 0) {
                diagonalStrokeView.setVisibility(View.VISIBLE);
                rowView.setBackground(UiUtils.createCustomSelectorDrawable(context, color, alpha, cornerRadius, false, 0, 0));
            }
            else {
                diagonalStrokeView.setVisibility(View.INVISIBLE);
                rowView.setBackground(UiUtils.createCustomSelectorDrawable(context, 0, alpha, cornerRadius, false, 0, 0));
            }
        }
        else {
            diagonalStrokeView.setVisibility(View.INVISIBLE);
            rowView.setBackground(UiUtils.createCustomSelectorDrawable(context, color, alpha, cornerRadius, false, 0, 0));
        }

        // A photo is shown only when images are enabled and the path is set and is not a colour.
        // The text box then sits at the bottom over a strip of the cell colour; otherwise it is
        // centred with no background. Both rules are swapped explicitly because a recycled cell
        // may carry the other layout.
        if (Setting.SHOW_PRODUCT_IMAGE.getBoolean() && product.getImagePath().length() > 0 && !product.getImagePath().startsWith("#")) {
            productImage.setVisibility(View.VISIBLE);
            productImage.setImageBitmap(ImageHelper.loadImage(context, product.getImagePath(), 200, 200));
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) productTextBox.getLayoutParams();
            params.removeRule(RelativeLayout.CENTER_VERTICAL);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            productTextBox.setLayoutParams(params);
            productTextBox.setBackgroundColor(color);
        }
        else {
            productImage.setVisibility(View.GONE);
            // Clearing the bitmap stops a recycled cell from showing the previous product's photo.
            productImage.setImageBitmap(null);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) productTextBox.getLayoutParams();
            params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            productTextBox.setLayoutParams(params);
            productTextBox.setBackground(null);
        }

        if (product.getMemoText().length() == 0) {
            memoImage.setVisibility(View.GONE);
        }
        else {
            memoImage.setVisibility(View.VISIBLE);
            // The tag carries the product id that the touch listener looks up. The icon side is
            // the button height divided by 2.3, so 115 px gives 50 px. The drawing cache is
            // enabled because the listener hit-tests against it.
            memoImage.setTag(product.getId());
            memoImage.getLayoutParams().height = (int) (buttonHeight / 2.3);
            memoImage.getLayoutParams().width = (int) (buttonHeight / 2.3);
            memoImage.setDrawingCacheEnabled(true);
            memoImage.setOnTouchListener(infoTouchListener);
        }

        String text = "";
        // The double negation means that only edition levels 2 and 3 may show product numbers.
        if (!(numberDisplayMode != 3 && numberDisplayMode != 2)) {
            if (Setting.SHOW_PRODUCT_NUMBER.getBoolean() && product.getProductNumber().length() > 0) {
                text = product.getProductNumber();
            }
        }

        if (Setting.SHOW_PRODUCT_TEXT.getBoolean()) {
            // A newline separates the number from the short text only when a number was added.
            text += (text.length() > 0 ? "\n" : "") + product.getTextShort();
        }

        if (text.length() > 0) {
            productText.setText(text);
            productText.setVisibility(View.VISIBLE);
        }
        else {
            productText.setText("");
            productText.setVisibility(View.GONE);
        }

        if (!showBalance) {
            balanceInfoText.setVisibility(View.GONE);
        }
        else {
            // Only products of type PRODUCT_WITH_WAREHOUSE get a balance line; other types hide
            // it.
            switch (product.getProductType()) {
                case PRODUCT_WITH_WAREHOUSE:
                    balanceInfoText.setVisibility(View.VISIBLE);
                    StringBuilder s = new StringBuilder();
                    // Each summary's taxRate id is compared with the default warehouse setting and
                    // with the product's balances id. Without the all-warehouses permission only
                    // the default entry is considered. An entry gets its own line when its netSum
                    // is non-zero or its id is one of those two, and those two get a trailing
                    // asterisk.
                    for (Product.TaxSum sum : (List<Product.TaxSum>) product.getTaxSummaries()) {
                        if (allWarehouses || sum.taxRate.getId() == Setting.WAREHOUSE_DEFAULT_ID.getLong()) {
                            if (sum.netSum != 0 || sum.taxRate.getId() == product.getBalancesId()
                                    || sum.taxRate.getId() == Setting.WAREHOUSE_DEFAULT_ID.getLong()) {
                                if (s.length() > 0) {
                                    s.append("\n");
                                }
                                s.append(Utility.formatRounded(sum.netSum, product.getRoundedPlaces(sum.netSum), Utility.UP_TO_SIX_DECIMAL_FORMAT));
                                s.append(" ");
                                s.append(product.getQuantityUnitOrDefault());
                                s.append(" ");
                                s.append(sum.taxRate.getLabel());
                                if (sum.taxRate.getId() == product.getBalancesId() || sum.taxRate.getId() == Setting.WAREHOUSE_DEFAULT_ID.getLong()) {
                                    s.append("*");
                                }
                            }
                        }
                    }
                    // When nothing was listed, the cell shows zero in the product's unit followed
                    // by the current-stock label.
                    if (s.length() == 0) {
                        s.append("0 ");
                        s.append(product.getQuantityUnitOrDefault());
                        s.append(" ");
                        s.append(ContextManager.getString(R.string.lbl_warehouseCurrentStock));
                    }
                    balanceInfoText.setText(s.toString());
                    break;

                default:
                    balanceInfoText.setVisibility(View.GONE);
            }
        }
        productText.setTextSize(fontSize);
        // Price and balance text are three points smaller than the name, and all three take the
        // group's text colour, so a product's own '#' colour never changes the text colour.
        productPriceText.setTextSize(fontSize - 3);
        balanceInfoText.setTextSize(fontSize - 3);
        productText.setTextColor(product.getProductGroup().getTextColorValue());
        productPriceText.setTextColor(product.getProductGroup().getTextColorValue());
        balanceInfoText.setTextColor(product.getProductGroup().getTextColorValue());

        // Products with empty short text never show a price.
        if (!Setting.SHOW_PRODUCT_PRICES.getBoolean() || product.getTextShort().length() == 0) {
            productPriceText.setVisibility(View.GONE);
            productPriceText.setText("");
        }
        else {
            productPriceText.setVisibility(View.VISIBLE);
            // A manually chosen price level overrides the default level for every cell.
            int priceLevel = ProductPriceLevelFinder.hasManualPriceLevel() ?
                    ProductPriceLevelFinder.getManualPriceLevel() :
                    PriceLevel.getDefault().getLevel();
            double price = product.getPrice(priceLevel, 1.0);
            DecimalFormat df = Utility.TWO_TO_SIX_DECIMAL_FORMAT;
            String priceText = Utility.formatRounded(price, 6, df);
            double depositPrice = product.getDepositPrice();

            // A deposit is appended only with deposit handling on and a deposit that
            // compareDoubles does not rate as zero. With price text P, deposit text D, currency
            // EUR and unit kg, the result is "P (+D)  EUR/kg", with two spaces before the
            // currency; unit x adds no suffix.
            if (depositHandling && Utility.compareDoubles(depositPrice, 0.0) != 0) {
                priceText += " (+" + Utility.formatRounded(depositPrice, 6, df) + ") ";
            }
            priceText += " " + currency;
            if (!"x".equals(product.getQuantityUnitOrDefault())) {
                priceText += "/" + product.getQuantityUnitOrDefault();
            }

            productPriceText.setText(priceText);
        }

        return rowView;
    }

    @Override
    public boolean isEnabled(int position) {
        if (products == null) {
            return false;
        }

        Product product = products.get(position);
        return !(product.getStatus() == ObjectStatus.INACTIVE || product.getProductGroup().getStatus() == ObjectStatus.INACTIVE);
    }

    @Override
    public void notifyDataSetChanged() {
        loadProducts();
        super.notifyDataSetChanged();
    }

    private final View.OnTouchListener infoTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(final View arg0, MotionEvent arg1) {
            // If you touch the alpha layer of the image, ignore the touch event
            Bitmap bitmap = Bitmap.createBitmap(arg0.getDrawingCache());
            // Each event copies the icon's drawing cache and checks the touched pixel; a pixel
            // value of 0 is fully transparent, so touches there fall through to the product cell.
            int eventaction = arg1.getAction();
            int xCo = (int) arg1.getX();
            int yCo = (int) arg1.getY();
            if (xCo >= 0 && xCo < bitmap.getWidth() && yCo >= 0 && yCo < bitmap.getHeight() && bitmap.getPixel(xCo, yCo) != 0) {
                switch (eventaction) {
                    case MotionEvent.ACTION_DOWN:
                        ((ImageView) arg0).setImageDrawable(context.getResources().getDrawable(R.drawable.infocorner_pressed));
                        break;

                    case MotionEvent.ACTION_UP:
                        ((ImageView) arg0).setImageDrawable(context.getResources().getDrawable(R.drawable.infocorner));
                        // Releasing restores the image and opens ProductInfoActivity for the
                        // product in the tag, passing its id and the price level found for the
                        // main receipt's customer; the context must be MainActivity for that cast.
                        Product product = Product.getById((Long) arg0.getTag());
                        Intent intent = new Intent(context, ProductInfoActivity.class);
                        intent.putExtra("productid", product.getId());
                        int priceLevel = ProductPriceLevelFinder.findPriceLevelForGroup(((MainActivity) context).getMainReceipt().getCustomer(),
                                                                                        product, product.getTextLong(), 1.0);
                        intent.putExtra("priceLevel", priceLevel);
                        context.startActivity(intent);
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        ((ImageView) arg0).setImageDrawable(context.getResources().getDrawable(R.drawable.infocorner));
                        break;
                }
                // Returning true consumes events inside the opaque area, so the cell underneath is
                // not tapped.
                return true;
            }
            // A release or cancel over a transparent pixel still resets the image, in case the
            // press began on the icon.
            if (eventaction == MotionEvent.ACTION_UP || eventaction == MotionEvent.ACTION_CANCEL || eventaction == MotionEvent.ACTION_OUTSIDE) {
                ((ImageView) arg0).setImageDrawable(context.getResources().getDrawable(R.drawable.infocorner));
            }

            return false;
        }
    };
}

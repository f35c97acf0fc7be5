/*
 * Builds product rows for a list from one of three sources, chosen once in the constructor: a text
 * search, one product group, or all products sorted. Each row shows the short text over a
 * background colour, an optional image and an optional read-only rating. Hidden or inactive
 * products also get a strike-out overlay, and hidden ones get dimmed text. The list stays fixed
 * after construction, and getProducts hands out that same list.
 */
package app.pricing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.RatingBar;

import app.model.Product;
import app.model.ProductGroup;

import java.util.List;

import app.ui2.UiUtils;
import app.util.ImageHelper;
import app.util.Utility;
import app.devices.printing.ObjectStatus;

public class ProductListAdapter extends BaseAdapter {
        private final List products;
        private final int iconSize;
        private final int margin;

        public ProductListAdapter(Context context, long productGroupId, String filterCriteria) {
            iconSize = UiUtils.dpToPixels(context, 70);
            margin = UiUtils.getThemeDimensionPixelSize(context, R.attr.listviewDetailScreenDistance);

            // A non-empty filter text takes precedence over the group id. A group id of -1 means
            // no group, so all sorted products are used.
            if(filterCriteria != null && filterCriteria.length() > 0) {
                products = Product.search(filterCriteria, true);
            }
            else if (productGroupId != -1L) {
                ProductGroup pg =  ProductGroup.findById(productGroupId);
                products = Product.getAllByGroup(pg);
            }
            else {
                products = Product.getSortedProducts();
            }
        }

        /**
         * Returns the first index whose product has this id, or -1 when none does.
         */
        public int positionOfId(long id) {
            int position = -1;
            for(Product pg : (List<Product>)products) {
                position++;
                if(pg.getId() == id) {
                   return position;
                }
            }
            return -1;
        }

        public List getProducts() {
            return products;
        }

        @Override
        public int getCount() {
            return products.size();
        }

        @Override
        public Object getItem(int i) {
            return products.get(i);
        }

        @Override
        public long getItemId(int i) {
            return ((Product)products.get(i)).getId();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewgroup) {
            View rowView = view;
            if (rowView == null) {
                LayoutInflater inflater = LayoutInflater.from(viewgroup.getContext());
                rowView = inflater.inflate(R.layout.fragment_product_listitem, viewgroup, false);
            }

            TextView textView = (TextView) rowView.findViewById(R.id.itemText);
            View strikeOutView = rowView.findViewById(R.id.diagonalStrokeView);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.imageView);
            RatingBar ratingBar = (RatingBar) rowView.findViewById(R.id.ratingBar);

            Product p = (Product)products.get(i);

            textView.setText(p.getTextShort());
            int colorValue = 0;
            // An image path beginning with "#" is taken as a colour for the row, with black as the
            // fallback if it does not parse; otherwise the product group's background colour is
            // used. The same "#" test below keeps such paths from being loaded as images.
            if(p.getImagePath().length() > 0 && p.getImagePath().startsWith("#")) {
                colorValue = Utility.parseColor(p.getImagePath(), Color.BLACK);
            }
            else {
                colorValue = p.getProductGroup().getBgColorValue();
            }

            rowView.setBackground(UiUtils.createCustomSelectorDrawable(viewgroup.getContext(), colorValue, UiUtils.maxAlpha, 0, true, 0, margin));

            // The group's text colour is set first, so the alpha applied below starts from it
            // rather than from a previous row's value.
            textView.setTextColor(p.getProductGroup().getTextColorValue());

            // enable or disable product based on status
            if(p.getStatus() == ObjectStatus.INVISIBLE || p.getProductGroup().getStatus() == ObjectStatus.INVISIBLE
                || !p.isVisibleInCashbox() || !p.getProductGroup().isVisibleInCashbox()) {
                // disabled
                textView.setTextColor(textView.getTextColors().withAlpha(100));
                strikeOutView.setVisibility(View.VISIBLE);
            }
            else if(p.getStatus() == ObjectStatus.INACTIVE || p.getProductGroup().getStatus() == ObjectStatus.INACTIVE) {
                // disabled
                textView.setTextColor(textView.getTextColors().withAlpha(255));
                strikeOutView.setVisibility(View.VISIBLE);
            }
            else {
                // enabled
                textView.setTextColor(textView.getTextColors().withAlpha(255));
                strikeOutView.setVisibility(View.GONE);
            }


            String imagePath = p.getImagePath();
            if (imagePath.length() > 0 && !imagePath.startsWith("#")) {
                Bitmap bitmap = ImageHelper.loadImage(viewgroup.getContext(), imagePath, iconSize, iconSize);
                imageView.setImageBitmap(bitmap);
                imageView.setVisibility(View.VISIBLE);

                // On narrow parents the image takes a quarter of the parent's measured width. For
                // example, with a 140 px icon size and a 400 px parent the width becomes 100 px;
                // otherwise the image keeps the icon size.
                if(viewgroup.getMeasuredWidth() < iconSize * 4) {
                    imageView.getLayoutParams().width = viewgroup.getMeasuredWidth() / 4;
                }
                else {
                    imageView.getLayoutParams().width = iconSize;
                }

                // Paths containing "icon" are fitted whole, while other images are cropped to fill
                // the view.
                if(imagePath.contains("icon")) {
                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                }
                else {
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            }
            else {
                imageView.setVisibility(View.GONE);
            }

            // The bar is disabled, so it only displays the rating on a scale with a maximum of 10.
            if(p.getRating() > 0) {
                ratingBar.setVisibility(View.VISIBLE);
                ratingBar.setEnabled(false);
                ratingBar.setMaxRating(10);
                ratingBar.setRating(p.getRating());
            }
            else {
                ratingBar.setVisibility(View.GONE);
            }

            return rowView;
        }
    }

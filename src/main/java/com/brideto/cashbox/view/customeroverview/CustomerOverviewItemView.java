/*
 * Shows one customer as a tile in the customer overview grid. bind stores the customer and its
 * receipt summary, and refresh turns them into the tile's visibility, background, image, name,
 * rating, receipt line, user names and info corner. The highlight flag, transparency and image
 * visibility are stored by their setters and only take effect on the next refresh. bind must come
 * before refresh and isSelectable, since both read the bound customer and summary. Changing the
 * text size also resizes the inline icons so they keep matching the receipt text.
 */
package com.brideto.cashbox.view.customeroverview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.RatingBar;

import app.devices.printing.ContextManager;
import app.devices.printing.ObjectStatus;
import app.devices.printing.ServerTimeSync;
import app.model.AccountType;
import app.model.Balance;
import app.model.Customer;
import app.model.CustomerGroup;
import app.model.LicenseManager;
import app.model.Setting;
import app.overview.OverviewItemView;
import app.ui2.ToastHelper;
import app.ui2.UiUtils;
import app.util.ImageHelper;
import app.util.Utility;

import java.util.Locale;

public class CustomerOverviewItemView extends OverviewItemView {

    private final ImageView imageView;
    private final RatingBar ratingBar;
    private final TextView nameView;
    private final TextView receiptInfoView;
    private final TextView receiptUserView;
    private final ImageView diagonalStrokeView;
    private final ImageView infoCornerView;
    private final Drawable clockIcon;

    /**
     * Sized and tinted like clockIcon. It is shown at the start of the receipt line when the
     * customer credit balance is not zero.
     */
    private final Drawable tipIcon;

    private final ViewGroup infoBox;

    private Customer customerContext;
    private CustomerReceiptStatistics.CustomerReceiptSummary receiptSummary;
    private boolean selected = false;
    private int transparency = 0;

    public CustomerOverviewItemView(Context context) {
        this(context, null);
    }

    public CustomerOverviewItemView(final Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomerOverviewItemView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        inflate(getContext(), R.layout.fragment_customer_overview_griditem, this);

        imageView = findViewById(R.id.customerImageView);
        ratingBar = findViewById(R.id.ratingBar);
        infoBox = findViewById(R.id.customerInfoBox);
        nameView = findViewById(R.id.customerName);
        receiptInfoView = findViewById(R.id.receiptInfoTextView);
        receiptUserView = findViewById(R.id.receiptUserTextView);
        diagonalStrokeView = findViewById(R.id.diagonalStrokeView);
        infoCornerView = findViewById(R.id.infoCornerImageView);

        // Both icons are sized to a square the height of the receipt text so their ImageSpans line
        // up with the text. setTextSizeSp sizes them again.
        clockIcon = UiUtils.getDrawable(getContext(), R.drawable.clock);
        clockIcon.setBounds(0, 0, (int) Math.floor(receiptInfoView.getTextSize()), (int) Math.floor(receiptInfoView.getTextSize()));

        tipIcon = UiUtils.getDrawable(getContext(), R.drawable.tip);
        tipIcon.setBounds(0, 0, (int) Math.floor(receiptInfoView.getTextSize()), (int) Math.floor(receiptInfoView.getTextSize()));

        // The listener reads customerContext when clicked, so it always opens the info screen for
        // the customer bound at that moment.
        infoCornerView.setOnClickListener((v) -> openCustomerInfo(context, v));
    }

    // uses the occupied variant of the table image while the customer has receipts
    private static String toOccupiedImagePath(@NonNull String relativePath, boolean isOccupied) {
        // For example, ".../objects_iso/iso_table_5.png" becomes
        // ".../objects_iso_shadow/iso_table_5_occ.png" when occupied. Any other path, or an
        // unoccupied table, is returned unchanged.
        if(relativePath.endsWith("/objects_iso/iso_table_5.png") && isOccupied) {
            return relativePath.replace("/objects_iso/iso_table_5.png", "/objects_iso_shadow/iso_table_5_occ.png");
        }
        return relativePath;
    }

    private void openCustomerInfo(Context context, View v) {
        Intent intent = new Intent(context, CustomerInfoActivity.class);
        intent.putExtra("customerId", customerContext.getId());
        context.startActivity(intent);
    }

    /**
     * True if any memo, address, phone, e-mail or homepage field is non-empty, or the balance is
     * not zero. isEmpty is called directly, so each getter has to return a non-null string.
     */
    private static boolean hasDetails(Customer customer, double balanceTotal) {
        return !customer.getMemoText().isEmpty() ||
                !customer.getStreet().isEmpty() ||
                !customer.getPostalCode().isEmpty() ||
                !customer.getCity().isEmpty() ||
                !customer.getCountry().isEmpty() ||
                !customer.getPhonePrivate().isEmpty() ||
                !customer.getPhoneOffice().isEmpty() ||
                !customer.getPhoneMobile().isEmpty() ||
                !customer.getEmail().isEmpty() ||
                !customer.getHomepage().isEmpty() ||
                Utility.compareDoubles(balanceTotal, 0.0) != 0;
    }

    @Override
    public void refresh() {
        // Nothing is drawn until a real customer is bound, so an unbound or placeholder tile keeps
        // its current look.
        if(customerContext == null || customerContext.getId() == -1) {
            return;
        }

        @NonNull CustomerGroup customerGroup = customerContext.getCustomerGroup();
        // Hidden wins over everything else: invisible, deleted, or not shown at this cashbox all
        // hide the tile. Inactive shows it with a diagonal stroke. Only the remaining case shows
        // it as normal.
        if(customerContext.getStatus() == ObjectStatus.INVISIBLE || customerGroup.getStatus() == ObjectStatus.INVISIBLE) {
            setVisibility(GONE);
        } else if(customerContext.getStatus() == ObjectStatus.DELETED || customerGroup.getStatus() == ObjectStatus.DELETED) {
            setVisibility(GONE);
        } else if(!customerContext.isCashboxMatch() || !customerGroup.isVisibleInCashbox()) {
            setVisibility(GONE);
        } else if(customerContext.getStatus() == ObjectStatus.INACTIVE || customerGroup.getStatus() == ObjectStatus.INACTIVE) {
            setVisibility(VISIBLE);
            if(customerContext.getName().length() > 0) {
                diagonalStrokeView.setVisibility(VISIBLE);
            } else {
                // An inactive customer with an empty name gets no stroke and loses its highlight.
                // Since selected is checked below, it also gets the plain background in this same
                // pass.
                diagonalStrokeView.setVisibility(INVISIBLE);
                setHighlighted(false);
            }
        } else {
            setVisibility(VISIBLE);
            diagonalStrokeView.setVisibility(INVISIBLE);
        }

        if(selected) {
            int bgColor = customerGroup.getBgColorValue();
            setBackground(UiUtils.createSelectorDrawable(getContext(), bgColor));
            infoBox.setBackgroundColor(Color.argb(127, Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor)));
            // Transparency in percent becomes alpha: 0 gives 255 and 40 gives 255 - 102 = 153.
            getBackground().setAlpha((int) (255 - (double) transparency * 2.55));
        }
        else {
            infoBox.setBackground(null);
            setBackground(UiUtils.getDrawable(getContext(), R.drawable.background_simplebutton_transparent));
        }

        if(imageView.getVisibility() == VISIBLE && customerContext.getImagePath().length() > 0) {
            // The image is loaded only while it is visible and a path is set, with 200 and 200
            // passed to the loader. The table image is swapped for its occupied variant as soon as
            // the summary counts any receipts.
            @Nullable Bitmap bitmap = ImageHelper.loadImage(ContextManager.getContext(), toOccupiedImagePath(customerContext.getImagePath(), receiptSummary.receiptCount > 0), 200, 200);
            imageView.setImageBitmap(bitmap);

            // Object and decoration images are stretched to fill the tile with the info box
            // centered on them. This test comes first, so a path that also contains "icon" is
            // handled here.
            if(customerContext.getImagePath().contains("/object") || customerContext.getImagePath().contains("/decoration")) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                infoBox.setLayoutParams(layoutParams);

                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setPadding(0, 0,0,0);
            } else if(customerContext.getImagePath().contains("icon")) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                infoBox.setLayoutParams(layoutParams);

                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                // The 20dp bottom padding keeps the icon clear of the info box, which is aligned
                // to the bottom.
                imageView.setPadding(0, 0, 0, UiUtils.dpToPixels(getContext(), 20));
            } else {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                infoBox.setLayoutParams(layoutParams);
                // Bitmaps smaller than 200 in both directions are centered without scaling up.
                // Larger or missing bitmaps are cropped to fill.
                if(bitmap != null && bitmap.getWidth() < 200 && bitmap.getHeight() < 200) {
                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                } else {
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                imageView.setPadding(0, 0, 0, 0);
            }
        } else {
            // With no image, the old bitmap is cleared and the info box is centered in the tile.
            imageView.setImageBitmap(null);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            infoBox.setLayoutParams(layoutParams);
        }


        // The customer number is shown only at edition level 2 with the product number setting on
        // and a non-empty number. It takes its own line, so one extra line is allowed.
        boolean showCustomerNumber = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2 &&
                Setting.SHOW_PRODUCT_NUMBER.getBoolean() &&
                customerContext.getCustomerNumber().length() > 0;

        nameView.setText((showCustomerNumber ? customerContext.getCustomerNumber() + "\n" : "") + customerContext.getDisplayName());
        if (showCustomerNumber) {
            nameView.setMaxLines(3);
        } else {
            nameView.setMaxLines(2);
        }

        if(customerContext.getRating() > 0) {
            ratingBar.setVisibility(VISIBLE);
            // Disabled so the stars only display the rating and can't be changed from the tile.
            ratingBar.setEnabled(false);
            ratingBar.setRating(customerContext.getRating());
        } else {
            ratingBar.setVisibility(GONE);
        }

        int textColor = customerGroup.getTextColorValue();
        nameView.setTextColor(textColor);
        receiptInfoView.setTextColor(textColor);
        receiptUserView.setTextColor(textColor);
        // The icons are tinted with the group's text color so they match the labels next to them.
        clockIcon.setTint(textColor);
        tipIcon.setTint(textColor);

        SpannableStringBuilder receiptInfoText = SpannableStringBuilder.valueOf("");

        // This balance also feeds hasDetails at the end, so it is read only once per refresh.
        double balanceTotal = Balance.findByCustomer(AccountType.CUSTOMER_CREDIT, customerContext.getId(), false).getTotal();
        // The single space is what each ImageSpan replaces with an icon. The clock icon is
        // appended the same way further down.
        final String tipIconString = " ";
        if(Utility.compareDoubles(balanceTotal, 0.0) != 0) {
            receiptInfoText.append(tipIconString, new ImageSpan(tipIcon, ImageSpan.ALIGN_BOTTOM), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Adds "count (amount currency)", for example "3 (" + amount + currency + ")", with a
        // space in front if the tip icon is already there.
        if(this.receiptSummary.receiptCount > 0) {
            String amount = Utility.formatRounded(this.receiptSummary.amountSumGross, 2, Utility.TWO_DECIMAL_FORMAT);
            String label = receiptInfoText.length() > 0 ? " " : "";
            label += String.format(Locale.getDefault(), "%1$d (%2$s%3$s)", this.receiptSummary.receiptCount, amount, Setting.CURRENCY.getValue());
            receiptInfoText.append(label);
        }

        if(this.receiptSummary.changedDateTime != null) {
            // Age in whole minutes since the summary's changed time, shown as hours:minutes with
            // two-digit minutes. For example, 125 minutes gives " 2:05 ". Hours have no upper
            // limit.
            long ageInMinutes = (ServerTimeSync.getClientTime().getMillis() - this.receiptSummary.changedDateTime.getMillis()) / 60000;
            String ageLabel = " " + (int) (ageInMinutes / 60) + ":" + ((ageInMinutes % 60) < 10 ? "0" : "") + (int) (ageInMinutes % 60) + " ";

            int ageColor;
            // The warning threshold is checked first, so it wins when both are exceeded. A
            // threshold of zero or less turns that color off.
            if (Setting.RECEIPT_AGE_MINUTES_WARNING.getIntValue() > 0 && ageInMinutes >= Setting.RECEIPT_AGE_MINUTES_WARNING.getIntValue()) {
                ageColor = UiUtils.getColor(getContext(), R.color.ppm_red_normal);
            } else if (Setting.RECEIPT_AGE_MINUTES_HINT.getIntValue() > 0 && ageInMinutes >= Setting.RECEIPT_AGE_MINUTES_HINT.getIntValue()) {
                ageColor = UiUtils.getColor(getContext(), R.color.speedy_primary_orange);
            } else {
                ageColor = UiUtils.getColor(getContext(), R.color.my_transparent);
            }

            String label = receiptInfoText.length() > 0 ? " " : "";
            receiptInfoText.append(label);

            receiptInfoText.append(tipIconString, new ImageSpan(clockIcon, ImageSpan.ALIGN_BOTTOM), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
            receiptInfoText.append(ageLabel, new BackgroundColorSpan(ageColor), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        receiptInfoView.setText(receiptInfoText);
        // The line is hidden when there is no balance, no receipt and no time, so it takes no
        // space.
        receiptInfoView.setVisibility(receiptInfoText.length() == 0 ? GONE : VISIBLE);

        // Uses String.isBlank, so a name list made only of whitespace is hidden as well.
        if(receiptSummary.userNames.isBlank()) {
            receiptUserView.setVisibility(GONE);
        }
        else {
            receiptUserView.setVisibility(VISIBLE);
            receiptUserView.setText(receiptSummary.userNames);
        }

        if(hasDetails(customerContext, balanceTotal))
        {
            infoCornerView.setVisibility(VISIBLE);
            // The corner icon is sized from the product button height, for example 115 / 2.3 = 50
            // pixels square.
            infoCornerView.getLayoutParams().height = (int) (Setting.PRODUCT_BUTTON_HEIGHT.getIntValue() / 2.3);
            infoCornerView.getLayoutParams().width = (int) (Setting.PRODUCT_BUTTON_HEIGHT.getIntValue() / 2.3);
        }
        else
            infoCornerView.setVisibility(GONE);
    }

    /**
     * Only stores the flag. The background changes on the next refresh.
     */
    @Override
    public void setHighlighted(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean isHighlighted() {return selected;}

    @Override
    public boolean isImageVisible() {return imageView.getVisibility() == VISIBLE;}

    /**
     * refresh reads this visibility to decide whether to load an image at all, so the change shows
     * after the next refresh.
     */
    @Override
    public void setImageVisible(boolean visible) {
        if(visible) {
            imageView.setVisibility(VISIBLE);
        }
        else {
            imageView.setVisibility(GONE);
        }
    }

    @Override
    public int getTransparency() {
        return transparency;
    }

    /**
     * Stored only. refresh applies it, and only while the tile is highlighted.
     */
    @Override
    public void setTransparency(int transparency) {
        this.transparency = transparency;
    }

    @Override
    public boolean isSelectable() {
        // Both the customer and its group must be ACTIVE. Unlike refresh there is no null check,
        // so a customer must be bound first.
        return customerContext.getStatus() == ObjectStatus.ACTIVE && customerContext.getCustomerGroup().getStatus() == ObjectStatus.ACTIVE;
    }

    @Override
    public void removeFromParent() {
        if(customerContext == null || customerContext.getId() == -1) {
            return;
        }
        // Sets the status to INVISIBLE, then refreshes, which hides the tile through the first
        // visibility branch.
        customerContext.setStatus(ObjectStatus.INVISIBLE);
        ToastHelper.showMessageWithDuration(getContext(), R.string.txt_customerSetInvisible, 900);
        refresh();
    }

    @Override
    public String getTypeName() {
        return "cust";
    }

    public Customer getCustomerContext() {
        return customerContext;
    }

    /**
     * Converts the name's pixel size to sp, the unit that setTextSizeSp passes to
     * TextView.setTextSize.
     */
    @Override
    public float getTextSizeSp() {
        return UiUtils.pxToSp(getContext(), nameView.getTextSize());
    }

    public void bind(@NonNull Customer customer, @NonNull CustomerReceiptStatistics receiptStatistics) {
        this.customerContext = customer;
        // Customers without a summary get the shared empty one: zero receipts, no time and no user
        // names. refresh then shows no receipt line and no users.
        this.receiptSummary = receiptStatistics.getSummary(customer.getId());
    }

    @Override
    public void setTextSizeSp(float size) {
        nameView.setTextSize(size);
        // The secondary texts are 85 percent of the name size, for example 20 gives 17.
        receiptInfoView.setTextSize(size * 0.85f);
        receiptUserView.setTextSize(size * 0.85f);
        // Has to come after the setTextSize calls, because getTextSize returns the new pixel size
        // only after them.
        clockIcon.setBounds(0, 0, (int) Math.floor(receiptInfoView.getTextSize()), (int) Math.floor(receiptInfoView.getTextSize()));
        tipIcon.setBounds(0, 0, (int) Math.floor(receiptInfoView.getTextSize()), (int) Math.floor(receiptInfoView.getTextSize()));
    }

}

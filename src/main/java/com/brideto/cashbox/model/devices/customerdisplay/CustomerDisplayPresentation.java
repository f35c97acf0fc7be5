/*
 * Draws the customer view on a secondary display: a background, a rotating promotion image and one
 * of three content modes. The modes are a general message, the running list of receipt positions
 * with their sum, or the receipt totals with amount given and change. Each mode can sit next to a
 * digital-receipt QR code and hint. The public *Async methods post their work through
 * contentBackground onto the UI thread, so they can be called from other threads, but they need
 * onCreate to have bound the views first. show starts a runnable that re-posts itself every second
 * to rotate promotion images; onStop and clearPromotion remove it. ReceiptPosAdapter feeds the
 * position list with the receipt's active positions and flashes the one just changed.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Presentation;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brideto.cashbox.model.devices.digitalreceipt.DigitalReceiptManager;
import com.brideto.cashbox.samposone.R;

import app.devices.printing.ContextManager;
import app.devices.printing.ReceiptStatus;
import app.model.Product;
import app.model.Receipt;
import app.model.ReceiptPosition;
import app.model.ReceiptPositionDiscount;
import app.model.Setting;
import app.core.AppLog;
import app.ui2.UiUtils;
import app.util.FileHelper;
import app.util.ImageHelper;
import app.util.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CustomerDisplayPresentation extends Presentation {

    private ImageView backgroundImage;
    private ImageView promotionImage;
    private TextView digitalReceiptHintText;
    private ImageView digitalReceiptQrImage;
    private View contentBackground;
    private TextView generalText;
    private ListView receiptPosList;
    private ViewGroup sumBox;
    private TextView sumLabel;
    private TextView sumAmount;
    private ViewGroup receiptTotalBox;
    private TextView amountTotalLabel;
    private TextView amountTotal;
    private TextView amountGivenLabel;
    private TextView amountGiven;
    private TextView amountChangeLabel;
    private TextView amountChange;

    /**
     * The QR code and hint appear only when the display setting and the digital receipt manager
     * are both enabled.
     */
    private static boolean isDigitalReceiptShown() {
        return Setting.DIGITAL_RECEIPT_SHOW_ON_CUSTOMER_DISPLAY.getBoolean() && DigitalReceiptManager.isEnabled();
    }


    /**
     * General-text mode: the content background stays visible, and the QR code, list, sum box and
     * totals box are hidden.
     */
    private void showGeneralText(String message) {
        digitalReceiptHintText.setVisibility(View.GONE);
        digitalReceiptQrImage.setVisibility(View.GONE);
        contentBackground.setVisibility(View.VISIBLE);
        generalText.setVisibility(View.VISIBLE);
        receiptPosList.setVisibility(View.GONE);
        sumBox.setVisibility(View.GONE);
        receiptTotalBox.setVisibility(View.GONE);

        generalText.setText(message);
    }


    /**
     * List mode: shows the position list and sum box. The QR code and hint follow
     * isDigitalReceiptShown, and an empty hint setting falls back to the default string resource.
     */
    private void showDigitalReceiptHint() {
        if (isDigitalReceiptShown()) {
            String hintText = Setting.DIGITAL_RECEIPT_HINT_TEXT.getValue();
            if (hintText.isEmpty())
                hintText = ContextManager.getString(R.string.lbl_digitalReceiptsHintTextDefault);
            digitalReceiptHintText.setText(hintText);
            digitalReceiptQrImage.setVisibility(View.VISIBLE);
            digitalReceiptHintText.setVisibility(View.VISIBLE);
        } else {
            digitalReceiptQrImage.setVisibility(View.GONE);
            digitalReceiptHintText.setVisibility(View.GONE);
        }
        contentBackground.setVisibility(View.VISIBLE);
        generalText.setVisibility(View.GONE);
        receiptPosList.setVisibility(View.VISIBLE);
        sumBox.setVisibility(View.VISIBLE);
        receiptTotalBox.setVisibility(View.GONE);
    }


    /**
     * Totals mode. updateQrCode runs first so the QR image already belongs to this receipt when it
     * becomes visible.
     */
    private void showReceiptTotals(Receipt receipt) {
        updateQrCode(receipt);
        if (isDigitalReceiptShown()) {
            String hintText = Setting.DIGITAL_RECEIPT_HINT_TEXT.getValue();
            if (hintText.isEmpty())
                hintText = ContextManager.getString(R.string.lbl_digitalReceiptsHintTextDefault);
            digitalReceiptHintText.setText(hintText);
            digitalReceiptQrImage.setVisibility(View.VISIBLE);
            digitalReceiptHintText.setVisibility(View.VISIBLE);
        } else {
            digitalReceiptQrImage.setVisibility(View.GONE);
            digitalReceiptHintText.setVisibility(View.GONE);
        }
        contentBackground.setVisibility(View.VISIBLE);
        generalText.setVisibility(View.GONE);
        receiptPosList.setVisibility(View.GONE);
        sumBox.setVisibility(View.GONE);
        receiptTotalBox.setVisibility(View.VISIBLE);

        // Before payment, the given and change rows are made INVISIBLE rather than GONE, so they
        // keep their space and the total does not shift when they appear.
        if (receipt.getStatus() != ReceiptStatus.PAYED_READONLY) {
            amountGivenLabel.setVisibility(View.INVISIBLE);
            amountGiven.setVisibility(View.INVISIBLE);
            amountChangeLabel.setVisibility(View.INVISIBLE);
            amountChange.setVisibility(View.INVISIBLE);
        } else {
            amountGivenLabel.setVisibility(View.VISIBLE);
            amountGiven.setVisibility(View.VISIBLE);
            amountChangeLabel.setVisibility(View.VISIBLE);
            amountChange.setVisibility(View.VISIBLE);
        }
        amountTotal.setText(Utility.formatRounded(receipt.getAmountSumGross(), 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue());
        // All four texts are filled whether or not their rows are visible.
        amountGivenLabel.setText(ContextManager.getString(R.string.lbl_receiptCashAmountGiven) + " " + receipt.getPaymentMethod());
        amountGiven.setText(Utility.formatRounded(receipt.getAmountGiven(), 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue());
        amountChange.setText(Utility.formatRounded(receipt.getAmountChange(), 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue());
    }


    /**
     * Rotation state read and written only by promotionRunnable. Because lastImageTime starts at
     * 0, the first tick loads an image at once.
     */
    private int imageIndex = 0;
    private long lastImageTime = 0;
    /**
     * Self-rescheduling tick that swaps the promotion image when its interval has elapsed.
     */
    private final Runnable promotionRunnable = new Runnable() {
        private void setPromotionImage(Bitmap promotionBitmap) {
            promotionImage.setVisibility(promotionBitmap == null ? View.GONE : View.VISIBLE);
            promotionImage.setImageBitmap(promotionBitmap);
        }

        @Override
        public void run() {
            try {
                // Once the presentation is no longer showing, the runnable is not re-posted, so
                // the cycle ends by itself.
                if (CustomerDisplayPresentation.this.isShowing()) {
                    long currentTime = System.currentTimeMillis();
                    int intervalInSeconds = Setting.CUSTOMER_DISPLAY_PROMOTION_IMAGE_CYCLE_SECS.getIntValue();
                    // An interval of 0 hides the promotion image on every tick, but ticking
                    // continues so a later setting change takes effect.
                    if (intervalInSeconds == 0) {
                        setPromotionImage(null);
                    } else if (currentTime >= lastImageTime + intervalInSeconds * 1000L) {
                        String promotionImageDir = Setting.CUSTOMER_DISPLAY_PROMOTION_IMAGE_DIRPATH.getValue();
                        Bitmap promotionBitmap = null;
                        // A null or empty directory, or one with no images, yields a null bitmap,
                        // which hides the view. The timestamp is still advanced.
                        if (promotionImageDir != null && promotionImageDir.length() > 0) {
                            // The directory is listed again on every swap, so added or removed
                            // files are picked up.
                            List<File> promotionImages = FileHelper.listImages(promotionImageDir);
                            if (promotionImages.size() > 0) {
                                // Wraps the index when it runs past the list, which also covers a
                                // list that has shrunk. With 3 images it goes 0, 1, 2, then back
                                // to 0.
                                if (imageIndex >= promotionImages.size()) {
                                    imageIndex = 0;
                                }
                                promotionBitmap = ImageHelper.loadImage(ContextManager.getContext(), promotionImages.get(imageIndex).getAbsolutePath(), -1, -1);
                                imageIndex++;
                            }
                        }
                        lastImageTime = currentTime;
                        setPromotionImage(promotionBitmap);
                    }
                    // Re-posted inside the try, so an exception thrown earlier in this tick ends
                    // the cycle until show posts the runnable again.
                    promotionImage.postDelayed(this, 1000);
                }
            } catch (Throwable th) {
                AppLog.errorTagged("Speedy", "CustomerDisplayDriverNativeHdmi.init: " + th.getClass() + " " + th.getMessage());
            }
        }
    };


    public CustomerDisplayPresentation(Context outerContext, Display display) {
        super(outerContext, display);
    }


    /**
     * Stops the rotation, hides the promotion image and paints the background black. resetContent
     * only queues the content clearing, so it runs after this method returns.
     */
    private void clearPromotion() {
        promotionImage.removeCallbacks(promotionRunnable);
        resetContent();

        promotionImage.setVisibility(View.GONE);
        promotionImage.setImageBitmap(null);
        backgroundImage.setImageDrawable(new ColorDrawable(Color.BLACK));
    }


    /**
     * Rebuilds the list from the position's receipt and marks this position for the highlight. It
     * then scrolls to it, updates the sum and QR code, and switches to list mode.
     */
    private void showReceiptPosition(ReceiptPosition receiptPos) {
        ReceiptPosAdapter adapter;
        Receipt receipt = receiptPos.getReceipt();

        adapter = (ReceiptPosAdapter) receiptPosList.getAdapter();
        adapter.setReceipt(receipt, receiptPos);

        // indexOf compares by reference and returns -1 for a deleted or cancelled position the
        // adapter filtered out; no scroll happens then.
        int selectedIndex = adapter.indexOf(receiptPos);
        if (selectedIndex >= 0) {
            // Places the selected row 50 pixels below the top of the list.
            receiptPosList.setSelectionFromTop(selectedIndex, 50);
        }
        sumLabel.setText(ContextManager.getString(R.string.lbl_sum) + " " + Setting.CURRENCY.getValue());
        sumAmount.setText(Utility.formatRounded(receipt.getAmountSumGross(), 2, Utility.TWO_DECIMAL_FORMAT));
        updateQrCode(receipt);
        showDigitalReceiptHint();
    }


    /**
     * Hides every content view and drops the QR bitmap, leaving only the background and promotion
     * image.
     */
    private void clearContentViews() {
        digitalReceiptHintText.setVisibility(View.GONE);
        digitalReceiptQrImage.setVisibility(View.GONE);
        digitalReceiptQrImage.setImageBitmap(null);
        contentBackground.setVisibility(View.GONE);
        generalText.setVisibility(View.GONE);
        receiptPosList.setVisibility(View.GONE);
        sumBox.setVisibility(View.GONE);
        receiptTotalBox.setVisibility(View.GONE);
    }


    /**
     * These *At helpers are the targets of the posted lambdas and only forward to the worker
     * methods.
     */
    private void setBackgroundAt(String backgroundImage) {
        setBackgroundImageOrColor(backgroundImage);
    }


    private void applyStyleAt(float fontSize, float labelFontSize, int textColor, int transparency) {
        applyStyle(fontSize, labelFontSize, textColor, transparency);
    }


    private void showGeneralTextAt(String message) {
        showGeneralText(message);
    }


    private void showReceiptTotalsAt(Receipt receipt) {
        showReceiptTotals(receipt);
    }


    private void showReceiptPositionAt(ReceiptPosition receiptPos) {
        showReceiptPosition(receiptPos);
    }


    /**
     * Empty or null gives white. A value starting with "#" or "ff" is parsed as a colour after the
     * "#" is stripped, with white as the parse fallback. Anything else is loaded as an image file
     * path, so a path that starts with "ff" would be read as a colour.
     */
    private void setBackgroundImageOrColor(String backgroundImageOrColor) {
        if (backgroundImageOrColor == null || backgroundImageOrColor.length() == 0) {
            backgroundImage.setImageDrawable(new ColorDrawable(Color.WHITE));
        } else if (backgroundImageOrColor.startsWith("ff") || backgroundImageOrColor.startsWith("#")) {
            int color;
            if (backgroundImageOrColor.startsWith("#"))
                backgroundImageOrColor = backgroundImageOrColor.substring(1);
            color = Utility.parseColor(backgroundImageOrColor, Color.WHITE);
            backgroundImage.setImageDrawable(new ColorDrawable(color));
        } else {
            Bitmap bitmap = ImageHelper.loadImage(this.getContext(), backgroundImageOrColor, -1, -1);
            backgroundImage.setImageBitmap(bitmap);
        }
    }

    /**
     * The QR view's tag caches the receipt id. The bitmap is regenerated only when the tag is
     * missing, is not a Long, or holds a different id, which avoids rebuilding it on every
     * position change.
     */
    private void updateQrCode(Receipt receipt) {
        if (isDigitalReceiptShown()) {
            Object currentQrTag = digitalReceiptQrImage.getTag();
            if (!(currentQrTag instanceof Long) || ((Long) currentQrTag).longValue() != receipt.getId()) {
                Bitmap qrCodeBitmap = ImageHelper.createQrcodeBitmap(DigitalReceiptManager.getInstance().getReceiptUrl(receipt), 480);
                digitalReceiptQrImage.setImageBitmap(qrCodeBitmap);
                digitalReceiptQrImage.setTag(receipt.getId());
            }
        }
    }

    /**
     * Amounts, general text and hint use fontSize, while the four labels use labelFontSize; every
     * text view gets textColor.
     */
    private void applyStyle(float fontSize, float labelFontSize, int textColor, int transparency) {
        amountTotal.setTextSize(fontSize);
        amountGiven.setTextSize(fontSize);
        amountChange.setTextSize(fontSize);

        sumAmount.setTextSize(fontSize);
        generalText.setTextSize(fontSize);
        digitalReceiptHintText.setTextSize(fontSize);

        amountTotalLabel.setTextSize(labelFontSize);
        amountGivenLabel.setTextSize(labelFontSize);
        amountChangeLabel.setTextSize(labelFontSize);
        sumLabel.setTextSize(labelFontSize);

        amountTotalLabel.setTextColor(textColor);
        amountGivenLabel.setTextColor(textColor);
        amountChangeLabel.setTextColor(textColor);
        amountTotal.setTextColor(textColor);
        amountGiven.setTextColor(textColor);
        amountChange.setTextColor(textColor);
        sumLabel.setTextColor(textColor);
        sumAmount.setTextColor(textColor);
        generalText.setTextColor(textColor);
        digitalReceiptHintText.setTextColor(textColor);

        // The panel colour is derived from the text colour so that text stays readable on it.
        int backgroundColor = UiUtils.getTextColorByBackgroundColor(textColor);
        contentBackground.setBackgroundColor(backgroundColor);
        digitalReceiptHintText.setBackgroundColor(backgroundColor);
        // Transparency is a percentage turned into alpha: 0 gives 255 (opaque), 100 gives 0, and
        // 25 gives (1 - 0.25) * 255 = 191.25, truncated to 191.
        int alpha = (int) ((1 - transparency / 100f) * 255);
        contentBackground.getBackground().setAlpha(alpha);
        // The adapter's stored colour is only read in getView, so visible rows change colour when
        // they are next rebound.
        digitalReceiptHintText.getBackground().setAlpha(alpha);

        ((ReceiptPosAdapter) receiptPosList.getAdapter()).setTextColor(textColor);
    }


    /**
     * height and width are fractions of the pixel size of this context's display metrics: a width
     * of 0.5 on a 1920-pixel screen gives 960. Nothing happens if the window is not yet available.
     */
    public void setSize(float height, float width, int gravity) {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        int windowWidth = (int) (screenWidth * width);
        int windowHeight = (int) (screenHeight * height);

        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams positionParams = window.getAttributes();
            positionParams.width = windowWidth;
            positionParams.height = windowHeight;
            positionParams.gravity = gravity;
            window.setAttributes(positionParams);
        }
    }


    /**
     * Each Async method queues its work on the UI thread via contentBackground.post. Calling one
     * before onCreate has bound contentBackground would fail on the null field.
     */
    public void showGeneralTextAsync(String message) {
        contentBackground.post(() -> CustomerDisplayPresentation.this.showGeneralTextAt(message));
    }

    public void showReceiptTotalsAsync(Receipt receipt) {
        contentBackground.post(() -> CustomerDisplayPresentation.this.showReceiptTotalsAt(receipt));
    }

    public void hidePromotionAsync() {
        contentBackground.post(CustomerDisplayPresentation.this::clearPromotion);
    }

    public void showReceiptPositionAsync(ReceiptPosition receiptPos) {
        contentBackground.post(() -> CustomerDisplayPresentation.this.showReceiptPositionAt(receiptPos));
    }

    /**
     * Like the Async methods, this only queues clearContentViews, so callers must not expect the
     * views to be hidden on return.
     */
    public void resetContent() {
        contentBackground.post(CustomerDisplayPresentation.this::clearContentViews);
    }


    /**
     * Binds every view and installs the adapter, which applyStyle and showReceiptPosition later
     * cast. All content starts hidden until a show method picks a mode.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_customerdisplay_hdmi);

        backgroundImage = findViewById(R.id.backgroundImageView);
        promotionImage = findViewById(R.id.promotionImageView);
        digitalReceiptHintText = findViewById(R.id.digitalReceiptHintTextView);
        digitalReceiptQrImage = findViewById(R.id.digitalReceiptQrImageView);
        contentBackground = findViewById(R.id.contentBackground);
        generalText = findViewById(R.id.generalTextView);
        receiptPosList = findViewById(R.id.receiptPosListView);
        sumBox = findViewById(R.id.sumBox);
        sumLabel = findViewById(R.id.sumLabelTextView);
        sumAmount = findViewById(R.id.sumAmountTextView);
        receiptTotalBox = findViewById(R.id.receiptTotalBox);
        amountTotalLabel = findViewById(R.id.amountTotalLabelTextView);
        amountTotal = findViewById(R.id.amountTotalTextView);
        amountGivenLabel = findViewById(R.id.amountGivenLabelTextView);
        amountGiven = findViewById(R.id.amountGivenTextView);
        amountChangeLabel = findViewById(R.id.amountChangeLabelTextView);
        amountChange = findViewById(R.id.amountChangeTextView);

        receiptPosList.setAdapter(new ReceiptPosAdapter());
        promotionImage.setVisibility(View.GONE);

        digitalReceiptHintText.setVisibility(View.GONE);
        digitalReceiptQrImage.setVisibility(View.GONE);

        contentBackground.setVisibility(View.GONE);
        generalText.setVisibility(View.GONE);
        receiptPosList.setVisibility(View.GONE);
        sumBox.setVisibility(View.GONE);
        receiptTotalBox.setVisibility(View.GONE);
    }


    @Override
    protected void onStop() {
        super.onStop();
        promotionImage.removeCallbacks(promotionRunnable);
    }


    @Override
    public void show() {
        super.show();
        // Posted after super.show so that isShowing is already true when the runnable first runs.
        promotionImage.post(promotionRunnable);
    }


    /**
     * Undoes setSize by stretching the window over the whole display and centring it.
     */
    public void setFullScreen() {
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams positionParams = window.getAttributes();
            positionParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            positionParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            positionParams.gravity = Gravity.CENTER;
            window.setAttributes(positionParams);
        }
    }


    public void setBackgroundAsync(String backgroundImageOrColor) {
        contentBackground.post(() -> CustomerDisplayPresentation.this.setBackgroundAt(backgroundImageOrColor));
    }


    public void applyStyleAsync(float fontSize, float labelFontSize, int textColor, int transparency) {
        contentBackground.post(() -> CustomerDisplayPresentation.this.applyStyleAt(fontSize, labelFontSize, textColor, transparency));
    }


    /**
     * Holds the receipt's active positions and the selected one. getItem returns null and
     * getItemId returns 0, so only getView and indexOf read the items.
     */
    protected static class ReceiptPosAdapter extends BaseAdapter {
        private ReceiptPosition selectedPos = null;
        private final java.util.List<ReceiptPosition> items = new ArrayList<>();
        private int textColor = Color.BLACK;


        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Matches by identity, not equals, mirroring how the selected row is found in getView.
         */
        public int indexOf(ReceiptPosition rpos) {
            int index = 0;
            for (ReceiptPosition rp : items) {
                if (rp == rpos)
                    return index;
                index++;
            }
            return -1;
        }

        /**
         * Replaces the list with the receipt's positions in order, skipping DELETED and CANCELED
         * ones. The selection is stored even if that position was filtered out.
         */
        public void setReceipt(Receipt receipt, ReceiptPosition rpos) {
            selectedPos = rpos;
            items.clear();
            for (ReceiptPosition rp : receipt.getPositions()) {
                if (rp.getStatus() != ReceiptStatus.DELETED && rp.getStatus() != ReceiptStatus.CANCELED) {
                    items.add(rp);
                }
            }
            notifyDataSetChanged();
        }

        public void setTextColor(int textColor) {
            this.textColor = textColor;
        }


        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Inflates only when the ListView has no recycled row to reuse.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                view = inflater.inflate(R.layout.fragment_customerdisplay_hdmi_listitem, parent, false);
            }

            ReceiptPosition rpos = items.get(position);
            Product product = rpos.getProduct();

            TextView productTextView = view.findViewById(R.id.productTextView);
            TextView priceTotalTextView = view.findViewById(R.id.priceTotalTextView);
            TextView discountInfoTextView = view.findViewById(R.id.discountInfoTextView);
            TextView depositTextView = view.findViewById(R.id.depositTextView);
            TextView depositPriceTotalTextView = view.findViewById(R.id.depositPriceTotalTextView);

            // Row text size comes from the setting on each bind, not from the fontSize passed to
            // applyStyle.
            float fontSize = Setting.CUSTOMER_DISPLAY_FONT_SIZE.getIntValue();
            productTextView.setTextSize(fontSize);
            priceTotalTextView.setTextSize(fontSize);
            discountInfoTextView.setTextSize(fontSize);
            depositTextView.setTextSize(fontSize);
            depositPriceTotalTextView.setTextSize(fontSize);

            productTextView.setTextColor(textColor);
            priceTotalTextView.setTextColor(textColor);
            discountInfoTextView.setTextColor(textColor);
            depositTextView.setTextColor(textColor);
            depositPriceTotalTextView.setTextColor(textColor);

            // The quantity uses the product's own rounding places and format, followed by the unit
            // and the short text.
            String prefix = Utility.formatRounded(rpos.getQuantity(), product.getRoundedPlaces(rpos.getQuantity()), product.getDecimalFormat()) + " " + rpos.getQuantityUnit() + " ";
            productTextView.setText(prefix + rpos.getPosTextShort());
            priceTotalTextView.setText(Utility.formatRounded(rpos.getTotalGross(), 2, Utility.TWO_DECIMAL_FORMAT));

            // The deposit rows appear only when the position's total gross price is non-zero.
            if (rpos.getTotalGrossPrice() != 0) {
                depositTextView.setVisibility(View.VISIBLE);
                depositPriceTotalTextView.setVisibility(View.VISIBLE);
                depositPriceTotalTextView.setText(Utility.formatRounded(rpos.getTotalGrossPrice(), 2, Utility.TWO_DECIMAL_FORMAT));
            } else {
                depositTextView.setVisibility(View.GONE);
                depositPriceTotalTextView.setVisibility(View.GONE);
            }
            // Discounts of type 1 are left out of the comma-separated text. If every discount is
            // type 1, the view stays visible with empty text.
            if (rpos.getDiscounts().size() > 0) {
                discountInfoTextView.setVisibility(View.VISIBLE);
                StringBuilder discountInfo = new StringBuilder();
                for (ReceiptPositionDiscount rdpos : rpos.getDiscounts()) {
                    if (rdpos.getType() != 1) {
                        if (discountInfo.length() > 0)
                            discountInfo.append(", ");
                        discountInfo.append(rdpos.getText());
                    }
                }
                discountInfoTextView.setText(discountInfo);
            } else {
                discountInfoTextView.setVisibility(View.GONE);
            }

            // The selected row fades from grey to transparent over 500 ms each time it is bound.
            // All other rows are reset to transparent so a recycled view does not keep an old
            // highlight.
            if (rpos == selectedPos) {
                int colorFrom = UiUtils.getColor(parent.getContext(), R.color.my_grey_medium);
                int colorTo = UiUtils.getColor(parent.getContext(), R.color.my_transparent);
                ObjectAnimator colorAnimation = ObjectAnimator.ofObject(view, "backgroundColor", new ArgbEvaluator(),
                        colorFrom,
                        colorTo);
                colorAnimation.setDuration(500); // milliseconds
                colorAnimation.start();
            } else {
                view.setBackgroundColor(UiUtils.getColor(parent.getContext(), R.color.my_transparent));
            }
            return view;
        }
    }
}

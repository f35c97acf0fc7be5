/*
 * Drives a customer-facing screen drawn inside an Android Dialog, showing one of three panels at a
 * time: a plain text message, a receipt total with payment details, or a scrolling list of receipt
 * positions with a running sum. initDisplay inflates the layout and caches its views on first use;
 * later calls only refresh the background and may start promotion cycling. Each public screen
 * method hides the panels it does not need and fills the one it does, usually inside the subclass
 * hooks onBeforeScreenUpdate/onAfterScreenUpdate. Fonts, colours, background and texts are read
 * from Setting on every update. A Handler-driven runnable checks once a second and rotates
 * promotion images from a directory until shutdown removes it.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.model.Product;
import app.model.Receipt;
import app.model.ReceiptPosition;
import app.model.ReceiptPositionDiscount;
import app.model.Setting;
import app.util.FileHelper;
import app.util.Utility;
import app.util.ImageHelper;

import app.devices.printing.ContextManager;
import app.devices.printing.ReceiptStatus;
import app.devices.printing.ServerTimeSync;
import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.drivers.DeviceDriverUSB;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply the Dialog, the screen size and the two update hooks; everything else about
 * drawing is done here against the views of one shared layout.
 */
public abstract class CustomerDisplayDriverAndroidDialog_Abstract extends DeviceDriverUSB implements CustomerDisplay {
    /**
     * Stays null until the first initDisplay call, and nothing shown here sets it back to null, so
     * it marks whether the layout has been inflated; every view field below is null until then.
     */
    private Dialog customerDisplayDialog = null;
    private ImageView backgroundImageView;
    private ImageView promotionImageView;
    private View contentBox;

    private View generalBox;
    private TextView generalTextView;

    private View receiptTotalBox;
    private TextView textBox1Label;
    private TextView textBox1;
    private TextView textBox2Label;
    private TextView textBox2;
    private TextView textBox3Label;
    private TextView textBox3;

    private View positionBookingBox;
    private TextView sumLabelTextView;
    private TextView sumAmountTextView;
    private ListView receiptPosListView;

    /**
     * Non-null only while promotion cycling is scheduled; initDisplay creates it and shutdown
     * removes its callbacks and nulls it, which lets a later initDisplay start it again.
     */
    private Handler promotionImageHandler = null;
    /**
     * Only how often the runnable wakes up; the actual image change interval comes from the
     * cycle-seconds setting.
     */
    private final int PROMOTION_CYCLE_CHECK_RATE = 1000;    // ms
    /**
     * Position in the current directory listing; it wraps to 0 when it reaches or passes the list
     * size, so a shrinking directory does not index out of range.
     */
    private int currPromotionImageIndex = 0;
    /**
     * Starting at 0 makes the first tick with cycling enabled swap an image at once.
     */
    private long lastPromotionCycleTimeMillis = 0;

    public CustomerDisplayDriverAndroidDialog_Abstract(String path) {
        super(path);
    }

    /**
     * Hides all three content panels but leaves the background and promotion image alone. It does
     * not call the update hooks itself, so callers must bracket it; errors are logged and
     * swallowed.
     */
    private void clearDisplayInternal() {
        try {
            initDisplay();
            generalBox.setVisibility(View.GONE);
            receiptTotalBox.setVisibility(View.GONE);
            positionBookingBox.setVisibility(View.GONE);
        } catch (Throwable t) {
            Log.e("Speedy", "CustomerDisplayDriverAndroidDialog_Abstract.clearDisplay: " + t.getClass().toString() + " " + t.getMessage());
        }
    }

    @Override
    public void clearDisplay() {
        onBeforeScreenUpdate();
        clearDisplayInternal();
        onAfterScreenUpdate();
    }

    /**
     * Called only while no dialog is cached; the returned dialog must accept setContentView with
     * the customer display layout.
     */
    protected abstract Dialog createDialogInstance();

    /**
     * Safe to call repeatedly and called at the start of most screen methods. The view lookups and
     * initial hiding run once; setBackground and the handler check run every time, so setting
     * changes show on the next update.
     */
    protected void initDisplay() {
        try {
            if (this.customerDisplayDialog == null) {
                this.customerDisplayDialog = createDialogInstance();
                this.customerDisplayDialog.setContentView(R.layout.fragment_customerdisplay_hdmi);
                this.backgroundImageView = customerDisplayDialog.findViewById(R.id.backgroundImageView);
                this.promotionImageView = customerDisplayDialog.findViewById(R.id.promotionImageView);
                this.contentBox = customerDisplayDialog.findViewById(R.id.contentBox);

                this.generalBox = customerDisplayDialog.findViewById(R.id.generalBox);
                this.generalTextView = customerDisplayDialog.findViewById(R.id.generalTextView);

                this.receiptTotalBox = customerDisplayDialog.findViewById(R.id.receiptTotalBox);
                this.textBox1Label = customerDisplayDialog.findViewById(R.id.textBox1Label);
                this.textBox1 = customerDisplayDialog.findViewById(R.id.textBox1);
                this.textBox2Label = customerDisplayDialog.findViewById(R.id.textBox2Label);
                this.textBox2 = customerDisplayDialog.findViewById(R.id.textBox2);
                this.textBox3Label = customerDisplayDialog.findViewById(R.id.textBox3Label);
                this.textBox3 = customerDisplayDialog.findViewById(R.id.textBox3);

                this.positionBookingBox = customerDisplayDialog.findViewById(R.id.receiptBookingBox);
                this.sumLabelTextView = customerDisplayDialog.findViewById(R.id.sumLabelTextView);
                this.sumAmountTextView = customerDisplayDialog.findViewById(R.id.sumAmountTextView);
                this.receiptPosListView = customerDisplayDialog.findViewById(R.id.receiptPosListView);

                // Promotion image stays hidden until the cycling runnable decides to show one.
                this.promotionImageView.setVisibility(View.GONE);

                this.generalBox.setVisibility(View.GONE);
                this.receiptTotalBox.setVisibility(View.GONE);
                this.positionBookingBox.setVisibility(View.GONE);
            }
            setBackground();
            // Cycling starts only if the setting is positive at this moment; if it is 0 now but
            // positive later, a later initDisplay starts it. Once running, a change back to 0 is
            // handled inside the runnable.
            if (this.promotionImageHandler == null && Setting.CUSTOMER_DISPLAY_PROMOTION_IMAGE_CYCLE_SECS.getIntValue() > 0) {
                this.promotionImageHandler = new Handler();
                promotionImageHandler.post(promotionImageHandlerRunnable);
            }
        } catch (Throwable t) {
            Log.e("Speedy", "CustomerDisplayDriverAndroidDialog_Abstract.init: " + t.getClass().toString() + " " + t.getMessage());
        }
    }

    protected abstract int getScreenHeight();

    protected abstract int getScreenWidth();

    protected abstract void onBeforeScreenUpdate();

    protected abstract void onAfterScreenUpdate();

    /**
     * Sizes derive from one font-size setting: with a setting of 20, large is 24, normal 20 and
     * small 16.
     */
    private static int getTextSizeLarge() {
        return Setting.CUSTOMER_DISPLAY_FONT_SIZE.getIntValue() + 4;
    }

    private static int getTextSizeNormal() {
        return Setting.CUSTOMER_DISPLAY_FONT_SIZE.getIntValue();
    }

    private static int getTextSizeSmall() {
        return Setting.CUSTOMER_DISPLAY_FONT_SIZE.getIntValue() - 4;
    }


    /**
     * Returns black only when the setting is null, empty or exactly the string "#ff000000"
     * (case-sensitive); any other value, whatever colour it encodes, gives white.
     */
    private static int getTextColor() {
        String colorHex = Setting.CUSTOMER_DISPLAY_FONT_COLOR.getValue();
        if (colorHex == null || colorHex.length() == 0 || colorHex.equals("#ff000000")) {
            return Color.BLACK;
        } else {
            return Color.WHITE;
        }
    }

    /**
     * Picks the background by the setting's form: null or empty gives plain white; a value
     * starting with neither "ff" nor "#" is loaded as an image path; otherwise it is a hex colour,
     * with a leading "#" stripped, so "#ff336699" is parsed as "ff336699" and white is used if
     * parsing fails.
     */
    private void setBackground() {
        String bg = Setting.CUSTOMER_DISPLAY_BACKGROUND.getValue();
        if (bg == null || bg.length() == 0) {
            // The bitmap is cleared so the colour underneath is actually visible.
            this.backgroundImageView.setImageBitmap(null);
            this.backgroundImageView.setBackgroundColor(Color.WHITE);
        } else if (!bg.startsWith("ff") && !bg.startsWith("#")) {
            this.backgroundImageView.setImageBitmap(ImageHelper.loadImage(ContextManager.getContext(), bg, -1, -1));
        } else {
            String colorHex = bg;
            if (colorHex.startsWith("#")) {
                colorHex = colorHex.substring(1);
            }
            this.backgroundImageView.setImageBitmap(null);
            this.backgroundImageView.setBackgroundColor(Utility.parseColor(colorHex, Color.WHITE));
        }
        // The content box takes the colour opposite to the text colour, using the same test as
        // getTextColor: black text sits on a white box, white text on a black box.
        String colorHex = Setting.CUSTOMER_DISPLAY_FONT_COLOR.getValue();
        if (colorHex == null || colorHex.length() == 0 || colorHex.equals("#ff000000")) {
            this.contentBox.setBackgroundColor(Color.WHITE);
        } else {
            this.contentBox.setBackgroundColor(Color.BLACK);
        }
        // Transparency is a percentage turned into alpha: 0 gives 255 (opaque), 100 gives 0, and
        // 50 gives 255 × 0.5 = 127.5, truncated to 127 by the cast.
        this.contentBox.getBackground().setAlpha((int) (255 * (1f - ((float) Setting.CUSTOMER_DISPLAY_TRANSPARENCY.getIntValue()) / 100f)));
    }

    /**
     * clearDisplayInternal runs outside the hooks, while write then brackets its own update with
     * them.
     */
    @Override
    public void showExitScreen() {
        try {
            clearDisplayInternal();
            String text = Setting.CUSTOMER_DISPLAY_TEXT_EXIT.getValue();
            if (text == null || text.length() == 0) {
                text = ContextManager.getContext().getString(R.string.lbl_thanks);
            }
            write(text);
        } catch (Throwable t) {
            Log.e("Speedy", "CustomerDisplayDriverAndroidDialog_Abstract.showExitScreen: " + t.getClass().toString() + " " + t.getMessage());
        }
    }

    /**
     * initDisplay runs before onBeforeScreenUpdate, so the first call inflates the layout outside
     * the hook bracket.
     */
    @Override
    public void showReceiptTotal(Receipt receipt) {

        initDisplay();

        onBeforeScreenUpdate();
        try {
            this.generalBox.setVisibility(View.GONE);
            this.receiptTotalBox.setVisibility(View.VISIBLE);
            this.positionBookingBox.setVisibility(View.GONE);

            // Labels use the small size and values the large size, all in the one text colour.
            this.textBox1Label.setTextSize(getTextSizeSmall());
            this.textBox2Label.setTextSize(getTextSizeSmall());
            this.textBox3Label.setTextSize(getTextSizeSmall());
            this.textBox1Label.setTextColor(getTextColor());
            this.textBox2Label.setTextColor(getTextColor());
            this.textBox3Label.setTextColor(getTextColor());

            this.textBox1.setTextSize(getTextSizeLarge());
            this.textBox2.setTextSize(getTextSizeLarge());
            this.textBox3.setTextSize(getTextSizeLarge());
            this.textBox1.setTextColor(getTextColor());
            this.textBox2.setTextColor(getTextColor());
            this.textBox3.setTextColor(getTextColor());

            // Any status other than PAYED_READONLY shows only the gross total; boxes 2 and 3 are
            // set INVISIBLE, not GONE, so they keep their space and the layout does not shift
            // between the two states.
            if (receipt.getStatus() != ReceiptStatus.PAYED_READONLY) {
                this.textBox1Label.setVisibility(View.VISIBLE);
                this.textBox1.setVisibility(View.VISIBLE);
                this.textBox2Label.setVisibility(View.INVISIBLE);
                this.textBox2.setVisibility(View.INVISIBLE);
                this.textBox3Label.setVisibility(View.INVISIBLE);
                this.textBox3.setVisibility(View.INVISIBLE);
                this.textBox1Label.setText(ContextManager.getContext().getString(R.string.lbl_receiptCashAmountTotal));
                this.textBox1.setText(Utility.formatRounded(receipt.getAmountSumGross(), 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue());
            } else {
                this.textBox1Label.setVisibility(View.VISIBLE);
                this.textBox1.setVisibility(View.VISIBLE);
                this.textBox2Label.setVisibility(View.VISIBLE);
                this.textBox2.setVisibility(View.VISIBLE);
                this.textBox3Label.setVisibility(View.VISIBLE);
                this.textBox3.setVisibility(View.VISIBLE);

                this.textBox1Label.setText(ContextManager.getContext().getString(R.string.lbl_receiptCashAmountTotal));
                this.textBox1.setText(Utility.formatRounded(receipt.getAmountSumGross(), 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue());

                // The given-amount label has the receipt's payment method appended after a space.
                this.textBox2Label.setText(ContextManager.getContext().getString(R.string.lbl_receiptCashAmountGiven) + " " + receipt.getPaymentMethod());
                this.textBox2.setText(Utility.formatRounded(receipt.getAmountGiven(), 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue());

                this.textBox3Label.setText(ContextManager.getContext().getString(R.string.lbl_receiptCashAmountDrawback));
                this.textBox3.setText(Utility.formatRounded(receipt.getAmountChange(), 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue());
            }

        } catch (Throwable t) {
            Log.e("Speedy", "CustomerDisplayDriverAndroidDialog_Abstract.showReceiptTotal: " + t.getClass().toString() + " " + t.getMessage());
        }
        onAfterScreenUpdate();
    }

    /**
     * Same flow as showExitScreen: the welcome setting text, or the built-in welcome string when
     * it is null or empty.
     */
    @Override
    public void showWelcomeScreen() {
        try {
            clearDisplayInternal();
            String text = Setting.CUSTOMER_DISPLAY_TEXT_WELCOME.getValue();
            if (text == null || text.length() == 0) {
                text = ContextManager.getContext().getString(R.string.lbl_welcome);
            }
            write(text);
        } catch (Throwable t) {
            Log.e("Speedy", "CustomerDisplayDriverAndroidDialog_Abstract.showWelcomeScreen: " + t.getClass().toString() + " " + t.getMessage());
        }
    }

    /**
     * Blanks the screen to a black background and stops promotion cycling, but keeps the cached
     * dialog; no update hooks are called here.
     */
    @Override
    public void shutdown() {
        initDisplay();
        try {
            Log.d("Speedy", "CustomerDisplayDriverAndroidDialog_Abstract.shutdown...");
            this.generalBox.setVisibility(View.GONE);
            this.receiptTotalBox.setVisibility(View.GONE);
            this.positionBookingBox.setVisibility(View.GONE);
            this.backgroundImageView.setImageBitmap(null);
            this.backgroundImageView.setBackgroundColor(Color.BLACK);
            if (promotionImageHandler != null) {
                // Removing pending callbacks keeps the runnable from firing again and posting
                // itself through the handler that is about to be discarded.
                promotionImageHandler.removeCallbacks(promotionImageHandlerRunnable);
            }
            this.promotionImageHandler = null;
            this.promotionImageView.setVisibility(View.GONE);
        } catch (Throwable t) {
            Log.e("Speedy", "CustomerDisplayDriverAndroidDialog_Abstract.shutdown: " + t.getClass().toString() + " " + t.getMessage());
        }
    }

    /**
     * Shows msg in the general panel with the large font, hiding the other two panels.
     */
    public void write(String msg) {
        initDisplay();
        onBeforeScreenUpdate();
        try {
            this.generalBox.setVisibility(View.VISIBLE);
            this.receiptTotalBox.setVisibility(View.GONE);
            this.positionBookingBox.setVisibility(View.GONE);
            this.generalTextView.setText(msg);

            this.generalTextView.setTextSize(getTextSizeLarge());
            this.generalTextView.setTextColor(getTextColor());
        } catch (Throwable t) {
            Log.e("Speedy", "CustomerDisplayDriverAndroidDialog_Abstract.write: " + t.getClass().toString() + " " + t.getMessage());
        }
        onAfterScreenUpdate();
    }

    /**
     * Rebuilds the whole list from the position's receipt on every call and scrolls to the given
     * position.
     */
    @Override
    public void writeReceiptPosition(ReceiptPosition item) {
        initDisplay();
        onBeforeScreenUpdate();
        try {
            this.generalBox.setVisibility(View.GONE);
            this.receiptTotalBox.setVisibility(View.GONE);
            this.positionBookingBox.setVisibility(View.VISIBLE);

            // The adapter is created once and reused, so later calls only replace its data.
            if (this.receiptPosListView.getAdapter() == null) {
                this.receiptPosListView.setAdapter(new ReceiptPosAdapter(ContextManager.getContext()));
            }
            ((ReceiptPosAdapter) this.receiptPosListView.getAdapter()).setReceipt(item.getReceipt(), item);

            // The index is -1 when the item is not in the filtered list, for example a deleted or
            // cancelled position, and then the list keeps its current scroll.
            int selectedIndex = ((ReceiptPosAdapter) this.receiptPosListView.getAdapter()).indexOfItem(item);
            if (selectedIndex >= 0) {
                // Puts the booked row 50 pixels below the top of the list.
                this.receiptPosListView.setSelectionFromTop(selectedIndex, 50);
            }

            // The currency goes on the label, so the amount text carries the number only.
            sumLabelTextView.setText(ContextManager.getContext().getString(R.string.lbl_sum) + " " + Setting.CURRENCY.getValue());
            sumAmountTextView.setText(Utility.formatRounded(item.getReceipt().getAmountSumGross(), 2, Utility.TWO_DECIMAL_FORMAT));

            sumLabelTextView.setTextSize(getTextSizeSmall());
            sumAmountTextView.setTextSize(getTextSizeLarge());
            sumLabelTextView.setTextColor(getTextColor());
            sumAmountTextView.setTextColor(getTextColor());

        } catch (Throwable t) {
            Log.e("Speedy", "CustomerDisplayDriverAndroidDialog_Abstract.writeReceiptPosition: " + t.getClass().toString() + " " + t.getMessage());
        }
        onAfterScreenUpdate();
    }

    /**
     * Writes three lines: cashbox name, current client time, and the subclass-reported screen size
     * such as "1920 x 1080 px".
     */
    @Override
    public void writeTestMessage() {
        String s = Setting.CASHBOX_NAME.getValue();
        s += "\n";
        s += Utility.formatDateTime(ServerTimeSync.getClientTime(), Utility.DATE_TIME_FORMAT);
        s += "\n";
        s += getScreenWidth() + " x " + getScreenHeight() + " px";
        write(s);
    }

    /**
     * On each tick: a cycle setting of 0 hides the image but keeps polling; otherwise an image is
     * swapped once now reaches the last swap time plus the setting in ms, e.g. with 5 seconds and
     * a last swap at 10000 ms the first tick at or after 15000 ms swaps. It always reschedules
     * itself at the end, but an exception thrown earlier skips that repost and so stops the cycle.
     */
    protected Runnable promotionImageHandlerRunnable = new Runnable() {
        public void run() {
            try {
                long now = System.currentTimeMillis();

                if (promotionImageView != null) {
                    if (Setting.CUSTOMER_DISPLAY_PROMOTION_IMAGE_CYCLE_SECS.getIntValue() == 0) {
                        onBeforeScreenUpdate();
                        promotionImageView.setImageBitmap(null);
                        promotionImageView.setVisibility(View.GONE);
                        onAfterScreenUpdate();
                    } else if (now >= lastPromotionCycleTimeMillis + 1000 * Setting.CUSTOMER_DISPLAY_PROMOTION_IMAGE_CYCLE_SECS.getIntValue()) {
                        onBeforeScreenUpdate();
                        String dirpath = Setting.CUSTOMER_DISPLAY_PROMOTION_IMAGE_DIRPATH.getValue();
                        // An empty or unset directory hides the image; an existing directory with
                        // no images leaves the view visible with no bitmap.
                        if (dirpath != null && dirpath.length() > 0) {
                            promotionImageView.setVisibility(View.VISIBLE);
                            List<File> imageFiles = FileHelper.listImages(dirpath);
                            if (imageFiles.size() == 0) {
                                promotionImageView.setImageBitmap(null);
                            } else {
                                if (currPromotionImageIndex >= imageFiles.size()) {
                                    currPromotionImageIndex = 0;
                                }
                                // Shows the current file and advances the index, so successive
                                // swaps step through the listing in order.
                                promotionImageView.setImageBitmap(ImageHelper.loadImage(ContextManager.getContext(), imageFiles.get(currPromotionImageIndex).getAbsolutePath(), -1, -1));
                                currPromotionImageIndex++;
                            }
                        } else {
                            promotionImageView.setVisibility(View.GONE);
                        }
                        // The timestamp is updated in every branch of this swap, so even an empty
                        // or unset directory is checked again only after a full cycle.
                        lastPromotionCycleTimeMillis = now;
                        onAfterScreenUpdate();
                    }
                }

                promotionImageHandler.postDelayed(promotionImageHandlerRunnable, PROMOTION_CYCLE_CHECK_RATE);
            } catch (Throwable t) {
                Log.e("Speedy", "CustomerDisplayDriverAndroidDialog_Abstract.init: " + t.getClass().toString() + " " + t.getMessage());
            }
        }
    };

    /**
     * Holds the receipt's live positions in receipt order and remembers which one was just booked
     * so its row can be highlighted.
     */
    protected static class ReceiptPosAdapter extends BaseAdapter {
        private List<ReceiptPosition> items = new ArrayList<>();
        private ReceiptPosition selectedItem = null;
        private LayoutInflater inflater;
        private Context context;

        public ReceiptPosAdapter(Context ctx) {
            this.context = ctx;
            this.inflater = LayoutInflater.from(ctx);
        }


        /**
         * Matches by reference, not equals, so only the exact object passed to setReceipt is
         * found; -1 means absent.
         */
        public int indexOfItem(ReceiptPosition item) {
            int pos = 0;
            for (ReceiptPosition item2 : items) {
                if (item2 == item) {
                    return pos;
                } else {
                    pos++;
                }
            }
            return -1;
        }

        /**
         * Replaces the whole list, dropping positions with status DELETED or CANCELED, then tells
         * the ListView to redraw.
         */
        public void setReceipt(Receipt receipt, ReceiptPosition newItem) {
            selectedItem = newItem;
            items.clear();
            for (ReceiptPosition item : receipt.getPositions()) {
                if (item.getStatus() != ReceiptStatus.DELETED && item.getStatus() != ReceiptStatus.CANCELED) {
                    items.add(item);
                }
            }
            notifyDataSetChanged();
        }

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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call instead of reusing convertView, so each row
            // starts from the layout's default state.
            convertView = inflater.inflate(R.layout.fragment_customerdisplay_hdmi_listitem, parent, false);
            ReceiptPosition item = items.get(position);
            Product product = item.getProduct();

            TextView productTextView = convertView.findViewById(R.id.productTextView);
            TextView priceSingleTextView = convertView.findViewById(R.id.priceSingleTextView);
            TextView priceTotalTextView = convertView.findViewById(R.id.priceTotalTextView);
            TextView discountInfoTextView = convertView.findViewById(R.id.discountInfoTextView);
            TextView depositTextView = convertView.findViewById(R.id.depositTextView);
            TextView depositPriceTotalTextView = convertView.findViewById(R.id.depositPriceTotalTextView);

            productTextView.setTextSize(getTextSizeNormal());
            priceSingleTextView.setTextSize(getTextSizeNormal());
            priceTotalTextView.setTextSize(getTextSizeNormal());
            discountInfoTextView.setTextSize(getTextSizeNormal());
            depositTextView.setTextSize(getTextSizeNormal());
            depositPriceTotalTextView.setTextSize(getTextSizeNormal());

            int color = getTextColor();
            productTextView.setTextColor(color);
            priceSingleTextView.setTextColor(color);
            priceTotalTextView.setTextColor(color);
            discountInfoTextView.setTextColor(color);
            depositTextView.setTextColor(color);
            depositPriceTotalTextView.setTextColor(color);

            // Quantity is formatted with the product's own decimal places and format, followed by
            // the unit and short position text.
            productTextView.setText(Utility.formatRounded(item.getQuantity(), product.getQuantityDecimalPlaces(), product.getDecimalFormat()) + " " + item.getQuantityUnit() + " " + item.getPosTextShort());
            priceTotalTextView.setText(Utility.formatRounded(item.getTotalGross(), 2, Utility.TWO_DECIMAL_FORMAT));

            // The single-price field is never shown on this display.
            priceSingleTextView.setVisibility(View.GONE);
            // The second amount line and its label are shown only when getTotalGrossPrice is
            // nonzero.
            if (item.getTotalGrossPrice() != 0) {
                depositTextView.setVisibility(View.VISIBLE);
                depositPriceTotalTextView.setVisibility(View.VISIBLE);
                depositPriceTotalTextView.setText(Utility.formatRounded(item.getTotalGrossPrice(), 2, Utility.TWO_DECIMAL_FORMAT));
            } else {
                depositTextView.setVisibility(View.GONE);
                depositPriceTotalTextView.setVisibility(View.GONE);
            }

            // Discount texts are joined with ", ", skipping any discount of type 1; if every
            // discount is type 1 the view stays visible with an empty string.
            if (item.getDiscounts().size() > 0) {
                discountInfoTextView.setVisibility(View.VISIBLE);
                String s = "";
                for (ReceiptPositionDiscount discount : item.getDiscounts()) {
                    if (discount.getType() == 1) {
                        continue;
                    }
                    if (s.length() > 0) {
                        s += ", ";
                    }
                    s += discount.getText();
                }
                discountInfoTextView.setText(s);
            } else {
                discountInfoTextView.setVisibility(View.GONE);
            }

            // The just-booked row fades from grey to transparent over 500 ms as a highlight; every
            // other row is set transparent directly.
            if (item == selectedItem) {
                int fromColor = context.getResources().getColor(R.color.ppm_medium_grey);
                int toColor = context.getResources().getColor(R.color.ppm_transparent);
                ObjectAnimator.ofObject(convertView, "backgroundColor", new ArgbEvaluator(), fromColor, toColor).
                        setDuration(500).
                        start();
            } else {
                convertView.setBackgroundColor(context.getResources().getColor(R.color.ppm_transparent));
            }
            return convertView;
        }
    }
}

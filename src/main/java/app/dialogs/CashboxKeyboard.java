/*
 * Shows an on-screen number pad that turns each button press into a sequence of KeyEvents and
 * passes them to one KeyEventListener. setupLayout inflates one of five layouts chosen by the
 * layout code, binds the buttons, stores each button's KeyEvent array in its view tag and applies
 * text size and colors. Global Setting values drive the delimiter strings, which optional buttons
 * are visible, and the colors. Listeners on those settings exist only while the view is attached,
 * and they post the refresh work through a main-looper Handler so views are only touched on the UI
 * thread.
 */
package app.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonAutoRepeat;
import com.brideto.commonslib.view.ButtonWithScaledImage;

import app.core.AppLog;
import app.model.Setting;
import app.ui2.UiUtils;
import app.util.ImageHelper;
import app.util.Utility;

public class CashboxKeyboard extends LinearLayout {
    private ButtonWithScaledImage zeroButton;
    private ButtonWithScaledImage oneButton;
    private ButtonWithScaledImage twoButton;
    private ButtonWithScaledImage threeButton;
    private ButtonWithScaledImage fourButton;
    private ButtonWithScaledImage fiveButton;
    private ButtonWithScaledImage sixButton;
    private ButtonWithScaledImage sevenButton;
    private ButtonWithScaledImage eightButton;
    private ButtonWithScaledImage nineButton;
    private ButtonWithScaledImage commaButton;
    private ButtonWithScaledImage minusButton;
    private ButtonAutoRepeat deleteButton;
    private ButtonWithScaledImage discountButton;
    private ButtonWithScaledImage quantityButton;
    private ButtonWithScaledImage priceButton;
    private ButtonWithScaledImage customerButton;
    private ButtonWithScaledImage bookButton;

    /**
     * Kept for inflating layouts and for building drawables and icons in refreshColors.
     */
    private Context context;
    // 10/11: vertical line(s), 20/21: horizontal line(s), 12/22: block
    private int layout = 12;
    /**
     * Remembered so setupLayout can apply it again to freshly inflated buttons.
     */
    private float textSize = 14.0f;
    /**
     * Last applied size, kept in 0..100; setSizePercentage skips work when the value does not
     * change.
     */
    private int sizePercentage = 100;
    /**
     * Null means the layout's own text; any other value is applied again after each re-inflate.
     */
    private String priceBtnLabel = null;
    /**
     * Bound to the main looper so setting listeners can post view updates onto the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private KeyEventListener eventListener = null;

    /**
     * Rebuilds all button tags so that changed delimiter strings take effect on the next click.
     */
    private final Setting.SettingListener delimiterListener = new Setting.SettingListener() {
        @Override
        public void onSettingChanged() {
            handler.post(CashboxKeyboard.this::updateTags);
        }
    };
    /**
     * Re-evaluates which optional buttons are shown.
     */
    private final Setting.SettingListener enterListener = new Setting.SettingListener() {
        @Override
        public void onSettingChanged() {
            handler.post(CashboxKeyboard.this::updateVisibility);
        }
    };
    /**
     * Reapplies colors and icons when the keyboard configuration changes.
     */
    private final Setting.SettingListener configListener = new Setting.SettingListener() {
        @Override
        public void onSettingChanged() {
            handler.post(CashboxKeyboard.this::refreshColors);
        }
    };
    /**
     * Customer handling affects the customer button's visibility, so visibility is recomputed.
     */
    private final Setting.SettingListener customerListener = new Setting.SettingListener() {
        @Override
        public void onSettingChanged() {
            handler.post(CashboxKeyboard.this::updateVisibility);
        }
    };

    /**
     * Inflates the default block layout immediately, so all button fields are bound before any
     * setter runs.
     */
    public CashboxKeyboard(Context context) {
        super(context);
        this.context = context;
        setupLayout();
    }

    /**
     * Rebuilds the keyboard from scratch: old views are removed and all eighteen button fields are
     * bound again. Every layout resource is therefore expected to define all eighteen ids, because
     * later calls use the fields without null checks.
     */
    private void setupLayout() {
        removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(context);
        switch (layout) {
            case 10:
                inflater.inflate(R.layout.fragment_keyboard_vertical_line, this);
                break;
            case 20:
                inflater.inflate(R.layout.fragment_keyboard_horizontal_line, this);
                break;
            case 11:
                inflater.inflate(R.layout.fragment_keyboard_vertical_2lines, this);
                break;
            case 21:
                inflater.inflate(R.layout.fragment_keyboard_horizontal_2lines, this);
                break;
            case 12:
            default:
                inflater.inflate(R.layout.fragment_keyboard_block, this);

        }

        zeroButton = findViewById(R.id.number0Btn);
        oneButton = findViewById(R.id.number1Btn);
        twoButton = findViewById(R.id.number2Btn);
        threeButton = findViewById(R.id.number3Btn);
        fourButton = findViewById(R.id.number4Btn);
        fiveButton = findViewById(R.id.number5Btn);
        sixButton = findViewById(R.id.number6Btn);
        sevenButton = findViewById(R.id.number7Btn);
        eightButton = findViewById(R.id.number8Btn);
        nineButton = findViewById(R.id.number9Btn);
        commaButton = findViewById(R.id.commaBtn);
        minusButton = findViewById(R.id.minusBtn);
        deleteButton = findViewById(R.id.deleteBtn);
        customerButton = findViewById(R.id.customerBtn);
        quantityButton = findViewById(R.id.quantityBtn);
        discountButton = findViewById(R.id.discountBtn);
        priceButton = findViewById(R.id.priceBtn);
        bookButton = findViewById(R.id.bookBtn);

        // Tags must be set after the fields are bound, because the click listener reads each
        // button's tag when it is pressed.
        updateTags();
        updateVisibility();

        zeroButton.setOnClickListener(clickListener);
        oneButton.setOnClickListener(clickListener);
        twoButton.setOnClickListener(clickListener);
        threeButton.setOnClickListener(clickListener);
        fourButton.setOnClickListener(clickListener);
        fiveButton.setOnClickListener(clickListener);
        sixButton.setOnClickListener(clickListener);
        sevenButton.setOnClickListener(clickListener);
        eightButton.setOnClickListener(clickListener);
        nineButton.setOnClickListener(clickListener);
        commaButton.setOnClickListener(clickListener);
        minusButton.setOnClickListener(clickListener);
        deleteButton.setOnAutoRepeatClickListener(clickListener);
        customerButton.setOnClickListener(clickListener);
        quantityButton.setOnClickListener(clickListener);
        discountButton.setOnClickListener(clickListener);
        priceButton.setOnClickListener(clickListener);
        bookButton.setOnClickListener(clickListener);

        // Restores a label set through setPriceBtnLabel, since inflating brings back the layout's
        // default text.
        if(priceBtnLabel != null) {
            priceButton.setText(priceBtnLabel);
        }

        // Fresh views carry only the layout defaults, so the remembered text size and the
        // configured colors are applied again.
        setTextSize(textSize);
        refreshColors();
    }

    /**
     * An optional button is shown when its KEYBOARD_ENTER setting is true. The customer button
     * also needs CUSTOMER_HANDLING to be nonzero, so with KEYBOARD_ENTER_CUSTOMER true and
     * CUSTOMER_HANDLING 0 it is hidden.
     */
    private void updateVisibility() {
        boolean customersEnabled = Setting.CUSTOMER_HANDLING.getIntValue() != 0;
        // two-line layouts keep the space of hidden buttons
        if(layout == 11 || layout == 21) {
            customerButton.setVisibility((Setting.KEYBOARD_ENTER_CUSTOMER.getBoolean() && customersEnabled) ? View.VISIBLE : View.INVISIBLE);
            quantityButton.setVisibility(Setting.KEYBOARD_ENTER_QUANTITY.getBoolean() ? View.VISIBLE : View.INVISIBLE);
            discountButton.setVisibility(Setting.KEYBOARD_ENTER_DISCOUNT.getBoolean() ? View.VISIBLE : View.INVISIBLE);
            priceButton.setVisibility(Setting.KEYBOARD_ENTER_PRICE.getBoolean() ? View.VISIBLE : View.INVISIBLE);
        }
        else {
            // In every other layout a hidden button is GONE, so the remaining buttons close up
            // over its space.
            customerButton.setVisibility((Setting.KEYBOARD_ENTER_CUSTOMER.getBoolean() && customersEnabled) ? View.VISIBLE : View.GONE);
            quantityButton.setVisibility(Setting.KEYBOARD_ENTER_QUANTITY.getBoolean() ? View.VISIBLE : View.GONE);
            discountButton.setVisibility(Setting.KEYBOARD_ENTER_DISCOUNT.getBoolean() ? View.VISIBLE : View.GONE);
            priceButton.setVisibility(Setting.KEYBOARD_ENTER_PRICE.getBoolean() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Digit buttons send events for their own label text, and comma and minus send fixed strings.
     * Delete and book send a single key press. Customer, quantity, discount and price send the
     * delimiter string from their settings, and only the customer tag is built with the second
     * argument true.
     */
    private void updateTags() {
        zeroButton.setTag(Utility.createKeyEvents(zeroButton.getText().toString(), false));
        oneButton.setTag(Utility.createKeyEvents(oneButton.getText().toString(), false));
        twoButton.setTag(Utility.createKeyEvents(twoButton.getText().toString(), false));
        threeButton.setTag(Utility.createKeyEvents(threeButton.getText().toString(), false));
        fourButton.setTag(Utility.createKeyEvents(fourButton.getText().toString(), false));
        fiveButton.setTag(Utility.createKeyEvents(fiveButton.getText().toString(), false));
        sixButton.setTag(Utility.createKeyEvents(sixButton.getText().toString(), false));
        sevenButton.setTag(Utility.createKeyEvents(sevenButton.getText().toString(), false));
        eightButton.setTag(Utility.createKeyEvents(eightButton.getText().toString(), false));
        nineButton.setTag(Utility.createKeyEvents(nineButton.getText().toString(), false));
        commaButton.setTag(Utility.createKeyEvents(",", false));
        minusButton.setTag(Utility.createKeyEvents("-", false));
        deleteButton.setTag(Utility.createKeyPressEvents(KeyEvent.KEYCODE_DEL));

        customerButton.setTag(Utility.createKeyEvents(Setting.KEYBOARD_DELIMITER_CUSTOMER.getValue(), true));
        quantityButton.setTag(Utility.createKeyEvents(Setting.KEYBOARD_DELIMITER_QUANTITY.getValue(), false));
        discountButton.setTag(Utility.createKeyEvents(Setting.KEYBOARD_DELIMITER_DISCOUNT.getValue(), false));
        priceButton.setTag(Utility.createKeyEvents(Setting.KEYBOARD_DELIMITER_PRICE.getValue(), false));
        bookButton.setTag(Utility.createKeyPressEvents(KeyEvent.KEYCODE_ENTER));

    }

    /**
     * Passes each KeyEvent from the clicked view's tag to eventListener in array order; with no
     * listener set, clicks are dropped. The delete button also calls this repeatedly through
     * auto-repeat while it is held.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(eventListener != null) {
                KeyEvent keyEvents[] = (KeyEvent[]) v.getTag();
                if(keyEvents == null) {
                    AppLog.warnTagged("Speedy", "CashboxKeyboard.clickListener: keyEvents is null! Cannot process click event!");
                }
                else {
                    for(KeyEvent keyEvent : keyEvents) {
                        eventListener.onKeyEvent(keyEvent);
                    }
                }
            }
        }
    };

    /**
     * Parses KEYBOARD_CONFIG line by line, where the 1-based line number picks a group: 1 digits,
     * 2 comma and minus, 3 delete, 4 discount, 5 customer, 6 quantity, 7 price, 8 book. Lines
     * after 8 are ignored. Fields are background color (default black), text color (default white)
     * and an optional icon path. For example, a second line "X;Y" gives comma and minus background
     * X and text Y.
     */
    private void refreshColors() {
        Setting keyboardSetting = Setting.KEYBOARD_CONFIG;
        // A null or empty configuration leaves the layout's own colors untouched.
        if(keyboardSetting.getValue() != null && keyboardSetting.getValue().length() > 0) {
            try {
                // fields separated by ';', one line per button group
                String lines[] = keyboardSetting.getValue().split("\n");
                for(int i=0;i<lines.length;i++) {
                    // null or empty string
                    if(lines[i] == null || lines[i].length() <= 0) {
                        continue;
                    }

                    // split fields and assign values
                    String fields[] = lines[i].split(";");
                    int backgroundColor = fields.length > 0 ? Utility.parseColor(fields[0], Color.BLACK) : Color.BLACK;
                    Drawable backgroundDrawable = UiUtils.createSelectorDrawable(context, backgroundColor);
                    int textColor = fields.length > 1 ? Utility.parseColor(fields[1], Color.WHITE) : Color.WHITE;
                    Drawable iconDrawable = fields.length > 2 ? UiUtils.bitmapToDrawable(context,  ImageHelper.loadImage(context, fields[2], -1, -1)) : null;

                    // apply the values configured for the button
                    switch(i+1) {
                        case 2:
                            commaButton.setBackground(backgroundDrawable);
                            // Each extra button gets its own copy from the constant state, so the
                            // buttons do not share one Drawable object and its pressed state.
                            minusButton.setBackground(backgroundDrawable.getConstantState().newDrawable());
                            commaButton.setTextColor(textColor);
                            minusButton.setTextColor(textColor);
                            break;
                        case 3:
                            deleteButton.setBackground(backgroundDrawable);
                            deleteButton.setTextColor(textColor);
                            deleteButton.setDrawableTint(textColor);
                            break;
                        case 4:
                            discountButton.setBackground(backgroundDrawable);
                            discountButton.setTextColor(textColor);
                            discountButton.setDrawableTint(textColor);
                            break;
                        case 6:
                            quantityButton.setBackground(backgroundDrawable);
                            quantityButton.setTextColor(textColor);
                            quantityButton.setDrawableTint(textColor);
                            break;
                        case 7:
                            priceButton.setBackground(backgroundDrawable);
                            priceButton.setTextColor(textColor);
                            priceButton.setDrawableTint(textColor);
                            break;
                        case 5:
                            customerButton.setBackground(backgroundDrawable);
                            customerButton.setTextColor(textColor);
                            customerButton.setDrawableTint(textColor);

                            if(iconDrawable != null) {
                                customerButton.setDrawable(iconDrawable);
                            }
                            break;
                        case 8:
                            bookButton.setBackground(backgroundDrawable);
                            bookButton.setTextColor(textColor);
                            bookButton.setDrawableTint(textColor);
                            break;
                        case 1:
                            zeroButton.setBackground(backgroundDrawable);
                            oneButton.setBackground(backgroundDrawable.getConstantState().newDrawable());
                            twoButton.setBackground(backgroundDrawable.getConstantState().newDrawable());
                            threeButton.setBackground(backgroundDrawable.getConstantState().newDrawable());
                            fourButton.setBackground(backgroundDrawable.getConstantState().newDrawable());
                            fiveButton.setBackground(backgroundDrawable.getConstantState().newDrawable());
                            sixButton.setBackground(backgroundDrawable.getConstantState().newDrawable());
                            sevenButton.setBackground(backgroundDrawable.getConstantState().newDrawable());
                            eightButton.setBackground(backgroundDrawable.getConstantState().newDrawable());
                            nineButton.setBackground(backgroundDrawable.getConstantState().newDrawable());

                            zeroButton.setTextColor(textColor);
                            oneButton.setTextColor(textColor);
                            twoButton.setTextColor(textColor);
                            threeButton.setTextColor(textColor);
                            fourButton.setTextColor(textColor);
                            fiveButton.setTextColor(textColor);
                            sixButton.setTextColor(textColor);
                            sevenButton.setTextColor(textColor);
                            eightButton.setTextColor(textColor);
                            nineButton.setTextColor(textColor);

                            break;
                    }
                }
            }
            catch(Exception ex) {
                // Any parse or load failure ends processing of the remaining lines and is only
                // logged; groups styled before the failure keep their new look.
                AppLog.warnTagged("Speedy", "CashboxKeyboard.refreshButtonColors parse '" + Setting.KEYBOARD_CONFIG.getValue() + "' failed with " + ex.getClass() + " " + ex.getMessage());
            }
        }
    }

    /**
     * Each listener added here is removed in onDetachedFromWindow with the same instance, so
     * registrations match across attach and detach.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Setting.KEYBOARD_CONFIG.addChangeListener(configListener);
        Setting.KEYBOARD_DELIMITER_CUSTOMER.addChangeListener(delimiterListener);
        Setting.KEYBOARD_DELIMITER_PRICE.addChangeListener(delimiterListener);
        Setting.KEYBOARD_DELIMITER_QUANTITY.addChangeListener(delimiterListener);
        Setting.KEYBOARD_DELIMITER_DISCOUNT.addChangeListener(delimiterListener);
        Setting.KEYBOARD_DELIMITER_PRODUCT.addChangeListener(delimiterListener);
        Setting.KEYBOARD_ENTER_CUSTOMER.addChangeListener(enterListener);
        Setting.KEYBOARD_ENTER_PRICE.addChangeListener(enterListener);
        Setting.KEYBOARD_ENTER_QUANTITY.addChangeListener(enterListener);
        Setting.KEYBOARD_ENTER_DISCOUNT.addChangeListener(enterListener);
        Setting.KEYBOARD_ENTER_PRODUCT.addChangeListener(enterListener);
        Setting.CUSTOMER_HANDLING.addChangeListener(customerListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Setting.KEYBOARD_CONFIG.removeChangeListener(configListener);
        Setting.KEYBOARD_DELIMITER_CUSTOMER.removeChangeListener(delimiterListener);
        Setting.KEYBOARD_DELIMITER_PRICE.removeChangeListener(delimiterListener);
        Setting.KEYBOARD_DELIMITER_QUANTITY.removeChangeListener(delimiterListener);
        Setting.KEYBOARD_DELIMITER_DISCOUNT.removeChangeListener(delimiterListener);
        Setting.KEYBOARD_DELIMITER_PRODUCT.removeChangeListener(delimiterListener);
        Setting.KEYBOARD_ENTER_CUSTOMER.removeChangeListener(enterListener);
        Setting.KEYBOARD_ENTER_PRICE.removeChangeListener(enterListener);
        Setting.KEYBOARD_ENTER_QUANTITY.removeChangeListener(enterListener);
        Setting.KEYBOARD_ENTER_DISCOUNT.removeChangeListener(enterListener);
        Setting.KEYBOARD_ENTER_PRODUCT.removeChangeListener(enterListener);
        Setting.CUSTOMER_HANDLING.removeChangeListener(customerListener);
    }

    /**
     * Only one listener is held; passing null stops click forwarding.
     */
    public void setEventListener(KeyEventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * The same code returns early. Otherwise the keyboard is re-inflated, and sizePercentage is
     * reset to 100 with padding cleared so setSizePercentage does not skip the old value. For
     * example, at 80 a switch from 12 to 20 moves 200 px of top padding to 200 px of right
     * padding.
     */
    public void setLayout(int layout) {
        if(this.layout == layout) {
            return;
        }

        this.layout = layout;
        setupLayout();
        int percentage = sizePercentage;
        this.sizePercentage = 100;
        setPadding(0, 0, 0, 0);
        setSizePercentage(percentage);
    }

    /**
     * Stored so that setupLayout can restore the label after a layout change.
     */
    public void setPriceBtnLabel(String priceBtnLabel) {
        this.priceBtnLabel = priceBtnLabel;
        priceButton.setText(priceBtnLabel);
    }

    /**
     * Clamps the value to 0..100 and shrinks the keyboard by 10 px of padding per missing percent.
     * Block and vertical layouts get top padding and horizontal ones get right padding, so 75
     * gives 10*(100-75)=250 px. Other codes only store the value.
     */
    public void setSizePercentage(int sizePercentage) {
        if(sizePercentage > 100) {
            sizePercentage = 100;
        }
        if(sizePercentage < 0) {
            sizePercentage = 0;
        }

        if(this.sizePercentage == sizePercentage) {
            return;
        }
        this.sizePercentage = sizePercentage;
        switch (layout) {
            case 12:
            case 10:
            case 11:
                if (sizePercentage >= 100) {
                    setPadding(0, 0, 0, 0);
                } else if (sizePercentage < 100) {
                    setPadding(0, 10 * (100 - sizePercentage), 0, 0);
                }
                break;
            case 20:
            case 21:
            case 22:
                if (sizePercentage >= 100) {
                    setPadding(0, 0, 0, 0);
                } else if (sizePercentage < 100) {
                    setPadding(0, 0, 10 * (100 - sizePercentage), 0);
                }
        }
    }

    /**
     * Comma and minus get 1.5 times the size, so 14 becomes 21. Customer, delete and book buttons
     * keep their layout size.
     */
    public void setTextSize(float textSize) {
        this.textSize = textSize;
        zeroButton.setTextSize(textSize);
        oneButton.setTextSize(textSize);
        twoButton.setTextSize(textSize);
        threeButton.setTextSize(textSize);
        fourButton.setTextSize(textSize);
        fiveButton.setTextSize(textSize);
        sixButton.setTextSize(textSize);
        sevenButton.setTextSize(textSize);
        eightButton.setTextSize(textSize);
        nineButton.setTextSize(textSize);
        commaButton.setTextSize(textSize * 1.5f);
        minusButton.setTextSize(textSize * 1.5f);
        quantityButton.setTextSize(textSize);
        discountButton.setTextSize(textSize);
        priceButton.setTextSize(textSize);
    }

    /**
     * Called once for each event in a pressed button's tag.
     */
    public interface KeyEventListener {
        void onKeyEvent(KeyEvent keyEvent);
    }
}

/*
 * Dialog whose buttons edit the keyboard placement values in Setting and report each change
 * through the listener so the caller can redraw. Position and layout buttons store a code and then
 * call applyKeyboardSettings. That method pairs the layout code with the position and recomputes
 * keyboard width and height from the screen size. The arrow and font buttons nudge width, height,
 * receipt width or font size directly. Every handler except close calls the listener, so
 * setListener must run before the dialog is used.
 */
package com.brideto.cashbox.view.general;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonAutoRepeat;

import app.model.Setting;
import app.ui2.UiUtils;
import app.ui2.ImmersiveDialog;

public class KeyboardSettingsDialog extends ImmersiveDialog {
    /**
     * Receives every change and must be set through setListener before any button is tapped.
     */
    private CommandSelectionDialog.OnSelectionChangedListener listener;

    public KeyboardSettingsDialog(Context context) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setDimAmount(0f);

        setContentView(R.layout.fragment_layouteditor_keyboardsettings);

        findViewById(R.id.positionNoneBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position 0 matches no case in either switch of applyKeyboardSettings. Only the
                // orientation flag is refreshed, and the current sizes stay.
                Setting.KEYBOARD_POSITION.setIntValue(0);
                applyKeyboardSettings();
                listener.onSelectionChanged();
            }
        });

        findViewById(R.id.positionLeftBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Positions 10 and 40 get full height from applyKeyboardSettings, with a width
                // counted in key columns.
                Setting.KEYBOARD_POSITION.setIntValue(10);
                applyKeyboardSettings();
                listener.onSelectionChanged();
            }
        });

        findViewById(R.id.positionBottomLeftBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Positions 20 and 30 get full width, with a height counted in key rows.
                Setting.KEYBOARD_POSITION.setIntValue(20);
                applyKeyboardSettings();
                listener.onSelectionChanged();
            }
        });

        findViewById(R.id.positionBottomRightBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Setting.KEYBOARD_POSITION.setIntValue(30);
                applyKeyboardSettings();
                listener.onSelectionChanged();
            }
        });

        findViewById(R.id.positionRightBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Setting.KEYBOARD_POSITION.setIntValue(40);
                applyKeyboardSettings();
                listener.onSelectionChanged();
            }
        });

        findViewById(R.id.layoutLineBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Layouts 10, 11 and 12 stand for one, two or three key units.
                // applyKeyboardSettings swaps them for 20, 21 or 22 when the position is 20 or 30.
                Setting.KEYBOARD_LAYOUT.setIntValue(10);
                applyKeyboardSettings();
                listener.onSelectionChanged();
            }
        });

        findViewById(R.id.layout2LinesBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Setting.KEYBOARD_LAYOUT.setIntValue(11);
                applyKeyboardSettings();
                listener.onSelectionChanged();
            }
        });

        findViewById(R.id.layoutBlockBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Setting.KEYBOARD_LAYOUT.setIntValue(12);
                applyKeyboardSettings();
                listener.onSelectionChanged();
            }
        });

        ButtonAutoRepeat leftButton = findViewById(R.id.leftBtn);
        leftButton.setOnAutoRepeatClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // What left does depends on the position. At 20 it narrows the receipt by 5; at 40
                // it widens the keyboard by 2 points; at any other position it narrows the
                // keyboard by 2 points.
                switch ((int) Setting.KEYBOARD_POSITION.getIntValue()) {
                    case 20:
                        // The guard keeps the receipt width from going below zero: 7 goes to 2,
                        // and then it stops.
                        if (Setting.RECEIPT_WIDTH.getIntValue() >= 5) {
                            Setting.RECEIPT_WIDTH.setIntValue(Setting.RECEIPT_WIDTH.getIntValue() - 5);
                        }
                        break;
                    case 40:
                        // Adding 2 only up to 98 never raises the value above 100: 98 becomes 100,
                        // and 99 stays where it is.
                        if (Setting.KEYBOARD_WIDTH_PERCENTAGE.getIntValue() <= 98) {
                            Setting.KEYBOARD_WIDTH_PERCENTAGE.setIntValue(Setting.KEYBOARD_WIDTH_PERCENTAGE.getIntValue() + 2);
                        }
                        break;
                    default:
                        // Subtracting only from 2 upward keeps the percentage at zero or more.
                        if (Setting.KEYBOARD_WIDTH_PERCENTAGE.getIntValue() >= 2) {
                            Setting.KEYBOARD_WIDTH_PERCENTAGE.setIntValue(Setting.KEYBOARD_WIDTH_PERCENTAGE.getIntValue() - 2);
                        }
                        break;
                }

                listener.onSelectionChanged();
            }
        });

        ButtonAutoRepeat rightButton = findViewById(R.id.rightBtn);
        rightButton.setOnAutoRepeatClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the left button. At 20 the receipt grows by 5 with no upper limit here;
                // at 40 the keyboard narrows; at any other position it widens.
                switch ((int) Setting.KEYBOARD_POSITION.getIntValue()) {
                    case 20:
                        Setting.RECEIPT_WIDTH.setIntValue(Setting.RECEIPT_WIDTH.getIntValue() + 5);
                        break;
                    case 40:
                        if (Setting.KEYBOARD_WIDTH_PERCENTAGE.getIntValue() >= 2) {
                            Setting.KEYBOARD_WIDTH_PERCENTAGE.setIntValue(Setting.KEYBOARD_WIDTH_PERCENTAGE.getIntValue() - 2);
                        }
                        break;
                    default:
                        if (Setting.KEYBOARD_WIDTH_PERCENTAGE.getIntValue() <= 98) {
                            Setting.KEYBOARD_WIDTH_PERCENTAGE.setIntValue(Setting.KEYBOARD_WIDTH_PERCENTAGE.getIntValue() + 2);
                        }
                        break;
                }

                listener.onSelectionChanged();
            }
        });

        ButtonAutoRepeat upButton = findViewById(R.id.upBtn);
        upButton.setOnAutoRepeatClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same 2-point step and 0 to 100 guard as the width, applied to the
                // height.
                if (Setting.KEYBOARD_HEIGHT_PERCENTAGE.getIntValue() <= 98) {
                    Setting.KEYBOARD_HEIGHT_PERCENTAGE.setIntValue(Setting.KEYBOARD_HEIGHT_PERCENTAGE.getIntValue() + 2);
                }
                listener.onSelectionChanged();
            }
        });

        ButtonAutoRepeat downButton = findViewById(R.id.downBtn);
        downButton.setOnAutoRepeatClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Setting.KEYBOARD_HEIGHT_PERCENTAGE.getIntValue() >= 2) {
                    Setting.KEYBOARD_HEIGHT_PERCENTAGE.setIntValue(Setting.KEYBOARD_HEIGHT_PERCENTAGE.getIntValue() - 2);
                }
                listener.onSelectionChanged();
            }
        });

        ButtonAutoRepeat fontSmallerButton = findViewById(R.id.fontSmallerBtn);
        fontSmallerButton.setOnAutoRepeatClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Font size moves by 1 and stays at zero or more.
                if (Setting.KEYBOARD_FONT_SIZE.getIntValue() >= 1) {
                    Setting.KEYBOARD_FONT_SIZE.setIntValue(Setting.KEYBOARD_FONT_SIZE.getIntValue() - 1);
                }
                listener.onSelectionChanged();
            }
        });

        ButtonAutoRepeat fontBiggerButton = findViewById(R.id.fontBiggerBtn);
        fontBiggerButton.setOnAutoRepeatClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The last allowed step is from 50 to 51, so the size never passes 51.
                if (Setting.KEYBOARD_FONT_SIZE.getIntValue() <= 50) {
                    Setting.KEYBOARD_FONT_SIZE.setIntValue(Setting.KEYBOARD_FONT_SIZE.getIntValue() + 1);
                }
                listener.onSelectionChanged();
            }
        });

        findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private WindowManager windowManager = null;

    /**
     * Records the orientation, makes the layout code fit the position, then overwrites width and
     * height from the screen size. The arrow buttons later adjust the values set here.
     */
    private void applyKeyboardSettings() {
        Setting.KEYBOARD_ORIENTATION_LANDSCAPE.setBoolean(isScreenLandscape());

        // if changing the side, auto switch the orientation if needed
        switch ((int) Setting.KEYBOARD_POSITION.getIntValue()) {
            // Side positions take layouts 10 to 12, so a layout from the 20 range is mapped to its
            // counterpart: 21 becomes 11. Other layout codes are left as they are.
            case 10:
            case 40:
                switch ((int) Setting.KEYBOARD_LAYOUT.getIntValue()) {
                    case 20:
                        Setting.KEYBOARD_LAYOUT.setIntValue(10);
                        break;
                    case 21:
                        Setting.KEYBOARD_LAYOUT.setIntValue(11);
                        break;
                    case 22:
                        Setting.KEYBOARD_LAYOUT.setIntValue(12);
                        break;
                }
                break;


            // Positions 20 and 30 take the 20 range in the same way, so 11 becomes 21.
            case 20:
            case 30:
                switch ((int) Setting.KEYBOARD_LAYOUT.getIntValue()) {
                    case 10:
                        Setting.KEYBOARD_LAYOUT.setIntValue(20);
                        break;
                    case 11:
                        Setting.KEYBOARD_LAYOUT.setIntValue(21);
                        break;
                    case 12:
                        Setting.KEYBOARD_LAYOUT.setIntValue(22);
                        break;
                }
                break;
        }

        // The window manager comes from the owning activity and is fetched only once, on the first
        // call.
        if (windowManager == null) {
            windowManager = findOwnerActivity().getWindowManager();
        }

        Point size = new Point();
        Display display = windowManager.getDefaultDisplay();
        display.getSize(size);
        int windowWidth = size.x;
        int windowHeight = size.y;
        // share of the screen in percent that one row or column of keys takes
        int keySizeTimes100 = UiUtils.dpToPx(50) * 100;
        // Integer division truncates. If 50 dp is 100 px and the screen is 1920 by 1080,
        // keyWidthPercent is 10000 / 1920 = 5 and keyHeightPercent is 10000 / 1080 = 9.
        int keyWidthPercent = keySizeTimes100 / windowWidth;
        int keyHeightPercent = keySizeTimes100 / windowHeight;

        switch ((int) Setting.KEYBOARD_POSITION.getIntValue()) {
            case 10:
            case 40:
                // Side keyboards fill the height, and their width is the key column share times 1,
                // 2 or 3. With the numbers above, layout 12 gives 15 percent.
                Setting.KEYBOARD_HEIGHT_PERCENTAGE.setIntValue(100);
                switch ((int) Setting.KEYBOARD_LAYOUT.getIntValue()) {
                    case 10:
                        Setting.KEYBOARD_WIDTH_PERCENTAGE.setIntValue(keyWidthPercent);
                        break;
                    case 11:
                        Setting.KEYBOARD_WIDTH_PERCENTAGE.setIntValue(keyWidthPercent * 2);
                        break;
                    case 12:
                        Setting.KEYBOARD_WIDTH_PERCENTAGE.setIntValue(keyWidthPercent * 3);
                        break;
                    // Any layout outside the range for this position falls back to 20 percent.
                    default:
                        Setting.KEYBOARD_WIDTH_PERCENTAGE.setIntValue(20);
                        break;
                }
                break;
            case 20:
            case 30:
                // Keyboards at 20 and 30 fill the width, and their height is the key row share
                // times 1, 2 or 3. With the numbers above, layout 21 gives 18 percent.
                Setting.KEYBOARD_WIDTH_PERCENTAGE.setIntValue(100);
                switch ((int) Setting.KEYBOARD_LAYOUT.getIntValue()) {
                    case 20:
                        Setting.KEYBOARD_HEIGHT_PERCENTAGE.setIntValue(keyHeightPercent);
                        break;
                    case 21:
                        Setting.KEYBOARD_HEIGHT_PERCENTAGE.setIntValue(keyHeightPercent * 2);
                        break;
                    case 22:
                        Setting.KEYBOARD_HEIGHT_PERCENTAGE.setIntValue(keyHeightPercent * 3);
                        break;
                    default:
                        Setting.KEYBOARD_HEIGHT_PERCENTAGE.setIntValue(20);
                        break;
                }
                break;
        }
    }

    /**
     * Must be called before any of the dialog's buttons are used.
     */
    public void setListener(CommandSelectionDialog.OnSelectionChangedListener listener) {
        this.listener = listener;
    }
}

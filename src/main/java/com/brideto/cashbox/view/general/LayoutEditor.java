/*
 * A custom LinearLayout that inflates a panel for editing how the app's screen looks and binds
 * each of its buttons, switches and seek bars to a Setting value. Each control writes its value
 * and then calls refresh, which runs DbManager.postProcessData and then notifies the one
 * OnChangeListener so the host can redraw. Pressing the receipt or products button sets the mode
 * and swaps the option box for a LayoutEditorControl. That control's font and arrow buttons then
 * adjust the settings for that mode until its close button swaps the views back. updateVisibility
 * decides which controls are shown from license checks and loads the stored values into them.
 */
package com.brideto.cashbox.view.general;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.colorpicker.ColorPickerDialog;
import com.brideto.cashbox.view.main.MainActivity;
import com.brideto.commonslib.view.SeekBarWithLabel;
import com.brideto.commonslib.view.SwitchWithLabel;

import app.dialogs.AssetImageSelectionDialog;
import app.dialogs.BaseThemedActivity;
import app.dialogs.ButtonListAdapter;
import app.dialogs.SelectionDialog;

import app.db.DbManager;

import app.model.LicenseManager;
import app.model.Setting;

import app.devices.printing.ContextManager;

import app.ui2.ActivityResultListener;
import app.ui2.ToastHelper;

/**
 * The only constructor takes an AttributeSet, so the view is built from a layout file. The gallery
 * picker casts the context to BaseThemedActivity, so the view has to be hosted by such an
 * activity.
 */
public class LayoutEditor extends LinearLayout {
    /**
     * A single callback that refresh fires after each settings change; the host registers it with
     * setOnSomethingChangedListener.
     */
    public interface OnChangeListener {
        void onChanged();
    }

    /**
     * Chooses which settings the LayoutEditorControl buttons change. In NONE, which holds until
     * the receipt or products button is pressed, those buttons do nothing because no switch case
     * matches.
     */
    enum EditMode {
        NONE,
        EDIT_RECEIPT,
        EDIT_PRODUCTS
    }

    
    /**
     * Not reset when the editor control is closed, so it keeps the last chosen target until the
     * other button is pressed.
     */
    EditMode mode = EditMode.NONE;

    /**
     * Kept from the constructor and used for inflating, strings and dialogs. Cast to
     * BaseThemedActivity, it is also used for permission checks and activity results.
     */
    Context context;

    /**
     * A floating control with font and arrow buttons; it is hidden at start and shown in place of
     * editorBox while a mode is being edited.
     */
    LayoutEditorControl editorControl;

    /**
     * Holds the option buttons, switches and seek bars; it is hidden while editorControl is
     * showing.
     */
    View editorBox;
    View backgroundButton;
    View keyboardButton;
    View receiptButton;
    View productsButton;
    View commandList1Button;
    View commandList2Button;
    View commandList3Button;
    View closeButton;

    /**
     * Each seek bar and switch maps to one Setting, which is written in its listener and loaded
     * back in updateVisibility.
     */
    SeekBarWithLabel transparencySeekBar;
    SeekBarWithLabel cornerRadiusSeekBar;
    SwitchWithLabel byProductGroupsSwitch;
    SwitchWithLabel productImageSwitch;
    SwitchWithLabel productPricesSwitch;
    SwitchWithLabel productNumberSwitch;
    SwitchWithLabel productTextSwitch;
    SwitchWithLabel productBalanceSwitch;
    SwitchWithLabel positionQuantityButtonsSwitch;
    SwitchWithLabel customerImageSwitch;

    /**
     * May be null; refresh checks before calling it.
     */
    OnChangeListener listener;
    
    public LayoutEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initialize();
    }

    /**
     * Runs DbManager.postProcessData first and then notifies the listener, so the listener is
     * called only after that call returns. Every control handler ends with this call except the
     * editor control's close, which calls postProcessData on its own without notifying.
     */
    public void refresh() {
        DbManager.postProcessData();
        if(listener != null) {
            listener.onChanged();
        }
    }
    
    /**
     * Inflates the panel into this layout, looks up every child, sets visibility and initial
     * values, then attaches listeners. The lookups must come before updateVisibility, which
     * touches every field.
     */
    private void initialize() {
        LayoutInflater.from(context).inflate(R.layout.fragment_layouteditor, this);

        // In a layout preview the panel is only inflated; after this return all child fields stay
        // null.
        if(isInEditMode()) {
            return;
        }
        
        editorControl = findViewById(R.id.layoutEditorControl);

        backgroundButton = findViewById(R.id.adjustBackgroundBtn);
        keyboardButton = findViewById(R.id.adjustKeyboardBtn);
        transparencySeekBar = findViewById(R.id.adjustTransparencySeekBar);
        cornerRadiusSeekBar = findViewById(R.id.adjustCornerRadiusSeekBar);
        receiptButton = findViewById(R.id.adjustReceiptBtn);
        productsButton = findViewById(R.id.adjustProductsBtn);
        commandList1Button = findViewById(R.id.adjustCommandList1Btn);
        commandList2Button = findViewById(R.id.adjustCommandList2Btn);
        commandList3Button = findViewById(R.id.adjustCommandList3Btn);
        closeButton = findViewById(R.id.editorCloseBtn);
        editorBox = findViewById(R.id.layoutEditorBox);
        byProductGroupsSwitch = findViewById(R.id.showByProductGroupsSwitch);
        productImageSwitch = findViewById(R.id.showProductImageSwitch);
        productPricesSwitch = findViewById(R.id.showProductPricesSwitch);
        productNumberSwitch = findViewById(R.id.showProductNumberSwitch);
        productTextSwitch = findViewById(R.id.showProductTextSwitch);
        productBalanceSwitch = findViewById(R.id.showProductBalanceSwitch);
        positionQuantityButtonsSwitch = findViewById(R.id.showPositionQuantityButtonsSwitch);
        customerImageSwitch = findViewById(R.id.showCustomerImageSwitch);
        
        // Runs before any listener is attached, so the values it loads into the switches and seek
        // bars are in place first.
        updateVisibility();
        // The editing control starts hidden; only the receipt or products button shows it.
        editorControl.setVisibility(View.GONE);

        backgroundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a menu of four background actions. Each writes Setting.BACKGROUND, so the
                // last choice replaces any earlier color, asset image or gallery path.
                final SelectionDialog dialog = new SelectionDialog(getContext());
                ButtonListAdapter adapter = new ButtonListAdapter(getContext(), dialog);
                adapter.addButton(context.getString(R.string.lbl_chooseEmbeddedBackgroundImage), 0, LayoutEditor.this::showBackgroundPicker);
                adapter.addButton(context.getString(R.string.lbl_chooseImageGallery), 0, LayoutEditor.this::pickImageFromGallery);
                adapter.addButton(context.getString(R.string.lbl_chooseColor), 0, LayoutEditor.this::showColorPicker);
                adapter.addButton(context.getString(R.string.lbl_delete), 0, LayoutEditor.this::clearBackground);
                dialog.setAdapter(adapter);
                dialog.setContainerMinHeight(20);
                dialog.setContainerWidth(300);
                dialog.setSearchBoxVisible(true);
                dialog.setDimBackground(false);
                dialog.setCloseVisible(false);
                // getLocationOnScreen fills loc with x at index 0 and y at index 1, which become
                // the dialog's left and top margins so it opens at the button's corner. For
                // example, a button at (40, 120) gives margins of 40 and 120.
                int[] loc = new int[2]; backgroundButton.getLocationOnScreen(loc);

                dialog.setTopLeftMargins(loc[0], loc[1]);
                dialog.show();
            }
        });

        receiptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Points the editor control at receipt settings and swaps the visible views;
                // onCloseClick swaps them back.
                mode = EditMode.EDIT_RECEIPT;
                editorControl.setVisibility(View.VISIBLE);
                editorBox.setVisibility(View.GONE);
            }
        });
        
        productsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the receipt button, but targets the product-button settings.
                mode = EditMode.EDIT_PRODUCTS;
                editorControl.setVisibility(View.VISIBLE);
                editorBox.setVisibility(View.GONE);
            }
        });

        keyboardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each change the dialog reports triggers refresh; nothing is written to Setting
                // here.
                final KeyboardSettingsDialog dialog = new KeyboardSettingsDialog(context);
                dialog.setListener(new CommandSelectionDialog.OnSelectionChangedListener() {
                    @Override
                    public void onSelectionChanged() {
                        refresh();
                    }
                });
                dialog.show();
            }
        });


        // The three command-list buttons are identical except for the title and the pair of
        // Setting values they read and write.
        commandList1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CommandSelectionDialog dialog = new CommandSelectionDialog(context);
                dialog.setTitle(R.string.lbl_adjustCommandList1);
                dialog.setMessageResource(R.string.lbl_adjustCommandListDescription);
                // Loads the stored hide-inactive flag and the current selection string before
                // showing, so the dialog opens with the saved state.
                dialog.setHideInactive(Setting.COMMAND_LIST1_HIDE_INACTIVE.getBoolean());
                // The selection and the hide-inactive flag are written back on each reported
                // change and again when the dialog closes, each time followed by refresh.
                dialog.loadSelection(Setting.COMMAND_LIST1.getValue(), new CommandSelectionDialog.OnSelectionChangedListener() {
                    @Override
                    public void onSelectionChanged() {
                        Setting.COMMAND_LIST1.setValue(dialog.getSelectedItemsString());
                        Setting.COMMAND_LIST1_HIDE_INACTIVE.setBoolean(dialog.isHideInactive());
                        refresh();
                    }
                });
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        Setting.COMMAND_LIST1.setValue(dialog.getSelectedItemsString());
                        Setting.COMMAND_LIST1_HIDE_INACTIVE.setBoolean(dialog.isHideInactive());
                        refresh();
                    }
                });
                dialog.show();
            }
        });
        commandList2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CommandSelectionDialog dialog = new CommandSelectionDialog(context);
                dialog.setTitle(R.string.lbl_adjustCommandList2);
                dialog.setMessageResource(R.string.lbl_adjustCommandListDescription);
                dialog.setHideInactive(Setting.COMMAND_LIST2_HIDE_INACTIVE.getBoolean());
                dialog.loadSelection(Setting.COMMAND_LIST2.getValue(), new CommandSelectionDialog.OnSelectionChangedListener() {
                    @Override
                    public void onSelectionChanged() {
                        Setting.COMMAND_LIST2.setValue(dialog.getSelectedItemsString());
                        Setting.COMMAND_LIST2_HIDE_INACTIVE.setBoolean(dialog.isHideInactive());
                        refresh();
                    }
                });
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        Setting.COMMAND_LIST2.setValue(dialog.getSelectedItemsString());
                        Setting.COMMAND_LIST2_HIDE_INACTIVE.setBoolean(dialog.isHideInactive());
                        refresh();
                    }
                });
                dialog.show();
            }
        });
        commandList3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CommandSelectionDialog dialog = new CommandSelectionDialog(context);
                dialog.setTitle(R.string.lbl_adjustCommandList3);
                dialog.setMessageResource(R.string.lbl_adjustCommandListDescription);
                dialog.setHideInactive(Setting.COMMAND_LIST3_HIDE_INACTIVE.getBoolean());
                dialog.loadSelection(Setting.COMMAND_LIST3.getValue(), new CommandSelectionDialog.OnSelectionChangedListener() {
                    @Override
                    public void onSelectionChanged() {
                        Setting.COMMAND_LIST3.setValue(dialog.getSelectedItemsString());
                        Setting.COMMAND_LIST3_HIDE_INACTIVE.setBoolean(dialog.isHideInactive());
                        refresh();
                    }
                });
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        Setting.COMMAND_LIST3.setValue(dialog.getSelectedItemsString());
                        Setting.COMMAND_LIST3_HIDE_INACTIVE.setBoolean(dialog.isHideInactive());
                        refresh();
                    }
                });
                dialog.show();
            }
        });
        
        // The label shows the stored value with a percent sign; for example, a stored 35 gives the
        // label text followed by " 35%".
        transparencySeekBar.setLabel(ContextManager.getString(R.string.lbl_adjustTransparency) + " " + Setting.TRANSPARENCY.getIntValue() + "%");
        // The bar's range comes from the setting's maximum, so a progress value maps straight to
        // the stored integer.
        transparencySeekBar.setMax(Setting.TRANSPARENCY.getMaxValue());
        transparencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Writes on every progress change without checking fromUser, then rebuilds the
                // label from the stored value and refreshes.
                Setting.TRANSPARENCY.setIntValue(progress);
                transparencySeekBar.setLabel(ContextManager.getString(R.string.lbl_adjustTransparency)
                        + " " + Setting.TRANSPARENCY.getIntValue() + "%");
                refresh();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Follows the transparency pattern with "px" after the number; for example, a stored 12
        // shows " 12px".
        cornerRadiusSeekBar.setLabel(ContextManager.getString(R.string.lbl_adjustCornerRadius) + " " + Setting.PRODUCT_BUTTON_CORNER_RADIUS.getIntValue() + "px");
        cornerRadiusSeekBar.setMax(Setting.PRODUCT_BUTTON_CORNER_RADIUS.getMaxValue());
        cornerRadiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Setting.PRODUCT_BUTTON_CORNER_RADIUS.setIntValue(progress);
                cornerRadiusSeekBar.setLabel(ContextManager.getString(R.string.lbl_adjustCornerRadius)
                        + " " + Setting.PRODUCT_BUTTON_CORNER_RADIUS.getIntValue() + "px");
                refresh();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts MainActivity through the stored context. Nothing is saved here, because
                // each control has already written its setting when it changed.
                Intent intent = new Intent(context, MainActivity.class);
                context.startActivity(intent);
            }
        });
        
        // Each display switch writes its boolean setting at once and then refreshes.
        byProductGroupsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Setting.SHOW_BY_PRODUCT_GROUPS.setBoolean(b);
                refresh();
            }
        });
        productImageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Setting.SHOW_PRODUCT_IMAGE.setBoolean(b);

                // Ties transparency to product images. Turning images on while transparency is 0
                // sets it to 50, and turning them off while it is exactly 50 sets it back to 0;
                // any other value is kept. For example, images on at 0 gives 50, and images off at
                // 30 keeps 30.
                if(b && Setting.TRANSPARENCY.getIntValue() == 0) {
                    Setting.TRANSPARENCY.setIntValue(50);
                    // Moves the seek bar as well, so its position matches the stored value.
                    transparencySeekBar.setProgress(50);
                } else if(!b && Setting.TRANSPARENCY.getIntValue() == 50) {
                    Setting.TRANSPARENCY.setIntValue(0);
                    transparencySeekBar.setProgress(0);
                }
                refresh();
            }
        });
        productPricesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Setting.SHOW_PRODUCT_PRICES.setBoolean(b);
                refresh();
            }
        });
        productNumberSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Setting.SHOW_PRODUCT_NUMBER.setBoolean(b);
                refresh();
            }
        });
        productTextSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Setting.SHOW_PRODUCT_TEXT.setBoolean(b);
                refresh();
            }
        });
        productBalanceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Setting.SHOW_PRODUCT_BALANCE.setBoolean(b);
                refresh();
            }
        });
        positionQuantityButtonsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Setting.SHOW_POSITION_QUANTITY_BUTTONS.setBoolean(b);
                refresh();
            }
        });
        customerImageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Setting.SHOW_CUSTOMER_IMAGE.setBoolean(b);
                refresh();
            }
        });

        // Handles the editor control's buttons. Each size or font action changes the setting
        // picked by mode and refreshes; in NONE nothing changes.
        editorControl.setOnBtnClickListener(new LayoutEditorControl.EditorListener() {
            @Override
            public void onCloseClick() {
                // Closing swaps the views back but keeps mode. Only postProcessData runs here, so
                // the change listener is not called.
                editorControl.setVisibility(View.GONE);
                LayoutEditor.this.editorBox.setVisibility(View.VISIBLE);
                DbManager.postProcessData();
            }

            @Override
            public void onFontSmaller() {
                switch (mode) {
                    case EDIT_RECEIPT:
                        // Font sizes move by 1 per press with no limit applied in this method; for
                        // example, a receipt font of 14 becomes 13.
                        Setting.RECEIPT_FONT_SIZE.setIntValue(Setting.RECEIPT_FONT_SIZE.getIntValue() - 1);
                        refresh();
                        break;
                    case EDIT_PRODUCTS:
                        Setting.PRODUCT_BUTTON_FONT_SIZE.setIntValue(Setting.PRODUCT_BUTTON_FONT_SIZE.getIntValue() - 1);
                        refresh();
                        break;
                }
            }

            @Override
            public void onFontBigger() {
                switch (mode) {
                    case EDIT_RECEIPT:
                        Setting.RECEIPT_FONT_SIZE.setIntValue(Setting.RECEIPT_FONT_SIZE.getIntValue() + 1);
                        refresh();
                        break;
                    case EDIT_PRODUCTS:
                        Setting.PRODUCT_BUTTON_FONT_SIZE.setIntValue(Setting.PRODUCT_BUTTON_FONT_SIZE.getIntValue() + 1);
                        refresh();
                        break;
                }
            }

            @Override
            public void onMoveLeft() {
                switch (mode) {
                    case EDIT_RECEIPT:
                        // Left and right change receipt width or product-button size by 5 per
                        // press; for example, a RECEIPT_WIDTH of 300 becomes 295 on left and 305
                        // on right.
                        Setting.RECEIPT_WIDTH.setIntValue(Setting.RECEIPT_WIDTH.getIntValue() - 5);
                        refresh();
                        break;
                    case EDIT_PRODUCTS:
                        Setting.PRODUCT_BUTTON_SIZE.setIntValue(Setting.PRODUCT_BUTTON_SIZE.getIntValue() - 5);
                        refresh();
                        break;
                }
            }

            @Override
            public void onMoveRight() {
                switch (mode) {
                    case EDIT_RECEIPT:
                        Setting.RECEIPT_WIDTH.setIntValue(Setting.RECEIPT_WIDTH.getIntValue() + 5);
                        refresh();
                        break;
                    case EDIT_PRODUCTS:
                        Setting.PRODUCT_BUTTON_SIZE.setIntValue(Setting.PRODUCT_BUTTON_SIZE.getIntValue() + 5);
                        refresh();
                        break;
                }
            }

            @Override
            public void onMoveDown() {
                switch (mode) {
                    case EDIT_RECEIPT:
                        // Down shrinks and up grows a height by 5: command-button height in
                        // receipt mode, product-button height in products mode.
                        Setting.COMMAND_BTN_HEIGHT.setIntValue(Setting.COMMAND_BTN_HEIGHT.getIntValue() - 5);
                        refresh();
                        break;
                    case EDIT_PRODUCTS:
                        Setting.PRODUCT_BUTTON_HEIGHT.setIntValue(Setting.PRODUCT_BUTTON_HEIGHT.getIntValue() - 5);
                        refresh();
                        break;
                }
            }

            @Override
            public void onMoveUp() {
                switch (mode) {
                    case EDIT_RECEIPT:
                        Setting.COMMAND_BTN_HEIGHT.setIntValue(Setting.COMMAND_BTN_HEIGHT.getIntValue() + 5);
                        refresh();
                        break;
                    case EDIT_PRODUCTS:
                        Setting.PRODUCT_BUTTON_HEIGHT.setIntValue(Setting.PRODUCT_BUTTON_HEIGHT.getIntValue() + 5);
                        refresh();
                        break;
                }
            }
        });
    }

    /**
     * Opens the color picker preset to the current background value. On dismiss, however the
     * dialog closes, it stores the picked hex and refreshes.
     */
    private void showColorPicker(View v) {
        final ColorPickerDialog d = new ColorPickerDialog(getContext());
        d.setColorHex(Setting.BACKGROUND.getValue());
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                Setting.BACKGROUND.setValue(d.getSelectedColorHex());
                refresh();
            }
        });
        d.show();
    }

    /**
     * Lists images from the "backgrounds" asset folder at icon size 180 with labels and marks the
     * current background. The selection is stored when the dialog is dismissed.
     */
    private void showBackgroundPicker(View v) {
        final AssetImageSelectionDialog d = new AssetImageSelectionDialog(getContext());
        d.addAssetImage("backgrounds", null);
        d.setIconSize(180);
        d.setShowLabels(true);
        d.setSelectedImage(Setting.BACKGROUND.getValue());
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                String image = d.getSelectedImage();
                Setting.BACKGROUND.setValue(image);
                refresh();
            }
        });
        d.show();
    }

    /**
     * Checks read-storage permission on API 23 and newer, then launches the system image picker
     * and stores the chosen file's path as the background.
     */
    private void pickImageFromGallery(View v) {
        if (Build.VERSION.SDK_INT >= 23 && ((BaseThemedActivity)context).checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // If a rationale should be shown, only a toast appears and no picker opens. Otherwise
            // the permission is requested with code 999 and the method goes on to launch the
            // picker.
            if (((BaseThemedActivity)context).shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                ToastHelper.showMessage(((BaseThemedActivity)context), R.string.txt_permissionAccessStorage);
                return;
            } else {
                ((BaseThemedActivity)context).requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 999);
            }
        }

        // ACTION_PICK on the external images URI asks the media store for one image. The result
        // listener is set on the activity before the picker starts, so it is in place when the
        // result comes back.
        Intent getImgIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ((BaseThemedActivity)context).setResultListener(new ActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // A canceled pick or missing data leaves the background unchanged.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Uri selectedImage = data.getData();
                    String[] filePathColumn = { MediaStore.Images.Media.DATA };
                    // Queries the DATA column of the returned URI to turn it into a file path. A
                    // null cursor, or a result with no rows, returns without changing anything.
                    Cursor c = context.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    if (c == null) {
                        return;
                    }
                    String picturePath;
                    try {
                        if (!c.moveToFirst()) {
                            return;
                        }
                        // The finally block closes the cursor on every path, including the early
                        // return for an empty result.
                        picturePath = c.getString(c.getColumnIndex(filePathColumn[0]));
                    } finally {
                        c.close();
                    }
                    // The path string becomes the background value, in the same setting that color
                    // hex values and asset image names use.
                    Setting.BACKGROUND.setValue(picturePath);
                    refresh();
                }
            }
        });

        // If no app can handle the pick intent, a toast reports it instead.
        try {
            ((BaseThemedActivity)context).startActivityForResult(getImgIntent, 999);
        } catch (ActivityNotFoundException e) {
            ToastHelper.showMessage(getContext(), R.string.txt_imageGalleryAppMissing);
        }
    }

    /**
     * Stores an empty string as the background and refreshes.
     */
    private void clearBackground(View v) {
        Setting.BACKGROUND.setValue("");
        refresh();
    }

    /**
     * Hides every option, then shows a set chosen by the edition level and license checks, and
     * finally loads each control's stored value. Calling it again repeats the whole sequence from
     * a fully hidden state.
     */
    public void updateVisibility() {
        backgroundButton.setVisibility(View.GONE);
        receiptButton.setVisibility(View.GONE);
        productsButton.setVisibility(View.GONE);
        commandList1Button.setVisibility(View.GONE);
        commandList2Button.setVisibility(View.GONE);
        commandList3Button.setVisibility(View.GONE);
        keyboardButton.setVisibility(View.GONE);
        byProductGroupsSwitch.setVisibility(View.GONE);
        productImageSwitch.setVisibility(View.GONE);
        productNumberSwitch.setVisibility(View.GONE);
        productTextSwitch.setVisibility(View.GONE);
        productPricesSwitch.setVisibility(View.GONE);
        productBalanceSwitch.setVisibility(View.GONE);
        positionQuantityButtonsSwitch.setVisibility(View.GONE);
        customerImageSwitch.setVisibility(View.GONE);
        transparencySeekBar.setVisibility(View.GONE);
        cornerRadiusSeekBar.setVisibility(View.GONE);

        boolean hasScale = LicenseManager.hasFeature(LicenseManager.Feature.SCALE);
        int level = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION);

        // Having the scale feature overrides the edition level with 2, which selects the full set
        // in the case 1 and 2 branch.
        if(hasScale) {
            level = 2;
        }

        // Level 0 shows the basic set. Levels 1 and 2 add product number and customer image, plus
        // command lists, keyboard and quantity buttons gated by version. Level 3 shows only
        // receipt, products and product number. Any other level leaves everything hidden except
        // the balance switch handled after the switch.
        switch(level) {
            case 0:
                backgroundButton.setVisibility(View.VISIBLE);
                receiptButton.setVisibility(View.VISIBLE);
                productsButton.setVisibility(View.VISIBLE);
                byProductGroupsSwitch.setVisibility(View.VISIBLE);
                productImageSwitch.setVisibility(View.VISIBLE);
                productTextSwitch.setVisibility(View.VISIBLE);
                productPricesSwitch.setVisibility(View.VISIBLE);
                transparencySeekBar.setVisibility(View.VISIBLE);
                cornerRadiusSeekBar.setVisibility(View.VISIBLE);
                break;
            case 1:
            case 2:
                backgroundButton.setVisibility(View.VISIBLE);
                receiptButton.setVisibility(View.VISIBLE);
                productsButton.setVisibility(View.VISIBLE);
                byProductGroupsSwitch.setVisibility(View.VISIBLE);
                productImageSwitch.setVisibility(View.VISIBLE);
                productNumberSwitch.setVisibility(View.VISIBLE);
                productTextSwitch.setVisibility(View.VISIBLE);
                productPricesSwitch.setVisibility(View.VISIBLE);
                customerImageSwitch.setVisibility(View.VISIBLE);
                transparencySeekBar.setVisibility(View.VISIBLE);
                cornerRadiusSeekBar.setVisibility(View.VISIBLE);

                // Each later licensed version adds more: command lists from 3.4, keyboard from
                // 3.7, quantity buttons from 4.0. The checks are independent, so for example
                // version 3.7 shows the command lists and keyboard but not the quantity switch.
                if(LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_4)) {
                    commandList1Button.setVisibility(View.VISIBLE);
                    commandList2Button.setVisibility(View.VISIBLE);
                    commandList3Button.setVisibility(View.VISIBLE);
                }
                if(LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_7)) {
                    keyboardButton.setVisibility(View.VISIBLE);
                }
                if(LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_4_0)) {
                    positionQuantityButtonsSwitch.setVisibility(View.VISIBLE);
                }
                break;
            case 3:
                receiptButton.setVisibility(View.VISIBLE);
                productsButton.setVisibility(View.VISIBLE);
                productNumberSwitch.setVisibility(View.VISIBLE);
                break;
        }

        // The balance switch depends only on the balance feature, whatever the level.
        if(LicenseManager.hasFeature(LicenseManager.Feature.BALANCE)) {
            productBalanceSwitch.setVisibility(View.VISIBLE);
        }

        // Stored values are loaded into every control, hidden or not, so each one shows the saved
        // state once it becomes visible.
        byProductGroupsSwitch.setCheckedQuietly(Setting.SHOW_BY_PRODUCT_GROUPS.getBoolean(), true);
        productImageSwitch.setCheckedQuietly(Setting.SHOW_PRODUCT_IMAGE.getBoolean(), true);
        productPricesSwitch.setCheckedQuietly(Setting.SHOW_PRODUCT_PRICES.getBoolean(), true);
        productNumberSwitch.setCheckedQuietly(Setting.SHOW_PRODUCT_NUMBER.getBoolean(), true);
        productTextSwitch.setCheckedQuietly(Setting.SHOW_PRODUCT_TEXT.getBoolean(), true);
        productBalanceSwitch.setCheckedQuietly(Setting.SHOW_PRODUCT_BALANCE.getBoolean(), true);
        positionQuantityButtonsSwitch.setCheckedQuietly(Setting.SHOW_POSITION_QUANTITY_BUTTONS.getBoolean(), true);
        transparencySeekBar.setProgressValue(Setting.TRANSPARENCY.getIntValue(), true);
        cornerRadiusSeekBar.setProgressValue(Setting.PRODUCT_BUTTON_CORNER_RADIUS.getIntValue(), true);
        customerImageSwitch.setCheckedQuietly(Setting.SHOW_CUSTOMER_IMAGE.getBoolean(), true);
    }

    /**
     * Keeps a single listener; a later call replaces it, and passing null stops notifications.
     */
    public void setOnSomethingChangedListener(OnChangeListener l) {
        listener = l;
    }
}

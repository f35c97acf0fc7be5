/*
 * Lets the user pick a color in a dialog, either by dragging in a picker view or by typing a hex
 * code, and keeps a preview panel, the code field and the picker in step. The hex field's text
 * watcher is where typed codes are parsed into selectedColor, and picker changes reach
 * selectedColor by being written into that field as text. A caller shows the dialog, then reads
 * getSelectedColor or getSelectedColorHex after it is dismissed. Both getters report nothing
 * unless colorSelected is set, and the reset button clears that flag before closing.
 */
package com.brideto.cashbox.view.general.colorpicker;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;

import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;

import app.ui2.ImmersiveDialog;
import app.util.Utility;

public class ColorPickerDialog extends ImmersiveDialog {
    private final ColorPickerPanelView panelView;
    private final EditTextWithLabel colorCodeEdit;
    private final ColorPickerView colorPickerView;

    private int selectedColor;
    /**
     * Whether the dialog has a color to report; when false, the getters return 0 and an empty
     * string.
     */
    private boolean colorSelected;


    public ColorPickerDialog(Context context) {
        super(context);

        // initialize fields
        this.selectedColor = context.getResources().getColor(R.color.my_black);
        this.colorSelected = false;

        // layout definition
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_color_picker);
        this.panelView = this.findViewById(R.id.colorPickerPanelView);
        this.colorCodeEdit = this.findViewById(R.id.colorCodeEditText);
        this.colorPickerView = this.findViewById(R.id.colorPickerView);
        ButtonWithScaledImage closeBtn = this.findViewById(R.id.closeBtn);
        ButtonWithScaledImage resetBtn = this.findViewById(R.id.resetBtn);

        // setup listener
        this.colorCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                colorSelected = true;
                // Text that cannot be parsed falls back to opaque black (0xFF000000) rather than
                // keeping the previous color.
                selectedColor = Utility.parseColor(colorCodeEdit.getText().toString(), 0xFF000000);
                panelView.setColor(selectedColor);
                colorPickerView.setColor(selectedColor);
            }
        });
        this.colorPickerView.setOnColorChangedListener((int newColor) -> ColorPickerDialog.this.onColorChanged(newColor));
        closeBtn.setOnClickListener((View view) -> ColorPickerDialog.this.onCloseBtnClick(view));
        resetBtn.setOnClickListener((View view) -> ColorPickerDialog.this.onResetBtnClick(view));

        // setup view
        this.panelView.setColor(this.selectedColor);
        // This setText fires the watcher above, which parses the code back into selectedColor and
        // sets colorSelected; show() later clears the flag again.
        this.colorCodeEdit.setText(Utility.toHexColor(this.selectedColor, false, false));
        this.colorPickerView.setColor(this.selectedColor);
    }


    /**
     * Does not assign selectedColor itself: writing the hex code into the field runs the text
     * watcher, which parses the code and stores it.
     */
    private void onColorChanged(int newColor) {
        this.colorSelected = true;
        this.panelView.setColor(newColor);
        this.colorCodeEdit.setText(Utility.toHexColor(newColor, false, false));
    }

    private void onCloseBtnClick(View view) {
        this.dismiss();
    }

    /**
     * Clearing the flag makes both getters report no color after the dialog closes, unlike the
     * close button, which keeps the choice.
     */
    private void onResetBtnClick(View view) {
        this.colorSelected = false;
        this.dismiss();
    }

    public int getSelectedColor() {
        return this.colorSelected ? this.selectedColor : 0;
    }

    public String getSelectedColorHex() {
        return this.colorSelected ? ColorPickerPanelView.formatColor(this.selectedColor) : "";
    }

    public void setColor(int color) {
        this.colorSelected = true;
        this.selectedColor = color;
        this.panelView.setColor(color);
        this.colorCodeEdit.setText(Utility.toHexColor(this.selectedColor, false, false));
        this.colorPickerView.setColor(this.selectedColor);
    }

    public void setColorHex(String colorHex) {
        this.colorSelected = true;
        this.selectedColor = Utility.parseColor(colorHex, 0xFF000000);
        this.panelView.setColor(this.selectedColor);
        this.colorCodeEdit.setText(Utility.toHexColor(this.selectedColor, false, false));
        this.colorPickerView.setColor(this.selectedColor);
    }

    public void setAlphaSliderVisible(boolean visible) {
        this.colorPickerView.setAlphaSliderVisible(visible);
    }

    /**
     * Clears colorSelected after showing, so the setText calls made during construction or by
     * setColor and setColorHex before showing do not count; only a change made while the dialog is
     * shown is reported.
     */
    @Override
    public void show() {
        super.show();
        this.colorSelected = false;
    }
}

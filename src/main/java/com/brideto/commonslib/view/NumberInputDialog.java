/*
 * A dialog for entering one number, with a picker field, an optional on-screen number pad, a
 * message line and cancel/OK buttons, reporting the result through a
 * DialogInterface.OnClickListener. Each setter stores its value in a field and also pushes it to
 * the picker only if onCreate has already found the views, while onCreate applies every stored
 * field once the layout exists, so configuration works both before and after the dialog is shown.
 * All exits (OK, Done/Enter on the keyboard, the pad's clear key, cancel) go through notifyResult,
 * which calls the listener first and then dismisses unless disabled.
 */
package com.brideto.commonslib.view;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import app.core.LayoutIds;
import app.core.ResIds;

import app.util.Utility;

import app.ui2.ImmersiveDialog;

public class NumberInputDialog extends ImmersiveDialog {


  private NumberPickerWithLabel numberPicker;
  private NumberPadView numberPad;
  private TextViewWithScaledImage messageView;
  private DialogInterface.OnClickListener clickListener;

  private String label;
  /**
   * Nullable so that "no value" can reach setValueOrNull; getValue re-reads the picker whenever
   * the views exist, so this field only holds the last set value until then.
   */
  private Double value;
  private String suffix = "";
  private CharSequence message = "";
  private int minValue = 0;
  private int maxValue = Integer.MAX_VALUE;
  private int decimalPlaces = 0;
  private boolean dismissOnClick = true;
  /**
   * When true, onCreate shows the number pad, suppresses the soft keyboard, turns off select-all
   * on focus and hides the OK button; with the default false the pad is hidden and the keyboard
   * plus OK button are used.
   */
  private boolean allowSelectAll = false;

  public NumberInputDialog(Context context) {
    super(context);
  }

  /**
   * Refreshes the cached value from the live picker before returning, so the result matches what
   * the user typed.
   */
  public double getValue() {
    if (numberPicker != null) {
      value = numberPicker.getValue(true);
    }
    return value;
  }

  public void setDismissOnClick(boolean dismissOnClick) {
    this.dismissOnClick = dismissOnClick;
  }

  public void setDecimalPlaces(int decimalPlaces) {
    this.decimalPlaces = decimalPlaces;
    if (numberPicker != null) {
      numberPicker.setNumberOfAllowedDecimalPlaces(decimalPlaces);
    }
  }

  public void setMessageRes(int resId) {
    setMessage(getContext().getText(resId));
  }

  public void setMessage(CharSequence message) {
    this.message = message;
    if (messageView != null) {
      messageView.setText(message);
      if (message == null || message.length() == 0) {
        messageView.setVisibility(View.GONE);
      } else {
        messageView.setVisibility(View.VISIBLE);
      }
    }
  }

  public void setLabel(String label) {
    this.label = label;
    if (numberPicker != null) {
      numberPicker.setLabel(label);
    }
  }

  public void setClickListener(DialogInterface.OnClickListener listener) {
    this.clickListener = listener;
  }

  /**
   * Bounds are whole numbers, while decimalPlaces separately controls how many fraction digits the
   * picker accepts.
   */
  public void setRange(int minValue, int maxValue) {
    this.minValue = minValue;
    this.maxValue = maxValue;
    if (numberPicker != null) {
      numberPicker.setMinValue(minValue);
      numberPicker.setMaxValue(maxValue);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(LayoutIds.g);

    numberPicker = findViewById(ResIds.L);
    numberPad = findViewById(ResIds.K);

    messageView = findViewById(ResIds.j);
    ButtonWithScaledImage cancelButton = findViewById(ResIds.c);
    ButtonWithScaledImage okButton = findViewById(ResIds.M);

    // Stored fields are applied here because setters called before onCreate found no picker to
    // update.
    numberPicker.setLabel(label);
    numberPicker.setSuffixText(suffix);
    numberPicker.setNumberOfAllowedDecimalPlaces(decimalPlaces);
    numberPicker.setValueOrNull(value, false, true);
    numberPicker.setMinValue(minValue);
    numberPicker.setMaxValue(maxValue);
    numberPicker.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));
    numberPicker.setSoftInputSuppressed(allowSelectAll);
    numberPicker.setSelectAllOnFocus(!allowSelectAll);

    numberPad.setVisibility(allowSelectAll ? View.VISIBLE : View.GONE);
    numberPad.setMinusVisible(true);
    numberPad.setCommaVisible(true);
    numberPad.setButtonBackground(true);
    // The pad feeds the picker with synthetic key events, so typed digits follow the same editing
    // path as a hardware keyboard.
    numberPad.setOnNumberPadClickedListener(
        new NumberPadView.OnNumberPadClickedListener() {
          // The clear key reports the positive result (-1), the same as OK, which matters where OK
          // is hidden while the pad is shown.
          @Override
          public void onClear() {
            notifyResult(-1);
          }

          @Override
          public void onBackspace() {
            for (KeyEvent event : Utility.createKeyPressEvents(KeyEvent.KEYCODE_DEL)) {
              numberPicker.dispatchKeyEvent(event);
            }
          }

          @Override
          public void onKey(String value) {
            for (KeyEvent event : Utility.createKeyEvents(value, false)) {
              numberPicker.dispatchKeyEvent(event);
            }
          }
        }
    );

    // Repeated now that messageView exists, so an empty or null message hides the view instead of
    // leaving a blank line.
    setMessage(message);
    // -2 and -1 equal DialogInterface.BUTTON_NEGATIVE and BUTTON_POSITIVE, so listeners can
    // compare against those constants.
    cancelButton.setOnClickListener(l -> notifyResult(-2));
    okButton.setOnClickListener(l -> notifyResult(-1));
    okButton.setVisibility(allowSelectAll ? View.GONE : View.VISIBLE);
  }

  public void setSuffix(String suffix) {
    this.suffix = suffix;
    if (numberPicker != null) {
      numberPicker.setSuffixText(suffix);
    }
  }

  /**
   * The listener runs before dismiss, so it can still call getValue while the picker is attached.
   */
  private void notifyResult(int reason) {
    if (clickListener != null) {
      clickListener.onClick(this, reason);
    }

    if (dismissOnClick) {
      dismiss();
    }
  }

  private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    // The mask strips flag bits from actionId so only the action itself is compared; the Enter-key
    // check also catches hardware keyboards that send a key event instead of an IME action.
    if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE ||
        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
      notifyResult(-1);
      return true;
    } else {
      return false;
    }
  }

  public void setValue(Double value) {
    this.value = value;
    if (numberPicker != null) {
      numberPicker.setValueOrNull(this.value, false, true);
    }
  }

}

/*
 * A composite numeric input made of a label, help button, optional prefix and suffix, a separate
 * sign view, an edit field and repeating plus/minus buttons. Typed characters pass through
 * NumberInputFilter, then FormatTextWatcher normalises the text, and getValue parses it back,
 * applying sign, absolute value, rounding and clamping to minValue/maxValue. setValue formats a
 * number into the sign view and edit field while holding back the value listener, and the buttons,
 * '-' key and focus loss all go through getValue and setValue. In price entry mode the sign lives
 * only in signView, and with allowTrailingSeparator each digit shifts the value in from the right.
 */
package com.brideto.commonslib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.core.DefaultAttrs;
import app.core.AppLog;
import app.core.DrawableResIds;
import app.core.LayoutIds;
import app.core.ResIds;
import app.core.ResourceIds;

import app.util.Utility;

import java.util.Objects;

import java.text.DecimalFormat;
import java.util.regex.Pattern;

import app.ui2.HtmlDialogs;

public class NumberPickerWithLabel extends ConstraintLayout
{
  /**
   * The decimal separator that the input filter, the split pattern and the price formatting all
   * assume; '.' typed by the user is mapped to it.
   */
  private static final String SEPARATOR_STRING = String.valueOf(',');
  private static final Pattern SEPARATOR_PATTERN = Pattern.compile(String.valueOf(','));

  private final TextView labelView;
  private final View helpView;
  private final TextView prefixView;
  private final TextView signView;
  /**
   * Holds the number text without thousands grouping; in price entry mode it never keeps a '-',
   * which is moved to signView.
   */
  private final EditTextImproved editText;
  private final TextView suffixView;
  private final ButtonAutoRepeat plusButton;
  private final ButtonAutoRepeat minusButton;

  private CharSequence labelText = "";
  private CharSequence helpText = "";

  private int minValue;
  private int maxValue;
  private int stepSize = 1;
  private int decimalPlaces = 0;
  /**
   * Character count of maxValue formatted with the current decimal places and output format; zero
   * padding fills shorter values up to this width.
   */
  private int maxValueLength;
  private boolean zeroPadding = false;
  private boolean wrapAround = false;
  private boolean readonly = false;
  private boolean reverseLogicForNegativeValues = false;
  /**
   * Set by key presses, button steps and any text change, and cleared only when a caller passes
   * reset to getValue, getValueOrNull, setValue or setValueOrNull.
   */
  private boolean dirty = false;

  private DecimalFormat outputFormat = Utility.UP_TO_SIX_DECIMAL_FORMAT;
  private ValueChangedListener valueChangedListener;
  private View.OnFocusChangeListener focusChangeListener = null; // null per default

  /**
   * When true, focus loss keeps an empty field empty instead of rewriting it as the clamped
   * numeric value.
   */
  private boolean allowNull = false;// default false
  /**
   * Gates the callback that FormatTextWatcher fires after each text change; button steps and
   * setValue notify on their own path.
   */
  private boolean notifyValueChanged = false; // default false
  /**
   * Switches FormatTextWatcher into shift-in formatting and lets the filter accept digits beyond
   * the decimal limit so the watcher can shift them.
   */
  private boolean allowTrailingSeparator = false; // default false
  private boolean keepDecimalSignInExtraFieldOnEmpty = false; // default false
  private boolean priceEntryMode = false; // default false
  /**
   * Set by the filter whenever a deletion passes through it and read by the watcher to tell a
   * backspace from a typed digit; cleared after a full reformat.
   */
  private boolean valueCleared = false;

  public NumberPickerWithLabel(Context context, AttributeSet attrs)
  {
    this(context, attrs, DefaultAttrs.numberPickerWithLabelStyle);
  }

  public NumberPickerWithLabel(Context context, AttributeSet attrs, int defStyle)
  {
    this(context, attrs, defStyle, 0);
  }

  /**
   * Inflates the layout, wires every child listener, then applies the styled attributes; readonly
   * is read first but applied last, after setEnabled-related state exists.
   */
  public NumberPickerWithLabel(Context context, AttributeSet attrs, int defStyle, int arg3)
  {
    super(context, attrs, defStyle, arg3);

    LayoutInflater.from(getContext()).inflate(LayoutIds.numberPickerWithLabel, this, true);

    this.labelView = findViewById(ResIds.labelTextView);
    this.helpView = findViewById(ResIds.helpButton);
    this.prefixView = findViewById(ResIds.prefixTextView);
    this.signView = findViewById(ResIds.signTextView);
    this.editText = findViewById(ResIds.valueEditText);
    this.suffixView = findViewById(ResIds.suffixTextView);
    this.plusButton = findViewById(ResIds.plusButton);
    this.minusButton = findViewById(ResIds.minusButton);

    this.setBackgroundResource(DrawableResIds.numberPickerBackground);

    helpView.setOnClickListener(this::showHelp);
    signView.setText("");
    signView.setHintTextColor(editText.getHintTextColors());

    editText.setCursorVisible(false);
    editText.setFilters(new InputFilter[]{new NumberInputFilter()});
    editText.addTextChangedListener(new FormatTextWatcher());
    editText.setOnKeyListener(new KeyHandler());
    editText.setOnFocusChangeListener(new FocusChangeListener());
    editText.setOnClickListener(this::moveCursorToEnd);
    editText.setOnLongClickListener(this::selectAllOnLongClick);
    editText.setCustomSelectionActionModeCallback(new EmptyActionModeCallback());

    plusButton.setOnAutoRepeatClickListener(this::increment);
    minusButton.setOnAutoRepeatClickListener(this::decrement);

    // The TypedArray must be recycled once all attributes are read, which happens below before any
    // further setup.
    final TypedArray ta = getContext().obtainStyledAttributes(attrs, ResourceIds.NumberPickerWithLabel);

    readonly = ta.getBoolean(ResourceIds.NumberPickerWithLabel_readonly, false);
    setLabel(ta.getText(ResourceIds.NumberPickerWithLabel_label));
    setPrefixText(ta.getText(ResourceIds.NumberPickerWithLabel_prefixText));
    setSuffixText(ta.getText(ResourceIds.NumberPickerWithLabel_suffixText));
    setHelpText(ta.getText(ResourceIds.NumberPickerWithLabel_helpText));
    // maxValue is set again after decimalPlaces, so the padding width is computed with the
    // configured decimal places.
    setMaxValue(ta.getInt(ResourceIds.NumberPickerWithLabel_maxValue, Integer.MAX_VALUE));
    setMinValue(ta.getInt(ResourceIds.NumberPickerWithLabel_minValue, 0));
    setStepSize(ta.getInt(ResourceIds.NumberPickerWithLabel_stepSize, 1));
    setNumberOfAllowedDecimalPlaces(ta.getInt(ResourceIds.NumberPickerWithLabel_decimalPlaces, 0));
    setMaxValue(maxValue);
    setZeroPadding(ta.getBoolean(ResourceIds.NumberPickerWithLabel_zeroPadding, false));
    setWrapAround(ta.getBoolean(ResourceIds.NumberPickerWithLabel_wrapAround, false));
    setButtonsVisible(ta.getBoolean(ResourceIds.NumberPickerWithLabel_showButtons, true));
    setSelectAllOnFocus(ta.getBoolean(ResourceIds.NumberPickerWithLabel_selectAllOnFocus, true));
    ta.recycle();

    setClickable(true);

    // Passing the current field through the setter turns a null format into the default
    // six-decimal format.
    setOutputFormatter(outputFormat);
    setReadonly(readonly);
  }

  public int getMaxValue()
  {
    return maxValue;
  }

  public int getMinValue()
  {
    return minValue;
  }

  public void setAllowNull(boolean allowNull)
  {
    this.allowNull = allowNull;
  }

  public void setKeepDecimalSignInExtraFieldOnEmpty(boolean keepDecimalSignInExtraFieldOnEmpty)
  {
    this.keepDecimalSignInExtraFieldOnEmpty = keepDecimalSignInExtraFieldOnEmpty;
  }

  public void setMaxValue(int maxValue)
  {
    this.maxValue = maxValue;
    // Depends on decimalPlaces and outputFormat at call time, so it must be called again after
    // either changes to keep zero padding widths right.
    this.maxValueLength = Utility.formatRounded(maxValue, this.decimalPlaces, this.outputFormat).length();
  }

  public void setMinValue(int minValue)
  {
    this.minValue = minValue;
  }

  public void setNumberOfAllowedDecimalPlaces(int decimalPlaces)
  {
    this.decimalPlaces = decimalPlaces;
  }

  @Override
  public void setOnFocusChangeListener(View.OnFocusChangeListener l)
  {
    this.focusChangeListener = l;
  }

  public void setOnValueChangedListener(ValueChangedListener l)
  {
    this.valueChangedListener = l;
  }

  public void setReverseLogicForNegativeValues(boolean reverseLogicForNegativeValues)
  {
    this.reverseLogicForNegativeValues = reverseLogicForNegativeValues;
  }

  public void setStepSize(int stepSize)
  {
    this.stepSize = stepSize;
  }

  public void setNotifyValueChanged(boolean notify)
  {
    notifyValueChanged = notify;
  }

  public void resetSignWidth()
  {
    signView.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
  }

  public void setAllowTrailingSeparator(boolean allow)
  {
    allowTrailingSeparator = allow;
  }

  /**
   * Parses the edit text, negates it when price mode's sign view shows '-', drops the sign when
   * negatives are not allowed, then rounds and clamps. Example with minValue 0, maxValue 100, no
   * decimals: text "-3.7" gives -3.7, abs gives 3.7, floor gives 3, clamping keeps 3. An
   * unparseable text falls back to 0 and is then clamped, so it may return minValue.
   */
  public double getValue(boolean reset)
  {
    if (reset)
    {
      dirty = false;
    }

    String editTextValue = this.editText.getText().toString();
    // The fallback 0 is still clamped below, so an empty field reads as minValue when minValue is
    // above zero.
    double value = Utility.parseDoubleOrDefault(editTextValue, 0d);

    if (priceEntryMode)
    {
      // inverse for price entry (cash register / electronic cash box) mode
      if (this.signView.getText().equals("-"))
      {
        value = value * -1;
      }
    }

    // With no negative values allowed a stray '-' in the text is ignored rather than clamped to
    // minValue.
    if (minValue >= 0)
    {
      value = Math.abs(value);
    }

    value = this.decimalPlaces == 0 ? Math.floor(value) : Utility.roundDouble(value, this.decimalPlaces);

    return Math.min(Math.max(value, minValue), maxValue);
  }

  /**
   * Only an empty field yields null; any other text, even unparseable, goes through getValue and
   * returns a number.
   */
  public Double getValueOrNull(boolean reset)
  {
    if (this.editText.length() == 0)
    {
      if (reset)
      {
        dirty = false;
      }
      return null;
    }
    return getValue(reset);
  }

  public boolean isDirty()
  {
    return dirty;
  }

  public boolean isReadonly()
  {
    return readonly;
  }

  public void setSoftInputSuppressed(boolean suppress)
  {
    this.editText.setSoftKeyboardSuppressed(suppress);
    this.editText.setShowSoftInputOnFocus(!suppress);
  }

  public void setPriceEntryMode(boolean priceEntryMode)
  {
    this.priceEntryMode = priceEntryMode;
  }

  public void selectAll()
  {
    editText.selectAll();
  }

  public void alignLabelEnd()
  {
    labelView.setGravity(android.view.Gravity.RIGHT);
  }

  /**
   * Writes the formatted sign and value with the listener detached, so the text watcher cannot
   * fire the callback while the text is replaced. If text was selected before, the whole new text
   * is selected, otherwise the cursor goes to the end. The optional callback runs once at the end
   * with the value read back from the text, which may differ from the argument after clamping and
   * rounding.
   */
  public void setValue(double value, boolean performValueChangeListener, boolean reset)
  {
    // set value without calling value change listener
    ValueChangedListener tmpListener = valueChangedListener;
    // Restored below before the optional callback; an exception in between would leave the
    // listener detached.
    valueChangedListener = null;

    CharSequence formattedSign = formatSign(value);
    CharSequence formattedText = formatValue(value);

    signView.setText(formattedSign);

    int oldSelectionStart = editText.getSelectionStart();
    int oldSelectionEnd = editText.getSelectionEnd();
    editText.setText(formattedText);
    if (oldSelectionStart == oldSelectionEnd)
    {
      // set cursor to last position
      editText.setSelection(editText.length());
    }
    else
    {
      // select all
      editText.selectAll();
    }

    if (reset)
    {
      dirty = false;
    }

    // reset listener
    valueChangedListener = tmpListener;

    if (performValueChangeListener && tmpListener != null)
    {
      tmpListener.onValueChanged(this, getValue(false));
    }
  }

  @Override
  public boolean performClick()
  {
    // on click of the view or label, let the editText handle the click
    if (editText.isEnabled())
    {
      editText.requestFocus();
      boolean ret = editText.performClick();
      editText.setSelection(0, editText.length());
      return ret;
    }
    return super.performClick();
  }

  /**
   * For null the field is cleared, and notifyValueChanged is swapped for the duration so the
   * watcher's own callback honours performValueChangeListener. With allowTrailingSeparator and
   * allowNull both set, the watcher returns early on empty text and no callback fires.
   */
  public void setValueOrNull(Double value, boolean performValueChangeListener, boolean reset)
  {
    if (value == null)
    {
      if (reset)
      {
        this.dirty = false;
      }

      boolean oldNotificationEnabled = this.notifyValueChanged;
      setNotifyValueChanged(performValueChangeListener);
      this.editText.setText("");
      setNotifyValueChanged(oldNotificationEnabled);
    }
    else
    {
      setValue(value, performValueChangeListener, reset);
    }
  }

  public void setZeroPadding(boolean zeroPadding)
  {
    this.zeroPadding = zeroPadding;
  }

  public void setButtonsVisible(boolean isVisible)
  {
    if (isVisible)
    {
      plusButton.setVisibility(View.VISIBLE);
      minusButton.setVisibility(View.VISIBLE);
    }
    else
    {
      plusButton.setVisibility(View.GONE);
      minusButton.setVisibility(View.GONE);
    }
  }

  @Override
  public void setEnabled(boolean enabled)
  {
    // Enabling re-enables every child, so setReadonly is re-applied afterwards to disable them
    // again when the picker is read only.
    setEnabledRecursive(this, enabled);
    super.setEnabled(enabled);
    if (enabled)
    {
      setReadonly(readonly);
    }
  }

  public void setHelpText(CharSequence helpText)
  {
    this.helpText = helpText;
    if (this.helpText == null || this.helpText.length() == 0)
    {
      helpView.setVisibility(GONE);
    }
    else
    {
      helpView.setVisibility(VISIBLE);
    }
  }

  public void setHint(CharSequence hint)
  {
    editText.setHint(hint);
  }

  public void setHintNumber(double value)
  {
    CharSequence formattedSign = formatSign(value);
    CharSequence formattedText = formatValue(value);

    signView.setHint(formattedSign);
    editText.setHint(formattedText);
  }

  public void setLabel(CharSequence labelText)
  {
    this.labelText = labelText;
    labelView.setText(labelText);
    if (labelText == null || labelText.length() == 0)
    {
      labelView.setVisibility(GONE);
    }
    else
    {
      labelView.setVisibility(VISIBLE);
    }
  }

  public void setNumbersBold(boolean bold)
  {
    if (bold)
    {
      this.editText.setTypeface(null, Typeface.BOLD);
    }
    else
    {
      this.editText.setTypeface(null, Typeface.NORMAL);
    }
  }

  public void setOnEditorActionListener(TextView.OnEditorActionListener l)
  {
    this.editText.setOnEditorActionListener(l);
  }

  public void setOutputFormatter(DecimalFormat formatter)
  {
    this.outputFormat = Objects.requireNonNullElse(formatter, Utility.UP_TO_SIX_DECIMAL_FORMAT);
  }

  public void setPrefixText(CharSequence text)
  {
    this.prefixView.setText(text);
  }

  public void setPrefixTextColor(int color)
  {
    this.prefixView.setTextColor(color);
  }

  public void setPrefixTextSize(float size)
  {
    this.prefixView.setTextSize(size);
  }

  /**
   * The flag is always stored, but the view changes are only applied while enabled;
   * setEnabled(true) re-applies it later.
   */
  public void setReadonly(boolean readonly)
  {
    this.readonly = readonly;
    if (!isEnabled())
    {
      return;
    }

    if (readonly)
    {
      // disable all children
      super.setEnabled(true);
      setAddStatesFromChildren(false);
      setEnabledRecursive(this, false);

      this.labelView.setEnabled(true);
      this.editText.setClickable(false);
      this.editText.setLongClickable(false);
      this.setFocusable(true);
      this.setFocusableInTouchMode(false);
      this.editText.clearFocus();
    }
    else
    {
      // readonly = false
      setEnabledRecursive(this, true);
      // Let the container show the pressed and focused states of the edit field; the container
      // itself stops being focusable so focus goes to the edit field.
      setAddStatesFromChildren(true);
      this.setFocusable(false);
      this.setFocusableInTouchMode(false);
      this.editText.setClickable(true);
      this.editText.setLongClickable(true);
    }
  }

  public void setSelectAllOnFocus(boolean selectAll)
  {
    editText.setSelectAllOnFocus(selectAll);
  }

  public void setSelected(int index)
  {
    editText.setSelection(index);
  }

  public void setStrikeThroughLabel(boolean strikethrough)
  {
    Paint p = this.labelView.getPaint();
    if (strikethrough)
    {
      p.setFlags(p.getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }
    else
    {
      p.setFlags(p.getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
    }
  }

  public void setSuffixText(CharSequence text)
  {
    this.suffixView.setText(text);
  }

  public void setSuffixTextSize(float size)
  {
    this.suffixView.setTextSize(size);
  }

  public void setTextSize(float size)
  {
    editText.setTextSize(size);
  }

  public void setWrapAround(boolean wrapAround)
  {
    this.wrapAround = wrapAround;
  }

  /**
   * Steps down by stepSize, or toward zero for negative values when reverse logic is on. Example
   * with stepSize 5, reverse logic, minValue -100: -12 becomes -7, 0 stays 0, 3 becomes 0 instead
   * of -2, and 8 becomes 3. Without reverse logic 3 becomes -2, clamped by formatting to minValue
   * if needed. At or below minValue it jumps to maxValue only if wrapAround is set.
   */
  private void decrement(View view)
  {
    if (readonly)
    {
      return;
    }

    double value = getValue(false);
    // Once the value is at or below minValue, the step leads to wrap-around or nothing, unless
    // reversed logic moves a negative value toward zero.
    if (value > minValue || (reverseLogicForNegativeValues && value < 0))
    {
      if (reverseLogicForNegativeValues && value < 0) // reverse logic for negative values
      {
        setValue(value + stepSize, true, false);
      }
      else if (reverseLogicForNegativeValues && value == 0) // reverse logic for negative values
      {
        return;
      }
      else if (reverseLogicForNegativeValues && value < stepSize) // step would cross zero => reset to 0
      {
        setValue(0, true, false);
      }
      else
      {
        setValue(value - stepSize, true, false);
      }
    }
    else if (wrapAround)
    {
      setValue(maxValue, true, false);
    }
    else
    {
      return;
    }

    dirty = true;
    // setValue may have selected all text; moving the cursor to the end keeps further typing
    // appending.
    editText.setSelection(editText.getText().length()); // set cursor to end of text
  }

  /**
   * Only price entry mode uses the sign view; the value is clamped first so the shown sign matches
   * the clamped number.
   */
  private CharSequence formatSign(double value)
  {
    if (priceEntryMode)
    {
      value = Math.min(Math.max(value, minValue), maxValue);
      return value < 0 ? "-" : "";
    }

    return "";
  }

  /**
   * Clamps, strips the sign in price mode, formats with the configured decimals and optionally
   * left-pads with zeros. Example: if maxValue formats as "999" the width is 3, and a value
   * formatting as "7" is padded to "007".
   */
  private CharSequence formatValue(double value)
  {
    value = Math.min(Math.max(value, minValue), maxValue);

    if (priceEntryMode)
    {
      // cash register versions: the value is always positive
      value = Math.abs(value);
    }

    if (zeroPadding)
    {
      StringBuilder sb = new StringBuilder(Utility.formatRounded(value, decimalPlaces, outputFormat));
      int max = maxValueLength - sb.length();
      for (int i = 0; i < max; i++)
      {
        sb.insert(0, "0");
      }

      return sb.toString();
    }

    return Utility.formatRounded(value, decimalPlaces, outputFormat);
  }

  /**
   * Steps up by stepSize, except that with reverse logic a negative value moves away from zero, so
   * -7 with step 5 becomes -12. At or above maxValue it jumps to minValue only if wrapAround is
   * set; results beyond the bounds are clamped when formatted.
   */
  private void increment(View view)
  {
    if (readonly)
    {
      return;
    }

    double value = getValue(false);

    if (value < maxValue)
    {
      if (value < 0 && reverseLogicForNegativeValues) // reverse logic for negative values
      {
        setValue(value - stepSize, true, false);
      }
      else
      {
        setValue(value + stepSize, true, false);
      }
    }
    else if (wrapAround)
    {
      setValue(minValue, true, false);
    }
    else
    {
      return;
    }

    dirty = true;
    editText.setSelection(editText.getText().length()); // set cursor to end of text
  }

  private void showHelp(View view)
  {
    HtmlDialogs.showHtmlDialog(getContext(), helpText);
  }

  private void moveCursorToEnd(View view)
  {
    editText.setSelection(editText.getText().length());
  }

  /**
   * Returning true consumes the long click, so the edit field does not start its own selection
   * mode.
   */
  private boolean selectAllOnLongClick(View view)
  {
    editText.setSelection(0, editText.length());
    return true;
  }

  /**
   * Walks the whole subtree depth first; the group passed in is not changed itself.
   */
  private static void setEnabledRecursive(ViewGroup viewGroup, boolean enabled)
  {
    for (int i = 0; i < viewGroup.getChildCount(); i++)
    {
      View child = viewGroup.getChildAt(i);
      child.setEnabled(enabled);
      if (child instanceof ViewGroup)
      {
        setEnabledRecursive((ViewGroup) child, enabled);
      }
    }
  }

  public interface ValueChangedListener
  {
    void onValueChanged(View view, double number);
  }

  /**
   * Returning false from onCreateActionMode cancels the text selection action mode, so no copy,
   * cut or paste menu appears.
   */
  private static class EmptyActionModeCallback implements ActionMode.Callback
  {
    @Override
    public boolean onActionItemClicked(ActionMode arg0, MenuItem arg1)
    {
      return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode arg0, Menu arg1)
    {
      return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode arg0)
    {
    }

    @Override
    public boolean onPrepareActionMode(ActionMode arg0, Menu arg1)
    {
      return false;
    }
  }

  private class NumberInputFilter implements InputFilter
  {
    /**
     * Returning null keeps the inserted text unchanged and returning "" drops it. Example with
     * decimalPlaces 2 and text "12,34": a digit typed at position 5 splits to ["12","34"], the
     * decimal part is full and 5 is beyond the integer part, so it is dropped; a digit typed at
     * position 1 is accepted.
     */
    @Override
    public CharSequence filter(CharSequence charSequence, int start, int end, Spanned spanned,
        int destStart, int destEnd)
    {
      // start and end are positions of charSequence that have to be inserted into spanned at
      // destStart/destEnd

      if (end - start == 0 || charSequence.length() == 0) // delete
      {
        // Any deletion is accepted and recorded so the watcher treats the next change as a
        // backspace.
        valueCleared = true;
        return null;
      }

      // A lone '-' is dropped when negatives are disallowed, otherwise passed through for the
      // watcher to place or move into the sign view.
      if (charSequence.toString().equals("-"))
      {
        if (minValue >= 0)
        {
          return "";
        }
        else
        {
          return null;
        }
      }

      CharSequence filtered = charSequence.toString().replace('.', ',');

      if (decimalPlaces == 0)
      {
        return filtered.toString().replace(String.valueOf(','), "");
      }

      // A second separator is removed only for pure insertion; replacing a selection that holds
      // the existing separator may bring a new one.
      if (filtered.toString().contains(SEPARATOR_STRING)
          && spanned.toString().contains(SEPARATOR_STRING) && destStart == destEnd)
      {
        // just one decimal separator allowed
        filtered = filtered.toString().replace(SEPARATOR_STRING, "");
      }

      // the sign is holded separately, remove it from the input string
      String[] tmp = NumberPickerWithLabel.SEPARATOR_PATTERN.split(spanned.toString().replace("-", ""));

      // verhindere Eingabe nach dem Komma
      if (tmp.length > 1 && tmp[1] != null && tmp[1].length() >= decimalPlaces
          && destStart == destEnd && destStart > tmp[0].length())
      {
        // Price entry mode accepts the extra digit; the watcher then shifts the separator one
        // place right.
        if (allowTrailingSeparator)
        {
          return filtered;
        }
        return "";
      }
      return filtered;
    }
  }

  private class KeyHandler implements View.OnKeyListener
  {
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent)
    {
      // every key except ENTER is just a value character
      if (keyCode != KeyEvent.KEYCODE_ENTER)
      {
        dirty = true;
      }

      switch (keyCode)
      {
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
        {
          // Consuming arrow keys keeps the cursor and focus fixed within the picker.
          return true;
        }
        default:
        {
          // Only the key-down of '-' is handled, so the toggle happens once per press; the event
          // is consumed so no '-' is inserted by the key itself.
          if (keyEvent.getUnicodeChar() == '-' && keyEvent.getAction() == KeyEvent.ACTION_DOWN)
          {
            if (priceEntryMode)
            {
              // cash register versions: the value can be changed between positive and negative
              if (signView.getText().equals("-"))
              {
                signView.setText("");
              }
              else
              {
                signView.setText("-");
              }

              if (valueChangedListener != null)
              {
                valueChangedListener.onValueChanged(NumberPickerWithLabel.this, getValue(false));
              }
            }
            else
            {
              // Flipping the sign adds or removes the leading '-', so the saved cursor is moved
              // one place to stay by the same digit.
              int newSelectionStart = editText.getSelectionStart();
              double currentValue = getValue(false);
              // Zero has no sign to flip; the key is consumed so no '-' gets typed either.
              if (currentValue == 0)
              {
                // do nothing
                return true;
              }
              if (currentValue < 0)
              {
                setValue(getValue(false) * -1, false, false);
                if (newSelectionStart > 0)
                {
                  newSelectionStart--;
                }
                editText.setSelection(newSelectionStart); // restore cursor position
              }
              else if (currentValue > 0)
              {
                setValue(getValue(false) * -1, false, false);
                newSelectionStart++;
                editText.setSelection(newSelectionStart); // restore cursor position
              }
            }

            return true;
          }

          // pass through other events
          return false;
        }
      }
    }
  }

  private class FocusChangeListener implements View.OnFocusChangeListener
  {
    @Override
    public void onFocusChange(View view, boolean hasFocus)
    {
      // On focus loss the text is rewritten as the clamped and rounded value, or left empty when
      // allowNull permits, and the value listener is called even if nothing changed.
      if (!hasFocus)
      {
        if (allowNull)
        {
          setValueOrNull(getValueOrNull(false), false, false);
        }
        else
        {
          setValue(getValue(false), false, false);
        }

        if (valueChangedListener != null)
        {
          valueChangedListener.onValueChanged(NumberPickerWithLabel.this, getValue(false));
        }
      }
      // The external listener receives edit field focus changes reported with the picker as their
      // view, because setOnFocusChangeListener is overridden to store it here.
      if (focusChangeListener != null)
      {
        AppLog.debugTagged("Speedy", "NumberPickerWithLabel.onFocusChange on valueTextView (" + labelText
            + "): call external focusChangeListener with hasFocus=" + Utility.getTrueOrFalseLabel(hasFocus));
        focusChangeListener.onFocusChange(NumberPickerWithLabel.this, hasFocus);
      }
    }
  }

  private class FormatTextWatcher implements TextWatcher
  {
    @Override
    public void afterTextChanged(Editable editable)
    {
      dirty = true;

      int signCount = 0;
      for (int i = 0; i < editable.length(); i++)
      {
        if (editable.charAt(i) == '-')
        {
          signCount++;
        }
      }

      // set value, then check each time, that there is only one '-' char, if not, update the value of
      // the editText
      if (signCount == 0)
      {
        // if no sign then current value is >= 0 (value > 0 or value == 0)
        if (priceEntryMode && editable.length() == 0 && !keepDecimalSignInExtraFieldOnEmpty)
        {
          // when deleting the last value in priceEntryMode always reset to positive sign
          signView.setText("");
        }
      }
      else if (signCount == 1)
      {
        // The typed '-' is removed from the text; the replace re-enters this watcher with zero
        // signs.
        if (priceEntryMode)
        {
          signView.setText("-");
          editable.replace(0, editable.length(),
              editable.toString().replace("-", "")); // keep sign char state stored separately only
        }
        else
        {
          // typically if one sign has been entered, editText updates the content and place the '-' at
          // index 0, but if not, just set it there (when signView was set programmatically)
          if (editable.charAt(0) != '-')
          {
            // Used when the sign was not typed at index 0, for instance after setText with a '-'
            // elsewhere.
            editable.replace(0, editable.length(),
                editable.toString().replace("-", "")); // remove sign char at wrong index
            editable.insert(0, "-");
          }
        }
      }
      else
      {
        // more than one minus sign has been entered, remove all of them
        editable.replace(0, editable.length(),
            editable.toString().replace("-", "")); // remove sign chars at wrong indexes

        // in priceEntryMode: if multiple signs have been inserted and they all got
        // removed here, then restore consistency to signView, since the EditText has been cleared
        // here
        if (priceEntryMode)
        {
          signView.setText("");
        }
      }

      if (allowTrailingSeparator)
      {
        AppLog.debugTagged("Speedy", "NumberPickerWithLabel.afterTextChanged: price entry mode without decimal entered.");
        String price = editable.toString();
        // The text already has the separator exactly decimalPlaces from the end, e.g. "5,37" for
        // two places, so no reformatting is needed; this also ends the re-entry caused by the
        // replaces below.
        if (price.length() >= 1 + decimalPlaces && price.charAt(price.length() - (1 + decimalPlaces)) == ',')
        {
          return;// Comma inserted by user
        }

        // if user has deleted (backspace) the value, then do not change the value to "0,00" in case
        // of null value policy is active, so we can return to that state
        if (allowNull && price.isEmpty())
        {
          return;
        }

        // Falls als letztes der Wert auf 0,00 gesetzt wurde und nun der letzte Ziffer gelöscht wird,
        // dann wieder auf 0,00 setzen
        if (price.isEmpty() && valueCleared)
        {
          // Example with two decimal places: the result is "0,00".
          StringBuilder tempPrice = new StringBuilder("0,");
          for (int i = 0; i < decimalPlaces; i++)
          {
            tempPrice.append("0");
          }
          editable.replace(0, editable.length(), tempPrice);
          if (notifyValueChanged && valueChangedListener != null)
          {
            valueChangedListener.onValueChanged(editText, getValue(false));
          }
          return;
        }

        if (price.length() == 1 && price.charAt(0) == '-')
        {
          return; // only sign entered, currently no more chars, wait for next actions
        }

        // the sign is holded separately, remove it from the final output string
        boolean negative = false;
        if (price.length() > 0 && price.charAt(0) == '-')
        {
          negative = true;
          price = price.substring(1);
        }

        String[] tokens = price.split(",");
        // A shorter decimal part without a preceding deletion is padded, e.g. "28,3" becomes
        // "28,30"; after a backspace the digits are shifted instead.
        if (tokens.length == 2 && tokens[1].length() < decimalPlaces && !valueCleared)
        {
          // bei z.B. "28,3" wurde Komma gelöscht, deshalb trotzdem vormachen und eine Null
          // dranhängen "28,30"
          while (tokens[1].length() < decimalPlaces)
          {
            tokens[1] = tokens[1] + "0";
          }

          price = tokens[0] + "," + tokens[1];
          editable.replace(0, editable.length(), price);
          return;
        }
        // für Nachkommastellen (automatisches reinsetzen des Komma und anfang-null zählt bei der Stellzahl vorne mit)
        price = price.replace(",", "").replaceFirst("^0*", ""); // remove leading zeros
        if (!price.isEmpty()) // weil bei zweiter null (nach 0,00 dann wäre das "0" dann leer
        {
          // Example with two places: "5" needs a leading zero, giving "0,05".
          if (price.length() < decimalPlaces)  // Wenn nicht mind. eine Vorkommastelle, dann auf 0 setzen
          {
            StringBuilder is = new StringBuilder("0,");
            while (is.length() < decimalPlaces + 2 - price.length())
            {
              is.append("0");
            }
            price = is.append(price).toString();
          }
          else if (price.length() < decimalPlaces + 1)
          {
            price = "0," + price;
          }
          else if (price.length() < decimalPlaces + 2 && price.charAt(0) == ',')
          {
            price = "0" + price;
          }
          else
          {
            StringBuilder priceSB = new StringBuilder(price).insert(price.length() - decimalPlaces, ",");
            price = priceSB.toString();
          }
        }

        // restore the sign at front
        String finalPrice = negative ? "-" + price : price;

        // Cleared before the replace, so the re-entered call pads rather than shifts, though it
        // returns at the separator check anyway.
        valueCleared = false;
        editable.replace(0, editable.length(), finalPrice);
      }

      // call listener, if notification is enabled
      if (notifyValueChanged && valueChangedListener != null)
      {
        // The edit field, not the picker, is passed as the view here, unlike the button, key and
        // focus paths.
        valueChangedListener.onValueChanged(editText, getValue(false));
      }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
    {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
    {
    }
  }

  /**
   * Edit field variant that hands focus upward instead of simply dropping it, so clearing focus
   * moves it to the layout around the picker.
   */
  public static class NumberPickerEditText extends EditTextImproved
  {
    @SuppressWarnings("unused")
    public NumberPickerEditText(Context context, AttributeSet attrs)
    {
      super(context, attrs);
    }

    /**
     * Walks up the parents to the first NumberPickerWithLabel and returns its parent; returns null
     * if there is none or its parent is not a ViewGroup.
     */
    private ViewGroup getParentOfNumberPickerWithLabel()
    {
      ViewParent viewParent = this.getParent();
      while (viewParent instanceof ViewGroup)
      {
        if (viewParent instanceof NumberPickerWithLabel)
        {
          viewParent = viewParent.getParent();
          if (viewParent instanceof ViewGroup)
          {
            return (ViewGroup) viewParent;
          }
        }
        else
        {
          viewParent = viewParent.getParent();
        }
      }
      return null;
    }

    @Override
    public void clearFocus()
    {
      // Requesting focus on the outer group takes focus away from this field, which triggers the
      // picker's focus-loss handling.
      ViewGroup parentOfNumberPickerWithLabel = getParentOfNumberPickerWithLabel();
      if (parentOfNumberPickerWithLabel != null)
      {
        parentOfNumberPickerWithLabel.requestFocus();
      }
      else
      {
        super.clearFocus();
      }
    }
  }
}

/*
 * An EditText that paints a one-line label in its top padding band, optional prefix and suffix
 * text beside the input, a help icon in the top-right corner, and, while a multi-line field has
 * focus, a newline button under it. The constructor reads the styled attributes and stores the
 * original paddings as base values, and updatePadding derives the real paddings from those plus
 * the measured affix widths. The label is a StaticLayout that is built in onMeasure or lazily in
 * onDraw, and rebuilt when the label or its alignment changes. Touch events and text changes reach
 * internal listeners registered through super. The public setOnTouchListener and
 * addTextChangedListener only store one external listener each, which those internal listeners
 * forward to. The text watcher also sets userEdited unless setTextKeepSelection has switched
 * notification off.
 */
package com.brideto.commonslib.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;

import app.core.DefaultAttrs;
import app.core.DefaultStyles;
import app.core.DrawableResIds;
import app.core.ResourceIds;

import app.ui2.HtmlDialogs;
import app.ui2.UiUtils;

/**
 * eine kleine Verbesserung für TextView: Label innerhalb des Padding-Blocks
 * <p>
 * ----------------------------<br/>
 * | Label (hint wird NICHt benutzt!) |<br/>
 * | text |<br/>
 * ----------------------------<br/>
 */

public class EditTextWithLabel extends EditTextImproved {

  /**
   * Null until first built; onMeasure and onDraw build it when null, and onMeasure also rebuilds
   * it when its width no longer matches the content width.
   */
  private StaticLayout labelLayout;
  private final TextPaint labelPaint = new TextPaint();
  /**
   * May be null; onDraw then paints the label in the current text color.
   */
  private final ColorStateList labelColor;
  private final TextPaint affixPaint = new TextPaint();
  private final Drawable helpIcon;
  private final Drawable newlineIcon;
  private final int helpIconTop;
  private final int helpIconSize;
  private final int newlineIconInset;
  private final int newlineIconSize;
  /**
   * The four base paddings are the reference for updatePadding, the label position and the affix
   * positions; the live paddings are derived from them and can differ.
   */
  private final int basePaddingTop;
  private final int basePaddingRight;
  private final int basePaddingBottom;
  private final int basePaddingLeft;
  private boolean readonly;
  /**
   * Set only by updateMultiLineState; it gates both drawing the newline icon and its touch area.
   */
  private boolean multiLine = false;
  private CharSequence label = "";
  private CharSequence prefixText = "";
  private CharSequence suffixText = "";
  private CharSequence helpText = "";
  private Layout.Alignment labelAlignment;
  /**
   * Set by ForwardingTextWatcher.onTextChanged while notifyTextChanges is true; cleared by
   * setTextKeepSelection or getTextAndResetEdited when asked.
   */
  private boolean userEdited = false;
  private boolean notifyTextChanges = true;

  /**
   * Holds at most one watcher; a second addTextChangedListener call replaces the first.
   */
  private TextWatcher externalTextWatcher = null;
  private View.OnTouchListener externalTouchListener = null;

  public EditTextWithLabel(Context context) {
    this(context, null);
  }

  public EditTextWithLabel(Context context, AttributeSet attrs) {
    this(context, attrs, DefaultAttrs.editTextWithLabelStyle);
  }

  public EditTextWithLabel(Context context, AttributeSet attrs, int defStyleAttr) {
    this(context, attrs, defStyleAttr, DefaultStyles.EditTextWithLabelStyle);
  }

  public EditTextWithLabel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    // Style resolution falls back from the attributes to defStyleAttr and then to defStyleRes, so
    // the four-argument chain always ends with the default style.
    TypedArray typedArray = getContext().obtainStyledAttributes(attrs, ResourceIds.EditTextWithLabel, defStyleAttr, defStyleRes);
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
      saveAttributeDataForStyleable(context, ResourceIds.EditTextWithLabel, attrs, typedArray, defStyleAttr, defStyleRes);
    }
    readonly = typedArray.getBoolean(ResourceIds.EditTextWithLabel_readonly, false);
    // Mapping: 1 gives ALIGN_NORMAL, 2 gives ALIGN_OPPOSITE, and 0 or any other value centers the
    // label.
    final int alignment = typedArray.getInt(ResourceIds.EditTextWithLabel_labelAlignment, 0);
    switch(alignment) {
      case 1: {
        labelAlignment = Layout.Alignment.ALIGN_NORMAL;
        break;
      }

      case 2: {
        labelAlignment = Layout.Alignment.ALIGN_OPPOSITE;
        break;
      }

      case 0:
      default: {
        labelAlignment = Layout.Alignment.ALIGN_CENTER;
        break;
      }
    }
    final String labelText = typedArray.getString(ResourceIds.EditTextWithLabel_label);
    if(labelText != null) {
      label = labelText;
    }
    final CharSequence helpTextText = typedArray.getText(ResourceIds.EditTextWithLabel_helpText);
    if(helpTextText != null) {
      helpText = helpTextText;
    }
    final CharSequence prefixTextAttr = typedArray.getText(ResourceIds.EditTextWithLabel_prefixText);
    if(prefixTextAttr != null) {
      prefixText = prefixTextAttr;
    }
    final CharSequence suffixTextAttr = typedArray.getText(ResourceIds.EditTextWithLabel_suffixText);
    if(suffixTextAttr != null) {
      suffixText = suffixTextAttr;
    }
    labelColor = typedArray.getColorStateList(ResourceIds.EditTextWithLabel_labelColor);
    // Falls back to 10 pixels when the style gives no label text size.
    labelPaint.setTextSize(typedArray.getDimensionPixelSize(ResourceIds.EditTextWithLabel_labelTextSize, 10));
    typedArray.recycle();
    helpIconSize = UiUtils.getThemeDimensionPixelSize(context, DefaultAttrs.helpIconSize);
    helpIconTop = UiUtils.dpToPixels(getContext(), 2);
    newlineIconInset = UiUtils.dpToPixels(getContext(), 5);
    newlineIconSize = UiUtils.dpToPixels(getContext(), 25);
    helpIcon = context.getResources().getDrawable(DrawableResIds.iconHelp);
    // Bounds start at the origin because onDraw translates the canvas to the icon position before
    // drawing.
    helpIcon.setBounds(0, 0, helpIconSize, helpIconSize);
    newlineIcon = context.getResources().getDrawable(DrawableResIds.iconNewline);
    newlineIcon.setBounds(0, 0, newlineIconSize, newlineIconSize);
    labelPaint.setAntiAlias(true);
    // Uses the field's own text size, so the prefix and suffix widths measured in updatePadding
    // match the text drawn in onDraw.
    affixPaint.setTextSize(getTextSize());

    // intern auch einen Touch-Listener benötigen für TextView - diesen können wir aber selbst nutzen, daher
    // setzen wir super.setOnTouchListener(..) und wiklen dann selbst nach
    super.setOnTouchListener(new LabelTouchListener());
    // Registered through super because the overridden addTextChangedListener only stores the
    // external watcher.
    super.addTextChangedListener(new ForwardingTextWatcher());

    // Must come before setIsReadonly, which picks the read-only background only when the view is
    // not clickable.
    this.setClickable(false);
    setIsReadonly(readonly);
    // setIsReadonly reapplies the paddings it read before swapping the background, so these
    // captured values are the ones from the attributes and style.
    this.basePaddingTop = getPaddingTop();
    this.basePaddingRight = getPaddingRight();
    this.basePaddingBottom = getPaddingBottom();
    this.basePaddingLeft = getPaddingLeft();
    updatePadding();
    // Runs after the attributes are applied, so an input type set in XML decides the multi-line
    // state.
    updateMultiLineState();
  }

  @Override
  public void addTextChangedListener(TextWatcher textWatcher) {
    this.externalTextWatcher = textWatcher;
  }

  /**
   * Clears only the stored external watcher; any other watcher is passed to the TextView's own
   * list.
   */
  @Override
  public void removeTextChangedListener(TextWatcher textWatcher) {
    if(this.externalTextWatcher == textWatcher) {
      this.externalTextWatcher = null;
    } else {
      super.removeTextChangedListener(textWatcher);
    }
  }

  /**
   * The stored listener is called only by LabelTouchListener, only for ACTION_DOWN, and only
   * outside the help and newline icon areas.
   */
  @Override
  public void setOnTouchListener(OnTouchListener l) {
    this.externalTouchListener = l;
  }

  private void updatePadding() {
    // Without a label, the top padding takes the bottom base value and the minimum height shrinks
    // by the difference; e.g. a min height of 56, base top 24 and base bottom 8 give 56 - 24 + 8 =
    // 40.
    if(label.length() == 0) {
      // kein Label -> entsprechend die Innenabstände start werden anpassen
      this.setPadding(getPaddingLeft(), basePaddingBottom, getPaddingRight(), getPaddingBottom());
      this.setMinimumHeight(UiUtils.getThemeDimensionPixelSize(getContext(), DefaultAttrs.editTextMinHeight) // Mindesthöhe
          - basePaddingTop // minus Padding-Top - also die Abstände, die das normale EditTextWithLabel ausmachen
          + basePaddingBottom); // plus Padding-Bottom
    } else {
      // Label vorhanden -> entsprechend die Innenabstände start werden anpassen
      this.setPadding(getPaddingLeft(), basePaddingTop, getPaddingRight(), getPaddingBottom());
      this.setMinimumHeight(UiUtils.getThemeDimensionPixelSize(getContext(), DefaultAttrs.editTextMinHeight));
    }

    // Each setPadding call reads the other three sides back through the getters, so the top, left
    // and right steps do not overwrite one another.
    if(prefixText.length() > 0) {
      // den linken Innenabstand je nach Breite des Affixtextes we anpassen
      int affixWidth = (int)affixPaint.measureText(prefixText, 0, prefixText.length());
      // The prefix is drawn at basePaddingLeft, so this leaves one base padding on each side of
      // it; e.g. a 30 px prefix with base 12 gives a left padding of 54.
      this.setPadding(affixWidth + basePaddingLeft + basePaddingLeft, getPaddingTop(), getPaddingRight(), getPaddingBottom());
    } else {
      this.setPadding(basePaddingLeft, getPaddingTop(), getPaddingRight(), getPaddingBottom());
    }
    if(suffixText.length() > 0) {
      // den rechten Innenabstand je nach Breite des Affixtextes we anpassen
      int affixWidth = (int)affixPaint.measureText(suffixText, 0, suffixText.length());
      // Mirrors the prefix case: a 40 px suffix with base 12 gives a right padding of 64, and
      // onDraw places the suffix inside that band.
      this.setPadding(getPaddingLeft(), getPaddingTop(), affixWidth + basePaddingRight + basePaddingRight, getPaddingBottom());
    } else {
      this.setPadding(getPaddingLeft(), getPaddingTop(), basePaddingRight, getPaddingBottom());
    }
  }

  private void rebuildLabelLayout() {
    // Width of the whole view minus the base side paddings, not minus the affix-enlarged ones, so
    // the label can span the full field.
    int contentWidth = getRight() - getLeft() - basePaddingLeft - basePaddingRight;
    ViewGroup.LayoutParams params = getLayoutParams();
    // With wrap_content or match_parent, or before the view has a size, the layout is dropped so
    // the next onMeasure or onDraw rebuilds it at the measured width.
    if(params.width == ViewGroup.LayoutParams.WRAP_CONTENT || params.width == ViewGroup.LayoutParams.MATCH_PARENT || contentWidth <= 0) {
      // Label-Layout verwerfen und neu layouten lassen
      labelLayout = null;
      requestLayout();
    } else {
      // Textlänge ermitteln und Label neu layouten, aber nicht breiter als vorgabe-Breite
      int textWidth = (int)Layout.getDesiredWidth(label, labelPaint);
      // For a fixed width the label layout is narrowed to the label's own desired width, but is
      // never wider than the content.
      contentWidth = Math.min(contentWidth, textWidth);
      buildLabelLayout(contentWidth);
    }
    invalidate();
  }

  /**
   * Ermittelt, ob das Feld bei den aktuellen Einstellungen mehrzeilig ist oder nicht.<br/>
   *
   * @return <code>true</code> im Falle von multiLine
   */
  private boolean isMultiLineInput() {
    int editorInputType = getInputType();
    // True only when the input type carries both the text class bits and the multi-line flag.
    return (editorInputType & InputType.TYPE_CLASS_TEXT) == InputType.TYPE_CLASS_TEXT && (editorInputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == InputType.TYPE_TEXT_FLAG_MULTI_LINE;
  }

  /**
   * Aufbau des label-Layouts.
   *
   * @param contentWidth Breite
   */
  private void buildLabelLayout(int contentWidth) {
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      // Math.max keeps the width at zero or above, since onMeasure passes the raw difference,
      // which can be negative on narrow views.
      labelLayout = StaticLayout.Builder
          .obtain(label, 0, label.length(), labelPaint, Math.max(0, contentWidth))
          .setAlignment(labelAlignment)
          .setIncludePad(false)
          .setMaxLines(1)
          .setUseLineSpacingFromFallbacks(true)
          .build();
    } else {
      // alte Methode via Konstruktor für ältere Android-Versionen
      labelLayout = new StaticLayout(label, 0, label.length(), labelPaint, Math.max(0, contentWidth),
          labelAlignment, 1, 0, false);
    }
  }

  /**
   * Aktualisiert den Flag für multi-line Verhalten bei Textbox. Bei mehrzeiliger Eingabe wird die IME-Aktion auf "Fertig"
   * gesetzt; Zeilenumbrüche werden dann über den Newline-Button eingefügt.
   */
  private void updateMultiLineState() {
    // The raw input type is overwritten with the plain text class, so the multi-line flag is no
    // longer in getInputType afterwards; multiLine keeps the result. Line breaks then come from
    // the newline icon instead of the Enter key.
    if(isMultiLineInput()) {
      setImeOptions(EditorInfo.IME_ACTION_DONE);
      setRawInputType(InputType.TYPE_CLASS_TEXT);
      multiLine = true;
    } else {
      multiLine = false;
    }
  }

  /**
   * Sets the text without marking the field as user-edited, while an external watcher is still
   * notified.
   */
  public void setTextKeepSelection(CharSequence text, boolean resetUserEdited) {
    if(text == null) {
      text = "";
    }
    if(resetUserEdited) {
      this.userEdited = false;
    }
    this.notifyTextChanges = false;
    int selectionStart = super.getSelectionStart();
    int selectionEnd = super.getSelectionEnd();
    super.setText(text);
    // The old selection is clamped to the new length; e.g. a selection of 5..8 with new text
    // "abcdef" becomes 5..6.
    super.setSelection(selectionStart > text.length() ? text.length() : selectionStart, selectionEnd > text.length() ? text.length() : selectionEnd);
    this.notifyTextChanges = true;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // The TextView draws its text first; the label, affixes and icons are painted over its padding
    // areas.
    super.onDraw(canvas);

    int start = getLeft();
    int end = getRight();
    int bottom = getBottom();
    int top = getTop();
    // getLeft and getRight are used only for the view width; every drawing position is local to
    // the view.
    int baseline = getBaseline();
    int[] drawableState = getDrawableState();

    if(label.length() > 0) {
      // Text des Labels
      int contentWidth = end - start - basePaddingLeft - basePaddingRight;
      labelPaint.drawableState = drawableState;
      if(labelColor == null) {
        labelPaint.setColor(getCurrentTextColor());
      } else {
        labelPaint.setColor(labelColor.getColorForState(drawableState, labelColor.getDefaultColor()));
      }
      if(labelLayout == null) {
        buildLabelLayout(Math.max(contentWidth, 0));
      }
      // The label sits half the bottom base padding below the top; e.g. a bottom base padding of 8
      // puts it 4 px down.
      int labelTop = basePaddingBottom / 2;
      int scrollX = getScrollX();
      int scrollY = getScrollY();
      // The canvas here is offset by the TextView's scroll, so the clip and translate add scrollX
      // and scrollY to keep the label fixed while the text scrolls.
      float clipLeft = scrollX + basePaddingLeft;
      float clipRight = scrollX + (end - start) - basePaddingRight;
      float clipBottom = (scrollY + (bottom - top)) - basePaddingBottom;
      canvas.save();

      canvas.clipRect(clipLeft, scrollY + labelTop, clipRight, clipBottom);
      canvas.translate(scrollX + basePaddingLeft, scrollY + labelTop);
      labelLayout.draw(canvas);

      canvas.restore();
    }

    // Affix links oder rechts
    affixPaint.drawableState = drawableState;
    affixPaint.setColor(getCurrentTextColor());
    if(prefixText.length() > 0) {
      canvas.drawText(prefixText, 0, prefixText.length(), basePaddingLeft, baseline, affixPaint);
    }
    if(suffixText.length() > 0) {
      // Suffix rechts innerhalb des durch updatePadding() reservierten Bereichs
      int affixStart = end - start - getPaddingRight() + basePaddingRight;
      canvas.drawText(suffixText, 0, suffixText.length(), affixStart, baseline, affixPaint);
    }

    // Hilfe-Icon
    if(helpText.length() > 0) {
      // The icon is inset from the right edge by the same helpIconTop margin used at the top.
      int iconStart = (end - start) - helpIconSize - helpIconTop;
      canvas.save();
      canvas.translate(iconStart, helpIconTop);
      helpIcon.draw(canvas);
      canvas.restore();
    }

    if(multiLine && isFocused()) {
      // Newline-Button
      int iconStart = (end - start) - newlineIconSize;
      // The icon sits 5 px plus the inset below the help icon; LabelTouchListener uses the same
      // rectangle, so both must change together.
      int iconTop = helpIconTop + helpIconSize + 5 + newlineIconInset;
      canvas.save();
      canvas.translate(iconStart - newlineIconInset, iconTop);
      newlineIcon.draw(canvas);
      canvas.restore();
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    int contentWidth = getMeasuredWidth() - basePaddingLeft - basePaddingRight;
    // Here the label layout always gets the full content width, while rebuildLabelLayout may
    // narrow it to the label's text width.
    if(labelLayout == null || contentWidth != labelLayout.getWidth()) {
      buildLabelLayout(contentWidth);
    }
  }

  @Override
  public void setBackgroundColor(int color) {
    // Tints the existing background drawable with SRC_ATOP, keeping its shape and padding, instead
    // of replacing it with a flat color.
    if(getBackground() != null) {
      getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    } else {
      super.setBackgroundColor(color);
    }
  }

  /**
   * An empty help text hides the icon and also switches off its touch area.
   */
  public void setHelpText(CharSequence helpText) {
    if(helpText == null) {
      helpText = "";
    }
    this.helpText = TextUtils.stringOrSpannedString(helpText);
    invalidate();
  }

  @Override
  public void setInputType(int type) {
    // Recomputes multiLine, because the multi-line flag of the new type decides the IME action and
    // the newline button.
    super.setInputType(type);
    updateMultiLineState();
  }

  public void setIsReadonly(boolean readonly) {
    this.readonly = readonly;
    // Paddings are read first and reapplied after setBackgroundResource, which can replace them
    // with the drawable's own padding.
    int paddingLeft = getPaddingLeft();
    int paddingTop = getPaddingTop();
    int paddingRight = getPaddingRight();
    int paddingBottom = getPaddingBottom();
    if(readonly) {
      // Nur-Lese-Darstellung
      if(this.isClickable()) {
        setBackgroundResource(DrawableResIds.editTextBackground);
      } else {
        setBackgroundResource(DrawableResIds.editTextBackgroundReadonly);
      }

      setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
      setFocusable(false);
      clearFocus();
    } else {
      // normales Input-Feld
      setBackgroundResource(DrawableResIds.editTextBackground);
      setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
      setFocusable(true);
      setFocusableInTouchMode(true);
    }
  }

  public void setLabel(CharSequence label) {
    if(label == null) {
      label = "";
    }
    this.label = TextUtils.stringOrSpannedString(label);
    // An existing layout is rebuilt right away; otherwise the next measure or draw builds it.
    if(labelLayout != null) {
      rebuildLabelLayout();
    }

    // An empty label leaves the previous content description in place.
    if(!TextUtils.isEmpty(this.label)) {
      setContentDescription(this.label);
    }

    sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED);
    // Adding or removing a label switches the top padding and minimum height, see updatePadding.
    updatePadding();
  }

  public void setLabelAlignment(Layout.Alignment alignment) {
    if(this.labelAlignment != alignment) {
      this.labelAlignment = alignment;
      if(labelLayout != null) {
        // Layout mit der neuen Ausrichtung neu aufbauen
        buildLabelLayout(labelLayout.getWidth());
        invalidate();
      }
    }
  }

  public void setPrefixText(CharSequence prefixText) {
    if(prefixText == null) {
      prefixText = "";
    }
    this.prefixText = TextUtils.stringOrSpannedString(prefixText);
    updatePadding();
    invalidate();
  }

  public void setStrikeThroughLabel(boolean strikeThroughLabel) {
    if(strikeThroughLabel) {
      // labelPaint is the paint the label layout was built with, so redrawing is enough to show
      // the flag change.
      labelPaint.setFlags(labelPaint.getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    } else {
      labelPaint.setFlags(labelPaint.getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
    }
    invalidate();
  }

  public void setSuffixText(CharSequence suffixText) {
    if(suffixText == null) {
      suffixText = "";
    }
    this.suffixText = TextUtils.stringOrSpannedString(suffixText);
    updatePadding();
    invalidate();
  }

  public Editable getTextAndResetEdited(boolean resetEdited) {
    if(resetEdited) {
      userEdited = false;
    }
    return super.getText();
  }

  public boolean isUserEdited() {
    return userEdited;
  }

  public boolean isReadonly() {
    return readonly;
  }

  /**
   * Inner class für Touches
   */
  private class LabelTouchListener implements View.OnTouchListener {

    @Override
    public boolean onTouch(View v, MotionEvent event) {
      int start = getLeft();
      int end = getRight();
      int top = helpIconTop;
      int bottom = helpIconSize + helpIconTop;
      int width = end - start;
      int helpStart = width - helpIconSize - helpIconTop;
      int helpEnd = width - helpIconTop;

      int newlineTop = helpIconTop + helpIconSize + 5 + newlineIconInset;
      int newlineBottom = helpIconTop + helpIconSize + 5 + newlineIconInset + newlineIconSize;
      int newlineStart = width - newlineIconSize - newlineIconInset;
      int newlineEnd = width - newlineIconInset;

      // Every action inside the help icon is consumed, so the TextView does not start editing, but
      // the dialog opens only on ACTION_DOWN.
      if(helpText.length() > 0 && helpStart < event.getX() && event.getX() < helpEnd && top < event.getY() && event.getY() < bottom) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
          HtmlDialogs.showHtmlDialog(getContext(), helpText);
        }
        return true;
      }

      // On ACTION_DOWN a line break is inserted at the selection start and the cursor moves after
      // it; the edit goes through ForwardingTextWatcher and so sets userEdited.
      if(multiLine && isFocused() && newlineStart < event.getX() && event.getX() < newlineEnd && newlineTop < event.getY() && event.getY() < newlineBottom) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
          // Newline-Klick
          int selectionStart = getSelectionStart();
          getText().insert(selectionStart, "\n");
          setSelection(selectionStart + 1, selectionStart + 1);
        }
        return true;
      }

      // Returning false for all other events lets the TextView's own touch handling run.
      if(event.getAction() == MotionEvent.ACTION_DOWN && externalTouchListener != null) {
        // Der Listener erhält die Notification nur bei Touch außerhalb der Icon-Bereiche
        return externalTouchListener.onTouch(v, event);
      } else {
        return false;
      }
    }
  }

  /**
   * Inner-Class, um intern die TextChanges des TextView mitzubekommen und an den externen TextWatcher weiterzureichen
   */
  private class ForwardingTextWatcher implements TextWatcher {
    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
      if(externalTextWatcher != null) {
        externalTextWatcher.beforeTextChanged(charSequence, start, count, after);
      }
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
      // notifyTextChanges is false only inside setTextKeepSelection, so programmatic text set
      // there does not count as a user edit.
      if(notifyTextChanges) {
        userEdited = true;
      }
      if(externalTextWatcher != null) {
        externalTextWatcher.onTextChanged(charSequence, start, before, count);
      }
    }

    @Override
    public void afterTextChanged(Editable editable) {
      if(externalTextWatcher != null) {
        externalTextWatcher.afterTextChanged(editable);
      }
    }
  }
}

/*
 * Combines a label and a Spinner in a vertical LinearLayout and forwards adapter, selection and
 * listener calls to the inner spinner. It keeps an original position so callers can ask whether
 * the user changed the selection since it was loaded or saved. Clicking the label opens the help
 * text in an HTML dialog.
 */
package com.brideto.cashbox.view.general;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import app.ui2.HtmlDialogs;

/**
 * Vertical block with a label above a spinner. The position set with setAsOriginal is the
 * baseline that isSelectionChanged compares against; the getters with setAsOriginal take the
 * current position as the new baseline.
 */
public class SpinnerWithLabel extends LinearLayout {

  public interface SpinnerItemSelectedListener {
    void onItemSelected(SpinnerWithLabel spinner, View view, int position, long id);
  }

  private final TextView labelView;
  private final Spinner spinner;
  private CharSequence helpText = "";
  /**
   * Stays INVALID_POSITION until a setter or getter is called with setAsOriginal, so a spinner
   * with an item selected reports a change before any baseline is taken.
   */
  private int originalPosition = AdapterView.INVALID_POSITION;
  private SpinnerItemSelectedListener itemSelectedListener;

  public SpinnerWithLabel(Context context) {
    this(context, null);
  }

  public SpinnerWithLabel(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(VERTICAL);
    labelView = new TextView(context);
    spinner = new Spinner(context);
    addView(labelView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    addView(spinner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    // Reads the custom label attribute from the layout XML; index 0 because the array holds only
    // that one attribute. The TypedArray must be recycled once read.
    TypedArray a = context.obtainStyledAttributes(attrs, new int[] {R.attr.label});
    labelView.setText(a.getText(0));
    a.recycle();
    labelView.setOnClickListener(this::onLabelClick);
    // Wraps the platform listener so callers receive this composite view instead of the inner
    // spinner; onNothingSelected is ignored.
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (itemSelectedListener != null) {
          itemSelectedListener.onItemSelected(SpinnerWithLabel.this, view, position, id);
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
  }

  private void onLabelClick(View view) {
    // helpText is never null, so the dialog gets an empty text when no help was set.
    HtmlDialogs.showHtmlDialog(getContext(), helpText);
  }

  public void setAdapter(SpinnerAdapter adapter) {
    spinner.setAdapter(adapter);
  }

  public SpinnerAdapter getAdapter() {
    return spinner.getAdapter();
  }

  public int getCount() {
    return spinner.getCount();
  }

  public void setOnItemSelectedListener(SpinnerItemSelectedListener listener) {
    this.itemSelectedListener = listener;
  }

  /**
   * The requested position becomes the baseline, so isSelectionChanged is false right after
   * loading with setAsOriginal.
   */
  public void setSelection(int position, boolean animate, boolean setAsOriginal) {
    spinner.setSelection(position, animate);
    if (setAsOriginal) {
      originalPosition = position;
    }
  }

  /**
   * The value is the item's position.
   */
  public void setSelectedValue(int value, boolean animate, boolean setAsOriginal) {
    // No mapping is applied: value 3 selects the item at position 3.
    setSelection(value, animate, setAsOriginal);
  }

  public Object getSelectedItem() {
    return spinner.getSelectedItem();
  }

  public int getSelectedItemPosition() {
    return spinner.getSelectedItemPosition();
  }

  public long getSelectedItemId() {
    return spinner.getSelectedItemId();
  }

  public Object getSelection(boolean setAsOriginal) {
    // The baseline is taken from the same current position that is returned, so after a call with
    // true isSelectionChanged is false until the user picks another item.
    takeAsOriginal(setAsOriginal);
    return spinner.getSelectedItem();
  }

  public int getSelectedPosition(boolean setAsOriginal) {
    takeAsOriginal(setAsOriginal);
    return spinner.getSelectedItemPosition();
  }

  public long getSelectedId(boolean setAsOriginal) {
    takeAsOriginal(setAsOriginal);
    return spinner.getSelectedItemId();
  }

  public int getSelectedValue(boolean setAsOriginal) {
    return getSelectedPosition(setAsOriginal);
  }

  private void takeAsOriginal(boolean setAsOriginal) {
    if (setAsOriginal) {
      originalPosition = spinner.getSelectedItemPosition();
    }
  }

  public boolean isSelectionChanged() {
    // Example: baseline 2, user picks 4 gives true; picking 2 again gives false.
    return spinner.getSelectedItemPosition() != originalPosition;
  }

  /**
   * Rebuilds the shown item, e.g. after the adapter's texts changed.
   */
  public void refresh() {
    // Only a BaseAdapter can be told that its data changed; any other adapter is left as it is.
    if (spinner.getAdapter() instanceof BaseAdapter) {
      ((BaseAdapter) spinner.getAdapter()).notifyDataSetChanged();
    }
  }

  public void setLabelText(CharSequence text) {
    labelView.setText(text);
  }

  public void setHelpText(CharSequence helpText) {
    // Null is stored as an empty text, so the help dialog is never given null.
    this.helpText = helpText == null ? "" : helpText;
  }

  public void setPrompt(CharSequence prompt) {
    spinner.setPrompt(prompt);
  }

  public void setIsReadonly(boolean readonly) {
    // Only the spinner is disabled; the label stays clickable, so the help text can still be read.
    spinner.setEnabled(!readonly);
  }
}

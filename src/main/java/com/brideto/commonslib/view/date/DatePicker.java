/*
 * Presents a date and optional hour/minute as a row of number spinners inflated from one layout
 * and kept in step with a single Joda DateTime. Each spinner's listener calls a per-field handler
 * that builds a new DateTime from the stored one and then redraws all spinners from it, so an
 * invalid choice snaps back rather than diverging from the stored value. Two flags decide which
 * spinner groups are visible: extra fields cover hour, minute and one label, date selection covers
 * day, month, year and their labels. setDate must be called before any spinner change, because the
 * handlers dereference the stored date.
 */
package com.brideto.commonslib.view.date;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brideto.commonslib.view.NumberSpinner;

import app.core.ResIds;
import app.core.LayoutIds;

import app.util.Utility;
import org.joda.time.DateTime;


/**
 * Compound view of spinners bound to one DateTime value. Every change handler replaces date and then
 * calls refreshSpinners, so all spinners are redrawn from the stored value rather than left as the
 * user set them.
 */
public class DatePicker extends LinearLayout {
  private final NumberSpinner dayPicker;
  private final TextView dayLabel;
  private final NumberSpinner monthPicker;
  private final TextView monthLabel;
  private final NumberSpinner yearPicker;
  private final NumberSpinner hourPicker;
  private final TextView auxLabel;
  private final NumberSpinner minutePicker;

  /**
   * Defaults apply only once a setter calls updateFieldVisibility; the constructor does not, so
   * until then the layout's own visibility is shown.
   */
  private boolean showExtraFields = false;
  private boolean dateSelectionEnabled = true;

  /**
   * Stays null until setDate; refreshSpinners tolerates null, but the change handlers do not.
   */
  private DateTime date = null;
  public DatePicker(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  private void updateFieldVisibility() {
    if(showExtraFields) {
      hourPicker.setVisibility(VISIBLE);
      minutePicker.setVisibility(VISIBLE);
      auxLabel.setVisibility(VISIBLE);
    } else {
      hourPicker.setVisibility(GONE);
      minutePicker.setVisibility(GONE);
      auxLabel.setVisibility(GONE);
    }

    if(dateSelectionEnabled) {
      dayPicker.setVisibility(VISIBLE);
      monthPicker.setVisibility(VISIBLE);
      yearPicker.setVisibility(VISIBLE);
      dayLabel.setVisibility(VISIBLE);
      monthLabel.setVisibility(VISIBLE);
    } else {
      dayPicker.setVisibility(GONE);
      monthPicker.setVisibility(GONE);
      yearPicker.setVisibility(GONE);
      dayLabel.setVisibility(GONE);
      monthLabel.setVisibility(GONE);
    }
  }

  /**
   * If withDayOfMonth rejects the value with IllegalArgumentException, a fallback is used. When the new value
   * and the current day of month are both above 27 and the new value is the larger, the last
   * day of the month is taken; otherwise the first.
   */
  private void onDayChanged(View v, int value) {
    try {
      date = date.withDayOfMonth(value);
    } catch (IllegalArgumentException iae) {
      // Example: the date is 28 February in a non-leap year and the user picks 30; withDayOfMonth
      // throws, and since 30 > 27, 28 > 27 and 30 > 28 the 28th is kept. Picking 31 in a 30-day
      // month while on the 1st fails the second test, so the 1st is used.
      if(value > 27 && date.getDayOfMonth() > 27 && value > date.getDayOfMonth()) {
        date = date.dayOfMonth().withMaximumValue();
      } else {
        date = date.dayOfMonth().withMinimumValue();
      }
    }

    refreshSpinners();
  }

  private void onHourChanged(View v, int value) {
    // Hour changes go through a utility helper instead of withHourOfDay directly, and the result
    // replaces date like every other field.
    date = Utility.withHourOfDaySafe(date, value);
    refreshSpinners();
  }

  private void onMinuteChanged(View v, int value) {
    // An out-of-range minute leaves date untouched; the refresh below then resets the minute
    // spinner to the stored minute.
    try {
      date = date.withMinuteOfHour(value);
    } catch (IllegalArgumentException iae) { }
    refreshSpinners();
  }

  private void onMonthChanged(View v, int value) {
    try {
      // Same pattern as minutes: a rejected month keeps the old date and the spinner is redrawn
      // from it.
      date = date.withMonthOfYear(value);
    } catch (IllegalArgumentException iae) { }
    refreshSpinners();
  }

  private void onYearChanged(View v, int value) {
    try {
      // A rejected year likewise keeps the previous date.
      date = date.withYear(value);
    } catch (IllegalArgumentException iae) { }
    refreshSpinners();
  }

  /**
   * Writes every spinner, including hidden ones, so showing a group later displays current values.
   */
  private void refreshSpinners() {
    if (date == null) {
      return;
    }

    dayPicker.setValue(date.getDayOfMonth(), false, true);
    monthPicker.setValue(date.getMonthOfYear(), false, true);
    yearPicker.setValue(date.getYear(), false, true);
    hourPicker.setValue(date.getHourOfDay(), false, true);
    minutePicker.setValue(date.getMinuteOfHour(), false, true);
  }

  public DatePicker(Context context, AttributeSet attrs, int defStyleAttr) {
    this(context, attrs, defStyleAttr, 0);
  }
  /**
   * All constructors end here: the layout is inflated into this view, the child views are looked
   * up by id and each spinner is wired to its handler.
   */
  public DatePicker(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
      super(context, attrs, defStyleAttr, defStyleRes);
      setOrientation(HORIZONTAL);
      LayoutInflater.from(context).inflate(LayoutIds.d, this);
      dayPicker = findViewById(ResIds.g);
      dayLabel = findViewById(ResIds.k);
      monthPicker = findViewById(ResIds.t);
      monthLabel = findViewById(ResIds.R);
      yearPicker = findViewById(ResIds.a0);
      hourPicker = findViewById(ResIds.m);
      auxLabel = findViewById(ResIds.X);
      minutePicker = findViewById(ResIds.s);
      dayPicker.setOnValueChangedListener((nsView, value) -> onDayChanged(nsView, value));
      monthPicker.setOnValueChangedListener((nsView, value) -> onMonthChanged(nsView, value));
      yearPicker.setOnValueChangedListener((nsView, value) -> onYearChanged(nsView, value));
      hourPicker.setOnValueChangedListener((nsView, value) -> onHourChanged(nsView, value));
      minutePicker.setOnValueChangedListener((nsView, value) -> onMinuteChanged(nsView, value));
  }

  public void setShowExtraFields(boolean showExtraFields) {
    this.showExtraFields = showExtraFields;
    updateFieldVisibility();
  }

  public DateTime getDate() {
    return date;
  }

  public void setDate(DateTime date) {
    // No copy is needed because Joda DateTime is immutable; passing null leaves the spinners
    // showing their previous values.
    this.date = date;
    refreshSpinners();
  }

  public void setEnableDateSelection(boolean enableDateSelection) {
    this.dateSelectionEnabled = enableDateSelection;
    updateFieldVisibility();
  }

}

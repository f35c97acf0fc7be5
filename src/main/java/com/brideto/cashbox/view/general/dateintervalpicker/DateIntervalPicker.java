/*
 * Compound view that lets the user choose a reporting period in one of three modes: a list of
 * named DateInterval values, a single year, or a month plus a year. Construction inflates the
 * layout, installs adapters and restores or picks an initial selection. Only then does it attach
 * item listeners, which react only when the hosting BaseThemedActivity reports user interaction.
 * Every change goes through onIntervalChanged, which refreshes the labels, saves a list selection
 * to Setting.SELECTED_DATE_INTERVAL as "position;value" when persistence is on, and notifies the
 * DateSelectionListener. The year and month modes express their choice by writing a "start,end"
 * pair into the shared DateInterval.INDIVIDUAL constant.
 */
package com.brideto.cashbox.view.general.dateintervalpicker;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Adapter;
import android.widget.LinearLayout;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.SpinnerWithLabel;

import org.joda.time.DateTime;
import org.joda.time.base.AbstractInstant;

import app.devices.printing.ContextManager;
import app.devices.printing.DateInterval;
import app.devices.printing.ServerTimeSync;

import dateinterval.DateIntervalAdapter;
import dateinterval.DateSelectionListener;
import dateinterval.MonthAdapter;
import dateinterval.YearAdapter;

import app.datepicker.DateRangeDialog;

import app.db.DbOpenHelper;

import app.dialogs.BaseThemedActivity;

import app.model.Setting;

import app.ui2.ActivityResultListener;

import app.util.Utility;

public class DateIntervalPicker extends LinearLayout {
    private Context context;
    // 0: date interval list, 1: years, 2: month and year
    private int intervalType = 0;
    /**
     * When true and in list mode, the selection is restored from, and saved to,
     * Setting.SELECTED_DATE_INTERVAL.
     */
    private boolean persistSelection = true;

    private SpinnerWithLabel primarySpinner = null;
    private SpinnerWithLabel secondarySpinner = null;

    private DateSelectionListener dateSelectionListener;


    /**
     * Constructor used for layout inflation: always list mode, with persistence on.
     */
    public DateIntervalPicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        this.initView();
    }

    public DateIntervalPicker(Context context, int intervalType, boolean persistSelection) {
        super(context);

        this.context = context;
        this.intervalType = intervalType;
        this.persistSelection = persistSelection;
        this.initView();
    }

    private void initView() {
        LayoutInflater layoutInflater = LayoutInflater.from(this.context);

        // Only month-and-year mode inflates the two-spinner layout; secondarySpinner is
        // null-checked throughout because it exists only if the inflated layout has
        // dateIntervalSpinner2.
        if(intervalType == 2) {
            layoutInflater.inflate(R.layout.fragment_dateintervaldoublepicker, this);
        }
        else {
            layoutInflater.inflate(R.layout.fragment_dateintervalpicker, this);
        }

        // In a layout editor preview nothing below runs, so settings and the activity are never
        // touched there.
        if(!isInEditMode()) {

            primarySpinner = DateIntervalPicker.this.findViewById(R.id.dateIntervalSpinner);
            secondarySpinner = DateIntervalPicker.this.findViewById(R.id.dateIntervalSpinner2);

            setupAdapters();

            String selectedIntervalStr = Setting.SELECTED_DATE_INTERVAL.getValue();
            if (persistSelection && this.intervalType == 0 && selectedIntervalStr.length() > 0) {
                // Example: a saved "4;7" selects list position 4 and gives
                // DateInterval.values()[4] the value "7", so the same number indexes both the
                // spinner and the enum.
                String[] parts = selectedIntervalStr.split(";");
                try {
                    int selectedPos = Integer.parseInt(parts[0]);
                    // A saved position that is out of range falls back to the first entry instead
                    // of failing.
                    if (selectedPos < 0 || selectedPos >= DateInterval.values().length) {
                        selectedPos = 0;
                    }

                    this.primarySpinner.setSelection(selectedPos, false, true);

                    if (parts.length > 1) {
                        DateInterval.values()[selectedPos].setValue(parts[1]);
                    }
                } catch (NumberFormatException e) {
                    this.primarySpinner.setSelection(0, false, true);
                }
            }
            else {
                switch (intervalType) {
                    case 1:
                        this.primarySpinner.setSelection(0, false, true);
                        break;
                    case 2:
                        // Months map to position month-1, so March (3) selects position 2; the
                        // year spinner starts at its first entry.
                        this.primarySpinner.setSelection(ServerTimeSync.getClientTime().getMonthOfYear() - 1, false, true);
                        if (this.secondarySpinner != null) {
                            this.secondarySpinner.setSelection(0, false, true);
                        }
                        break;
                    default:
                        this.primarySpinner.setSelection(0, false, true);
                }
            }
            this.updateLabels();

            // Listeners are attached after the initial selection above, and both check
            // userInteracted so that selections the user did not make report no change.
            primarySpinner.setOnItemSelectedListener(new SpinnerWithLabel.SpinnerItemSelectedListener() {
                @Override
                public void onItemSelected(SpinnerWithLabel spinner, View view, int position, long id) {
                    if (getActivityContext().userInteracted) {
                        if (intervalType != 0) {
                            onIntervalChanged();
                        }
                        else {
                            DateInterval newInterval = (DateInterval)spinner.getSelectedItem();
                            // Last-days and individual entries need extra input first; their
                            // dialogs call onIntervalChanged once a value has been stored.
                            if(newInterval == DateInterval.LAST_DAYS) {
                                showLastDaysDialog();
                            }
                            else if(newInterval == DateInterval.INDIVIDUAL) {
                                showIndividualDialog();
                            }
                            else {
                                onIntervalChanged();
                            }
                        }
                    }
                }
            });
            if (this.secondarySpinner != null) {
                this.secondarySpinner.setOnItemSelectedListener(new SpinnerWithLabel.SpinnerItemSelectedListener() {
                    @Override
                    public void onItemSelected(SpinnerWithLabel spinner, View view, int position, long id) {
                        if (getActivityContext().userInteracted) {
                            onIntervalChanged();
                        }
                    }
                });
            }
        }
    }


    /**
     * An intervalType other than 0, 1 or 2 gets no adapter.
     */
    private void setupAdapters() {
        switch(this.intervalType) {
            case 0:
                DateIntervalAdapter dateIntervalAdapter = new DateIntervalAdapter(this.context);
                this.primarySpinner.setAdapter(dateIntervalAdapter);
                break;
            case 2:
                MonthAdapter monthAdapter = new MonthAdapter(this.context);
                this.primarySpinner.setAdapter(monthAdapter);

                if(this.secondarySpinner != null) {
                    YearAdapter yearAdapter = new YearAdapter(this.context);
                    this.secondarySpinner.setAdapter(yearAdapter);
                }
                break;
            case 1:
                YearAdapter yearAdapter = new YearAdapter(this.context);
                this.primarySpinner.setAdapter(yearAdapter);
                break;
        }
    }

    /**
     * Every selection change passes through here. getDateInterval is called once for the saved
     * string and again for the listener, and in year or month mode each call rewrites INDIVIDUAL.
     */
    private void onIntervalChanged() {
        this.updateLabels();

        if(this.persistSelection && this.intervalType == 0) {
            // Example: position 5 with value "14" is stored as "5;14", whereas "5;" splits into a
            // single part on restore, so no value is brought back.
            String selectedIntervalStr = Integer.toString(this.primarySpinner.getSelectedItemPosition()) + ";" + this.getDateInterval().getValue();
            Setting.SELECTED_DATE_INTERVAL.setValue(selectedIntervalStr);
        }
        if(this.dateSelectionListener != null) {
            this.dateSelectionListener.onDateSelectionChanged(this.getDateInterval());
        }
    }

    /**
     * Accepts either the activity itself or a wrapper whose immediate base context is the
     * activity; only one level of wrapping is unwrapped, and a context that is not a
     * ContextWrapper yields null.
     */
    private BaseThemedActivity getActivityContext() {
        Context ctx = this.context;
        if(ctx instanceof BaseThemedActivity) {
            return (BaseThemedActivity) ctx;
        }
        else if(ctx instanceof ContextWrapper) {
            return (BaseThemedActivity) ((ContextWrapper) ctx).getBaseContext();
        }
        else {
            return null;
        }
    }

    private void showLastDaysDialog() {
        // The listener is registered on the activity before the screen starts, so the result for
        // request code 1 arrives here; a result other than OK leaves LAST_DAYS unchanged.
        this.getActivityContext().setResultListener(new ActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    // The literal "number" must match the key that DateIntervalLastDaysActivity
                    // reads and writes.
                    int numberValue = data.getIntExtra("number", 1);
                    DateInterval.LAST_DAYS.setValue(Integer.toString(numberValue));
                    // Refreshed so that the spinner redraws after the value of LAST_DAYS has
                    // changed.
                    DateIntervalPicker.this.primarySpinner.refresh();
                    DateIntervalPicker.this.onIntervalChanged();
                }
            }
        });

        Intent intent = new Intent(context, DateIntervalLastDaysActivity.class);
        // With no stored value, no extra is sent and the activity starts at its own default of 1;
        // a stored value that cannot be parsed sends 1 explicitly.
        if(DateInterval.LAST_DAYS.getValue().length() > 0) {
            try {
                int daysNumber = Integer.parseInt(DateInterval.LAST_DAYS.getValue());
                intent.putExtra("number", daysNumber);
            }
            catch(NumberFormatException e) {
                intent.putExtra("number", 1);
            }
        }
        this.getActivityContext().startActivityForResult(intent, 1);
    }


    private void showIndividualDialog() {
        // INDIVIDUAL's value is "start,end" in DbOpenHelper.DATETIME_FORMAT; an empty value splits
        // into one empty part, so both ends keep their defaults.
        String[] intervalParts = DateInterval.INDIVIDUAL.getValue().split(String.valueOf(','));
        // The default start is the current client time with minutes, seconds and milliseconds
        // cleared, then its hour adjusted from BUSINESS_DAY_SHIFT_HOURS; the default end is one
        // day later.
        DateTime defaultStart = ServerTimeSync.getClientTime().withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
        defaultStart = Utility.withHourOfDaySafe(defaultStart, Setting.BUSINESS_DAY_SHIFT_HOURS.getIntValue());
        DateTime start = defaultStart;
        DateTime end = defaultStart.plusDays(1);

        if(intervalParts[0].length() > 0) {
            try {
                start = DateTime.parse(intervalParts[0], DbOpenHelper.DATETIME_FORMAT);
            }
            catch(Exception e) {
                start = defaultStart;
            }
        }
        if(intervalParts.length > 1 && intervalParts[1].length() > 0) {
            try {
                end = DateTime.parse(intervalParts[1], DbOpenHelper.DATETIME_FORMAT);
            }
            catch(Exception e) {
                end = defaultStart.plusDays(1);
            }
        }

        final DateRangeDialog dialog = new DateRangeDialog(this.getActivityContext(), start, end);
        dialog.setTimeSelectionEnabled(true);
        // Runs on every dismissal, so closing the dialog always stores the range and reports a
        // change.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                AbstractInstant start = dialog.getStartDate();
                AbstractInstant end = dialog.getEndDate();
                // A reversed pick is swapped, so the stored range always runs from the earlier
                // instant to the later one.
                if(start.compareTo(end) > 0) {
                    AbstractInstant swap = end;
                    end = start;
                    start = swap;
                }
                DateInterval.INDIVIDUAL.setValue(start.toString(DbOpenHelper.DATETIME_FORMAT) + "," + end.toString(DbOpenHelper.DATETIME_FORMAT));
                DateIntervalPicker.this.onIntervalChanged();
            }
        });
        dialog.show();
    }


    /**
     * List mode shows the selected interval's own label, falling back to the generic date-interval
     * label when that label is empty.
     */
    private void updateLabels() {
        switch(this.intervalType) {
            case 2:
                this.primarySpinner.setLabelText(ContextManager.getString(R.string.lbl_month));
                if(this.secondarySpinner != null) {
                    this.secondarySpinner.setLabelText(ContextManager.getString(R.string.lbl_year));
                }
                break;
            case 1:
                this.primarySpinner.setLabelText(ContextManager.getString(R.string.lbl_year));
                break;
            default:
                String labelText = this.getDateInterval().getLabel();
                if(labelText.length() > 0) {
                    this.primarySpinner.setLabelText(labelText);
                }
                else {
                    this.primarySpinner.setLabelText(this.getContext().getString(R.string.lbl_dateInterval));
                }
                break;
        }
    }

    /**
     * Year and month modes return the shared INDIVIDUAL constant after overwriting its value, so
     * the value changes for everything that holds that constant.
     */
    public DateInterval getDateInterval() {
        DateInterval interval = null;
        switch(this.intervalType) {
            case 1: {
                int year = (int)this.primarySpinner.getSelectedItem();
                // Year Y runs from 1 January at the shift hour up to the same instant in Y+1; with
                // a shift of 6, that is 06:00 on 1 January to 06:00 on 1 January of the next year.
                DateTime start = new DateTime(year, 1, 1, Setting.BUSINESS_DAY_SHIFT_HOURS.getIntValue(), 0);
                AbstractInstant end = start.plusYears(1);
                interval = DateInterval.INDIVIDUAL;
                interval.setValue(start.toString(DbOpenHelper.DATETIME_FORMAT) + "," + end.toString(DbOpenHelper.DATETIME_FORMAT));
                break;
            }
            case 2: {
                int paramMonth = (int)this.primarySpinner.getSelectedItem();
                int paramYear = (int)this.secondarySpinner.getSelectedItem();
                // Month M of year Y runs from the 1st at the shift hour to the 1st of the
                // following month, so December rolls over into January of Y+1 through plusMonths.
                DateTime start = new DateTime(paramYear, paramMonth, 1, Setting.BUSINESS_DAY_SHIFT_HOURS.getIntValue(), 0);
                AbstractInstant end = start.plusMonths(1);
                interval = DateInterval.INDIVIDUAL;
                interval.setValue(start.toString(DbOpenHelper.DATETIME_FORMAT) + "," + end.toString(DbOpenHelper.DATETIME_FORMAT));
                break;
            }
            case 0: {
                DateInterval container = (DateInterval)this.primarySpinner.getSelectedItem();
                // With no selection, list mode reports TODAY.
                interval = container != null ? container : DateInterval.TODAY;
                break;
            }
            // Reached only for an intervalType outside 0 to 2, which also gets no adapter.
            default:
                interval = DateInterval.ALL;
                break;
        }

        return interval;
    }


    /**
     * Selects the adapter entry identical to the given interval by scanning the whole adapter; if
     * none matches, the selection stays as it was. Items are cast to DateInterval, as list mode
     * holds, and neither the setting nor the listener is updated.
     */
    public void setDateInterval(DateInterval dateInterval) {
        Adapter adapter = this.primarySpinner.getAdapter();
        for(int pos = 0; pos < adapter.getCount(); pos++) {
            DateInterval current = (DateInterval)adapter.getItem(pos);
            if(current == dateInterval) {
                this.primarySpinner.setSelection(pos, false, true);
            }
        }
        this.updateLabels();
    }


    /**
     * Disabling the view also marks its spinners read-only.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        this.primarySpinner.setIsReadonly(!enabled);
        if(this.secondarySpinner != null) {
            this.secondarySpinner.setIsReadonly(!enabled);
        }
    }

    public void setOnDateSelectionChangeListener(DateSelectionListener dateSelectionListener) {
        this.dateSelectionListener = dateSelectionListener;
    }
}

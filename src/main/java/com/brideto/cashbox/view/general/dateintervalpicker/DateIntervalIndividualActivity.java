/*
 * Lets the user pick a custom start and end date-time. The pair is kept in DateInterval.INDIVIDUAL
 * as "start,end", each part in DbOpenHelper.DATETIME_FORMAT. onCreate parses the stored pair,
 * falling back to a default one-day span. Closing by the button or by back writes the pair back in
 * chronological order and returns RESULT_OK.
 */
package com.brideto.cashbox.view.general.dateintervalpicker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.model.Setting;
import app.db.DbOpenHelper;
import app.util.Utility;

import app.devices.printing.DateInterval;
import app.devices.printing.ServerTimeSync;
import com.brideto.cashbox.samposone.R;
import app.ui2.BaseActivity;
import com.brideto.cashbox.view.general.datepicker.DatePicker;

import org.joda.time.DateTime;

public class DateIntervalIndividualActivity extends BaseActivity {
	private DatePicker startPicker;
	private DatePicker endPicker;
	
	@Override
	public void onBackPressed() {
		// Back does not cancel: it saves the picked dates like the close button.
		onCloseBtnClick(null);
	}
	
	public void onCloseBtnClick(View source) {
		DateTime start = startPicker.getDate();
		DateTime end = endPicker.getDate();
		// Swaps the two so the stored start is never later than the end.
		if(start.compareTo(end) > 0){
			DateTime temp = start;
			start = end;
			end = temp;
		}
		DateInterval.INDIVIDUAL.setValue(start.toString(DbOpenHelper.DATETIME_FORMAT) + "," + end.toString(DbOpenHelper.DATETIME_FORMAT));
		setResult(RESULT_OK, new Intent());
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_date_interval_individual);
		
		startPicker = findViewById(R.id.datePicker1);
		endPicker = findViewById(R.id.datePicker2);
		// An empty stored value splits into one empty element, so dates[0] always exists, while
		// the end needs the length check below.
		String[] dates = DateInterval.INDIVIDUAL.getValue().split(String.valueOf(','));
		// Server time cut to the whole hour, with its hour then set through
		// Utility.withHourOfDaySafe to BUSINESS_DAY_SHIFT_HOURS; the default span runs from this
		// point to one day later.
		DateTime now = Utility.withHourOfDaySafe(ServerTimeSync.getServerTime().withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0), Setting.BUSINESS_DAY_SHIFT_HOURS.getIntValue());
		DateTime start, end;
		if(dates[0].length() > 0){
			try {
				// An unparsable start falls back to now, and an unparsable end falls back to
				// now.plusDays(1).
				start = DateTime.parse(dates[0], DbOpenHelper.DATETIME_FORMAT);
			} catch (Exception e) {
				start = now;
			}
		} else {
			start = now;
		}
		if(dates.length > 1 && dates[1].length() > 0){
			try {
				end = DateTime.parse(dates[1], DbOpenHelper.DATETIME_FORMAT);
			} catch (Exception e) {
				end = now.plusDays(1);
			}
		} else {
			end = now.plusDays(1);
		}
		// Time is shown because the stored values carry a time of day.
		startPicker.setShowTime(true);
		endPicker.setShowTime(true);
		startPicker.setDate(start);
		endPicker.setDate(end);
	}

}

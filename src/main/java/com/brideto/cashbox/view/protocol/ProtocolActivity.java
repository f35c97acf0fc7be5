/*
 * Shows protocol entries filtered by record type, an optional record id and a date interval. The
 * type comes from the "entityID" extra. Without it, a spinner is shown, starting on DISPLAY_ALL;
 * with it, the type is fixed and the spinner hidden. Any change in the spinner or the date picker
 * calls loadList, which replaces the adapter.
 */
package com.brideto.cashbox.view.protocol;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.cashbox.view.general.dateintervalpicker.DateIntervalPicker;

import dateinterval.DateSelectionListener;

import app.model.RecordType;

import app.devices.printing.DateInterval;

import app.ui4.EnumSpinnerAdapter;
import app.ui4.ProtocolListAdapter;

import app.dialogs.BaseThemedActivity;

/**
 * Zeigt die Protokollliste an
 */
public class ProtocolActivity extends BaseThemedActivity {
	public static final RecordType DEFAULT_ENTITY = RecordType.DISPLAY_ALL;
	public static final DateInterval DEFAULT_PERIOD = DateInterval.THIS_MONTH;
	private ListView listView;
	private SpinnerWithLabel entitySpinner;
	private DateIntervalPicker dateIntervalPicker;
	private RecordType entity;
	/**
	 * -1 when the "entityRecordID" extra is absent; passed to the adapter unchanged.
	 */
	private long entityRecordId;

	/**
	 * Reads the picker's interval on every call, so a new adapter always reflects the current type
	 * and dates.
	 */
	private void loadList() {
		listView.setAdapter(new ProtocolListAdapter(this, entity, entityRecordId, dateIntervalPicker.getDateInterval()));
	}

	public void onCloseBtnClick(View view) {
		this.setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.enableThemeOverlay();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_protocol);

		entitySpinner = findViewById(R.id.entitySelectionSpinner);
		dateIntervalPicker = findViewById(R.id.dateIntervalPicker);
		listView = findViewById(R.id.protocolListView);

		int intent;
		intent = getIntent().getIntExtra("entityID", -1);
		// -1 means no entity was passed, which lets the user pick one.
		if (intent == -1) {
			entity = DEFAULT_ENTITY;
			entitySpinner.setVisibility(View.VISIBLE);
		}
		else {
			entity = RecordType.fromCode(intent);
			entitySpinner.setVisibility(View.GONE);
		}
		entityRecordId = getIntent().getLongExtra("entityRecordID", -1);

		EnumSpinnerAdapter spAdapter = new EnumSpinnerAdapter(this);
		entitySpinner.setAdapter(spAdapter);
		// The initial selection is made before the listener is attached, so setting it cannot
		// trigger loadList through that listener.
		entitySpinner.setSelection(spAdapter.getPosition(entity), false, true);
		entitySpinner.setOnItemSelectedListener(
				new SpinnerWithLabel.SpinnerItemSelectedListener() {
					@Override
					public void onItemSelected(SpinnerWithLabel spinnerView, View selectedView, int position, long id) {
						entity = (RecordType) entitySpinner.getAdapter().getItem(position);
						loadList();
					}
				}
		);
		// The interval is set before its listener is registered; the explicit loadList at the end
		// therefore performs the first load.
		dateIntervalPicker.setDateInterval(DEFAULT_PERIOD);
		dateIntervalPicker.setOnDateSelectionChangeListener(new DateSelectionListener() {
			@Override
			public void onDateSelectionChanged(DateInterval newDateInterval) {
				loadList();
			}
		});

		loadList();
	}
}

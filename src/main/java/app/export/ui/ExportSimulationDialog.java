/*
 * Dialog that previews an export as a table. It asks the selected ExImportBase item to write a CSV
 * into the cache directory, reads the file back and shows it through SimulationTableAdapter.
 * Loading runs in SimulationLoadTask off the UI thread, starting when the dialog is shown and
 * again on each date interval change. The task fills its own row and width lists, and only after
 * it finishes are they copied into simulationRows and columnWidths, from which the adapter is
 * rebuilt. The zoom buttons change a stored text-size setting and rebuild the adapter so the rows
 * pick up the new size.
 */
package app.export.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.dateintervalpicker.DateIntervalPicker;
import com.brideto.commonslib.view.ButtonWithScaledImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.devices.printing.ContextManager;
import app.devices.printing.DateInterval;
import org.supercsv.io.CsvMapReader;
import org.supercsv.prefs.CsvPreference;
import dateinterval.DateSelectionListener;
import app.exchange.ExImportBase;
import app.model.ExportFormat;
import app.model.Setting;
import app.ui2.ImmersiveDialog;
import app.ui2.ToastHelper;

public class ExportSimulationDialog extends ImmersiveDialog {
	private TextView titleView;
	private DateIntervalPicker dateIntervalPicker;
	private TextView infoText;
	private TextView noDataMessage;
	private ButtonWithScaledImage zoomInButton;
	private ButtonWithScaledImage zoomOutButton;
	private ListView resultListView;
	private View progressBox;
	private ButtonWithScaledImage closeButton;

	private ExImportBase selectedItem = null;
	/**
	 * Row 0 holds the CSV header and later rows hold the values; each entry is a String array with
	 * one cell per column.
	 */
	private List simulationRows = null;
	/**
	 * Widest cell per column, counted in characters, header included.
	 */
	private int[] columnWidths = null;

	public ExportSimulationDialog(Context context) {
		super(context);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_export_simulation);

		titleView = findViewById(R.id.titleTextView);
		dateIntervalPicker = findViewById(R.id.dateIntervalPicker);
		infoText = findViewById(R.id.infoText);
		noDataMessage = findViewById(R.id.noDataMessage);
		zoomInButton = findViewById(R.id.zoomInBtn);
		zoomOutButton = findViewById(R.id.zoomOutBtn);
		resultListView = findViewById(R.id.resultListView);
		progressBox = findViewById(R.id.progressBox);
		closeButton = findViewById(R.id.closeBtn);

		progressBox.setVisibility(View.GONE);
		setInfoText(null);
		
		dateIntervalPicker.setOnDateSelectionChangeListener(new DateSelectionListener() {
			@Override
			public void onDateSelectionChanged(DateInterval actualDateInterval) {
				startLoading();
			}
		});

		zoomInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Text size is applied only when a row view is created, so a new adapter is needed
				// before the change shows.
				Setting.ACCOUNTING_SIMULATION_TEXTSIZE.setIntValue(Setting.ACCOUNTING_SIMULATION_TEXTSIZE.getIntValue() + 1);
				updateAdapter();
			}
		});

		zoomOutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Setting.ACCOUNTING_SIMULATION_TEXTSIZE.setIntValue(Setting.ACCOUNTING_SIMULATION_TEXTSIZE.getIntValue() - 1);
				updateAdapter();
			}
		});

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
	}

	/**
	 * A new adapter also measures its character width again, so it matches the current text size.
	 */
	private void updateAdapter() {
		SimulationTableAdapter adapter = new SimulationTableAdapter(getContext(), simulationRows, columnWidths);
		resultListView.setAdapter(adapter);
	}

	private void startLoading() {
		SimulationLoadTask task = new SimulationLoadTask();
		task.execute(new Void[0]);
	}

	/**
	 * Must be set before show(); without an item the load task returns at once and the table keeps
	 * its previous contents.
	 */
	public void setSelectedItem(ExImportBase selectedItem) {
		this.selectedItem = selectedItem;
	}

	public void setInfoText(String info) {
		if(info != null && info.length() > 0) {
			// Height is set to 0 rather than hiding the view, which collapses it while it stays in
			// the layout.
			infoText.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			infoText.setText(info);
		} else {
			infoText.getLayoutParams().height = 0;
			infoText.setText("");
		}
	}

	public void setTitleText(String title) {
		titleView.setText(title);
	}

	@Override
	public void show() {
		super.show();
		startLoading();
	}

	private class SimulationLoadTask extends AsyncTask {
		private List loadedRows = null;
		private int[] loadedWidths = null;

		/**
		 * Returns null on success or when no item is set, and an error text otherwise; that text
		 * is shown as a toast.
		 */
		protected String loadSimulationRows(Void... params) {
			if(selectedItem == null) {
				return null;
			}
			selectedItem.setSelected(true);

			String tempDirectory = ContextManager.getContext().getCacheDir().getAbsolutePath();
			selectedItem.exportData(tempDirectory, ExportFormat.CSV, dateIntervalPicker.getDateInterval(), false);
			loadedRows = new ArrayList<>();

			FileInputStream fileInputStream = null;
			CsvMapReader csvReader = null;
			try {
				// The name is built from the same format and interval as the export, so the file
				// just written is the one opened.
				File dataFile = new File(tempDirectory + File.separator + selectedItem.buildFileName(ExportFormat.CSV, dateIntervalPicker.getDateInterval()));
				fileInputStream = new FileInputStream(dataFile);
				InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, "ISO-8859-1");

				// A reader that reports nothing ready to read is treated as an internal error.
				if(inputStreamReader.ready() == false) {
					inputStreamReader.close();
					return getContext().getString(R.string.txt_internalError);
				}

				// The Excel north-Europe preference reads semicolon-separated values;
				// getHeader(true) takes the first line as the column names.
				csvReader = new CsvMapReader(inputStreamReader, CsvPreference.EXCEL_NORTH_EUROPE_PREFERENCE);

				String[] columnNames = csvReader.getHeader(true);
				loadedRows.add(columnNames);
				loadedWidths = new int[columnNames.length];
				for(int i = 0; i < columnNames.length; i++) {
					// Example: the header "Amount" gives 6, and a later value "1234,00" raises it
					// to 7.
					loadedWidths[i] = columnNames[i].length();
				}

				Map values;
				String[] valueArray;
				do {
					values = csvReader.read(columnNames);
					if(values == null) {
						break;
					}
					valueArray = new String[columnNames.length];
					for(int i = 0; i < columnNames.length; i++) {
						// Missing cells become empty strings, so the width count and the table
						// never see null.
						valueArray[i] = values.get(columnNames[i]) == null ? "" : (String) values.get(columnNames[i]);
						loadedWidths[i] = Math.max(loadedWidths[i], valueArray[i].length());
					}

					loadedRows.add(valueArray);
				} while(true);

				// The temporary file is deleted only on success; after an exception it stays in
				// the cache directory.
				dataFile.delete();
				return null;
			} catch(Exception e) {
				return getContext().getString(R.string.txt_internalError) + "\n" + e.getClass().toString() + " " + e.getMessage();
			} finally {
				try {
					// Closing the CSV reader also closes the stream beneath it, so the file stream
					// is closed directly only when no reader was created.
					if(csvReader != null) {
						csvReader.close();
					} else if(fileInputStream != null) {
						fileInputStream.close();
					}
				} catch(IOException ignored) {
				}
			}
		}

		protected void showResult(String errorMessage) {
			super.onPostExecute(errorMessage);
			
			progressBox.setVisibility(View.GONE);

			// loadedRows is null only when no item was set; after a failure partway through
			// reading, it holds the rows read so far, and those are still shown.
			if(loadedRows != null) {
				simulationRows = loadedRows;
				if(loadedWidths != null) {
					columnWidths = loadedWidths;
				}
			}

			if(errorMessage != null && errorMessage.length() > 0) {
				ToastHelper.showMessageText(getContext(), errorMessage);
			}
			updateAdapter();
			// The no-data message expands when the list has no rows at all, not even a header.
			if(simulationRows == null || simulationRows.size() == 0) {
				noDataMessage.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			} else {
				noDataMessage.getLayoutParams().height = 0;
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadSimulationRows((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showResult((String) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBox.setVisibility(View.VISIBLE);
		}
	}	
}

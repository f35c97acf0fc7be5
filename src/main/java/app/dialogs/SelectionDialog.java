/*
 * Presents a filterable list in a dialog from which the user picks one entry, or several in
 * multi-select mode, and reports the outcome through a result code plus the selected position or
 * items. Callers configure it through the setters, attach the list with setAdapter, call show and
 * read getResultCode, getSelectedItem or getSelectedItems after it closes. Text typed, scanned by
 * the camera barcode scanner or read from an NFC tag goes into the search field, whose watcher
 * filters the adapter; in single-select mode a search leaving one entry selects it and closes the
 * dialog.
 */
package app.dialogs;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideto.cashbox.model.devices.barcodescanner.BarcodeScanner;
import com.brideto.cashbox.model.devices.barcodescanner.BarcodeScannerDriverCamera;
import com.brideto.cashbox.model.devices.barcodescanner.BarcodeScannerFactory;
import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextImproved;
import com.brideto.devicedriverlib.nfcsensor.NfcSensorDriver;
import com.brideto.devicedriverlib.nfcsensor.NfcSensorDriverFactory;

import app.model.LicenseManager;
import app.model.Setting;
import services.AppServiceLocator;
import app.ui2.ImmersiveDialog;
import app.ui2.ToastHelper;
import app.ui2.UiUtils;
import app.util.Message;

import java.util.Objects;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SelectionDialog extends ImmersiveDialog {
	private final View contentContainer;
	private final View outerContainer;
	private final TextView titleView;
	private final View searchBox;
	private final EditTextImproved searchEdit;
	private final TextView messageView;
	private final ListView listView;
	private final View shadowView;
	private final View buttonBox;
	private final ButtonWithScaledImage closeButton;
	private final ButtonWithScaledImage additionalButton;
	private final ButtonWithScaledImage additionalButton2;
	private final ButtonWithScaledImage selectNoneButton;
	private final ButtonWithScaledImage selectInverseButton;
	private final ButtonWithScaledImage selectAllButton;
	/**
	 * Shared by the text watcher and the key handlers so a pending delayed search can be cancelled
	 * and run at once instead.
	 */
	private final Runnable searchRunnable;

	private boolean searchEnabled = true;
	private boolean multiSelect = false;
	private boolean autoSelectSingle = true;
	private boolean hideList = false;
	private boolean confirmEnabled = false;
	/**
	 * Items checked in multi-select mode, kept as items rather than positions so they survive
	 * filtering; applyFilter and confirmSelection copy the ListView's checked state into it.
	 */
	private final Set selectedItems = new HashSet<>();
	/**
	 * Index into the adapter's current, possibly filtered, list; stays negative until a selection
	 * is made, which makes getSelectedItem return null.
	 */
	private int selectedPosition = AdapterView.INVALID_POSITION;
	// 0 = kein Ergebnis, 1 = abgebrochen, 2 = Element ausgewählt, 3/4 = Zusatzknopf 1/2
	private int resultCode = 0;
	/**
	 * Created in show and stopped in dismiss; stays null when show does not start NFC listening.
	 */
	private NfcSensorDriver nfcSensor = null;

	/**
	 * Constructor
	 *
	 * @param context {@code Context} to use
	 */
	public SelectionDialog(final Context context) {
		super(context);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.fragment_selection_dialog);

		contentContainer = this.findViewById(R.id.contentContainer);
		outerContainer = this.findViewById(R.id.outerContainer);
		titleView = this.findViewById(R.id.titleTextView);

		searchBox = this.findViewById(R.id.searchBox);
		searchEdit = this.findViewById(R.id.searchEditText);
		View clearSearchButton = this.findViewById(R.id.clearSearchBtn);
		ButtonWithScaledImage barcodeButton = this.findViewById(R.id.barcodeScanSearchBtn);

		messageView = this.findViewById(R.id.messageTextView);
		listView = this.findViewById(R.id.selectionListView);

		shadowView = this.findViewById(R.id.shadow);
		buttonBox = this.findViewById(R.id.buttonBox);
		closeButton = this.findViewById(R.id.closeBtn);
		additionalButton = this.findViewById(R.id.additionalBtn);
		additionalButton2 = this.findViewById(R.id.additionalBtn2);
		selectNoneButton = this.findViewById(R.id.selectNoneBtn);
		selectInverseButton = this.findViewById(R.id.selectInverseBtn);
		selectAllButton = this.findViewById(R.id.selectAllBtn);

		// Taps on the outer content area confirm the selection, but only after
		// setConfirmEnabled(true).
		contentContainer.setOnClickListener(v -> onConfirmClick(v));

		clearSearchButton.setOnClickListener(v -> onClearSearchClick(v));
		// In the layout editor preview no scanner is queried, so the barcode button is simply
		// shown.
		if (contentContainer.isInEditMode()) {
			barcodeButton.setVisibility(View.VISIBLE);
		} else {
			final BarcodeScanner barcodeScanner = BarcodeScannerFactory.getScanner();
			// Only a camera scanner gets an on-screen trigger; for any other scanner type the
			// button is removed from the layout.
			if (barcodeScanner instanceof BarcodeScannerDriverCamera) {
				barcodeButton.setVisibility(View.VISIBLE);
				barcodeButton.setOnClickListener(v -> startBarcodeScan(barcodeScanner, v));
			} else {
				barcodeButton.setVisibility(View.GONE);
			}
		}

		closeButton.setOnClickListener(v -> onCloseClick(v));
		additionalButton.setVisibility(View.GONE);
		additionalButton.setOnClickListener(v -> onAdditionalClick(v));
		additionalButton2.setVisibility(View.GONE);
		additionalButton2.setOnClickListener(v -> onAdditional2Click(v));
		selectNoneButton.setOnClickListener(v -> onSelectNoneClick(v));
		selectInverseButton.setOnClickListener(v -> onSelectInverseClick(v));
		selectAllButton.setOnClickListener(v -> onSelectAllClick(v));

		listView.setOnItemClickListener(this::onItemClick);
		searchRunnable = this::runSearch;
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Cancels any search still waiting, so only the last change in a burst of typing
				// runs a filter.
				searchEdit.removeCallbacks(searchRunnable);
				// Typed text waits 800 ms before filtering; programmatic changes (clear button,
				// barcode, NFC, setSearchText) clear searchAllowed first and so filter
				// immediately, and the flag is then reset so the next typed change is delayed
				// again.
				if (searchAllowed) {
					searchEdit.postDelayed(searchRunnable, 800);
				} else {
					searchRunnable.run();
				}
				setSearchAllowed(true);
			}
		});
		searchEdit.setOnKeyListener((v, keyCode, event) -> onSearchKey(v, keyCode, event));
		searchEdit.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));

		titleView.setVisibility(View.GONE);
		messageView.setVisibility(View.GONE);

		// Applies single-select defaults: single choice mode, hidden select buttons and the cancel
		// label on the close button.
		setMultiSelect(false);
	}

	private void runSearch() {
		// Filtering needs the adapter's own filter method, so other adapter types are left
		// unfiltered.
		if (listView.getAdapter() instanceof SelectionListAdapter) {
			this.applyFilter(searchEdit.getText().toString());
		}
	}

	private boolean onSearchKey(@SuppressWarnings("unused") final View v, @SuppressWarnings("unused") final int keyCode, final KeyEvent keyEvent) {
		// Enter runs the pending search now rather than after the delay, then tries to pick the
		// sole remaining entry; the returned flag tells the view whether the key was consumed.
		if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
			searchEdit.removeCallbacks(searchRunnable);
			searchRunnable.run();
			return this.selectIfUnique();
		}
		return false;
	}

	private boolean onEditorAction(@SuppressWarnings("unused") final TextView v, final int actionId, @SuppressWarnings("unused") final KeyEvent keyEvent) {
		// Same handling as Enter in the key listener, for soft keyboards that send Done or Go.
		if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
			searchEdit.removeCallbacks(searchRunnable);
			searchRunnable.run();
			return this.selectIfUnique();
		}
		return false;
	}

	private void startBarcodeScan(final BarcodeScanner barcodeScanner, @SuppressWarnings("unused") final View v) {
		// The scanned code comes back through barcodeCallback.
		barcodeScanner.triggerScan(findOwnerActivity(), barcodeCallback);
	}

	private void onCloseClick(@SuppressWarnings("unused") final View v) {
		// Does not simply cancel: in single-select mode with exactly one entry and auto-select on,
		// it picks that entry.
		confirmSelection();
	}

	private void onAdditionalClick(@SuppressWarnings("unused") final View v) {
		this.setResultCode(3);
		this.dismiss();
	}

	private void onAdditional2Click(@SuppressWarnings("unused") final View v) {
		this.setResultCode(4);
		this.dismiss();
	}

	private void onSelectNoneClick(@SuppressWarnings("unused") final View v) {
		// The select buttons change only the ListView's checked state; selectedItems is brought in
		// line with it when filtering or confirming.
		for (int i = 0; i < listView.getCount(); i++) {
			listView.setItemChecked(i, false);
		}
	}

	private void onSelectInverseClick(@SuppressWarnings("unused") final View v) {
		for (int i = 0; i < listView.getCount(); i++) {
			listView.setItemChecked(i, !listView.isItemChecked(i));
		}
	}

	private void onSelectAllClick(@SuppressWarnings("unused") final View v) {
		for (int i = 0; i < listView.getCount(); i++) {
			listView.setItemChecked(i, true);
		}
	}

	private void onItemClick(@SuppressWarnings("unused") final AdapterView a, @SuppressWarnings("unused") final View sender, final int index, @SuppressWarnings("unused") final long id) {
		// In multi-select mode the ListView has already toggled the row's check when this runs, so
		// the item is added or removed to match and the adapter is refreshed so checkboxes redraw.
		// In single-select mode a click picks the row and closes with result code 2.
		final BaseAdapter adapter = (BaseAdapter) listView.getAdapter();
		if (multiSelect) {
			if (listView.isItemChecked(index)) {
				selectedItems.add(listView.getItemAtPosition(index));
			} else {
				selectedItems.remove(listView.getItemAtPosition(index));
			}
			adapter.notifyDataSetChanged();
		} else {
			selectedPosition = index;
			selectedItems.clear();
			this.setResultCode(2);
			this.dismiss();
		}
	}

	/**
	 * Returns true when it handled the search itself. Example: single-select with hideList and
	 * three matches shows not found, as do zero matches; exactly one match selects position 0 and
	 * closes with result code 2. Two or more matches with a visible list return false, leaving the
	 * choice to the user.
	 */
	private boolean selectIfUnique() {
		if (!multiSelect) {
			final int listItemCount = listView.getAdapter().getCount();
			if (listItemCount == 0 || (listItemCount > 1 && hideList)) {
				AppServiceLocator.getInstance().signalError();
				ToastHelper.showMessageWithDuration(getContext(), R.string.lbl_notFound, 900);
				return true;
			} else if (listItemCount == 1) {
				AppServiceLocator.getInstance().signalSuccess();
				selectedPosition = 0;
				selectedItems.clear();
				this.setResultCode(2);
				this.dismiss();
				return true;
			}
		}
		return false;
	}

	private void setResultCode(final int i) {
		resultCode = i;
	}

	private void applyFilter(final String filterText) {
		final Adapter adapter = listView.getAdapter();
		// Local copy of the flag, handed to the adapter's filter.
		final boolean hideList = this.hideList;
		if (adapter instanceof SelectionListAdapter) {
			final SelectionListAdapter selectionAdapter = (SelectionListAdapter) adapter;
			// Before filtering, checked positions are turned into items, because positions are
			// only valid for the current list contents.
			if (multiSelect) {
				final SparseBooleanArray checkedPositions = listView.getCheckedItemPositions();
				for (int i = 0; i < checkedPositions.size(); i++) {
					final Object item = adapter.getItem(checkedPositions.keyAt(i));
					if (checkedPositions.valueAt(i)) {
						selectedItems.add(item);
					} else {
						selectedItems.remove(item);
					}
				}
			}
			selectionAdapter.filter(filterText, hideList);
			// After filtering the old checked positions point at other rows, so all are cleared
			// and every row whose item equals a remembered item is checked again. Example: items
			// A, B, C with B checked; filtering to B, C moves B to position 0, which is
			// re-checked.
			listView.clearChoices();
			for (Object selectedItem : selectedItems) {
				for (int i = 0; i < adapter.getCount(); i++) {
					if (Objects.equals(selectedItem, adapter.getItem(i))) {
						listView.setItemChecked(i, true);
					}
				}
			}
		}
	}

	/**
	 * übernimmt die Auswahl und schließt den Dialog; bei Einzelauswahl mit genau einem Eintrag
	 * wird dieser ausgewählt, sofern die automatische Auswahl aktiv ist
	 */
	private void confirmSelection() {
		// In multi-select mode the checked state is merged into selectedItems and the dialog
		// closes with result code 1, so callers read getSelectedItems rather than the code for the
		// choice.
		if (multiSelect) {
			final SparseBooleanArray checkedPositions = listView.getCheckedItemPositions();
			for (int i = 0; i < checkedPositions.size(); i++) {
				final int position = checkedPositions.keyAt(i);
				final Object item = listView.getAdapter().getItem(position);
				// The sparse array also holds rows that were unchecked, with value false, so those
				// items are removed.
				if (checkedPositions.get(position)) {
					selectedItems.add(item);
				} else {
					selectedItems.remove(item);
				}
			}
		} else if (listView.getAdapter().getCount() == 1 && autoSelectSingle) {
			selectedPosition = 0;
			selectedItems.clear();
			this.setResultCode(2);
			this.dismiss();
			return;
		}
		// Reached in multi-select mode and whenever single-select did not auto-pick an entry.
		this.setResultCode(1);
		this.dismiss();
	}

	/**
	 * Cleared before each programmatic change of the search text so that change filters without
	 * the 800 ms delay; the text watcher sets it back to true.
	 */
	private boolean searchAllowed = true;

	private void onConfirmClick(@SuppressWarnings("unused") final View v) {
		if (confirmEnabled) {
			confirmSelection();
		}
	}

	private void onClearSearchClick(@SuppressWarnings("unused") final View v) {
		setSearchAllowed(false);
		// Triggers the text watcher, which filters at once because searchAllowed was just cleared.
		searchEdit.setText("");
	}

	private void setSearchAllowed(final boolean allowed) {
		searchAllowed = allowed;
	}

	/**
	 * setzt das Icon für den Zusatzknopf
	 *
	 * @param iconDrawable Drawable
	 */
	public void setAdditional2Icon(final Drawable iconDrawable) {
		additionalButton2.setDrawables(iconDrawable, null, null, null);
	}

	/**
	 * setzt den Text für den Zusatzknopf
	 * Wird null oder "" für text übergeben, wird der Zusatzknopf ausgeblendet
	 *
	 * @param text String
	 */
	public void setAdditional2Text(final String text) {
		additionalButton2.setText(text);
		if (text != null && text.length() > 0) {
			additionalButton2.setVisibility(View.VISIBLE);
		} else {
			additionalButton2.setVisibility(View.GONE);
		}
	}

	/**
	 * setzt das Icon für den Zusatzknopf
	 *
	 * @param iconDrawable Drawable
	 */
	public void setAdditionalIcon(final Drawable iconDrawable) {
		additionalButton.setDrawables(iconDrawable, null, null, null);
	}

	/**
	 * setzt den Text für den Zusatzknopf
	 * Wird null oder "" für text übergeben, wird der Zusatzknopf ausgeblendet
	 *
	 * @param text String
	 */
	public void setAdditionalText(final String text) {
		additionalButton.setText(text);
		if (text != null && text.length() > 0) {
			additionalButton.setVisibility(View.VISIBLE);
		} else {
			additionalButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * setter
	 *
	 * @param resId int
	 */
	public void setCloseText(final int resId) {
		closeButton.setText(resId);
	}

	/**
	 * setter
	 *
	 * @param confirmEnabled boolean
	 */
	public void setConfirmEnabled(final boolean confirmEnabled) {
		this.confirmEnabled = confirmEnabled;
	}

	/**
	 * setter
	 *
	 * @param flag boolean
	 */
	public void setAutoSelectSingleFlag(final boolean flag) {
		this.autoSelectSingle = flag;
	}

	/**
	 * setter
	 *
	 * @param filterEnabled boolean
	 */
	public void setFilterEnabled(final boolean filterEnabled) {
		final ListAdapter adapter = listView.getAdapter();
		if (adapter instanceof SelectionListAdapter) {
			((SelectionListAdapter) adapter).setDeleteVisible(filterEnabled);
		}
	}

	/**
	 * stellt die Position des Dialogs ein, und zwar Offset in Pixeln zum rechten unteren Rand des Bildschirms
	 *
	 * @param xOffset int
	 * @param yOffset int
	 */
	public void setPositionOffset(final int xOffset, final int yOffset) {
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) outerContainer.getLayoutParams();
		// Drops centering so the bottom and right alignment rules take effect.
		p.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
		p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		final Point size = UiUtils.getScreenSize(this.getContext());
		// Margins are measured from the screen edges, so the container's bottom-right corner lands
		// at the given point. Example: on a 1920x1080 screen, offsets (1500, 900) give a right
		// margin of 420 and a bottom margin of 180.
		p.bottomMargin = size.y - yOffset;
		p.rightMargin = size.x - xOffset;
		outerContainer.setLayoutParams(p);
	}

	/**
	 * stellt die Position des Dialogs ein, und zwar die Randabstände von oben links in Pixeln zum übergeordneten Fenster
	 *
	 * @param leftMargin int
	 * @param topMargin  int
	 */
	public void setTopLeftMargins(final int leftMargin, final int topMargin) {
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) outerContainer.getLayoutParams();
		// With centering removed and no alignment rule added, the container sits at the
		// RelativeLayout default of top-left, shifted by the margins.
		p.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
		p.topMargin = topMargin;
		p.leftMargin = leftMargin;
		outerContainer.setLayoutParams(p);
	}

	/**
	 * setter
	 *
	 * @param flag boolean
	 */
	public void setDimBackground(final boolean flag) {
		if (flag) {
			// Resolves the theme attribute to a drawable resource id, so the dim colour follows
			// the current theme.
			contentContainer.setBackground(
					getContext().getDrawable(UiUtils.getThemeResourceId(getContext(), R.attr.dialogDimBackgroundColor)));
		} else {
			contentContainer.setBackground(null);
		}
	}

	/**
	 * setzt den Adapter für die ListView
	 *
	 * @param listAdapter ListAdapter
	 */
	public void setAdapter(final ListAdapter listAdapter) {
		listView.setAdapter(listAdapter);
		// Reapplied because checkbox visibility lives on the adapter; then the current search text
		// is applied to the new adapter, and the search box is shown only if this adapter can
		// filter.
		this.setMultiSelect(multiSelect);
		this.applyFilter(searchEdit.getText().toString());
		setSearchBoxVisible(searchEnabled);
	}

	/**
	 * setzt einen Separator zwischen den Auswahllisteneinträgen
	 *
	 * @param drawable Drawable
	 * @param height   int
	 */
	public void setDivider(final Drawable drawable, final int height) {
		listView.setDivider(drawable);
		listView.setDividerHeight(height);
	}

	public void setMessage(final int resId) {
		if (resId != 0) {
			messageView.setText(resId);
			messageView.setVisibility(View.VISIBLE);
		} else {
			messageView.setVisibility(View.GONE);
		}
	}

	/**
	 * setter
	 *
	 * @param msgText CharSequence
	 */
	public void setMessageText(final CharSequence msgText) {
		if (msgText != null && msgText.length() > 0) {
			messageView.setText(msgText);
			messageView.setVisibility(View.VISIBLE);
		} else {
			messageView.setVisibility(View.GONE);
		}
	}

	/**
	 * setter
	 *
	 * @param minHeight int Höhe in dp
	 */
	public void setContainerMinHeight(final int minHeight) {
		// Converted from dp to pixels.
		outerContainer.setMinimumHeight(UiUtils.dpToPixels(this.getContext(), minHeight));
	}

	/**
	 * setter
	 *
	 * @param width int Breite in dp
	 */
	public void setContainerWidth(final int width) {
		outerContainer.getLayoutParams().width = UiUtils.dpToPixels(this.getContext(), width);
	}

	/**
	 * setter
	 *
	 * @param multiSelect boolean
	 */
	public void setMultiSelect(final boolean multiSelect) {
		this.multiSelect = multiSelect;
		if (multiSelect) {
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			// Rows must not take focus, so that row clicks reach the ListView and toggle the
			// checks.
			listView.setItemsCanFocus(false);
			closeButton.setText(R.string.lbl_close);
		} else {
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			setSelectButtonsVisible(false);
			closeButton.setText(R.string.lbl_cancel);
		}
		final ListAdapter adapter = listView.getAdapter();
		// Only these two adapter types can show checkboxes; other adapters are left as they are.
		if (adapter instanceof SelectionListAdapter) {
			((SelectionListAdapter) adapter).setCheckboxVisible(this.multiSelect);
		} else if (adapter instanceof CheckableListAdapter) {
			((CheckableListAdapter) adapter).setCheckboxVisible(this.multiSelect);
		}
	}

	@Override
	public void dismiss() {
		super.dismiss();
		// Stops the NFC listening begun in show; null when show did not start it.
		if (nfcSensor != null) {
			nfcSensor.stopListening(this.findOwnerActivity(), nfcCallback);
		}
	}

	/**
	 * setzt den Inhalt des Suchfeldes
	 *
	 * @param text String
	 */
	public void setSearchText(final String text) {
		// Filters immediately instead of after the typing delay.
		searchAllowed = false;
		searchEdit.setText(text);
	}

	/**
	 * setzt das eine vorselektierte Element
	 *
	 * @param item Object
	 */
	public void setSelectedItem(final Object item) {
		Adapter adapter;
		int selectedPos = AdapterView.INVALID_POSITION;
		if (item != null) {
			adapter = listView.getAdapter();
			// The loop does not stop at a match, so if several entries equal item the last one
			// wins; with no match or a null item the position stays INVALID_POSITION.
			for (int i = 0; i < adapter.getCount(); i++) {
				if (item.equals(adapter.getItem(i))) {
					selectedPos = i;
				}
			}
		}
		selectedPosition = selectedPos;
		listView.setItemChecked(selectedPos, true);
	}

	/**
	 * setter
	 * Setzt die anfänglich selektierten Elemente.
	 *
	 * @param items List mit Items zum selektieren.
	 */
	public void setSelectedItems(final List items) {
		// Reads the current adapter, so this must follow setAdapter; only rows whose items are in
		// the list get checked, and rows already checked stay checked.
		selectedItems.clear();
		selectedItems.addAll(items);

		Adapter adapter = listView.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (selectedItems.contains(adapter.getItem(i))) {
				listView.setItemChecked(i, true);
			}
		}
		((BaseAdapter) adapter).notifyDataSetChanged();
	}

	/**
	 * setzt das eine vorselektierte Element
	 *
	 * @param pos int
	 */
	public void setSelectedPosition(final int pos) {
		// The position is taken as given, with no range check here.
		selectedPosition = pos;
		listView.setItemChecked(pos, true);
	}

	/**
	 * setzt das Icon für den Titel
	 *
	 * @param iconDrawable Drawable
	 */
	public void setTitleIcon(final Drawable iconDrawable) {
		titleView.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);
	}

	/**
	 * setter
	 *
	 * @param visible boolean
	 */
	public void setCloseVisible(final boolean visible) {
		if (visible) {
			closeButton.setVisibility(View.VISIBLE);
		} else {
			closeButton.setVisibility(View.GONE);
		}
	}

	/**
	 * setter
	 *
	 * @param visible boolean
	 */
	public void setSearchBoxVisible(final boolean visible) {
		searchEnabled = visible;
		final ListAdapter listAdapter = listView.getAdapter();

		// The search box only serves an adapter that can filter, so it stays hidden for other
		// adapters even when requested.
		if (searchEnabled && listAdapter instanceof SelectionListAdapter) {
			searchBox.setVisibility(View.VISIBLE);
			searchEdit.clearFocus();
		} else {
			searchBox.setVisibility(View.GONE);
		}
	}

	public void setSelectButtonsVisible(final boolean visible) {
		if (visible) {
			selectAllButton.setVisibility(View.VISIBLE);
			selectInverseButton.setVisibility(View.VISIBLE);
			selectNoneButton.setVisibility(View.VISIBLE);
		} else {
			selectAllButton.setVisibility(View.GONE);
			selectInverseButton.setVisibility(View.GONE);
			selectNoneButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.setResultCode(1);
		this.dismiss();
	}

	/**
	 * den Titel anzeigen
	 *
	 * @param title CharSequence
	 */
	@Override
	public void setTitle(final CharSequence title) {
		titleView.setText(title);
		titleView.setVisibility(View.VISIBLE);
	}

	@Override
	public void show() {
		// The button bar and its shadow appear only if at least one button is visible, so button
		// visibility must be set before show.
		if (closeButton.getVisibility() == View.VISIBLE ||
				additionalButton.getVisibility() == View.VISIBLE ||
				additionalButton2.getVisibility() == View.VISIBLE ||
				selectNoneButton.getVisibility() == View.VISIBLE ||
				selectInverseButton.getVisibility() == View.VISIBLE ||
				selectAllButton.getVisibility() == View.VISIBLE) {
			buttonBox.setVisibility(View.VISIBLE);
			shadowView.setVisibility(View.VISIBLE);
		} else {
			buttonBox.setVisibility(View.GONE);
			shadowView.setVisibility(View.GONE);
		}

		super.show();

		// NFC tag input starts only from a certain licensed version onward; the driver type and
		// address come from settings.
		if (LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_4)) {
			nfcSensor = NfcSensorDriverFactory.createDriver(
					Setting.NFCSENSOR_DRIVER_TYPE.getValue(),
					Setting.NFCSENSOR_DRIVER_ADDRESS.getValue());
			nfcSensor.startListening(this.findOwnerActivity(), nfcCallback);
		}
	}

	public int getResultCode() {
		return resultCode;
	}


	/**
	 * gibt das eine selektierte Element zurueck
	 *
	 * @return Object
	 */
	public Object getSelectedItem() {
		// The position is resolved against the adapter's current, possibly filtered, contents.
		if (selectedPosition < 0) {
			return null;
		} else {
			return listView.getAdapter().getItem(selectedPosition);
		}
	}

	/**
	 * gibt die selektierten Einträge zurück
	 *
	 * @return List
	 */
	public List getSelectedItems() {
		// Returns a new list, so callers can change it without affecting the dialog.
		return new ArrayList(selectedItems);
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	//metode para definir campo de lista visible o no visible
	public void setHideList(boolean status) {
		this.hideList = status;
		if (status) {
			// A zero height keeps the list filtering but unseen; selectIfUnique then treats more
			// than one match as not found.
			listView.getLayoutParams().height =  0;
		} else {
			listView.getLayoutParams().height =  ViewGroup.LayoutParams.WRAP_CONTENT;

		}
	}

	private final BarcodeScanner.ResultListener barcodeCallback = new BarcodeScanner.ResultListener() {
		@Override
		public void onResult(final String barcode) {
			// Signals success for the scan, then takes the same path as typed input but without
			// the delay, moving the cursor to the end before trying to pick a unique match.
			AppServiceLocator.getInstance().signalSuccess();
			setSearchAllowed(false);
			searchEdit.setText(barcode);
			searchEdit.setSelection(searchEdit.getText().length(), searchEdit.getText().length());
			selectIfUnique();
		}

	};

	private final NfcSensorDriver.NfcTagListener nfcCallback = new NfcSensorDriver.NfcTagListener() {
		@Override
		public void onTagDetected(final String data, final Message status) {
			// A problem that is not an error both shows the toast and still fills the search
			// field; only errors are kept out of it.
			if (status.isProblem()) {
				ToastHelper.showStatus(getContext(), status);
			}
			if (!status.isError()) {
				setSearchAllowed(false);
				searchEdit.setText(data);
				searchEdit.setSelection(searchEdit.getText().length(), searchEdit.getText().length());
				selectIfUnique();
			}
		}

		@Override
		public void onReaderStatusChanged(final boolean connected) {

		}

	};

}

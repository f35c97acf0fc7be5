/*
 * Binds a list of ExImportBase items to recycled row views showing title, status text, a selection
 * checkbox, a status icon and an optional help button. The mode chosen at construction decides
 * which help text a row offers: 1 uses getHelpText, 2 uses getImportHelpText, and any other value
 * shows no help button. Tapping help opens that text in an HTML dialog.
 */
package app.export.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import java.util.List;

import app.exchange.ExImportBase;
import app.ui2.HtmlDialogs;

public class EximportListAdapter extends BaseAdapter {
	private Context context = null;
	private List items = null;
	private LayoutInflater inflater = null;
	private int mode = 0;
	
	public EximportListAdapter(Context context, List items, int mode) {
		this.context = context;
		this.items = items;
		this.inflater = LayoutInflater.from(context);
		this.mode = mode;
	}

	/**
	 * Typed access for callers; throws ClassCastException if the element at that index is not an
	 * ExImportBase.
	 */
	public ExImportBase getItemAt(int index) {
		return (ExImportBase)items.get(index);
	}

	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int index) {
		return items.get(index);
	}

	@Override
	public long getItemId(int index) {
		return 0;
	}

	@Override
	public View getView(int index, View researchedView, ViewGroup parent) {
		View listItemView;
		
		// A recycled row is reused when one is passed in, so every field below must be set again
		// on each bind.
		if(researchedView == null) {
			listItemView = inflater.inflate(R.layout.fragment_eximportpopup_listitem, parent, false);
		} else {
			listItemView = researchedView;
		}

		TextView textView = listItemView.findViewById(R.id.eximportItemDescriptionText);
		textView.setText( ((ExImportBase) items.get(index)).getTitle() );

		textView = listItemView.findViewById(R.id.eximportItemStatusText);
		textView.setText( ((ExImportBase) items.get(index)).getStatusMessage().getText() );

		CheckBox checkBox = listItemView.findViewById(R.id.eximportCheckBox);
		checkBox.setChecked( ((ExImportBase) items.get(index)).isSelected() );
		
		// The icon is shown only for items whose status message does not report success.
		if( ((ExImportBase) items.get(index)).getStatusMessage().isSuccess()) {
			(listItemView.findViewById(R.id.statusIcon)).setVisibility(View.GONE);
    
		} else {
			(listItemView.findViewById(R.id.statusIcon)).setVisibility(View.VISIBLE);
    	}
		
		final ImageView helpButton = listItemView.findViewById(R.id.exportItemHelpBtn);
		// Hidden before the mode check, so a recycled row never keeps the help button of the item
		// it showed before.
		helpButton.setVisibility(View.GONE);
		if(mode == 1) {
			if(((ExImportBase) items.get(index)).getHelpText() != null) {
				showHelpButton(helpButton, ((ExImportBase) items.get(index)).getHelpText());
			}
		} else if(mode == 2) {
			if(((ExImportBase) items.get(index)).getImportHelpText() != null) {
				showHelpButton(helpButton, ((ExImportBase) items.get(index)).getImportHelpText());
			}
		}
		
		 
		return listItemView;
	}
	
	
	private void copyToClipboard(String url, View view) {
		HtmlDialogs.showHtmlDialog(context, url);
	}

	private void showHelpButton(final ImageView helpBtn, final String helpUrl) {
		helpBtn.setVisibility(View.VISIBLE);
		// The listener is replaced on every bind, so a tap always opens the text of the item now
		// in the row.
		helpBtn.setOnClickListener(view -> copyToClipboard(helpUrl, view) );
	}
}

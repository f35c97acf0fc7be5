/*
 * List adapter for the preconfigured tare entries, parsed from a config string in the constructor
 * and written back by serialize. Each row shows the label and grams; tapping a row selects it and
 * reveals its edit, move and delete buttons. The buttons carry the row position in their tag, and
 * every change to the list calls notifyDataSetChanged, so getView rebinds the tags to the new
 * positions.
 */
package app.peripherals;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonWithScaledImage;

import app.util.PreConfiguredTareEntry;
import weighing.WeightSource;

import java.util.List;

public class TareListAdapter extends BaseAdapter {
    /**
     * Holds PreConfiguredTareEntry objects; its order is the order saved by serialize.
     */
    private final List tares;
    private PreConfiguredTareEntry selectedTare = null;

    public TareListAdapter(String configString) {
        super();
        tares = PreConfiguredTareEntry.parseConfig(configString, "", WeightSource.NONE);
    }

    private void toggleSelection(PreConfiguredTareEntry s, View view) {
        // Tapping the selected row again clears the selection, and tapping another row moves the
        // selection to it.
        if(selectedTare != null && selectedTare == s) selectedTare = null;
        else selectedTare = s;
        notifyDataSetChanged();
    }

    private void onTareEdited(int tareIndex, TareEditDialog d, DialogInterface dialog) {
        // When the edit dialog is cancelled, getTare still returns the original preset entry, so
        // the slot keeps its old value.
        tares.set(tareIndex, d.getTare());
        notifyDataSetChanged();
    }

    private void onDeleteClick(View v) {
        Object tag = v.getTag();
        if(tag instanceof Integer) {
            // intValue makes this call the remove-by-index overload instead of remove(Object),
            // which would look for an Integer in the list.
            tares.remove(((Integer) tag).intValue());
            notifyDataSetChanged();
        }
    }

    private void onEditClick(View v) {
        Object tag = v.getTag();
        if(tag instanceof Integer) {
            final int tareIndex = (Integer)tag;
            PreConfiguredTareEntry tare = (PreConfiguredTareEntry)tares.get(tareIndex);

            TareEditDialog dialog = new TareEditDialog(v.getContext());
            dialog.setTare(tare);
            dialog.setOnDismissListener((dg) -> onTareEdited(tareIndex, dialog, dg));
            dialog.show();
        }
    }

    private void onMoveDownClick(View v) {
        Object moveTag = v.getTag();
        if(moveTag instanceof Integer) {
            int i = (Integer)moveTag;
            int j = i + 1;
            // The last row cannot move down; e.g. with [A,B,C], index 0 removes A to give [B,C],
            // then inserts at 1 to give [B,A,C].
            if(j < tares.size()) {
                PreConfiguredTareEntry tare = (PreConfiguredTareEntry)tares.remove(i);
                tares.add(j, tare);
                notifyDataSetChanged();
            }
        }
    }

    private void onMoveUpClick(View v) {
        Object moveTag = v.getTag();
        if(moveTag instanceof Integer) {
            int i = (Integer)moveTag;
            int j = i - 1;
            // The first row cannot move up, since index -1 would be out of range.
            if(j >= 0) {
                PreConfiguredTareEntry tare = (PreConfiguredTareEntry)tares.remove(i);
                tares.add(j, tare);
                notifyDataSetChanged();
            }
        }
    }
    public void addTare(PreConfiguredTareEntry tare) {
        tares.add(tare);
        notifyDataSetChanged();
    }
    @Override
    public int getCount() { return tares.size(); }

    @Override
    public Object getItem(int position) {
        return tares.get(position);
    }

    @Override
    public long getItemId(int position) { return -1; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row view is reused as is; the tags, listeners and visibility below are all
        // reset for the current position.
        if(view == null) {
            LayoutInflater vi = LayoutInflater.from(parent.getContext());
            view = vi.inflate(R.layout.fragment_preconfiguredtare_listitem, parent, false);
        }
        final TextView descriptionTextView = (TextView)view.findViewById(R.id.descriptionTextView);
        final View btnBox = view.findViewById(R.id.btnBox);

        final ButtonWithScaledImage editBtn = (ButtonWithScaledImage)view.findViewById(R.id.editBtn);
        final ButtonWithScaledImage moveUpBtn = (ButtonWithScaledImage)view.findViewById(R.id.moveUpBtn);
        final ButtonWithScaledImage moveDownBtn = (ButtonWithScaledImage)view.findViewById(R.id.moveDownBtn);
        final ButtonWithScaledImage deleteBtn = (ButtonWithScaledImage)view.findViewById(R.id.deleteBtn);

        final PreConfiguredTareEntry tare = (PreConfiguredTareEntry)tares.get(position);
        descriptionTextView.setText(tare.label + " (" + tare.grams + " g)");

        // The row position is stored in each button's tag for the click handlers
        editBtn.setTag(Integer.valueOf(position));
        moveUpBtn.setTag(Integer.valueOf(position));
        moveDownBtn.setTag(Integer.valueOf(position));
        deleteBtn.setTag(Integer.valueOf(position));

        editBtn.setOnClickListener((v) -> onEditClick(v));
        moveUpBtn.setOnClickListener((v) -> onMoveUpClick(v));
        moveDownBtn.setOnClickListener((v) -> onMoveDownClick(v));
        deleteBtn.setOnClickListener((v) -> onDeleteClick(v));

        // Only the selected row shows its button box; the rest are collapsed.
        if(tare.equals(selectedTare)) {
            btnBox.setVisibility(View.VISIBLE);
        }
        else {
            btnBox.setVisibility(View.GONE);
        }

        view.setOnClickListener((v) -> toggleSelection(tare, v));
        return view;
    }

    public String serialize() {
        // Produces the config string that the constructor parses, so a saved and reloaded list
        // keeps its entries and order.
        return PreConfiguredTareEntry.toConfigString(tares);
    }

}

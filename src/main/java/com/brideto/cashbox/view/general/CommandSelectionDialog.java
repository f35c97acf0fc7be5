/*
 * Dialog showing a command list with a title, an optional message, a hide-inactive switch and a
 * close button. loadSelection creates a CommandListAdapter for the given key string and hands it
 * the same listener, so ticks, reorders and switch flips all reach one callback.
 * getSelectedItemsString then reads the current selection back from that adapter. loadSelection
 * has to run before getSelectedItemsString or any row click, since both cast the list's adapter.
 */
package com.brideto.cashbox.view.general;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.SwitchWithLabel;

import command.CommandEnum;
import app.ui2.ImmersiveDialog;

public class CommandSelectionDialog extends ImmersiveDialog {
    /**
     * Set by loadSelection and null until then; while null, switch changes report nothing.
     */
    private OnSelectionChangedListener listener = null;

    private Context context;

    private TextView titleView;
    private TextView messageView;
    private ListView listView;
    private SwitchWithLabel hideInactiveSwitch;
    private ButtonWithScaledImage closeButton;

    public CommandSelectionDialog(Context context) {
        super(context);
        this.context = context;

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.fragment_layouteditor_command_selection_dialog);
        // A zero dim amount leaves the screen behind the dialog undimmed.
        getWindow().setDimAmount(0f);

        titleView = findViewById(R.id.titleTextView);
        messageView = findViewById(R.id.messageTextView);
        listView = findViewById(R.id.selectionListView);
        hideInactiveSwitch = findViewById(R.id.hideInactiveSwitch);
        closeButton = findViewById(R.id.closeBtn);

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CommandListAdapter adapter = (CommandListAdapter) listView.getAdapter();
                CommandEnum commandEnum = (CommandEnum) adapter.getItem(position);

                // Tapping the current row again clears it, so at most one row shows its edit and
                // move buttons.
                if (adapter.getCurrent() == commandEnum) {
                    adapter.setCurrent(null);
                } else {
                    adapter.setCurrent(commandEnum);
                }
            }
        });
        hideInactiveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Flipping the switch is reported as a selection change, so the caller can read
                // isHideInactive and redraw.
                if (listener != null)
                    listener.onSelectionChanged();
            }
        });

        // The message stays hidden until setMessageResource is given a non-zero resource.
        messageView.setVisibility(View.GONE);
    }

    public String getSelectedItemsString() {
        CommandListAdapter adapter = (CommandListAdapter) listView.getAdapter();
        return adapter.toSelectionString();
    }

    public boolean isHideInactive() {
        return hideInactiveSwitch.isCheckedAndResetSilent(false);
    }

    public void setHideInactive(boolean hide) {
        hideInactiveSwitch.setCheckedQuietly(hide, false);
    }

    public void setMessageResource(int labelResId) {
        // A resource id of zero means no message and hides the view.
        if (labelResId != 0) {
            messageView.setText(labelResId);
            messageView.setVisibility(View.VISIBLE);
        } else {
            messageView.setVisibility(View.GONE);
        }
    }

    public void loadSelection(String selectionKeys, OnSelectionChangedListener listener) {
        this.listener = listener;
        CommandListAdapter adapter = new CommandListAdapter(context, listener);

        listView.setAdapter(adapter);
        adapter.setSelection(selectionKeys);
    }

    /**
     * Writes into the layout's own title view, since the window title feature is turned off in the
     * constructor.
     */
    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }


    public interface OnSelectionChangedListener {
        void onSelectionChanged();
    }
}

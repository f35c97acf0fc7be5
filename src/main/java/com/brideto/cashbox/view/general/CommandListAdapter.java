/*
 * Backs a list of commands in which each row can be ticked into the selection, made current,
 * edited, or moved up and down. setSelection builds the row order from a semicolon-separated key
 * string: selected commands that are enabled and applicable come first, in string order, followed
 * by the remaining enabled and applicable ones. toSelectionString turns the ticked rows back into
 * such a string in row order. Row listeners read their command from the view tag, change items or
 * selectedItems, and then report through the change listener so the owning dialog can react.
 */
package com.brideto.cashbox.view.general;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonWithScaledImage;

import command.Command;
import command.CommandEnum;
import app.dialogs.BaseThemedActivity;
import app.dialogs.CommandEditDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CommandListAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Told of every tick, reorder and edit. It may be null, which fireChanged checks.
     */
    private CommandSelectionDialog.OnSelectionChangedListener changeListener;

    /**
     * Row order shown by the list. Reordering changes this list, so it also decides the order that
     * toSelectionString writes.
     */
    private List items = new ArrayList<>();

    /**
     * Ticked commands. They are kept apart from items so that output order comes only from items.
     */
    private List selectedItems = new ArrayList();
    /**
     * Row that shows the edit and move buttons; null when no row is current.
     */
    private CommandEnum currentItem = null;

    public CommandListAdapter(Context context, CommandSelectionDialog.OnSelectionChangedListener changeListener) {
        super();
        this.context = context;
        this.changeListener = changeListener;
        this.inflater = LayoutInflater.from(context);
    }

    private void fireChanged() {
        if (changeListener != null)
            changeListener.onSelectionChanged();
    }

    /**
     * Walks items rather than selectedItems so the output follows row order: with rows A, B, C and
     * with C and A ticked, the result is "A;C". Returns an empty string when nothing is ticked.
     */
    public String toSelectionString() {
        String s = "";
        for (Iterator it = items.iterator(); it.hasNext(); ) {
            CommandEnum commandEnum = (CommandEnum) it.next();
            if (selectedItems.contains(commandEnum)) {
                s += (s.length() > 0 ? ";" : "") + commandEnum.name();
            }
        }
        return s;
    }

    public CommandEnum getCurrent() {
        return currentItem;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a row's id changes when it is moved.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View v;
        CheckBox checkBox;
        TextView descriptionTextView;
        View buttonBox;
        ButtonWithScaledImage editBtn;
        ButtonWithScaledImage moveUpBtn;
        ButtonWithScaledImage moveDownBtn;
        CommandEnum commandEnum;

        // A recycled row is reused when given. Every view state below is set in both branches, so
        // nothing stale from another command survives.
        if (view != null) {
            v = view;
        } else {
            v = inflater.inflate(R.layout.fragment_layouteditor_command_listitem, parent, false);
        }

        checkBox = v.findViewById(R.id.checkBox);
        descriptionTextView = v.findViewById(R.id.descriptionTextView);
        buttonBox = v.findViewById(R.id.btnBox);
        editBtn = v.findViewById(R.id.editBtn);
        moveUpBtn = v.findViewById(R.id.moveUpBtn);
        moveDownBtn = v.findViewById(R.id.moveDownBtn);
        commandEnum = (CommandEnum) items.get(position);

        String description = commandEnum.getLabel();
        // A command with an empty label shows the lbl_empty string instead of a blank row.
        descriptionTextView.setText(description.length() == 0 ? context.getString(R.string.lbl_empty) : description);
        Drawable icon = commandEnum.getIcon();
        if (icon != null) {
            // setCompoundDrawables draws with the drawable's own bounds, so they are fixed here to
            // 32 by 32 before the icon is attached.
            icon.setBounds(0, 0, 32, 32);
        }
        descriptionTextView.setCompoundDrawables(icon, null, null, null);

        // The shared click listeners receive no position, so each button and checkbox carries its
        // command as a tag.
        checkBox.setTag(commandEnum);
        editBtn.setTag(commandEnum);
        moveUpBtn.setTag(commandEnum);
        moveDownBtn.setTag(commandEnum);

        editBtn.setOnClickListener(editClickListener);
        moveUpBtn.setOnClickListener(moveUpClickListener);
        moveDownBtn.setOnClickListener(moveDownClickListener);

        if (commandEnum == currentItem) {
            buttonBox.setVisibility(View.VISIBLE);
            // Selecting the row view also selects its children, so the move buttons are reset
            // right after to keep them looking unpressed.
            v.setSelected(true);

            moveUpBtn.setSelected(false);
            moveDownBtn.setSelected(false);
        } else {
            // INVISIBLE rather than GONE keeps the row height the same whether or not the row is
            // current.
            buttonBox.setVisibility(View.INVISIBLE);
            v.setSelected(false);
        }

        checkBox.setOnClickListener(checkBoxClickListener);
        if (selectedItems.contains(commandEnum)) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }

        return v;
    }

    private View.OnClickListener checkBoxClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            CheckBox checkBox = (CheckBox) view;
            CommandEnum checkedCommandEnum = (CommandEnum) view.getTag();

            // By the time onClick runs, the checkbox already shows its new state, so that state is
            // copied into selectedItems. The contains check prevents a second add.
            if (checkBox.isChecked()) {
                if (!selectedItems.contains(checkedCommandEnum))
                    selectedItems.add(checkedCommandEnum);
            } else {
                selectedItems.remove(checkedCommandEnum);
            }

            // No notifyDataSetChanged is needed here because only this checkbox changed and it
            // already shows its state.
            refresh();
        }
    };

    private View.OnClickListener editClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            CommandEnum selectedCommand = (CommandEnum) view.getTag();

            CommandEditDialog commandEditDialog = new CommandEditDialog(context);
            commandEditDialog.setCommand(selectedCommand);
            commandEditDialog.show();
            // On dismiss the rows are redrawn, since the dialog may have changed the command's
            // label or icon.
            commandEditDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    notifyDataSetChanged();
                    refresh();
                }
            });
        }
    };
    private View.OnClickListener moveUpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            CommandEnum selectedCommand = (CommandEnum) view.getTag();

            int index = items.indexOf(selectedCommand);
            // The first row stays put. Otherwise the command is removed and reinserted one slot
            // earlier, so moving B in A, B, C gives B, A, C.
            if (index != 0) {
                items.remove(selectedCommand);
                items.add(index - 1, selectedCommand);
            }

            notifyDataSetChanged();
            refresh();
        }
    };
    private View.OnClickListener moveDownClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            CommandEnum selectedCommand = (CommandEnum) view.getTag();

            int index = items.indexOf(selectedCommand);
            // The last row stays put. Moving A in A, B, C removes it and inserts it at index 1,
            // giving B, A, C.
            if (index != items.size() - 1) {
                items.remove(selectedCommand);
                items.add(index + 1, selectedCommand);
            }

            notifyDataSetChanged();
            refresh();
        }
    };

    /**
     * Rebuilds both lists from scratch, and surrounding spaces around each key are trimmed.
     * Unknown or blank keys are skipped, so an empty string leaves every applicable row unticked.
     */
    public void setSelection(String selection) {
        String[] keys = selection.split(";");


        selectedItems.clear();
        items.clear();

        for (String key : keys) {
            CommandEnum commandEnum;
            try {
                commandEnum = CommandEnum.valueOf(key.trim());
            } catch (Exception ignore) {
                continue;
            }

            Command action = commandEnum.getAction();
            // The context must be a BaseThemedActivity, because each action is initialised with it
            // before isApplicable is asked.
            action.init((BaseThemedActivity) context, null);

            if (commandEnum.isEnabled() && action.isApplicable()) {
                // add only active items in the same order as it is in the settings string
                selectedItems.add(commandEnum);
                items.add(commandEnum);
            }
        }

        // add the remaining active items that are not selected
        for (CommandEnum commandEnum : CommandEnum.values()) {
            Command action = commandEnum.getAction();
            action.init((BaseThemedActivity) context, null);

            // The contains check keeps commands already placed from the string from appearing
            // twice.
            if (commandEnum.isEnabled() && action.isApplicable() && !items.contains(commandEnum)) {
                items.add(commandEnum);
            }
        }
    }

    /**
     * Redraws all rows so the old current row hides its buttons and the new one shows them.
     */
    public void setCurrent(CommandEnum commandEnum) {
        currentItem = commandEnum;
        notifyDataSetChanged();
    }

    private void refresh() {
        fireChanged();
    }
}

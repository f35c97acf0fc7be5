/*
 * Edits how one command is shown: its label text, icon, colour and shortcut key. setCommand loads
 * the command's current values into the views through updateScreen. The close button writes back
 * only the fields the user changed, via saveScreen, and then dismisses. Reset tells the command to
 * reset and dismisses without saving. The shortcut choices are a fixed list of a blank entry plus
 * F1 to F12, rebuilt into a static list by each constructor.
 */
package app.dialogs;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.ImageViewWithLabel;
import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.cashbox.view.general.colorpicker.ColorPickerPanelView;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;

import app.model.BaseEntity;
import app.model.RecordType;
import command.CommandEnum;

import java.util.ArrayList;
import java.util.List;

import app.ui2.ImmersiveDialog;

public class CommandEditDialog extends ImmersiveDialog
{
    private TextView titleView;
    private ImageViewWithLabel iconView;
    private EditTextWithLabel textField;
    private ColorPickerPanelView colorPanel;
    private SelectionButtonWithLabel shortcutSelector;
    private ButtonWithScaledImage resetButton;
    private ButtonWithScaledImage closeButton;
    /**
     * Stays null until setCommand is called; while it is null, saving, resetting and refreshing
     * the screen all do nothing.
     */
    private CommandEnum command = null;
    /**
     * Static, so every dialog shares it; each constructor replaces it through initCommands.
     */
    private static List<CommandEntity> commands;
    private Context context;

    public CommandEditDialog(Context context)
    {
        super(context);
        this.context = context;

        requestWindowFeature(1);
        setContentView(R.layout.fragment_layouteditor_command_edit_dialog);

        titleView = findViewById(R.id.titleTextView);
        iconView = findViewById(R.id.commandImageView);
        textField = findViewById(R.id.commandTextEditText);
        colorPanel = findViewById(R.id.commandColorPanel);
        shortcutSelector = findViewById(R.id.commandShortcutKeySelection);
        closeButton = findViewById(R.id.closeBtn);
        resetButton = findViewById(R.id.resetBtn);

        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                saveScreen();
                CommandEditDialog.this.dismiss();
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(command != null)
                {
                    command.reset();
                    CommandEditDialog.this.dismiss();
                }
            }
        });

        iconView.setStartPaths("icons", getContext().getString(R.string.lbl_icons));
        iconView.reloadChooser();

        initCommands();

        // The blank entry is preselected until setCommand selects the command's own key code.
        shortcutSelector.setEntities(null, commands, commands.get(0));

    }

    /**
     * Each entry's id is an Android key code, so ids map straight onto the command's key code; for
     * example, the F5 entry has id KeyEvent.KEYCODE_F5.
     */
    private static void initCommands()
    {
        commands = new ArrayList<>();
        commands.add(new CommandEntity(KeyEvent.KEYCODE_UNKNOWN, "---"));
        commands.add(new CommandEntity(KeyEvent.KEYCODE_F1, "F1"));
        commands.add(new CommandEntity(KeyEvent.KEYCODE_F2, "F2"));
        commands.add(new CommandEntity(KeyEvent.KEYCODE_F3, "F3"));
        commands.add(new CommandEntity(KeyEvent.KEYCODE_F4, "F4"));
        commands.add(new CommandEntity(KeyEvent.KEYCODE_F5, "F5"));
        commands.add(new CommandEntity(KeyEvent.KEYCODE_F6, "F6"));
        commands.add(new CommandEntity(KeyEvent.KEYCODE_F7, "F7"));
        commands.add(new CommandEntity(KeyEvent.KEYCODE_F8, "F8"));
        commands.add(new CommandEntity(KeyEvent.KEYCODE_F9, "F9"));
        commands.add(new CommandEntity(KeyEvent.KEYCODE_F10, "F10"));
        commands.add(new CommandEntity(KeyEvent.KEYCODE_F11, "F11"));
        commands.add(new CommandEntity(KeyEvent.KEYCODE_F12, "F12"));
    }

    /**
     * Only fields whose views report a change are written back, so opening and closing the dialog
     * without edits leaves the command untouched.
     */
    private void saveScreen()
    {
        if(command != null)
        {
            if (textField.isUserEdited())
            {
                command.setCustomText(textField.getTextAndResetEdited(true).toString());
            }
            if (iconView.isImageChanged())
            {
                command.setCustomIcon(iconView.consumeImagePath(true));
            }
            if (colorPanel.isColorChanged())
            {
                command.setColor(colorPanel.getColor(true));
            }
            if(shortcutSelector.isSelectionPending())
            {
                // Entity ids are long but hold the int key codes from initCommands, so narrowing
                // to int loses nothing for these entries.
                command.setKeyCode((int)shortcutSelector.getSelectedEntity(true).getId());
            }
        }
    }

    private void updateScreen()
    {
        if (command != null)
        {
            String commandText = command.getDefaultLabel();
            // An empty default label is replaced by a placeholder string, so the title is never
            // blank.
            commandText =  (commandText.length() == 0) ? context.getString(R.string.lbl_empty) : commandText;
            titleView.setText(commandText);

            iconView.loadImage(command.getIconPath(), 100, 100, true);
            textField.setTextKeepSelection(command.getLabel(), true);
            colorPanel.setColor(command.getColor(), true);
            shortcutSelector.selectEntityById(command.getKeyCode(), true);
        }
    }

    /**
     * Must be called after construction and before the dialog is shown for it to edit anything; it
     * also fills the views immediately.
     */
    public void setCommand(CommandEnum commandEnum)
    {
        command = commandEnum;
        updateScreen();
    }

    /**
     * Wraps a key code and its display label as a BaseEntity for the selection button; getId
     * returns the key code.
     */
    private static class CommandEntity extends BaseEntity
    {
        private int code;
        private String label;

        public CommandEntity(int code, String label)
        {
            super();
            this.code = code;
            this.label = label;
        }

        @Override
        public String getLabel()
        {
            return label;
        }

        @Override
        public RecordType getEntityType()
        {
            return null;
        }

        @Override
        public long getId()
        {
            return code;
        }
    }
}

/*
 * Turns a semicolon-separated list of CommandEnum names into buttons for a list view. The
 * constructor keeps the enabled commands in list order. setData then keeps, for one receipt, those
 * whose action is applicable, and hidePrimary optionally drops state-1 actions. getView styles one
 * Button per visible command and stores its Command as the tag, so the two shared listeners
 * dispatch to the right action. Cancelable commands use a DebouncedButton and the others a plain
 * Button. The view type reported for each position keeps recycled buttons of the matching class.
 */
package app.ui3;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import app.core.AppLog;
import app.dialogs.BaseThemedActivity;
import app.model.Receipt;
import app.model.Setting;
import app.ui2.DebouncedButton;
import app.ui2.UiUtils;

import command.Command;
import command.CommandEnum;
import command.CommandListener;

import java.util.ArrayList;
import java.util.List;

public class CommandButtonAdapter  extends BaseAdapter {
    /**
     * Protected so a subclass can refill it. It holds every configured command, while
     * visibleCommands is the per-receipt subset rebuilt by setData.
     */
    protected final List<CommandEnum>                                commands = new ArrayList<>();
    private final List<CommandEnum>                                  visibleCommands = new ArrayList<>();
    private final BaseThemedActivity                                context;
    private final CommandListener                                   actionHandler;
    private final boolean                                           hidePrimary;
    /**
     * Two dp converted to pixels. It pads each button and is the unit for the icon bounds in
     * getView.
     */
    private final int                                               padding;
    private final int                                               buttonHeight;
    private final int                                               fontSize;

    public CommandButtonAdapter(BaseThemedActivity ctx, CommandListener handler, String cmdList, boolean hidePrimary) {
        this.buttonHeight = Setting.COMMAND_BTN_HEIGHT.getIntValue();
        this.fontSize = Setting.RECEIPT_FONT_SIZE.getIntValue();
        this.context = ctx;
        this.actionHandler = handler;
        this.hidePrimary = hidePrimary;
        this.padding = UiUtils.dpToPixels(ctx, 2);

        if( cmdList != null ) {
            // For "A;;B" the empty middle name is skipped. A name that is not a CommandEnum makes
            // valueOf throw, which is logged and skipped. Duplicate names are kept twice.
            for (String commandName : cmdList.split(";") ) {
                if( commandName != null && commandName.length() > 0 ) {
                    try {
                        CommandEnum command = CommandEnum.valueOf(commandName);
                        if( command.isEnabled() ) {
                            commands.add(command);
                        }
                    } catch( Exception ex ) {
                        AppLog.warnTagged("Speedy", "MainCommandListAdapter: unknown command '" + commandName + "'");
                    }
                }
            }
        }
    }

    /**
     * The tag is the Command set in getView, so one listener serves all buttons.
     */
    private final View.OnClickListener clickListener = button -> {
        Command action = (Command) button.getTag();
        action.execute();
    };

    /**
     * Runs onDetach instead of execute and consumes the event. It only fires on buttons made
     * long-clickable in getView, meaning those whose action requires confirmation.
     */
    private final View.OnLongClickListener longClickListener = button -> {
        Command action = (Command) button.getTag();
        action.onDetach();
        return true;
    };


    /**
     * Until this runs, getCount is 0. Each action is re-initialised with the context, handler and
     * receipt before isApplicable, because applicability depends on that receipt.
     */
    public void setData(Receipt receipt) {
        visibleCommands.clear();
        for(CommandEnum cmd : commands ) {
            Command action = cmd.getAction();
            action.init(context, actionHandler);
            action.setReceipt(receipt);
            if( action.isApplicable() ) {
                if( !(hidePrimary && action.getState() == 1) ) {
                    visibleCommands.add(cmd);
                }
            }
        }
        super.notifyDataSetChanged();
    }




    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        CommandEnum                 cmd = this.visibleCommands.get(position);
        // Must agree with the class chosen in getView: 0 means DebouncedButton, 1 means plain
        // Button. Otherwise a recycled view of the wrong class would be reused.
        if( cmd.getAction().isCancelable()) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public int getCount() {
        return visibleCommands.size();
    }

    @Override
    public Object getItem(int position) {
        return visibleCommands.get(position);
    }

    @Override
    public long getItemId(int position) {
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Button                  button;
        CommandEnum             cmd = this.visibleCommands.get(position);
        int                     state = cmd.getAction().getState();

        // Size, gravity and listeners are set only on new buttons. Text, colours, icon, tag and
        // enabled state are set on every call, because a recycled button still holds the previous
        // command's values.
        if( convertView == null ) {
            if( cmd.getAction().isCancelable() ) {
                button = new DebouncedButton(context);
            } else {
                button = new Button(context);
            }
            button.setTextSize(this.fontSize);
            button.setHeight(this.buttonHeight);
            button.setGravity(Gravity.CENTER);
            button.setOnClickListener(clickListener);
            button.setOnLongClickListener(longClickListener);
        } else {
            button = (Button) convertView;
        }

        String title = cmd.getAction().getTitle();
        button.setText( title != null ? title : cmd.getLabel());
        // A state-1 command with empty text gets alpha 0, an invisible background. A state-1
        // command with text gets 0x64, 100 of 255. Every other state is fully opaque.
        int alpha = (state == 1 && button.getText().length() == 0) ? 0 : (state == 1) ? 0x64 : 0xff;
        int color = cmd.getColor();
        ColorStateList          labelColor = UiUtils.getColorStateList(this.context, cmd.getTextColor());
        Drawable background = UiUtils.createCustomSelectorDrawable(this.context, color, alpha, 1, false, 0, 0);
        button.setBackground(background);
        button.setPadding(padding, padding, padding, padding);
        button.setTextColor(labelColor);

        Drawable bmp = cmd.getIcon();
        if( bmp == null ) {
            button.setCompoundDrawables(null, null, null, null);
        } else {
            // An icon-only command gets its icon on top, and a labelled one gets it on the left.
            // With padding p=4 and height h=120, the top icon spans (0,20)-(60,80) and the left
            // icon spans (12,0)-(92,80).
            if (cmd.getLabel().isEmpty()) {
                bmp.setTintList(labelColor);
                bmp.setBounds( 0, padding*5, buttonHeight-padding*15, buttonHeight-padding*10);
                button.setCompoundDrawables(null, bmp, null, null);
            } else {
                bmp.setTintList(labelColor);
                bmp.setBounds( padding*3, 0, buttonHeight-padding*7, buttonHeight-padding*10);
                button.setCompoundDrawables(bmp, null, null, null);
            }
        }
        button.setTag(cmd.getAction());
        button.setLongClickable(cmd.getAction().requiresConfirmation());
        // Only state 0 is clickable. State 1 stays visible but disabled, and dimmed as set above.
        button.setEnabled(state == 0);
        return button;
    }

}

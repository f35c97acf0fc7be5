/*
 * Treats the name list as exclusions: every enabled CommandEnum whose name is absent is kept, in
 * enum order. The super constructor gets null so nothing is parsed there. cmdList itself must not
 * be null.
 */
package app.ui3;

import app.dialogs.BaseThemedActivity;

import command.CommandEnum;
import command.CommandListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExcludedCommandListAdapter  extends CommandButtonAdapter {

    public ExcludedCommandListAdapter(BaseThemedActivity ctx, CommandListener handler, String cmdList, boolean hidePrimary) {
        super(ctx, handler, null, hidePrimary);

        List<String> excluded = new ArrayList<>(Arrays.asList(cmdList.split(";")));
        commands.clear();
        for( CommandEnum cmd : CommandEnum.values()) {
            if( !excluded.contains(cmd.name()) && cmd.isEnabled()) {
                commands.add(cmd);
            }
        }
    }
}

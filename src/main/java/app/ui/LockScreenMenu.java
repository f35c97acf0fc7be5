/*
 * Builds the command list for a lock-screen button menu: the lock command always, preceded by a
 * back command when any product exists and followed by an add-user command when quick user
 * switching is enabled.
 */
package app.ui;

import command.CommandEnum;
import command.CommandListener;

import app.model.Product;
import app.model.Setting;

import app.dialogs.BaseThemedActivity;

import app.ui3.CommandButtonAdapter;

public class LockScreenMenu extends CommandButtonAdapter {
    public LockScreenMenu(final BaseThemedActivity baseActivity, final CommandListener commandListener) {
        super(baseActivity, commandListener, null, false);

        // Cleared first so that only the commands added below appear, in this order, whatever the
        // parent adapter prepared.
        commands.clear();
        if (Product.getAll().size() != 0) {
            commands.add(CommandEnum.BACK);
        }
        commands.add(CommandEnum.LOCKSCREEN);
        if (Setting.QUICK_USER_SWITCH.getBoolean()) {
            commands.add(CommandEnum.ADD_USER);
        }
    }
}

/*
 * Opens the scale test screen. The command is offered, with state 0, only when a scale driver is
 * configured, and otherwise reports state 1.
 */
package command;

import android.content.Intent;

import com.brideto.cashbox.model.devices.scale.ScaleManager;
import com.brideto.cashbox.model.devices.scale.ScaleTestActivity;

public class ScaleTestCommand extends Command {
	@Override
	public void execute() {
		notifyStart();
		Intent activityIntent = new Intent(activity, ScaleTestActivity.class);
		activity.startActivity(activityIntent);
		// The command counts as finished once the screen is launched, not when it closes.
		notifyDone();
	}

	@Override
	public int getState() {
		if(ScaleManager.isDriverConfigured()) {
			return 0;
		}
		else {
			return 1;
		}
	}

	@Override
	public boolean isApplicable() {
		return ScaleManager.isDriverConfigured();
	}
}

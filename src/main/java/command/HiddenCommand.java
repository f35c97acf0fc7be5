/*
 * A placeholder command: getState always returns 1 and execute does nothing.
 */
package command;

public class HiddenCommand extends Command {

	@Override
	public int getState() {
		return 1;
	}
	
	@Override
	public void execute() {
		// nothing
	}
}

/*
 * Closes the current activity, wrapped in start and done notifications; the state is always 0.
 */
package command;

public class BackCommand extends Command {
  @Override
  public void execute() {
    notifyStart();

    activity.finish();

    notifyDone();
  }

  @Override
  public int getState() {
    return 0;
  }
}

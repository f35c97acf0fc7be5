package app.devices.printing;

import android.content.Context;
import android.content.ContextWrapper;

import app.model.User;

/**
 * 
 * AppContext contains App wide data such as application context, user, ...
 * 
 */
public class AppContext extends ContextWrapper {

  private final User settings;

  /**
   * Create a new context. 
   * 
   * @param context
   *          the application context
   * @param settings
   *          the user settings
   */
  public AppContext(Context context, User settings) {
    super(context);
    this.settings = settings;
  }

  /**
   * Throws Error via ContextManager.getContext if no context has been set yet.
   */
  public static AppContext create() {
    return new AppContext(ContextManager.getContext(), User.getLoggedIn());
  }

  /**
   * Get this contexts settings
   * 
   * @return settings
   */
  public User getSettings() {
    return settings;
  }

  /**
   * Return a new AppContext with a new application context
   * 
   * @param context
   *          the new context
   * @return the new app context
   */
  public AppContext withContext(Context context) {
    return new AppContext(context, settings);
  }

  /**
   * Return a new AppContext with a new user.
   * 
   * @param user
   *          the new user
   * @return the new app context
   */
  public AppContext withSettings(User user) {
    // Wraps this AppContext's base context, so no extra wrapper layer is added.
    return new AppContext(getBaseContext(), user);
  }
}

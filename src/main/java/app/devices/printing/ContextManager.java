package app.devices.printing;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import app.core.AppContext;
import app.core.AppLog;
import app.util.Utility;

import java.util.HashMap;
import java.util.Locale;

/**
 * 
 * ContextManager provides static access to the global app 
 * context as well as common resources (strings etc.)
 * 
 */
public abstract class ContextManager {

  private static Context appContext = null;
  private static Context applicationContext = null;
  private static Resources resources;
  private static HashMap stringOverrides = null;

  /**
   * Returns the current language of the app context
   */
  public static String getLanguage() {
    return getContext().getResources().getConfiguration().locale.getLanguage();
  }

  /**
   * Return the application context.
   * 
   * @return the application context
   */
  public static Context getApplicationContext() {
    return applicationContext;
  }
  
  /**
   * Return the set application context.
   * 
   * @return the app context
   * @throws Error context is null, causes crash.
   */
  public static Context getContext() {
    // Throws Error instead of returning null so callers fail at the point of use.
    // getContextOrRaw(true) bypasses this check and may return null.
    if (appContext == null) {
      AppLog.errorTagged("Speedy", "ContextManager has no context!!! Cannot proceed, kill app! Call stack: " + Utility.getStackTrace());
      throw new Error("ContextManager has no context!!! Cannot proceed, kill app!");
    }
    return appContext;
  }
  
  /**
   * Return the set app context; if raw, without the null check.
   * 
   * @param raw
   *          raw context?
   * @return the app context
   */
  public static Context getContextOrRaw(final boolean raw) {
    return raw ? appContext : getContext();
  }
  
  /**
   * Return a string from the context resources that may be overridden.
   * 
   * @param resId
   *          string resource id
   * @return string
   */
  public static String getString(int resId) {
    return lookupString(resources, resId);
  }
  
  public static String getString(Context context, int resId) {
    return lookupString(context.getResources(), resId);
  }
  
  /**
   * Returns "" if setContext never ran. Overrides are keyed by resource entry name, so one entry
   * replaces that string whatever the locale.
   */
  private static String lookupString(Resources resources, int resId){
    if (resources == null) {
      return "";
    } else if (stringOverrides == null) {
      return resources.getString(resId);
    } else {
      String key = resources.getResourceEntryName(resId);
      String override = (String) stringOverrides.get(key);
      if (override == null) {
        return resources.getString(resId);
      }
      return override;
    }
  }

  /**
   * Set the context.
   * 
   * @param context
   *          the context
   */
  public static void setContext(Context context) {
    appContext = context;
    // Only the first context's application context is kept; later calls leave it unchanged.
    if (applicationContext == null) {
      applicationContext = context.getApplicationContext();
    }
    resources = context.getResources();
    AppContext.getInstance().setContext(context);
  }

  /**
   * Update the string overrides.
   * 
   * @param overrides 
   *          the override strings, one "key;value" per line
   */
  public static void setStringOverrides(String overrides) {
    // Each call replaces all earlier overrides; null or empty input clears them.
    if (overrides == null || overrides.length() <= 0) {
      stringOverrides = null;
      return;
    }
    stringOverrides = new HashMap();
    String[] items = overrides.split("\n");
    for (String item : items) {
      // The limit of 2 splits on the first ';' only, so "title;a;b" maps "title" to "a;b". Lines
      // without ';' or with an empty key are skipped, while an empty value is kept.
      String[] parts = item.split(";", 2);
      if (parts.length != 2 || parts[0] == null || parts[0].length() <= 0 || parts[1] == null) {
        continue;
      }
      stringOverrides.put(parts[0], parts[1]);
    }
    // An empty map reverts to null so lookupString takes the direct path.
    if (stringOverrides.size() == 0) {
      stringOverrides = null;
    }
  }

  /**
   * Set the app context language.
   * 
   * @param locale
   *          the locale to set
   */
  public static void setLanguage(String locale) {
    Context context = ContextManager.getContext();
    Resources res = context.getResources();
    // Change locale settings in the app.
    DisplayMetrics dm = res.getDisplayMetrics();
    Configuration conf = res.getConfiguration();
    conf.setLocale(new Locale(locale));
    res.updateConfiguration(conf, dm);
    // updateConfiguration changes the shared Resources in place. setContext then refreshes the
    // cached resources and the context holders.
    setContext(context);
    AppLog.debugTagged("Speedy", "Utility.setAppLanguage: app language set to " + locale);
  }

}

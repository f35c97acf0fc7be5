/*
 * Lets getString(int) return text from a process-wide override map keyed by resource entry name.
 * It falls back to the normal lookup when no map is set, the map is empty, or the name has no
 * entry.
 */
package app.core;

import android.content.Context;
import android.content.res.Resources;

import java.util.Map;

public class LocalizedResources extends Resources {
    private static Map overrides;

    public LocalizedResources(Context context, Resources wrapped) {
        super(wrapped.getAssets(), wrapped.getDisplayMetrics(), wrapped.getConfiguration());
    }

    public static void setOverrides(Map overrides) {
        LocalizedResources.overrides = overrides;
    }

    @Override
    public String getString(int id) {
        if (overrides == null || overrides.size() == 0) {
            return super.getString(id);
        }

        String resourceName = getResourceEntryName(id);
        // Values are cast to String, so a non-String value throws ClassCastException.
        String value = (String) overrides.get(resourceName);

        if (value == null) {
            return super.getString(id);
        }

        return value;
    }
}

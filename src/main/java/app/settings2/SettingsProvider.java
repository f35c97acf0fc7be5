/*
 * Contract for a country-specific settings source: refresh, item and action lists, overview and
 * page messages.
 */
package app.settings2;

import app.util.Message;

import java.util.List;

public abstract class SettingsProvider {

    public abstract void refresh();

    public abstract List getItems();

    public abstract List getActions();

    public abstract Message getOverview();

    public abstract Message createPage(boolean isIssue);
}

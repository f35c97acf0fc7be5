package app.settings2;

import app.util.Message2;

import java.util.List;

/**
 * Country-specific settings source; CountrySettings keeps at most one active.
 */
public abstract class SettingsProvider {

    public abstract void refresh();

    public abstract List getItems();

    public abstract List getActions();

    public abstract Message2 getOverview();

    public abstract Message2 createPage(boolean isIssue);
}

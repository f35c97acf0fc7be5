/*
 * Chooses and applies the activity's theme before the base class builds its views. It also
 * registers the activity with ContextManager on create, start and resume. The theme is a style
 * name read from a setting and looked up in the package resources, falling back to the configured
 * default; getController returns an app context tied to this activity.
 */
package app.dialogs;

import android.app.Application;
import android.os.Bundle;

import com.brideto.cashbox.view.main.MyApplication;

import app.core.AppLog;
import app.devices.printing.AppContext;
import app.devices.printing.ContextManager;
import app.model.AppConfig;
import app.model.Setting;
import app.ui2.BaseActivity;

public abstract class BaseThemedActivity extends BaseActivity
{

    /**
     * Called on create, start and resume, so ContextManager's context is set again each time this
     * activity goes through those steps.
     */
    protected void applyTheme()
    {
        ContextManager.setContext(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        applyTheme();

        // Basic Settings Theme laden
        String themeName = Setting.APP_THEME.getValue();
        int themeId = 0;
        if (themeName.length() > 0)
        {
            try
            {
                // getIdentifier returns 0 when no style has that name, so an unknown name falls
                // through to the default below, the same as an empty one.
                themeId = getResources().getIdentifier(themeName, "style", getPackageName());
            }
            catch (Exception e)
            {
                AppLog.warnTagged("Speedy", "MyActivity.onCreate: failed to load theme '" + themeName + "' from BasicSettings. Fallback to default theme...");
            }
        }

        if (themeId == 0)
        {
            themeId = AppConfig.getDefaultThemeRes();
        }

        if (themeId != 0)
        {
            setTheme(themeId);
        }

        // setTheme has to run before super.onCreate, because a theme set after views are inflated
        // does not apply to them.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyTheme();
    }

    @Override
    protected void onStart() {
        super.onStart();
        applyTheme();
    }
    @Override
    protected boolean isImmersiveEnabled()
    {
        return Setting.ENABLE_FULLSCREEN.getBoolean();
    }

    public AppContext getController()
    {
        Application application = getApplication();
        if(application instanceof MyApplication)
        {
            // Only the application class checked here holds shared state; under any other
            // Application a new AppContext from create() is returned instead.
            return ((MyApplication)application).getState().withContext(this);
        }

        return AppContext.create();
    }
}

/*
 * Serves as the base for activities, doing shared setup in lifecycle callbacks: on create, start
 * and resume it hands the activity to the shared AppContext and, when a subclass enables it, hides
 * the system bars. Resources come through a lazily created localizing wrapper, and a theme-changed
 * broadcast recreates the activity. Activity results can go to a one-shot listener kept in a
 * static map keyed by activity class. An optional accelerometer listener maps tilt to one of four
 * orientations, stored in a static field shared by all instances, and reports changes through
 * onOrientationChanged. Keyboard, focus and screen-size helpers complete the class.
 */
package app.ui2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.InputMethodManager;

import app.core.AppContext;
import app.core.AppLog;
import app.core.DefaultStyles;
import app.core.LocalizedResources;
import app.util.Utility;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseActivity extends Activity {
    public enum Orientation {PORTRAIT, LANDSCAPE, LANDSCAPE_REVERSE, PORTRAIT_REVERSE}

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private final BroadcastReceiver themeReceiver = new ThemeChangeReceiver();

    /**
     * Static and keyed by class rather than instance: each activity class has at most one pending
     * listener, and a second setResultListener call replaces the first.
     */
    private static Map resultListeners = new HashMap();
    /**
     * Static, so the last detected orientation is shared across all activities; it starts as
     * PORTRAIT.
     */
    private static Orientation orientation = Orientation.PORTRAIT;

    /**
     * Rewritten on each onActivityResult call, true only when a stored listener was found for that
     * call.
     */
    private boolean resultHandled = false;

    /**
     * Set by onUserInteraction and cleared by onUserLeaveHint.
     */
    public boolean userInteracted = false;

    private InputMethodManager inputMethodManager = null;

    private LocalizedResources resourcesWrapper    = null;

    private SensorManager sensorManager;

    private Sensor rotationSensor;

    private boolean themeOverlayEnabled = false;

    /**
     * Sticky immersive mode hides status and navigation bars; a swipe brings them back only for a
     * moment.
     */
    private void hideSystemUi(){
        final View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );
    }

    /**
     * Called before super in onCreate, onStart and onResume, so AppContext holds whichever
     * activity is coming to the front.
     */
    private void applyTheme() {
        AppContext.getInstance().setContext(this);
    }

    /**
     * Unwraps ContextWrapper layers until an Activity appears; null returns null, and a chain that
     * ends without an Activity makes the final cast throw ClassCastException.
     */
    public static Activity findActivity(Context context) {
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) context;
    }

    /**
     * With a parent, that parent is asked to take focus, which assumes the parent is a ViewGroup;
     * without one, focus is cleared directly; nothing happens when no view has focus.
     */
    public void clearCurrentFocus() {
        View focus = getCurrentFocus();
        if (focus != null) {
            if (focus.getParent() != null) {
                ((ViewGroup)focus.getParent()).requestFocus();
            } else {
                focus.clearFocus();
            }
        }
    }

    /**
     * Does nothing when the sensor was never enabled, since sensorManager is then still null.
     */
    protected void stopOrientationSensor() {
        if(sensorManager != null) {
            sensorManager.unregisterListener(rotationListener);
        }
    }

    @Override
    public Resources getResources() {
        // Created on first use and reused after that, so all resource lookups through this
        // activity pass through one wrapper.
        if(resourcesWrapper == null) {
            resourcesWrapper = new LocalizedResources(this, super.getResources());
        }
        return resourcesWrapper;
    }

    /**
     * The two flags limit which orientations the listener may report. The period argument is in
     * microseconds, so 500*1000 asks for about one reading each half second. Errors are logged,
     * not thrown. onPause unregisters the listener, so a subclass must call this again to keep
     * getting readings.
     */
    protected void enableScreenRotationSensor(boolean landscapeRotationEnabled, boolean portraitOrientationEnabled) {
        this.landscapeEnabled = landscapeRotationEnabled;
        this.portraitEnabled = portraitOrientationEnabled;

        try {
            sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
            rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(rotationListener, rotationSensor, 500*1000);
        } catch(Exception ex) {
            AppLog.errorTagged("Speedy", "enableScreenRotationSensor error: " + ex.getClass().toString() + " " + ex.getMessage());
        }
    }

    /**
     * Read at the start of onCreate, so a subclass must call this before calling super.onCreate
     * for it to take effect.
     */
    protected void enableThemeOverlay() {
        themeOverlayEnabled = true;
    }

    public BaseActivity asBaseActivity() { return this; }

    /**
     * Pixel height of the default display as Display.getSize reports it; getScreenWidth below does
     * the same for width.
     */
    public int getScreenHeight() {
        final Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.y;
    }

    public int getScreenWidth() {
        final Display display= getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    /**
     * On API 34 and above the keyboard is hidden through window insets, and only if the IME is
     * currently visible; below that the InputMethodManager set in onCreate is used. Returns
     * whether this call hid the keyboard, and clears focus when asked even if no keyboard was
     * showing.
     */
    public boolean hideKeyboard(boolean clearFocus) {
        boolean keyboardHiddenByFunction = false;

        final Window window = getWindow();
        final View decorView = window.getDecorView();
        final View rootView = decorView.getRootView();
        if(Build.VERSION.SDK_INT >= 34) {
            WindowInsets insets = decorView.getRootWindowInsets();
            if (insets != null && insets.isVisible(WindowInsets.Type.ime())) {
                WindowInsetsController insetsController = window.getInsetsController();
                if(insetsController != null) {
                    insetsController.hide(WindowInsets.Type.ime());
                    keyboardHiddenByFunction = true;
                }
            }
        } else {
            final InputMethodManager imm = inputMethodManager;
            keyboardHiddenByFunction = imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        }

        if(clearFocus) {
            clearCurrentFocus();
        }
        return keyboardHiddenByFunction;
    }

    // true, if result is handled from static listener, after onActivityResult is called...
    protected boolean isResultHandled() { return resultHandled; }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.debugTagged("Speedy", "MyActivity.onActivityResult called on activity class "+this.getClass().getName()+": requestCode '"+requestCode+"', resultCode '"+resultCode+"', data '"+(data != null ? data.toUri(0) : "")+"'");
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // The listener is found by runtime class and removed before it runs, so it fires for
            // one result only; an exception it throws is logged here and not rethrown.
            ActivityResultListener listener = (ActivityResultListener) resultListeners.get(this.getClass());
            if(listener != null) {
                AppLog.debugTagged("Speedy", "MyActivity.onActivityResult: call listener "+listener.toString()+"...");
                resultListeners.remove(this.getClass());
                resultHandled = true;
                listener.onActivityResult(requestCode, resultCode, data);
            } else {
                resultHandled = false;
            }
        } catch(Exception ex) {
            AppLog.errorTagged("Speedy", "MyActivity.onActivityResult: " + ex.getClass().getName() + " " + ex.getMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The overlay style and immersive flags are applied before super.onCreate, and so before
        // any subclass sets its content view.
        applyTheme();
        if(themeOverlayEnabled) {
            getTheme().applyStyle(DefaultStyles.overlayTheme, true);
        }

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if(isImmersiveEnabled()) {
            hideSystemUi();
        }

        super.onCreate(savedInstanceState);

        final IntentFilter filter = new IntentFilter("com.brideto.THEME_CHANGED_BROADCAST");
        // The receiver stays registered until onDestroy.
        Utility.registerExportedReceiver(this, themeReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(themeReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();

        stopOrientationSensor();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // saved instance state is intentionally not restored
    }

    @Override
    protected void onResume() {
        applyTheme();
        if(isImmersiveEnabled()) {
            hideSystemUi();
        }

        super.onResume();
    }

    @Override
    protected void onStart() {
        applyTheme();
        if(isImmersiveEnabled()) {
            hideSystemUi();
        }

        super.onStart();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        userInteracted = true;
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        userInteracted = false;
    }

    /**
     * Subclasses return true to get sticky immersive mode in onCreate, onStart and onResume.
     */
    protected boolean isImmersiveEnabled() {
        return false;
    }

    /**
     * Landscape means width greater than height; a square display counts as portrait.
     */
    public boolean isScreenLandscape() {
        final Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.y < size.x;
    }

    /**
     * True when the display width, converted by UiUtils.pxToDp, is at most 600.
     */
    public boolean isTablet() {
        final Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return UiUtils.pxToDp(this, size.x) <= 600;
    }

    /**
     * Same width test as isTablet, with a limit of 350.
     */
    public boolean isSmallPhone() {
        final Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return UiUtils.pxToDp(this, size.x) <= 350;
    }

    private boolean landscapeEnabled = true;

    private boolean portraitEnabled = true;

    /**
     * Uses only X and Y acceleration. When both groups are enabled, the weaker axis is zeroed so
     * the stronger one decides. A reading must exceed 3 in magnitude to change orientation, and
     * weaker tilts keep the last one. Example: x=5, y=2 zeroes y and gives LANDSCAPE; x=-1, y=8
     * zeroes x and gives PORTRAIT.
     */
    private SensorEventListener rotationListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor != rotationSensor) {
                return;
            }
            float accelerationX = event.values[0];
            float accelerationY = event.values[1];

            final Orientation lastOrientation = orientation;
            Orientation newOrientation = lastOrientation;
            if(portraitEnabled && landscapeEnabled) {
                if (Math.abs(accelerationX) > Math.abs(accelerationY)) {
                    accelerationY = 0;
                } else {
                    accelerationX = 0;
                }
            }
            // Landscape is tested first; with only landscape enabled, the Y reading is never used.
            if(landscapeEnabled && accelerationX != 0) {
                if (accelerationX > 3) {
                    newOrientation = Orientation.LANDSCAPE;
                } else if (accelerationX < -3) {
                    newOrientation = Orientation.LANDSCAPE_REVERSE;
                }
            } else if(portraitEnabled && accelerationY != 0) {
                if (accelerationY > 3) {
                    newOrientation = Orientation.PORTRAIT;
                } else if (accelerationY < -3) {
                    newOrientation = Orientation.PORTRAIT_REVERSE;
                }
            }
            // The hook runs before the static field is updated, so during onOrientationChanged the
            // field still holds the old orientation.
            if(newOrientation != lastOrientation) {
                AppLog.infoTagged("Speey", "Device orientation changed from "+lastOrientation.name()+" to "+newOrientation.name());
                onOrientationChanged(lastOrientation, newOrientation);
                orientation = newOrientation;
            }
        }
    };

    protected void onOrientationChanged(Orientation oldOrientation, Orientation newOrientation) {
    }

    private class ThemeChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Skips activities that are already finishing or destroyed.
            if("com.brideto.THEME_CHANGED_BROADCAST".equals(intent.getAction()) && !BaseActivity.this.isFinishing() && !BaseActivity.this.isDestroyed()) {
                recreate();
            }
        }
    }

    /**
     * Keyed by runtime class, so the listener receives the next result delivered to any instance
     * of this class.
     */
    public void setResultListener(ActivityResultListener resultListener) {
        resultListeners.put(getClass(), resultListener);
    }

    public void showSoftKeyboard() {
        AppLog.debugTagged("Speedy", "MyActivity: showSoftKeyboard");
        // Toggles with SHOW_FORCED, so if the keyboard is already showing this call may hide it.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }
}

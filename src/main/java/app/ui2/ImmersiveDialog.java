package app.ui2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import app.core.AppLog;
import app.core.DefaultStyles;

/**
 * Dialog that copies the owner activity's system UI flags when shown, so it matches the activity's
 * immersive state.
 */
public abstract class ImmersiveDialog extends Dialog {

    public ImmersiveDialog(Context context) {
        super(context, DefaultStyles.overlayTheme);
    }

    /**
     * Returns null when the context is neither an Activity nor a wrapper. findActivity can still
     * throw if the wrappers end in a context that is not an Activity.
     */
    public Activity findOwnerActivity() {
        Context context = getContext();

        if (context instanceof Activity){
            return (Activity)context;
        } else if (context instanceof ContextWrapper) {
            return BaseActivity.findActivity(context);
        } else {
            return null;
        }
    }

    /**
     * Requires an owner activity. Without one, findOwnerActivity returns null and this call fails.
     */
    public boolean isScreenLandscape() {
        final Display display = findOwnerActivity().getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        return size.y < size.x;
    }

    /**
     * The window stays non-focusable until the copied flags are set and super.show has run. It
     * takes focus only once the activity's UI flags are already in place.
     */
    @Override
    public void show() {

        // Set the dialog to not focusable.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        // Set the dialog to immersive
        Activity ownerActivity = findOwnerActivity();
        if(ownerActivity != null) {
            getWindow().getDecorView().setSystemUiVisibility(
                    ownerActivity.getWindow().getDecorView().getSystemUiVisibility());
        } else {
            AppLog.warnTagged("Speedy", "MyDialog: cannot set immersive mode, because ownerActivity is null!");
        }

        // Calling the super method show,
        // for making the dialog visible
        super.show();

        // Clear the not focusable flag from the window
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

}

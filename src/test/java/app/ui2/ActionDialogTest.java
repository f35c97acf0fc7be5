/*
 * Checks that each of the dialog's buttons records its own result code: the action button gives 3
 * and the neutral button gives 4. The action button also closes the dialog.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.app.Activity;

import app.core.ResIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ActionDialogTest {

    @Test
    public void actionButtonGivesResultThreeAndNeutralButtonFour() {
        // The dialog needs a running activity as its owner before it can be shown.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActionDialog dialog = new DefaultActionDialog(activity);
        dialog.setActionButtonText("Go");
        dialog.show();
        dialog.findViewById(ResIds.actionButton).performClick();
        assertEquals(3, dialog.getResultCode());
        assertFalse(dialog.isShowing());

        // A new dialog is built for the second button, so the result code left by the first click
        // cannot carry over.
        dialog = new DefaultActionDialog(activity);
        dialog.setNeutralButtonText("Cancel");
        dialog.show();
        dialog.findViewById(ResIds.neutralButton).performClick();
        assertEquals(4, dialog.getResultCode());
    }
}

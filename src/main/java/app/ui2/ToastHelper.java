/*
 * Shows messages by starting a separate message activity, passing extras for theme, text or string
 * resource, text size, centered gravity, optional duration and link detection. Each method builds
 * its own intent, and failure to start the activity is logged instead of thrown. The status
 * methods turn a Message into a titled message with a warning or error title and icon.
 */
package app.ui2;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;

import com.brideto.commonslib.view.ToastMsgActivity;

import app.core.AppLog;
import app.core.DrawableResIds;
import app.core.StringIds;
import app.util.Message;

public abstract class ToastHelper {

    /**
     * Sends the string resource id rather than text, with link detection on and no duration extra.
     */
    public static void showMessage(final Context context, int messageID) {
        try {
            Intent intent = new Intent(context, ToastMsgActivity.class);
            intent.putExtra("themeResID", UiUtils.getThemeResId(context));
            intent.putExtra("messageID", messageID);
            // The 18 sp text size is converted to pixels before it is sent.
            intent.putExtra("messageTextSize", UiUtils.spToPx(context, 18));
            intent.putExtra("messageGravity", Gravity.CENTER);
            intent.putExtra("autoLinkOnOff", true);
            context.startActivity(intent);
        } catch (Exception ex) {
            AppLog.warnThrowable("ToastMsg.show: failed with ", ex);
        }
    }

    /**
     * Same as showMessage plus a duration extra in milliseconds.
     */
    public static void showMessageWithDuration(final Context context, int messageID, int durationMillis) {
        try {
            Intent intent = new Intent(context, ToastMsgActivity.class);
            intent.putExtra("themeResID", UiUtils.getThemeResId(context));
            intent.putExtra("messageID", messageID);
            intent.putExtra("messageTextSize", UiUtils.spToPx(context, 18));
            intent.putExtra("messageGravity", Gravity.CENTER);
            intent.putExtra("duration", durationMillis);
            intent.putExtra("autoLinkOnOff", true);
            context.startActivity(intent);
        } catch (Exception ex) {
            AppLog.warnThrowable("ToastMsg.show: failed with ", ex);
        }
    }

    /**
     * Sends literal title and message text with link detection off, together with the icon
     * resource id.
     */
    public static void showTitledMessage(final Context context, int iconResId, String title, String message, int durationMillis) {
        try {
            Intent intent = new Intent(context, ToastMsgActivity.class);
            intent.putExtra("themeResID", UiUtils.getThemeResId(context));
            intent.putExtra("message", message);
            intent.putExtra("title", title);
            intent.putExtra("icon", iconResId);
            intent.putExtra("messageTextSize", UiUtils.spToPx(context, 18));
            intent.putExtra("messageGravity", Gravity.CENTER);
            intent.putExtra("duration", durationMillis);
            intent.putExtra("autoLinkOnOff", false);
            context.startActivity(intent);
        } catch (Exception ex) {
            AppLog.warnThrowable("ToastMsg.show: failed with ", ex);
        }
    }

    /**
     * Same as showTitledMessage, except the caller chooses the text size in sp, which is converted
     * to pixels.
     */
    public static void showTitledMessageWithSize(final Context context, int iconResId, String title, String message, int durationMillis, int textSizeInSp) {
        try {
            Intent intent = new Intent(context, ToastMsgActivity.class);
            intent.putExtra("themeResID", UiUtils.getThemeResId(context));
            intent.putExtra("message", message);
            intent.putExtra("title", title);
            intent.putExtra("icon", iconResId);
            intent.putExtra("messageTextSize", UiUtils.spToPx(context, textSizeInSp));
            intent.putExtra("messageGravity", Gravity.CENTER);
            intent.putExtra("duration", durationMillis);
            intent.putExtra("autoLinkOnOff", false);
            context.startActivity(intent);
        } catch (Exception ex) {
            AppLog.warnThrowable("ToastMsg.show: failed with ", ex);
        }
    }

    /**
     * Passes a duration of 0, which is still sent as the duration extra.
     */
    public static void showStatus(final Context context, final Message message) {
        showStatusWithDuration(context, message, 0);
    }

    /**
     * Warning wins when a message reports both warning and error; a message that is neither gets
     * an empty title and icon id 0, so only its text is shown through showTitledMessage.
     */
    public static void showStatusWithDuration(final Context context, final Message message, int durationMillis) {
        int iconResId = 0;
        String title = "";
        if(message.isWarning()) {
            title = context.getString(StringIds.warning);
            iconResId = DrawableResIds.warningIcon;
        } else if(message.isError()) {
            title = context.getString(StringIds.error);
            iconResId = DrawableResIds.errorIcon;
        }
        ToastHelper.showTitledMessage(context, iconResId, title, message.getText(), durationMillis);
    }

    /**
     * Literal text with no title, icon or duration, and link detection off.
     */
    public static void showMessageText(final Context context, String messageText) {
        try {
            Intent intent = new Intent(context, ToastMsgActivity.class);
            intent.putExtra("themeResID", UiUtils.getThemeResId(context));
            intent.putExtra("message", messageText);
            intent.putExtra("messageTextSize", UiUtils.spToPx(context, 18));
            intent.putExtra("messageGravity", Gravity.CENTER);
            intent.putExtra("autoLinkOnOff", false);
            context.startActivity(intent);
        } catch (Exception ex) {
            AppLog.warnThrowable("ToastMsg.show: failed with ", ex);
        }
    }

    /**
     * Same as showMessageText plus a duration extra in milliseconds.
     */
    public static void showMessageTextWithDuration(final Context context, String messageText, int durationMillis) {
        try {
            Intent intent = new Intent(context, ToastMsgActivity.class);
            intent.putExtra("themeResID", UiUtils.getThemeResId(context));
            intent.putExtra("message", messageText);
            intent.putExtra("messageTextSize", UiUtils.spToPx(context, 18));
            intent.putExtra("messageGravity", Gravity.CENTER);
            intent.putExtra("duration", durationMillis);
            intent.putExtra("autoLinkOnOff", false);
            context.startActivity(intent);
        } catch (Exception ex) {
            AppLog.warnThrowable("ToastMsg.show: failed with ", ex);
        }

    }
}

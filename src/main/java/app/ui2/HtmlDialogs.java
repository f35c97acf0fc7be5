/*
 * Shows a back-dismissable ActionDialog with a fixed title and icon, whose message is HTML
 * rendered through Html.fromHtml, taken either from a string resource or from a given character
 * sequence.
 */
package app.ui2;

import android.content.Context;
import android.text.Html;

import app.core.DrawableResIds;
import app.core.StringIds;

public abstract class HtmlDialogs {
    public static void showHtmlResourceDialog(Context context, int htmlResId) {
        // Resource ID 0 never names a resource, so nothing is shown.
        if (htmlResId == 0) {
            return;
        }

        ActionDialog dialog = new ActionDialog(context);
        dialog.setBackKeyDismisses(true);
        dialog.setTitle(StringIds.dialogTitle);
        dialog.setTitleIconRes(DrawableResIds.dialogIcon);
        dialog.setMessage(Html.fromHtml(context.getString(
            htmlResId)));
        dialog.setMessageTextSize(14);
        dialog.show();
    }

    public static void showHtmlDialog(Context context, CharSequence message) {

        // An empty message opens no dialog at all.
        if (message.length() == 0) {
            return;
        }

        ActionDialog dialog = new ActionDialog(context);
        dialog.setBackKeyDismisses(true);
        dialog.setTitle(StringIds.dialogTitle);
        dialog.setTitleIconRes(DrawableResIds.dialogIcon);
        dialog.setMessage(Html.fromHtml(message.toString()));
        dialog.setMessageTextSize(14);
        dialog.show();
    }
}

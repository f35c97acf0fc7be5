/*
 * Contract for endpoint handlers. ConnectionHandler calls handleRequest with the parsed request,
 * the body text and its strict flag as the third argument, and turns any throwable into a 500
 * response. The string constants are shared key names and the int constants are shared message
 * codes.
 */
package app.http;

import android.content.Context;

public interface RequestHandler {

    String KEY_DATA = "data";
    String KEY_APP_NAME = "appName";
    String KEY_CASHBOX_NAME = "cashboxName";
    String KEY_APP_VERSION_CODE = "appVersionCode";
    String KEY_APP_VERSION_NAME = "appVersionName";
    String KEY_USER = "user";
    String KEY_PASSWORD = "password";
    String KEY_META = "meta";
    String KEY_MESSAGES = "messages";
    String KEY_MESSAGE_CODE = "messageCode";
    String KEY_MESSAGE_TEXT = "messageText";
    String KEY_MESSAGE_REFERENCE = "messageReference";
    String KEY_MESSAGE_REFERENCE_ENTITY_TYPE = "entityType";

    /**
     * The warning codes lie at 100 to 111, success is 200, and the error codes lie at 410 and
     * above.
     */
    int CODE_SUCCESS_GENERAL = 200;
    int CODE_WARNING_GENERAL = 100;
    int CODE_WARNING_INTERNAL = 110;
    int CODE_WARNING_INVALID_DATA = 111;
    int CODE_ERROR_INTERNAL = 500;
    int CODE_ERROR_INVALID_ID = 410;
    int CODE_ERROR_INVALID_DATA = 411;
    int CODE_ERROR_ENTITY_NOT_EDITABLE = 420;

    /**
     * Die Schnittstelle, um auf einen HTTP-Request einzugehen.
     * @return die HTTP-Response
     */
    HttpResponse handleRequest(HttpRequest httpRequest, String body, boolean requirePassword);

    void startup(Context context);

    void shutdown();
}

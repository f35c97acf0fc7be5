/*
 * Static helpers for org.json values. Lookups, parses and puts fall back to an empty object, an
 * empty array or a default instead of throwing, and some of them log the failure through AppLog
 * under the "Speedy" tag. A digest of a JSON object is also built that does not depend on key
 * order, by sorting keys and recursing into nested objects and arrays. Each fallback container is
 * newly created and not attached to the input, so writing into it leaves the source JSON
 * unchanged.
 */
package app.util;

import java.util.Objects;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.AppLog;

public abstract class JsonHelper {

    /**
     * Scans every element. A JSON null matches only a null text, and any other element is compared
     * through optString, so the number 1 matches "1". An empty array gives false.
     */
    public static boolean containsString(JSONArray array, String text) {
        for (int i = 0; i < array.length(); i++) {
            if (array.isNull(i)) {
                if (text == null) return true;
            } else {
                if (array.optString(i).equals(text)) return true;
            }
        }

        return false;
    }
    // create a fingerprint from the whole json in a deterministic fashion
    //
    // Unfortunately JSONObject does not guarantee a specific order!
    public static String hashObject(JSONObject object, String algorithm, String fixedInput) throws NoSuchAlgorithmException, JSONException {
        // Keys are collected and sorted so the digest depends on content, not on the object's
        // iteration order. Only values, never key names, are fed to the digest.
        List<String> keys = new ArrayList<>();
        for (Iterator<String> it = object.keys(); it.hasNext(); keys.add(it.next()));
        Collections.sort(keys);

        // An unknown algorithm name fails here with NoSuchAlgorithmException.
        MessageDigest hash = MessageDigest.getInstance(algorithm);
        // fixedInput is fed first at every level, because the recursive calls pass it on, so the
        // same JSON hashed with two different fixedInput values gives two different results.
        hash.update(fixedInput.getBytes());

        for (String standardXFieldName : keys) {
            if (object.get(standardXFieldName) instanceof JSONObject) {
                // A nested object contributes the text of its own complete digest rather than its
                // raw content.
                hash.update(hashObject(object.getJSONObject(standardXFieldName), algorithm, fixedInput).getBytes());
            } else if (object.get(standardXFieldName) instanceof JSONArray) {
                JSONArray infos = object.getJSONArray(standardXFieldName);
                for (int i = 0; i < infos.length(); i++) {
                    // Array elements must be objects, since any other element makes getJSONObject
                    // throw JSONException. Elements are hashed in array order, so reordering an
                    // array changes the result.
                    hash.update(hashObject(infos.getJSONObject(i), algorithm, fixedInput).getBytes());
                }
            } else {
                // Any value that is neither an object nor an array is fed in its string form.
                hash.update(object.getString(standardXFieldName).getBytes());
            }
        }

        // The result is the digest bytes as rendered by Utility.bytesToHex.
        return Utility.bytesToHex(hash.digest());
    }

    /**
     * Returns the array under key, or a new empty array when the key is missing, the value is not
     * an array or object is null, and logs the failure as a warning.
     */
    public static JSONArray getArrayOrEmptyLogged(JSONObject object, String key) {
        JSONArray array;
        try {
            array = object.getJSONArray(key);
        } catch (Exception e) {
            AppLog.warnTagged("Speedy", "JSONHelper.getJSONArrayWithoutException: failed with " + e.getClass() + " " + e.getMessage());
            return new JSONArray();
        }
        return array;
    }

    /**
     * Same fallback as getArrayOrEmptyLogged, but nothing is logged.
     */
    public static JSONArray getArrayOrEmpty(JSONObject object, String key) {
        try {
            return object.getJSONArray(key);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * Returns the object at index, or a new empty object with a logged warning when the index is
     * out of range or the element is not an object.
     */
    public static JSONObject getObjectAtOrEmpty(JSONArray array, int index) {
        JSONObject object;

        try {
            object = array.getJSONObject(index);
        } catch (Exception e) {
            AppLog.warnTagged("Speedy", "JSONHelper.getJSONArrayWithoutException: failed with " + e.getClass() + " " + e.getMessage());
            return new JSONObject();
        }
        return object;
    }

    /**
     * Keyed counterpart of getObjectAtOrEmpty: a missing key, a non-object value or a null object
     * gives a new empty object and a warning.
     */
    public static JSONObject getObjectOrEmpty(JSONObject object, String key) {
        try {
            return object.getJSONObject(key);
        } catch (Exception e) {
            AppLog.warnTagged("Speedy", "JSONHelper.getJSONObjectWithoutException: failed with " + e.getClass() + " " + e.getMessage());
            return new JSONObject();
        }
    }

    /**
     * Shorthand for parseObjectOrEmpty with logging on, so malformed input yields an empty object
     * and a warning.
     */
    public static JSONObject parseObject(String jsonString) {
        return parseObjectOrEmpty(jsonString, true);
    }

    /**
     * Parses a JSONObject from a String, will try hard not to crash.
     *
     * @param jsonString  string to parse
     * @param logErrors   log if parsing fails
     * @return  a freshly parsed JSONObject to work with
     */
    public static JSONObject parseObjectOrEmpty(String jsonString, boolean logErrors) {
        // Catching Exception rather than only JSONException keeps any parse failure from reaching
        // the caller.
        JSONObject object;
        try {
            object = new JSONObject(jsonString);
        } catch (Exception e) {
            if (logErrors) {
                AppLog.warnThrowable("JSONHelper.newJSONObject: could not parse string.", e);
            }
            return new JSONObject();
        }
        return object;
    }

    /**
     * Reads the value as text first, so both 42 and "42" give 42. A missing or JSON-null key
     * passes null on to Utility.parseLongOrDefault together with defaultValue.
     */
    public static long getLong(JSONObject object, String key, long defaultValue) {
        String string = getStringOrDefault(object, key, null);
        return Utility.parseLongOrDefault(string, defaultValue);
    }

    /**
     * Returns null when the object is null or the key is missing or JSON null.
     */
    public static String getString(JSONObject joCustomer, String accountId) {
        return getStringOrDefault(joCustomer, accountId, null);
    }

    public static String getStringOrDefault(JSONObject jsonObject, String key, String defaultValue) {
        if (jsonObject == null) {
            return defaultValue;
        }

        // isNull is true both for an absent key and for an explicit JSON null, so either case
        // gives defaultValue.
        if (jsonObject.isNull(key)) {
            return defaultValue;
        }

        // optString turns non-string values into text, for example 5 becomes "5".
        return jsonObject.optString(key);
    }

    /**
     * Same outcome as parseObject: a parse failure is logged and replaced by a new empty object.
     */
    public static JSONObject parseJsonObject(String jsonString) {
        JSONObject json;
        try {
            json = new JSONObject(jsonString);
        } catch (Exception e) {
            AppLog.warnThrowable("JSONHelper.newJSONObject: could not parse string.", e);
            return new JSONObject();
        }
        return json;
    }

    public static void putValue(JSONObject object, String key, Object value) throws JSONException {
        // A Java null is stored as JSONObject.NULL, so the key is kept with an explicit JSON null
        // instead of being removed, as org.json does on a null put.
        object.put(key, Objects.requireNonNullElse(value, JSONObject.NULL));
    }

    /**
     * Unlike putValue, a null value goes straight to put, which in org.json removes the key. A
     * JSONException is swallowed without logging.
     */
    public static void putString(JSONObject object, String key, String value) {
        try {
            object.put(key, value);
        } catch (JSONException ignored) {
        }
    }

    /**
     * A JSONException is swallowed without logging, and the object is left unchanged.
     */
    public static void putBoolean(JSONObject object, String key, boolean value) {
        try {
            object.put(key, value);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Same as putValue, including the mapping of null to JSONObject.NULL, but a JSONException is
     * logged as a warning instead of thrown.
     */
    public static void putQuietly(JSONObject object, String key, Object value) {
        try {
            putValue(object, key, value);
        } catch (JSONException e) {
            AppLog.warnTagged("Speedy", "JSONHelper.putWithoutException: silently catched " + e.getClass() + " " + e.getMessage());
        }
    }
}

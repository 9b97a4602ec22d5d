/*
 * Static helpers that read a key from a JSONObject, returning a default instead of throwing.
 */
package com.tormevex.video;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonUtil<T> implements com.tormevex.video.net.ResultCallback {

    /**
     * Returns the trimmed string, or an empty string if the key is absent or getString fails; a
     * null object still throws.
     */
    public static String getString(JSONObject jsonObject, String key) {
        try {
            if (jsonObject.has(key)) {
                return jsonObject.getString(key).trim();
            }
        } catch (JSONException exc) {
        }
        return "";
    }

    /**
     * Returns -1 for a missing or non-integer value, so a stored -1 cannot be told apart from
     * absence.
     */
    public static int getInt(JSONObject jsonObject, String key) {
        try {
            if (jsonObject.has(key)) {
                return jsonObject.getInt(key);
            }
        } catch (JSONException exc) {
        }
        return -1;
    }
}

/*
 * Parses the app server's user reply into a single id, and isValid reports whether that id is
 * non-empty.
 */
package com.quavevex.dota11.qh360sdk;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The 360 user that the game's app server names for an access token.
 */
public class QihooUserInfo {
    private String mId;

    /** Reads the server's answer, {"id": ...}; null when there is none or it isn't JSON. */
    public static QihooUserInfo parseJson(String json) {
        if (json == null) {
            return null;
        }
        try {
            QihooUserInfo userInfo = new QihooUserInfo();
            // optString returns an empty string when id is missing, so {} parses but isValid is
            // false; a reply that is not JSON returns null instead.
            userInfo.mId = new JSONObject(json).optString("id");
            return userInfo;
        } catch (JSONException e) {
            return null;
        }
    }

    public String getId() {
        return mId;
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(mId);
    }
}

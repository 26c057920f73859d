/*
 * Parses the game's app server reply to a token request into one access token string.
 */
package com.quavevex.dota11.qh360sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The access token that the game's app server gives for an authorization code.
 */
public class TokenInfo {
    private String mAccessToken;

    /** Reads the server's answer, {"access_token": ...}; null when there is none or it isn't JSON. */
    public static TokenInfo parseJson(String json) {
        if (json == null) {
            return null;
        }
        try {
            TokenInfo tokenInfo = new TokenInfo();
            // optString returns an empty string when access_token is missing, so {} gives a
            // TokenInfo with an empty token rather than null; only null input or text that is not
            // JSON returns null.
            tokenInfo.mAccessToken = new JSONObject(json).optString("access_token");
            return tokenInfo;
        } catch (JSONException e) {
            return null;
        }
    }

    public String getAccessToken() {
        return mAccessToken;
    }
}

/*
 * Builds the token request URL from an authorization code and app key, fetches it on a background
 * thread, parses the body with TokenInfo.parseJson and hands the result to qhsdk.onGotTokenInfo on
 * the main thread. doRequest owns the threading. httpGet does the blocking I/O and turns any
 * IOException into a logged null, which parseJson then receives in place of a body.
 */
package com.quavevex.dota11.qh360sdk;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.quavevex.dota11.qhsdk;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Asks the game's app server for the access token of an authorization code, off the UI thread,
 * and hands it to qhsdk.onGotTokenInfo on it: null when the request or the answer fails.
 */
public class TokenInfoTask {

    public static TokenInfoTask newInstance() {
        return new TokenInfoTask();
    }

    public void doRequest(Context context, String authorizationCode, String appKey) {
        // The URL constant is read on every call, so a test that reassigns it, as
        // TestSupport.startServers does, affects every later request; appendQueryParameter encodes
        // both values.
        final String url = Uri.parse(Constants.DEMO_APP_SERVER_URL_GET_TOKEN).buildUpon()
                .appendQueryParameter("code", authorizationCode)
                .appendQueryParameter("app_key", appKey)
                .build().toString();
        // Each call runs a fresh AsyncTask and nothing is cached, so two calls make two requests
        // and two callbacks.
        new AsyncTask<Void, Void, TokenInfo>() {
            @Override
            protected TokenInfo doInBackground(Void... params) {
                return TokenInfo.parseJson(httpGet(url));
            }

            @Override
            protected void onPostExecute(TokenInfo tokenInfo) {
                qhsdk.onGotTokenInfo(tokenInfo);
            }
        }.execute();
    }

    /** The body of the server's answer to a GET of the url; null when the request fails. */
    static String httpGet(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // The "\\A" delimiter matches only at the start of input, so next() returns the whole
            // body as one token; an empty body has no token, hence "".
            try (Scanner body = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                return body.hasNext() ? body.next() : "";
            } finally {
                // Try-with-resources closes the scanner first, then this finally disconnects on
                // success and failure alike.
                conn.disconnect();
            }
        } catch (IOException e) {
            Log.e(qhsdk.TAG, "request to the app server failed: " + url, e);
            return null;
        }
    }
}

/*
 * Holds no state: each doRequest builds the user URL and starts a new AsyncTask, so several
 * requests may run at once and each one reports on its own.
 */
package com.quavevex.dota11.qh360sdk;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.quavevex.dota11.qhsdk;

/**
 * Asks the game's app server for the user of an access token, off the UI thread, and hands it to
 * qhsdk.onGotUserInfo on it: null when the request or the answer fails.
 */
public class QihooUserInfoTask {

    public static QihooUserInfoTask newInstance() {
        return new QihooUserInfoTask();
    }

    public void doRequest(Context context, String accessToken, String appKey) {
        // Both values are percent-encoded into the query, so access_token=t1 and app_key=k1 give
        // /user?access_token=t1&app_key=k1.
        final String url = Uri.parse(Constants.DEMO_APP_SERVER_URL_GET_USER).buildUpon()
                .appendQueryParameter("access_token", accessToken)
                .appendQueryParameter("app_key", appKey)
                .build().toString();
        new AsyncTask<Void, Void, QihooUserInfo>() {
            @Override
            protected QihooUserInfo doInBackground(Void... params) {
                // Uses TokenInfoTask.httpGet for the request; a null reply from it becomes a null
                // user through parseJson.
                return QihooUserInfo.parseJson(TokenInfoTask.httpGet(url));
            }

            @Override
            protected void onPostExecute(QihooUserInfo userInfo) {
                // onPostExecute runs on the UI thread, so qhsdk.onGotUserInfo is called there.
                qhsdk.onGotUserInfo(userInfo);
            }
        }.execute();
    }
}

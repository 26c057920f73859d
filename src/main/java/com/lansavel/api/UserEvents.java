/*
 * Holds the game's pay parameters in static fields shared by the whole process and opens the pay
 * page in NutsWebViewActivity. The constructor fills those fields, so it must run before
 * launchPay, which reads GAME_PARAMTER and SERVER_PARAMTER and records the user in USER_ID.
 */
package com.lansavel.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lansavel.paysdk.NutsWebViewActivity;

/**
 * The pay SDK's entry: it keeps the game's parameters for the pay page and opens it.
 */
public class UserEvents {
    /** The pay server: its pay page is at /pay, its purchase check at /verify. */
    public static String PAY_SERVER = "http://127.0.0.1:8090";

    /**
     * These fields are static, so every instance and every other class share them; a second
     * constructor call overwrites the values from the first.
     */
    public static String GAME_PARAMTER;
    public static String SERVER_PARAMTER;
    public static String BASE64ENCODEKEY;
    public static String PACKAGE_PARAMTER;
    public static String USER_ID;

    public UserEvents(Context context, String game, String server, String base64Key) {
        GAME_PARAMTER = game;
        SERVER_PARAMTER = server;
        BASE64ENCODEKEY = base64Key;
        PACKAGE_PARAMTER = context.getPackageName();
    }

    /** Opens the pay page for the user; its result comes back to the activity with REQUEST_CODE. */
    public void launchPay(Activity activity, String userId, String store) {
        USER_ID = userId;
        // Uri.Builder percent-encodes each value, so user_id=u1, game=g, server=s and store=gp
        // give PAY_SERVER + /pay?user_id=u1&game=g&server=s&store=gp.
        String url = Uri.parse(PAY_SERVER + "/pay").buildUpon()
                .appendQueryParameter("user_id", userId)
                .appendQueryParameter("game", GAME_PARAMTER)
                .appendQueryParameter("server", SERVER_PARAMTER)
                .appendQueryParameter("store", store)
                .build().toString();
        Intent intent = new Intent(activity, NutsWebViewActivity.class);
        intent.putExtra("url", url);
        activity.startActivityForResult(intent, NutsWebViewActivity.REQUEST_CODE);
    }
}

/*
 * Stand-in for the 360 game SDK's entry (a sign-in and billing service that no registry serves).
 * It answers each screen from the intent's function_code: login (1) and account switch (14) with a
 * fresh authorization code, pay (2) unpaid, anti-addiction (11) with "no data for this user", and
 * the others with a plain success. It keeps the last intent and callback, so that a test's own
 * call may answer otherwise.
 */
package com.qihoopay.insdk.matrix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

import java.util.UUID;

public class Matrix {
    public static Intent lastIntent;
    public static IDispatcherCallback lastCallback;

    public static void init(Activity activity, boolean isLandscape, IDispatcherCallback callback) {
        callback.onFinished("{\"errno\":0}");
    }

    public static void destroy(Context context) {
        lastIntent = null;
        lastCallback = null;
    }

    /** Opens the SDK's screen for the intent, then answers. */
    public static void invokeActivity(Context context, Intent intent, IDispatcherCallback callback) {
        context.startActivity(intent);
        execute(context, intent, callback);
    }

    /** Answers the intent without a screen. */
    public static void execute(Context context, Intent intent, IDispatcherCallback callback) {
        lastIntent = intent;
        lastCallback = callback;
        callback.onFinished(answer(intent.getIntExtra("function_code", 0)));
    }

    /** The game's 360 app key, from the manifest's meta-data QIHOO_APP_KEY. */
    public static String getAppKey(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("QIHOO_APP_KEY");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static String answer(int functionCode) {
        switch (functionCode) {
            case 1:
            case 14:
                return "{\"errno\":0,\"data\":{\"code\":\"" + UUID.randomUUID() + "\"}}";
            case 2:
                return "{\"error_code\":1,\"error_msg\":\"unpaid\"}";
            case 11:
                return "{\"error_code\":0,\"content\":{\"ret\":[{\"status\":0}]}}";
            default:
                return "{\"errno\":0}";
        }
    }
}

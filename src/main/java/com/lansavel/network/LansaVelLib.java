/*
 * Posts a purchase's details to the pay server's /verify address as a URL-encoded form and returns
 * the reply body as text. One process-wide instance comes from getInstance. It keeps no state
 * between calls, so verifySignature opens a fresh connection each time and releases it on every
 * outcome. The server address is read from UserEvents.PAY_SERVER on each call.
 */
package com.lansavel.network;

import android.content.Context;
import android.net.Uri;

import com.lansavel.api.UserEvents;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.TimeoutException;

/**
 * The pay server's client.
 */
public class LansaVelLib {
    /**
     * Used for both the connect timeout and the read timeout, in milliseconds.
     */
    private static final int TIMEOUT_MS = 15000;
    private static LansaVelLib sInstance;

    /**
     * Creates the instance on first use; synchronized so that two threads calling at the same
     * moment still get the same object.
     */
    public static synchronized LansaVelLib getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LansaVelLib();
        }
        return sInstance;
    }

    /**
     * Sends a Google Play purchase to the pay server's purchase check and returns its answer.
     */
    public String verifySignature(String userId, String game, String server, String developerPayload,
                                  String signature, String itemType, String orderId, String jsonData,
                                  String packageName, String purchaseState, String purchaseTime,
                                  String sku, String token, String application)
            throws IOException, TimeoutException {
        // Only the encoded query part is kept, for example user_id=u1&game=g&..., because that is
        // the format of a form body; the developer payload goes under the name develop_payload.
        String form = new Uri.Builder()
                .appendQueryParameter("user_id", userId)
                .appendQueryParameter("game", game)
                .appendQueryParameter("server", server)
                .appendQueryParameter("develop_payload", developerPayload)
                .appendQueryParameter("signature", signature)
                .appendQueryParameter("item_type", itemType)
                .appendQueryParameter("order_id", orderId)
                .appendQueryParameter("json_data", jsonData)
                .appendQueryParameter("package_name", packageName)
                .appendQueryParameter("purchase_state", purchaseState)
                .appendQueryParameter("purchase_time", purchaseTime)
                .appendQueryParameter("sku", sku)
                .appendQueryParameter("token", token)
                .appendQueryParameter("application", application)
                .build().getEncodedQuery();
        HttpURLConnection conn = (HttpURLConnection) new URL(UserEvents.PAY_SERVER + "/verify").openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            // setDoOutput turns the request into a POST with a body, and the body must be written
            // and closed before the response is read.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
            // For an error status, getInputStream throws IOException, which reaches the caller
            // unchanged.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } catch (SocketTimeoutException e) {
            throw new TimeoutException("The pay server did not answer in time: " + e.getMessage());
        } finally {
            // This runs after the return and after any throw, so the connection is released either
            // way.
            conn.disconnect();
        }
    }
}

/*
 * Stand-in for Google Play's in-app billing service (a billing service that can't be had here).
 * It answers unpaid: billing is supported, nothing is owned, a buy request opens a buy screen
 * that no one can pay on (the user can only cancel it), and it consumes only a token it owns.
 * Only a test's own call to own() adds an owned purchase. Android's part, the bind, is set up by
 * whoever runs the app (Robolectric's ShadowPackageManager and ShadowApplication).
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class GooglePlayStandIn extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    /** Owned purchases by token: the purchase JSON and its signature. */
    private final Map<String, String[]> owned = new LinkedHashMap<>();

    public GooglePlayStandIn(Context context) {
        this.context = context;
    }

    /** A test's own call: the user owns this purchase (JSON with a purchaseToken) and its signature. */
    public synchronized void own(String purchaseJson, String signature) throws JSONException {
        owned.put(new JSONObject(purchaseJson).getString("purchaseToken"), new String[] {purchaseJson, signature});
    }

    public synchronized boolean owns(String token) {
        return owned.containsKey(token);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Always 0 for any apiVersion or type; Google Play answers 3 for an API version it doesn't
        // support.
        return RESULT_OK;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .putExtra("sku", sku);
        Bundle answer = new Bundle();
        // Never 7 (already owned), even for a sku in owned, unlike Google Play.
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Ignores type and continuationToken and omits INAPP_PURCHASE_ITEM_LIST, which Google Play
        // fills.
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }
}

package com.quavevex.dota11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.GooglePlayStandIn;
import com.lansavel.util.IabResult;
import com.lansavel.util.Inventory;
import com.lansavel.util.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;

/** Jobs 6, 7 and 8: Google Play billing through googlePlay, as nsplay starts it. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayTest {
    private static final String SKU = "com.quavevex.dota.9s.000040";
    /**
     * The developerPayload is the value googlePlay accepts; wrongPayloadOrFailedConsumeComplains
     * replaces it to make the check fail.
     */
    private static final String JSON = "{\"orderId\":\"GPA.1\",\"packageName\":\"com.quavevex.dota11\",\"productId\":\""
            + SKU + "\",\"purchaseTime\":1,\"purchaseState\":0,\"developerPayload\":\"com.quavevex.middleware\","
            + "\"purchaseToken\":\"token-1\"}";
    /**
     * Response 0 is success.
     */
    private static final IabResult PAID = new IabResult(0, "Success");

    private GooglePlayStandIn play;

    @Before
    public void setUp() {
        // The list is static, so clearing it keeps one test's deliveries from showing up in the
        // next.
        ShadowNsplay.purchases.clear();
        play = TestSupport.installGooglePlay();
    }

    private nsplay launch() throws Exception {
        nsplay game = Robolectric.buildActivity(nsplay.class).setup().get();
        TestSupport.idleUntil(() -> logged("Query inventory was successful."));
        return game;
    }

    private static boolean logged(String message) {
        // startsWith, because several messages have an IabResult appended.
        return ShadowLog.getLogsForTag(googlePlay.TAG).stream().anyMatch(l -> l.msg.startsWith(message));
    }

    private static String alert() {
        // Throws if no alert was shown.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void setUpQueriesInventoryAndConsumesOwnedItems() throws Exception {
        launch();
        // A launch with nothing owned must not raise an alert.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // An owned item as the query delivers it, behind the signature check.
        play.own(JSON, "signature");
        Inventory inventory = new Inventory();
        // addPurchase is not public; reflection builds an Inventory shaped like the one a query
        // returns.
        Method addPurchase = Inventory.class.getDeclaredMethod("addPurchase", Purchase.class);
        addPurchase.setAccessible(true);
        addPurchase.invoke(inventory, new Purchase("inapp", JSON, "signature"));
        googlePlay.mGotInventoryListener.onQueryInventoryFinished(PAID, inventory);
        TestSupport.idleUntil(() -> !ShadowNsplay.purchases.isEmpty());
        assertEquals(JSON, ShadowNsplay.purchases.get(0));
        assertFalse(play.owns("token-1"));
    }

    @Test
    public void noBillingServiceComplains() {
        // Without the service the bind fails, and the helper reports response 3.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeService(
                new android.content.ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"));
        Robolectric.buildActivity(nsplay.class).setup();
        assertEquals("Error: Problem setting up in-app billing: IabResult: Billing service unavailable on device."
                + " (response 3)", alert());
    }

    @Test
    public void purchaseFailingTheSignatureCheckIsNotDelivered() throws Exception {
        // This signature fails verification, unlike "signature" in the other tests, so the
        // purchase is neither delivered nor consumed.
        play.own(JSON, "c2lnbmF0dXJl");
        nsplay game = launch();
        googlePlay.onBuyGoogleItem(SKU, 10001);
        // Acts as the Play screen returning RESULT_OK with the purchase data and signature under
        // the request code used to buy.
        shadowOf(game).callOnActivityResult(10001, Activity.RESULT_OK, new Intent()
                .putExtra("INAPP_PURCHASE_DATA", JSON).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl"));
        assertTrue(logged("购买操作完成: IabResult: Signature verification failed."));
        // No consumeAsync log shows the flow stopped before consumption.
        assertFalse(logged("-------------------consumeAsync"));
        assertTrue(play.owns("token-1"));
        assertTrue(ShadowNsplay.purchases.isEmpty());
    }

    @Test
    public void paidPurchaseIsConsumedAndReported() throws Exception {
        launch();
        play.own(JSON, "signature");
        googlePlay.mPurchaseFinishedListener.onIabPurchaseFinished(PAID, new Purchase("inapp", JSON, "signature"));
        TestSupport.idleUntil(() -> !ShadowNsplay.purchases.isEmpty());
        assertEquals(JSON, ShadowNsplay.purchases.get(0));
    }

    @Test
    public void wrongPayloadOrFailedConsumeComplains() throws Exception {
        launch();
        googlePlay.mPurchaseFinishedListener.onIabPurchaseFinished(PAID,
                new Purchase("inapp", JSON.replace("com.quavevex.middleware", "other"), "signature"));
        // The payload check fails at once, so the alert is there without idling.
        assertEquals("Error: Error purchasing. Authenticity verification failed.", alert());

        googlePlay.mPurchaseFinishedListener.onIabPurchaseFinished(PAID, new Purchase("inapp", JSON, "signature"));
        TestSupport.idleUntil(() -> alert().startsWith("Error: Error while consuming"));
        assertEquals("Error: Error while consuming: IabResult: Error consuming sku " + SKU + " (response 8)", alert());
        assertTrue(ShadowNsplay.purchases.isEmpty());
    }

    @Test
    public void releaseUnbindsTheBillingService() throws Exception {
        launch();
        // onDestroy must null mHelper and unbind exactly one service connection.
        googlePlay.onDestroy();
        assertNull(googlePlay.mHelper);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }
}

package com.lansavel.paysdk;

import static com.quavevex.dota11.TestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.android.vending.billing.GooglePlayStandIn;
import com.lansavel.api.UserEvents;
import com.lansavel.util.IabResult;
import com.lansavel.util.Purchase;
import com.quavevex.dota11.TestSupport;
import com.quavevex.dota11.nsplay;
import com.quavevex.dota11.nuts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

import standin.StandInServer;

/** Jobs 9 to 13: the web pay page, opened through nuts as the game opens it. */
@RunWith(RobolectricTestRunner.class)
public class NutsWebViewActivityTest {
    /**
     * The same product id that GooglePlayTest buys.
     */
    private static final String SKU = "com.quavevex.dota.9s.000040";

    private StandInServer server;
    private GooglePlayStandIn play;

    /**
     * Servers come first: startServers rewrites the token, user and pay server settings that later
     * requests are built from.
     */
    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServers();
        play = TestSupport.installGooglePlay();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The game opens the pay page through nuts; returns the request it made. */
    private static ShadowActivity.IntentForResult pay() {
        // nsplay must be set up before nuts.pay, because launching is what hands it to nuts as its
        // ctx, as NsplayTest asserts.
        nsplay game = Robolectric.buildActivity(nsplay.class).setup().get();
        nuts.pay("123", "2");
        // If nuts.pay started nothing, this is null and the callers' .intent throws.
        return shadowOf(game).getNextStartedActivityForResult();
    }

    private static NutsWebViewActivity open() throws Exception {
        NutsWebViewActivity page = Robolectric.buildActivity(NutsWebViewActivity.class, pay().intent).setup().get();
        // If the page never logs this message, idleUntil fails after ten seconds.
        TestSupport.idleUntil(() -> ShadowLog.getLogsForTag("WebViewActivity").stream()
                .anyMatch(l -> l.msg.equals("Query inventory finished.")));
        return page;
    }

    private static int resultKey(NutsWebViewActivity page) {
        // The default -9 sets a missing extra apart from real values such as -1 in
        // leavingAsksFirst.
        return shadowOf(page).getResultIntent().getIntExtra(NutsWebViewActivity.HANDLE_RESULT_KEY, -9);
    }

    @Test
    public void payOpensThePayPageForResult() throws Exception {
        ShadowActivity.IntentForResult request = pay();
        assertEquals(NutsWebViewActivity.REQUEST_CODE, request.requestCode);
        // The expected URL carries user_id 123 from the first argument of nuts.pay; nothing in it
        // comes from the second argument, "2".
        String url = server.url() + "/pay?user_id=123&game=dota&server=" + UserEvents.SERVER_PARAMTER + "&store=third";
        assertEquals(url, request.intent.getStringExtra("url"));
        NutsWebViewActivity page = Robolectric.buildActivity(NutsWebViewActivity.class, request.intent).setup().get();
        assertEquals(url, shadowOf(webView(page)).getLastLoadedUrl());
    }

    @Test
    public void pageShowsProgressAndRefusesBadCertificates() throws Exception {
        NutsWebViewActivity page = open();
        WebView webView = webView(page);
        // A progress report of 50 must bring up a showing dialog.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 50);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The handler is built without a real constructor, and the SslError is null, so the client
        // must cancel without reading the error.
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, handler, null);
        assertTrue(shadowOf(handler).wasCancelCalled());
    }

    @Test
    public void depositResultReturnsToTheGame() throws Exception {
        NutsWebViewActivity page = open();
        // callFromPage idles the main looper afterwards, so the finish and the result are already
        // set when the asserts run.
        TestSupport.callFromPage(webView(page), "android_interface", "depositResult",
                NutsWebViewActivity.PAY_SUCCESS, "bW9kZWw=");
        assertTrue(page.isFinishing());
        // The result code is REQUEST_CODE itself, not RESULT_OK.
        assertEquals(NutsWebViewActivity.REQUEST_CODE, shadowOf(page).getResultCode());
        assertEquals(NutsWebViewActivity.PAY_SUCCESS, resultKey(page));
        assertEquals("bW9kZWw=", shadowOf(page).getResultIntent().getStringExtra(NutsWebViewActivity.HANDLE_RESULT_MODEL));
    }

    @Test
    public void billingRequestStartsAGooglePlayPurchase() throws Exception {
        NutsWebViewActivity page = open();
        TestSupport.callFromPage(webView(page), "billing_interface", "depositBillingResult", SKU);
        // Asking for a Google Play purchase from the page must launch the Play flow through an
        // intent sender under RC_REQUEST.
        assertEquals(NutsWebViewActivity.RC_REQUEST, shadowOf(page).getLastIntentSenderRequest().requestCode);
    }

    @Test
    public void purchaseIsCheckedByThePayServerAndConsumed() throws Exception {
        NutsWebViewActivity page = open();
        String json = "{\"orderId\":\"GPA.2\",\"packageName\":\"com.quavevex.dota11\",\"productId\":\"" + SKU
                + "\",\"purchaseTime\":2,\"purchaseState\":0,\"developerPayload\":\"42\",\"purchaseToken\":\"token-2\"}";
        play.own(json, "signature");
        // The listener is called directly, skipping the Play screen; response 0 counts as success.
        page.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "Success"),
                new Purchase("inapp", json, "signature"));
        // Both conditions are awaited, since the page may finish before the verify request reaches
        // the server, or the other way round.
        TestSupport.idleUntil(() -> page.isFinishing() && server.lastVerify != null);
        assertEquals(NutsWebViewActivity.GOOGLE_PURCHASE_FINISH, resultKey(page));
        Map<String, String> check = server.lastVerify;
        // The verify request posts fourteen fields, and only eight are checked by value.
        assertEquals(14, check.size());
        assertEquals("123", check.get("user_id"));
        assertEquals("dota", check.get("game"));
        assertEquals(UserEvents.SERVER_PARAMTER, check.get("server"));
        // develop_payload carries the purchase's own developerPayload, "42" here.
        assertEquals("42", check.get("develop_payload"));
        assertEquals(json, check.get("json_data"));
        assertEquals(SKU, check.get("sku"));
        assertEquals("token-2", check.get("token"));
        assertEquals("com.quavevex.dota11", check.get("application"));
    }

    @Test
    public void billingRequestWithoutHelperSetsUpAgain() throws Exception {
        NutsWebViewActivity page = open();
        // mHelper is private, so reflection clears it to reach the branch that has no helper.
        Field helper = NutsWebViewActivity.class.getDeclaredField("mHelper");
        helper.setAccessible(true);
        helper.set(page, null);
        TestSupport.callFromPage(webView(page), "billing_interface", "depositBillingResult", SKU);
        // The toast tells the user to retry, and the helper must have been created again.
        assertEquals("正在配置支付环境 , 请重试", ShadowToast.getTextOfLatestToast());
        assertNotNull(helper.get(page));
    }

    @Test
    public void leavingAsksFirst() throws Exception {
        NutsWebViewActivity page = open();
        // A back press is sent as a down and an up event, as a real key press is, before the
        // dialog is looked up.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // This title differs in its characters from the one cancelClick shows below, so each path
        // is checked on its own.
        assertEquals("您確定要退出支付頁面嗎?", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The click's work is posted to the main looper, so it is idled before isFinishing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(page.isFinishing());

        page.cancelClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您确定要退出支付页面吗?", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(page.isFinishing());

        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
        // Leaving through the positive button reports -1 under HANDLE_RESULT_KEY.
        assertEquals(-1, resultKey(page));
    }

    @Test
    public void validateMacComparesTheMd5OfThePartsAndKey() throws Exception {
        NutsWebViewActivity page = open();
        // The first argument is checked against a digest computed from the other two; changing "b"
        // to "c" must break the match.
        assertTrue(page.validateMac("2f4596321f0378c96319361b99e36525", "a", "b"));
        assertFalse(page.validateMac("2f4596321f0378c96319361b99e36525", "a", "c"));
    }
}

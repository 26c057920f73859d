package com.quavevex.dota11;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import com.lansavel.paysdk.NutsWebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;

/**
 * The start: Robolectric plays Android, this class the game engine. It starts the server
 * stand-ins and Google Play's, launches nsplay, calls the entry points that the game calls and
 * prints what each gave back. Run it with: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        StandInServer servers = TestSupport.startServers();
        TestSupport.installGooglePlay();
        ActivityController<nsplay> controller = Robolectric.buildActivity(nsplay.class).setup();
        nsplay game = controller.get();
        // Waits for googlePlay's own log of the finished initial inventory query.
        TestSupport.idleUntil(() -> lastLog(googlePlay.TAG).startsWith("Initial inventory query finished"));
        // The helper's last log line is printed as it stands.
        print("Google Play set up: " + lastLog("IabHelper") + "; inventory queried, nothing owned");

        qhsdk.sdklogin();
        TestSupport.idleUntil(() -> ShadowQhsdk.userIds.size() == 1);
        print("360 login: getUserId() = " + qhsdk.getUserId() + ", native OnGetUserInfo got " + ShadowQhsdk.userIds);
        qhsdk.CenterPressDown();
        TestSupport.idleUntil(() -> ShadowQhsdk.userIds.size() == 2);
        print("360 account switch: getUserId() = " + qhsdk.getUserId() + ", native OnGetUserInfo got " + ShadowQhsdk.userIds);

        qhsdk.onBuyItem("60 diamonds", "diamond60", "player1", "order-1", "6", "1");
        print("360 pay: toast \"" + ShadowToast.getTextOfLatestToast() + "\"");

        googlePlay.onBuyGoogleItem("com.quavevex.dota.9s.000040", 10001);
        ShadowActivity.IntentSenderRequest buy = shadowOf(game).getLastIntentSenderRequest();
        print("Google Play buy screen opened for request " + buy.requestCode + "; the user cancels it");
        // A cancel from the Play screen carries null data.
        shadowOf(game).callOnActivityResult(buy.requestCode, Activity.RESULT_CANCELED, null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // No alert is printed as "none".
        print("Google Play purchase: " + lastLog(googlePlay.TAG) + "; native OnGoogleByOk got "
                + ShadowNsplay.purchases + "; alert " + (alert == null ? "none" : shadowOf(alert).getMessage()));

        nuts.pay("123", "2");
        Intent payPage = shadowOf(game).getNextStartedActivityForResult().intent;
        print("web pay page opened: " + payPage.getStringExtra("url"));
        NutsWebViewActivity page = Robolectric.buildActivity(NutsWebViewActivity.class, payPage).setup().get();
        WebView webView = TestSupport.webView(page);
        print("pay page loads " + shadowOf(webView).getLastLoadedUrl());
        // A WebView runs no page here: press the served page's deposit button in its place.
        String html;
        // The served page is read over a plain URL stream, outside the WebView.
        try (Scanner body = new Scanner(new URL(payPage.getStringExtra("url")).openStream(), "UTF-8")) {
            html = body.useDelimiter("\\A").next();
        }
        // Captures the call's number and its quoted argument, so a call of the form
        // depositResult(1,'x') gives "1" and "x".
        Matcher button = Pattern.compile("android_interface\\.depositResult\\((\\d+),'([^']*)'\\)").matcher(html);
        // The result of find() is not checked; with no match, group() throws
        // IllegalStateException.
        button.find();
        print("pay page's deposit button: " + button.group());
        TestSupport.callFromPage(webView, "android_interface", "depositResult",
                Integer.parseInt(button.group(1)), button.group(2));
        // The deposit finishes the page only after posted work has run, so the test waits for it.
        TestSupport.idleUntil(page::isFinishing);
        Intent result = shadowOf(page).getResultIntent();
        print("pay page reported its deposit: result code " + shadowOf(page).getResultCode() + ", "
                + NutsWebViewActivity.HANDLE_RESULT_KEY + " = " + result.getIntExtra(NutsWebViewActivity.HANDLE_RESULT_KEY, -9)
                + ", " + NutsWebViewActivity.HANDLE_RESULT_MODEL + " = " + result.getStringExtra(NutsWebViewActivity.HANDLE_RESULT_MODEL));

        // The activity is destroyed before the servers stop, so the release happens while they
        // still answer.
        controller.destroy();
        print("game closed: googlePlay.mHelper = " + googlePlay.mHelper);
        servers.stop();
    }

    private static String lastLog(String tag) {
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        // Returns "" when the tag has no logs, so the startsWith check in idleUntil is false and
        // does not throw.
        return logs.isEmpty() ? "" : logs.get(logs.size() - 1).msg;
    }

    private static void print(String line) {
        System.out.println("[start] " + line);
    }
}

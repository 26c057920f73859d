package com.quavevex.dota11;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.vending.billing.GooglePlayStandIn;
import com.lansavel.api.UserEvents;
import com.quavevex.dota11.qh360sdk.Constants;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Android's part around the app under Robolectric, for the tests and the start example. */
public final class TestSupport {

    /** Makes the Google Play stand-in the billing service that IabHelper finds and binds. */
    public static GooglePlayStandIn installGooglePlay() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName play = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // addServiceIfNotPresent avoids a second entry when tests install again, and the BIND
        // intent filter lets IabHelper's implicit bind resolve to this component.
        pm.addServiceIfNotPresent(play);
        pm.addIntentFilterForService(play, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        GooglePlayStandIn service = new GooglePlayStandIn(app);
        shadowOf(app).setComponentNameAndServiceForBindService(play, service);
        return service;
    }

    /** Starts the server stand-ins and points the app's server settings at them. */
    public static StandInServer startServers() throws IOException {
        StandInServer server = StandInServer.start();
        // These static fields are read when requests are built, so they must be set before login,
        // token, user or pay requests.
        Constants.DEMO_APP_SERVER_URL_GET_TOKEN = server.url() + "/token";
        Constants.DEMO_APP_SERVER_URL_GET_USER = server.url() + "/user";
        UserEvents.PAY_SERVER = server.url();
        return server;
    }

    /** The WebView that an activity shows as its content. */
    public static WebView webView(Activity activity) {
        // Assumes the WebView is the first child of the content view; anything else throws
        // ClassCastException.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * A WebView runs no page here: calls, as the page's JavaScript would, the object that the
     * activity added under that name, then runs what it posted.
     */
    public static void callFromPage(WebView webView, String name, String method, Object... args) throws Exception {
        // Null when nothing was added under that name, and the loop below then throws.
        Object target = shadowOf(webView).getJavascriptInterface(name);
        // Every public method with that name is invoked with the same arguments, overloads
        // included; reflection unboxes an Integer for an int parameter.
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                m.invoke(target, args);
            }
        }
        // Runs the work the interface posted to the main thread, such as finishing the activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time; a condition that already holds returns at once, without
        // idling.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

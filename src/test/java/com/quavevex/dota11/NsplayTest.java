/*
 * One test walks nsplay's whole life. Setup must hand the activity to googlePlay, nuts and qhsdk
 * as their ctx and let the inventory query succeed. A Play buy under request code 10001, cancelled
 * through onActivityResult with no data, must reach the helper, which logs the cancel. Destroying
 * the activity must release the helper and leave Matrix.lastIntent null.
 */
package com.quavevex.dota11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.qihoopay.insdk.matrix.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Job 0: the game's activity starts the three SDKs and hands them what Android gives it. */
@RunWith(RobolectricTestRunner.class)
public class NsplayTest {

    @Test
    public void launchSetsUpTheSdksAndHandsPurchaseResultsToTheHelper() throws Exception {
        TestSupport.installGooglePlay();
        ActivityController<nsplay> controller = Robolectric.buildActivity(nsplay.class).setup();
        nsplay game = controller.get();
        assertSame(game, googlePlay.ctx);
        assertSame(game, nuts.ctx);
        assertSame(game, qhsdk.ctx);
        TestSupport.idleUntil(() -> ShadowLog.getLogsForTag(googlePlay.TAG).stream()
                .anyMatch(l -> l.msg.equals("Query inventory was successful.")));

        googlePlay.onBuyGoogleItem("com.quavevex.dota.9s.000040", 10001);
        assertEquals(10001, shadowOf(game).getLastIntentSenderRequest().requestCode);
        // A cancel carries null data; the helper must read it as a user cancel and not fail.
        shadowOf(game).callOnActivityResult(10001, Activity.RESULT_CANCELED, null);
        assertTrue(ShadowLog.getLogsForTag(googlePlay.TAG).stream()
                .anyMatch(l -> l.msg.startsWith("购买操作完成: IabResult: User canceled.")));

        qhsdk.doSdkSettings(false);
        controller.destroy();
        assertNull(googlePlay.mHelper);
        // After destroy no SDK intent is left recorded on Matrix.
        assertNull(Matrix.lastIntent);
    }
}

/*
 * Starts the googlePlay, nuts and qhsdk helpers in that order when the activity is created, passes
 * activity results to the Google Play helper first, and shuts down googlePlay and qhsdk when it is
 * destroyed.
 */
package com.quavevex.dota11;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The game's activity: it joins the three pay SDKs to the game's native code.
 */
public class nsplay extends Activity {

    /**
     * Implemented natively. It is called from googlePlay with the purchase JSON once a Google Play
     * purchase has been consumed.
     */
    public static native void OnGoogleByOk(String json);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        googlePlay.init(this);
        nuts.init(this);
        qhsdk.init(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (!googlePlay.mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // Only results that the helper does not claim reach the default handling; this relies
            // on googlePlay.mHelper already being set when a result arrives.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // The helpers are torn down before super.onDestroy, while the activity is still valid.
        googlePlay.onDestroy();
        qhsdk.onDestroy();
        super.onDestroy();
    }
}

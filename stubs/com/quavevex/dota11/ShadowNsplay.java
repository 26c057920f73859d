/*
 * Stand-in for the game's native code (the engine, which isn't rebuilt here): a Robolectric
 * shadow that keeps each purchase JSON that the Java side reports through nsplay.OnGoogleByOk.
 * It is an activity's shadow, so that Robolectric still drives nsplay.
 */
package com.quavevex.dota11;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@Implements(nsplay.class)
public class ShadowNsplay extends ShadowActivity {
    public static final List<String> purchases = new ArrayList<>();

    @Implementation
    public static void OnGoogleByOk(String json) {
        purchases.add(json);
    }
}

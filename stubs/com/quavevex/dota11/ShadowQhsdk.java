/*
 * Stand-in for the game's native code (the engine, which isn't rebuilt here): a Robolectric
 * shadow that keeps each user id that the Java side reports through qhsdk.OnGetUserInfo.
 */
package com.quavevex.dota11;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(qhsdk.class)
public class ShadowQhsdk {
    public static final List<String> userIds = new ArrayList<>();

    @Implementation
    public static void OnGetUserInfo(String uid) {
        userIds.add(uid);
    }
}

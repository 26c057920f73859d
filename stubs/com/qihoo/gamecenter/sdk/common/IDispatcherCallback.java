/*
 * Stand-in for the 360 game SDK (a sign-in and billing service that no registry serves): the
 * callback through which its screens answer the game.
 */
package com.qihoo.gamecenter.sdk.common;

public interface IDispatcherCallback {
    void onFinished(String data);
}

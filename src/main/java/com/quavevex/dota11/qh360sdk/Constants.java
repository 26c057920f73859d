/*
 * Process-wide settings for the 360 SDK: fixed addresses on the game's app server, plus mutable
 * static fields describing the current purchase that any class may read.
 */
package com.quavevex.dota11.qh360sdk;

public class Constants {
    /** The game's app server: it gives an access token for an authorization code. */
    public static String DEMO_APP_SERVER_URL_GET_TOKEN = "http://127.0.0.1:8360/token";
    /** The game's app server: it gives the user info for an access token. */
    public static String DEMO_APP_SERVER_URL_GET_USER = "http://127.0.0.1:8360/user";
    /** Where the 360 pay service tells the game's app server to deliver. */
    public static String DEMO_APP_SERVER_NOTIFY_URI = "http://127.0.0.1:8360/notify";

    // The item being paid for; qhsdk.onBuyItem sets them for each purchase.
    public static String moneyAmount;
    /**
     * These are shared statics, so starting a new purchase overwrites the previous one's values.
     */
    public static String DEMO_PAY_PRODUCT_name;
    public static String DEMO_PAY_PRODUCT_ID;
    public static String DEMO_PAY_APP_USER_ID;
    public static String DEMO_PAY_USERGROUP;
    public static String DEMO_PAY_PRODUCT_order;
}

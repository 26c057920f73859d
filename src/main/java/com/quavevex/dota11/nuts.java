/*
 * Wraps one static UserEvents instance. init builds it from the application context with fixed
 * game, server and key values, and pay launches payment through it on the stored activity, so init
 * must run before pay.
 */
package com.quavevex.dota11;

import android.app.Activity;

import com.lansavel.api.UserEvents;

public class nuts{
	public static Activity ctx;
    private static UserEvents userEvents;

	private static String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmjyGuODkYTRGLGgcAIZsvglwJOgb0yHS9Ce2hefWR05lYLoMcdP48YRFBMHvtYRRKNrTNOzI2TEiZfZOmsqe5h/xwHd0iV3sbxhVno78YWchKfTFVJGiaf7DpzNdxbMXU6svLca5Tj8TezJhXHxbeerCfm9mWk1Z28Bj9K++orPLdgLYVgTcZ1xBJLwFWDezDI2Bu3RGm442wG69Cj3gTZYHm83/CAg0G0vy5TZez3G5u1zKhhQJeYJLFT4szOlxWneweHhLiWw2aAOsxUjjn7E9Hc8RHCNv7OTkepBK6w57GM/QO5cOCnJr0p1X4A/zMY2PvNRqRf4eawCCzJeO9wIDAQAB";
	private static String GAME = "dota";
	private static String SERVER = "s1";
	private static String store = "third";
	private static String SERIAL_NO = "123";
	
	public static void init(Activity act)
	{
		ctx = act;
		// SERVER is read at this point, when UserEvents is created.
		userEvents = new UserEvents(ctx.getApplicationContext(), GAME, SERVER, base64EncodedPublicKey);
	}
	
	/*   
	 *程序开始调用支付功能
	 *
	 */
	public static void pay(String seriNo, String serverID)
	{
		// Overwrites the stored serial and server. A serverID of "3" becomes SERVER "s3".
		SERIAL_NO = seriNo;
		SERVER = "s" + serverID;
		// launchPay receives the stored serial, the fixed store value and ctx as the activity.
		userEvents.launchPay(ctx, SERIAL_NO, store);
	}
}

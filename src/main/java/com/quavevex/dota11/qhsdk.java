/*
 * Connects the game's native code to the Qihoo 360 Matrix SDK for login, account switching,
 * payment and several account screens, and every call works against the static Activity that init
 * stores. Login and account switching open an SDK container activity, and its callback yields an
 * authorization code, which starts a TokenInfoTask request. onGotTokenInfo takes a token result
 * and starts a QihooUserInfoTask request, and onGotUserInfo passes the user id to native code and
 * opens the settings screen. getQihooPayInfo later reads the stored token and user info, together
 * with the purchase values that onBuyItem writes into Constants. SDK results arrive as JSON
 * strings that the callbacks parse and report with Toasts.
 */
package com.quavevex.dota11;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.quavevex.dota11.qh360sdk.Constants;
import com.quavevex.dota11.qh360sdk.QihooPayInfo;
import com.quavevex.dota11.qh360sdk.QihooUserInfo;
import com.quavevex.dota11.qh360sdk.QihooUserInfoTask;
import com.quavevex.dota11.qh360sdk.TokenInfo;
import com.quavevex.dota11.qh360sdk.TokenInfoTask;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoopay.insdk.activity.ContainerActivity;
import com.qihoopay.insdk.matrix.Matrix;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class qhsdk
{
    public final static String TAG = "dota---qh360----sdk";
    /**
     * Set only by init, and read by every intent builder, Matrix call and Toast here, so init must
     * run before any other method or those calls receive a null Context.
     */
    public static Activity ctx;

    /**
     * Compile-time defaults that CenterPressDown, sdklogin and onBuyItem pass on. Methods that
     * take parameters of the same names use their own arguments instead of these fields.
     */
    public final static boolean isLandScape = false;
    public final static boolean isBgTransparent = true;

    public final static String RESPONSE_TYPE_CODE = "code";

    public static QihooUserInfo mQihooUserInfo;
    public static QihooUserInfoTask mUserInfoTask;
    public static TokenInfo mTokenInfo;
    public static TokenInfoTask mTokenTask;
    /**
     * Implemented in native code and called once onGotUserInfo accepts a valid user, with that
     * user's id.
     */
    public static native void OnGetUserInfo(String uid);

    /**
     * Shares its whole body with mAccountSwitchCallback, so a login and an account switch follow
     * the same code-to-token-to-user-info chain.
     */
    public static IDispatcherCallback mLoginCallback = new IDispatcherCallback() {
        @Override
        public void onFinished(String data) {
            Log.d(TAG, "mLoginCallback, data is " + data);

            String authorizationCode = parseAuthorizationCode(data);
            onGotAuthorizationCode(authorizationCode);
        }
    };

    public static IDispatcherCallback mAccountSwitchCallback = new IDispatcherCallback() {
        @Override
        public void onFinished(String data) {
            Log.d(TAG, "mAccountSwitchCallback, data is " + data);

            String authorizationCode = parseAuthorizationCode(data);
            onGotAuthorizationCode(authorizationCode);
        }
    };
    /**
     * Reports the pay result with a Toast and does not change any stored state.
     */
    protected static IDispatcherCallback mPayCallback = new IDispatcherCallback() {
        @Override
        public void onFinished(String data) {
            Log.d(TAG, "mPayCallback, data is " + data);
            boolean bParseSuccess = false;

            JSONObject jsonRes;
            try {
                jsonRes = new JSONObject(data);

                // Only error codes 0, 1, -1 and -2 count as parsed. Any other code leaves
                // bParseSuccess false and falls through to the format-error Toast below, even
                // though the JSON itself was valid.
                int error_code = jsonRes.getInt("error_code");
                switch (error_code) {
                    case 0:
                    case 1:
                    case -1:
                    case -2:
                    {
                        String error_msg = jsonRes.getString("error_msg");
                        String showMsg = "状态码：" + error_code + "状态描述:" + error_msg;
                        Toast.makeText(ctx, showMsg, Toast.LENGTH_SHORT).show();
                        bParseSuccess = true;
                        break;

                    }
                    default:
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // This point is reached after a JSONException, such as a missing error_code or
            // error_msg, and after an unlisted error code.
            if (!bParseSuccess) {
                Toast.makeText(ctx, "严重错误！！接口返回数据格式错误！！", Toast.LENGTH_LONG).show();
            }
        }
    };
    /**
     * Only logs the result, so a real-name registration does not change any state in this class.
     */
    private static IDispatcherCallback mRealNameRegisterCallback = new IDispatcherCallback() {

        @Override
        public void onFinished(String data) {
            Log.d(TAG, "mRealNameRegisterCallback, data is " + data);
        }
    };


    /**
     * Stores the Activity before Matrix.init, because every later call here, onDestroy included,
     * reuses this same ctx.
     */
    public static void init(Activity act)
    {
        ctx = act;

        // 360SDK初始化
        Matrix.init(ctx,isLandScape,
                new IDispatcherCallback() {
                    @Override
                    public void onFinished(String data) {
                        Log.d(TAG, "matrix startup callback,result is " + data);
                    }
                }
        );
    }

    /**
     * Uses the Activity saved by init, so init has to have run first.
     */
    public static void onDestroy()
    {
        Matrix.destroy(ctx);
    }

    // 登录、注册
    public static void doSdkLogin(boolean isLandScape, boolean isBgTransparent) {

        // The result reaches mLoginCallback, which starts the token and user-info requests in
        // turn.
        Intent intent = getLoginIntent(isLandScape,
                isBgTransparent);
        Matrix.invokeActivity(ctx, intent, mLoginCallback);
    }

    /**
     * Builds the same Bundle as getSwitchAccountIntent except for the function_code value, which
     * is 1 here and 14 there. "response_type" is set to "code" so that the result carries the
     * authorization code that parseAuthorizationCode reads.
     */
    public static Intent getLoginIntent(boolean isLandScape, boolean isBgTransparent) {
        Bundle bundle = new Bundle();

        bundle.putBoolean("screen_orientation", isLandScape);

        bundle.putBoolean("login_bg_transparent", isBgTransparent);
        bundle.putString("response_type", "code");

        bundle.putInt("function_code", 1);

        Intent intent = new Intent(ctx, ContainerActivity.class);
        intent.putExtras(bundle);
        return intent;
    }


    /**
     * Returns data.code from a JSON result such as {"errno":0,"data":{"code":"..."}}. An empty or
     * null string returns null without a Toast. A nonzero errno, or a missing key that throws
     * JSONException, returns null and shows the format-error Toast.
     */
    public static String parseAuthorizationCode(String data) {
        String authorizationCode = null;
        if (!TextUtils.isEmpty(data)) {
            JSONObject json;
            int errno;
            boolean bParseSuccess = false;
            try {
                json = new JSONObject(data);
                errno = json.getInt("errno");
                if (errno == 0) {
                    JSONObject content = json.getJSONObject("data");
                    if (content != null) {
                        authorizationCode = content.getString(RESPONSE_TYPE_CODE);
                        bParseSuccess = true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // When data was empty the code never enters this block, so the caller alone reports
            // the missing code.
            if (!bParseSuccess) {
                Toast.makeText(ctx, "严重错误！！接口返回数据格式错误！！", Toast.LENGTH_LONG).show();
            }
        }
        Log.d(TAG, "parseAuthorizationCode=" + authorizationCode);

        return authorizationCode;
    }

    /**
     * A null or empty code shows a Toast and ends the chain. Otherwise a new TokenInfoTask
     * replaces the one in mTokenTask and sends the code together with the SDK's app key.
     */
    public static void onGotAuthorizationCode(String authorizationCode) {
        if (TextUtils.isEmpty(authorizationCode)) {
            Toast.makeText(ctx, "从登录注册、切换账号，未获取Authorization Code", Toast.LENGTH_LONG).show();
        } else {
            mTokenTask = TokenInfoTask.newInstance();
            mTokenTask.doRequest(ctx, authorizationCode, Matrix.getAppKey(ctx));
        }

    }

    /**
     * The token is stored only when its access token is non-empty, and that is what later gives
     * getQihooPayInfo a non-null access token. The same token is then used to request the user
     * info.
     */
    public static void onGotTokenInfo(TokenInfo tokenInfo) {
        Log.d(TAG, "onGotTokenInfo ++++++++++++++");
        if (tokenInfo == null || TextUtils.isEmpty(tokenInfo.getAccessToken())) {
            Toast.makeText(ctx, "从应用服务器获取Access Token", Toast.LENGTH_LONG).show();
        } else {
            mTokenInfo = tokenInfo;
            // 获取用户信息
            mUserInfoTask = QihooUserInfoTask.newInstance();
            mUserInfoTask.doRequest(ctx, tokenInfo.getAccessToken(), Matrix.getAppKey(ctx));
        }
    }

    /**
     * The user id is recorded and sent to native code only when the user info is non-null and
     * isValid() returns true. Otherwise mQihooUserInfo and mUserId keep their earlier values.
     */
    public static void onGotUserInfo(QihooUserInfo userInfo) {
        if (userInfo == null || !userInfo.isValid()) {
            Toast.makeText(ctx, "未从应用服务器获取Qihoo UserInfo", Toast.LENGTH_LONG).show();
        } else {
            mQihooUserInfo = userInfo;
            mUserId = mQihooUserInfo.getId();
            OnGetUserInfo(mUserId);
            // Opens the settings screen in portrait right after a successful login or account
            // switch, whatever the class's isLandScape value is.
            doSdkSettings(false);
        }
    }



    /**
     * The result reaches mAccountSwitchCallback, which replaces the stored token and user once the
     * new account's requests succeed.
     */
    public static void doSdkSwitchAccount(boolean isLandScape,
                                          boolean isBgTransparent) {
        Intent intent = getSwitchAccountIntent(isLandScape,
                isBgTransparent);
        Matrix.invokeActivity(ctx, intent, mAccountSwitchCallback);
    }

    public static Intent getSwitchAccountIntent(
            boolean isLandScape, boolean isBgTransparent) {
        Bundle bundle = new Bundle();

        bundle.putBoolean("screen_orientation", isLandScape);

        bundle.putBoolean("login_bg_transparent", isBgTransparent);
        bundle.putString("response_type", "code");

        bundle.putInt("function_code", 14);

        Intent intent = new Intent(ctx, ContainerActivity.class);
        intent.putExtras(bundle);
        return intent;
    }


    // 支付
    public static void doSdkPay(boolean isLandScape,
                                boolean isFixed,
                                boolean isBgTransparent) {

        // The pay Bundle holds the order fields. The function_code and background flag are added
        // to the Intent's extras after that Bundle is merged in.
        Intent intent = getPayIntent(isLandScape, isFixed);
        intent.putExtra("function_code", 2);
        intent.putExtra("login_bg_transparent",
                isBgTransparent);

        Matrix.invokeActivity(ctx, intent, mPayCallback);
    }

    /**
     * Every pay field comes from getQihooPayInfo, so a purchase made before login finishes sends a
     * null access_token and a null qihoo_user_id.
     */
    public static Intent getPayIntent(
            boolean isLandScape,
            boolean isFixed) {
        Bundle localBundle = new Bundle();

        // The string value is copied into the Bundle under the SDK's key name, one key for each
        // getter below.
        QihooPayInfo qihooPayInfo = getQihooPayInfo();
        localBundle.putBoolean("screen_orientation", isLandScape);
        /**
         * 360账号AccessToken
         */
        localBundle.putString("access_token",
                qihooPayInfo.getAccessToken());
        /**
         * 360账号用户id
         */
        localBundle.putString("qihoo_user_id",
                qihooPayInfo.getQihooUserId());

        /**
         * 支付总价
         */
        localBundle.putString("amount",
                qihooPayInfo.getMoneyAmount());

        localBundle.putString("rate",
                qihooPayInfo.getExchangeRate());

        /**
         * 本次购买的商品名称
         */
        localBundle.putString("product_name",
                qihooPayInfo.getProductName());
        /**
         * 本次购买的商品ID
         */
        localBundle.putString("product_id",
                qihooPayInfo.getProductId());
        /**
         * 通知发货的URI
         */
        localBundle.putString("notify_uri",
                qihooPayInfo.getNotifyUri());

        /**
         * 应用名称
         */
        localBundle.putString("app_name",
                qihooPayInfo.getAppName());
        /**
         * 应用方用户名称
         */
        localBundle.putString("app_user_name",
                qihooPayInfo.getAppUserName());
        localBundle.putString("app_user_id",
                qihooPayInfo.getAppUserId());
        /**
         * 应用扩展信息1
         */
        localBundle.putString("app_ext_1",
                qihooPayInfo.getAppExt1());
        /**
         * 应用扩展信息2
         */
        localBundle.putString("app_ext_2",
                qihooPayInfo.getAppExt2());
        /**
         *
         * 应用方订单号
         *
         */
        localBundle.putString("app_order_id",
                qihooPayInfo.getAppOrderId());

        Intent intent = new Intent(ctx, ContainerActivity.class);

        intent.putExtras(localBundle);

        return intent;
    }


    /**
     * Builds a new QihooPayInfo for each call from the static login state and the Constants
     * fields, so the two must already be set when the pay intent is built.
     */
    protected static QihooPayInfo getQihooPayInfo() {
        QihooPayInfo mQihooPayInfo = new QihooPayInfo();

        // Both values stay null until onGotTokenInfo and onGotUserInfo have stored a token and a
        // user.
        String access_token = null;
        if (mTokenInfo != null) {
            access_token = mTokenInfo.getAccessToken();
        }

        String qihooUserId = null;
        if (mQihooUserInfo != null) {
            qihooUserId = mQihooUserInfo.getId();
        }

        mQihooPayInfo.setAccessToken(access_token);
        mQihooPayInfo.setQihooUserId(qihooUserId);

        // 支付总价
        mQihooPayInfo.setMoneyAmount(Constants.moneyAmount);

        // 游戏充值币和人民币兑换比例
        mQihooPayInfo.setExchangeRate("1");

        // 本次购买的商品名称
        mQihooPayInfo.setProductName(Constants.DEMO_PAY_PRODUCT_name);

        // 本次购买的商品ID
        mQihooPayInfo.setProductId(Constants.DEMO_PAY_PRODUCT_ID);

        // 通知发货的URI
        mQihooPayInfo
                .setNotifyUri(Constants.DEMO_APP_SERVER_NOTIFY_URI);

        // 应用名称
        mQihooPayInfo.setAppName(ctx.getString(R.string.app_name));

        // 应用方用户名称
        mQihooPayInfo
                .setAppUserName(Constants.DEMO_PAY_APP_USER_ID);

        // The same Constants value, the playerName given to onBuyItem, fills both the app user
        // name and the app user id.
        mQihooPayInfo.setAppUserId(Constants.DEMO_PAY_APP_USER_ID);

        // 应用扩展信息1
        mQihooPayInfo
                .setAppExt1(Constants.DEMO_PAY_USERGROUP);

        // 应用扩展信息2
        mQihooPayInfo.setAppExt2("");

        // 游戏订单号
        mQihooPayInfo.setAppOrderId(Constants.DEMO_PAY_PRODUCT_order);

        return mQihooPayInfo;
    }

    /**
     * Requires the caller to supply the 360 user id, for example the id from getUserId after a
     * login.
     */
    protected static void doSdkRealNameRegister(boolean isLandScape,
                                                boolean isBgTransparent, String qihooUserId) {

        Intent intent = getRealNameRegisterIntent(isLandScape,
                isBgTransparent, qihooUserId);
        Matrix.invokeActivity(ctx, intent,
                mRealNameRegisterCallback);
    }

    private static Intent getRealNameRegisterIntent(
            boolean isLandScape, boolean isBgTransparent, String mQihooUserId) {
        Bundle bundle = new Bundle();

        bundle.putBoolean("screen_orientation", isLandScape);

        bundle.putBoolean("login_bg_transparent", isBgTransparent);

        bundle.putString("qihoo_user_id", mQihooUserId);

        bundle.putInt("function_code", 10);

        Intent intent = new Intent(ctx, ContainerActivity.class);
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * Carries only the orientation and a function_code, with no token or user id.
     */
    private static Intent getBindPhoneNumIntent(boolean isLandScape) {
        Bundle bundle = new Bundle();

        bundle.putBoolean("screen_orientation", isLandScape);

        bundle.putInt("function_code", 21);

        Intent intent = new Intent(ctx, ContainerActivity.class);
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * Runs through Matrix.execute, not invokeActivity, and reports the result only with Toasts.
     * Empty data produces no message at all.
     */
    protected static void doSdkAntiAddictionQuery(String qihooUserId,
                                                  String accessToken) {

        Intent intent = getAntiAddictionIntent(qihooUserId, accessToken);
        Matrix.execute(ctx, intent, new IDispatcherCallback() {
            @Override
            public void onFinished(String data) {
                Log.d("demo,anti-addiction query result = ", data);
                JSONArray retData = null;
                JSONObject jsonRes;
                if (!TextUtils.isEmpty(data)) {
                    try {
                        jsonRes = new JSONObject(data);

                        int error_code = jsonRes.getInt("error_code");
                        if (error_code == 0) {
                            JSONObject jsonContentObj = jsonRes.getJSONObject("content");
                            retData = jsonContentObj.getJSONArray("ret");

                            Log.d(TAG, "ret data = " + retData);

                            // Reads only the first entry of "ret". An empty array throws
                            // JSONException, which the catch below reports as a query error, and a
                            // status other than 0, 1 or 2 shows nothing.
                            int status = retData.getJSONObject(0).getInt("status");
                            Log.d(TAG, "status = " + status);
                            if (status == 0) {
                                Toast.makeText(ctx, "查询结果:无此用户数据", Toast.LENGTH_LONG).show();
                            } else if (status == 1) {
                                Toast.makeText(ctx, "查询结果:未成年", Toast.LENGTH_LONG).show();
                            } else if (status == 2) {
                                Toast.makeText(ctx, "查询结果:已成年", Toast.LENGTH_LONG).show();
                            }

                        } else {
                            Toast.makeText(ctx, jsonRes.getString("error_msg"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(ctx, "查询出现异常", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Both the access token and the user id must come from a completed login for the query to
     * refer to a real account.
     */
    private static Intent getAntiAddictionIntent(String qihooUserId,
                                                 String accessToken) {
        Bundle bundle = new Bundle();

        bundle.putString("access_token", accessToken);

        bundle.putString("qihoo_user_id", qihooUserId);

        bundle.putInt("function_code", 11);

        Intent intent = new Intent(ctx, ContainerActivity.class);
        intent.putExtras(bundle);
        return intent;
    }


    /**
     * The callback ignores the returned data, so any outcome of the settings screen is silently
     * dropped.
     */
    protected static void doSdkSettings(boolean isLandScape) {
        Intent intent = getSettingIntent(isLandScape);
        Matrix.execute(ctx, intent, new IDispatcherCallback() {
            @Override
            public void onFinished(String data) {
            }
        });
    }

    private static Intent getSettingIntent(boolean isLandScape) {
        Bundle bundle = new Bundle();

        bundle.putBoolean("screen_orientation", isLandScape);
        bundle.putInt("function_code", 20);

        Intent intent = new Intent(ctx, ContainerActivity.class);
        intent.putExtras(bundle);
        return intent;
    }


    /**
     * Holds the 360 user id from the last successful onGotUserInfo, and stays null until then.
     */
    public static String mUserId;

    public static String getUserId()
    {
        return mUserId;
    }

    /**
     * Starts an account switch with the class defaults of portrait and a transparent background.
     */
    public static void CenterPressDown() {
        doSdkSwitchAccount(isLandScape, isBgTransparent);
    }

    public static void sdklogin() {
        Log.d(TAG, "-----------------------accountLogin------------------");
        doSdkLogin(isLandScape, isBgTransparent);
    }

    /**
     * Maps its arguments to pay fields as follows: id becomes the product id, moneyAccount the
     * amount, name the product name, playerName both app user fields, order the app order id, and
     * serverid app_ext_1.
     */
    public static void onBuyItem(String name, String id, String playerName, String order, String moneyAccount, String serverid) {

        // These assignments must come before doSdkPay, because getQihooPayInfo reads the
        // same static Constants fields while it builds the pay intent. Each purchase overwrites
        // the previous values, so only one pay request can be described at a time.
        Constants.DEMO_PAY_PRODUCT_ID = id;
        Constants.moneyAmount = moneyAccount;
        Constants.DEMO_PAY_PRODUCT_name = name;
        Constants.DEMO_PAY_APP_USER_ID = playerName;
        Constants.DEMO_PAY_PRODUCT_order = order;
        Constants.DEMO_PAY_USERGROUP = serverid;
        doSdkPay(isLandScape, true, isBgTransparent);
    }
}

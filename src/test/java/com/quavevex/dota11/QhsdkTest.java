package com.quavevex.dota11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.quavevex.dota11.qh360sdk.TokenInfo;
import com.qihoopay.insdk.activity.ContainerActivity;
import com.qihoopay.insdk.matrix.Matrix;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Jobs 1 to 5: the 360 SDK through qhsdk, as nsplay starts it, with the SDK and game server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class QhsdkTest {
    /**
     * Toast texts are compared literally, so these must match qhsdk's strings character for
     * character.
     */
    private static final String FORMAT_ERROR = "严重错误！！接口返回数据格式错误！！";
    private static final String NO_CODE = "从登录注册、切换账号，未获取Authorization Code";

    private StandInServer server;
    private nsplay game;

    @Before
    public void setUp() throws Exception {
        // userIds is static, so it is cleared for each test.
        ShadowQhsdk.userIds.clear();
        server = TestSupport.startServers();
        game = Robolectric.buildActivity(nsplay.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Intent nextScreen(int functionCode) {
        // Null, and so a failure on the next line, if no screen was started.
        Intent screen = shadowOf(game).getNextStartedActivity();
        assertEquals(ContainerActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals(functionCode, screen.getIntExtra("function_code", 0));
        return screen;
    }

    private static void toastShows(String text) throws InterruptedException {
        TestSupport.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void loginReachesTheUserIdAndTheNativeSide() throws Exception {
        qhsdk.sdklogin();
        nextScreen(1);
        // Login continues through the token and user requests on other threads, so the test waits
        // until the native side is called.
        TestSupport.idleUntil(() -> ShadowQhsdk.userIds.size() == 1);
        assertEquals(ShadowQhsdk.userIds.get(0), qhsdk.getUserId());
        // Function 20 is the last call sent to Matrix once login completes.
        assertEquals(20, Matrix.lastIntent.getIntExtra("function_code", 0));
    }

    @Test
    public void switchAccountReplacesTheUser() throws Exception {
        qhsdk.sdklogin();
        TestSupport.idleUntil(() -> ShadowQhsdk.userIds.size() == 1);
        // Clears login's screen, so nextScreen sees the switch screen.
        shadowOf(game).clearNextStartedActivities();
        qhsdk.CenterPressDown();
        nextScreen(14);
        TestSupport.idleUntil(() -> ShadowQhsdk.userIds.size() == 2);
        // The second login must produce a user different from the first.
        assertNotEquals(ShadowQhsdk.userIds.get(0), ShadowQhsdk.userIds.get(1));
        assertEquals(ShadowQhsdk.userIds.get(1), qhsdk.getUserId());
    }

    @Test
    public void payBuildsThePayInfoAndToastsTheStatus() throws Exception {
        qhsdk.onBuyItem("60 diamonds", "diamond60", "player1", "order-1", "6", "1");
        Intent pay = nextScreen(2);
        assertEquals("diamond60", pay.getStringExtra("product_id"));
        assertEquals("60 diamonds", pay.getStringExtra("product_name"));
        assertEquals("6", pay.getStringExtra("amount"));
        assertEquals("player1", pay.getStringExtra("app_user_id"));
        assertEquals("1", pay.getStringExtra("app_ext_1"));
        assertEquals("order-1", pay.getStringExtra("app_order_id"));
        assertEquals("dota11", pay.getStringExtra("app_name"));
        // The status toast is expected right after onBuyItem, without idling.
        assertEquals("状态码：1状态描述:unpaid", ShadowToast.getTextOfLatestToast());

        // An answer with error_code 5 is not a form the pay callback accepts, so the format error
        // is shown.
        Matrix.lastCallback.onFinished("{\"error_code\":5,\"error_msg\":\"?\"}");
        assertEquals(FORMAT_ERROR, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void realNameRegisterSendsTheUserId() {
        qhsdk.doSdkRealNameRegister(false, true, "360001");
        assertEquals("360001", nextScreen(10).getStringExtra("qihoo_user_id"));
        assertTrue(ShadowLog.getLogsForTag(qhsdk.TAG).stream()
                .anyMatch(l -> l.msg.startsWith("mRealNameRegisterCallback, data is ")));
    }

    @Test
    public void antiAddictionQueryToastsTheStatus() {
        qhsdk.doSdkAntiAddictionQuery("360001", "token");
        assertEquals(11, Matrix.lastIntent.getIntExtra("function_code", 0));
        assertEquals("token", Matrix.lastIntent.getStringExtra("access_token"));
        assertEquals("查询结果:无此用户数据", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void antiAddictionAnswersOtherwise() {
        qhsdk.doSdkAntiAddictionQuery("360001", "token");
        // Each row pairs an answer with the toast it must cause: status 1, status 2, an error
        // whose message is shown as it is, and an empty ret list.
        String[][] answers = {
                {"{\"error_code\":0,\"content\":{\"ret\":[{\"status\":1}]}}", "查询结果:未成年"},
                {"{\"error_code\":0,\"content\":{\"ret\":[{\"status\":2}]}}", "查询结果:已成年"},
                {"{\"error_code\":3,\"error_msg\":\"bad token\"}", "bad token"},
                {"{\"error_code\":0,\"content\":{\"ret\":[]}}", "查询出现异常"}};
        // The one callback registered by the query answers all four rows.
        for (String[] answer : answers) {
            Matrix.lastCallback.onFinished(answer[0]);
            assertEquals(answer[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void badLoginAnswersGetNoCode() {
        // Not JSON, a nonzero errno and a missing data object each cause two toasts: the format
        // error, then the missing code.
        for (String answer : new String[] {"not json", "{\"errno\":1,\"data\":{\"code\":\"c\"}}", "{\"errno\":0}"}) {
            int shown = ShadowToast.shownToastCount();
            qhsdk.mLoginCallback.onFinished(answer);
            assertEquals(shown + 2, ShadowToast.shownToastCount());
            assertTrue(ShadowToast.showedToast(FORMAT_ERROR));
            assertEquals(NO_CODE, ShadowToast.getTextOfLatestToast());
        }
        int shown = ShadowToast.shownToastCount();
        // An empty answer causes only the missing code toast, with no format error.
        qhsdk.mLoginCallback.onFinished("");
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        assertEquals(NO_CODE, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noTokenOrNoValidUserKeepsThePreviousUser() throws Exception {
        String answer = "{\"errno\":0,\"data\":{\"code\":\"code-1\"}}";
        qhsdk.mLoginCallback.onFinished(answer);
        TestSupport.idleUntil(() -> ShadowQhsdk.userIds.size() == 1);
        String user = qhsdk.getUserId();

        // The second login gets as far as the token request; a token the user server does not know
        // then leaves the first user in place and makes no second native call.
        qhsdk.mLoginCallback.onFinished(answer);
        toastShows("从应用服务器获取Access Token");
        qhsdk.onGotTokenInfo(TokenInfo.parseJson("{\"access_token\":\"unknown\"}"));
        toastShows("未从应用服务器获取Qihoo UserInfo");
        assertEquals(user, qhsdk.getUserId());
        assertEquals(1, ShadowQhsdk.userIds.size());
    }
}

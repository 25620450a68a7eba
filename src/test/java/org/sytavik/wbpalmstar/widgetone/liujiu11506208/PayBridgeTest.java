/*
 * Runs MainActivity under Robolectric and calls the Pay plug-in through Cordova's native bridge,
 * as cordova.js would. exec returns the answers already queued, or null when the plug-in answers
 * later; awaitAnswer then polls for them. Answers use Cordova's encoding: " S01 Pay2 " is success
 * with no kept callback and status OK, for callback Pay2. F09 is status ERROR and F07 is
 * INVALID_ACTION. JUnit builds a fresh instance per test, so callback ids count the execs of one
 * test.
 */
package org.sytavik.wbpalmstar.widgetone.liujiu11506208;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.apache.cordova.ExposedJsApi;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.sytavik.wbpalmstar.widgetone.liujiu11506208.wxapi.WXPayEntryActivity;

/**
 * Drives the plug-in the way cordova.js does: through Cordova's bridge in MainActivity's WebView.
 */
@RunWith(RobolectricTestRunner.class)
public class PayBridgeTest {

    private static final String INIT = "{\"bcAppId\":\"app\",\"wxAppId\":\"wx1\",\"sandbox\":\"true\"}";

    private Application app;
    private ExposedJsApi bridge;
    /**
     * The bridge secret Cordova hands out on gap_init; exec and retrieveJsMessages refuse calls
     * without it.
     */
    private int secret;
    /**
     * Gives each exec the next callback id, Pay1, Pay2 and so on, which the assertions match.
     */
    private int callbackNumber;

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(100);
        ShadowWebView shadowWebView = shadowOf(webView);
        JsPromptResult prompt = new JsPromptResult(result -> { });
        // The gap_init prompt is how cordova.js starts the bridge, and its answer is the secret.
        // The URL must be one Cordova lets use the bridge, as the bundled page is. CordovaActivity
        // gives its WebView the id 100.
        shadowWebView.getWebChromeClient()
                .onJsPrompt(webView, "file:///android_asset/www/index.html", "", "gap_init:0", prompt);
        secret = Integer.parseInt(prompt.getStringResult());
        // _cordovaNative is the name under which Cordova adds its JavaScript interface to the
        // WebView.
        bridge = (ExposedJsApi) shadowWebView.getJavascriptInterface("_cordovaNative");
    }

    @Test
    public void init() throws Exception {
        String answer = exec("init", INIT);
        assertTrue(answer, answer.contains("\"result_code\":304") && answer.contains("微信支付初始化失败"));

        install("com.tencent.mm");
        answer = exec("init", INIT);
        assertTrue(answer, answer.contains(" S01 Pay2 ") && answer.contains("\"result_code\":0"));
        assertTrue(answer, answer.contains("初始化成功"));
    }

    @Test
    public void refusals() throws Exception {
        String answer = exec("pay", pay("UN_APP"));
        assertTrue(answer, answer.contains(" F09 Pay1 ") && answer.contains("尚未初始化"));

        exec("init", INIT);
        // ALI_APP is refused at once as an invalid action, before any progress dialog appears.
        answer = exec("pay", pay("ALI_APP"));
        assertTrue(answer, answer.contains(" F07 Pay3 ") && answer.contains("Invalid action"));
        assertNull(ShadowDialog.getLatestDialog());

        // The two answers are joined, so one check covers the channel-only pay (Pay4) and the full
        // WeChat pay (Pay5).
        answer = exec("pay", "{\"channel\":\"WX_APP\"}") + exec("pay", pay("WX_APP"));
        assertTrue(answer, answer.contains(" F09 Pay4 ") && answer.contains("尚未安装微信"));
    }

    @Test
    public void unionPay() throws Exception {
        exec("init", INIT);
        // UnionPay answers later: exec returns null and a dialog stays up until the answer.
        assertNull(exec("pay", pay("UN_APP")));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        String answer = awaitAnswer(() -> { });
        assertTrue(answer, answer.contains(" F09 Pay2 ") && answer.contains("\"result_code\":404"));
        assertTrue(answer, answer.contains("完成支付需要安装或者升级银联支付控件，请安装后重新支付"));
        // The store page is polled for, up to 200 × 25 ms (about 5 s), as it may start a little
        // after the answer.
        Intent store = shadowOf(app).getNextStartedActivity();
        for (int i = 0; i < 200 && store == null; i++) {
            Thread.sleep(25);
            store = shadowOf(app).getNextStartedActivity();
        }
        assertEquals("market://details?id=com.unionpay.uppay", store.getDataString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        install("com.unionpay.uppay");
        // With the control installed, BCPay answers FAIL for lack of a billing server, and no
        // store page opens.
        assertNull(exec("pay", pay("UN_APP")));
        answer = awaitAnswer(() -> { });
        assertTrue(answer, answer.contains(" F09 Pay3 ") && answer.contains("支付失败"));
        assertFalse(answer, answer.contains("银联支付控件"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void weChatPay() throws Exception {
        exec("init", INIT);
        String answer = exec("pay", pay("WX_APP"));
        assertTrue(answer, answer.contains(" F09 Pay2 ") && answer.contains("\"result_code\":304"));
        assertTrue(answer, answer.contains("尚未安装微信或者安装的微信版本不支持"));

        install("com.tencent.mm");
        assertTrue(exec("init", INIT).contains("\"result_code\":0"));
        // With WeChat installed and init run again (Pay3), this pay (Pay4) waits for WeChat's
        // answer, so exec returns null.
        assertNull(exec("pay", pay("WX_APP")));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        answer = exec("pay", pay("WX_APP"));
        assertTrue(answer, answer.contains(" F09 Pay5 ") && answer.contains("有正在进行的支付"));

        // WeChat's reply is given by calling onResp directly on the entry activity.
        WXPayEntryActivity weChat = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        answer = awaitAnswer(() -> weChat.onResp(payResp(0)));
        assertTrue(answer, answer.contains(" S01 Pay4 ") && answer.contains("\"result_code\":0"));
        assertTrue(answer, answer.contains("用户支付成功"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(weChat.isFinishing());

        assertNull(exec("pay", pay("WX_APP")));
        // The same activity serves again: Pay6 stored a new callback, and -2 settles it as a user
        // cancel.
        answer = awaitAnswer(() -> weChat.onResp(payResp(-2)));
        assertTrue(answer, answer.contains(" F09 Pay6 ") && answer.contains("用户取消支付"));
    }

    private String exec(String action, String options) throws Exception {
        callbackNumber++;
        // Options go as a one-element JSON array holding them as a string, e.g. ["{...}"].
        return bridge.exec(secret, "Pay", action, "Pay" + callbackNumber, "[" + JSONObject.quote(options) + "]");
    }

    private static String pay(String channel) {
        return "{\"channel\":\"" + channel + "\",\"title\":\"Tea\",\"totalfee\":12.9,\"billno\":\"B001\","
                + "\"optional\":{\"shop\":\"7\"}}";
    }

    /** Polls the bridge, idling the main looper, until an answer comes and the dialog is gone (about 5 s at most). */
    private String awaitAnswer(Runnable step) throws Exception {
        String messages = null;
        // step runs every round, so repeating it must be harmless; onResp is, as the callback is
        // taken once. Only the latest non-null batch is kept. Once messages arrive the loop reads
        // the latest dialog, so one must have been shown.
        for (int i = 0; i < 200 && (messages == null || ShadowDialog.getLatestDialog().isShowing()); i++) {
            step.run();
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            String more = bridge.retrieveJsMessages(secret, false);
            messages = more != null ? more : messages;
        }
        return messages;
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.metaData = new Bundle();
        // The version meta-data the WeChat SDK reads for what the installed WeChat supports, set
        // to the level pay needs.
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.PAY_SUPPORTED_SDK_INT);
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static PayResp payResp(int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        return resp;
    }
}

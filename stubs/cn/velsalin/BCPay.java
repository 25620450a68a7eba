package cn.velsalin;

import android.content.Context;
import android.content.pm.PackageManager;

import cn.velsalin.async.BCCallback;
import cn.velsalin.entity.BCPayResult;
import cn.velsalin.entity.BCReqParams;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;

/**
 * Stand-in for the VelsaLin payment SDK (the real SDK and its billing server can't be had). It checks a
 * request and answers FAIL, as no server takes the order; it never answers paid by itself. A WeChat
 * payment stays pending until WeChat's answer settles it. The WeChat checks hand on to the WeChat Open SDK.
 */
public class BCPay {

    private static BCPay instance;

    private static IWXAPI wxAPI;

    private static BCCallback wxPayCallback;

    private Context context;

    public static class PayParams {
        public BCReqParams.BCChannelTypes channelType;
        public String billTitle;
        public Integer billTotalFee;
        public String billNum;
        public Map<String, String> optional;
    }

    public static synchronized BCPay getInstance(Context context) {
        if (instance == null) {
            instance = new BCPay();
        }
        instance.context = context;
        return instance;
    }

    /**
     * Returns null when WeChat took the app id, else what went wrong.
     */
    public static String initWechatPay(Context context, String wxAppId) {
        if (wxAppId == null || wxAppId.isEmpty()) {
            wxAPI = null;
            return "wxAppId is empty";
        }
        // No signature check: this stand-in can't hold WeChat's certificate.
        wxAPI = WXAPIFactory.createWXAPI(context, wxAppId, false);
        return wxAPI.isWXAppInstalled() && wxAPI.registerApp(wxAppId) ? null : "WeChat is not installed or refused the app id";
    }

    public static boolean isWXAppInstalledAndSupported() {
        return wxAPI != null && wxAPI.isWXAppInstalled();
    }

    public static boolean isWXPaySupported() {
        return wxAPI != null && wxAPI.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT;
    }

    /**
     * The IWXAPI made at init, or a new one where init made none.
     */
    public static IWXAPI getWXAPI(Context context) {
        return wxAPI != null ? wxAPI : WXAPIFactory.createWXAPI(context, null, false);
    }

    /**
     * Hands out the pending WeChat payment's callback once, or null where none is pending.
     */
    public static synchronized BCCallback takeWXPayCallback() {
        BCCallback callback = wxPayCallback;
        wxPayCallback = null;
        return callback;
    }

    public void reqPaymentAsync(PayParams params, BCCallback callback) {
        String error = checkBill(params.billTitle, params.billTotalFee, params.billNum);
        if (error == null) {
            try {
                context.getPackageManager().getPackageInfo("com.unionpay.uppay", 0);
                error = "no billing server to take the order";
            } catch (PackageManager.NameNotFoundException e) {
                error = "FAIL_PLUGIN_NOT_INSTALLED";
            }
        }
        callback.done(new BCPayResult("FAIL", -1, error, "UnionPay bill " + params.billNum));
    }

    public void reqWXPaymentAsync(String billTitle, Integer billTotalFee, String billNum, Map<String, String> optional,
                                  BCCallback callback) {
        String error = checkBill(billTitle, billTotalFee, billNum);
        if (error != null) {
            callback.done(new BCPayResult("FAIL", -1, error, "WeChat bill " + billNum));
            return;
        }
        // The order would come from the billing server; WeChat's answer settles the payment.
        synchronized (BCPay.class) {
            wxPayCallback = callback;
        }
    }

    private static String checkBill(String billTitle, Integer billTotalFee, String billNum) {
        if (VelsaLin.appId == null) {
            return "no app id: init without bcAppId";
        }
        if (billTitle == null || billNum == null || billTotalFee == null) {
            return "billTitle, billTotalFee and billNum are required";
        }
        return billTotalFee > 0 ? null : "billTotalFee must be above 0";
    }
}

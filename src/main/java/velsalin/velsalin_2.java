/*
 * Accepts Cordova calls that set up the VelsaLin SDK and start UnionPay or WeChat app payments,
 * and reports each outcome to JavaScript as a JSON object with result_code and msg. execute
 * handles init by setting sandbox mode, credentials from Cordova preferences and WeChat, then
 * creating the progress dialog. Every other action name is treated as a payment request. A payment
 * stores the caller's callback id and shows the dialog through startPay, then hands the request to
 * the SDK on the Cordova thread pool. The shared bcCallback later sends the result to that stored
 * id and calls endPay.
 */
package velsalin;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import cn.velsalin.BCPay;
import cn.velsalin.VelsaLin;
import cn.velsalin.async.BCCallback;
import cn.velsalin.async.BCResult;
import cn.velsalin.entity.BCPayResult;
import cn.velsalin.entity.BCReqParams;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.unionpay.UPPayAssistEx;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova bridge for VelsaLin payments. "init" must run first, and only one payment may be pending
 * at a time, tracked by payCallbackId.
 */
public class velsalin_2 extends CordovaPlugin {

    private final static String TAG = "Pay";

    /**
     * Cordova callback id of the pending payment. Null means none is pending; while it is set, a
     * new request gets a 404 error until bcCallback or the WeChat check calls endPay.
     */
    private String payCallbackId;

    /**
     * Created by init. startPay and endPay assume it is non-null, which the isInit check before
     * any payment ensures.
     */
    private ProgressDialog loadingDialog;

    /**
     * Channels a payment request may name. Any other channel makes execute return false without
     * starting a payment.
     */
    private String[] payTypes = new String[]{"UN_APP", "WX_APP"};

    /**
     * Set by init even when WeChat setup reports failure, so payments are accepted afterwards
     * either way.
     */
    private boolean isInit = false;

    public velsalin_2() {
    }


    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        JSONObject json = new JSONObject();

        if (action.equals("init")) {
            String opt = args.getString(0);
            Gson gson = new Gson();
            Map<String, Object> requestMap = gson.fromJson(opt, new TypeToken<Map<String, Object>>() {
            }.getType());

            // The sandbox flag is compared with the string "true", and the same test below picks
            // which secret preference is read.
            String sandbox = (String) requestMap.get("sandbox");
            if ("true".equals(sandbox)) {
                VelsaLin.setSandbox(true);
            } else {
                VelsaLin.setSandbox(false);
            }

            String appSecret;
            if ("true".equals(sandbox)) {
                appSecret = preferences.getString("com.velsalin.TEST_SECRET", "");
            } else {
                appSecret = preferences.getString("com.velsalin.APP_SECRET", "");
            }

            String appId = (String) requestMap.get("bcAppId");
            String wxAppId = (String) requestMap.get("wxAppId");

            // A missing or empty bcAppId leaves the VelsaLin credentials unset.
            if (appId != null && appId.length() != 0) {
                VelsaLin.setAppIdAndSecret(appId, appSecret);
            }

            Context ctx = webView.getContext();
            // A non-null return is treated as failure and reported as result_code 304, but init
            // still answers through success and still marks the plugin initialized.
            String initRes = BCPay.initWechatPay(ctx, wxAppId);
            if (initRes != null) {
                json.put("result_code", 304);
                json.put("msg", "微信支付初始化失败");
            } else {
                json.put("result_code", 0);
                json.put("msg", "初始化成功");
            }

            loadingDialog = new ProgressDialog(ctx);
            loadingDialog.setMessage("初始化中，请稍候...");
            loadingDialog.setIndeterminate(true);
            loadingDialog.setCancelable(true);

            isInit = true;

            //结果成功
            callbackContext.success(json);
            return true;
        }

        // Any non-init action that arrives before init is rejected here with 404.
        if (!isInit) {
            json.put("result_code", 404);
            json.put("msg", "尚未初始化");
            callbackContext.error(json);
            return true;
        }

        if (payCallbackId == null) {
            String opt = args.getString(0);

            Gson gson = new Gson();

            Map<String, Object> requestMap = gson.fromJson(opt, new TypeToken<Map<String, Object>>() {
            }.getType());


            final String channel = (String) requestMap.get("channel");
            boolean isPayType = false;
            for (String payType : payTypes) {
                if (payType.equals(channel)) {
                    isPayType = true;
                    break;
                }
            }
            if (!isPayType) {
                return false;
            }

            final String title = (String) requestMap.get("title");

            // Gson reads JSON numbers as Double, so the fee goes through Double and is truncated:
            // 100 arrives as 100.0 and becomes 100, while 99.9 becomes 99.
            final Integer totalfee = Double.valueOf(requestMap.get("totalfee").toString()).intValue();
            final String orderno = (String) requestMap.get("billno");

            // The optional field must be present. Its string form is parsed into a JSONObject,
            // which jsonToMap turns into a String map inside each worker.
            final JSONObject option = new JSONObject(requestMap.get("optional").toString());

            // The payment is marked pending before any channel work starts, so every later path
            // must end in endPay, either directly or through bcCallback.
            startPay(callbackContext.getCallbackId());


            //银联支付
            if ("UN_APP".equals(channel)) {
                // The SDK request runs on the Cordova thread pool, off the thread that called
                // execute; its outcome arrives later in bcCallback.
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        BCPay.PayParams payParam = new BCPay.PayParams();
                        payParam.channelType = BCReqParams.BCChannelTypes.UN_APP;
                        payParam.billTitle = title; //订单标题
                        payParam.billTotalFee = totalfee;
                        payParam.billNum = orderno;

                        payParam.optional = jsonToMap(option);

                        BCPay.getInstance(webView.getContext()).reqPaymentAsync(payParam, bcCallback);
                    }
                });

            } else if ("WX_APP".equals(channel)) {
                // This check comes after startPay, so endPay is needed to clear payCallbackId and
                // hide the dialog before the 304 is reported.
                if (!BCPay.isWXAppInstalledAndSupported() || !BCPay.isWXPaySupported()) {
                    endPay();
                    json.put("result_code", 304);
                    json.put("msg", "尚未安装微信或者安装的微信版本不支持");
                    callbackContext.error(json);
                    return true;
                }
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        BCPay.getInstance(webView.getContext()).reqWXPaymentAsync(title, totalfee, orderno, jsonToMap(option), bcCallback);
                    }
                });
            }
        } else {
            json.put("result_code", 404);
            json.put("msg", "有正在进行的支付");
            callbackContext.error(json);
            return true;
        }


        // Returning true here only means the request was accepted; the outcome is sent later to
        // the stored callback id.
        return true;
    }

    /**
     * Shared by both channels. It reads payCallbackId, so it relies on only one payment being
     * pending at a time.
     */
    private BCCallback bcCallback = new BCCallback() {
        @Override
        public void done(BCResult bcResult) {
            final BCPayResult bcPayResult = (BCPayResult) bcResult;

            String result = bcPayResult.getResult();
            boolean isSuc = false;
            String msg = "";
            // Only SUCCESS gives an OK result with result_code 0. CANCEL, FAIL, UNKNOWN and any
            // other value give ERROR with result_code 404 and a matching message.
            if (result.equals("SUCCESS")) {
                isSuc = true;
                msg = "用户支付成功";
            } else if (result.equals("CANCEL")) {
                msg = "用户取消支付";
            } else if (result.equals("FAIL")) {
                msg = "支付失败";
                Log.e(TAG, "errcode: " + bcPayResult.getErrCode()
                        + ", msg: " + bcPayResult.getErrMsg() + ", detail: " + bcPayResult.getDetailInfo());

                // When the UnionPay control is missing, its installer is started on the thread
                // pool, and the message asks the user to pay again after installing it.
                if (bcPayResult.getErrMsg().equals("FAIL_PLUGIN_NOT_INSTALLED")) {  //银联
                    // 银联安全支付控件未安装或升级，请下载安装后重新支付
                    cordova.getThreadPool()
                            .execute(
                                    new Runnable() {
                                        public void run() {
                                            UPPayAssistEx.installUPPayPlugin(webView.getContext());
                                        }
                                    }
                            );
                    msg = "完成支付需要安装或者升级银联支付控件，请安装后重新支付";
                }
            } else if (result.equals("UNKNOWN")) {
                msg = "订单状态未知";
            } else {
                msg = "非法结果";
            }

            try {
                PluginResult res;
                if (isSuc) {
                    JSONObject json = new JSONObject();
                    json.put("result_code", 0);
                    json.put("msg", msg);
                    res = new PluginResult(PluginResult.Status.OK, json);
                } else {
                    JSONObject json = new JSONObject();
                    json.put("result_code", 404);
                    json.put("msg", msg);
                    res = new PluginResult(PluginResult.Status.ERROR, json);
                }
                // The result must be sent before endPay, which clears payCallbackId; after that
                // call the id would be null.
                webView.sendPluginResult(res, payCallbackId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // This runs after a caught JSONException too, so the pending state and dialog are
            // still cleared.
            endPay();
        }
    };

    private void startPay(String callbackId) {
        this.payCallbackId = callbackId;
        loadingDialog.show();
    }

    public void endPay() {
        this.payCallbackId = null;
        loadingDialog.dismiss();
    }

    /**
     * Each value is converted with toString, so nested objects become their JSON text and a JSON
     * null becomes the string null. A null input gives a null map, not an empty one.
     */
    private Map<String, String> jsonToMap(JSONObject jsonObject) {
        Map<String, String> map = null;
        if (jsonObject != null) {
            map = new HashMap<String, String>();
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    String value = jsonObject.get(key).toString();
                    map.put(key, value);
                } catch (JSONException e) {
                    Log.e(TAG, "json转换错误", e);
                    // A key whose value cannot be read is kept with the literal string null
                    // instead of being dropped.
                    map.put(key, "null");
                }
            }
        }
        return map;
    }

}

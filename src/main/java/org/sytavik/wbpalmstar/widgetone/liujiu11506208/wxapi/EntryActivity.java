/*
 * Receives the intents WeChat sends back, and the WeChat SDK turns them into onReq or onResp calls
 * on this activity. A pay answer becomes a BCPayResult for the callback BCPay kept for the pending
 * WeChat payment. takeWXPayCallback empties that slot, so a repeated answer reaches no one. Every
 * path ends in finish.
 */
package org.sytavik.wbpalmstar.widgetone.liujiu11506208.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.velsalin.BCPay;
import cn.velsalin.async.BCCallback;
import cn.velsalin.entity.BCPayResult;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * Takes WeChat's intent through the WeChat SDK and hands a pay answer to the pending payment's callback.
 */
public class EntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // When the SDK does not handle the intent, no callback will close the activity, so it
        // closes here.
        if (!BCPay.getWXAPI(this).handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            BCCallback callback = BCPay.takeWXPayCallback();
            if (callback != null) {
                String result;
                // errCode 0 gives SUCCESS and -2 (user cancel) gives CANCEL; any other code, say
                // -1, gives FAIL.
                if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                    result = "SUCCESS";
                } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                    result = "CANCEL";
                } else {
                    result = "FAIL";
                }
                // errStr may be null; then the message names the code, e.g. "WeChat answered -1".
                String errMsg = resp.errStr != null ? resp.errStr : "WeChat answered " + resp.errCode;
                callback.done(new BCPayResult(result, resp.errCode, errMsg, resp.transaction));
            }
        }
        finish();
    }
}

package com.unionpay;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for UnionPay's SDK (it can't be had): opens the store page of UnionPay's payment control.
 */
public class UPPayAssistEx {

    public static void installUPPayPlugin(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.unionpay.uppay"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}

/*
 * Stand-in for Alipay's payment SDK (billing and sign-in cannot run here): every call answers
 * "unpaid", as a user who cancelled would, with the SDK's usual result keys resultStatus, result and
 * memo.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "not paid: payment cancelled (stand-in)");
        return result;
    }
}

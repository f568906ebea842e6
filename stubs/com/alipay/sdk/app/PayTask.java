/*
 * Stand-in for Alipay's payment SDK (billing and sign-in cannot run here): every call answers
 * "unpaid", as a user who cancelled would, with the SDK's usual result keys resultStatus, result and
 * memo. Only a test's own call to setAnswer gives another answer.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static Map<String, String> answer;

    public PayTask(Activity activity) {
    }

    /**
     * Returns a new map each call: resultStatus "6001", an empty result and a memo saying not
     * paid, unless setAnswer gave another.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        if (answer != null) {
            result.putAll(answer);
            return result;
        }
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "not paid: payment cancelled (stand-in)");
        return result;
    }

    /**
     * For tests only: the map payV2 answers from now on; null brings back "unpaid".
     */
    public static void setAnswer(Map<String, String> result) {
        answer = result;
    }
}

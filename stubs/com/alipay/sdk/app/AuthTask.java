/*
 * Stand-in for Alipay's sign-in SDK (billing and sign-in cannot run here): every call answers "not
 * authorized", as a user who cancelled would, with the SDK's usual result keys resultStatus, result
 * and memo. Only a test's own call to setAnswer gives another answer.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class AuthTask {
    private static Map<String, String> answer;

    public AuthTask(Activity activity) {
    }

    /**
     * Returns a new map each call: resultStatus "6001", an empty result and a memo saying not
     * authorized, unless setAnswer gave another.
     */
    public Map<String, String> authV2(String authInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        if (answer != null) {
            result.putAll(answer);
            return result;
        }
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "not authorized: sign-in cancelled (stand-in)");
        return result;
    }

    /**
     * For tests only: the map authV2 answers from now on; null brings back "not authorized".
     */
    public static void setAnswer(Map<String, String> result) {
        answer = result;
    }
}

/*
 * Stand-in for Alipay's sign-in SDK (billing and sign-in cannot run here): every call answers
 * "not authorized", as a user who cancelled would, with the SDK's usual result keys resultStatus, result and
 * memo.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class AuthTask {
    public AuthTask(Activity activity) {
    }

    public Map<String, String> authV2(String authInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "not authorized: sign-in cancelled (stand-in)");
        return result;
    }
}

/*
 * Exposes two script-callable methods that pass a prepared string to the payment SDK's
 * authorization or payment task and hand the resulting map to the script callback. Each call
 * starts its own thread and returns at once. The host Activity is taken from the context of
 * mUniSDKInstance, so the module must be attached to an Activity.
 */
package io.jf.stp.uniplugin;

import android.app.Activity;
import android.content.Intent;

import com.alipay.sdk.app.AuthTask;
import com.alipay.sdk.app.PayTask;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Map;

public class AliPayModule extends UniModule {
    @Override
    public void onActivityCreate() {
        super.onActivityCreate();
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @UniJSMethod(uiThread = false)
    public void auth(final String authInfo, final UniJSCallback callback) {
        Runnable authRunnable = new Runnable() {

            @Override
            public void run() {
                // The cast needs the instance context to be an Activity; otherwise
                // ClassCastException is thrown on the worker thread and the callback is never
                // invoked.
                AuthTask authTask = new AuthTask((Activity) mUniSDKInstance.getContext());
                Map<String, String> result = authTask.authV2(authInfo, true);
                if (callback != null) {
                    callback.invoke(result);
                }
            }
        };
        Thread authThread = new Thread(authRunnable);
        authThread.start();
    }

    @UniJSMethod(uiThread = false)
    public void pay(final String orderInfo, final UniJSCallback callback) {
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask((Activity) mUniSDKInstance.getContext());
                Map<String, String> result = alipay.payV2(orderInfo, true);
                if (callback != null) {
                    callback.invoke(result);
                }
            }
        };

        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }
}

/*
 * Bridges script calls to a customer-chat SDK reached through the VP53Manager singleton. init
 * reads an app id and an integer arg from manifest meta-data, starts the SDK and styles the chat
 * screen; loginAndStart and startChat then open that screen for a visitor. Visitor ids are stored
 * through SPUtils under "single_visitorID" plus the caller's customId, so init is expected to run
 * first: it opens the "53SDK" store and sets arg, which setInfo and startAct pass to the SDK.
 * loginAndStart uses the shared fields isLoadFinish and currentVisitorId to order the login and
 * page-load callbacks, so that one login opens the chat at most once.
 */
package io.jf.stp.uniplugin;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.example.weblibrary.Bean.TitleTheme;
import com.example.weblibrary.CallBack.ChatActivityCallback;
import com.example.weblibrary.CallBack.InitCallback;
import com.example.weblibrary.CallBack.LoginCallback;
import com.example.weblibrary.CallBack.MessageCallback;
import com.example.weblibrary.CallBack.ServiceCallback;
import com.example.weblibrary.Manager.VP53Manager;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;
import io.jf.stp.util.JsonHelper;
import io.jf.stp.util.SPUtils;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import uni.dcloud.io.uniplugin_module.R;

public class Kf53Module extends UniModule implements MessageCallback {
    /**
     * Read from meta-data key kf53_appid in init; null until init gets that far.
     */
    private String appid;
    /**
     * The kf53_arg meta-data integer turned into a string. It stays null if init returns early,
     * and that null is then passed on to the SDK.
     */
    private String arg;
    private final String TAG = "Kf53Module";

    @UniJSMethod(uiThread = true)
    public void init() {
        SPUtils.init(mUniSDKInstance.getContext(), "53SDK");

        ApplicationInfo appInfo = null;
        try {
            appInfo = mUniSDKInstance.getContext().getPackageManager()
                    .getApplicationInfo(mUniSDKInstance.getContext().getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }
        Bundle metaData = appInfo.metaData;
        if (metaData == null) {
            Log.d(TAG, "metaData null");
            return;
        }
        appid = metaData.getString("kf53_appid");
        // Bundle.getInt returns 0 for an absent key, so arg becomes "0" rather than null.
        arg = String.valueOf(metaData.getInt("kf53_arg"));

        // Push registration, with two empty strings, happens only in onInitSuccess, and an init
        // error is only logged. The chat configuration below is applied in either case.
        VP53Manager.getInstance().initSDK(appid, arg, true, mUniSDKInstance.getContext(), new InitCallback() {
            @Override
            public void onInitSuccess() {
                VP53Manager.getInstance().registerPush("", "");
            }

            @Override
            public void onInitError(String error) {
                Log.e(TAG, "onInitError: " + error);
            }
        });
        Resources resources = mUniSDKInstance.getContext().getResources();
        VP53Manager.getInstance().getChatConfigManager()
                .setStatusBarColor(resources.getColor(R.color.white, null))    //设置状态栏颜色
                .setToolbarVisible(true)                                                      //设置聊天界面标题栏是否显示
                .setTitleBackImage(R.drawable.ic_arrow_back_20dp)      //设置标题栏返回键图标
                .setTitleBackgroundColor(resources.getColor(R.color.white, null))          //设置标题栏背景颜色
                .setTitleTheme(TitleTheme.black)                     //设置标题栏主题
                .setTitleElevationHeight(1)                                                 //设置标题栏的阴影高度
                .setSystemTipsBackgroundColor(resources.getColor(R.color.system_tips_background, null))   //设置系统提示背景色
                .setSystemTipsTextColor(resources.getColor(R.color.system_tips_text, null))      //设置系统提示文字颜色
                .setRightChatBubbleBackgroundColor(resources.getColor(R.color.colorPrimary, null))//设置右侧聊天气泡背景颜色
                .setRightChatTextColor(Color.BLACK)
                .setRightChatBubbleRadius(5.0)       //设置右侧聊天气泡圆角大小
                .setLeftChatBubbleBackgroundColor(resources.getColor(R.color.light_gray, null))//设置左侧聊天气泡背景颜色
                .setLeftChatTextColor(Color.BLACK)
                .setLeftChatBubbleRadius(5.0)         //设置左侧聊天气泡圆角大小
                .setRefreshingHeaderText("下拉刷新")
                .setRefreshingNoMoreHeaderText("没有更多消息啦")
                .setWelcomeText("欢迎您的咨询，期待为您服务")     //设置欢迎语
                .setShowTimeInterval(2)//设置消息时间显示间隔
                .setRefreshingHeaderTextColor(resources.getColor(R.color.colorPrimary, null))//设置下拉刷新时字体颜色
                .apply();
    }

    /**
     * Set only by onLoadFinish when no visitor id was stored yet, so that a later onLoginSuccess
     * loads the chat list itself. Nothing here resets it to false.
     */
    private boolean isLoadFinish = false;
    /**
     * Visitor id of the last successful login in this module, cleared by a quit. It lets a repeat
     * call with the same stored id skip loginService.
     */
    private String currentVisitorId;

    @UniJSMethod(uiThread = true)
    public void loginAndStart(JSONObject data) {
        // For example, customId "42" gives key "single_visitorID42". A missing customId defaults
        // to "" and gives the bare prefix, so all callers without one share a single stored id.
        String visitorIDKey = "single_visitorID" + JsonHelper.getString(data,"customId", "");
        String visitorId = String.valueOf(SPUtils.get(visitorIDKey, ""));
        // A stored id lets the visitor profile be sent before login; with none, setInfo runs later
        // in onLoginSuccess.
        if (!visitorId.isEmpty()) {
            setInfo(visitorId, data);
        }
        // A repeat call for the visitor already logged in here opens the chat with no new login.
        // On first use the stored id is "" and currentVisitorId is null, so login runs.
        if (currentVisitorId != null && currentVisitorId.equals(visitorId)) {
            this.startAct();
            return;
        }
        Log.i(TAG, "LoginService: " + visitorId);
        // Login uses the stored id, which is "" on first use. The id delivered to onLoginSuccess
        // is saved under the same key.
        VP53Manager.getInstance().loginService(visitorId, new LoginCallback() {
            /**
             * Login success and the page load may both open the chat: only the first one does.
             */
            private final AtomicBoolean started = new AtomicBoolean();

            // compareAndSet makes the check-and-set atomic between the SDK callback and the
            // delayed thread, so startAct runs once per login.
            private void startOnce() {
                if (started.compareAndSet(false, true)) {
                    startAct();
                }
            }

            @Override
            public void onLoginSuccess(String visitorId) {
                Log.i(TAG, "登录服务成功 visitorId: " + visitorId);
                // With no id from the login, the chat list loads with whatever id is stored and
                // the chat opens at once. Nothing is saved and currentVisitorId is left unchanged.
                if (visitorId == null || visitorId.isEmpty()) {
                    VP53Manager.getInstance().loadChatList(String.valueOf(SPUtils.get(visitorIDKey, "")));
                    startOnce();
                    return;
                }
                // Saving before setInfo means a later loginAndStart or startChat with the same
                // customId finds this id.
                SPUtils.save(visitorIDKey, visitorId);
                // If the page finished loading before any id was stored, onLoadFinish skipped
                // loadChatList, so it is done here instead.
                if (isLoadFinish) {
                    VP53Manager.getInstance().loadChatList(visitorId);
                }
                setInfo(visitorId, data);
                // currentVisitorId is set only here, so the shortcut at the top works only after a
                // login that returned a non-empty id.
                currentVisitorId = visitorId;
                // The chat opens 500 ms after login succeeds, from a new background thread, unless
                // the page load opened it. If that thread is interrupted it throws, and the chat
                // does not open.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                        startOnce();
                    }
                }).start();
            }

            @Override
            public void onLoginError(String error) {
                // On a login error nothing opens and currentVisitorId keeps its old value.
                Log.i(TAG, "登录服务失败: " + error);
            }

            @Override
            public void onLoadFinish() {
                Log.i(TAG, "onLoadFinish");
                // Re-reads the stored id rather than the one login started with, because
                // onLoginSuccess may have saved a new one. With an id, the list loads and the chat
                // opens unless the delayed thread did so first. Without one, only the flag is set,
                // and the chat waits for onLoginSuccess.
                String visitorId = String.valueOf(SPUtils.get(visitorIDKey, ""));
                if (!visitorId.isEmpty()) {
                    VP53Manager.getInstance().loadChatList(visitorId);
                    startOnce();
                } else {
                    isLoadFinish = true;
                }
            }
        });
    }

    private void setInfo(String visitorId, JSONObject data) {
        // With a null or empty id no profile is sent. Otherwise each profile field comes from
        // data, with "" for any missing key, and is applied to the visitor config for arg and
        // visitorId.
        if (visitorId == null || visitorId.isEmpty()) {
            return;
        }
        VP53Manager.getInstance()
                .getVisitorConfigManager(arg,visitorId)
                .setCustomName(JsonHelper.getString(data, "name", ""))         //设置访客的名字
                .setPhone(JsonHelper.getString(data, "mobile", ""))               //设置用户的手机号
                .setEmail(JsonHelper.getString(data, "email", ""))                 //设置用户的邮箱
                .setQq(JsonHelper.getString(data, "qq", ""))                        //设置访客的QQ号
                .setWechat(JsonHelper.getString(data, "wechat", ""))                  //设置用户的微信号
                .setNotes(JsonHelper.getString(data, "notes", ""))                        //设置该用户的备注
                .setCompany(JsonHelper.getString(data, "company", ""))               //设置用户的公司
                .setAddress(JsonHelper.getString(data, "address", ""))                //设置用户的地址
                .setCustomId(JsonHelper.getString(data, "customId", ""))                //设置第三方系统中的用户ID
                .setCustomInfo(JsonHelper.getString(data, "customInfo", ""))           //设置附加信息
                .apply();
    }


    /**
     * Opens the chat screen for arg with the fixed arguments "1", "" and an empty list, using the
     * instance context. It is reached from loginAndStart, startChat, the SDK callbacks and the
     * delayed thread. When the screen closes, that is only logged.
     */
    private void startAct() {
        //启动聊天界面
        VP53Manager.getInstance().startChatActivity(
                arg,
                "1",
                "",
                mUniSDKInstance.getContext(),
                new ArrayList<>(),
                new ChatActivityCallback() {
                    @Override
                    public void onChatActivityFinished() {
                        Log.i(TAG, "onChatActivityFinished");
                    }
                });
    }

    @UniJSMethod(uiThread = false)
    public void startChat(JSONObject data) {
        String customId = JsonHelper.getString(data, "customId", "");
        String visitorId = String.valueOf(SPUtils.get("single_visitorID" + customId, ""));
        if (!visitorId.isEmpty()) {
            VP53Manager.getInstance()
                    .getVisitorConfigManager(arg,visitorId)
                    .setCustomName(JsonHelper.getString(data, "name", ""))         //设置访客的名字
                    .setPhone(JsonHelper.getString(data, "mobile", ""))               //设置用户的手机号
                    .setEmail(JsonHelper.getString(data, "email", ""))                 //设置用户的邮箱
                    .setQq(JsonHelper.getString(data, "qq", ""))                        //设置访客的QQ号
                    .setWechat(JsonHelper.getString(data, "wechat", ""))                  //设置用户的微信号
                    .setNotes(JsonHelper.getString(data, "notes", ""))                        //设置该用户的备注
                    .setCompany(JsonHelper.getString(data, "company", ""))               //设置用户的公司
                    .setAddress(JsonHelper.getString(data, "address", ""))                //设置用户的地址
                    .setCustomId(customId)                //设置第三方系统中的用户ID
                    .setCustomInfo(JsonHelper.getString(data, "customInfo", ""))           //设置附加信息
                    .apply();
        }
        this.startAct();
    }

    @UniJSMethod(uiThread = false)
    public void quitService() {
        VP53Manager.getInstance().quitService(new ServiceCallback() {
            @Override
            public void onQuitSuccess() {
                Log.i(TAG, "quitSuccess");
                currentVisitorId = null;
            }

            @Override
            public void onQuitFailed() {
                Log.i(TAG, "quitFailed");
            }
        });
    }

    @Override
    public void onNewMessage(String data) {
    }

    @Override
    public void onUnreadMessageClear(String visitorId) {

    }
}

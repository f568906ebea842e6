/*
 * Gives script code small app and device queries plus two UI actions, each working through the
 * context of mUniSDKInstance. The version getters and getNavigationMode return fallback values (0,
 * an empty string, -1) instead of throwing. openDialog reports failure through its returned
 * message. requestPackageInstalls may open a system settings screen and answers with a string
 * flag.
 */
package io.jf.stp.uniplugin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.jf.stp.dialog.CustomDialog;

public class CommonModule extends UniModule {

    @UniJSMethod(uiThread = false)
    public int getVersionCode() {
        int versionCode = 0;
        try {
            PackageInfo packageInfo = mUniSDKInstance.getContext().getPackageManager().getPackageInfo(mUniSDKInstance.getContext().getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    @UniJSMethod(uiThread = false)
    public String getVersionName() {
        String versionName = "";
        try {
            PackageInfo packageInfo = mUniSDKInstance.getContext().getPackageManager().getPackageInfo(mUniSDKInstance.getContext().getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    @UniJSMethod(uiThread = true)
    public String openDialog(JSONObject data, UniJSCallback callback) {
        try{
            CustomDialog customDialog = new CustomDialog(mUniSDKInstance.getContext(), data, callback);
            customDialog.show();
            return null;
        }catch (Exception e){
            return e.getMessage();
        }
    }

    @UniJSMethod(uiThread = false)
    public String requestPackageInstalls() {
        Activity activity = (Activity) mUniSDKInstance.getContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean hasInstallPermission = activity.getPackageManager().canRequestPackageInstalls();
            if (!hasInstallPermission) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                activity.startActivityForResult(intent, 10086);
                return "0";
            }
        }
        return "1";
    }

    @UniJSMethod(uiThread = false)
    public int getNavigationMode() {
        int mode = -1;
        try {
            mode = Settings.Global.getInt(mUniSDKInstance.getContext().getContentResolver(), "navigation_mode");
        } catch (Settings.SettingNotFoundException e) {
            return -1;
        }
        return mode;
    }

}

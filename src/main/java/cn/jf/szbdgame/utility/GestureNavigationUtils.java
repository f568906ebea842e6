/*
 * Reads system settings to decide whether the device uses gesture navigation.
 * isGestureNavigationEnabledNew asks getNavigationMode for the secure "navigation_mode" value.
 * Only when that returns -1 (unknown) does it fall back to isGestureNavigationRom, which probes
 * several vendor-specific flags. isGestureNavigationEnabled is a separate, simpler check that
 * reads the same key with no Android version gate. Nothing is cached, so every call queries the
 * content resolver again.
 */
package cn.jf.szbdgame.utility;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

public class GestureNavigationUtils {

    private static final String TAG = "NavigationModeUtils";

    /**
     * These mirror the values stored under "navigation_mode"; only NAVIGATION_MODE_GESTURE is
     * compared against in this class.
     */
    public static final int NAVIGATION_MODE_THREE_BUTTON = 0;
    public static final int NAVIGATION_MODE_TWO_BUTTON = 1;
    public static final int NAVIGATION_MODE_GESTURE = 2;

    /**
     * 检查系统是否启用了手势导航
     * @param context 上下文
     * @return true表示启用了手势导航，false表示未启用
     */
    public static boolean isGestureNavigationEnabled(Context context) {

        try {
            // 获取导航模式设置
            int navigationMode = Settings.Secure.getInt(
                    context.getContentResolver(),
                    "navigation_mode"
            );

            // 2表示全面屏手势导航
            return navigationMode == NAVIGATION_MODE_GESTURE;

        } catch (Settings.SettingNotFoundException e) {
            // 如果找不到设置，视为未启用手势导航
            return false;
        }

    }



    /**
     * 检查系统是否为手势导航
     * @param context 上下文
     * @return true表示是手势导航，false表示不是
     */
    public static boolean isGestureNavigationEnabledNew(Context context) {
        // 获取导航模式：0=三按钮，1=两按钮，2=手势
        int navigationMode = getNavigationMode(context);
        
        if (navigationMode == NAVIGATION_MODE_GESTURE) {
            return true;
        }
        
        // -1 arrives here when the device is below Android 10 or the key is absent. A known mode
        // of 0 or 1 returns false without consulting vendor flags.
        if (navigationMode == -1) {
            // 导航模式未知时，通过ROM相关设置判断
            return isGestureNavigationRom(context);
        }
        
        return false;
    }
    
    /**
     * 获取当前的导航模式
     * @param context 上下文
     * @return 导航模式：0=三按钮，1=两按钮，2=手势，-1=未知
     */
    public static int getNavigationMode(Context context) {
        // Below API 29 the key is never read and -1 is returned, which routes the caller to the
        // vendor checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                return Settings.Secure.getInt(
                    context.getContentResolver(),
                    "navigation_mode"
                );
            } catch (Settings.SettingNotFoundException e) {
                Log.w(TAG, "navigation_mode not found", e);
                return -1;
            }
        }
        return -1;
    }
    
    /**
     * 针对不同ROM的手势导航检测
     * @param context 上下文
     * @return true表示检测到手势导航
     */
    private static boolean isGestureNavigationRom(Context context) {
        try {
            // Each flag is read with default 0, so a missing key counts as off instead of
            // throwing. The first flag equal to 1 returns true and the remaining keys are not
            // read.
            if (Settings.Global.getInt(context.getContentResolver(), 
                "force_fsg_nav_bar", 0) == 1) {
                return true;
            }
            
            if (Settings.Global.getInt(context.getContentResolver(),
                "navigationbar_is_min", 0) == 1) {
                return true;
            }
            
            if (Settings.Secure.getInt(context.getContentResolver(),
                "hide_navigationbar_enable", 0) == 1) {
                return true;
            }
            
            if (Settings.Secure.getInt(context.getContentResolver(),
                "navigation_gesture_on", 0) == 1) {
                return true;
            }
            
        } catch (Exception e) {
            // Any failure while reading is logged and treated as no gesture navigation.
            Log.w(TAG, "ROM specific gesture navigation check failed", e);
        }
        
        return false;
    }

}

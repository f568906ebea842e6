/*
 * Inspects and adjusts an Activity's navigation bar: one method detects a bar through its bottom
 * window inset, and the other makes the bar transparent so window content extends beneath it.
 */
package cn.jf.szbdgame.utility;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

public class NavigationUtils {
    public static boolean hasNavigationBar(Activity activity) {
        // On API 30 and later, the current window metrics supply insets without the view being
        // attached. A bar counts only if its bottom inset is positive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets i = activity.getWindowManager().getCurrentWindowMetrics().getWindowInsets().getInsets(WindowInsets.Type.navigationBars());
            return i.bottom > 0;
        }
        WindowInsets rootWindowInsets = activity.getWindow().getDecorView().getRootWindowInsets();
        // Before API 30 the root insets stay null until the decor view is attached, so an early
        // call reports no bar.
        if (rootWindowInsets == null) return false;
        return rootWindowInsets.getStableInsetBottom() > 0;
    }

    public static void setNavBarTransparent(Activity activity) {
        Window w = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            //去除系统自动给导航栏添加的对比度遮罩
            w.setNavigationBarContrastEnforced(false);
        }
        w.setNavigationBarColor(Color.TRANSPARENT);

        // 导航栏半透明，Window内容延伸到导航栏区域
        WindowManager.LayoutParams lp = w.getAttributes();
        // The flag is added only when it is not already set.
        if((lp.flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) == 0) {
            w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }
}

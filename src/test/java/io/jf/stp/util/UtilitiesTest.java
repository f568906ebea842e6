/*
 * Robolectric tests of static helpers: gesture-navigation detection read from Settings,
 * navigation-bar styling, the SPUtils preferences store, and JsonHelper's default values. Each
 * test writes settings or preferences through the shadowed Activity and checks what the helper
 * reads back.
 */
package io.jf.stp.util;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Color;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import cn.jf.szbdgame.utility.GestureNavigationUtils;
import cn.jf.szbdgame.utility.NavigationUtils;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    /**
     * A field initializer, so JUnit's new test instance per method gives each test a fresh
     * Activity.
     */
    Activity a = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void gestureNavigationFollowsTheSettings() {
        // With nothing in Settings, the mode is -1 and gesture navigation counts as off.
        assertEquals(-1, GestureNavigationUtils.getNavigationMode(a));
        assertFalse(GestureNavigationUtils.isGestureNavigationEnabledNew(a));
        // Mode unknown: a ROM flag decides; a known mode wins over the flag.
        Settings.Global.putInt(a.getContentResolver(), "force_fsg_nav_bar", 1);
        // With only the flag set, the New variant reports gestures while the older one does not.
        assertTrue(GestureNavigationUtils.isGestureNavigationEnabledNew(a));
        assertFalse(GestureNavigationUtils.isGestureNavigationEnabled(a));
        // Mode 0 in Settings.Secure overrides the flag set above.
        Settings.Secure.putInt(a.getContentResolver(), "navigation_mode", 0);
        assertFalse(GestureNavigationUtils.isGestureNavigationEnabledNew(a));
        // Mode 2 turns both checks on.
        Settings.Secure.putInt(a.getContentResolver(), "navigation_mode", 2);
        assertTrue(GestureNavigationUtils.isGestureNavigationEnabled(a));
        assertTrue(GestureNavigationUtils.isGestureNavigationEnabledNew(a));
    }

    @Test
    public void navigationBarTurnsTransparent() {
        // One call sets all three: a transparent colour, no enforced contrast and the
        // translucent-navigation flag.
        NavigationUtils.setNavBarTransparent(a);
        Window w = a.getWindow();
        assertEquals(Color.TRANSPARENT, w.getNavigationBarColor());
        assertFalse(w.isNavigationBarContrastEnforced());
        assertNotEquals(0, w.getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        assertFalse(NavigationUtils.hasNavigationBar(a)); // Robolectric's window has no bottom inset
    }

    /**
     * x defaults to 3, so a round trip through the store shows the field survived.
     */
    static class Point { int x = 3; }

    @Test
    public void storesByType() {
        // The store is initialised on the Activity under the name "test" before any other call.
        SPUtils.init(a, "test");
        SPUtils.save("i", 2);
        SPUtils.save("d", 2.5); // other types are kept as text
        assertEquals(2, SPUtils.get("i", 0));
        assertEquals("2.5", SPUtils.get("d", ""));
        assertEquals(7.0, SPUtils.get("d", 7.0)); // a default of another type comes back as is
        SPUtils.remove("i");
        assertFalse(SPUtils.contain("i"));
        SPUtils.setObject("p", new Point());
        assertEquals(3, SPUtils.<Point>getObject("p", Point.class).x);
        assertNull(SPUtils.getObject("d", Point.class)); // "2.5" is no Point
        SPUtils.setDataList("list", List.of("a", "b"));
        SPUtils.setDataList("list", List.of()); // an empty list keeps the old one
        assertEquals(List.of("a", "b"), SPUtils.getDataList("list", String.class));
        SPUtils.setDataList("points", List.of(new Point()));
        assertEquals(3, SPUtils.getDataList("points", Point.class).get(0).x);
        // After clear, getDataList gives an empty list, not null.
        SPUtils.clear();
        assertTrue(SPUtils.getDataList("list", String.class).isEmpty());
    }

    @Test
    public void jsonHelperFallsBackToDefaults() {
        // z is present but null, so it is treated like a missing key below.
        JSONObject o = JSONObject.parseObject("{s:'v',n:4,z:null}");
        assertEquals("v", JsonHelper.getString(o, "s", "d"));
        assertEquals("d", JsonHelper.getString(o, "z", "d"));
        // A null object gives the default too, not an exception.
        assertEquals("d", JsonHelper.getString(null, "s", "d"));
        assertEquals(4, JsonHelper.getIntValue(o, "n", 1));
        assertEquals(1, JsonHelper.getIntValue(o, "z", 1));
        // A missing boolean gives its default true, not false.
        assertTrue(JsonHelper.getBooleanValue(o, "missing", true));
    }
}

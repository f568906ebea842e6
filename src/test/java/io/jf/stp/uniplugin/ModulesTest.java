package io.jf.stp.uniplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import uni.dcloud.io.uniplugin_module.R;

@RunWith(RobolectricTestRunner.class)
public class ModulesTest {
    Activity activity;
    CommonModule module = new CommonModule();
    List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // setup() takes the Activity through create, start and resume, so it has a window and
        // resources the dialog can use.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module.mUniSDKInstance = new UniSDKInstance(activity);
    }

    /** The host's callback: after invoke it is dropped, and later calls reach nobody. */
    class Callback implements UniJSCallback {
        /**
         * Set only by invoke: until then, invokeAndKeepAlive records events. After invoke, every
         * later event is silently lost, so the events list shows which of the two calls the module
         * used.
         */
        boolean dropped;
        public void invoke(Object d) { invokeAndKeepAlive(d); dropped = true; }
        public void invokeAndKeepAlive(Object d) { if (!dropped) events.add(((JSONObject) d).getString("event")); }
    }

    Dialog open(String json) {
        assertNull(module.openDialog(JSONObject.parseObject(json), new Callback()));
        // getLatestDialog returns the most recently shown dialog, so this fails unless openDialog
        // actually showed one.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void dialogShowsArgsAndCallsBack() {
        // The odd values test fallbacks: textColor 'nope' is expected to give black and textSize
        // 'big' 16sp. The background 'ff0000', without '#', is still expected to give red. No
        // width is given here.
        Dialog d = open("{title:'T',content:{text:'C',textColor:'nope',textSize:'big',background:'ff0000'},"
                + "content2:'C2',button:{style:'3',close:'0'},button2:{style:'3'}}");
        TextView title = d.findViewById(R.id.dialogTitle), content = d.findViewById(R.id.dialogContent),
                content2 = d.findViewById(R.id.dialogContent2);
        assertEquals("T C C2", title.getText() + " " + content.getText() + " " + content2.getText());
        assertEquals(View.VISIBLE, content2.getVisibility());
        assertEquals(Color.BLACK, content.getCurrentTextColor());
        var dm = activity.getResources().getDisplayMetrics();
        // Text size is in pixels, so 16sp is 16 × scaledDensity; at a scaledDensity of 1 that is
        // 16.0.
        assertEquals(16 * dm.scaledDensity, content.getTextSize(), 0.01);
        assertEquals(Color.RED, ((GradientDrawable) ((View) content.getParent()).getBackground()).getColor().getDefaultColor());
        // Without a width argument the window takes 84% of the screen width, e.g. 0.84 × 480 =
        // 403.2, allowing 1 pixel of rounding.
        assertEquals(0.84 * dm.widthPixels, d.getWindow().getAttributes().width, 1);
        View b2 = d.findViewById(R.id.dialogButton2);
        assertEquals(0, ((ViewGroup.MarginLayoutParams) b2.getLayoutParams()).leftMargin);
        d.findViewById(R.id.dialogButton1).performClick(); // close "0" keeps it open
        d.findViewById(R.id.dialogButton1).performClick(); // and keeps the callback
        assertTrue(d.isShowing());
        // button2 has no close option and is expected to close the dialog.
        b2.performClick();
        assertFalse(d.isShowing());
        // A second dialog with a new Callback: content as a plain string, no buttons, and a width
        // taken as pixels unchanged.
        d = open("{content:'plain',width:300}");
        assertEquals("plain", ((TextView) d.findViewById(R.id.dialogContent)).getText().toString());
        assertEquals(View.GONE, d.findViewById(R.id.dialogButton1).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.dialogButton2).getVisibility());
        assertEquals(300, d.getWindow().getAttributes().width);
        d.findViewById(R.id.close).performClick();
        assertFalse(d.isShowing());
        // Two "btn1" events come from the kept callback, "btn2" from the closing button, and
        // "close" from the second dialog's close view, in that order.
        assertEquals(List.of("btn1", "btn1", "btn2", "close"), events);
    }

    @Test
    public void packageAndSettings() {
        assertEquals(1, module.getVersionCode());
        assertEquals("1.0", module.getVersionName());
        var pm = shadowOf(activity.getPackageManager());
        pm.setCanRequestPackageInstalls(true);
        // The module answers the permission as the text "1" or "0", not as a boolean.
        assertEquals("1", module.requestPackageInstalls());
        pm.setCanRequestPackageInstalls(false);
        assertEquals("0", module.requestPackageInstalls());
        // getNextStartedActivity returns the intent started while permission was refused: the
        // unknown-sources settings screen for this package.
        var i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES + " package:" + activity.getPackageName(),
                i.getAction() + " " + i.getDataString());
        // -1 when "navigation_mode" is not set in Settings.Global; after putting 2 it is read back
        // as is.
        assertEquals(-1, module.getNavigationMode());
        Settings.Global.putInt(activity.getContentResolver(), "navigation_mode", 2);
        assertEquals(2, module.getNavigationMode());
    }

    @Test
    public void aliPayAnswersUnpaidOffTheCallingThread() throws Exception {
        AliPayModule pay = new AliPayModule();
        pay.mUniSDKInstance = module.mUniSDKInstance;
        var answers = new ArrayBlockingQueue<Object>(4);
        // Exceptions thrown on worker threads land in the queue as non-Map entries, so they fail
        // the cast below rather than being lost.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> answers.add(e));
        // Calls with a null callback must not throw or answer. The final poll checks that nothing
        // arrives from them.
        pay.auth("info", null); // no callback: no error
        pay.pay("order", null);
        Thread caller = Thread.currentThread();
        // A callback run on the test's own thread queues a String, which fails the Map cast at the
        // check below.
        UniJSCallback cb = new Callback() {
            public void invoke(Object d) { answers.add(Thread.currentThread() == caller ? "same thread" : d); }
        };
        pay.auth("info", cb);
        pay.pay("order", cb);
        for (int i = 0; i < 2; i++) {
            assertEquals("6001", ((Map<?, ?>) answers.poll(5, TimeUnit.SECONDS)).get("resultStatus"));
        }
        // No third answer or exception arrives within 300 ms.
        assertNull(answers.poll(300, TimeUnit.MILLISECONDS));
        // Restores the default handler so later tests on this JVM are not affected.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }
}

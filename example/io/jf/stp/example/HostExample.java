/*
 * Runs a scripted list of JS-style calls against uni-app modules and prints what each one does,
 * including the screens it opens. run reads each line and passes module and method to call; module
 * creates each module once and keeps it. After each call, settle drains the main looper, and
 * showStartedScreens builds every activity the call started and prints its text views through
 * print. All modules share the one host activity, so state a module keeps between lines carries
 * over from one line to the next.
 */
package io.jf.stp.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import chat.dialog.BaseActivity;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * Does the uni-app runtime's part, and no more: gives each module an instance whose context is a
 * started activity, reads JS calls from the file named by -Dcalls (one a line: module, method, JSON
 * arguments), calls the matching @UniJSMethod method, prints each return value and callback's data,
 * and starts the activities the code asked Android for, printing what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * Module instances keyed by the simple class name from the call line; one instance per name is
     * kept for the whole run.
     */
    private final Map<String, UniModule> modules = new HashMap<>();
    private Activity host;

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so modules get a live
        // context.
        host = Robolectric.buildActivity(Activity.class).setup().get();
        String calls = System.getProperty("calls", "example/calls.txt");
        for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // Splits on whitespace into at most three parts, so JSON with spaces stays whole:
            // "Chat open {\"a\": 1}" gives Chat, open, {"a": 1}. A line needs at least a module
            // and a method, because parts[1] is read unconditionally.
            String[] parts = line.split("\\s+", 3);
            System.out.println("> " + line);
            call(module(parts[0]), parts[1], parts.length > 2 ? parts[2] : "[]");
            settle();
            showStartedScreens();
        }
    }

    private UniModule module(String name) throws Exception {
        UniModule module = modules.get(name);
        if (module == null) {
            // The class must be in io.jf.stp.uniplugin and have a public no-arg constructor;
            // otherwise the exception ends the run.
            module = (UniModule) Class.forName("io.jf.stp.uniplugin." + name).getConstructor().newInstance();
            module.mUniSDKInstance = new UniSDKInstance(host);
            modules.put(name, module);
        }
        return module;
    }

    private void call(UniModule module, String name, String json) throws Exception {
        Method method = null;
        // If several annotated public methods share the name, the last one returned by getMethods
        // is used.
        for (Method m : module.getClass().getMethods()) {
            if (m.getName().equals(name) && m.isAnnotationPresent(UniJSMethod.class)) {
                method = m;
            }
        }
        if (method == null) {
            System.out.println("  no such method");
            return;
        }
        // Arguments not given as an array are wrapped in one: "abc", 3 becomes ["abc", 3].
        JSONArray given = json.startsWith("[") ? JSON.parseArray(json) : JSON.parseArray("[" + json + "]");
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        // next counts the JSON values used so far; callback parameters use none. For (String,
        // UniJSCallback, String) with ["a"] the arguments become "a", a printing callback, and
        // null.
        for (int i = 0, next = 0; i < types.length; i++) {
            if (types[i] == UniJSCallback.class) {
                args[i] = new UniJSCallback() {
                    @Override
                    public void invoke(Object data) {
                        System.out.println("  callback: " + JSON.toJSONString(data));
                    }

                    @Override
                    public void invokeAndKeepAlive(Object data) {
                        // Keep-alive callbacks print the same way as one-shot ones.
                        invoke(data);
                    }
                };
            } else {
                args[i] = next < given.size() ? given.getObject(next++, types[i]) : null;
            }
        }
        Object result;
        // Methods marked uiThread run directly on the test thread; the others run on a separate
        // thread.
        if (method.getAnnotation(UniJSMethod.class).uiThread()) {
            result = method.invoke(module, args);
        } else {
            // The runtime calls these on its JS thread.
            Object[] box = new Object[1];
            Method target = method;
            Thread thread = new Thread(() -> {
                try {
                    // A thrown exception is stored as the result, so it is printed as the method's
                    // return value.
                    box[0] = target.invoke(module, args);
                } catch (Exception e) {
                    box[0] = e;
                }
            });
            thread.start();
            // Waits at most ten seconds; if the thread is still running, box[0] is still null and
            // null is printed.
            thread.join(10000);
            result = box[0];
        }
        // Void methods print nothing, even when they threw on the worker thread.
        if (method.getReturnType() != void.class) {
            System.out.println("  returns: " + result);
        }
    }

    /**
     * Five rounds of idling plus short sleeps give worker threads time to post to the main looper,
     * and those posts then run.
     */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    private void showStartedScreens() throws Exception {
        Intent intent;
        // Takes and removes started intents until the queue is empty, so each one is shown once.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // Intents without a component are only printed, with their action and data.
            if (intent.getComponent() == null) {
                System.out.println("  asks Android for: " + intent.getAction() + " " + intent.getData());
                continue;
            }
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // The activity is built with the started intent, so its extras reach onCreate.
            Activity screen = Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup().get();
            settle();
            // Screens based on BaseActivity show the toolbar's title view instead of the window
            // title.
            CharSequence title = screen instanceof BaseActivity && ((BaseActivity) screen).titleView != null
                    ? ((BaseActivity) screen).titleView.getText() : screen.getTitle();
            System.out.println("  screen " + type.getSimpleName() + ", title: " + title);
            print(screen.getWindow().getDecorView(), "    ");
        }
    }

    private void print(View view, String indent) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Text views with empty text are not printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children keep the same indent, so the output is a flat list in tree order.
                print(group.getChildAt(i), indent);
            }
        }
    }
}

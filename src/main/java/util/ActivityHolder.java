/*
 * Tracks the most recently resumed activity through lifecycle callbacks and holds it only weakly,
 * so a finished activity can still be collected. register must be called with the Application
 * first. Until then, and after that activity is destroyed, getTopActivity returns null.
 */
package util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Keeps the activity last resumed, so the chat page can open screens from the application context.
 */
public final class ActivityHolder {
    private static final Callbacks callbacks = new Callbacks();
    private static WeakReference<Activity> top = new WeakReference<>(null);

    public static void register(Application application) {
        // Unregistering first means a repeated register call still leaves one registration, not
        // two.
        application.unregisterActivityLifecycleCallbacks(callbacks);
        application.registerActivityLifecycleCallbacks(callbacks);
    }

    public static Activity getTopActivity() {
        return top.get();
    }

    private static final class Callbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            top = new WeakReference<>(activity);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Clears only when the destroyed activity is the tracked one, so destroying an older
            // background activity keeps the newer one.
            if (top.get() == activity) {
                top = new WeakReference<>(null);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    }
}

/*
 * Stand-in for the uni-app host runtime's module instance: the host cannot run here. It holds only
 * what the modules call, the Context they run in.
 */
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}

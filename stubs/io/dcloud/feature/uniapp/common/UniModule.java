/*
 * Stand-in for the uni-app host runtime's module base class: the host cannot run here. The host
 * (or this project's example) sets mUniSDKInstance and forwards the activity's life cycle.
 */
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

import io.dcloud.feature.uniapp.UniSDKInstance;

public class UniModule {
    public UniSDKInstance mUniSDKInstance;

    public void onActivityCreate() {
    }

    public void onActivityDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}

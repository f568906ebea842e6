/*
 * Stand-in for the uni-app host runtime's JS callback: the host cannot run here. invoke hands the
 * data back to the page's JS.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}

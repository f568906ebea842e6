/*
 * Stand-in for the uni-app host runtime's JS callback: the host cannot run here. invoke hands the
 * data back to the page's JS once, after which the host drops the callback; invokeAndKeepAlive
 * hands it back and keeps the callback for later calls.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}

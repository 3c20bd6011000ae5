/*
 * Stand-in for the uni-app runtime's callback to the front end; the runtime hands it in.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}

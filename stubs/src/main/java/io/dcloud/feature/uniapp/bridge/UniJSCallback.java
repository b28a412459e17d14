package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app host's JavaScript callback, which takes one result.
 */
public interface UniJSCallback {
    void invoke(Object data);
}

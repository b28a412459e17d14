package com.taobao.weex.bridge;

/**
 * Stand-in for the uni-app host's JavaScript callback that stays alive for repeated results.
 */
public interface JSCallback {
    void invokeAndKeepAlive(Object data);
}

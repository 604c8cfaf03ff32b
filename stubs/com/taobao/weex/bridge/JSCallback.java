package com.taobao.weex.bridge;

/**
 * Stand-in for the Weex engine's callback into JS: the host passes the data on to the page.
 */
public interface JSCallback {
    /**
     * Weex's JSCallback also has invokeAndKeepAlive, which this stub lacks.
     */
    void invoke(Object data);
}

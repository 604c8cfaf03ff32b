package com.taobao.weex;

import android.content.Context;

/**
 * Stand-in for the Weex engine's page instance: it holds the Context that hosts the page.
 */
public class WXSDKInstance {
    private final Context context;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}

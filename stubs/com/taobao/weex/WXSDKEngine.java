package com.taobao.weex;

/**
 * Stand-in for the Weex engine that the uni-app host supplies: only the module base class that
 * plug-in modules extend. The host sets mWXSDKInstance after it creates a module.
 */
public class WXSDKEngine {

    public abstract static class DestroyableModule {
        public WXSDKInstance mWXSDKInstance;

        public abstract void destroy();
    }
}

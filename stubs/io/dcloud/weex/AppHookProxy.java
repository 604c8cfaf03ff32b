package io.dcloud.weex;

import android.app.Application;

/**
 * Stand-in for the uni-app host's application hook interface: the host creates the class that
 * dcloud_uniplugins.json names as hooksClass and calls onCreate once at start.
 */
public interface AppHookProxy {
    void onCreate(Application application);
}

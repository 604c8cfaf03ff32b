/*
 * Each getString call reads the preferences again, so a value written later, as Host.signIn does
 * between steps, is seen by the next call.
 */
package com.sellatia.plugin.util;

import android.content.Context;

/**
 * Reads the values that the host's JS stores for the plug-in (base_url, uid, user_token) from the
 * SharedPreferences named NAME. A missing key reads as "".
 */
public class SPUtil {
    public static final String NAME = "sellatia_plugin";
    private static final SPUtil INSTANCE = new SPUtil();

    public static SPUtil getInstance() {
        return INSTANCE;
    }

    public String getString(Context context, String key) {
        // An unset key comes back as "" rather than null.
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, "");
    }
}

/*
 * Implements AppHookProxy with an onCreate that leaves the Application untouched.
 */
package com.sellatia.plugin.appProxy;

import android.app.Application;

import io.dcloud.weex.AppHookProxy;

public class WebviewAppProxy implements AppHookProxy {

	@Override
	public void onCreate(Application application) {

	}

}

/*
 * Checks that the shipped plug-in list starts without error and maps the name jy_tencentwbocr to
 * JYORC_WXModule; a failing hook or a missing class fails the test with an exception.
 */
package com.sellatia.plugin;

import static org.junit.Assert.assertEquals;

import com.privetro.jy_tencentwbocr.JYORC_WXModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginListTest {

    @Test
    public void theHostStartsTheAppHookAndFindsTheOcrModule() throws Exception {
        assertEquals(JYORC_WXModule.class, Host.loadPlugins(RuntimeEnvironment.getApplication()).get("jy_tencentwbocr"));
    }
}

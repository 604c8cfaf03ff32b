/*
 * Runs the whole host flow once as a single Robolectric test that prints instead of asserting:
 * plug-in start, sign-in, item page, coupon look-up, and then one OCR call by reflection. System
 * properties choose the server, user, page, OCR method, card and arguments.
 */
package com.sellatia.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sellatia.plugin.activity.WebviewActivity;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.webank.mbank.ocr.WbCloudOcrSDK;
import com.webank.mbank.ocr.net.EXBankCardResult;
import com.webank.mbank.ocr.net.EXIDCardResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/**
 * The example: plays the uni-app host's part once and prints what the plug-ins answer. It starts
 * the plug-ins from the plug-in list, writes the preferences as the app's JS does, opens
 * WebviewActivity on an item page, taps the coupon search bar, and calls one OCR method with a
 * card laid before the stand-in camera. Each -D property below can be set on the command line.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Runs each plug-in's hook before any activity starts and keeps the module classes for the
        // OCR call below.
        Map<String, Class<?>> modules = Host.loadPlugins(app);
        // The default base_url expects a coupon server already listening on port 8090; otherwise
        // the look-up fails, the search bar stays, and the printed texts are whatever the layout
        // holds.
        Host.signIn(app, System.getProperty("base_url", "http://127.0.0.1:8090"),
                System.getProperty("uid", Host.UID), System.getProperty("user_token", "token-1001"));
        String url = System.getProperty("url", "https://detail.m.tmall.com/item.htm?id=600000000001");
        WebviewActivity activity = Robolectric.buildActivity(WebviewActivity.class,
                new Intent().putExtra("url", url)).setup().get();
        WebView webview = activity.findViewById(R.id.webview);
        System.out.println("WebviewActivity loads " + shadowOf(webview).getLastLoadedUrl());
        // The test WebView loads nothing, so the page-finished callback is called by hand; that
        // call is what shows the search bar.
        shadowOf(webview).getWebViewClient().onPageFinished(webview, url);
        activity.findViewById(R.id.ll_search).performClick();
        // The look-up runs off the main thread; waitFor pumps the looper until the loading dialog
        // closes.
        Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        System.out.println("coupon look-up: profit button " + ((TextView) activity.findViewById(R.id.tv_profit)).getText()
                + ", coupon button " + ((TextView) activity.findViewById(R.id.tv_buy)).getText());

        String method = System.getProperty("method", "android_ocrIDCardOCRWithOptions");
        String card = System.getProperty("card", "{\"name\":\"张三\",\"cardNum\":\"110101199001011234\",\"sex\":\"男\"}");
        // The card JSON is bound to the bank card class when the method name contains "Bank", e.g.
        // android_ocrBankCardOCRWithOptions, and otherwise to the ID card class; a wrong pairing
        // gives errorCode "1", as JYORC_WXModuleTest shows.
        WbCloudOcrSDK.getInstance().layCard(JSON.parseObject(card,
                method.contains("Bank") ? EXBankCardResult.class : EXIDCardResult.class));
        // Created from the plug-in list's class for jy_tencentwbocr, the way the host finds it.
        WXSDKEngine.DestroyableModule module = (WXSDKEngine.DestroyableModule)
                modules.get("jy_tencentwbocr").getConstructor().newInstance();
        // Bound to the activity, since a page outside an activity gets no answer.
        module.mWXSDKInstance = new WXSDKInstance(activity);
        String args = System.getProperty("args", "{\"orderNo\":\"order1\",\"appid\":\"app1\",\"version\":\"1.0.0\","
                + "\"nonce\":\"nonce1\",\"userId\":\"user1\",\"sign\":\"sign1\"}");
        // Every OCR method has this signature of arguments, login callback and scan callback; both
        // callbacks here just print.
        module.getClass().getMethod(method, JSONObject.class, JSCallback.class, JSCallback.class).invoke(module,
                JSON.parseObject(args), (JSCallback) data -> System.out.println("loginCallback: " + data),
                (JSCallback) data -> System.out.println("scanCallback: " + data));
    }
}

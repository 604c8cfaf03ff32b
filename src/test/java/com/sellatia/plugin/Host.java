/*
 * Gives tests one place for the host's set-up: loadPlugins starts the hooks and maps module names
 * to classes, couponServer and errorPage return base_url values to sign in with, signIn writes the
 * preferences that the plug-in reads, and waitFor pumps the main looper while replies arrive on
 * other threads. signIn has to come before the step that reads the values.
 */
package com.sellatia.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.sellatia.plugin.util.SPUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import couponserver.CouponServer;
import io.dcloud.weex.AppHookProxy;

/**
 * Does the host's part for the tests and the example: starts the plug-ins from their list and the
 * coupon server replacement, and writes what the app's JS writes into the plug-in's preferences.
 */
public class Host {
    public static final String UID = "1001";
    /**
     * Cached for the whole JVM, so every test shares one coupon server.
     */
    private static String baseUrl;

    /**
     * Reads dcloud_uniplugins.json as the uni-app host does at start: creates each hooksClass and
     * calls its onCreate, and returns the Weex modules' classes by name.
     */
    public static Map<String, Class<?>> loadPlugins(Application app) throws Exception {
        JSONObject list = JSONObject.parseObject(new String(app.getAssets().open("dcloud_uniplugins.json").readAllBytes(), "UTF-8"));
        Map<String, Class<?>> modules = new HashMap<>();
        for (Object entry : list.getJSONArray("nativePlugins")) {
            JSONObject plugin = (JSONObject) entry;
            // hooksClass is optional; when present it is built with its no-arg constructor and
            // must be an AppHookProxy, or the cast fails.
            if (plugin.containsKey("hooksClass")) {
                ((AppHookProxy) Class.forName(plugin.getString("hooksClass")).getConstructor().newInstance()).onCreate(app);
            }
            // Every entry under plugins maps its name to its class; a repeated name keeps the last
            // class.
            for (Object module : plugin.getJSONArray("plugins")) {
                modules.put(((JSONObject) module).getString("name"), Class.forName(((JSONObject) module).getString("class")));
            }
        }
        return modules;
    }

    /** The base_url of the coupon server replacement, started once with the shipped data file. */
    public static synchronized String couponServer() throws IOException {
        // synchronized together with this null check, so at most one server starts even when
        // callers run in parallel.
        if (baseUrl == null) {
            baseUrl = new CouponServer(new File("stubs/couponserver/coupons.properties")).start(0);
        }
        return baseUrl;
    }

    /** The base_url of a server that answers every request with an HTML error page. */
    public static String errorPage() throws IOException {
        // Port 0 lets the system pick a free port; backlog 0 means the default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] page = "<html><body>502 Bad Gateway</body></html>".getBytes("UTF-8");
            // Status 502 with the page's exact byte length, so the plug-in's request gets an HTML
            // error body.
            exchange.sendResponseHeaders(502, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        // The port actually bound, read back after start.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static void signIn(Context context, String baseUrl, String uid, String userToken) {
        // commit writes before it returns, unlike apply.
        context.getSharedPreferences(SPUtil.NAME, Context.MODE_PRIVATE).edit()
                .putString("base_url", baseUrl).putString("uid", uid).putString("user_token", userToken).commit();
    }

    /** Runs the main looper until done holds, for replies that arrive on other threads. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 25ms, about 5 seconds; a timeout returns quietly, so callers
        // assert afterwards. idle runs the tasks that replies posted to the main thread.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

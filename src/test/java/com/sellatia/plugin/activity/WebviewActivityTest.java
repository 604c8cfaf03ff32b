/*
 * Drives WebviewActivity as the host does: open starts it on a URL; lookUp signs in with the
 * coupon server, calls the page-finished callback, taps the search bar and waits for the loading
 * dialog to close. The tests cover plain browsing, app-link handling and back, a successful
 * look-up and the buttons it shows, failures that leave the search bar, and an item whose coupon
 * is empty.
 */
package com.sellatia.plugin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.sellatia.plugin.Host;
import com.sellatia.plugin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebviewActivityTest {
    /**
     * id is not the first query parameter, so the look-up works only if the item id is found by
     * name.
     */
    private static final String ITEM = "https://detail.m.tmall.com/item.htm?pvid=7f3a&id=";

    private WebviewActivity open(String url) {
        return Robolectric.buildActivity(WebviewActivity.class, new Intent().putExtra("url", url)).setup().get();
    }

    /** Opens an item's page as the host does, lets it finish loading and taps the search bar. */
    private WebviewActivity lookUp(String id, String userToken) throws Exception {
        WebviewActivity activity = open(ITEM + id);
        // Signing in after the activity has started still works, so the values are read when the
        // search bar is tapped.
        Host.signIn(activity, Host.couponServer(), Host.UID, userToken);
        WebView webview = activity.findViewById(R.id.webview);
        // The test WebView loads nothing; onPageFinished is called by hand with the item URL.
        shadowOf(webview).getWebViewClient().onPageFinished(webview, ITEM + id);
        View search = activity.findViewById(R.id.ll_search);
        // An item page shows the search bar once it has finished loading.
        assertEquals(View.VISIBLE, search.getVisibility());
        search.performClick();
        Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return activity;
    }

    private static String text(WebviewActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void browseShowsThePageReadsAppLinksAndGoesBack() {
        WebviewActivity activity = open("https://m.tmall.com/");
        WebView webview = activity.findViewById(R.id.webview);
        assertEquals("https://m.tmall.com/", shadowOf(webview).getLastLoadedUrl());
        shadowOf(webview).getWebViewClient().onPageFinished(webview, "https://m.tmall.com/");
        // A page that isn't an item shows the top bar and hides ll_tool.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_top).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_tool).getVisibility());

        String h5 = ITEM + "600000000001";
        assertTrue(shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview,
                "tmall://page.tm/appLink?action=ali.open.nav&h5Url=" + android.net.Uri.encode(h5)));
        assertEquals(h5, shadowOf(webview).getLastLoadedUrl());

        // Two history entries let the WebView go back once: the first back tap goes back, and the
        // second finds no history and finishes the activity.
        shadowOf(webview).pushEntryToHistory("https://m.tmall.com/");
        shadowOf(webview).pushEntryToHistory(h5);
        activity.findViewById(R.id.iv_back).performClick();
        assertEquals(1, shadowOf(webview).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.iv_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void couponLookUpShowsTheButtonsThatOpenShareAndCoupon() throws Exception {
        WebviewActivity activity = lookUp("600000000001", "token-1001");
        assertEquals(View.GONE, activity.findViewById(R.id.ll_search).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_btns).getVisibility());
        // The profit gets a ￥ prefix; the coupon amount 10 is shown as 领券 ￥10.
        assertEquals("￥3.92", text(activity, R.id.tv_profit));
        assertEquals("领券 ￥10", text(activity, R.id.tv_buy));

        activity.findViewById(R.id.ll_profit).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("600000000001", share.getStringExtra("id"));
        // ShareActivity gets the id and the profit without ￥.
        assertEquals("3.92", share.getStringExtra("profit"));

        activity.findViewById(R.id.ll_buy).performClick();
        Intent coupon = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, coupon.getAction());
        // With Taobao absent, the coupon link opens as https through ACTION_VIEW.
        assertEquals("https://uland.taobao.com/coupon/edetail?itemId=600000000001", coupon.getDataString());

        PackageInfo taobao = new PackageInfo();
        taobao.packageName = "com.taobao.taobao";
        shadowOf(activity.getPackageManager()).installPackage(taobao);
        activity.findViewById(R.id.ll_buy).performClick();
        assertEquals("taobao://uland.taobao.com/coupon/edetail?itemId=600000000001",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void refusedOrBrokenLookUpLeavesTheSearchBar() throws Exception {
        WebviewActivity activity = lookUp("600000000001", "wrong-token");
        // A refused token leaves the search bar showing and the buttons hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_search).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_btns).getVisibility());

        // Switching to a server that answers with a 502 HTML page and tapping again leaves the
        // same state.
        Host.signIn(activity, Host.errorPage(), Host.UID, "token-1001");
        activity.findViewById(R.id.ll_search).performClick();
        Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_search).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_btns).getVisibility());
    }

    @Test
    public void emptyCouponKeepsTheLabelsAndOpensNothing() throws Exception {
        // Item 600000000002 has an empty coupon: the button label has no amount, and tapping it
        // starts nothing.
        WebviewActivity activity = lookUp("600000000002", "token-1001");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_btns).getVisibility());
        assertEquals("领券", text(activity, R.id.tv_buy));
        activity.findViewById(R.id.ll_buy).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

/*
 * Exercises ShareActivity against the coupon server: open signs in, starts the screen with an item
 * id and a profit, and waits for the details; shareTo taps a target in the share popup and
 * captures what is written to the media store. The tests check the filled screen, failures that
 * leave the layout as it was, the clipboard copy, and which app screen gets which image.
 */
package com.sellatia.plugin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sellatia.plugin.Host;
import com.sellatia.plugin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    /**
     * Counts registrations so that each shareTo listens on the next media store Uri, /1 for the
     * first in a test, which is the Uri the first insert gets.
     */
    private int inserts;

    /** Starts the share screen as WebviewActivity does and waits for the share details. */
    private ShareActivity open(String userToken) throws Exception {
        // The values are read when the screen starts, so sign-in comes first.
        Host.signIn(RuntimeEnvironment.getApplication(), Host.couponServer(), Host.UID, userToken);
        // The same extras that WebviewActivity sends: the item id, and the profit without ￥.
        return start(new Intent().putExtra("id", "600000000001").putExtra("profit", "3.92"));
    }

    private static ShareActivity start(Intent intent) throws Exception {
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        // The details arrive off the main thread; the loading dialog closing marks their arrival.
        Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return activity;
    }

    private static String text(ShareActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static PopupWindow openPopup(ShareActivity activity) {
        activity.findViewById(R.id.btn_share).performClick();
        // The share popup is found as the application's latest popup window.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Taps target in the share popup and returns the image that the media store got, or null. */
    private Bitmap shareTo(ShareActivity activity, int target) throws Exception {
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Bytes that the app writes to this Uri are collected in saved.
        shadowOf(activity.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + ++inserts), saved);
        PopupWindow popup = openPopup(activity);
        popup.getContentView().findViewById(target).performClick();
        // Every tap, cancel included, closes the popup; the assert fails if it is still open after
        // waiting.
        Host.waitFor(() -> !popup.isShowing());
        assertFalse(popup.isShowing());
        // Empty means nothing was shared, e.g. after cancel or with a missing app.
        return saved.size() == 0 ? null : BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size());
    }

    @Test
    public void shareDetailsFillThePromoTextPosterAndOneSlotPerPicture() throws Exception {
        ShareActivity activity = open("token-1001");
        // (?s) lets .* span the trailing lines; \w+ matches the promo password between the ￥
        // marks, and 3.92 is the profit from the intent.
        assertTrue(text(activity, R.id.et_content).matches("(?s)Cotton T-shirt￥\\w+￥\n【在售价】59.00元\n【券后价】49.00元\n【用优邻生活再省】3.92元\n.*"));
        assertEquals("Cotton T-shirt", text(activity, R.id.tv_product_title));
        assertEquals("49.00", text(activity, R.id.tv_price));
        assertEquals("天猫价 ￥59.00", text(activity, R.id.tv_o_price));
        // The test item has three pictures, so slots 1 to 3 show and 4 and 5 are gone.
        int[] slots = {R.id.crl_item1, R.id.crl_item2, R.id.crl_item3, R.id.crl_item4, R.id.crl_item5};
        for (int i = 0; i < slots.length; i++) {
            assertEquals(i < 3 ? View.VISIBLE : View.GONE, activity.findViewById(slots[i]).getVisibility());
        }
        ImageView qrcode = activity.findViewById(R.id.iv_qrcode);
        // The QR image may arrive after the other details, so the test waits for it.
        Host.waitFor(() -> qrcode.getDrawable() != null);
        assertTrue(qrcode.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void refusedOrBrokenDetailsLeaveTheScreenAsLaidOut() throws Exception {
        // Three failures: a refused token, no id extra, and a server answering with a 502 HTML
        // page; each start re-reads the sign-in written just before it.
        ShareActivity refused = open("wrong-token");
        Host.signIn(RuntimeEnvironment.getApplication(), Host.couponServer(), Host.UID, "token-1001");
        ShareActivity withoutId = start(new Intent());
        Host.signIn(RuntimeEnvironment.getApplication(), Host.errorPage(), Host.UID, "token-1001");
        ShareActivity errorPage = start(new Intent().putExtra("id", "600000000001"));
        // Each failure leaves the text empty and the first picture slot gone, as laid out.
        for (ShareActivity activity : new ShareActivity[]{refused, withoutId, errorPage}) {
            assertEquals("", text(activity, R.id.et_content));
            assertEquals(View.GONE, activity.findViewById(R.id.crl_item1).getVisibility());
        }
    }

    @Test
    public void copyPutsThePromoTextOnTheClipboard() throws Exception {
        ShareActivity activity = open("token-1001");
        activity.findViewById(R.id.btn_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip's first item is exactly the text shown.
        assertEquals(text(activity, R.id.et_content), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void shareSendsThePosterOrThePickedPictureToTheChosenApp() throws Exception {
        ShareActivity activity = open("token-1001");
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // Installing the package makes MTools.isInstalled pass for WeChat; QQ stays absent.
        shadowOf(activity.getPackageManager()).installPackage(wechat);

        // With no picture chosen the poster is shared; its size matches rl_share_image.
        Bitmap poster = shareTo(activity, R.id.ll_wechat);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", sent.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The Uri of the first insert is the one handed over as EXTRA_STREAM.
        assertEquals(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        View layout = activity.findViewById(R.id.rl_share_image);
        assertEquals(layout.getWidth() + "x" + layout.getHeight(), poster.getWidth() + "x" + poster.getHeight());

        // Checking the third picture makes the next share send that picture instead of the poster.
        activity.findViewById(R.id.rb_check3).performClick();
        // ll_wechat_friend opens the timeline screen, not ShareImgUI.
        Bitmap picture = shareTo(activity, R.id.ll_wechat_friend);
        assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0xFF3C5ADC, picture.getPixel(5, 5)); // the third picture, 3c5adc
    }

    @Test
    public void cancelAndMissingAppsShareNothing() throws Exception {
        ShareActivity activity = open("token-1001");
        assertNull(shareTo(activity, R.id.tv_cancel));
        // QQ isn't installed: a toast names it, nothing is written, and no activity starts.
        assertNull(shareTo(activity, R.id.ll_qq));
        assertEquals("您还没有安装QQ", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

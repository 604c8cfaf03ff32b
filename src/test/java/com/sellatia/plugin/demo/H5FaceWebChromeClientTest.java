/*
 * Checks, under Robolectric, that H5FaceWebChromeClient opens the camera for a video chooser but
 * not for an image one, and that WBH5FaceVerifySDK hands the capture result back to the page's
 * callback. The test drives both the array-based onShowFileChooser path and the older single-Uri
 * openFileChooser path. Each time it reads the started intent from the activity's shadow and feeds
 * that intent's request code to receiveH5FaceVerifyResult.
 */
package com.sellatia.plugin.demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class H5FaceWebChromeClientTest {

    /**
     * Builds the chooser parameters the client reads here: open mode, one accept type, capture
     * enabled, with the remaining getters giving null.
     */
    private static WebChromeClient.FileChooserParams accepting(String type) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{type}; }
            public boolean isCaptureEnabled() { return true; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    @Test
    public void aVideoChooserRecordsWithTheCameraAndHandsTheVideoToThePage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        H5FaceWebChromeClient client = new H5FaceWebChromeClient(activity);
        WBH5FaceVerifySDK sdk = WBH5FaceVerifySDK.getInstance();
        List<Uri[]> page = new ArrayList<>();

        // An image type is declined: false means the client does not take the chooser, and so no
        // activity is started.
        assertFalse(client.onShowFileChooser(webView, page::add, accepting("image/*")));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        assertTrue(client.onShowFileChooser(webView, page::add, accepting("video/*")));
        IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.getAction());
        Uri video = Uri.parse("content://media/external/video/media/7");
        // The request code read off the started intent is what ties this result to the pending
        // chooser; RESULT_OK with data gives the page a one-element array holding that Uri.
        assertTrue(sdk.receiveH5FaceVerifyResult(capture.requestCode, Activity.RESULT_OK, new Intent().setData(video)));
        assertArrayEquals(new Uri[]{video}, page.get(0));

        // The older path takes a callback for a single Uri rather than an array.
        List<Uri> oldPage = new ArrayList<>();
        client.openFileChooser(oldPage::add, "video/*");
        capture = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled capture with no intent still calls the callback exactly once, with null, so
        // the page gets an answer.
        assertTrue(sdk.receiveH5FaceVerifyResult(capture.requestCode, Activity.RESULT_CANCELED, null));
        assertEquals(1, oldPage.size());
        assertNull(oldPage.get(0));
    }
}

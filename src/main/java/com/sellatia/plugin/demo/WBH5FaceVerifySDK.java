/*
 * Connects a WebView file chooser to the camera for video: either recordVideo method stores the
 * page's callback and starts a front-camera capture, and receiveH5FaceVerifyResult, called from
 * the hosting activity's onActivityResult, answers and clears that callback. The callbacks live in
 * a shared singleton, so at most one request of each kind is pending, and the result must come
 * back through this same instance.
 */
package com.sellatia.plugin.demo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Records the face-verify video that a page asks for through <input type="file" accept="video/*">:
 * the front camera records it and the hosting activity's onActivityResult hands it back here, so
 * that it reaches the page's callback.
 */
public class WBH5FaceVerifySDK {
    /**
     * Request code given to startActivityForResult; receiveH5FaceVerifyResult ignores results that
     * carry any other code.
     */
    public static final int VIDEO_REQUEST = 0x11;
    /**
     * Eager singleton: both callback fields are shared by every caller, and a new request replaces
     * whatever callback was stored before.
     */
    private static final WBH5FaceVerifySDK INSTANCE = new WBH5FaceVerifySDK();

    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> uploadMessageAboveL;

    public static WBH5FaceVerifySDK getInstance() {
        return INSTANCE;
    }

    public boolean recordVideoForApiBelow21(ValueCallback<Uri> uploadMsg, String acceptType, Activity activity) {
        if (acceptType == null || !acceptType.contains("video")) {
            return false;
        }
        uploadMessage = uploadMsg;
        recordVideo(activity);
        return true;
    }

    public boolean recordVideoForApi21(WebView webView, ValueCallback<Uri[]> filePathCallback, Activity activity,
                                       WebChromeClient.FileChooserParams fileChooserParams) {
        for (String acceptType : fileChooserParams.getAcceptTypes()) {
            if (acceptType.contains("video")) {
                uploadMessageAboveL = filePathCallback;
                recordVideo(activity);
                return true;
            }
        }
        return false;
    }

    private void recordVideo(Activity activity) {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // Three different extras ask for the front camera; none is a standard MediaStore extra, so
        // a camera app may ignore them and record with its default camera.
        intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
        intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
        activity.startActivityForResult(intent, VIDEO_REQUEST);
    }

    /**
     * For the hosting activity's onActivityResult: hands the recorded video (null when cancelled) to
     * the page's callback. Returns whether the result answered this SDK's request.
     */
    public boolean receiveH5FaceVerifyResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != VIDEO_REQUEST) {
            return false;
        }
        // A cancel (RESULT_CANCELED) or an empty reply gives null, which is still passed on so the
        // page's pending chooser gets an answer.
        Uri video = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
        // The array callback is answered first; each callback is cleared after answering so a
        // later result can't answer it twice.
        if (uploadMessageAboveL != null) {
            uploadMessageAboveL.onReceiveValue(video == null ? null : new Uri[]{video});
            uploadMessageAboveL = null;
        } else if (uploadMessage != null) {
            uploadMessage.onReceiveValue(video);
            uploadMessage = null;
        }
        // True whenever the request code matches, even with no callback pending, so the activity
        // can treat the result as handled.
        return true;
    }
}

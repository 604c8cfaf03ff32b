package com.sellatia.plugin.demo;

import android.annotation.TargetApi;
import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Sends <input type="file"> requests to WBH5FaceVerifySDK for video recording. The other callbacks
 * keep the default behaviour.
 */
public class H5FaceWebChromeClient extends WebChromeClient {

    private static final String TAG = "H5FaceWebChromeClient";

    private Activity activity;

    public H5FaceWebChromeClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {

        return super.onJsPrompt(view, url, message, defaultValue, result);
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {

        return super.onJsConfirm(view, url, message, result);
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

        return super.onConsoleMessage(consoleMessage);
    }

    //<input type="file" /> 的文件选择，交给 WBH5FaceVerifySDK 录制视频
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
        if (WBH5FaceVerifySDK.getInstance().recordVideoForApiBelow21(uploadMsg, acceptType, activity)) {
            return;
        }
        // Declined: the page's input is answered with no file, so later choosers still open.
        uploadMsg.onReceiveValue(null);
    }

    //<input type="file" /> 的文件选择（带 capture 参数），交给 WBH5FaceVerifySDK 录制视频
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        if (WBH5FaceVerifySDK.getInstance().recordVideoForApiBelow21(uploadMsg, acceptType, activity)) {
            return;
        }
        // Declined: the page's input is answered with no file, so later choosers still open.
        uploadMsg.onReceiveValue(null);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback, final FileChooserParams fileChooserParams) {
        if (WBH5FaceVerifySDK.getInstance().recordVideoForApi21(webView, filePathCallback, activity, fileChooserParams)) {
            return true;
        }
        // Declined: false hands the request back to the WebView, which cancels it.
        return false;
    }

}

/*
 * Each public method names a target app's package and share screen and calls share, which checks
 * that the app is installed, writes the bitmap as a PNG into a new media store row, and then
 * starts that screen directly with the row's Uri. A missing app or a failed write ends in a toast
 * and no intent.
 */
package com.sellatia.plugin.util;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Hands a bitmap to another app's share screen: the bitmap is saved in the media store, where that
 * app can read it, and its Uri is sent there with ACTION_SEND.
 */
public class NativeShareTool {
    /**
     * Used for the toast, the content resolver and startActivity; it may be any Context, since the
     * intent carries FLAG_ACTIVITY_NEW_TASK.
     */
    private final Context context;

    private NativeShareTool(Context context) {
        this.context = context;
    }

    public static NativeShareTool getInstance(Context context) {
        // A new instance on every call, not a shared one.
        return new NativeShareTool(context);
    }

    public void shareWechatFriend(Bitmap bitmap) {
        share(bitmap, "com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI", "微信");
    }

    public void shareWechatMoment(Bitmap bitmap) {
        share(bitmap, "com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI", "微信");
    }

    public void shareImageToQQ(Bitmap bitmap) {
        share(bitmap, "com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity", "QQ");
    }

    public void shareImageToQQZone(Bitmap bitmap) {
        share(bitmap, "com.qzone", "com.qzonex.module.operation.ui.QZonePublishMoodActivity", "QQ空间");
    }

    private void share(Bitmap bitmap, String packageName, String className, String appName) {
        // Checked before anything is written, so a missing app leaves the media store untouched.
        if (!MTools.isInstalled(context, packageName)) {
            Toast.makeText(context, "您还没有安装" + appName, Toast.LENGTH_SHORT).show();
            return;
        }
        ContentValues values = new ContentValues();
        // The millisecond timestamp gives repeated shares distinct names.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "share_" + System.currentTimeMillis() + ".png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri image = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // try-with-resources closes the stream before the intent goes out, so the target reads a
        // complete file; quality 100 has no effect on lossless PNG.
        try (OutputStream out = context.getContentResolver().openOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Toast.makeText(context, "图片保存失败", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        // An explicit component skips the chooser: the intent goes straight to className inside
        // packageName.
        intent.setComponent(new ComponentName(packageName, className));
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, image);
        // NEW_TASK lets a non-activity Context start the screen; the read grant lets the target
        // open the media store Uri.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}

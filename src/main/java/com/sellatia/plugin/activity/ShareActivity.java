/*
 * Shows a product share screen. On create it reads the item id and profit from the intent and
 * posts them, with the stored uid and token, to the share endpoint; a main-thread Handler then
 * fills the share text, price labels, QR code and up to five pictures from the reply. Five radio
 * buttons, kept exclusive by checkHandle, set imageIndex, which picks what gets shared. The share
 * button opens a bottom popup and snapshots the rlShareImage card. A popup target then hands
 * either that snapshot (index 0) or the chosen product picture, loaded through Glide, to
 * NativeShareTool, and the window stays dimmed until the popup closes.
 */
package com.sellatia.plugin.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.sellatia.plugin.Config;
import com.sellatia.plugin.R;
import com.sellatia.plugin.bean.ShareInfo;
import com.sellatia.plugin.util.NativeShareTool;
import com.sellatia.plugin.util.QRCodeUtil;
import com.sellatia.plugin.util.SPUtil;
import com.sellatia.plugin.widget.CornersRelativeLayout;
import com.sellatia.plugin.widget.LoadDialog;
import com.sellatia.plugin.widget.RatioImageView;

import java.io.IOException;

public class ShareActivity extends Activity {
    private String itemId;
    private String profit;
    private ImageView ivBack;
    private RatioImageView rivImage1, rivImage2, rivImage3, rivImage4, rivImage5;
    private EditText etContent;
    private Button btnCopy, btnShare;
    private RadioButton rbCheck1, rbCheck2, rbCheck3, rbCheck4, rbCheck5;
    private CornersRelativeLayout crlItem1, crlItem2, crlItem3, crlItem4, crlItem5;
    private RelativeLayout rlShareImage;
    private TextView tvType, tvProductTitle, tvPrice, tvOPrice, tvProfit;
    private RatioImageView rivImage;
    private ImageView ivQrCode;
    /**
     * Which picture the popup shares: 0 means the card snapshot in shareBitmap, and 1 to 4 index
     * shareInfo's picture list. Only checkHandle changes it, so it starts at 0.
     */
    private int imageIndex = 0;
    /**
     * A new popup is built on every open; this field keeps the latest one so a second tap can be
     * ignored while it shows and shareHandle can dismiss it.
     */
    private PopupWindow popupWindow;
    private ShareInfo shareInfo;
    /**
     * Redrawn from rlShareImage on every share-button tap, so it reflects whatever the card shows
     * at that moment.
     */
    private Bitmap shareBitmap;
    private LoadDialog loadDialog;
    /**
     * The two codes travel in Message.what from the OkHttp callbacks to handler and choose its
     * branch.
     */
    private final int FAILURE_CODE = 1001;
    private final int SUCCESS_CODE = 1000;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        loadDialog = new LoadDialog(this, true, "加载中...");
        // Both extras can be missing; a missing id is posted as "", and a missing profit shows up
        // as the text "null" in the labels.
        itemId = getIntent().getStringExtra("id");
        profit = getIntent().getStringExtra("profit");
        // initView must run before getData, because the handler writes into the views it looks up,
        // and the profit label needs the extra read just above.
        initView();
        getData();
    }

    private void initView() {
        ivBack = findViewById(R.id.iv_back);
        rivImage1 = findViewById(R.id.riv_image1);
        rivImage2 = findViewById(R.id.riv_image2);
        rivImage3 = findViewById(R.id.riv_image3);
        rivImage4 = findViewById(R.id.riv_image4);
        rivImage5 = findViewById(R.id.riv_image5);
        etContent = findViewById(R.id.et_content);
        btnCopy = findViewById(R.id.btn_copy);
        btnShare = findViewById(R.id.btn_share);
        rbCheck1 = findViewById(R.id.rb_check1);
        rbCheck2 = findViewById(R.id.rb_check2);
        rbCheck3 = findViewById(R.id.rb_check3);
        rbCheck4 = findViewById(R.id.rb_check4);
        rbCheck5 = findViewById(R.id.rb_check5);
        rlShareImage = findViewById(R.id.rl_share_image);
        tvType = findViewById(R.id.tv_type);
        tvProductTitle = findViewById(R.id.tv_product_title);
        tvPrice = findViewById(R.id.tv_price);
        tvOPrice = findViewById(R.id.tv_o_price);
        rivImage = findViewById(R.id.riv_image);
        ivQrCode = findViewById(R.id.iv_qrcode);
        tvProfit = findViewById(R.id.tv_profit);
        crlItem1 = findViewById(R.id.crl_item1);
        crlItem2 = findViewById(R.id.crl_item2);
        crlItem3 = findViewById(R.id.crl_item3);
        crlItem4 = findViewById(R.id.crl_item4);
        crlItem5 = findViewById(R.id.crl_item5);
        // The profit label is filled at once from the intent; the rest of the card waits for the
        // server reply.
        tvProfit.setText("奖励预估收益：" + profit + "元");
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
//                复制到粘贴板
                ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the current text of the box, so any edits the user made to the generated
                // share text are what gets copied.
                cmb.setPrimaryClip(ClipData.newPlainText("Label", etContent.getText().toString()));
                Toast.makeText(ShareActivity.this, "复制成功", Toast.LENGTH_LONG).show();
            }
        });
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPopupWindow(v);
                // The snapshot uses the card's measured size at tap time; Bitmap.createBitmap
                // throws if either size is 0. openPopupWindow runs first but only shows the popup,
                // and the bitmap is ready before any popup click can be handled, since both steps
                // run inside this one click.
                shareBitmap = Bitmap.createBitmap(rlShareImage.getMeasuredWidth(),
                        rlShareImage.getMeasuredHeight(),
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(shareBitmap);
                //调用下面这行代码才会将控件的内容绘到bitmap上
                rlShareImage.draw(canvas);
            }
        });
        rbCheck1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buttons are grouped by hand rather than by a RadioGroup; checkHandle clears
                // the others so only one stays checked.
                if (rbCheck1.isChecked()) {
                    checkHandle(rbCheck1, 0);
                } else {
                    rbCheck1.setChecked(false);
                }
            }
        });
        rbCheck2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rbCheck2.isChecked()) {
                    checkHandle(rbCheck2, 1);
                } else {
                    rbCheck2.setChecked(false);
                }
            }
        });
        rbCheck3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rbCheck3.isChecked()) {
                    checkHandle(rbCheck3, 2);
                } else {
                    rbCheck3.setChecked(false);
                }
            }
        });
        rbCheck4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rbCheck4.isChecked()) {
                    checkHandle(rbCheck4, 3);
                } else {
                    rbCheck4.setChecked(false);
                }
            }
        });
        rbCheck5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rbCheck5.isChecked()) {
                    checkHandle(rbCheck5, 4);
                } else {
                    rbCheck5.setChecked(false);
                }
            }
        });
    }

    /**
     * Clears all five buttons, then checks the tapped one and records its slot; tapping rbCheck3,
     * for example, gives imageIndex 2, so a share then loads shareInfo.getItempic().get(2).
     */
    private void checkHandle(RadioButton radioButton, int index) {
        rbCheck1.setChecked(false);
        rbCheck2.setChecked(false);
        rbCheck3.setChecked(false);
        rbCheck4.setChecked(false);
        rbCheck5.setChecked(false);
        radioButton.setChecked(true);
        imageIndex = index;
    }

    /**
     * 获取数据
     * * 接口要参
     * itemid
     * uid
     * user_token
     */
    private void getData() {
        // The dialog is closed only in handler, for either outcome.
        loadDialog.show();
        // The URL is the base_url saved in preferences plus the SHARE_INFO path; Config.SERVER is
        // not involved here.
        String url = SPUtil.getInstance().getString(this, "base_url") + Config.SHARE_INFO;
        // One Message is filled by whichever callback fires; OkHttp calls only one of onFailure or
        // onResponse for a call, so it is sent once.
        final Message message = Message.obtain();
        String uid = SPUtil.getInstance().getString(this, "uid");
        String userToken = SPUtil.getInstance().getString(this, "user_token");
        OkHttpClient client = new OkHttpClient();
        final RequestBody requestBody = new FormEncodingBuilder()
                .add("itemid", itemId == null ? "" : itemId)
                .add("uid", uid)
                .add("user_token", userToken)
                .build();
        final Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();
        // enqueue runs the request off the main thread, so both callbacks only hand their result
        // to handler, which touches the views.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                message.what = FAILURE_CODE;
                message.obj = e.getMessage();
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The status code is not checked: any body that arrives is passed on as
                // SUCCESS_CODE and judged by its errno field.
                String text = response.body().string();
                Log.e("TAG", text);
                message.what = SUCCESS_CODE;
                message.obj = text;
                handler.sendMessage(message);
            }
        });
    }

    /**
     * Created in a field initializer, so it is tied to the main thread's looper and handleMessage
     * runs there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Closing the dialog first means it goes away on success, failure or an unusable reply
            // alike.
            loadDialog.dismiss();
            switch (msg.what) {
                case SUCCESS_CODE:
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = JSONObject.parseObject((String) msg.obj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Only errno 0 fills the screen; any other value, an empty body or text that
                    // isn't JSON leaves the views as laid out and the dialog closed.
                    if (jsonObject != null && jsonObject.getIntValue("errno") == 0) {
                        // The nested data value is parsed separately into a ShareInfo, which the
                        // rest of this branch and the popup listener read.
                        shareInfo = JSON.parseObject(jsonObject.getString("data"), new TypeReference<ShareInfo>() {
                        });
                        // The share text is the title followed directly by getTkl(), then the list
                        // price, the price after the coupon and the profit from the intent, one
                        // per line.
                        etContent.setText(shareInfo.getItemtitle() + shareInfo.getTkl() +
                                "\n【在售价】" + shareInfo.getItemprice() + "元" +
                                "\n【券后价】" + shareInfo.getItemendprice() + "元" +
                                "\n【用优邻生活再省】" + profit + "元" +
                                "\n或復·制这段描述后到👉淘♂寳♀👈");
                        tvProductTitle.setText(shareInfo.getItemtitle());
                        tvPrice.setText(shareInfo.getItemendprice());
                        tvOPrice.setText("天猫价 ￥" + shareInfo.getItemprice());
                        // The QR code encodes getQrcode() as a 200 by 200 bitmap, which Glide then
                        // shows in ivQrCode.
                        Bitmap qrcode = QRCodeUtil.createQRCodeBitmap(shareInfo.getQrcode(), 200, 200);
                        Glide.with(ShareActivity.this).load(qrcode).into(ivQrCode);
                        // Picture i fills slot i + 1 and reveals its frame; the first fills the
                        // card image rivImage, which the index 0 snapshot captures. With three
                        // pictures, for example, crlItem1 to crlItem3 are shown and items 4 and 5
                        // keep their laid-out visibility. Pictures past the fifth are ignored.
                        if (shareInfo.getItempic().size() > 0) {
                            Glide.with(ShareActivity.this).load(shareInfo.getItempic().get(0)).into(rivImage);
                            crlItem1.setVisibility(View.VISIBLE);
                        }
                        if (shareInfo.getItempic().size() > 1) {
                            Glide.with(ShareActivity.this).load(shareInfo.getItempic().get(1)).into(rivImage2);
                            crlItem2.setVisibility(View.VISIBLE);
                        }
                        if (shareInfo.getItempic().size() > 2) {
                            Glide.with(ShareActivity.this).load(shareInfo.getItempic().get(2)).into(rivImage3);
                            crlItem3.setVisibility(View.VISIBLE);
                        }
                        if (shareInfo.getItempic().size() > 3) {
                            Glide.with(ShareActivity.this).load(shareInfo.getItempic().get(3)).into(rivImage4);
                            crlItem4.setVisibility(View.VISIBLE);
                        }
                        if (shareInfo.getItempic().size() > 4) {
                            Glide.with(ShareActivity.this).load(shareInfo.getItempic().get(4)).into(rivImage5);
                            crlItem5.setVisibility(View.VISIBLE);
                        }
                    }

                    break;
                // A failed request only closes the dialog; the message text is not shown and the
                // screen keeps its laid-out contents.
                case FAILURE_CODE:
                    break;
            }
        }
    };

    /**
     * 打开弹窗
     *
     * @param v
     */
    private void openPopupWindow(View v) {
        // Ignores a repeat tap while a popup is already up, so only one sheet shows at a time.
        if (popupWindow != null && popupWindow.isShowing()) {
            return;
        }
        final View popupView = LayoutInflater.from(this)
                .inflate(R.layout.dialog_share, null);
        popupWindow = new PopupWindow(popupView,
                ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable is set so that outside touches and the back key can close the
        // popup, together with the two calls below.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        //设置动画
        popupWindow.setAnimationStyle(R.style.PopupWindow);
        popupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
        //设置监听当窗口被销毁的时候,将背景设置回原来的亮度
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setBackgroundAlpha(1f);
            }
        });
        // All four share targets and cancel share one listener, which tells them apart by view id
        // in shareHandle.
        setOnPopupViewClick(popupView);
        setBackgroundAlpha(0.5f);
    }

    /**
     * 弹窗监听事件
     *
     * @param popupView
     */
    private void setOnPopupViewClick(View popupView) {
//        获取各控件
        LinearLayout llWechat = popupView.findViewById(R.id.ll_wechat);
        LinearLayout llWechatFriend = popupView.findViewById(R.id.ll_wechat_friend);
        LinearLayout llQQ = popupView.findViewById(R.id.ll_qq);
        LinearLayout llQZone = popupView.findViewById(R.id.ll_qzone);
        TextView tvCancel = popupView.findViewById(R.id.tv_cancel);
        llWechat.setOnClickListener(listener);
        llWechatFriend.setOnClickListener(listener);
        llQQ.setOnClickListener(listener);
        llQZone.setOnClickListener(listener);
        tvCancel.setOnClickListener(listener);
    }

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            Log.e("TAG", "" + imageIndex);
            // For a picture slot the share runs, on the main thread, once Glide has the bitmap. A
            // failed load shares nothing and leaves the popup open. Exceptions from waiting on the
            // future are only printed.
            if (imageIndex != 0) {
                // The URL comes from the list entry at imageIndex, so shareInfo must already be
                // filled by the server reply.
                FutureTarget<Bitmap> future = Glide.with(ShareActivity.this).asBitmap()
                        .load(shareInfo.getItempic().get(imageIndex))
                        .addListener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                // Returning false lets Glide carry on with its normal failure
                                // handling, which ends the wait on the future below.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(final Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                // Glide calls this on its own thread; the popup and toasts need the main one.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        shareHandle(view.getId(), resource);
                                    }
                                });
                                // Returning false lets Glide still deliver the bitmap to the
                                // future as usual.
                                return false;
                            }
                        }).submit();
                try {
                    // get() makes the click handler wait until Glide finishes. The share queued
                    // from Glide's thread with runOnUiThread then runs after this handler returns.
                    future.get();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Index 0 shares the card snapshot drawn when the share button was tapped.
                shareHandle(view.getId(), shareBitmap);
            }
        }
    };

    /**
     * Maps the tapped target's view id to the matching NativeShareTool call, then dismisses the
     * popup, which also restores the window's brightness. Cancel only dismisses, and any other id
     * does nothing.
     */
    private void shareHandle(int viewId, Bitmap bitmap) {
        if (viewId == R.id.ll_wechat) {
            NativeShareTool.getInstance(ShareActivity.this).shareWechatFriend(bitmap);
            popupWindow.dismiss();
        } else if (viewId == R.id.ll_wechat_friend) {
            NativeShareTool.getInstance(ShareActivity.this).shareWechatMoment(bitmap);
            popupWindow.dismiss();
        } else if (viewId == R.id.ll_qq) {
            NativeShareTool.getInstance(ShareActivity.this).shareImageToQQ(bitmap);
            popupWindow.dismiss();
        } else if (viewId == R.id.ll_qzone) {
            NativeShareTool.getInstance(ShareActivity.this).shareImageToQQZone(bitmap);
            popupWindow.dismiss();
        } else if (viewId == R.id.tv_cancel) {
            popupWindow.dismiss();
        }
    }


    /**
     * Sets the alpha of the whole activity window: 0.5 dims it while the popup is open, and 1
     * restores it on dismiss.
     */
    public void setBackgroundAlpha(float alpha) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = alpha;
        getWindow().setAttributes(params);
    }
}

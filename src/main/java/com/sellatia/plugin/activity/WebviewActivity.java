/*
 * Shows the page named by the intent extra "url" in a WebView and, on the item pages matched in
 * handleToolView, offers a search button that asks a coupon service about the product shown. Each
 * finished page stores its URL, title and "id" parameter in mUrl, productName and productId, then
 * handleToolView sets the tool bar from mUrl. getProduct posts productName, productId and the
 * stored uid and user_token on an OkHttp thread and hands the body to handler on the main thread.
 * A JSON body with errno 0 fills coupons and swaps the search button for llBtns. The profit and
 * buy listeners read coupons.
 */
package com.sellatia.plugin.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.sellatia.plugin.Config;
import com.sellatia.plugin.R;
import com.sellatia.plugin.bean.Coupons;
import com.sellatia.plugin.util.MTools;
import com.sellatia.plugin.util.SPUtil;
import com.sellatia.plugin.widget.LoadDialog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class WebviewActivity extends Activity {
	/**
	 * baseUrl is only the first page; mUrl follows the current one and is written both when a link
	 * is intercepted and when a page finishes.
	 */
	private String baseUrl;
	private String mUrl;

	private WebView webview;
	private ImageView ivBack;
	private ImageView ivRefresh;
	private TextView tvClose;
	private TextView tvTitle;
	private LinearLayout llTop;
	private LinearLayout llTool;
	private LinearLayout llSearch;
	private LinearLayout llBtns;
	public LinearLayout llProfit;
	private LinearLayout llBuy;
	private LoadDialog loadDialog;
	private TextView tvProfit;
	private TextView tvBuy;

	/**
	 * Start empty and are refilled in onPageFinished before handleToolView can show the search
	 * button, so getProduct sends the values of the last finished page.
	 */
	private String productName = "";
	private String productId = "";
	private String responseStr;
	/**
	 * Set only by handler when the server answers errno 0, at the same point llBtns becomes
	 * visible.
	 */
	private Coupons coupons;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		loadDialog = new LoadDialog(this, true, "加载中...");
		baseUrl = getIntent().getStringExtra("url");
		mUrl = baseUrl;
		initView();
		webview.loadUrl(baseUrl);
		webview.setWebChromeClient(new WebChromeClient());
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.e("TAG", url);
				mUrl = url;
				// The single | evaluates both contains checks, with the same result as ||. These
				// app links carry the web page in the "h5Url" parameter, which is decoded into
				// mUrl and loaded in their place, as the WebView can't open their scheme.
				if (url.contains("tmall://page.tm/appLink")
						| url.contains("tbopen://m.taobao.com/tbopen/index.html")) {
					try {
						String h5Url = getValueByName(url, "h5Url");
						mUrl = URLDecoder.decode(h5Url, "UTF-8");
						Log.e("TAG", "mUrl：" + mUrl);
						view.loadUrl(mUrl);
						return true;
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				// false lets the WebView load the login page itself rather than passing it on.
				if (url.contains("login.m.taobao.com/login.htm")) {
					return false;
				}
				// The base WebViewClient returns false, so every other URL also loads inside this
				// WebView.
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Shown for each page start and dismissed in onPageFinished.
				loadDialog.show();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				loadDialog.dismiss();
				Log.e("TAG", "onPageFinished：" + url);
				Log.e("TAG", webview.getTitle());
				// The finished page decides the tool bar state, so mUrl, productName and productId
				// are refreshed before handleToolView. For example, the title "Foo - 天猫Tmall.com"
				// gives productName "Foo".
				mUrl = url;
				productName = webview.getTitle().replace(" - 天猫Tmall.com", "");
				productId = getValueByName(url, "id");
				tvTitle.setText(webview.getTitle());
				// The injected script walks every link whose target is _blank, sets its target to
				// _self and prefixes its href with "newtab:", skipping links already marked.
				webview.loadUrl("javascript: "
						+ "var allLinks = document.getElementsByTagName('a'); "
						+ "if (allLinks) {"
						+ "var i;"
						+ "for (i=0; i<allLinks.length; i++) {"
						+ "var link = allLinks[i];"
						+ "var target = link.getAttribute('target'); "
						+ "if (target && target == '_blank'"
						+ "&& link.toString().subString(0,7) != 'newtab:') {"
						+ "link.setAttribute('target','_self');"
						+ "link.href = 'newtab:'+link.href;" + "}" + "}" + "}");
				handleToolView();
			}
		});
	}

	private void handleToolView() {
		// tvClose is shown once there is history and is not hidden again here.
		if (webview.canGoBack()) {
			tvClose.setVisibility(View.VISIBLE);
		}
		// Item pages show the top, tool and search bars; llBtns is hidden on both branches, so
		// coupon buttons from an earlier product never stay on screen.
		if (mUrl.contains("https://detail.m.tmall.com/item.htm")
				| mUrl.contains("https://detail.m.tmall.hk/item.htm")) {
			llTool.setVisibility(View.VISIBLE);
			llTop.setVisibility(View.VISIBLE);
			llSearch.setVisibility(View.VISIBLE);
			llBtns.setVisibility(View.GONE);
		} else {
			llTool.setVisibility(View.GONE);
			llSearch.setVisibility(View.GONE);
			llBtns.setVisibility(View.GONE);
		}
	}

	private void initView() {
		webview = findViewById(R.id.webview);
		ivBack = findViewById(R.id.iv_back);
		ivRefresh = findViewById(R.id.iv_refresh);
		tvClose = findViewById(R.id.tv_close);
		tvTitle = findViewById(R.id.tv_title);
		llTop = findViewById(R.id.ll_top);
		llTool = findViewById(R.id.ll_tool);
		llSearch = findViewById(R.id.ll_search);
		llBtns = findViewById(R.id.ll_btns);
		llProfit = findViewById(R.id.ll_profit);
		llBuy = findViewById(R.id.ll_buy);
		tvProfit = findViewById(R.id.tv_profit);
		tvBuy = findViewById(R.id.tv_buy);
		ivBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Going back hides llTop and llTool until onPageFinished for the previous page
				// decides them again.
				if (webview.canGoBack()) {
					webview.goBack();
					llTop.setVisibility(View.GONE);
					llTool.setVisibility(View.GONE);
				} else {
					finish();
				}
			}
		});
		tvClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ivRefresh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				webview.reload();
			}
		});
		llSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getProduct();
			}
		});
		llProfit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WebviewActivity.this,
						ShareActivity.class);
				intent.putExtra("id", productId);
				// Reads the earnings from the coupons stored by handler.
				intent.putExtra("profit", coupons.getForecast_earnings());
				startActivity(intent);
			}
		});
		llBuy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = coupons.getCouponurl();
				// An empty coupon URL means there is nothing to open, so the tap is ignored.
				if (url.equals("")) {
					return;
				}
				boolean haveTaobao = MTools.isInstalled(WebviewActivity.this,
						"com.taobao.taobao");
				if (haveTaobao) {
					url = coupons.getCouponurl().replace("https://", "taobao://");
				}
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				Uri content_url = Uri.parse(url);
				intent.setData(content_url);
				// FLAG_ACTIVITY_NEW_TASK starts the target in its own task.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key steps through history like ivBack; with no history it falls
		// through to the default, which finishes the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
			webview.goBack();
			llTop.setVisibility(View.GONE);
			llTool.setVisibility(View.GONE);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * what codes that the OkHttp callbacks put on the Message sent to handler.
	 */
	private final int FAILURE_CODE = 1001;
	private final int SUCCESS_CODE = 1000;
	/**
	 * The no-argument Handler binds to the Looper of the thread creating the activity, the main
	 * thread, so handleMessage may touch views even though the network callbacks run elsewhere.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Dismisses the dialog shown in getProduct for either outcome.
			loadDialog.dismiss();
			switch (msg.what) {
			// A network failure changes no views; the search button stays so the user can tap
			// again.
			case FAILURE_CODE:
				break;
			case SUCCESS_CODE:
				String responseStr = (String) msg.obj;
				// An error page or other text that isn't JSON, or an empty body, counts as a failure.
				JSONObject json = null;
				try {
					json = JSONObject.parseObject(responseStr);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// -1 marks a body that did not parse; any errno other than 0 leaves the views as
				// they were.
				int errno = json == null ? -1 : json.getIntValue("errno");
				if (errno == 0) {
					coupons = JSON.parseObject(json.getString("data"),
							new TypeReference<Coupons>() {
							});
					llSearch.setVisibility(View.GONE);
					llBtns.setVisibility(View.VISIBLE);
					// An empty value keeps the label's existing text instead of showing a bare
					// currency sign.
					if (!coupons.getForecast_earnings().equals("")) {
						tvProfit.setText("￥" + coupons.getForecast_earnings());
					}
					if (!coupons.getCouponmoney().equals("")) {
						tvBuy.setText("领券 ￥" + coupons.getCouponmoney());
					}
				}
				break;
			}
		}
	};

	/**
	 * Returns the value of the first pair named name, or "" if there is none. For example,
	 * "a?pvid=1&id=42" with "id" gives "42". Without a "?", indexOf gives -1, so the whole URL is
	 * scanned.
	 */
	private String getValueByName(String url, String name) {
		String result = "";
		String s = url.substring(url.indexOf("?") + 1);
		String query[] = s.split("&");
		int k;
		for (k = 0; k < query.length; k++) {
			// Matching name + "=" at the start keeps "id" from matching a pair such as "pid=7".
			if (query[k].startsWith(name + "=")) {
				result = query[k].replace(name + "=", "");
				break;
			}
		}
		return result;
	}

	private void getProduct() {
		// Dismissed by handleMessage once either callback posts its message.
		loadDialog.show();
		// The endpoint is the stored "base_url" with Config.COUPONS appended.
		String url = SPUtil.getInstance().getString(WebviewActivity.this,
				"base_url")
				+ Config.COUPONS;
		// One Message per request; whichever callback runs fills it and sends it.
		final Message msg = Message.obtain();
		final String uid = SPUtil.getInstance().getString(
				WebviewActivity.this, "uid");
		final String user_token = SPUtil.getInstance().getString(
				WebviewActivity.this, "user_token");
		Log.e("TAG", productName);
		Log.e("TAG", productId);
		OkHttpClient client = new OkHttpClient();
		RequestBody body = new FormEncodingBuilder()
				.add("goods_title", productName).add("goods_id", productId)
				.add("uid", uid).add("user_token", user_token).build();
		Request request = new Request.Builder().url(url).post(body).build();
		// enqueue returns at once and runs the callbacks on an OkHttp thread, which is why they
		// only fill msg and pass it to handler.
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				Log.e("TAG", e.getMessage());
				msg.what = FAILURE_CODE;
				msg.obj = e.getMessage();
				handler.sendMessage(msg);
			}

			@Override
			public void onResponse(Response response) throws IOException {
				// Any response, whatever its HTTP status, takes the SUCCESS_CODE path; handler
				// then decides from the JSON errno.
				String responseStr = response.body().string();
				Log.e("TAG", responseStr);
				msg.what = SUCCESS_CODE;
				msg.obj = responseStr;
				handler.sendMessage(msg);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// true also deletes the disk cache files before the WebView is released.
		webview.clearCache(true);
		webview.destroy();
	}
}

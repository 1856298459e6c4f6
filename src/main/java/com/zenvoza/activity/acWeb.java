/*
 * Hosts a WebView that loads the URL from the launching intent, with its placeholders filled in,
 * and exposes a JavaScript bridge only to pages on that URL's host. Load progress from the chrome
 * client goes to a background thread, which steps the bar up one point every 10 ms through handler
 * message 99. A page's pay request goes through the bridge to message 3, which opens the pay
 * dialog. When the activity resumes after a payment was started, it queries the server, and an
 * unpaid reply is queried again on a one-second timer up to eight more times. Each outcome is
 * reported back by calling the page's sendPayCall with 1 for paid, 0 for unpaid or refused, and 2
 * for an unreadable reply.
 */
package com.zenvoza.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.Gson;
import com.zenvoza.R;
import com.zenvoza.entity.Entity;
import com.zenvoza.utils.DownloadUtils;
import com.zenvoza.utils.KeyboardLayoutFixer;
import com.zenvoza.utils.StatusBarUtils;
import com.zenvoza.utils.application;
import com.zenvoza.utils.funna;
import com.zenvoza.view.LoadingDialog;
import com.zenvoza.view.MessageDialogBuilder;
import com.zenvoza.view.PayDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

public class acWeb extends Activity
{

	private WebView webView;
	private String url;
	private Map<String, String> headers;
	private LoadingDialog loadingDialog;
	private CountDownTimer jsDisableTimer;
	private Bitmap bitmap;
	/**
	 * Counts re-queries of an unpaid status; it is reset to 0 on every final outcome, so the next
	 * payment check gets the full eight retries.
	 */
	private int pollCount = 0;
	/**
	 * Created while the activity is built on the main thread, so messages run there: 99 draws the
	 * progress, 1 saves the fetched bitmap, 2 reports a save failure and 3 handles a pay request.
	 */
	private Handler handler = new Handler(new Handler.Callback()  {

		@Override
		public boolean handleMessage(Message msg) {
			switch(msg.what)
			{
				case 99:
					mProgress.setProgress(mProgressStatus);
					// Reaching 100 hides the bar and resets it to 0, so the next load starts from
					// an empty bar.
					if (mProgress.getProgress() == 100) {
						mProgress.setVisibility(View.INVISIBLE);
						mProgress.setProgress(0);
						mHasDone=true;
					} else {
						if (View.INVISIBLE == mProgress.getVisibility())
							mProgress.setVisibility(View.VISIBLE);
					}
					break;
				case 1:
					saveBitmap();
					break;
				case 2:
					loadingDialog.dismiss();
					application.MToast(acWeb.this, "保存图片失败");
					break;
				case 3:
					String rmb, attach, tips;
					Bundle b = msg.getData();
					rmb = b.getString("rmb");
					tips = b.getString("tips");
					attach = b.getString("attr");
					// An empty amount is refused at once with code 0, so the page is answered
					// without a dialog.
					if(TextUtils.isEmpty(rmb)){
						webView.loadUrl("javascript:sendPayCall(0);");
					}else {
						// The pay dialog is only offered to pages served from the API host
						if(webView.getUrl().startsWith(application.apiUrl))
							payDialog.
									setMoney(rmb)
									.setNotice(com.common.utils.CommonUtils.fromHtml(acWeb.this, tips != null ? tips : ""))
									.setAttr(attach)
									.setListener(new PayResultListener())
									.show();
						else
							webView.loadUrl("javascript:sendPayCall(0);");
					}
					break;
			}
			return false;
		}
	});
	private ProgressBar mProgress;
	private Thread mThread;
	private boolean hasTitle = false;
	private boolean mHasDone = false;
	/**
	 * Set after the first script redirect on the two special releases; after that, links on those
	 * releases are left to the WebView.
	 */
	private boolean mRedirected = false;
	/**
	 * Set by the pay dialog when a payment starts; onResume reads it once to begin the status
	 * check.
	 */
	private boolean isPay = false;
	/**
	 * Written by the stepping thread and read by the handler on the main thread, hence volatile.
	 */
	private volatile int mProgressStatus;
	/**
	 * The latest progress from the chrome client; a running stepping thread stops as soon as this
	 * value changes.
	 */
	private volatile int targetProgress;
	// The page showing now, set as each page starts; the bridge answers only pages of the opened page's host
	private volatile String pageUrl;
	private funna user = new funna();
	private Gson mJsonParser = new Gson();
	private int touch_Y, touch_X;
	private CountDownTimer pollTimer;
	/**
	 * Chooser callbacks waiting for the picker result with request code 101; each is answered once
	 * and then cleared.
	 */
	private ValueCallback<Uri> mUploadMessage;
	private ValueCallback<Uri[]> filePathCallback;

	private PayDialog payDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		KeyboardLayoutFixer.attachTo(this);
		StatusBarUtils.setTranslucentStatus(this, true);
		StatusBarUtils.setActivityTitle(acWeb.this, "");
		findViewById(R.id.exit_layout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				acWeb.this.finish();
			}
		});
		webView = (WebView)findViewById(R.id.web1);
		mProgress = (ProgressBar)findViewById(R.id.progressBar);

		headers = new HashMap();
		payDialog = new PayDialog(this);
		Intent intent = getIntent();
		// The url extra must be present, since replace is called on it directly.
		String mUrl = intent.getStringExtra("url");
		if(!TextUtils.isEmpty(intent.getStringExtra("title"))){
			StatusBarUtils.setActivityTitle(acWeb.this, intent.getStringExtra("title"));
			// A given title fixes the bar text; without one, onPageFinished sets it from each
			// page.
			hasTitle = true;
		}else{
			hasTitle = false;
		}
		url = mUrl.replace("{app_version}", application.client_ver).replace("{app_channel}", application.channel);
		loadingDialog = new LoadingDialog(this, 0.0F);

		// Turns JavaScript off two seconds after a WeChat pay page starts loading
		jsDisableTimer = new CountDownTimer(2000L, 1000L) {

			@Override
			public void onFinish() {
				// Checked because the timer can fire after finish() has been called.
				if (!acWeb.this.isFinishing())
					webView.getSettings().setJavaScriptEnabled(false);
			}

			@Override
			public void onTick(long millisUntilFinished) {

			}
		};
		// Queries the payment status again one second after being started
		pollTimer = new CountDownTimer(1000L, 1000L){


			@Override
			public void onFinish() {
				queryPayStatus();
			}

			@Override
			public void onTick(long millisUntilFinished) {
			}
		};
		initWebView();
		adjustBarHeight();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// The flag is cleared first so a later resume doesn't query again; the blocking loading
		// dialog stays up until handlePayResult or onError dismisses it.
		if(isPay) {
			isPay = false;
			payDialog.dismissWebPay();
			loadingDialog.showLoading("检查支付..", false);
			queryPayStatus();
		}
	}

	private void adjustBarHeight(){
		// The spacer view takes the status bar height only when the status bar is translucent.
		if(com.common.utils.CommonUtils.isTranslucentStatus(this)){
			View view = findViewById(R.id.bar_view);
			LinearLayout.LayoutParams mParams = (LinearLayout.LayoutParams) view.getLayoutParams();
			mParams.height = StatusBarUtils.getStatusBarHeight(this);
			view.setLayoutParams(mParams);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if(requestCode==101){
			// One callback field exists for each chooser callback type; if neither is waiting, the
			// result is dropped.
			if (null == mUploadMessage && null == filePathCallback)
				return;
			Uri result = intent == null ? null : intent.getData();
			// A cancelled or empty pick is still answered with null, so the page's file input gets
			// a reply.
			if(resultCode!= Activity.RESULT_OK||result==null){
				if (null != mUploadMessage) {
					mUploadMessage.onReceiveValue(null);
					mUploadMessage = null;
				}
				if (null != filePathCallback) {
					filePathCallback.onReceiveValue(null);
					filePathCallback = null;
				}
				return;
			}
			if (mUploadMessage != null) {
				mUploadMessage.onReceiveValue(result);
				mUploadMessage = null;
				application.MToast(this, "正在发送图片..");
			}

			if (filePathCallback != null) {
				filePathCallback.onReceiveValue(new Uri[]{result});
				filePathCallback = null;
				application.MToast(this, "正在发送图片..");
			}
		}
	}

	public void initWebView() {

		WebSettings settings = webView.getSettings();
		settings.setLoadWithOverviewMode(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setAppCachePath(com.common.utils.CommonUtils.getAppDir(this)+"cache/");
		settings.setAppCacheEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		// Set before loading so that bridge calls during the first page compare against the opened
		// URL's host.
		pageUrl = this.url;
		webView.loadUrl(this.url, headers);
		webView.addJavascriptInterface(new JsBridge(), "appYaohuoJS");
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// http and https links stay in this WebView with the stored headers, and Referer
				// becomes the link so the next request carries it; every other scheme goes to an
				// outside app.
				if(url.startsWith("http:") || url.startsWith("https:")) {
					loadingDialog.showLoading(null, true);
					// On 4.4.3 and 4.4.4 the navigation is done once through a script redirect
					if("4.4.3".equals(Build.VERSION.RELEASE)||"4.4.4".equals(Build.VERSION.RELEASE)){
						if(mRedirected)
							return false;
						// The script page takes the previous Referer as its base URL; once
						// mRedirected is set, later links on these releases return false and load
						// normally.
						view.loadDataWithBaseURL(headers.get("Referer"), "<script>window.location.href=\""+url+"\";</script>", "text/html", "utf-8", null);
						headers.put("Referer", url);
						mRedirected=true;
					}else{
						view.loadUrl(url,headers);
						headers.put("Referer", url);
					}
					return true;
				}
				if (url.startsWith("intent://")){
					url = url.replaceAll("intent://","alipayqr://");
				}
				// A link that no app can open throws and is ignored; returning true keeps the
				// WebView from loading it either way.
				try{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				}catch(Exception e){
				}
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				Log.e("WebView", view.getUrl());
				// Updated on every start, redirects included, so the bridge's host check follows
				// the page now showing.
				pageUrl = url;
				// On the payment page with this fixed prefix the timer turns JavaScript off after
				// two seconds; any other page cancels the timer and turns JavaScript back on.
				if(url.contains("https://wx.tenpay.com/cgi-bin/mmpayweb-bin/")){
					jsDisableTimer.start();
				}else{
					if(jsDisableTimer != null)
						jsDisableTimer.cancel();
					webView.getSettings().setJavaScriptEnabled(true);
				}
				headers.put("Referer", url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				String title = view.getTitle();
				// Uses the page title, or the URL when the page has none; skipped when the intent
				// supplied a title.
				if(!hasTitle) {
					if (!TextUtils.isEmpty(title)) {
						StatusBarUtils.setActivityTitle(acWeb.this, title);
					} else {
						StatusBarUtils.setActivityTitle(acWeb.this, url);
					}
				}
			}
		});
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Shows the size in megabytes with up to two decimals, e.g. 3,670,016 bytes /
				// 1,048,576 = 3.5 MB.
				NumberFormat nf = NumberFormat.getNumberInstance();
				nf.setMaximumFractionDigits(2);
				new MessageDialogBuilder(acWeb.this).setTitle("下载请求")
						.setContent("请求下载文件，你想要下载它吗？\n文件大小："+nf.format(contentLength/(1024*1024f))+"MB")
						.setConfirmText("确认下载")
						.setCancelText("取消")
						.setListener(new MessageDialogBuilder.OnButtonClickListener() {
							@Override
							public void onButtonClick(int index, AlertDialog dialog) {
								dialog.dismiss();
								// Only index 1 starts the download; the dialog closes for either
								// button.
								if(index==1){
									application.MToast(acWeb.this, "正在下载...请注意手机状态栏通知");
									DownloadUtils.downloadFile(acWeb.this, url);
								}
							}
						})
						.showDialog();
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Full progress closes any loading dialog opened by a link tap.
				if(newProgress>=100){
					loadingDialog.dismiss();
				}
				updateProgress(newProgress);
				super.onProgressChanged(view, newProgress);
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				new MessageDialogBuilder(acWeb.this)
						.setTitle("提示")
						.setContent(message)
						.setConfirmText("确定")
						.setListener(new MessageDialogBuilder.OnButtonClickListener() {
							@Override
							public void onButtonClick(int index, AlertDialog dialog) {
								dialog.dismiss();
								// The JsResult is confirmed so the page's alert call returns.
								result.confirm();
							}
						})
						.showDialog();
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				new MessageDialogBuilder(acWeb.this)
						.setTitle("提示")
						.setContent(message)
						.setConfirmText("确定")
						.setCancelText("取消")
						.setListener(new MessageDialogBuilder.OnButtonClickListener() {
							@Override
							public void onButtonClick(int index, AlertDialog dialog) {
								dialog.dismiss();
								if(index==1){
									result.confirm();
								}else{
									result.cancel();
								}
							}
						})
						.showDialog();
				return true;
			}

			// Keeps the callback for onActivityResult and opens the image picker; returning true
			// means the callback must be answered later, which onActivityResult always does.
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams fileChooserParams) {
				filePathCallback = callback;
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, 101);
				return true;
			}
		});
		webView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(event.getAction()==KeyEvent.ACTION_DOWN){
					if(keyCode== KeyEvent.KEYCODE_BACK){
						// Back steps through the WebView history first; on the first page the key
						// falls through to the activity.
						if(webView.canGoBack()){
							webView.goBack();
							return true;
						}
					}
				}
				return false;
			}
		});
		View.OnTouchListener onl = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				touch_X = (int) event.getX();
				touch_Y = (int) event.getY();
				return false;
			}
		};
		webView.setOnTouchListener(onl);
	}

	/**
	 * Each call starts a new thread, and an older thread exits once targetProgress changes, so
	 * only the latest target drives the bar. E.g. with the bar at 30 and a target of 60, the
	 * thread sets 30 through 60, posting 31 messages 10 ms apart.
	 */
	public void updateProgress(int progress){
		this.targetProgress = progress;
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				int target = targetProgress;
				int current = mProgress.getProgress();
				// Steps the bar up until the target is reached or a newer target arrives
				while (current<=target&&target==targetProgress){
					mProgressStatus = current;
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					current++;
					handler.sendEmptyMessage(99);
				}
			}
		});
		mThread.start();
	}

	/**
	 * Compares hosts only, so scheme, port and path may differ; on a page from any other host
	 * every bridge method does nothing.
	 */
	private boolean onOpenedHost() {
		return TextUtils.equals(Uri.parse(pageUrl).getHost(), Uri.parse(url).getHost());
	}

	/**
	 * Its methods run on a WebView thread rather than the main thread, so the pay request is
	 * passed to the handler.
	 */
	class JsBridge{
		@JavascriptInterface
		public void Toast(String data) {
			if (!onOpenedHost()) return;
			application.MToast(acWeb.this, data);
		}
		@JavascriptInterface
		public void copy(String data) {
			if (!onOpenedHost()) return;
			com.common.utils.CommonUtils.copyToClipboard(acWeb.this, data);
		}
		@JavascriptInterface
		public void saveimages(String purl) {
			if (!onOpenedHost()) return;
			loadingDialog.showLoading(null, false);
			try {
				// The fetched bitmap is kept in the field, and saving goes through handler message
				// 1.
				com.lzy.okgo.OkGo.<Bitmap>get(purl).execute(new com.lzy.okgo.callback.BitmapCallback(){
					@Override
					public void onSuccess(com.lzy.okgo.model.Response<Bitmap> response) {
						bitmap = response.body();
						if(bitmap==null){
							loadingDialog.dismiss();
							application.MToast(acWeb.this, "保存图片失败，无法取得图片资源");
						}else{
							handler.sendEmptyMessage(1);
						}
					}
				});
			} catch (Exception e) {
				loadingDialog.dismiss();
				application.MToast(acWeb.this, "保存图片失败，无法取得图片资源");
			}
		}

		@JavascriptInterface
		public void wxqrcode() {
			if (!onOpenedHost()) return;
			try {
				// getLaunchIntentForPackage returns null when the package isn't installed;
				// putExtra then throws, and the catch shows the failure toast.
				Intent i = getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
				i.putExtra("LauncherUI.From.Scaner.Shortcut", true);
				startActivity(i);
			} catch (Exception e) {
				Toast.makeText(acWeb.this, "打开微信扫一扫失败(可能没有安装微信)", Toast.LENGTH_SHORT).show();
			}
		}

		@JavascriptInterface
		public void exit() {
			if (!onOpenedHost()) return;
			acWeb.this.finish();
		}

		@JavascriptInterface
		public void setMaterial(String data) {
			if (!onOpenedHost()) return;
			// Sends the page's data to receivers of this action, then closes the screen.
			Intent intent = new Intent("com.yaohuo.PARAMETER_RECEIVER");
			intent.putExtra("data", data);
			sendBroadcast(intent);
			acWeb.this.finish();
		}

		@JavascriptInterface
		public void sendPay(String tips, String rmb, String attach){
			if (!onOpenedHost()) return;
			// Packs the three strings under the keys tips, rmb and attr; the handler reads attach
			// back under attr.
			Message m = new Message();
			Bundle b = new Bundle();
			b.putString("tips", tips);
			b.putString("rmb", rmb);
			b.putString("attr", attach);
			m.what = 3;
			m.setData(b);
			handler.sendMessage(m);
		}

	}


	/**
	 * Uses the bitmap stored by saveimages; the file is named by a hash of the PNG bytes, so
	 * saving the same image twice writes the same file.
	 */
	public void saveBitmap(){
		loadingDialog.dismiss();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		byte[] bytes = baos.toByteArray();
		String imgpath = com.common.utils.CommonUtils.getSdCardPath()+"/"+com.common.utils.CommonUtils.hashBytes(bytes)+".png";
		try (FileOutputStream fos = new FileOutputStream(imgpath)) {
			fos.write(bytes);
			// The media scan broadcast makes the new file visible to gallery apps.
			acWeb.this.sendBroadcast(new
					Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
					.fromFile(new File(imgpath))));
			application.MToast(acWeb.this, "图片保存成功,存储在SD卡根目录");
		} catch (Exception e) {
			application.MToast(acWeb.this, "保存图片失败,写入存储卡失败");
		}
	}

	/**
	 * Signs each request with a timestamp, a 32-character random nonce and a hash over the action
	 * name, token, timestamp, nonce and user; the code and sign parameters carry the timestamp and
	 * nonce.
	 */
	public void queryPayStatus(){

		String timestamp = Long.toString(com.common.utils.CommonUtils.getTimestamp());
		String nonce = com.common.utils.CommonUtils.randomString(false, 32);
		String userinfo = "getPayStatus"+application.token+timestamp+nonce+user.getUser(this);
		String ticket = com.common.utils.CommonUtils.hash(userinfo);
		((com.lzy.okgo.request.PostRequest)((com.lzy.okgo.request.PostRequest)((com.lzy.okgo.request.PostRequest)((com.lzy.okgo.request.PostRequest)((com.lzy.okgo.request.PostRequest) com.lzy.okgo.OkGo.post(application.apiUrl+"myuser.php")
				.params("id", "getPayStatus", new boolean[0]))
				.params("token", application.token, new boolean[0]))
				.params("code", timestamp, new boolean[0]))
				.params("sign", nonce, new boolean[0]))
				.params("ticket", ticket, new boolean[0]))
				.execute(
						new com.lzy.okgo.callback.StringCallback() {
							@Override
							public void onSuccess(com.lzy.okgo.model.Response<String> response) {
								String text = response.body().toString();
								handlePayResult(text);
							}

							@Override
							public void onError(com.lzy.okgo.model.Response<String> response) {
								// A network error only closes the dialog; the page isn't told and
								// no new query is scheduled.
								loadingDialog.dismiss();
							}
						});
		return;
	}

	public void handlePayResult(String mReponse){
		// A reply that arrives after the screen is gone finds no page to tell
		if (webView == null) return;
		Entity.payStatus r;
		// A reply that can't be parsed reports code 2 and resets the retry count.
		try {
			 r = mJsonParser.fromJson(mReponse, Entity.payStatus.class);
		} catch (Exception e) {
			pollCount = 0;
			loadingDialog.dismiss();
			webView.loadUrl("javascript:sendPayCall(2)");
			return;
		}
		// An unpaid status is re-queried up to 8 times before failure is reported
		if(!r.msg){
			// pollCount runs from 0 to 8, so one check makes at most nine queries, one second
			// apart, before code 0 is sent.
			if(pollCount < 8){
				pollCount++;
				schedulePoll();
			}else{
				pollCount = 0;
				webView.loadUrl("javascript:sendPayCall(0)");
				loadingDialog.dismiss();
			}
		}else {
			pollCount = 0;
			webView.loadUrl("javascript:sendPayCall(1)");
			loadingDialog.dismiss();
		}
	}



	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling pollTimer keeps a pending query from firing after destroy; nulling webView
		// makes a late reply stop in handlePayResult.
		if(webView!=null) {
			webView.destroy();
		}

		pollTimer.cancel();
		webView = null;
		System.gc();
	}

	/**
	 * Records whether a payment was handed off, so onResume knows to check its status.
	 */
	private class PayResultListener implements PayDialog.PayDialogListener{
		@Override
		public void onPayDismissed() {
			isPay = false;
		}

		@Override
		public void onPayStarted() {
			isPay = true;
		}
	}

	public void schedulePoll(){

		// Cancelling before starting restarts the one-second wait instead of running two
		// countdowns at once.
		pollTimer.cancel();
		pollTimer.start();
	}

}

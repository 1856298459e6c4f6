/*
 * Shows a web page passed in the launching intent and adds native features to it. onCreate reads
 * the URL and an optional title and fills the URL's placeholders, then initWebView loads it with a
 * headers map that the WebViewClient keeps updating with a Referer. The WebChromeClient feeds load
 * progress into updateProgress, whose worker threads step the bar through handler message 99. It
 * also turns page alerts, confirms and file choosers into native dialogs and a gallery pick, and
 * that pick returns through onActivityResult. Pages on the opened URL's host can call JsBridge,
 * which posts work back through the same handler, such as image saving through message 1.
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

import com.common.utils.CommonUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.BitmapCallback;
import com.lzy.okgo.model.Response;
import com.zenvoza.R;
import com.zenvoza.utils.DownloadUtils;
import com.zenvoza.utils.KeyboardLayoutFixer;
import com.zenvoza.utils.StatusBarUtils;
import com.zenvoza.utils.application;
import com.zenvoza.view.LoadingDialog;
import com.zenvoza.view.MessageDialogBuilder;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * WebView网页内容显示页
 */
public class WebViewActivity extends Activity {

    /**
     * Started when a page whose URL contains the prefix checked in onPageStarted begins; when it
     * finishes it turns JavaScript off, and any other page start cancels it and turns JavaScript
     * back on.
     */
    private CountDownTimer timer;

    /**
     * The intent URL after placeholder substitution; onOpenedHost compares each current page's
     * host with this one.
     */
    private String url;

    /**
     * Pending single-Uri chooser callback, answered once and cleared in onActivityResult.
     */
    private ValueCallback<Uri> uploadMessage;

    /**
     * Set by onShowFileChooser and given exactly one value in onActivityResult, null on cancel,
     * before being cleared.
     */
    private ValueCallback<Uri[]> filePathCallback;

    private WebView webView;

    private LoadingDialog loadingDialog;

    /**
     * True when the intent supplied a title; onPageFinished then leaves the title as it is.
     */
    private boolean hasTitle = false;

    private ProgressBar progressBar;

    /**
     * Value a worker thread last stepped to, read on the main thread by message 99.
     */
    private volatile int progress;

    /**
     * Latest progress reported by the WebView; a running worker stops stepping as soon as this
     * changes.
     */
    private volatile int targetProgress;

    // The page showing now, set as each page starts; the bridge answers only pages of the opened page's host
    private volatile String pageUrl;

    private int touchX, touchY;

    private Thread progressThread;

    /**
     * Set when the bar reaches 100 and is hidden.
     */
    private boolean progressDone;

    /**
     * Bitmap fetched by saveimages, held until message 1 lets saveImage write it.
     */
    private Bitmap pendingBitmap;

    /**
     * Extra headers for every loadUrl; it holds only the Referer, which is updated at each page
     * start and link load.
     */
    private Map<String, String> headers;

    /**
     * Guards the one-time redirect page used on the two platform releases checked in
     * shouldOverrideUrlLoading.
     */
    private boolean refererRetried = false;

    /**
     * Created on the main thread, so messages run there: 1 writes the fetched bitmap, 2 reports a
     * save failure, and 99 pushes worker progress into the bar.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    saveImage();
                    break;
                case 2:
                    loadingDialog.dismiss();
                    application.MToast(WebViewActivity.this, "保存图片失败");
                    break;
                case 99:
                    progressBar.setProgress(progress);
                    // At 100 the bar is hidden and reset to 0 so the next load animates from the
                    // start; below 100 it is shown again if a finished load hid it.
                    if (progressBar.getProgress() == 100) {
                        progressBar.setVisibility(View.INVISIBLE);
                        progressBar.setProgress(0);
                        progressDone = true;
                    } else if (View.INVISIBLE == progressBar.getVisibility()) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        KeyboardLayoutFixer.attachTo(this);

        StatusBarUtils.setTranslucentStatus(this, true);
        StatusBarUtils.setActivityTitle(this, "");
        findViewById(R.id.exit_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        webView = (WebView) findViewById(R.id.web1);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        headers = new HashMap<>();

        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        if (!TextUtils.isEmpty(intent.getStringExtra("title"))) {
            StatusBarUtils.setActivityTitle(this, intent.getStringExtra("title"));
            hasTitle = true;
        } else {
            hasTitle = false;
        }
        // The intent must carry a url or replace throws; each literal placeholder is swapped for
        // the app's version and channel.
        url = url.replace("{app_version}", application.client_ver);
        url = url.replace("{app_channel}", application.channel);
        loadingDialog = new LoadingDialog(this, 0.0f);
        // Two-second one-shot timer; ticks do nothing, and on finish JavaScript is disabled unless
        // the activity is already closing.
        timer = new CountDownTimer(2000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (!isFinishing()) {
                    webView.getSettings().setJavaScriptEnabled(false);
                }
            }
        };
        initWebView();
        adjustStatusBar();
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
    }

    /**
     * With a translucent status bar, the spacer view is made as tall as the status bar so the
     * title row starts below it; the cast requires the spacer to sit in a LinearLayout.
     */
    private void adjustStatusBar() {
        if (CommonUtils.isTranslucentStatus(this)) {
            View view = findViewById(R.id.bar_view);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
            layoutParams.height = StatusBarUtils.getStatusBarHeight(this);
            view.setLayoutParams(layoutParams);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 101 is the request code that onShowFileChooser uses.
        if (requestCode == 101) {
            if (filePathCallback == null && uploadMessage == null) {
                return;
            }

            // A cancelled pick or an empty result answers every pending callback with null and
            // clears it, so the page's chooser is released.
            Uri result = intent == null ? null : intent.getData();
            if (resultCode != RESULT_OK || result == null) {
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                }
                return;
            }
            if (uploadMessage != null) {
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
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
        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCachePath(CommonUtils.getAppDir(this) + "cache/");
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // pageUrl starts as the opened URL so bridge calls pass onOpenedHost before the first
        // onPageStarted.
        pageUrl = url;
        webView.loadUrl(url, headers);

        // Page scripts reach JsBridge under this name, which onPageFinished also uses.
        webView.addJavascriptInterface(new JsBridge(), "appYaohuoJS");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links with any scheme other than http or https go to the system as ACTION_VIEW
                // intents, and a missing handler is ignored; returning true stops the WebView from
                // loading them itself.
                if (!url.startsWith("http:") && !url.startsWith("https:")) {
                    String realUrl = url;
                    if (url.startsWith("intent://")) {
                        realUrl = url.replaceAll("intent://", "alipayqr://");
                    }

                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(realUrl));
                        startActivity(intent);
                    } catch (Exception e) {
                    }
                    return true;
                } else {
                    // http and https links are loaded here rather than by the WebView so the
                    // Referer header is sent; the loading dialog stays until progress reaches 100.
                    loadingDialog.showLoading(null, true);
                    // On these two releases the first link loads a tiny page whose base URL is the
                    // previous Referer and whose script redirects to the target. After that one
                    // time, later links return false and the WebView loads them without extra
                    // headers.
                    if ("4.4.3".equals(Build.VERSION.RELEASE) || "4.4.4".equals(Build.VERSION.RELEASE)) {
                        if (refererRetried) {
                            return false;
                        }
                        view.loadDataWithBaseURL(headers.get("Referer"), "<script>window.location.href=\"" + url + "\";</script>", "text/html", "utf-8", null);
                        headers.put("Referer", url);
                        refererRetried = true;
                    } else {
                        view.loadUrl(url, headers);
                        headers.put("Referer", url);
                    }

                    return true;
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                pageUrl = url;
                // Pages matching this prefix start the two-second timer that disables JavaScript;
                // any other page cancels it and re-enables JavaScript, undoing an earlier timeout.
                if (url.contains("https://wx.tenpay.com/cgi-bin/mmpayweb-bin/")) {
                    timer.start();
                } else {
                    if (timer != null) {
                        timer.cancel();
                    }
                    webView.getSettings().setJavaScriptEnabled(true);
                }
                // The page that just started becomes the Referer for the next load.
                headers.put("Referer", url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                String title = view.getTitle();
                // Without an intent title, the page title is shown, or the URL when the page has
                // none.
                if (!hasTitle) {
                    if (!TextUtils.isEmpty(title)) {
                        StatusBarUtils.setActivityTitle(WebViewActivity.this, title);
                    } else {
                        StatusBarUtils.setActivityTitle(WebViewActivity.this, url);
                    }
                }
                // Injects a script that sends the page's markup, wrapped in a head tag, back to
                // showSource.
                view.loadUrl("javascript:window.appYaohuoJS.showSource('<head>'+" +
                        "document.getElementsByTagName('html')[0].innerHTML+'</head>');");
            }
        });

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimeType, final long contentLength) {
                // contentLength is in bytes and is divided by 1048576 to give megabytes with at
                // most two decimals; for example, 5767168 bytes shows as 5.5MB.
                NumberFormat formatter = NumberFormat.getNumberInstance();
                //设置以小数点后面保留两位小数
                formatter.setMaximumFractionDigits(2);
                new MessageDialogBuilder(WebViewActivity.this).setTitle("下载请求").setContent("请求下载文件，你想要下载它吗？\n文件大小：" + formatter.format(contentLength / 1048576f) + "MB").setConfirmText("确认下载").setCancelText("取消").setListener(new MessageDialogBuilder.OnButtonClickListener() {
                    @Override
                    public void onButtonClick(int index, AlertDialog dialog) {
                        dialog.dismiss();
                        // Index 1 is the confirm button; any other index only closes the dialog.
                        if (index == 1) {
                            application.MToast(WebViewActivity.this, "正在下载...请注意手机状态栏通知");
                            DownloadUtils.downloadFile(WebViewActivity.this, url);
                        }
                    }
                }).showDialog();
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress of 100 closes the loading dialog opened in shouldOverrideUrlLoading;
                // every value, 100 included, is still animated by updateProgress.
                if (newProgress >= 100) {
                    loadingDialog.dismiss();
                }
                updateProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Returning true means the app shows the dialog, and the page's script waits until
                // result.confirm is called, so the button must always answer it.
                new MessageDialogBuilder(WebViewActivity.this).setTitle("提示").setContent(message).setConfirmText("确定").setListener(new MessageDialogBuilder.OnButtonClickListener() {
                    @Override
                    public void onButtonClick(int index, AlertDialog dialog) {
                        dialog.dismiss();
                        result.confirm();
                    }
                }).showDialog();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                new MessageDialogBuilder(WebViewActivity.this).setTitle("提示").setContent(message).setConfirmText("确定").setCancelText("取消").setListener(new MessageDialogBuilder.OnButtonClickListener() {
                    @Override
                    public void onButtonClick(int index, AlertDialog dialog) {
                        dialog.dismiss();
                        // Confirm is index 1; any other button cancels, so the script's confirm
                        // returns false.
                        if (index == 1) {
                            result.confirm();
                        } else {
                            result.cancel();
                        }
                    }
                }).showDialog();
                return true;
            }

            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // The callback is kept until onActivityResult; the picker offers only gallery
                // images, whatever accept types the page asked for.
                WebViewActivity.this.filePathCallback = filePathCallback;
                Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                WebViewActivity.this.startActivityForResult(galleryIntent, 101);
                return true;
            }
        });

        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back walks the WebView history first; with no history left, returning false lets
                // the activity handle back and close.
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_BACK)) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                        return true;
                    }
                }
                return false;
            }
        });
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Remembers the last touch point; returning false leaves the touch to the WebView.
                touchX = (int) event.getX();
                touchY = (int) event.getY();
                return false;
            }
        });

    }

    /**
     * Each call stores a new target and starts a worker that steps from the bar's current value up
     * to the target, one unit every 10 ms, posting message 99 after each step. A newer call
     * changes targetProgress, which ends an older worker's loop at its next check. For example,
     * going from 30 to 70 takes 41 steps, about 410 ms; a target below the bar's value posts
     * nothing.
     */
    public void updateProgress(int progress) {
        this.targetProgress = progress;
        progressThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int target = targetProgress;
                int current = progressBar.getProgress();
                while (current <= target && target == targetProgress) {
                    WebViewActivity.this.progress = current;
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    handler.sendEmptyMessage(99);
                    current++;
                }
            }
        });
        progressThread.start();
    }

    /**
     * Runs on the main thread through message 1. The bitmap is encoded as PNG and named by a hash
     * of those bytes, so the same image always gets the same file name. A media-scan broadcast
     * then makes the file visible to gallery apps, and any write error becomes a failure toast.
     */
    public void saveImage() {
        loadingDialog.dismiss();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        pendingBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        byte[] content = outputStream.toByteArray();
        String fileName = CommonUtils.getSdCardPath() + "/" + CommonUtils.hashBytes(content) + ".png";
        try (FileOutputStream fos = new FileOutputStream(fileName)) {
            fos.write(content);
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            File file = new File(fileName);
            Uri uri = Uri.fromFile(file);
            intent.setData(uri);
            sendBroadcast(intent);
            application.MToast(WebViewActivity.this, "图片保存成功,存储在SD卡根目录");
        } catch (Exception e) {
            application.MToast(WebViewActivity.this, "保存图片失败,写入存储卡失败");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the WebView's resources when the activity goes away and clears the field
        // afterwards.
        if (webView != null) {
            webView.destroy();
        }
        webView = null;
        System.gc();
    }

    /**
     * True when the current page and the opened URL share a host, whatever their paths; every
     * JsBridge method returns early when this is false.
     */
    private boolean onOpenedHost() {
        return TextUtils.equals(Uri.parse(pageUrl).getHost(), Uri.parse(url).getHost());
    }

    /**
     * Bridge methods are called on a WebView background thread, not the main thread; saveimages
     * hands its result to the main thread through the handler.
     */
    class JsBridge {

        @JavascriptInterface
        public void Toast(String msg) {
            if (!onOpenedHost()) return;
            application.MToast(WebViewActivity.this, msg);
        }

        @JavascriptInterface
        public void copy(String content) {
            if (!onOpenedHost()) return;
            CommonUtils.copyToClipboard(WebViewActivity.this, content);
        }

        @JavascriptInterface
        public void showSource(String html) {
            if (!onOpenedHost()) return;
            // Only markup containing the marker text acts. The profile id is captured from the
            // data-scheme-url attribute, or an empty id is returned with an alert when the pattern
            // is absent; in both cases the result goes to the caller and the activity closes.
            if (html.contains("快手主页")) {
                Intent intent = new Intent();
                Pattern pattern = Pattern.compile("data-role=\"open-app\" data-scheme-url=\"kwai://profile/(.*?)\" data-position=\"top-user\"");
                Matcher matcher = pattern.matcher(html);
                if (matcher.find()) {
                    intent.putExtra("userId", matcher.group(1));
                } else {
                    intent.putExtra("userId", "");
                    application.alert(WebViewActivity.this, "查询不到笷抙信息，请稍后再试。如果实在无法查询，请联系客服处理", true);
                }
                setResult(RESULT_OK, intent);
                finish();
            }
        }

        @JavascriptInterface
        public void saveimages(final String url) {
            if (!onOpenedHost()) return;
            loadingDialog.showLoading(null, false);
            try {
                // The image is fetched asynchronously; a null body ends with a failure toast,
                // otherwise message 1 hands the bitmap to saveImage. The catch covers only errors
                // raised while starting the request.
                OkGo.<Bitmap>get(url).execute(new BitmapCallback() {
                    @Override
                    public void onSuccess(Response<Bitmap> response) {
                        pendingBitmap = response.body();//拿到图片流
                        if (pendingBitmap == null) {
                            loadingDialog.dismiss();
                            application.MToast(WebViewActivity.this, "保存图片失败，无法取得图片资源");
                        } else {
                            handler.sendEmptyMessage(1);
                        }
                    }
                });
            } catch (Exception e) {
                loadingDialog.dismiss();
                application.MToast(WebViewActivity.this, "保存图片失败，无法取得图片资源");
            }
        }

        @JavascriptInterface
        public void wxqrcode() {
            if (!onOpenedHost()) return;
            try {
                // The launch intent is null when the package named here is not installed, so
                // putExtra throws and the catch shows the failure toast.
                Intent intent = getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
                intent.putExtra("LauncherUI.From.Scaner.Shortcut", true);
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(WebViewActivity.this, "打开微信扫一扫失败(可能没有安装微信)", Toast.LENGTH_SHORT).show();
            }
        }

        @JavascriptInterface
        public void exit() {
            if (!onOpenedHost()) return;
            finish();
        }

        @JavascriptInterface
        public void sendPay(String tips, String rmb, String attr) {
            if (!onOpenedHost()) return;
            // The three strings travel to the handler in a Bundle under message code 3.
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("tips", tips);
            data.putString("rmb", rmb);
            data.putString("attr", attr);
            msg.what = 3;
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

}

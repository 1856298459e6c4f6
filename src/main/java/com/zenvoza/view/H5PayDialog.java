/*
 * Loads a payment web page in a WebView inside a dialog, shows a spinner, and closes itself if a
 * 10-second timeout runs out. setUrl must be called before showPayDialog, because an empty URL
 * closes the dialog at once. showPayDialog then calls createTimers and setupWebView and starts the
 * timeout. The WebViewClient hands links that are not http(s) to other apps as ACTION_VIEW
 * intents, and loads http(s) links itself with the previous page as the Referer header. A 2-second
 * timer turns JavaScript off on one checked host. Closing the dialog destroys the WebView and
 * cancels both timers.
 */
package com.zenvoza.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenvoza.R;
import com.zenvoza.utils.application;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.HashMap;
import java.util.Map;

public class H5PayDialog extends Dialog {
    private Dialog dialog;
    private Context context;
    private AVLoadingIndicatorView loadingIndicator;
    private WebView webView;
    private String url = "";
    private View contentView;
    private Map<String, String> headers;
    /**
     * timeoutTimer closes the dialog after 10 seconds unless an external link is launched first;
     * redirectTimer disables JavaScript 2 seconds after a page under the checked prefix starts
     * loading.
     */
    private CountDownTimer timeoutTimer,redirectTimer;
    /**
     * This is set after the one script-page redirect on the two 4.4.x releases and is never reset,
     * so later http(s) links there are left for the WebView to load itself.
     */
    private boolean redirected = false;
    public H5PayDialog(Context context){
        super(context);
        this.context = context;
        dialog = new Dialog(context, R.style.dialog);
    }
    public H5PayDialog setUrl(String url){
        this.url = url;
        return this;
    }
    public void showPayDialog(boolean cancelable, float dimAmount){
        contentView = LayoutInflater.from(context).inflate(R.layout.layout_h5pay_dialog, null);
        dialog.setContentView(contentView);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(cancelable);
        dialog.getWindow().setDimAmount(dimAmount);
        loadingIndicator = (AVLoadingIndicatorView)contentView.findViewById(R.id.anim);
        webView = (WebView)contentView.findViewById(R.id.webview);
        dialog.show();
        // The dialog is already shown at this check, so an empty URL makes it appear and close at
        // once, before any timer or client exists.
        if(url.equals("")){
            dialog.dismiss();
            return;
        }
        loadingIndicator.show();
        createTimers();
        setupWebView();
        timeoutTimer.start();
        // The listener is registered only after the URL check, so the early-return path never
        // reaches this cleanup.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if(webView != null){
                    webView.destroy();
                }
                if(redirectTimer != null) {
                    redirectTimer.cancel();
                }
                if(timeoutTimer != null){
                    timeoutTimer.cancel();
                }
                webView = null;
                System.gc();
            }
        });
    }
    public void setupWebView(){
        // The map starts empty, so the first load carries no Referer; each page start and each
        // override then records the current URL here.
        headers = new HashMap<>();
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url, headers);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any scheme other than http or https, such as an app link, is launched as an
                // intent instead of being loaded.
                if (!url.startsWith("http:") && !url.startsWith("https:")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        // With component and selector cleared, the intent is resolved only from
                        // its data URI and the BROWSABLE category.
                        intent.setComponent(null);
                        intent.setSelector(null);
                        context.startActivity(intent);
                        // The timeout is stopped once another app has taken over, so the dialog
                        // stays open while the user works there.
                        timeoutTimer.cancel();
                    } catch (Exception e) {
                        application.MToast(context, "调起Intent失败，频繁出现请联系客服反馈");
                    }
                    // Returning true keeps the WebView from loading the non-web URL itself; a
                    // failed launch only shows a toast.
                    return true;
                } else if("4.4.3".equals(Build.VERSION.RELEASE) || "4.4.4".equals(Build.VERSION.RELEASE)){
                    // These versions drop the Referer header, so redirect once through a script page
                    if(redirected) {
                        return false;
                    }
                    // The stored Referer becomes the base URL of an inline page whose script
                    // navigates to the target, so the next request comes from that page.
                    view.loadDataWithBaseURL(headers.get("Referer"), "<script>window.location.href=\"" + url + "\";</script>", "text/html", "utf-8", null);
                    headers.put("Referer", url);
                    redirected = true;
                } else {
                    // The URL is loaded here instead of returning false so that the Referer header
                    // goes with every navigation.
                    view.loadUrl(url, headers);
                    headers.put("Referer", url);
                }
                return true;
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Only pages under this prefix arm the redirect timer; any other page start
                // cancels it and turns JavaScript back on.
                if(url.contains("https://wx.tenpay.com/cgi-bin/mmpayweb-bin/")) {
                    redirectTimer.start();
                } else {
                    if(redirectTimer != null) {
                        redirectTimer.cancel();
                    }
                    webView.getSettings().setJavaScriptEnabled(true);
                }
                // Every page start, redirects included, updates the Referer used by the next
                // override.
                headers.put("Referer", url);
            }
        });
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress){
                super.onProgressChanged(view, newProgress);
            }
            @Override
            public boolean onJsAlert(WebView webView, String s, String s1, JsResult jsResult) {
                // Alerts and confirms are accepted at once without any UI, so confirm() in the
                // page always gets true.
                jsResult.confirm();
                return true;
            }
            @Override
            public boolean onJsConfirm(WebView webView, String s, String s1, JsResult jsResult) {
                jsResult.confirm();
                return true;
            }
        });
    }
    public void createTimers(){
        // Runs for 2000 ms with 1000 ms ticks that do nothing; only onFinish matters.
        redirectTimer = new CountDownTimer(2000, 1000) {
            @Override
            public void onTick(long l) {

            }
            @Override
            public void onFinish() {
                // The context is cast to Activity, so it must be one; the check skips the change
                // once the activity is finishing.
                if(!((Activity)context).isFinishing()) {
                    webView.getSettings().setJavaScriptEnabled(false);
                }
            }
        };
        timeoutTimer = new CountDownTimer(10000, 1000) {
            @Override
            public void onTick(long l) {

            }
            @Override
            public void onFinish() {
                if(!((Activity)context).isFinishing()) {
                    dialog.dismiss();
                    // The dialog closes and the toast explains the timeout to the user.
                    application.MToast(context, "支付超时，请检查网络连接是否通畅");
                }
            }
        };
    }
    public void dismiss(){
        if(dialog != null) {
            dialog.dismiss();
        }
    }
}

/*
 * Tests the two in-app browsers, acWeb and WebViewActivity, built directly with url and title
 * extras or reached from the events tab. Bridge methods are called through the inherited js
 * helper. WebView callbacks such as page start and finish, downloads and file choosing are driven
 * through Robolectric's WebView shadow. The tests cover address placeholders, the title rule, the
 * clipboard, broadcasts, image saving and confirmed downloads. They also cover the pay sheet and
 * its status check on return, refusal of pay calls from other hosts, dropping the bridge on other
 * hosts, gallery picks, and the verification page that returns a video user id.
 */
package com.zenvoza.user;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;

import com.zenvoza.R;
import com.zenvoza.activity.WebViewActivity;
import com.zenvoza.activity.acHome;
import com.zenvoza.activity.acWeb;
import com.zenvoza.photo.DoingFragment;
import com.zenvoza.utils.application;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The in-app browsers acWeb and WebViewActivity: pages, their JS bridge, images and downloads. */
public class WebTest extends UserAppTest {

    /**
     * setup() creates, starts and resumes the screen, so the page load has already been requested
     * when this returns. Callers keep the controller when they need to pause and resume the
     * screen.
     */
    private static <T extends Activity> ActivityController<T> page(Class<T> screen, String url, String title) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("url", url).putExtra("title", title);
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /**
     * Both browsers lay out their WebView under the id web1, so one accessor serves either class.
     */
    private static WebView web(Activity a) {
        return a.findViewById(R.id.web1);
    }

    /**
     * Reads the text of the first item of the primary clip. It throws if nothing was copied, which
     * fails the test.
     */
    private static String clipboard() {
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void opensThePageOfAnEventWithItsTitle() throws Exception {
        acHome home = startLoggedIn("kw13400001");
        // Position 2 of the events list opens acWeb with that event's title and the
        // help.php?id=daili address.
        home.findViewById(R.id.navi_doing).performClick();
        run(300);
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof DoingFragment) clickItem((AdapterView<?>) f.getView().findViewById(R.id.listview), 2);
        }
        Activity web = open(home, acWeb.class);
        assertEquals("拉新激励计划", text(web.findViewById(R.id.title)).trim());
        assertEquals(application.apiUrl + "html/help.php?id=daili", shadowOf(web(web)).getLastLoadedUrl());
    }

    @Test
    public void pageWithoutTitleShowsItsAddressWithPlaceholdersFilled() throws Exception {
        startLoggedIn("kw13400002");
        // The title extra is empty, so the title falls back to the loaded address. {app_version}
        // and {app_channel} are replaced with 1.0 and normal before the page loads.
        Activity web = page(acWeb.class, application.apiUrl + "html/help.php?v={app_version}&c={app_channel}", "").get();
        String url = application.apiUrl + "html/help.php?v=1.0&c=normal";
        assertEquals(url, shadowOf(web(web)).getLastLoadedUrl());
        // The title follows the finished page, so the client's onPageFinished is called by hand
        // with the filled-in address.
        shadowOf(web(web)).getWebViewClient().onPageFinished(web(web), url);
        assertEquals(url, text(web.findViewById(R.id.title)).trim());
    }

    @Test
    public void pageCallsReachTheApp() throws Exception {
        startLoggedIn("kw13400003");
        Activity web = page(acWeb.class, application.apiUrl + "html/help.php", "帮助").get();
        js(web(web), "Toast", "你好");
        assertEquals("你好", toastText().trim());
        js(web(web), "copy", "邀请码8866");
        assertEquals("邀请码8866", clipboard());
        // With no WeChat installed on the test device, wxqrcode reports its failure by toast.
        js(web(web), "wxqrcode");
        assertEquals("打开微信扫一扫失败(可能没有安装微信)", toastText().trim());
        // setMaterial broadcasts its JSON argument unchanged, as the data extra of
        // com.yaohuo.PARAMETER_RECEIVER, and the screen finishes.
        js(web(web), "setMaterial", "{\"k1\":\"v\"}");
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.yaohuo.PARAMETER_RECEIVER", sent.getAction());
        assertEquals("{\"k1\":\"v\"}", sent.getStringExtra("data"));
        assertTrue(web.isFinishing());
    }

    @Test
    public void savesAnImageOfThePage() throws Exception {
        startLoggedIn("kw13400004");
        Activity web = page(acWeb.class, application.apiUrl + "html/help.php", "帮助").get();
        js(web(web), "saveimages", application.apiUrl + "img/qrcode.png");
        waitUntil(() -> toastText().contains("图片保存成功"));
        assertEquals("图片保存成功,存储在SD卡根目录", toastText().trim());
        // Saved images land in the root of external storage, under a name of 32 hex characters
        // plus .png; exactly one such file must exist.
        File[] saved = Environment.getExternalStorageDirectory().listFiles((d, n) -> n.matches("[0-9a-f]{32}\\.png"));
        assertEquals(1, saved.length);

        // Something that is no image gives no file.
        js(web(web), "saveimages", application.apiUrl + "html/help.php");
        waitUntil(() -> toastText().contains("保存图片失败"));
        assertEquals("保存图片失败，无法取得图片资源", toastText().trim());
        js(web(web), "exit");
        assertTrue(web.isFinishing());
    }

    @Test
    public void downloadsAFileOnlyWhenConfirmed() throws Exception {
        startLoggedIn("kw13400005");
        Activity web = page(acWeb.class, application.apiUrl + "html/down.php", "下载").get();
        String apk = application.apiUrl + "down/hongrenge_1.0.apk";
        // 3 * 1048576 bytes show as 3MB. The dialog offers cancel and confirm, and cancel must
        // leave DownloadManager with no request.
        shadowOf(web(web)).getDownloadListener().onDownloadStart(apk, "UA", "", "application/vnd.android.package-archive", 3 * 1048576L);
        assertEquals("下载请求\n请求下载文件，你想要下载它吗？\n文件大小：3MB\n取消\n确认下载\n", dialogText());
        dialogView().findViewById(R.id.cancel).performClick();
        DownloadManager dm = (DownloadManager) web.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(0, shadowOf(dm).getRequestCount());

        // 1572864 bytes is 1.5 * 1048576 and shows as 1.5MB. Confirming enqueues one request,
        // named after the last path segment of the URL.
        shadowOf(web(web)).getDownloadListener().onDownloadStart(apk, "UA", "", "application/vnd.android.package-archive", 1572864L);
        assertTrue(dialogText().contains("文件大小：1.5MB"));
        dialogView().findViewById(R.id.confirm).performClick();
        assertEquals("正在下载...请注意手机状态栏通知", toastText().trim());
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals("hongrenge_1.0.apk", shadowOf(shadowOf(dm).getRequest(0)).getDestination().getLastPathSegment());
    }

    @Test
    public void pagePaysAndHearsTheUnpaidStatus() throws Exception {
        startLoggedIn("kw13400006");
        ActivityController<acWeb> ctl = page(acWeb.class, application.apiUrl + "html/proxy/money.html?token=" + application.token, "");
        acWeb web = ctl.get();
        // The title comes in as HTML, and the sheet's top layout shows it as plain text. Row 2 of
        // the pay list opens another acWeb whose url carries qqpay, the channel, the amount 6, the
        // attr and nlb=0.
        js(web(web), "sendPay", "<b>购买置顶卡</b>", "6", "TOP_CARD");
        assertEquals("购买置顶卡\n", text(dialogView().findViewById(R.id.top_layout)));
        clickItem((AdapterView<?>) dialogView().findViewById(R.id.listview), 2);
        Intent pay = started(web, acWeb.class);
        assertTrue(pay.getStringExtra("url").contains("type=qqpay&channel=normal&money=6&attr=TOP_CARD&nlb=0&"));

        // Back from the pay page: the status is asked until it has been unpaid 9 times, then the page hears 0.
        leaveAndReturn(ctl);
        // On resume the screen shows the checking dialog and polls on timers, hence tickUntil. The
        // final unpaid answer loads sendPayCall(0) and hides the dialog.
        assertEquals("检查支付..\n", dialogText());
        tickUntil(() -> "javascript:sendPayCall(0)".equals(shadowOf(web(web)).getLastLoadedUrl()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aPaySheetClosedUnusedAfterAnEarlierPayAsksNothingOnReturn() throws Exception {
        startLoggedIn("kw13400013");
        ActivityController<acWeb> ctl = page(acWeb.class, application.apiUrl + "html/proxy/money.html?token=" + application.token, "");
        acWeb web = ctl.get();
        // WeChat's pay page opens in the app; the user closes it, opens the sheet again and closes it unused.
        js(web(web), "sendPay", "购买置顶卡", "6", "TOP_CARD");
        // Row 0 opens WeChat's page, and cancelling the latest dialog closes it. The second sheet
        // is cancelled before any choice, and the return must show no dialog text.
        clickItem((AdapterView<?>) dialogView().findViewById(R.id.listview), 0);
        ShadowDialog.getLatestDialog().cancel();
        js(web(web), "sendPay", "购买置顶卡", "6", "TOP_CARD");
        ShadowDialog.getLatestDialog().cancel();
        run(50);
        leaveAndReturn(ctl);
        assertEquals("", dialogText());
    }

    @Test
    public void payCallsFromElsewhereOrWithoutAmountAreRefused() throws Exception {
        startLoggedIn("kw13400007");
        acWeb web = page(acWeb.class, application.apiUrl + "html/help.php", "").get();
        // An empty amount is refused at once by loading sendPayCall(0); with its trailing
        // semicolon, a refusal differs from the status answer checked in
        // pagePaysAndHearsTheUnpaidStatus.
        js(web(web), "sendPay", "购买", "", "X");
        assertEquals("javascript:sendPayCall(0);", shadowOf(web(web)).getLastLoadedUrl());
        // A page elsewhere, also one whose address merely holds the server's address.
        for (String elsewhere : new String[]{"https://example.com/pay.html", "https://example.com/go?to=" + application.apiUrl}) {
            acWeb foreign = page(acWeb.class, elsewhere, "").get();
            // The number of shown dialogs must not change, so no pay sheet opens for a page on
            // another host.
            int dialogs = ShadowDialog.getShownDialogs().size();
            js(web(foreign), "sendPay", "购买", "6", "X");
            assertEquals("javascript:sendPayCall(0);", shadowOf(web(foreign)).getLastLoadedUrl());
            assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        }
    }

    @Test
    public void pagesALinkLeadsToOnAnotherHostGetNoBridge() throws Exception {
        startLoggedIn("kw13400012");
        for (Class<? extends Activity> screen : java.util.Arrays.asList(acWeb.class, WebViewActivity.class)) {
            Activity web = page(screen, application.apiUrl + "html/help.php", "帮助").get();
            WebViewClient client = shadowOf(web(web)).getWebViewClient();
            String other = "https://example.com/news.html";
            // The client takes over navigation to the other host. Once a page starts there, exit
            // is ignored, which shows the bridge is off.
            assertTrue(client.shouldOverrideUrlLoading(web(web), other));
            client.onPageStarted(web(web), other, null);
            js(web(web), "exit");
            assertFalse(screen.getSimpleName(), web.isFinishing());

            // Back on the opened page's host, its page is heard again.
            client.onPageStarted(web(web), application.apiUrl + "html/help.php", null);
            js(web(web), "exit");
            assertTrue(web.isFinishing());
        }
    }

    @Test
    public void pageGetsTheImagePickedFromTheGallery() throws Exception {
        startLoggedIn("kw13400008");
        acWeb web = page(acWeb.class, application.apiUrl + "html/help.php", "帮助").get();
        // A one-element array lets the lambda store the URIs it receives.
        Uri[][] got = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> got[0] = uris;
        shadowOf(web(web)).getWebChromeClient().onShowFileChooser(web(web), callback, null);
        // The chooser starts an ACTION_PICK for a result. receiveResult feeds back a media URI,
        // which reaches the page's callback as the first element.
        Intent pick = shadowOf(web).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri image = Uri.parse("content://media/external/images/media/7");
        shadowOf(web).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(image, got[0][0]);
        assertEquals("正在发送图片..", toastText().trim());
    }

    @Test
    public void verificationPageReturnsTheVideoUserId() throws Exception {
        startLoggedIn("kw13400009");
        String url = "http://www.gifshow.com/fw/user/demo2";
        Activity check = page(WebViewActivity.class, url, "安全验证").get();
        assertEquals("安全验证", text(check.findViewById(R.id.title)).trim());
        assertEquals(url, shadowOf(web(check)).getLastLoadedUrl());
        // After the page finishes, the given title stays, and the screen loads a javascript: URL
        // that hands the page source to the bridge's showSource.
        shadowOf(web(check)).getWebViewClient().onPageFinished(web(check), url);
        assertEquals("安全验证", text(check.findViewById(R.id.title)).trim());
        assertTrue(shadowOf(web(check)).getLastLoadedUrl().startsWith("javascript:window.appYaohuoJS.showSource("));

        String html = fetch(application.apiUrl + "fw/user/demo2");
        Matcher id = Pattern.compile("kwai://profile/(\\d+)").matcher(html);
        assertTrue(id.find());
        // When an id is found, the screen sets RESULT_OK with the userId extra and finishes.
        js(web(check), "showSource", "<head>" + html + "</head>");
        assertEquals(Activity.RESULT_OK, shadowOf(check).getResultCode());
        assertEquals(id.group(1), shadowOf(check).getResultIntent().getStringExtra("userId"));
        assertTrue(check.isFinishing());
    }

    @Test
    public void verificationPageOfNoUserReturnsNothing() throws Exception {
        startLoggedIn("kw13400010");
        Activity check = page(WebViewActivity.class, "http://www.gifshow.com/fw/user/x", "安全验证").get();
        // A page with no profile id leaves the screen open.
        js(web(check), "showSource", "<head>" + fetch(application.apiUrl + "fw/user/x") + "</head>");
        assertFalse(check.isFinishing());
    }

    @Test
    public void verificationPageBridgeSavesAndDownloads() throws Exception {
        startLoggedIn("kw13400011");
        Activity check = page(WebViewActivity.class, "http://www.gifshow.com/fw/user/demo2", "安全验证").get();
        js(web(check), "Toast", "请完成验证");
        assertEquals("请完成验证", toastText().trim());
        js(web(check), "copy", "demo2");
        assertEquals("demo2", clipboard());
        js(web(check), "saveimages", application.apiUrl + "img/captcha.png");
        waitUntil(() -> toastText().contains("图片保存成功"));
        // A zero-size text/html download still shows the prompt, and confirming it enqueues one
        // DownloadManager request.
        shadowOf(web(check)).getDownloadListener().onDownloadStart(application.apiUrl + "html/down.php", "UA", "", "text/html", 0L);
        dialogView().findViewById(R.id.confirm).performClick();
        assertEquals("正在下载...请注意手机状态栏通知", toastText().trim());
        assertEquals(1, shadowOf((DownloadManager) check.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        js(web(check), "exit");
        assertTrue(check.isFinishing());
    }
}

/*
 * Exercises the screen that verifies the user's video account, driven from the home screen as a
 * user would. Each test starts the app, opens acKwaiLogin through the home screen's login button
 * and ends on what the app keeps in the static fields of application, such as login and kwaiuser.
 * The check-page test runs WebViewActivity separately, then hands its result intent to
 * acKwaiLogin. The history tests write the history list and save it before startApp, so that the
 * app reads it back when it starts. The last test covers the refusals a user meets before any
 * account is found.
 */
package com.zenvoza.home;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.lzy.okgo.OkGo;
import com.zenvoza.R;
import com.zenvoza.activity.WebViewActivity;
import com.zenvoza.activity.acHome;
import com.zenvoza.activity.acKwaiLogin;
import com.zenvoza.entity.Entity;
import com.zenvoza.utils.application;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** acKwaiLogin: verifying the video account from the home screen, by number, through the platform's check page, or from the history. */
public class KwaiLoginTest extends HomeBase {

    /**
     * Clicks the home screen's login button and takes the acKwaiLogin that the click started.
     * Every test here enters verification this way, so the screen always has acHome as its caller.
     */
    private acKwaiLogin openLogin(acHome home) throws Exception {
        home.findViewById(R.id.login).performClick();
        return (acKwaiLogin) open(home, acKwaiLogin.class);
    }

    @Test
    public void bindTheVideoAccountByItsNumber() throws Exception {
        acHome home = startApp();
        acKwaiLogin login = openLogin(home);
        String number = newKwai();
        verifyByNumber(login, number);
        waitUntil(login::isFinishing);
        // Only the start of the toast is fixed; the account's name follows the prefix, so the
        // whole text is not compared.
        assertTrue(toastText(), toastText().startsWith("登录成功，筷抙用户"));
        // application.login is a static flag, so the test reads the logged-in state straight from
        // it rather than from any screen.
        assertTrue(application.login);
        // acHome hears LOGIN_SWITCH and, the account having no phone, asks for one
        waitUntil(() -> dialogText().contains("绑定手机得积分"));
        // back on the home screen the task grid replaces the verify button
        returnTo(home);
        assertEquals(View.VISIBLE, home.findViewById(R.id.gridview).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.login_layout).getVisibility());
    }

    @Test
    public void checkPageReturnsTheUserId() throws Exception {
        acHome home = startApp();
        acKwaiLogin login = openLogin(home);
        String number = newKwai();
        // the platform's "安全验证" page, opened as acKwaiLogin opens it for a result
        Intent check = new Intent(login, WebViewActivity.class)
                .putExtra("url", "http://www.gifshow.com/fw/user/" + number).putExtra("title", "安全验证");
        // setup() takes the activity through create, start and resume, so by the next lines the
        // web view has already been asked to load the page.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, check).setup().get();
        WebView webView = web.findViewById(R.id.web1);
        // The shadow records which URL the web view was told to load, so the check needs no
        // rendering.
        String url = shadowOf(webView).getLastLoadedUrl();
        assertEquals("http://www.gifshow.com/fw/user/" + number, url);
        // the page the web view shows reaches the app's bridge once it has finished loading
        String page = OkGo.getInstance().getOkHttpClient().newCall(new okhttp3.Request.Builder().url(url).build()).execute().body().string();
        // The bridge is looked up by the name the activity registered it under, and its method is
        // found by reflection because the interface object's class is not visible to the test.
        Object bridge = shadowOf(webView).getJavascriptInterface("appYaohuoJS");
        Method showSource = bridge.getClass().getMethod("showSource", String.class);
        showSource.setAccessible(true);
        // The fetched page is wrapped in a head element, the shape of page source the bridge
        // receives from the web view, so the activity parses it as it would a real load.
        showSource.invoke(bridge, "<head>" + page + "</head>");
        assertTrue(web.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
        String userId = shadowOf(web).getResultIntent().getStringExtra("userId");
        // A user id is accepted only if it is exactly ten digits; the assertion message shows what
        // came back otherwise.
        assertTrue(userId, userId.matches("\\d{10}"));
        // acKwaiLogin goes on with that user id
        shadowOf(login).callOnActivityResult(8007, Activity.RESULT_OK, shadowOf(web).getResultIntent());
        waitUntil(() -> login.findViewById(R.id.bu2).getVisibility() == View.VISIBLE);
        // Verification only ends once bu2 is shown and the double-tap in the video app has been
        // done, so the wait above must come first.
        doubleTapInVideoApp(login);
        waitUntil(login::isFinishing);
        assertEquals(userId, application.kwaiuser);
        assertTrue(toastText(), toastText().startsWith("登录成功"));
    }

    @Test
    public void quickLoginFromTheHistory() throws Exception {
        String old = newKwai();
        Entity.lishiKwaiData earlier = new Entity.lishiKwaiData();
        earlier.kwaiuser = old;
        earlier.username = "我的老号";
        earlier.user_images = "";
        application.lishi_kwaiuser = new ArrayList<>();
        application.lishi_kwaiuser.add(earlier);
        // Saving before startApp matters: the app loads its private data at start, and a history
        // set after that would never reach the dialog.
        application.SavePrivateData(RuntimeEnvironment.getApplication());
        acHome home = startApp();
        acKwaiLogin login = openLogin(home);
        click(login, "历史账号快捷登录");
        // Each history row shows the saved name, a line break, then the saved account number.
        assertTrue(dialogText(), dialogText().contains("我的老号\n筷抙号：" + old));
        tapRow(dialogView(), "我的老号");
        waitUntil(login::isFinishing);
        assertTrue(toastText(), toastText().startsWith("登录成功，"));
        assertEquals(old, application.kwaiuser);
        waitUntil(() -> dialogText().contains("绑定手机得积分"));
    }

    @Test
    public void checksBeforeAnyLookup() throws Exception {
        Entity.lishiKwaiData earlier = new Entity.lishiKwaiData();
        earlier.kwaiuser = newKwai();
        earlier.username = "我的老号";
        application.lishi_kwaiuser = new ArrayList<>();
        application.lishi_kwaiuser.add(earlier);
        application.SavePrivateData(RuntimeEnvironment.getApplication());
        acKwaiLogin login = openLogin(startApp());
        // clearing the history
        click(login, "历史账号快捷登录");
        clickInDialog("清空");
        assertTrue(dialogText(), dialogText().contains("清除历史账号后，重新登录需要再次验证，你确定要继续吗？"));
        clickInDialog("确定");
        // An empty dialogText means no dialog is open any more, so confirming closed the prompt.
        assertEquals("", dialogText());
        click(login, "历史账号快捷登录");
        assertTrue(dialogText(), dialogText().contains("您没有历史账号记录"));
        clickInDialog("确定");
        // an empty number
        login.findViewById(R.id.button).performClick();
        // run(50) gives the main looper time to post the dialog before its text is read.
        run(50);
        assertTrue(dialogText(), dialogText().contains("请输入正确的筷抙账号"));
        clickInDialog("确定");
        // a number the platform does not know
        type(login, R.id.editText, "筷抙号");
        login.findViewById(R.id.button).performClick();
        waitUntil(() -> dialogText().contains("未查找到该筷抙号信息，请检查筷抙号或筷抙ID是否正确？如不清楚请看教程"));
        assertEquals(View.VISIBLE, login.findViewById(R.id.bu1).getVisibility());
    }
}

/*
 * Base class for Robolectric end-to-end tests. startApp starts the StandInServer once per test
 * JVM, on the port named in R.string.api_url, then drives acStart through to acHome, and open()
 * turns each started intent into a built activity. Replies arrive from real threads, so run() and
 * waitUntil() idle the main looper repeatedly, with short real sleeps, instead of advancing fake
 * time. The static server and empty fields live across tests; requestsEnd cancels OkGo requests
 * and drains posted work after each test. The other helpers read visible text, fake WeChat
 * answers, call the JS bridge and simulate list gestures.
 */
package com.zenvoza;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lzy.okgo.OkGo;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.zenvoza.activity.acHome;
import com.zenvoza.activity.acStart;
import com.zenvoza.standin.StandInServer;
import com.zenvoza.utils.application;
import com.zenvoza.view.footerListView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as the program joins it: the server stand-in on this machine, the launcher, the
 * home screen, and the screens a click opens, with the main looper turning while replies arrive.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Static, so one server serves every test class in the JVM; startApp starts it lazily.
     */
    protected static StandInServer server;
    /**
     * Created on the first emptyReplies call and reused afterwards.
     */
    private static HttpServer empty;
    /**
     * Seeded with the current time modulo 100000, so numbers differ between runs as well as
     * between calls; for example, a clock of 987654321 ms starts it at 54321.
     */
    private static final AtomicInteger SEQ = new AtomicInteger((int) (System.currentTimeMillis() % 100000));

    /** A video account number not used before on this server. */
    protected static String newKwai() {
        // Counter plus a random 0 to 999 suffix; for example, counter 54322 and random 0.417 give
        // "kw54322417".
        return "kw" + SEQ.incrementAndGet() + (int) (Math.random() * 1000);
    }

    /** The device plays the app's sounds (Robolectric's player knows no media until told). */
    @Before
    public void mediaPlays() {
        // Every data source reports a 500 ms duration and no preparation delay, so the app's sound
        // players can prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /**
     * Requests still under way end with the test, and what background work (image loads) still
     * posts runs now, so that nothing late reaches the next test.
     */
    @After
    public void requestsEnd() throws InterruptedException {
        // The loop ends once the looper has stayed idle for 200 ms, or after 3 s at most, and any
        // busy check restarts that quiet window. For example, work posted at 150 ms and again at
        // 300 ms moves quietSince each time, so the loop ends near 500 ms.
        OkGo.getInstance().cancelAll();
        long quietSince = System.currentTimeMillis();
        for (long end = quietSince + 3000; System.currentTimeMillis() < end; ) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) quietSince = System.currentTimeMillis();
            else if (System.currentTimeMillis() - quietSince > 200) break;
            run(10);
        }
    }

    /** Starts the stand-in once, then the app from its launcher; returns the home screen. */
    protected acHome startApp() throws Exception {
        // Setup happens once per JVM; later calls only relaunch the app against the running
        // server.
        if (server == null) {
            // The app's server setting names the stand-in's address; the video platform's hosts go there too.
            String api = RuntimeEnvironment.getApplication().getString(R.string.api_url);
            // The hosts are mapped to api_url minus its last character, which expects the URL to
            // end in '/'; for example, a value ending ":8080/" maps them to one ending ":8080".
            System.setProperty("okgo.redirect", "www.kuaishoupay.com,www.gifshow.com=" + api.substring(0, api.length() - 1));
            // Listening on api_url's own port lets the app's requests reach this server unchanged.
            server = StandInServer.start(android.net.Uri.parse(api).getPort());
        }
        // setup() carries acStart through create, start and resume; acStart then starts acHome,
        // which open() picks up.
        acStart start = Robolectric.buildActivity(acStart.class).setup().get();
        return (acHome) open(start, acHome.class);
    }

    /** The home screen logged in as the given video account, as after a bind on an earlier start. */
    protected acHome startLoggedIn(String kwaiUser) throws Exception {
        // login is cleared first so that waitUntil below waits for this start's login. The account
        // is saved before launch, so the app reads it as stored data.
        application.login = false;
        application.kwaiuser = kwaiUser;
        application.SavePrivateData(RuntimeEnvironment.getApplication());
        acHome home = startApp();
        waitUntil(() -> application.login);
        return home;
    }

    /** Builds and resumes the activity that {@code from} started last, checking its class. */
    protected Activity open(Activity from, Class<? extends Activity> expected) throws Exception {
        Intent next = null;
        // Up to 500 rounds of at least 10 ms each, so the looper turns for about 5 s or more
        // before the assertion fails.
        for (int i = 0; i < 500 && next == null; i++) {
            run(10);
            next = shadowOf(from).getNextStartedActivity();
        }
        assertNotNull("no screen opened from " + from.getClass().getSimpleName(), next);
        if (!expected.getName().equals(next.getComponent().getClassName())) {
            fail("opened " + next.getComponent().getClassName() + ", not " + expected.getName());
        }
        // Building with the captured intent passes its extras to the new activity.
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** Turns the main looper for the given time so that replies and timers arrive. */
    protected static void run(long millis) throws InterruptedException {
        // idle() runs everything already due on the main looper, and the real sleep lets network
        // threads post replies between rounds. The do-while makes even run(0) idle once.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        } while (System.currentTimeMillis() < end);
    }

    /** Turns the main looper until the condition holds (at most 10 s). */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        // A 10 s real-time limit. After the condition holds, 50 ms more lets follow-up posts
        // settle.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            run(10);
        }
        run(50);
    }

    /** WeChat starts the app's entry screen with its answer, as its SDK's own intent carries it. */
    protected static void weChatAnswers(Class<? extends Activity> entry, BaseResp resp) throws Exception {
        Bundle extras = new Bundle();
        // The response writes its fields into the extras, which become the answer the SDK parses.
        resp.toBundle(extras);
        String content = "weixin://sendresp?appid=wx", from = "com.tencent.mm";
        int sdk = 0x27000D00;
        // The checksum extra is computed from the same content, sdk and from values used in the
        // extras above, so those values must change together.
        Intent intent = new Intent().putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", sdk)
                .putExtra("_mmessage_appPackage", from)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, sdk, from));
        // Building the entry activity runs its onCreate, which hands this intent to
        // application.wxapi.
        Robolectric.buildActivity(entry, intent).setup();
        run(100);
    }

    /** Calls a method of the page's JS bridge object "appYaohuoJS", as the page's script does. */
    protected static void js(WebView page, String method, String... args) throws Exception {
        // Robolectric records objects added with addJavascriptInterface under their name; this
        // name must match the one the app registers.
        Object bridge = shadowOf(page).getJavascriptInterface("appYaohuoJS");
        // Every parameter is looked up as String, one per argument, so only bridge methods with
        // String parameters can be reached here.
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Method m = bridge.getClass().getMethod(method, types);
        // Allows the call even when the bridge's class is not public.
        m.setAccessible(true);
        m.invoke(bridge, (Object[]) args);
        run(50);
    }

    /** The page at url as a web view loads it (Robolectric's web views load nothing). */
    protected static String fetch(String url) throws Exception {
        // Read over real HTTP, since Robolectric's web views load no content.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** An address on this machine where nothing listens: requests to it fail as without a network. */
    protected static String unreachable() throws IOException {
        // Port 0 makes the system pick a free port, and closing the socket at once leaves nothing
        // listening there, so connections are refused.
        try (ServerSocket s = new ServerSocket(0)) {
            return "http://127.0.0.1:" + s.getLocalPort() + "/";
        }
    }

    /** An address on this machine whose server answers every request with an empty body. */
    protected static String emptyReplies() throws IOException {
        if (empty == null) {
            // Bound to a system-chosen port on the loopback address; the server is started once
            // and kept.
            empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            empty.createContext("/", ex -> {
                // A length of -1 sends status 200 with no response body at all.
                ex.sendResponseHeaders(200, -1);
                ex.close();
            });
            empty.start();
        }
        return "http://127.0.0.1:" + empty.getAddress().getPort() + "/";
    }

    /** All text shown in a view tree, joined by newlines. */
    protected static String text(View view) {
        StringBuilder out = new StringBuilder();
        // Each TextView adds its text and a newline in depth-first order, so labels "A" then "B"
        // give "A\nB\n". EditTexts and Buttons count too, because they are TextViews.
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** All text shown on a screen. */
    protected static String screenText(Activity activity) {
        return text(activity.getWindow().getDecorView());
    }

    /** The text of the dialog shown last, or "" when none is showing. */
    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed last dialog counts as none, so a test can check that a dialog closed by
        // comparing against "".
        return dialog == null || !dialog.isShowing() ? "" : text(dialog.getWindow().getDecorView());
    }

    /** The text of the toast shown last, or "". */
    protected static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) return "";
        // A toast with a view is read through text(), ending each TextView with a newline; a
        // plain-text toast falls back to the shadow's recorded text, which has no trailing
        // newline.
        return toast.getView() != null ? text(toast.getView()) : ShadowToast.getTextOfLatestToast();
    }

    /** The user scrolls to the end of the list and stops there (the list's load-more trigger). */
    protected static void scrollToEnd(footerListView list) throws Exception {
        // setSelection fires no scroll-state change, so after the layout pass the idle state is
        // delivered by calling the list's onScrollStateChanged directly.
        list.setSelection(list.getCount() - 1);
        run(100);
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** The user pulls the list down from its top to refresh it. */
    protected static void pullDown(footerListView list) throws Exception {
        list.setSelection(0);
        run(100);
        // Expects the list's direct parent to be the SwipeRefreshLayout; the cast below relies on
        // it.
        View swipe = (View) list.getParent();
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        // The finger goes down at y=10 and moves in 20 steps of 40 px to y=810 over 250 ms of
        // event time, 800 px in all, then lifts.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 20; i++) swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, 10 + i * 40, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, x, 810, 0));
        // The spinner's move into place is a view animation, which ends only when frames are drawn;
        // Robolectric draws none here, so the end of that animation is delivered as the widget would.
        java.lang.reflect.Field end = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mRefreshListener");
        end.setAccessible(true);
        assertTrue("the pull starts a refresh", ((android.support.v4.widget.SwipeRefreshLayout) swipe).isRefreshing());
        ((android.view.animation.Animation.AnimationListener) end.get(swipe)).onAnimationEnd(null);
        run(100);
    }

    /** The rows the list shows (its adapter's count, without header and footer). */
    protected static int rows(ListView list) {
        // Adapters wrapped for header or footer views count those views too; for example, 10 rows
        // plus a footer show 11 items, but the wrapped count is 10.
        return list.getAdapter() instanceof android.widget.HeaderViewListAdapter
                ? ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() : list.getAdapter().getCount();
    }
}

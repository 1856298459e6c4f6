/*
 * Gives home-screen tests a first-install state and helpers that act as the user. Views are found
 * by their visible text, exact match first and then substring. Taps climb to the nearest clickable
 * parent or to the enclosing AdapterView, and each action turns the main looper briefly so replies
 * arrive. Higher-level flows verify a video account by number and bind a phone with the code
 * server.smsCodeFor returns, returning to the screen as if the user came back from another app.
 */
package com.zenvoza.home;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvoza.AppTest;
import com.zenvoza.R;
import com.zenvoza.activity.acHome;
import com.zenvoza.activity.acKwaiLogin;
import com.zenvoza.activity.acPhone;
import com.zenvoza.utils.application;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps for the home-screen tests: a first-start state and finding views by their text. */
abstract class HomeBase extends AppTest {

    /** The app's shared fields as on a first install (the files are new for every test, these fields are not). */
    @Before
    public void firstStart() {
        // These values make startApp begin logged out; small is emptied in place rather than
        // replaced.
        application.login = false;
        application.kwaiuser = "";
        application.token = "";
        application.userid = "";
        application.phone = "";
        application.gg_id = 0;
        application.lishi_kwaiuser = null;
        application.small.clear();
        application.small_uid = 0;
    }

    /** The first view under root whose own text is the given text, else the first one whose text contains it. */
    static View find(View root, String text) {
        // Exact matches are tried over the whole tree before substrings, so a label reading
        // exactly "关注用户" wins even when an earlier view contains that text inside longer text.
        View exact = find(root, text, true);
        return exact != null ? exact : find(root, text, false);
    }

    /**
     * Depth-first, checking a view before its children and returning the first hit; only TextViews
     * are compared, so a ViewGroup itself never matches.
     */
    private static View find(View root, String text, boolean exact) {
        if (root instanceof TextView) {
            String own = ((TextView) root).getText().toString();
            if (exact ? own.equals(text) : own.contains(text)) return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text, exact);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** Taps the view with the given text in the dialog shown last (the tap goes to it or the nearest clickable parent). */
    static void clickInDialog(String text) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View v = find(dialog.getWindow().getDecorView(), text);
        assertNotNull("no '" + text + "' in dialog: " + dialogText(), v);
        tap(v);
    }

    /** Taps the view with the given text on the screen. */
    static void click(Activity activity, String text) throws Exception {
        View v = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no '" + text + "' on " + activity.getClass().getSimpleName(), v);
        tap(v);
    }

    private static void tap(View v) throws Exception {
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        run(50);
    }

    /** Taps the row of a list or grid that shows the given text. */
    static void tapRow(View root, String text) throws Exception {
        View v = find(root, text);
        assertNotNull("no row '" + text + "' in: " + text(root), v);
        while (!(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        AdapterView<?> list = (AdapterView<?>) v.getParent();
        int position = list.getPositionForView(v);
        // Calls the list's item-click listener as a user tap would, without sending touch events.
        list.performItemClick(v, position, list.getItemIdAtPosition(position));
        run(50);
    }

    static View dialogView() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Types into a text field. */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Lets fake time pass on the main looper (timers, countdowns). */
    static void advance(long millis) {
        // Unlike run(), this advances Robolectric's fake clock, so delayed posts such as
        // countdowns fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The user leaves for another app (the video platform) and comes back to this screen. */
    static void returnTo(Activity activity) throws Exception {
        // Pausing and then resuming in place, with no stop, runs the screen's onResume as on a
        // return from another app.
        Instrumentation instrumentation = new Instrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnResume(activity);
        run(100);
    }

    /** Clicks the button of tile i of the home screen's task grid. */
    static void clickTile(acHome home, int i) {
        // Tiles are indexed from 0 in adapter order; the click goes to the tile's own button view,
        // not to the grid item.
        row(home.findViewById(R.id.gridview), i).findViewById(R.id.button).performClick();
    }

    /** Row i of a list or grid: the one shown, or the adapter's view of it when it is scrolled out. */
    static View row(AdapterView<?> list, int i) {
        // k is the position relative to the first visible child; for example, first visible 3 and
        // i=5 give child 2. Rows outside the shown range come from the adapter with no
        // convertView, so they are new views not attached to the list.
        int k = i - list.getFirstVisiblePosition();
        return k >= 0 && k < list.getChildCount() ? list.getChildAt(k) : list.getAdapter().getView(i, null, list);
    }

    /** Clicks a bottom tab of the home screen. */
    static void tab(acHome home, int id) throws Exception {
        home.findViewById(id).performClick();
        run(200);
    }

    /** On the video-account screen: types the number, looks it up, double-taps the shown work in the video app and comes back. */
    static void verifyByNumber(acKwaiLogin login, String number) throws Exception {
        type(login, R.id.editText, number);
        login.findViewById(R.id.button).performClick();
        // The prompt check runs only once bu2 is visible, and the prompt must name exactly the
        // number typed.
        waitUntil(() -> login.findViewById(R.id.bu2).getVisibility() == View.VISIBLE);
        assertEquals("请使用筷抙账号" + number + "，轻触下方按钮，在弹出的作品点亮一次双击",
                text(login.findViewById(R.id.bu2_textview)).trim());
        doubleTapInVideoApp(login);
    }

    static void doubleTapInVideoApp(acKwaiLogin login) throws Exception {
        login.findViewById(R.id.button2).performClick();
        run(50);
        clickInDialog("下一步");
        Intent work = shadowOf(login).getNextStartedActivity();
        assertTrue(work.getDataString(), work.getDataString().startsWith("kwai://work/"));
        // Returning pauses and resumes the login screen, as after the user comes back from the
        // video app.
        returnTo(login);
    }

    /** From the home screen's phone prompt: binds a new number with the code the server sent; returns the number. */
    String bindPhone(acHome home) throws Exception {
        waitUntil(() -> dialogText().contains("绑定手机得积分"));
        clickInDialog("绑定手机得积分");
        acPhone phone = (acPhone) open(home, acPhone.class);
        String number = newPhone();
        type(phone, R.id.phone, number);
        phone.findViewById(R.id.getCode).performClick();
        waitUntil(() -> toastText().startsWith("验证码已发送"));
        // The code is read only after the sent toast, once the send request has reached the
        // server.
        type(phone, R.id.code, server.smsCodeFor(number));
        phone.findViewById(R.id.button).performClick();
        // The flow counts as done when acPhone finishes itself.
        waitUntil(phone::isFinishing);
        return number;
    }

    static String newPhone() {
        // 139 plus eight zero-padded digits; for example, random 0.0123 gives 1230000, padded to
        // 01230000, so the result is 13901230000.
        return "139" + String.format("%08d", (long) (Math.random() * 1e8));
    }
}

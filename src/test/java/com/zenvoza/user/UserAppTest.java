/*
 * Shared helpers on top of AppTest for tests of the screens reached from the logged-in home
 * screen. tick and tickUntil move Robolectric's main looper and clock in 100 ms steps, for work
 * driven by timers. The view helpers find, click and read views, list rows and dialogs. The screen
 * helpers read or build the activity that another activity started. The account helpers build
 * inviter and proxy-member accounts by setting application.shareId or spreadId before a login and
 * clearing it afterwards, so later logins are not attributed.
 */
package com.zenvoza.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.zenvoza.AppTest;
import com.zenvoza.R;
import com.zenvoza.activity.acDailiContent;
import com.zenvoza.activity.acHome;
import com.zenvoza.photo.UserFragment;
import com.zenvoza.utils.application;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Helpers for the user-centre, pay, web, settings, help and proxy screens. */
abstract class UserAppTest extends AppTest {
    /**
     * This field is static, so the member account made by startMember is reused by every later
     * call in the same class loader instead of registering new invitees.
     */
    private static String memberKw;

    /** Turns the main looper while the clock moves on, so timers and delayed messages arrive. */
    static void tick(long millis) throws InterruptedException {
        // The loop runs ceil(millis / 100) steps, so tick(250) moves the clock 300 ms. The short
        // real sleep gives background threads a chance to post their replies between steps.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(2);
        }
    }

    /** Turns the looper with the clock until the condition holds (at most about 15 s), for replies that follow timers. */
    static void tickUntil(Callable<Boolean> condition) throws Exception {
        // Each pass moves the clock one 100 ms step and sleeps 20 ms, for at most 500 passes. The
        // final call asserts the condition itself, so a timeout fails with "timed out".
        for (int i = 0; i < 500 && !condition.call(); i++) {
            tick(100);
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.call());
    }

    /** Clicks the user-centre tab of the home screen and returns the tab. */
    static UserFragment userTab(acHome home) throws Exception {
        home.findViewById(R.id.navi_user).performClick();
        // Lets the tab switch settle before the fragment manager is searched; if no UserFragment
        // is attached, the helper fails.
        run(100);
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof UserFragment) return (UserFragment) f;
        }
        throw new AssertionError("no user tab");
    }

    /** The first shown view under root whose text is exactly s. */
    static View byText(View root, String s) {
        // Searches depth-first in child order. A view that is INVISIBLE or GONE hides its whole
        // subtree, and only TextView subclasses such as buttons can match, by exact text.
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && s.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = byText(((ViewGroup) root).getChildAt(i), s);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** Clicks the view showing s under root. */
    static void click(View root, String s) throws InterruptedException {
        View v = byText(root, s);
        assertNotNull("no view shows " + s, v);
        v.performClick();
        run(50);
    }

    /** The window of the dialog shown last. */
    static View dialogView() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue("no dialog showing", d != null && d.isShowing());
        return d.getWindow().getDecorView();
    }

    /** Clicks the row at pos of a list or grid as a tap on it does. */
    static void clickItem(AdapterView<?> list, int pos) throws InterruptedException {
        // A row scrolled out of view has no child view, since getChildAt returns null outside the
        // child range. The list is therefore scrolled to the row and laid out with one tick before
        // the row is looked up again.
        if (list.getChildAt(pos - list.getFirstVisiblePosition()) == null) {
            list.setSelection(pos);
            tick(100);
        }
        View row = list.getChildAt(pos - list.getFirstVisiblePosition());
        assertNotNull("row " + pos + " not shown", row);
        // performItemClick calls the item click listener with the same view, position and id that
        // a tap would pass.
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        run(50);
    }

    /** The screen that from started last (not built), checking its class. */
    static Intent started(Activity from, Class<?> expected) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call checks a
        // different start. The started screen itself is never created.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen opened", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Builds and resumes the screen that from started last, keeping its controller for pause and resume. */
    static <T extends Activity> ActivityController<T> openCtl(Activity from, Class<T> expected) throws Exception {
        Intent next = null;
        // Polls up to 500 times because the start may come after asynchronous work. The intent
        // found is then used to build and set up the real activity, so it is created, started and
        // resumed.
        for (int i = 0; i < 500 && next == null; i++) {
            run(10);
            next = shadowOf(from).getNextStartedActivity();
        }
        assertNotNull("no screen opened", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup();
    }

    /** Leaves the screen and comes back to it, as after a pay page in another app or screen. */
    static void leaveAndReturn(ActivityController<?> screen) throws InterruptedException {
        // pause/stop followed by restart/start/resume runs the return path of the lifecycle, on
        // which acWeb checks a pending payment in WebTest.
        screen.pause().stop();
        screen.restart().start().resume();
        run(50);
    }

    /** The home screen of kw after the given number of friends logged in from its invite link. */
    acHome withInvites(String kw, int friends) throws Exception {
        // The first login only learns kw's userid. Each friend, for example kw13770 to kw13774 for
        // kw1377 with five friends, logs in with shareId set to that id. shareId is cleared
        // afterwards so the final login of kw itself counts as no invite.
        startLoggedIn(kw);
        String id = application.userid;
        for (int i = 0; i < friends; i++) {
            application.shareId = id;
            startLoggedIn(kw + "0" + i);
        }
        application.shareId = "";
        return startLoggedIn(kw);
    }

    /** Opens the proxy plan from the home screen's ad, as a user does. */
    acDailiContent openPlan(acHome home) throws Exception {
        // Taps the visible 去看看 text under the home fragment root, builds the plan screen it
        // started, and waits until that screen's root is visible.
        click(home.findViewById(R.id.fragment_root), "去看看");
        acDailiContent plan = (acDailiContent) open(home, acDailiContent.class);
        waitUntil(() -> plan.findViewById(R.id.root).getVisibility() == View.VISIBLE);
        return plan;
    }

    /**
     * The home screen of an account in the proxy plan (joined free after five invites) with one
     * user registered through its proxy link; made once per run.
     */
    acHome startMember() throws Exception {
        // Five invites qualify the account to join for free, and button2 joins. Once
        // application.daili turns 1, kw137799 logs in with spreadId set to the member's id, so it
        // registers through the proxy link.
        if (memberKw == null) {
            acHome home = withInvites("kw1377", 5);
            String id = application.userid;
            openPlan(home).findViewById(R.id.button2).performClick();
            waitUntil(() -> application.daili == 1);
            application.spreadId = id;
            startLoggedIn("kw137799");
            application.spreadId = "";
            memberKw = "kw1377";
        }
        return startLoggedIn(memberKw);
    }
}

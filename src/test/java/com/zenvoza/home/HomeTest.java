/*
 * Tests acHome against the local server: the automatic login with a stored account and the lists
 * it loads, switching between the bottom tabs, and the phone-binding prompt after login. It also
 * checks that the announcement replaces that prompt once the account has a phone and appears only
 * once, and that the back key must be pressed twice to leave. Each test uses a new account from
 * newKwai. Server-side state such as a bound phone carries over only where a test reuses its own
 * account across several starts.
 */
package com.zenvoza.home;

import android.view.KeyEvent;
import android.view.View;

import com.zenvoza.R;
import com.zenvoza.activity.acHome;
import com.zenvoza.activity.acPhone;
import com.zenvoza.utils.application;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** acHome: the automatic login and what it loads, the bottom tabs, the phone prompt, the announcement, leaving. */
public class HomeTest extends HomeBase {

    @Test
    public void automaticLoginWithTheStoredAccount() throws Exception {
        acHome home = startLoggedIn(newKwai());
        assertEquals(View.VISIBLE, home.findViewById(R.id.gridview).getVisibility());
        // the lists loaded beside the login
        waitUntil(() -> application.svipPrivileArrs != null && application.payData != null);
        assertEquals(9, application.svipPrivileArrs.size());
        assertEquals(4, application.payData.size());
        assertEquals("10", application.payData.get(0).rmb);
        // the user tab shows the account, its points and the live dot
        tab(home, R.id.navi_user);
        String user = screenText(home);
        assertTrue(user, user.contains("用户中心 (ID:" + application.userid + ")"));
        assertTrue(user, user.contains(application.username + "\n"));
        // A new account on this server is expected to start with 100 points.
        assertEquals("100", ((android.widget.TextView) home.findViewById(R.id.money)).getText().toString());
        View live = row(home.findViewById(R.id.grigview2), 1);
        assertEquals(application.liveDot, ((android.widget.TextView) live.findViewById(R.id.notice)).getText().toString());
        // liveDot must be a numeric string of at least 1, shown unchanged in the notice view.
        assertTrue(Integer.parseInt(application.liveDot) >= 1);
    }

    @Test
    public void theFourBottomTabs() throws Exception {
        acHome home = startLoggedIn(newKwai());
        View tasks = home.findViewById(R.id.gridview);
        assertTrue(tasks.isShown());
        tab(home, R.id.navi_doing);
        assertFalse(tasks.isShown());
        assertTrue(home.findViewById(R.id.listview).isShown());
        assertTrue(screenText(home).contains("福利"));
        tab(home, R.id.navi_user);
        View user = home.findViewById(R.id.grigview1);
        assertTrue(user.isShown());
        assertFalse(home.findViewById(R.id.listview).isShown());
        // the auction tab changes nothing
        tab(home, R.id.navi_auction);
        assertTrue(user.isShown());
        tab(home, R.id.navi_task);
        assertTrue(tasks.isShown());
        assertFalse(user.isShown());
    }

    @Test
    public void phonePromptAfterLoginOpensThePhoneScreen() throws Exception {
        acHome home = startLoggedIn(newKwai());
        waitUntil(() -> dialogText().contains("绑定手机得积分"));
        clickInDialog("绑定手机得积分");
        open(home, acPhone.class);
        assertEquals("", dialogText());
    }

    @Test
    public void announcementOnceTheAccountHasAPhone() throws Exception {
        String kwai = newKwai();
        // The first start binds a phone for this account; the later starts reuse the same account,
        // so its phone is already on record.
        bindPhone(startLoggedIn(kwai));
        // next start: no prompt, the announcement instead
        startLoggedIn(kwai);
        waitUntil(() -> dialogText().contains("欢迎使用红人阁"));
        assertFalse(dialogText().contains("绑定手机得积分"));
        android.app.Dialog shown = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // R.id.exit closes the announcement, and the assertion checks this same dialog object, not
        // whichever dialog is latest.
        shown.findViewById(R.id.exit).performClick();
        run(50);
        assertFalse(shown.isShowing());
        // shown once for this announcement
        startLoggedIn(kwai);
        // A fixed 200 ms wait is used instead of waitUntil, because the check is that the
        // announcement does not appear.
        run(200);
        assertFalse(dialogText().contains("欢迎使用红人阁"));
    }

    @Test
    public void backTwiceLeaves() throws Exception {
        acHome home = startLoggedIn(newKwai());
        // Only ACTION_DOWN is sent; the first press shows the hint toast and keeps the screen
        // open.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        run(50);
        assertEquals("再按一次退出软件\n", toastText());
        assertFalse(home.isFinishing());
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // No looper turn is needed, since the second press finishes the activity at once.
        assertTrue(home.isFinishing());
    }
}

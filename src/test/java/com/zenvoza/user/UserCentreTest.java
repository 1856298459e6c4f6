/*
 * Tests the user-centre tab of the home screen, reached through userTab after a login. The tests
 * check the header fields against the account the test server holds, and that a change to the
 * server's VIP experience shows after the tab is left and shown again. They check that each grid
 * cell and button starts its screen, and that without a login most entries start nothing. They
 * also cover the inviter-gift form: one success and the inputs it refuses. Each test logs in with
 * its own key so accounts do not carry over.
 */
package com.zenvoza.user;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.zenvoza.R;
import com.zenvoza.activity.acHelp;
import com.zenvoza.activity.acHome;
import com.zenvoza.activity.acKwaiLogin;
import com.zenvoza.activity.acLive;
import com.zenvoza.activity.acMian;
import com.zenvoza.activity.acPay;
import com.zenvoza.activity.acPhoto;
import com.zenvoza.activity.acRecord;
import com.zenvoza.activity.acSmall;
import com.zenvoza.activity.acSvip;
import com.zenvoza.activity.acSystemSet;
import com.zenvoza.photo.UserFragment;
import com.zenvoza.utils.application;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user-centre tab: the account refreshed from the server, its entries and the inviter gift. */
public class UserCentreTest extends UserAppTest {

    @Test
    public void showsTheAccountAsTheServerHoldsIt() throws Exception {
        acHome home = startLoggedIn("kw13100001");
        View tab = userTab(home).getView();
        assertEquals("用户中心 (ID:" + application.userid + ")", text(tab.findViewById(R.id.title)).trim());
        assertEquals("筷抙用户0001", text(tab.findViewById(R.id.username)).trim());
        assertEquals("100", text(tab.findViewById(R.id.money)).trim());
        // A new account has 0 of the 100 experience needed for the first level, so 100 more are
        // needed and the button offers a free upgrade.
        assertEquals("0/100   [ 还需要100点经验升级 ]", text(tab.findViewById(R.id.vip_exp)).trim());
        assertEquals("免费升级VIP", text(tab.findViewById(R.id.vip_update)).trim());

        // The server raises the VIP experience; showing the tab again fetches the account.
        server.setSvipExp(application.userid, 350);
        // Switching to the task tab and back shows the user tab again, and that refresh fetches
        // the account from the server.
        home.findViewById(R.id.navi_task).performClick();
        userTab(home);
        waitUntil(() -> text(tab.findViewById(R.id.vip_exp)).startsWith("350/"));
        // 350 experience is past 300 and short of 600, so 600 - 350 = 250 remain, and the button
        // changes to viewing the privileges.
        assertEquals("350/600   [ 还需要250点经验升级 ]", text(tab.findViewById(R.id.vip_exp)).trim());
        assertEquals("查看VIP特权", text(tab.findViewById(R.id.vip_update)).trim());
    }

    @Test
    public void eachEntryOpensItsScreen() throws Exception {
        acHome home = startLoggedIn("kw13100002");
        View tab = userTab(home).getView();
        AdapterView<?> grid1 = tab.findViewById(R.id.grigview1);
        AdapterView<?> grid2 = tab.findViewById(R.id.grigview2);
        // The cells of the first grid in order. started consumes each start, so the next click is
        // checked on its own.
        Class<?>[] screens1 = {acMian.class, acRecord.class, acPhoto.class, acHelp.class};
        for (int i = 0; i < 4; i++) {
            clickItem(grid1, i);
            started(home, screens1[i]);
        }
        // The live room's cell shows the server's count of live previews until it is opened.
        View liveDot = grid2.getChildAt(1).findViewById(R.id.notice);
        assertEquals(View.VISIBLE, liveDot.getVisibility());
        Class<?>[] screens2 = {acSmall.class, acLive.class, acHelp.class, acSystemSet.class};
        for (int i = 0; i < 4; i++) {
            clickItem(grid2, i);
            started(home, screens2[i]);
        }
        run(100);
        assertEquals(View.GONE, grid2.getChildAt(1).findViewById(R.id.notice).getVisibility());
        tab.findViewById(R.id.vip_update).performClick();
        started(home, acSvip.class);
        tab.findViewById(R.id.pay_button).performClick();
        started(home, acPay.class);
    }

    @Test
    public void withoutAnAccountOnlyHelpSettingsAndLoginOpen() throws Exception {
        // Clearing the login flag and the video user before startApp makes the tab come up signed
        // out, with the bare title.
        application.login = false;
        application.kwaiuser = null;
        acHome home = startApp();
        run(300);
        View tab = userTab(home).getView();
        assertEquals("用户中心", text(tab.findViewById(R.id.title)).trim());
        AdapterView<?> grid1 = tab.findViewById(R.id.grigview1);
        AdapterView<?> grid2 = tab.findViewById(R.id.grigview2);
        clickItem(grid1, 0);
        // The first cell of the first grid answers with a toast asking to verify the account,
        // instead of opening a screen.
        assertTrue(toastText().contains("老铁，请先验证账号"));
        clickItem(grid2, 1);
        tab.findViewById(R.id.vip_update).performClick();
        tab.findViewById(R.id.pay_button).performClick();
        // None of the starts was consumed, so a null here means none of the four taps above
        // started a screen.
        assertNull(shadowOf(home).getNextStartedActivity());
        clickItem(grid2, 2);
        started(home, acHelp.class);
        clickItem(grid2, 3);
        started(home, acSystemSet.class);
        tab.findViewById(R.id.login).performClick();
        started(home, acKwaiLogin.class);
    }

    @Test
    public void claimsTheInviterGift() throws Exception {
        acHome home = startLoggedIn("kw13100003");
        UserFragment user = userTab(home);
        View tab = user.getView();
        // The FAQ link shows a dialog that explains the gift; its confirm button closes it before
        // the form is used.
        tab.findViewById(R.id.spread_faq).performClick();
        assertTrue(dialogText().contains("什么是受邀礼物"));
        dialogView().findViewById(R.id.confirm).performClick();

        assertEquals(View.VISIBLE, tab.findViewById(R.id.binding_layout).getVisibility());
        ((EditText) tab.findViewById(R.id.editText)).setText("10001");
        tab.findViewById(R.id.binding_button).performClick();
        waitUntil(() -> toastText().contains("领取成功"));
        // The gift is 300 points, so the balance shown rises from the starting 100 to 400.
        assertEquals("领取成功，获得300积分", toastText().trim());
        assertEquals(View.GONE, tab.findViewById(R.id.binding_layout).getVisibility());
        waitUntil(() -> text(tab.findViewById(R.id.money)).trim().equals("400"));
    }

    @Test
    public void inviterGiftChecksTheFriendId() throws Exception {
        acHome home = startLoggedIn("kw13100004");
        View tab = userTab(home).getView();
        EditText id = tab.findViewById(R.id.editText);
        id.setText("123");
        tab.findViewById(R.id.binding_button).performClick();
        // A three-digit id is refused at once: the toast is read without waiting.
        assertEquals("请输入正确的朋友ID", toastText().trim());

        id.setText("99999");
        tab.findViewById(R.id.binding_button).performClick();
        // A five-digit id the server does not know and the user's own id are both refused
        // asynchronously. The form stays shown and the balance stays at 100.
        waitUntil(() -> toastText().contains("不存在"));
        id.setText(application.userid);
        tab.findViewById(R.id.binding_button).performClick();
        waitUntil(() -> toastText().contains("不能填写自己的ID"));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.binding_layout).getVisibility());
        assertEquals("100", text(tab.findViewById(R.id.money)).trim());
    }
}

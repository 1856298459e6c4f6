/*
 * Drives the "my tasks" screen of a logged-in account under Robolectric. Each test first builds
 * its state through the server (orders, completed tasks, invites, VIP expiry, gift points), then
 * opens acPhoto from the user menu and checks rows, dialogs and toasts. Rows arrive
 * asynchronously, so counts are polled with waitUntil, while run and the main looper's idleFor
 * move the app's clock on. Some steps point the static application.apiUrl at an unreachable or
 * empty-reply address and put it back afterwards, because every later step and test reads that
 * same field.
 */
package com.zenvoza.orders;

import android.app.Activity;
import android.widget.Button;
import android.widget.ListView;

import android.support.v4.widget.SwipeRefreshLayout;

import androidx.test.platform.app.InstrumentationRegistry;

import com.zenvoza.R;
import com.zenvoza.activity.acCheckComm;
import com.zenvoza.activity.acHome;
import com.zenvoza.activity.acPhoto;
import com.zenvoza.photo.PhotoListFragment;
import com.zenvoza.photo.PhotoShareFragment;
import com.zenvoza.utils.application;
import com.zenvoza.view.footerListView;

import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** "My tasks" (acPhoto: my works and my VIP orders) and the comments on a comment task (acCheckComm). */
public class MyTasksTest extends OrdersTest {

    /**
     * acPhoto is reached as entry index 2 of the R.id.grigview1 grid in the user menu; both tabs,
     * works and VIP orders, live in that one activity.
     */
    private Activity myTasks(acHome home) throws Exception {
        return openUserMenu(home, R.id.grigview1, 2, acPhoto.class);
    }

    /** My works page by page (30 a page), and a pull-down that reloads the first page with a new order on top. */
    @Test
    public void myWorksPagingAndRefresh() throws Exception {
        acHome home = startLoggedIn(newKwai());
        invite(25);
        // 31 orders is one more than a page of 30, so the second page holds exactly one row and
        // shows that paging appends rather than replaces.
        for (int i = 0; i < 31; i++) order("11", 10, false);
        footerListView list = pageList(myTasks(home), PhotoShareFragment.class);
        waitUntil(() -> rows(list) == 30);
        scrollToEnd(list);
        waitUntil(() -> rows(list) == 31);
        // A 32nd order of another type makes the refreshed first page differ from the old one, so
        // the check can tell a real reload from a stale list.
        order("14", 10, false);
        pullDown(list);
        // The pull-down reloads only the first page, so 32 orders show as 30 rows, not 32.
        waitUntil(() -> rows(list) == 30);
        // Lets the list lay out its refreshed rows before child 0 is read.
        run(100);
        assertTrue(text(list.getChildAt(0)).contains("关注用户"));
        pullDownWithoutANetworkStops(list);
    }

    /** A pull-down that can't reach the server stops its spinner, so the list can be pulled again. */
    private static void pullDownWithoutANetworkStops(footerListView list) throws Exception {
        String api = application.apiUrl;
        // Only the base address changes, so the request fails in the network layer rather than
        // getting an error reply.
        application.apiUrl = unreachable();
        pullDown(list);
        // The list sits directly inside its SwipeRefreshLayout; waiting for isRefreshing to go
        // false proves the failure path turns the spinner off.
        waitUntil(() -> !((SwipeRefreshLayout) list.getParent()).isRefreshing());
        // Restoring the address matters for the test's later steps and for every test after it,
        // since apiUrl is static.
        application.apiUrl = api;
    }

    /** My VIP orders page by page, and a pull-down that reloads the first page. */
    @Test
    public void myOrdersPagingAndRefresh() throws Exception {
        acHome home = startLoggedIn(newKwai());
        // The account is raised to VIP1 the same way vipHome does it, so it has VIP orders to page
        // through.
        server.setSvipExp(com.zenvoza.utils.application.userid, 100);
        invite(49);
        for (int i = 0; i < 31; i++) order("21", 10, false);
        Activity mine = myTasks(home);
        // tab_right switches acPhoto to the VIP orders page, whose list belongs to
        // PhotoListFragment rather than PhotoShareFragment.
        mine.findViewById(R.id.tab_right).performClick();
        footerListView list = pageList(mine, PhotoListFragment.class);
        waitUntil(() -> rows(list) == 30);
        scrollToEnd(list);
        waitUntil(() -> rows(list) == 31);
        pullDown(list);
        waitUntil(() -> rows(list) == 30);
        pullDownWithoutANetworkStops(list);
    }

    /**
     * A fresh task can't be pushed again before its wait (30 min at VIP0) is over: the row counts it
     * down with the button off. Once the app's clock has run it out, a tap asks the server, whose
     * own clock has not moved here, so it refuses with the time left (its msg-false reply).
     */
    @Test
    public void resendWaitsForItsTime() throws Exception {
        acHome home = startLoggedIn(newKwai());
        order("11", 10, false);
        footerListView list = pageList(myTasks(home), PhotoShareFragment.class);
        waitUntil(() -> rows(list) == 1);
        // After 1.1 s the app has ticked its countdown once, which is why the pattern below
        // accepts 29:5x as well as 30:00.
        run(1100);
        Button resend = list.getChildAt(0).findViewById(R.id.button1);
        // The wait the server gave (30 min, or a second less once its clock has moved on), not a second less again.
        assertTrue(resend.getText().toString(), resend.getText().toString().matches("(30:00|29:5\\d) 后可刷新"));
        assertFalse(resend.isEnabled());
        // Idling the main looper for 1800 s (30 min) moves only the app's clock; the server's
        // clock stays where it was, which is why the later tap is refused.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1800));
        assertEquals("刷新", resend.getText().toString());
        resend.performClick();
        // Only the prefix is matched, since the server's refusal carries the time it still has
        // left.
        waitUntil(() -> toastText().startsWith("刷新太频繁，请"));
    }

    /** Pin a task: the dialog's price, too few points (top-up offer), then with enough points the row shows it pinned. */
    @Test
    public void pinTask() throws Exception {
        acHome home = startLoggedIn(newKwai());
        order("11", 10, false);
        Activity mine = myTasks(home);
        footerListView list = pageList(mine, PhotoShareFragment.class);
        waitUntil(() -> rows(list) == 1);
        // button2 is the pin button of the row; its dialog is read before anything is confirmed.
        list.getChildAt(0).findViewById(R.id.button2).performClick();
        assertTrue(dialogText(), dialogText().contains("您的作品已完成0次，剩余10次未完成"));
        assertTrue(dialogText(), dialogText().contains("需要 50 + 20 = 70积分"));
        clickDialog("确认置顶");
        // Against a price of 70, a shortfall of 10 means the account holds 60 points after placing
        // its first order.
        waitUntil(() -> dialogText().contains("您的剩余积分不够，还差10积分，建议赞助平台，可获得1000积分，赞助10元"));
        // Paid by QQ wallet; back on the screen the status reply is empty: nothing is credited.
        clickRow(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "QQ钱包");
        String api = application.apiUrl;
        // With empty replies the pay-status check that runs on resume gets nothing back, so no
        // point-credit dialog may appear.
        application.apiUrl = emptyReplies();
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(mine);
        // Gives the resume-time request time to finish before the dialog text is checked.
        run(300);
        assertEquals("", dialogText());
        application.apiUrl = api;

        // The gift brings the balance to at least 70, so the same pin now goes through.
        claimGift();
        list.getChildAt(0).findViewById(R.id.button2).performClick();
        clickDialog("确认置顶");
        waitUntil(() -> toastText().contains("置顶成功，消耗70积分"));
        run(100);
        // A pinned row shows its top marker and hides the pin button, so a task can't be pinned
        // twice.
        assertEquals(android.view.View.VISIBLE, list.getChildAt(0).findViewById(R.id.top).getVisibility());
        assertEquals(android.view.View.GONE, list.getChildAt(0).findViewById(R.id.button2).getVisibility());
    }

    /** A finished task can be shared once for points: QQ share, then the reward, and the share button goes. */
    @Test
    public void shareFinishedTask() throws Exception {
        acHome home = startLoggedIn(newKwai());
        claimGift();
        // The final true argument makes an order whose completions later open up the share reward;
        // its id is needed to complete it ten times through doTask.
        int oid = order("14", 10, true);
        // Ten completions of a count-10 order finish it, which is what makes the share button
        // visible.
        for (int i = 0; i < 10; i++) doTask("14", oid);
        footerListView list = pageList(myTasks(home), PhotoShareFragment.class);
        waitUntil(() -> rows(list) == 1);
        Button share = list.getChildAt(0).findViewById(R.id.button4);
        assertEquals(android.view.View.VISIBLE, share.getVisibility());
        // A share whose report comes back empty is told as failed, and the task can be shared again.
        String api = application.apiUrl;
        application.apiUrl = emptyReplies();
        share.performClick();
        // Waits for the share sheet to appear before its "QQ群聊" row is tapped.
        run(200);
        clickRow(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "QQ群聊");
        waitUntil(() -> toastText().contains("分享失败，请再试一次"));
        // The real server comes back before the second try, so this time the reward is granted.
        application.apiUrl = api;
        share.performClick();
        run(200);
        clickRow(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "QQ群聊");
        waitUntil(() -> dialogText().contains("分享成功，获得10积分"));
        assertTrue(dialogText().contains("分享得积分"));
        clickDialog("确定");
        run(100);
        // After a rewarded share the button is gone, so each finished task pays out only once.
        assertEquals(android.view.View.GONE, list.getChildAt(0).findViewById(R.id.button4).getVisibility());
    }

    /** The comments left on my comment task, 30 a page; reporting one removes it. */
    @Test
    public void commentsOfMyTaskAndReport() throws Exception {
        acHome home = startLoggedIn(newKwai());
        claimGift();
        // 31 comments are ordered with two custom ones; 31 completions leave 31 comments, a full
        // page of 30 plus one.
        int oid = order("13", 31, true, "第一条自定义评论", "第二条自定义评论");
        for (int i = 0; i < 31; i++) doTask("13", oid);
        Activity mine = myTasks(home);
        footerListView tasks = pageList(mine, PhotoShareFragment.class);
        waitUntil(() -> rows(tasks) == 1);
        // button5 on the task row opens acCheckComm for that task's comments.
        tasks.getChildAt(0).findViewById(R.id.button5).performClick();
        Activity comments = open(mine, acCheckComm.class);
        footerListView list = comments.findViewById(R.id.listview);
        waitUntil(() -> rows(list) == 30);
        // The custom comments come back first, in the order they were given.
        assertTrue(text(list.getChildAt(0)).contains("第一条自定义评论"));
        assertTrue(text(list.getChildAt(1)).contains("第二条自定义评论"));
        scrollToEnd(list);
        waitUntil(() -> rows(list) == 31);
        // Scrolling back to the top makes child 0 the first comment again before its report button
        // is tapped.
        list.setSelection(0);
        run(100);
        list.getChildAt(0).findViewById(R.id.btn_ng).performClick();
        assertTrue(dialogText().contains("确认举报？频繁地恶意举报会关闭你的投诉功能。"));
        clickDialog("确认");
        waitUntil(() -> toastText().contains("举报成功，我们会尽快核实处理"));
        // The reported comment leaves the list at once, so 31 rows drop to 30 without any reload.
        assertEquals(30, rows(list));
    }
}

/*
 * Tests the home screen's task tab. The grid of task tiles comes from the start data; tapping a
 * tile runs a matching dialog and then a task dialog with a countdown. A task can be started in
 * the video app and reported done for points, or cancelled, timed out or complained about. Tiles
 * are named by their grid positions, and the helpers read whichever dialog Robolectric shows last.
 * Tests that change application.apiUrl always restore it, because the field is static. The last
 * tests cover the live strip, the decoding of a task's comment and the two ad tiles.
 */
package com.zenvoza.home;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.zenvoza.R;
import com.zenvoza.activity.acDailiContent;
import com.zenvoza.activity.acHome;
import com.zenvoza.activity.acKwaiLogin;
import com.zenvoza.activity.acWeb;
import com.zenvoza.utils.Base642;
import com.zenvoza.utils.application;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** TaskFragment, the home screen's first tab: the task grid, taking, doing, cancelling and complaining about a task. */
public class TaskTest extends HomeBase {
    /**
     * Grid positions of the tiles, in the order the grid test asserts: three ordinary task types,
     * then the two ad tiles.
     */
    private static final int LIKE = 0, COMMENT = 1, FOLLOW = 2, AD_DAILI = 3, AD_HELP = 4;

    /** Takes the task of tile i: matching, then the task dialog. */
    private static void takeTask(acHome home, int i) throws Exception {
        clickTile(home, i);
        // 互动号： only appears once matching has found a task, so it marks the task dialog rather
        // than the matching one.
        waitUntil(() -> dialogText().contains("互动号："));
    }

    /** Does the task shown in the video app, comes back and reports it done. */
    private static void doAndSubmit(acHome home) throws Exception {
        // The task dialog's button opens the video app. returnTo then brings acHome back, and that
        // return shows the prompt that asks whether the task was done.
        ShadowDialog.getLatestDialog().findViewById(R.id.button).performClick();
        returnTo(home);
        clickInDialog("确认完成");
        waitUntil(() -> toastText().contains("互动成功"));
    }

    private static String startButtonText() {
        // The text is trimmed because the button's label may carry surrounding whitespace in the
        // text helper's output.
        return text(ShadowDialog.getLatestDialog().findViewById(R.id.button)).trim();
    }

    @Test
    public void gridShowsTheTasksOfTheStartData() throws Exception {
        acHome home = startLoggedIn(newKwai());
        GridView grid = home.findViewById(R.id.gridview);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.login_layout).getVisibility());
        // the start data's three ordinary task types, then its two grid ads; the VIP types stay out
        assertEquals(5, grid.getAdapter().getCount());
        String tiles = "";
        // Line breaks inside each tile become spaces, so the five tiles read as one line with a
        // space after each.
        for (int i = 0; i < 5; i++) tiles += text(grid.getAdapter().getView(i, null, grid)).replace('\n', ' ');
        assertEquals("作品点赞 任务奖励：2积分 获取任务 作品评论 任务奖励：3积分 获取任务 关注用户 任务奖励：3积分 获取任务 "
                + "拉新激励计划 邀请好友赚佣金 去看看 新手教程 三分钟学会互粉 查看 ", tiles);
        // the guide points at the first tile once the grid shows
        advance(600);
        assertTrue(screenText(home).contains("点击这里开始帮别人点个双击吧"));
    }

    @Test
    public void beforeVerifyingTheAccount() throws Exception {
        acHome home = startApp();
        assertEquals(View.VISIBLE, home.findViewById(R.id.login_layout).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.gridview).getVisibility());
        // a first start points the guide at the verify button
        assertTrue(screenText(home).contains("Hello，欢迎进入红人阁，先点击这里验证您的筷抄账号"));
        click(home, "Hello，欢迎进入红人阁");
        // Tapping the guide's text dismisses it.
        assertFalse(screenText(home).contains("Hello，欢迎进入红人阁"));
        click(home, "发布任务");
        // Without a verified account, publishing a task is refused with a toast and nothing opens.
        assertEquals("请先验证账号\n", toastText());
        home.findViewById(R.id.login).performClick();
        open(home, acKwaiLogin.class);
    }

    @Test
    public void takeATaskShowsItWithA120SecondCountdown() throws Exception {
        acHome home = startLoggedIn(newKwai());
        clickTile(home, LIKE);
        assertTrue(dialogText(), dialogText().contains("正在为您匹配互动订单") && dialogText().contains("取消匹配"));
        waitUntil(() -> dialogText().contains("互动号："));
        String shown = dialogText();
        assertTrue(shown, shown.contains("作品点赞任务"));
        assertTrue(shown, shown.contains("在打开的作品中完成点赞，完成后返回软件提交，奖励2积分"));
        assertEquals("开始任务", startButtonText());
        // The seconds are taken from the dialog text with a regex. Either 120 or 119 is accepted,
        // because a tick may already have passed while matching ended.
        int left = Integer.parseInt(shown.replaceAll("(?s).*任务倒计时：(\\d+)秒.*", "$1"));
        assertTrue(shown, left == 120 || left == 119);
        advance(10000);
        // Ten seconds later the count has dropped by exactly ten, for example from 120 to 110.
        assertTrue(dialogText(), dialogText().contains("任务倒计时：" + (left - 10) + "秒"));
        // 10 s plus 110 s makes the full 120 s, so the task times out, the dialog closes and the
        // timeout toast appears.
        advance(110000);
        assertEquals("互动时间已结束，请重新匹配\n", toastText());
        assertEquals("", dialogText());
    }

    @Test
    public void doTheTaskAndReportItGivesThePoints() throws Exception {
        acHome home = startLoggedIn(newKwai());
        takeTask(home, COMMENT);
        // A comment task may or may not give a comment. When it does, the text after 指定评论： up to
        // the line break is taken, and the button to press becomes the copy button.
        String comment = dialogText().contains("指定评论：") ? dialogText().replaceAll("(?s).*指定评论：([^\n]*)\n.*", "$1") : null;
        clickInDialog(comment == null ? "开始任务" : "复制评论内容");
        // the video app opens at the work; a given comment is on the clipboard for pasting there
        Intent video = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertTrue(video.getDataString(), video.getDataString().startsWith("kwai://work/"));
        if (comment != null) {
            ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals(comment, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        }
        returnTo(home);
        assertTrue(dialogText(), dialogText().contains("是否已经完成互动？"));
        clickInDialog("确认完成");
        waitUntil(() -> toastText().contains("互动成功"));
        // The comment task pays 3 points, as its tile said.
        assertEquals("互动成功，获得3积分\n", toastText());
        assertTrue(screenText(home).contains("恭喜你成功完成一个互动"));
        // the user tab, shown again, reads the new balance from the server
        tab(home, R.id.navi_user);
        // Switching away and back makes the user tab load again; 103 is the new account's 100
        // start points plus the 3 just earned.
        tab(home, R.id.navi_task);
        tab(home, R.id.navi_user);
        waitUntil(() -> "103".equals(text(home.findViewById(R.id.money)).trim()));
    }

    @Test
    public void backClosesTheTaskAndStopsItsCountdown() throws Exception {
        acHome home = startLoggedIn(newKwai());
        takeTask(home, LIKE);
        ShadowDialog.getLatestDialog().onBackPressed();
        run(200);
        assertEquals("", dialogText());
        // 121 s is past the 120 s countdown, so the missing timeout toast shows the countdown
        // stopped when the dialog closed.
        advance(121000);
        assertNotEquals("互动时间已结束，请重新匹配\n", toastText());
        // the same after an earlier task was done and reported
        takeTask(home, LIKE);
        // A task done and reported before the next one is taken must not leave a countdown behind
        // that outlives the next dialog.
        doAndSubmit(home);
        takeTask(home, FOLLOW);
        ShadowDialog.getLatestDialog().onBackPressed();
        run(200);
        assertEquals("", dialogText());
        advance(121000);
        assertNotEquals("互动时间已结束，请重新匹配\n", toastText());
    }

    @Test
    public void complainAboutATask() throws Exception {
        acHome home = startLoggedIn(newKwai());
        takeTask(home, LIKE);
        View complaint = ShadowDialog.getLatestDialog().findViewById(R.id.complaint);
        // Before the video app has been opened, the complaint view is hidden.
        assertEquals(View.GONE, complaint.getVisibility());
        clickInDialog("开始任务");
        returnTo(home);
        // Cancelling the done prompt leaves the task dialog open, now with the complaint view
        // shown.
        clickInDialog("取消");
        // back from the video app the task dialog offers the complaint
        assertEquals(View.VISIBLE, complaint.getVisibility());
        complaint.performClick();
        run(50);
        assertTrue(dialogText(), dialogText().contains("出现有评论权限无法评论、作品被删除、无法进入作品页面等情况可以进行投诉"));
        clickInDialog("确认投诉");
        waitUntil(() -> toastText().contains("已接受投诉请求"));
        assertEquals("已接受投诉请求，正在核实处理\n", toastText());
        // Once the complaint is accepted, the complaint view is no longer shown.
        assertFalse(complaint.isShown());
    }

    @Test
    public void humanCheckAfterThreeCancelledTasks() throws Exception {
        acHome home = startLoggedIn(newKwai());
        // Three tasks are taken and closed with back; the pause after each lets the dialog close
        // before the next tile is tapped.
        for (int i = 0; i < 3; i++) {
            takeTask(home, LIKE);
            ShadowDialog.getLatestDialog().onBackPressed();
            run(300);
        }
        // The fourth try asks for the human check instead of matching.
        clickTile(home, LIKE);
        waitUntil(() -> dialogText().contains("点击完成验证"));
        clickInDialog("点击完成验证");
        // passed: matching starts again and finds the task
        waitUntil(() -> dialogText().contains("互动号："));
        assertTrue(dialogText().contains("作品点赞任务"));
    }

    @Test
    public void matchingWaitsAndCanBeCancelledOrFail() throws Exception {
        acHome home = startLoggedIn(newKwai());
        String api = application.apiUrl;
        // Port 0 binds a free local port. The socket accepts connections but nothing ever reads or
        // answers, so matching waits, and try-with-resources closes it afterwards.
        try (ServerSocket silent = new ServerSocket(0)) {
            // a server that takes the request and does not answer: the dialog counts the time
            application.apiUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/";
            clickTile(home, LIKE);
            run(500);
            // The elapsed time has one decimal and must be at least 0.1 s, for example 0.5s after
            // the 500 ms run.
            assertTrue(dialogText(), dialogText().matches("(?s)正在为您匹配互动订单\n已用时(0\\.[1-9]|[1-9]\\d*\\.\\d)s\n取消匹配\n"));
            clickInDialog("取消匹配");
            run(300);
            assertEquals("", dialogText());
            // no server at all
            application.apiUrl = unreachable();
            clickTile(home, LIKE);
            // With nothing listening at all, matching fails at once and the dialog suggests
            // changing the network.
            waitUntil(() -> dialogText().contains("当前网络不是很好，无法匹配。可以切换WiFi或流量后再试"));
        } finally {
            application.apiUrl = api;
        }
    }

    @Test
    public void liveStripShowsAPushedLiveAndOpensIt() throws Exception {
        acHome home = startLoggedIn(newKwai());
        View strip = home.findViewById(R.id.live_layout);
        assertEquals(View.VISIBLE, strip.getVisibility());
        // The strip shows the first entry of application.live, with its username and sign.
        assertEquals(application.live.get(0).username, text(home.findViewById(R.id.live_username)).trim());
        assertEquals(application.live.get(0).sign, text(home.findViewById(R.id.live_sign)).trim());
        home.findViewById(R.id.live_button).performClick();
        Intent live = shadowOf(home).getNextStartedActivity();
        assertEquals(application.live.get(0).intent_url, live.getDataString());
        assertTrue(live.getDataString().startsWith("kwai://profile/"));
    }

    /** A task's comment arrives in Base64; a last group that isn't Base64 is refused, not a crash. */
    @Test
    public void commentDecodingRefusesAMalformedLastGroup() {
        assertEquals("AB", new String(Base642.decode("QUI=")));
        // The last group holds a character outside the Base64 alphabet, and decode returns null
        // rather than throwing.
        assertNull(Base642.decode("QUJDQU\u4e2d="));
    }

    @Test
    public void adTilesOpenTheirPages() throws Exception {
        acHome home = startLoggedIn(newKwai());
        clickTile(home, AD_HELP);
        acWeb web = (acWeb) open(home, acWeb.class);
        assertEquals("新手教程", web.getIntent().getStringExtra("title"));
        // The help page's URL is built from the current apiUrl and the session's token, so both
        // must match the live values.
        assertEquals(application.apiUrl + "html/help.php?id=newbie&token=" + application.token, web.getIntent().getStringExtra("url"));
        clickTile(home, AD_DAILI);
        open(home, acDailiContent.class);
    }
}

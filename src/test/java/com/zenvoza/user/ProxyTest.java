/*
 * Tests the proxy plan. Accounts outside the plan see the plan screen, where they join free after
 * five invites or by paying. Members reach the dashboard with its totals, records, notice,
 * second-level activation, withdrawal, sharing and earnings count. openDashboard goes from the
 * home screen's ad through acDailiContent, which forwards a member on and finishes, and stores the
 * notice text in a field. planOf keeps the plan screen's controller so a test can leave it for a
 * pay page and come back. Each test uses its own account so server state from one test does not
 * reach another.
 */
package com.zenvoza.user;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.zenvoza.R;
import com.zenvoza.activity.acDailiContent;
import com.zenvoza.activity.acDailiCount;
import com.zenvoza.activity.acDailiDetails;
import com.zenvoza.activity.acHome;
import com.zenvoza.activity.acSpread;
import com.zenvoza.activity.acWeb;
import com.zenvoza.utils.application;
import com.zenvoza.view.footerListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The proxy programme: joining, the dashboard with its records, withdrawal, sharing, and the earnings count. */
public class ProxyTest extends UserAppTest {

    /**
     * Set by openDashboard to the dialog text seen on arrival and read by the notice test.
     */
    private String notice;

    /** The dashboard, reached as a member through the home screen's plan ad; its notice (if shown) read and closed. */
    private Activity openDashboard(acHome home) throws Exception {
        // Clicks the view whose text contains 去看看 inside the home fragment.
        click(home.findViewById(R.id.fragment_root), "去看看");
        Activity plan = open(home, acDailiContent.class);
        // A member is forwarded, so the plan screen finishes itself.
        assertTrue(plan.isFinishing());
        Activity details = open(plan, acDailiDetails.class);
        waitUntil(() -> details.findViewById(R.id.status_root).getVisibility() == View.VISIBLE);
        notice = dialogText();
        // Closed so it is not the dialog that later assertions read.
        if (notice.startsWith("代理公告")) dialogView().findViewById(R.id.confirm).performClick();
        return details;
    }

    private static String shown(Activity a, int id) {
        return text(a.findViewById(id)).trim();
    }

    /** The plan screen of an account that isn't a member, kept with its controller for a trip to a pay page. */
    private ActivityController<acDailiContent> planOf(String kw) throws Exception {
        acHome home = startLoggedIn(kw);
        click(home.findViewById(R.id.fragment_root), "去看看");
        ActivityController<acDailiContent> ctl = openCtl(home, acDailiContent.class);
        // root becomes visible only once the screen has loaded.
        waitUntil(() -> ctl.get().findViewById(R.id.root).getVisibility() == View.VISIBLE);
        return ctl;
    }

    @Test
    public void joinsFreeAfterFiveInvites() throws Exception {
        // withInvites gives the account 5 invited users, enough for the free join.
        acHome home = withInvites("kw1381", 5);
        acDailiContent plan = openPlan(home);
        assertEquals("加入拉新激励计划", shown(plan, R.id.title));
        assertTrue(shown(plan, R.id.daili_content).startsWith("拉新激励计划\n"));
        assertEquals("直接加入，¥ 29.90", shown(plan, R.id.button));
        // button2 joins for free; after success the main button switches to entering the plan and
        // button2 is hidden.
        plan.findViewById(R.id.button2).performClick();
        waitUntil(() -> dialogText().contains("加入成功"));
        dialogView().findViewById(R.id.confirm).performClick();
        assertEquals("进入拉新激励计划", shown(plan, R.id.button));
        assertEquals(View.GONE, plan.findViewById(R.id.button2).getVisibility());
        plan.findViewById(R.id.button).performClick();
        started(plan, acDailiDetails.class);
    }

    @Test
    public void joiningNeedsInvitesOrAPaymentThatStaysUnpaid() throws Exception {
        ActivityController<acDailiContent> ctl = planOf("kw13800002");
        acDailiContent plan = ctl.get();
        plan.findViewById(R.id.button2).performClick();
        waitUntil(() -> dialogText().contains("免费加入"));
        // This account has invited 0 users; confirming goes to acSpread.
        assertEquals("提示\n免费加入需要邀请5位好友，你已邀请0位\n取消\n去邀请\n", dialogText());
        dialogView().findViewById(R.id.confirm).performClick();
        started(plan, acSpread.class);

        plan.findViewById(R.id.button).performClick();
        assertEquals("加入拉新激励计划，支付29.90元\n", text(dialogView().findViewById(R.id.top_layout)));
        clickItem((AdapterView<?>) dialogView().findViewById(R.id.listview), 1);
        Intent pay = started(plan, acWeb.class);
        // The pay URL carries the plan price of 29.90 and the ADD_DAILI attr.
        assertTrue(pay.getStringExtra("url").contains("type=alipay&channel=normal&money=29.90&attr=ADD_DAILI&"));
        leaveAndReturn(ctl);
        run(500);
        // The payment was not settled, so after returning application.daili stays 0 and the button
        // is unchanged.
        assertEquals(0, application.daili);
        assertEquals("直接加入，¥ 29.90", shown(plan, R.id.button));
        assertFalse(dialogText().contains("成功加入计划"));
    }

    @Test
    public void joinsByAPaymentTheServerSettles() throws Exception {
        ActivityController<acDailiContent> ctl = planOf("kw13800003");
        acDailiContent plan = ctl.get();
        plan.findViewById(R.id.button).performClick();
        clickItem((AdapterView<?>) dialogView().findViewById(R.id.listview), 1);
        fetch(started(plan, acWeb.class).getStringExtra("url"));
        // Marks this user's latest payment paid on the server.
        server.settleLatestPay(application.userid);

        leaveAndReturn(ctl);
        // The check on return sees the settled payment.
        waitUntil(() -> dialogText().contains("成功加入计划"));
        assertEquals(1, application.daili);
        assertEquals("进入拉新激励计划", shown(plan, R.id.button));
        // A new login reads membership from the server again, so the flag persists.
        startLoggedIn("kw13800003");
        assertEquals(1, application.daili);
    }

    @Test
    public void dashboardShowsTotalsRecordsAndNotice() throws Exception {
        // Resetting daili_gg_id makes the notice show; once it has been shown the value becomes
        // the notice's id, 1.
        application.daili_gg_id = 0;
        Activity details = openDashboard(startMember());
        assertTrue(notice, notice.startsWith("代理公告\n佣金每日结算，满10元可提取到微信或支付宝。"));
        assertEquals(1, application.daili_gg_id);
        assertEquals("拉新激励计划", shown(details, R.id.title));
        assertEquals("1", shown(details, R.id.day_regs));
        assertEquals("0.00", shown(details, R.id.day_money));
        assertEquals("1", shown(details, R.id.moon_regs));
        assertTrue(shown(details, R.id.item6).endsWith("\n一级分成（%）"));
        assertEquals("0.00", shown(details, R.id.money));
        assertEquals(View.VISIBLE, details.findViewById(R.id.daili_gg_layout).getVisibility());
        AdapterView<?> list = details.findViewById(R.id.listview);
        // Selecting row 1 scrolls so the record rows are laid out for text().
        list.setSelection(1);
        tick(100);
        String rows = text(list);
        assertTrue(rows, rows.contains("新用户注册\n") && rows.contains("0.00元\n") && rows.contains("通过你的链接注册\n"));

        // Each tap on item3 switches its label between the total and the current month.
        details.findViewById(R.id.item3).performClick();
        assertEquals("总拉新", shown(details, R.id.item3_text));
        details.findViewById(R.id.item3).performClick();
        assertEquals("本月拉新", shown(details, R.id.item3_text));
        details.findViewById(R.id.item4).performClick();
        assertEquals("总奖励", shown(details, R.id.item4_text));
        details.findViewById(R.id.item7).performClick();
        assertTrue(dialogText().contains("即成为你的二级用户"));
        dialogView().findViewById(R.id.confirm).performClick();
        // close hides the notice bar.
        details.findViewById(R.id.close).performClick();
        assertEquals(View.GONE, details.findViewById(R.id.daili_gg_layout).getVisibility());
    }

    @Test
    public void activatesTheSecondLevelOnce() throws Exception {
        Activity details = openDashboard(startMember());
        // Before activation the split is 50 / 0; afterwards it is 40 / 5.
        assertEquals("50", shown(details, R.id.prop));
        assertEquals("0", shown(details, R.id.prop_b));
        // The user has scrolled to the list's end (a further, empty page) before activating.
        footerListView list = details.findViewById(R.id.listview);
        // Loads the next page, which is empty, so the list still has one row.
        scrollToEnd(list);
        run(300);
        assertEquals(1, rows(list));
        details.findViewById(R.id.item8).performClick();
        assertTrue(dialogText().startsWith("激活二级奖励\n"));
        dialogView().findViewById(R.id.confirm).performClick();
        waitUntil(() -> shown(details, R.id.prop).equals("40"));
        assertEquals("5", shown(details, R.id.prop_b));
        assertEquals("the list reloads from its first page", 1, rows(list));
        assertTrue(dialogText().contains("激活成功"));
        dialogView().findViewById(R.id.confirm).performClick();
        // Once activated, a second tap shows no dialog.
        details.findViewById(R.id.item8).performClick();
        assertEquals("", dialogText());
    }

    @Test
    public void withdrawsOnTheCommissionPages() throws Exception {
        Activity details = openDashboard(startMember());
        details.findViewById(R.id.t_btn).performClick();
        run(100);
        assertTrue(dialogText(), dialogText().startsWith("佣金提取\n"));
        assertTrue(dialogText(), dialogText().contains("兑换软件积分 [推荐]\n") && dialogText().contains("提取到微信/支付宝\n"));
        // Item 1 is withdrawal to WeChat/Alipay, which opens the rmb page and leaves no dialog.
        clickItem((AdapterView<?>) dialogView().findViewById(R.id.listview), 1);
        Intent page = started(details, acWeb.class);
        assertEquals(application.apiUrl + "html/proxy/rmb.html?token=" + application.token, page.getStringExtra("url"));
        assertEquals("", dialogText());
    }

    @Test
    public void sharesTheLink() throws Exception {
        Activity details = openDashboard(startMember());
        details.findViewById(R.id.y_btn).performClick();
        assertTrue(dialogText().startsWith("将你的专属推广链接发送给好友"));
        // Cell 4 copies the link.
        clickItem((AdapterView<?>) dialogView().findViewById(R.id.gridview), 4);
        assertEquals("复制专属推广链接成功", toastText().trim());
        ClipboardManager cm = (ClipboardManager) details.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = cm.getPrimaryClip().getItemAt(0).getText().toString();
        // The copied text is some words, a full-width colon, then apiUrl followed by s/ and a word
        // code.
        assertTrue(copied, copied.matches(".+，.+：" + java.util.regex.Pattern.quote(application.apiUrl) + "s/\\w+"));

        // To WeChat: the screen waits (loading) until the user comes back from WeChat.
        details.findViewById(R.id.y_btn).performClick();
        clickItem((AdapterView<?>) dialogView().findViewById(R.id.gridview), 0);
        // anim is the loading indicator shown while waiting for WeChat.
        assertEquals(View.VISIBLE, dialogView().findViewById(R.id.anim).getVisibility());
    }

    @Test
    public void countsTheEarnings() throws Exception {
        Activity details = openDashboard(startMember());
        details.findViewById(R.id.count).performClick();
        Activity count = open(details, acDailiCount.class);
        waitUntil(() -> text(count.findViewById(R.id.listview)).contains("佣金"));
        assertEquals("收益统计", shown(count, R.id.title));
        String rows = text(count.findViewById(R.id.listview));
        // Four label/value pairs in fixed order.
        assertTrue(rows, rows.startsWith("今日拉新\n1\n累计拉新\n1\n今日佣金\n0.00\n累计佣金\n0.00\n"));
    }

    @Test
    public void screensOfThePlanCloseForNonMembers() throws Exception {
        acHome home = startLoggedIn("kw13800008");
        // Each screen checks membership when it opens; for an account outside the plan it shows a
        // dialog, and confirming the dialog finishes the screen.
        for (Class<? extends Activity> screen : java.util.Arrays.asList(acDailiDetails.class, acDailiCount.class)) {
            Activity a = Robolectric.buildActivity(screen, new Intent(home, screen)).setup().get();
            waitUntil(() -> dialogText().contains("你还未加入拉新激励计划"));
            dialogView().findViewById(R.id.confirm).performClick();
            assertTrue(a.isFinishing());
        }
    }
}

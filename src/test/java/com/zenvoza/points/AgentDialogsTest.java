/*
 * Walks the referral plan from start to finish. A new user asks to join and is refused with zero
 * invites. Five other new users then bind that user's id. Back as the first user, joining now
 * succeeds, the dashboard opens, the first withdrawal option launches the web page with the token,
 * and the share dialog's copy choice puts a promotion link on the clipboard.
 */
package com.zenvoza.points;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.GridView;
import android.widget.ListView;

import com.zenvoza.AppTest;
import com.zenvoza.R;
import com.zenvoza.activity.acDailiContent;
import com.zenvoza.activity.acDailiDetails;
import com.zenvoza.activity.acSpread;
import com.zenvoza.activity.acWeb;
import com.zenvoza.entity.Entity;
import com.zenvoza.photo.TaskFragment;
import com.zenvoza.utils.application;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The agent dashboard's two dialogs (ExchangeTypeDialog "佣金提取", view.ShareDialog): a user invites five
 * friends, joins the referral plan for free and opens the dashboard from the home screen's ad.
 */
public class AgentDialogsTest extends PointsTest {

    /** The home screen's task grid holds the ads; "拉新激励计划" opens the plan's screen. */
    private Activity openPlan() throws Exception {
        // grid stays null if no TaskFragment is attached, and the loop below then throws a
        // NullPointerException.
        GridView grid = null;
        for (Fragment f : home.getSupportFragmentManager().getFragments())
            if (f instanceof TaskFragment) grid = f.getView().findViewById(R.id.gridview);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Ads are matched by the adapter item's title; only that row's own button is clicked.
            if (((Entity.itemData) grid.getAdapter().getItem(i)).title.equals("拉新激励计划")) {
                row(grid, i).findViewById(R.id.button).performClick();
                Activity plan = open(home, acDailiContent.class);
                waitUntil(() -> plan.findViewById(R.id.button2).isShown());
                return plan;
            }
        }
        throw new AssertionError("no ad 拉新激励计划");
    }

    @Test
    public void withdrawChoiceAndPromoShare() throws Exception {
        // The agent's kwai id and user id are saved now, because each later userCenter login
        // overwrites application.userid.
        String agentUser = newKwai();
        userCenter(agentUser);
        String agentId = application.userid;
        // The task tab must be shown so that TaskFragment and its grid exist.
        home.findViewById(R.id.navi_task).performClick();
        Activity plan = openPlan();
        plan.findViewById(R.id.button2).performClick();
        // With no invites yet, joining is refused and the dialog counts 0 invited.
        waitFor(AppTest::dialogText, "免费加入需要邀请5位好友，你已邀请0位");
        clickInDialog(R.id.confirm);
        open(plan, acSpread.class);

        // Each pass logs in a new user and binds the agent's id; waiting for the success toast
        // makes every bind finish before the next login.
        for (int i = 0; i < 5; i++) {
            userCenter(newKwai());
            type(home.findViewById(R.id.editText), agentId);
            home.findViewById(R.id.binding_button).performClick();
            waitFor(AppTest::toastText, "领取成功");
        }

        // Logs the agent back in, so the join request now sees the five invites.
        startLoggedIn(agentUser);
        plan = openPlan();
        plan.findViewById(R.id.button2).performClick();
        waitFor(AppTest::dialogText, "加入成功，欢迎加入拉新激励计划");
        clickInDialog(R.id.confirm);
        plan.findViewById(R.id.button).performClick();
        Activity details = open(plan, acDailiDetails.class);
        run(500);

        details.findViewById(R.id.t_btn).performClick();
        waitFor(AppTest::dialogText, "佣金提取");
        assertTrue(dialogText().contains("兑换软件积分 [推荐]") && dialogText().contains("提取到微信/支付宝"));
        ListView ways = latestDialog().findViewById(R.id.listview);
        // Position 0 is the first option; it must start acWeb with a url built from apiUrl and the
        // agent's token.
        ways.performItemClick(row(ways, 0), 0, 0);
        Intent web = shadowOf(details).getNextStartedActivity();
        assertEquals(acWeb.class.getName(), web.getComponent().getClassName());
        assertEquals(application.apiUrl + "html/proxy/money.html?token=" + application.token, web.getStringExtra("url"));

        details.findViewById(R.id.y_btn).performClick();
        waitFor(AppTest::dialogText, "将你的专属推广链接发送给好友，对方注册后即可成为你的下级");
        // Share choice 4 is the copy entry, as in the other link-copy tests.
        pickShare(4);
        waitFor(AppTest::toastText, "复制专属推广链接成功");
        ClipboardManager clip = (ClipboardManager) details.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clip.getPrimaryClip().getItemAt(0).getText().toString();
        // The pattern is any text, a full-width comma, more text, a full-width colon, then apiUrl
        // followed by "s/" and a word-character code.
        assertTrue(copied, copied.matches(".+，.+：" + application.apiUrl + "s/\\w+"));
    }
}

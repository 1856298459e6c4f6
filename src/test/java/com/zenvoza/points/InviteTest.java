/*
 * Tests invites from both sides. A friend who types the inviter's id in the user center's gift box
 * gets 300 points and the box hides. The inviter's invite screen then shows one invite, 50 points
 * and the friend's name. Bad ids are refused and the box stays, an empty list reply is reported as
 * a failure, and the invite link can be copied.
 */
package com.zenvoza.points;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvoza.AppTest;
import com.zenvoza.R;
import com.zenvoza.activity.acSpread;
import com.zenvoza.utils.application;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** acSpread, "邀请好友": invite counts, the invited users, sharing the invite link; binding an inviter in the user center. */
public class InviteTest extends PointsTest {

    private Activity openInvite() throws Exception {
        Activity mian = openFreePoints();
        rowButton(mian, 2).performClick();
        Activity spread = open(mian, acSpread.class);
        // Lets the counts and the list load before the caller reads them.
        run(300);
        return spread;
    }

    @Test
    public void anEmptyListReplyIsToldAsAFailure() throws Exception {
        userCenter(newKwai());
        Activity mian = openFreePoints();
        // The free-points screen is already loaded, so only requests made after this point get
        // empty replies.
        application.apiUrl = emptyReplies();
        rowButton(mian, 2).performClick();
        open(mian, acSpread.class);
        waitFor(AppTest::toastText, "解析列表数据失败");
    }

    /** A new user types the inviter's ID in the user center's gift box. */
    private void bindInviter(String id) throws Exception {
        type(home.findViewById(R.id.editText), id);
        home.findViewById(R.id.binding_button).performClick();
    }

    @Test
    public void invitedFriendShowsInInviteCountsAndList() throws Exception {
        String inviterUser = newKwai();
        userCenter(inviterUser);
        // The inviter's id is saved before the next login replaces application.userid.
        String inviterId = application.userid;

        userCenter(newKwai());
        // The friend's username is what the inviter's list must show in its first row.
        String friend = application.username;
        assertEquals(View.VISIBLE, home.findViewById(R.id.binding_layout).getVisibility());
        bindInviter(inviterId);
        waitFor(AppTest::toastText, "领取成功，获得300积分");
        // A successful bind hides the gift box, so a user binds an inviter only once.
        assertEquals(View.GONE, home.findViewById(R.id.binding_layout).getVisibility());
        // 100 starting points plus the 300-point gift.
        assertPointsShown(400);

        userCenter(inviterUser);
        Activity spread = openInvite();
        assertEquals("1", ((TextView) spread.findViewById(R.id.reg_num)).getText().toString());
        assertEquals("50", ((TextView) spread.findViewById(R.id.spread_money)).getText().toString());
        View friendRow = row((ListView) spread.findViewById(R.id.listview), 0);
        assertEquals(friend, ((TextView) friendRow.findViewById(R.id.title)).getText().toString());
        assertTrue(((TextView) spread.findViewById(R.id.spread_content)).getText().toString().contains("每邀请一位好友注册，你获得50积分"));
    }

    @Test
    public void bindingAnInviterIsChecked() throws Exception {
        userCenter(newKwai());
        // Three refusals in turn: "12" is refused by the format check, the user's own id is
        // refused, and an unknown id is refused.
        bindInviter("12");
        waitFor(AppTest::toastText, "请输入正确的朋友ID");
        bindInviter(application.userid);
        waitFor(AppTest::toastText, "不能填写自己的ID");
        bindInviter("99999");
        waitFor(AppTest::toastText, "该用户ID不存在，请检查后再试");
        // None of the refusals hides the box or changes the 100 points.
        assertEquals(View.VISIBLE, home.findViewById(R.id.binding_layout).getVisibility());
        assertPointsShown(100);
    }

    @Test
    public void shareInviteLinkByCopy() throws Exception {
        userCenter(newKwai());
        Activity spread = openInvite();
        spread.findViewById(R.id.button1).performClick();
        pickShare(4);
        waitFor(AppTest::dialogText, "复制邀请链接成功，好友通过你的链接使用软件，你将获得积分奖励");
        ClipboardManager clip = (ClipboardManager) spread.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clip.getPrimaryClip().getItemAt(0).getText().toString();
        // The same link shape as the other copy tests: text, a full-width comma, text, a
        // full-width colon, then apiUrl, "s/" and a code.
        assertTrue(copied, copied.matches(".+，.+：" + application.apiUrl + "s/\\w+"));
    }
}

/*
 * Tests the free-points screen by row index: row 0 signs in by sharing, row 1 is the timed gift,
 * row 2 opens invites and row 3 binds a phone. Every test starts from a new account with 100
 * points, so the balances expected are 100 plus the reward: 10 for sign-in, 5 for the gift and 30
 * for the phone.
 */
package com.zenvoza.points;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Button;

import com.zenvoza.AppTest;
import com.zenvoza.R;
import com.zenvoza.activity.acPhone;
import com.zenvoza.activity.acSpread;
import com.zenvoza.utils.application;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** acMian, "免费积分": daily sign-in by sharing, the timed gift, invite and bind phone. */
public class FreePointsTest extends PointsTest {

    @Test
    public void signInBySharingToWeChatFriends() throws Exception {
        userCenter(newKwai());
        Activity mian = openFreePoints();
        rowButton(mian, 0).performClick();
        // Share choices 0 and 1 need the sharing app's answer, passed as a result code, before the
        // sign-in is sent; 0 is success.
        pickShare(0);
        weChatAnswers(0);
        waitFor(AppTest::dialogText, "签到成功，获得10积分");
        assertPointsShown(110);
    }

    @Test
    public void signInBySharingToQq() throws Exception {
        userCenter(newKwai());
        Activity mian = openFreePoints();
        rowButton(mian, 0).performClick();
        // Choice 2 signs in with no answer step.
        pickShare(2);
        waitFor(AppTest::dialogText, "签到成功，获得10积分");
        assertPointsShown(110);
    }

    @Test
    public void secondSignInTheSameDayBringsNoPoints() throws Exception {
        userCenter(newKwai());
        Activity mian = openFreePoints();
        rowButton(mian, 0).performClick();
        pickShare(1);
        weChatAnswers(0);
        waitFor(AppTest::dialogText, "签到成功");
        clickInDialog(R.id.confirm);
        // The second same-day press is refused by toast, and the balance stays at 110.
        rowButton(mian, 0).performClick();
        pickShare(3);
        waitFor(AppTest::toastText, "今天已经签到过了，明天再来吧");
        assertPointsShown(110);
    }

    @Test
    public void cancelledShareSignsNothing() throws Exception {
        userCenter(newKwai());
        Activity mian = openFreePoints();
        rowButton(mian, 0).performClick();
        pickShare(0);
        assertTrue(latestDialog().isShowing());
        // An answer of -2 closes the share dialog without any request: no toast, balance still
        // 100.
        weChatAnswers(-2);
        run(300);
        assertFalse(latestDialog().isShowing());
        assertEquals("", toastText());
        assertPointsShown(100);
    }

    @Test
    public void copyShareLink() throws Exception {
        userCenter(newKwai());
        Activity mian = openFreePoints();
        rowButton(mian, 0).performClick();
        pickShare(4);
        waitFor(AppTest::dialogText, "复制链接成功，好友通过你的链接下载APP，你将获得积分奖励");
        ClipboardManager clip = (ClipboardManager) mian.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clip.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.matches(".+，.+：" + application.apiUrl + "s/\\w+"));
    }

    @Test
    public void claimTimedGiftThenWait() throws Exception {
        userCenter(newKwai());
        Activity mian = openFreePoints();
        // The gift button is enabled only once the screen has loaded its state.
        waitUntil(() -> rowButton(mian, 1).isEnabled());
        assertEquals("领取", rowButton(mian, 1).getText().toString());
        rowButton(mian, 1).performClick();
        waitFor(AppTest::dialogText, "领取成功，获得5积分");
        Button gift = rowButton(mian, 1);
        assertFalse(gift.isEnabled());
        // After a claim, the button shows a one-hour wait and is disabled.
        assertEquals("1小时0分后", gift.getText().toString());
        clickInDialog(R.id.confirm);
        assertPointsShown(105);
        // Coming back later: the gift row tells the wait and can't be pressed.
        mian.findViewById(R.id.exit_layout).performClick();
        Activity again = openFreePoints();
        // On return, the text shows either the minutes and seconds left or still the full hour,
        // depending on how much time has passed.
        waitUntil(() -> rowButton(again, 1).getText().toString().matches("\\d+分\\d+秒后|1小时0分后"));
        assertFalse(rowButton(again, 1).isEnabled());
    }

    @Test
    public void timedGiftThatCanNotBeReachedLeavesTheScreenUsable() throws Exception {
        userCenter(newKwai());
        Activity mian = openFreePoints();
        waitUntil(() -> rowButton(mian, 1).isEnabled());
        // Pointing the API at an unreachable address makes the claim fail; the toast carries code
        // -1 and no result dialog stays open.
        application.apiUrl = unreachable();
        rowButton(mian, 1).performClick();
        waitFor(AppTest::toastText, "领取失败，请再试一次(-1)");
        assertFalse(latestDialog().isShowing());
    }

    @Test
    public void inviteOpensInviteScreen() throws Exception {
        userCenter(newKwai());
        Activity mian = openFreePoints();
        rowButton(mian, 2).performClick();
        Activity spread = open(mian, acSpread.class);
        assertTrue(text(spread.getWindow().getDecorView()).contains("邀请好友"));
    }

    @Test
    public void bindPhone() throws Exception {
        userCenter(newKwai());
        Activity mian = openFreePoints();
        assertEquals("绑定", rowButton(mian, 3).getText().toString());
        rowButton(mian, 3).performClick();
        Activity phone = open(mian, acPhone.class);
        // This gives an 11-digit number when nanoTime is not negative. For example, nanoTime % 1e9
        // = 123456789 gives 1123456789 / 10 = 112345678, so the number is "13112345678".
        String number = "13" + (System.nanoTime() % 1000000000L + 1000000000L) / 10;
        type(phone.findViewById(R.id.phone), number);
        phone.findViewById(R.id.getCode).performClick();
        // Polls until the server has issued a code for this number, then types it in.
        waitUntil(() -> server.smsCodeFor(number) != null);
        type(phone.findViewById(R.id.code), server.smsCodeFor(number));
        phone.findViewById(R.id.button).performClick();
        waitFor(AppTest::toastText, "绑定成功，获得30积分");
        // Success closes the phone screen and adds 30 points, for a balance of 130.
        assertTrue(phone.isFinishing());
        assertPointsShown(130);
        mian.findViewById(R.id.exit_layout).performClick();
        Activity again = openFreePoints();
        // When the screen is reopened, the row shows the bound state and its button is disabled.
        assertEquals("已绑定", rowButton(again, 3).getText().toString());
        assertFalse(rowButton(again, 3).isEnabled());
    }
}

/*
 * Tests the points treasure draw reached from the welfare tab: each test logs in a fresh user,
 * opens the round screen and joins through the count dialog, at 10 points per entry. Helpers read
 * labels by id, parse the progress line into taken and total counts, open the join dialog and
 * confirm a join by its toast. Earlier tests only need some entries to be left open, while d_
 * joins every remaining entry so the draw happens. It also keeps a second, stale screen of the
 * same round to show that joining from it is refused.
 */
package com.zenvoza.points;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.zenvoza.AppTest;
import com.zenvoza.R;
import com.zenvoza.activity.acTreasure;
import com.zenvoza.activity.acUserTreasure;
import com.zenvoza.utils.application;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * acTreasure "积分夺宝" (from the 福利 tab), TreasureAddDialog, acUserTreasure. The stand-in keeps one round
 * open until it is full, so the tests run in name order: the round fills up in the last one.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TreasureTest extends PointsTest {

    private Activity openTreasure() throws Exception {
        Activity t = openWelfare("积分夺宝，人满即开", acTreasure.class);
        // Waits for the round text loaded from the server, so progress() is not parsed against a
        // label that has not filled in yet.
        waitUntil(() -> shown(t, R.id.treasure_content).startsWith("人满即开"));
        return t;
    }

    private static String shown(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String shown(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** Entries taken so far, from "人满即开，当前进度：c/p。参与1次需要M积分". */
    private static int[] progress(Activity t) {
        // Only a cost of 10 points matches; e.g. a label with progress 37/100 gives {37, 100}.
        Matcher m = Pattern.compile("人满即开，当前进度：(\\d+)/(\\d+)。参与1次需要10积分").matcher(shown(t, R.id.treasure_content));
        // The label itself is the failure message, so a changed format shows what was on screen.
        assertTrue(shown(t, R.id.treasure_content), m.matches());
        return new int[]{Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
    }

    private static Dialog joinDialog(Activity t) throws Exception {
        t.findViewById(R.id.treasure_button).performClick();
        // Waits for a dialog that contains the jia view, so an older dialog still recorded as
        // latest is not taken.
        waitUntil(() -> latestDialog().isShowing() && latestDialog().findViewById(R.id.jia) != null);
        return latestDialog();
    }

    /** Joins with the given count and waits for the screen to show the reloaded round. */
    private static void join(Activity t, int count) throws Exception {
        Dialog d = joinDialog(t);
        // The dialog starts at 1, so count-1 taps on jia reach count; e.g. 3 entries take two
        // taps.
        for (int i = 1; i < count; i++) d.findViewById(R.id.jia).performClick();
        // Cost is count*10: for 2 entries the label must read 参与2次需要20积分.
        assertEquals("参与" + count + "次需要" + count * 10 + "积分", shown(d, R.id.money));
        d.findViewById(R.id.button).performClick();
        waitFor(AppTest::toastText, "参与成功，消耗" + count * 10 + "积分");
        // A successful join closes the dialog itself.
        assertFalse(d.isShowing());
    }

    @Test
    public void a_currentRoundAndJoiningWithPoints() throws Exception {
        userCenter(newKwai());
        Activity t = openTreasure();
        assertTrue(shown(t, R.id.treasure_title).matches("第\\d+期 100积分宝箱"));
        assertEquals("参与1次需要10积分", shown(t, R.id.text1));
        assertEquals("你还未参与本期的宝箱", shown(t, R.id.text2));
        assertEquals("立即参与", shown(t, R.id.treasure_button));
        // Progress is compared relative to this value because earlier users in the run may already
        // hold entries.
        int before = progress(t)[0];

        join(t, 2);
        waitUntil(() -> shown(t, R.id.text2).equals("您本期已参与2次"));
        assertEquals(before + 2, progress(t)[0]);
        assertEquals("继续参与", shown(t, R.id.treasure_button));
        ListView people = t.findViewById(R.id.listview);
        // The user's own row is the last data row, found by skipping the footer views from the
        // end.
        View mine = row(people, people.getCount() - people.getFooterViewsCount() - 1);
        assertEquals(application.username, ((TextView) mine.findViewById(R.id.title)).getText().toString());
        assertEquals("参与2次", ((TextView) mine.findViewById(R.id.sub_title)).getText().toString());
        // A fresh user starts with 100 points (as b_ checks), so 2 entries leave 100 - 20 = 80.
        assertPointsShown(80);
    }

    @Test
    public void b_entryCountIsChecked() throws Exception {
        userCenter(newKwai());
        Activity t = openTreasure();
        // Entries still open, e.g. 63 when the total is 100 and 37 are taken; the count field is
        // capped at this.
        int open = progress(t)[1] - progress(t)[0];
        Dialog d = joinDialog(t);
        EditText count = d.findViewById(R.id.editText);
        // Decreasing from 1 is refused, so the field stays at 1.
        d.findViewById(R.id.jian).performClick();
        assertEquals("1", count.getText().toString());
        type(count, "");
        // An empty field puts a prompt in the cost label instead of a price, and confirming then
        // only shows an error toast.
        assertEquals("请输入正确的次数，最小需要参与1次", shown(d, R.id.money));
        d.findViewById(R.id.button).performClick();
        waitFor(AppTest::toastText, "请输入正确的参与次数");
        // 0 is raised to 1 and 99 is cut to the open count, so the field never holds a value
        // outside 1..open.
        type(count, "0");
        assertEquals("1", count.getText().toString());
        type(count, "99");
        assertEquals(Integer.toString(open), count.getText().toString());
        assertEquals("参与" + open + "次需要" + open * 10 + "积分", shown(d, R.id.money));
        // Increasing at the cap leaves the count unchanged.
        d.findViewById(R.id.jia).performClick();
        assertEquals(Integer.toString(open), count.getText().toString());
        assertTrue(d.isShowing());
        // Nothing was joined, so the balance is still the starting 100.
        assertPointsShown(100);
    }

    @Test
    public void c_myTreasureRecords() throws Exception {
        userCenter(newKwai());
        Activity t = openTreasure();
        String round = shown(t, R.id.treasure_title);
        join(t, 1);
        ((ViewGroup) t.findViewById(R.id.right_layout)).getChildAt(0).performClick();
        // Tapping the first child of the right header layout starts the user's records screen.
        Activity records = open(t, acUserTreasure.class);
        View first = row((ListView) records.findViewById(R.id.listview), 0);
        // The newest record comes first and carries the round title exactly as the round screen
        // showed it.
        assertEquals(round, ((TextView) first.findViewById(R.id.title)).getText().toString());
        assertEquals("参与1次，消耗10积分", ((TextView) first.findViewById(R.id.content)).getText().toString());
        assertEquals("等待开奖", ((TextView) first.findViewById(R.id.status)).getText().toString());
    }

    /** One user fills the round in a second screen while the first still shows it open. */
    @Test
    public void d_fullRoundShowsWinnerAndCountdown() throws Exception {
        userCenter(newKwai());
        // Two screens of the same round: stale keeps showing it open while t joins.
        Activity stale = openTreasure();
        Activity t = openTreasure();
        int[] p = progress(t);
        // Joins exactly the remaining entries, which fills the round and makes the server draw it.
        join(t, p[1] - p[0]);
        waitUntil(() -> shown(t, R.id.treasure_button).equals("等待下一期"));
        assertFalse(t.findViewById(R.id.treasure_button).isEnabled());
        assertEquals(View.VISIBLE, t.findViewById(R.id.treasure_tips_layout).getVisibility());
        String winner = shown(t, R.id.treasure_username);
        assertEquals("获得100积分宝箱", shown(t, R.id.treasure_money));
        ListView people = t.findViewById(R.id.listview);
        // Once the round is drawn, the participant list holds nothing but its header and footer
        // views.
        assertEquals(0, people.getCount() - people.getHeaderViewsCount() - people.getFooterViewsCount());
        String first = shown(t, R.id.dao_time);
        // The countdown shows under a minute in fixed-width HH:MM:SS form.
        assertTrue(first, first.matches("00:00:[0-5]\\d"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Advancing the main looper 3 seconds must lower the countdown; comparing strings works
        // because the format has fixed width.
        assertTrue(shown(t, R.id.dao_time).compareTo(first) < 0);

        // My records tell whether I won and who did.
        ((ViewGroup) t.findViewById(R.id.right_layout)).getChildAt(0).performClick();
        Activity records = open(t, acUserTreasure.class);
        ListView list = records.findViewById(R.id.listview);
        View drawn = row(list, 0);
        // The record's status depends on whether this user is the drawn winner.
        assertEquals(winner.equals(application.username) ? "已中奖" : "未中奖", ((TextView) drawn.findViewById(R.id.status)).getText().toString());
        list.performItemClick(drawn, 0, 0);
        waitFor(AppTest::dialogText, "该期获奖用户 [ " + winner + " ]");

        // The screen that still shows the round open can't join it any more.
        Dialog d = joinDialog(stale);
        // Joining from the stale screen is refused by the server, and the dialog stays open.
        d.findViewById(R.id.button).performClick();
        waitFor(AppTest::toastText, "本期宝箱已结束，请刷新后参与下一期");
        assertTrue(d.isShowing());

        // Leaving the screen stops its countdown.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(t);
        String left = shown(t, R.id.dao_time);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(left, shown(t, R.id.dao_time));
    }
}

/*
 * Tests the live-room previews and the points records, both reached from the user tab's grids.
 * Helpers drive the add form's pickers: the label comes back from acLiveLabels by a result handed
 * on by hand, while time and duration are picked in dialogs. The tests check paging of 30 rows a
 * page, the prices the form works out from the chosen hours and the form's checks. Previews from
 * other users are posted straight to the server with post(). Records come from the invite rewards
 * made by invite().
 */
package com.zenvoza.orders;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvoza.R;
import com.zenvoza.activity.acHome;
import com.zenvoza.activity.acLive;
import com.zenvoza.activity.acLiveAdd;
import com.zenvoza.activity.acLiveLabels;
import com.zenvoza.activity.acRecord;
import com.zenvoza.utils.application;
import com.zenvoza.view.footerListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Live-room previews (acLive, acLiveAdd, acLiveLabels) and the points records (acRecord). */
public class LiveAndRecordTest extends OrdersTest {

    private Activity openLive(acHome home) throws Exception {
        // Previews are the second row, index 1, of the user tab's second grid.
        return openUserMenu(home, R.id.grigview2, 1, acLive.class);
    }

    private static String shown(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** In the add form, the user picks a label on acLiveLabels and gets it back. */
    private void pickLabel(Activity add, String label) throws Exception {
        // Tapping the label row opens acLiveLabels; tapping a label there closes it with a result.
        add.findViewById(R.id.label_layout).performClick();
        Activity labels = open(add, acLiveLabels.class);
        viewWithText(labels.findViewById(R.id.labels), label).performClick();
        assertTrue(labels.isFinishing());
        // The label's result is handed to the form by hand, since Robolectric does not pass
        // results between activities.
        shadowOf(add).receiveResult(labels.getIntent(), shadowOf(labels).getResultCode(), shadowOf(labels).getResultIntent());
    }

    /** In the add form, the user sets a start time in the time picker (hour -1: keeps the time it opens with, now). */
    private static void pickTime(Activity add, int hour, int minute) {
        add.findViewById(R.id.start_layout).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // With hour -1 the picker keeps the time it opened with, the current time, so the form
        // gets a start time that isn't past.
        if (hour >= 0) picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** In the add form, the user picks a duration (index 0 = 1 hour). */
    private static void pickHours(Activity add, int index) {
        add.findViewById(R.id.live_layout).performClick();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // The item click uses the position as the id too; index n stands for n + 1 hours.
        list.getListView().performItemClick(null, index, index);
    }

    /** The previews of all users, newest first, 30 a page; a pull-down reloads the first page. */
    @Test
    public void livePreviewsPagingAndRefresh() throws Exception {
        acHome home = startLoggedIn(newKwai());
        long now = System.currentTimeMillis() / 1000;
        // Seven other users post five previews each, 35 in all, and all start now.
        for (int u = 0; u < 7; u++) {
            String token = otherUser(newKwai(), "");
            for (int i = 0; i < 5; i++) {
                assertTrue(post("myuser.php", "id", "addLive", "user_sign", "预告" + u + "-" + i, "type", "1", "start_time", Long.toString(now),
                        "live_time", "1", "label", "闲聊", "ispush", "0", "token", token).get("msg").getAsBoolean());
            }
        }
        footerListView list = openLive(home).findViewById(R.id.listview);
        waitUntil(() -> rows(list) == 30);
        // The newest preview, the last post of the last user, heads the list.
        assertTrue(text(list.getChildAt(0)), text(list.getChildAt(0)).contains("预告6-4\n"));
        assertTrue(text(list.getChildAt(0)).contains("观看直播"));
        scrollToEnd(list);
        // Scrolling to the end loads the remaining five previews past the first 30.
        waitUntil(() -> rows(list) > 30);
        pullDown(list);
        // A pull-down drops the extra rows and loads only the first page again.
        waitUntil(() -> rows(list) == 30);
    }

    /** Add a preview: intro, label (acLiveLabels), time, hours with their price, push; it then heads the list. */
    @Test
    public void addLivePreview() throws Exception {
        acHome home = startLoggedIn(newKwai());
        Activity live = openLive(home);
        live.findViewById(R.id.add_button).performClick();
        Activity add = open(live, acLiveAdd.class);
        ((EditText) add.findViewById(R.id.user_sign)).setText("周末户外直播\n一起看日出");
        pickLabel(add, "户外探险");
        assertEquals("户外探险", shown(add, R.id.label));
        pickTime(add, -1, 0);
        assertTrue(shown(add, R.id.start_time), shown(add, R.id.start_time).matches("\\d{1,2}:\\d{1,2}"));
        pickHours(add, 1);
        assertEquals("2小时", shown(add, R.id.live_time));
        // Index 1 is two hours: 20 points an hour makes 40, and pushing costs 30 an hour, making
        // 60.
        assertEquals("40", shown(add, R.id.money));
        assertEquals("60", shown(add, R.id.push_money));
        add.findViewById(R.id.check).performClick();
        add.findViewById(R.id.button).performClick();
        // With the push box checked the cost is 40 + 60 = 100 points, the amount the dialog names.
        waitUntil(() -> dialogText().contains("直播预告添加成功，消耗100积分"));
        clickDialog("确定");
        assertTrue(add.isFinishing());

        live = openLive(home);
        footerListView list = live.findViewById(R.id.listview);
        waitUntil(() -> rows(list) > 0);
        assertTrue(text(list.getChildAt(0)), text(list.getChildAt(0)).contains("户外探险\n周末户外直播 一起看日出\n"));
    }

    /** The add form's checks: intro, label and time are required, the time can't be past; too few points offers a top-up. */
    @Test
    public void addLiveChecks() throws Exception {
        acHome home = startLoggedIn(newKwai());
        Activity live = openLive(home);
        live.findViewById(R.id.add_button).performClick();
        Activity add = open(live, acLiveAdd.class);
        add.findViewById(R.id.button).performClick();
        assertEquals("请输入直播介绍\n", toastText());
        ((EditText) add.findViewById(R.id.user_sign)).setText("今晚聊天");
        add.findViewById(R.id.button).performClick();
        assertEquals("请选择直播类型标签\n", toastText());
        pickLabel(add, "闲聊");
        add.findViewById(R.id.button).performClick();
        assertEquals("请选择直播开始的时间\n", toastText());
        Calendar now = Calendar.getInstance();
        // At midnight hour - 1 would be -1, which pickTime takes as keep now, so the past-time
        // check is only tried after midnight.
        if (now.get(Calendar.HOUR_OF_DAY) > 0) {
            pickTime(add, now.get(Calendar.HOUR_OF_DAY) - 1, 0);
            assertEquals("开播时间不能小于当前的时间\n", toastText());
            // A refused time leaves the field on its 请选择 placeholder.
            assertEquals("请选择", shown(add, R.id.start_time).substring(0, 3));
        }
        pickTime(add, -1, 0);
        pickHours(add, 11);
        add.findViewById(R.id.check).performClick();
        // Index 11 is twelve hours: 12 × 20 = 240, plus 12 × 30 = 360 for the push.
        assertEquals("240", shown(add, R.id.money));
        assertEquals("360", shown(add, R.id.push_money));
        add.findViewById(R.id.button).performClick();
        // 240 + 360 = 600 points against the new account's 100 leaves 500 short, and the form
        // offers a top-up instead.
        waitUntil(() -> dialogText().contains("您的剩余积分不够，还差500积分，建议赞助平台，可获得1000积分，赞助10元"));
    }

    /** The points records, newest first, 30 a page; a pull-down reloads the first page. */
    @Test
    public void pointRecordsPagingAndRefresh() throws Exception {
        acHome home = startLoggedIn(newKwai());
        // 31 invite rewards and the new-user reward make 32 records.
        invite(31);
        footerListView list = openUserMenu(home, R.id.grigview1, 1, acRecord.class).findViewById(R.id.listview);
        waitUntil(() -> rows(list) == 30);
        assertTrue(text(list.getChildAt(0)), text(list.getChildAt(0)).contains("邀请好友奖励"));
        assertTrue(text(list.getChildAt(0)).contains("+50"));
        scrollToEnd(list);
        // The second page adds the last two records, for 32 rows.
        waitUntil(() -> rows(list) == 32);
        list.setSelection(31);
        run(100);
        // The oldest record, the new-user reward, sits last, at position 31.
        assertTrue(text(list), text(list).contains("新用户奖励\n+100\n验证账号赠送积分"));
        pullDown(list);
        waitUntil(() -> rows(list) == 30);
    }
}

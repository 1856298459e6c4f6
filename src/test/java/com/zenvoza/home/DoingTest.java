/*
 * Tests the home screen's in-progress tab and the publish screen against the local server, tapping
 * rows by their text and checking the intent each tap starts. With an account, an in-progress row
 * opens acTreasure with that row's images. Without one, a toast appears and nothing opens. The
 * publish test checks the listed task types and where each kind of task leads: account tasks go
 * straight to acHSubscribe with the account as photoId, work tasks go first to acKwaiPhoto, a VIP
 * task at level 0 brings a prompt, and the banner has its own target.
 */
package com.zenvoza.home;

import android.content.Intent;
import android.widget.ListView;

import com.zenvoza.R;
import com.zenvoza.activity.acExChange;
import com.zenvoza.activity.acHSubscribe;
import com.zenvoza.activity.acHome;
import com.zenvoza.activity.acKwaiPhoto;
import com.zenvoza.activity.acNewTask;
import com.zenvoza.activity.acTreasure;
import com.zenvoza.utils.application;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** DoingFragment (the in-progress tab) and acNewTask (publish a task): their lists and opening an entry. */
public class DoingTest extends HomeBase {

    @Test
    public void inProgressListOpensAnActivity() throws Exception {
        acHome home = startLoggedIn(newKwai());
        tab(home, R.id.navi_doing);
        ListView list = home.findViewById(R.id.listview);
        // getCount is compared directly, so this holds only while the list has no header or
        // footer; rows() would unwrap one.
        assertEquals(application.doingData.size(), list.getAdapter().getCount());
        assertEquals("积分夺宝，人满即开\n长期有效\n", text(row(list, 0)));
        tapRow(list, "积分夺宝，人满即开");
        // open() fails unless acTreasure is the next activity home started.
        acTreasure treasure = (acTreasure) open(home, acTreasure.class);
        assertEquals(application.doingData.get(0).images, treasure.getIntent().getStringExtra("doing_images"));
    }

    @Test
    public void inProgressNeedsTheAccount() throws Exception {
        acHome home = startApp();
        tab(home, R.id.navi_doing);
        tapRow(home.findViewById(R.id.listview), "积分夺宝，人满即开");
        assertEquals("老铁，请先登录账号~\n", toastText());
        // Null means the row tap started no activity at all.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void publishListsTheTaskTypesAndOpensOne() throws Exception {
        acHome home = startLoggedIn(newKwai());
        click(home, "发布任务");
        acNewTask publish = (acNewTask) open(home, acNewTask.class);
        String shown = screenText(publish);
        assertTrue(shown, shown.contains("作品互动\n作品点赞\n作品评论\n关注用户\n"));
        assertTrue(shown, shown.contains("VIP专区\n极速涨粉\n作品播放\n"));
        // a task on the account itself
        tapRow(publish.getWindow().getDecorView(), "关注用户");
        Intent follow = shadowOf(publish).getNextStartedActivity();
        assertEquals(acHSubscribe.class.getName(), follow.getComponent().getClassName());
        // The expected sid values, 14 here and 11 for the like task below, must match what
        // acNewTask puts in each intent.
        assertEquals("14", follow.getStringExtra("sid"));
        assertEquals(application.kwaiuser, follow.getStringExtra("photoId"));
        // a task on one of its works: first pick the work
        tapRow(publish.getWindow().getDecorView(), "作品点赞");
        Intent like = shadowOf(publish).getNextStartedActivity();
        assertEquals(acKwaiPhoto.class.getName(), like.getComponent().getClassName());
        assertEquals("11", like.getStringExtra("sid"));
        // a VIP task at level 0, by the privileges acHome loaded
        tapRow(publish.getWindow().getDecorView(), "极速涨粉");
        // Each getNextStartedActivity call consumes one intent, so the banner check below sees
        // only the banner's intent; the prompt is closed with its confirm button first.
        assertTrue(dialogText(), dialogText().contains("该任务是VIP专属任务"));
        clickInDialog("确定");
        // the banner ad
        publish.findViewById(R.id.top_images).performClick();
        assertEquals(acExChange.class.getName(), shadowOf(publish).getNextStartedActivity().getComponent().getClassName());
    }
}

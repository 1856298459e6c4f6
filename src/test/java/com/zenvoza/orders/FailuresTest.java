/*
 * Tests what the order screens do when the server can't be reached or has nothing to show. The
 * first test points the static apiUrl at an unreachable server, checks the records screen's dialog
 * and the order form's toast, and restores the address in finally. The second places a comment
 * order that nobody has done, then follows it from the user's task list to the comments screen.
 */
package com.zenvoza.orders;

import android.app.Activity;
import android.content.Intent;

import com.zenvoza.R;
import com.zenvoza.activity.acCheckComm;
import com.zenvoza.activity.acHSubscribe;
import com.zenvoza.activity.acHome;
import com.zenvoza.activity.acPhoto;
import com.zenvoza.activity.acRecord;
import com.zenvoza.photo.PhotoShareFragment;
import com.zenvoza.utils.application;
import com.zenvoza.view.footerListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** What the order screens show when the server can't be reached or has nothing to show. */
public class FailuresTest extends OrdersTest {

    /** With the server unreachable, the records screen says so and closes; the order form toasts and closes. */
    @Test
    public void serverUnreachable() throws Exception {
        acHome home = startLoggedIn(newKwai());
        String api = application.apiUrl;
        application.apiUrl = unreachable();
        try {
            // The records screen is the second row of the user tab's first grid, at index 1.
            Activity records = openUserMenu(home, R.id.grigview1, 1, acRecord.class);
            waitUntil(() -> dialogText().contains("获取数据失败,请检查网络连接。(-1)"));
            // Confirming the failure dialog closes the records screen; it has nothing it could
            // show.
            clickDialog("确认");
            assertTrue(records.isFinishing());

            // The form is started directly with the extras it reads: title, sid, photoId and the
            // photo's image path.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), acHSubscribe.class)
                    .putExtra("title", "作品评论").putExtra("sid", "13").putExtra("photoId", "5000000001").putExtra("photoImages", "img/photo_5000000001.png");
            Activity form = Robolectric.buildActivity(acHSubscribe.class, intent).setup().get();
            waitUntil(form::isFinishing);
            // The form puts the exception's class name in the toast, so ConnectException shows
            // that no connection was made.
            assertTrue(toastText(), toastText().startsWith("访问失败，java.net.ConnectException"));
        } finally {
            application.apiUrl = api;
        }
    }

    /** A comment task nobody has done yet: the comments screen says there are none. */
    @Test
    public void noCommentsYet() throws Exception {
        acHome home = startLoggedIn(newKwai());
        // The order is placed with sid 13, the same sid the form above is given for 作品评论.
        order("13", 10, false);
        Activity mine = openUserMenu(home, R.id.grigview1, 2, acPhoto.class);
        footerListView tasks = pageList(mine, PhotoShareFragment.class);
        waitUntil(() -> rows(tasks) == 1);
        // button5 on the task's row opens the comments screen for that task.
        tasks.getChildAt(0).findViewById(R.id.button5).performClick();
        Activity comments = open(mine, acCheckComm.class);
        waitUntil(() -> screenText(comments).contains("目前没有评论，快去发布任务吧~"));
        // With no comments, the comments layout is hidden and only the empty message shows.
        assertEquals(android.view.View.GONE, comments.findViewById(R.id.root).getVisibility());
    }
}

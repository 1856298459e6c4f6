/*
 * Helpers shared by the points-area tests: they log a user in, move through the home screen's tabs
 * and list rows, and drive dialogs, shares and text fields through Robolectric. userCenter must
 * run first, because it sets the home field that assertPointsShown, openWelfare and openFreePoints
 * read. Each navigation helper clicks a view, then calls open() to get the started activity and
 * runs the loop a while so the server's answers arrive. row() and waitUntil keep clicks from
 * racing a list that is still loading, and the dialog helpers always act on the dialog Robolectric
 * recorded as shown last.
 */
package com.zenvoza.points;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.zenvoza.AppTest;
import com.zenvoza.R;
import com.zenvoza.activity.acHome;
import com.zenvoza.activity.acMian;
import com.zenvoza.entity.Entity;
import com.zenvoza.photo.DoingFragment;
import com.zenvoza.wxapi.WXEntryActivity;

import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** What the free points, invite, exchange and treasure tests share: how a user reaches and works these screens. */
abstract class PointsTest extends AppTest {
    /**
     * Set by userCenter and read by the other instance helpers; it is null until then, so calling
     * those helpers first fails on the null.
     */
    protected acHome home;

    /** Logs in on start and opens the user center tab. */
    protected acHome userCenter(String kwaiUser) throws Exception {
        home = startLoggedIn(kwaiUser);
        home.findViewById(R.id.navi_user).performClick();
        // Lets pending work run after the tab switch so the user center has loaded before callers
        // look at it.
        run(300);
        return home;
    }

    /** The points the user center shows once it has asked the server again (as a second tap on its tab does). */
    protected void assertPointsShown(int points) throws Exception {
        home.findViewById(R.id.navi_user).performClick();
        TextView money = home.findViewById(R.id.money);
        // The label is polled rather than read once because the refresh arrives later; with 80
        // expected, it waits until the text is exactly "80".
        waitUntil(() -> money.getText().toString().equals(Integer.toString(points)));
    }

    /** The "福利" tab lists the server's doing items; a type-5 item opens the screen its act_name names. */
    protected Activity openWelfare(String title, Class<? extends Activity> screen) throws Exception {
        home.findViewById(R.id.navi_doing).performClick();
        run(300);
        // Set to the listview of whichever attached fragment is a DoingFragment; if none is
        // attached it stays null and the loop below throws.
        ListView list = null;
        for (Fragment f : home.getSupportFragmentManager().getFragments())
            if (f instanceof DoingFragment) list = f.getView().findViewById(R.id.listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches on title alone, so if titles repeat the earliest row wins.
            if (((Entity.doingData) list.getAdapter().getItem(i)).title.equals(title)) {
                // row() scrolls the row into view so performItemClick gets a real child view; both
                // position and id are passed as i.
                list.performItemClick(row(list, i), i, i);
                Activity a = open(home, screen);
                run(300);
                return a;
            }
        }
        // Reached only when no row's title matched, so the failure message names the missing
        // entry.
        throw new AssertionError("no welfare item " + title);
    }

    /** User center, first menu, first item: "免费积分". */
    protected Activity openFreePoints() throws Exception {
        GridView menu = home.findViewById(R.id.grigview1);
        // getChildAt(0) is the first visible cell, which is item 0 only while the grid has not
        // scrolled.
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        Activity mian = open(home, acMian.class);
        run(300);
        return mian;
    }

    /** The row's view in a list once it has it, scrolled into sight (header rows count). */
    protected static View row(AbsListView list, int position) throws Exception {
        // Waits until the list holds at least position+1 rows, so a list that is still loading is
        // not indexed out of range.
        waitUntil(() -> list.getCount() > position);
        // Child views exist only for visible rows; e.g. with rows 0..5 visible and position 8,
        // setSelection scrolls before the child is read.
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
            waitUntil(() -> position >= list.getFirstVisiblePosition() && position <= list.getLastVisiblePosition());
        }
        // Child indexes count from the first visible row: with row 3 first visible and position 8,
        // this returns child 5.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Waits for the text, then returns it (a toast or a dialog). */
    protected static String waitFor(Callable<String> shown, String part) throws Exception {
        // The callable is read again after the wait so the whole text is returned, not just the
        // part that was matched.
        waitUntil(() -> shown.call().contains(part));
        return shown.call();
    }

    protected static Button rowButton(Activity a, int position) throws Exception {
        return (Button) row((ListView) a.findViewById(R.id.listview), position).findViewById(R.id.button);
    }

    /**
     * The dialog Robolectric recorded last, whether or not it is still showing.
     */
    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks a view of the dialog shown last (e.g. R.id.confirm of a message dialog). */
    protected static void clickInDialog(int id) throws Exception {
        latestDialog().findViewById(id).performClick();
        run(100);
    }

    /** Picks an item of the share dialog (0 WeChat friend, 1 moments, 2 QQ, 3 Qzone, 4 copy link). */
    protected static void pickShare(int position) throws Exception {
        // The grid is looked up only once the copy-link label is shown, so an earlier dialog is
        // not mistaken for the share dialog.
        waitUntil(() -> dialogText().contains("复制链接"));
        GridView grid = latestDialog().findViewById(R.id.gridview);
        grid.performItemClick(row(grid, position), position, position);
        run(100);
    }

    /** WeChat's answer to a share: it starts the app's WXEntryActivity with the response (errCode 0 = shared). */
    protected static void weChatAnswers(int errCode) throws Exception {
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = errCode;
        // The transaction tag is set along with errCode before the response goes to
        // WXEntryActivity through the overload.
        resp.transaction = "wechat_share";
        weChatAnswers(WXEntryActivity.class, resp);
    }

    /**
     * Replaces the whole text in one step; the field's text watchers still run, as they would for
     * typed input.
     */
    protected static void type(View field, String text) {
        ((EditText) field).setText(text);
    }

    /** Fills the first empty text field of a view tree (the fields a dialog builds at run time). */
    protected static EditText firstField(View root) {
        // Searches depth-first in child-index order and returns the first EditText it meets,
        // whatever its text, or null if the tree has none.
        if (root instanceof EditText) return (EditText) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                EditText e = firstField(((ViewGroup) root).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }
}

/*
 * Tests the help screen reached as the fourth cell of the user center's menu grid: its entries
 * come from the server, each row expands to show its answer, answers may carry links, and a button
 * opens customer service. Each test logs in its own account through openHelp and waits for the
 * list to fill before touching rows. Expanding and collapsing are animated, so time is advanced
 * with tick before visibility or heights are read.
 */
package com.zenvoza.user;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.zenvoza.R;
import com.zenvoza.activity.acHelp;
import com.zenvoza.activity.acHome;
import com.zenvoza.activity.acWeb;
import com.zenvoza.utils.application;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The help screen: entries from the server's html/help.json, and contacting service. */
public class HelpTest extends UserAppTest {

    private Activity openHelp(String kw) throws Exception {
        acHome home = startLoggedIn(kw);
        // Index 3 is the fourth menu cell.
        clickItem((AdapterView<?>) userTab(home).getView().findViewById(R.id.grigview1), 3);
        return open(home, acHelp.class);
    }

    @Test
    public void showsTheEntriesAndOpensOneOnTap() throws Exception {
        Activity help = openHelp("kw13600001");
        AdapterView<?> list = help.findViewById(R.id.listview);
        // Rows appear only after the entries load; reading the list earlier would find it empty.
        waitUntil(() -> list.getChildCount() > 0);
        assertEquals("疑问解答", text(help.findViewById(R.id.title)).trim());
        assertTrue(text(list).startsWith("积分怎么获得？\n每日分享签到得10积分"));
        View answer = list.getChildAt(0).findViewById(R.id.value_layout);
        // Answers start collapsed.
        assertEquals(View.GONE, answer.getVisibility());
        clickItem(list, 0);
        run(100);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.value_layout).getVisibility());
        // The answer's view is as tall as its lines.
        tick(400);
        TextView value = list.getChildAt(0).findViewById(R.id.value);
        assertTrue(value.getLayout().getLineCount() >= 5);
        // The measured height must equal the text layout plus the compound paddings, so after
        // expanding no line is clipped and no blank space is left.
        assertEquals(value.getLayout().getHeight() + value.getCompoundPaddingTop() + value.getCompoundPaddingBottom(), value.getMeasuredHeight());
        clickItem(list, 0);
        tick(400);
        // A second tap on the same row collapses it again.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.value_layout).getVisibility());
    }

    @Test
    public void anOpenAnswersRowFitsTheOpenAnswerItShowsNext() throws Exception {
        Activity help = openHelp("kw13600004");
        AdapterView<?> list = help.findViewById(R.id.listview);
        waitUntil(() -> list.getCount() == 4);
        // Row 1 is opened first and then row 0, so both rows have their answers open.
        clickItem(list, 1);
        tick(400);
        clickItem(list, 0);
        tick(400);
        // The list reuses the first row's view for the second entry, as when it scrolls.
        View row = list.getAdapter().getView(1, list.getChildAt(0), list);
        // Measured at the list's exact width with unbounded height, the way a list measures its
        // rows.
        row.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        View answer = row.findViewById(R.id.value_layout);
        View value = row.findViewById(R.id.value);
        // The answer container must fit the reused row's new answer plus its padding, not keep the
        // height measured for entry 0.
        assertEquals(value.getMeasuredHeight() + answer.getPaddingTop() + answer.getPaddingBottom(), answer.getMeasuredHeight());
    }

    @Test
    public void anAnswersLinkOpensInTheAppBrowser() throws Exception {
        Activity help = openHelp("kw13600003");
        AdapterView<?> list = help.findViewById(R.id.listview);
        waitUntil(() -> list.getCount() == 4);
        clickItem(list, 3);
        // The child index counts from the first visible row.
        TextView answer = list.getChildAt(3 - list.getFirstVisiblePosition()).findViewById(R.id.value);
        assertTrue(answer.getText().toString().endsWith("查看筷抙号教程"));
        Spanned shown = (Spanned) answer.getText();
        // Calls the answer's first clickable span directly, as a tap on the link would.
        shown.getSpans(0, shown.length(), ClickableSpan.class)[0].onClick(answer);
        Intent page = started(help, acWeb.class);
        // The link's target is resolved against application.apiUrl.
        assertEquals(application.apiUrl + "html/help.php?id=gifshow", page.getStringExtra("url"));
    }

    @Test
    public void contactsServiceInTheAppBrowser() throws Exception {
        Activity help = openHelp("kw13600002");
        help.findViewById(R.id.button1).performClick();
        Intent service = started(help, acWeb.class);
        assertEquals("联系客服", service.getStringExtra("title"));
        // The service URL carries the session token.
        assertEquals(application.apiUrl + "html/kefu.php?token=" + application.token, service.getStringExtra("url"));
    }
}

/*
 * Covers the points shop. For a new account it checks the grid and an item's details. RICH_USER is
 * used where an exchange must succeed: the quantity stepper, an exchange that needs a typed field
 * followed by its record, and the empty-field check. A last case shows the refusals for too few
 * points and for a member-only item. New accounts hold 100 points, which is why the last test
 * expects 100 when it ends.
 */
package com.zenvoza.points;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvoza.AppTest;
import com.zenvoza.R;
import com.zenvoza.activity.acExChange;
import com.zenvoza.activity.acExChangeRecord;
import com.zenvoza.activity.acSvip;
import com.zenvoza.utils.application;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** acExChange "积分兑好礼" (from the 福利 tab), ExchangeDialog, acExChangeRecord. */
public class ExchangeTest extends PointsTest {
    /** The seeded account 10001 logs in with its video account id; it holds thousands of points. */
    private static final String RICH_USER = "3000000001";

    private Activity openShop(String user) throws Exception {
        userCenter(user);
        Activity shop = openWelfare("积分兑好礼", acExChange.class);
        // The shop is ready only when the grid shows all four items.
        waitUntil(() -> ((GridView) shop.findViewById(R.id.gridview)).getChildCount() == 4);
        return shop;
    }

    private static View item(Activity shop, int position) throws Exception {
        return row((GridView) shop.findViewById(R.id.gridview), position);
    }

    /** Presses an item's "立即兑换"; its details load into the exchange dialog. */
    private static Dialog details(Activity shop, int position) throws Exception {
        item(shop, position).findViewById(R.id.button).performClick();
        // The dialog appears before its details arrive; xg_layout is present only once they have
        // loaded.
        waitUntil(() -> latestDialog().isShowing() && latestDialog().findViewById(R.id.xg_layout) != null);
        return latestDialog();
    }

    private static String shown(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void exchangeGrid() throws Exception {
        Activity shop = openShop(newKwai());
        assertTrue(text(shop.getWindow().getDecorView()).contains("积分兑好礼"));
        // Item 0 is the phone top-up at 1200 points, the price used again in
        // exchangeWithFieldThenSeeRecord.
        assertEquals("话费充值10元", ((TextView) item(shop, 0).findViewById(R.id.title)).getText().toString());
        assertEquals("1200积分", ((TextView) item(shop, 0).findViewById(R.id.money)).getText().toString());
        Button phoneCard = item(shop, 0).findViewById(R.id.button);
        assertEquals("立即兑换", phoneCard.getText().toString());
        assertTrue(phoneCard.isEnabled());
        // Item 3 is sold out: its button says so and is disabled.
        Button soldOut = item(shop, 3).findViewById(R.id.button);
        assertEquals("已兑完", soldOut.getText().toString());
        assertFalse(soldOut.isEnabled());
    }

    @Test
    public void itemDetails() throws Exception {
        Activity shop = openShop(newKwai());
        Dialog d = details(shop, 1);
        assertEquals("置顶卡", shown(d, R.id.title));
        assertEquals("24小时内限兑换5张", shown(d, R.id.xg));
        assertEquals("1", shown(d, R.id.num));
        assertEquals("200积分", shown(d, R.id.money));
        assertTrue(shown(d, R.id.desc).contains("发布任务选择置顶时可免除置顶费用"));
        assertEquals("立即兑换", shown(d, R.id.button));
    }

    @Test
    public void quantityIsCappedByPointsAndLimit() throws Exception {
        Activity shop = openShop(RICH_USER);
        // The stepper cap is the lower of the 5-per-day limit and what the balance buys: 3450
        // points give min(5, 17) = 5, and 700 points give min(5, 3) = 3.
        int most = Math.min(5, application.money / 200);
        Dialog d = details(shop, 1);
        // Seven presses are more than either cap, so num must stop at most.
        for (int i = 0; i < 7; i++) d.findViewById(R.id.jia).performClick();
        assertEquals(Integer.toString(most), shown(d, R.id.num));
        assertEquals(most * 200 + "积分", shown(d, R.id.money));
        d.findViewById(R.id.jian).performClick();
        assertEquals(Integer.toString(most - 1), shown(d, R.id.num));
        // Minus presses stop at 1, never at 0.
        for (int i = 0; i < 7; i++) d.findViewById(R.id.jian).performClick();
        assertEquals("1", shown(d, R.id.num));
    }

    @Test
    public void exchangeWithFieldThenSeeRecord() throws Exception {
        Activity shop = openShop(RICH_USER);
        // The balance is saved before the exchange so the 1200 deduction can be checked.
        int points = application.money;
        Dialog d = details(shop, 0);
        // The required field is the first child that the dialog adds to edit_layout.
        EditText phone = (EditText) ((ViewGroup) d.findViewById(R.id.edit_layout)).getChildAt(0);
        assertEquals("请输入充值手机号", phone.getHint().toString());
        type(phone, "13800138000");
        d.findViewById(R.id.button).performClick();
        // The exchange asks for confirmation first; only the confirm button sends it.
        waitFor(AppTest::dialogText, "请仔细检查所填写的信息是否正确");
        clickInDialog(R.id.confirm);
        waitFor(AppTest::toastText, "兑换成功，请在兑换记录中查看进度");
        assertFalse(d.isShowing());
        // 1200 is item 0's price as shown in the grid.
        assertPointsShown(points - 1200);

        ((ViewGroup) shop.findViewById(R.id.right_layout)).getChildAt(0).performClick();
        Activity records = open(shop, acExChangeRecord.class);
        View first = row((ListView) records.findViewById(R.id.listview), 0);
        assertEquals("话费充值10元 * 1次", ((TextView) first.findViewById(R.id.title)).getText().toString());
        assertEquals("13800138000", ((TextView) first.findViewById(R.id.edit)).getText().toString());
        assertEquals("兑换中", ((TextView) first.findViewById(R.id.status)).getText().toString());
        first.findViewById(R.id.status_layout).performClick();
        // (?s) lets .* run across line breaks, and \s+ allows any spacing between the status, the
        // order number and the message.
        assertTrue(dialogText(), dialogText().matches("(?s)兑换中\\s+订单号：\\d+\\s+你兑换的礼品正在处理中，请等候.*"));
    }

    @Test
    public void emptyFieldStopsTheExchange() throws Exception {
        Activity shop = openShop(RICH_USER);
        Dialog d = details(shop, 0);
        EditText phone = (EditText) ((ViewGroup) d.findViewById(R.id.edit_layout)).getChildAt(0);
        // Spaces only must count as empty, so the field's text is trimmed before the check.
        type(phone, "   ");
        d.findViewById(R.id.button).performClick();
        run(200);
        // The error, focus and unchanged dialog show that no confirmation was opened.
        assertEquals("请输入充值手机号", phone.getError().toString());
        assertTrue(phone.hasFocus());
        assertTrue(latestDialog() == d && d.isShowing());
    }

    @Test
    public void tooFewPointsOrNotVip() throws Exception {
        Activity shop = openShop(newKwai());
        Dialog d = details(shop, 1);
        // With 100 points the plus button leaves num at 1: 100 / 200 = 0, and the stepper never
        // goes below 1.
        d.findViewById(R.id.jia).performClick();
        assertEquals("1", shown(d, R.id.num));
        d.findViewById(R.id.button).performClick();
        waitFor(AppTest::dialogText, "确认兑换");
        clickInDialog(R.id.confirm);
        // The refusal comes after confirming, and it names the 200-point price.
        waitFor(AppTest::toastText, "积分不足，需要200积分");

        // Item 2 asks for a field too; a filled field reaches the member check.
        d = details(shop, 2);
        type(((ViewGroup) d.findViewById(R.id.edit_layout)).getChildAt(0), "me@example");
        d.findViewById(R.id.button).performClick();
        waitFor(AppTest::dialogText, "确认兑换");
        clickInDialog(R.id.confirm);
        waitFor(AppTest::dialogText, "该商品为VIP1及以上会员专享");
        assertTrue(dialogText().contains("VIP会员专享"));
        clickInDialog(R.id.confirm);
        open(shop, acSvip.class);
        // Both refusals leave the starting 100 points untouched.
        assertPointsShown(100);
    }
}

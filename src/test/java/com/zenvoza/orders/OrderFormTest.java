/*
 * Walks the ordering path from the publish tiles through the works grid to the order forms
 * acHSubscribe and acSubscribe, and on to acCustomize, the pay page and WeChat's pay answer. Each
 * test logs an account in, opens a form with openForm and checks the counts and prices the form
 * shows against what the server then charges. Some checks go straight to the server with post to
 * see what another user or device gets. VIP levels are changed on the server and only take effect
 * after startLoggedIn runs again. Toast texts end in a line break, so the expected strings do too.
 */
package com.zenvoza.orders;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zenvoza.R;
import com.zenvoza.activity.acCustomize;
import com.zenvoza.activity.acHSubscribe;
import com.zenvoza.activity.acHome;
import com.zenvoza.activity.acKwaiPhoto;
import com.zenvoza.activity.acNewTask;
import com.zenvoza.activity.acPhoto;
import com.zenvoza.activity.acSubscribe;
import com.zenvoza.activity.acWeb;
import com.zenvoza.utils.application;
import com.zenvoza.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Choosing a work and placing orders for it: acKwaiPhoto, acHSubscribe, acSubscribe, acCustomize. */
public class OrderFormTest extends OrdersTest {

    /**
     * Reads a TextView's current text by id; every price and count check in this class goes
     * through it.
     */
    private static String shown(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The publish tiles open the works grid; a tap on a recent work opens the order form that is_vip names. */
    /** As the category list scrolls it reuses a row's view for another category; the tiles are then that category's. */
    @Test
    public void aReusedCategoryRowShowsItsOwnTiles() throws Exception {
        acHome home = startLoggedIn(newKwai());
        clickPublish(home);
        Activity tasks = open(home, acNewTask.class);
        run(300);
        ListView list = tasks.findViewById(R.id.listview);
        // Header rows come before the categories in the adapter, so the first category sits at the
        // header count.
        int first = list.getHeaderViewsCount();
        // The first category's row view is passed as convertView for the next category, forcing
        // the same reuse the list does while scrolling.
        android.view.View row = list.getAdapter().getView(first + 1, list.getChildAt(first - list.getFirstVisiblePosition()), list);
        GridView grid = row.findViewById(R.id.gridview);
        // The reused grid must show the second category's own tiles, whose first is "极速涨粉", not
        // the first category's.
        assertEquals("极速涨粉", ((com.zenvoza.entity.Entity.sortDataItem) grid.getAdapter().getItem(0)).name);
    }

    /**
     * Two passes through the same tiles: at VIP0 the comment tile leads to acHSubscribe and the
     * play tile is refused; after a fresh login at VIP1 the play tile leads to acSubscribe.
     */
    @Test
    public void worksGridOpensOrderFormByVip() throws Exception {
        String kwai = newKwai();
        acHome home = startLoggedIn(kwai);
        clickPublish(home);
        Activity tasks = open(home, acNewTask.class);
        run(300);
        clickRow(tasks.getWindow().getDecorView(), "作品评论");
        acKwaiPhoto works = (acKwaiPhoto) open(tasks, acKwaiPhoto.class);
        GridView grid = works.findViewById(R.id.gridview);
        // The works load asynchronously; three children means the whole grid is in.
        waitUntil(() -> grid.getChildCount() == 3);
        // the stand-in's third work is 40 days old: dimmed, and refused on tap
        assertEquals(0.2f, grid.getChildAt(2).findViewById(R.id.images).getAlpha(), 0.01);
        grid.getChildAt(2).findViewById(R.id.images).performClick();
        assertEquals("只能选择最近30天内发表的作品\n", toastText());
        grid.getChildAt(0).findViewById(R.id.images).performClick();
        Activity form = open(works, acHSubscribe.class);
        // The works grid closes itself once it hands the chosen work to the form, so back does not
        // return to it.
        assertTrue(works.isFinishing());
        // sid 13 is the comment task type, the same type the comment orders in MyTasksTest use.
        assertEquals("13", form.getIntent().getStringExtra("sid"));

        // a VIP tile at VIP0 is refused; at VIP1 it opens the works grid with is_vip 1, then acSubscribe
        clickRow(tasks.getWindow().getDecorView(), "作品播放");
        assertTrue(dialogText(), dialogText().contains("该任务是VIP专属任务"));
        server.setSvipExp(application.userid, 100);
        // The app reads its VIP level at login, so the new expiry only shows after logging in
        // again.
        home = startLoggedIn(kwai);
        clickPublish(home);
        tasks = open(home, acNewTask.class);
        run(300);
        clickRow(tasks.getWindow().getDecorView(), "作品播放");
        works = (acKwaiPhoto) open(tasks, acKwaiPhoto.class);
        GridView vipGrid = works.findViewById(R.id.gridview);
        waitUntil(() -> vipGrid.getChildCount() == 3);
        vipGrid.getChildAt(1).findViewById(R.id.images).performClick();
        form = open(works, acSubscribe.class);
        // The VIP play tile goes to acSubscribe with sid 22.
        assertEquals("22", form.getIntent().getStringExtra("sid"));
    }

    /** acHSubscribe: details from the server, count and price, the speed check, the order, and the order in "my tasks". */
    @Test
    public void placeCommentOrder() throws Exception {
        acHome home = startLoggedIn(newKwai());
        Activity form = openForm(home, "作品评论", 0, acHSubscribe.class);
        // Ten comments at 6 points each give 60, the minimum count shown on opening.
        assertEquals("需要10个评论，消耗60积分", shown(form, R.id.num_textview));
        assertTrue(shown(form, R.id.tips).contains("作品评论：每评论消耗6积分，最少10条评论。"));
        form.findViewById(R.id.jia).performClick();
        // One "+" adds a comment at the same rate: 11 × 6 = 66.
        assertEquals("需要11个评论，消耗66积分", shown(form, R.id.num_textview));
        // "−" returns the count to 10, so the order below costs 60.
        form.findViewById(R.id.jian).performClick();
        form.findViewById(R.id.button).performClick();
        // No speed is chosen yet, so the submit is refused before any request is sent.
        assertEquals("请选择互动速度\n", toastText());
        form.findViewById(R.id.check1).performClick();
        // check1 is the normal speed: the total is the bare 60, with no top fee.
        assertEquals("总消耗60积分", shown(form, R.id.money_textview));
        form.findViewById(R.id.button).performClick();
        waitUntil(() -> dialogText().contains("发布成功，消耗60积分"));
        clickDialog("确定");
        // Confirming the success dialog closes the form.
        assertTrue(form.isFinishing());

        Activity mine = openUserMenu(home, R.id.grigview1, 2, acPhoto.class);
        ListView list = mine.findViewById(R.id.listview);
        // The new order shows in "my tasks" as 0 of 10 done.
        waitUntil(() -> text(list).contains("已完成 0/10条评论"));
        assertTrue(text(list).contains("作品评论"));
    }

    /** The top speed adds the top fee to the price; too few points offers a top-up, which opens the pay page. */
    @Test
    public void topOrderPriceAndTooFewPoints() throws Exception {
        acHome home = startLoggedIn(newKwai());
        Activity form = openForm(home, "作品点赞", 0, acHSubscribe.class);
        // check2 is the top speed, which adds the top fee.
        form.findViewById(R.id.check2).performClick();
        // 10 likes at 4, plus the top fee 50 and 10 x (1 + 1) for extra and service
        assertEquals("总消耗40 + 70 = 110积分", shown(form, R.id.money_textview));
        form.findViewById(R.id.button).performClick();
        // A shortfall of 10 on 110 means a new account starts with 100 points.
        assertTrue(dialogText(), dialogText().contains("您的剩余积分不够，还差10积分，您可以赞助支持平台，获得1000积分，赞助10元"));
        // Lets the pay choices render before the Alipay row is tapped.
        run(200);
        clickRow(shadowLatestDialogRoot(), "支付宝");
        Activity pay = open(form, acWeb.class);
        // The pay page opens acWeb on the H5 Alipay address.
        assertTrue(pay.getIntent().getStringExtra("url").contains("pay/payapi.php?id=h5&type=alipay"));

        // with more points (the friend gift) the same order goes through at the price shown
        claimGift();
        // The form is opened again so it loads the balance the gift raised.
        form = openForm(home, "作品点赞", 0, acHSubscribe.class);
        form.findViewById(R.id.check2).performClick();
        form.findViewById(R.id.button).performClick();
        waitUntil(() -> dialogText().contains("发布成功，消耗110积分"));
    }

    /** At VIP2 the top fee has its 10% discount, shown on the form and charged by the server alike. */
    @Test
    public void vipDiscountOnTopFee() throws Exception {
        String kwai = newKwai();
        startLoggedIn(kwai);
        // The account must exist to have a userid, so it is raised to VIP2 only after its first
        // login, and the gift is claimed before the second.
        server.setSvipExp(application.userid, 300);
        claimGift();
        acHome home = startLoggedIn(kwai);
        Activity form = openForm(home, "作品点赞", 0, acHSubscribe.class);
        form.findViewById(R.id.check2).performClick();
        // The top fee of 50 less 10% is 45; plus the 20 it carries that makes 65, and 40 + 65 =
        // 105.
        assertEquals("总消耗40 + 65 = 105积分", shown(form, R.id.money_textview));
        assertEquals(android.view.View.VISIBLE, form.findViewById(R.id.vip_layout).getVisibility());
        assertEquals("置顶费用折扣10%", shown(form, R.id.vip_tequan));
        form.findViewById(R.id.button).performClick();
        waitUntil(() -> dialogText().contains("发布成功，消耗105积分"));
    }

    /** The home screen of the account kwai raised to VIP1, which opens the VIP area. */
    private acHome vipHome(String kwai) throws Exception {
        // The first login supplies application.userid; the second makes the app read the new VIP
        // level.
        startLoggedIn(kwai);
        server.setSvipExp(application.userid, 100);
        return startLoggedIn(kwai);
    }

    /** acSubscribe (VIP): details, count and price, the order, and the order with its state in "my orders". */
    @Test
    public void placeVipOrderAndQueryIt() throws Exception {
        acHome home = vipHome(newKwai());
        Activity form = openForm(home, "极速涨粉", -1, acSubscribe.class);
        // Ten fans at 8 points each give 80.
        assertEquals("需要10个粉丝，消耗80积分", shown(form, R.id.num_textview));
        form.findViewById(R.id.jia).performClick();
        // One "+" makes 11 × 8 = 88, shown here in the total line.
        assertEquals("总消耗88积分", shown(form, R.id.money_textview));
        form.findViewById(R.id.jian).performClick();
        form.findViewById(R.id.button).performClick();
        waitUntil(() -> dialogText().contains("下单成功，消耗80积分"));
        clickDialog("确定");

        Activity mine = openUserMenu(home, R.id.grigview1, 2, acPhoto.class);
        mine.findViewById(R.id.tab_right).performClick();
        run(300);
        // The VIP orders list is the second page (index 1) of the ViewPager in acPhoto.
        ListView list = (ListView) ((android.support.v4.view.ViewPager) mine.findViewById(R.id.page_vp)).getChildAt(1).findViewById(R.id.listview);
        waitUntil(() -> text(list).contains("极速涨粉"));
        assertTrue(text(list).contains("消耗积分：80"));
        // button2 asks the server for the order's state; a new order is still waiting to start.
        list.getChildAt(0).findViewById(R.id.button2).performClick();
        waitUntil(() -> dialogText().contains("等待开始中"));
        assertTrue(dialogText().contains("(超过12小时还没有开始，请联系客服)"));
        clickDialog("确定");
        // button1 copies the order number and says so in a toast.
        list.getChildAt(0).findViewById(R.id.button1).performClick();
        assertEquals("订单号已复制\n", toastText());
    }

    /** acSubscribe's fields from the detail's edit list: the introduction's material page fills them, and the order carries them. */
    @Test
    public void vipFormFieldsFilledFromTheMaterialPage() throws Exception {
        String kwai = newKwai();
        acHome home = vipHome(kwai);
        Activity form = openForm(home, "极速涨粉", -1, acSubscribe.class);
        ViewGroup fields = form.findViewById(R.id.edit_layout);
        // The form builds one EditText per entry of the detail's edit list, with the entry's name
        // as hint; here there are two.
        assertEquals(2, fields.getChildCount());
        assertEquals("主页链接", ((EditText) fields.getChildAt(0)).getHint().toString());
        assertEquals("备注", ((EditText) fields.getChildAt(1)).getHint().toString());

        TextView tips = form.findViewById(R.id.tips);
        Spanned intro = (Spanned) tips.getText();
        // The first clickable span in the tips text opens the introduction's material page in
        // acWeb.
        intro.getSpans(0, intro.length(), ClickableSpan.class)[0].onClick(tips);
        Activity page = open(form, acWeb.class);
        // The page's own source holds the setMaterial("…") call; its argument is taken out so the
        // test can make the same call the page makes.
        Matcher m = Pattern.compile("setMaterial\\(\"([^\"]*)\"\\)").matcher(fetch(page.getIntent().getStringExtra("url")));
        assertTrue(m.find());
        // Calling setMaterial through the web view fills the form's fields and closes the page.
        js(page.findViewById(R.id.web1), "setMaterial", m.group(1));
        assertTrue(page.isFinishing());
        String link = application.apiUrl + "fw/user/" + kwai;
        assertEquals(link, ((EditText) fields.getChildAt(0)).getText().toString());
        assertEquals("筷抙号" + kwai, ((EditText) fields.getChildAt(1)).getText().toString());

        form.findViewById(R.id.button).performClick();
        waitUntil(() -> dialogText().contains("下单成功"));
        // The order as the server stored it: each field is added to the content as
        // "<br>name：value", in field order.
        String detail = myOrders("2").get(0).getAsJsonObject().get("content").getAsString();
        assertTrue(detail, detail.endsWith("<br>主页链接：" + link + "<br>备注：筷抙号" + kwai));
    }

    /** acSubscribe past what the points buy: "+" at the limit offers points; a larger count is refused with the shortfall. */
    @Test
    public void vipCountBeyondThePoints() throws Exception {
        acHome home = vipHome(newKwai());
        Activity form = openForm(home, "极速涨粉", -1, acSubscribe.class);
        // 100 points buy 12 fans at 8
        form.findViewById(R.id.jia).performClick();
        // From 10, two "+" reach 12, the most 100 points buy: 12 × 8 = 96.
        form.findViewById(R.id.jia).performClick();
        assertEquals("需要12个粉丝，消耗96积分", shown(form, R.id.num_textview));
        // A third "+" would cost 104, more than the 100 held, so the form offers points instead of
        // counting up.
        form.findViewById(R.id.jia).performClick();
        assertTrue(dialogText(), dialogText().contains("需要更多粉丝？"));
        assertTrue(dialogText(), dialogText().contains("您的100积分最多只能获得12个粉丝，您可以赞助支持平台，获得1000积分"));
        clickDialog("取消");
        ((SeekBar) form.findViewById(R.id.seekbar)).setProgress(13);
        assertEquals("总消耗104积分", shown(form, R.id.money_textview));
        form.findViewById(R.id.button).performClick();
        assertTrue(dialogText(), dialogText().contains("您的剩余积分不够，还差4积分，您可以赞助支持我们，获得1000积分，赞助10元"));
    }

    /** acCustomize from the form: add one, pick a category, delete one; the list returns to the form and goes with the order. */
    @Test
    public void customCommentsGoWithTheOrder() throws Exception {
        acHome home = startLoggedIn(newKwai());
        // acCustomize is opened from a form of the comment type, so its list is sent back with the
        // order.
        Activity form = openForm(home, "作品评论", 1, acHSubscribe.class);
        form.findViewById(R.id.customize).performClick();
        Activity custom = open(form, acCustomize.class);
        ListView rows = custom.findViewById(R.id.listview);
        custom.findViewById(R.id.addfenleicomm).performClick();
        waitUntil(() -> dialogText().contains("分类评论内容(仅供参考)") && dialogText().contains("夸赞"));
        // Picking "美食" adds five random comments of that category.
        clickRow(shadowLatestDialogRoot(), "美食");
        assertEquals("已随机添加评论内容\n", toastText());
        run(100);
        assertEquals(5, rows.getCount());
        // A tap on a row removes it, leaving 4.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        assertEquals(4, rows.getCount());
        custom.findViewById(R.id.addcomm).performClick();
        typeInDialog(R.id.editText, "这条作品我很喜欢");
        clickDialog("添加");
        run(100);
        // The typed comment makes five again, the least the list accepts.
        assertTrue(text(rows).contains("这条作品我很喜欢"));
        custom.findViewById(R.id.button).performClick();
        assertTrue(custom.isFinishing());
        String[] picked = shadowOf(custom).getResultIntent().getStringArrayExtra("customizeCommString");
        assertEquals(5, picked.length);
        // Hands the returned list to the form by hand, as its onActivityResult would get it, so
        // the order carries it.
        shadowOf(form).receiveResult(custom.getIntent(), shadowOf(custom).getResultCode(), shadowOf(custom).getResultIntent());

        form.findViewById(R.id.check1).performClick();
        form.findViewById(R.id.button).performClick();
        waitUntil(() -> dialogText().contains("发布成功"));
        // a user who takes this task is handed exactly these comments to post
        JsonObject task = post("listapi.php", "id", "matchTask", "type", "13", "small", "0", "token", otherUser(newKwai(), ""));
        List<String> handed = new ArrayList<>();
        // The matched task's customize field is a JSON array of Base64 strings; each is decoded as
        // UTF-8 and must equal the picked list, in order.
        for (String b : new Gson().fromJson(task.get("customize").getAsString(), String[].class)) handed.add(new String(Base64.decode(b, Base64.DEFAULT), "UTF-8"));
        assertEquals(Arrays.asList(picked), handed);
    }

    /** acCustomize's checks: at least 3 characters, no duplicates, 5 or more (or none), at most 30. */
    @Test
    public void customCommentRules() throws Exception {
        startApp();
        // The activity starts from an empty list, so every rule is met from zero.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), acCustomize.class).putExtra("customizeCommString", new String[0]);
        Activity custom = Robolectric.buildActivity(acCustomize.class, intent).setup().get();
        ListView rows = custom.findViewById(R.id.listview);
        custom.findViewById(R.id.addcomm).performClick();
        // Two characters are too few; the dialog stays open, so the next text is typed into the
        // same dialog.
        typeInDialog(R.id.editText, "好看");
        clickDialog("添加");
        assertEquals("评论内容不得小于3个文字\n", toastText());
        typeInDialog(R.id.editText, "第1条评论");
        clickDialog("添加");
        custom.findViewById(R.id.addcomm).performClick();
        typeInDialog(R.id.editText, "第1条评论");
        clickDialog("添加");
        assertEquals("已添加过该内容，不可重复添加\n", toastText());
        // The duplicate was refused, so one row remains.
        assertEquals(1, rows.getCount());
        custom.findViewById(R.id.button).performClick();
        assertEquals("自定义评论最低添加5条！\n", toastText());
        // One comment is fewer than five, so the activity keeps itself open.
        assertTrue(!custom.isFinishing());
        // Adds comments 2 to 30, taking the list to the limit of 30.
        for (int i = 2; i <= 30; i++) {
            custom.findViewById(R.id.addcomm).performClick();
            typeInDialog(R.id.editText, "第" + i + "条评论");
            clickDialog("添加");
        }
        assertEquals(30, rows.getCount());
        custom.findViewById(R.id.addcomm).performClick();
        // At 30 the add button refuses before any dialog opens.
        assertEquals("最多添加30条自定义内容\n", toastText());
        custom.findViewById(R.id.button).performClick();
        assertEquals(30, shadowOf(custom).getResultIntent().getStringArrayExtra("customizeCommString").length);
    }

    /** The server's own check on points: spent elsewhere after the form loaded, the order is refused with the shortfall. */
    @Test
    public void pointsSpentElsewhereAreCheckedByTheServer() throws Exception {
        acHome home = startLoggedIn(newKwai());
        Activity form = openForm(home, "作品评论", 0, acHSubscribe.class);
        // the same user spends 80 points from another device: an order of 20 likes
        String work = post("myuser.php", "id", "getKwaiPhoto", "token", application.token).getAsJsonArray("data").get(1).getAsJsonObject().get("photoId").getAsString();
        // 20 likes at 4 points spend 80 of the 100 the form saw on loading.
        JsonObject other = post("order/h_commpay.php", "id", "upComm", "sid", "11", "num", "20", "top", "0", "str", "{\"photoId\":\"" + work + "\",\"photoImages\":\"x\"}", "token", application.token);
        assertTrue(other.toString(), other.get("msg").getAsBoolean());
        form.findViewById(R.id.check1).performClick();
        form.findViewById(R.id.button).performClick();
        // 20 points remain against the 60 the form asks, so the server reports 40 short, even
        // though the form thought there was enough.
        waitUntil(() -> dialogText().contains("还差40积分"));
        assertTrue(dialogText().contains("获得1000积分，赞助10元"));
    }

    /**
     * The window root of the newest dialog, where clickRow looks for a row's text.
     */
    private static android.view.View shadowLatestDialogRoot() {
        return org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** WeChat's pay answer reaches the open order form through the app's pay entry screen: a cancel adds nothing, a payment its points. */
    @Test
    public void weChatPayAnswerAddsPoints() throws Exception {
        acHome home = startLoggedIn(newKwai());
        openForm(home, "作品点赞", 0, acHSubscribe.class);
        int before = application.money;
        // errCode -2 is a cancelled payment, so the balance must stay where it was.
        weChatPays(-2, "100");
        assertEquals(before, application.money);
        // errCode 0 is a successful payment; the 100 in extData matches the 100 points the toast
        // reports and the balance gains.
        weChatPays(0, "100");
        waitUntil(() -> toastText().contains("赞助成功"));
        assertEquals("赞助成功,获得100积分\n", toastText());
        assertEquals(before + 100, application.money);
    }

    /** WeChat answers a payment. */
    private static void weChatPays(int errCode, String extData) throws Exception {
        // The pay answer is built by hand with the fields the entry screen reads, then handed to
        // WXPayEntryActivity as WeChat would deliver it.
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        resp.prepayId = "wx_prepay";
        resp.extData = extData;
        weChatAnswers(WXPayEntryActivity.class, resp);
    }
}

/*
 * Tests buying points: openPay logs in, taps the pay button in the user center and keeps the pay
 * screen's ActivityController, so a test can leave and return around a trip to a pay page.
 * Choosing a package opens a sheet of pay methods. Depending on the method, acWeb is started with
 * a payapi URL or the page loads in a WebView inside a dialog. Returning to the screen makes it
 * ask the server for the payment's status behind a loading dialog, which statusChecked waits out,
 * and only a payment the server has settled is credited.
 */
package com.zenvoza.user;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;

import com.zenvoza.R;
import com.zenvoza.activity.acHome;
import com.zenvoza.activity.acPay;
import com.zenvoza.activity.acWeb;
import com.zenvoza.utils.application;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Buying points: packages on acPay, the pay-method sheet, the pay pages and the status check on return. */
public class PayTest extends UserAppTest {

    private ActivityController<acPay> openPay(String kw) throws Exception {
        acHome home = startLoggedIn(kw);
        userTab(home).getView().findViewById(R.id.pay_button).performClick();
        ActivityController<acPay> pay = openCtl(home, acPay.class);
        // root becomes visible only once the packages have loaded.
        waitUntil(() -> pay.get().findViewById(R.id.root).getVisibility() == View.VISIBLE);
        return pay;
    }

    /** Waits for the status check that follows a return, and for its loading dialog to close. */
    private static void statusChecked() throws Exception {
        // Needs a dialog to have been shown; the latest one is the loading dialog of the status
        // check.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void buysAPackageThroughTheWebPayPage() throws Exception {
        ActivityController<acPay> pay = openPay("kw13300001");
        acPay screen = pay.get();
        assertEquals("100", text(screen.findViewById(R.id.money)).trim());
        String grid = text(screen.findViewById(R.id.gridview));
        // text() joins the grid's labels with newlines, so the cells read in order.
        assertTrue(grid, grid.startsWith("1,000积分\n"));
        assertTrue(grid, grid.contains("6,000积分\n再送800积分\n1张置顶卡\n¥ 50\n"));

        // Taps the package whose text includes ¥ 28.
        click(screen.findViewById(R.id.gridview), "¥ 28");
        View sheet = dialogView();
        // The top of the sheet shows the chosen package's bonus.
        assertEquals("再送200积分\n", text(sheet.findViewById(R.id.top_layout)));
        assertTrue(text(sheet).contains("微信\n支付宝\nQQ钱包\n"));
        // Item 1 is the second pay method listed.
        clickItem((AdapterView<?>) sheet.findViewById(R.id.listview), 1);
        Intent page = started(screen, acWeb.class);
        assertEquals("正在发起支付,请不要关闭..", page.getStringExtra("title"));
        // Checked by prefix only, since the code parameter after it varies.
        assertTrue(page.getStringExtra("url"), page.getStringExtra("url").startsWith(application.apiUrl
                + "pay/payapi.php?id=h5&type=alipay&channel=normal&money=28&attr=&nlb=0&token=" + application.token + "&code="));
        // No loading dialog is left showing once the page has started.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Back from the pay page: the server answers unpaid, so nothing is credited.
        leaveAndReturn(pay);
        statusChecked();
        assertEquals("100", text(screen.findViewById(R.id.money)).trim());
        assertFalse(toastText().contains("赞助成功"));
    }

    @Test
    public void aSettledPaymentIsCreditedOnReturn() throws Exception {
        ActivityController<acPay> pay = openPay("kw13300005");
        acPay screen = pay.get();
        click(screen.findViewById(R.id.gridview), "¥ 28");
        clickItem((AdapterView<?>) dialogView().findViewById(R.id.listview), 1);
        // Fetching the URL creates the payment on the server, which settleLatestPay then marks
        // paid for this user.
        fetch(started(screen, acWeb.class).getStringExtra("url"));
        server.settleLatestPay(application.userid);

        leaveAndReturn(pay);
        statusChecked();
        // The ¥ 28 package credits 3200 points: 100 + 3200 = 3300.
        assertEquals("赞助成功，获得 3200积分", toastText().trim());
        assertEquals("3300", text(screen.findViewById(R.id.money)).trim());
        // A new login reads the balance from the server again, so this shows the credit was
        // stored.
        acHome home = startLoggedIn("kw13300005");
        View tab = userTab(home).getView();
        waitUntil(() -> text(tab.findViewById(R.id.money)).trim().equals("3300"));
    }

    @Test
    public void h5PayPageHandsWalletLinksOnAndTimesOut() throws Exception {
        ActivityController<acPay> pay = openPay("kw13300002");
        acPay screen = pay.get();
        click(screen.findViewById(R.id.gridview), "¥ 10");
        View sheet = dialogView();
        // The ¥ 10 package has no bonus, so the top section is hidden.
        assertEquals(View.GONE, sheet.findViewById(R.id.top_layout).getVisibility());
        clickItem((AdapterView<?>) sheet.findViewById(R.id.listview), 0);
        Dialog h5 = ShadowDialog.getLatestDialog();
        WebView web = h5.findViewById(R.id.webview);
        // Method 0 loads the payapi page into the dialog's WebView instead of starting acWeb.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("pay/payapi.php?id=h5&type=wxpay&channel=normal&money=10&nlb=0&attr=&"));

        // The page sends the user on to the wallet app; the sheet then stays without a timeout.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "weixin://wap/pay?prepayid=1");
        // A wallet URL is passed to the system as ACTION_VIEW with the same URL as data.
        Intent wallet = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, wallet.getAction());
        assertEquals("weixin://wap/pay?prepayid=1", wallet.getDataString());
        // Past the 10 s limit the sheet is still showing, because the page handed the user on.
        tick(11000);
        assertTrue(h5.isShowing());

        leaveAndReturn(pay);
        statusChecked();
        // The status check on return closes the WebView dialog.
        assertFalse(h5.isShowing());

        // A page that never hands on closes itself after 10 s.
        click(screen.findViewById(R.id.gridview), "¥ 10");
        clickItem((AdapterView<?>) dialogView().findViewById(R.id.listview), 0);
        Dialog h5Again = ShadowDialog.getLatestDialog();
        // 10.5 s is past the 10 s limit.
        tick(10500);
        assertFalse(h5Again.isShowing());
        assertEquals("支付超时，请检查网络连接是否通畅", toastText().trim());
    }

    @Test
    public void closingTheSheetChecksNoPayment() throws Exception {
        ActivityController<acPay> pay = openPay("kw13300003");
        click(pay.get().findViewById(R.id.gridview), "¥ 50");
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The sheet is cancelled before any method is picked, so returning must show no new dialog
        // and start no activity.
        sheet.cancel();
        int shown = ShadowDialog.getShownDialogs().size();
        leaveAndReturn(pay);
        run(300);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertNull(shadowOf(pay.get()).getNextStartedActivity());
    }

    @Test
    public void missingPaymentLeadsToService() throws Exception {
        acPay screen = openPay("kw13300004").get();
        screen.findViewById(R.id.kf_faq).performClick();
        // kf_faq opens an explanation dialog whose confirm button leads to the feedback page.
        assertTrue(dialogText().startsWith("赞助不到账\n"));
        dialogView().findViewById(R.id.confirm).performClick();
        Intent service = started(screen, acWeb.class);
        assertEquals("问题反馈", service.getStringExtra("title"));
        assertEquals(application.apiUrl + "html/kefu.php?token=" + application.token, service.getStringExtra("url"));
    }
}

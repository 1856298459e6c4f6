/*
 * Tests the second-account screen acSmall, reached from the user tab's second grid. Binding reuses
 * acKwaiLogin in a bind mode, and its result is handed back to acSmall by hand, because
 * Robolectric does not deliver results between activities. The tests then read the list, switch
 * the account in use through a dialog, and unbind it. They check that application.small_uid
 * returns to 0 and that private.json holds the same 0. The last test shows that the logged-in
 * account itself is refused as a second account.
 */
package com.zenvoza.home;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;
import com.zenvoza.R;
import com.zenvoza.activity.acHome;
import com.zenvoza.activity.acKwaiLogin;
import com.zenvoza.activity.acSmall;
import com.zenvoza.entity.Entity;
import com.zenvoza.utils.application;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** acSmall ("小号管理"): bind a second video account, list, switch to it and unbind it. */
public class SmallTest extends HomeBase {

    /**
     * Goes to the user tab and taps the grid row named 小号管理, then takes the acSmall that the tap
     * started.
     */
    private acSmall openSmall(acHome home) throws Exception {
        tab(home, R.id.navi_user);
        tapRow(home.findViewById(R.id.grigview2), "小号管理");
        return (acSmall) open(home, acSmall.class);
    }

    private acKwaiLogin openBind(acSmall small) throws Exception {
        // The button is found by its text from the string resource, so a change of wording in the
        // resource still matches.
        click(small, small.getString(R.string.ac_small_bind));
        acKwaiLogin bind = (acKwaiLogin) open(small, acKwaiLogin.class);
        assertTrue(screenText(bind).contains("绑定其他筷抙号"));
        // In bind mode the title changes and the kaiapp view is hidden; both checks confirm that
        // acSmall opened the bind variant, not the plain login.
        assertEquals(View.GONE, bind.findViewById(R.id.kaiapp).getVisibility());
        return bind;
    }

    @Test
    public void bindListSwitchAndUnbindASecondAccount() throws Exception {
        acHome home = startLoggedIn(newKwai());
        String main = application.username;
        acSmall small = openSmall(home);
        // A fresh account has no second accounts, so the empty layout shows once the list has
        // loaded.
        waitUntil(() -> small.findViewById(R.id.null_layout).getVisibility() == View.VISIBLE);
        // bind
        String second = newKwai();
        acKwaiLogin bind = openBind(small);
        verifyByNumber(bind, second);
        waitUntil(bind::isFinishing);
        assertEquals("小号绑定成功\n", toastText());
        // The bind screen's result is handed to acSmall by hand; without this acSmall would never
        // hear of the new account and the list would stay empty.
        shadowOf(small).receiveResult(bind.getIntent(), shadowOf(bind).getResultCode(), shadowOf(bind).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());
        // list
        ListView list = small.findViewById(R.id.listview);
        waitUntil(() -> list.getAdapter().getCount() == 1);
        String shown = text(row(list, 0));
        assertTrue(shown, shown.startsWith("筷抙用户") && shown.contains("筷抙号：" + second));
        // The row's first line is the account's name, taken up to the first line break and used
        // later to find it in the switch dialog.
        String name = shown.substring(0, shown.indexOf('\n'));
        // Before any switch, the account in use is the main one, shown by its username.
        assertEquals(main, text(small.findViewById(R.id.select_username)).trim());
        // switch
        small.findViewById(R.id.select_qie).performClick();
        run(50);
        // The switch dialog lists the main account together with each second account.
        assertTrue(dialogText(), dialogText().contains(main) && dialogText().contains(name));
        tapRow(dialogView(), name);
        assertTrue(dialogText(), dialogText().contains("已切换，请注意筷抙需要切换为相同的账号，否则无法完成任务"));
        clickInDialog("确定");
        assertEquals(name, text(small.findViewById(R.id.select_username)).trim());
        tab(home, R.id.navi_task);
        // The task tab shows which account is in use for tasks, so a switch shows there as well as
        // on acSmall.
        assertEquals("当前互粉号：" + name, text(home.findViewById(R.id.small_tips)).trim());
        // unbind
        row(list, 0).findViewById(R.id.button).performClick();
        run(50);
        assertTrue(dialogText(), dialogText().contains("解绑后将不能使用该账号进行互粉，确认解绑吗？"));
        clickInDialog("确认");
        waitUntil(() -> small.findViewById(R.id.null_layout).getVisibility() == View.VISIBLE);
        assertEquals("解绑成功\n", toastText());
        // Unbinding the account in use falls back to the main account, which small_uid 0 stands
        // for.
        assertEquals(0, application.small_uid);
    }

    @Test
    public void unbindingTheChosenOfTwoSecondsSavesTheMainAccountAsChosen() throws Exception {
        acHome home = startLoggedIn(newKwai());
        acSmall small = openSmall(home);
        ListView list = small.findViewById(R.id.listview);
        // Each bind's result is forwarded before waiting for the count to reach n, so the list
        // grows by exactly one row per loop.
        for (int n = 1; n <= 2; n++) {
            acKwaiLogin bind = openBind(small);
            verifyByNumber(bind, newKwai());
            waitUntil(bind::isFinishing);
            shadowOf(small).receiveResult(bind.getIntent(), shadowOf(bind).getResultCode(), shadowOf(bind).getResultIntent());
            // The loop counter is copied to an effectively final local because the lambda below
            // may not capture n, which changes.
            int bound = n;
            waitUntil(() -> list.getAdapter().getCount() == bound);
        }
        // Row 0's name is chosen and then unbound, so the account in use is the one removed while
        // another second account remains.
        String name = text(row(list, 0)).substring(0, text(row(list, 0)).indexOf('\n'));
        small.findViewById(R.id.select_qie).performClick();
        run(50);
        tapRow(dialogView(), name);
        clickInDialog("确定");
        row(list, 0).findViewById(R.id.button).performClick();
        run(50);
        clickInDialog("确认");
        waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals(0, application.small_uid);
        // What the next start reads back.
        String saved = new String(Files.readAllBytes(new File(small.getFilesDir(), "private.json").toPath()), StandardCharsets.UTF_8);
        assertEquals(0, new Gson().fromJson(saved, Entity.PrivateData.class).small_uid);
    }

    @Test
    public void theLoggedInAccountCannotBeItsOwnSecond() throws Exception {
        String main = newKwai();
        acHome home = startLoggedIn(main);
        acKwaiLogin bind = openBind(openSmall(home));
        type(bind, R.id.editText, main);
        bind.findViewById(R.id.button).performClick();
        // The refusal comes from the bind flow once the number is looked up, so the test waits for
        // the dialog.
        waitUntil(() -> dialogText().contains("不能绑定当前登录的筷抙号"));
        // The bu1 view is shown along with the refusal, as it is for an unknown number on the
        // login screen.
        assertEquals(View.VISIBLE, bind.findViewById(R.id.bu1).getVisibility());
    }
}

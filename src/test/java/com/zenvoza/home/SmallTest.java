package com.zenvoza.home;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.zenvoza.R;
import com.zenvoza.activity.acHome;
import com.zenvoza.activity.acKwaiLogin;
import com.zenvoza.activity.acSmall;
import com.zenvoza.utils.application;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** acSmall ("小号管理"): bind a second video account, list, switch to it and unbind it. */
public class SmallTest extends HomeBase {

    private acSmall openSmall(acHome home) throws Exception {
        tab(home, R.id.navi_user);
        tapRow(home.findViewById(R.id.grigview2), "小号管理");
        return (acSmall) open(home, acSmall.class);
    }

    private acKwaiLogin openBind(acSmall small) throws Exception {
        small.findViewById(R.id.button).performClick();
        acKwaiLogin bind = (acKwaiLogin) open(small, acKwaiLogin.class);
        assertTrue(screenText(bind).contains("绑定其他筷抙号"));
        assertEquals(View.GONE, bind.findViewById(R.id.kaiapp).getVisibility());
        return bind;
    }

    @Test
    public void bindListSwitchAndUnbindASecondAccount() throws Exception {
        acHome home = startLoggedIn(newKwai());
        String main = application.username;
        acSmall small = openSmall(home);
        waitUntil(() -> small.findViewById(R.id.null_layout).getVisibility() == View.VISIBLE);
        // bind
        String second = newKwai();
        acKwaiLogin bind = openBind(small);
        verifyByNumber(bind, second);
        waitUntil(bind::isFinishing);
        assertEquals("小号绑定成功\n", toastText());
        shadowOf(small).receiveResult(bind.getIntent(), shadowOf(bind).getResultCode(), shadowOf(bind).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());
        // list
        ListView list = small.findViewById(R.id.listview);
        waitUntil(() -> list.getAdapter().getCount() == 1);
        String shown = text(row(list, 0));
        assertTrue(shown, shown.startsWith("筷抙用户") && shown.contains("筷抙号：" + second));
        String name = shown.substring(0, shown.indexOf('\n'));
        assertEquals(main, text(small.findViewById(R.id.select_username)).trim());
        // switch
        small.findViewById(R.id.select_qie).performClick();
        run(50);
        assertTrue(dialogText(), dialogText().contains(main) && dialogText().contains(name));
        tapRow(dialogView(), name);
        assertTrue(dialogText(), dialogText().contains("已切换，请注意筷抙需要切换为相同的账号，否则无法完成任务"));
        clickInDialog("确定");
        assertEquals(name, text(small.findViewById(R.id.select_username)).trim());
        tab(home, R.id.navi_task);
        assertEquals("当前互粉号：" + name, text(home.findViewById(R.id.small_tips)).trim());
        // unbind
        row(list, 0).findViewById(R.id.button).performClick();
        run(50);
        assertTrue(dialogText(), dialogText().contains("解绑后将不能使用该账号进行互粉，确认解绑吗？"));
        clickInDialog("确认");
        waitUntil(() -> small.findViewById(R.id.null_layout).getVisibility() == View.VISIBLE);
        assertEquals("解绑成功\n", toastText());
        assertEquals(0, application.small_uid);
    }

    @Test
    public void theLoggedInAccountCannotBeItsOwnSecond() throws Exception {
        String main = newKwai();
        acHome home = startLoggedIn(main);
        acKwaiLogin bind = openBind(openSmall(home));
        type(bind, R.id.editText, main);
        bind.findViewById(R.id.button).performClick();
        waitUntil(() -> dialogText().contains("不能绑定当前登录的筷抙号"));
        assertEquals(View.VISIBLE, bind.findViewById(R.id.bu1).getVisibility());
    }
}

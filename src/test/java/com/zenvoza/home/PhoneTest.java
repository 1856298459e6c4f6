/*
 * Tests binding a phone number on acPhone, which the home screen offers in a prompt after a login
 * with no phone. Each test logs in a new account, waits for that prompt and opens acPhone from it.
 * Then it drives the number and code fields against the test server, whose smsCodeFor gives the
 * code sent. The tests check the toasts, the send button's countdown, the stored application.phone
 * and the free-points screen. The failure test points the static apiUrl at an unreachable server
 * and always restores it.
 */
package com.zenvoza.home;

import android.widget.TextView;

import com.zenvoza.R;
import com.zenvoza.activity.acHome;
import com.zenvoza.activity.acMian;
import com.zenvoza.activity.acPhone;
import com.zenvoza.utils.application;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** acPhone: binding a phone number with an SMS code, opened from the home screen's prompt. */
public class PhoneTest extends HomeBase {

    private acPhone openPhone(acHome home) throws Exception {
        // The prompt only appears once acHome has handled the login, so clicking before the wait
        // would find no dialog.
        waitUntil(() -> dialogText().contains("绑定手机得积分"));
        clickInDialog("绑定手机得积分");
        return (acPhone) open(home, acPhone.class);
    }

    @Test
    public void bindAPhoneNumber() throws Exception {
        acHome home = startLoggedIn(newKwai());
        acPhone phone = openPhone(home);
        String number = newPhone();
        type(phone, R.id.phone, number);
        phone.findViewById(R.id.getCode).performClick();
        waitUntil(() -> toastText().startsWith("验证码已发送"));
        // The toast masks the middle of the number: an eleven-digit number keeps its first three
        // and last four digits, with four stars between.
        assertEquals("验证码已发送至" + number.substring(0, 3) + "****" + number.substring(7) + "\n", toastText());
        TextView getCode = phone.findViewById(R.id.getCode);
        // While the countdown runs, the send button shows the seconds left and stays disabled, so
        // a second code can't be asked for.
        assertTrue(getCode.getText().toString(), getCode.getText().toString().matches("请稍等\\d+秒"));
        assertFalse(getCode.isEnabled());
        // a wrong code: the server's refusal
        String code = server.smsCodeFor(number);
        // Adding one modulo 10000 and padding to four digits always gives a different four-digit
        // code; for example 9999 becomes 0000 and 0420 becomes 0421.
        type(phone, R.id.code, String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
        phone.findViewById(R.id.button).performClick();
        waitUntil(() -> dialogText().contains("验证码错误"));
        clickInDialog("确认");
        // A refused code keeps the screen open, so the user can type the right one in the same
        // session.
        assertFalse(phone.isFinishing());
        // the right one
        type(phone, R.id.code, code);
        phone.findViewById(R.id.button).performClick();
        waitUntil(phone::isFinishing);
        assertEquals("绑定成功，获得30积分\n", toastText());
        assertEquals(number, application.phone);
        // Advancing sixty seconds lets the countdown finish, and the button goes back to its first
        // label even after the screen has closed.
        advance(60000);
        assertEquals("获取验证码", getCode.getText().toString());
        // the free-points screen now shows the phone row as bound
        tab(home, R.id.navi_user);
        tapRow(home.findViewById(R.id.grigview1), "免费积分");
        acMian mian = (acMian) open(home, acMian.class);
        assertTrue(screenText(mian), screenText(mian).contains("绑定手机得积分\n+30 积分\n绑定手机号码获得积分奖励\n已绑定"));
    }

    @Test
    public void checksOnNumberAndCode() throws Exception {
        acPhone phone = openPhone(startLoggedIn(newKwai()));
        phone.findViewById(R.id.getCode).performClick();
        // The empty number is refused locally and at once, with no wait, so no request is sent.
        assertEquals("请输入正确的手机号码\n", toastText());
        type(phone, R.id.phone, "1390000");
        phone.findViewById(R.id.getCode).performClick();
        assertEquals("请输入正确的手机号码\n", toastText());
        // Submitting with a seven-digit number gives the number message before the code is
        // checked: the number is checked first.
        phone.findViewById(R.id.button).performClick();
        assertEquals("请输入正确的手机号码\n", toastText());
        type(phone, R.id.phone, newPhone());
        phone.findViewById(R.id.button).performClick();
        assertEquals("请输入正确的验证码\n", toastText());
        type(phone, R.id.code, "123");
        phone.findViewById(R.id.button).performClick();
        assertEquals("请输入正确的验证码\n", toastText());
        // None of these refusals starts the countdown; the button still shows its first label.
        assertEquals("获取验证码", ((TextView) phone.findViewById(R.id.getCode)).getText().toString());
    }

    @Test
    public void aFailedRequestSaysSo() throws Exception {
        acPhone phone = openPhone(startLoggedIn(newKwai()));
        String api = application.apiUrl;
        // application.apiUrl is static and shared with the other tests, so the finally block must
        // put it back even when an assertion fails.
        application.apiUrl = unreachable();
        try {
            type(phone, R.id.phone, newPhone());
            phone.findViewById(R.id.getCode).performClick();
            waitUntil(() -> toastText().startsWith("网络状态不佳"));
            // The -1 in the message is the code the screen shows when no HTTP response arrived.
            assertEquals("网络状态不佳(-1)，请检查\n", toastText());
        } finally {
            application.apiUrl = api;
        }
    }
}

/*
 * Binds a phone number to the current user in two server round trips. requestSmsCode posts the
 * number to myuser.php with id getSmsCode, and on success startCountdown locks the get-code
 * control for 60 seconds. verifyCode then posts the number and the typed code with id
 * verfiterSmsCode. Both requests carry the shared token, a timestamp, a random sign and a ticket
 * hashed from those values plus userHelper.getUser(this), and the handle methods parse replies
 * into Entity.message. A successful verification stores the number in application.phone and closes
 * the screen.
 */
package com.zenvoza.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.common.utils.CommonUtils;
import com.lzy.okgo.callback.StringCallback;
import com.zenvoza.R;
import com.zenvoza.entity.Entity;
import com.zenvoza.utils.application;
import com.zenvoza.utils.funna;
import com.zenvoza.utils.StatusBarUtils;
import com.zenvoza.view.LoadingDialog;

public class acPhone extends Activity implements View.OnClickListener {

    private Button submitButton;
    private EditText phoneInput;
    private EditText codeInput;
    private TextView getCodeButton;
    private LoadingDialog loadingDialog;
    private CountDownTimer countDownTimer;
    private funna userHelper = new funna();
    private Gson gson = new Gson();
    /**
     * Seconds left on the resend lock; onTick counts it down and onFinish puts it back to 60, so
     * it reads 60 whenever no countdown is running.
     */
    private int countdownSeconds = 60;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_phone);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        StatusBarUtils.setTranslucentStatus(this, true);
        StatusBarUtils.setActivityTitle(this, "绑定手机号码");

        // 初始化退出按钮
        findViewById(R.id.exit_layout).setOnClickListener(this);

        // 初始化控件
        phoneInput = (EditText) findViewById(R.id.phone);
        codeInput = (EditText) findViewById(R.id.code);
        getCodeButton = (TextView) findViewById(R.id.getCode);
        submitButton = (Button) findViewById(R.id.button);

        // 初始化加载对话框
        loadingDialog = new LoadingDialog(this, 0.0f);

        // 初始化按钮点击事件
        getCodeButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Only these three views route here; any other id is ignored.
        int viewId = v.getId();
        if (viewId == R.id.getCode) {
            requestSmsCode();
        } else if (viewId == R.id.button) {
            verifyCode();
        } else if (viewId == R.id.exit_layout) {
            finish();
        }
    }

    /**
     * 请求发送验证码
     */
    private void requestSmsCode() {
        final String phone = phoneInput.getText().toString();

        // Only the length is checked: a 10-character entry is rejected, while 11 or more
        // characters pass even if they are not digits.
        if (phone.length() < 11) {
            application.MToast(this, "请输入正确的手机号码");
            return;
        }

        // The dialog stays up until one of the two callbacks below dismisses it.
        loadingDialog.showLoading(null, true);

        String token = application.token;
        // The timestamp travels in the code parameter, and sign is a fresh 32-character random
        // string on every call, so no two tickets are built from the same input.
        String code = CommonUtils.getTimestamp() + "";
        String sign = CommonUtils.randomString(false, 32);
        // ticket is the hash of the action name followed by phone, token, timestamp and sign in
        // that order, plus the user value, tying it to the values posted below.
        String ticket = CommonUtils.hash("getSmsCode" + phone + token + code + sign + userHelper.getUser(this));

        com.lzy.okgo.OkGo.<String>post(application.apiUrl + "myuser.php")
                .params("id", "getSmsCode", new boolean[0])
                .params("phone", phone, new boolean[0])
                .params("token", token, new boolean[0])
                .params("code", code, new boolean[0])
                .params("sign", sign, new boolean[0])
                .params("ticket", ticket, new boolean[0])
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(com.lzy.okgo.model.Response<String> response) {
                        // Any reply that reaches onSuccess goes to the handler, which is
                        // responsible for dismissing the dialog.
                        handleSmsCodeResponse(response.body().toString());
                    }

                    @Override
                    public void onError(com.lzy.okgo.model.Response<String> response) {
                        // The failure path dismisses the dialog itself and puts the HTTP status,
                        // e.g. 500, into the message.
                        loadingDialog.dismiss();
                        application.MToast(acPhone.this, "网络状态不佳(" + response.code() + ")，请检查");
                    }
                });
    }

    /**
     * 处理获取验证码响应
     */
    private void handleSmsCodeResponse(String responseJson) {
        loadingDialog.dismiss();

        Entity.message result = null;
        // Malformed JSON throws, and an empty body makes Gson return null; both cases end in the
        // same message below.
        try {
            result = gson.fromJson(responseJson, Entity.message.class);
        } catch (Exception e) {
            result = null;
        }

        if (result == null) {
            application.MToast(this, "获取验证码出错，请稍后再试");
            return;
        }

        // msg true means the code was sent: its content is shown and the resend lock starts;
        // otherwise content goes to application.alert and the control stays usable.
        if (result.msg) {
            application.MToast(this, result.content);
            startCountdown();
        } else {
            application.alert(this, result.content, false);
        }
    }

    /**
     * 验证验证码
     */
    private void verifyCode() {
        final String phone = phoneInput.getText().toString();
        final String code = codeInput.getText().toString();

        if (phone.length() < 11) {
            application.MToast(this, "请输入正确的手机号码");
            return;
        }

        // The code must have at least 4 characters, so an entry such as 123 is rejected before any
        // request.
        if (code.length() < 4) {
            application.MToast(this, "请输入正确的验证码");
            return;
        }

        loadingDialog.showLoading(null, true);

        String token = application.token;
        String timestamp = CommonUtils.getTimestamp() + "";
        String sign = CommonUtils.randomString(false, 32);
        // Here the hashed order is phone, typed code, token, timestamp, sign, user; the typed code
        // is posted as sms while code again carries the timestamp.
        String ticket = CommonUtils.hash(
                "verfiterSmsCode" + phone + code + token + timestamp + sign + userHelper.getUser(this));

        com.lzy.okgo.OkGo.<String>post(application.apiUrl + "myuser.php")
                .params("id", "verfiterSmsCode", new boolean[0])
                .params("phone", phone, new boolean[0])
                .params("sms", code, new boolean[0])
                .params("token", token, new boolean[0])
                .params("code", timestamp, new boolean[0])
                .params("sign", sign, new boolean[0])
                .params("ticket", ticket, new boolean[0])
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(com.lzy.okgo.model.Response<String> response) {
                        handleVerifyResponse(response.body().toString());
                    }

                    @Override
                    public void onError(com.lzy.okgo.model.Response<String> response) {
                        loadingDialog.dismiss();
                        application.MToast(acPhone.this, "网络状态不佳(" + response.code() + ")，请检查");
                    }
                });

    }

    /**
     * 处理验证码验证响应
     */
    private void handleVerifyResponse(String responseJson) {
        loadingDialog.dismiss();

        Entity.message result = null;
        try {
            result = gson.fromJson(responseJson, Entity.message.class);
        } catch (Exception e) {
            result = null;
        }

        if (result == null) {
            application.MToast(this, "验证出错，请稍后再试");
            return;
        }

        if (result.msg) {
            application.MToast(this, result.content);
            // The number is read from the input field again, not taken from the posted value, and
            // kept in the static application.phone before the activity closes.
            application.phone = phoneInput.getText().toString();
            finish();
        } else {
            application.alert(this, result.content, false);
        }
    }

    /**
     * 开始倒计时
     */
    private void startCountdown() {
        // The control is disabled and greyed before the timer starts, so no second request can be
        // sent during the lock.
        getCodeButton.setEnabled(false);
        getCodeButton.setText("请稍等" + countdownSeconds + "秒");
        getCodeButton.setTextColor(Color.parseColor("#CCCCCC"));

        // Cancelling an earlier timer keeps only one running; countdownSeconds is not reset here,
        // which holds because the control stays disabled until onFinish has restored 60.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        // Runs countdownSeconds * 1000 ms, i.e. 60000, with 1 s ticks; the label comes from the
        // decremented field, not from millisUntilFinished.
        countDownTimer = new CountDownTimer(countdownSeconds * 1000, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                countdownSeconds--;
                getCodeButton.setEnabled(false);
                getCodeButton.setText("请稍等" + countdownSeconds + "秒");
            }

            @Override
            public void onFinish() {
                getCodeButton.setEnabled(true);
                getCodeButton.setText("获取验证码");
                // Restores the theme colour that replaced the grey set at the start.
                getCodeButton.setTextColor(getResources().getColor(R.color.themeColor));
                countdownSeconds = 60; // 重置为60秒
            }
        };
        countDownTimer.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops ticks from touching views of the destroyed activity.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

}

/*
 * Collects a live-stream announcement: an intro, a label chosen in acLiveLabels, a start time on
 * the current day, a length of 1 to 12 hours and a push flag, then submits it as a signed POST.
 * submitForm checks the required fields and calls submitLive, whose reply goes to
 * handleSubmitResult: success closes the screen after a dialog, code 1100 resubmits to an endpoint
 * from the reply, and code 8000 starts a top-up offer in checkRewardBalance. When the PayDialog
 * reports a started payment, waitingPayReturn is set, and the next onResume asks checkPayStatus
 * for the result; handlePayStatus then credits the points and plays a sound. Loading-dialog state
 * is shared by the submit and pay-status paths.
 */
package com.zenvoza.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.Gson;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.PostRequest;
import com.zenvoza.R;
import com.zenvoza.entity.Entity;
import com.zenvoza.utils.application;
import com.zenvoza.utils.funna;
import com.zenvoza.utils.StatusBarUtils;
import com.zenvoza.view.LoadingDialog;
import com.zenvoza.view.MessageDialogBuilder;
import com.zenvoza.view.PayDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class acLiveAdd extends Activity implements View.OnClickListener {

    private EditText signEdit, introEdit;
    private LinearLayout labelLayout, labelRow, startLayout, liveLayout;
    private CheckBox pushCheck;
    private TextView labelView, faqView, startTimeView, liveTimeView, moneyView, pushMoneyView;
    private PayDialog rewardDialog;
    private LoadingDialog loadingDialog;

    private funna userSession = new funna();
    private Calendar calendar;
    private Gson jsonParser = new Gson();
    private Button submitButton;

    /**
     * Values sent with the form: typeId is set to "1" in initViews, and pushFlag is "0" or "1"
     * from the checkbox.
     */
    private String signText, typeId, pushFlag;
    /**
     * Empty until chosen; submitForm refuses to send while labelValue or startTimestamp is empty,
     * while liveHours starts at "1".
     */
    private String labelValue = "", startTimestamp = "", liveHours = "";
    private String startTimeText = "";
    /**
     * Entry i stands for i+1 hours, which showHourPicker relies on when turning the tapped index
     * into liveHours.
     */
    private String[] hourLabels = {"1小时", "2小时", "3小时", "4小时", "5小时", "6小时", "7小时", "8小时", "9小时", "10小时", "11小时", "12小时"};
    /**
     * Set while a payment is running outside this screen, so onResume knows to query its result
     * once.
     */
    private boolean waitingPayReturn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_live_add);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//设置竖屏显示
        //沉浸状态栏域渐变背景
        StatusBarUtils.setTranslucentStatus(this, true);
        StatusBarUtils.setActivityTitle(this, "添加直播预告");

        findViewById(R.id.exit_layout).setOnClickListener(this);

        signEdit = findViewById(R.id.user_sign);
        introEdit = findViewById(R.id.editText);

        labelLayout = findViewById(R.id.label_layout);
        labelRow = findViewById(R.id.bu2);
        startLayout = findViewById(R.id.start_layout);
        liveLayout = findViewById(R.id.live_layout);
        pushCheck = findViewById(R.id.check);

        labelView = findViewById(R.id.label);
        faqView = findViewById(R.id.faq);
        startTimeView = findViewById(R.id.start_time);
        liveTimeView = findViewById(R.id.live_time);
        moneyView = findViewById(R.id.money);
        submitButton = findViewById(R.id.button);
        pushMoneyView = findViewById(R.id.push_money);

        loadingDialog = new LoadingDialog(this, 0.0F);
        rewardDialog = new PayDialog(this);

        initViews();
    }


    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }


    /**
     * Sets the defaults (type 1, one hour, no push) and shows the per-hour prices from
     * application.fansData for a one-hour stream.
     */
    public void initViews() {

        labelLayout.setOnClickListener(this);
        faqView.setOnClickListener(this);
        startLayout.setOnClickListener(this);
        liveLayout.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        pushCheck.setOnClickListener(this);

        moneyView.setText(application.fansData.liveMoney);
        pushMoneyView.setText(application.fansData.livePushMoney);
        faqView.setText(com.common.utils.CommonUtils.fromHtml(this, "<u><font color=#039BE5>【主页链接怎么找？点我看教程】</font></u>"));
        typeId = "1";
        liveHours = "1";
        pushFlag = "0";

        // The checkbox also has this activity as its click listener, but onClick has no case for
        // it, so only this listener changes pushFlag.
        pushCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) pushFlag = "1";
                else pushFlag = "0";
            }
        });

    }


    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

        // The flag is cleared before the query so later resumes do not check the payment again.
        if (waitingPayReturn) {
            waitingPayReturn = false;
            rewardDialog.dismissWebPay();
            checkPayStatus("");
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.exit_layout: {
                finish();
                break;
            }

            case R.id.label_layout: {
                Intent intent = new Intent(this, acLiveLabels.class);
                // Request code 12301 is matched in onActivityResult to read the chosen label.
                startActivityForResult(intent, 12301);
                break;
            }

            case R.id.start_layout: {
                pickStartTime();
                break;
            }

            case R.id.live_layout: {
                showHourPicker(hourLabels);
                break;
            }

            case R.id.button: {
                submitForm();
                break;
            }

            default:
                break;
        }
    }


    /**
     * Sends the form. page falls back to myuser.php when it is shorter than 5 characters. A 302
     * resubmits, and a failed request closes the loading dialog and toasts the HTTP code.
     */
    private void submitLive(String page) {

        String id = "addLive";
        String token = application.token;
        String code = Long.toString(com.common.utils.CommonUtils.getTimestamp());
        String sign = com.common.utils.CommonUtils.randomString(false, 32);
        // The ticket hashes every form value plus token, timestamp, random sign and user value, in
        // this order, matching the parameters sent below.
        String auth = com.common.utils.CommonUtils.hash(id + signText + typeId + startTimestamp + liveHours + labelValue + pushFlag + token + code + sign + userSession.getUser(this));

        if (page.length() < 5) page = "myuser.php";

        PostRequest request = com.lzy.okgo.OkGo.<String>post(application.apiUrl + page).params("id", id).params("user_sign", signText).params("type", typeId).params("start_time", startTimestamp).params("live_time", liveHours).params("label", labelValue)
                .params("ispush", pushFlag).params("token", token).params("code", code).params("sign", sign).params("ticket", auth);
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(com.lzy.okgo.model.Response<String> response) {

                int code = response.code();
                if (code == 302) {
                    // A 302 resubmits the same fields to the default page, with the loading dialog
                    // still showing.
                    submitLive("");
                    return;
                }

                handleSubmitResult(response.body().toString());
            }


            @Override
            public void onError(com.lzy.okgo.model.Response<String> response) {
                // On a failed request the loading dialog is closed and the HTTP status is shown,
                // so the user can try again.
                loadingDialog.dismiss();
                application.MToast(acLiveAdd.this, "添加失败，code=" + response.code());
            }

        });

    }


    private void handleSubmitResult(String json) {

        //此处处理接口返回结果
        Entity.message s;
        // The loading dialog is closed before any branch runs, including the 1100 resubmission.
        loadingDialog.dismiss();

        try {
            s = jsonParser.fromJson(json, Entity.message.class);
        } catch (Exception e) {
            application.MToast(this, "读取添加结果失败，请返回上一级页面刷新，查看是否已添加直播预告");
            return;
        }

        if (!s.msg) {
            if (s.code == 1100) {//保安检查
                Log.i("c", "protect");
                submitLive(s.rand.substring(1));
                return;
            } else if (s.code == 8000) {
                // Code 8000 means the account lacks points; cha is the shortfall and must be an
                // integer string for parseInt.
                checkRewardBalance(Integer.parseInt(s.cha));
            } else showDialog(s.content, false);
        } else showDialog(s.content, true);

    }


    /**
     * Newlines in the intro are turned into spaces before it is checked and sent.
     */
    public void submitForm() {

        signText = signEdit.getText().toString();
        signText = signText.replace("\n", " ");

        if (signText.isEmpty()) {
            application.MToast(this, "请输入直播介绍");
            return;
        }

        if (labelValue.isEmpty()) {
            application.MToast(this, "请选择直播类型标签");
            return;
        }

        if (startTimestamp.isEmpty()) {
            application.MToast(this, "请选择直播开始的时间");
            return;
        }

        loadingDialog.showLoading(null, false);
        submitLive("");

    }


    /**
     * Only a time of day is picked; the date is the one captured when the picker opens. A time
     * earlier than that moment is refused, e.g. at 14:30, 14:20 is rejected and 15:05 accepted.
     */
    public void pickStartTime() {
        calendar = Calendar.getInstance();
        TimePickerDialog time = new TimePickerDialog(this, TimePickerDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {
                Log.e("time", Integer.toString(calendar.get(Calendar.HOUR)));
                if (hour < calendar.get(Calendar.HOUR_OF_DAY))
                    application.MToast(acLiveAdd.this, "开播时间不能小于当前的时间");
                else if (hour == calendar.get(Calendar.HOUR_OF_DAY) && minute < calendar.get(Calendar.MINUTE))
                    application.MToast(acLiveAdd.this, "开播时间不能小于当前的时间");
                else {
                    // Minutes are not zero-padded, e.g. "…15:5"; the HH:mm pattern in
                    // parseTimeToSeconds still reads such one-digit fields.
                    startTimeText = calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH) + " " + hour + ":" + minute;
                    startTimestamp = Long.toString(parseTimeToSeconds(startTimeText));
                    startTimeView.setText(hour + ":" + minute);
                }
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
        time.show();
    }


    /**
     * Picks the first payData entry whose points cover the shortfall; with entries of 100 then 300
     * points and cha 120, the 300 entry is offered. If none covers it, money stays "0" and the
     * user is offered the acPay screen instead.
     */
    public void checkRewardBalance(int cha) {
        String money = "0", rmb = "0";
        for (int i = 0; i < application.payData.size(); i++) {
            if (cha <= application.payData.get(i).money) {
                money = application.payData.get(i).money + "";
                rmb = application.payData.get(i).rmb;
                break;
            }
        }

        if(money.equals("0")) {
            new MessageDialogBuilder(this).setTitle("余额不足").setContent("您的剩余积分不够，还差" + cha + "积分，是否需要获取更多积分？").setConfirmText("确定").setCancelText("取消").setListener(new MessageDialogBuilder.OnButtonClickListener() {
                @Override
                public void onButtonClick(int button, AlertDialog dialog) {
                    dialog.dismiss();
                    // Button 1 is the confirm button here; cancel only closes the dialog.
                    if (button == 1) {
                        Intent intent = new Intent();
                        intent.setClass(acLiveAdd.this, acPay.class);
                        startActivity(intent);
                    }

                }
            }).showDialog();
        } else {
            // The offer shows the shortfall, the points of the chosen entry and its price, and
            // PayStateListener tracks whether a payment has started.
            rewardDialog.setMoney(rmb).setNotice(com.common.utils.CommonUtils.fromHtml(this, "您的剩余积分不够，还差<font color=#FB8C00>" + cha + "</font>积分，建议赞助平台，可获得<font color=#039BE5>" + money + "</font>积分，赞助" + rmb + "元")).setListener(new PayStateListener()).show();
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 12301: {

                // No result Intent comes back when the label screen is left without a choice, so
                // nothing changes; an empty label also keeps the previous one.
                if(data==null)break;
                String label = data.getStringExtra("labeltext");
                if (!label.isEmpty()) {
                    labelView.setText(label);
                    labelValue = label;
                    labelView.setVisibility(View.VISIBLE);
                    labelRow.setVisibility(View.VISIBLE);
                }

                break;
            }
            default:
                break;

        }
    }


    public void showDialog(String content, final boolean over) {
        new MessageDialogBuilder(this).setTitle("提示").setContent(content).setConfirmText("确定").setListener(new MessageDialogBuilder.OnButtonClickListener() {
            @Override
            public void onButtonClick(int button, AlertDialog dialog) {
                dialog.dismiss();
                if (over) finish();
            }
        }).showDialog();
    }


    /**
     * Parses "yyyy-MM-dd HH:mm" in the device's default time zone and returns epoch seconds. If
     * parsing fails, date keeps its initial value, so the current time is returned.
     */
    public static long parseTimeToSeconds(String time) {
        long seconds = 0;
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date date = new Date();
        try {
            date = s.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        seconds = date.getTime() / 1000;

        return seconds;
    }


    public void showHourPicker(String[] hours) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(hours, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {
                // Index 0 means one hour, so liveHours is the index plus one.
                liveHours = Integer.toString(index + 1);
                liveTimeView.setText(hourLabels[index]);
                // Prices scale with the hours, e.g. a per-hour price of "10" and index 2 show 30;
                // both fansData prices must be integer strings.
                moneyView.setText(Integer.toString(Integer.parseInt(application.fansData.liveMoney) * (index + 1)));
                pushMoneyView.setText(Integer.toString(Integer.parseInt(application.fansData.livePushMoney) * (index + 1)));
            }
        });
        builder.show();
    }


    /**
     * The java argument is the endpoint page, with the same fallback and 302 handling as
     * submitLive.
     */
    public void checkPayStatus(String java) {
        String id = "getPayStatus";
        String token = application.token;
        String code = Long.toString(com.common.utils.CommonUtils.getTimestamp());
        String sign = com.common.utils.CommonUtils.randomString(false, 32);
        String auth = com.common.utils.CommonUtils.hash(id + token + code + sign + userSession.getUser(this));

        if (java.length() < 5) java = "myuser.php";

        PostRequest request = com.lzy.okgo.OkGo.<String>post(application.apiUrl + java).params("id", id).params("token", token).params("code", code).params("sign", sign).params("ticket", auth);
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(com.lzy.okgo.model.Response<String> response) {

                int code = response.code();
                if (code == 302) {
                    checkPayStatus("");
                    return;
                }

                handlePayStatus(response.body().toString());
            }


            @Override
            public void onError(com.lzy.okgo.model.Response<String> response) {
                // On failure only the loading dialog is closed; the payment is not checked again
                // unless another resume finds the flag set.
                loadingDialog.dismiss();
            }

        });

        loadingDialog.showLoading(null, true);
    }


    /**
     * Keeps waitingPayReturn in step with the pay dialog: true once a payment starts, false if the
     * dialog is closed without one.
     */
    private class PayStateListener implements PayDialog.PayDialogListener {
        @Override
        public void onPayStarted() {
            waitingPayReturn = true;
        }


        @Override
        public void onPayDismissed() {
            waitingPayReturn = false;
        }
    }


    /**
     * Parse errors and server failures end silently, except code 1100, which repeats the query on
     * the endpoint taken from the reply. On success the gained points are shown, application.issc
     * is set to 1 and the points are added to application.money.
     */
    public void handlePayStatus(String json) {

        loadingDialog.dismiss();
        Entity.payStatus s;
        try {
            s = jsonParser.fromJson(json, Entity.payStatus.class);
        } catch (Exception e) {
            return;
        }

        if (!s.msg) {
            if (s.code == 1100) {
                Log.i("c", "protect");
                checkPayStatus(s.rand.substring(1));
            }
            return;
        }


        application.MToast(this, com.common.utils.CommonUtils.fromHtml(this, "赞助成功，获得 <font color=#039BE5>" + s.num + "积分</font>"));
        application.issc = 1;
        application.money += s.num;

        MediaPlayer mp = MediaPlayer.create(this, R.raw.media_money_success);
        // The player releases itself when the sound ends, so no field keeps hold of it.
        mp.setOnCompletionListener(MediaPlayer::release);
        try {
            mp.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mp.start();

    }


    @Override
    protected void onStop() {
        super.onStop();
        // The loading dialog is closed when the screen stops, so it is not left showing over
        // another activity.
        if (loadingDialog.isShowing()) loadingDialog.dismiss();
    }


}

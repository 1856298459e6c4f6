/*
 * Shows the daili plan's terms and lets the user join, either by paying through PayDialog or
 * through the free mianDaili request. If application.daili is already 1, onCreate forwards to
 * acDailiDetails. Otherwise it fetches the content from myuser.php, renders it as rich text and
 * fills in the price. Every server call is a signed POST whose result handler first dismisses the
 * shared loadingDialog. For payment, the pay listener raises waitingPayResult, and the next
 * onResume clears it and queries the payment status. Any successful join sets application.daili to
 * 1 and switches the buttons to the member state.
 */
package com.zenvoza.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.PostRequest;
import com.richtext.render.callback.OnUrlClickListener;
import com.richtext.render.RichTextLoader;
import com.zenvoza.R;
import com.zenvoza.entity.Entity;
import com.zenvoza.utils.StatusBarUtils;
import com.zenvoza.utils.application;
import com.zenvoza.utils.funna;
import com.zenvoza.view.LoadingDialog;
import com.zenvoza.view.MessageDialogBuilder;
import com.zenvoza.view.PayDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.text.DecimalFormat;

/**
 *  代理计划
 */
public class acDailiContent extends Activity implements View.OnClickListener {
    private TextView contentText;
    private ScrollView rootView;
    private Button joinButton, freeJoinButton;
    /**
     * Supplies, through getUser, the user value that goes into every request ticket.
     */
    private funna userHelper = new funna();
    private Gson gson = new Gson();

    private LoadingDialog loadingDialog;
    /**
     * Created only in initData, so it exists only when onCreate did not forward to the details
     * page.
     */
    private PayDialog payDialog;
    /**
     * Price kept as text from the server. It is "0" until showDailiContent stores
     * dailiContent.money, and it is passed unchanged to the pay dialog.
     */
    private String payMoney = "0";


    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daili);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        StatusBarUtils.setTranslucentStatus(this, true);
        StatusBarUtils.setActivityTitle(this, "加入拉新激励计划");

        findViewById(R.id.exit_layout).setOnClickListener(this);
        contentText = (TextView) findViewById(R.id.daili_content);
        rootView = (ScrollView) findViewById(R.id.root);

        // One dialog is shared by every request here; each result or error handler dismisses it
        // before showing anything else.
        loadingDialog = new LoadingDialog(this, 0);

        joinButton = (Button) findViewById(R.id.button);
        freeJoinButton = (Button) findViewById(R.id.button2);
        joinButton.setOnClickListener(this);
        freeJoinButton.setOnClickListener(this);


        initStatusBar();
        // A user already in the plan goes to the details page and this activity finishes, so no
        // content is requested.
        if(application.daili == 1){
            Intent intent = new Intent();
            intent.setClass(this, acDailiDetails.class);
            startActivity(intent);
            finish();
        }else{
            initData();
        }

    }

    @Override protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

        // Back from the payment page: query the payment result
        if(waitingPayResult){
            // Cleared before querying so that a later resume does not send a second status request
            // for the same payment.
            waitingPayResult = false;
            payDialog.dismissWebPay();
            requestPayStatus();
        }
    }

    private void initStatusBar(){
        // bar_view is resized to the status bar height only when the status bar is translucent.
        if(com.common.utils.CommonUtils.isTranslucentStatus(this)){
            View topView = findViewById(R.id.bar_view);
            LinearLayout.LayoutParams viewParams = (LinearLayout.LayoutParams)topView.getLayoutParams();
            viewParams.height = StatusBarUtils.getStatusBarHeight(this);
            topView.setLayoutParams(viewParams);
        }
    }


    private void initData(){
        // Either showDailiContent or the request's onError dismisses this loading dialog.
        loadingDialog.showLoading(null, true);
        payDialog = new PayDialog(this);
        requestDailiContent();
    }

    private void requestDailiContent(){
        String token = application.token;
        // code is the current timestamp and sign is a new 32-character random string, so no two
        // requests carry the same pair.
        String code = Long.toString(com.common.utils.CommonUtils.getTimestamp());
        String sign = com.common.utils.CommonUtils.randomString(false, 32);

        // The hash input is the action name, token, code, sign and user, in that order; the action
        // name always equals the id parameter below, e.g. "getDailiContent" here.
        String ticket = com.common.utils.CommonUtils.hash(
                "getDailiContent" + token
                        + code + sign  +userHelper.getUser(this)
        );

        PostRequest<String> request = com.lzy.okgo.OkGo
                .<String>post(application.apiUrl + "myuser.php")
                .params("id", "getDailiContent", new boolean[0])
                .params("token", token, new boolean[0])
                .params("code", code, new boolean[0])
                .params("sign", sign, new boolean[0])
                .params("ticket", ticket, new boolean[0]);


        // onSuccess is the success callback and onError the failure callback. Without this content the page is
        // useless, so a failure closes it.
        request.execute (new StringCallback() {
            @Override public void onSuccess (com.lzy.okgo.model.Response<String> response) {
                showDailiContent(response.body().toString());
            }

            @Override public void onError (com.lzy.okgo.model.Response<String> response) {
                loadingDialog.dismiss();
                showAlert("载入出错(" + response.code() +")，请返回重试。", true);
            }
        });

    }

    /**
     * The reply passes three checks in turn: it must parse, it must not be null, and msg must be
     * true. Each failure shows an alert that closes the page when confirmed.
     */
    private void showDailiContent(String data){
        Log.e("data", data);
        loadingDialog.dismiss();

        Entity.dailiContent dailiContent;
        try {
            dailiContent = gson.fromJson(data, Entity.dailiContent.class);
        }catch (Exception e){
            showAlert("载入出错，请返回重试。\n" + data, true);
            return;
        }

        if(dailiContent == null) {
            showAlert("载入出错(-2)，请返回重试。\n" + data, true);
            return;
        }

        if(!dailiContent.msg){
            showAlert(dailiContent.content, true);
            return;
        }

        DecimalFormat df = new DecimalFormat("0.00");
        // Stored before formatting so the pay dialog later receives the server's exact string.
        payMoney = dailiContent.money;
        // Only http and https links are opened, inside acWeb; for any other link the listener
        // returns false, reporting it as not handled.
        RichTextLoader.from(dailiContent.content).urlClick(new OnUrlClickListener() {
                @Override public boolean onUrlClick (String url) {
                    if(url.startsWith("http://") || url.startsWith("https://")){
                        Intent intent = new Intent();
                        intent.setClass(acDailiContent.this, acWeb.class);
                        intent.putExtra("url", url);
                        intent.putExtra("title", "");
                        startActivity(intent);

                        return true;
                    }

                    return false;
                }
            })
            .into(contentText);

        // A member sees only the entry button. Anyone else sees the price with two decimals from
        // df, e.g. "9.9" becomes "9.90" and "10" becomes "10.00".
        if(application.daili == 1) {
            joinButton.setText("进入拉新激励计划");
            freeJoinButton.setVisibility(View.GONE);
        }else {
            joinButton.setText("直接加入，¥ " + df.format(Float.parseFloat(dailiContent.money)));
        }

        // Made visible only here, at the end of a successful load.
        rootView.setVisibility(View.VISIBLE);
    }

    @Override public void onClick(View view) {
        switch (view.getId()) {
            case R.id.exit_layout:
                finish();
                break;
            case R.id.button2:
                // The free-join request; onMianDailiResult or its onError dismisses this dialog.
                loadingDialog.showLoading(null, false);
                requestMianDaili();
                break;
            case R.id.button:
                // With daili 0 the pay dialog opens with the server price, the ADD_DAILI attr and
                // a listener that tracks the payment; any other value opens the details page
                // instead.
                if(application.daili == 0) {
                    payDialog.setMoney(payMoney)
                            .setNotice(com.common.utils.CommonUtils.fromHtml(this, "加入拉新激励计划，支付" + payMoney + "元"))
                            .setAttr("ADD_DAILI")
                            .setListener(new PayStateListener())
                            .show();

                }else{
                    Intent intent = new Intent();
                    intent.setClass(this, acDailiDetails.class);
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * Single-button notice. With finish true, confirming it closes the activity, which is how load
     * failures end the page.
     */
    public void showAlert(String data, final boolean finish){
        new MessageDialogBuilder(this).setTitle("提示")
                .setContent(data)
                .setConfirmText("确定")
                .setListener(new MessageDialogBuilder.OnButtonClickListener() {
                    @Override public void onButtonClick (int which, AlertDialog dialog) {
                        dialog.dismiss();
                        if(finish){
                            finish();
                        }
                    }
                }).showDialog();
    }

    /**
     * Signed exactly like requestDailiContent but with the action mianDaili. A network error shows
     * an alert that leaves the page open for a retry.
     */
    private void requestMianDaili(){
        String token = application.token;
        String code = Long.toString(com.common.utils.CommonUtils.getTimestamp());
        String sign = com.common.utils.CommonUtils.randomString(false, 32);

        String ticket = com.common.utils.CommonUtils.hash(
                "mianDaili" + token
                        + code + sign + userHelper.getUser(this)
        );

        PostRequest<String> request = com.lzy.okgo.OkGo
                .<String>post(application.apiUrl + "myuser.php")
                .params("id", "mianDaili", new boolean[0])
                .params("token", token, new boolean[0])
                .params("code", code, new boolean[0])
                .params("sign", sign, new boolean[0])
                .params("ticket", ticket, new boolean[0]);


        request.execute (new StringCallback() {
            @Override public void onSuccess (com.lzy.okgo.model.Response<String> response) {
                onMianDailiResult(response.body().toString());
            }
            @Override public void onError (com.lzy.okgo.model.Response<String> response) {
                loadingDialog.dismiss();
                showAlert("网络状态不佳(" + response.code() +")，请稍后再试", false);
            }
        });
    }

    /**
     * A parse failure and a null result both give the same alert and keep the page open.
     */
    public void onMianDailiResult(String data){
        loadingDialog.dismiss();

        Entity.message message;
        try {
            message = gson.fromJson(data, Entity.message.class);
        }catch (Exception e){
            showAlert("开通失败，请检查网络连接", false);
            return;
        }

        if(message == null){
            showAlert("开通失败，请检查网络连接", false);
            return;
        }

        if(!message.msg){
            // Code 8000 gets a two-button dialog; its confirm (which == 1) opens acSpread. Any
            // other refusal just shows the server's text.
            if(message.code == 8000){
                new MessageDialogBuilder(this).setTitle("提示")
                        .setContent(message.content)
                        .setConfirmText("去邀请")
                        .setCancelText("取消")
                        .setListener(new MessageDialogBuilder.OnButtonClickListener() {
                            @Override public void onButtonClick (int which, AlertDialog dialog) {
                                dialog.dismiss();
                                if(which == 1){
                                    Intent intent = new Intent();
                                    intent.setClass(acDailiContent.this, acSpread.class);
                                    startActivity(intent);
                                }
                            }
                        }).showDialog();
            }else{
                showAlert(message.content, false);
            }

            return;
        }

        // On success, setting the global daili to 1 makes onClick send the user to the details
        // page from now on, and the buttons switch as in showDailiContent.
        showAlert(message.content, false);
        application.daili = 1;
        joinButton.setText("进入拉新激励计划");
        freeJoinButton.setVisibility(View.GONE);
    }


    /**
     * True only from onPayStarted until either onPayDismissed or the next onResume, which then
     * queries the payment result.
     */
    private boolean waitingPayResult = false;
    private class PayStateListener implements PayDialog.PayDialogListener {
        @Override
        public void onPayDismissed() {
            waitingPayResult = false;
        }

        @Override
        public void onPayStarted() {
            waitingPayResult = true;
        }
    }



    /**
     * Signed like the other requests, with the action getPayStatus. A network error only dismisses
     * the loading dialog, without an alert.
     */
    public void requestPayStatus(){
        String token = application.token;
        String code = Long.toString(com.common.utils.CommonUtils.getTimestamp());
        String sign = com.common.utils.CommonUtils.randomString(false, 32);

        String ticket = com.common.utils.CommonUtils.hash(
                "getPayStatus" + token
                        + code + sign + userHelper.getUser(this)
        );

        PostRequest<String> request = (PostRequest<String>) com.lzy.okgo.OkGo
                .<String>post(application.apiUrl + "myuser.php")
                .params("id", "getPayStatus", new boolean[0])
                .params("token", token, new boolean[0])
                .params("code", code, new boolean[0])
                .params("sign", sign, new boolean[0])
                .params("ticket", ticket, new boolean[0]);


        request.execute (new StringCallback() {
            @Override public void onSuccess (com.lzy.okgo.model.Response<String> response) {
                onPayStatusResult(response.body().toString());
            }
            @Override public void onError (com.lzy.okgo.model.Response<String> response) {
                loadingDialog.dismiss();
            }
        });

        loadingDialog.showLoading(null, true);
    }

    /**
     * A parse error, an empty reply or msg == false ends quietly. Only a confirmed payment changes membership and
     * plays the sound.
     */
    public void onPayStatusResult(String data){
        loadingDialog.dismiss();
        Entity.payStatus message;
        try {
            message = gson.fromJson(data, Entity.payStatus.class);
        }catch (Exception e){
            return;
        }

        if(message == null || !message.msg){
            return;
        }

        // Same member-state change as a successful free join.
        showAlert("成功加入计划", false);
        application.daili = 1;
        joinButton.setText("进入拉新激励计划");
        freeJoinButton.setVisibility(View.GONE);

        // Plays the success sound; the completion listener releases the player once playback ends.
        MediaPlayer bgmPlayer = MediaPlayer.create(this, R.raw.media_money_success);
        bgmPlayer.setOnCompletionListener(MediaPlayer::release);
        try {
            bgmPlayer.prepare();
        } catch (IllegalStateException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        bgmPlayer.start();
    }


    @Override protected void onStop() {
        super.onStop();
        // The loading dialog is not left showing once the activity is stopped.
        if(loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
    }
}

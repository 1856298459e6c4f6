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

import com.b.a.f;
import com.e.a.c.d;
import com.e.a.j.b_2;
import com.f.b.b.k;
import com.f.b.f_2;
import com.zenvoza.R;
import com.zenvoza.entity.Entity;
import com.zenvoza.utils.ActivityHelper;
import com.zenvoza.utils.application;
import com.zenvoza.utils.funna;
import com.zenvoza.view.LoadingDialog;
import com.zenvoza.view.MessageDialog;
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
    private funna userHelper = new funna();
    private f gson = new f();

    private LoadingDialog loadingDialog;
    private PayDialog payDialog;
    /**
     * Holds the amount from the server as text. It stays "0" until showDailiContent succeeds, and
     * the pay dialog shows whatever is here.
     */
    private String payMoney = "0";


    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daili);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ActivityHelper.setTranslucentStatus(this, true);
        ActivityHelper.setTitle(this, "加入拉新激励计划");

        findViewById(R.id.exit_layout).setOnClickListener(this);
        contentText = (TextView) findViewById(R.id.daili_content);
        rootView = (ScrollView) findViewById(R.id.root);

        // Must exist before initData and the request callbacks, which all use it.
        loadingDialog = new LoadingDialog(this, 0);

        joinButton = (Button) findViewById(R.id.button);
        freeJoinButton = (Button) findViewById(R.id.button2);
        joinButton.setOnClickListener(this);
        freeJoinButton.setOnClickListener(this);


        initStatusBar();
        // Members skip this page. finish() keeps Back from returning to it.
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
            waitingPayResult = false;
            payDialog.close();
            requestPayStatus();
        }
    }

    private void initStatusBar(){
        // The bar spacer is resized only when this check passes; otherwise its layout height
        // stays.
        if(com.d.a.a_2.d(this)){
            View topView = findViewById(R.id.bar_view);
            LinearLayout.LayoutParams viewParams = (LinearLayout.LayoutParams)topView.getLayoutParams();
            viewParams.height = com.d.a.a_2.e(this);
            topView.setLayoutParams(viewParams);
        }
    }


    private void initData(){
        loadingDialog.showLoading(null, true);
        // Created only on the non-member path. Members never reach the join click that uses it.
        payDialog = new PayDialog(this);
        requestDailiContent();
    }

    private void requestDailiContent(){
        String token = application.token;
        String code = Long.toString(com.d.a.a_2.b());
        String sign = com.d.a.a_2.a(false, 32);

        // The ticket joins the action name, token, code, sign and user in this order.
        // requestMianDaili and requestPayStatus build it the same way with their own action name,
        // which also matches their "id" parameter.
        String ticket = com.d.a.a_2.c(
                "getDailiContent" + token
                        + code + sign  +userHelper.getUser(this)
        );

        b_2 request = (b_2) com.e.a.a_2
                .b(application.apiUrl + "myuser.php")
                .a("id", "getDailiContent", new boolean[0])
                .a("token", token, new boolean[0])
                .a("code", code, new boolean[0])
                .a("sign", sign, new boolean[0])
                .a("ticket", ticket, new boolean[0]);


        // c is the success callback and b the failure callback. Without this content the page is
        // useless, so a failure closes it.
        request.a (new d() {
            @Override public void c (com.e.a.i.d<String> response) {
                showDailiContent(response.c().toString());
            }

            @Override public void b (com.e.a.i.d<String> response) {
                loadingDialog.dismiss();
                showAlert("载入出错(" + response.a() +")，请返回重试。", true);
            }
        });

    }

    /**
     * Checks run in order: parse error, null result, then msg == false, where the server's own
     * text is shown. Each ends the activity, and only a full pass renders the page.
     */
    private void showDailiContent(String data){
        Log.e("data", data);
        loadingDialog.dismiss();

        Entity.dailiContent dailiContent;
        try {
            dailiContent = gson.a(data, Entity.dailiContent.class);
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
        // Stored before rendering so a later pay click uses the server's amount.
        payMoney = dailiContent.money;
        f_2.b(dailiContent.content).a(new k() {
                @Override public boolean a (String url) {
                    // Only http and https links open in acWeb, with an empty title. Returning true
                    // marks the link as handled; other schemes return false.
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
            .a(contentText);

        if(application.daili == 1) {
            joinButton.setText("进入拉新激励计划");
            freeJoinButton.setVisibility(View.GONE);
        }else {
            // Shown with two decimals, e.g. money "12.5" gives "直接加入，¥ 12.50".
            joinButton.setText("直接加入，¥ " + df.format(Float.parseFloat(dailiContent.money)));
        }

        // The root is made visible only here, after a successful load.
        rootView.setVisibility(View.VISIBLE);
    }

    @Override public void onClick(View view) {
        switch (view.getId()) {
            case R.id.exit_layout:
                finish();
                break;
            case R.id.button2:
                loadingDialog.showLoading(null, false);
                requestMianDaili();
                break;
            case R.id.button:
                // Non-members pay the server amount under attr "ADD_DAILI". Members go to the
                // details page instead.
                if(application.daili == 0) {
                    payDialog.setMoney(payMoney)
                            .setNotice(com.d.a.a_2.c(this, "加入拉新激励计划，支付" + payMoney + "元"))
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
     * With finish true, closing the dialog also closes the activity.
     */
    public void showAlert(String data, final boolean finish){
        new MessageDialog(this).setTitle("提示")
                .setContent(data)
                .setConfirmText("确定")
                .setListener(new MessageDialog.OnButtonClickListener() {
                    @Override public void onButtonClick (int which, AlertDialog dialog) {
                        dialog.dismiss();
                        if(finish){
                            finish();
                        }
                    }
                }).showDialog();
    }

    private void requestMianDaili(){
        String token = application.token;
        String code = Long.toString(com.d.a.a_2.b());
        String sign = com.d.a.a_2.a(false, 32);

        String ticket = com.d.a.a_2.c(
                "mianDaili" + token
                        + code + sign + userHelper.getUser(this)
        );

        b_2 request = (b_2) com.e.a.a_2
                .b(application.apiUrl + "myuser.php")
                .a("id", "mianDaili", new boolean[0])
                .a("token", token, new boolean[0])
                .a("code", code, new boolean[0])
                .a("sign", sign, new boolean[0])
                .a("ticket", ticket, new boolean[0]);


        request.a (new d() {
            @Override public void c (com.e.a.i.d<String> response) {
                onMianDailiResult(response.c().toString());
            }
            @Override public void b (com.e.a.i.d<String> response) {
                loadingDialog.dismiss();
                showAlert("网络状态不佳(" + response.a() +")，请稍后再试", false);
            }
        });
    }

    public void onMianDailiResult(String data){
        loadingDialog.dismiss();

        Entity.message message;
        try {
            message = gson.a(data, Entity.message.class);
        }catch (Exception e){
            showAlert("开通失败，请检查网络连接", false);
            return;
        }

        if(!message.msg){
            // Code 8000 offers a trip to acSpread. which == 1 is the "去邀请" button; cancel only
            // dismisses.
            if(message.code == 8000){
                new MessageDialog(this).setTitle("提示")
                        .setContent(message.content)
                        .setConfirmText("去邀请")
                        .setCancelText("取消")
                        .setListener(new MessageDialog.OnButtonClickListener() {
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

        // On success the user becomes a member, and the free-join button is hidden for good.
        showAlert(message.content, false);
        application.daili = 1;
        joinButton.setText("进入拉新激励计划");
        freeJoinButton.setVisibility(View.GONE);
    }


    /**
     * Set when payment starts and cleared when the dialog closes. onResume reads it to decide
     * whether to query the result.
     */
    private boolean waitingPayResult = false;
    private class PayStateListener implements PayDialog.PayListener {
        @Override
        public void onClose() {
            waitingPayResult = false;
        }

        @Override
        public void onPayStart() {
            waitingPayResult = true;
        }
    }



    public void requestPayStatus(){
        String token = application.token;
        String code = Long.toString(com.d.a.a_2.b());
        String sign = com.d.a.a_2.a(false, 32);

        String ticket = com.d.a.a_2.c(
                "getPayStatus" + token
                        + code + sign + userHelper.getUser(this)
        );

        b_2 request = (b_2) com.e.a.a_2
                .b(application.apiUrl + "myuser.php")
                .a("id", "getPayStatus", new boolean[0])
                .a("token", token, new boolean[0])
                .a("code", code, new boolean[0])
                .a("sign", sign, new boolean[0])
                .a("ticket", ticket, new boolean[0]);


        request.a (new d() {
            @Override public void c (com.e.a.i.d<String> response) {
                onPayStatusResult(response.c().toString());
            }
            @Override public void b (com.e.a.i.d<String> response) {
                loadingDialog.dismiss();
            }
        });

        // Shown after the request is queued. Both callbacks dismiss it, and a network failure
        // shows no message.
        loadingDialog.showLoading(null, true);
    }

    /**
     * A parse error or msg == false ends quietly. Only a confirmed payment changes membership and
     * plays the sound.
     */
    public void onPayStatusResult(String data){
        loadingDialog.dismiss();
        Entity.payStatus message;
        try {
            message = gson.a(data, Entity.payStatus.class);
        }catch (Exception e){
            return;
        }

        if(!message.msg){
            return;
        }

        showAlert("成功加入计划", false);
        application.daili = 1;
        joinButton.setText("进入拉新激励计划");

        MediaPlayer bgmPlayer = MediaPlayer.create(this, R.raw.media_money_success);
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
        // Keeps the loading dialog from staying up once the activity is no longer visible.
        if(loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
    }
}

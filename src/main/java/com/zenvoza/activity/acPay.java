/*
 * Lets the user buy points. onCreate wires the views, and loadPayList posts a signed request whose
 * reply handlePayList turns into grid items, while also caching the payment strings in
 * application. Tapping an item opens PayDialog with a PayStateListener. Once it reports a started
 * payment, the next onResume closes the web pay view and calls queryPayStatus. The reply goes to
 * handlePayStatus, which credits application.money, plays a sound and logs an analytics event.
 * Both requests retry with the default path on HTTP 302, and with a server-supplied path when the
 * body carries code 1100.
 */
package com.zenvoza.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.common.utils.CommonUtils;
import com.lzy.okgo.callback.StringCallback;
import com.zenvoza.R;
import com.zenvoza.adapter.PayListAdapter;
import com.zenvoza.entity.Entity;
import com.zenvoza.utils.application;
import com.zenvoza.utils.funna;
import com.zenvoza.utils.StatusBarUtils;
import com.zenvoza.view.MessageDialogBuilder;
import com.zenvoza.view.gridViewForScr;
import com.zenvoza.view.LoadingDialog;
import com.zenvoza.view.PayDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.HashMap;

public class acPay extends Activity implements View.OnClickListener {
    /**
     * Its getUser value is folded into every request's ticket hash.
     */
    private funna userHelper = new funna();
    private Gson gson;
    /**
     * Set by PayStateListener when payment starts and cleared on dismiss or by onResume, so each
     * started payment triggers at most one status query.
     */
    private boolean paying;
    private TextView moneyText;
    private LoadingDialog loadingDialog; //加载窗口
    private PayDialog payDialog; //支付窗口
    private gridViewForScr gridView;
    private PayListAdapter payAdapter;
    private ScrollView rootView;
    private LinearLayout faqLayout; //反馈
    /**
     * Overwritten on each item tap and sent as the amount in the "pay" analytics event; "0" is
     * reported if no item was tapped.
     */
    private String payAmount; //支付的金额 - 用于友盟统计

    public acPay() {
        gson = new Gson();
        paying = false;
        payAmount = "0"; //默认支付金额
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_pay);
        StatusBarUtils.setTranslucentStatus(this, true);
        StatusBarUtils.setActivityTitle(this, "积分赞助");
        StatusBarUtils.setStatusBackground(this, true);

        //初始化视图
        rootView = (ScrollView) findViewById(R.id.root);
        moneyText = (TextView) findViewById(R.id.money);
        faqLayout = (LinearLayout) findViewById(R.id.kf_faq);
        gridView = (gridViewForScr) findViewById(R.id.gridview);
        this.findViewById(R.id.exit_layout).setOnClickListener(this);
        loadingDialog = new LoadingDialog(this, 0.0f);
        payDialog = new PayDialog(this);

        setupViews();
        adjustTopBarPadding();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void adjustTopBarPadding() {
        // Only with a translucent status bar is the spacer view resized to the status bar height,
        // so the content starts below it; this assumes bar_view sits inside a LinearLayout.
        if (CommonUtils.isTranslucentStatus(acPay.this)) {
            View v = findViewById(R.id.bar_view);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
            params.height = StatusBarUtils.getStatusBarHeight(this);
            v.setLayoutParams(params);
        }
    }

    private void setupViews() {
        faqLayout.setOnClickListener(this);

        // Shows the cached balance; handlePayStatus is the only place here that changes it.
        moneyText.setText(Integer.toString(application.money));

        payAdapter = new PayListAdapter(this);
        gridView.setAdapter(payAdapter);
        payAdapter.setListener(new PayListAdapter.OnPayClickListener() {
            @Override
            public void onPayClick(int position, String amount, String message) {
                payAmount = amount;
                // A null message is passed to fromHtml as an empty string, and the tapped amount
                // is remembered for the analytics event.
                payDialog.setMoney(amount)
                        .setNotice(CommonUtils.fromHtml(acPay.this, message == null ? "" : message))
                        .setListener(new PayStateListener())
                        .show();
            }
        });

        // An empty rand is shorter than 5 characters, so the request goes to the default list
        // path.
        loadPayList("");
    }

    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        if (paying) {
            // The flag is cleared before the query so a later resume does not query again for the
            // same payment.
            paying = false;
            payDialog.dismissWebPay();
            queryPayStatus("");
        }
    }

    /**
     * 处理支付状态
     */
    public void handlePayStatus(String content) {
        // Every outcome ends the wait, so the dialog is dismissed before parsing, and a reply that
        // fails to parse is dropped silently.
        loadingDialog.dismiss();
        Entity.payStatus ps;
        try {
            ps = gson.fromJson(content, Entity.payStatus.class);
        } catch (Exception e) {
            return;
        }
        //获取失败不做提示
        if (!ps.msg) {
            if (ps.code == 1100) {
                Log.i("c", "protect");
                // Retries at apiUrl plus rand without its first character; a rand of "Xabcde"
                // targets "abcde". A result shorter than 5 characters falls back to the default
                // path, and queryPayStatus shows the loading dialog again.
                queryPayStatus(ps.rand.substring(1));
            }
            return;
        }
        if (ps.nlb) {
            application.MToast(this, CommonUtils.fromHtml(this, "赞助成功，获得新用户赞助大礼包"));
            application.issc = 1;
        } else {
            application.MToast(this, CommonUtils.fromHtml(this, "赞助成功，获得 <font color=#039BE5>" + ps.num + "积分</font>"));
            application.issc = 1;
        }
        // Both branches set issc to 1 and credit ps.num; the new-user branch just shows a
        // different message.
        application.money += ps.num;
        moneyText.setText(Integer.toString(application.money));
        MediaPlayer player = MediaPlayer.create(this, R.raw.media_money_success);
        // The player releases itself when the sound finishes, so no reference needs to be kept.
        player.setOnCompletionListener(MediaPlayer::release);
        try {
            player.prepare();
        } catch (IllegalStateException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        player.start();
        HashMap<String, String> map = new HashMap<>();
        map.put("支付金额", payAmount);
        MobclickAgent.onEvent(this, "pay", map);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exit_layout: //关闭支付
                finish();
                break;
            case R.id.kf_faq: //联系客服处理
                new MessageDialogBuilder(this)
                        .setTitle("赞助不到账")
                        .setContent("可能网络不稳定造成的延迟，如果10分钟后确实没有到账，请带上支付详情截图，然后联系我们的客服处理")
                        .setConfirmText("联系客服")
                        .setCancelText("等10分钟")
                        .setListener(new MessageDialogBuilder.OnButtonClickListener() {
                            @Override
                            public void onButtonClick(int which, AlertDialog dialog) {
                                // Only button 1 opens customer service; any button closes the
                                // dialog.
                                if (which == 1) {
                                    openCustomerService();
                                }
                                dialog.dismiss();
                            }
                        })
                        .showDialog();
                break;
        }
    }

    /**
     * 打开客户服务
     */
    public void openCustomerService() {
        String url;
        // The kfqq value picks the route. With "[intent]", the marker is removed and the rest is
        // opened as a URI below. With "[web]", the marker is removed and the rest opens in acWeb,
        // so "[web]abc" loads "abc". Any other value is used as the URI unchanged.
        if (application.kfqq.contains("[intent]")) {
            url = application.kfqq.replace("[intent]", "");
        } else if (application.kfqq.contains("[web]")) {
            url = application.kfqq.replace("[web]", "");
            Intent intent = new Intent();
            intent.setClass(this, acWeb.class);
            intent.putExtra("url", url);
            intent.putExtra("title", "问题反馈");
            startActivity(intent);
            return;
        } else {
            url = application.kfqq;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            application.MToast(this, "启动客服失败，检查你是否安装了微信/手机QQ");
        }
    }

    /**
     * 获取充值列表
     */
    public void loadPayList(String rand) {
        // Shown before the request; every reply path either dismisses it in handlePayList or
        // dismisses it on error.
        loadingDialog.showLoading(null, false);
        String token = application.token;
        String code = Long.toString(CommonUtils.getTimestamp());
        String nonce = CommonUtils.randomString(false, 32);
        // The ticket hashes the action id, token, timestamp, random nonce and user value in that
        // order; the nonce travels as "sign" and the timestamp as "code", so each field must match
        // what is hashed.
        String ticket = CommonUtils.hash("getPayList" + token + code + nonce + userHelper.getUser(this));
        // Any path shorter than 5 characters, including the empty string from the first call and
        // from retries, selects the default "listapi.php".
        if (rand.length() < 5) {
            rand = "listapi.php";
        }
        com.lzy.okgo.OkGo.<String>post(application.apiUrl + rand)
                .params("id", "getPayList", new boolean[0])
                .params("token", token, new boolean[0])
                .params("code", code, new boolean[0])
                .params("sign", nonce, new boolean[0])
                .params("ticket", ticket, new boolean[0])
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(com.lzy.okgo.model.Response<String> response) {
                        if (response.code() == 302) {
                            loadPayList(""); //重定向时使用默认接口重试
                            return;
                        }
                        handlePayList(response.body().toString());
                    }

                    @Override
                    public void onError(com.lzy.okgo.model.Response<String> response) {
                        loadingDialog.dismiss();
                        application.MToast(acPay.this, "获取赞助项目失败，请退出重试(" + response.code() + ")");
                        // The screen closes on a request error because it has nothing to show
                        // without the list.
                        finish();
                    }
                });
    }

    /**
     * 处理充值列表
     */
    public void handlePayList(String content) {
        loadingDialog.dismiss();
        Entity.pay_list pl;
        //解析数据
        try {
            pl = gson.fromJson(content, Entity.pay_list.class);
        } catch (Exception e) {//返回的不是json
            new MessageDialogBuilder(this)
                    .setTitle("提示")
                    .setContent("解析赞助项目失败，请退出重试")
                    .setConfirmText("确定")
                    .setListener(new MessageDialogBuilder.OnButtonClickListener() {
                        @Override
                        public void onButtonClick(int which, AlertDialog dialog) {
                            finish();
                            dialog.dismiss();
                        }
                    })
                    .showDialog();
            return;
        }
        if (!pl.msg) { //获取列表失败
            if (pl.code == 1100) {
                Log.i("c", "protect");
                // Same retry rule as handlePayStatus: the first character of rand is dropped, and
                // a result under 5 characters means the default path.
                loadPayList(pl.rand.substring(1));
                return;
            }
            new MessageDialogBuilder(this)
                    .setTitle("提示")
                    .setContent(pl.content)
                    .setConfirmText("确定")
                    .setListener(new MessageDialogBuilder.OnButtonClickListener() {
                        @Override
                        public void onButtonClick(int which, AlertDialog dialog) {
                            finish();
                            dialog.dismiss();
                        }
                    })
                    .showDialog();
            return;
        }
        if (pl.data == null) {
            new MessageDialogBuilder(this)
                    .setTitle("提示")
                    .setContent("没有可购买的积分，请反馈问题处理")
                    .setConfirmText("确定")
                    .setListener(new MessageDialogBuilder.OnButtonClickListener() {
                        @Override
                        public void onButtonClick(int which, AlertDialog dialog) {
                            finish();
                            dialog.dismiss();
                        }
                    })
                    .showDialog();
            return;
        }
        //获取充值列表成功
        //保存支付列表信息到缓存中
        application.payData = pl.data;
        application.alipay_str = pl.alipay_str;
        application.wxpay_str = pl.wxpay_str;
        application.qqpay_str = pl.qqpay_str;
        for (int i = 0, size = pl.data.size(); i < size; i++) {
            payAdapter.addItem(pl.data.get(i).money, pl.data.get(i).rmb, pl.data.get(i).extra_money, pl.data.get(i).jp_num, pl.data.get(i).top_num);
        }
        // The content is made visible only here, after every item has been added.
        rootView.setVisibility(View.VISIBLE);
    }

    /**
     * 查询支付状态
     */
    public void queryPayStatus(String rand) {
        String token = application.token;
        String code = Long.toString(CommonUtils.getTimestamp());
        String s = CommonUtils.randomString(false, 32);
        String ticket = CommonUtils.hash("getPayStatus" + token + code + s + userHelper.getUser(this));
        // The default path for status queries is "myuser.php"; otherwise it follows the same
        // length rule as loadPayList.
        if (rand.length() < 5) {
            rand = "myuser.php";
        }
        com.lzy.okgo.OkGo.<String>post(application.apiUrl + rand)
                .params("id", "getPayStatus", new boolean[0]).params("token", token, new boolean[0])
                .params("code", code, new boolean[0])
                .params("sign", s, new boolean[0])
                .params("ticket", ticket, new boolean[0])
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(com.lzy.okgo.model.Response<String> response) {
                        if (response.code() == 302) {
                            queryPayStatus(""); //重定向时使用默认接口重试
                            return;
                        }
                        handlePayStatus(response.body().toString());
                    }

                    @Override
                    public void onError(com.lzy.okgo.model.Response<String> response) {
                        // A failed status query only ends the wait; the balance stays unchanged
                        // and no message is shown.
                        loadingDialog.dismiss();
                    }
                });
        // execute returns before the reply arrives, so the dialog is shown here even though it
        // comes after the call.
        loadingDialog.showLoading(null, true);
    }

    protected void onStop() {
        super.onStop();
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * 支付窗口状态监听
     */
    private class PayStateListener implements PayDialog.PayDialogListener {
        @Override
        public void onPayStarted() {
            paying = true;
        }

        @Override
        public void onPayDismissed() {
            paying = false;
        }
    }
}

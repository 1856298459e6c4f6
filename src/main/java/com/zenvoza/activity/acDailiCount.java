/*
 * Shows the user's daili earnings as a list. onCreate attaches the adapter, shows the loading
 * dialog and sends one signed getDailiCount POST to listapi.php. The reply is parsed into
 * Entity.proxyCount, and each entry's title and money become one row. A network error, unparseable
 * JSON, a null result or msg false each end in an alert that closes the screen when confirmed.
 */
package com.zenvoza.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.PostRequest;
import com.zenvoza.R;
import com.zenvoza.adapter.AgentCountAdapter;
import com.zenvoza.entity.Entity;
import com.zenvoza.utils.StatusBarUtils;
import com.zenvoza.utils.application;
import com.zenvoza.utils.funna;
import com.zenvoza.view.LoadingDialog;
import com.zenvoza.view.MessageDialogBuilder;
import com.umeng.analytics.MobclickAgent;

/**
 *  代理收益统计
 */
public class acDailiCount extends Activity {
    private funna userHelper = new funna();
    private Gson gson = new Gson();
    private LoadingDialog loadingDialog;


    /**
     * Attached to the list before the request, so rows appended later by showDailiCount appear in
     * the visible list.
     */
    private AgentCountAdapter adapter;
    private ListView listView;


    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daili_count);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        StatusBarUtils.setTranslucentStatus(this, true);
        StatusBarUtils.setActivityTitle(this, "收益统计");

        loadingDialog = new LoadingDialog(this, 0);

        findViewById(R.id.exit_layout).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick (View v) {
                finish();
            }
        });


        listView = (ListView) findViewById(R.id.listview);
        adapter = new AgentCountAdapter(this);
        listView.setAdapter(adapter);


        // Dismissed by showDailiCount or by the request's onError.
        loadingDialog.showLoading("载入统计..", true);
        requestDailiCount();

    }




    @Override protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }


    private void requestDailiCount() {
        String token = application.token;
        String code = Long.toString(com.common.utils.CommonUtils.getTimestamp());
        String sign = com.common.utils.CommonUtils.randomString(false, 32);
        // Hash of the action name, token, code, sign and user, in that order; "getDailiCount" also
        // goes out as the id parameter.
        String ticket = com.common.utils.CommonUtils.hash(
                "getDailiCount" + token
                        + code + sign + userHelper.getUser(this)
        );

        PostRequest<String> request = com.lzy.okgo.OkGo
                .<String>post(application.apiUrl + "listapi.php")
                .params("id", "getDailiCount", new boolean[0])
                .params("token", token, new boolean[0])
                .params("code", code, new boolean[0])
                .params("sign", sign, new boolean[0])
                .params("ticket", ticket, new boolean[0]);

        request.execute(new StringCallback() {
            @Override
            public void onSuccess(com.lzy.okgo.model.Response<String> response) {
                showDailiCount(response.body().toString());
            }

            @Override
            public void onError(com.lzy.okgo.model.Response<String> response) {
                loadingDialog.dismiss();
                showAlert("载入数据失败，请检查网络连接(" + response.code() + ")", true);
            }
        });
    }


    /**
     * Every entry adds one row with the same add icon and a final argument of 1. An empty list
     * adds no rows and shows no alert, leaving the list blank.
     */
    private void showDailiCount(String json) {
        loadingDialog.dismiss();
        Entity.proxyCount data;
        try {
            data = gson.fromJson(json, Entity.proxyCount.class);
        } catch (Exception e) {
            showAlert("载入数据失败，请稍后再试\n" + json, true);
            return;
        }

        if (data == null) {
            showAlert("载入数据失败-2，请稍后再试\n" + json, true);
            return;
        }

        if (!data.msg) {
            showAlert(data.content, true);
            return;
        }

        for (int i = 0; i < data.data.size(); i++) {
            adapter.addItem(R.mipmap.ic_daili_listview_add
                    , data.data.get(i).title
                    , data.data.get(i).money
                    , 1);
        }

    }


    /**
     * With finish true, confirming the notice closes the screen; every failure here uses this.
     */
    private void showAlert(String message, final boolean finish) {
        new MessageDialogBuilder(this).setTitle("提示")
                .setContent(message)
                .setConfirmText("确定")
                .setListener(new MessageDialogBuilder.OnButtonClickListener() {
                    @Override public void onButtonClick(int which, AlertDialog dialog) {
                        dialog.dismiss();
                        if (finish) {
                            finish();
                        }
                    }
                }).showDialog();
    }


    @Override protected void onStop() {
        super.onStop();
        // The loading dialog is not left showing once the activity is stopped.
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}

/*
 * Shows a list of records requested with id getMoneyRecord, fetched in pages of 30. loadRecords
 * posts the offset with a token, timestamp, random sign and hashed ticket. It hands the reply to
 * replaceRecords for pull-to-refresh, or to appendRecords for the first load and later pages.
 * pageOffset is the shared paging cursor: refresh sets it to 0 and onLoadMore adds 30. Replies
 * with code 1100 make the handler request again from an endpoint path taken from the reply, and
 * errors end in toasts or a dialog from showAlertDialog.
 */
package com.zenvoza.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;

import com.google.gson.Gson;
import com.common.utils.CommonUtils;
import com.lzy.okgo.callback.StringCallback;
import com.zenvoza.R;
import com.zenvoza.adapter.MoneyRecordAdapter;
import com.zenvoza.entity.Entity;
import com.zenvoza.utils.application;
import com.zenvoza.utils.funna;
import com.zenvoza.utils.StatusBarUtils;
import com.zenvoza.view.MessageDialogBuilder;
import com.zenvoza.view.footerListView;
import com.umeng.analytics.MobclickAgent;

public class acRecord extends Activity implements View.OnClickListener, footerListView.OnLoadMoreListener {
    private footerListView listView;
    private SwipeRefreshLayout swipeLayout;
    private MoneyRecordAdapter adapter;
    private funna userHelper = new funna();
    private Gson gson = new Gson();
    /**
     * Offset of the latest page asked for, sent as the end parameter; it is 0 at first, then 30
     * and 60 after two load-more calls.
     */
    private int pageOffset = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_money_record);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        StatusBarUtils.setTranslucentStatus(this, true);
        StatusBarUtils.setActivityTitle(this, "积分消耗记录");

        // 初始化退出按钮
        findViewById(R.id.exit_layout).setOnClickListener(this);

        // 初始化视图和适配器
        listView = (footerListView) findViewById(R.id.listview);
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe);
        adapter = new MoneyRecordAdapter(this);
        listView.setAdapter(adapter);
        listView.setListener(this);
        listView.setLoadingView(R.layout.layout_list_footer);
        swipeLayout.setColorSchemeResources(R.color.themeColor);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh restarts from offset 0 and replaces the list instead of appending.
                pageOffset = 0;
                loadRecords(pageOffset, true, "");
            }
        });

        // 加载初始记录
        loadRecords(pageOffset, false, "");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    /**
     * 加载资金记录
     */
    public void loadRecords(final int offset, final boolean isReplace, String path) {
        // path names another endpoint under apiUrl. Values shorter than 5 characters, including
        // "", fall back to listapi.php.
        String token = application.token;
        String code = CommonUtils.getTimestamp() + "";
        String sign = CommonUtils.randomString(false, 32);
        // Besides token, timestamp, sign and user, only the offset enters the ticket; the endpoint
        // path does not.
        String ticket = CommonUtils.hash("getMoneyRecord" + offset + token + code + sign + userHelper.getUser(this));
        String apiEndpoint = path.length() < 5 ? "listapi.php" : path;

        com.lzy.okgo.OkGo.<String>post(application.apiUrl + apiEndpoint)
                .params("id", "getMoneyRecord", new boolean[0])
                .params("end", offset, new boolean[0])
                .params("token", token, new boolean[0])
                .params("code", code, new boolean[0])
                .params("sign", sign, new boolean[0])
                .params("ticket", ticket, new boolean[0])
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(com.lzy.okgo.model.Response<String> response) {
                        // A 302 that reaches onSuccess repeats the same request against
                        // listapi.php; the refresh and footer indicators are cleared only when a
                        // non-302 reply arrives.
                        if (response.code() == 302) { // Redirect case
                            loadRecords(offset, isReplace, "");
                        } else {
                            // Indicators are cleared before parsing, so they stop whether or not
                            // parsing succeeds.
                            swipeLayout.setRefreshing(false);
                            listView.hideLoadingView();
                            if (isReplace) {
                                replaceRecords(response.body().toString());
                            } else {
                                appendRecords(response.body().toString());
                            }
                        }
                    }

                    @Override
                    public void onError(com.lzy.okgo.model.Response<String> response) {
                        // Network errors go to application.alert with the HTTP status, e.g. 404,
                        // in the text.
                        application.alert(acRecord.this, "获取数据失败,请检查网络连接。(" + response.code() + ")", true);
                    }
                });
    }

    /**
     * 追加资金记录
     */
    public void appendRecords(String recordJson) {
        Entity.moneyRecord result = null;
        try {
            result = gson.fromJson(recordJson, Entity.moneyRecord.class);
        } catch (Exception e) {
            // A parse failure shows the raw body in a dialog that leaves the activity open.
            showAlertDialog("获取记录失败，请下拉刷新重试。\n" + recordJson, false);
            return;
        }

        if (result == null) {
            showAlertDialog("获取记录失败-2，请下拉刷新重试。\n" + recordJson, false);
        } else if (!result.msg) {
            // Code 1100 asks again with pageOffset and the path result.rand minus its first
            // character, e.g. aXYZ12 becomes XYZ12; other failures only show content through
            // MToast.
            if (result.code == 1100) {
                Log.i("c", "protect");
                loadRecords(pageOffset, false, result.rand.substring(1));
            } else {
                application.MToast(this, result.content);
            }
        } else if (result.data == null) {
            // A successful reply without data leaves the list as it was.
            application.MToast(this, "暂无记录");
        } else {
            for (int i = 0; i < result.data.size(); i++) {
                adapter.addRecord(result.data.get(i));
            }
            // A single notify after all adds redraws the list once.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 替换资金记录
     */
    public void replaceRecords(String recordJson) {
        Entity.moneyRecord result = null;
        try {
            result = gson.fromJson(recordJson, Entity.moneyRecord.class);
        } catch (Exception e) {
            showAlertDialog("获取记录失败，请下拉刷新重试。\n" + recordJson, false);
            return;
        }

        if (result == null) {
            showAlertDialog("获取记录失败-2，请下拉刷新重试。\n" + recordJson, false);
        } else if (!result.msg) {
            if (result.code == 1100) {
                Log.i("c", "protect");
                // Same 1100 retry as in appendRecords, but with isReplace true so the retried page
                // still replaces the list.
                loadRecords(pageOffset, true, result.rand.substring(1));
            } else {
                // Unlike appendRecords, other failures here open a dialog that closes the activity
                // when confirmed.
                showAlertDialog(result.content, true);
            }
        } else if (result.data == null) {
            application.MToast(this, "暂无记录");
        } else {
            // The list is cleared only once a valid page has arrived, so a failed refresh keeps
            // the old rows.
            adapter.clear();
            for (int i = 0; i < result.data.size(); i++) {
                adapter.addRecord(result.data.get(i));
            }
            adapter.notifyDataSetInvalidated();
        }
    }

    @Override
    public void onListScrolled() {
    }

    @Override
    public void onLoadMore() {
        // Pages are 30 records apart, so the third page is requested with offset 60.
        pageOffset += 30;
        loadRecords(pageOffset, false, "");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.exit_layout) {
            finish();
        }
    }

    /**
     * finishActivity decides whether confirming also closes this activity; the dialog is dismissed
     * either way.
     */
    public void showAlertDialog(String message, final boolean finishActivity) {
        MessageDialogBuilder builder = new MessageDialogBuilder(this);
        builder.setTitle("提示").setContent(message).setConfirmText("确定").setListener(new MessageDialogBuilder.OnButtonClickListener() {
            @Override
            public void onButtonClick(int buttonId, AlertDialog dialog) {
                dialog.dismiss();
                if (finishActivity) {
                    finish();
                }
            }
        }).showDialog();
    }

}

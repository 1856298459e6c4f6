/*
 * Shows a pull-to-refresh, paged list of live-stream entries fetched from the server, and opens
 * the add screen from a button. onCreate wires the views and requests the first page; a swipe
 * resets pageOffset to 0 and onLoadMore advances it by 30, and both go through loadLives.
 * loadLives signs each POST with a timestamp, a random 32-character string and a hash, then passes
 * the reply to refreshLiveList, which replaces the rows, or to showLiveList, which appends them,
 * depending on its init flag. A reply with code 1100 makes either handler request a page again
 * against an endpoint taken from the reply's rand field.
 */
package com.zenvoza.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.PostRequest;
import com.zenvoza.R;
import com.zenvoza.adapter.LiveAdapter;
import com.zenvoza.entity.Entity;
import com.zenvoza.utils.application;
import com.zenvoza.utils.funna;
import com.zenvoza.utils.StatusBarUtils;
import com.zenvoza.view.MessageDialogBuilder;
import com.zenvoza.view.footerListView;
import com.umeng.analytics.MobclickAgent;

public class acLive extends Activity implements View.OnClickListener, com.zenvoza.view.footerListView.OnLoadMoreListener {

    private footerListView listView;
    private SwipeRefreshLayout swipeRefresh;
    private LiveAdapter adapter;
    private funna userSession = new funna();
    private Gson jsonParser = new Gson();
    
    private Button addButton;

    /**
     * Passed to loadLives as init; only a swipe refresh sets it true, so only that reply replaces
     * the adapter contents.
     */
    private boolean refreshing = false;
    /**
     * Offset sent as the "end" parameter: 0 for the first page, then 30 higher per load-more, e.g.
     * 60 after two load-mores.
     */
    private int pageOffset = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_live);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//设置竖屏显示
        //沉浸状态栏域渐变背景
        StatusBarUtils.setTranslucentStatus(this, true);
        StatusBarUtils.setActivityTitle(this, "直播间预告");

        findViewById(R.id.exit_layout).setOnClickListener(this);

        listView = findViewById(R.id.listview);
        swipeRefresh = findViewById(R.id.swipe);
        addButton = findViewById(R.id.add_button);

        adapter = new LiveAdapter(this);
        listView.setAdapter(adapter);
        listView.setListener(this);
        listView.setLoadingView(R.layout.layout_list_footer);

        addButton.setOnClickListener(this);

        swipeRefresh.setColorSchemeResources(R.color.themeColor);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The offset is reset before fetching so the list is rebuilt from the first page
                // rather than the last loaded one.
                pageOffset = 0;
                refreshing = true;
                loadLives(pageOffset, refreshing, "");
            }
        });

        refreshing = false;
        // The first load runs with init false, so its rows are appended to the empty adapter by
        // showLiveList, where a server error shows a toast instead of a dialog that closes the
        // screen.
        loadLives(pageOffset, refreshing, "");

        applyStatusBarInset();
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
     * When the status bar is translucent, the bar_view placeholder is given the status bar's
     * height so the content starts below it; otherwise the layout is left unchanged. The cast
     * requires bar_view to sit inside a LinearLayout.
     */
    private void applyStatusBarInset() {
        //设置状态栏高度占位
        if (com.common.utils.CommonUtils.isTranslucentStatus(this)) {
            View view = findViewById(R.id.bar_view);
            LinearLayout.LayoutParams layoutparams = (LinearLayout.LayoutParams) view.getLayoutParams();
            layoutparams.height = StatusBarUtils.getStatusBarHeight(this);
            view.setLayoutParams(layoutparams);
        }
    }


    /**
     * Fetches one page starting at offset. init picks replace or append handling for the response.
     * path is the endpoint; any value shorter than 5 characters, including "", falls back to
     * listapi.php.
     */
    public void loadLives(int offset, final boolean init, String path) {

        String id = "getLiveArr";
        String token = application.token;
        String code = Long.toString(com.common.utils.CommonUtils.getTimestamp());
        String sign = com.common.utils.CommonUtils.randomString(false, 32);
        // The ticket hashes id, offset, token, timestamp, random sign and the user value, joined
        // in this order; the first five also go out as request parameters, so changing one without
        // the other changes the hash.
        String ticket = com.common.utils.CommonUtils.hash(id + offset + token + code + sign + userSession.getUser(this));

        if (path.length() < 5) path = "listapi.php";

        PostRequest request = com.lzy.okgo.OkGo.<String>post(application.apiUrl + path).params("id", id).params("end", offset).params("token", token).params("code", code).params("sign", sign).params("ticket", ticket);
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(com.lzy.okgo.model.Response<String> response) {

                int code = response.code();
                // Each 302 reissues the same request with the default path.
                // The refresh spinner and footer stay up until a non-302 reply arrives.
                if (code == 302) {
                    loadLives(offset, init, "");
                    return;
                }

                // Both indicators are cleared before parsing, so they come down even when the body
                // cannot be read.
                swipeRefresh.setRefreshing(false);
                listView.hideLoadingView();
                if (init) {
                    refreshLiveList(response.body().toString());
                } else {
                    showLiveList(response.body().toString());
                }
            }
        });

    }


    /**
     * Appends one page of rows. Unreadable or null JSON shows a dialog holding the raw body that
     * leaves the screen open; a server-side failure shows its content as a toast.
     */
    public void showLiveList(String string) {

        int i;
        Entity.liveArr result;
        try {
            result = jsonParser.fromJson(string, Entity.liveArr.class);
        } catch (Exception e) {
            showDialog("获取列表失败，请下拉刷新重试。\n" + string, false);
            return;
        }

        if (result == null) {
            showDialog("获取列表失败-2，请下拉刷新重试。\n" + string, false);
            return;
        }

        if (!result.msg) {
            if (result.code == 1100) {//保安检查
                Log.i("c", "protect");
                // The retry reads the pageOffset field rather than the offset of the rejected
                // request, and runs with init false, so its reply is appended.
                refreshing = false;
                loadLives(pageOffset, refreshing, result.rand.substring(1));
                return;//请求函数内部有回调，避免二次解析
            }
            application.MToast(this, result.content);
            return;
        }


        // A missing data list is treated as the end of the rows: nothing is added and the footer
        // stays hidden.
        if (result.data == null) return;

        for (i = 0; i < result.data.size(); i++) {
            adapter.addLive(result.data.get(i));
        }
        // notifyDataSetChanged keeps the current scroll position while the new rows appear below.
        adapter.notifyDataSetChanged();

    }


    /**
     * Replaces the whole list with the first page. Unlike showLiveList, a server-side failure
     * opens a dialog whose confirm button closes this screen.
     */
    public void refreshLiveList(String string) {

        int i;
        Entity.liveArr result;

        try {
            result = jsonParser.fromJson(string, Entity.liveArr.class);
        } catch (Exception e) {
            showDialog("获取列表失败，请下拉刷新重试。\n" + string, false);
            return;
        }

        if (result == null) {
            showDialog("获取列表失败-2，请下拉刷新重试。\n" + string, false);
            return;
        }

        if (!result.msg) {
            if (result.code == 1100) {//保安检查
                Log.i("c", "protect");
                // A refresh always asks for the first page, and its retried reply replaces the list too.
                loadLives(0, true, result.rand.substring(1));
                return;//请求函数内部有回调，避免二次解析
            }
            showDialog(result.content, true);
            return;
        }

        // With no data the old rows stay in place and only a toast is shown.
        if (result.data == null) {
            application.MToast(this, "暂无记录");
            return;
        }

        // The adapter is cleared only after a usable reply arrives, so a failed refresh keeps the
        // previous rows.
        adapter.clear();
        for (i = 0; i < result.data.size(); i++) {
            adapter.addLive(result.data.get(i));
        }
        adapter.notifyDataSetInvalidated();
    }


    @Override
    public void onLoadMore() {
        // The step of 30 matches the rows per page the list expects; e.g. offsets go 0, 30, 60 as
        // the footer is reached.
        pageOffset += 30;
        refreshing = false;
        loadLives(pageOffset, refreshing, "");
    }

    @Override
    public void onListScrolled() {
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.exit_layout:
                finish();
                break;

            case R.id.add_button: {

                Intent intent = new Intent();
                intent.setClass(this, acLiveAdd.class);
                startActivity(intent);
                break;
            }
        }
    }


    /**
     * Shows a one-button message; with over set, confirming also finishes the activity.
     */
    public void showDialog(String content, final boolean over) {
        new MessageDialogBuilder(this).setTitle("提示").setContent(content).setConfirmText("确定").setListener(new MessageDialogBuilder.OnButtonClickListener() {
            @Override
            public void onButtonClick(int button, AlertDialog dialog) {
                dialog.dismiss();
                if (over) finish();
            }
        }).showDialog();
    }

}

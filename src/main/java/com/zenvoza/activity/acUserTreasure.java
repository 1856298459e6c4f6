/*
 * Shows a paged list of the user's treasure records fetched from the server, with pull-to-refresh
 * and load-more on scroll. onCreate wires the swipe layout, the footer list and the item clicks,
 * then requests the first page at offset 0. loadRecords sends a signed POST and passes the body to
 * replaceRecords when refreshing or to appendRecords otherwise. The shared offset field grows by
 * 30 in onLoadMore, is reset to 0 on refresh and is rolled back by appendRecords when a page
 * fails. An HTTP 302 or a server code 1100 makes loadRecords call itself again.
 */
package com.zenvoza.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.Gson;
import com.common.utils.CommonUtils;
import com.lzy.okgo.callback.StringCallback;
import com.zenvoza.R;
import com.zenvoza.adapter.UserTreasureAdapter;
import com.zenvoza.entity.Entity;
import com.zenvoza.utils.StatusBarUtils;
import com.zenvoza.utils.application;
import com.zenvoza.utils.funna;
import com.zenvoza.view.MessageDialogBuilder;
import com.zenvoza.view.footerListView;
import com.umeng.analytics.MobclickAgent;

public class acUserTreasure extends Activity implements footerListView.OnLoadMoreListener {

    private UserTreasureAdapter adapter;
    private funna funnaUtil=new funna();
    private footerListView listView;
    private Gson jsonParser = new Gson();
    private SwipeRefreshLayout swipeLayout;
    /**
     * Offset sent as the end parameter. It moves in steps of 30, one page per load-more.
     */
    private int offset=0;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_user_treasure);

        StatusBarUtils.setTranslucentStatus(this, true);
        StatusBarUtils.setActivityTitle(this, "夺宝记录");

        listView=(footerListView)findViewById(R.id.listview);
        swipeLayout=(SwipeRefreshLayout)findViewById(R.id.swipe);

        adapter=new UserTreasureAdapter(this);

        listView.setAdapter(adapter);
        listView.setListener(this);
        listView.setLoadingView(R.layout.layout_list_footer);
        swipeLayout.setColorSchemeResources(R.color.themeColor);

        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting to 0 restarts from the first page, and the replace path then clears
                // the old rows.
                offset=0;
                loadRecords(offset,true,"");
            }
        });
        findViewById(R.id.exit_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Nothing is shown when getWinner returns null for the tapped position.
                Entity.winnerJson json=adapter.getWinner(position);
                if(null!=json){
                    showTip("该期获奖用户 [ "+json.username+" ]",false);
                }

            }
        });

        // The first page goes through the append path into the empty adapter. If it fails, offset
        // drops to -30, so the next load-more asks for 0 again.
        loadRecords(offset,false,"");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with MobclickAgent.onResume so the analytics session matches the activity's
        // visible time.
        MobclickAgent.onPause(this);
    }
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    // refresh=true replaces the list, otherwise appends; path overrides the default api script
    public void loadRecords(final int end, final boolean refresh, String path){

        String token=application.token;
        String code= Long.toString(CommonUtils.getTimestamp());
        String sign=CommonUtils.randomString(false,32);
        // The ticket hashes the method name, end, token, timestamp, the 32-character random string
        // and the funnaUtil user value, in that order. The timestamp and random string are also
        // sent as the code and sign parameters.
        String ticket= CommonUtils.hash("getTreasureRecord"+end+token+code+sign+this.funnaUtil.getUser(this));

        // Paths shorter than five characters, including the empty string most callers pass, fall
        // back to listapi.php.
        if(path.length()<5){
            path="listapi.php";
        }

        com.lzy.okgo.OkGo.<String>post(application.apiUrl+path).params("id","getTreasureRecord",new boolean[0]).params("end",end,new boolean[0]).params("token",token,new boolean[0]).params("code",code,new boolean[0]).params("sign",sign,new boolean[0]).params("ticket",ticket,new boolean[0]).execute(new StringCallback() {
            @Override
            public void onSuccess(com.lzy.okgo.model.Response<String> response) {

                // on a redirect, retry with the default path
                if(response.code()==302){

                    // Returning here keeps the refresh spinner and footer showing until the
                    // retried request finishes.
                    loadRecords(end,refresh,"");
                    return;
                }

                // Both indicators are cleared before parsing, so they stop even when the body
                // turns out to be invalid.
                swipeLayout.setRefreshing(false);
                listView.hideLoadingView();

                if(refresh){
                    replaceRecords(response.body().toString());
                }else{
                    appendRecords(response.body().toString());
                }

            }
        });
    }
    public void appendRecords(String response){
        Entity.userTreasure json;
        try {
            json=jsonParser.fromJson(response, Entity.userTreasure.class);
        }catch (Exception ex){
            // Undoes the +30 from onLoadMore so the next scroll asks for the same page. For
            // example, a failed request at 60 leaves offset at 30, and the next load-more sends 60
            // again.
            offset-=30;
            showTip("获取记录失败，请下拉刷新重试。",false);
            return;
        }
        if(null==json){
            offset-=30;
            showTip("获取记录失败-2，请下拉刷新重试。",false);
            return;
        }

        if(!json.msg){
            // code 1100: server asks to retry through the path given in rand
            if(json.code==1100){
                Log.i("c","protect");
                // The retry keeps the current offset and stays in append mode. The first character
                // of rand is dropped to form the path.
                loadRecords(offset,false,json.rand.substring(1));
                return;
            }

            offset-=30;
            application.MToast(this,json.content);
            return;
        }

        // With null data, offset is not rolled back and the list is left unchanged.
        if(null==json.data){
            return;
        }


        // Rows are added in server order, then the adapter is notified once.
        for(int i=0;i<json.data.size();i++){
            adapter.addTreasure(json.data.get(i));
        }

        adapter.notifyDataSetChanged();


    }

    /**
     * Offset is left alone here because the refresh handler has already set it to 0.
     */
    public void replaceRecords(String response){
        Entity.userTreasure json;
        try {
            json=jsonParser.fromJson(response, Entity.userTreasure.class);
        }catch (Exception ex){
            showTip("获取记录失败，请下拉刷新重试。",false);
            return;
        }
        if(null==json){
            showTip("获取记录失败-2，请下拉刷新重试。",false);
            return;
        }

        if(!json.msg){
            // code 1100: server asks to retry through the path given in rand
            if(json.code==1100){
                Log.i("c","protect");
                loadRecords(offset,true,json.rand.substring(1));
                return;
            }

            // A refused refresh shows the server's message and closes the activity once the dialog
            // is confirmed.
            showTip(json.content,true);
            return;
        }

        if(null==json.data){
            return;
        }

        // The adapter is cleared only after a successful parse, so a failed refresh keeps the old
        // rows.
        adapter.clear();

        for(int i=0;i<json.data.size();i++){
            adapter.addTreasure(json.data.get(i));
        }

        adapter.notifyDataSetInvalidated();


    }

    /**
     * Shows a single-button dialog, used both for error messages and for the winner's name.
     */
    public void showTip(String content,final boolean finishAfter){
        new MessageDialogBuilder(this).setTitle("提示").setContent(content).setConfirmText("确定").setListener(new MessageDialogBuilder.OnButtonClickListener() {
            @Override
            public void onButtonClick(int which, AlertDialog dialog) {

                dialog.dismiss();
                // When finishAfter is true, dismissing the dialog also closes the activity.
                if(finishAfter){
                    finish();
                }

            }
        }).showDialog();
    }

    @Override
    public void onLoadMore() {

        // The offset is advanced before the request, so the first load-more after the initial page
        // sends 30.
        offset=offset+30;
        loadRecords(offset,false,"");

    }

    @Override
    public void onListScrolled() {

    }
}

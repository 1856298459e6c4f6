/*
 * Lists the user's exchange records in pages of 30, with pull-to-refresh and load-more. offset is
 * shared state: a refresh resets it to 0, onLoadMore adds 30, and loadRecords sends it as the end
 * parameter in a signed post to listapi.php. handleRecordsResult clears the adapter only when
 * offset is 0 and otherwise appends, so a refresh replaces the list while later pages extend it.
 * Both callbacks stop the refresh spinner and hide the footer before handling the reply.
 */
package com.zenvoza.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.common.utils.CommonUtils;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.zenvoza.R;
import com.zenvoza.adapter.ExchangeRecordAdapter;
import com.zenvoza.entity.Entity;
import com.zenvoza.utils.application;
import com.zenvoza.utils.funna;
import com.zenvoza.utils.StatusBarUtils;
import com.zenvoza.view.MessageDialogBuilder;
import com.zenvoza.view.footerListView;
import com.umeng.analytics.MobclickAgent;

public class acExChangeRecord extends Activity implements View.OnClickListener,com.zenvoza.view.footerListView.OnLoadMoreListener {
	private footerListView listView;
	private SwipeRefreshLayout refreshLayout;
	private ExchangeRecordAdapter adapter;
	private funna sessionManager = new funna();
	private Gson gson = new Gson(); 
	/**
	 * Number of records already requested; for example, after two load-more calls it is 60.
	 */
	private int offset = 0;
	
	@Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.activity_exchange_record);  
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//禁止重力感应转屏
        StatusBarUtils.setTranslucentStatus(this, true);
        StatusBarUtils.setActivityTitle(this, "兑换记录");
        
        findViewById(R.id.exit_layout).setOnClickListener(this);
        
        listView = (footerListView) findViewById(R.id.listview);
        refreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe);
        adapter = new ExchangeRecordAdapter(this);        
        
        listView.setAdapter(adapter);
        listView.setListener(this);
        listView.setLoadingView(R.layout.layout_list_footer);
        
        refreshLayout.setColorSchemeResources(R.color.themeColor);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override  public void onRefresh() {
				offset = 0;
				loadRecords();
			}
        });
        
        loadRecords();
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
    
    public void loadRecords(){
    	String token = application.token;
        String timestamp = Long.toString(CommonUtils.getTimestamp());
        String sign = CommonUtils.randomString(false, 32);
        // offset is hashed right after the action name, so each page produces a different ticket.
        String md5 = CommonUtils.hash("exChangeRecord" + offset + token + timestamp + sign + sessionManager.getUser(this));   
        
        
        OkGo.<String>post(application.apiUrl + "listapi.php")
        .params("id","exChangeRecord")
        .params("end", Integer.toString(offset))
        .params("token", token)  
        .params("code", timestamp)
        .params("sign", sign)
        .params("ticket", md5)        
        .execute(new StringCallback() {
        	@Override public void onSuccess(Response<String> response){
				refreshLayout.setRefreshing(false);
				listView.hideLoadingView();
				handleRecordsResult(response.body().toString());
			}              
          
			@Override public void onError(Response<String> response) {
				refreshLayout.setRefreshing(false);
				listView.hideLoadingView();
				// A network failure shows a dialog that closes the screen when confirmed.
				showMessage("查询兑换记录失败，请检查网络连接["+response.code() +"]",true);				
			}
		   
		});
    	
    }
    
    public void handleRecordsResult(String response){
    	Entity.exchangeRecord record;
    	
    	try {
    		record = gson.fromJson(response, Entity.exchangeRecord.class);
    	}catch (Exception exception) {
			showMessage("查询兑换记录失败[TRY]", true);
    		return;
    	}
    	
    	if (record == null) {
			showMessage("查询兑换记录失败[NULL]", true);
			return;
		}
    	
    	// A reply with msg false only shows its content as a toast and leaves the list unchanged.
    	if(!record.msg){
    		application.MToast(this, record.content);
    	}else{	
    		// On the first page, an empty result clears the list and notifies the adapter. On
    		// later pages, an empty result only shows a toast saying there are no more records.
    		if(offset == 0){
				adapter.clear();
				if(record.data.size() < 1){
					adapter.notifyDataSetChanged();
					return;
				}				
			}else{
				if(record.data.size() < 1){
					application.MToast(this, "没有更多记录");
					return;
				}
			}
    		
			for(int i = 0; i < record.data.size(); i++){
				adapter.addItem(record.data.get(i));
			}
		}
    	
    }
    
	@Override
	public void onLoadMore() {
		// Advances by the page size; for example, 0 becomes 30 for the second page.
		offset += 30;
		loadRecords();
	}
    
	/**
	 * Scrolling needs no handling here.
	 */
	@Override public void onListScrolled() {}

	@Override public void onClick(View v) {
		switch(v.getId()){
			case R.id.exit_layout:
				finish();
				break;
		}
		
	}
	
	/**
	 * Single-button dialog; when isFinish is true, confirming also closes the activity.
	 */
	public void showMessage(String msg, final boolean isFinish){
        new MessageDialogBuilder(acExChangeRecord.this).setTitle("提示").setContent(msg).setConfirmText("确定").setListener(new MessageDialogBuilder.OnButtonClickListener() {
                @Override  public void onButtonClick(int buttonId, AlertDialog dialog) {
                    dialog.dismiss();
                    if(isFinish) finish();
                }
            })
            .showDialog();
    }
}

/*
 * Shows a grid of items that can be exchanged for points and opens a detail dialog for a tapped
 * item. onCreate wires the adapter, whose click callback passes an item id to loadExchangeDetails,
 * then starts loadExchangeList and adds a title-bar button that opens the exchange record screen.
 * Both loaders build a signed parameter map and send it to listapi.php through HttpUtils. Their
 * handlers dismiss the shared loading dialog, parse the reply with Gson, and then either fill the
 * grid, toggle the empty-state layout, or show an ExchangeDialog. Network and parse failures are
 * reported through application.alert.
 */
package com.zenvoza.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.util.ArrayMap;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.common.utils.CommonUtils;
import com.google.gson.Gson;
import com.zenvoza.R;
import com.zenvoza.adapter.ExchangeAdapter;
import com.zenvoza.entity.Entity;
import com.zenvoza.utils.ExchangeDialog;
import com.zenvoza.utils.HttpUtils;
import com.zenvoza.utils.application;
import com.zenvoza.utils.funna;
import com.zenvoza.utils.StatusBarUtils;
import com.zenvoza.view.LoadingDialog;

import java.util.Map;

public class acExChange extends Activity {
	private LoadingDialog loadingDialog;
	private GridView gridView;
	private ExchangeAdapter adapter;
	private LinearLayout rootLayout,errorLayout;
	private funna sessionManager = new funna();
	private Gson gson = new Gson(); 
	
	@Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.activity_exchange);  
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//禁止重力感应转屏
        StatusBarUtils.setTranslucentStatus(this, true);
        StatusBarUtils.setActivityTitle(this, "积分兑好礼");
        
        findViewById(R.id.exit_layout).setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v){
    			finish();
    		}
    	});

        // One loading dialog, built with a 0.0F argument, is shared by the list request and the
        // details request.
        loadingDialog = new LoadingDialog(this, 0.0F);
        gridView = (GridView)findViewById(R.id.gridview);
        rootLayout = (LinearLayout)findViewById(R.id.root_layout);
        errorLayout = (LinearLayout)findViewById(R.id.error_layout);
        adapter = new ExchangeAdapter(this);        
        gridView.setAdapter(adapter);
        adapter.setListener(new ExchangeAdapter.ExchangeListener() {
			@Override public void onExchangeClick(int id) {
				loadExchangeDetails(id);
			}
		});
        
        loadExchangeList();  
        adjustStatusBarHeight();    
        addRecordButton();
    }

	/**
	 * The 16dp size is converted to pixels and then to sp because setTextSize takes sp units.
	 */
	private void addRecordButton() {
		TextView btn = new TextView(this);
		btn.setText("兑换记录");
		btn.setTextColor(Color.WHITE);
		btn.setTextSize(CommonUtils.px2sp(this,
				CommonUtils.dp2px(this, 16f)));
        
        btn.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		Intent intent = new Intent();
        		intent.setClass(acExChange.this, acExChangeRecord.class);
        		startActivity(intent);
        	}
        });
        
        StatusBarUtils.addRightView(this, btn);
	}

	private void loadExchangeList() {
		String timestamp = Long.toString(CommonUtils.getTimestamp());
		String sign = CommonUtils.randomString(false, 32);
		// The list ticket hashes "exchangeArray", the timestamp, the random sign and the user
		// value; unlike the details request it carries no token.
		String md5 = CommonUtils.hash("exchangeArray" + timestamp + sign + sessionManager.getUser(this));
		
		loadingDialog.showLoading(null, true);
		Map<String, String> params = new ArrayMap<>();
        params.put("id", "exchangeArray");
        params.put("code", timestamp); 
        params.put("sign", sign); 
        params.put("ticket", md5);
        
		HttpUtils.sendApiRequest("listapi.php", params, new HttpUtils.ResponseCallback() {
			@Override
			public void onSuccess(String response) {
				handleListResult(response);
			}
			@Override public void onError(int code) {
				loadingDialog.dismiss();
				application.alert(acExChange.this, "网络不佳，请稍后再尝试操作[" + code + "]", true);	
			}
		});
	}	
	
	private void handleListResult(String response) {
		loadingDialog.dismiss();
    	
    	Entity.exchangeArray list;
    	
    	try {
    		list = gson.fromJson(response, Entity.exchangeArray.class);
    	}catch (Exception exception) {
    		application.alert(acExChange.this, "获取兑换项目出错[TRY]，请稍后再尝试操作", true);
    		return;
    	}
    	
    	if(list == null){
    		application.alert(acExChange.this, "获取兑换项目出错[NULL]，请稍后再尝试操作", true);
    		return;
    	}
    	
    	// An empty data list hides the grid and shows errorLayout. Otherwise each item is appended
    	// to the adapter without clearing it first.
    	if(list.data.size() < 1){
    		rootLayout.setVisibility(View.GONE);
    		errorLayout.setVisibility(View.VISIBLE);
    	}else{
    		rootLayout.setVisibility(View.VISIBLE);
    		errorLayout.setVisibility(View.GONE);
    		for(int i = 0; i < list.data.size(); i++){
    			adapter.addItem(list.data.get(i));
    		}
    	}		
	}

	private void loadExchangeDetails(int pid) {
		String timestamp = Long.toString(CommonUtils.getTimestamp());
		String token = application.token;
		String sign = CommonUtils.randomString(false, 32);
		// pid and token enter the hash between the action name and the timestamp, matching the pid
		// and token parameters sent below.
		String md5 = CommonUtils.hash("exchangeDetails" + pid + token + timestamp + sign + sessionManager.getUser(this));
		
		loadingDialog.showLoading(null, true);
		Map<String, String> params = new ArrayMap<>();
        params.put("id", "exchangeDetails");
        params.put("pid", Integer.toString(pid));
        params.put("token", token);  
        params.put("code", timestamp); 
        params.put("sign", sign); 
        params.put("ticket", md5);
        
		HttpUtils.sendApiRequest("listapi.php", params, new HttpUtils.ResponseCallback() {
			@Override
			public void onSuccess(String response) {
				handleDetailsResult(response);
			}
			@Override public void onError(int code) {
				loadingDialog.dismiss();
				application.alert(acExChange.this, "网络不佳，请稍后再尝试操作[" + code + "]", true);	
			}
		});
	}
	
	/**
	 * Uses the same parse checks as the list handler; a valid reply opens an ExchangeDialog built
	 * from the parsed details.
	 */
	private void handleDetailsResult(String response) {
		loadingDialog.dismiss();
    	
		Entity.exchangeDetails details;
    	
    	try {
    		details = gson.fromJson(response, Entity.exchangeDetails.class);
    	}catch (Exception exception) {
    		application.alert(acExChange.this, "获取兑换项目出错[TRY]，请稍后再尝试操作", true);
    		return;
    	}
    	
    	if(details == null){
    		application.alert(acExChange.this, "获取兑换项目出错[NULL]，请稍后再尝试操作", true);
    		return;
    	}
    	
    	ExchangeDialog dialog = new ExchangeDialog(this, details);
    	dialog.show();
	}

	/**
	 * Sizes the bar_view spacer to the status bar height when the translucent status bar is on.
	 */
	private void adjustStatusBarHeight() {
        if (CommonUtils.isTranslucentStatus(this)) {
            View view = findViewById(R.id.bar_view);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            params.height = StatusBarUtils.getStatusBarHeight(this);
            view.setLayoutParams(params);
        }
    }
}

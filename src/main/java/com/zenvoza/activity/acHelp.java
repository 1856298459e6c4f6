/*
 * Shows a help list loaded from html/help.json under the API base URL and offers a contact button.
 * loadHelpItems fetches the JSON with OkGo, and handleHelpResult parses it as a list of name/value
 * entries and adds each one to HelpAdapter. contactService reads application.kfqq and, depending
 * on the marker it contains, either opens a web page in acWeb or fires an ACTION_VIEW intent. The
 * loading dialog is dismissed on a reply, on an error and when the activity stops.
 */
package com.zenvoza.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.common.utils.CommonUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.zenvoza.R;
import com.zenvoza.adapter.HelpAdapter;
import com.zenvoza.entity.Entity;
import com.zenvoza.utils.application;
import com.zenvoza.utils.StatusBarUtils;
import com.zenvoza.view.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class acHelp extends Activity {
	private LoadingDialog loadingDialog;
	private ListView listView;
	private HelpAdapter adapter;
	private Gson gson = new Gson();

	/**
	 * Parsed help entries; this stays null until a reply has been parsed.
	 */
	private List<Entity.helpJson> helpItems;
	
	@Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.activity_help);  
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//禁止重力感应转屏
        StatusBarUtils.setTranslucentStatus(this, true);
        StatusBarUtils.setActivityTitle(this, "疑问解答");
        
        findViewById(R.id.exit_layout).setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v){
    			finish();
    		}
    	});
    	
    	findViewById(R.id.button1).setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v){
    			contactService();
    		}
    	});

        loadingDialog = new LoadingDialog(this, 0.0F);
        listView = (ListView)findViewById(R.id.listview);
        // HelpAdapter receives the ListView as well as the context.
        adapter = new HelpAdapter(this, listView);
        listView.setAdapter(adapter);
        
        loadHelpItems();
        adjustStatusBarHeight();        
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
    
    private void adjustStatusBarHeight() {
        if (CommonUtils.isTranslucentStatus(this)) {
            View view = findViewById(R.id.bar_view);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            params.height = StatusBarUtils.getStatusBarHeight(this);
            view.setLayoutParams(params);
        }
    }
    
    public void loadHelpItems(){
    	loadingDialog.showLoading(null, true);
    	OkGo.<String>get(application.apiUrl+"html/help.json").execute(new StringCallback() {
			@Override public void onSuccess(Response<String> response) {
				handleHelpResult(response.body().toString());
			}
			// A failed fetch only closes the loading dialog, leaving the list empty with no
			// message.
			@Override public void onError(Response<String> response) {
				loadingDialog.dismiss();
			}			
		});
    }
    
    public void handleHelpResult(String response){
    	loadingDialog.dismiss();
    	
    	try {
    		// A TypeToken is needed because the reply is a top-level JSON array whose element type
    		// must be kept.
    		helpItems = gson.fromJson(response, new TypeToken<List<Entity.helpJson>>(){}.getType());
    	}catch (Exception exception){
    		application.MToast(this, "读取数据失败，请重试");
    		return;
    	}
    	
    	if(helpItems == null){
    		application.MToast(this, "读取数据失败-2，请重试");
    		return;
    	}
    	
    	for(int i = 0; i < helpItems.size(); i++){
    		adapter.addItem(helpItems.get(i).name, helpItems.get(i).value);
    	}
    }
    
    /**
     * If kfqq contains "[intent]", the marker is removed and the rest is used as a URI. If it
     * contains "[web]", the rest is opened in acWeb with a title; for example, "[web]x" loads "x".
     * Any other value is used unchanged as the URI.
     */
    public void contactService(){
    	String serviceUrl;    	
    	
    	if(application.kfqq.contains("[intent]")){
    		serviceUrl = application.kfqq.replace("[intent]", "");
    	}else if(application.kfqq.contains("[web]")){
    		String webUrl = application.kfqq.replace("[web]", "");
    		
    		Intent intent = new Intent();  
	        intent.setClass(this, acWeb.class);
	        intent.putExtra("url", webUrl);
	        intent.putExtra("title", "联系客服");
            startActivity(intent);
            
    		return;
    	}else{
    		serviceUrl = application.kfqq;
    	}
        
        // If no app can handle the URI, startActivity throws, and the user gets a toast instead of
        // a crash.
        try{
        	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(serviceUrl));
			startActivity(intent);
        }catch(Exception e){
        	application.MToast(this, "启动客服失败，检查你是否安装了微信/手机QQ");
        }
     	
    }
    
	/**
	 * Dismisses a loading dialog that is still showing when the activity stops.
	 */
	@Override protected void onStop() {  
        super.onStop();  
        if (loadingDialog.isShowing()) {  
           loadingDialog.dismiss(); 
        }  
    }
}

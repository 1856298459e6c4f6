package com.zenvoza.photo;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.a.g;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.json.parse.JsonParser;
import com.zenvoza.R;
import com.zenvoza.activity.acWeb;
import com.zenvoza.adapter.DoingAdapter;
import com.zenvoza.entity.Entity;
import com.zenvoza.utils.StatusBarUtils;
import com.zenvoza.utils.application;
import com.zenvoza.utils.funna;
import com.zenvoza.view.LoadingDialog;
import com.text.html.CommonUtils;

public class DoingFragment extends g implements View.OnClickListener {

	private LoadingDialog refreshView;
	private View rootView;
	private ListView listView;
	private LinearLayout rootLayout;
    private LinearLayout errorLayout;
    private TextView errorText;
    private TextView errorRefresh;
	private funna utils=new funna();
	private JsonParser helper=new JsonParser();
	private DoingAdapter adapter;
	

	@Override
	public View a(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_doing, container, false);
		return rootView;
	}
	
    @Override   
    public void h(Bundle savedInstanceState) {   
            super.h(savedInstanceState);   
            applyStatusBarPadding();
			StatusBarUtils.setTitleBarExitVisibility(rootView, View.GONE);
		    StatusBarUtils.setViewTitleText(rootView, "福利");
            listView=(ListView) l().findViewById(R.id.listview);   
            rootLayout=(LinearLayout) l().findViewById(R.id.root_layout);
            errorLayout=(LinearLayout) l().findViewById(R.id.error_layout);
            errorRefresh=(TextView) l().findViewById(R.id.error_refresh);
            errorText=(TextView) l().findViewById(R.id.error_textview);
            errorRefresh.setOnClickListener(this);
            refreshView=new LoadingDialog(d(), 0.0F);
            
		     adapter=new DoingAdapter(d(), listView);
		     adapter.setListener(new DoingAdapter.DoingListener() {
				
				@Override
				public void onDoingSelected(Entity.doingData entity) {
					
					if(!application.login){
						
						application.MToast(d(), "老铁，请先登录账号~");
						return;
					}
					if(entity.end_time.equals("0")){
						return;
					}
					
				  switch (entity.type) {
				  
				  case 1:
					  
					  	Intent intent=new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(entity.content.url.contains("?")?Uri.parse(entity.content.url+(entity.content.token?"&token="+application.token:"")):Uri.parse(entity.content.url+(entity.content.token?"?token="+application.token:"")));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
						intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");   
						try {
							a(intent);
							break;
						} catch (Exception e) {
							application.MToast(d(), "无法打开系统浏览器，使用APP内置浏览器打开活动~");
							Intent webIntent=new Intent();
							webIntent.setClass(d(), acWeb.class);
							webIntent.putExtra("url", entity.content.url.contains("?")?(entity.content.url+(entity.content.token?"&token="+application.token:"")):
								(entity.content.url+(entity.content.token?"?token="+application.token:"")));
							webIntent.putExtra("title", entity.content.title);
							a(webIntent);
							break;
						}
								  
				  case 2:
					  
					    Intent intent2=new Intent();
						intent2.setClass(d(), acWeb.class);
						intent2.putExtra("url", entity.content.url.contains("?")?(entity.content.url+(entity.content.token?"&token="+application.token:"")):
							(entity.content.url+(entity.content.token?"?token="+application.token:"")));
						intent2.putExtra("title", entity.content.title);
						a(intent2);
						break;
				  case 3:
					  
					  try {
							Uri uri = Uri.parse(entity.content.url);
							Intent intent3 = new Intent(Intent.ACTION_VIEW, uri);
							a(intent3);
						} catch (Exception e) {
							application.MToast(d(), "无法打开"+entity.content.app_name+"，你是否安装了"+entity.content.app_name+"？");
						}
						break;
				
				  case 5:
					  
					 Intent intent5=new Intent();
					 intent5.setClassName(d(), d().getPackageName()+".activity."+entity.content.act_name);
					 intent5.putExtra("doing_images",entity.images);
						try {
							a(intent5);
						} catch (Exception e) {
							application.MToast(d(), "您当前APP版本过低，请升级后再参与活动");
						}
						break;
				
				   }
					
				}
			});
		     listView.setAdapter(adapter);
 		    refresh();
	}

	
	private void applyStatusBarPadding(){
		if(Build.VERSION.SDK_INT >= 19) {
			final  RelativeLayout   rl=(RelativeLayout) l().findViewById(R.id.status2);
	        rl.setPadding(10, 0, 10, 0);
	        // 状态栏占位, 模拟沉浸
	        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
	                rl.getLayoutParams());
	        params.setMargins(0, getStatusBarHeight(), 0, 0);
	        rl.setLayoutParams(params);
	    }
	}
	
	private int getStatusBarHeight() {
	    int result = 0;
	    int resourceId = d().getResources().getIdentifier("status_bar_height",
	            "dimen", "android");
	    if (resourceId > 0) {
	        result = d().getResources().getDimensionPixelSize(resourceId);
	    }
	    return result;
	}
	
	private void refresh(){
			
		    populateList();		
		}
	

    private void populateList() {

    	 if(application.doingData==null){
     	    
     	   showError("当前暂无福利发布，持续关注吧", false);
     	   return;
     	 }
     	 if(application.doingData.size()<1){
     		 
     	    showError("当前暂无福利发布，持续关注吧", false);
     	    return;
     	}
          int i=0;
          
          while (i<application.doingData.size()) {
        	  
    		 adapter.addItem(application.doingData.get(i));
    		 i++;
    	}
          errorLayout.setVisibility(View.GONE);
          rootLayout.setVisibility(View.VISIBLE);
    }

    private void showError(String text,boolean show){
		errorText.setText(text);
		errorLayout.setVisibility(View.VISIBLE);
		rootLayout.setVisibility(View.GONE);
		errorRefresh.setText(CommonUtils.fromHtml(d(), "<u><font color=#039BE5>刷新试试</font></u>"));
		if(show){
			errorRefresh.setVisibility(View.VISIBLE);
		}else {
			errorRefresh.setVisibility(View.GONE);
		}
	}
    
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.error_refresh){
			errorLayout.setVisibility(View.GONE);
			refresh();
		 }
	}
	
}

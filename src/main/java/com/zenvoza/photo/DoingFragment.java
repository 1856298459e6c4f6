/*
 * Shows a list of promotional entries, using the list held in the shared static
 * application.doingData and its login and token fields, and opens each tapped entry according to
 * its type. onActivityCreated wires up the views and the adapter, then calls refresh, which fills
 * the list or shows the empty-state panel. A tap goes through the adapter's DoingListener
 * callback. Depending on entity.type, it opens the system browser, the in-app acWeb screen, an
 * external app by URI, or an activity in this package named by the entry.
 */
package com.zenvoza.photo;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zenvoza.R;
import com.zenvoza.activity.acWeb;
import com.zenvoza.adapter.DoingAdapter;
import com.zenvoza.entity.Entity;
import com.zenvoza.utils.StatusBarUtils;
import com.zenvoza.utils.application;
import com.zenvoza.utils.funna;
import com.zenvoza.view.LoadingDialog;
import com.common.utils.CommonUtils;

public class DoingFragment extends Fragment implements View.OnClickListener {

	private LoadingDialog loadingDialog;
	private View rootView;
	private ListView listView;
	private LinearLayout rootLayout;
    private LinearLayout errorLayout;
    private TextView errorText;
    private TextView errorRefresh;
	private funna utils=new funna();
	private Gson gson=new Gson();
	private DoingAdapter adapter;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_doing, container, false);
		return rootView;
	}
	
    @Override   
    public void onActivityCreated(Bundle savedInstanceState) {   
            super.onActivityCreated(savedInstanceState);   
            applyStatusBarPadding();
			StatusBarUtils.setTitleBarExitVisibility(rootView, View.GONE);
		    StatusBarUtils.setViewTitleText(rootView, "福利");
            // The views must be looked up before the adapter is built and refresh runs, because
            // populateList and showError use listView, the adapter and the error views.
            listView=(ListView) getView().findViewById(R.id.listview);   
            rootLayout=(LinearLayout) getView().findViewById(R.id.root_layout);
            errorLayout=(LinearLayout) getView().findViewById(R.id.error_layout);
            errorRefresh=(TextView) getView().findViewById(R.id.error_refresh);
            errorText=(TextView) getView().findViewById(R.id.error_textview);
            errorRefresh.setOnClickListener(this);
            loadingDialog=new LoadingDialog(getActivity(), 0.0F);
            
		     adapter=new DoingAdapter(getActivity(), listView);
		     adapter.setListener(new DoingAdapter.DoingListener() {
				
				@Override
				public void onDoingSelected(Entity.doingData entity) {
					
					// Every click is rejected with a toast until application.login is set, and
					// entries whose end_time is "0" ignore clicks.
					if(!application.login){
						
						application.MToast(getActivity(), "老铁，请先登录账号~");
						return;
					}
					if(entity.end_time.equals("0")){
						return;
					}
					
				  switch (entity.type) {
				  
				  case 1:
					  
					  	Intent intent=new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						// The token goes after "&" if the URL already has a query and after "?" if
						// it does not. For example, "page?x=1" becomes "page?x=1&token=T" and
						// "page" becomes "page?token=T". When content.token is false the URL is
						// left unchanged.
						intent.setData(entity.content.url.contains("?")?Uri.parse(entity.content.url+(entity.content.token?"&token="+application.token:"")):Uri.parse(entity.content.url+(entity.content.token?"?token="+application.token:"")));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
						// An explicit component targets the stock browser. If it is not installed,
						// startActivity throws and the catch block opens the same URL and title in
						// acWeb instead.
						intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");   
						try {
							startActivity(intent);
							break;
						} catch (Exception e) {
							application.MToast(getActivity(), "无法打开系统浏览器，使用APP内置浏览器打开活动~");
							Intent webIntent=new Intent();
							webIntent.setClass(getActivity(), acWeb.class);
							webIntent.putExtra("url", entity.content.url.contains("?")?(entity.content.url+(entity.content.token?"&token="+application.token:"")):
								(entity.content.url+(entity.content.token?"?token="+application.token:"")));
							webIntent.putExtra("title", entity.content.title);
							startActivity(webIntent);
							break;
						}
								  
				  case 2:
					  
					    Intent intent2=new Intent();
						intent2.setClass(getActivity(), acWeb.class);
						intent2.putExtra("url", entity.content.url.contains("?")?(entity.content.url+(entity.content.token?"&token="+application.token:"")):
							(entity.content.url+(entity.content.token?"?token="+application.token:"")));
						intent2.putExtra("title", entity.content.title);
						startActivity(intent2);
						break;
				  case 3:
					  
					  try {
							// The URL goes to ACTION_VIEW with no explicit target, so any app that
							// handles it may open. If none does, the toast names content.app_name.
							Uri uri = Uri.parse(entity.content.url);
							Intent intent3 = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent3);
						} catch (Exception e) {
							application.MToast(getActivity(), "无法打开"+entity.content.app_name+"，你是否安装了"+entity.content.app_name+"？");
						}
						break;
				
				  case 5:
					  
					 Intent intent5=new Intent();
					 // The class name is built from this app's package. For example, act_name
					 // "Foo" resolves to "<package>.activity.Foo". If no such activity exists,
					 // startActivity throws and the user is asked to upgrade.
					 intent5.setClassName(getActivity(), getActivity().getPackageName()+".activity."+entity.content.act_name);
					 intent5.putExtra("doing_images",entity.images);
						try {
							startActivity(intent5);
						} catch (Exception e) {
							application.MToast(getActivity(), "您当前APP版本过低，请升级后再参与活动");
						}
						break;
				
				   }
					
				}
			});
		     listView.setAdapter(adapter);
 		    refresh();
	}

	
	private void applyStatusBarPadding(){
		// On SDK 19 and above, the status2 bar gets a top margin equal to the status bar height,
		// so the title sits below it. The LayoutParams are rebuilt as LinearLayout ones from the
		// existing params.
		if(Build.VERSION.SDK_INT >= 19) {
			final  RelativeLayout   rl=(RelativeLayout) getView().findViewById(R.id.status2);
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
	    // Reads the platform's own "status_bar_height" dimen. If the resource id is not found, the
	    // method returns 0, so no margin is added.
	    int resourceId = getActivity().getResources().getIdentifier("status_bar_height",
	            "dimen", "android");
	    if (resourceId > 0) {
	        result = getActivity().getResources().getDimensionPixelSize(resourceId);
	    }
	    return result;
	}
	
	private void refresh(){
			
		    populateList();		
		}
	

    private void populateList() {

    	 // A null or empty shared list shows the empty message with the refresh link hidden.
    	 // Otherwise each item is appended to the adapter in order and the list replaces the error
    	 // panel.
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
		// The refresh link text is set from HTML each time, so it is underlined and colored, but
		// it is shown only when show is true.
		errorRefresh.setText(CommonUtils.fromHtml(getActivity(), "<u><font color=#039BE5>刷新试试</font></u>"));
		if(show){
			errorRefresh.setVisibility(View.VISIBLE);
		}else {
			errorRefresh.setVisibility(View.GONE);
		}
	}
    
	@Override
	public void onClick(View v) {
		// Only the refresh link is handled. It hides the error panel and reloads from the shared
		// list.
		if(v.getId()==R.id.error_refresh){
			errorLayout.setVisibility(View.GONE);
			refresh();
		 }
	}
	
}

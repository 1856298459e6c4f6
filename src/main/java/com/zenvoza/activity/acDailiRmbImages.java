/*
 * Lets the user upload a payment-code image for one of two slots, wx (type 0) or ali (type 1), and
 * shows whether each slot is set. Tapping a slot records payType and opens a single-image picker.
 * onActivityResult takes the chosen path, and compressImage shrinks it with Luban into the app
 * cache directory. uploadImage then posts it as multipart to update.php with a signed ticket, and
 * handleUploadResult parses the reply and marks the matching slot as set. payType, imagePath and
 * compressedImage carry state across these asynchronous steps, so payType must be set before the
 * picker opens.
 */
package com.zenvoza.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.common.utils.CommonUtils;
import com.google.gson.Gson;
import com.jaiky.imagespickers.ImageLoader;
import com.jaiky.imagespickers.ImageSelector;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.zenvoza.R;
import com.zenvoza.entity.Entity;
import com.zenvoza.utils.StatusBarUtils;
import com.zenvoza.utils.application;
import com.zenvoza.utils.funna;
import com.zenvoza.view.LoadingDialog;
import com.zenvoza.view.MessageDialogBuilder;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;

import top.zibin.luban.CompressionPredicate;
import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class acDailiRmbImages extends Activity implements View.OnClickListener {
	private LoadingDialog loadingDialog;
	
	private LinearLayout wxLayout,aliLayout;
	private TextView wxStatus,aliStatus;
	
	/**
	 * sessionManager supplies the user value that is hashed into each request ticket.
	 */
	private funna sessionManager = new funna();  
	private Gson gson = new Gson(); 
	private File compressedImage;
	/**
	 * 0 selects the wx slot and 1 the ali slot; it is sent as the type parameter and decides which
	 * status label changes after a successful upload.
	 */
	private int payType = 0;
	private String imagePath = "";
	
	@Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.activity_daili_rmb_images);  
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//禁止重力感应转屏
        StatusBarUtils.setTranslucentStatus(this, true);
        StatusBarUtils.setActivityTitle(this, "提现账户设置");
        
        findViewById(R.id.exit_layout).setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v){
    			finish();
    		}
    	});

        wxLayout = (LinearLayout)findViewById(R.id.wx);
        aliLayout = (LinearLayout)findViewById(R.id.ali);
        wxStatus = (TextView)findViewById(R.id.wx_status);
        aliStatus = (TextView)findViewById(R.id.ali_status);
        
        
        wxLayout.setOnClickListener(this);
        aliLayout.setOnClickListener(this);
        loadingDialog = new LoadingDialog(this);
        adjustStatusBarHeight();
     
        
        // Initial status comes from the cached application.daili_rmb_images: element 0 for wx and
        // element 1 for ali. An empty images string shows "未设置" (not set), and any other value
        // shows "已设置" (set).
        if(application.daili_rmb_images != null){
        	wxStatus.setText(application.daili_rmb_images.data.get(0).images.equals("")?"未设置":"已设置");
        	aliStatus.setText(application.daili_rmb_images.data.get(1).images.equals("")?"未设置":"已设置");
        }else{
        	wxStatus.setText("未设置");
        	aliStatus.setText("未设置");
        }
    }

	/**
	 * Only when the translucent status bar is active, the bar_view spacer gets the status bar's
	 * height so the title does not sit under it; its parent must be a LinearLayout for the cast to
	 * hold.
	 */
	private void adjustStatusBarHeight() {
        if (CommonUtils.isTranslucentStatus(this)) {
            View view = findViewById(R.id.bar_view);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            params.height = StatusBarUtils.getStatusBarHeight(this);
            view.setLayoutParams(params);
        }
    }
	
	@Override  
    public void onClick(View v) {  
        switch (v.getId()) {
	        case R.id.wx:
	        	payType = 0;
	        	showImagePicker();
	        	break;
	        case R.id.ali:
	        	payType = 1;
	        	showImagePicker();
	        	break;
        }
        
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {  
	    super.onActivityResult(requestCode, resultCode, data);
	    // 1002 is the request code checked for the picker result; cancelled results and results
	    // without data are ignored.
	    if (requestCode == 1002 && resultCode == RESULT_OK && null != data) {
		    ArrayList<String> selectedPaths = data.getStringArrayListExtra("select_result");
		    // With several paths the last one wins, but the picker is limited to one image.
		    for (String p : selectedPaths) {
		    	imagePath = p;
		    }
		    compressImage();	
	    }
    }
    
    
    /**
     * 压缩图片，避免上传图片过大
    */
    public void compressImage() {
        // ignoreBy(100) leaves files under Luban's 100 KB threshold uncompressed. The filter skips
        // empty paths and GIFs; for example, "a.GIF" is lowercased and excluded.
        Luban.with(this).load(imagePath).ignoreBy(100)
         	.setTargetDir(CommonUtils.getAppDir(this) + "cache/")
            .filter(new CompressionPredicate() {
                @Override public boolean apply(String path) {
                    return !TextUtils.isEmpty(path) && !path.toLowerCase().endsWith(".gif");
                }
            })
            .setCompressListener(new OnCompressListener() {
                @Override public void onStart() {
                	loadingDialog.showLoading("准备上传..", false);
                }

                // The upload starts only after compression succeeds, so compressedImage is set
                // before uploadImage reads it on this path.
                @Override public void onSuccess(File file) {
                    compressedImage = file;
            		uploadImage();
                }

                @Override public void onError(Throwable e) {
                	loadingDialog.dismiss();
                	application.MToast(acDailiRmbImages.this, "图片压缩失败，请重试");
                }
            }).launch();
    }
    
    public void uploadImage(){
    	// If the compressed file is gone from the cache, imagePath is reset and the flow stops
    	// with a message instead of posting.
    	if(!CommonUtils.fileExists(compressedImage.toString())){
    		loadingDialog.dismiss();
    		showMessage("图片丢失，请重新选择图片，如频繁出现本提示，请联系客服处理", false);
    		imagePath = "";
    		return;
    	}
    	
    	// The same loading dialog stays open; only its title changes from the preparation text to
    	// the upload text.
    	loadingDialog.setTitle("上传中..");    	
    	String token = application.token;  
		String timestamp = Long.toString(CommonUtils.getTimestamp());
		String sign = CommonUtils.randomString(false, 32);
		// The ticket hashes the action name, payType, token, timestamp, random sign and user value
		// in that order. For example, payType 1 contributes "1" right after "rmb_images". The
		// order and contents must stay in step with the parameters sent below.
		String ticket = CommonUtils.hash("rmb_images" + payType + token + timestamp + sign + sessionManager.getUser(this));
		
		OkGo.<String>post(application.apiUrl + "update.php").isMultipart(true)
		.params("images", compressedImage)
		.params("id","rmb_images")
		.params("type", Integer.toString(payType))
		.params("token", token)  
		.params("code", timestamp)
		.params("sign", sign)
		.params("ticket",ticket)
		.execute(new StringCallback() {
			@Override
			public void onSuccess(Response<String> response) {  	
				String theResponse = response.body().toString();
				handleUploadResult(theResponse);
			}  
	           
			@Override
			public void onError(Response<String> response) {
				super.onError(response);
				loadingDialog.dismiss();
				showMessage("网络不稳定，图片上传失败", false);				
			}
		
		});
	}
    
    /**
     * A parse exception and a null result each show their own message. A reply with msg false
     * shows the server's content. On success, a message is shown whose confirmation closes the
     * activity, and the label for the current payType is updated.
     */
    public void handleUploadResult(String theResponse){
    	loadingDialog.dismiss();
    	Entity.message message;
    	
    	try {
    		message = gson.fromJson(theResponse, Entity.message.class);
    	}catch (Exception exception) {
    		showMessage("解析返回结果失败，请稍后重试一次", false);
    		return;
    	}
    	
    	if(message == null){
    		showMessage("解析返回结果失败(-1)，请稍后重试一次", false);
    		return;
    	}
    	
    	if(!message.msg){
    		showMessage(message.content, false);
    	}else{
    		showMessage("收款码图片上传成功", true);
    		if(payType == 1) aliStatus.setText("已设置");
    		else wxStatus.setText("已设置");
    	}
	}
    
    /**
     * Opens the picker themed in themeColor with white title text, limited to one image, using the
     * cache directory as its file path and GlideImageLoader for thumbnails.
     */
    public void showImagePicker(){
    	ImageSelector.open(acDailiRmbImages.this, new com.jaiky.imagespickers.ImageConfig.Builder(new GlideImageLoader())
		 	.steepToolBarColor(getResources().getColor(R.color.themeColor))
		 	.titleBgColor(getResources().getColor(R.color.themeColor))
		 	.titleSubmitTextColor(getResources().getColor(R.color.white))
		 	.titleTextColor(getResources().getColor(R.color.white))
		 	.mutiSelectMaxSize(1)
		 	.filePath(CommonUtils.getAppDir(this) + "cache/").build());
    }
    
    /**
     * Shows a single-button dialog; when isExit is true, confirming also finishes the activity.
     */
    public void showMessage(String message, final boolean isExit ){
        new MessageDialogBuilder(acDailiRmbImages.this).setTitle("提示").setContent(message).setConfirmText("确定").setListener(new MessageDialogBuilder.OnButtonClickListener() {
            @Override  public void onButtonClick(int buttonId, AlertDialog dialog) {
                dialog.dismiss();
                if(isExit) finish();
            }
        }).showDialog();
    }
    
    /**
     * Dismisses a loading dialog that is still open when the activity leaves the screen.
     */
    @Override  protected void onStop() {  
        super.onStop();  
        if (loadingDialog.isShowing()) {  
           loadingDialog.dismiss(); 
        }  
    }
    
    /**
     * Lets the picker draw thumbnails with Glide, showing a default drawable while loading and
     * caching the source image on disk.
     */
    public class GlideImageLoader implements ImageLoader {
    	@Override public void displayImage(Context context, String path, ImageView imageView) {
    		Glide.with(context).load(path).placeholder(R.drawable.global_img_default).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(imageView);
    	}
	}
    
}

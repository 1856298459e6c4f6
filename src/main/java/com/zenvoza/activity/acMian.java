/*
 * Builds a points-reward screen of four rows (daily sign-in, timed free points, invite and phone
 * binding) and runs the network calls behind them. setupViews fills the adapter from parallel
 * arrays and prepares a share link, which the server shortens once and which is then cached in
 * application state. It then queries the timed-reward status. Each server call hashes its
 * parameters into a ticket and repeats itself on HTTP 302, or on code 1100 using a new path taken
 * from the reply. A share to WeChat, QQ or Qzone ends in requestShare once the SDK listener or the
 * broadcast receiver reports success, unless suppressRefresh was set by opening the invite page.
 */
package com.zenvoza.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;
import com.lzy.okgo.callback.StringCallback;
import com.zenvoza.R;
import com.zenvoza.adapter.MainListAdapter;
import com.zenvoza.entity.Entity;
import com.zenvoza.utils.ShareDialog;
import com.zenvoza.utils.StatusBarUtils;
import com.zenvoza.utils.application;
import com.zenvoza.utils.funna;
import com.zenvoza.view.LoadingDialog;
import com.zenvoza.view.MessageDialogBuilder;
import com.tencent.connect.common.Constants;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

public class acMian extends Activity implements View.OnClickListener {
	private funna util = new funna();
	private Gson gson = new Gson();
	
	private LoadingDialog loadingDialog;
	private ShareReceiver shareReceiver;

	private ListView listView;
	private MainListAdapter adapter;

	//最后一个图标为手机验证链接
	private int[] iconIds = new int[]{
		R.mipmap.ic_mian_sign,R.mipmap.ic_mian_limited,R.mipmap.ic_mian_share,R.mipmap.ic_mian_phone
	};

	//动态设置部分文字列表
	private String[] titles = new String[]{
			"APP每日签到","限时免费积分","邀请好友得积分","绑定手机得积分"
	};
	
	/**
	 * Built when the activity object is constructed, so application.mianJson must already hold the
	 * point values; each value gets a "+" prefix, so a sign value of 5 gives "+5".
	 */
	private String[] pointsHints = new String[]{
			"+"+ application.mianJson.sign,
			"+"+ application.mianJson.limited,
			"+"+ application.mianJson.spread,
			"+"+ application.mianJson.phone
	};
	
	private String[] descriptions = new String[]{
            "每天点击签到并分享即可领取积分",
            "每隔一段时间都能免费领取到积分，VIP等级越高领取的间隔越短",
            "每邀请一位好友注册即可获得积分",
            "绑定手机号码获得积分奖励",
	};

	/**
	 * A phone shorter than 11 characters counts as unbound: an empty phone gives "绑定" with the
	 * button enabled, and an 11-digit one gives "已绑定" with it disabled. The timed-reward row
	 * starts as "..." and disabled until requestSign reports its status.
	 */
	private String[] buttonLabels = new String[]{"签到","...","邀请",application.phone.length()<11?"绑定":"已绑定"};
	
	private boolean[] buttonEnabled = new boolean[]{true,false,true,application.phone.length()<11};

	//分享方式，wx==微信好友，wxpy==朋友圈
	private String shareChannel = "";
	/**
	 * onResume compares this against an 8000 ms window, together with awaitingShare.
	 */
	private long lastShareTime = 0;
	private boolean awaitingShare = false;
	// 跳转到邀请页面后为true，此时忽略分享回调，onResume时重置
	private boolean suppressRefresh = false;
	// 分享链接，初始化时生成
	private String shareUrl = "";

	//腾讯QQ分享监听
	IUiListener shareListener = new IUiListener() {
		// QQ and Qzone results arrive here through onActivityResult. A completed share claims the
		// sign-in points through requestShare, while an error or a cancel only closes the loading
		// dialog; all three do nothing while suppressRefresh is set.
		@Override
		public void onComplete(Object response) {
			if(!suppressRefresh){
                requestShare("");
            }
		}

		@Override
		public void onError(UiError uiError) {
			if(!suppressRefresh){
                loadingDialog.dismiss();
            }
		}

		@Override
		public void onCancel() {
			if(!suppressRefresh){
                loadingDialog.dismiss();
            }
		}

	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mian);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		StatusBarUtils.setTranslucentStatus(this,true);
		StatusBarUtils.setActivityTitle(this,"免费积分");
		StatusBarUtils.setStatusBackground(this,true);

		findViewById(R.id.exit_layout).setOnClickListener(this);

		listView = (ListView) findViewById(R.id.listview);

		loadingDialog = new LoadingDialog(this,0.0F);
		shareReceiver = new ShareReceiver();
		IntentFilter filter = new IntentFilter();
		// ShareReceiver handles this action; onDestroy undoes the registration and swallows any
		// exception it throws.
		filter.addAction("com.yaohuo.WEIXIN_RECEIVER");
		com.common.utils.CommonUtils.registerAppReceiver(this, shareReceiver, filter);

		setupViews();
	}

	//QQ及QQ空间分享的回调
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Both the QQ and the Qzone request codes go to the same listener, so shareListener sees
		// either outcome; any other request code is ignored.
		if (requestCode == Constants.REQUEST_QQ_SHARE) {
			Tencent.onActivityResultData(requestCode, resultCode, intent, shareListener);
		}else if (requestCode == Constants.REQUEST_QZONE_SHARE){
			Tencent.onActivityResultData(requestCode, resultCode, intent, shareListener);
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
		// Coming back from any screen, the invite page included, turns share callbacks back on.
		suppressRefresh = false;
		// The appstore endpoint is called only when a share is flagged pending and at least 8000
		// ms have passed. With lastShareTime 1000 and a current time of 9500 the gap is 8500,
		// which qualifies. The early return leaves both flags set; otherwise both are cleared.
		if (awaitingShare && System.currentTimeMillis() - lastShareTime >= 8000) {
			requestAppStore("");
			return;
		}
		lastShareTime = 0;
		awaitingShare = false;
	}

	private void setupViews(){
		adapter = new MainListAdapter(this);
		listView.setAdapter(adapter);

        //遍历当前页面的标题和按钮数据，生成列表界面
		for (int i = 0; i < titles.length; i++) {
			adapter.addItem(iconIds[i],titles[i],pointsHints[i],buttonLabels[i],descriptions[i],buttonEnabled[i]);
		}

		//随机提取分享内容，生成分享链接
		if(application.share_short_url.equals("")){
			int index = com.common.utils.CommonUtils.randomInt(0, application.share_data.size()-1);
			try {
				shareUrl = application.jumpUrl+ URLEncoder.encode(application.share_data.get(index).url,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				shareUrl = application.jumpUrl+ application.share_data.get(index).url;
			}
			requestShortUrl();
		}else{
			shareUrl = application.share_short_url;
		}

		//处理点击事件，按位置去区分是哪个按钮
		adapter.setListener(new MainListAdapter.OnItemButtonClickListener(){
            @Override
            public void onButtonClick(int position) {
                switch (position) {
                    case 0:
                        // Dialog types 0–3 record shareChannel before sharing so that requestShare
                        // reports the channel. Type 4 copies the link and leaves shareChannel
                        // unchanged.
                        new ShareDialog(acMian.this).setShareListener(new ShareDialog.OnShareItemListener() {
                            @Override
                            public void onItemSelected(int type, ShareDialog dialog) {
                                dialog.dismiss();

                                switch (type) {
                                    case 0:
                                        shareChannel = "wx";
                                        shareWeChatSession();
                                        break;
                                    case 1:
                                        shareChannel = "wxpy";
                                        shareWeChatTimeline();
                                        break;
                                    case 2:
                                        shareChannel = "qq";
                                        shareQq();
                                        break;
                                    case 3:
                                        shareChannel = "qzone";
                                        shareQzone();
                                        break;
                                    case 4:
                                        copyShareLink();
                                        break;
                                }
                            }
                        }).show();
                        break;
                    case 1:
                        requestGift("");
                        break;
                    case 2:
                        Intent intent = new Intent();
                        // Set before leaving so that share callbacks arriving while the invite
                        // page is open are ignored; onResume clears it.
                        suppressRefresh = true;
                        intent.setClass(acMian.this, acSpread.class);
                        startActivity(intent);
                        break;
                    case 3:
                        // Checks the current phone value, because the row's label and enabled
                        // state were fixed when the activity was built.
                        if(application.phone.length()<11){
                            Intent inte = new Intent();
                            inte.setClass(acMian.this, acPhone.class);
                            startActivity(inte);
                        }else{
                            application.MToast(acMian.this,"您已绑定过手机号码");
                        }
                        break;
                }
            }
        });

		// Runs after the listener is installed, so the timed-reward row is updated in place when
		// the status arrives.
		requestSign("");
	}


	/*
		查询限时免费积分的领取状态
		code = 1100 出现安全保护机制
	 */
	private void requestSign(String path) {
		String id = "gift_status";
		String token = application.token;
		String code = java.lang.Long.toString(com.common.utils.CommonUtils.getTimestamp());
		String sign = com.common.utils.CommonUtils.randomString(false, 32);
		// A path shorter than 5 characters, such as "", falls back to myuser.php; a retry path
		// such as "abcde" (5 characters) is appended to apiUrl as given.
		String urlPath = application.apiUrl + ((path.length()<5)?"myuser.php":path);
		// The ticket hashes id, token, the timestamp code, the 32-character random sign and the
		// user, joined in that order, from the same values posted below.
		String ticket = com.common.utils.CommonUtils.hash(id + token + code + sign + util.getUser(this));

		com.lzy.okgo.OkGo.<String>post(urlPath).params("id",id)
				.params("token",token)
				.params("code",code)
				.params("sign",sign)
				.params("ticket",ticket)
				.execute(new StringCallback() {
					@Override
					public void onSuccess(com.lzy.okgo.model.Response<String> response) {
						// Each 302 reply starts the same request again with the default path.
						if (response.code() == 302) {
							requestSign("");
							return;
						}
						handleSignResult(response.body().toString());
					}

					@Override
					public void onError(com.lzy.okgo.model.Response<String> response) {
						// After a network failure the timed-reward row shows "未知" and stays
						// disabled.
						adapter.setItemButtonText(1,"未知");
					}
				});
	}

	/**
	 * If parsing throws, the row shows "未知" and message stays null, so the method returns.
	 */
	private void handleSignResult(String str){
		Entity.message message=null;
		try {
			message=gson.fromJson(str, Entity.message.class);
		}catch (Exception e){
			adapter.setItemButtonText(1,"未知");
		}
		if(message==null){
			return;
		}
		// On a failure with code 1100, the query repeats on the path given by rand without its
		// first character, so "xabcde" becomes "abcde". Any other failure shows the server's
		// content as the button text.
		if(!message.msg){
			if(message.code==1100){
				Log.i("c","protect");
				requestSign(message.rand.substring(1));
				return;
			}
			adapter.setItemButtonText(1,message.content);
		}else{
			// Only a true msg enables the row, and tapping it then calls requestGift.
			adapter.setItemButtonText(1,"领取");
			adapter.setItemEnabled(1,true);
		}
	}

	/*
		分享完成后领取签到积分
		code = 1100 出现安全保护机制
	*/
	private void requestShare(String path) {
		String id = "share_d";
		String token = application.token;
		String code = java.lang.Long.toString(com.common.utils.CommonUtils.getTimestamp());
		String sign = com.common.utils.CommonUtils.randomString(false, 32);
		String urlPath = application.apiUrl + ((path.length()<5)?"myuser.php":path);
		// The channel last chosen in the share dialog, such as "wxpy" for a Moments post; it also
		// goes into the ticket, between token and code.
		String type = shareChannel;
		String ticket = com.common.utils.CommonUtils.hash(id + token + type + code + sign + util.getUser(this));

		com.lzy.okgo.OkGo.<String>post(urlPath).params("id",id)
				.params("type",type)
				.params("token",token)
				.params("code",code)
				.params("sign",sign)
				.params("ticket",ticket)
				.execute(new StringCallback() {
					@Override
					public void onSuccess(com.lzy.okgo.model.Response<String> response) {
						if (response.code() == 302) {
							requestShare("");
							return;
						}
						handleShareResult(response.body().toString());
					}

					@Override
					public void onError(com.lzy.okgo.model.Response<String> response) {
						loadingDialog.dismiss();
						application.MToast(acMian.this, "分享失败，请再试一次("+response.code()+")");
					}
				});
	}

	private void handleShareResult(String str){
		// Dismissed first so that every outcome, a parse failure included, closes the spinner the
		// share opened.
		loadingDialog.dismiss();
		Entity.message message=null;
		try {
			message=gson.fromJson(str, Entity.message.class);
		}catch (Exception e){
			application.MToast(acMian.this, "签到失败，请再试一次");
		}
		if(message==null){
			return;
		}
		if(!message.msg){
			if(message.code==1100){
				Log.i("c","protect");
				requestShare(message.rand.substring(1));
				return;
			}
			application.MToast(this, message.content);
		}else{
			// A successful sign-in is logged as an analytics "share" event tagged with the
			// channel, and then the server message is shown.
			HashMap<String,String> map = new HashMap<String,String>();
			map.put("分享方式",shareChannel);
			map.put("number","1");
			MobclickAgent.onEvent(this,"share",map);
			new MessageDialogBuilder(this)
					.setTitle("签到")
					.setContent(message.content)
					.setConfirmText("确定")
					.setListener(new MessageDialogBuilder.OnButtonClickListener(){
						@Override
						public void onButtonClick(int index, AlertDialog dialog) {
							dialog.dismiss();
						}
					}).showDialog();
		}
	}


	/*
		获取限时免费积分奖励
		code = 1100 出现安全保护机制
	*/
	private void requestGift(String path) {
		String id = "gift";
		String token = application.token;
		String code = java.lang.Long.toString(com.common.utils.CommonUtils.getTimestamp());
		String sign = com.common.utils.CommonUtils.randomString(false, 32);
		String urlPath = application.apiUrl + ((path.length()<5)?"myuser.php":path);
		String ticket = com.common.utils.CommonUtils.hash(id + token + code + sign + util.getUser(this));
		
		com.lzy.okgo.OkGo.<String>post(urlPath).params("id",id)
				.params("token",token)
				.params("code",code)
				.params("sign",sign)
				.params("ticket",ticket)
				.execute(new StringCallback() {
					@Override
					public void onSuccess(com.lzy.okgo.model.Response<String> response) {
						if (response.code() == 302) {
							requestGift("");
							return;
						}
						handleGiftResult(response.body().toString());
					}

					@Override
					public void onError(com.lzy.okgo.model.Response<String> response) {
						loadingDialog.dismiss();
						application.MToast(acMian.this, "领取失败，请再试一次("+response.code()+")");
					}
				});
		// Shown after the request is queued; handleGiftResult or onError dismisses it.
		loadingDialog.showLoading(null,false);
	}

	private void handleGiftResult(String str){
		loadingDialog.dismiss();
		Entity.gift gift = null;
		try {
			gift=gson.fromJson(str, Entity.gift.class);
		}catch (Exception e){
			application.MToast(this, "领取失败，请再试一次");
		}
		if(gift==null){
			return;
		}
		// Both branches show gift.content in the same dialog. Only success also puts gift.time on
		// the button and disables it.
		if(!gift.msg){
			if(gift.code==1100){
				Log.i("c","protect");
				requestGift(gift.rand.substring(1));
				return;
			}
			new MessageDialogBuilder(this)
					.setTitle("领取积分")
					.setContent(gift.content)
					.setConfirmText("确定")
					.setListener(new MessageDialogBuilder.OnButtonClickListener(){
						@Override
						public void onButtonClick(int index, AlertDialog dialog) {
							dialog.dismiss();
						}
					}).showDialog();
		}else{
			new MessageDialogBuilder(this)
					.setTitle("领取积分")
					.setContent(gift.content)
					.setConfirmText("确定")
					.setListener(new MessageDialogBuilder.OnButtonClickListener(){
						@Override
						public void onButtonClick(int index, AlertDialog dialog) {
							dialog.dismiss();
						}
					}).showDialog();
			adapter.setItemButtonText(1,gift.time);
			adapter.setItemEnabled(1,false);
		}
	}

	/*
		请求appstore接口，成功时弹出提示
		code = 1100 出现安全保护机制
	*/
	public void requestAppStore(String path){
		String id = "appstore";
		String token = application.token;
		String code = java.lang.Long.toString(com.common.utils.CommonUtils.getTimestamp());
		String sign = com.common.utils.CommonUtils.randomString(false, 32);
		String urlPath = application.apiUrl + ((path.length()<5)?"myuser.php":path);
		String ticket = com.common.utils.CommonUtils.hash(id + token + code + sign + util.getUser(this));

		com.lzy.okgo.OkGo.<String>post(urlPath).params("id",id)
				.params("token",token)
				.params("code",code)
				.params("sign",sign)
				.params("ticket",ticket)
				.execute(new StringCallback() {
					@Override
					public void onSuccess(com.lzy.okgo.model.Response<String> response) {
						if (response.code() == 302) {
							requestAppStore("");
							return;
						}
						// Like the others, this endpoint retries on 302 and, in the handler, on
						// code 1100.
						handleAppStoreResult(response.body().toString());
					}

					@Override
					public void onError(com.lzy.okgo.model.Response<String> response) {
						loadingDialog.dismiss();
						application.MToast(acMian.this, "访问失败,"+response.code());
					}
				});
	}

	public void handleAppStoreResult(String str){
		Entity.message message = null;
		try {
			message=gson.fromJson(str, Entity.message.class);
		}catch (Exception e){
			return;
		}
		if(message==null){
			return;
		}
		// Only success is shown to the user; other failures and parse errors are dropped without
		// any message.
		if(message.msg){
			new MessageDialogBuilder(this)
					.setTitle("提示")
					.setContent(message.content)
					.setConfirmText("确定")
					.setListener(new MessageDialogBuilder.OnButtonClickListener(){
						@Override
						public void onButtonClick(int index, AlertDialog dialog) {
							dialog.dismiss();
						}
					}).showDialog();
			return;
		}
		if(!message.msg&&message.code==1100){
			Log.i("c","protect");
			requestAppStore(message.rand.substring(1));
			return;
		}
	}

	/*
		获取分享短链接，已有短链接时直接使用
	 */
	private void requestShortUrl() {
		// Repeats the check in setupViews so the method never sends a second request once a short
		// link is cached.
		if(!application.share_short_url.equals("")){
			shareUrl = application.share_short_url;
			return;
		}
		String id = "getShortUrl";
		String token = application.token;
		String code = java.lang.Long.toString(com.common.utils.CommonUtils.getTimestamp());
		String sign = com.common.utils.CommonUtils.randomString(false, 32);
		String urlPath = application.apiUrl + "myuser.php";
		// Unlike the other calls, the long shareUrl is hashed into the ticket, right after id, and
		// the path is always myuser.php, with no 302 or 1100 handling.
		String ticket = com.common.utils.CommonUtils.hash( id + shareUrl + token + code + sign + util.getUser(this));

		com.lzy.okgo.OkGo.<String>post(urlPath).params("id",id)
				.params("url",shareUrl)
				.params("token",token)
				.params("code",code)
				.params("sign",sign)
				.params("ticket",ticket)
				.execute(new StringCallback() {
					@Override
					public void onSuccess(com.lzy.okgo.model.Response<String> response) {
						// A failed request or a false msg leaves the long link in use.
						handleShortUrlResult(response.body().toString());
					}
					@Override
					public void onError(com.lzy.okgo.model.Response<String> response) {}
				});
	}

	private void handleShortUrlResult(String str){
		Entity.message message=null;
		try {
			message=gson.fromJson(str, Entity.message.class);
		}catch (Exception e){
			return;
		}
		if(message==null){
			return;
		}
		if(!message.msg){
			return;
		}
		// Cached in application state, so later instances of this screen reuse the short link
		// without asking the server again.
		application.share_short_url = message.content;
		shareUrl = message.content;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.exit_layout) {
			finish();
		}
	}

	/*
		微信分享，以随机数的形式获取到待分享内容
	*/
	public void shareWeChatSession() {
		// A random entry supplies the title and description. It is drawn apart from the entry
		// chosen for the link in setupViews, so the text and the link may come from different
		// entries.
		int index = com.common.utils.CommonUtils.randomInt(0, application.share_data.size()-1);

		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = shareUrl;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = application.share_data.get(index).title;
		msg.description = application.share_data.get(index).description;
		// The launcher icon is scaled to 120×120 and PNG-encoded as the thumbnail. toThumbBytes
		// recycles the scaled copy, and the decoded original is recycled just below.
		Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
		Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, 120, 120, true);
		msg.thumbData = toThumbBytes(thumbBmp,true);
		thumb.recycle();

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = "wechat_share";
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneSession;
		application.wxapi.sendReq(req);

		// The spinner closes on a type 99 broadcast, when requestShare finishes, or in onStop.
		loadingDialog.showLoading(null,true);
	}

	public void shareWeChatTimeline() {
		int index = com.common.utils.CommonUtils.randomInt(0, application.share_data.size()-1);

		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = shareUrl;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = application.share_data.get(index).title;
		msg.description = application.share_data.get(index).description;
		Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
		Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, 120, 120, true);
		msg.thumbData = toThumbBytes(thumbBmp,true);
		thumb.recycle();

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = "wechat_share";
		req.message = msg;
		// Same as shareWeChatSession except for the scene, which posts to the timeline.
		req.scene = SendMessageToWX.Req.WXSceneTimeline;
		application.wxapi.sendReq(req);

		loadingDialog.showLoading(null,true);
	}

	/*
		QQ分享，调用的是QQ的SDK
	*/
	public void shareQq() {
		int index = com.common.utils.CommonUtils.randomInt(0, application.share_data.size()-1);

		// The keys are the ones shareToQQ reads; the result comes back through onActivityResult to
		// shareListener.
		Bundle params = new Bundle();
		params.putInt("req_type", 1);
		params.putString("title",application.share_data.get(index).title);
		params.putString("summary", application.share_data.get(index).description);
		params.putString("targetUrl", shareUrl);
		params.putString("imageUrl", application.share_data.get(index).images);
		params.putString("appName", "红人阁");
		params.putInt("cflag", 2);
		application.mTencent.shareToQQ(this, params, shareListener);

	}

	/*
		QQ空间分享，调用的是QQ的SDK
	*/
	public void shareQzone() {
		int index = com.common.utils.CommonUtils.randomInt(0, application.share_data.size()-1);

		Bundle params = new Bundle();
		params.putInt("req_type", 1);
		params.putString("title", application.share_data.get(index).title);
		params.putString("summary", application.share_data.get(index).description);
		params.putString("targetUrl", shareUrl);
		// Qzone takes its image as a list, whereas shareToQQ takes a single string.
		ArrayList<String> imgList = new ArrayList<String>();
		imgList.add(application.share_data.get(index).images);
		params.putStringArrayList("imageUrl", imgList);
		application.mTencent.shareToQzone(this, params, shareListener);

	}

	/* 
		复制链接分享
	*/
	public void copyShareLink(){
		int index = com.common.utils.CommonUtils.randomInt(0, application.share_data.size()-1);
		// The copied text is the title, a full-width comma, the description, a full-width colon
		// and then the link.
		com.common.utils.CommonUtils.copyToClipboard(this, application.share_data.get(index).title+"，"+application.share_data.get(index).description+"："+shareUrl);
		application.alert(this,"复制链接成功，好友通过你的链接下载APP，你将获得积分奖励",false);
	}

	private byte[] toThumbBytes(Bitmap bitmap, boolean recycle) {
		ByteArrayOutputStream stream;
		stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 100 has no effect on the output.
		bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, stream);
		// When recycle is true the bitmap must not be used after this, but its bytes are already
		// in the stream.
		if (recycle) {
			bitmap.recycle();
		}
		byte [] bytes = stream.toByteArray();

		try
		{
			stream.close();
		}catch (IOException e){
			e.printStackTrace();
		}

		return bytes;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels pending OkGo requests so their callbacks do not run against the finished
		// activity.
		com.lzy.okgo.OkGo.getInstance().cancelAll();
		try {
			unregisterReceiver(shareReceiver);
			shareReceiver = null;
		}catch (Exception e){}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Closes any spinner left open when the screen leaves the foreground, for example while
		// the WeChat app is in front.
		if(loadingDialog.isShowing()){
			loadingDialog.dismiss();
		}
	}

	public class ShareReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing type reads as -1 and is ignored, like every value other than 1 and 99.
			int wx_type = intent.getIntExtra("type", -1);
			switch (wx_type){
				case 1:
					if(!suppressRefresh){
                        requestShare("");
                    }
					break;
				case 99:
					if(!suppressRefresh){
                        loadingDialog.dismiss();
                    }
					break;
			}
		}

	}


}

/*
 * Runs the invite-friends screen. It shows the user's referral count and earnings from application
 * fields, lists invited users fetched from the server, and shares an invite link to WeChat, QQ,
 * Qzone or the clipboard. The link in shareUrl starts as application.jumpUrl plus a URL-encoded
 * random share_data entry. It is replaced by a short URL once fetchShortUrl succeeds, and that
 * short URL is cached in application.share_short_url so later visits skip the request. Each share
 * action picks a random entry from application.spread or application.share_data for its text and
 * image. When a list reply carries code 1100, loading repeats against a path the reply supplies.
 */
package com.zenvoza.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lzy.okgo.callback.StringCallback;
import com.zenvoza.R;
import com.zenvoza.adapter.SpreadUserAdapter;
import com.zenvoza.entity.Entity;
import com.zenvoza.utils.application;
import com.zenvoza.utils.funna;
import com.zenvoza.utils.ShareDialog;
import com.zenvoza.utils.StatusBarUtils;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class acSpread extends Activity implements View.OnClickListener {
	// 控件申明
	private SpreadUserAdapter spreadAdapter;
	private ListView listView;
	private TextView contentText, regNumText, moneyText;
	private Button shareButton;

	private funna util = new funna();

	/**
	 * Holds the long link until a short URL arrives; a share made before fetchShortUrl returns
	 * uses the long form.
	 */
	private String shareUrl = "";

	private Gson gson = new Gson();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_spread);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		StatusBarUtils.setTranslucentStatus(this, true);
		StatusBarUtils.setActivityTitle(this, "邀请好友");
		StatusBarUtils.setStatusBackground(this, true);

		this.findViewById(R.id.exit_layout).setOnClickListener(this);

		// 初始化控件
		listView = (ListView) this.findViewById(R.id.listview);

		contentText = (TextView) this.findViewById(R.id.spread_content);
		regNumText = (TextView) this.findViewById(R.id.reg_num);
		moneyText = (TextView) this.findViewById(R.id.spread_money);

		shareButton = (Button) this.findViewById(R.id.button1);
		shareButton.setOnClickListener(this);

		setupContent();
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	// 初始化信息
	private void setupContent() {

		// These figures come from fields already held in application, not from a request on this
		// screen.
		regNumText.setText(Integer.toString(application.spread_num));
		moneyText.setText(Integer.toString(application.spread_money));

		contentText.setText(com.common.utils.CommonUtils.fromHtml(this,
				application.mianJson.spread_content));

		spreadAdapter = new SpreadUserAdapter(this, listView);
		listView.setAdapter(spreadAdapter);

		if (application.share_short_url.equals("")) {
			// The random index lies in the range 0 to share_data.size() - 1 and chooses which
			// target URL is appended to jumpUrl.
			int i = com.common.utils.CommonUtils.randomInt(0,
					application.share_data.size() - 1);
			try {
				shareUrl = application.jumpUrl
						+ URLEncoder.encode(application.share_data
								.get(i).url, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				shareUrl = application.jumpUrl
						+ application.share_data.get(i).url;
			}
			// Called only after shareUrl is set, because its ticket and its url parameter both use
			// shareUrl.
			fetchShortUrl();
		} else {
			shareUrl = application.share_short_url;
		}

		// An empty path makes loadSpreadList use the default listapi.php.
		loadSpreadList("");
	}

	// 获取列表
	private void loadSpreadList(String url) {
		String token = application.token;
		String code = Long.toString(com.common.utils.CommonUtils.getTimestamp());
		String sign = com.common.utils.CommonUtils.randomString(false, 32);
		String ticket = com.common.utils.CommonUtils.hash("getSpreadArr" + token + code + sign
				+ util.getUser(this));

		// Any path shorter than 5 characters, including "", falls back to listapi.php.
		if (url.length() < 5)
			url = "listapi.php";

		com.lzy.okgo.OkGo
				.<String>post(application.apiUrl + url)
						.params("id", "getSpreadArr", new boolean[0])
						.params("token", token, new boolean[0])
						.params("code", code, new boolean[0])
						.params("sign", sign, new boolean[0])
						.params("ticket", ticket, new boolean[0])
						.execute(new StringCallback() {
							public void onSuccess(com.lzy.okgo.model.Response<String> response) {
								// A 302 reply restarts the request on the default path.
								if (response.code() == 302) {
									loadSpreadList("");
									return;
								}
								handleSpreadList(response.body().toString());
							}

							public void onError(
									com.lzy.okgo.model.Response<String> response) {
								application.MToast(acSpread.this,
										"获取列表数据失败(" + response.code() + ")");
							}
						});
	}

	/**
	 * Rows are appended to the adapter; nothing here clears earlier rows.
	 */
	private void handleSpreadList(String result) {
		Entity.spreadUserArr data = null;

		try {
			data = gson.fromJson(result,
					Entity.spreadUserArr.class);
		} catch (Exception e) {
			application.MToast(this, "解析列表数据失败");
			return;
		}
		if (data == null) {
			application.MToast(this, "解析列表数据失败");
			return;
		}

		if (data.msg) {
			if (data.data != null) {
				for (int i = 0; i < data.data.size(); i++) {
					spreadAdapter.addSpreadUser(data.data.get(i).images,
							data.data.get(i).username,
							data.data.get(i).time);
				}
			}
		} else {
			// Code 1100 repeats the request on the path taken from rand with its first character
			// dropped; any other failure code toasts the server text.
			if (data.code == 1100) {
				Log.i("c", "protect");
				loadSpreadList(data.rand.substring(1));
			} else {
				application.MToast(this, data.content);
			}
		}
	}

	// 转换url
	private void fetchShortUrl() {
		// A cached short URL is reused and no request is sent.
		if (!application.share_short_url.equals("")) {
			shareUrl = application.share_short_url;
			return;
		}
		String token = application.token;
		String code = Long.toString(com.common.utils.CommonUtils.getTimestamp());
		String sign = com.common.utils.CommonUtils.randomString(false, 32);
		String ticket = com.common.utils.CommonUtils.hash("getShortUrl" + shareUrl + token
				+ code + sign + util.getUser(this));

		com.lzy.okgo.OkGo
				.<String>post(application.apiUrl + "myuser.php")
						.params("id", "getShortUrl", new boolean[0])
						.params("url", shareUrl, new boolean[0])
						.params("token", token, new boolean[0])
						.params("code", code, new boolean[0])
						.params("sign", sign, new boolean[0])
						.params("ticket", ticket, new boolean[0])
						.execute(new StringCallback() {
							public void onSuccess(com.lzy.okgo.model.Response<String> response) {
								handleShortUrl(response.body().toString());
							}

							// A failed request leaves shareUrl as the long link.
							public void onError(
									com.lzy.okgo.model.Response<String> response) {
							}
						});
	}

	/**
	 * Any parse failure, null result or false msg flag returns without changing shareUrl; only
	 * success updates both the cache and this screen's link.
	 */
	private void handleShortUrl(String str) {
		Entity.message short_url = null;
		try {
			short_url = gson.fromJson(
					str, Entity.message.class);
		} catch (Exception e) {
			return;
		}
		if (short_url == null)
			return;
		if (!short_url.msg)
			return;
		application.share_short_url = short_url.content;
		shareUrl = short_url.content;
	}

	// 设置分享回调
	IUiListener qqListener = new IUiListener() {
		@Override
		public void onCancel() {

		}

		@Override
		public void onComplete(Object arg0) {

		}

		@Override
		public void onError(UiError arg0) {

		}
	};

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.exit_layout:
			this.finish();
			break;
		case R.id.button1:
			new ShareDialog(this)
					.setShareListener(new ShareDialog.OnShareItemListener() {
						
						@Override
						public void onItemSelected(int position, ShareDialog dialog) {
							dialog.dismiss();
							// Positions 0 to 4 follow the item order of ShareDialog: WeChat chat,
							// WeChat timeline, QQ, Qzone, copy link.
							switch (position) {
							case 0:
								shareToWeChatSession();
								break;
							case 1:
								shareToWeChatTimeline();
								break;
							case 2:
								shareToQQ();
								break;
							case 3:
								shareToQzone();
								break;
							case 4:
								copyInviteLink();
								break;
							}
						}
					}).show();

			break;
		}
	}

	// 分享给微信好友
	public void shareToWeChatSession() {
		// Title and description come from a random application.spread entry; the link is always
		// shareUrl.
		int i = com.common.utils.CommonUtils.randomInt(0, application.spread.size() - 1);

		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = shareUrl;
		WXMediaMessage msg = new WXMediaMessage(webpage);

		msg.title = application.spread.get(i).title;
		msg.description = application.spread.get(i).description;
		Bitmap thumb = BitmapFactory.decodeResource(this.getResources(),
				R.mipmap.ic_launcher);
		// The launcher icon is scaled to 120x120 and encoded as PNG. compressBitmap recycles the
		// scaled copy, and the next line recycles the decoded original.
		msg.thumbData = compressBitmap(Bitmap.createScaledBitmap(thumb, 120,
				120, true), true);
		thumb.recycle();

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = "wechat_share";
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneSession;

		application.wxapi.sendReq(req);
	}

	// 分享朋友圈
	public void shareToWeChatTimeline() {
		int i = com.common.utils.CommonUtils.randomInt(0, application.spread.size() - 1);

		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = shareUrl;
		WXMediaMessage msg = new WXMediaMessage(webpage);

		msg.title = application.spread.get(i).title;
		msg.description = application.spread.get(i).description;
		Bitmap thumb = BitmapFactory.decodeResource(this.getResources(),
				R.mipmap.ic_launcher);
		msg.thumbData = compressBitmap(Bitmap.createScaledBitmap(thumb, 120,
				120, true), true);
		thumb.recycle();

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = "wechat_share";
		req.message = msg;
		// Differs from shareToWeChatSession only in the scene, which posts to the timeline instead
		// of a chat.
		req.scene = SendMessageToWX.Req.WXSceneTimeline;

		application.wxapi.sendReq(req);
	}

	// 分享给QQ空间
	public void shareToQzone() {
		// Unlike shareToQQ, this uses application.spread and passes the image as a one-element URL
		// list.
		int i = com.common.utils.CommonUtils.randomInt(0, application.spread.size() - 1);

		final Bundle params = new Bundle();
		params.putInt("req_type", 1);
		params.putString("title",
				application.spread.get(i).title);
		params.putString("summary",
				application.spread.get(i).description);
		params.putString("targetUrl", shareUrl);

		ArrayList<String> imageUrls = new ArrayList<String>();
		imageUrls.add(application.spread.get(i).images);
		params.putStringArrayList("imageUrl", imageUrls);
		application.mTencent.shareToQzone(this, params, qqListener);
	}

	// 分享给QQ好友
	public void shareToQQ() {
		// Uses application.share_data and a single imageUrl string; cflag 2 is passed through to
		// the QQ SDK unchanged.
		int i = com.common.utils.CommonUtils.randomInt(0,
				application.share_data.size() - 1);

		final Bundle params = new Bundle();
		params.putInt("req_type", 1);
		params.putString("title",
				application.share_data.get(i).title);
		params.putString("summary",
				application.share_data.get(i).description);
		params.putString("targetUrl", shareUrl);
		params.putString("imageUrl",
				application.share_data.get(i).images);
		params.putString("appName", "红人阁");
		params.putInt("cflag", 2);
		application.mTencent.shareToQQ(this, params,
				qqListener);
	}

	// 复制邀请链接
	public void copyInviteLink() {
		int i = com.common.utils.CommonUtils.randomInt(0,
				application.share_data.size() - 1);
		// The copied text reads as title, a full-width comma, description, a full-width colon,
		// then the link.
		com.common.utils.CommonUtils
				.copyToClipboard(this,
						application.share_data.get(i).title
								+ "，"
								+ application.share_data.get(i).description
								+ "："
								+ shareUrl);
		application
				.alert(this,
						"复制邀请链接成功，好友通过你的链接使用软件，你将获得积分奖励",
						false);
	}

	// 将图片编码为PNG字节数组
	private byte[] compressBitmap(Bitmap bm, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bm.recycle();
		}

		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
}

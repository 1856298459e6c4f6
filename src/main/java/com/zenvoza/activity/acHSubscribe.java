/*
 * Runs the order screen for one service item, named by the sid extra, which is paid for in points.
 * onCreate binds the views, and initData checks the intent extras, registers the broadcast
 * receiver and calls getDetail; parseDetail then stores price, unit and minimum count and calls
 * setupUi to configure the quantity seek bar and the VIP top-fee discount. The user picks a
 * quantity and a speed, where the speed sets top. submit checks the balance with calcCost and
 * calcTopCost, then postOrder sends the order and parseOrder reads the reply. A shortfall opens
 * the sponsor or payment dialogs, and the payPending flag makes onResume call checkPayStatus,
 * which credits points and raises the seek bar maximum. Every request signs itself with a
 * timestamp, a 32-character nonce and a hash ticket, and a server code 1100 retries against the
 * path carried in rand.
 */
package com.zenvoza.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.common.utils.CommonUtils;
import com.lzy.okgo.callback.StringCallback;
import com.richtext.render.callback.OnUrlClickListener;
import com.richtext.render.RichTextLoader;
import com.zenvoza.R;
import com.zenvoza.entity.Entity;
import com.zenvoza.utils.StatusBarUtils;
import com.zenvoza.utils.application;
import com.zenvoza.utils.funna;
import com.zenvoza.view.LoadingDialog;
import com.zenvoza.view.MessageDialogBuilder;
import com.zenvoza.view.ObservableScrollView;
import com.zenvoza.view.PayDialog;
import com.umeng.analytics.MobclickAgent;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class acHSubscribe extends Activity implements View.OnClickListener{

	//域成员变量
	private funna funna = new funna();

	//其他
	private Gson gson = new Gson();
	/**
	 * Service id taken from the intent; it goes into every signed request, and the value "13" is
	 * the only one that shows the custom-comment link.
	 */
	private String sid;
	private String title;
	private String photoId;
	private String photoImages;
	/**
	 * When the server sends no unit, parseDetail falls back to the page title.
	 */
	private String unit;					//任务单位名称
	private String price;					//单价
	private String minNum;					//最低任务包数
	private String jar;

	//声明变量
	private ObservableScrollView rootLayout;
	private LinearLayout tipsLayout;
	private List<EditText> editTexts = new ArrayList<>();
	private TextView tips;
	private TextView numTextView;
	private TextView moneytv;
	private Button btnjia,btnjian;
	private Button btnok;
	private LinearLayout numLayout;
	private TextView top_num_textview;
	/**
	 * submit puts only photoId and photoImages here; Gson turns the map into orderJson, which is
	 * sent as "str" and is also part of the ticket hash, so key order changes the signature.
	 */
	private Map<String, String> params = new LinkedHashMap<>(); // 提交给服务器的数据,使用LinkedHashMap保证字段提交顺序

	private LoadingDialog loadingDialog;
	private PayDialog payDialog;
	private IndicatorSeekBar seekBar;

	private CheckBox check1,check2;
	/**
	 * check1 sets this to "0" and check2 to "1"; it is sent as "top" and decides whether
	 * calcTopCost is added to the total.
	 */
	private String top = "-1";// 是否置顶,-1:未选择,0:不置顶,1:置顶

	private LinearLayout vipLayout,error;
	private TextView vipTequan; //会员特权
	private ImageView vip; //VIP等级图标
	/**
	 * Index into application.userExp, worked out in setupUi, and matched against the lv of each
	 * privilege entry.
	 */
	private String userLevel = "0"; //会员等级
	/**
	 * Percent of the base top fee that is actually paid: 100 means no discount, and 80 means
	 * paying 80% of commTopMoney.
	 */
	private String topRebate = "100"; //会员置顶费折扣
	private TextView error_text;

	/**
	 * Kept as a string because it is sent and hashed as-is; parseDetail sets it to minNum, then
	 * each seek bar move replaces it.
	 */
	private String num = "1"; //任务数量
	private CallbackReceiver receiver;

	private TextView customize; //自定义评论内容

	/**
	 * Raw comments returned by acCustomize; they are sent back to it so the editor can prefill.
	 */
	private String[] customizeCommString = {};
	/**
	 * Base64 copies of customizeCommString; Gson serializes them into the "custComm" field and
	 * into the order ticket.
	 */
	private List<String> customizeArrayList = new ArrayList<String>();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// 1254 matches the request code that the customize click uses; a null result intent keeps
		// the previous comments.
		if (requestCode == 1254){
			if(intent != null){
				customizeCommString = intent.getStringArrayExtra("customizeCommString");
				// Cleared first so a new edit replaces the list rather than appending to it.
				customizeArrayList.clear();
				for(int i = 0; i < customizeCommString.length; i++){
					customizeArrayList.add(Base64.encodeToString(customizeCommString[i].getBytes(),Base64.DEFAULT));
				}
			}
		}
	}

	// 生命周期方法
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hsubscribe);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		StatusBarUtils.setTranslucentStatus(this, true);

		// 初始化控件
		findViewById(R.id.exit_layout).setOnClickListener(this);
		rootLayout = (ObservableScrollView) findViewById(R.id.root_layout);
		tipsLayout = (LinearLayout) findViewById(R.id.tips_layout);
		numLayout = (LinearLayout) findViewById(R.id.top_num_layout);
		error = (LinearLayout) findViewById(R.id.error_layout);
		vipLayout = (LinearLayout) findViewById(R.id.vip_layout);
		vipTequan = (TextView) findViewById(R.id.vip_tequan);
		tips = (TextView) findViewById(R.id.tips);
		numTextView = (TextView) findViewById(R.id.num_textview);
		moneytv = (TextView) findViewById(R.id.money_textview);
		top_num_textview = (TextView) findViewById(R.id.top_num_textview);
		error_text = (TextView) findViewById(R.id.error_text);
		customize = (TextView) findViewById(R.id.customize);
		btnjia = (Button) findViewById(R.id.jia);
		btnjian = (Button) findViewById(R.id.jian);
		vip = (ImageView) findViewById(R.id.vip_logo);
		check1 = (CheckBox) findViewById(R.id.check1);
		check2 = (CheckBox) findViewById(R.id.check2);
		btnok = (Button) findViewById(R.id.button);
		seekBar = (IndicatorSeekBar) findViewById(R.id.seekbar);
		loadingDialog = new LoadingDialog(this);
		payDialog = new PayDialog(this);
		// Every clickable view goes to the single onClick switch.
		btnok.setOnClickListener(this);
		customize.setOnClickListener(this);
		btnjia.setOnClickListener(this);
		btnjian.setOnClickListener(this);
		check1.setOnClickListener(this);
		check2.setOnClickListener(this);

		// initData may call finish() when extras are missing, so nothing after it should assume
		// the data loaded.
		initData();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	// 上传数据方法--------------------------------------------------------------------------------------------------------

	public void initData() {
		// 从上个页面读取参数
		Intent intent = getIntent();
		sid = intent.getStringExtra("sid");
		title = intent.getStringExtra("title");
		photoId = intent.getStringExtra("photoId");
		photoImages = intent.getStringExtra("photoImages");

		// Nulls become "" so that one equals("") check covers both absent and empty extras.
		if(sid==null) sid= "";
		if(title==null) title= "";
		if(photoId==null) photoId= "";
		if(photoImages==null) photoImages= "";

		// Any missing value ends the screen before the receiver is registered, which is why
		// onDestroy wraps unregisterReceiver in a try.
		if(sid.equals("") || title.equals("") || photoId.equals("") || photoImages.equals("")){
			application.MToast(this, "参数缺失");
			finish();
			return;
		}

		// 设置APP标题
		StatusBarUtils.setActivityTitle(this, title);
		RichTextLoader.initCacheDir(this);
		receiver = new CallbackReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.yaohuo.PARAMETER_RECEIVER");
		filter.addAction("com.yaohuo.PAY_CALLBACK");
		// The receiver handles both parameter and pay-callback broadcasts until onDestroy
		// unregisters it.
		CommonUtils.registerAppReceiver(this, receiver, filter);
		// Dismissed by parseDetail or by the request's onError.
		loadingDialog.showLoading(null, false);
		// An empty rand selects the default listapi.php page.
		getDetail("");
		customize.setText(CommonUtils.fromHtml(this, "<u><font color=#039BE5>自定义评论内容</font></u>"));
	}

	public void getDetail(String rand) {
		String token = application.token;
		String time = Long.toString(CommonUtils.getTimestamp());
		String user = funna.getUser(this);
		String nonce = CommonUtils.randomString(false, 32);
		// The ticket hashes the method id, sid, token, timestamp, nonce and user in that order;
		// the timestamp is sent as "code" and the nonce as "sign".
		String ticket = CommonUtils.hash("getCommDeteilA"+	sid + token + time + nonce + user);
		// A rand shorter than 5 characters selects listapi.php; a longer one is used as the path
		// itself, which is how the 1100 retry in parseDetail redirects.
		String page = rand.length() < 5 ? "listapi.php" : rand;

		 com.lzy.okgo.request.PostRequest<String> request = com.lzy.okgo.OkGo.<String>post(application.apiUrl + page)
				 .params("id", "getCommDeteilA", new boolean[0])
				 .params("sid", sid, new boolean[0])
				.params("token", token, new boolean[0])
				.params("code", time, new boolean[0])
				.params("sign", nonce, new boolean[0])
				.params("ticket", ticket, new boolean[0]);
		request.execute(new StringCallback() {
			@Override
			public void onSuccess(com.lzy.okgo.model.Response<String> response) {
				int code = response.code();
				// On a 302 the whole request is rebuilt, so the retry gets a fresh timestamp and
				// nonce.
				if (code == 302) {
					getDetail("");// 重新获取
				} else {
					String data = response.body().toString();
					parseDetail(data); // 解析
				}
			}

			@Override
			public void onError(com.lzy.okgo.model.Response<String> response) {
				// Without detail the screen cannot work, so a network error closes it.
				loadingDialog.dismiss();
				application.MToast(acHSubscribe.this, "访问失败，" + response.getException());
				finish();
			}
		});
	}

	public void parseDetail(String data) {
		// Skips the dismiss when the activity is already finishing, so the dialog is not touched
		// during teardown.
		if (!isFinishing()) {
			loadingDialog.dismiss();
		}

		Entity.CommDeteilA detail;
		try {
			// Unparseable JSON closes the screen with a toast.
			detail = gson.fromJson(data, Entity.CommDeteilA.class);
		} catch (Exception e) {
			application.MToast(this, "读取业务详情失败");
			finish();
			return;
		}

		// 错误判断
		if (!detail.msg) {
			// Code 1100 retries the request at the path in rand after dropping its first
			// character.
			if(detail.code==1100){
				Log.i("c","protect");
				getDetail(detail.rand.substring(1));
			}
			else showTip(detail.content, true);
			return;
		}

		// 状态不可用时显示错误信息
		if (!detail.status.equals("1")) {
			error.setVisibility(View.VISIBLE);
			rootLayout.setVisibility(View.GONE);
			error_text.setText(CommonUtils.fromHtml(this, detail.stop_str));
			return;
		}

		// Balance and top-card count are stored on application, where calcTopCost, maxCount,
		// setupUi and the pay handlers read them.
		application.money = Integer.parseInt(detail.u_money);
		application.top_num = Integer.parseInt(detail.u_top_num);
		unit = detail.unit == null ? title : detail.unit;
		price = detail.price;
		minNum = detail.min_num;
		// Quantity starts at the server minimum, so the first cost shown is for minNum units.
		num = minNum;
		jar = detail.jar;

		// 加载图文简介
		RichTextLoader.from(detail.introduction).urlClick(new OnUrlClickListener() {
			@Override
			public boolean onUrlClick(String textUrl) {
				// Only http and https links open in acWeb; returning false leaves other links to
				// RichTextLoader's own handling.
				if (textUrl.startsWith("http://") || textUrl.startsWith("https://")) {
					Intent it = new Intent();
					it.setClass(acHSubscribe.this, acWeb.class);
					it.putExtra("url", textUrl);
					it.putExtra("title", "");
					startActivity(it);
					return true;
				} else {
					return false;
				}
			}
		}).into(tips);

		// 没有图文介绍, 则隐藏区域
		if (CommonUtils.fromHtml(this, detail.introduction).length() < 1) {
			tipsLayout.setVisibility(View.GONE);
		}

		// 显示UI
		rootLayout.setVisibility(View.VISIBLE);
		error.setVisibility(View.GONE);
		// The custom-comment link is shown only for sid "13".
		if (!sid.equals("13")) {
			customize.setVisibility(View.GONE);
		}else{
			customize.setVisibility(View.VISIBLE);
		}

		// 初始化界面
		setupUi();
	}

	public void submit() {
		// 未选择互动速度
		if (!check1.isChecked() && !check2.isChecked()) {
			application.MToast(this, "请选择互动速度");
			return;
		}

		// 判断积分是否足够
		if (top.equals("1")) {
			// With top chosen, the cost is calcCost + calcTopCost. For example, num 10 at price 5
			// gives 50; a top fee of 100 at rebate 80 gives 80, plus 10×2 extra and 10×1 service,
			// so the total is 160. With 120 points, showInsufficient(40) runs.
			if (application.money < Integer.parseInt(calcCost(num, price)) + Integer.parseInt(calcTopCost(num, price))) {
				showInsufficient(Integer.parseInt(calcCost(num, price)) + Integer.parseInt(calcTopCost(num, price)) - application.money);
				return;
			}
		} else {
			if (application.money < Integer.parseInt(calcCost(num, price))) {
				showInsufficient(Integer.parseInt(calcCost(num, price)) - application.money);
				return;
			}
		}

		// 显示请求条
		loadingDialog.showLoading(null, true);

		// 传递照片信息
		params.put("photoId",photoId);
		params.put("photoImages", photoImages);
		// Kept in a field so the 302 and 1100 retries resend the same body.
		orderJson =	gson.toJson(params);
		postOrder(orderJson,"");
	}

	public void postOrder(String json,String rand){
		String token = application.token;
		String time = Long.toString(CommonUtils.getTimestamp());
		// The user part of this ticket comes from funna.getShop, unlike the getUser call in
		// getDetail and checkPayStatus.
		String user = funna.getShop(this);
		String nonce = CommonUtils.randomString(false, 32);
		// The hash string follows the sent fields in order (sid, num, str, custComm, top, channel,
		// token, code, sign), so any new or changed field must change both places the same way.
		String ticket = CommonUtils.hash("upComm" + sid + num + json + gson.toJson(customizeArrayList) + top + application.channel + token + time + nonce + user);
		// Same page rule as getDetail: a short rand means order/h_commpay.php.
		String page = rand.length() < 5 ? "order/h_commpay.php" : rand;

		com.lzy.okgo.request.PostRequest<String> request = com.lzy.okgo.OkGo.<String>post(application.apiUrl + page)
				.params("id", "upComm", new boolean[0])
				.params("sid", sid, new boolean[0])
				.params("num", num, new boolean[0])
				.params("str", json, new boolean[0])
				.params("custComm", gson.toJson(customizeArrayList), new boolean[0])
				.params("top", top, new boolean[0])
				.params("channel", application.channel, new boolean[0])
				.params("token", token, new boolean[0])
				.params("code", time, new boolean[0])
				.params("sign", nonce, new boolean[0])
				.params("ticket", ticket, new boolean[0]);
		request.execute(new StringCallback() {
			@Override
			public void onSuccess(com.lzy.okgo.model.Response<String> response) {
				int code = response.code();
				if (code == 302) {
					postOrder(orderJson, "");// 重新获取
				} else {
					String data = response.body().toString();
					parseOrder(data); // 解析
				}
			}

			@Override
			public void onError(com.lzy.okgo.model.Response<String> response) {
				loadingDialog.dismiss();
				// close=false keeps the form open so the user can submit again.
				showTip("订单提交失败，请稍后再试(" + response.code() + ")", false);
			}
		});
	}

	private String orderJson;

	public void parseOrder(String json) {
		loadingDialog.dismiss();
		Entity.message message;
		try {
			message = gson.fromJson(json, Entity.message.class);
		} catch (Exception e) {
			showTip("解析订单数据失败。", false);
			return;
		}

		// 错误判断
		if (!message.msg) {
			// 1100 resends the stored order to the redirect path, and 8000 is a server-side
			// balance shortfall whose amount comes in cha.
			if(message.code==1100){
				Log.i("c","protect");
				postOrder(orderJson,message.rand.substring(1));
			}
			else if (message.code == 8000) {
				showInsufficient(Integer.parseInt(message.cha));
			} else {
				showTip(message.content, false);
			}
			return;
		}

		// 统计任务发布
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("互粉业务ID",sid);
		map.put("number", "1");
		MobclickAgent.onEvent(this, "task",map);

		// 成功
		showTip(message.content, true);
	}

	// 点击事件------------------------------------------------------------------------------------------------------------

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.exit_layout:
				finish();
				break;
			case R.id.jian:
				seekBar.setProgress(seekBar.getProgress() - 1);
				break;
			case R.id.jia:

				// At the most the balance affords, the plus button offers sponsorship instead of
				// raising the count.
				if (seekBar.getProgress() >= maxCount(price)) {
					showSponsorDialog();
					return;
				}
				seekBar.setProgress(seekBar.getProgress() + 1);
				break;
			case R.id.check1:
				check1.setChecked(true);
				check2.setChecked(false);

				// No top fee means the VIP discount hint does not apply, and the total shows the
				// base cost only.
				vipLayout.setVisibility(View.GONE);
				top = "0";
				moneytv.setText(CommonUtils.fromHtml(this,"总消耗<b><font color=#039BE5>" + calcCost(num, price) + "</b></font>积分"));
				break;
			case R.id.check2:
				check2.setChecked(true);
				check1.setChecked(false);
				top = "1";

				// With a top card the text shows a free-top label; calcTopCost already drops the
				// base fee, leaving only the per-unit extra and service fees.
				if (application.top_num >= 1) {
					moneytv.setText(CommonUtils.fromHtml(this,"总消耗<b><font color=#039BE5>" + calcCost(num, price) + " + 免费置顶 + " + calcTopCost(num, price) + " = " + Integer.toString(Integer.parseInt(calcCost(num, price)) + Integer.parseInt(calcTopCost(num, price))) + "</b></font>积分"));
				} else {
					moneytv.setText(CommonUtils.fromHtml(this,"总消耗<b><font color=#039BE5>" + calcCost(num, price) + " + " + calcTopCost(num, price) + " = " + Integer.toString(Integer.parseInt(calcCost(num, price)) + Integer.parseInt(calcTopCost(num, price))) + "</b></font>积分"));
				}
				// VIP特权提示
				if (hasVipPrivilege) {
					vipLayout.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.button:// 发送订单
				submit();
				break;
			case R.id.customize://自定义评论内容
				Intent intent = new Intent();
				intent.putExtra("customizeCommString",customizeCommString);
				intent.setClass(this, acCustomize.class);
				startActivityForResult(intent, 1254);
				break;
		}
	}

	// 自定义方法----------------------------------------------------------------------------------------------------------

	public void setupUi() {
		// 显示置顶卡数量
		if (application.top_num >= 1) {
			numLayout.setVisibility(View.VISIBLE);
			top_num_textview.setText("你有" + application.top_num + "张置顶卡,可免除置顶费用");
		}

		moneytv.setText(CommonUtils.fromHtml(this,"总消耗<b><font color=#039BE5>" + calcCost(num, price) + "</b></font>积分"));
		numTextView.setText(CommonUtils.fromHtml(this,"需要<font color=#FB8C00>" + num + "</font>个" + unit
				+ "，消耗<font color=#039BE5>" + calcCost(num, price) + "</font>积分"));

		// 设置SeekBar
		seekBar.setMax(maxCount(price));
		seekBar.setMin(Float.parseFloat(minNum));
		seekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
			@Override
			public void onSeeking(SeekParams seekParams) {
				// Each move updates num and rebuilds both cost texts, using the same top and
				// top-card branches as the check2 click.
				num = Integer.toString(seekParams.progress);
				numTextView.setText(CommonUtils.fromHtml(acHSubscribe.this, "需要<font color=#FB8C00>" + num
						+ "</font>个" + unit + "，消耗<font color=#039BE5>" + calcCost(num, price)+ "</font>积分"));

				if (top.equals("1")) {
					if (application.top_num >= 1) {
						moneytv.setText(CommonUtils.fromHtml(acHSubscribe.this,"总消耗<b><font color=#039BE5>" + calcCost(num, price) + " + 免费置顶 + " + calcTopCost(num, price) + " = " + Integer.toString(Integer.parseInt(calcCost(num, price)) + Integer.parseInt(calcTopCost(num, price))) + "</b></font>积分"));

					} else {
						moneytv.setText(CommonUtils.fromHtml(acHSubscribe.this, "总消耗<b><font color=#039BE5>" + calcCost(num, price) + " + " + calcTopCost(num, price) + " = "+ Integer.toString(Integer.parseInt(calcCost(num, price)) + Integer.parseInt(calcTopCost(num, price))) + "</b></font>积分"));
					}

				} else {
					moneytv.setText(CommonUtils.fromHtml(acHSubscribe.this,"总消耗<b><font color=#039BE5>" + calcCost(num, price) + "</b></font>积分"));
				}
			}

			@Override
			public void onStartTrackingTouch(IndicatorSeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(IndicatorSeekBar seekBar) {}

		});


		// 判断用户等级,等级特权

		for (int i = application.userExp.size(); i > 0; i--) {
			if(application.svip_exp >= application.userExp.get(i-1)){
				userLevel = Integer.toString(i-1);
				break;
			}
		}

		Log.e("user_lv", userLevel);

		// Without a privilege list the VIP icon and discount are skipped, and topRebate stays 100
		// (no discount).
		if(application.svipPrivileArrs == null) return;
		// The VIP icon is looked up by the name ic_vip_<level> at runtime.
		vip.setImageResource(getResources().getIdentifier("ic_vip_"+userLevel, "drawable", getPackageName()));
		for (int i = 0; i <application.svipPrivileArrs.size(); i++) {
			if (userLevel.equals(application.svipPrivileArrs.get(i).lv)){
				topRebate = application.svipPrivileArrs.get(i).top_rebate;
				// The discount shown is 100 − top_rebate: a top_rebate of 80 reads as 20%.
				vipTequan.setText("置顶费用折扣" + (100-Integer.parseInt(application.svipPrivileArrs.get(i).top_rebate))+ "%");
				if((100-Integer.parseInt(application.svipPrivileArrs.get(i).top_rebate))>=1){
					hasVipPrivilege  = true;
				}
				break;
			}
		}
	}

	public void checkPayStatus(String token) {
		String id = application.token;
		String time = Long.toString(CommonUtils.getTimestamp());
		String user = funna.getUser(this);
		String rand = CommonUtils.randomString(false, 32);
		String sign = CommonUtils.hash("getPayStatus" + id + time + rand + user);
		// The token parameter works like rand in the other requests: under 5 characters selects
		// myuser.php, otherwise it is the path.
		String page = token.length() < 5 ? "myuser.php" : token;

		com.lzy.okgo.request.PostRequest<String> request = com.lzy.okgo.OkGo.<String>post(application.apiUrl + page)
				.params("id", "getPayStatus", new boolean[0])
				.params("token", id, new boolean[0])
				.params("code", time, new boolean[0])
				.params("sign", rand, new boolean[0])
				.params("ticket", sign, new boolean[0]);

		request.execute(new StringCallback() {
			@Override
			public void onSuccess(com.lzy.okgo.model.Response<String> response) {
				int code = response.code();
				if (code == 302) {
					checkPayStatus("");// 重新获取
				} else {
					String data = response.body().toString();
					parsePayStatus(data); // 解析
				}
			}
			@Override
			public void onError(com.lzy.okgo.model.Response<String> response) {
				loadingDialog.dismiss();
			}
		});
		// Shown after the request is queued; parsePayStatus or onError dismisses it.
		loadingDialog.showLoading(null, true);
	}

	public void parsePayStatus(String json) {
		loadingDialog.dismiss();
		Entity.payStatus status;
		try {
			status = gson.fromJson(json, Entity.payStatus.class);
		} catch (Exception e) {
			// Parse failures and non-1100 errors return silently, since this check runs in the
			// background after payment.
			return;
		}

		// 错误提示
		if (!status.msg) {
			if(status.code==1100){
				Log.i("c","protect");
				checkPayStatus(status.rand.substring(1));
			}
			return;
		}

		// 获得积分
		application.MToast(this,
				CommonUtils.fromHtml(this,"赞助成功，获得 <font color=#039BE5>" + status.num + "积分</font>"));

		// 刷新用户的积分页面
		application.issc = 1;
		// The balance grows first so that maxCount on the next line sees the new points and lets
		// the seek bar go higher.
		application.money += status.num;
		seekBar.setMax(maxCount(price)); // 更新最高只能接多少包
		MediaPlayer mp = MediaPlayer.create(this, R.raw.media_money_success);
		// Frees the player when the sound finishes.
		mp.setOnCompletionListener(MediaPlayer::release);
		try {
			mp.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mp.start();

	}

	// 提示框
	public void showTip(String message, final boolean close) {
		(new MessageDialogBuilder(this)).setTitle("提示").setContent(message).setConfirmText("确定")
				.setListener(new MessageDialogBuilder.OnButtonClickListener() {
					@Override
					public void onButtonClick(int which, AlertDialog dialog) {
						dialog.dismiss();
						// 是否返回上个页面
						if (close) {
							finish();
						}
					}
				}).showDialog();
	}

	// 数量已达上限, 提示赞助获取积分
	public void showSponsorDialog() {
		String rmb = "0";
		// Uses the cost of 100 units as a reference and takes the first payData package at or
		// above it. At price 5 that is 500, so with packages of 300 and 600 the offer is 600. If
		// no package is large enough, the raw cost is shown with rmb "0".
		String needMoney = calcCost("100", this.price);
		for (int i = 0; i < application.payData.size(); i++) {
			if (Integer.parseInt(needMoney) <= application.payData.get(i).money) {
				needMoney = application.payData.get(i).money + "";
				rmb = application.payData.get(i).rmb;
				break;
			}
		}
		String content;
		// Integer division: 30 points at price 50 gives 0, meaning not even one unit is
		// affordable.
		if (application.money/ Integer.parseInt(price) < 1){//积分不足以发布任务
			content = "积分不足无法发布任务，您可以赞助支持平台，获得" + needMoney + "积分";
		}else {
			// maxCount returns a float, so a value like 12.0 is trimmed to "12" for display.
			String maxPer = Float.toString(maxCount(this.price)).replace(".0", "");
			content = "您的" + application.money + "积分最多只能获得" + maxPer + "个" + unit + "，您可以赞助支持平台，获得" + needMoney + "积分";
		}
		(new MessageDialogBuilder(this))
				.setTitle("需要更多" + unit + "？").setContent(content)
				.setGravityMode(1).setConfirmText("赞助获取积分").setCancelText("取消").setListener(new SponsorClickListener(rmb)).showDialog();
	}

	// 资金不足
	public void showInsufficient(int need) {
		String coins = "0";
		String rmb = "0";
		// Picks the first package whose points cover the shortfall; coins stays "0" when none
		// does.
		for (int i = 0; i < application.payData.size(); i++) {
			if (need <= application.payData.get(i).money) {
				coins = application.payData.get(i).money + "";
				rmb = application.payData.get(i).rmb;
				break;
			}
		}

		// With no matching package, a plain dialog offers the acPay screen when button 1 is
		// chosen.
		if (coins.equals("0")) {
			(new MessageDialogBuilder(this)).setTitle("余额不足")
					.setContent("您的剩余积分不够，还差" + need + "积分，是否需要获取更多积分？").setConfirmText("确定")
					.setCancelText("取消").setListener(new MessageDialogBuilder.OnButtonClickListener() {
						@Override
						public void onButtonClick(int which,AlertDialog dialog) {
							dialog.dismiss();
							if (which == 1) {
								Intent it = new Intent();
								it.setClass(acHSubscribe.this, acPay.class);
								startActivity(it);
							}
						}
					}).showDialog();
			return;
		}

		payDialog.setMoney(rmb).setNotice(CommonUtils.fromHtml(acHSubscribe.this,"您的剩余积分不够，还差<font color=#FB8C00>" + need + "</font>积分，您可以赞助支持平台，获得<font color=#039BE5>" + coins + "</font>积分，赞助" + rmb + "元"))
				.setListener(new PayListener()).show();
	}

	/**
	 * Tracks whether a payment was started, so onResume knows to check the payment status when the
	 * user comes back.
	 */
	private class PayListener implements PayDialog.PayDialogListener {
		@Override
		public void onPayDismissed() {
			payPending = false;
		}

		@Override
		public void onPayStarted() {
			payPending =true;
		}

	}

	/**
	 * Carries the price found in showSponsorDialog so that button 1 opens the payment dialog for
	 * that package.
	 */
	private class SponsorClickListener implements MessageDialogBuilder.OnButtonClickListener {
		private String rmb;

		public SponsorClickListener(String rmb) {
			this.rmb = rmb;
		}

		@Override
		public void onButtonClick(int which,  AlertDialog dialog) {
			dialog.dismiss();
			if (which == 1) {
				payDialog.setMoney(this.rmb).setListener(new PayListener()).show();
			}
		}

	}

	public class CallbackReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}

			String action = intent.getAction();

			if (action.equals("com.yaohuo.PARAMETER_RECEIVER")) {
				//接收广播，处理数据
				String parameter = intent.getStringExtra("data");
				if (!TextUtils.isEmpty(parameter)) {
					for (int i = 0; i < editTexts.size(); i++) {
						// The data looks like "k1=...&k2=..."; the value between "k<i+1>=" and "&"
						// fills the i-th EditText, and empty matches leave the field unchanged.
						if (!CommonUtils.between(parameter, "k" + (i + 1) + "=", "&").equals("")) {
							editTexts.get(i).setText(CommonUtils.between(parameter, "k" + (i + 1) + "=", "&"));
						}
					}
				}
			}
			// 支付回调
			else if (action.equals("com.yaohuo.PAY_CALLBACK")) {
				String mystrnum = intent.getStringExtra("data");
				// The data is comma-separated: the first item "success" marks a completed payment,
				// and the third is the points credited, so "success,x,200" adds 200.
				String[] str_array = mystrnum.split(",");

				//赞助成功
				if (str_array[0].equals("success")) {
					application.MToast(acHSubscribe.this,CommonUtils.fromHtml(acHSubscribe.this,"赞助成功,获得<font color=#039BE5>" + str_array[2] + "积分</font>"));
					application.money +=  Integer.parseInt(str_array[2]);
					// Recomputes the maximum so the extra points raise the affordable count.
					seekBar.setMax(maxCount(price)); // 更新最高只能接多少包
				}
			}
		}

	}

	public String calcCost(String count, String unitPrice) {
		// Integer product of count and price, for example "10" and "5" gives "50".
		return Integer.toString(Integer.parseInt(count) * Integer.parseInt(unitPrice));
	}

	public String calcTopCost(String count, String unitPrice) {
		int topMoney;
		// A top card removes only the base fee.
		if (application.top_num >= 1) {//置顶卡
			topMoney = 0;
		}else {

		if (Integer.parseInt(topRebate) >= 100) { //置顶折扣
			topMoney = Integer.parseInt(application.fansData.commTopMoney);
		}else{
			// Integer division rounds down: a base of 99 at rebate 80 gives 79.
			topMoney =  Integer.parseInt(application.fansData.commTopMoney)  * Integer.parseInt(topRebate)  / 100;
		}
		}
		// The per-unit extra and service fees apply in every case, even with a top card.
		return Integer.toString((topMoney + Integer.parseInt(count) * Integer.parseInt(application.fansData.commTopExtraMoney) + Integer.parseInt(count) * Integer.parseInt(application.fansData.commTopServiceMoney)));
		}

	public float maxCount(String unitPrice) {
		// The int division already drops the remainder before the value is widened to double: 120
		// points at price 50 gives 2.
		double i = application.money / Integer.parseInt(unitPrice);
		// Returns at least 1 so the seek bar range is never empty, even with no points.
		if (Math.floor(i) < 1) {
			return 1;
		}
		return (float) Math.floor(i);
	}



	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels pending OkGo requests so their callbacks do not touch this screen after it is
		// destroyed.
		com.lzy.okgo.OkGo.getInstance().cancelAll();
		try {
			// unregisterReceiver throws when initData finished early without registering, so the
			// exception is caught.
			unregisterReceiver(receiver);
			receiver=null;
		}catch (Exception e){
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		MobclickAgent.onResume(this);

		// The flag is cleared before the check so one return from the payment triggers only one
		// status request.
		if(payPending){
			payPending=false;
			payDialog.dismissWebPay();
			checkPayStatus("");//检查支付状态
		}
	}

	private boolean hasVipPrivilege = false; //是否存在VIP特权
	private boolean payPending = false;

	@Override
	protected void onStop() {
		super.onStop();
		// Hides the loading dialog whenever the screen stops, so it is not left showing when the
		// user comes back.
		if (loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}
}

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
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.b.a.f;
import com.e.a.c.d;
import com.f.b.b.k;
import com.f.b.f_2;
import com.zenvoza.R;
import com.zenvoza.entity.Entity;
import com.zenvoza.utils.application;
import com.zenvoza.utils.funna;
import com.zenvoza.utils.StatusBarUtils;
import com.zenvoza.view.LoadingDialog;
import com.zenvoza.view.MessageDialogBuilder;
import com.zenvoza.view.ObservableScrollView;
import com.zenvoza.view.PayDialog;
import com.umeng.analytics.MobclickAgent;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.e;
import com.warkiz.widget.g;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class acSubscribe extends Activity implements View.OnClickListener {
	private funna userHelper = new funna();
	private f jsonParser = new f();
	private LoadingDialog loadingDialog;
	private LinearLayout tipsLayout;
	private TextView tipsText, numTextView, moneyTextView, errorText;
	private Button plusButton, minusButton;
	private Button submitButton;
	private IndicatorSeekBar seekBar;
	private List<Entity.CommDeteilEdit> editFields;
	private ObservableScrollView rootLayout;
	private LinearLayout errorLayout;
	private List<EditText> editTexts = new ArrayList<>();
	private Map<String, String> params = new LinkedHashMap<>();
	private List<String> keywords = new ArrayList<>();
	private PayDialog payDialog;
	private String photoId, photoImages;
	private String sid, title, unit, price, count = "1", jar, minNum;
	private boolean submitting = false;
	private String encodedParams;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subscribe);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		StatusBarUtils.setTranslucentStatus(this, true);
		findViewById(R.id.exit_layout).setOnClickListener(this);
		rootLayout = (ObservableScrollView) findViewById(R.id.root_layout);
		tipsLayout = (LinearLayout) findViewById(R.id.tips_layout);
		errorLayout = (LinearLayout) findViewById(R.id.error_layout);
		tipsText = (TextView) findViewById(R.id.tips);
		numTextView = (TextView) findViewById(R.id.num_textview);
		moneyTextView = (TextView) findViewById(R.id.money_textview);

		errorText = (TextView) findViewById(R.id.error_text);
		plusButton = (Button) findViewById(R.id.jia);
		minusButton = (Button) findViewById(R.id.jian);
		submitButton = (Button) findViewById(R.id.button);
		seekBar = (IndicatorSeekBar) findViewById(R.id.seekbar);
		loadingDialog = new LoadingDialog(this);
		payDialog = new PayDialog(this);
		submitButton.setOnClickListener(this);
		plusButton.setOnClickListener(this);
		minusButton.setOnClickListener(this);
		initParams();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private boolean pendingRefresh = false;

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		if (pendingRefresh) {
			pendingRefresh = false;
			payDialog.dismissWebPay();
			queryPayStatus("");
		}
	}


	public void initParams() {
		Intent intent = getIntent();
		sid = intent.getStringExtra("sid") == null ? "" : intent.getStringExtra("sid");
		title = intent.getStringExtra("title") == null ? "" : intent.getStringExtra("title");
		photoId = intent.getStringExtra("photoId") == null ? "" : intent.getStringExtra("photoId");
		photoImages = intent.getStringExtra("photoImages") == null ? "" : intent.getStringExtra("photoImages");
		if (sid.equals("") || photoId.equals("") || photoImages.equals("")) {
			application.MToast(this, "参数缺失");
			finish();
			return;
		}
		StatusBarUtils.setActivityTitle(this, title);
		f_2.a(this);
		payReceiver = new ParamReceiver();
		IntentFilter rFilter = new IntentFilter();
		rFilter.addAction("com.yaohuo.PARAMETER_RECEIVER");
		rFilter.addAction("com.yaohuo.PAY_CALLBACK");
		registerReceiver(payReceiver, rFilter);
		loadingDialog.showLoading(null, false);
		loadDetail("");
	}

	private ParamReceiver payReceiver;

	public void loadDetail(String rand) {
		String token = application.token;
		String code = Long.toString(com.d.a.a_2.b());
		String temp = com.d.a.a_2.a(false, 32);
		String ticket = com.d.a.a_2.c("getCommDeteilB" + sid + token + code + temp + userHelper.getUser(this));
		String url = rand.length() < 5 ? "listapi.php" : rand;
		com.e.a.a_2.<String>b(application.apiUrl + url)
				.a("id", "getCommDeteilB", new boolean[0])
				.a("sid", sid, new boolean[0])
				.a("token", token, new boolean[0])
				.a("code", code, new boolean[0])
				.a("sign", temp, new boolean[0])
				.a("ticket", ticket, new boolean[0])
				.a(new d() {
					@Override
					public void c(com.e.a.i.d<String> response) {
						if (response.a() == 302) {
							loadDetail("");
							return;
						}
						handleDetail(response.c().toString());
					}

					@Override
					public void b(com.e.a.i.d<String> response) {
						loadingDialog.dismiss();
						application.MToast(acSubscribe.this, "访问失败，" + response.d());
						finish();
					}
				});
	}

	public void handleDetail(String s) {
		loadingDialog.dismiss();
		Entity.CommDeteilB t;
		try {
			t = jsonParser.a(s, Entity.CommDeteilB.class);
		} catch (Exception e) {
			application.MToast(this, "读取业务详情失败");
			finish();
			return;
		}
		if (!t.msg) {
			if (t.code == 1100) {
				Log.i("c", "protect");
				loadDetail(t.rand.substring(1));
			} else {
				showAlert(t.content, true);
			}
		} else {
			if (!t.status.equals("1")) {
				errorLayout.setVisibility(View.VISIBLE);
				rootLayout.setVisibility(View.GONE);
				errorText.setText(com.d.a.a_2.c(this, t.stop_str));
				return;
			}
			application.money = Integer.parseInt(t.u_money);
			application.top_num = Integer.parseInt(t.u_top_num);
			unit = t.unit == null ? title : t.unit;
			price = t.price;
			minNum = t.min_num;
			count = minNum;
			jar = t.jar;
			editFields = t.edit;
			f_2.b(t.introduction)
					.a(new k() {
						@Override
						public boolean a(String url) {
							if (url.startsWith("http://") || url.startsWith("https://")) {
								Intent intent = new Intent();
								intent.setClass(acSubscribe.this, acWeb.class);
								intent.putExtra("url", url);
								intent.putExtra("title", "");
								startActivity(intent);
								return true;
							}
							return false;
						}
					})
					.a(tipsText);
			if (com.d.a.a_2.c(this, t.introduction).length() < 1)
				tipsLayout.setVisibility(View.GONE);
			rootLayout.setVisibility(View.VISIBLE);
			errorLayout.setVisibility(View.GONE);

			setupSeekBar();
		}
	}

	public void onSubmit() {
		if (application.money < Integer.parseInt(multiply(count, price))) {
			showShortageDialog(Integer.parseInt(multiply(count, price)) - application.money);
			return;
		}
		loadingDialog.showLoading(null, true);
		params.put("kwaiUserId", application.kwaiuser);
		params.put("photoId", photoId);
		params.put("photoImages", photoImages);
		encodedParams = jsonParser.a(params);
		sendOrder(encodedParams, "");
	}

	public void sendOrder(final String strs, String rand) {
		String token = application.token;
		String code = Long.toString(com.d.a.a_2.b());
		String temp = com.d.a.a_2.a(false, 32);
		String ticket = com.d.a.a_2.c("upKComm" + sid + count + strs + application.channel + token + code + temp + userHelper.getShop(this));
		String url = rand.length() < 5 ? "order/h_commpay.php" : rand;
		com.e.a.a_2.<String>b(application.apiUrl + url)
				.a("id", "upKComm", new boolean[0])
				.a("sid", sid, new boolean[0])
				.a("num", count, new boolean[0])
				.a("str", strs, new boolean[0])
				.a("channel", application.channel, new boolean[0])
				.a("token", token, new boolean[0])
				.a("code", code, new boolean[0])
				.a("sign", temp, new boolean[0])
				.a("ticket", ticket, new boolean[0])
				.a(new d() {
					@Override
					public void c(com.e.a.i.d<String> response) {
						if (response.a() == 302) {
							sendOrder(encodedParams, "");
							return;
						}
						handleOrderResponse(response.c().toString());
					}

					@Override
					public void b(com.e.a.i.d<String> response) {
						loadingDialog.dismiss();
						showAlert("订单提交失败，请稍后再试(" + response.a() + ")", false);
					}
				});
	}

	public void handleOrderResponse(String s) {
		loadingDialog.dismiss();
		Entity.message t;
		try {
			t = jsonParser.a(s, Entity.message.class);
		} catch (Exception e) {
			showAlert("解析订单数据失败。", false);
			return;
		}
		if (!t.msg) {
			if (t.code == 1100) {
				Log.i("c", "protect");
				sendOrder(encodedParams, t.rand.substring(1));
			} else if (t.code == 8000) {
				showShortageDialog(Integer.parseInt(t.cha));
			} else {
				showAlert(t.content, false);
			}
		} else {
			//提交完成
			HashMap<String, String> events = new HashMap<>();
			events.put("快刷业务ID", sid);
			events.put("number", "1");
			MobclickAgent.onEvent(this, "task", events);
			showAlert(t.content, true);
		}
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button:
				onSubmit();
				break;
			case R.id.exit_layout:
				finish();
				break;
			case R.id.jia:
				if (seekBar.getProgress() >= calcMaxUnits(price)) {
					showVipDialog();
				} else {
					seekBar.setProgress(seekBar.getProgress() + 1);
				}
				break;
			case R.id.jian:
				seekBar.setProgress(seekBar.getProgress() - 1);
				break;
		}
	}


	public void setupSeekBar() {
		moneyTextView.setText(com.d.a.a_2.c(this, "总消耗<b><font color=#039BE5>" + multiply(count, price) + "</b></font>积分"));
		numTextView.setText(com.d.a.a_2.c(this, "需要<font color=#FB8C00>" + count + "</font>个" + unit + "，消耗<font color=#039BE5>" + multiply(count, price) + "</font>积分"));

		if (calcMaxUnits(price) < 100 || calcMaxUnits(price) < Integer.parseInt(minNum)) {
			if (calcMaxUnits(price) < Integer.parseInt(minNum)) {
				seekBar.setMax(calcMaxUnits(price) + Integer.parseInt(minNum) + 100);
			} else {
				seekBar.setMax(calcMaxUnits(price) + 100);
			}

		} else {
			seekBar.setMax(calcMaxUnits(price));
		}
		seekBar.setMin(Integer.parseInt(minNum));
		seekBar.setOnSeekChangeListener(new e() {
			@Override
			public void a(g seekParams) {
				count = Integer.toString(seekParams.b);
				numTextView.setText(com.d.a.a_2.c(acSubscribe.this, "需要<font color=#FB8C00>" + count + "</font>个" + unit + "，消耗<font color=#039BE5>" + multiply(count, price) + "</font>积分"));
				moneyTextView.setText(com.d.a.a_2.c(acSubscribe.this, "总消耗<b><font color=#039BE5>" + multiply(count, price) + "</b></font>积分"));
				//汇总并显示 （数量 * 积分(单价)）
			}

			@Override
			public void a(IndicatorSeekBar seekBar) {

			}

			@Override
			public void b(IndicatorSeekBar seekBar) {

			}
		});
	}


	private class DialogCallback implements PayDialog.PayDialogListener {

		@Override
		public void onPayClosed() {
			pendingRefresh = false;
		}

		@Override
		public void onPayStarted() {
			pendingRefresh = true;
		}
	}

	public void queryPayStatus(String rand) {
		String token = application.token;
		String code = Long.toString(com.d.a.a_2.b());
		String temp = com.d.a.a_2.a(false, 32);
		String ticket = com.d.a.a_2.c("getPayStatus" + token + code + temp + userHelper.getUser(this));
		String url = rand.length() < 5 ? "myuser.php" : rand;

		com.e.a.a_2.<String>b(application.apiUrl + url)
				.a("id", "getPayStatus", new boolean[0])
				.a("token", token, new boolean[0])
				.a("code", code, new boolean[0])
				.a("sign", temp, new boolean[0])
				.a("ticket", ticket, new boolean[0])
				.a(new d() {
					@Override
					public void c(com.e.a.i.d<String> response) {
						if (response.a() == 302) {
							queryPayStatus("");
							return;
						}
						handlePayStatus(response.c().toString());
					}

					@Override
					public void b(com.e.a.i.d<String> response) {
						loadingDialog.dismiss();
					}
				});
		loadingDialog.showLoading(null, true);
	}

	public void handlePayStatus(String s) {
		loadingDialog.dismiss();
		Entity.payStatus t;
		try {
			t = jsonParser.a(s, Entity.payStatus.class);
		} catch (Exception e) {
			return;
		}
		if (!t.msg) {
			if (t.code == 1100) {
				Log.i("c", "protect");
				queryPayStatus(t.rand.substring(1));
			}
		} else {
			application.MToast(this, com.d.a.a_2.c(this, "赞助成功，获得 <font color=#039BE5>" + t.num + "积分</font>"));
			application.issc = 1;
			application.money += t.num;
			seekBar.setMax(calcMaxUnits(price));
			MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.media_money_success);
			try {
				mediaPlayer.prepare();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mediaPlayer.start();
		}
	}

	public void showAlert(String s, final boolean overlay) {
		new MessageDialogBuilder(this)
				.setTitle("提示")
				.setMessage(s)
				.setPositiveButton("确定")
				.setOnButtonClickListener(new MessageDialogBuilder.OnButtonClickListener() {
					@Override
					public void onButtonClick(int which, AlertDialog dialog) {
						dialog.dismiss();
						if (overlay) {
							finish();
						}
					}
				})
				.show();
	}

	public void showVipDialog() {
		String tip;
		String rmbNum = "0";
		String coinStr = multiply("100", price);

		for (int i = 0; i < application.payData.size(); i++) {
			if (Integer.parseInt(coinStr) <= application.payData.get(i).money) {
				coinStr = "" + application.payData.get(i).money;
				rmbNum = application.payData.get(i).rmb;
				break;
			}
		}
		final String rmb = rmbNum;
		if (application.money / Integer.parseInt(price) < 1) {
			tip = "积分不足无法购买VIP任务，您可以赞助支持平台，获得" + coinStr + "积分";
		} else {
			tip = "您的" + application.money + "积分最多只能获得" + Float.toString(calcMaxUnits(price)).replace(".0", "") + "个" + unit + "，您可以赞助支持平台，获得" + coinStr + "积分";
		}

		new MessageDialogBuilder(this)
				.setTitle("需要更多" + unit + "？")
				.setMessage(tip)
				.setType(1)
				.setPositiveButton("赞助获取积分")
				.setNegativeButton("取消")
				.setOnButtonClickListener(new MessageDialogBuilder.OnButtonClickListener() {
					@Override
					public void onButtonClick(int which, AlertDialog dialog) {
						dialog.dismiss();
						if (which == 1) {
							payDialog.setMoney(rmb)
									.setListener(new DialogCallback())
									.show();
						}
					}
				})
				.show();
	}

	public void showShortageDialog(int s) {
		String coins = "0";
		String rmbNum = "0";
		for (int i = 0; i < application.payData.size(); i++) {
			if (s <= application.payData.get(i).money) {
				coins = "" + application.payData.get(i).money;
				rmbNum = application.payData.get(i).rmb;
				break;
			}
		}
		if (coins.equals("0")) {
			new MessageDialogBuilder(this)
					.setTitle("余额不足")
					.setMessage("您的剩余积分不够，还差" + s + "积分，是否需要获取更多积分？")
					.setPositiveButton("确定")
					.setNegativeButton("取消")
					.setOnButtonClickListener(new MessageDialogBuilder.OnButtonClickListener() {
						@Override
						public void onButtonClick(int which, AlertDialog dialog) {
							dialog.dismiss();
							if (which == 1) {
								Intent intent = new Intent();
								intent.setClass(acSubscribe.this, acPay.class);
								startActivity(intent);
							}
						}
					})
					.show();
		} else {
			payDialog.setMoney(rmbNum)
					.setMessage(com.d.a.a_2.c(this, "您的剩余积分不够，还差<font color=#FB8C00>" + s + "</font>积分，您可以赞助支持我们，获得<font color=#039BE5>" + coins + "</font>积分，赞助" + rmbNum + "元"))
					.setListener(new DialogCallback())
					.show();
		}
	}

	public String multiply(String c, String p) {
		return Integer.toString(Integer.parseInt(c) * Integer.parseInt(p));
	}

	public float calcMaxUnits(String c) {
		double d = application.money / Integer.parseInt(c);
		if (Math.floor(d) < 1) {
			return 1;
		} else {
			return (float) (Math.floor(d));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		com.e.a.a_2.a().j();
		try {
			unregisterReceiver(payReceiver);
			payReceiver = null;
		} catch (Exception e) {

		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	/**
	 * 接收参数与支付回调
	 */
	public class ParamReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}
			String action = intent.getAction();
			if (action.equals("com.yaohuo.PARAMETER_RECEIVER")) {
				/**
				 * 参数字段
				 */
				String data = intent.getStringExtra("data");
				if (!TextUtils.isEmpty(data)) {
					for (int i = 0; i < editTexts.size(); i++) {
						if (!com.d.a.a_2.a(data, "k" + (i + 1) + "=", "&").equals("")) {
							EditText et = editTexts.get(i);
							et.setText(com.d.a.a_2.a(data, "k" + (i + 1) + "=", "&"));
						}
					}
				}
			} else if (action.equals("com.yaohuo.PAY_CALLBACK")) {
				/**
				 * 支付回调
				 */
				String status = intent.getStringExtra("data");
				String[] r = status.split(",");
				if (r[0].equals("success")) {
					application.MToast(acSubscribe.this, com.d.a.a_2.c(acSubscribe.this, "赞助成功,获得<font color=#039BE5>" + r[2] + "积分</font>"));
					application.money += Integer.parseInt(r[2]);
					seekBar.setMax(calcMaxUnits(price));
				}
			}
		}
	}
}

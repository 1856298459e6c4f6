/*
 * Loads one service item's detail from the server, builds an input field for each entry it lists,
 * and lets the user pick a quantity with a seek bar and plus/minus buttons. It then submits an
 * order whose cost is quantity times unit price, checked against the balance in application.money.
 * Each request is signed with a timestamp, a 32-character nonce and a hash. An HTTP 302 repeats
 * the request on its default path, and a server reply with code 1100 repeats it on the path
 * carried in rand. When the balance falls short, pay dialogs appear; pendingRefresh and
 * ParamReceiver bring payment results back to update the balance and the seek bar.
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
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lzy.okgo.callback.StringCallback;
import com.richtext.render.callback.OnUrlClickListener;
import com.richtext.render.RichTextLoader;
import com.zenvoza.R;
import com.zenvoza.entity.Entity;
import com.zenvoza.utils.ExchangeDialog;
import com.zenvoza.utils.application;
import com.zenvoza.utils.funna;
import com.zenvoza.utils.StatusBarUtils;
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

public class acSubscribe extends Activity implements View.OnClickListener {
	private funna userHelper = new funna();
	private Gson jsonParser = new Gson();
	private LoadingDialog loadingDialog;
	private LinearLayout tipsLayout;
	private TextView tipsText, numTextView, moneyTextView, errorText;
	private Button plusButton, minusButton;
	private Button submitButton;
	private IndicatorSeekBar seekBar;
	/**
	 * Matches editTexts index by index, since both are filled in the same loop; onSubmit relies on
	 * that order to pair each field's bz key with its text.
	 */
	private List<Entity.CommDeteilEdit> editFields;
	private ObservableScrollView rootLayout;
	private LinearLayout errorLayout;
	private List<EditText> editTexts = new ArrayList<>();
	/**
	 * Insertion order keeps the JSON key order stable, which matters because that JSON is hashed
	 * into the order ticket; the map is reused, so a later submit overwrites the same keys.
	 */
	private Map<String, String> params = new LinkedHashMap<>();
	private List<String> keywords = new ArrayList<>();
	private PayDialog payDialog;
	private String photoId, photoImages;
	/**
	 * count, price and minNum are numeric strings that are parsed again on every use, so a
	 * non-numeric server value throws NumberFormatException.
	 */
	private String sid, title, unit, price, count = "1", jar, minNum;
	private boolean submitting = false;
	/**
	 * Kept so a 302 or 1100 retry resends exactly the payload that was hashed on the first
	 * attempt.
	 */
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

	/**
	 * Set while an external payment is under way, so the next onResume queries the pay status once
	 * and then clears the flag.
	 */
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


	/**
	 * Every extra defaults to an empty string; if sid, photoId or photoImages is empty, the
	 * activity closes before the receiver is registered or any request is sent.
	 */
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
		RichTextLoader.initCacheDir(this);
		payReceiver = new ParamReceiver();
		IntentFilter rFilter = new IntentFilter();
		rFilter.addAction("com.yaohuo.PARAMETER_RECEIVER");
		rFilter.addAction("com.yaohuo.PAY_CALLBACK");
		com.common.utils.CommonUtils.registerAppReceiver(this, payReceiver, rFilter);
		loadingDialog.showLoading(null, false);
		loadDetail("");
	}

	private ParamReceiver payReceiver;

	public void loadDetail(String rand) {
		String token = application.token;
		String code = Long.toString(com.common.utils.CommonUtils.getTimestamp());
		String nonce = com.common.utils.CommonUtils.randomString(false, 32);
		// The server checks the order of this concatenation (operation name, sid, token,
		// timestamp, nonce, user), and the nonce itself travels as the "sign" parameter.
		String ticket = com.common.utils.CommonUtils.hash("getCommDeteilB" + sid + token + code + nonce + userHelper.getUser(this));
		// Any rand shorter than 5 characters, including the empty string used on first load,
		// selects the default path.
		String url = rand.length() < 5 ? "listapi.php" : rand;
		com.lzy.okgo.OkGo.<String>post(application.apiUrl + url)
				.params("id", "getCommDeteilB", new boolean[0])
				.params("sid", sid, new boolean[0])
				.params("token", token, new boolean[0])
				.params("code", code, new boolean[0])
				.params("sign", nonce, new boolean[0])
				.params("ticket", ticket, new boolean[0])
				.execute(new StringCallback() {
					@Override
					public void onSuccess(com.lzy.okgo.model.Response<String> response) {
						// A 302 restarts the request on the default path, and no retry limit is
						// kept.
						if (response.code() == 302) {
							loadDetail("");
							return;
						}
						handleDetail(response.body().toString());
					}

					@Override
					public void onError(com.lzy.okgo.model.Response<String> response) {
						loadingDialog.dismiss();
						application.MToast(acSubscribe.this, "访问失败，" + response.getException());
						finish();
					}
				});
	}

	/**
	 * Failure to parse closes the activity. A code of 1100 retries on rand without its first
	 * character, so "/x.php" becomes "x.php". Any other failure shows an alert that closes the
	 * activity once confirmed.
	 */
	public void handleDetail(String s) {
		loadingDialog.dismiss();
		Entity.CommDeteilB t;
		try {
			t = jsonParser.fromJson(s, Entity.CommDeteilB.class);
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
			// Any status other than "1" swaps the form for the error layout showing stop_str, and
			// the form is never built.
			if (!t.status.equals("1")) {
				errorLayout.setVisibility(View.VISIBLE);
				rootLayout.setVisibility(View.GONE);
				errorText.setText(com.common.utils.CommonUtils.fromHtml(this, t.stop_str));
				return;
			}
			// These application-wide values feed calcMaxUnits, so they must be set before
			// setupSeekBar runs.
			application.money = Integer.parseInt(t.u_money);
			application.top_num = Integer.parseInt(t.u_top_num);
			unit = t.unit == null ? title : t.unit;
			price = t.price;
			minNum = t.min_num;
			// The quantity starts at the server's minimum, not at the field's initial "1".
			count = minNum;
			jar = t.jar;
			editFields = t.edit;
			for (Entity.CommDeteilEdit edit : editFields) {
				editTexts.add(ExchangeDialog.addEditText(this, (LinearLayout) findViewById(R.id.edit_layout), edit));
			}
			RichTextLoader.from(t.introduction)
					.urlClick(new OnUrlClickListener() {
						@Override
						public boolean onUrlClick(String url) {
							// Only http and https links open in acWeb; returning false leaves
							// other schemes to RichTextLoader.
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
					.into(tipsText);
			// Hides the tips block when the introduction renders to no visible text.
			if (com.common.utils.CommonUtils.fromHtml(this, t.introduction).length() < 1)
				tipsLayout.setVisibility(View.GONE);
			rootLayout.setVisibility(View.VISIBLE);
			errorLayout.setVisibility(View.GONE);

			setupSeekBar();
		}
	}

	/**
	 * Cost is count times price; for example, a count of 50 at price 2 costs 100, so a balance of
	 * 80 opens the shortage dialog with a need of 20 and sends no request.
	 */
	public void onSubmit() {
		if (application.money < Integer.parseInt(multiply(count, price))) {
			showShortageDialog(Integer.parseInt(multiply(count, price)) - application.money);
			return;
		}
		loadingDialog.showLoading(null, true);
		for (int i = 0; i < editTexts.size(); i++) {
			params.put(editFields.get(i).bz, editTexts.get(i).getText().toString());
		}
		params.put("kwaiUserId", application.kwaiuser);
		params.put("photoId", photoId);
		params.put("photoImages", photoImages);
		// The ordered JSON goes out as "str" and is also part of the ticket hash in sendOrder.
		encodedParams = jsonParser.toJson(params);
		sendOrder(encodedParams, "");
	}

	public void sendOrder(final String strs, String rand) {
		String token = application.token;
		String code = Long.toString(com.common.utils.CommonUtils.getTimestamp());
		String nonce = com.common.utils.CommonUtils.randomString(false, 32);
		// This hash also covers the quantity, the whole JSON payload and the channel, and it ends
		// with userHelper.getShop rather than getUser.
		String ticket = com.common.utils.CommonUtils.hash("upKComm" + sid + count + strs + application.channel + token + code + nonce + userHelper.getShop(this));
		String url = rand.length() < 5 ? "order/h_commpay.php" : rand;
		com.lzy.okgo.OkGo.<String>post(application.apiUrl + url)
				.params("id", "upKComm", new boolean[0])
				.params("sid", sid, new boolean[0])
				.params("num", count, new boolean[0])
				.params("str", strs, new boolean[0])
				.params("channel", application.channel, new boolean[0])
				.params("token", token, new boolean[0])
				.params("code", code, new boolean[0])
				.params("sign", nonce, new boolean[0])
				.params("ticket", ticket, new boolean[0])
				.execute(new StringCallback() {
					@Override
					public void onSuccess(com.lzy.okgo.model.Response<String> response) {
						if (response.code() == 302) {
							sendOrder(encodedParams, "");
							return;
						}
						handleOrderResponse(response.body().toString());
					}

					@Override
					public void onError(com.lzy.okgo.model.Response<String> response) {
						loadingDialog.dismiss();
						// Unlike a detail failure, a failed order keeps the activity open so the
						// user can try again.
						showAlert("订单提交失败，请稍后再试(" + response.code() + ")", false);
					}
				});
	}

	public void handleOrderResponse(String s) {
		loadingDialog.dismiss();
		Entity.message t;
		try {
			t = jsonParser.fromJson(s, Entity.message.class);
		} catch (Exception e) {
			showAlert("解析订单数据失败。", false);
			return;
		}
		// Code 8000 carries the shortfall in cha and opens the same shortage flow that onSubmit
		// uses; success records an analytics event and then shows an alert that closes the
		// activity.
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
				// At or above the affordable unit count, the plus button offers the VIP purchase
				// dialog instead of raising the quantity.
				if (seekBar.getProgress() >= calcMaxUnits(price)) {
					showVipDialog();
				} else {
					seekBar.setProgress(seekBar.getProgress() + 1);
				}
				break;
			case R.id.jian:
				// No lower bound is checked here.
				seekBar.setProgress(seekBar.getProgress() - 1);
				break;
		}
	}


	public void setupSeekBar() {
		moneyTextView.setText(com.common.utils.CommonUtils.fromHtml(this, "总消耗<b><font color=#039BE5>" + multiply(count, price) + "</b></font>积分"));
		numTextView.setText(com.common.utils.CommonUtils.fromHtml(this, "需要<font color=#FB8C00>" + count + "</font>个" + unit + "，消耗<font color=#039BE5>" + multiply(count, price) + "</font>积分"));

		// With u = calcMaxUnits: if u is below minNum, max = u + minNum + 100; else if u is below
		// 100, max = u + 100; otherwise max = u. For example, a balance of 30 at price 2 gives u =
		// 15, so with minNum 10 the max is 115, while a balance of 1000 gives a max of 500.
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
		seekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
			@Override
			public void onSeeking(SeekParams seekParams) {
				// Every move rewrites count, so onSubmit always prices the current slider
				// position.
				count = Integer.toString(seekParams.progress);
				numTextView.setText(com.common.utils.CommonUtils.fromHtml(acSubscribe.this, "需要<font color=#FB8C00>" + count + "</font>个" + unit + "，消耗<font color=#039BE5>" + multiply(count, price) + "</font>积分"));
				moneyTextView.setText(com.common.utils.CommonUtils.fromHtml(acSubscribe.this, "总消耗<b><font color=#039BE5>" + multiply(count, price) + "</b></font>积分"));
				//汇总并显示 （数量 * 积分(单价)）
			}

			@Override
			public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(IndicatorSeekBar seekBar) {

			}
		});
	}


	private class DialogCallback implements PayDialog.PayDialogListener {

		@Override
		public void onPayDismissed() {
			pendingRefresh = false;
		}

		@Override
		public void onPayStarted() {
			pendingRefresh = true;
		}
	}

	/**
	 * This query signs no sid and only checks the latest payment; the loading dialog appears right
	 * after the request is queued.
	 */
	public void queryPayStatus(String rand) {
		String token = application.token;
		String code = Long.toString(com.common.utils.CommonUtils.getTimestamp());
		String temp = com.common.utils.CommonUtils.randomString(false, 32);
		String ticket = com.common.utils.CommonUtils.hash("getPayStatus" + token + code + temp + userHelper.getUser(this));
		String url = rand.length() < 5 ? "myuser.php" : rand;

		com.lzy.okgo.OkGo.<String>post(application.apiUrl + url)
				.params("id", "getPayStatus", new boolean[0])
				.params("token", token, new boolean[0])
				.params("code", code, new boolean[0])
				.params("sign", temp, new boolean[0])
				.params("ticket", ticket, new boolean[0])
				.execute(new StringCallback() {
					@Override
					public void onSuccess(com.lzy.okgo.model.Response<String> response) {
						if (response.code() == 302) {
							queryPayStatus("");
							return;
						}
						handlePayStatus(response.body().toString());
					}

					@Override
					public void onError(com.lzy.okgo.model.Response<String> response) {
						loadingDialog.dismiss();
					}
				});
		loadingDialog.showLoading(null, true);
	}

	/**
	 * A parse failure or a non-1100 error is silently ignored. On success, t.num is credited and
	 * the seek bar max is reset to the plain affordable count, without the +100 padding that
	 * setupSeekBar adds.
	 */
	public void handlePayStatus(String s) {
		loadingDialog.dismiss();
		Entity.payStatus t;
		try {
			t = jsonParser.fromJson(s, Entity.payStatus.class);
		} catch (Exception e) {
			return;
		}
		if (!t.msg) {
			if (t.code == 1100) {
				Log.i("c", "protect");
				queryPayStatus(t.rand.substring(1));
			}
		} else {
			application.MToast(this, com.common.utils.CommonUtils.fromHtml(this, "赞助成功，获得 <font color=#039BE5>" + t.num + "积分</font>"));
			application.issc = 1;
			application.money += t.num;
			seekBar.setMax(calcMaxUnits(price));
			MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.media_money_success);
			// The player releases itself when the sound finishes, so no reference needs to be
			// kept.
			mediaPlayer.setOnCompletionListener(MediaPlayer::release);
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

	/**
	 * When overlay is true, confirming the dialog also finishes the activity.
	 */
	public void showAlert(String s, final boolean overlay) {
		new MessageDialogBuilder(this)
				.setTitle("提示")
				.setContent(s)
				.setConfirmText("确定")
				.setListener(new MessageDialogBuilder.OnButtonClickListener() {
					@Override
					public void onButtonClick(int which, AlertDialog dialog) {
						dialog.dismiss();
						if (overlay) {
							finish();
						}
					}
				})
				.showDialog();
	}

	public void showVipDialog() {
		String tip;
		String rmbNum = "0";
		// Target is the cost of 100 units. The first payData tier whose money covers it gives the
		// coin and rmb amounts; for example, at price 3 the target is 300, and tiers of 100 and
		// 500 pick 500. If no tier covers it, coinStr stays 300 and rmb stays "0".
		String coinStr = multiply("100", price);

		for (int i = 0; i < application.payData.size(); i++) {
			if (Integer.parseInt(coinStr) <= application.payData.get(i).money) {
				coinStr = "" + application.payData.get(i).money;
				rmbNum = application.payData.get(i).rmb;
				break;
			}
		}
		final String rmb = rmbNum;
		// Integer division here: a balance below one unit price gives 0 and selects the "cannot
		// buy" wording.
		if (application.money / Integer.parseInt(price) < 1) {
			tip = "积分不足无法购买VIP任务，您可以赞助支持平台，获得" + coinStr + "积分";
		} else {
			// Float.toString of a whole count such as 15.0 gives "15.0", and the replace trims it
			// to "15".
			tip = "您的" + application.money + "积分最多只能获得" + Float.toString(calcMaxUnits(price)).replace(".0", "") + "个" + unit + "，您可以赞助支持平台，获得" + coinStr + "积分";
		}

		new MessageDialogBuilder(this)
				.setTitle("需要更多" + unit + "？")
				.setContent(tip)
				.setGravityMode(1)
				.setConfirmText("赞助获取积分")
				.setCancelText("取消")
				.setListener(new MessageDialogBuilder.OnButtonClickListener() {
					@Override
					public void onButtonClick(int which, AlertDialog dialog) {
						dialog.dismiss();
						// The pay dialog opens only when which is 1; any other button just closes
						// the prompt.
						if (which == 1) {
							payDialog.setMoney(rmb)
									.setListener(new DialogCallback())
									.show();
						}
					}
				})
				.showDialog();
	}

	/**
	 * Picks the first payData tier whose money covers need. If no tier does, a plain dialog offers
	 * acPay; otherwise a PayDialog is shown for that tier's rmb amount.
	 */
	public void showShortageDialog(int need) {
		String coins = "0";
		String rmbNum = "0";
		for (int i = 0; i < application.payData.size(); i++) {
			if (need <= application.payData.get(i).money) {
				coins = "" + application.payData.get(i).money;
				rmbNum = application.payData.get(i).rmb;
				break;
			}
		}
		if (coins.equals("0")) {
			new MessageDialogBuilder(this)
					.setTitle("余额不足")
					.setContent("您的剩余积分不够，还差" + need + "积分，是否需要获取更多积分？")
					.setConfirmText("确定")
					.setCancelText("取消")
					.setListener(new MessageDialogBuilder.OnButtonClickListener() {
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
					.showDialog();
		} else {
			payDialog.setMoney(rmbNum)
					.setNotice(com.common.utils.CommonUtils.fromHtml(this, "您的剩余积分不够，还差<font color=#FB8C00>" + need + "</font>积分，您可以赞助支持我们，获得<font color=#039BE5>" + coins + "</font>积分，赞助" + rmbNum + "元"))
					.setListener(new DialogCallback())
					.show();
		}
	}

	public String multiply(String count, String unitPrice) {
		// Pure integer product of two parsed strings; for example, "3" and "20" give "60".
		return Integer.toString(Integer.parseInt(count) * Integer.parseInt(unitPrice));
	}

	public float calcMaxUnits(String unitPrice) {
		// The division is integer division before widening, so the floor changes nothing. A result
		// of 0 is raised to 1, so the return is never below 1; for example, a balance of 2 at
		// price 3 gives 1, and 7 at price 3 gives 2. A price of "0" throws ArithmeticException.
		double d = application.money / Integer.parseInt(unitPrice);
		if (Math.floor(d) < 1) {
			return 1;
		} else {
			return (float) (Math.floor(d));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels every pending OkGo request through the shared instance, not only this screen's,
		// so no callback touches the destroyed views.
		com.lzy.okgo.OkGo.getInstance().cancelAll();
		try {
			// Any exception, including one from a receiver that was never registered because
			// initParams closed early, is swallowed.
			unregisterReceiver(payReceiver);
			payReceiver = null;
		} catch (Exception e) {

		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Dismissing here keeps the dialog from outliving the visible window.
		if (loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	/**
	 * 接收参数与支付回调
	 */
	public class ParamReceiver extends BroadcastReceiver {

		/**
		 * PARAMETER_RECEIVER data holds pairs like "k1=abc&k2=12&", where field i takes the value
		 * between "k(i+1)=" and "&" and an empty match leaves the field unchanged. PAY_CALLBACK
		 * data is comma-separated: "success" first, and the credited amount at index 2.
		 */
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
						if (!com.common.utils.CommonUtils.between(data, "k" + (i + 1) + "=", "&").equals("")) {
							EditText et = editTexts.get(i);
							et.setText(com.common.utils.CommonUtils.between(data, "k" + (i + 1) + "=", "&"));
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
					application.MToast(acSubscribe.this, com.common.utils.CommonUtils.fromHtml(acSubscribe.this, "赞助成功,获得<font color=#039BE5>" + r[2] + "积分</font>"));
					application.money += Integer.parseInt(r[2]);
					// Resets the max to the affordable count after crediting, as handlePayStatus
					// does.
					seekBar.setMax(calcMaxUnits(price));
				}
			}
		}
	}
}

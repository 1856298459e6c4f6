/*
 * Shows and manages the secondary accounts bound to the signed-in user, and lets the user pick
 * which one is active. The screen fetches the list from the server and fills a UserListAdapter.
 * From there the user can unbind an entry, bind a new one through acKwaiLogin, or choose the
 * active account. The list and the active id live in the shared application.small and
 * application.small_uid fields. handleListResponse rewrites these on each successful load, and
 * refreshSelection then reconciles the id so it names a listed account or falls back to 0.
 * Requests go through OkGo with a hashed ticket, and each reply is parsed with Gson before the UI
 * changes.
 */
package com.zenvoza.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lzy.okgo.callback.StringCallback;
import com.zenvoza.R;
import com.zenvoza.adapter.UserListAdapter;
import com.zenvoza.entity.Entity;
import com.zenvoza.utils.application;
import com.zenvoza.utils.funna;
import com.zenvoza.utils.StatusBarUtils;
import com.zenvoza.view.AccountSelectDialog;
import com.zenvoza.view.LoadingDialog;
import com.zenvoza.view.MessageDialogBuilder;
import com.umeng.analytics.MobclickAgent;

public class acSmall extends Activity implements View.OnClickListener {
	private LoadingDialog loadingDialog;
	private UserListAdapter smallAdapter;
	/**
	 * switchText is the tap target that opens the account picker; usernameText shows the currently
	 * active account's name.
	 */
	private TextView usernameText, switchText;

	/**
	 * selectLayout is hidden while no secondary account is known; emptyLayout replaces the list
	 * when the server returns none.
	 */
	private LinearLayout selectLayout, emptyLayout;
	private SwipeRefreshLayout swipeRefresh;
	private ListView listView;

	private AccountSelectDialog userSelectDialog;
	
	private Button bindButton;

	/**
	 * Supplies getUser, whose value is folded into every request ticket built here.
	 */
	private funna util = new funna();

	private Gson gson = new Gson();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_small);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		StatusBarUtils.setTranslucentStatus(this, true);
		StatusBarUtils.setActivityTitle(this, "小号管理");
		
		// The exit area closes the screen through onClick.
		this.findViewById(R.id.exit_layout).setOnClickListener(this);

		// 组件初始化
		emptyLayout = (LinearLayout) this.findViewById(R.id.null_layout);
		
		selectLayout = (LinearLayout) this.findViewById(R.id.select);
		usernameText = (TextView) this.findViewById(R.id.select_username);
		switchText = (TextView) this.findViewById(R.id.select_qie);
		
		listView = (ListView) this.findViewById(R.id.listview);
		bindButton = (Button) this.findViewById(R.id.button);

		swipeRefresh = (SwipeRefreshLayout) this.findViewById(R.id.swipe);

	
		// 变量初始化
		smallAdapter = new UserListAdapter(this);
		loadingDialog = new LoadingDialog(this);
		userSelectDialog = new AccountSelectDialog(this);

		// 事件点击初始化
		listView.setAdapter(smallAdapter);
		bindButton.setOnClickListener(this);
		switchText.setOnClickListener(this);
		swipeRefresh.setColorSchemeResources(R.color.themeColor);
		// Both request callbacks clear the refresh spinner, so it stops whether the load succeeds
		// or fails.
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			public void onRefresh() {
				loadSmallList();
			}
		});
		// Each row's button asks for confirmation first; only button value 1 goes on to unbind,
		// and any other value just closes the dialog.
		smallAdapter
				.setListener(new UserListAdapter.OnUserActionListener() {
					public void onButtonClick(final Entity.smallData data) {
						new MessageDialogBuilder(acSmall.this)
								.setTitle("解绑账号")
								.setContent("解绑后将不能使用该账号进行互粉，确认解绑吗？")
								.setConfirmText("确认")
								.setCancelText("取消")
								.setListener(new MessageDialogBuilder.OnButtonClickListener() {
									public void onButtonClick(int button,
											AlertDialog dialog) {
										dialog.dismiss();
										if (button == 1) {
											unbind(data.userid);
										}
									}
								}).showDialog();
					};
				});


		// The load is asynchronous, so the checks below use whatever application.small held before
		// this screen opened; handleListResponse overwrites this state once the reply arrives.
		loadSmallList();
		applyStatusBarPadding();
		// 显示当前操作账号
		if (application.small.size() < 1) {
			selectLayout.setVisibility(View.GONE);
		} else {
			selectLayout.setVisibility(View.VISIBLE);
		}
		// A small_uid of 0 means the main account is active, so its own username is shown.
		if (application.small_uid == 0) {
			usernameText.setText(application.username);
		} else {
			usernameText.setText(findUsername(application.small_uid));
		}
		
		addWhatIsSmallView();
	}

	private void addWhatIsSmallView() {
		TextView textView = new TextView(this);
		textView.setText("什么是小号？");
		textView.setTextColor(Color.WHITE);
		textView.setTextSize(com.common.utils.CommonUtils.px2sp(this, com.common.utils.CommonUtils.dp2px(this, 16.0F)));
		textView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new MessageDialogBuilder(acSmall.this)
				.setTitle("什么是小号")
				.setGravityMode(1)
				.setSpannedContent(com.common.utils.CommonUtils.fromHtml(acSmall.this, "有多个筷抙账号想要统一进行管理，可以绑定到此处用于互粉"))
				.setConfirmText("确认")
				.setListener(new MessageDialogBuilder.OnButtonClickListener() {
					
					@Override
					public void onButtonClick(int button, AlertDialog dialog) {
						dialog.dismiss();
					}
				}).showDialog();
			}
		});
		
		StatusBarUtils.addRightView(this, textView);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 911 is the request code used when launching the bind screen; only a RESULT_OK return
		// from it reloads the list.
		if (requestCode==911&&resultCode==RESULT_OK) {
			loadSmallList();
		}
	}
	
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	// 加载数据
	public void loadSmallList() {
		// The timestamp in code and the random 32-character string in sign are sent as parameters
		// and also hashed into ticket, so each value is computed once and reused in both places.
		String token = application.token;
		String code = Long.toString(com.common.utils.CommonUtils.getTimestamp());
		String sign = com.common.utils.CommonUtils.randomString(false, 32);
		String ticket = com.common.utils.CommonUtils.hash("smallArray" + token + code + sign
				+ util.getUser(this));
		com.lzy.okgo.OkGo
				.<String>post(application.apiUrl + "listapi.php")
						.params("id", "smallArray", new boolean[0])
						.params("token", token, new boolean[0])
						.params("code", code, new boolean[0])
						.params("sign", sign, new boolean[0])
						.params("ticket", ticket, new boolean[0])
						.execute(new StringCallback() {
							public void onSuccess(com.lzy.okgo.model.Response<String> response) {
								// The spinner stops before parsing, so a malformed body still ends
								// the refresh.
								swipeRefresh.setRefreshing(false);
								handleListResponse(response.body().toString());
							}

							public void onError(
									com.lzy.okgo.model.Response<String> response) {
								swipeRefresh.setRefreshing(false);
								application.alert(acSmall.this,
										"获取数据失败,请检查网络连接。(" + response.code()
												+ ")", true);
							}
						});
	}

	/**
	 * A parse exception or null result shows a dialog with the raw body, and a false msg flag
	 * toasts the server text; in these cases the shared list and adapter are left as they were.
	 */
	public void handleListResponse(String str) {
		Entity.small msg = null;
		try {
			msg = gson.fromJson(
					str, Entity.small.class);
		} catch (Exception e) {
			showMessage("获取数据失败，请下拉刷新重试。\n" + str, false);
			return;
		}
		if (msg == null) {
			showMessage("获取数据失败-2，请下拉刷新重试。\n" + str, false);
			return;
		}
		if (!msg.msg) {
			application.MToast(this, msg.content);
			return;
		}
		// Clearing and refilling keeps the same shared list object rather than replacing it.
		application.small.clear();
		application.small.addAll(msg.data);
		smallAdapter.clear();
		// With an empty list the selection cannot point anywhere, so it resets to the main account
		// (0) and is persisted.
		if (msg.data.size() < 1) {
			emptyLayout.setVisibility(View.VISIBLE);
			swipeRefresh.setVisibility(View.GONE);
			
			selectLayout.setVisibility(View.GONE);
			application.small_uid = 0;
			application.SavePrivateData(acSmall.this);
		} else {
			for (int i = 0; i < msg.data.size(); i++) {
				smallAdapter.addData(msg.data.get(i));
			}
			emptyLayout.setVisibility(View.GONE);
			swipeRefresh.setVisibility(View.VISIBLE);

			// Runs after application.small is refilled, because refreshSelection searches that
			// list.
			refreshSelection();
		}
	}

	// 移除绑定账号
	public void unbind(int uid) {
		String token = application.token;
		String code = Long.toString(com.common.utils.CommonUtils.getTimestamp());
		String sign = com.common.utils.CommonUtils.randomString(false, 32);
		String ticket = com.common.utils.CommonUtils.hash("un_small" + uid + token + code + sign
				+ util.getUser(this));
		loadingDialog.showLoading(null, false);
		com.lzy.okgo.OkGo
				.<String>post(application.apiUrl + "myuser.php")
						.params("id", "un_small", new boolean[0])
						.params("uid", Integer.toString(uid), new boolean[0])
						.params("token", token, new boolean[0])
						.params("code", code, new boolean[0])
						.params("sign", sign, new boolean[0])
						.params("ticket", ticket, new boolean[0])
						.execute(new StringCallback() {
							public void onSuccess(com.lzy.okgo.model.Response<String> response) {
								handleUnbindResponse(response.body().toString());
							}

							public void onError(
									com.lzy.okgo.model.Response<String> response) {
								// The loading dialog shown above is dismissed here on failure, or
								// first thing in handleUnbindResponse on success.
								loadingDialog.dismiss();
								application.alert(acSmall.this, "解绑失败,请检查网络连接["
										+ response.code() + "]", true);
							}
						});
	}

	public void handleUnbindResponse(String str) {
		loadingDialog.dismiss();
		Entity.message msg = null;
		try {
			msg = gson.fromJson(
					str, Entity.message.class);
		} catch (Exception e) {
			showMessage("解绑失败，请稍后再试[TRY]", false);
			return;
		}
		if (msg == null) {
			showMessage("解绑失败，请稍后再试[NULL]", false);
			return;
		}
		if (!msg.msg) {
			application.MToast(this, msg.content);
			return;
		}
		// A successful unbind reloads the list, so if the removed account was active,
		// refreshSelection resets small_uid to 0.
		application.MToast(this, msg.content);
		loadSmallList();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.exit_layout:
			this.finish();
			break;
		case R.id.button:
			Intent intent = new Intent();
			// The extra small=1 and request code 911 tie the login screen's result back to
			// onActivityResult.
			intent.setClass(this, acKwaiLogin.class);
			intent.putExtra("small", 1);
			this.startActivityForResult(intent, 911);
			break;
		case R.id.select_qie:
			// The listener is set again on every tap before the dialog is shown.
			userSelectDialog.setListener(new AccountSelectDialog.AccountSelectListener() {
				
				@Override
				public void onAccountSelected(Entity.smallData data) {
					// The choice is saved at once with SavePrivateData.
					application.small_uid = data.userid;
					
					usernameText.setText(data.username);
					application.SavePrivateData(acSmall.this);
					showMessage("已切换，请注意筷抙需要切换为相同的账号，" + "否则无法完成任务",
							false);
				}
			}).show();
			break;
		}
	}

	/**
	 * When finishAfter is true, dismissing the dialog also finishes this activity.
	 */
	public void showMessage(String str, final boolean finishAfter) {
		new MessageDialogBuilder(this)
				.setTitle("提示")
				.setContent(str)
				.setConfirmText("确定")
				.setListener(new MessageDialogBuilder.OnButtonClickListener() {
					public void onButtonClick(int button,
							android.app.AlertDialog dialog) {
						dialog.dismiss();
						if (finishAfter) {
							finish();
						}
					}
				}).showDialog();
	}

	/**
	 * Only with a translucent status bar does bar_view get sized to the status bar height; the
	 * cast requires bar_view's parent to be a LinearLayout.
	 */
	private void applyStatusBarPadding() {
		if (com.common.utils.CommonUtils.isTranslucentStatus(this)) {
			View barView = this.findViewById(R.id.bar_view);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) barView
					.getLayoutParams();
			params.height = StatusBarUtils.getStatusBarHeight(this);
			barView.setLayoutParams(params);
		}
	}

	/**
	 * For example, with small_uid 42 and a list holding ids 7 and 9, nothing matches, so the id
	 * drops to 0, is saved, and the label shows the main username.
	 */
	private void refreshSelection() {
		boolean found = false;
		for (int i = 0; i < application.small.size(); i++) {
			if (application.small_uid == application.small
					.get(i).userid) {
				found = true;
				break;
			}
		}
		if (!found) {
			application.small_uid = 0;
			application.SavePrivateData(acSmall.this);
		}
		selectLayout.setVisibility(View.VISIBLE);
		if (application.small_uid == 0) {
			usernameText.setText(application.username);
		} else {
			usernameText.setText(findUsername(application.small_uid));
		}
	}

	/**
	 * Returns the first matching account's username, or application.username when no entry has
	 * that id.
	 */
	private String findUsername(int userid) {
		String username = application.username;
		for (int i = 0; i < application.small.size(); i++) {
			if (application.small.get(i).userid == userid) {
				username = application.small
						.get(i).username;
				break;
			}
		}

		return username;
	}
}

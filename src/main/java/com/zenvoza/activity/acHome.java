/*
 * Runs the home screen: a bottom bar that switches between three fragments sharing one container,
 * plus a burst of server requests at startup. onCreate wires the bar, builds the device strings,
 * registers a receiver for a login-switch broadcast and shows the task tab. It then logs in when
 * application.kwaiuser is longer than 2 characters, shows the announcement when it is null, and
 * starts three more fetches. Every request follows one pattern: a timestamp code, a random
 * 32-character sign, a hashed ticket over the sent values plus the user string, and a POST to
 * application.apiUrl plus a path. On HTTP 302 the request is sent again with the default path, and
 * on result code 1100 the parser sends it again with the server's rand (minus its first character)
 * as the path. Results go into static fields of application, where fragments and dialogs read
 * them.
 */
package com.zenvoza.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.common.utils.CommonUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.PostRequest;
import com.zenvoza.R;
import com.zenvoza.entity.Entity;
import com.zenvoza.photo.DoingFragment;
import com.zenvoza.photo.TaskFragment;
import com.zenvoza.photo.UserFragment;
import com.zenvoza.utils.DeviceInfo;
import com.zenvoza.utils.application;
import com.zenvoza.utils.funna;
import com.zenvoza.view.BindPhoneDialog;
import com.zenvoza.view.LoadingDialog;
import com.zenvoza.view.ServiceTextDialog;
import com.umeng.analytics.MobclickAgent;

public class acHome extends FragmentActivity implements View.OnClickListener {
    private RelativeLayout navTask, navAuction, navUser, navDoing;
    private ImageView imageTask, imageDoing, imageAuction, imageUser;
    private TextView textTask, textDoing, textAuction, navigationTextUser;
    private FragmentManager fragmentManager;

    /**
     * Each fragment is created the first time its tab is chosen and reused after that, so null
     * means the tab has never been shown.
     */
    private TaskFragment taskFragment;   // 任务页面
    private DoingFragment doingFragment; // 进行中
    private UserFragment userFragment;   // 用户中心
    private LoginSwitchReceiver loginReceiver;

    /**
     * Time of the last back press that showed the exit hint, in milliseconds; handleBackPress
     * compares it against a 2000 ms window.
     */
    private long lastExitTime;
    private LoadingDialog loadingDialog;
    private funna userHelper = new funna();
    private Gson jsonParser = new Gson();
    /**
     * These three device strings are filled once in onCreate and are both sent with login and
     * hashed into its ticket.
     */
    private String deviceId = "";
    private String deviceModel = "";
    private String systemName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        navTask = findViewById(R.id.navi_task);
        navDoing = findViewById(R.id.navi_doing);
        navAuction = findViewById(R.id.navi_auction);
        navUser = findViewById(R.id.navi_user);
        imageTask = findViewById(R.id.navigation_image_task);
        imageDoing = findViewById(R.id.navigation_image_doing);
        imageAuction = findViewById(R.id.navigation_image_auction);
        imageUser = findViewById(R.id.navigation_image_user);
        textTask = findViewById(R.id.navigation_text_task);
        textDoing = findViewById(R.id.navigation_text_doing);
        textAuction = findViewById(R.id.navigation_text_auction);
        navigationTextUser = findViewById(R.id.navigation_text_user);
        navTask.setOnClickListener(this);
        navDoing.setOnClickListener(this);
        navAuction.setOnClickListener(this);
        navUser.setOnClickListener(this);

        fragmentManager = getSupportFragmentManager();
        loadingDialog = new LoadingDialog(this, 0.1F);

        // Combines brand and model, so brand "X" and model "Y" give "X(Y)".
        deviceModel =
                DeviceInfo.getBrand()
                        + "("
                        + DeviceInfo.getModel()
                        + ")";
        systemName = DeviceInfo.getSystemVersion();
        deviceId = CommonUtils.getDeviceId(this);
        registerLoginReceiver();
        setupStatusBar();
        // The task tab is shown before any login reply arrives, so taskFragment already exists
        // when parseLogin calls showGuide and refreshSmallUid.
        showTab(0);
        // A non-null kwaiuser of 2 characters or fewer triggers neither login nor the announcement
        // here.
        if (application.kwaiuser != null) {
            if (application.kwaiuser.length() > 2) login(0, "");
        } else {
            showAnnouncement();
        }
        // These fetches run alongside login, not after it, so fetchLiveDot and fetchPayList send
        // whatever application.token holds at this moment.
        fetchSvipPrivileges("");
        fetchPayList("");
        fetchLiveDot("");
        // The Doing tab is hidden when doingData is null or empty.
        if (application.doingData == null) {
            navDoing.setVisibility(View.GONE);
        } else {
            if (application.doingData.size() < 1) {
                navDoing.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With a translucent status bar, bar_view is sized to the status bar height so content starts
     * below it; the cast requires bar_view's parent to be a LinearLayout.
     */
    private void setupStatusBar() {
        if (CommonUtils.isTranslucentStatus(this)) {
            View statusView = findViewById(R.id.bar_view);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) statusView.getLayoutParams();
            params.height = com.zenvoza.utils.StatusBarUtils.getStatusBarHeight(this);
            statusView.setLayoutParams(params);
        }
    }

    /**
     * Listens for the single LOGIN_SWITCH action; onDestroy unregisters the receiver.
     */
    public void registerLoginReceiver() {
        loginReceiver = new LoginSwitchReceiver();
        IntentFilter loginSwitchFilter = new IntentFilter();
        loginSwitchFilter.addAction("com.yaohuo.LOGIN_SWITCH");
        CommonUtils.registerAppReceiver(this, loginReceiver, loginSwitchFilter);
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
        // Refreshes user info on return only when the user tab has been created and the session is
        // logged in.
        if (userFragment != null) {
            if (application.login) userFragment.requestUserInfo();
        }
        // When application.bug is false, the activity finishes and the process exits here, so the
        // steps below run only when it is true.
        if (!application.bug) {
            finish();
            System.exit(0);
            System.gc();
        }
        if (taskFragment != null) {
            if (application.login) {
                taskFragment.showGuide();
                taskFragment.onInteractionReturn();
            }
        }
    }

    /**
     * path is relative to apiUrl. Anything shorter than 5 characters, such as "", falls
     * back to the default path.
     */
    public void fetchSvipPrivileges(String path) {
        // Unlike the other fetches, this ticket has no token: it hashes id, code, sign and the
        // user string, in that order.
        String id = "svip_privile_arr";
        // Each call, retries included, gets a new timestamp and random sign, and so a new ticket.
        String code = Long.toString(CommonUtils.getTimestamp());
        String sign = CommonUtils.randomString(false, 32);
        String ticket = CommonUtils.hash(id + code + sign + userHelper.getUser(this));
        if (path.length() < 5) {
            path = "myuser.php";
        }
        String url = application.apiUrl + path;
        PostRequest<String> request = OkGo.<String>post(url)
                .params("id", id, new boolean[0])
                .params("code", code, new boolean[0])
                .params("sign", sign, new boolean[0])
                .params("ticket", ticket, new boolean[0]);
        // Only onSuccess is handled, and application.svipPrivileArrs changes only inside
        // parseSvipPrivileges.
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(com.lzy.okgo.model.Response<String> response) {
                // Each 302 reply sends a new request with the default path; no count of attempts
                // is kept.
                if (response.code() == 302) {
                    fetchSvipPrivileges("");
                } else {
                    parseSvipPrivileges(response.body().toString());
                }
            }
        });
    }

    /**
     * JSON that cannot be parsed is dropped silently. On msg false with code 1100, the request is
     * retried with rand minus its first character as the path: rand "/svip.php" gives "svip.php".
     * A result shorter than 5 characters falls back to myuser.php.
     */
    public void parseSvipPrivileges(String responseString) {
        Entity.SvipPrivileArr result;
        try {
            result = jsonParser.fromJson(responseString, Entity.SvipPrivileArr.class);
        } catch (Exception e) {
            return;
        }
        if (!result.msg) {
            if (result.code == 1100) {
                Log.i("c", "protect");
                fetchSvipPrivileges(result.rand.substring(1));
                return;
            }
        }
        // A null or empty list keeps the previous value, and only a reply with msg true replaces
        // it.
        if (result.data == null) return;
        if (result.data.size() < 1) return;
        if (result.msg == true) {
            application.svipPrivileArrs = result.data;
        }
    }

    /**
     * The ticket hashes id, token, code, sign and the user string in that order, and the token is
     * also sent as a parameter.
     */
    public void fetchLiveDot(String path) {
        String token = application.token;
        String code = Long.toString(CommonUtils.getTimestamp());
        String sign = CommonUtils.randomString(false, 32);
        String id = "liveDot";
        String ticket = CommonUtils.hash(id + token + code + sign + userHelper.getUser(this));
        if (path.length() < 5) {
            path = "myuser.php";
        }
        String url = application.apiUrl + path;
        PostRequest<String> request = OkGo.<String>post(url)
                .params("id", id, new boolean[0])
                .params("token", token, new boolean[0])
                .params("code", code, new boolean[0])
                .params("sign", sign, new boolean[0])
                .params("ticket", ticket, new boolean[0]);
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(com.lzy.okgo.model.Response<String> response) {
                if (response.code() == 302) {
                    fetchLiveDot("");
                } else {
                    parseLiveDot(response.body().toString());
                }
            }
        });
    }

    /**
     * Apart from the 1100 retry, every parsed reply sets liveDot to its content, including replies
     * with msg false.
     */
    public void parseLiveDot(String responseString) {
        Entity.message result;
        try {
            result = jsonParser.fromJson(responseString, Entity.message.class);
        } catch (Exception e) {
            return;
        }
        if (!result.msg) {
            if (result.code == 1100) {
                Log.i("c", "protect");
                fetchLiveDot(result.rand.substring(1));
                return;
            }
        }
        application.liveDot = result.content;
    }

    /**
     * Same signed request as fetchLiveDot, with the id getPayList and listapi.php as the default
     * path.
     */
    public void fetchPayList(String path) {
        String token = application.token;
        String code = Long.toString(CommonUtils.getTimestamp());
        String sign = CommonUtils.randomString(false, 32);
        String id = "getPayList";
        String ticket = CommonUtils.hash(id + token + code + sign + userHelper.getUser(this));
        if (path.length() < 5) {
            path = "listapi.php";
        }
        String url = application.apiUrl + path;
        PostRequest<String> request = OkGo.<String>post(url)
                .params("id", id, new boolean[0])
                .params("token", token, new boolean[0])
                .params("code", code, new boolean[0])
                .params("sign", sign, new boolean[0])
                .params("ticket", ticket, new boolean[0]);
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(com.lzy.okgo.model.Response<String> response) {
                if (response.code() == 302) {
                    fetchPayList("");
                } else {
                    parsePayList(response.body().toString());
                }
            }
        });
    }

    /**
     * Stores data whenever it is non-null, without checking msg, unless the 1100 retry was taken.
     */
    public void parsePayList(String responseString) {
        Entity.pay_list result;
        try {
            result = jsonParser.fromJson(responseString, Entity.pay_list.class);
        } catch (Exception e) {
            return;
        }
        if (!result.msg) {
            if (result.code == 1100) {
                Log.i("c", "protect");
                fetchPayList(result.rand.substring(1));
                return;
            }
        }
        if (result.data == null) return;
        application.payData = result.data;
    }

    /**
     * verfiterType goes both into the parameters and, as decimal text, into the ticket. The ticket
     * hashes system, model, device id, kwai user, type, uuid, share id, spread id, channel, code,
     * sign and user string in that order. Retries after a 302 or a code 1100 always use type 0.
     */
    public void login(int verfiterType, String path) {
        String kwai_user = application.kwaiuser;
        String code = Long.toString(CommonUtils.getTimestamp());
        String sign = CommonUtils.randomString(false, 32);
        String id = "login";
        String uuid = CommonUtils.getUuid(this);
        String ticket = CommonUtils.hash(id + systemName + deviceModel + deviceId + kwai_user + verfiterType + uuid + application.shareId + application.spreadId + application.channel + code + sign + userHelper.getUser(this));
        if (path.length() < 5) {
            path = "myuser.php";
        }
        String url = application.apiUrl + path;
        PostRequest<String> request = OkGo.<String>post(url)
                .params("id", id, new boolean[0])
                .params("sys", systemName, new boolean[0])
                .params("mod", deviceModel, new boolean[0])
                .params("did", deviceId, new boolean[0])
                .params("shareid", application.shareId, new boolean[0])
                .params("spreadid", application.spreadId, new boolean[0])
                .params("kwai_user", kwai_user, new boolean[0])
                .params("verfiterType", verfiterType, new boolean[0])
                .params("uuid", uuid, new boolean[0])
                .params("channel", application.channel, new boolean[0])
                .params("code", code, new boolean[0])
                .params("sign", sign, new boolean[0])
                .params("ticket", ticket, new boolean[0]);
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(com.lzy.okgo.model.Response<String> response) {
                if (response.code() == 302) {
                    login(0, "");
                } else {
                    parseLogin(response.body().toString());
                }
            }
        });
        // The loading dialog opens once the request is queued, and parseLogin dismisses it when
        // the reply is handled.
        loadingDialog.showLoading(null, false);
    }

    /**
     * Three cases clear application.login and show the announcement: a parse error, msg true with
     * a null userid, or msg false with any code other than 1100. Code 1100 calls login again,
     * which reopens the loading dialog.
     */
    public void parseLogin(String responseString) {
        loadingDialog.dismiss();
        Entity.login result;
        try {
            result = jsonParser.fromJson(responseString, Entity.login.class);
        } catch (Exception e) {
            application.MToast(this, "解析登录数据失败");
            application.login = false;
            showAnnouncement();
            return;
        }
        if (result.msg) {
            if (result.userid == null) {
                application.MToast(this, "解析登录数据失败-2");
                application.login = false;
                showAnnouncement();
                return;
            }
        } else {
            if (result.code == 1100) {
                Log.i("c", "protect");
                login(0, result.rand.substring(1));
            } else {
                application.login = false;
                showAnnouncement();
            }
            return;
        }
        // Copies the session fields into application's statics, then SavePrivateData persists them
        // before the lists and URL templates are updated.
        application.userid = result.userid;
        application.money = result.money;
        application.userPort = result.userPort;
        application.username = result.username;
        application.token = result.token;
        application.phone = result.phone;
        application.top_num = result.top_num;
        application.svip_exp = result.svip_exp;
        application.issc = result.issc;
        application.spread_num = result.spread_num;
        application.spread_money = result.spread_money;
        application.daili = result.daili;
        application.spread2_status = result.spread2_status;
        application.SavePrivateData(this);
        // The sub-account list is replaced rather than merged with the server's list.
        application.small.clear();
        application.small.addAll(result.small);
        // Fills the {userid} and {token} placeholders in the stored strings themselves, so after
        // the first replacement the placeholder is no longer there.
        application.jumpUrl = application.jumpUrl.replace("{userid}", application.userid);
        application.kfqq = application.kfqq.replace("{token}", application.token);
        MobclickAgent.onProfileSignIn(application.channel, application.userid);
        application.login = true;
        if (taskFragment != null) {
            if (application.login) taskFragment.showGuide();
        }
        // A phone shorter than 11 characters opens the bind-phone dialog instead of the
        // announcement.
        if (application.phone.length() < 11) {
            new BindPhoneDialog(acHome.this).show();
        } else {
            showAnnouncement();
        }
        // Runs after small has been refilled, so refreshSmallUid sees the id after any reset.
        resetSmallUidIfMissing();
        if (taskFragment != null) {
            taskFragment.refreshSmallUid();
        }
    }

    public void showAnnouncement() {
        // Shows when the stored announcement id differs from the server's, or whenever gg_display
        // is 1. Saving ser_gg_id afterwards stops a repeat unless gg_display stays 1.
        if (application.gg_id != application.ser_gg_id || application.gg_display == 1) {
            new ServiceTextDialog(this)
                    .setListener(
                            new ServiceTextDialog.ServiceTextListener() {
                                @Override
                                public void onExit(Dialog dialog) {
                                    dialog.dismiss();
                                }
                            })
                    .showText(application.gg_text);
            application.gg_id = application.ser_gg_id;
            application.SavePrivateData(this);
        }
    }

    /**
     * Sets small_uid to 0 when no entry in small has that userid; with an empty list it always
     * becomes 0.
     */
    private void resetSmallUidIfMissing() {
        boolean found = false;
        for (int i = 0; i < application.small.size(); i++) {
            if (application.small_uid == application.small.get(i).userid) {
                found = true;
                break;
            }
        }
        if (!found) application.small_uid = 0;
    }

    /**
     * Index 0 is task, 1 is doing and 2 is user. The highlight positions differ: tab 1 lights
     * position 2 and tab 2 lights position 3. Any other index hides every fragment and commits
     * without changing the highlight.
     */
    public void showTab(int index) {
        FragmentTransaction transaction = this.fragmentManager.beginTransaction();
        // Hides every existing fragment first, so only the chosen one is visible after the commit.
        hideFragments(transaction);

        switch (index) {
            case 0:
                setTabSelected(0, true);
                setTabSelected(1, false);
                setTabSelected(2, false);
                setTabSelected(3, false);

                if (taskFragment == null) {
                    taskFragment = new TaskFragment();
                    transaction.add(R.id.fragment_root, taskFragment);
                } else {
                    transaction.show(taskFragment);
                    // Only a reused task fragment is refreshed here; a newly added one is not
                    // called.
                    taskFragment.refreshSmallUid();
                }
                break;
            case 1:
                setTabSelected(0, false);
                setTabSelected(1, false);
                setTabSelected(2, true);
                setTabSelected(3, false);

                if (doingFragment == null) {
                    doingFragment = new DoingFragment();
                    transaction.add(R.id.fragment_root, doingFragment);
                } else {
                    transaction.show(doingFragment);
                }
                break;
            case 2:
                setTabSelected(0, false);
                setTabSelected(1, false);
                setTabSelected(2, false);
                setTabSelected(3, true);

                if (userFragment == null) {
                    userFragment = new UserFragment();
                    transaction.add(R.id.fragment_root, userFragment);
                } else {
                    transaction.show(userFragment);
                    // A reused user fragment reloads user info, and only when logged in.
                    if (application.login) userFragment.requestUserInfo();
                }
                break;
        }

        transaction.commit();
    }

    private void hideFragments(FragmentTransaction transaction) {
        if (taskFragment != null) {
            transaction.hide(taskFragment);
        }
        if (doingFragment != null) {
            transaction.hide(doingFragment);
        }
        if (userFragment != null) {
            transaction.hide(userFragment);
        }
    }

    /**
     * Positions 0, 2 and 3 have cases and any other position is ignored; selected tabs use the
     * pressed icon and #009CFF text.
     */
    private void setTabSelected(int position, boolean selected) {
        switch (position) {
            case 0:
                if (selected) {
                    imageTask.setImageResource(R.mipmap.ic_navigat_new_task_press);
                    textTask.setTextColor((Color.parseColor("#009CFF")));
                } else {
                    imageTask.setImageResource(R.mipmap.ic_navigat_new_task);
                    textTask.setTextColor(getResources().getColor(R.color.fontColor));
                }
                break;
            case 2:
                if (selected) {
                    imageDoing.setImageResource(R.mipmap.ic_navigat_doing_press);
                    textDoing.setTextColor((Color.parseColor("#009CFF")));
                } else {
                    imageDoing.setImageResource(R.mipmap.ic_navigat_doing);
                    textDoing.setTextColor(getResources().getColor(R.color.fontColor));
                }
                break;
            case 3:
                if (selected) {
                    imageUser.setImageResource(R.mipmap.ic_navigat_user_press);
                    navigationTextUser.setTextColor((Color.parseColor("#009CFF")));
                } else {
                    imageUser.setImageResource(R.mipmap.ic_navigat_user);
                    navigationTextUser.setTextColor(getResources().getColor(R.color.fontColor));
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.navi_task:
                showTab(0);
                break;
            case R.id.navi_doing:
                showTab(1);
                break;
            case R.id.navi_user:
                showTab(2);
                break;
            default:
                break;
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // super is not called for the back key, so the default back handling never runs and
        // handleBackPress decides.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackPress();
            return false;
        } else return super.onKeyDown(keyCode, event);
    }

    /**
     * A second press within 2000 ms closes the screen: a press at t=0 shows the hint, one at
     * t=1500 finishes, and one at t=2500 would show the hint again.
     */
    public void handleBackPress() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastExitTime > 2000) {
            application.MToast(this, "再按一次退出软件");
            lastExitTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }

    /**
     * super is not called, so no instance state, fragment state included, is written to the
     * bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle bundle) {
    }

    /**
     * Ends the analytics profile, cancels every pending OkGo request and unregisters the receiver,
     * ignoring any exception from that, before the process exits.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        MobclickAgent.onProfileSignOff();
        MobclickAgent.onKillProcess(this);
        OkGo.getInstance().cancelAll();
        try {
            unregisterReceiver(loginReceiver);
            loginReceiver = null;
        } catch (Exception e) {
        }
        System.exit(0);
        System.gc();
    }

    /**
     * A non-static inner class, so it can reach the activity's fragments and use acHome.this as a
     * dialog context.
     */
    public class LoginSwitchReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            // Signs the analytics profile in again with the current userid and asks for phone
            // binding when the stored phone is shorter than 11 characters.
            if (intent.getAction().equals("com.yaohuo.LOGIN_SWITCH")) {
                MobclickAgent.onProfileSignIn(application.channel, application.userid);
                if (taskFragment != null) {
                }
                if (application.phone.length() < 11) {
                    new BindPhoneDialog(acHome.this).show();
                }
            }
        }
    }
}

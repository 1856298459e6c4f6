/*
 * Shows the account screen. onActivityCreated places the title bar below the status bar, builds
 * two four-entry icon/title menus, binds the widgets and click handlers, and then draws profile,
 * balance and VIP progress from the static fields in application when logged in. Most actions need
 * application.login and open another activity. Submitting a friend ID sends a hashed-ticket
 * request. On success it hides the invite section, fetches user info again (handleUserInfo copies
 * it into application and refreshUserInfo redraws it) and plays a sound. A broadcast receiver is
 * registered from onResume to onPause and dismisses the loading dialog on a type-99 broadcast.
 */
package com.zenvoza.photo;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zenvoza.R;
import com.zenvoza.adapter.ImageTitleAdapter;
import com.zenvoza.adapter.UserNoticeAdapter;
import com.zenvoza.activity.acHelp;
import com.zenvoza.activity.acKwaiLogin;
import com.zenvoza.activity.acLive;
import com.zenvoza.activity.acMian;
import com.zenvoza.activity.acPay;
import com.zenvoza.activity.acPhoto;
import com.zenvoza.activity.acRecord;
import com.zenvoza.activity.acSmall;
import com.zenvoza.activity.acSvip;
import com.zenvoza.activity.acSystemSet;
import com.zenvoza.entity.Entity;
import com.zenvoza.utils.application;
import com.zenvoza.utils.funna;
import com.zenvoza.utils.StatusBarUtils;
import com.zenvoza.view.gridViewForScr;
import com.zenvoza.view.LoadingDialog;
import com.zenvoza.view.MessageDialogBuilder;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The binding button, FAQ icon, login, VIP and pay buttons all share the single onClick below,
 * which dispatches on the view id.
 */
public class UserFragment extends Fragment implements View.OnClickListener {
    private View rootView;

    private CircleImageView userImage; // 用户头像
    private ImageView vipLogo; // Vip图标

    private LoadingDialog loadingDialog; // 对话框

    private TextView usernameText; // 用户名
    private TextView vipExpText; // Vip经验
    private TextView moneyText; // 余额文本

    private Button loginButton; // 登录按钮
    private Button vipUpdateButton; // Vip升级按钮
    private Button payButton; // 充值按钮
    private Button bindingButton; // 绑定按钮

    private LinearLayout loginLayout; // 登录布局
    private LinearLayout userLayout; // 用户中心布局
    private LinearLayout bindingLayout; // 绑定邀请码布局

    private gridViewForScr gridView1; // 菜单1
    private gridViewForScr gridView2; // 菜单2

    private ImageTitleAdapter adapter1; // 普通菜单适配器
    private UserNoticeAdapter adapter2; // 菜单2适配器

    private EditText editText; // 输入框
    private ImageView showFAQ; // 疑问

    private BroadcastReceiver receiver; // Receiver

    /**
     * Its getUser result is appended last to every hashed ticket string built in requestUserInfo
     * and requestBinding.
     */
    private funna sessionData = new funna();
    private Gson jsonParser = new Gson(); // Json解析器

    private boolean isVisibleToUser = false; // 是否对用户可见

    /**
     * Filled by initData, which appends. Because these are fields, a second onActivityCreated on
     * the same instance would add entries 2 and 3, while the adapters keep reading only entries 0
     * and 1.
     */
    private List<List<Integer>> menuIcons = new ArrayList<>();
    private List<List<String>> menuTitles = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_user, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 按状态栏高度设置顶部边距
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // status2 gets a top margin equal to the status bar height, so the title clears the
            // translucent status bar enabled just below. Wrapping the old params in
            // LinearLayout.LayoutParams keeps its width and height and expects status2's parent to
            // be a LinearLayout.
            RelativeLayout status2 = (RelativeLayout) getView().findViewById(R.id.status2);
            status2.setPadding(10, 0, 10, 0);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(status2.getLayoutParams());
            params.setMargins(0, getStatusBarHeight(), 0, 0);
            status2.setLayoutParams(params);
        }
        StatusBarUtils.setTranslucentStatus(getActivity(), true);
        StatusBarUtils.setTitleBarExitVisibility(rootView, View.GONE);
        StatusBarUtils.setViewStatusBackground(rootView, true);

        // initData must run before setupViews, which reads menuIcons.get(0/1) and menuTitles.get(0/1); on
        // still-empty lists those calls would throw.
        initData();

        userImage = (CircleImageView) getView().findViewById(R.id.user_images);
        vipLogo = (ImageView) getView().findViewById(R.id.vip_logo);

        usernameText = (TextView) getView().findViewById(R.id.username);
        vipExpText = (TextView) getView().findViewById(R.id.vip_exp);
        moneyText = (TextView) getView().findViewById(R.id.money);

        loginButton = (Button) getView().findViewById(R.id.login);
        vipUpdateButton = (Button) getView().findViewById(R.id.vip_update);
        payButton = (Button) getView().findViewById(R.id.pay_button);

        loginLayout = (LinearLayout) getView().findViewById(R.id.login_layout);
        userLayout = (LinearLayout) getView().findViewById(R.id.user_layout);

        gridView1 = (gridViewForScr) getView().findViewById(R.id.grigview1);
        gridView2 = (gridViewForScr) getView().findViewById(R.id.grigview2);

        editText = (EditText) getView().findViewById(R.id.editText);
        showFAQ = (ImageView) getView().findViewById(R.id.spread_faq);

        bindingButton = (Button) getView().findViewById(R.id.binding_button);
        bindingLayout = (LinearLayout) getView().findViewById(R.id.binding_layout);

        // refreshUserInfo repeats this title update, so the ID shown stays current after user info
        // is fetched.
        if (application.login) {
            StatusBarUtils.setViewTitleText(rootView, "用户中心 (ID:" + application.userid + ")");
        } else {
            StatusBarUtils.setViewTitleText(rootView, "用户中心");
        }

        // This one dialog is shared by the binding submit, handleUserInfo, handleBindingResult,
        // the onError path and the broadcast receiver.
        loadingDialog = new LoadingDialog(getActivity());

        setupViews();
    }

    private void setupViews() {
        // 受邀请栏目显示
        if (application.spread2_status && application.channel.equals("normal")) {
            bindingLayout.setVisibility(View.VISIBLE);
        } else {
            bindingLayout.setVisibility(View.GONE);
        }

        bindingButton.setOnClickListener(this);
        showFAQ.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        vipUpdateButton.setOnClickListener(this);
        payButton.setOnClickListener(this);

        // Typed characters are limited to 0-9, and the number input type asks for a numeric
        // keyboard. onClick only checks the length.
        editText.setKeyListener(DigitsKeyListener.getInstance("1234567890"));
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);

        // Entry 0 of menuIcons/menuTitles feeds menu 1 and entry 1 feeds menu 2. Icons and titles are
        // paired by position.
        adapter1 = new ImageTitleAdapter(getActivity(), menuIcons.get(0), menuTitles.get(0));

        adapter2 = new UserNoticeAdapter(getActivity(), menuIcons.get(1), menuTitles.get(1));

        gridView1.setAdapter(adapter1);
        gridView2.setAdapter(adapter2);

        // Position 1 of menu 2 (the live room entry) carries application.liveDot. It is reset to
        // "0" when that entry is tapped.
        adapter2.setNote(1, application.liveDot);

        // Only called when logged in, because refreshUserInfo switches from the login layout to
        // the user layout.
        if (application.login)
            refreshUserInfo();

        // 功能菜单1点击事件
        gridView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every menu 1 entry needs login. The positions follow the title order in
                // initData, so 0 is the first title and 3 is the last.
                if (!application.login) {
                    application.MToast(getActivity(), "老铁，请先验证账号");
                    return;
                }

                Intent intent = new Intent();
                switch (position) {
                    case 0:
                        intent.setClass(getActivity(), acMian.class);
                        startActivity(intent);
                        break;
                    case 1:
                        intent.setClass(getActivity(), acRecord.class);
                        startActivity(intent);
                        break;
                    case 2:
                        intent.setClass(getActivity(), acPhoto.class);
                        startActivity(intent);
                        break;
                    case 3:
                        intent.setClass(getActivity(), acHelp.class);
                        startActivity(intent);
                        break;
                }
            }
        });

        // 功能菜单2点击事件
        gridView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // Positions 2 and 3 open without login, while 0 and 1 need it. Their early return
                // leaves onItemClick before any activity starts.
                switch (position) {
                    case 2:
                        intent.setClass(getActivity(), acHelp.class);
                        startActivity(intent);
                        break;
                    case 3:
                        intent.setClass(getActivity(), acSystemSet.class);
                        startActivity(intent);
                        break;
                    case 0: {
                        if (!application.login) {
                            application.MToast(getActivity(), "老铁，请先验证账号");
                            return;
                        }
                        intent.setClass(getActivity(), acSmall.class);
                        startActivity(intent);
                        break;
                    }
                    case 1: {
                        if (!application.login) {
                            application.MToast(getActivity(), "老铁，请先验证账号");
                            return;
                        }
                        // The badge is cleared before launching, so it is already gone when the
                        // user comes back.
                        adapter2.setNote(1, "0");
                        intent.setClass(getActivity(), acLive.class);
                        startActivity(intent);
                        break;
                    }
                }
            }
        });

    }

    @Override
    public void onClick(View view) {
        // The Intent is built up front but only the login, VIP and pay cases use it.
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.binding_button: {
                // The ID must be at least four characters and has no upper limit. For example,
                // "123" only shows the toast, while "1234" shows the dialog and submits. The
                // dialog is closed in handleBindingResult or in the request's onError.
                if (editText.getText().toString().length() < 4) {
                    application.MToast(getActivity(), "请输入正确的朋友ID");
                } else {
                    loadingDialog.showLoading("正在提交..", false);
                    requestBinding(editText.getText().toString());
                }
                break;
            }
            case R.id.spread_faq:
                // This is an information dialog only. Its single button just dismisses it.
                new MessageDialogBuilder(getActivity()).setTitle("什么是受邀礼物").setGravityMode(1).setContent("如果你是朋友邀请过来使用软件的话，在此处填写你朋友的用户ID并提交，你将获得300积分隐藏奖励。其他人都没有的哦，领取入口仅显示24小时，超过时间就不能领取了呢").setConfirmText("确认").setListener(new MessageDialogBuilder.OnButtonClickListener() {
                    @Override
                    public void onButtonClick(int which, AlertDialog dialog) {
                        dialog.dismiss();
                    }
                }).showDialog();
                break;
            // Login is the one button reachable without the application.login check.
            case R.id.login: {
                intent.setClass(getActivity(), acKwaiLogin.class);
                startActivity(intent);
                break;
            }
            case R.id.vip_update: {
                if (!application.login) {
                    application.MToast(getActivity(), "老铁，请先验证账号");
                    return;
                }

                intent.setClass(getActivity(), acSvip.class);
                startActivity(intent);
                break;
            }
            case R.id.pay_button: {
                if (!application.login) {
                    application.MToast(getActivity(), "老铁，请先验证账号");
                    return;
                }

                intent.setClass(getActivity(), acPay.class);
                startActivity(intent);
                break;
            }
        }
    }

    /**
     * Redraws everything from the application statics, so it can run after a fetch or on first
     * show. Disk caching is disabled so a changed avatar at the same address is fetched again, and
     * ic_user_mr is shown if loading fails.
     */
    public void refreshUserInfo() {
        loginLayout.setVisibility(View.GONE);
        userLayout.setVisibility(View.VISIBLE);

        Glide.with(this)
                .load(application.userPort)
                .error(R.mipmap.ic_user_mr)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(userImage);

        usernameText.setText(application.username);
        moneyText.setText(Integer.toString(application.money));

        // Holds the matched level as text. It stays "0" when svip_exp is below every threshold or
        // userExp is empty.
        String index = "0";

        // 从最高等级向下查找当前经验所达到的等级
        for (int i = application.userExp.size(); i > 0; i--) {
            if (application.svip_exp < application.userExp.get(i - 1)) {

            } else {
                index = Integer.toString(i - 1);

                // Level 8 is treated as the top, so no next threshold is read. Any other level
                // reads userExp.get(i), the entry after the matched one.
                if (index.equals("8")) {
                    vipExpText.setText(application.svip_exp + "/--   您已升到顶级，享受最高特权");
                } else {
                    int expNeeded = application.userExp.get(i) - application.svip_exp;
                    vipExpText.setText(application.svip_exp + "/" + application.userExp.get(i).toString() + "   [ 还需要" + expNeeded + "点经验升级 ]");
                }

                break;
            }
        }

        // Level 0, or no match, shows the free-upgrade text and the plain icon. Every higher level
        // shows the privileges text and the pressed icon.
        if (index.equals("0")) {
            vipUpdateButton.setText("免费升级VIP");
            vipLogo.setImageResource(R.mipmap.ic_user_vip);
        } else {
            vipUpdateButton.setText("查看VIP特权");
            vipLogo.setImageResource(R.mipmap.ic_user_vip_press);
        }

        if (application.login) {
            StatusBarUtils.setViewTitleText(rootView, "用户中心 (ID:" + application.userid + ")");
        }
    }

    public void requestUserInfo() {
        String token = application.token;
        // code is the timestamp as text and sign is a random 32-character string. The ticket
        // hashes the action name, token, code, sign and sessionData.getUser in that order, and the
        // same values are sent as separate fields.
        String code = Long.toString(com.common.utils.CommonUtils.getTimestamp());
        String sign = com.common.utils.CommonUtils.randomString(false, 32);
        String ticket = com.common.utils.CommonUtils.hash("user_info" + token + code + sign + sessionData.getUser(getActivity()));

        Map<String, String> args = new ArrayMap<>();
        args.put("id", "user_info");
        args.put("token", token);
        args.put("code", code);
        args.put("sign", sign);
        args.put("ticket", ticket);

        // A reply goes to handleUserInfo, and errors do nothing here.
        com.zenvoza.utils.HttpUtils.sendApiRequest("myuser.php", args, new com.zenvoza.utils.HttpUtils.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                handleUserInfo(response);
            }

            @Override
            public void onError(int errorCode) {

            }
        });

        // 受邀请栏目显示
        if (application.spread2_status && application.channel.equals("normal")) {
            bindingLayout.setVisibility(View.VISIBLE);
        } else {
            bindingLayout.setVisibility(View.GONE);
        }

        adapter2.refresh();
    }

    private void handleUserInfo(String response) {
        // The dialog is dismissed first, so every outcome closes it, including a reply that fails
        // to parse, which returns silently.
        loadingDialog.dismiss();

        Entity.user_info user_info = null;

        try {
            user_info = jsonParser.fromJson(response, Entity.user_info.class);
        } catch (Exception exception) {
            return;
        }

        // When msg is false, the server's content text is shown as a toast and nothing is stored.
        if (!user_info.msg) {
            application.MToast(getActivity(), user_info.content);
            return;
        }

        application.userid = user_info.userid;
        application.money = user_info.money;
        application.spread_num = user_info.spread_num;
        application.spread_money = user_info.spread_money;
        application.top_num = user_info.top_num;
        application.issc = user_info.issc;
        application.svip_exp = user_info.svip_exp;
        // The list is cleared and refilled instead of replaced, so anything holding this same list
        // object sees the new entries.
        application.small.clear();
        application.small.addAll(user_info.small);

        refreshUserInfo();
    }

    private void requestBinding(String spreadid) {
        String token = application.token;
        String code = Long.toString(com.common.utils.CommonUtils.getTimestamp());
        String sign = com.common.utils.CommonUtils.randomString(false, 32);
        // Same scheme as requestUserInfo, except the friend ID is hashed right after the action
        // name and is also sent as spreadid.
        String ticket = com.common.utils.CommonUtils.hash("bindingSpread" + spreadid + token + code + sign + sessionData.getUser(getActivity()));

        Map<String, String> args = new ArrayMap<>();
        args.put("id", "bindingSpread");
        args.put("spreadid", spreadid);
        args.put("token", token);
        args.put("code", code);
        args.put("sign", sign);
        args.put("ticket", ticket);

        com.zenvoza.utils.HttpUtils.sendApiRequest("myuser.php", args, new com.zenvoza.utils.HttpUtils.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                handleBindingResult(response);
            }

            @Override
            public void onError(int errorCode) {
                // Closes the dialog opened in onClick and shows the numeric error code.
                loadingDialog.dismiss();
                application.MToast(getActivity(), "请求失败(" + errorCode + ")，请稍后再试");
            }
        });
    }

    private void handleBindingResult(String response) {
        loadingDialog.dismiss();

        Entity.bindingSpread bindingSpread = null;

        try {
            bindingSpread = jsonParser.fromJson(response, Entity.bindingSpread.class);
        } catch (Exception exception) {
            return;
        }

        if (!bindingSpread.msg) {
            application.MToast(getActivity(), bindingSpread.content);
            return;
        }

        // The server text is shown on success as well as on failure.
        application.MToast(getActivity(), bindingSpread.content);
        // Clearing spread2_status keeps the section hidden when requestUserInfo and later
        // setupViews recheck it. The user info request then picks up the new balance.
        application.spread2_status = false;
        bindingLayout.setVisibility(View.GONE);
        requestUserInfo();

        MediaPlayer mp = MediaPlayer.create(getActivity(), R.raw.media_money_success);
        // The player releases itself when playback ends, so each successful binding leaves no
        // player held.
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

    /**
     * 广播接收
     */
    public class WeixinReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra("type", -1);

            switch (type) {
                case 0:
                    break;
                case 99:
                    loadingDialog.dismiss();
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new receiver is created on each call and unregistered in onPause().
        receiver = new WeixinReceiver();

        // Only this one action string is listened for. Registration goes through the CommonUtils
        // helper instead of calling the activity directly.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.yaohuo.WEIXIN_RECEIVER");
        com.common.utils.CommonUtils.registerAppReceiver(getActivity(), receiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Any exception from unregistering is swallowed, such as when the receiver is not
        // registered. receiver is set to null only when unregistering succeeds.
        try {
            getActivity().unregisterReceiver(receiver); // 注销广播
            receiver = null;
        } catch (Exception e) {

        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Stores the hint in the isVisibleToUser field.
        if (isVisibleToUser) {
            this.isVisibleToUser = true;
        } else {
            this.isVisibleToUser = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels every request held by the shared OkGo instance, not only the ones this fragment
        // started.
        com.lzy.okgo.OkGo.getInstance().cancelAll();
    }

    // 数据源
    private void initData() {
        // The title order here must match the position cases in both item click listeners. For
        // example, index 1 of menu 2 is "直播间", which opens acLive.
        List<Integer> menu1Icons = new ArrayList<>();
        List<Integer> menu2Icons = new ArrayList<>();
        List<String> menu1Titles = new ArrayList<>();
        List<String> menu2Titles = new ArrayList<>();

        menu1Icons.add(R.mipmap.ic_user_item1);
        menu1Icons.add(R.mipmap.ic_user_item2);
        menu1Icons.add(R.mipmap.ic_user_item3);
        menu1Icons.add(R.mipmap.ic_user_item4);

        menuIcons.add(menu1Icons);

        menu2Icons.add(R.mipmap.ic_user_item5);
        menu2Icons.add(R.mipmap.ic_user_item6);
        menu2Icons.add(R.mipmap.ic_user_item7);
        menu2Icons.add(R.mipmap.ic_user_item8);

        menuIcons.add(menu2Icons);

        menu1Titles.add("免费积分");
        menu1Titles.add("消耗记录");
        menu1Titles.add("我的任务");
        menu1Titles.add("疑问解答");

        menuTitles.add(menu1Titles);

        menu2Titles.add("小号管理");
        menu2Titles.add("直播间");
        menu2Titles.add("联系客服");
        menu2Titles.add("软件设置");

        menuTitles.add(menu2Titles);
    }

    // 获取系统状态栏高度
    private int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status_bar_height dimension. If it is not found, the result
        // stays 0 and no top margin is added.
        int resourceId = getActivity().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getActivity().getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
}

/*
 * Runs the task hall screen, which builds a grid of task cards and ad cards from global lists,
 * matches the user to an interaction order on the server and then takes that order through verify,
 * opening an external app, confirming, and submitting, with cancel and complaint as side exits.
 * Shared fields carry state between the asynchronous steps: matching keeps the timer thread and
 * the one-second retry loop alive, taskContext holds the matched order whose id every later
 * request uses, and awaitingTask marks that the user left for the external app, so
 * onInteractionReturn, called from outside, asks whether the task was finished. Every server call
 * is signed the same way with a token, a timestamp, a random string and a hash ticket. A separate
 * timer rotates a live banner every five seconds and refetches its list each minute.
 */
package com.zenvoza.photo;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bumptech.glide.Glide;
import com.zenvoza.R;
import com.zenvoza.activity.acKwaiLogin;
import com.zenvoza.activity.acNewTask;
import com.zenvoza.activity.acWeb;
import com.zenvoza.adapter.TaskGridAdapter;
import com.zenvoza.entity.Entity;
import com.zenvoza.utils.Base642;
import com.zenvoza.utils.HttpUtils;
import com.zenvoza.utils.StatusBarUtils;
import com.zenvoza.utils.application;
import com.zenvoza.utils.funna;
import com.zenvoza.utils.guide.FocusShape;
import com.zenvoza.utils.guide.GuideView.GuideBuilder;
import com.zenvoza.view.LoadingDialog;
import com.zenvoza.view.MatchLoadingDialog;
import com.zenvoza.view.MatchSuccessDialog;
import com.zenvoza.view.MessageDialogBuilder;
import com.tencent.captchasdk.TCaptchaDialog;
import com.tencent.captchasdk.TCaptchaVerifyListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TaskFragment extends Fragment implements View.OnClickListener {

    private View rootView;

    private GridView gridView;
    private LinearLayout loginLayout;

    private Button taskButton, loginButton;
    private TextView smallTips;
    private LoadingDialog loadingDialog;
    private MatchLoadingDialog matchDialog;
    private MatchSuccessDialog taskDialog;

    // 适配器
    private TaskGridAdapter adapter;

    /**
     * Counter thread created by startMatchTimer. Its loop runs only while matching is true, so
     * clearing that flag is what stops it; nothing interrupts it.
     */
    private Thread matchThread;

    // 任务信息
    private int taskType;
    /**
     * The order returned by the last successful match. verifyTask, cancelTask, complaintTask,
     * submitTask and the retry dialog all read its id, so it must be set before any of them runs.
     * handleMatchResponse sets it to null before parsing, so a failed parse leaves no stale order
     * behind.
     */
    private Entity.taskContext taskContext;

    /**
     * Supplies the last part of every ticket hash. The match, captcha and live requests use
     * getUser, and the order requests use getShop.
     */
    private funna userStore = new funna();

    private Gson jsonParser = new Gson();
    /**
     * matching is true from startMatch until the match fails, is cancelled or is verified, and it
     * keeps both the timer thread and the scheduleMatchCheck retry alive. awaitingTask is set only
     * after the external app was launched for a task, and it makes onInteractionReturn prompt for
     * completion.
     */
    private boolean matching = false, awaitingTask = false;

    // 定义Type
    private Type customizeType = new com.google.gson.reflect.TypeToken<ArrayList<String>>(){}.getType();
    private List<String> customizeList = new ArrayList<>();

    /**
     * Kept in step with setUserVisibleHint. showGuide schedules its grid hint only while this is
     * false.
     */
    private boolean visible = false;

    /**
     * Time at which the success dialog was shown, in the units of CommonUtils.getTimestamp.
     * submitTask sends it as t1 next to the submit time t2.
     */
    private String timestamp = "";

    // 创建视图
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_task, container, false);
        return rootView;
    }

    // 视图创建完成后初始化
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 沉浸
        StatusBarUtils.setTranslucentStatus(getActivity(), true);
        StatusBarUtils.setTitleBarExitVisibility(rootView, View.GONE);
        StatusBarUtils.setViewTitleText(rootView, "互动大厅");
        StatusBarUtils.setViewStatusBackground(rootView, true);

        gridView = (GridView) getView().findViewById(R.id.gridview);
        loginLayout = (LinearLayout) getView().findViewById(R.id.login_layout);
        taskButton = (Button) getView().findViewById(R.id.button);
        loginButton = (Button) getView().findViewById(R.id.login);
        smallTips = (TextView) getView().findViewById(R.id.small_tips);

        // The live banner views are bound here, before loadTasks starts the rotation timer that
        // writes to them.
        liveViews.layout = (LinearLayout) getView().findViewById(R.id.live_layout);
        liveViews.avatar = (CircleImageView) getView().findViewById(R.id.live_user_images);
        liveViews.nameText = (TextView) getView().findViewById(R.id.live_username);
        liveViews.typeText = (TextView) getView().findViewById(R.id.live_type);
        liveViews.signText = (TextView) getView().findViewById(R.id.live_sign);
        liveViews.actionButton = (Button) getView().findViewById(R.id.live_button);

        // Both dialogs are created once and reused for every match, so each new setListener call
        // replaces the previous listener.
        matchDialog = new MatchLoadingDialog(getActivity());
        taskDialog = new MatchSuccessDialog(getActivity());

        loadTasks();
    }

    // 首次运行界面
    public void loadTasks() {

        // The screen starts with the grid hidden and the login layout shown. showGuide swaps the
        // two once application.login is true.
        smallTips.setVisibility(View.GONE);
        loadingDialog = new LoadingDialog(getActivity(), 0.3f);
        adapter = new TaskGridAdapter(getActivity(), gridView);
        gridView.setAdapter(adapter);
        loginLayout.setVisibility(View.VISIBLE);
        gridView.setVisibility(View.GONE);

        taskButton.setOnClickListener(this);
        taskButton.bringToFront();
        loginButton.setOnClickListener(this);

        // Only entries whose v is 0 become task cards. The card type is the entry id parsed as an
        // int, which throws NumberFormatException for a non-numeric id, and that type is later
        // sent as the match type.
        for (int i = 0; i < application.sortData.size(); i++) {
            for (int j = 0; j < application.sortData.get(i).data.size(); j++) {
                if (application.sortData.get(i).data.get(j).v == 0) {
                    Entity.itemData data = new Entity.itemData();
                    data.ad = false;
                    data.type = Integer.parseInt(application.sortData.get(i).data.get(j).id);
                    data.sub_title = application.sortData.get(i).data.get(j).h_price;
                    data.btn_title = "开始互动";
                    data.images = application.sortData.get(i).data.get(j).images;
                    data.title = application.sortData.get(i).data.get(j).name;
                    adapter.addItem(data);
                }
            }
        }
        // Ads with ad_type 1 are appended after all task cards. position keeps the index into
        // application.adData so that a click can look the ad up again.
        if (application.adData != null) {
            for (int i = 0; i < application.adData.size(); i++) {
                if (application.adData.get(i).ad_type == 1) {
                    Entity.itemData data = new Entity.itemData();
                    data.ad = true;
                    data.position = i;
                    data.type = application.adData.get(i).click_type;
                    data.title = application.adData.get(i).title;
                    data.sub_title = application.adData.get(i).sub_title;
                    data.btn_title = application.adData.get(i).btn_title;
                    data.images = application.adData.get(i).images;
                    data.content = application.adData.get(i).content;
                    adapter.addItem(data);
                }
            }
        }

        adapter.setOnTaskClickListener(new TaskGridAdapter.TaskClickListener() {
            @Override
            public void onTaskClick(int index, int position, boolean ad, int type, Entity.doingContentJson content) {
                // For an ad card, position indexes application.adData. For a task card, the type
                // is stored in taskType because scheduleMatchCheck and handleCaptchaResponse reuse
                // it to repeat the same match.
                if (ad) {
                    if (content != null) {
                        handleAdClick(application.adData.get(position));
                    } else {
                        application.MToast(getActivity(), "关键参数缺失，请确认配置是否正确");
                    }
                } else {
                    taskType = type;
                    startMatch(taskType);
                }
            }
        });

        // The guide can only highlight the login button after the button is laid out. The listener
        // therefore waits for the first global layout and removes itself at once, so it runs only
        // once.
        loginButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The newer removal method is used above JELLY_BEAN and the deprecated name
                // otherwise. Both detach this listener.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                    loginButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    loginButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                // A null account list is replaced with an empty one so that the size check cannot
                // throw. The guide appears only when the user is not logged in, the fragment is
                // visible and no saved account exists, and its show-once key limits it to a single
                // showing.
                if (application.lishi_kwaiuser == null) {
                    application.lishi_kwaiuser = new ArrayList<>();
                }
                if (!application.login && isVisible() && application.lishi_kwaiuser.size() < 1) {
                    new GuideBuilder(getActivity())
                            .setTitle("Hello，欢迎进入红人阁，先点击这里验证您的筷抄账号\n\n\n\n\n\n")
                            .setTitleStyle(R.style.FancyShowTitleStyle, Gravity.BOTTOM | Gravity.LEFT)
                            .setFocusShape(FocusShape.ROUNDED_RECTANGLE)
                            .setFitsSystemWindows(true)
                            .setShowOnceKey("task_1")
                            .setRoundRectRadius(100)
                            .setFocusView(loginButton)
                            .build()
                            .show();
                }
            }
        });
        // The banner rotation starts with every loadTasks call, and startLiveRotation cancels any
        // earlier timer first.
        startLiveRotation();
    }

    // 开始匹配互动任务
    private void startMatch(final int type) {

        // 初始化
        matching = true;

        // 开启计时器
        startMatchTimer();

        // 显示匹配弹窗
        matchDialog.setTitleText("正在为您匹配互动订单")
                .setCancelText("取消匹配")
                .setListener(new MatchLoadingDialog.MatchLoadingListener() {
                    @Override
                    public void onCancel(MatchLoadingDialog dialog) {
                        // Clearing matching ends the timer thread's loop and makes a pending
                        // scheduleMatchCheck cancel requests instead of matching again. cancelAll
                        // also drops the match request that is in flight.
                        matching = false;
                        com.lzy.okgo.OkGo.getInstance().cancelAll();
                        dialog.dismiss();
                    }
                }).show();

        // 请求服务器
        requestMatch(type);
    }

    // 匹配
    private void requestMatch(final int type) {

        // Signing pattern shared by every request: code is the current timestamp and sign is 32
        // random characters. The ticket hashes the action name, the request's own fields, token,
        // code, sign and the user store value, in exactly that order, so adding, dropping or
        // reordering a field changes the ticket.
        String token = application.token;
        String code = Long.toString(com.common.utils.CommonUtils.getTimestamp());
        String sign = com.common.utils.CommonUtils.randomString(false, 32);
        String ticket = com.common.utils.CommonUtils.hash(
                "matchTask"
                        + type + token + code + sign + userStore.getUser(getActivity())
        );

        Map<String, String> map = new ArrayMap<>();
        map.put("id", "matchTask");
        map.put("type", Integer.toString(type));
        // small_uid is the currently chosen secondary account id, whose name refreshSmallUid
        // displays.
        map.put("small", Integer.toString(application.small_uid));
        map.put("token", token);
        map.put("code", code);
        map.put("sign", sign);
        map.put("ticket", ticket);

        HttpUtils.sendApiRequest(
                "listapi.php",
                map,
                new HttpUtils.ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {
                        handleMatchResponse(response);
                    }

                    @Override
                    public void onError(int code) {
                        // A network error ends matching outright. Unlike a busy reply, it does not
                        // schedule a retry.
                        matching = false;
                        matchDialog.dismiss();
                        showMessage("当前网络不是很好，无法匹配。可以切换WiFi或流量后再试", false);
                    }
                }
        );
    }

    // 匹配异步处理
    private void handleMatchResponse(String response) {

        taskContext = null;
        try {
            taskContext = jsonParser.fromJson(response, Entity.taskContext.class);
        } catch (Exception e) {
            matching = false;
            matchDialog.dismiss();
            showMessage("匹配失败，错误内容：\n" + response, false);
            return;
        }
        // Gson can return null instead of throwing, for example for an empty body, so null is
        // handled separately with its own error text.
        if (taskContext == null) {
            matching = false;
            matchDialog.dismiss();
            showMessage("匹配失败(-2)，错误内容：\n" + response, false);
            return;
        }
        // When msg is false, the code decides the outcome. 1886 retries after one second with the
        // dialog still open and matching still true. 8001 stops matching and opens a captcha, and
        // a passed captcha leads through verifyCaptcha and handleCaptchaResponse back to
        // startMatch. Any other code shows the server's content.
        if (!taskContext.msg) {
            if (taskContext.code == 1886) {
                scheduleMatchCheck();
                return;
            }
            if (taskContext.code == 8001) {
                matching = false;
                matchDialog.dismiss();
                // Results come back through captchaListener further down.
                TCaptchaDialog captchaDialog = new TCaptchaDialog(getActivity(), "YOUR_CAPTCHA_APP_ID", captchaListener, null);
                captchaDialog.setCanceledOnTouchOutside(false);
                captchaDialog.show();
                return;
            }
            matching = false;
            matchDialog.dismiss();
            showMessage(taskContext.content, false);
            return;
        }
        // A matched order is confirmed with the server before the task dialog appears.
        verifyTask(taskContext.id);
    }

    // 进入任务
    private void verifyTask(int orderid) {

        String token = application.token;
        String code = Long.toString(com.common.utils.CommonUtils.getTimestamp());
        String sign = com.common.utils.CommonUtils.randomString(false, 32);
        // The order requests hash getShop instead of getUser. Everything else follows the same
        // layout as requestMatch.
        String ticket = com.common.utils.CommonUtils.hash("verfiterTask" + orderid + token + code + sign + userStore.getShop(getActivity()));

        Map<String, String> map = new ArrayMap<>();
        map.put("id", "verfiterTask");
        map.put("oid", Integer.toString(orderid));
        map.put("small", Integer.toString(application.small_uid));
        map.put("token", token);
        map.put("code", code);
        map.put("sign", sign);
        map.put("ticket", ticket);

        HttpUtils.sendApiRequest(
                "order/h_commpay.php",
                map,
                new HttpUtils.ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {
                        handleVerifyResponse(response);
                    }

                    @Override
                    public void onError(int code) {
                        // Every verify failure falls back to scheduleMatchCheck, which asks for a
                        // new match after one second if matching is still true. This covers a
                        // network error here and a bad parse, a null result or msg false in
                        // handleVerifyResponse.
                        scheduleMatchCheck();
                    }
                }
        );
    }

    // 进入任务处理异步
    private void handleVerifyResponse(String response) {

        loadingDialog.dismiss();
        Entity.taskStatus status = null;
        try {
            status = jsonParser.fromJson(response, Entity.taskStatus.class);
        } catch (Exception e) {
            scheduleMatchCheck();
            return;
        }
        if (status == null) {
            scheduleMatchCheck();
            return;
        }
        if (!status.msg) {
            scheduleMatchCheck();
            return;
        }
        // Only reached when status.msg is true, since the false case returned above.
        if (status.msg) {

            // The comment text comes from customize, a JSON string list. One entry is picked with
            // CommonUtils.randomInt over indexes 0 to size-1; for three entries that is
            // randomInt(0, 2). With no entries customize stays empty. The pick is decoded with
            // Base642, and new String uses the platform default charset.
            String customize = "";
            customizeList.clear();
            if (taskContext.customize != null) {
                // fromJson returns a new list that replaces the one just cleared. The null check
                // after it covers a JSON null.
                customizeList = jsonParser.fromJson(taskContext.customize, customizeType);
            }
            if (customizeList == null) customizeList = new ArrayList<>();
            if (customizeList.size() >= 1) {
                customize = customizeList.get(com.common.utils.CommonUtils.randomInt(0, customizeList.size() - 1));
            }
            byte[] bytes = Base642.decode(customize);
            final String comment = new String(bytes);

            matching = false;
            matchDialog.dismiss();
            // The task start time, sent later as t1 by submitTask.
            timestamp = Long.toString(com.common.utils.CommonUtils.getTimestamp());
            // The complaint button stays hidden until the user comes back from the external app;
            // onInteractionReturn shows it for every type except 14.
            taskDialog.hideComplaint();
            taskDialog.setTitleText(status.task_title)
                      .setImageType(taskType)
                      .setTips(status.task_content)
                      .setTaskNumber(taskContext.id + "")
                      .setImageUrl(taskContext.photo_image)
                      .setComment(comment)
                      .setListener(new MatchSuccessDialog.MatchSuccessListener() {
                          @Override
                          public void onConfirm(MatchSuccessDialog dialog) {
                              // awaitingTask and the loading overlay are set only after
                              // startActivity returns. If no app handles intent_url, the catch
                              // shows a toast and the task stays unstarted.
                              try {
                                  Uri uri = Uri.parse(taskContext.intent_url);
                                  Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                  startActivity(intent);
                                  awaitingTask = true;
                                  loadingDialog.showLoading(null, true);
                              } catch (Exception e) {
                                  application.MToast(getActivity(), "无法打开筷抄，你是否已安装了筷抄？");
                              }
                          }

                          @Override
                          public void onDismissed(MatchSuccessDialog dialog) {
                              // Closing the dialog through this path tells the server to cancel
                              // the order. The timeout, complaint and success paths call
                              // dismissSilently instead and never call cancelTask.
                              dialog.hideTimer();
                              awaitingTask = false;

                              Log.e("task", "取消互动");
                              cancelTask(taskContext.id);
                          }

                          @Override
                          public void onTimeout(MatchSuccessDialog dialog) {
                              // A timeout only closes the dialog locally and sends nothing to the
                              // server.
                              dialog.hideTimer();
                              dialog.dismissSilently();
                              awaitingTask = false;
                              application.MToast(getActivity(), "互动时间已结束，请重新匹配");
                          }

                          @Override
                          public void onComplaint(MatchSuccessDialog dialog) {
                              new MessageDialogBuilder(getActivity())
                                      .setTitle("问题投诉")
                                      .setContent("出现有评论权限无法评论、作品被删除、无法进入作品页面等情况可以进行投诉，非上述情况投诉无效")
                                      .setConfirmText("确认投诉")
                                      .setCancelText("取消")
                                      .setListener(new MessageDialogBuilder.OnButtonClickListener() {
                                          @Override
                                          public void onButtonClick(int which, AlertDialog dialog1) {
                                              dialog1.dismiss();
                                              // Only which == 1, the confirm choice, files the
                                              // complaint. Cancelling leaves the task dialog and
                                              // its timer running.
                                              if (which == 1) {
                                                  dialog.hideTimer();
                                                  dialog.dismissSilently();
                                                  awaitingTask = false;
                                                  complaintTask(taskContext.id);
                                              }
                                          }
                                      }).showDialog();
                          }
                      })
                      .show();
        }
    }

    // 取消互动
    private void cancelTask(int orderid) {
        // Unlike the match and submit requests, this one sends no small field. Both callbacks are
        // empty, so the result is ignored and a failure is silent.
        String token = application.token;
        String code = Long.toString(com.common.utils.CommonUtils.getTimestamp());
        String sign = com.common.utils.CommonUtils.randomString(false, 32);
        String ticket = com.common.utils.CommonUtils.hash("cancelTask" + orderid + token + code + sign + userStore.getShop(getActivity()));

        Map<String, String> map = new ArrayMap<>();
        map.put("id", "cancelTask");
        map.put("oid", Integer.toString(orderid));
        map.put("token", token);
        map.put("code", code);
        map.put("sign", sign);
        map.put("ticket", ticket);

        HttpUtils.sendApiRequest(
                "order/h_commpay.php",
                map,
                new HttpUtils.ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {

                    }

                    @Override
                    public void onError(int code) {

                    }
                }
        );
    }

    // 投诉互动
    private void complaintTask(int orderid) {
        // The complaint is acknowledged by a toast whether the request succeeds or fails.
        String token = application.token;
        String code = Long.toString(com.common.utils.CommonUtils.getTimestamp());
        String sign = com.common.utils.CommonUtils.randomString(false, 32);
        String ticket = com.common.utils.CommonUtils.hash("complaintTask" + orderid + token + code + sign + userStore.getShop(getActivity()));

        Map<String, String> map = new ArrayMap<>();
        map.put("id", "complaintTask");
        map.put("oid", Integer.toString(orderid));
        map.put("token", token);
        map.put("code", code);
        map.put("sign", sign);
        map.put("ticket", ticket);

        loadingDialog.showLoading(null, true);
        HttpUtils.sendApiRequest(
                "order/h_commpay.php",
                map,
                new HttpUtils.ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {
                        loadingDialog.dismiss();
                        application.MToast(getActivity(), "已接受投诉请求，正在核实处理");
                    }

                    @Override
                    public void onError(int code) {
                        loadingDialog.dismiss();
                        application.MToast(getActivity(), "已接受投诉请求");
                    }
                }
        );
    }

    // 从互动返回
    public void onInteractionReturn() {

        // Public and called from outside when the user comes back. It removes the overlay shown in
        // onConfirm. awaitingTask is cleared before the prompt, so a second return does not prompt
        // again, and type 14 never gets the complaint button.
        loadingDialog.dismiss();
        if (awaitingTask) {

            awaitingTask = false;
            if (taskType != 14) {
                taskDialog.showComplaint();
            }
            new MessageDialogBuilder(getActivity())
                    .setTitle("互动提示")
                    .setContent("是否已经完成互动？")
                    .setConfirmText("确认完成")
                    .setCancelText("取消")
                    .setListener(new MessageDialogBuilder.OnButtonClickListener() {
                        @Override
                        public void onButtonClick(int which, AlertDialog dialog) {
                            dialog.dismiss();
                            if (which == 1) {
                                submitTask(taskContext.id);
                            }
                        }
                    }).showDialog();
        }
    }

    // 提交互动到服务器
    public void submitTask(int orderid) {

        String token = application.token;
        // t1 is when the task dialog opened and t2 is now. code comes from a second getTimestamp
        // call, so it can differ slightly from t2. The ticket hashes orderid, token, t1, t2, code,
        // sign and the getShop value, in that order.
        String t1 = timestamp;
        String t2 = Long.toString(com.common.utils.CommonUtils.getTimestamp());
        String code = Long.toString(com.common.utils.CommonUtils.getTimestamp());
        String sign = com.common.utils.CommonUtils.randomString(false, 32);

        String ticket = com.common.utils.CommonUtils.hash(
                "sendTask" + orderid + token + t1 + t2 + code + sign + userStore.getShop(getActivity()));
        loadingDialog.showLoading(null, false);

        Map<String, String> map = new ArrayMap<>();
        map.put("id", "sendTask");
        map.put("oid", Integer.toString(orderid));
        map.put("small", Integer.toString(application.small_uid));
        map.put("t1", t1);
        map.put("t2", t2);
        map.put("token", token);
        map.put("code", code);
        map.put("sign", sign);
        map.put("ticket", ticket);

        HttpUtils.sendApiRequest(
                "order/h_commpay.php",
                map,
                new HttpUtils.ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {
                        handleSubmitResponse(response);
                    }

                    @Override
                    public void onError(int code) {
                        // A retry calls submitTask again with the same order and the original t1,
                        // but with a fresh t2, code and sign.
                        loadingDialog.dismiss();
                        showRetryDialog("提交失败(" + code + ")，是否重试？");
                    }
                }
        );
    }

    // 异步处理提交返回
    public void handleSubmitResponse(String response) {

        loadingDialog.dismiss();
        Entity.taskStatus status = null;
        try {
            status = jsonParser.fromJson(response, Entity.taskStatus.class);
        } catch (Exception e) {
            showRetryDialog("提交互动失败，是否重试？");
            return;
        }
        if (status == null) {
            showRetryDialog("提交互动失败(-2)，是否重试？");
            return;
        }
        // Failure codes: 9000 shows the message and leaves the task dialog open. 1999 closes the
        // dialog and its timer before showing the message. Any other code offers a retry of the
        // submit.
        if (!status.msg) {
            if (status.code == 9000) {
                showMessage(status.content, false);
            } else if (status.code == 1999) {
                taskDialog.hideTimer();
                taskDialog.dismissSilently();
                showMessage(status.content, false);
            } else {
                showRetryDialog(status.content + "，是否重试？");
            }
            return;
        }
        // Success shows the server's HTML message, plays a sound, closes the task dialog and shows
        // a one-time guide pointing at the publish button.
        if (status.msg) {

            application.MToast(getActivity(), com.common.utils.CommonUtils.fromHtml(getActivity(), status.content));

            MediaPlayer player = MediaPlayer.create(getActivity(), R.raw.media_money_success);
            // Each player releases itself when playback completes, so repeated successes do not
            // keep players around.
            player.setOnCompletionListener(MediaPlayer::release);
            try {
                player.prepare();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            player.start();

            taskDialog.hideTimer();
            taskDialog.dismissSilently();

            new GuideBuilder(getActivity())
                    .setTitle("恭喜你成功完成一个互动。您可以点击发布，让别人帮您互粉点赞了")
                    .setTitleStyle(R.style.FancyShowTitleStyle, Gravity.CENTER)
                    .setFitsSystemWindows(true)
                    .setFocusView(taskButton)
                    .setShowOnceKey("task_3")
                    .build()
                    .show();
        }
    }

    // 重试框
    public void showRetryDialog(String message) {
        // The retry always resubmits taskContext.id, so this dialog only makes sense after a match
        // has set taskContext.
        new MessageDialogBuilder(getActivity())
                .setTitle("提示")
                .setContent(message)
                .setConfirmText("重试")
                .setCancelText("取消")
                .setListener(new MessageDialogBuilder.OnButtonClickListener() {
                    @Override
                    public void onButtonClick(int which, AlertDialog dialog) {
                        dialog.dismiss();
                        if (which == 1) {
                            submitTask(taskContext.id);
                        }
                    }
                }).showDialog();
    }

    @Override
    public void onClick(View view) {
        // The publish button requires application.login, while the login button always opens the
        // login screen.
        switch (view.getId()) {
            case R.id.button:
                if (!application.login) {
                    application.MToast(getActivity(), "请先验证账号");
                    return;
                }
                Intent intent = new Intent();
                intent.setClass(getActivity(), acNewTask.class);
                startActivity(intent);
                break;
            case R.id.login:
                Intent intent1 = new Intent();
                intent1.setClass(getActivity(), acKwaiLogin.class);
                startActivity(intent1);
                break;
        }
    }

    /**
     * When finish is true, confirming closes the host activity. Every call in this class passes
     * false.
     */
    public void showMessage(String message, boolean finish) {
        new MessageDialogBuilder(getActivity())
                .setTitle("提示")
                .setContent(message)
                .setConfirmText("确定")
                .setListener(new MessageDialogBuilder.OnButtonClickListener() {
                    @Override
                    public void onButtonClick(int which, AlertDialog dialog) {
                        dialog.dismiss();
                        if (finish) {
                            getActivity().finish();
                        }
                    }
                }).showDialog();
    }

    /**
     * Dispatches on click_type. When content.token is true the session token is appended, using
     * "&token=" if the url already contains "?" and "?token=" otherwise, so the query string stays
     * well-formed. Click types other than 1, 2, 3 and 5 do nothing.
     */
    private void handleAdClick(final Entity.adData data) {
        switch (data.click_type) {
            case 1:
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(data.content.url.contains("?")
                        ? Uri.parse(data.content.url + (data.content.token ? "&token=" + application.token : ""))
                        : Uri.parse(data.content.url + (data.content.token ? "?token=" + application.token : "")));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Type 1 targets the stock browser component by name. If that activity is missing,
                // startActivity throws and the catch opens the same url and title in acWeb.
                intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
                try { startActivity(intent); } catch (Exception e) {
                    application.MToast(getActivity(), "无法打开系统浏览器，使用社区内置浏览器打开~");
                    Intent intent1 = new Intent();
                    intent1.setClass(getActivity(), acWeb.class);
                    if (data.content.url.contains("?")) {
                        intent1.putExtra("url", data.content.url + (data.content.token ? "&token=" + application.token : ""));
                    } else {
                        intent1.putExtra("url", data.content.url + (data.content.token ? "?token=" + application.token : ""));
                    }
                    intent1.putExtra("title", data.content.title);
                    startActivity(intent1);
                }
                break;
            // Type 2 always uses acWeb and builds the url with the same token rule as type 1.
            case 2:
                Intent intent1 = new Intent();
                intent1.setClass(getActivity(), acWeb.class);
                if (data.content.url.contains("?")) {
                    intent1.putExtra("url", data.content.url + (data.content.token ? "&token=" + application.token : ""));
                } else {
                    intent1.putExtra("url", data.content.url + (data.content.token ? "?token=" + application.token : ""));
                }
                intent1.putExtra("title", data.content.title);
                startActivity(intent1);
                break;
            // Type 3 opens the raw url with any matching app and never appends a token. The
            // failure toast names content.app_name.
            case 3:
                try {
                    Uri uri = Uri.parse(data.content.url);
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception e) {
                    application.MToast(getActivity(), "无法打开" + data.content.app_name + "，你是否安装了" + data.content.app_name + "？");
                }
                break;
            case 5:
                Intent intent2 = new Intent();
                // Type 5 builds the class name as the package name plus ".activity." plus
                // act_name. A wrong act_name makes startActivity throw, and the catch reports it.
                intent2.setClassName(getActivity(), getActivity().getPackageName() + ".activity." + data.content.act_name);
                try {
                    startActivity(intent2);
                } catch (Exception e) { application.MToast(getActivity(), "[配置错误]无法打开" + data.content.act_name); }
                break;
        }
    }

    /**
     * Groups the live banner views that onActivityCreated binds and the rotation timer fills.
     */
    private class LiveViews {
        LinearLayout layout;
        CircleImageView avatar;
        TextView nameText;
        TextView typeText;
        TextView signText;
        Button actionButton;
    }

    // 匹配计时线程，每100ms刷新一次用时
    private void startMatchTimer() {

        // Worker thread that updates the matching dialog roughly every 100 ms. It cannot touch
        // views itself, so it posts messages to handler.
        matchThread = new Thread(new Runnable() {
            long startTime;
            double elapsedTime;
            Message message;
            DecimalFormat decimalFormat = new DecimalFormat("0.0");

            @Override
            public void run() {

                startTime = System.currentTimeMillis();
                while (matching) {
                    // The long division by 100 drops anything below a tenth of a second, and
                    // dividing by 10 turns that into seconds. For example, 3456 ms becomes 34 and
                    // then 3.4, shown as 3.4s.
                    elapsedTime = (System.currentTimeMillis() - startTime) / 100;
                    elapsedTime /= 10;
                    message = new Message();
                    message.what = 2;
                    message.obj = "已用时" + decimalFormat.format(elapsedTime) + "s";
                    handler.sendMessage(message);
                    // Message 3 is sent when the reading is a positive whole multiple of 30. The
                    // reading 30.0 covers 3000–3099 ms, so with 100 ms sleeps it can be sent more
                    // than once per boundary.
                    if (elapsedTime > 0 && elapsedTime % 30 == 0) {
                        message = new Message();
                        message.what = 3;
                        handler.sendMessage(message);
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        matchThread.start();
    }

    /**
     * Created in a field initializer with the current thread's Looper, so messages from
     * matchThread are handled on the thread that built the fragment. Code 2 updates the
     * elapsed-time tip and code 3 changes the title.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    matchDialog.setTips((String) msg.obj);
                    break;
                case 3:
                    matchDialog.setTitleText("持续匹配中");
                    break;
            }
            return false;
        }
    });

    /**
     * Public and only acts once application.login is true. The 500 ms wait gives the grid time to
     * lay out its first card. If that card or its button is not there yet, no guide is shown.
     */
    public void showGuide() {
        if (application.login) {
            loginLayout.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
            if (!visible) {
                new CountDownTimer(500, 500) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        View view = gridView.getChildAt(0);
                        if (view == null) { return; }
                        view = view.findViewById(R.id.button);
                        if (view == null) { return; }
                        new GuideBuilder(getActivity())
                                .setTitle("点击这里开始帮别人点个双击吧")
                                .setTitleStyle(R.style.FancyShowTitleStyle, Gravity.CENTER)
                                .setFitsSystemWindows(true)
                                .setFocusView(view)
                                .setShowOnceKey("task_2")
                                .build()
                                .show();
                    }
                }.start();
            }
        }
    }

    /**
     * Holds only the newest pending retry. It is cancelled before a new one starts, so overlapping
     * failures never queue more than one request.
     */
    private CountDownTimer matchRetryTimer;

    // 一秒后继续匹配
    private void scheduleMatchCheck() {

        if (matchRetryTimer != null) {
            matchRetryTimer.cancel();
        }
        matchRetryTimer = new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // If matching is still true after the second, the same taskType is requested
                // again. A server that keeps answering 1886 is therefore polled about once a
                // second plus network time, until the user cancels or a match succeeds.
                if (matching) {
                    requestMatch(taskType);
                } else {
                    com.lzy.okgo.OkGo.getInstance().cancelAll();
                }
            }
        };
        matchRetryTimer.start();
    }

    // 记录可见状态
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Stores the visibility that showGuide checks.
        if (isVisibleToUser) {
            visible = true;
        } else {
            visible = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancelAll acts on the shared OkGo instance, so it drops every pending request made
        // through it, not only this fragment's.
        com.lzy.okgo.OkGo.getInstance().cancelAll();
    }

    /**
     * Sends the captcha's ticket and randstr to the server. The hash ticket here hashes them
     * together with token, code, sign and the getUser value.
     */
    private void verifyCaptcha(String ticket, String randstr) {

        String token = application.token;
        String code = Long.toString(com.common.utils.CommonUtils.getTimestamp());
        String sign = com.common.utils.CommonUtils.randomString(false, 32);
        String ticketText = com.common.utils.CommonUtils.hash(
                "verfiterCode" + ticket + randstr + token + code + sign + userStore.getUser(getActivity()));

        Map<String, String> map = new ArrayMap<>();
        map.put("id", "verfiterCode");
        map.put("codeTicket", ticket);
        map.put("randStr", randstr);
        map.put("token", token);
        map.put("code", code);
        map.put("sign", sign);
        map.put("ticket", ticketText);

        HttpUtils.sendApiRequest(
                "myuser.php",
                map,
                new HttpUtils.ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {
                        handleCaptchaResponse(response);
                    }

                    @Override
                    public void onError(int code) {
                        loadingDialog.dismiss();
                        application.MToast(getActivity(), "网络状态不好，人机验证失败，请稍后再试");
                    }
                }
        );
    }

    /**
     * ret 0 means the captcha passed, and it shows the loading overlay that handleCaptchaResponse
     * dismisses. -1001 only shows a toast, other ret values are ignored, and a missing field falls
     * into the catch.
     */
    TCaptchaVerifyListener captchaListener  = new TCaptchaVerifyListener() {
        @Override
        public void onVerifyCallback(JSONObject result) {
            try {
                int ret = result.getInt("ret");
                if (ret == 0) {
                    loadingDialog.showLoading(null, false);
                    verifyCaptcha(result.get("ticket").toString(), result.get("randstr").toString());
                } else if (ret == -1001) {
                    application.MToast(getActivity(), "人机验证加载出错啦，请稍后再试");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * A captcha the server accepts restarts matching for the same taskType, with a new timer
     * thread and a fresh matching dialog.
     */
    private void handleCaptchaResponse(String response) {
        loadingDialog.dismiss();
        Entity.message message = null;
        try {
            message = jsonParser.fromJson(response, Entity.message.class);
        } catch (Exception e) {
            application.MToast(getActivity(), "人机验证失败，请稍后再试");
            return;
        }
        if (message == null) {
            application.MToast(getActivity(), "人机验证失败，请稍后再试");
            return;
        }
        if (!message.msg) {
           application.MToast(getActivity(), message.content);
            return;
        }
        startMatch(taskType);
    }

    /**
     * liveTimer drives the banner, liveIndex is the next entry to show and liveUrl is the url of
     * the entry on screen.
     */
    private CountDownTimer liveTimer;
    private int liveIndex = 0;
    private String liveUrl = "";
    private LiveViews liveViews = new LiveViews();

    // 每5秒轮播一条直播信息，一分钟后刷新列表
    private void startLiveRotation() {
        if (liveTimer != null) {
            liveTimer.cancel();
        }
        // CountDownTimer ticks once when started and then every 5 s, so one 60 s cycle shows about
        // twelve entries. onFinish restarts the same timer and fetches a fresh list, and liveIndex
        // carries over into the new list.
        liveTimer = new CountDownTimer(60000, 5000) {
            @Override
            public void onTick(long millisUntilFinished) {

                // An empty list hides the banner and resets the index, so rotation starts from the
                // first entry once data arrives.
                if (application.live.size() < 1) {
                    liveViews.layout.setVisibility(View.GONE);
                    liveIndex = 0;
                    return;
                }
                // Shows entry liveIndex and advances. When liveIndex reaches the size, the else
                // branch wraps to 0 and shows the first entry, so a list of three shows 0, 1, 2,
                // 0, 1, 2.
                if (application.live.size() > liveIndex) {
                    liveViews.layout.setVisibility(View.VISIBLE);
                    liveViews.nameText.setText(application.live.get(liveIndex).username);
                    liveViews.typeText.setText(application.live.get(liveIndex).type);
                    liveViews.signText.setText(application.live.get(liveIndex).sign);
                    // The click listener reads liveUrl when the button is clicked, so the button
                    // always opens the entry currently displayed.
                    liveUrl = application.live.get(liveIndex).intent_url;

                    enableMarquee(liveViews.nameText);
                    liveViews.actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                Uri uri = Uri.parse(liveUrl);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            } catch (Exception e) {
                                application.MToast(getActivity(), "无法打开直播，你是否已安装了筷抄？");
                            }
                        }
                    });
                    Glide.with(getActivity()).load(application.live.get(liveIndex).user_images)
                            .error(R.mipmap.ic_user_mr).into(liveViews.avatar);
                    liveIndex++;
                } else {
                    liveIndex = 0;
                    liveViews.layout.setVisibility(View.VISIBLE);
                    liveViews.nameText.setText(application.live.get(liveIndex).username);
                    liveViews.typeText.setText(application.live.get(liveIndex).type);
                    liveViews.signText.setText(application.live.get(liveIndex).sign);
                    liveUrl = application.live.get(liveIndex).intent_url;

                    enableMarquee(liveViews.nameText);
                    liveViews.actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                Uri uri = Uri.parse(liveUrl);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            } catch (Exception e) {
                                application.MToast(getActivity(), "无法打开直播，你是否已安装了筷抄？");
                            }
                        }
                    });
                    Glide.with(getActivity()).load(application.live.get(liveIndex).user_images)
                            .error(R.mipmap.ic_user_mr).into(liveViews.avatar);
                    liveIndex++;
                }
            }

            @Override
            public void onFinish() {
                // The timer restarts before the fetch, so rotation goes on with the old list while
                // the request is pending.
                liveTimer.start();
                requestLiveTop();
            }
        };
        liveTimer.start();
    }

    private void requestLiveTop() {

        String token = application.token;
        String code = Long.toString(com.common.utils.CommonUtils.getTimestamp());
        String sign = com.common.utils.CommonUtils.randomString(false, 32);
        String ticket = com.common.utils.CommonUtils.hash(
                "getLiveTop"
                        + token + code + sign + userStore.getUser(getActivity())
        );

        Map<String, String> map = new ArrayMap<>();
        map.put("id", "getLiveTop");
        map.put("token", token);
        map.put("code", code);
        map.put("sign", sign);
        map.put("ticket", ticket);

        HttpUtils.sendApiRequest(
                "listapi.php",
                map,
                new HttpUtils.ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {
                        handleLiveTopResponse(response);
                    }

                    @Override
                    public void onError(int code) {
                        // Any failure cancels the timer and hides the banner. Rotation stays
                        // stopped until loadTasks calls startLiveRotation again.
                        liveTimer.cancel();
                        liveViews.layout.setVisibility(View.GONE);
                        liveIndex = 0;
                    }
                }
        );
    }

    private void handleLiveTopResponse(String response) {
        Entity.liveTop liveTop = null;
        try {
            liveTop = jsonParser.fromJson(response, Entity.liveTop.class);
        } catch (Exception e) {
            liveTimer.cancel();
            liveViews.layout.setVisibility(View.GONE);
            liveIndex = 0;
            return;
        }
        if (liveTop == null) {
            liveTimer.cancel();
            liveViews.layout.setVisibility(View.GONE);
            liveIndex = 0;
            return;
        }
        if (!liveTop.msg) {
            liveTimer.cancel();
            liveViews.layout.setVisibility(View.GONE);
            liveIndex = 0;
            return;
        }
        // The list is replaced only when data is present; a missing data field keeps the previous
        // entries.
        if (liveTop.data != null) {
            application.live = liveTop.data;
        }
    }

    /**
     * Public so that other code can call it when the secondary account changes. A small_uid of 0
     * hides the tip.
     */
    public void refreshSmallUid() {
        if (application.small_uid != 0) {
            smallTips.setVisibility(View.VISIBLE);
            smallTips.setText(com.common.utils.CommonUtils.fromHtml(getActivity(),
                    "当前互粉号：<font color=#039AF4>"
                            + findUsername(application.small_uid) + "</font>"));
        } else {
            smallTips.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the name of the first entry in application.small whose userid matches, or
     * application.username when none does.
     */
    private String findUsername(int userid) {
        String ret = application.username;
        for (int i = 0; i < application.small.size(); i++) {
            if (application.small.get(i).userid == userid) {
                ret = application.small.get(i).username;
                break;
            }
        }
        return ret;
    }

    /**
     * A marquee only scrolls on a single-line TextView that is selected, so all of these settings
     * are needed together.
     */
    private void enableMarquee(TextView textView) {
        if (textView != null) {
            textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            textView.setSingleLine(true);
            textView.setSelected(true);
            textView.setFocusable(true);
            textView.setFocusableInTouchMode(true);
        }
    }
}

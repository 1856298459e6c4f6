/*
 * Runs the points treasure page. It fetches the current round from the server and shows either the
 * participant list with a join button or, after a draw, the winner and a countdown to the next
 * round. loadTreasure posts the request and showTreasure parses the reply and updates the header,
 * list and button. The countdown's end, a successful join, the refresh link and returning to the
 * page each reload from offset 0, while reaching the list's footer loads at an offset 30 higher.
 * The loading and firstLoad flags, the offset and the round's id, cost and head counts are shared
 * between these paths.
 */
package com.zenvoza.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.common.utils.CommonUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.google.gson.Gson;
import com.zenvoza.R;
import com.zenvoza.adapter.TreasureAdapter;
import com.zenvoza.entity.Entity;
import com.zenvoza.utils.application;
import com.zenvoza.utils.TreasureAddDialog;
import com.zenvoza.utils.funna;
import com.zenvoza.utils.StatusBarUtils;
import com.zenvoza.view.LoadingDialog;
import com.zenvoza.view.footerListView;
import com.umeng.analytics.MobclickAgent;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DecimalFormat;

public class acTreasure extends Activity implements View.OnClickListener, footerListView.OnLoadMoreListener {

    private LoadingDialog loadingDialog;

    private footerListView listView;
    private TreasureAdapter adapter;

    private LinearLayout rootLayout, errorLayout;
    private TextView errorText, errorRefresh;

    private View headerView;

    private TreasureViews views;

    private TextView costText, joinedText;
    private Button treasureButton;

    private CountDownTimer countDownTimer;

    private funna userHelper = new funna();
    private Gson gson = new Gson();

    /**
     * Offset sent as the end parameter: 0 on a reset, raised by 30 on each load-more.
     */
    private int pageOffset = 0;

    /**
     * Seconds left before the next round, lowered by one on each timer tick.
     */
    private int remainingSeconds = 0;

    /**
     * Filled from each reply and passed to TreasureAddDialog; totalPeople - currentPeople is the
     * number of places left.
     */
    private int currentPeople = 0;
    private int totalPeople = 0;

    private int money = 0;

    private int treasureId = 0;

    private int nextTreasureId = 0;

    /**
     * True while a request is in flight; onResume starts no other load while it is set.
     */
    private boolean loading = false;

    /**
     * True until the first successful reply. It keeps onResume from loading again during the
     * initial load and limits the header image load to that first reply.
     */
    private boolean firstLoad = true;

    /**
     * Image URL from the starting intent; when it is non-empty it replaces the server's image in
     * the header.
     */
    private String doingImages = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_treasure);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        StatusBarUtils.setTranslucentStatus(this, true);
        StatusBarUtils.setActivityTitle(this, "积分夺宝");

        findViewById(R.id.exit_layout).setOnClickListener(this);

        listView = (footerListView) findViewById(R.id.listview);

        costText = (TextView) findViewById(R.id.text1);
        joinedText = (TextView) findViewById(R.id.text2);

        rootLayout = (LinearLayout) findViewById(R.id.root_layout);
        errorLayout = (LinearLayout) findViewById(R.id.error_layout);

        errorRefresh = (TextView) findViewById(R.id.error_refresh);
        errorText = (TextView) findViewById(R.id.error_textview);
        treasureButton = (Button) findViewById(R.id.treasure_button);

        loadingDialog = new LoadingDialog(this, 0.0f);

        adapter = new TreasureAdapter(this);

        headerView = getLayoutInflater().inflate(R.layout.layout_treasure_topview, null);

        listView.addHeaderView(headerView);
        listView.setLoadingView(R.layout.layout_list_footer);
        listView.setAdapter(adapter);
        listView.setListener(this);

        initViews();
        adjustStatusBarHeight();
    }

    private void adjustStatusBarHeight() {
        // Only with a translucent status bar is bar_view resized to the status-bar height;
        // otherwise it keeps its layout height.
        if (CommonUtils.isTranslucentStatus(this)) {
            View view = findViewById(R.id.bar_view);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            params.height = StatusBarUtils.getStatusBarHeight(this);

            view.setLayoutParams(params);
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

        // Reloads from offset 0 each time the page returns to the foreground, but not before the
        // first reply or while a load is running.
        if (!loading && !firstLoad) {
            loadTreasure(true);
        }
    }

    private void initViews() {

        if (getIntent() != null) {
            if (getIntent().getStringExtra("doing_images") != null) {
                doingImages = getIntent().getStringExtra("doing_images");
            }
        }

        // Listener
        treasureButton.setOnClickListener(this);
        errorRefresh.setOnClickListener(this);

        // Find views
        views = new TreasureViews();
        views.image = (ImageView) headerView.findViewById(R.id.treasure_images);
        views.title = (TextView) headerView.findViewById(R.id.treasure_title);

        views.content = (TextView) headerView.findViewById(R.id.treasure_content);

        views.username = (TextView) headerView.findViewById(R.id.treasure_username);
        views.money = (TextView) headerView.findViewById(R.id.treasure_money);

        views.daoTime = (TextView) headerView.findViewById(R.id.dao_time);

        views.tipsLayout = (LinearLayout) headerView.findViewById(R.id.treasure_tips_layout);
        views.daoLayout = (LinearLayout) headerView.findViewById(R.id.dao_layout);

        views.userImage = (CircleImageView) headerView.findViewById(R.id.treasure_user_images);


        // The blocking dialog covers the first load; showTreasure or onError dismisses it.
        loadingDialog.showLoading(null, false);
        loadTreasure(true);

        TextView textView = new TextView(this);
        textView.setText("我参与的");
        textView.setTextSize(16);
        textView.setTextColor(Color.WHITE);
        // Adds a title-bar item that opens acUserTreasure.
        StatusBarUtils.addRightView(this, textView);

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(acTreasure.this, acUserTreasure.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Posts the getTreasure request for the current offset. The request carries the token, a
     * timestamp code, a random 32-character sign and a ticket. The ticket is CommonUtils.hash of
     * the action name, offset, token, code, sign and the user from funna, joined in that order, so
     * changing any of these values or their order changes the ticket.
     */
    private void loadTreasure(final boolean reset) {

        if (reset) {
            pageOffset = 0;
        }

        String token = application.token;
        String code = Long.toString(CommonUtils.getTimestamp());
        String sign = CommonUtils.randomString(false, 32);
        String ticket = CommonUtils.hash("getTreasure" + pageOffset + token + code + sign + userHelper.getUser(this));

        // Set before sending; showTreasure clears it on success and onError clears it directly.
        loading = true;

        OkGo.<String>post(application.apiUrl + "myuser.php")
                .params("id", "getTreasure")
                .params("end", pageOffset)
                .params("token", token)
                .params("code", code)
                .params("sign", sign)
                .params("ticket", ticket)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        listView.hideLoadingView();
                        showTreasure(response.body().toString(), reset);
                    }

                    @Override
                    public void onError(Response<String> response) {
                        loading = false;
                        loadingDialog.dismiss();
                        showError("打开福利失败，请检查网络连接(" + response.code() + ")");
                    }
                });

        // Runs as soon as the request is queued, not after the reply, so an old error panel is
        // hidden while the load runs.
        errorLayout.setVisibility(View.GONE);
    }

    private void showTreasure(String result, final boolean reset) {
        loading = false;
        loadingDialog.dismiss();

        Entity.getTreasure entity;

        // A body Gson cannot parse shows a generic error; a reply with msg false shows the
        // server's own content text.
        try {
            entity = gson.fromJson(result, Entity.getTreasure.class);
        } catch (Exception e) {
            showError("打开福利失败，请刷新重试");
            return;
        }

        if (!entity.msg) {
            showError(entity.content);
            return;
        }

        // Stored for the join button: the id, head counts and cost feed TreasureAddDialog.
        treasureId = entity.tid;

        currentPeople = entity.current_people;
        totalPeople = entity.people;

        money = entity.money;

        views.title.setText(CommonUtils.fromHtml(this, entity.name));

        views.content.setText("人满即开，当前进度：" + entity.current_people + "/" + entity.people + "。参与1次需要" + entity.money + "积分");

        costText.setText("参与1次需要" + entity.money + "积分");

        if (entity.u_people < 1) {
            joinedText.setText("你还未参与本期的宝箱");
        } else {
            joinedText.setText("您本期已参与" + entity.u_people + "次");
        }

        // The header image is loaded only on the first reply; later reloads keep it.
        if (firstLoad) {
            if (!doingImages.equals("")) {
                Glide.with(getApplicationContext()).load(doingImages).error(R.mipmap.ic_images_error).placeholder(R.mipmap.ic_images_load).into(views.image);
            } else {
                Glide.with(getApplicationContext()).load(entity.images).error(R.mipmap.ic_images_error).placeholder(R.mipmap.ic_images_load).into(views.image);
            }
        }

        firstLoad = false;

        // opener 1 means the round has been drawn. The page shows the winner, clears the list and
        // counts down toTime seconds to the next round, then returns before the participant and
        // button logic.
        if (entity.opener == 1) {
            nextTreasureId = entity.toTid;
            remainingSeconds = entity.toTime;

            views.tipsLayout.setVisibility(View.VISIBLE);
            views.daoLayout.setVisibility(View.VISIBLE);

            views.username.setText(entity.winner.username);
            views.money.setText("获得" + entity.treasure_money + "积分宝箱");

            adapter.clear();
            adapter.notifyDataSetInvalidated();

            Glide.with(getApplicationContext()).load(entity.winner.userImages).error(R.mipmap.ic_user_mr).into(views.userImage);

            // Any earlier timer is stopped first, because every timer decrements the same
            // remainingSeconds field and two running timers would lower it twice per second.
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }

            // Ticks every second for toTime seconds; onFinish reloads from offset 0 to pick up the
            // new round.
            countDownTimer = new CountDownTimer(entity.toTime * 1000, 1000) {
                @Override
                public void onTick(long l) {
                    remainingSeconds = remainingSeconds - 1;
                    views.daoTime.setText(formatCountdown(remainingSeconds));
                }

                @Override
                public void onFinish() {
                    views.daoTime.setText("准备开启...");
                    loadTreasure(true);
                }
            };

            countDownTimer.start();

            treasureButton.setEnabled(false);
            treasureButton.setText("等待下一期");

            rootLayout.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.GONE);
            return;
        }

        // On a reset the list is replaced and any countdown and draw panels are removed; on
        // load-more the new entries are appended.
        if (reset) {
            adapter.clear();
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            views.tipsLayout.setVisibility(View.GONE);
            views.daoLayout.setVisibility(View.GONE);
        }

        for (int i = 0; i < entity.people_data.size(); i++) {
            adapter.addTreasure(entity.people_data.get(i));
        }

        adapter.notifyDataSetChanged();

        // A full round cannot be joined until it is drawn; otherwise the label depends on whether
        // the user has joined at least once.
        if (entity.current_people >= entity.people) {

            treasureButton.setEnabled(false);
            treasureButton.setText("等待开奖");

        } else {

            treasureButton.setEnabled(true);

            if (entity.u_people < 1) {
                treasureButton.setText("立即参与");
            } else {
                treasureButton.setText("继续参与");
            }
        }

        rootLayout.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.exit_layout:
                finish();
                break;
            case R.id.error_refresh:
                loadingDialog.showLoading(null, false);
                loadTreasure(true);
                break;
            case R.id.treasure_button:

                // Users who are not logged in are sent to the login screen instead of the join
                // dialog.
                if (!application.login) {
                    application.MToast(this, "老铁，请先验证账号");
                    Intent intent = new Intent();
                    intent.setClass(this, acKwaiLogin.class);
                    startActivity(intent);
                    return;
                }

                // The dialog gets the places left, the cost per entry and the round id; for
                // example, 100 places with 37 taken gives 63. A successful join reloads from
                // offset 0.
                new TreasureAddDialog(this, totalPeople - currentPeople, money, treasureId).setListener(new TreasureAddDialog.OnSuccessListener() {
                    @Override
                    public void onSuccess() {
                        loadTreasure(true);
                    }
                }).show();

                break;
        }
    }

    @Override
    public void onLoadMore() {
        // The offset is raised before the call, and reset false makes showTreasure append entries
        // rather than clear the list.
        pageOffset += 30;
        loadTreasure(false);
    }

    @Override
    public void onListScrolled() {

    }

    /**
     * Splits seconds into hours, minutes and seconds with integer division, so Math.floor changes
     * nothing, and pads each part below 10 with a zero: 3725 gives 01:02:05. Hours are not wrapped
     * at 24, so 90000 gives 25:00:00.
     */
    private String formatCountdown(int seconds) {
        DecimalFormat decimalFormat = new DecimalFormat("##.##");

        double hours = Math.floor(seconds / 3600);
        double minutes = Math.floor(seconds / 60 % 60);
        double secs = Math.floor(seconds % 60);

        String hourText = decimalFormat.format(hours);
        String minText = decimalFormat.format(minutes);
        String secText = decimalFormat.format(secs);

        if (hours < 10) {
            hourText = "0" + decimalFormat.format(hours);
        }

        if (minutes < 10) {
            minText = "0" + decimalFormat.format(minutes);
        }

        if (secs < 10) {
            secText = "0" + decimalFormat.format(secs);
        }

        return hourText + ":" + minText + ":" + secText;
    }

    /**
     * Swaps the page for the error panel and renders the refresh link as underlined blue HTML.
     */
    private void showError(String error) {
        errorText.setText(error);
        errorLayout.setVisibility(View.VISIBLE);
        rootLayout.setVisibility(View.GONE);

        errorRefresh.setText(CommonUtils.fromHtml(this, "<u><font color=#039BE5>刷新试试</font></u>"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismisses the loading dialog when the page stops, so it is not left on screen.
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the countdown so its onFinish cannot start a reload after the page is destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Holds the header's views, looked up once from headerView in initViews.
     */
    private class TreasureViews {
        ImageView image;
        TextView title, content, username, money, daoTime;

        LinearLayout tipsLayout, daoLayout;

        CircleImageView userImage;
    }
}

/*
 * Shows a referral reward screen: a list of money records under a header with daily, monthly and
 * total registration and reward figures, a notice banner, and buttons for withdrawal, sharing and
 * statistics. onCreate builds the views, then initViews starts two signed POST requests, one for
 * the page data at offset end and one for a short share link. Their callbacks parse JSON with Gson
 * and fill the header, the adapter and share_short_url. The flags refresh, isInited and isClose,
 * the offset end and the cached figures are shared by the callbacks, onResume, onLoadMore and
 * onClick. Share actions read share_short_url, so they send the long jump link until the
 * short-link request succeeds.
 */
package com.zenvoza.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zenvoza.R;
import com.zenvoza.adapter.ProxyDetailsAdapter;
import com.zenvoza.entity.Entity;
import com.zenvoza.utils.StatusBarUtils;
import com.zenvoza.utils.application;
import com.zenvoza.utils.funna;
import com.zenvoza.view.ExchangeTypeDialog;
import com.zenvoza.view.LoadingDialog;
import com.zenvoza.view.MessageDialogBuilder;
import com.zenvoza.view.ShareDialog;
import com.zenvoza.view.footerListView;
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
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * All click handling and the list's load-more and scroll callbacks come into this one object, so
 * they all read and change the same fields.
 */
public class acDailiDetails extends Activity implements View.OnClickListener, com.zenvoza.view.footerListView.OnLoadMoreListener {
    private LinearLayout statusRoot, exitLayout;
    private footerListView lv_list;
    private View mHeaderView;
    private LoadingDialog dialog;
    private ProxyDetailsAdapter adapter;

    /**
     * Its getUser result is the last part of every request ticket's hash input, so each request
     * builder calls it.
     */
    private funna mFunna = new funna();
    private Gson gson = new Gson();
    private Button y_btn, t_btn, countButton;
    private TextView tixianText;
    /**
     * Row offset sent as the end parameter of getDailiContent and included in that request's
     * ticket; 0 asks for the first page.
     */
    private int end = 0;
    /**
     * Withdrawal pages, chosen by the index the exchange dialog reports, so only indices 0 and 1
     * map to an entry. The token is joined in when the activity instance is built, so a later
     * change to application.token does not reach these strings.
     */
    private String[] urls = {
            "html/proxy/money.html?token=" + application.token,
            "html/proxy/rmb.html?token=" + application.token
    };

    /**
     * When true, the next successful page load clears the adapter before adding rows, so the list
     * is replaced instead of extended. showDailiContent sets it back to false after each
     * successful load.
     */
    private boolean refresh = false;
    /**
     * Stays false until a page or activation response arrives. Until then onResume skips its
     * reload, so the first resume does not repeat the request that initViews already started.
     */
    private boolean isInited = false;
    /**
     * Server percentages kept as strings; the item8 click parses both as integers to decide
     * whether activation is offered.
     */
    private String dailiProp = "";
    private String dailiProp2 = "";
    private String spread2Num = "";
    /**
     * Link sent by every share action. initViews first sets a long jump link or the cached short
     * link, and refreshShortUrlDetails replaces it when the server returns a short one.
     */
    private String share_short_url = "";
    /**
     * Set only by the banner's close button and never reset, so reloads during this activity's
     * life do not show the notice banner again.
     */
    private boolean isClose = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_daili_details);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Runs right after setContentView because it looks up R.id.status2 in the inflated layout
        // to push it below the status bar.
        applyStatusBarPadding(this, true);

        StatusBarUtils.setActivityTitle(this, "拉新激励计划");
        findViewById(R.id.exit_layout).setOnClickListener(this);

        dialog = new LoadingDialog(this, 0.0f);
        lv_list = (footerListView) findViewById(R.id.listview);
        statusRoot = (LinearLayout) findViewById(R.id.status_root);
        exitLayout = (LinearLayout) findViewById(R.id.exit_layout);
        t_btn = (Button) findViewById(R.id.t_btn);
        y_btn = (Button) findViewById(R.id.y_btn);
        countButton = (Button) findViewById(R.id.count);
        tixianText = (TextView) findViewById(R.id.tixian);

        // initViews must follow the lookups above because it attaches listeners to those fields
        // and uses dialog at once.
        initViews();
        initStatusBar();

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

        // Resumes that happen before the first response arrives do nothing, which leaves the page
        // to the request that initViews started.
        if (!isInited) {
            return;
        }

        // A later resume starts again from the first page, with refresh set so the old rows are
        // cleared instead of duplicated.
        end = 0;
        refresh = true;
        loaddailidata();
        // loaddailidata opens no dialog, so this dismissal only closes a loading dialog that a
        // WeChat share left open while the user was in the other app.
        if (dialog != null) {
            dialog.dismiss();
        }

    }

    private void initStatusBar() {
        // The spacer view gets the status bar's height only when the status bar is translucent;
        // otherwise it keeps its layout height.
        if (com.common.utils.CommonUtils.isTranslucentStatus(this)) {
            View barView = findViewById(R.id.bar_view);

            LinearLayout.LayoutParams barParams = (LinearLayout.LayoutParams) barView.getLayoutParams();
            barParams.height = StatusBarUtils.getStatusBarHeight(this);
            barView.setLayoutParams(barParams);
        }
    }

    private void initViews() {

        // The loading dialog stays up until showDailiContent or the page request's error callback
        // dismisses it.
        dialog.showLoading(null, true);

        exitLayout.setOnClickListener(this);
        this.tixianText.setOnClickListener(this);
        this.headerViews = new HeaderViews();
        this.mHeaderView = getLayoutInflater().inflate(R.layout.layout_daili_details_topview, null);

        this.headerViews.dayRegs = (TextView) mHeaderView.findViewById(R.id.day_regs);
        this.headerViews.dayMoney = (TextView) mHeaderView.findViewById(R.id.day_money);
        this.headerViews.moonRegs = (TextView) mHeaderView.findViewById(R.id.moon_regs);
        this.headerViews.moonMoney = (TextView) mHeaderView.findViewById(R.id.moon_money);
        this.headerViews.item3Text = (TextView) mHeaderView.findViewById(R.id.item3_text);
        this.headerViews.item4Text = (TextView) mHeaderView.findViewById(R.id.item4_text);
        this.headerViews.item3Layout = (LinearLayout) mHeaderView.findViewById(R.id.item3);
        this.headerViews.item4Layout = (LinearLayout) mHeaderView.findViewById(R.id.item4);
        this.headerViews.item6Layout = (LinearLayout) mHeaderView.findViewById(R.id.item6);
        this.headerViews.item7Layout = (LinearLayout) mHeaderView.findViewById(R.id.item7);
        this.headerViews.item8Layout = (LinearLayout) mHeaderView.findViewById(R.id.item8);
        this.headerViews.money = (TextView) mHeaderView.findViewById(R.id.money);
        this.headerViews.prop = (TextView) mHeaderView.findViewById(R.id.prop);
        this.headerViews.propBonus = (TextView) mHeaderView.findViewById(R.id.prop_b);
        this.headerViews.regsBonus = (TextView) mHeaderView.findViewById(R.id.regs_b);
        this.headerViews.dailiNotice = (TextView) mHeaderView.findViewById(R.id.daili_gg);
        this.headerViews.dailiNoticeLayout = (LinearLayout) mHeaderView.findViewById(R.id.daili_gg_layout);
        this.headerViews.closeButton = (ImageView) mHeaderView.findViewById(R.id.close);
        this.headerViews.dailiNotice.setMovementMethod(LinkMovementMethod.getInstance());

        this.headerViews.item3Layout.setOnClickListener(this);
        this.headerViews.item4Layout.setOnClickListener(this);
        this.headerViews.item6Layout.setOnClickListener(this);
        this.headerViews.item7Layout.setOnClickListener(this);
        this.headerViews.item8Layout.setOnClickListener(this);
        this.headerViews.closeButton.setOnClickListener(this);

        t_btn.setOnClickListener(this);
        y_btn.setOnClickListener(this);
        countButton.setOnClickListener(this);

        adapter = new ProxyDetailsAdapter(this);

        this.lv_list.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The header is a list row, so it scrolls with the records, and onListScrolled reads its
        // top offset.
        this.lv_list.addHeaderView(this.mHeaderView);
        this.lv_list.setLoadingView(R.layout.layout_list_footer);
        this.lv_list.setAdapter(adapter);
        this.lv_list.setListener(this);

        dialog.showLoading(null, true);

        // Without a cached short link, a random spread entry's URL plus the user id is wrapped in
        // the jump page's u parameter. For example, a target x/p and user 7 become u=x%2Fp%3Fi%3D7
        // after URL encoding.
        if (application.daili_short_url.equals("")) {
            final int rand = com.common.utils.CommonUtils.randomInt(0, application.spread.size() - 1);
            try {
                this.share_short_url = application.apiUrl + "html/jump_v2.php?u=" + URLEncoder.encode(application.spread.get(rand).url + "?i=" + application.userid, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // If UTF-8 encoding fails, the same link is built without encoding, so its slash,
                // question mark and equals sign go into the query unescaped.
                this.share_short_url = application.apiUrl + "html/jump_v2.php?u=" + application.spread.get(rand).url + "?i=" + application.userid;
            }
        } else {
            this.share_short_url = application.daili_short_url;
        }

        // The two requests run side by side. requestShortUrl must come after the link above is
        // set, because it sends share_short_url as the url to shorten.
        loaddailidata();
        requestShortUrl();
    }

    private void showNotice() {
        // A notice id that differs from the last one seen opens the notice once as a dialog. The
        // server id is then saved, so the same notice does not pop up on later loads or later
        // launches.
        if (application.daili_gg_id != application.ser_daili_gg_id) {
            new MessageDialogBuilder(acDailiDetails.this)
                    .setTitle("代理公告")
                    .setGravityMode(1)
                    .setSpannedContent(com.common.utils.CommonUtils.fromHtml(acDailiDetails.this, application.daili_gg_text))
                    .setConfirmText("我已了解")
                    .setListener(new MessageDialogBuilder.OnButtonClickListener() {
                        @Override
                        public void onButtonClick(int index, AlertDialog dialog) {
                            dialog.dismiss();
                        }
                    })
                    .showDialog();
            application.daili_gg_id = application.ser_daili_gg_id;
            application.SavePrivateData(this);
        }

        // Separately from the dialog, the banner in the header shows any notice text longer than
        // one character, unless the user closed it during this activity's life.
        if (application.daili_gg_text.length() > 1 && !isClose) {
            this.headerViews.dailiNoticeLayout.setVisibility(View.VISIBLE);
            this.headerViews.dailiNotice.setText(com.common.utils.CommonUtils.fromHtml(this, application.daili_gg_text));
        }
    }

    private void requestShortUrl() {
        // A short link cached earlier by any instance is used directly and no request is sent.
        if (!application.daili_short_url.equals("")) {
            this.share_short_url = application.daili_short_url;
            return;
        }
        String token = application.token;
        String code = Long.toString(com.common.utils.CommonUtils.getTimestamp());
        String sign = com.common.utils.CommonUtils.randomString(false, 32);
        // The ticket hashes the action name, the long link, token, timestamp, random sign and user
        // value in that order; these are the same values sent as parameters.
        String ticket = com.common.utils.CommonUtils.hash("getShortUrl" + this.share_short_url + token + code + sign + this.mFunna.getUser(this));
        com.lzy.okgo.OkGo.<String>post(application.apiUrl + "myuser.php")
                .params("id", "getShortUrl", new boolean[0])
                .params("url", this.share_short_url, new boolean[0])
                .params("token", token, new boolean[0])
                .params("code", code, new boolean[0])
                .params("sign", sign, new boolean[0])
                .params("ticket", ticket, new boolean[0])
                .execute(new com.lzy.okgo.callback.StringCallback() {
                    // On failure nothing changes, so share_short_url stays the long jump link and
                    // the share actions send that.
                    @Override
                    public void onError(com.lzy.okgo.model.Response<String> httpResponse) {

                    }

                    @Override
                    public void onSuccess(com.lzy.okgo.model.Response<String> httpResponse) {
                        refreshShortUrlDetails(httpResponse.body().toString());
                    }


                });
    }

    private void refreshShortUrlDetails(String json) {
        Entity.message mMessages;

        try {
            // Unparsable JSON, a null result or msg false all return quietly and keep the long
            // link.
            mMessages = gson.fromJson(json, Entity.message.class);
        } catch (Exception e) {
            return;
        }

        if (null == mMessages) {
            return;
        }

        if (!mMessages.msg) {
            return;
        }

        // Storing the link in application state makes requestShortUrl and initViews skip the
        // request for later instances too.
        application.daili_short_url = mMessages.content;
        this.share_short_url = mMessages.content;

    }

    private void loaddailidata() {
        String token = application.token;
        String code = Long.toString(com.common.utils.CommonUtils.getTimestamp());
        String sign = com.common.utils.CommonUtils.randomString(false, 32);
        // The offset end is part of the hash input, so each page request has its own ticket.
        String ticket = com.common.utils.CommonUtils.hash("getDailiContent" + end + token + code + sign + this.mFunna.getUser(this));
        com.lzy.okgo.OkGo.<String>post(application.apiUrl + "listapi.php")
                .params("id", "getDailiContent", new boolean[0])
                .params("end", end, new boolean[0])
                .params("token", token, new boolean[0])
                .params("code", code, new boolean[0])
                .params("sign", sign, new boolean[0])
                .params("ticket", ticket, new boolean[0])
                .execute(new com.lzy.okgo.callback.StringCallback() {
                    @Override
                    public void onError(com.lzy.okgo.model.Response<String> httpResponse) {
                        // A network failure dismisses the loading dialog and shows a message whose
                        // confirm button closes the activity.
                        dialog.dismiss();
                        showMessage("载入数据失败，请检查网络连接(" + httpResponse.code() + ")", true);
                    }

                    @Override
                    public void onSuccess(com.lzy.okgo.model.Response<String> httpResponse) {
                        // Hides the list footer's loading view before parsing, so a later
                        // load-more can show it again.
                        lv_list.hideLoadingView();
                        showDailiContent(httpResponse.body().toString());
                    }
                });
    }

    private void showDailiContent(String json) {

        dialog.dismiss();

        // Set before parsing, so even a failed parse lets later resumes start their own reloads.
        isInited = true;

        Entity.proxyDetails mproxyDetails;
        try {
            mproxyDetails = gson.fromJson(json, Entity.proxyDetails.class);
        } catch (Exception e) {
            // Parse failures, a null result and msg false each show a dialog whose confirmation
            // finishes the activity; msg false shows the server's content text.
            showMessage("获取服务器数据失败，请稍后再试\n" + json, true);
            return;
        }

        if (null == mproxyDetails) {
            showMessage("获取服务器数据失败-2，请稍后再试\n" + json, true);
            return;
        }
        if (!mproxyDetails.msg) {
            showMessage(mproxyDetails.content, true);
            return;
        }

        // Money strings are parsed as floats and shown with two decimals; for example "12.5"
        // becomes "12.50" and "3" becomes "3.00".
        DecimalFormat df = new DecimalFormat("0.00");
        // Month and total figures are kept in fields so the item3 and item4 clicks can swap the
        // shown value without another request.
        this.monthRegs = mproxyDetails.month_regs;
        this.allRegs = mproxyDetails.all_regs;
        this.dailiProp2 = mproxyDetails.daili_prop_2;
        this.spread2Num = mproxyDetails.spread2_b_num;
        this.monthMoney = df.format(Float.parseFloat(mproxyDetails.month_money));
        this.allMoney = df.format(Float.parseFloat(mproxyDetails.all_money));
        this.headerViews.dayRegs.setText(mproxyDetails.day_regs);
        this.headerViews.dayMoney.setText(df.format(Float.parseFloat(mproxyDetails.day_money)));
        this.headerViews.moonRegs.setText(this.monthRegs);
        this.headerViews.moonMoney.setText(this.monthMoney);
        this.headerViews.money.setText(df.format(Float.parseFloat(mproxyDetails.daili_money)));
        this.headerViews.prop.setText(mproxyDetails.daili_prop);
        this.headerViews.regsBonus.setText(this.spread2Num);
        this.headerViews.propBonus.setText(this.dailiProp2);
        this.dailiProp = mproxyDetails.daili_prop;
        // Kept in shared application state; the intent opened by the tixian click carries no
        // extras.
        application.daili_rmb_images = mproxyDetails.rmb_images;

        this.statusRoot.setVisibility(View.VISIBLE);

        // Only a reload (first page after resume or activation) clears rows; a load-more response
        // is appended after the rows already shown.
        if (refresh) {
            adapter.clear();
        }

        for (int i = 0; i < mproxyDetails.data.size(); i++) {
            // Positive amounts get the add icon; zero and negative amounts get the less icon.
            // Amounts are shown with Float.toString, so 3 appears as "3.0".
            if (mproxyDetails.data.get(i).money > 0) {
                adapter.addItem(R.mipmap.ic_daili_listview_add,
                        mproxyDetails.data.get(i).title,
                        Float.toString(mproxyDetails.data.get(i).money),
                        mproxyDetails.data.get(i).content,
                        1,
                        mproxyDetails.data.get(i).time);
            } else {
                adapter.addItem(R.mipmap.ic_daili_listview_less,
                        mproxyDetails.data.get(i).title,
                        Float.toString(mproxyDetails.data.get(i).money),
                        mproxyDetails.data.get(i).content,
                        1,
                        mproxyDetails.data.get(i).time);

            }
        }

        adapter.notifyDataSetChanged();

        refresh = false;

        // Runs after every successful load, so the notice check repeats on each reload and on each
        // load-more page.
        showNotice();

    }

    /**
     * Holds the header's views, filled once in initViews.
     */
    private HeaderViews headerViews;
    /**
     * Month and total figures from the last load, stored as shown; the money ones are already
     * formatted with two decimals.
     */
    private String allRegs, allMoney, monthRegs, monthMoney;

    /**
     * Holder for the views inside the inflated list header, so they are looked up once instead of
     * on each update.
     */
    private class HeaderViews {
        TextView dayRegs, dayMoney, moonRegs, moonMoney,
                item3Text, item4Text,
                money, prop,
                regsBonus, propBonus,
                dailiNotice;

        LinearLayout item3Layout, item4Layout,
                item6Layout, item7Layout, item8Layout, dailiNoticeLayout;

        ImageView closeButton;
    }

    /**
     * Asks the server to turn on the second-level reward. The ticket hashes the action name,
     * token, timestamp, sign and user value with no offset. The caller has already shown the
     * loading dialog, which both callbacks close.
     */
    private void activateSecondary() {
        String token = application.token;
        String code = Long.toString(com.common.utils.CommonUtils.getTimestamp());
        String sign = com.common.utils.CommonUtils.randomString(false, 32);
        String ticket = com.common.utils.CommonUtils.hash("activationSecondary" + token + code + sign + this.mFunna.getUser(this));
        com.lzy.okgo.OkGo.<String>post(application.apiUrl + "listapi.php")
                .params("id", "activationSecondary", new boolean[0])
                .params("token", token, new boolean[0])
                .params("code", code, new boolean[0])
                .params("sign", sign, new boolean[0])
                .params("ticket", ticket, new boolean[0])
                .execute(new com.lzy.okgo.callback.StringCallback() {
                    @Override
                    public void onError(com.lzy.okgo.model.Response<String> httpResponse) {
                        // Unlike a failed page load, this error keeps the activity open.
                        dialog.dismiss();
                        showMessage("激活失败，请检查网络连接(" + httpResponse.code() + ")", true);
                    }

                    @Override
                    public void onSuccess(com.lzy.okgo.model.Response<String> httpResponse) {
                        showActivationResult(httpResponse.body().toString());
                    }
                });
    }

    /**
     * Unlike list loading, errors here are shown without closing the activity. On success the list
     * is reloaded from its first page with refresh set, so its rows are replaced.
     */
    private void showActivationResult(String json) {

        dialog.dismiss();

        isInited = true;

        Entity.message mMessages;
        try {
            mMessages = gson.fromJson(json, Entity.message.class);
        } catch (Exception e) {
            showMessage("获取服务器数据失败，请稍后再试\n" + json, false);
            return;
        }

        if (null == mMessages) {
            showMessage("获取服务器数据失败-2，请稍后再试\n" + json, false);
            return;
        }

        if (!mMessages.msg) {
            showMessage(mMessages.content, false);
            return;
        }

        showMessage(mMessages.content, false);
        end = 0;
        refresh = true;
        loaddailidata();
    }


    @Override
    public void onClick(View v) {
        // Views are matched by id, so a header row and a layout button are handled the same way.
        switch (v.getId()) {
            case R.id.exit_layout:
                finish();
                break;
            case R.id.tixian:
                Intent rmbIntent = new Intent();
                rmbIntent.setClass(acDailiDetails.this, acDailiRmbImages.class);
                startActivity(rmbIntent);
                break;
            // Hides the banner and sets isClose, so showNotice will not make it visible again
            // while this activity lives.
            case R.id.close:
                this.headerViews.dailiNoticeLayout.setVisibility(View.GONE);
                isClose = true;
                break;
            case R.id.t_btn:
                // The selected index picks the withdrawal page from urls, which opens in the web
                // activity with an empty title.
                new ExchangeTypeDialog(acDailiDetails.this)
                        .setTitle("佣金提取")
                        .setListener(new ExchangeTypeDialog.ExchangeTypeListener() {
                            @Override
                            public void onItemSelected(int index, ExchangeTypeDialog exchangeTypeDialog) {
                                exchangeTypeDialog.dismiss();
                                Intent intent = new Intent();
                                intent.setClass(acDailiDetails.this, acWeb.class);
                                intent.putExtra("url", application.apiUrl + urls[index]);
                                intent.putExtra("title", "");
                                startActivity(intent);
                            }
                        }).show();
                break;
            case R.id.y_btn:
                // Share choices 0 to 4 map to WeChat chat, WeChat moments, QQ, Qzone and copying
                // the link; any other index does nothing.
                new ShareDialog(acDailiDetails.this).setListener(new ShareDialog.ShareListener() {
                    @Override
                    public void onItemSelected(int index, ShareDialog shareDialog) {
                        shareDialog.dismiss();
                        switch (index) {
                            case 0:
                                shareToWeChat();
                                break;
                            case 1:
                                shareToMoments();
                                break;
                            case 2:
                                shareToQQ();
                                break;
                            case 3:
                                shareToQzone();
                                break;
                            case 4:
                                copyPromoLink();
                                break;
                            default:
                                break;
                        }
                    }
                }).show();
                break;
            case R.id.count:
                Intent countIntent = new Intent();
                countIntent.setClass(acDailiDetails.this, acDailiCount.class);
                startActivity(countIntent);
                break;
            case R.id.item3:
                // The label text itself is the toggle state: if it shows the total label, the row
                // switches back to the monthly label and value, otherwise to the total ones. Both
                // labels are compared against exact strings, so a changed label in the layout
                // would break the switch.
                if (this.headerViews.item3Text.getText().equals("总拉新")) {
                    this.headerViews.item3Text.setText("本月拉新");
                    this.headerViews.moonRegs.setText(this.monthRegs);
                } else {
                    this.headerViews.item3Text.setText("总拉新");
                    this.headerViews.moonRegs.setText(this.allRegs);
                }
                break;
            case R.id.item4:
                // Same label-driven toggle as item3, for the reward amounts instead of the
                // registration counts.
                if (this.headerViews.item4Text.getText().equals("总奖励")) {
                    this.headerViews.item4Text.setText("本月奖励");
                    this.headerViews.moonMoney.setText(this.monthMoney);
                } else {
                    this.headerViews.item4Text.setText("总奖励");
                    this.headerViews.moonMoney.setText(this.allMoney);
                }
                break;
            case R.id.item7:
                showMessage("你下级推广过来的下级，即成为你的二级用户。二级用户充值时，你将获得一定比例的奖励", false);
                break;
            case R.id.item8:
                // The activation dialog opens only when the first-level share is above 40 and the
                // second-level share is 0. For example "50" with "0" opens it, while "40" with "0"
                // or "50" with "5" does nothing.
                if (Integer.parseInt(this.dailiProp) > 40 && Integer.parseInt(this.dailiProp2) == 0) {
                    MessageDialogBuilder builder = new MessageDialogBuilder(acDailiDetails.this);
                    builder.setTitle("激活二级奖励");
                    builder.setContent("激活后你可以获得5%的二级分成奖励。你的一级分成将会降低到40%，是否激活？");
                    builder.setCancelText("取消");
                    builder.setConfirmText("确认激活");
                    builder.setListener(new MessageDialogBuilder.OnButtonClickListener() {
                        @Override
                        public void onButtonClick(int index, AlertDialog dialog) {
                            // The parameter named dialog hides the loading-dialog field, so the
                            // field is reached through acDailiDetails.this. Index 1 starts the
                            // request; any button dismisses the confirm dialog.
                            if (index == 1) {
                                acDailiDetails.this.dialog.showLoading(null, true);
                                activateSecondary();
                            }
                            dialog.dismiss();
                        }
                    });
                    builder.showDialog();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoadMore() {
        // Each load-more moves the offset by 30: 0, then 30, then 60. onResume and a successful
        // activation set it back to 0.
        end += 30;
        loaddailidata();
    }

    @Override
    public void onListScrolled() {
        // Once the header has scrolled at least 450 pixels off the top, the status area gets a
        // solid background; resource 0 removes it again when scrolled back.
        if (Math.abs(mHeaderView.getTop()) >= 450) {
            statusRoot.setBackgroundResource(R.drawable.bg_status);
        } else {
            statusRoot.setBackgroundResource(0);
        }

    }

    /**
     * setFinish decides whether confirming also closes the activity; load failures pass true, and
     * activation results and info texts pass false.
     */
    private void showMessage(String message, final boolean setFinish) {
        new MessageDialogBuilder(acDailiDetails.this)
                .setTitle("提示")
                .setContent(message)
                .setConfirmText("确定")
                .setListener(new MessageDialogBuilder.OnButtonClickListener() {
                    @Override
                    public void onButtonClick(int index, AlertDialog dialog) {
                        dialog.dismiss();
                        if (setFinish) {
                            finish();
                        }
                    }
                })
                .showDialog();
    }

    /**
     * Shares share_short_url to a WeChat chat. The title and description come from one random
     * spread entry, and the thumbnail is the launcher icon scaled to 120 by 120 pixels.
     */
    public void shareToWeChat() {
        int rand = com.common.utils.CommonUtils.randomInt(0, application.spread.size() - 1);

        String url = this.share_short_url;

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = application.spread.get(rand).title;
        msg.description = application.spread.get(rand).description;
        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, 120, 120, true);
        msg.thumbData = this.compressThumb(thumbBmp, true);
        // The scaled copy is recycled inside compressThumb and the decoded original here, once its
        // bytes are in msg.thumbData.
        thumb.recycle();

        SendMessageToWX.Req req = new SendMessageToWX.Req();

        req.transaction = "wechat_share";
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        application.wxapi.sendReq(req);
        // The loading dialog opens after the request is sent; onResume, onStop or the dialog's own
        // handling closes it.
        dialog.showLoading(null, true);
    }

    /**
     * Same as shareToWeChat except that the scene is the moments timeline instead of a chat.
     */
    public void shareToMoments() {
        final int rand = com.common.utils.CommonUtils.randomInt(0, application.spread.size() - 1);

        String url = this.share_short_url;

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = application.spread.get(rand).title;
        msg.description = application.spread.get(rand).description;
        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, 120, 120, true);

        msg.thumbData = this.compressThumb(thumbBmp, true);
        thumb.recycle();

        SendMessageToWX.Req req = new SendMessageToWX.Req();

        req.transaction = "wechat_share";
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        application.wxapi.sendReq(req);
        dialog.showLoading(null, true);
    }

    /**
     * Sends title, summary, link and the entry's image URL from one random spread entry to the QQ
     * SDK; shareListener receives the result.
     */
    public void shareToQQ() {
        final int rand = com.common.utils.CommonUtils.randomInt(0, application.spread.size() - 1);

        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", application.spread.get(rand).title);
        params.putString("summary", application.spread.get(rand).description);
        params.putString("targetUrl", this.share_short_url);
        params.putString("imageUrl", application.spread.get(rand).images);
        params.putString("appName", "红人阁");
        params.putInt("cflag", 2);
        application.mTencent.shareToQQ(this, params, shareListener);
    }

    public void shareToQzone() {
        final int rand = com.common.utils.CommonUtils.randomInt(0, application.spread.size() - 1);

        // Same fields as shareToQQ, except that the image goes in as a one-item list, which is the
        // form used under the imageUrl key here.
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", application.spread.get(rand).title);
        params.putString("summary", application.spread.get(rand).description);
        params.putString("targetUrl", this.share_short_url);
        ArrayList<String> imageUrls = new ArrayList<>();
        imageUrls.add(application.spread.get(rand).images);
        params.putStringArrayList("imageUrl", imageUrls);
        application.mTencent.shareToQzone(this, params, shareListener);
    }

    /**
     * Picks a random share_data entry instead of a spread entry and builds
     * "title，description：link", so the copied text always ends with the current share link.
     */
    public void copyPromoLink() {
        int rand = com.common.utils.CommonUtils.randomInt(0, application.share_data.size() - 1);

        String url = this.share_short_url;
        String text = application.share_data.get(rand).title + "，" + application.share_data.get(rand).description + "：" + url;

        com.common.utils.CommonUtils.copyToClipboard(this, text);
        application.MToast(this, "复制专属推广链接成功");
    }


    /**
     * Encodes the bitmap as PNG into a byte array for the share thumbnail. PNG is lossless, so the
     * quality value 100 has no effect. When isRecycle is true the source bitmap cannot be used
     * afterwards.
     */
    private byte[] compressThumb(Bitmap sourceBitmap, boolean isRecycle) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        sourceBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        if (isRecycle) {
            sourceBitmap.recycle();
        }
        byte[] result = baos.toByteArray();
        try {
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes any loading dialog still open when the screen is left, such as one shown before a
        // share switched to the other app.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * From KitKat on, makes the status and navigation bars translucent. With isMargin set, it
     * gives the status2 layout 10 pixels of side padding and a top margin equal to the status bar
     * height, so its content starts below the bar. Older versions leave the window unchanged.
     */
    public static void applyStatusBarPadding(Activity activity, boolean isMargin) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

            if (isMargin) {
                LinearLayout linearLayout = (LinearLayout) activity.findViewById(R.id.status2);
                linearLayout.setPadding(10, 0, 10, 0);
                // The new LayoutParams copy the width and height from the current ones before the
                // margin is set.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(linearLayout.getLayoutParams());
                lp.setMargins(0, StatusBarUtils.getStatusBarHeight(activity), 0, 0);
                linearLayout.setLayoutParams(lp);
            }
        }
    }

    /**
     * Any outcome of a QQ or Qzone share, whether cancel, error or completion, just closes the
     * loading dialog.
     */
    IUiListener shareListener = new IUiListener() {
        @Override
        public void onCancel() {
            dialog.dismiss();
        }

        @Override
        public void onError(UiError arg0) {
            dialog.dismiss();
        }

        @Override
        public void onComplete(Object arg0) {
            dialog.dismiss();
        }
    };
}

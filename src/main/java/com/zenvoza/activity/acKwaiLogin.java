/*
 * Runs an account verification screen: the user types an account number, the code resolves it to a
 * user id, asks the app server for a work to double-tap, opens that work in the external app, and
 * on return either logs in or, in bind mode, adds a secondary account. The id lookup is a fallback
 * chain: collect Set-Cookie values from the pay page, call its userInfo endpoint, then the
 * server's kwai_number action, then scrape a profile page. Each step moves to the next on error or
 * on certain result codes. The chain runs through asynchronous callbacks that share state in
 * fields (kwaiUser, accountNumber, sameCityUserId, photoId, verifyType, bindMode), and each signed
 * request reads those fields when it is sent. A successful login copies the response into static
 * fields of application and persists them.
 */
package com.zenvoza.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.install.sdk.listener.InstallListener;
import com.install.sdk.model.AppData;
import com.install.sdk.OpenInstall;
import com.google.gson.Gson;
import com.common.utils.CommonUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.HttpHeaders;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;
import com.zenvoza.R;
import com.zenvoza.entity.Entity;
import com.zenvoza.utils.DeviceInfo;
import com.zenvoza.utils.StatusBarUtils;
import com.zenvoza.utils.application;
import com.zenvoza.utils.funna;
import com.zenvoza.view.HistoryDialog;
import com.zenvoza.view.LoadingDialog;
import com.zenvoza.view.MessageDialogBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class acKwaiLogin extends Activity implements View.OnClickListener {

    /**
     * Its getUser(this) value is appended last to every ticket hash input in this class.
     */
    private funna userHelper = new funna();
    private Gson jsonParser = new Gson();

    /**
     * The resolved user id, sent as kwai_user. It is overwritten by each successful lookup, by a
     * history pick, or by the userId returned from the verification page.
     */
    private String kwaiUser;
    /**
     * The typed text with all spaces removed, sent as abc_user and shown in the step-two hint. A
     * history login sets it to "".
     */
    private String accountNumber;
    private EditText accountInput;

    private Button submitButton;
    private Button openAppButton;
    private TextView tutorialLink;
    private TextView historyLoginText;
    private TextView hintText;
    private TextView contentText;
    private LinearLayout step1Layout;
    private LinearLayout step2Layout;
    private LinearLayout faqLayout;

    /**
     * Set only after the external app was started without an exception. onResume consumes it, so
     * one trip out and back triggers exactly one submission.
     */
    private boolean returnedFromKwai = false;
    private String sameCityUserId;
    private String photoId;
    /**
     * Fixed headers for the userInfo call; fetchCookies replaces its Cookie entry before every
     * lookup.
     */
    private HttpHeaders payHeaders = new HttpHeaders();
    private HttpHeaders gifshowHeaders = new HttpHeaders();
    private LoadingDialog loadingDialog;
    /**
     * 1 for submissions after returning from the external app, 0 for history logins.
     * showRetryDialog resends with whichever value was used last.
     */
    private int verifyType = 1;
    /**
     * Read from the intent extra "small". When it is 1, every successful lookup goes to
     * requestSmallStatus and the final submission is requestAddSmall instead of sendLogin.
     */
    private int bindMode = 0;

    /**
     * deviceModel, systemInfo and deviceId are filled in init and sent with every login. installId
     * holds the raw install-attribution payload.
     */
    private String deviceId = "";
    private String deviceModel = "";
    private String systemInfo = "";
    private String installId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kwai_login);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        StatusBarUtils.setActivityTitle(this, "验证筷抙账号");
        StatusBarUtils.setTranslucentStatus(this, true);
        findViewById(R.id.exit_layout).setOnClickListener(this);
        submitButton = (Button) findViewById(R.id.button);
        openAppButton = (Button) findViewById(R.id.button2);
        accountInput = (EditText) findViewById(R.id.editText);
        tutorialLink = (TextView) findViewById(R.id.sb_faq);
        historyLoginText = (TextView) findViewById(R.id.kaiapp);
        hintText = (TextView) findViewById(R.id.bu2_textview);
        contentText = (TextView) findViewById(R.id.pl_content);
        step1Layout = (LinearLayout) findViewById(R.id.bu1);
        step2Layout = (LinearLayout) findViewById(R.id.bu2);
        faqLayout = (LinearLayout) findViewById(R.id.faq_layout);
        loadingDialog = new LoadingDialog(this);
        // init registers the click listeners on the views bound just above, so it must run after
        // the findViewById calls.
        init();
        // Reset to "" so that a history login, which skips the sameCity step, hashes and sends
        // empty p1/p2.
        sameCityUserId = "";
        photoId = "";
        // Attribution is requested only while spreadId is empty, so a spread id that is already
        // known is never replaced here. The callback arrives asynchronously and may land after a
        // login has already been sent.
        if (application.spreadId.equals("")) {
            OpenInstall.getInstall(new InstallListener() {
                @Override
                public void onInstallData(AppData appData) {
                    installId = appData.getData();
                    parseInstallData();
                }
            });
        }

    }

    /**
     * Parses the install payload into spreadId (field i) and shareId (field s), treating a null
     * field as "". Any parse exception clears both.
     */
    private void parseInstallData() {
        try {
            Entity.openInstall appInstall = jsonParser.fromJson(installId, Entity.openInstall.class);
            application.spreadId = appInstall.i == null ? "" : appInstall.i;
            application.shareId = appInstall.s == null ? "" : appInstall.s;
        } catch (Exception e) {
            application.spreadId = "";
            application.shareId = "";
        }
        // A spread id takes priority: when both are present, shareId is cleared. For example,
        // i="7" and s="3" leave spreadId "7" and shareId "".
        if (!application.spreadId.equals("")) application.shareId = "";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 8007 is the request code parseGifshowPage uses for the verification page. A returned
        // userId resumes the flow at the same branch a successful lookup takes.
        if (requestCode == 8007 && resultCode == RESULT_OK) {
            if (data != null && data.getStringExtra("userId") != null) {
                kwaiUser = data.getStringExtra("userId");
                if (bindMode == 1) {
                    requestSmallStatus(kwaiUser);
                } else {
                    requestSameCity("");
                }
            }
        }
    }

    public void init() {
        Intent intent = getIntent();
        submitButton.setOnClickListener(this);
        openAppButton.setOnClickListener(this);
        tutorialLink.setOnClickListener(this);
        historyLoginText.setOnClickListener(this);
        faqLayout.setOnClickListener(this);
        // In bind mode the history-login link is hidden and its listener removed, because a
        // history pick would log in instead of binding.
        if (intent != null) {
            bindMode = intent.getIntExtra("small", 0);
            if (bindMode == 1) {
                historyLoginText.setVisibility(View.GONE);
                historyLoginText.setOnClickListener(null);
                StatusBarUtils.setActivityTitle(this, "绑定其他筷抙号");
                accountInput.setHint("请输入当前在筷抙登陆的小号");
            }
        }
        tutorialLink.setText(CommonUtils.fromHtml(this, "<u><font color=#039BE5><b>不知道筷抙号的点这里看教程</b></font></u>"));
        historyLoginText.setText(CommonUtils.fromHtml(this, "<u><font color=#039BE5>历史账号快捷登录</font></u>"));
        // No Cookie header is set here; fetchCookies adds one before each userInfo call.
        payHeaders.put("Accept", "application/json, text/plain, */*");
        payHeaders.put("Accept-Language", "zh-CN,zh;q=0.9");
        payHeaders.put("Cache-Control", "no-cache");
        payHeaders.put("Connection", "keep-alive");
        payHeaders.put("Content-Type", "application/json;charset=utf-8");
        payHeaders.put("Host", "www.kuaishoupay.com");
        payHeaders.put("Origin", "https://www.kuaishoupay.com");
        payHeaders.put("Referer", "https://www.kuaishoupay.com/h5/pay");
        payHeaders.put("User-Agent", "Mozilla/5.0 (Linux; Android 4.4.2; Nexus 4 Build/KOT49H) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.114 Mobile Safari/537.36");
        gifshowHeaders.put("Accept", "*/*");
        gifshowHeaders.put("Accept-Language", "zh-CN,zh;q=0.8");
        gifshowHeaders.put("Connection", "keep-alive");
        gifshowHeaders.put("Cookie", "YOUR_COOKIE");
        gifshowHeaders.put("User-Agent", "Mozilla/5.0 (Linux; Android 4.4.2; Nexus 4 Build/KOT49H) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.114 Mobile Safari/537.36");
        // Produces "Brand(Model)". For example, brand "X" and model "Y" give "X(Y)".
        deviceModel = DeviceInfo.getBrand() + "(" + DeviceInfo.getModel() + ")";
        systemInfo = DeviceInfo.getSystemVersion();
        deviceId = CommonUtils.getDeviceId(this);
    }

    /**
     * Signs a login request by hashing "login" followed by the sent values in a fixed order, then
     * time, a 32-character random string and getUser. Any change to the parameters sent should be
     * mirrored in the ticket input.
     */
    public void sendLogin(final int type, String url) {
        String kwaiUserId = kwaiUser;
        String deviceUuid = CommonUtils.getUuid(this);
        String time = Long.toString(CommonUtils.getTimestamp());
        String rand = CommonUtils.randomString(false, 32);
        String ticket = CommonUtils.hash("login" + systemInfo + deviceModel + deviceId + kwaiUserId + accountNumber + type + deviceUuid + sameCityUserId + photoId + application.shareId + application.spreadId + application.channel + time + rand + userHelper.getUser(this));
        loadingDialog.showLoading("正在登录..", false);
        // A url shorter than 5 characters, including the "" every caller here passes, falls back
        // to myuser.php.
        if (url.length() < 5) {
            url = "myuser.php";
        }
        OkGo.<String>post(application.apiUrl + url).params("id", "login", new boolean[0]).params("kwai_user", kwaiUserId, new boolean[0]).params("abc_user", accountNumber, new boolean[0]).params("sys", systemInfo, new boolean[0]).params("mod", deviceModel, new boolean[0]).params("did", deviceId, new boolean[0]).params("shareid", application.shareId, new boolean[0]).params("spreadid", application.spreadId, new boolean[0]).params("verfiterType", type, new boolean[0]).params("uuid", deviceUuid, new boolean[0]).params("p1", sameCityUserId, new boolean[0]).params("p2", photoId, new boolean[0]).params("channel", application.channel, new boolean[0]).params("code", time, new boolean[0]).params("sign", rand, new boolean[0]).params("ticket", ticket, new boolean[0]).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> stringHttpResponse) {
                // A 302 delivered to onSuccess resends the login with "" and therefore to
                // myuser.php. The retry uses a fresh time, rand and ticket and shows the loading
                // dialog again.
                if (stringHttpResponse.code() == 302) {
                    sendLogin(type, "");
                } else {
                    handleLoginResult(stringHttpResponse.body().toString());
                }
            }

            @Override
            public void onError(Response<String> stringHttpResponse) {
                loadingDialog.dismiss();
                showMessage("网络不太好，请检查网络连接(" + stringHttpResponse.code() + ")", false, 2);
            }
        });
    }

    /**
     * Turns the login response into global session state. It always dismisses the loading dialog
     * first, so every exit path below leaves the screen usable.
     */
    public void handleLoginResult(String response) {
        loadingDialog.dismiss();
        boolean inHistory = false;
        Entity.login loginEntity;
        try {
            loginEntity = jsonParser.fromJson(response, Entity.login.class);
        } catch (Exception e) {
            Toast.makeText(this, "解析登录数据失败", Toast.LENGTH_SHORT).show();
            return;
        }
        // A success flag with no userid is treated as a parse failure, since userid feeds jumpUrl
        // below.
        if (loginEntity.msg && loginEntity.userid == null) {
            Toast.makeText(this, "解析登录数据失败-2", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!loginEntity.msg) {
            // Code 2 offers a retry that resends with the same verifyType; any other failure only
            // shows the server's content.
            if (loginEntity.code == 2) {
                showRetryDialog(loginEntity.content);
            } else {
                showMessage(loginEntity.content, false, 1);
            }
            return;
        }
        // kwaiuser comes from this activity's field, not from the response; every other value is
        // taken from the server.
        application.kwaiuser = kwaiUser;
        application.userid = loginEntity.userid;
        application.money = loginEntity.money;
        application.phone = loginEntity.phone;
        application.userPort = loginEntity.userPort;
        application.username = loginEntity.username;
        application.token = loginEntity.token;
        application.top_num = loginEntity.top_num;
        application.svip_exp = loginEntity.svip_exp;
        application.issc = loginEntity.issc;
        application.daili = loginEntity.daili;
        application.spread2_status = loginEntity.spread2_status;
        application.spread_num = loginEntity.spread_num;
        application.spread_money = loginEntity.spread_money;
        // The secondary-account list is replaced wholesale, and the selected secondary index is
        // reset to 0.
        application.small.clear();
        application.small.addAll(loginEntity.small);
        application.small_uid = 0;
        if (application.lishi_kwaiuser == null) {
            application.lishi_kwaiuser = new ArrayList<>();
        }
        // History entries are matched by kwaiuser. A new entry stores the account, avatar and
        // name, and an existing one is left unchanged.
        for (Entity.lishiKwaiData kwai_entity : application.lishi_kwaiuser) {
            if (kwai_entity.kwaiuser.equals(application.kwaiuser)) {
                inHistory = true;
                break;
            }
        }
        if (!inHistory) {
            Entity.lishiKwaiData newEntity = new Entity.lishiKwaiData();
            newEntity.kwaiuser = kwaiUser;
            newEntity.user_images = application.userPort;
            newEntity.username = application.username;
            application.lishi_kwaiuser.add(newEntity);
        }
        // replace changes kfqq only while it still contains the {token} placeholder. jumpUrl is
        // rebuilt from the app_str template on every login.
        application.kfqq = application.kfqq.replace("{token}", application.token);
        application.jumpUrl = application.app_str.jump_url.replace("{userid}", application.userid);
        // Data is saved before login is set to true and before the broadcast, so listeners of
        // LOGIN_SWITCH can read the stored session.
        application.SavePrivateData(this);
        application.login = true;
        application.MToast(this, "登录成功，" + application.username);
        sendBroadcast(new Intent("com.yaohuo.LOGIN_SWITCH"));
        finish();
    }

    /**
     * Submits the bind-mode request for the resolved user id, signed with the current session
     * token and the sameCity ids.
     */
    public void requestAddSmall() {
        String kwai_user_id = kwaiUser;
        String token = application.token;
        String deviceUuid = CommonUtils.getUuid(this);
        String time = Long.toString(CommonUtils.getTimestamp());
        String rand = CommonUtils.randomString(false, 32);
        String ticket = CommonUtils.hash("small" + kwai_user_id + token + deviceUuid + sameCityUserId + photoId + application.channel + time + rand + userHelper.getUser(this));
        loadingDialog.showLoading("正在添加..", false);
        OkGo.<String>post(application.apiUrl + "myuser.php").params("id", "small", new boolean[0]).params("kwai_user", kwai_user_id, new boolean[0]).params("token", token, new boolean[0]).params("uuid", deviceUuid, new boolean[0]).params("p1", sameCityUserId, new boolean[0]).params("p2", photoId, new boolean[0]).params("channel", application.channel, new boolean[0]).params("code", time, new boolean[0]).params("sign", rand, new boolean[0]).params("ticket", ticket, new boolean[0]).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> stringHttpResponse) {
                handleAddSmallResult(stringHttpResponse.body().toString());
            }

            @Override
            public void onError(Response<String> stringHttpResponse) {
                loadingDialog.dismiss();
                showMessage("网络不太好，请检查网络连接(" + stringHttpResponse.code() + ")", false, 2);
            }
        });
    }

    /**
     * On success it shows the server's text, sets RESULT_OK for the caller and closes. On failure
     * it shows a dialog and stays open.
     */
    public void handleAddSmallResult(String response) {
        loadingDialog.dismiss();
        Entity.addSmall smallEntity;
        try {
            smallEntity = jsonParser.fromJson(response, Entity.addSmall.class);
        } catch (Exception e) {
            Toast.makeText(this, "网络不太好，请检查网络连接[TRY]", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!smallEntity.msg) {
            showMessage(smallEntity.content, false, 1);
            return;
        }
        application.MToast(this, smallEntity.content);
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Checks with the server whether kwai_user_id may be bound before a work is requested. It does
     * not show a loading dialog itself, so it relies on whichever one is already showing.
     */
    public void requestSmallStatus(final String kwai_user_id) {
        String token = application.token;
        String deviceUuid = CommonUtils.getUuid(this);
        String time = Long.toString(CommonUtils.getTimestamp());
        String rand = CommonUtils.randomString(false, 32);
        String ticket = CommonUtils.hash("small_status" + kwai_user_id + token + deviceUuid + time + rand + userHelper.getUser(this));
        OkGo.<String>post(application.apiUrl + "myuser.php").params("id", "small_status", new boolean[0]).params("kwai_user", kwai_user_id, new boolean[0]).params("uuid", deviceUuid, new boolean[0]).params("token", token, new boolean[0]).params("code", time, new boolean[0]).params("sign", rand, new boolean[0]).params("ticket", ticket, new boolean[0]).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> stringHttpResponse) {
                handleSmallStatusResult(kwai_user_id, stringHttpResponse.body().toString());
            }

            @Override
            public void onError(Response<String> stringHttpResponse) {
                loadingDialog.dismiss();
                showMessage("网络不太好，请检查网络连接(" + stringHttpResponse.code() + ")", false, 2);
            }
        });
    }

    /**
     * The loading dialog is dismissed only on failure. On success it stays up while
     * requestSameCity shows its own.
     */
    public void handleSmallStatusResult(String kwai_user_id, String response) {
        Entity.message smallEntity;
        try {
            smallEntity = jsonParser.fromJson(response, Entity.message.class);
        } catch (Exception e) {
            loadingDialog.dismiss();
            Toast.makeText(this, "网络不太好，请检查网络连接[TRY]", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!smallEntity.msg) {
            loadingDialog.dismiss();
            showMessage(smallEntity.content, false, 1);
        } else {
            requestSameCity("");
        }
    }

    /**
     * Asks the server for the work to double-tap. The token is the only account value sent and
     * hashed, so the server decides which work is returned.
     */
    public void requestSameCity(final String url) {
        String token = application.token;
        String time = Long.toString(CommonUtils.getTimestamp());
        String rand = CommonUtils.randomString(false, 32);
        String ticket = CommonUtils.hash("sameCity" + token + time + rand + userHelper.getUser(this));
        loadingDialog.showLoading(null, false);
        String realUrl = url;
        if (url.length() < 5) {
            realUrl = "myuser.php";
        }
        OkGo.<String>post(application.apiUrl + realUrl).params("id", "sameCity", new boolean[0]).params("token", token, new boolean[0]).params("code", time, new boolean[0]).params("sign", rand, new boolean[0]).params("ticket", ticket, new boolean[0]).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> stringHttpResponse) {
                handleSameCityResult(stringHttpResponse.body().toString());
            }

            @Override
            public void onError(Response<String> stringHttpResponse) {
                loadingDialog.dismiss();
                showMessage("网络不太好，请检查网络连接(" + stringHttpResponse.code() + ")", false, 2);
            }
        });
    }

    /**
     * Logs the raw response, then on success stores the work ids and switches the screen from the
     * input step to the double-tap step.
     */
    public void handleSameCityResult(String response) {
        Log.e("data", response);
        loadingDialog.dismiss();
        Entity.sameCityEntity sc;
        try {
            sc = jsonParser.fromJson(response, Entity.sameCityEntity.class);
        } catch (Exception e) {
            Toast.makeText(this, "解析sameCity数据失败", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!sc.msg) {
            // A failure shows both a toast and a dialog with the same text.
            Toast.makeText(this, sc.content, Toast.LENGTH_SHORT).show();
            showMessage(sc.content, false, 2);
            return;
        }
        sameCityUserId = sc.user_id;
        photoId = sc.photo_id;
        hintText.setText("请使用筷抙账号" + accountNumber + "，轻触下方按钮，在弹出的作品点亮一次双击");
        step1Layout.setVisibility(View.GONE);
        step2Layout.setVisibility(View.VISIBLE);
        // Hides the keyboard left open by the account input, because the input is now hidden.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exit_layout:
                this.finish();
                break;
            case R.id.sb_faq:
                Intent intent = new Intent();
                intent.setClass(this, acWeb.class);
                intent.putExtra("url", application.apiUrl + "html/help.php?id=gifshow");
                intent.putExtra("title", "查看筷抙号教程");
                startActivity(intent);
                break;
            case R.id.button2:
                // The dialog explains the double-tap before leaving the app; its confirm handler
                // does the actual launch.
                new MessageDialogBuilder(this).setTitle("提示").setContent("请在下一步弹出的作品中点亮双击，即可返回软件。如之前已双击过，请取消双击再重新双击一次").setConfirmText("下一步").setListener(new MessageDialogBuilder.OnButtonClickListener() {
                    @Override
                    public void onButtonClick(int which, AlertDialog dialog) {
                        dialog.dismiss();
                        try {
                            // An empty photoId, which means sameCity never succeeded, still builds
                            // a URI. The exception branch covers the case where no installed app
                            // handles the kwai scheme.
                            Uri content_url = Uri.parse("kwai://work/" + photoId);
                            Intent it = new Intent(Intent.ACTION_VIEW, content_url);
                            startActivity(it);
                            // Set after startActivity so the flag is raised only when the external
                            // app really opened.
                            returnedFromKwai = true;
                        } catch (Exception e) {
                            showMessage("无法打开筷抙APP，你是否已安装？", false, 2);
                        }
                    }
                }).showDialog();
                break;
            case R.id.faq_layout:
                showMessage("双击是用于判断您是否为该账号的主人，您只需双击作品一次，返回软件即可验证成功", false, 2);
                break;
            case R.id.button:
                // The length check runs before spaces are removed. For example, "a b" passes and
                // becomes "ab", while " a" passes and becomes "a".
                if (accountInput.getText().toString().length() < 2) {
                    showMessage("请输入正确的筷抙账号", false, 2);
                } else {
                    loadingDialog.showLoading(null, true);
                    // accountNumber keeps the cleaned text for the hint and the login, and the
                    // same text starts the lookup chain.
                    accountNumber = accountInput.getText().toString().replace(" ", "");
                    fetchCookies(accountInput.getText().toString().replace(" ", ""));
                }
                break;
            case R.id.kaiapp:
                // A null history list and an empty one get the same message.
                if (application.lishi_kwaiuser == null) {
                    showMessage("您没有历史账号记录", false, 2);
                } else if (application.lishi_kwaiuser.size() < 1) {
                    showMessage("您没有历史账号记录", false, 2);
                } else {
                    HistoryDialog historyDialog = new HistoryDialog(this);
                    historyDialog.setListener(new HistoryDialog.OnHistoryItemClickListener() {
                        @Override
                        public void onHistoryItemClick(String account, HistoryDialog dialog) {
                            dialog.dismiss();
                            // A history pick skips lookup and double-tap: it logs in directly with
                            // verifyType 0 and an empty accountNumber.
                            kwaiUser = account;
                            accountNumber = "";
                            verifyType = 0;
                            sendLogin(verifyType, "");
                        }
                    });
                    historyDialog.show();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs on first launch and after dialogs; the flag limits submission to the
        // return from the external app.
        if (returnedFromKwai) {
            verifyType = 1;
            if (bindMode == 1) {
                requestAddSmall();
            } else {
                sendLogin(verifyType, "");
            }
            // Cleared after dispatch, so a later resume with no new trip to the external app does
            // not resubmit.
            returnedFromKwai = false;
        }
    }

    /**
     * First lookup step. The request body is built by string concatenation, and a network error
     * falls through to requestKwaiNumber.
     */
    public void requestKwaiInfo(final String kwai_user) {
        OkGo.<String>post("https://www.kuaishoupay.com/h5/api/userInfo").headers(payHeaders).upJson("{\"id\":\"" + kwai_user + "\"}").execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> stringHttpResponse) {
                handleKwaiInfoResult(kwai_user, stringHttpResponse.body().toString());
            }

            @Override
            public void onError(Response<String> stringHttpResponse) {
                requestKwaiNumber(kwai_user);
            }
        });
    }

    /**
     * Result 1121 ends the chain with a not-found message. Results 11, 999 and 2, or a missing or
     * empty userId, fall to the server lookup. Any other result with a non-empty userId is
     * accepted.
     */
    public void handleKwaiInfoResult(String kwai_user, String response) {
        Entity.kwaiInfo kwaiEntity;
        try {
            kwaiEntity = jsonParser.fromJson(response, Entity.kwaiInfo.class);
        } catch (Exception e) {
            requestKwaiNumber(kwai_user);
            return;
        }
        if (kwaiEntity == null) {
            requestKwaiNumber(kwai_user);
        } else if (kwaiEntity.result == 1121) {
            loadingDialog.dismiss();
            showMessage("未查找到该筷抙号信息，请检查筷抙号或筷抙ID是否正确？如不清楚请看教程", false, 2);
        } else if (kwaiEntity.result == 11) {
            requestKwaiNumber(kwai_user);
        } else if (kwaiEntity.result == 999) {
            requestKwaiNumber(kwai_user);
        } else if (kwaiEntity.result == 2) {
            requestKwaiNumber(kwai_user);
        } else if (kwaiEntity.userId == null) {
            requestKwaiNumber(kwai_user);
        } else if (kwaiEntity.userId.isEmpty()) {
            requestKwaiNumber(kwai_user);
        } else {
            kwaiUser = kwaiEntity.userId;
            if (bindMode == 1) {
                requestSmallStatus(kwaiUser);
            } else {
                requestSameCity("");
            }
        }
    }

    /**
     * Last lookup step: fetches the public profile page. A network error ends the chain with a
     * toast.
     */
    public void requestGifshowProfile(final String kwai_user) {
        OkGo.<String>get("http://www.gifshow.com/fw/user/" + kwai_user).headers(gifshowHeaders).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> stringHttpResponse) {
                parseGifshowPage(stringHttpResponse.body().toString(), kwai_user);
            }

            @Override
            public void onError(Response<String> stringHttpResponse) {
                loadingDialog.dismiss();
                Toast.makeText(acKwaiLogin.this, "网络不太好，请稍后再试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A page containing 安全验证 is opened in WebViewActivity for result 8007, and onActivityResult
     * continues with the userId it returns.
     */
    private void parseGifshowPage(String response, String kwai_user) {
        loadingDialog.dismiss();
        if (response.contains("安全验证")) {
            Intent intent = new Intent();
            intent.setClass(acKwaiLogin.this, WebViewActivity.class);
            intent.putExtra("url", "http://www.gifshow.com/fw/user/" + kwai_user);
            intent.putExtra("title", "安全验证");
            startActivityForResult(intent, 8007);
        } else {
            Pattern pattern = Pattern.compile("data-role=\"open-app\" data-scheme-url=\"kwai://profile/(.*?)\" data-position=\"top-user\"");
            Matcher matcher = pattern.matcher(response);
            if (matcher.find()) {
                kwaiUser = matcher.group(1);
                if (bindMode == 1) {
                    requestSmallStatus(kwaiUser);
                } else {
                    requestSameCity("");
                }
            } else {
                // The loading dialog was already dismissed above, so this branch only needs the
                // message.
                showMessage("查询不到筷抙信息，请稍后再试。如果实在无法查询，请联系客服处理", false, 2);
            }
        }
    }

    /**
     * gravity is passed through to setGravityMode. When finish is true the activity closes after
     * the button press; every call in this class passes false.
     */
    public void showMessage(String content, final boolean finish, int gravity) {
        new MessageDialogBuilder(this).setTitle("提示").setContent(content).setGravityMode(gravity).setConfirmText("确定").setListener(new MessageDialogBuilder.OnButtonClickListener() {
            @Override
            public void onButtonClick(int which, AlertDialog dialog) {
                dialog.dismiss();
                if (finish) acKwaiLogin.this.finish();
            }
        }).showDialog();
    }

    /**
     * Starts the lookup chain by loading the pay page to collect session cookies for the userInfo
     * call. Both outcomes continue to requestKwaiInfo.
     */
    public void fetchCookies(final String kwai_user) {
        HttpHeaders headers = new HttpHeaders();
        headers.put("Accept", "text/html,*/*");
        headers.put("Connection", "keep-alive");
        headers.put("Host", "www.kuaishoupay.com");
        headers.put("Pragma", "no-cache");
        headers.put("Referer", "https://m.kuaishou.com/");
        headers.put("User-Agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 6_0 like Mac OS X) AppleWebKit/536.26 (KHTML, like Gecko) Version/6.0 Mobile/10A5376e Safari/8536.25");
        GetRequest request = OkGo.<String>get("https://www.kuaishoupay.com/h5/pay").headers(headers);
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> stringHttpResponse) {
                List<String> cookies = stringHttpResponse.headers().values("Set-Cookie");
                String sessionCookie = "";
                for (String cookie : cookies) {
                    // Keeps only the name=value part of each Set-Cookie and joins them with
                    // semicolons. For example, "a=1; Path=/" and "b=2" give "a=1;b=2;".
                    sessionCookie = sessionCookie + (cookie.contains(";") ? cookie.substring(0, cookie.indexOf(";") + 1) : cookie + ";");
                }
                payHeaders.remove("Cookie");
                payHeaders.put("Cookie", sessionCookie);
                requestKwaiInfo(kwai_user);
            }

            @Override
            public void onError(Response<String> stringHttpResponse) {
                // On error the old Cookie is dropped, so userInfo is sent without stale cookies.
                payHeaders.remove("Cookie");
                requestKwaiInfo(kwai_user);
            }
        });
    }

    /**
     * Second lookup step: asks the app server to resolve the account, signed with time, rand and
     * getUser. A network error falls to the profile scrape.
     */
    public void requestKwaiNumber(final String kwai_user) {
        String time = Long.toString(CommonUtils.getTimestamp());
        String rand = CommonUtils.randomString(false, 32);
        String ticket = CommonUtils.hash("kwai_number" + kwai_user + time + rand + userHelper.getUser(this));
        OkGo.<String>post(application.apiUrl + "myuser.php").params("id", "kwai_number", new boolean[0]).params("kwai_user", kwai_user, new boolean[0]).params("code", time, new boolean[0]).params("sign", rand, new boolean[0]).params("ticket", ticket, new boolean[0]).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> stringHttpResponse) {
                handleKwaiNumberResult(kwai_user, stringHttpResponse.body().toString());
            }

            @Override
            public void onError(Response<String> stringHttpResponse) {
                requestGifshowProfile(kwai_user);
            }
        });
    }

    /**
     * A parse failure or a null result falls to the profile scrape. When msg is true, content
     * carries the resolved user id.
     */
    public void handleKwaiNumberResult(String kwai_user, String response) {
        Entity.message messageEntity;
        try {
            messageEntity = jsonParser.fromJson(response, Entity.message.class);
        } catch (Exception e) {
            requestGifshowProfile(kwai_user);
            return;
        }
        if (messageEntity == null) {
            requestGifshowProfile(kwai_user);
        } else if (!messageEntity.msg) {
            // 1121 ends the chain as not found. 11, 999, 2 and 403 fall to the scrape. Any other
            // code is shown to the user together with its number.
            if (messageEntity.code == 1121) {
                loadingDialog.dismiss();
                showMessage("未查找到该筷抙号信息，请检查筷抙号或筷抙ID是否正确？如不清楚请看教程", false, 2);
            } else if (messageEntity.code == 11) {
                requestGifshowProfile(kwai_user);
            } else if (messageEntity.code == 999) {
                requestGifshowProfile(kwai_user);
            } else if (messageEntity.code == 2) {
                requestGifshowProfile(kwai_user);
            } else if (messageEntity.code == 403) {
                requestGifshowProfile(kwai_user);
            } else {
                loadingDialog.dismiss();
                showMessage(messageEntity.content + " [" + messageEntity.code + "]", false, 2);
            }
        } else {
            kwaiUser = messageEntity.content;
            if (bindMode == 1) {
                requestSmallStatus(kwaiUser);
            } else {
                requestSameCity("");
            }
        }
    }

    /**
     * Only which == 1 resends the login, using the last verifyType; any other button just closes
     * the dialog.
     */
    public void showRetryDialog(String content) {
        new MessageDialogBuilder(this).setTitle("提示").setContent(content).setConfirmText("重试").setCancelText("取消").setListener(new MessageDialogBuilder.OnButtonClickListener() {
            @Override
            public void onButtonClick(int which, AlertDialog dialog) {
                dialog.dismiss();
                if (which == 1) {
                    sendLogin(verifyType, "");
                }
            }
        }).showDialog();
    }
}

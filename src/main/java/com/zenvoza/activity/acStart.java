/*
 * Runs once at launch. onCreate fills the shared application fields, restores the saved user data
 * and then posts the start request. The reply goes to parseStart, which can send a new request to
 * a path taken from the reply, copies the start-up data into application, and opens acHome either
 * at once or after the update dialog closes. The token restored by loadPrivateData must be set
 * before requestStart runs, because it goes into both the request parameters and the ticket.
 */
package com.zenvoza.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import com.common.utils.CommonUtils;
import com.google.gson.Gson;
import com.liulishuo.filedownloader.FileDownloader;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.zenvoza.R;
import com.zenvoza.entity.Entity;
import com.zenvoza.utils.application;
import com.zenvoza.utils.funna;
import com.zenvoza.view.UpdateDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

/**
 * Launcher: restores what SavePrivateData saved, sets the server address and the SDKs, loads the
 * start-up data that the screens read, then opens acHome.
 */
public class acStart extends Activity {
    private funna userHelper = new funna();
    private Gson jsonParser = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestStart builds its URL from apiUrl, so apiUrl has to be set before that call.
        application.apiUrl = getString(R.string.api_url);
        // parseStart compares client_ver with the server's service_ver to decide whether to show
        // the update dialog.
        application.client_ver = CommonUtils.getVersionName(this);
        application.mTencent = Tencent.createInstance(getString(R.string.qq_app_id), getApplicationContext());
        application.wxapi = WXAPIFactory.createWXAPI(this, getString(R.string.wx_app_id), true);
        application.wxapi.registerApp(getString(R.string.wx_app_id));
        FileDownloader.setup(getApplicationContext());
        loadPrivateData();
        requestStart("");
    }

    public void loadPrivateData() {
        File file = new File(getFilesDir(), "private.json");
        if (!file.exists()) return;
        // Gson matches JSON keys to the PrivateData field names. A key missing from the file
        // leaves an int at 0 or a String null, and those values are copied into application as
        // they are.
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
            Entity.PrivateData data = jsonParser.fromJson(reader, Entity.PrivateData.class);
            application.live_time = data.live_time;
            application.userid = data.userid;
            application.kwaiuser = data.kwaiuser;
            application.token = data.token;
            application.gg_id = data.gg_id;
            application.daili_gg_id = data.daili_gg_id;
            application.lishi_kwaiuser = data.lishi_kwaiuser;
            application.spreadId = data.spreadid;
            application.channel = data.channel;
            application.zanzhu_tips = data.zanzhu_tips;
            application.small_uid = data.small_uid;
        } catch (Exception e) {
            // An unreadable file is the same as a first start.
        }
    }

    /**
     * url is a path relative to apiUrl. Anything shorter than five characters, including the ""
     * passed from onCreate, falls back to myuser.php.
     */
    public void requestStart(String url) {
        String id = "start";
        String code = Long.toString(CommonUtils.getTimestamp());
        String sign = CommonUtils.randomString(false, 32);
        // The ticket is the MD5 hex of id, token, code, sign and getUser(this) joined in that
        // order. A null token enters the hash input as the four letters null.
        String ticket = CommonUtils.hash(id + application.token + code + sign + userHelper.getUser(this));
        if (url.length() < 5) {
            url = "myuser.php";
        }
        OkGo.<String>post(application.apiUrl + url)
                .params("id", id, new boolean[0])
                .params("token", application.token, new boolean[0])
                .params("code", code, new boolean[0])
                .params("sign", sign, new boolean[0])
                .params("ticket", ticket, new boolean[0])
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        // Each 302 sends the whole request again to the default path, with a fresh
                        // code and sign.
                        if (response.code() == 302) {
                            requestStart("");
                        } else {
                            parseStart(response.body());
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        // No further request is made from here, so start-up stops at this alert.
                        application.alert(acStart.this, "网络不太好，请检查网络连接(" + response.code() + ")", false);
                    }
                });
    }

    public void parseStart(String responseString) {
        Entity.start result;
        try {
            // Malformed JSON, or text where a number is expected, ends start-up with an alert.
            result = jsonParser.fromJson(responseString, Entity.start.class);
        } catch (Exception e) {
            application.alert(this, "解析启动数据失败", false);
            return;
        }
        if (!result.msg) {
            if (result.code == 1100) {
                // rand minus its first character becomes the next path, so "xapi.php" gives
                // "api.php". A result under five characters falls back to myuser.php again.
                requestStart(result.rand.substring(1));
                return;
            }
            // Any other failure shows the server's content text and stops start-up here.
            application.alert(this, result.content, false);
            return;
        }
        application.bug = result.bug;
        application.sortData = result.sortData;
        application.adData = result.adData;
        application.doingData = result.doingData;
        application.live = result.live;
        application.share_data = result.share_data;
        application.spread = result.spread;
        application.mianJson = result.mianJson;
        application.fansData = result.fansData;
        application.userExp = result.userExp;
        application.app_str = result.app_str;
        application.jumpUrl = result.app_str.jump_url;
        application.kfqq = result.kfqq;
        application.gg_text = result.gg_text;
        application.ser_gg_id = result.ser_gg_id;
        application.gg_display = result.gg_display;
        application.ser_daili_gg_id = result.ser_daili_gg_id;
        application.daili_gg_text = result.daili_gg_text;
        application.wxpay_str = result.wxpay_str;
        application.alipay_str = result.alipay_str;
        application.qqpay_str = result.qqpay_str;
        // Only an exact string match with the installed versionName skips the dialog. Any
        // difference, including a newer client, shows UpdateDialog.
        if (result.app_str.service_ver.equals(application.client_ver)) {
            openHome();
            return;
        }
        new UpdateDialog(this).setListener(new UpdateDialog.UpdateListener() {
            @Override
            public void onClose(Dialog dialog) {
                // acHome opens only after the dialog reports that it has closed.
                dialog.dismiss();
                openHome();
            }
        }).showUpdate(application.app_str);
    }

    public void openHome() {
        startActivity(new Intent(this, acHome.class));
        // finish removes the launcher, so pressing back in acHome does not return here.
        finish();
    }
}

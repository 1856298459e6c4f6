/*
 * Shows the user's works in a grid loaded from the server and passes the tapped one on to one of
 * two subscribe screens. onCreate builds the grid and adapter, then readIntentParams checks the
 * sid and title extras, attaches the tap listener and starts fetchPhotos. The fetch sends a signed
 * POST, retries on HTTP 302 and on result code 1100, and parsePhotos either fills the adapter or
 * shows a message dialog that closes the screen.
 */
package com.zenvoza.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.common.utils.CommonUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.PostRequest;
import com.zenvoza.R;
import com.zenvoza.adapter.KwaiPhotoAdapter;
import com.zenvoza.entity.Entity;
import com.zenvoza.utils.StatusBarUtils;
import com.zenvoza.utils.application;
import com.zenvoza.utils.funna;
import com.zenvoza.view.LoadingDialog;
import com.zenvoza.view.MessageDialogBuilder;
import com.umeng.analytics.MobclickAgent;

public class acKwaiPhoto extends Activity {
    private GridView gridView;
    private KwaiPhotoAdapter photoAdapter;

    private LoadingDialog loadingDialog;
    private String sid, title;
    /**
     * Read from the is_vip extra with a default of 0; only the value 1 sends a tap to acSubscribe.
     */
    private int isVip;

    private funna userHelper = new funna();
    private Gson jsonParser = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kwai_photolist);

        // Locks the screen to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        StatusBarUtils.setTranslucentStatus(this, true);
        StatusBarUtils.setActivityTitle(this, "选择一个作品");
        findViewById(R.id.exit_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // fetchPhotos opens this dialog, and parsePhotos or onStop closes it.
        loadingDialog = new LoadingDialog(this);
        gridView = findViewById(R.id.gridview);
        photoAdapter = new KwaiPhotoAdapter(this);
        gridView.setAdapter(photoAdapter);
        setupStatusBar();
        readIntentParams();
    }

    private void setupStatusBar() {
        if (CommonUtils.isTranslucentStatus(this)) {
            View statusView = findViewById(R.id.bar_view);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) statusView.getLayoutParams();
            params.height = StatusBarUtils.getStatusBarHeight(this);
            statusView.setLayoutParams(params);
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
    }

    public void readIntentParams() {
        Intent intent = getIntent();
        sid = intent.getStringExtra("sid");
        title = intent.getStringExtra("title");
        isVip = intent.getIntExtra("is_vip", 0);
        if (sid == null) sid = "";
        if (title == null) title = "";
        // A missing or empty sid or title shows a toast and closes the screen before any request
        // is made.
        if (sid.equals("") || title.equals("")) {
            application.MToast(this, "参数缺失");
            finish();
            return;
        }
        photoAdapter.setListener(
                new KwaiPhotoAdapter.OnPhotoClickListener() {
                    @Override
                    public void onPhotoClick(String photoId, String images) {
                        // Both branches pass the same four extras and differ only in the target
                        // class. The finish afterwards means Back from the subscribe screen does
                        // not return to this list.
                        Intent intent = new Intent();
                        if (isVip == 1) {
                            intent.putExtra("title", title);
                            intent.putExtra("sid", sid);
                            intent.putExtra("photoId", photoId);
                            intent.putExtra("photoImages", images);
                            intent.setClass(acKwaiPhoto.this, acSubscribe.class);
                            startActivity(intent);
                        } else {
                            intent.putExtra("title", title);
                            intent.putExtra("sid", sid);
                            intent.putExtra("photoId", photoId);
                            intent.putExtra("photoImages", images);
                            intent.setClass(acKwaiPhoto.this, acHSubscribe.class);
                            startActivity(intent);
                        }
                        finish();
                    }
                });
        fetchPhotos("");
    }

    public void fetchPhotos(String path) {
        String id = "getKwaiPhoto";
        String token = application.token;
        String code = Long.toString(CommonUtils.getTimestamp());
        String sign = CommonUtils.randomString(false, 32);
        // The ticket covers id, token, code, sign and the user string in this order. A path
        // shorter than 5 characters falls back to myuser.php.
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
                    // A 302 reply sends the request again with the default path.
                    fetchPhotos("");
                } else {
                    parsePhotos(response.body().toString());
                }
            }
        });
        loadingDialog.showLoading(null, false);
    }

    /**
     * Unparseable JSON shows a toast and closes the screen. msg true fills the grid or reports an
     * empty list, code 1100 retries, and any other failure shows the server's content and then
     * closes.
     */
    public void parsePhotos(String responseString) {
        loadingDialog.dismiss();
        Entity.kwaiPhoto result;
        try {
            result = jsonParser.fromJson(responseString, Entity.kwaiPhoto.class);
        } catch (Exception e) {
            application.MToast(this, "解析作品列表失败");
            finish();
            return;
        }
        if (result.msg) {
            // An empty list shows a prompt to publish first and closes the screen once it is
            // confirmed.
            if (result.data.size() < 1) {
                showMessageDialog("未获取到您的作品，请先发布作品。", true);
                return;
            }
            // Appends every item to the adapter, which is never cleared here.
            for (int i = 0; i < result.data.size(); i++) {
                photoAdapter.addPhoto(result.data.get(i));
            }
        } else {
            if (result.code == 1100) {
                Log.i("c", "protect");
                // Retries with rand minus its first character as the path; fetchPhotos opens the
                // loading dialog again.
                fetchPhotos(result.rand.substring(1));
            } else {
                showMessageDialog(result.content, true);
            }
        }
    }

    /**
     * When finishAfter is true, the screen closes after the dialog is confirmed; every call in
     * this class passes true.
     */
    public void showMessageDialog(String content, final boolean finishAfter) {
        new MessageDialogBuilder(this)
                .setTitle("提示")
                .setContent(content)
                .setConfirmText("确定")
                .setListener(
                        new MessageDialogBuilder.OnButtonClickListener() {
                            @Override
                            public void onButtonClick(int buttonId, AlertDialog dialog) {
                                dialog.dismiss();
                                if (finishAfter) finish();
                            }
                        })
                .showDialog();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes a loading dialog that is still open when the screen stops, for example when no
        // reply has reached parsePhotos.
        if (loadingDialog.isShowing()) loadingDialog.dismiss();
    }
}

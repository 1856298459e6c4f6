/*
 * Shows a task-publishing screen whose list is backed by SortAdapter and may be topped by a header
 * image taken from the shared application.adData list. Only the first entry with ad_type 2 is
 * used; its image loads through Glide and the header is added to the list only when such an entry
 * exists. Tapping the image requires application.login. It then hands off to handleClickAction,
 * which dispatches on the ad's click_type. Analytics pause/resume calls are forwarded to
 * MobclickAgent, and onStop closes the loading dialog if it is showing.
 */
package com.zenvoza.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.library.YLCircleImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.zenvoza.R;
import com.zenvoza.adapter.SortAdapter;
import com.zenvoza.entity.Entity;
import com.zenvoza.utils.application;
import com.zenvoza.utils.StatusBarUtils;
import com.zenvoza.view.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

public class acNewTask extends Activity {


    private SortAdapter adapter; //列表适配器
    /**
     * Set only when a matching ad entry is found in onCreate; otherwise it stays null and
     * handleClickAction returns at once.
     */
    private Entity.adData ad; //广告实体
    private YLCircleImageView topImage; //顶部图片
    private ListView listView; //列表
    private LoadingDialog loadingDialog; //加载窗口

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_task);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        StatusBarUtils.setTranslucentStatus(this, true);
        StatusBarUtils.setActivityTitle(this, "发布任务");

        //初始化视图
        findViewById(R.id.exit_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        listView = (ListView) findViewById(R.id.listview);

        adapter = new SortAdapter(this);

        loadingDialog = new LoadingDialog(this, 0.0f);

        // Inflated with no parent, so this header view stays detached until addHeaderView attaches
        // it once an ad is found.
        View view = getLayoutInflater().inflate(R.layout.layout_new_task_topview, null);

        topImage = (YLCircleImageView) view.findViewById(R.id.top_images);

        // The header is added after the adapter is set here; for an ad to show at all, the loop
        // below must find an entry with ad_type 2.
        listView.setAdapter(adapter);

        //获取广告
        if (application.adData != null) {
            for (int i = 0; i < application.adData.size(); i++) {
                if (application.adData.get(i).ad_type == 2) {
                    ad = application.adData.get(i);
                    Glide.with(this)
                            .load(ad.images)
                            .error(R.mipmap.ic_images_error)
                            .placeholder(R.mipmap.ic_images_load)
                            .into(new GlideDrawableImageViewTarget(topImage) {
                                @Override
                                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                                    super.onResourceReady(resource, animation);
                                    // Crop scaling is applied only after the real image arrives,
                                    // so the placeholder and error images keep the layout's own
                                    // scale type.
                                    topImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                }
                            });
                    listView.addHeaderView(view);
                    // Stops at the first type-2 entry, so later matching entries are ignored and
                    // the header is added only once.
                    break;
                }
            }
        } else {
            topImage.setVisibility(View.GONE);
        }

        topImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!application.login) {
                    application.MToast(acNewTask.this, "请先验证账号");
                    return;
                }
                handleClickAction();
            }
        });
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

    /**
     * Every branch reads ad.content, so an ad with click_type 1, 2, 3 or 5 must carry a content
     * object.
     */
    private void handleClickAction() {
        if (ad == null) {
            return;
        }
        switch (ad.click_type) {
            case 5: //跳转应用内活动
                Intent intent = new Intent();
                // Builds the target class from the app package plus ".activity." plus act_name; an
                // act_name of "acWeb" resolves to this package's activity.acWeb. An unknown name
                // throws, and the catch below shows a configuration toast.
                intent.setClassName(this, this.getPackageName() + ".activity." + ad.content.act_name);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    application.MToast(this, "[配置错误]无法打开" + ad.content.act_name);
                }
                break;
            case 1: //浏览器中打开
                //尝试在浏览器打开
                Intent intent3 = new Intent();
                intent3.setAction(Intent.ACTION_VIEW);
                // The token is appended with "&" when the URL already has a query and with "?"
                // when it has none. For example, "x/p?a=1" becomes "x/p?a=1&token=T", and "x/p"
                // becomes "x/p?token=T". When content.token is false, nothing is added.
                intent3.setData(ad.content.url.contains("?") ?
                        Uri.parse(ad.content.url + (ad.content.token ? "&token=" + application.token : "")) :
                        Uri.parse(ad.content.url + (ad.content.token ? "?token=" + application.token : ""))
                );
                intent3.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Pins the intent to one named browser component; on devices without it,
                // startActivity throws and the catch opens acWeb with the same token rule.
                intent3.setClassName("com.android.browser",
                        "com.android.browser.BrowserActivity");
                try {
                    startActivity(intent3);
                } catch (Exception e) {
                    //失败再使用内置浏览器
                    application.MToast(this, "无法打开系统浏览器，使用社区内置浏览器打开~");
                    Intent intent5 = new Intent();
                    intent5.setClass(this, acWeb.class);
                    if (ad.content.url.contains("?")) {
                        intent5.putExtra("url", ad.content.url + (ad.content.token ? "&token=" + application.token : ""));
                    } else {
                        intent5.putExtra("url", ad.content.url + (ad.content.token ? "?token=" + application.token : ""));
                    }
                    intent5.putExtra("title", ad.content.title);
                    startActivity(intent5);
                }
                break;
            case 2: //APP内置浏览器打开
                Intent intent2 = new Intent();
                intent2.setClass(this, acWeb.class);
                if (ad.content.url.contains("?")) {
                    intent2.putExtra("url", ad.content.url + (ad.content.token ? "&token=" + application.token : ""));
                } else {
                    intent2.putExtra("url", ad.content.url + (ad.content.token ? "?token=" + application.token : ""));
                }
                intent2.putExtra("title", ad.content.title);
                startActivity(intent2);
                break;
            case 3: //跳转外部应用
                try {
                    // Any URI the device cannot resolve ends in the catch, which names app_name in
                    // the toast.
                    Uri uri = Uri.parse(ad.content.url);
                    Intent intent4 = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent4);
                } catch (Exception e) {
                    application.MToast(this, "无法打开" + ad.content.app_name + "，你是否安装了" + ad.content.app_name + "？");
                }
                break;
            default: //未知类型不处理
                break;
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Closes the dialog only when it is showing, so a stop with no dialog open does nothing.
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}

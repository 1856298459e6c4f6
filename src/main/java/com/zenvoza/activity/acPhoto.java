/*
 * Hosts two pages in a ViewPager, a PhotoShareFragment at position 0 and a PhotoListFragment at
 * position 1, with two buttons acting as tabs. Tab clicks and page swipes both go through
 * selectTab, which restyles the buttons and moves the pager, so tabs and page stay in step. The
 * activity forwards activity results and resume events to the share fragment. A receiver
 * registered in onCreate and removed in onDestroy starts sharing in that fragment when an intent
 * with type 1 arrives.
 */
package com.zenvoza.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.common.utils.CommonUtils;
import com.zenvoza.R;
import com.zenvoza.adapter.FragmentPageAdapter;
import com.zenvoza.photo.PhotoListFragment;
import com.zenvoza.photo.PhotoShareFragment;
import com.zenvoza.utils.StatusBarUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class acPhoto extends FragmentActivity implements View.OnClickListener {

    private ViewPager viewPager;
    private Button leftTab, rightTab;

    private FragmentPageAdapter pagerAdapter;
    /**
     * Pager order is position 0 share fragment, position 1 list fragment; selectTab indices follow
     * the same order.
     */
    private List<Fragment> fragments = new ArrayList<Fragment>();

    /**
     * Kept in its own field so results, resume events and broadcasts can reach the share fragment;
     * it is null until initViewPager runs.
     */
    private PhotoShareFragment photoFragment;
    private PhotoListFragment taskFragment;

    /**
     * The bar_view height changes only when CommonUtils.isTranslucentStatus(this) holds. Otherwise the layout value stays.
     */
    private void adjustBarHeight() {
        if (CommonUtils.isTranslucentStatus(this)) {
            View barView = findViewById(R.id.bar_view);
            // The cast requires bar_view's parent to be a LinearLayout; the view is then sized to
            // the status bar height.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) barView.getLayoutParams();
            layoutParams.height = StatusBarUtils.getStatusBarHeight(this);
            barView.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result, whatever its requestCode, is passed to the share fragment; the list
        // fragment receives none.
        if (photoFragment != null) {
            photoFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_photo);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        StatusBarUtils.setTranslucentStatus(this, true);
        StatusBarUtils.setActivityTitle(this, "我发布的任务");

        // 初始化退出按钮
        findViewById(R.id.exit_layout).setOnClickListener(this);
        viewPager = (ViewPager) findViewById(R.id.page_vp);
        leftTab = (Button) findViewById(R.id.tab_left);
        rightTab = (Button) findViewById(R.id.tab_right);
        leftTab.setOnClickListener(this);
        rightTab.setOnClickListener(this);

        // Registered before initViewPager creates the fragments, which is why onReceive checks
        // photoFragment for null.
        receiver = new PhotoReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.yaohuo.WEIXIN_RECEIVER");
        // Only this one action is listened for; the intent's type extra decides what happens.
        CommonUtils.registerAppReceiver(this, receiver, filter);

        adjustBarHeight();
        initViewPager();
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

        if (photoFragment != null) {
            // Each return to the foreground lets the share fragment run resumePayCheck.
            photoFragment.resumePayCheck();
        }
    }

    private void initViewPager() {
        photoFragment = new PhotoShareFragment();
        taskFragment = new PhotoListFragment();

        fragments.add(photoFragment);
        fragments.add(taskFragment);

        pagerAdapter = new FragmentPageAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        // The pager opens on page 0; the listener is added after this call and selectTab is not
        // invoked here, so the initial tab look comes from the layout.
        viewPager.setCurrentItem(0);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Swipes restyle the tabs through the same method the tab buttons use.
                selectTab(position);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    public void selectTab(int index) {

        switch (index) {
            case 0:
                // The selected tab gets the highlighted drawable and theme-colour text, the other
                // the normal drawable and white text; case 1 mirrors this.
                leftTab.setBackgroundResource(R.drawable.bg_tab_left2);
                leftTab.setTextColor(getResources().getColor(R.color.themeColor));

                rightTab.setBackgroundResource(R.drawable.bg_tab_normal_right);
                rightTab.setTextColor(Color.parseColor("#FFFFFF"));
                break;
            case 1:
                leftTab.setBackgroundResource(R.drawable.bg_tab_normal_left);
                leftTab.setTextColor(Color.parseColor("#FFFFFF"));

                rightTab.setBackgroundResource(R.drawable.bg_tab_right2);
                rightTab.setTextColor(getResources().getColor(R.color.themeColor));
                break;
            // Any other index leaves both tab styles unchanged but is still passed to the pager
            // below.
            default:
                break;
        }

        viewPager.setCurrentItem(index);
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.exit_layout) {
            finish();
        } else if (i == R.id.tab_left) {
            selectTab(0);
        } else if (i == R.id.tab_right) {
            selectTab(1);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any exception from unregistering is swallowed so teardown continues; receiver is cleared
        // only when unregistering succeeds.
        try {
            unregisterReceiver(receiver);
            receiver = null;
        } catch (Exception ignored) {
        }
    }

    /**
     * Created and registered in onCreate, unregistered in onDestroy.
     */
    private PhotoReceiver receiver;

    public class PhotoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without a type extra reads as -1 and, like any value other than 1, does
            // nothing.
            int type = intent.getIntExtra("type", -1);
            if (type == 1) {
                if (photoFragment != null) {
                    photoFragment.startShare();
                }
            }
        }

    }

}

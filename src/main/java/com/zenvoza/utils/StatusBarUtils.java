/*
 * Static helpers that style a shared title bar by looking up fixed ids (status2, status_root,
 * right_layout, title, exit) in a given activity or root view. setTranslucentStatus makes the
 * status and navigation bars translucent and, when asked, pushes status2 down by
 * getStatusBarHeight so the bar does not sit under the status bar. Each helper casts the view it
 * finds, so the layout must contain that id with the expected type, or a NullPointerException or
 * ClassCastException follows.
 */
package com.zenvoza.utils;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvoza.R;

/**
 * 状态栏工具类
 * <p>
 * 用于管理沉浸式状态栏的样式、标题栏等设置
 * 支持透明状态栏兼容
 *
 */
public class StatusBarUtils {
    /**
     * 设置透明状态栏
     * <p>
     * 仅在Android 4.4及以上版本有效
     *
     * @param activity 当前Activity
     * @param isTransparent 是否为标题栏留出状态栏高度
     */
    public static void setTranslucentStatus(Activity activity, boolean isTransparent) {
        // Below API 19 nothing changes, including the title bar margin.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

            if (isTransparent) {
                RelativeLayout relativeLayout = (RelativeLayout) activity.findViewById(R.id.status2);
                // The padding of 10 is in pixels, not dp, so it looks different at different
                // screen densities.
                relativeLayout.setPadding(10, 0, 10, 0);

                // The copied params keep status2's width and height, and as LinearLayout params
                // they assume its parent is a LinearLayout. The top margin equals the status bar
                // height; for example, a status_bar_height of 72 px moves the bar down by 72 px.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(relativeLayout.getLayoutParams());
                layoutParams.setMargins(0, getStatusBarHeight(activity), 0, 0);
                relativeLayout.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * 添加右侧自定义视图
     *
     * @param activity 当前Activity
     * @param view 自定义视图
     */
    public static void addRightView(Activity activity, View view) {
        // Each call appends one more view, and earlier ones are never removed.
        LinearLayout rightLayout = (LinearLayout) activity.findViewById(R.id.right_layout);
        rightLayout.addView(view);
    }

    /**
     * 设置Activity标题
     *
     * @param activity 当前Activity
     * @param title 标题文本
     */
    public static void setActivityTitle(Activity activity, String title) {
        TextView textView = (TextView) activity.findViewById(R.id.title);
        textView.setText(title);
    }

    /**
     * 设置状态栏背景
     * <p>
     * 根据透明状态设置不同背景
     *
     * @param activity 当前Activity
     * @param isTransparent 是否透明
     */
    public static void setStatusBackground(Activity activity, boolean isTransparent) {
        LinearLayout linearLayout = (LinearLayout) activity.findViewById(R.id.status_root);
        if (isTransparent) {
            linearLayout.setBackgroundColor(Color.TRANSPARENT);
        } else {
            linearLayout.setBackgroundResource(R.drawable.bg_status);
        }
    }

    /**
     * 设置View状态栏背景
     * <p>
     * 根据透明状态设置不同背景
     *
     * @param root 根视图
     * @param isTransparent 是否透明
     */
    public static void setViewStatusBackground(View root, boolean isTransparent) {
        // Same as setStatusBackground, but searches under a given root view instead of the
        // activity window.
        LinearLayout linearLayout = (LinearLayout) root.findViewById(R.id.status_root);
        if (isTransparent) {
            linearLayout.setBackgroundColor(Color.TRANSPARENT);
        } else {
            linearLayout.setBackgroundResource(R.drawable.bg_status);
        }
    }

    /**
     * 设置标题栏退出按钮可见性
     *
     * @param root 根视图
     * @param visibility 可见性
     */
    public static void setTitleBarExitVisibility(View root, int visibility) {
        ImageView exit = (ImageView) root.findViewById(R.id.exit);
        TextView title = (TextView) root.findViewById(R.id.title);

        // When the exit icon is GONE, the title gets a 10 px left padding in its place; for
        // VISIBLE or INVISIBLE the padding is 0.
        if (visibility == View.GONE) {
            title.setPadding(10, 0, 0 ,0);
        } else {
            title.setPadding(0, 0, 0 ,0);
        }

        exit.setVisibility(visibility);
    }

    /**
     * 设置View标题文本
     *
     * @param root 根视图
     * @param title 标题文本
     */
    public static void setViewTitleText(View root, String title) {
        TextView textView = (TextView) root.findViewById(R.id.title);
        textView.setText(title);
    }

    /**
     * 获取状态栏高度
     *
     * @param context 上下文对象
     * @return 状态栏高度（像素）
     */
    public static int getStatusBarHeight(Activity context) {
        int result = 0;
        // Looks up the platform dimen by name. If the id is not found (0), the result stays 0 and
        // setTranslucentStatus adds no top margin.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
}

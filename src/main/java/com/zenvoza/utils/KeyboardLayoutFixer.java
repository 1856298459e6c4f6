/*
 * Resizes an activity's content view to the part of the window that is still visible, so an
 * on-screen keyboard does not cover it. A global layout listener on the first child of
 * android.R.id.content measures the visible frame on each layout pass, and only when that height
 * has changed does it rewrite the child's layout height and request a new layout.
 */
package com.zenvoza.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class KeyboardLayoutFixer {

    private View attachTo;
    private int lastVisibleHeight;
    private FrameLayout.LayoutParams contentParams;

    /**
     * 软键盘弹出时调整Activity内容区(android.R.id.content的第一个子View)的高度
     *
     * @param activity 需要调整的Activity
     */
    public static void attachTo(Activity activity) {
        // The new instance is kept reachable only through the listener it registers.
        new KeyboardLayoutFixer(activity);
    }

    private KeyboardLayoutFixer(Activity activity) {
        // The casts assume the content root is a FrameLayout whose first child uses
        // FrameLayout.LayoutParams.
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        attachTo = content.getChildAt(0);
        attachTo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                adjustContentHeight();
            }
        });
        contentParams = (FrameLayout.LayoutParams) attachTo.getLayoutParams();
    }

    private void adjustContentHeight() {
        int visibleHeight = computeVisibleHeight();
        // lastVisibleHeight starts at 0, so the first pass always sets a height. Example: with a
        // root of 2000 and a visible height of 1200, 800 is hidden, which is more than 500, so the
        // child becomes 1200; with 1900 visible, only 100 is hidden, so the child gets the full
        // 2000.
        if (visibleHeight != lastVisibleHeight) {
            int fullHeight = attachTo.getRootView().getHeight();
            int hiddenHeight = fullHeight - visibleHeight;
            // 被遮挡部分超过四分之一时认为软键盘已弹出
            if (hiddenHeight > fullHeight / 4) {
                contentParams.height = fullHeight - hiddenHeight;
            } else {
                contentParams.height = fullHeight;
            }
            attachTo.requestLayout();
            lastVisibleHeight = visibleHeight;
        }
    }

    private int computeVisibleHeight() {
        Rect r = new Rect();
        attachTo.getWindowVisibleDisplayFrame(r);
        return r.bottom - r.top;
    }
}

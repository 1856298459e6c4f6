/*
 * A ScrollView that passes every scroll-position change to an optional listener and never
 * intercepts touch events from its children. onScrollChanged calls super first, then hands the new
 * and old offsets and the view itself to the listener set through setOnScrollChangedListener.
 */
package com.zenvoza.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ObservableScrollView extends ScrollView {

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs,
                                int defStyle) {
        super(context, attrs, defStyle);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false lets touches go to child views instead of being taken over as a scroll
        // gesture by this view.
        return false;
    }

    private OnScrollChangedListener scrollListener;

    public interface OnScrollChangedListener {
        /**
         * l and t are the new horizontal and vertical scroll offsets in pixels; oldL and oldT are
         * the previous ones.
         */
        void onScrolled(ObservableScrollView scrollView, int l, int t, int oldL, int oldT);
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrolled(this, l, t, oldl, oldt);
        }
    }
}

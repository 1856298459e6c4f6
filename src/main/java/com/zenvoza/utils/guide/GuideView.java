/*
 * Builds and shows a coaching overlay. GuideBuilder collects title, style, shape, radius,
 * show-once key and focus view, and build() copies them into a new GuideView with an optional
 * title TextView. show() checks and records the show-once flag before attaching the view full-size
 * to the decor view. onDraw dims the whole view except the focus view's area, using an even-odd
 * path. Any click calls dismiss(), which detaches the view and then runs the dismiss listener;
 * TipDialogQueue uses that listener to chain guides.
 */
package com.zenvoza.utils.guide;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Full-screen dimmed overlay on the activity's decor view, with a clear hole around the focus view
 * and a title text. A tap dismisses it. With a show-once key it is shown only once per key, ever
 * (SharedPreferences "guide").
 */
public class GuideView extends FrameLayout {

    private Activity activity;
    private View focusView;
    private FocusShape focusShape = FocusShape.CIRCLE;
    /**
     * Corner radius in pixels, used only for ROUNDED_RECTANGLE; the default 0 gives sharp corners.
     */
    private int roundRectRadius;
    /**
     * Null means no persistence, so show() always attaches the overlay.
     */
    private String showOnceKey;
    /**
     * Runs after removal on every dismiss; in the shown code only TipDialogQueue sets it, through
     * the package-private setter.
     */
    private Runnable onDismissListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused across draws and reset at the start of each onDraw, so no shape from an earlier frame
     * remains.
     */
    private final Path path = new Path();

    private GuideView(Activity activity) {
        super(activity);
        this.activity = activity;
        // ViewGroups skip onDraw by default; without this line no dim and no hole would ever be
        // painted.
        setWillNotDraw(false);
        paint.setColor(0xB3000000);
        // Being clickable, the overlay takes every touch, so taps never reach the screen below,
        // and a tap anywhere, even inside the hole, dismisses it.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Adds the overlay to the decor view. Returns false (and shows nothing) when its key was
     * already shown.
     */
    public boolean show() {
        // The flag is written before the view is attached, so the key counts as used as soon as
        // show() succeeds. apply() updates the in-memory preferences at once, so a second show()
        // with the same key in this process already returns false.
        if (showOnceKey != null) {
            SharedPreferences sp = activity.getSharedPreferences("guide", Context.MODE_PRIVATE);
            if (sp.getBoolean(showOnceKey, false)) {
                return false;
            }
            sp.edit().putBoolean(showOnceKey, true).apply();
        }
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // True tells TipDialogQueue to wait for this guide's dismissal before moving on.
        return true;
    }

    private void dismiss() {
        // The parent check makes removal happen only while attached, but the listener below runs
        // on every call.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (onDismissListener != null) {
            onDismissListener.run();
        }
    }

    void setOnDismissListener(Runnable listener) {
        onDismissListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With EVEN_ODD fill, the full-view rectangle plus one inner shape leaves the area covered
        // once dimmed and the area covered twice, the hole, unpainted.
        path.reset();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        // Without a focus view the whole overlay is dimmed and there is no hole.
        if (focusView != null) {
            int[] self = new int[2];
            int[] target = new int[2];
            // Both positions are in window coordinates, so their difference is the focus view's
            // offset inside the overlay. For example, overlay at (0,0) and target at (40,300) give
            // left 40 and top 300, whatever insets lie above.
            getLocationInWindow(self);
            focusView.getLocationInWindow(target);
            float left = target[0] - self[0];
            float top = target[1] - self[1];
            float w = focusView.getWidth();
            float h = focusView.getHeight();
            if (focusShape == FocusShape.ROUNDED_RECTANGLE) {
                path.addRoundRect(new RectF(left, top, left + w, top + h),
                        roundRectRadius, roundRectRadius, Path.Direction.CW);
            } else {
                // The circle passes through the view's corners: its radius is half the diagonal,
                // so an 80x60 view gets a radius of hypot(80,60)/2 = 50, centred on the view's
                // middle.
                path.addCircle(left + w / 2, top + h / 2, (float) Math.hypot(w, h) / 2, Path.Direction.CW);
            }
        }
        canvas.drawPath(path, paint);
    }

    /**
     * Every setter returns the builder so calls chain; each build() call creates a new,
     * independent GuideView from the current settings.
     */
    public static class GuideBuilder {

        private Activity activity;
        private String title;
        /**
         * 0 means no style, and build() then leaves the TextView's default appearance.
         */
        private int titleStyle;
        /**
         * Used both as the text's own gravity and as the FrameLayout gravity that places the label
         * in the overlay.
         */
        private int titleGravity;
        private FocusShape focusShape = FocusShape.CIRCLE;
        private boolean fitsSystemWindows;
        private String showOnceKey;
        private int roundRectRadius;
        private View focusView;

        public GuideBuilder(Activity activity) {
            this.activity = activity;
        }

        public GuideBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public GuideBuilder setTitleStyle(int styleRes, int gravity) {
            titleStyle = styleRes;
            titleGravity = gravity;
            return this;
        }

        public GuideBuilder setFocusShape(FocusShape shape) {
            focusShape = shape;
            return this;
        }

        public GuideBuilder setFitsSystemWindows(boolean fits) {
            fitsSystemWindows = fits;
            return this;
        }

        public GuideBuilder setShowOnceKey(String key) {
            showOnceKey = key;
            return this;
        }

        public GuideBuilder setRoundRectRadius(int radius) {
            roundRectRadius = radius;
            return this;
        }

        public GuideBuilder setFocusView(View view) {
            focusView = view;
            return this;
        }

        public GuideView build() {
            GuideView guide = new GuideView(activity);
            guide.focusView = focusView;
            guide.focusShape = focusShape;
            guide.roundRectRadius = roundRectRadius;
            guide.showOnceKey = showOnceKey;
            // Passed to the overlay itself, so system-bar insets can pad its title child when
            // requested.
            guide.setFitsSystemWindows(fitsSystemWindows);
            // Without a title the overlay has no child views, only the drawn dim.
            if (title != null) {
                TextView text = new TextView(activity);
                if (titleStyle != 0) {
                    text.setTextAppearance(activity, titleStyle);
                }
                text.setText(title);
                text.setGravity(titleGravity);
                // The same gravity aligns the text inside the wrap-content label and positions the
                // label in the overlay; for example, BOTTOM|CENTER_HORIZONTAL puts it centred at
                // the bottom.
                guide.addView(text, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT, titleGravity));
            }
            return guide;
        }
    }
}

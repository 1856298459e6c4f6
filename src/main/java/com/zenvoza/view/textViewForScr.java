/*
 * A TextView that re-measures its own height from its text, wrapping lines at the screen width
 * minus its parent's horizontal padding. onMeasure lets TextView measure first, then replaces the
 * measured height with the computed text height plus the compound top and bottom padding. It
 * expects an Activity context and a LinearLayout parent, because computeTextHeight casts both.
 */
package com.zenvoza.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

@SuppressLint("AppCompatCustomView")
public class textViewForScr extends TextView{
    private Context context;
    public textViewForScr(Context context) {
        super(context);
        this.context = context;
    }

    public textViewForScr(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public textViewForScr(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Calling super first is required, because it builds the Layout read below and sets the
        // width that is kept.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //按文本内容重新设置高度
        if (getLayout() != null) {
            // Rounding up keeps a fractional text height from clipping the last line by a pixel.
            int height = (int) Math.ceil(computeTextHeight(getText().toString())) + getCompoundPaddingTop() + getCompoundPaddingBottom();
            setMeasuredDimension(getMeasuredWidth(), height);
        }
    }

    //根据文本内容长度，计算TextView占用的高度
    private float computeTextHeight(String str) {
        int screenWidth = ((Activity)context).getWindowManager().getDefaultDisplay().getWidth();
        // The wrap width is the full screen width minus the parent's left and right padding, not
        // this view's own measured width.
        float padding = ((LinearLayout)getParent()).getPaddingLeft() + ((LinearLayout)getParent()).getPaddingRight();
        // Rows as the text breaks them (line breaks, wrapping at word ends), each as tall as this view's own lines
        int rows = new StaticLayout(str, getPaint(), (int) (screenWidth - padding), Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false).getLineCount();
        // Average line height of the current layout times the row count. For example, a height of
        // 120 over 3 lines is 40 per line, so 5 rows give 200.
        float textHeight = (float) getLayout().getHeight() / getLayout().getLineCount() * rows;
        return textHeight;
    }
}

/*
 * A GridView that measures itself at the full height of all its rows instead of scrolling inside a
 * fixed height.
 */
package com.zenvoza.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class gridViewForScr extends GridView {

	public gridViewForScr(Context context) {
		super(context);
	}

	public gridViewForScr(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public gridViewForScr(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Integer.MAX_VALUE >> 2 (536870911) is the largest size that fits the 30-bit size field
		// of a MeasureSpec, and with AT_MOST the grid grows to fit every row.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);

	}

}

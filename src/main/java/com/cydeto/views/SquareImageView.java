/*
 * Image view forced square: the normal measure runs first, then its measured width is reused as
 * the height.
 */
package com.cydeto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {
	public SquareImageView(Context context) {
		super(context);
	}

	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Must come first, since getMeasuredWidth holds a value only after it; a 200-wide result
		// yields 200 by 200.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// make the view square, using the measured width as height
		setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
	}
}

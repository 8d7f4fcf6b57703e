/*
 * Frame layout that can hand its touch interception to a listener set through setTouch; with no
 * listener it behaves like a plain FrameLayout.
 */
package com.cydeto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class CydetoFrameLayout extends FrameLayout {

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The listener's answer replaces the default: true takes the gesture away from the child
		// views and sends it to this layout's onTouchEvent.
		if (touchListener != null) {
			return touchListener.onTouch(ev);
		}
		return super.onInterceptTouchEvent(ev);
	}

	private ITouchListener touchListener;

	public void setTouch(ITouchListener touch) {
		this.touchListener = touch;
	}

	public interface ITouchListener {
		boolean onTouch(MotionEvent event);
	}

	public CydetoFrameLayout(Context context) {
		super(context);

	}

	public CydetoFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CydetoFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}

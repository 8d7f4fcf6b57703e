package com.cydeto.Utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import com.cydeto.R;

/**
 * A ListView that asks for a refresh when it is pulled down from its top. While refreshing, a
 * strip is drawn across its top edge. No header row is added, so item positions are the adapter's
 * own.
 */
public class PullToRefreshListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    // pull distance that starts a refresh, in dp
    private static final int PULL_DP = 64;
    private static final int STRIP_DP = 4;

    private OnRefreshListener onRefreshListener;
    private boolean refreshing;
    private float downY = -1;
    private final float density;
    private final Paint stripPaint;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        stripPaint = new Paint();
        stripPaint.setColor(context.getResources().getColor(R.color.new_following));
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    /**
     * Shows the refreshing strip; the caller loads the data.
     */
    public void setRefreshing() {
        refreshing = true;
        invalidate();
    }

    public void onRefreshComplete() {
        refreshing = false;
        invalidate();
    }

    private boolean isAtTop() {
        return getChildCount() == 0 || (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Seen for every gesture, also one that starts on a clickable row child. A pull counts
        // only when it starts with the list at its top.
        if (ev.getAction() == MotionEvent.ACTION_DOWN)
            downY = isAtTop() ? ev.getY() : -1;
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
                if (downY >= 0 && !refreshing && isAtTop() && ev.getY() - downY > PULL_DP * density) {
                    setRefreshing();
                    if (onRefreshListener != null)
                        onRefreshListener.onRefresh();
                }
                downY = -1;
                break;
            case MotionEvent.ACTION_CANCEL:
                downY = -1;
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (refreshing)
            canvas.drawRect(0, 0, getWidth(), STRIP_DP * density, stripPaint);
    }
}

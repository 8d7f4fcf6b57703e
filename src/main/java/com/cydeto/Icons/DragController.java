package com.cydeto.Icons;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;

/**
 * Moves a view inside its MyAbsoluteLayout while the finger drags it, and on release hands it to
 * the drop target under the finger. A drop over no target puts the view back where it started.
 * The DragLayer holding the view feeds its touch events in.
 */
public class DragController {
    public static final int DRAG_ACTION_MOVE = 0;

    public interface DragListener {
        void onDragStart(DragSource source, Object info, int dragAction);

        void onDragEnd();
    }

    /**
     * A view that takes drops. It is found by its place on screen, so implementors must be Views.
     */
    public interface DropTarget {
        void onDrop(DragSource source, Object dragInfo);

        void onDragExit(DragSource source, Object dragInfo);
    }

    private final int mTouchSlop;
    private final ArrayList<DropTarget> mDropTargets = new ArrayList<DropTarget>();
    private DragListener mListener;

    private boolean mDragging;
    private boolean mMoved;
    private View mDragView;
    private DragSource mDragSource;
    private Object mDragInfo;
    private MyAbsoluteLayout.LayoutParams mStartParams;
    private DropTarget mLastTarget;
    private float mDownX;
    private float mDownY;

    public DragController(Context context) {
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDragListener(DragListener listener) {
        mListener = listener;
    }

    /**
     * Adding a target twice keeps one entry.
     */
    public void addDropTarget(DropTarget target) {
        if (!mDropTargets.contains(target))
            mDropTargets.add(target);
    }

    public void removeDropTarget(DropTarget target) {
        mDropTargets.remove(target);
    }

    /**
     * v must be a child of a MyAbsoluteLayout. The drag follows the finger from the last touch
     * down the layer saw.
     */
    public void startDrag(View v, DragSource source, Object dragInfo, int dragAction) {
        mDragView = v;
        mDragSource = source;
        mDragInfo = dragInfo;
        mStartParams = (MyAbsoluteLayout.LayoutParams) v.getLayoutParams();
        mLastTarget = null;
        mMoved = false;
        mDragging = true;
        if (mListener != null)
            mListener.onDragStart(source, dragInfo, dragAction);
    }

    /**
     * Records where each touch goes down; once a drag has started the layer takes the gesture over
     * from the dragged child.
     */
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getRawX();
            mDownY = ev.getRawY();
            return false;
        }
        return onTouchEvent(ev);
    }

    public boolean onTouchEvent(MotionEvent ev) {
        if (!mDragging)
            return false;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                moveTo(ev.getRawX(), ev.getRawY());
                break;
            case MotionEvent.ACTION_UP:
                drop(findDropTarget(ev.getRawX(), ev.getRawY()));
                break;
            case MotionEvent.ACTION_CANCEL:
                drop(null);
                break;
        }
        return true;
    }

    /**
     * The view moves by the finger's offset from the touch down, once that offset passes the touch
     * slop; leaving a target tells it so.
     */
    private void moveTo(float rawX, float rawY) {
        int dx = (int) (rawX - mDownX);
        int dy = (int) (rawY - mDownY);
        if (!mMoved && Math.abs(dx) < mTouchSlop && Math.abs(dy) < mTouchSlop)
            return;
        mMoved = true;
        mDragView.setLayoutParams(new MyAbsoluteLayout.LayoutParams(mStartParams.width, mStartParams.height,
                mStartParams.x + dx, mStartParams.y + dy));

        DropTarget target = findDropTarget(rawX, rawY);
        if (mLastTarget != null && mLastTarget != target)
            mLastTarget.onDragExit(mDragSource, mDragInfo);
        mLastTarget = target;
    }

    private void drop(DropTarget target) {
        mDragging = false;
        if (target == null)
            mDragView.setLayoutParams(mStartParams);
        else
            target.onDrop(mDragSource, mDragInfo);
        if (mListener != null)
            mListener.onDragEnd();
    }

    /**
     * The last added target that is shown and lies under the raw screen point, or null.
     */
    private DropTarget findDropTarget(float rawX, float rawY) {
        int[] location = new int[2];
        for (int i = mDropTargets.size() - 1; i >= 0; i--) {
            View view = (View) mDropTargets.get(i);
            view.getLocationOnScreen(location);
            if (view.isShown() && rawX >= location[0] && rawX < location[0] + view.getWidth()
                    && rawY >= location[1] && rawY < location[1] + view.getHeight())
                return mDropTargets.get(i);
        }
        return null;
    }
}

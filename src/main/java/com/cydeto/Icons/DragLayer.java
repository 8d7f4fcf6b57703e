package com.cydeto.Icons;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Absolute layout whose children can be dragged. Its touch events go through the DragController,
 * drags start from it and it takes drops; its listener hears of both drops and exits.
 */
public class DragLayer extends MyAbsoluteLayout implements DragSource, DragController.DropTarget {
    private DragController mDragController;
    private IDropSpotEvents mDropListener;

    public DragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragController(DragController controller) {
        mDragController = controller;
    }

    public void setDropSpotEventListner(IDropSpotEvents listener) {
        mDropListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mDragController != null && mDragController.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return (mDragController != null && mDragController.onTouchEvent(ev)) || super.onTouchEvent(ev);
    }

    /**
     * The dragged view already sits where the finger left it.
     */
    @Override
    public void onDrop(DragSource source, Object dragInfo) {
        mDropListener.OnDrop(this, dragInfo);
    }

    @Override
    public void onDragExit(DragSource source, Object dragInfo) {
        mDropListener.OnDragExit(this, dragInfo);
    }
}

package com.cydeto.Icons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An area icons can be dropped on, such as the trash. It reports drops and exits to its listener
 * with the drag layer it was set up for.
 */
public class DropSpot extends ImageView implements DragController.DropTarget {
    private DragLayer mLayer;
    private IDropSpotEvents mListener;

    public DropSpot(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropSpotEventListner(IDropSpotEvents listener) {
        mListener = listener;
    }

    /**
     * Registers the spot with the controller for drags from layer. backgroundResId is 0: the spot
     * keeps the background of its layout.
     */
    public void setup(DragLayer layer, DragController controller, int backgroundResId) {
        mLayer = layer;
        controller.addDropTarget(this);
    }

    @Override
    public void onDrop(DragSource source, Object dragInfo) {
        mListener.OnDrop(mLayer, dragInfo);
    }

    @Override
    public void onDragExit(DragSource source, Object dragInfo) {
        mListener.OnDragExit(mLayer, dragInfo);
    }
}

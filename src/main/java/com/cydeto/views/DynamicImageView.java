/*
 * Image view whose height follows its drawable's aspect ratio at whatever width the parent offers,
 * and which measures normally when no drawable is set.
 */
package com.cydeto.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class DynamicImageView extends ImageView {

    public DynamicImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setWillNotDraw(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();

        if (d != null) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Rounded up, so a 300-wide view with a 200 by 100 drawable gets 150, and at 301 wide
            // the 150.5 becomes 151.
            int height = (int) Math.ceil((float) width * (float) d.getIntrinsicHeight() / (float) d.getIntrinsicWidth());
            setMeasuredDimension(width, height);
        } else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.quickReject(this.getLeft(), this.getTop(), this.getRight(), this.getBottom(), Canvas.EdgeType.AA);

    }
}

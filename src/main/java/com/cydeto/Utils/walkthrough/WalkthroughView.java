/*
 * A RelativeLayout that draws its children, then covers them with a semi-transparent black layer
 * and clears a fixed circle in it, leaving a see-through spot over part of the layout. Each of the
 * three constructors passes whatever attributes and style it receives on to init.
 */
package com.cydeto.Utils.walkthrough;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class WalkthroughView extends RelativeLayout{

    public WalkthroughView(Context context) {
        super(context);
        init(null, 0);
    }
    public WalkthroughView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public WalkthroughView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first so the dim layer and the cleared circle sit on top of them.
        super.dispatchDraw(canvas);
    Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        // CLEAR mode erases the pixels under the shape instead of painting, so the white color has
        // no visible effect.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // Alpha 200 of 255 leaves the children faintly visible through the dimming; the circle
        // that follows is given in pixels, so its on-screen size varies with screen density.
        canvas.drawColor(Color.argb(200, 0, 0, 0));
        // Punches a transparent hole into the dimmed overlay
        canvas.drawCircle(100, 100, 90, paint);
    }

    private void init(AttributeSet attrs, int defStyle) {

    }

}

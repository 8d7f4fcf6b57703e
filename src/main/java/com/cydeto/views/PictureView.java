/*
 * Image view that draws a selection overlay on top of its picture: a triangle sliding into the
 * top-right corner, one rising into the bottom-left corner with an optional vote percentage, four
 * frame lines growing around the edges, and a check icon. onSizeChanged derives every overlay size
 * from the view size. onDraw picks a mode from flags set by a tap or the public methods, moving
 * pieces 25 pixels per frame and calling invalidate until each is in place. drawNotSelected resets
 * the counters so the next selection replays from the start.
 */
package com.cydeto.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.cydeto.R;

public class PictureView extends ImageView {

    private int canvas_height;
    private int canvas_width;
    // the height of each triangle needs to be know
    private int triangle_top_height;
    private int triangle_bottom_height;
    private int triangle_top_width;
    private int triangle_bottom_width;
    private int line_width;
    /**
     * Current vertical offsets of the two triangles; the top one starts above the view at minus
     * its height, the bottom one below the view at the view height plus its height.
     */
    private int triangle_top_y;
    private int triangle_bottom_y;
    /**
     * Current lengths of the four frame lines, each grown 25 pixels per animation frame and set
     * back to zero by resetSelectionParams.
     */
    private int line_top_x;
    private int line_bottom_x;
    private int line_right_y;
    private int line_left_y;
    Path path_triangle_top;
    Path path_triangle_bottom;
    Paint paintLine;
    Paint paintTriangleTop;
    Paint paintTriangleBottom;
    Context context;

    private Paint paint_percent;

    private boolean isPictureSelected = false;
    private boolean instantDrawSelectionFlag = false;
    private boolean instantDrawBottomTriangleFlag = false;
    private boolean removeSelection = false;
    private int votePercent = -1;
    /**
     * Backs the getId and setId overrides, so the view's id is kept here instead of in the
     * superclass.
     */
    private int id;


    public PictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);

    }

    private void init(Context context) {
        this.context = context;

        line_top_x = 0;
        line_bottom_x = 0;
        line_right_y = 0;
        line_left_y = 0;
        paintLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintLine.setColor(Color.parseColor("#ff25aae1"));
        paintLine.setStyle(Paint.Style.FILL_AND_STROKE);
        paintLine.setAntiAlias(true);

        path_triangle_top = new Path();
        path_triangle_top.setFillType(Path.FillType.EVEN_ODD);
        paintTriangleTop = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintTriangleTop.setColor(Color.parseColor("#8525aae1"));
        paintTriangleTop.setStyle(Paint.Style.FILL_AND_STROKE);
        paintTriangleTop.setAntiAlias(true);

        path_triangle_bottom = new Path();
        path_triangle_bottom.setFillType(Path.FillType.EVEN_ODD);
        paintTriangleBottom = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintTriangleBottom.setColor(Color.parseColor("#50" + "000000"));// translucent black
        paintTriangleBottom.setStyle(Paint.Style.FILL_AND_STROKE);
        paintTriangleBottom.setAntiAlias(true);
    }

    public PictureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);

    }

    public PictureView(Context context) {
        super(context);
        init(context);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        canvas_height = h;
        canvas_width = w;

        // Each triangle spans the view size divided by 3.5; a 700 by 350 view gives 200 wide and
        // 100 tall, with the top triangle starting at y -100 and the bottom one at 450.
        triangle_top_width = (int) (canvas_width / 3.5);
        triangle_top_height = (int) (canvas_height / 3.5);
        triangle_top_y = -triangle_top_height;

        triangle_bottom_width = (int) (canvas_width / 3.5);
        triangle_bottom_height = (int) (canvas_height / 3.5);
        triangle_bottom_y = canvas_height + triangle_bottom_height;

        line_width = w / 25;
        paintLine.setStrokeWidth(line_width);
        paintTriangleTop.setStrokeWidth(line_width);
        paintTriangleBottom.setStrokeWidth(line_width);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The picture first; the overlays below are drawn over it.
        super.onDraw(canvas);

        // A pending deselection wins: the selection flags are cleared first, so
        // drawSelectedAnimation only handles the bottom triangle and clears removeSelection once
        // that triangle is in place.
        if (removeSelection) {
            instantDrawSelectionFlag = false;
            isPictureSelected = false;
            drawSelectedAnimation(canvas);
        } else if (instantDrawSelectionFlag) {
            drawSelectedAnimationInstant(canvas);
            removeSelection = false;
            isPictureSelected = true;
        } else if (isPictureSelected) {
            drawSelectedAnimation(canvas);
        } else if (instantDrawBottomTriangleFlag) {
            drawBottomTriangleInstant(canvas);
        }

        // Reduces to width minus a third of the triangle width, and a third of the triangle
        // height: for 700 by 350, x = (2100 - 200) / 3 = 633 and y = 100 / 3 = 33.
        int bitmapX = (canvas_width + canvas_width + canvas_width - triangle_top_width) / 3;
        int bitmapY = (0 + triangle_top_height + 0 + 0) / 3;
        drawScaledVsign(canvas, bitmapX, bitmapY, false);
    }


    /*
     * Define what to execute when the user clicks on the picture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the finger lift selects, and only from the unselected state; tapping a selected
        // picture changes nothing.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (!isPictureSelected) {
                isPictureSelected = true; // will cause to draw the
                // selection for this image.
                instantDrawSelectionFlag = false;
                invalidate();
            }
        }

        // Returning true for every event, ACTION_DOWN included, is what lets this view receive the
        // ACTION_UP of the same gesture.
        return true;
    }

    /**
     * Draws one frame of the selection. The bottom triangle is handled whatever the selection
     * state, which the deselection branch of onDraw relies on; the top triangle and lines only
     * when isPictureSelected is set.
     */
    private void drawSelectedAnimation(Canvas canvas) {

        // A right triangle in the bottom-left corner with its apex at (0, y - height). It is drawn
        // at triangle_bottom_y, which starts below the view. Each draw builds the path anew.
        path_triangle_bottom.reset();
        path_triangle_bottom.moveTo(triangle_bottom_width, triangle_bottom_y);
        path_triangle_bottom.lineTo(0, triangle_bottom_y);
        path_triangle_bottom
                .lineTo(0, -triangle_bottom_height + triangle_bottom_y);
        path_triangle_bottom.lineTo(triangle_bottom_width, triangle_bottom_y);
        path_triangle_bottom.close();
        canvas.drawPath(path_triangle_bottom, paintTriangleBottom);

        //animate the down triangle
        if (triangle_bottom_y > canvas_height) {
            // Steps up 25 pixels per frame and snaps to the bottom edge when the next step would
            // pass it: for a 350-tall view the offset goes 450, 425, 400, 375, 350, and the else
            // branch then takes over.
            triangle_bottom_y -= 25;
            if (triangle_bottom_y - 25 < canvas_height) {
                triangle_bottom_y = canvas_height;
            }
            invalidate();
        } else {
            instantDrawBottomTriangleFlag = true;
            removeSelection = false;
            if (votePercent != -1) {
                int small_triangle_percent_square = percentPaintParams(triangle_bottom_height);
                int x = small_triangle_percent_square / 2;
                int y = canvas_height - small_triangle_percent_square;
                canvas.drawText(votePercent + "%", x, y, paint_percent);
            }
        }

        // the top triangle, up and right lines
        // needs an animation when the picture
        // is selected
        if (isPictureSelected) {
            path_triangle_top.reset();
            path_triangle_top.moveTo(canvas_width - triangle_top_width,
                    triangle_top_y);
            path_triangle_top.lineTo(canvas_width, triangle_top_y);
            path_triangle_top.lineTo(canvas_width, triangle_top_height
                    + triangle_top_y);
            path_triangle_top.lineTo(canvas_width - triangle_top_width,
                    triangle_top_y);
            path_triangle_top.close();
            canvas.drawPath(path_triangle_top, paintTriangleTop);

            // slide the top triangle down into place
            if (triangle_top_y <= 0) {

                // Snaps to 0 when the next step would pass it: from -100 it goes -75, -50, -25, 0,
                // and at 0 the add-then-snap keeps it there. No invalidate is issued here, so it
                // advances only while other parts of this method request frames.
                triangle_top_y += 25;
                if (triangle_top_y + 25 > 0) {
                    triangle_top_y = 0;
                }
            }

            // top line, drawn leftwards from the top right corner
            canvas.drawLine(canvas_width + line_width, 0, canvas_width
                    - line_top_x, 0, paintLine);
            // down line, right of canvas
            canvas.drawLine(canvas_width, 0, canvas_width, line_right_y,
                    paintLine);
            // animate the right up corner
            if (line_right_y <= canvas_height) {
                // Top and right lines grow together until the right line passes the bottom edge;
                // for a 350-tall view that is 15 frames, ending at 375.
                line_top_x += 25;
                line_right_y += 25;
                invalidate();
            }

            // left line
            canvas.drawLine(0, 0, 0, line_left_y, paintLine);

            // bottom line, on the bottom side
            // start from the right corner and go left
            canvas.drawLine(canvas_width, canvas_height,
                    canvas_width - line_bottom_x, canvas_height, paintLine);

            // start animation of the left line with the bottom
            // line when the previous animation reached the end
            // -> when the bottom right corner is drawn
            if ((line_right_y > canvas_height) & (line_left_y < canvas_height)) {
                // For a 350-tall view this runs 14 frames, taking the left line from 0 to 350.
                line_bottom_x += 25;
                line_left_y += 25;
                invalidate();
            }

            // when the animation is done, draw the V bitmap
            if (line_left_y >= canvas_height) {
                drawScaledVsign(canvas, canvas_width - triangle_top_width / 3, triangle_top_height / 3, true);
            }
        }
    }

    /**
     * Decodes the chosen drawable and scales it to a square a sixth of the view width on every
     * call, 116 pixels for 700 wide. The icon is centred on x with a third of its height above y,
     * so x 633, y 33 puts its corner at 575, -5.
     */
    private void drawScaledVsign(Canvas canvas, int startXcoordinate, int startYcoordinate, Boolean showSelectedFlag) {
        // draw the check sign, like looks selected
        Bitmap bm;
        if (showSelectedFlag) {
            bm = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.selected_photo);
        } else {
            bm = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.unselected_photo);

        }
        Bitmap bmNew = Bitmap.createScaledBitmap(bm, canvas_width / 6, canvas_width / 6, true);
        canvas.drawBitmap(bmNew, startXcoordinate - bmNew.getWidth() / 2, startYcoordinate - bmNew.getHeight() / 3, null);
    }

    /**
     * Draws the bottom triangle at rest with no animation and pins triangle_bottom_y there, so a
     * later drawSelectedAnimation call finds it already in place.
     */
    private void drawBottomTriangleInstant(Canvas canvas) {
        // draw the bottom triangle
        triangle_bottom_y = canvas_height;
        path_triangle_bottom.reset();
        path_triangle_bottom.moveTo(triangle_bottom_width, canvas_height);
        path_triangle_bottom.lineTo(0, canvas_height);
        path_triangle_bottom
                .lineTo(0, -triangle_bottom_height + canvas_height);
        path_triangle_bottom.lineTo(triangle_bottom_width, canvas_height);
        path_triangle_bottom.close();
        canvas.drawPath(path_triangle_bottom, paintTriangleBottom);

        //add text, only when a percent has been set; -1 means none
        if (votePercent != -1) {
            // Text size is the triangle height over 4.5, 22 for a 100-tall triangle, putting the
            // baseline at x 11 and 22 pixels above the bottom edge.
            int small_triangle_percent_square = percentPaintParams(triangle_bottom_height);
            int x = small_triangle_percent_square / 2;
            int y = canvas_height - small_triangle_percent_square;
            canvas.drawText(votePercent + "%", x, y, paint_percent);
        }
    }

    private void drawSelectedAnimationInstant(Canvas canvas) {
        // draw the top triangle
        triangle_top_y = 0;
        path_triangle_top.reset();
        path_triangle_top.moveTo(canvas_width - triangle_top_width, 0);
        path_triangle_top.lineTo(canvas_width, 0);
        path_triangle_top.lineTo(canvas_width, triangle_top_height + 0);
        path_triangle_top.lineTo(canvas_width - triangle_top_width, 0);
        path_triangle_top.close();
        canvas.drawPath(path_triangle_top, paintTriangleTop);

        // draw the bottom triangle
        drawBottomTriangleInstant(canvas);

        // the four frame lines at full length, without animation
        canvas.drawLine(canvas_width + line_width, 0, 0, 0, paintLine);
        canvas.drawLine(canvas_width, 0, canvas_width, canvas_height, paintLine);
        canvas.drawLine(0, 0, 0, canvas_height, paintLine);
        canvas.drawLine(canvas_width, canvas_height, 0, canvas_height, paintLine);

        // The v sign
        int bitmapX = (canvas_width + canvas_width + canvas_width - triangle_top_width) / 3;
        int bitmapY = (0 + triangle_top_height + 0 + 0) / 3;
        drawScaledVsign(canvas, bitmapX, bitmapY, true);
    }

    /**
     * Puts the top triangle back above the view and the lines back to zero so the next selection
     * replays its animation; the bottom triangle offset stays at rest.
     */
    private void resetSelectionParams() {
        path_triangle_top.reset();
        path_triangle_bottom.reset();
        triangle_top_y = -triangle_top_height;

        line_top_x = 0;
        line_right_y = 0;
        line_bottom_x = 0;
        line_left_y = 0;
    }

    public void instantDrawSelect() {
        instantDrawSelectionFlag = true;
        invalidate();
    }

    public void instantDrawBottomTriangle() {
        instantDrawBottomTriangleFlag = true;
        invalidate();
    }

    /**
     * removeSelection sends the next draw to the deselection branch; clearing isPictureSelected
     * lets a later tap select again.
     */
    public void drawNotSelected() {
        isPictureSelected = false;
        removeSelection = true;

        resetSelectionParams();

        invalidate();
    }

    /**
     * No redraw is requested; the value shows on the next draw that reaches a bottom-triangle
     * branch.
     */
    public void setVotePercent(int percent) {
        votePercent = percent;
    }

    /**
     * Builds a fresh paint on each call and stores it in paint_percent for the caller's drawText;
     * the returned text size is also used by callers as the text offset.
     */
    private int percentPaintParams(int small_height) {
        int small_triangle_percent_square = (int) (small_height / 4.5);

        paint_percent = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint_percent.setColor(Color.parseColor("#FFFFFF"));
        paint_percent.setTextSize(small_triangle_percent_square);
        paint_percent.setTypeface(Typeface.create("Helvetica", Typeface.BOLD));
        return small_triangle_percent_square;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }
}

package com.cydeto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cydeto.Constant;
import com.cydeto.Server.Recieve.Cydeto.Frame;
import com.cydeto.Utils.ApplicationHolder;

/**
 * One frame slot of a CydetoView: the frame picture in a PictureView, which draws the vote overlay
 * and percentage. A tap votes for the frame through ICydetoView; a coupon frame (FrameInputSource
 * 4) opens its coupon instead. The slot is square, as wide as its layout gives it.
 */
public class CydetoFrameView extends FrameLayout {

    private PictureView pictureView;
    private Frame frame;
    private ICydetoView listener;

    public CydetoFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Binds a frame. A new PictureView is made on every call, because PictureView has no way to
     * clear an overlay it has drawn. With showResults the percentage is shown at once, and the
     * voted frame is drawn selected.
     */
    public void setFrame(Frame frame, String cydetoID, boolean showResults, boolean isVoted, int totalVoters, ICydetoView listener) {
        this.frame = frame;
        this.listener = listener;

        removeAllViews();
        pictureView = new PictureView(getContext());
        pictureView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        pictureView.setOnTouchListener(frameTouch);
        addView(pictureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Loads under "scrollTag", which MainActivity pauses while a list settles after a fling.
        ((ApplicationHolder) getContext().getApplicationContext()).picasso
                .load(frame.GetImageUrl(Constant.ImageSize.small))
                .tag("scrollTag")
                .into(pictureView);

        if (showResults) {
            pictureView.setVotePercent(percent(totalVoters, frame.TotalVotesForFrame));
            if (isVoted)
                pictureView.instantDrawSelect();
            else
                pictureView.instantDrawBottomTriangle();
        }
    }

    /**
     * Shows the new percentage after a vote. The tapped frame animates its own selection (see
     * PictureView.onTouchEvent); every other frame drops a selection it had and slides its
     * percentage in.
     */
    public void updateVoteForFrame(int totalVoters, double votesForFrame, boolean isSelected) {
        pictureView.setVotePercent(percent(totalVoters, votesForFrame));
        if (isSelected)
            pictureView.invalidate();
        else
            pictureView.drawNotSelected();
    }

    /**
     * Rounded share of the voters, e.g. 1 of 3 gives 33. No voters gives 0.
     */
    private static int percent(int totalVoters, double votesForFrame) {
        if (totalVoters == 0)
            return 0;
        return (int) Math.round(votesForFrame * 100 / totalVoters);
    }

    /**
     * Runs before PictureView's own touch handling. The vote is reported on the finger lift and the
     * event is left to PictureView, which then draws the selection. A coupon frame consumes the
     * touch, so it is never drawn as voted.
     */
    private final OnTouchListener frameTouch = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean isCoupon = frame.FrameInputSource == 4;
            if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
                if (isCoupon)
                    listener.CouponClicked(frame.FrameID);
                else
                    listener.VotedOnFrame(frame.FrameID);
            }
            return isCoupon;
        }
    };

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // square: the height follows the width
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}

/*
 * A square profile picture for one user in a grid, which starts as a bundled avatar and is
 * replaced by the picture at profilePictureUrl, loaded through the application's Picasso instance
 * with a CircleTransform. The latest plain bitmap is kept in profilePicture, so showDot,
 * setSelectedMark, removeSelectedMark and removeDot can redraw from it, with or without a coloured
 * ring made by getRoundedCornerBitmap. While loaded is false and a URL exists, reTryImageLoad and
 * the two mark methods start a new request and apply their style in its callback. The view also
 * carries a user id and a selected frame id for its callers.
 */
package com.cydeto.Icons;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.cydeto.R;
import com.cydeto.UI.activity.IconActivity;
import com.cydeto.Utils.ApplicationHolder;
import com.cydeto.Utils.CircleTransform;

public class ProfilePictureView extends ImageView
{
    /**
     * Null means no request is ever made and the bundled avatar stays.
     */
    String profilePictureUrl;
    /**
     * Margin in pixels on each side of the grid cell.
     */
    static final int margin = 6;
    String userId;
    Context context;
    /**
     * The plain bitmap without a ring, which every redraw starts from. It begins as the bundled
     * avatar and is replaced by each successful load.
     */
    Bitmap profilePicture;
    private boolean showDot;
    /**
     * Set only by a successful load. A failed load leaves it false, so a later retry or mark call
     * asks again.
     */
    private boolean loaded;
    private String selectedFrameId = "";
    // Picasso holds its Target only weakly, so the one of the load in flight is kept here.
    private Target target;

    private static final String TAG = "ProfilePiView";

    /**
     * Shows the avatar at once and fixes the size at a square of IconActivity.iconSizeInPx. It
     * then starts the load when a URL is given.
     */
    public ProfilePictureView(Context context, String profilePictureUrl, String userId, boolean showDot, int index) {
        super(context);
        this.showDot = showDot;
        this.context = context;
        selectedFrameId = new String();


        // Decoded up front so showDot has a bitmap to draw on even when there is no URL or the
        // load fails.
        profilePicture = BitmapFactory.decodeResource(
                getResources(),
                R.drawable.contacts_avatar
        );
        this.profilePictureUrl = profilePictureUrl;
        this.userId = userId;

        this.setImageBitmap(profilePicture);
        loaded = false;

        ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(IconActivity.iconSizeInPx, IconActivity.iconSizeInPx);
        // Wrapping the margin params lets the view sit in a GridLayout with the same margin on all
        // four sides.
        GridLayout.LayoutParams p = new GridLayout.LayoutParams(marginLayoutParams);
        p.setMargins(margin, margin, margin, margin);

        setLayoutParams(p);
        setEnabled(false);
        this.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        Log.d(TAG, "Image url : " +profilePictureUrl);
        if (profilePictureUrl != null) {
            final ProfilePictureView ppv = this;
            ((ApplicationHolder) context.getApplicationContext()).picasso.load(this.profilePictureUrl)
                    .transform(new CircleTransform())
                    .placeholder(R.drawable.top_user_icon01).into(target = new Target() {
                // On failure the avatar stays shown and loaded stays false.
                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    Log.d(TAG, "load error");
                }

                @Override
                public void onBitmapLoaded(Bitmap pic, Picasso.LoadedFrom from) {
                    profilePicture = pic;
                    ppv.setImageBitmap(pic);
                    ppv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    ppv.profilePicture = pic;
                    Log.d(TAG, "load success");
                    loaded = true;
                    // This reads the field, not the constructor argument, so a removeDot call made
                    // while loading stops the dot from being drawn.
                    if (ProfilePictureView.this.showDot)
                        showDot();
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            });
        } else {
            // With no URL, the dot goes on the bundled avatar straight away.
            if (showDot)
                showDot();
        }
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Draws a ring in the unseen colour around profilePicture. The field showDot is left
     * unchanged.
     */
    public void showDot()
    {
        if (profilePicture!=null) {
            Bitmap dottedPicture = getRoundedCornerBitmap(profilePicture, getResources().getColor(R.color.icon_show_unseen), 30, 4, this.context);
            this.setImageBitmap(dottedPicture);
            this.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            Log.d(TAG, "load success");
        }
    }

    /**
     * Clearing the flag first keeps a load still in flight from adding the dot back when it
     * completes.
     */
    public void removeDot() {
        showDot = false;
        if (profilePictureUrl != null && profilePicture == null) {
            Log.d(TAG, "remove dot before load complete");
            // still loading in background; the loaded picture is shown when the request completes
        } else {
            if (profilePicture == null) {
                Log.d(TAG, "remove dot when null");
                // Same drawable as the placeholder of the loads.
                profilePicture = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.top_user_icon01);
            }
            // Shows the plain bitmap, which drops any ring drawn earlier.
            this.setImageDrawable(new BitmapDrawable(this.getResources(), profilePicture));
            invalidate();
        }
    }

    public String getSelectedFrameId() {
        return selectedFrameId;
    }

    public void setSelectedFrameId(String selectedFrameId) {
        this.selectedFrameId = selectedFrameId;
    }

    /**
     * Does nothing once a load has succeeded or when there is no URL. Unlike the constructor, its
     * callback does not redraw the dot.
     */
    public void reTryImageLoad() {
        if (!loaded && profilePictureUrl != null) {
            final ProfilePictureView ppv = this;
            ((ApplicationHolder)context.getApplicationContext()).picasso.load(profilePictureUrl)
                    .transform(new CircleTransform())
                    .placeholder(R.drawable.top_user_icon01).into(target = new Target() {
                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    Log.d(TAG, "load error");
                }

                @Override
                public void onBitmapLoaded(final Bitmap pic, Picasso.LoadedFrom from) {
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ppv.setImageBitmap(pic);
                            ppv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            ppv.profilePicture = pic;
                            Log.d(TAG, "load success");
                            loaded = true;
                        }
                    });
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            });
        }
    }

    /**
     * Leaves URL, user id and bitmap unset, so the methods that draw from profilePicture have no
     * picture to work with.
     */
    public ProfilePictureView(Context context) {
        super(context);
    }

    /**
     * If the picture is not loaded yet, it loads the picture and shows it without a ring.
     * Otherwise it redraws the stored plain bitmap.
     */
    public void removeSelectedMark() {
        if (!loaded && profilePictureUrl != null) {
            final ProfilePictureView ppv = this;
            ((ApplicationHolder)context.getApplicationContext()).picasso.load(profilePictureUrl)
                    .transform(new CircleTransform())
                    .placeholder(R.drawable.top_user_icon01).into(target = new Target() {
                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    Log.d(TAG, "load error");
                }

                @Override
                public void onBitmapLoaded(Bitmap pic, Picasso.LoadedFrom from) {
                    ppv.setImageBitmap(pic);
                    ppv.profilePicture = pic;
                    ppv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    Log.d(TAG, "load success");
                    loaded = true;
                    // Background and padding are reset only on this load path, not in the else
                    // branch.
                    ppv.setBackgroundColor(Color.TRANSPARENT);
                    ppv.setPadding(0, 0, 0, 0);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            });
        } else {
            this.setImageBitmap(profilePicture);
            this.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
    }

    /**
     * Puts a ring in the following colour around the picture. profilePicture keeps the plain
     * bitmap, so removeSelectedMark can restore it.
     */
    public void setSelectedMark() {
        if (!loaded && profilePictureUrl != null) {
            final ProfilePictureView ppv = this;
            ((ApplicationHolder)context.getApplicationContext()).picasso.load(profilePictureUrl)
                    .transform(new CircleTransform())
                    .placeholder(R.drawable.top_user_icon01).into(target = new Target() {
                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    Log.d(TAG, "load error");
                }

                @Override
                public void onBitmapLoaded(Bitmap pic, Picasso.LoadedFrom from) {
                    // The plain picture is stored before the ring is added, so a later mark call
                    // does not ring it twice.
                    profilePicture = pic;
                    Bitmap selectedPicture = getRoundedCornerBitmap(pic, getResources().getColor(R.color.new_following), 30, 4, context);
                    ppv.setImageBitmap(selectedPicture);
                    ppv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    ppv.invalidate();
                    Log.d(TAG, "load success");
                    loaded = true;
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            });
        } else {
            Bitmap selectedPicture = getRoundedCornerBitmap(profilePicture, getResources().getColor(R.color.new_following), 30, 4, context);
            this.setImageBitmap(selectedPicture);
            this.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
    }

    /**
     * Returns a new bitmap of the same size: the source clipped to a rounded shape, with a border
     * stroke on its edge. The input bitmap is only read.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int color, int cornerDips,
                                                int borderDips, Context context) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // Converts dips to pixels with the display density, for example 4 dp at density 2 gives an
        // 8 px stroke.
        final int borderSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                borderDips,
                context.getResources().getDisplayMetrics());
        // The radius comes from half the bitmap width, taken as dips. A 100 px wide square at
        // density 1 gets radius 50, so the corners meet in a circle.
        final int cornerSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                bitmap.getWidth()/2,
                context.getResources().getDisplayMetrics());

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(),
                bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);

        // Starts from fully transparent pixels, so everything outside the shape stays clear.
        canvas.drawARGB(0, 0, 0, 0);
        // The white fill is only a mask; its colour never shows.
        canvas.drawRoundRect(rectF, cornerSizePx, cornerSizePx, paint);

        // SRC_IN keeps the source pixels only where the mask is opaque, which cuts off the
        // corners.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        // draw border
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderSizePx);
        // The stroke is centred on the shape's edge, so the outer half falls off the bitmap: an 8
        // px stroke shows about 4 px.
        canvas.drawRoundRect(rectF, cornerSizePx, cornerSizePx, paint);

        return output;
    }

}

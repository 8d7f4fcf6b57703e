package com.cydeto.Icons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.cydeto.R;
import com.cydeto.Server.Recieve.IconsGiver;
import com.cydeto.Server.SendRecieve.IconLocation;
import com.cydeto.UI.activity.IconActivity;
import com.cydeto.Utils.ApplicationHolder;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Observable;

/**
 * Frame image that hosts the icons users placed on it. Icons are tracked per user id so they can
 * be replaced, counted, shown to one user and read back as positions relative to the frame.
 */
public class IconsImageView extends DragLayer {
    IconObservable iconsObservers;
    public static ArrayList<Drawable> iconsImages = new ArrayList<>();
    ImageView imageView;
    String frameId;
    Context context;
    String imageUrl;
    private Picasso picasso;
    Hashtable<String, ArrayList<ImageView>> iconsForUsers;
    static public String[] imagedIds;
    ImageSelectedType selectedType;

    /**
     * Kept in a field because Picasso holds its Target only weakly; the full image arriving here
     * replaces the thumbnail.
     */
    private Target imageDownload  = new Target() {
        @Override  public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
            imageView.setImageBitmap(bitmap);
            imageView.invalidate();
        }
        @Override public void onBitmapFailed(Drawable drawable) {
            Log.d("icons", "large image failed");
        }
        @Override public void onPrepareLoad(Drawable drawable) {}
    };

    public IconsImageView(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    public IconsImageView(
            Context context, AttributeSet attrs, String thumbUrl, DragController controller, String imageUrl, String frameId)
    {
        super(context,attrs);
        this.imageUrl = imageUrl;
        this.context = context;
        this.setDragController(controller);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // add icon image
        imageView =  new ImageView(context);
        picasso = ((ApplicationHolder) context.getApplicationContext()).picasso;
        // The thumbnail appears first; the full-size image requested below overwrites it when it
        // loads.
        picasso.load(thumbUrl).into(imageView);
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        this.frameId = frameId;
        setTag(R.id.TAG_FRAME_ID, frameId);
        int pad = 8; // padding in pixels of the image selection view
        setPadding(pad,pad,pad,pad);
        imageView.setBackgroundResource(R.drawable.icons_image_non_selected_give);
        addView(imageView);
        picasso.load(imageUrl).into(imageDownload);
        iconsForUsers = new Hashtable<String, ArrayList<ImageView>>();
        iconsObservers = new IconObservable();
        // initialize icons just once...
        if (iconsImages == null)
            iconsImages = new ArrayList<Drawable>();
        // Shared by every instance through the static field, so the resource array is read only
        // once.
        if (imagedIds==null)
            imagedIds = context.getResources().getStringArray(R.array.icons_resource);
    }

    public void fillIconsFromServer(ArrayList<IconsGiver> ig, View.OnTouchListener otl) {
        for (IconsGiver g : ig)
        {
            placeIconsOnImage(otl, g);
        }
    }

    public void placeIconsOnImage(View.OnTouchListener otl, IconsGiver g) {
        // The user's previous icons are removed first, so placing the same user again does not
        // duplicate views.
        clearIconsForUsr(g.UserID);
        if (g.IconsLocations == null)
            return; // no icons

        ArrayList<ImageView> userIcons = new ArrayList<ImageView>();
        for (IconLocation iconl: g.IconsLocations)
        {
            // Icons without a frame id, or for another frame, are skipped.
            if (iconl.FrameID == null || !iconl.FrameID.toString().equals(frameId.toString()))
                continue; // icon is not for current frame
            IconObserverImageView iconImage = new IconObserverImageView(context, g.UserID);
            int iconId = iconl.IconNumber;
            // IconNumber is 1-based into iconsImages, with 0 meaning the first icon. For example,
            // IconNumber 3 maps to iconsImages.get(2), so the list must hold at least that many
            // drawables.
            if (iconId == 0)
                iconId = 1; // use default icon
            iconImage.setImageDrawable(iconsImages.get(iconId-1));
            iconImage.setTag(R.id.TAG_ICON_ID, iconId);
            // icons start hidden
            iconImage.setVisibility(INVISIBLE);
            // Positions are fractions of this view's size. For example, width 400 and Horizontal
            // 0.25 give left 100. Before layout the size is 0, so every icon lands at 0,0; a later
            // change of size keeps the share (onSizeChanged).
            int left = (int) (getWidth() * iconl.Horizontal);
            int top = (int) (getHeight() * iconl.Vertical);

            iconImage.setTag(R.id.TAG_ICON_USER_ID, g.UserID);
            if (otl!=null) iconImage.setOnTouchListener(otl);
            addView(iconImage);
            MyAbsoluteLayout.LayoutParams iconLayoutParams = new MyAbsoluteLayout.LayoutParams(
                    IconActivity.iconSizeInPx, // width
                    IconActivity.iconSizeInPx, // height
                    left, // x
                    top // y
            );
            // Registered so showIconsForUser can notify it of the selected user.
            iconsObservers.addObserver(iconImage);
            // position the icon with the params:
            updateViewLayout(iconImage, iconLayoutParams);
            userIcons.add(iconImage);
        }
        // This replaces the user's list, even with an empty one.
        iconsForUsers.put(g.UserID, userIcons);
    }

    /**
     * The frame may get its final size after icons were placed: each icon keeps its share of the
     * width and height.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (oldw == 0 || oldh == 0)
            return;
        for (int i = 0; i < getChildCount(); i++) {
            MyAbsoluteLayout.LayoutParams lp = (MyAbsoluteLayout.LayoutParams) getChildAt(i).getLayoutParams();
            lp.x = lp.x * w / oldw;
            lp.y = lp.y * h / oldh;
        }
    }

    private void clearIconsForUsr(String userId) {
        ArrayList<ImageView> icons = iconsForUsers.get(userId);
        if (icons == null) return;
        for (ImageView image:icons) {
            removeView(image);
        }
        // The removed icons leave the user's list too, also when no new icons replace them.
        iconsForUsers.remove(userId);
    }

    public void showIconsForUser(String usrId)
    {
        // notify the icon views of the selected user:
        iconsObservers.setUserIdChanged();
        iconsObservers.notifyObservers(usrId);
        invalidate();
    }

    public void addIconToUser(String key, ImageView image) {
        ArrayList<ImageView> icons = null;
        if (iconsForUsers.containsKey(key))
            icons = iconsForUsers.get(key);
        else
            icons = new ArrayList<>();
        icons.add(image);
        iconsForUsers.put(key, icons);
    }

    /**
     * This only updates the per-user bookkeeping; the view stays in the layout.
     */
    public void removeIconForUser(String key, ImageView image) {
        ArrayList<ImageView> icons = iconsForUsers.get(key);
        if (icons == null) return;
        icons.remove(image);
    }

    public int getIconCountForUser(String usrId) {
        return iconsForUsers.containsKey(usrId) ? iconsForUsers.get(usrId).size() : 0;
    }

    public void setSelectedImage(ImageSelectedType selection) {
        switch (selection) {
            case GIVE:
                imageView.setBackgroundResource(R.drawable.icons_image_selected_give);
                invalidate();
                break;
            case NONE:
                imageView.setBackgroundResource(R.drawable.icons_image_non_selected_give);
                // Reloads the full image when the frame is deselected.
                picasso.load(imageUrl).into(imageDownload);
                invalidate();
                break;
        }
    }

    /**
     * Inverse of placeIconsOnImage. Every icon must carry TAG_ICON_ID, because a missing tag fails
     * when unboxed to int.
     */
    public ArrayList<IconLocation> getIconsFromView(String userId) {
        ArrayList<IconLocation> retIcons = new ArrayList<IconLocation>();
        ArrayList<ImageView> icons = iconsForUsers.get(userId);
        if (icons == null) return retIcons;
        for (ImageView image:icons) {
            IconLocation loc = new IconLocation();
            loc.FrameID = frameId;
            // The layout adds the padding to each icon's x and y, so it is taken off again. Cast
            // before dividing so the division is not integer. For example, left 108 with padding 8
            // and width 400 give 0.25, not 0.
            loc.Horizontal = (float) (image.getLeft() - getPaddingLeft()) / getWidth();
            loc.Vertical = (float) (image.getTop() - getPaddingTop()) / getHeight();
            loc.IconNumber = (Integer) image.getTag(R.id.TAG_ICON_ID);
            retIcons.add(loc);
        }
        return retIcons;
    }

    /**
     * Exposes the protected setChanged so the owner can trigger notifications.
     */
    class IconObservable extends Observable{
        public void setUserIdChanged()
        {
            setChanged();
        }
    }
}

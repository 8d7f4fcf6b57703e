/*
 * An activity that shows a cydeto's frames as pages of a pager and lets the user either place icon
 * images on them or see the icons that others placed. onCreate reads the stored user ID and token
 * and sizes icons from the screen. The UI is then built at once, or after the cydeto is fetched by
 * the ID in the intent. A mode is then chosen. In GIVE, touching a dock icon flies a copy onto the
 * current page, and placed icons can be dragged to a trash area. In SHOW and SHOW_USER a row of
 * giver pictures appears, and tapping one shows that giver's icons on every page. Changes are
 * flagged in iconsChanged and submitted once, on back, finish or destroy, while static fields hold
 * state across instances until finish clears them.
 */
package com.cydeto.UI.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.cydeto.Constant;
import com.cydeto.Icons.CustomViewPager;
import com.cydeto.Icons.DragController;
import com.cydeto.Icons.DragLayer;
import com.cydeto.Icons.DragSource;
import com.cydeto.Icons.DropSpot;
import com.cydeto.Icons.IDropSpotEvents;
import com.cydeto.Icons.IconsImageView;
import com.cydeto.Icons.ImageSelectedType;
import com.cydeto.Icons.MyAbsoluteLayout;
import com.cydeto.Icons.PagerContainer;
import com.cydeto.Icons.ProfilePictureView;
import com.cydeto.R;
import com.cydeto.Server.Recieve.DefaultEnumResult;
import com.cydeto.Server.Recieve.GetIconsRsult;
import com.cydeto.Server.Recieve.IconsGiver;
import com.cydeto.Server.Recieve.Notification;
import com.cydeto.Server.Recieve.Cydeto.Frame;
import com.cydeto.Server.Recieve.Cydeto.Cydeto;
import com.cydeto.Server.Send.GetIcons;
import com.cydeto.Server.Send.MarkIconsAsRead;
import com.cydeto.Server.Send.SubmitIconsObject;
import com.cydeto.Server.SendRecieve.IconLocation;
import com.cydeto.Server.ServerAPI;
import com.cydeto.Utils.AnalyticTracking;
import com.cydeto.Utils.Conv;
import com.cydeto.Utils.DialogLoader;
import com.cydeto.Utils.TheardWorkEndEventListener;
import com.cydeto.service.NotificationDataManager;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class IconActivity extends Activity implements
        View.OnLongClickListener, View.OnTouchListener {
    /**
     * Scroll view around the icon row; hideTrashArea brings it to the front again so the dock sits
     * above the hidden trash spot.
     */
    HorizontalScrollView fl_bottom_dock;
    /**
     * Holds the dock of icon images in GIVE mode and the givers' profile pictures in the SHOW
     * modes.
     */
    GridLayout lin_icon_row;
    /**
     * Static size shared by all instances: one tenth of the display width in portrait or of its
     * height in landscape, e.g. 1080 px wide in portrait gives 108.
     */
    public static int iconSizeInPx;

    /**
     * Written on each touch-down on a dock icon with the pager's current page index.
     */
    public static int currentImageIndex = 0;
    /**
     * Static; a non-empty value selects SHOW_USER and also becomes the target user of the icons
     * request. It is set to "" while loading by ID and cleared in finish.
     */
    public static String userIdForShowIcons;
    /**
     * Keeps the first instance assigned; a later instance does not replace it while it is
     * non-null.
     */
    public static Activity mIconActivity;

    /**
     * Format of each page's view tag, e.g. page 2 gets "Position - 2"; getViewAtPosition finds
     * pages by this string.
     */
    private final String imagePosition = "Position - %d";
    Cydeto currentCydeto;

    private PagerContainer mContainer;
    CustomViewPager pager;
    private MyPagerAdapter adapter;
    private MyAbsoluteLayout mDragLayer;
    private String mCurrentUserId;
    private String mCurrentToken;

    /**
     * Cap on icons one user may put on one page, checked on touch-down and shown in the limit
     * toast.
     */
    private static final int MaxIconForImage = 9;
    private AlphaAnimation trashAreaFadeInAnimation, trashAreaFadeOutAnimation;
    private static final long FadeInAnimationDuration = 150;
    /**
     * Duration in milliseconds of the flight of a copied icon from the dock to the page center.
     */
    private static final long IconMoveTime = 400;
    /**
     * Static list of giver picture views, created when null in setupActivityBeforeData and nulled
     * in finish.
     */
    private static ArrayList<ProfilePictureView> users;
    private DragController mDragController;
    private DropSpot mDropTrash;
    private enum activityMode {GIVE, SHOW, SHOW_USER }
    private activityMode mode;
    private ImageView mAnimatedView;
    private boolean mLongClickStartsDrag = false;
    /**
     * Set by any touch-down that adds or drags an icon; whichever of onBackButton, finish or
     * onDestroy sees it first clears it and submits, so one set of changes is sent once.
     */
    private boolean iconsChanged = false;
    private static Context current_activity;
    /**
     * Number of repeated icon requests made after an empty or early answer, capped at 3.
     */
    private int getIconTryCount = 0;
    /**
     * Frame ID of the page highlighted for the selected giver; empty means none has been
     * highlighted yet.
     */
    private String currentFrameID = "";
    private ProfilePictureView selectedProfileView;
    /**
     * Picture of the first giver, clicked automatically so their icons show without a tap.
     */
    private ProfilePictureView firstUserIcons = null;

    /**
     * Display rotation read once during setup; any value other than ROTATION_0 adds a page margin
     * in the pager layout.
     */
    private int rotation;
    /**
     * Static last icons response; null when the request failed or no answer has been handled yet.
     */
    private static GetIconsRsult iconsFromServer;
    /**
     * Set once the pager exists; a response handled while it is false is treated like no response
     * and may cause a repeat request.
     */
    private boolean uiReady = false;
    /**
     * Stays false until the first icons answer is handled, success or not, so every touch before
     * then is ignored by onTouch.
     */
    private boolean mTouchStratsDrag = false;

    /**
     * Because the type argument is null, resName must carry its type, e.g. "drawable/name"; the
     * package name fills in the package. Android returns 0 when nothing matches.
     */
    public static int getResId(String resName, Context c) {
        return c.getResources().getIdentifier(resName, null, c.getPackageName());
    }

    /**
     * The copy is recorded on the current page for the current user as soon as the flight starts,
     * not when it lands. fromX/toX and fromY/toY are screen coordinates passed as absolute
     * offsets.
     */
    private void animateViewMove(View v, int fromX, int toX, int fromY, int toY) {

        mAnimatedView = (ImageView) v;
        mAnimatedView.bringToFront();
        getCurrentView().addIconToUser(mCurrentUserId, mAnimatedView);

        TranslateAnimation myTranslateAnimation = new TranslateAnimation(
                Animation.ABSOLUTE, fromX,
                Animation.ABSOLUTE, toX,
                Animation.ABSOLUTE, fromY,
                Animation.ABSOLUTE, toY);
        myTranslateAnimation.setDuration(IconMoveTime);
        // With fill disabled the view snaps back when the animation ends; MyAnimationListener then
        // hides it and re-adds it at the page center.
        myTranslateAnimation.setFillEnabled(false);
        myTranslateAnimation.setFillAfter(false);
        myTranslateAnimation.setAnimationListener(new MyAnimationListener(mAnimatedView));
        v.startAnimation(myTranslateAnimation);
    }

    /**
     * Order matters here. The mode must be set before the dock and the pages are built, because
     * both read it. The drag controller must exist before initPager, because each page gets it.
     * uiReady goes true only after the pager exists. Any exception on the way ends the activity.
     */
    private void buildActivityUIAndData() {
        // Dismisses the icons notification for this cydeto, whose ID is built from the cydeto ID
        // and the icons type.
        NotificationDataManager.getInstance(current_activity).cancelNotification(Notification.getIdFromParams(currentCydeto.CydetoID, Constant.NotificationType.Icons));
        try {
            final RelativeLayout rel = (RelativeLayout) findViewById(R.id.icons_hide_all);
            // The cover brought to front while loading by ID is hidden, faded, and then removed
            // from its parent.
            if (rel != null) {
                rel.setVisibility(View.GONE);
                AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                alphaAnimation.setDuration(100);
                alphaAnimation.setFillAfter(true);
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        rel.setAnimation(null);
                        // The removal is posted so it runs after the animation callback returns
                        // rather than inside it.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                ((ViewGroup) rel.getParent()).removeView(rel);
                            }
                        });
                    }
                });
                rel.startAnimation(alphaAnimation);
            }
            fillIconsImages();
            setActivityMode();
            if (mode == activityMode.GIVE) {
                initIconRow();
            }
            getIconsFromServer();
            setupDragAndDrop();
            initPager();
            uiReady = true;
            // Non-null here only if a giver row was already built by a handled response.
            if (firstUserIcons != null) {
                firstUserIcons.performClick();
            }
        } catch (Exception e) {
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticTracking.getInstance().reportActivityStat(this, AnalyticTracking.ActivityStat.Start);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticTracking.getInstance().reportActivityStat(this, AnalyticTracking.ActivityStat.Stop);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The new-content dot is shown only in SHOW mode when the giver has something new. A click
     * shows that giver's icons on every page, and in SHOW mode it also clears the dot and marks
     * them read on the server. Last it moves the frame and picture highlights.
     */
    private ProfilePictureView createNewUserImage(final int position, final IconsGiver giver) {
        ProfilePictureView p_image = new ProfilePictureView(this, giver.SmallProfilePictureUrl, giver.UserID, giver.GotSomethingNew && mode == activityMode.SHOW, position);
        p_image.setSelectedFrameId(giver.SelectedFrameID);
        p_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfilePictureView view = (ProfilePictureView) v;
                // Child indices are used as page positions; this works because the offscreen limit
                // equals the page count, so every page stays attached.
                int childrenCount = pager.getChildCount();
                for (int i=0; i<childrenCount; i++) {
                    getViewAtPosition(i).showIconsForUser(view.getUserId());
                }
                if (mode == activityMode.SHOW) {
                    view.removeDot();
                    markUserIconsInServer(view.getUserId());
                }
                updateSelectedUserAndFrame(view);
            }
        });
        return p_image;
    }

    /**
     * The copy shares the icon ID tag and bitmap but not the plain "ICON" tag. A later touch-down
     * on it is therefore a drag of a placed icon, not a new copy. The cast needs the source
     * drawable to be a BitmapDrawable.
     */
    private View duplicateView(View mView) {
        ImageView newView = new ImageView(this);
        newView.setTag(R.id.TAG_ICON_ID, ((ImageView) mView).getTag(R.id.TAG_ICON_ID));
        newView.setImageBitmap(((BitmapDrawable) ((ImageView) mView)
                .getDrawable()).getBitmap());
        newView.setLayoutParams(mView.getLayoutParams());
        newView.setOnTouchListener(this);
        return newView;
    }

    /**
     * Loads the shared static drawable list once, only when the list exists and is empty. Each
     * name in the icons_resource string array is resolved through getResId. The list order sets
     * the 1-based icon IDs the dock assigns.
     */
    private void fillIconsImages() {
        if ((IconsImageView.iconsImages != null)&& (IconsImageView.iconsImages.size() == 0)) {
            String[] typesArray = getResources().getStringArray(R.array.icons_resource);
            for (String type : typesArray) {
                ImageView image = new ImageView(this);
                image.setImageResource(getResId(type, this));
                IconsImageView.iconsImages.add(image.getDrawable());
            }
        }
    }

    /**
     * GIVE passes this activity to fillIconsFromServer and at once shows the current user's icons.
     * Other modes pass null and show a giver's icons only when that giver's picture is clicked.
     */
    private void fillViewIcons(IconsImageView mView){
        if (mode == activityMode.GIVE) {
            mView.fillIconsFromServer(iconsFromServer.IconsGaveByUser, this);
            mView.showIconsForUser(mCurrentUserId);
        } else {
            mView.fillIconsFromServer(iconsFromServer.IconsGaveByUser, null);
        }
    }

    /**
     * Clears the static state so the next launch starts fresh, then submits pending changes if the
     * flag is still set.
     */
    public void finish() {
        super.finish();
        userIdForShowIcons = null;
        users = null;
        iconsFromServer = null;
        if (iconsChanged) {
            iconsChanged = false;
            submitIcons();
        }
    }

    /**
     * Null when the current page view cannot be found by its tag.
     */
    private IconsImageView getCurrentView() {
        return getViewAtPosition(pager.getCurrentItem());
    }

    /**
     * When a CYDETO_ID extra is present, the cydeto is fetched first and the UI is built in the
     * callback; otherwise it is built from CydetoActivity.cydeto right away.
     */
    private void getDataFromExtra() {
        currentCydeto = CydetoActivity.cydeto;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            final String wid = extras.getString("CYDETO_ID");
            if (wid != null && !wid.isEmpty()) {
                final RelativeLayout rel = (RelativeLayout) findViewById(R.id.icons_hide_all);
                rel.bringToFront();
                final DialogLoader dl = new DialogLoader(this);
                dl.showLoader();
                getIntent().removeExtra("CYDETO_ID");
                userIdForShowIcons = "";
                Cydeto.getCydetoFromServer(wid, mCurrentToken, mCurrentUserId, new TheardWorkEndEventListener() {
                    @Override
                    public void OnWorkEnd(final Object result) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dl.hideLoader();
                                if (result != null) {
                                    CydetoActivity.cydeto = (Cydeto) result;
                                    currentCydeto = (Cydeto) result;
                                    buildActivityUIAndData();
                                } else {
                                    finish();
                                }
                            }
                        });
                    }
                }, true, this);
            } else {
                buildActivityUIAndData();
            }
        } else {
            buildActivityUIAndData();
        }
    }

    /**
     * The target user is the current user in GIVE mode, and userIdForShowIcons replaces it
     * whenever it is non-null. A failed request is retried from updateDataAfterServerResponse.
     */
    private void getIconsFromServer() {
        GetIcons getIcons = new GetIcons();
        getIcons.Token = mCurrentToken;
        getIcons.UserID = mCurrentUserId;

        if (mode == activityMode.GIVE) {
            getIcons.UserIDToPerformActionOn = mCurrentUserId;
        }
        if (userIdForShowIcons != null) {
            getIcons.UserIDToPerformActionOn = userIdForShowIcons;
        }

        getIcons.CydetoID = CydetoActivity.cydeto.CydetoID;

        ServerAPI.getInstance().cydetoService.getIcons(getIcons, new Callback<GetIconsRsult>() {
            @Override
            public void success(GetIconsRsult result, Response response) {
                iconsFromServer = result;

                updateDataAfterServerResponse();
            }

            @Override
            public void failure(RetrofitError error) {
                // As with no answer: asked again while the cydeto has icons, and drag input opens.
                iconsFromServer = null;
                updateDataAfterServerResponse();
            }
        });
    }
    /**
     * Looks the page up by its "Position - n" tag; null if no attached view carries it.
     */
    private IconsImageView getViewAtPosition(int position) {
        return (IconsImageView) pager.findViewWithTag(String.format(imagePosition, position));
    }

    /**
     * Linear scan of attached pages by their frame ID tag; returns null when no page matches.
     */
    private IconsImageView getViewByFrame(final String frameId) {
        int childrenCount = pager.getChildCount();
        for (int i=0; i<childrenCount; i++) {
            IconsImageView imageView = getViewAtPosition(i);
            String tagFrameId = (String) imageView.getTag(R.id.TAG_FRAME_ID);
            if (tagFrameId != null && tagFrameId.equals(frameId)) {
                return imageView;
            }
        }
        return null;
    }

    /**
     * Reverses showTrashArea: paging back on, dock above the trash, trash faded out. It runs on
     * drag end, on drops, on drag exit and on touch-up, so it may run several times for one
     * gesture.
     */
    public void hideTrashArea() {
        pager.setPagingEnabled(true);
        fl_bottom_dock.bringToFront();
        mDropTrash.setVisibility(View.INVISIBLE);
        mDropTrash.clearAnimation();
        mDropTrash.startAnimation(trashAreaFadeOutAnimation);
        mDropTrash.invalidate();
    }

    /**
     * Both fades last 150 ms; the fade-in accelerates and the fade-out decelerates.
     */
    private void initAnimations() {
        trashAreaFadeInAnimation = new AlphaAnimation(0f, 1f);
        trashAreaFadeInAnimation.setInterpolator(new AccelerateInterpolator(0.5f));
        trashAreaFadeInAnimation.setDuration(FadeInAnimationDuration);
        trashAreaFadeOutAnimation = new AlphaAnimation(1f, 0f);
        trashAreaFadeOutAnimation.setInterpolator(new DecelerateInterpolator(0.5f));
        trashAreaFadeOutAnimation.setDuration(FadeInAnimationDuration);

    }

    /**
     * Lays out one dock image per loaded drawable. Landscape uses one row of all images with
     * margin ((width - size*n)/n)/2, e.g. width 1920, size 108, 12 images: (1920-1296)/12/2 = 26.
     * Portrait uses min(n/2, width/size) columns, e.g. 12 images, width 1080, size 108: 6 columns
     * and margin (1080-648)/6/2 = 36. Odd counts round down, e.g. 13 gives 6 columns.
     */
    private void initIconRow() {
        fillIconsImages();
        lin_icon_row.setAlignmentMode(GridLayout.ALIGN_MARGINS);

        int width = getWindowManager().getDefaultDisplay().getWidth();

        int numColumns = IconsImageView.iconsImages.size();

        int margin = 0;

        if (!isPortrait()) {
            margin = (((width) - (iconSizeInPx * numColumns)) / numColumns) / 2;
            lin_icon_row.setRowCount(1);
            lin_icon_row.setColumnCount(numColumns);
        } else {
            int maxCoulmns = width / iconSizeInPx;
            numColumns = numColumns / 2;
            numColumns = Math.min(numColumns, maxCoulmns);
            margin = (((width) - (iconSizeInPx * numColumns)) / numColumns) / 2;
            lin_icon_row.setColumnCount(numColumns);
        }

        int tagID = 1;

        for (int i = 0; i < IconsImageView.iconsImages.size(); i++) {
            ImageView tempImage = new ImageView(this);
            ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(
                    iconSizeInPx, iconSizeInPx);
            GridLayout.LayoutParams layout_params = new GridLayout.LayoutParams(marginParams);
            // The image in the last column of each row keeps the full right margin; the others get
            // 4 px less.
            if ((i + 1) % numColumns == 0) {
                layout_params.setMargins(margin, 2, margin, 2);
            } else {
                layout_params.setMargins(margin, 2, margin - 4, 2);
            }
            tempImage.setLayoutParams(layout_params);
            tempImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            tempImage.setImageDrawable(IconsImageView.iconsImages.get(i));
            tempImage.setOnLongClickListener(this);
            tempImage.setOnTouchListener(this);
            // The plain "ICON" tag marks dock originals for onTouch, and the ID tag records the
            // 1-based position in the drawable list.
            tempImage.setTag("ICON");
            tempImage.setTag(R.id.TAG_ICON_ID, tagID++);
            lin_icon_row.addView(tempImage);
        }
        fl_bottom_dock.bringToFront();
    }

    /**
     * Sets up the pager over the cydeto's frames. Its size is known only after layout, so a
     * one-shot global layout listener computes a square pager, the filler height, the page margin
     * and the trash size, then removes itself.
     */
    private void initPager() {
        pager = (CustomViewPager) mContainer.getViewPager();

        adapter = new MyPagerAdapter();
        pager.setAdapter(adapter);
        pager.setBackgroundColor(Color.TRANSPARENT);
        mContainer.setBackgroundColor(Color.TRANSPARENT);
        // Keeping every page alive lets the child-index loops elsewhere reach all pages.
        pager.setOffscreenPageLimit(adapter.getCount());
        pager.setHorizontalFadingEdgeEnabled(true);
        pager.setFadingEdgeLength(-20);
        pager.setClipChildren(false);
        // The pager opens on page 1 unless the cydeto names a selected frame.
        int startPosition = 1;
        if (CydetoActivity.cydeto.frame_selected >= 0) {
            startPosition = CydetoActivity.cydeto.frame_selected;
        }
        pager.setCurrentItem(startPosition);

        final ViewTreeObserver observer = mContainer.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int imageMaxSize = 0;

                Rect rectgle = new Rect();
                Window window = ((Activity) current_activity).getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
                // The top of the visible frame is taken as the status bar height, and the content
                // view's top minus it as the title bar height.
                int StatusBarHeight = rectgle.top;
                int contentViewTop = window
                        .findViewById(Window.ID_ANDROID_CONTENT).getTop();
                int titleBarHeight = contentViewTop - StatusBarHeight;

                if (isPortrait()) {
                    // Portrait uses 90% of the container width, e.g. 1080 gives 972. The space
                    // left after the title bar, the image and two icon heights is halved for the
                    // upper filler, e.g. (1920 - 0 - 972 - 216) / 2 = 366.
                    imageMaxSize = (int)(mContainer.getWidth() - (mContainer.getWidth()*0.1));
                    TextView upperFillTxt = (TextView) findViewById(R.id.icons_upper_fill);
                    TextView bottomFillTxt = (TextView) findViewById(R.id.icons_bottom_fill);

                    int splitHeight = (getWindowManager().getDefaultDisplay().getHeight() - titleBarHeight - imageMaxSize  - (iconSizeInPx * 2))/2;

                    LinearLayout.LayoutParams layout_params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, splitHeight);
                    upperFillTxt.setLayoutParams(layout_params);
                } else {
                    // Landscape uses the display height minus the dock (icon size + 14), the title
                    // bar and 20 px, e.g. 1080 - 122 - 0 - 20 = 938.
                    imageMaxSize = getWindowManager().getDefaultDisplay().getHeight() - (iconSizeInPx+14) - titleBarHeight - 20;
                }

                ViewGroup.LayoutParams params = pager
                        .getLayoutParams();
                params.width = imageMaxSize;
                params.height = imageMaxSize;
                pager.setLayoutParams(params);
                mContainer.getViewTreeObserver()
                        .removeGlobalOnLayoutListener(this);

                int pageMargin = 0;
                if (rotation != Surface.ROTATION_0) {
                    // 10% of the container width left beside the image, e.g. (1920 - 938) * 0.1 =
                    // 98.
                    pageMargin = (int) ((mContainer.getWidth() - imageMaxSize) * 0.1);
                }

                pager.setPageMargin(pageMargin);
                // The trash spot spans the container width and the icon row height, so it covers
                // the dock when shown.
                mDropTrash.setLayoutParams(new FrameLayout.LayoutParams(mContainer.getWidth(), lin_icon_row.getHeight()));
            }
        });
        initPagerListener();

    }

    /**
     * After a page change only the selected page stays a drop target, so a dragged icon can land
     * only on the visible frame. Each scroll step redraws the container.
     */
    private void initPagerListener() {
        ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int count = pager.getChildCount();
                        for (int i=0; i<count; i++) {
                            if (i != position) {
                                mDragController.removeDropTarget(getViewAtPosition(i));
                            } else {
                                mDragController.addDropTarget(getViewAtPosition(i));
                            }
                        }
                    }
                });
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                mContainer.invalidate();
            }
        };
        mContainer.getViewPager().setOnPageChangeListener(onPageChangeListener);
    }

    /**
     * Compares display width and height only; a square display counts as landscape.
     */
    private boolean isPortrait() {
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        Display mDisplay = getWindowManager().getDefaultDisplay();
        return mDisplay.getWidth() < mDisplay.getHeight();
    }

    /**
     * Reports that the current user has seen the icons given by userId on this cydeto. The answer
     * is ignored either way.
     */
    private void markUserIconsInServer(final String userId) {
        MarkIconsAsRead requestParam = new MarkIconsAsRead();
        requestParam.UserID = mCurrentUserId;
        requestParam.Token = mCurrentToken;
        requestParam.CydetoID = CydetoActivity.cydeto.CydetoID;
        requestParam.UserIDToPerformActionOn = userId;

        ServerAPI.getInstance().cydetoService.markIcons(requestParam, new Callback<DefaultEnumResult>() {
            @Override
            public void success(DefaultEnumResult result, Response response) {

            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    /**
     * Clears the flag before submitting, so the finish call that follows does not submit a second
     * time.
     */
    public void onBackButton(View v) {
        if (iconsChanged) {
            iconsChanged = false;
            submitIcons();
        }
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_icon);

        // The trash spot starts hidden and appears only when a placed icon is touched.
        DropSpot trash = (DropSpot) findViewById(R.id.drop_spot_trash);
        trash.setVisibility(View.INVISIBLE);

        // Runs first because getDataFromExtra needs the user ID and token it reads.
        setupActivityBeforeData();

        getDataFromExtra();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Submits changes still pending if the activity is destroyed without finish having sent
        // them.
        if (iconsChanged) {
            iconsChanged = false;
            submitIcons();
        }
    }



    @Override
    public boolean onLongClick(View v) {

        // A long click starts a drag only when this flag is set and the view is in touch mode.
        if (mLongClickStartsDrag) {
            if (!v.isInTouchMode()) {
                return false;
            }
            return startDrag(v);
        } else {
            return false;
        }
    }

    /**
     * Touches are ignored until the first icons answer is handled. Touch-down on a dock original
     * copies it to the page center if the user is under the cap, or shows the limit toast.
     * Touch-down on any other view, a placed icon, shows the trash and starts a drag. Touch-up
     * hides the trash. Only a started drag consumes the event.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (!mTouchStratsDrag)
            return false;

        int action = event.getAction();
        boolean consumed = false;
        if (action == MotionEvent.ACTION_DOWN) {
            if (v.getTag() == "ICON") {
                currentImageIndex = pager.getCurrentItem();

                // With 9 icons already on this page for the user, the toast appears instead of a
                // copy.
                if (getCurrentView()
                        .getIconCountForUser(mCurrentUserId) < MaxIconForImage) {
                    iconsChanged = true;
                    View myDuplicatedView = duplicateView(v);
                    int[] position = new int[2];
                    v.getLocationOnScreen(position);

                    Rect viewRect = new Rect();
                    // The flight target is the center of the current page's visible rectangle on
                    // screen, e.g. a rect from (40,200) to (1012,1172) gives (526, 686).
                    getCurrentView().getGlobalVisibleRect(viewRect);
                    int pivotX = viewRect.centerX();
                    int pivotY = viewRect.centerY();
                    // The drag layer is raised and enabled to host the flying copy, and the
                    // current page is made a drop target for it.
                    mDragLayer.bringToFront();
                    mDragLayer.setEnabled(true);
                    mDragLayer.addView(myDuplicatedView);
                    mDragController.addDropTarget(getCurrentView());
                    myDuplicatedView.setVisibility(View.VISIBLE);
                    iconsChanged = true;

                    animateViewMove(myDuplicatedView, position[0],pivotX, position[1], pivotY);
                } else {
                    showToastToUser();
                }

            } else {
                iconsChanged = true;
                showTrashArea();
                consumed = startDrag(v);
            }
        }
        if (action == MotionEvent.ACTION_UP) {
            hideTrashArea();
        }
        return consumed;
    }

    /**
     * A non-empty userIdForShowIcons selects SHOW_USER; otherwise the cydeto's creator gets SHOW
     * and anyone else GIVE.
     */
    private void setActivityMode() {
        if ((userIdForShowIcons != null)
                && (!userIdForShowIcons.isEmpty())) {
            mode = activityMode.SHOW_USER;
        } else {
            if (mCurrentUserId.toString().equals(
                    CydetoActivity.cydeto.Creator.UserID)) {
                mode = activityMode.SHOW;
            } else {
                mode = activityMode.GIVE;
            }
        }
    }

    /**
     * Any drag end hides the trash, whether the icon was dropped on a page, on the trash or
     * elsewhere.
     */
    private void setDragListener() {
        mDragController.setDragListener(new DragController.DragListener() {
            @Override
            public void onDragEnd() {
                hideTrashArea();
            }

            @Override
            public void onDragStart(DragSource source, Object info,
                                    int dragAction) {

            }
        });

    }

    private void setupActivityBeforeData() {

        // Density is computed once for the whole process; -1 marks it as not yet set.
        if (Conv.mDensity == -1) {
            Conv.mDensity = getApplicationContext().getResources().getDisplayMetrics().density;
        }

        rotation = getWindowManager().getDefaultDisplay().getRotation();

        // Landscape runs fullscreen and hides the top bar to leave room for the square pager.
        if (!isPortrait()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        iconSizeInPx = (isPortrait() ? (getWindowManager().getDefaultDisplay().getWidth() / 10) : (getWindowManager().getDefaultDisplay().getHeight() / 10));

        current_activity = this;
        mIconActivity = mIconActivity != null ? mIconActivity : this;
        fl_bottom_dock = (HorizontalScrollView) findViewById(R.id.bottomScrollView);
        lin_icon_row = (GridLayout) findViewById(R.id.LayoutIconRow);

        fl_bottom_dock.setFillViewport(true);
        mContainer = (PagerContainer) findViewById(R.id.pager_container);
        if (users == null) {
            users = new ArrayList<>();
        }

        if (!isPortrait()) {
            ((RelativeLayout) findViewById(R.id.iconTop)).setVisibility(View.GONE);
        }

        // Missing preferences become empty strings and are then sent as is in the server requests.
        mCurrentUserId = this.getSharedPreferences("com.cydeto", Context.MODE_PRIVATE).getString("com.cydeto.UserID", "");
        mCurrentToken = this.getSharedPreferences("com.cydeto", Context.MODE_PRIVATE).getString("com.cydeto.Token", "");

        initAnimations();
    }

    /**
     * A drop on the trash removes the icon from the drag layer and from the current page's record
     * for the current user. The listener expects the DragLayer first and the icon second in
     * params.
     */
    private void setupDragAndDrop() {
        mDragController = new DragController(this);

        mDropTrash = (DropSpot) findViewById(R.id.drop_spot_trash);

        mDropTrash.setDropSpotEventListner(new IDropSpotEvents() {
            @Override
            public void OnDrop(Object... params) {
                DragLayer dragLayer = (DragLayer) params[0];
                ImageView icon = (ImageView) params[1];
                dragLayer.removeView(icon);
                getCurrentView().removeIconForUser(mCurrentUserId, icon);
                hideTrashArea();
            }

            @Override
            public void OnDragExit(Object... params) {
                hideTrashArea();
            }
        });

        mDragLayer = (MyAbsoluteLayout) findViewById(R.id.animateLayer);
        mDragLayer.invalidate();

        setDragListener();
    }

    /**
     * Adds one picture per giver in response order. A giver whose view fails is logged and
     * skipped, and tagID advances only on success, so positions stay contiguous. firstUserIcons is
     * set only if the first giver succeeds.
     */
    private void setupUsersImages() {
        if (!isPortrait()) {
            lin_icon_row.setRowCount(1);
        } else {
            lin_icon_row.setRowCount(1);
        }
        int giverCount, i;
        int tagID = 0;
        giverCount = iconsFromServer.IconsGaveByUser.size();

        for (i = 0; i < giverCount; i++) {
            try {
                ProfilePictureView tempImage = createNewUserImage(tagID, iconsFromServer.IconsGaveByUser.get(i));
                users.add(tempImage);
                lin_icon_row.addView(tempImage);
                tempImage.setEnabled(true);
                if (i == 0) {
                    firstUserIcons = tempImage;
                }
                tagID++;
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showToastToUser() {
        // The message string takes the cap as a format argument.
        Toast.makeText(this,
                String.format(getResources().getString(R.string.max_icon_message), MaxIconForImage),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Paging is turned off so dragging an icon does not swipe pages. The trash is bound to the
     * current page and the drag controller before it fades in.
     */
    private void showTrashArea() {
        pager.setPagingEnabled(false);
        mDropTrash.setVisibility(View.VISIBLE);
        mDropTrash.bringToFront();
        mDropTrash.clearAnimation();
        mDropTrash.setup(getCurrentView(), mDragController, 0);
        mDropTrash.startAnimation(trashAreaFadeInAnimation);
    }

    /**
     * The current page is passed as the drag source; the result is always true, so onTouch treats
     * the event as consumed.
     */
    public boolean startDrag(View v) {
        mDragController.startDrag(v, getCurrentView(), v,
                DragController.DRAG_ACTION_MOVE);
        return true;
    }

    /**
     * Collects the current user's icon locations from every attached page and sends them with the
     * cydeto ID. The server answer is ignored, and the analytics event is sent whether or not the
     * request succeeds.
     */
    private void submitIcons() {
        ArrayList<IconLocation> iconLocations = new ArrayList<IconLocation>();
        int imageCount = pager.getChildCount();
        for (int i = 0; i < imageCount; i++) {
            iconLocations.addAll(getViewAtPosition(i).getIconsFromView(mCurrentUserId));
        }

        SubmitIconsObject requestParam = new SubmitIconsObject();
        requestParam.CydetoIconsLocations = iconLocations;
        requestParam.UserID = mCurrentUserId;
        requestParam.Token = mCurrentToken;
        requestParam.CydetoID = CydetoActivity.cydeto.CydetoID;

        ServerAPI.getInstance().cydetoService.submitIcons(requestParam,
                new Callback<DefaultEnumResult>() {
                    @Override
                    public void success(DefaultEnumResult result,
                                        Response response) {

                    }

                    @Override
                    public void failure(RetrofitError error) {

                    }
                });
        AnalyticTracking.getInstance().sendEvent("ui_action", "bt_click", "Give Icons", null);
    }

    /**
     * Pages are filled only when a response exists and uiReady is set. Otherwise, if the cydeto
     * has icons, the request is repeated at most 3 times in total.
     */
    private void updateDataAfterServerResponse() {
        if (iconsFromServer != null && uiReady) {
            // On success every page is filled. In GIVE the current page becomes a drop target. In
            // the SHOW modes the giver row is built and the first giver is clicked.
            if (iconsFromServer.Result == Constant.ResultStatus.Success.getKey()) {

                int imageCount = pager.getChildCount();
                for (int i = 0; i < imageCount; i++) {
                    fillViewIcons(getViewAtPosition(i));
                }

                if (mode == activityMode.GIVE) {
                    mDragController.addDropTarget(getCurrentView());
                }
                if (mode == activityMode.SHOW || mode == activityMode.SHOW_USER) {
                    setupUsersImages();
                    if (firstUserIcons != null) {
                        firstUserIcons.performClick();
                    }

                    // The thread keeps its own reference, so finish nulling the static list does
                    // not affect it. It waits 200 ms, then makes 3 passes of reTryImageLoad over
                    // every picture, waiting 400, 800 and 1600 ms after them, about 3 seconds in
                    // all.
                    final ArrayList<ProfilePictureView> tmpUsers = users;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            int millis = 200;
                            try {
                                Thread.sleep(millis);
                                int usersCount = tmpUsers.size();
                                for (int retry=0;retry<3;retry++) {
                                    for (int i=0;i<usersCount;i++) {
                                        tmpUsers.get(i).reTryImageLoad();
                                    }
                                    millis = millis*2;
                                    Thread.sleep(millis);
                                }
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            } else {
                // A non-success result shows the server's error message and leaves the pages
                // unfilled.
                Toast.makeText(this, iconsFromServer.ErrorMessage, Toast.LENGTH_SHORT).show();
            }
        } else {
            if (CydetoActivity.cydeto.TotalIcons > 0  && getIconTryCount < 3) {
                getIconTryCount++;
                getIconsFromServer();
            }
        }
        // Drag input opens after any handling, so pages without icons still accept new ones.
        mTouchStratsDrag = true;
    }

    /**
     * Clears the highlight on the previously chosen frame, then highlights the giver's selected
     * frame with the GIVE look. If the giver has no frame, currentFrameID keeps the earlier ID,
     * which is simply cleared again next time. The selection mark moves from the old picture to
     * this one.
     */
    private void updateSelectedUserAndFrame(final ProfilePictureView imageView) {
        if (!currentFrameID.isEmpty()) {
            IconsImageView frame = getViewByFrame(currentFrameID);
            if (frame != null) {
                frame.setSelectedImage(ImageSelectedType.NONE);
            }
        }

        String frameId = imageView.getSelectedFrameId();

        if (frameId != null && !frameId.isEmpty()) {
            IconsImageView currentFrame = getViewByFrame(frameId);
            currentFrameID = frameId;
            if (currentFrame != null) {
                currentFrame.setSelectedImage(ImageSelectedType.GIVE);
            }
        }

        if (selectedProfileView != imageView) {
            if (selectedProfileView != null) {
                selectedProfileView.removeSelectedMark();
            }
            selectedProfileView = imageView;
        }
        selectedProfileView.setSelectedMark();
    }

    /**
     * Ends a dock-to-page flight: the copy is hidden and the drag layer disabled. A posted step
     * then moves the copy from the drag layer into the current page, placed using the page's half
     * width and half height, and plays a 200 ms Tada effect.
     */
    private class MyAnimationListener implements Animation.AnimationListener {

        private View animatedView;

        public MyAnimationListener(View view) {
            animatedView = view;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            animatedView.clearAnimation();
            mDragLayer.setEnabled(false);
            animatedView.setVisibility(View.INVISIBLE);
            // The move is posted so it runs after the animation callback returns rather than
            // inside it.
            new Handler().post(new Runnable() {
                @Override public void run() {
                    IconsImageView imageView = getCurrentView();
                    mDragLayer.removeView(animatedView);
                    mDragLayer.invalidate();
                    MyAbsoluteLayout.LayoutParams lp = new MyAbsoluteLayout.LayoutParams(animatedView.getWidth(),
                            animatedView.getHeight(), imageView.getWidth() / 2, imageView.getHeight() / 2);
                    imageView.addView(animatedView, lp);
                    animatedView.setVisibility(View.VISIBLE);
                    YoYo.with(Techniques.Tada).duration(200).playOn(animatedView);
                }
            });
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Builds one IconsImageView per frame of the shared cydeto, preferring the CDN URLs when they
     * are non-null. Each page is tagged with its position so getViewAtPosition can find it.
     * destroyItem removes nothing, so pages stay in the container once created.
     */
    private class MyPagerAdapter extends PagerAdapter {

        public int getCount() {
            return CydetoActivity.cydeto.Frames.length;
        }

        public Object instantiateItem(final ViewGroup container, final int position) {
            Frame frame = CydetoActivity.cydeto.Frames[position];
            String smallPictureUrl = frame.CdnSmallPictureUrl != null ? frame.CdnSmallPictureUrl : frame.SmallPictureUrl;
            String frameUrl = frame.CdnPictureUrl != null ? frame.CdnPictureUrl : frame.PictureUrl;
            IconsImageView view = new IconsImageView(current_activity, null, smallPictureUrl, IconActivity.this.mDragController, frameUrl, frame.FrameID);
            view.setDropSpotEventListner(new IDropSpotEvents() {
                @Override
                public void OnDrop(Object... params) {
                  hideTrashArea();
                }

                @Override
                public void OnDragExit(Object... params) {
                }
            });
            // In GIVE mode the cydeto's selected frame starts highlighted.
            if (CydetoActivity.cydeto.frame_selected == position && mode == activityMode.GIVE) {
                view.setSelectedImage(ImageSelectedType.GIVE);
            }
            view.setTag(String.format(imagePosition, position));
            container.addView(view);
            return view;
        }

        public void destroyItem(final ViewGroup container, final int position, Object object) {
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }
    }
}

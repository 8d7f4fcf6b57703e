/*
 * Signs the user in to Instagram, searches posts by tag, loads more pages as the grid is scrolled
 * to its end, and lets the user check up to a limit of images. The checked images are then
 * downloaded on background threads and sent one at a time through the crop activity. Each cropped
 * result becomes an InputFrame, which is either added to SendCydetoActivity.imagesStack or
 * collected and returned to the caller under "FRAMES". imagesFromInstagram backs both the adapter
 * and the grid positions. intents and selectedImages are pushed together and popped together, so
 * their heads stay matched. The grid, adapter and progress bar exist only after authorization
 * succeeds and initializeActivity runs.
 */
package com.cydeto.UI.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.rokoder.android.lib.support.v4.widget.GridViewCompat;
import com.squareup.picasso.Picasso;
import com.cydeto.R;
import com.cydeto.Server.Send.InputFrame;
import com.cydeto.Utils.AnalyticTracking;
import com.cydeto.Utils.ApplicationHolder;
import com.cydeto.adapters.InstagramAdapter;
import com.cydeto.instagram.InstagramApp;
import com.cydeto.instagram.InstagramAuthCallback;
import com.cydeto.instagram.objects.PostData;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

@SuppressLint("NewApi")
public class InstagramSearchActivity extends AppCompatActivity implements
        SearchView.OnQueryTextListener,
        AbsListView.OnScrollListener {

    /**
     * Request code for the crop activity; onActivityResult acts only on this code.
     */
    private static final int CROP_IMAGE = 0;
    /**
     * Width and height in pixels of the cropped output, passed with a 1:1 aspect ratio.
     */
    protected static final int IMAGE_SIZE = 400;

    private GridViewCompat gridView;
    private Context mContext;
    /**
     * Crop intents waiting to run, used as a stack: push and pop both work at the head, so the
     * last intent queued is started first.
     */
    private LinkedList<Intent> intents;
    /**
     * Posts pushed in the same order as intents, so popping one per crop result yields the post
     * whose intent was started.
     */
    private LinkedList<PostData> selectedImages;

    /**
     * Read from the MAX_NUMBER_OF_IMAGES extra; 0 or missing becomes 4 in onCreate.
     */
    private int maxNumberOfImages;

    private ProgressBar bar;

    private InstagramAdapter adapter;

    private ActionMode mSelectionActionBar;

    private InstagramApp app;

    /**
     * Number of checked images counted in doCrop. The first crop starts when the queue reaches
     * this size, and the caller gets its result when recivedPhotos equals it.
     */
    private int countImage;
    private SearchView searchView;
    private String searchQuery;
    /**
     * Keeps onScroll from starting a second page request while a search or page load is still
     * running.
     */
    private boolean isLoading = false;
    /**
     * Holds the posts shown in the grid; a grid position is an index into this list.
     */
    private ArrayList<PostData> imagesFromInstagram = new ArrayList<PostData>();

    private boolean returnDataToCaller;
    /**
     * Created only when RETURN_DATA is true, and filled only in that case.
     */
    private ArrayList<InputFrame> framesToReturn;
    /**
     * Counts crop results of every kind, including cancelled crops.
     */
    private int recivedPhotos = 0;
    private boolean wasDataRecived;
    private Picasso picasso;

    /**
     * Drops the action-mode reference so the next check starts a new one, then unchecks every
     * position up to the list size and redraws the grid.
     */
    private void cancelSelectionBar() {
        mSelectionActionBar = null;
        if (gridView != null) {
            for (int i = 0; i < imagesFromInstagram.size(); i++)
                gridView.setItemChecked(i, false);
            gridView.invalidateViews();
        }
    }

    @SuppressLint("NewApi")
    private ActionMode.Callback callback = new ActionMode.Callback() {

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode ends: back press, finish() after the last item is unchecked,
            // or a new search.
            cancelSelectionBar();
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // This menu supplies the move_to_crop action handled below.
            mode.getMenuInflater().inflate(R.menu.web_search_selection_menu, menu);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {

                case R.id.move_to_crop:
                    doCrop();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }
    };

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        mContext = this;
        super.onCreate(savedInstanceState);
        // Shared Picasso instance, used both for the prefetch on check and for the blocking
        // downloads in doCrop.
        picasso = ((ApplicationHolder) getApplicationContext()).picasso;
        setContentView(R.layout.activity_web_search);
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            // getInt gives 0 when the extra is absent, which the check below turns into the
            // default.
            maxNumberOfImages = bundle.getInt("MAX_NUMBER_OF_IMAGES");
            returnDataToCaller = bundle.getBoolean("RETURN_DATA", false);
            if (returnDataToCaller == true) {
                framesToReturn = new ArrayList<InputFrame>();
            }
        }

        // For example, a caller that passes no limit gets 4.
        if (maxNumberOfImages == 0)
            maxNumberOfImages = 4;

        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#25aae1")));
        actionBar.setIcon(android.R.color.transparent);
        actionBar.setDisplayShowTitleEnabled(false);

        // The grid is set up only in OnSuccess; if authorization fails, the activity closes
        // without ever showing the grid.
        app = new InstagramApp();
        app.auhtorize(this, new InstagramAuthCallback() {

            @Override
            public void OnSuccess() {
                InstagramSearchActivity.this.initializeActivity();
            }

            @Override
            public void OnFail() {
                InstagramSearchActivity.this.finish();
            }
        });
    }

    protected void initializeActivity() {
        gridView = (GridViewCompat) findViewById(R.id.gv_web);
        // The adapter wraps the same list object that the searches later fill with addAll, so
        // notifyDataSetChanged is enough to show new results.
        adapter = new InstagramAdapter(InstagramSearchActivity.this, imagesFromInstagram);
        gridView.setAdapter(adapter);
        gridView.setOnScrollListener(this);

        bar = (ProgressBar) findViewById(R.id.progressBar);
        // Multiple-choice mode makes the grid keep the checked positions that doCrop reads later.
        gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                GridViewCompat grid = (GridViewCompat) parent;
                // The count already includes the tap being handled. With a limit of 4 and 4
                // checked, tapping a fifth gives 5 > 4, so that item is unchecked again and a
                // toast is shown.
                int numChecked = grid.getCheckedItemCount();
                if (numChecked > maxNumberOfImages) {
                    grid.setItemChecked(position, false);
                    Toast.makeText(mContext, "Max number of pic's selected", Toast.LENGTH_SHORT).show();
                } else if (numChecked > 0) {
                    if (mSelectionActionBar == null) {
                        mSelectionActionBar = startSupportActionMode(callback);

                    }
                    String title = (numChecked == 1) ? "1 item selected" : numChecked + " items selected";
                    mSelectionActionBar.setTitle(title);
                }

                // Unchecking the last item ends the action mode, and onDestroyActionMode then
                // clears the reference.
                if (grid.getCheckedItemCount() == 0 && mSelectionActionBar != null) {
                    mSelectionActionBar.finish();
                }
                grid.invalidateViews();
                // Only a newly checked image is prefetched, which warms Picasso's cache before the
                // blocking get() in doCrop.
                if (grid.getCheckedItemPositions().get(position)) {
                    String url = imagesFromInstagram.get(position).images.standard_resolution.url;
                    picasso.load(url)
                            .fetch();
                }
            }
        });
    }

    /**
     * Stops thumbnail loads, counts the checked images, shows a progress bar with that count as
     * its maximum, and starts one download thread per checked image.
     */
    protected void doCrop() {
        adapter.cancelAllImageRequests();
        intents = new LinkedList<Intent>();
        selectedImages = new LinkedList<PostData>();
        // Created here if needed, so onActivityResult can add frames to it.
        if (SendCydetoActivity.imagesStack == null) {
            SendCydetoActivity.imagesStack = new ArrayList<InputFrame>();
        }
        SparseBooleanArray checkedItems = gridView.getCheckedItemPositions();
        int size = checkedItems.size();
        int counter = 0;
        // The array can keep positions whose value is false after an item was unchecked, so only
        // true entries are counted. For example, check 2 and 5, then uncheck 5: size is 2 but
        // counter is 1.
        for (int i = 0; i < size; i++) {
            if (checkedItems.get(checkedItems.keyAt(i))) {
                counter++;
            }
        }
        countImage = counter;
        mSelectionActionBar = null;
        bar.setVisibility(View.VISIBLE);
        bar.setMax(countImage);
        bar.setProgress(0);
        for (int i = 0; i < size; i++) {
            final int p = checkedItems.keyAt(i);
            if (checkedItems.get(p)) {
                final PostData result = imagesFromInstagram.get(p);
                final String url = result.images.standard_resolution.url;
                // Picasso's get() blocks and cannot run on the main thread, so each image is
                // downloaded on its own thread.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        Bitmap bm;
                        try {
                            bm = picasso.load(url)
                                    .get();
                            buildAndStartIntent(countImage, bm, result);
                        } catch (IOException e) {
                            // One retry after 100 ms. After a second IOException the image is
                            // queued without a picture.
                            try {
                                Thread.sleep(100);
                                bm = picasso.load(url)
                                        .get();
                                buildAndStartIntent(countImage, bm, result);
                            } catch (IOException e1) {
                                e1.printStackTrace();
                                // Queued without a picture, the crop closes at once as cancelled.
                                buildAndStartIntent(countImage, null, result);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }

                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Synchronized because download threads call this concurrently. The lock keeps the two pushes
     * and the size check together, so only one call sees the queue reach cImages.
     */
    private synchronized void buildAndStartIntent(int cImages, Bitmap bm, PostData result) {
        Intent intent = new Intent(mContext, CropImage.class);

        if (bm != null) {
            // Set the data to crop
            String imgName = "img_from_share_" + intents.size();
            // The bitmap is handed to CropImage under this name rather than placed in the intent.
            CropImage.setImageForProcess(bm, imgName);
            intent.putExtra("inline-pic", imgName);
        }
        // image path must exist but will not be used
        intent.putExtra("image-path", "");

        // Crop quality
        intent.putExtra("outputX", IMAGE_SIZE);
        intent.putExtra("outputY", IMAGE_SIZE);
        // A 1:1 aspect ratio with a 400 by 400 output gives a square crop.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        // Only return picture
        intent.putExtra("scale", true);
        // With return-data set, the cropped bitmap comes back in the "data" extra that
        // onActivityResult reads.
        intent.putExtra("return-data", true);
        // Both stacks are pushed in the same order, so their heads always belong to the same
        // image.
        selectedImages.push(result);
        intents.push(intent);
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Progress shows how many images are queued so far, for example 2 of 3.
                bar.setProgress(intents.size());
            }
        });
        // Only the last arriving image starts a crop. With 3 checked, the third call sees size 3
        // and pops one intent, leaving 2 that onActivityResult starts one per result.
        if (intents.size() == cImages) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    startActivityForResult(intents.pop(), CROP_IMAGE);
                }
            });

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CROP_IMAGE:
                // This count also includes cancelled crops, so the finish check below still
                // balances.
                recivedPhotos++;
                // Popped for cancelled crops too, so the next result gets its own post.
                PostData instPicture = selectedImages.pop();
                // When the crop is cancelled, data is null: no frame is made, but the chain below
                // still continues.
                if (data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        Bitmap croppedImage = extras
                                .getParcelable("data");
                        InputFrame frame = new InputFrame();
                        // The frame records the post's link and caption text as its source and
                        // title.
                        if (instPicture != null) {
                            frame.data.SourceUrl = instPicture.link;
                            if (instPicture.caption != null) {
                                frame.data.Title = instPicture.caption.text;
                            }
                        }

                        // A frame is kept only when a cropped bitmap came back; where it goes
                        // depends on RETURN_DATA.
                        if (croppedImage != null) {
                            frame.data.FrameInputSource = 3;
                            frame.picture = croppedImage;
                            if (returnDataToCaller == false) {
                                SendCydetoActivity.imagesStack
                                        .add(frame);
                            } else {
                                framesToReturn.add(frame);
                            }
                        }

                    }

                }

                // Each result starts the next queued crop. With 3 images, results 1 and 2 pop the
                // next intent. Result 3 finds the queue empty and recivedPhotos 3 equals
                // countImage 3, so the frames are returned and the activity finishes.
                if (!intents.isEmpty()) {
                    startActivityForResult(intents.pop(), CROP_IMAGE);

                } else {
                    if (wasDataRecived) {
                        startActivityForResult(new Intent(this,
                                InputActivity.class), 1);
                    } else if (countImage == recivedPhotos) {
                        this.setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("FRAMES", framesToReturn));
                        finish();
                    }
                }

                break;
            default:
                break;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_activity_menu, menu);
        final MenuItem myActionMenuItem = menu.findItem(R.id.action_search);
        myActionMenuItem.setIcon(getResources().getDrawable(
                R.drawable.action_bar_search));

        searchView = (SearchView) MenuItemCompat
                .getActionView(myActionMenuItem);

        searchView.setOnQueryTextListener(this);
        // Not iconified, so the text field opens at once instead of showing only the search icon.
        searchView.setIconified(false);

        ImageView magImage = (ImageView) searchView.findViewById(R.id.search_mag_icon);
        magImage.setImageResource(R.drawable.action_bar_search);

        // The lookup and restyle are wrapped so that any exception is ignored and the button keeps
        // its default icon.
        try {
            ImageView searchButton = (ImageView) searchView
                    .findViewById(R.id.search_button);
            searchButton.setImageResource(R.drawable.action_bar_search);

        } catch (Exception e) {
        }

        ImageView closeButton = (ImageView) searchView
                .findViewById(R.id.search_close_btn);
        closeButton.setImageResource(R.drawable.action_bar_cancel);

        // Expanding the action view shows the search field as soon as the menu is created.
        MenuItemCompat.expandActionView(myActionMenuItem);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Report main activity starts to analytics service
        AnalyticTracking.getInstance().reportActivityStat(this,
                AnalyticTracking.ActivityStat.Start);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Report main activity stops to analytics service
        AnalyticTracking.getInstance().reportActivityStat(this,
                AnalyticTracking.ActivityStat.Stop);
    }

    @Override
    public boolean onQueryTextChange(String arg0) {
        // Typing alone does nothing; a search starts only when the query is submitted.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The grid and its progress bar exist only once the user is signed in.
        if (adapter == null)
            return false;
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard using the progress bar's window token.
        imm.hideSoftInputFromWindow(bar.getWindowToken(), 0);
        this.searchQuery = query;
        // A new query replaces the previous results rather than appending to them. The selection
        // of the old results ends first.
        if (mSelectionActionBar != null)
            mSelectionActionBar.finish();
        imagesFromInstagram.clear();
        adapter.notifyDataSetChanged();
        // Set before the thread starts so onScroll cannot start paging while the search runs.
        isLoading = true;
        bar.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {

            @Override
            public void run() {
                // The network search runs off the main thread; its results are applied on the UI
                // thread, where the adapter's list is changed.
                final ArrayList<PostData> results = app.searchImagesByTag(searchQuery);
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (imagesFromInstagram == null) {
                            imagesFromInstagram = new ArrayList<PostData>();
                        }
                        bar.setVisibility(View.GONE);
                        isLoading = false;
                        // Null results with an empty token start sign-in again, and on success the
                        // same query is submitted again; any other null result leaves the grid
                        // empty.
                        if (results != null) {

                            try {
                                imagesFromInstagram.addAll(results);
                                adapter.notifyDataSetChanged();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else {
                            if(InstagramSearchActivity.this.app.authToken.isEmpty())
                            {
                                InstagramSearchActivity.this.app.auhtorize(InstagramSearchActivity.this, new InstagramAuthCallback() {

                                    @Override
                                    public void OnSuccess() {
                                        InstagramSearchActivity.this.onQueryTextSubmit(searchQuery);
                                    }

                                    @Override
                                    public void OnFail() {
                                    }

                                });
                            }
                        }
                    }
                });

            }
        }).start();
        return true;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // Fires when the last row is visible, for example first 12 + visible 6 == total 18. The
        // bar check waits for sign-in, and the size check stops an empty grid (0 + 0 == 0) from
        // paging.
        if (firstVisibleItem + visibleItemCount == totalItemCount
                && !isLoading && app != null && bar != null
                && imagesFromInstagram.size() > 0) {
            // gotNext reports whether another page of results exists.
            if (app.gotNext()) {
                isLoading = true;
                bar.setVisibility(View.VISIBLE);
                AnalyticTracking
                        .getInstance()
                        .sendEvent(
                                "ui_action",
                                "bt_click",
                                "Load More Instagram Input",
                                null);
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        final ArrayList<PostData> results = app.getNext();
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    // isLoading is reset before addAll, so a failure there still
                                    // lets later scrolls request more.
                                    isLoading = false;
                                    imagesFromInstagram.addAll(results);
                                    adapter.notifyDataSetChanged();
                                    bar.setVisibility(View.GONE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }).start();
            }
        }
    }
}

/*
 * Lets the user search the web for images through an Azure image query, check up to a set number
 * of results in a multi-choice grid, and crop each checked image into a square InputFrame. A
 * submitted query fetches its first page on a background thread, and later pages load as the grid
 * is scrolled to its end. Results are appended to imagesFromWeb on the UI thread, and the adapter
 * displays that list. The selection action bar's crop action downloads every checked image on
 * worker threads, queues one crop intent per image, and then runs the crops one after another
 * through onActivityResult. Cropped frames go either to the shared SendCydetoActivity.imagesStack
 * or, when the caller asked for data back, into a list returned under FRAMES.
 */
package com.cydeto.UI.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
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
import com.cydeto.Utils.CydetoAzureSearchImageResult;
import com.cydeto.adapters.WebAdapter;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

import net.billylieurance.azuresearch.AzureSearchImageQuery;
import net.billylieurance.azuresearch.AzureSearchImageResult;
import net.billylieurance.azuresearch.AzureSearchResultSet;

@SuppressLint("NewApi")
public class WebSearchActivity extends AppCompatActivity implements
		SearchView.OnQueryTextListener, AbsListView.OnScrollListener {

	private SearchView searchView;
	/**
	 * Request code for each crop launch; onActivityResult handles only this code.
	 */
	private static final int CROP_IMAGE = 0;

	/**
	 * Upper limit on checked grid items, read from the MAX_NUMBER_OF_IMAGES extra.
	 */
	private int maxNumberOfImages;

	private boolean wasDataRecived;
	/**
	 * Page number given to the first query of a search; later pages come from the query object's
	 * own nextPage.
	 */
	private int currentPage=1;
	/**
	 * True while the last fetched page was full, which is the only sign that another page may
	 * exist; scrolling loads more only while this holds.
	 */
	private boolean morePhotosExist=true;
	/**
	 * Appended to every submitted query to ask the search for large images only.
	 */
	private final String largeImageQuery=" filterui:imagesize-large";
	/**
	 * Set on the UI thread before a fetch starts and cleared when its results are posted back, so
	 * repeated scroll callbacks can't start overlapping page loads.
	 */
	private boolean isLoading=false;
	private String searchQuery;
	private GridViewCompat gridView;
	private WebAdapter adapter;
	/**
	 * Result list shared with the adapter; it is changed on the UI thread and followed by
	 * notifyDataSetChanged.
	 */
	private ArrayList<CydetoAzureSearchImageResult> imagesFromWeb
													=new ArrayList<CydetoAzureSearchImageResult>();
	/**
	 * Kept after a search so onScroll can ask it for following pages; while it is null, onScroll
	 * loads nothing.
	 */
	private AzureSearchImageQuery aq;
	/**
	 * Decides where finished frames go; set from the RETURN_DATA extra.
	 */
	private boolean returnDataToCaller;
	private ArrayList<InputFrame> framesToReturn;

	@Override
	protected void onStart() {
		super.onStart();
		// Reports the start, and in onStop the stop, of this activity to the app's analytics.
		AnalyticTracking.getInstance().reportActivityStat(this, AnalyticTracking.ActivityStat.Start);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticTracking.getInstance().reportActivityStat(this, AnalyticTracking.ActivityStat.Stop);
	}

	/**
	 * Non-null while the selection action bar is shown; a click starts a new bar only when this is
	 * null.
	 */
	private ActionMode mSelectionActionBar;

	@SuppressLint("NewApi")
	private ActionMode.Callback callback = new ActionMode.Callback() {

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Closing the bar, whether by the user or by finish when nothing is checked, also
			// clears every checked item.
			cancelSelectionBar();
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.web_search_selection_menu,
					menu);
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.move_to_crop:
				doCrop();
				return true;
			default:
				break;
			}
			return false;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu was not changed.
			return false;
		}
	};

	private void cancelSelectionBar() {
		mSelectionActionBar = null;
		if (gridView == null) {
			return;
		}
		// Unchecks every index of the result list, not just the checked ones, then redraws the
		// grid so each item shows its new state.
		for (int i = 0; i < imagesFromWeb.size(); i++) {
			gridView.setItemChecked(i, false);
		}
		gridView.invalidateViews();
	}

	/**
	 * Width and height in pixels of each cropped output; with the 1:1 aspect below, the crop is
	 * square.
	 */
	protected static final int IMAGE_SIZE = 500;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mContext = this;
		super.onCreate(savedInstanceState);

		picasso=((ApplicationHolder)getApplicationContext()).picasso;

		setContentView(R.layout.activity_web_search);
		
		Bundle extras = getIntent().getExtras();
		if(extras!= null){
			returnDataToCaller=extras.getBoolean("RETURN_DATA",false);
			maxNumberOfImages=extras.getInt("MAX_NUMBER_OF_IMAGES");
			if(returnDataToCaller){
				// Only created in return mode. Otherwise cropped frames go to
				// SendCydetoActivity.imagesStack.
				framesToReturn=new ArrayList<InputFrame>();
			}
		}
		// A missing extra reads as 0, so both an absent value and an explicit 0 fall back to four
		// images.
		if(maxNumberOfImages == 0)
			maxNumberOfImages = 4;

		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#25aae1")));
		actionBar.setIcon(android.R.color.transparent);
		actionBar.setDisplayShowTitleEnabled(false);

		gridView = (GridViewCompat) findViewById(R.id.gv_web);
		adapter = new WebAdapter(this, imagesFromWeb);
		gridView.setAdapter(adapter);
		gridView.setOnScrollListener(this);
		
		bar=(ProgressBar) findViewById(R.id.progressBar);

		gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapt, View imageView,
					int position, long id) {

				GridViewCompat grid = (GridViewCompat) adapt;
				// The count already includes the item just tapped; with a limit of 4, a fifth tap
				// gives 5, which is over the limit, so that item is unchecked again and 4 remain.
				int checkedItemCount = grid.getCheckedItemCount();
				if (checkedItemCount > maxNumberOfImages) {
					((GridViewCompat) adapt).setItemChecked(position, false);

					Toast.makeText(mContext, "Max number of pic's selected",
							Toast.LENGTH_SHORT).show();
				} else {
					if (checkedItemCount > 0) {
						if (mSelectionActionBar == null) {
							mSelectionActionBar = startSupportActionMode(callback);
						}

						String title = checkedItemCount == 1 ? "1 item selected"
								: checkedItemCount + " items selected";
						mSelectionActionBar.setTitle(title);
					}

				}
				// Also reached after the limit branch; when the count drops to zero the bar is
				// finished, and its destroy callback clears the checks.
				if (grid.getCheckedItemCount() == 0) {
					if (mSelectionActionBar != null) {
						mSelectionActionBar.finish();
					}
				}
				grid.invalidateViews();
				// Only a newly checked image is fetched; Picasso's fetch loads it into its cache
				// without a target.
				if(grid.getCheckedItemPositions().get(position)){
					CydetoAzureSearchImageResult wsir=imagesFromWeb.get(position);
					String url= wsir.getMediaUrl();
					picasso.load(url).fetch();
				}
			}
		});

	}
	
	private LinkedList<AzureSearchImageResult> selectedImages;
	private int countImage;
	private LinkedList<Intent> intents;
	protected void doCrop() {
		
		adapter.cancelAllImageRequests();
		
		intents=new LinkedList<Intent>();
		selectedImages=new LinkedList<AzureSearchImageResult>();
		

		// Created on first use so frames can be added to it later when they are not returned to
		// the caller.
		if (SendCydetoActivity.imagesStack == null) {
			SendCydetoActivity.imagesStack = new ArrayList<InputFrame>();
		}
		SparseBooleanArray checked = gridView.getCheckedItemPositions();
		int checkedCount = 0;

		// The checked array can hold false entries for unchecked items, so only true values are
		// counted; for {2:true, 5:false, 7:true} countImage becomes 2.
		for (int i = 0; i < checked.size(); i++) {
			if (checked.get(checked.keyAt(i)))
				checkedCount++;
		}
		// buildAndStartIntent waits for this many queued intents before launching the first crop,
		// and the progress bar uses it as its maximum.
		countImage = checkedCount;
		mSelectionActionBar=null;
		bar.setVisibility(View.VISIBLE);
		bar.setMax(countImage);
		bar.setProgress(0);
		
		for (int i = 0; i < checked.size(); i++) {
			int position = checked.keyAt(i);
			
			if (checked.get(position)) {
				final CydetoAzureSearchImageResult result = imagesFromWeb.get(position);
				final String url = result.inneResult.getMediaUrl();

				new Thread(
				new Runnable(){
					@Override
					public void run() {
						
						// Each thread holds the shared lock for its whole download, so images are
						// fetched one at a time and queued in the order the threads get the lock.
						synchronized (lock) {
							try{
								// Picasso's get blocks this worker thread until the bitmap is
								// loaded, which is why it runs off the UI thread.
								Bitmap bitmap = picasso.load(url).get();
								
								buildAndStartIntent(countImage, bitmap, result);
								
							}
							catch(IOException e){
								// retry the download once
								try{
									Bitmap bitmap = picasso.load(url).get();
									
									buildAndStartIntent(countImage, bitmap, result);
									
								} catch (IOException e1) {
									e1.printStackTrace();
									// Queued without a picture, the crop closes at once as cancelled.
									buildAndStartIntent(countImage, null, result);
								}
								
							}
						}
						
						
					}}).start();
			}
		}
	}
	
	/**
	 * Serializes the download threads started in doCrop.
	 */
	private final Object lock = new Object();
	
	/**
	 * Builds one square crop intent for a downloaded image and queues it with its search result;
	 * when the queue reaches the expected count, the first crop starts on the UI thread. Both
	 * queues are LinkedLists used through push and pop at their head. They are pushed together
	 * here and popped one at a time: the intent on launch, the result in onActivityResult. This
	 * keeps each crop's result lined up with the image it was built from.
	 */
	private synchronized void buildAndStartIntent(
			final int countImage, Bitmap bitmap, CydetoAzureSearchImageResult result) {
		Intent intent;
		intent = new Intent(mContext, CropImage.class);
		if(bitmap!=null){
			// The key uses the queue size before this push, so the first queued image gets
			// img_from_share_0, the next img_from_share_1, giving each bitmap its own slot in
			// CropImage.
			String key="img_from_share_"+intents.size();
			CropImage.setImageForProcess(bitmap, key);
			intent.putExtra("inline-pic", key);
		}
		intent.putExtra("image-path", "");
		intent.putExtra("outputX", IMAGE_SIZE);
		intent.putExtra("outputY", IMAGE_SIZE);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("scale", true);
		// Asks the crop to hand back the bitmap itself in the result extras, which
		// onActivityResult reads under "data".
		intent.putExtra("return-data", true);
		selectedImages.push(result.inneResult);
		intents.push(intent);
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Progress shows how many intents are queued so far, out of the maximum set in
				// doCrop.
				bar.setProgress(intents.size());
			}
		});
		
		// Only the call that queues the last image starts the chain; with 3 images, the first two
		// calls only update progress and the third launches a crop.
		if(intents.size() == countImage){
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					startActivityForResult(intents.pop(), CROP_IMAGE);
				}
			});
		}
	}

	private Context mContext;
	private int recivedPhotos=0;
	private ProgressBar bar;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case CROP_IMAGE:
			// Counted even when the crop returns no data, so a cancelled crop still advances the
			// batch, and its image is taken off the queue with it.
			recivedPhotos++;
			// Pops the result matching the crop just finished, even when no data came back, so the
			// two queues stay paired.
			AzureSearchImageResult res = selectedImages.pop();
			if (data != null) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					Bitmap bitMap = (Bitmap) bundle.getParcelable("data");

					InputFrame frame = new InputFrame();
					// The frame keeps the source page and title of the search result alongside the
					// cropped bitmap.
					frame.data.SourceUrl = res.getSourceUrl();
					frame.data.Title = res.getTitle();
					frame.data.FrameInputSource = 2;
					frame.picture = bitMap;
					
					if(!returnDataToCaller){
						SendCydetoActivity.imagesStack.add(frame);
					}else{
						framesToReturn.add(frame);
					}
				}
			}
	        // Starts the next queued crop; this loop continues until the queue is empty.
	        if(!intents.isEmpty()){
				startActivityForResult(intents.pop(), CROP_IMAGE);
			}
			else{
				if(wasDataRecived){
					startActivityForResult(new Intent(WebSearchActivity.this,InputActivity.class), 1);
				}
				else if(countImage==recivedPhotos){
					setResult(RESULT_OK,new Intent().putParcelableArrayListExtra("FRAMES", framesToReturn));
					finish();
				}
			}
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.search_activity_menu, menu);
		final MenuItem searchItem = menu.findItem(R.id.action_search);
		Drawable actionBarSearchIcon = getResources().getDrawable(
				R.drawable.action_bar_search);
		searchItem.setIcon(actionBarSearchIcon);
		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		searchView.setOnQueryTextListener(this);
		// The search field is opened and its menu item expanded so the user can type right away.
		searchView.setIconified(false);
		final ImageView magImage = (ImageView) searchView
				.findViewById(R.id.search_mag_icon);
		magImage.setImageResource(R.drawable.action_bar_search);
		try {
			final ImageView imgView = (ImageView) searchView
					.findViewById(R.id.search_button);
			magImage.setImageResource(R.drawable.action_bar_search);
		} catch (Exception e) {
		}
		final ImageView closeButton = (ImageView) searchView
				.findViewById(R.id.search_close_btn);
		closeButton.setImageResource(R.drawable.action_bar_cancel);
		MenuItemCompat.expandActionView(searchItem);
		return true;
	}

	@Override
	public boolean onQueryTextChange(String query) {
		
		return false;
	}

	private String applicationId="YOUR_AZURE_APP_ID";
	private int imagesPerPage=20;;
	private Picasso picasso;

	@Override
	public boolean onQueryTextSubmit(final String query) {
		InputMethodManager imm = (InputMethodManager)getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			// Uses the progress bar's window token to hide the keyboard after a submit.
			imm.hideSoftInputFromWindow(bar.getWindowToken(), 0);
		
		searchQuery=query+largeImageQuery;
		// The selection of the old results ends before they go.
		if (mSelectionActionBar != null)
			mSelectionActionBar.finish();
		// Old results are dropped and the grid refreshed before the new query starts, so only the
		// new page is shown.
		imagesFromWeb.clear();
		adapter.notifyDataSetChanged();
		isLoading=true;
		bar.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
		
						@Override
						public void run() {
			
				// A new query object replaces the old one on every submit, so onScroll always
				// pages through the latest search.
				aq = new AzureSearchImageQuery();
				aq.setAppid(applicationId);
				aq.setPage(currentPage);
				aq.setPerPage(imagesPerPage);
				aq.setQuery(searchQuery);
				aq.doQuery();
				final AzureSearchResultSet ars = aq.getQueryResult();
				// When there is no result set or it has no list, the thread only hides the
				// progress bar and clears isLoading, and the grid stays empty.
				if(ars == null || ars.getAsrs() == null){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							isLoading=false;
							bar.setVisibility(View.GONE);
						}
					});
					return;
				}

				// With 20 per page, 20 results leave paging on and 13 results turn it off.
				morePhotosExist=ars.getAsrs().size()==imagesPerPage;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						isLoading=false;
							
						// Results are added on the UI thread because the adapter reads the same
						// list.
						for(AzureSearchImageResult imageResult : ars.getAsrs()){
							imagesFromWeb.add(new CydetoAzureSearchImageResult(imageResult));
						}
						adapter.notifyDataSetChanged();
						bar.setVisibility(View.GONE);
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

		// The sum equals the total when the last grid item is on screen; the guards allow one load
		// at a time and only after a search whose last page was full.
		if ( firstVisibleItem + visibleItemCount == totalItemCount
				&& !isLoading && aq!=null && morePhotosExist) {

			// Set on the UI thread before the thread starts, so the next scroll callback already
			// sees a load in progress.
			isLoading = true;
			bar.setVisibility(View.VISIBLE);
			AnalyticTracking.getInstance().sendEvent("ui_action", "bt_click", "Load More Web Input", null);
			new Thread(new Runnable() {

				@Override
				public void run() {
					if (aq != null) {
						// Advances the query object's page and reruns it with the same query text
						// and page size.
						aq.nextPage();
						aq.doQuery();
						final AzureSearchResultSet ars = aq.getQueryResult();
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								isLoading = false;
								bar.setVisibility(View.GONE);
								// A null result set only ends the loading state, and the paging
								// flags stay as they were.
								if (ars == null)
									return;
								morePhotosExist=ars.getAsrs().size()==imagesPerPage;
		
								for (AzureSearchImageResult imageResult : ars.getAsrs()) {
									imagesFromWeb.add(new CydetoAzureSearchImageResult(imageResult));
								}
								adapter.notifyDataSetChanged();
							}
						});

					}
				}
			}).start();
			
		}
	}

}

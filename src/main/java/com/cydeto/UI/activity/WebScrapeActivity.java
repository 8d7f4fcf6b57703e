/*
 * Scrapes image links from a web page and lets the user pick some of them to crop into the
 * pictures being sent. A URL typed in the search view or shared as text is fetched with Jsoup on a
 * background thread, and each img it finds becomes a grid item backed by imagesFromWeb. Checking
 * items opens an action mode, capped at maxNumberOfImages, whose crop action runs doCrop. doCrop
 * downloads each picked image on its own thread and queues one crop intent per image in intents,
 * with the matching element in selectedImages. onActivityResult then runs the crops one at a time,
 * adds each saved one to SendCydetoActivity.imagesStack, and opens InputActivity once the batch is
 * done.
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
import android.util.Log;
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
import com.cydeto.Utils.ImgElement;
import com.cydeto.adapters.WebScraperAdapter;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Serves as its own search-view listener and grid scroll listener.
 */
@SuppressLint("NewApi")
public class WebScrapeActivity extends AppCompatActivity implements
		SearchView.OnQueryTextListener, AbsListView.OnScrollListener {

	/**
	 * Width and height requested from the crop screen; together with aspect 1:1, crops come back
	 * square.
	 */
	protected static final int IMAGE_SIZE = 400;
	
	/**
	 * Request code that marks crop results in onActivityResult; InputActivity is started with
	 * other codes, which it ignores.
	 */
	private static final int CROP_IMAGE = 0;
	private SearchView searchView;
	private boolean isLoading = false;
	private String searchQuery;
	/**
	 * Backs the adapter, so grid positions index straight into it; it is only changed on the UI
	 * thread.
	 */
	private ArrayList<ImgElement> imagesFromWeb = new ArrayList<ImgElement>();
	private GridViewCompat gridView;
	private Picasso picasso;
	private WebScraperAdapter adapter;
	private ProgressBar bar;
	/**
	 * Crop intents for the current batch, pushed by download threads and popped one per crop.
	 */
	private LinkedList<Intent> intents;
	private Context mContext;
	private boolean wasDataRecived;
	/**
	 * Number of checked images in the current batch; the first crop starts when this many intents
	 * are queued, and the batch ends when this many results have come back.
	 */
	private int countImage;
	private int recivedPhotos = 0;
	/**
	 * Elements matching intents entry for entry, pushed in the same synchronized call.
	 */
	private LinkedList<ImgElement> selectedImages;

	/**
	 * Upper limit on how many grid items may be checked at once.
	 */
	private int maxNumberOfImages;

	

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticTracking.getInstance().reportActivityStat(this,
				AnalyticTracking.ActivityStat.Start);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticTracking.getInstance().reportActivityStat(this,
				AnalyticTracking.ActivityStat.Stop);
	}

	/**
	 * Action mode shown while items are checked; ending it by any route clears every check.
	 */
	@SuppressLint("NewApi")
	private ActionMode.Callback callback = new ActionMode.Callback() {

		@Override
		public void onDestroyActionMode(ActionMode mode) {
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
			// The menu needs no change after it is built.
			return false;
		}

	};
	private ActionMode mSelectionActionBar;

	/**
	 * Clearing the field lets the next first check start a fresh action mode.
	 */
	private void cancelSelectionBar() {
		mSelectionActionBar = null;
		if (gridView != null) {
			for (int i = 0; i < imagesFromWeb.size(); i++) {
				gridView.setItemChecked(i, false);
			}

			gridView.invalidateViews();
		}
	};

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		// Kept for the inner listeners and worker threads, which build toasts and intents from it.
		mContext = this;
		super.onCreate(savedInstanceState);
		picasso = ((ApplicationHolder) getApplicationContext()).picasso;

		setContentView(R.layout.activity_web_search);
		
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			maxNumberOfImages = extras.getInt("MAX_NUMBER_OF_IMAGES");
		} 
		// A missing extra reads as 0, so both a missing and a zero limit become what is left of 4
		// after the pictures already taken.
		if(maxNumberOfImages == 0) {
			// With one picture already on the stack, the limit becomes 3.
			maxNumberOfImages = 4 - SendCydetoActivity.imagesStack.size();
		}

		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setBackgroundDrawable(new ColorDrawable(Color
				.parseColor("#25aae1")));
		actionBar.setIcon(android.R.color.transparent);
		actionBar.setDisplayShowTitleEnabled(false);

		gridView = (GridViewCompat) findViewById(R.id.gv_web);

		adapter = new WebScraperAdapter(this, imagesFromWeb);
		gridView.setAdapter(adapter);
		gridView.setOnScrollListener(this);
		bar = (ProgressBar) findViewById(R.id.progressBar);

		gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		// In multiple-choice mode the click has already toggled the item, so the count includes
		// it. With a limit of 3, a fourth check counts 4, is unchecked again and the toast shows,
		// leaving the count at 3.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				GridViewCompat gridView = ((GridViewCompat) parent);
				int checkedItemCount = gridView.getCheckedItemCount();
				if (checkedItemCount > maxNumberOfImages) {
					gridView.setItemChecked(position, false);
					Toast.makeText(mContext, "Max number of pic's selected",
							Toast.LENGTH_SHORT).show();
				} else if (checkedItemCount > 0) {
					// The action mode starts on the first check only; later clicks just update its
					// title.
					if (mSelectionActionBar == null) {
						mSelectionActionBar = startSupportActionMode(callback);
					}

					String title;
					if (checkedItemCount == 1) {
						title = "1 item selected";
					} else {
						title = checkedItemCount + " items selected";
					}

					mSelectionActionBar.setTitle(title);
				}

				// Unchecking the last item ends the mode, whose destroy callback clears the
				// selection state.
				if (gridView.getCheckedItemCount() == 0) {
					if (mSelectionActionBar != null) {
						mSelectionActionBar.finish();
					}
				}

				gridView.invalidateViews();

				// A newly checked item is prefetched into Picasso's cache, so the later download
				// in doCrop can be served from it.
				SparseBooleanArray positions = gridView
						.getCheckedItemPositions();
				if (positions.get(position)) {
					ImgElement result = imagesFromWeb.get(position);
					String url = result.url;
					picasso.load(url).fetch();
				}
			}
		});

		// Text shared from another app is used as the query and searched at once.
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		if (Intent.ACTION_SEND.equals(action) && type.startsWith("text/")) {
			searchQuery = intent.getStringExtra(Intent.EXTRA_TEXT);
			onQueryTextSubmit(searchQuery);
		}
	}

	/**
	 * The checked positions are counted before any thread starts, because each thread compares the
	 * queued intents against countImage. The checked-positions array can keep false entries for
	 * items that were unchecked, so only true values are counted and used.
	 */
	protected void doCrop() {
		// Cancel all requests while in crop mode.
		adapter.cancelAllImageRequests();
		intents = new LinkedList<Intent>();
		selectedImages = new LinkedList<ImgElement>();
		if (SendCydetoActivity.imagesStack == null) {
			SendCydetoActivity.imagesStack = new ArrayList<InputFrame>();
		}

		SparseBooleanArray positions = gridView.getCheckedItemPositions();
		int checkedSize = 0;
		for (int i = 0; i < positions.size(); ++i) {
			int key = positions.keyAt(i);
			boolean val = positions.get(key);

			if (val) {
				checkedSize++;
			}
		}
		countImage = checkedSize;
		// A new batch: onActivityResult counts its crops from 0.
		recivedPhotos = 0;
		mSelectionActionBar = null;

		bar.setVisibility(View.VISIBLE);
		bar.setMax(countImage);
		bar.setProgress(0);
		// One thread per image, since Picasso's get() blocks until the bitmap is loaded.
		for (int i = 0; i < positions.size(); ++i) {
			int key = positions.keyAt(i);
			boolean val = positions.get(key);

			if (val) {			
				final ImgElement result = imagesFromWeb.get(key);
				final String url = result.url;

				new Thread(new Runnable() {
					@Override
					public void run() {
						try {							
								Bitmap bitmap = picasso.load(url).get();
								buildAndStartIntent(countImage, bitmap, result);
							
						} catch (IOException e) {
							// Retry once after a short pause.
							try {
								Thread.sleep(100);
								Bitmap bitmap = picasso.load(url).get();
								buildAndStartIntent(countImage, bitmap, result);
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
	 * Synchronized so that threads finishing together push their intent and element as a pair and
	 * see a consistent count. The temporary name uses the count before the push, so three images
	 * get suffixes 0, 1 and 2. The first crop starts only after the last image arrives, for
	 * example on the third call when countImage is 3.
	 */
	private synchronized void buildAndStartIntent(int countImage,
			Bitmap bitmap, ImgElement result) {
		Intent intent = new Intent(mContext, CropImage.class);

		// The bitmap is handed to CropImage under a name; the intent carries only that name.
		if (bitmap != null) {
			String tmpImage = "img_from_share_" + intents.size();
			CropImage.setImageForProcess(bitmap, tmpImage);
			intent.putExtra("inline-pic", tmpImage);
		}

		intent.putExtra("image-path", "");
		intent.putExtra("outputX", IMAGE_SIZE);
		intent.putExtra("outputY", IMAGE_SIZE);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("scale", true);
		// Asks for the cropped bitmap in the result's "data" extra, which onActivityResult reads.
		intent.putExtra("return-data", true);

		selectedImages .push(result);
		intents.push(intent);	
		// The bar is a view, so its progress is set on the UI thread; it counts images downloaded
		// so far.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				bar.setProgress(intents.size());
			}
		});
		
		// All selected images are loaded: start cropping the first one.
		if (intents.size() == countImage) {
			runOnUiThread(new Runnable() {	
				@Override
				public void run() {
					startActivityForResult(intents.pop(), CROP_IMAGE);					
				}
			});	
		}
	}

	/**
	 * With two images: the first result makes recivedPhotos 1 and starts the second crop; the
	 * second makes it 2, finds the queue empty and, as countImage is 2, sets result 1 and opens
	 * InputActivity with request 11.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// recivedPhotos counts every crop result, including ones that come back
		// with no data.
		if (requestCode == CROP_IMAGE) {
			recivedPhotos++;
			// push() and pop() both work on the head of the list, so this returns the image whose
			// intent was popped most recently, whether its crop was saved or cancelled.
			ImgElement result = selectedImages.pop();
			if (data != null) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					Bitmap photo = extras.getParcelable("data");

					// The frame keeps the source page's URL and the image's alt text along with
					// the cropped picture.
					InputFrame inputFrame = new InputFrame();
					inputFrame.data.SourceUrl = result.baseUrl;
					inputFrame.data.Title = result.alt;
					inputFrame.data.FrameInputSource = 2;

					inputFrame.picture = photo;
					SendCydetoActivity.imagesStack.add(inputFrame);
				}
			}

			// Further crops run one after another, each started from the previous one's result.
			if (!intents.isEmpty()) {
               startActivityForResult(intents.pop(), CROP_IMAGE);
			}
			else if (wasDataRecived) {
				Intent inputActivity = new Intent(this, InputActivity.class);
				startActivityForResult(inputActivity, 1);
				
			} else if (countImage == recivedPhotos) {
				setResult(1);				
				Intent inputActivity = new Intent(this, InputActivity.class);
				startActivityForResult(inputActivity, 11);
			}
		}
	}

	/**
	 * The search view opens expanded and not iconified, so the field is ready for input; its
	 * search and close icons are swapped for the app's own.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.search_activity_menu, menu);
		MenuItem searchItem = menu.findItem(R.id.action_search);
		searchItem.setIcon(getResources()
				.getDrawable(R.drawable.action_bar_search));
		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		searchView.setOnQueryTextListener(this);
		searchView.setIconified(false);

		int magId = android.support.v7.appcompat.R.id.search_mag_icon;
		ImageView magImage = (ImageView) searchView.findViewById(magId);
		magImage.setImageResource(R.drawable.action_bar_search);
		try {
			int searchButton = android.support.v7.appcompat.R.id.search_button;
			ImageView search_button = (ImageView) searchView.findViewById(searchButton);
			magImage.setImageResource(R.drawable.action_bar_search);
		} catch (Exception ex) {

		}

		int searchCloseId = android.support.v7.appcompat.R.id.search_close_btn;
		ImageView search_close = (ImageView) searchView.findViewById(searchCloseId);
		search_close.setImageResource(R.drawable.action_bar_cancel);
		MenuItemCompat.expandActionView(searchItem);

		return true;

	}

	/**
	 * Also called directly from onCreate for shared text. The old results and their selection are
	 * cleared first, and the page is fetched off the UI thread because Jsoup's get() blocks on the
	 * network.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		// Hide keyboard.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(bar.getWindowToken(), 0);

		searchQuery = query;

		// The selection of the old results ends before they go.
		if (mSelectionActionBar != null) {
			mSelectionActionBar.finish();
		}
		imagesFromWeb.clear();
		adapter.notifyDataSetChanged();
		isLoading = true;
		bar.setVisibility(View.VISIBLE);
		// TODO: add progress bar to view that will move as we move down in
		// result.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// The query is fetched as a page URL, and every img element on it becomes a
					// grid item. Text that is not a URL finds nothing.
					Document doc = Jsoup.connect(searchQuery).get();

					// An img without src (one loaded later by script) has nothing to show.
					Elements imgElements = doc.select("img[src]");
					final ArrayList<ImgElement> imagesFromPage = new ArrayList<ImgElement>();
					for (Element element : imgElements) {
						ImgElement imageElement = new ImgElement();
						imageElement.alt = element.attr("alt");
						// A relative src is resolved against the page's URL.
						imageElement.url = element.absUrl("src");
						Log.d("image url", imageElement.url);
						// The page URL is kept so that each crop can record where its image came
						// from.
						imageElement.baseUrl = searchQuery;
						imagesFromPage.add(imageElement);
					}

					// The list is filled on the UI thread, since the adapter reads it there.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							isLoading = false;
							imagesFromWeb.addAll(imagesFromPage);
							adapter.notifyDataSetChanged();
							bar.setVisibility(View.GONE);
						}
					});

				} catch (IOException | IllegalArgumentException e) {

					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							isLoading = false;
							bar.setVisibility(View.GONE);
							Toast.makeText(mContext, R.string.server_error_connection, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();

		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {

		// Returning false leaves typing to the default handling; a search runs only on submit.
		return false;
	}

	/**
	 * Registered on the grid in onCreate, but no scroll event triggers anything.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}
}

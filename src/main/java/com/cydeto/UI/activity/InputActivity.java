/*
 * Collects up to four square pictures from the live camera, the gallery (through a crop step), web
 * search or Instagram, and keeps them in the list shared with SendCydetoActivity.
 * initializeCameraParameters builds the camera, preview and thumbnail row, but only while camera
 * is null; onPause and onDestroy release and clear it, so every resume rebuilds. A capture runs
 * autofocus, then takePicture, then the picture callback, which rotates and crops the photo and
 * appends it through setThumbImages; crop results are appended the same way in onActivityResult.
 * Tapping a filled thumbnail enters an edit mode that stops the preview, shows that picture with a
 * delete button and lets its title and link be edited.
 */
package com.cydeto.UI.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.andreabaccega.widget.FormEditText;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.soundcloud.android.crop.Crop;
import com.cydeto.R;
import com.cydeto.Server.Events.GetFriendsAndRecentsEvent;
import com.cydeto.Server.Send.InputFrame;
import com.cydeto.Server.SendRecieve.FrameData;
import com.cydeto.Utils.AnalyticTracking;
import com.cydeto.Utils.CameraPreview;
import com.cydeto.Utils.FlashState;

import de.greenrobot.event.EventBus;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.i2p.android.ext.floatingactionbutton.FloatingActionsMenu;

/**
 * Camera screen that collects up to MAX_IMAGES pictures from the camera, the gallery, web search
 * or Instagram before moving on to SendCydetoActivity. The pictures live in a list shared with
 * that activity, so what this screen adds or clears is what the next screen sees.
 */
public class InputActivity extends Activity
{
	/**
	 * Request codes 11 to 15 and 111 tell onActivityResult which started activity is returning;
	 * this one is used by cropImageAfterKitkatGallery, whose result arrives as a bitmap in the
	 * "data" extra.
	 */
	private static final int	   CROP_AFTER_GALLERY				   = 13;
	/**
	 * File in the external storage root that getTempUri points the square crop output at.
	 */
	private static final String    TEMP_PHOTO_FILE					   = "tempPhoto.jpg";
	private static final String	   FROM_GALLERY                        = "FROM_GALLERY";
	private static final int	   CHOOSE_LINK_RC					   = 12;
	private static final int	   SELECT_PICTURE_FROM_GALLERY_RC      = 11;
	private static final int	   SELECT_PICTURE_FROM_WEB             = 14;
	private static final int	   SELECT_PICTURE_FROM_INSTAGRAM       = 15;
	private static final String	   GOT_IMAGE						   = "got_image";
	/**
	 * Also the length of the two view id arrays, so slot i of imagesStack is shown by button
	 * imagesButtonStack[i]; each source checks size() < MAX_IMAGES before it opens.
	 */
	private static final int	   MAX_IMAGES						   = 4;
	/**
	 * The move-to-ask button is enabled from this many images on: one image leaves it disabled,
	 * two enable it.
	 */
	private static final int	   ENABLE__MOVE_TO_ASK_THRESHOLD	   = 2;
	private static final int	   FINISH_CAMERA_ACTIVITY			   = 111;
	private static final String	   NUM_OF_PHOTOS_KEY				   = "NUM_OF_PHOTOS";
	/**
	 * Intent extra read on the first onResume; one of the three OPEN_ values opens that source
	 * directly instead of building the camera.
	 */
	public static final String	   OPEN_TYPE					       = "OPEN_TYPE";
	public static final int		   OPEN_GALLERY					       = 1000;
	public static final int		   OPEN_WEB						       = 1001;
	public static final int		   OPEN_INSTAGRAM					   = 1002;
	/**
	 * Slot index is formatted in, so slot 2 is written to "temp_image_file_no_2.png" in the app's
	 * external files directory.
	 */
	private static final String	   TEMP_FILE_NAME_FORMAT		       = "temp_image_file_no_%d.png";
	
	/**
	 * Static, so it can be set before an instance exists; initializeCameraParameters reads it and
	 * resets it to false once edit mode is opened.
	 */
	private static boolean			OpenInEdit;
	private static int				imageIndxEdit;
	/**
	 * Static, so the chosen facing outlives a recreated activity; getCameraId looks the camera up
	 * by it.
	 */
	private static int						m_CameraFacing						= Camera.CameraInfo.CAMERA_FACING_BACK;
	/**
	 * Built once per process by initFlashState; m_FlashStatusIndex cycles through it and
	 * updateFlashButton skips entries the current camera does not support.
	 */
	private static						   ArrayList<FlashState>			m_FlashStatus								= null;
	private static int						m_FlashStatusIndex					= 0;
	
	private RelativeLayout		   cameraButtonLayout;
	private CameraPreview		   preview;
	private ImageButton			   mButtonMoveToNext, mButtonFlash;
	private Camera				   camera;
	ImageView iv_bitmap;
	
	/**
	 * Saved and restored with the instance state; when restored true while gotImage is false,
	 * initializeCameraParameters replays the gallery result.
	 */
	private boolean				   inGalleryPic;
	/**
	 * Index into imagesStack of the picture being shown, deleted or edited.
	 */
	int						   selectedThumb;
	/**
	 * Both arrays are filled with view ids in initializeCameraParameters: layouts wrap the
	 * thumbnails, buttons are the thumbnails themselves.
	 */
	private Integer[]	   imagesLayoutStack			   = new Integer[MAX_IMAGES];
	private Integer[]    imagesButtonStack		       = new Integer[MAX_IMAGES];
	
	/**
	 * Created once in gotoEditMode and reused, so every delete button fills its thumbnail wrapper
	 * the same way.
	 */
	private RelativeLayout.LayoutParams	   lpLayoutParams;
	/**
	 * Overlay inflated on each gotoEditMode and removed from cameraLayout whenever the screen
	 * returns to the live preview.
	 */
	private RelativeLayout				   layout_del;
	private FloatingActionsMenu			floatingActionsMenu;
	protected boolean					   return_data						   = false;
	/**
	 * Largest crop output in pixels, passed to Crop.withMaxSize and as extras to CropImage.
	 */
	protected static int				   outputX = 400, outputY = 400;
	protected static int				   aspectX							   = 1, aspectY = 1;
	protected boolean					   scale							   = true;
	boolean								   back_facing						   = true;
	
	FrameLayout							   cameraLayout;
	
	/**
	 * initializeCameraParameters does its check of camera and its rebuild while holding this lock.
	 */
	Object								   monitor							   = new Object();
	/**
	 * Saved with the instance state; set to true once a gallery pick or a cancelled request has
	 * been handled.
	 */
	private boolean						   gotImage;
	
	
	private boolean						   inEditFrameData					   = false;
	
	
	/**
	 * True while the live preview shows, false in edit mode; onCancelInputButton uses it to choose
	 * between leaving the screen and going back to the preview.
	 */
	private boolean						   isCameraMode						   = true;
	
	/**
	 * Receives the JPEG bytes from takePicture, decodes them downsampled, rotates them to the
	 * display orientation saved in rotationOfPic, crops a centred square and appends it as a
	 * camera picture.
	 */
	final Camera.PictureCallback		   picture							   = new Camera.PictureCallback()
																					  {
																						  
																						  @Override
																						  public void onPictureTaken( byte[] pictureData, Camera cam )
																						  {
																							  // Asks for a collection before a large decode to
																							  // lower the chance of running out of memory.
																							  System.gc();
																							  try
																							  {
																								  int degree = 0;
																								  double heapSize = Debug.getNativeHeapAllocatedSize();
																								  // Bytes divided by the native heap in use, rounded
																								  // up, plus 2. Example: 3,000,000 bytes with
																								  // 20,000,000 allocated gives ceil(0.15) + 2 = 3;
																								  // BitmapFactory rounds a sample size down to a power
																								  // of two, so every second pixel is kept.
																								  int scaleFactor = (int) Math.ceil( pictureData.length / heapSize ) + 2;
																								  BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
																								  // RGB_565 stores 2 bytes per pixel instead of 4,
																								  // halving the bitmap's memory.
																								  bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
																								  bitmapOptions.inSampleSize = scaleFactor;
																								  Bitmap bm = BitmapFactory.decodeByteArray( pictureData, 0, pictureData.length, bitmapOptions );
																								  int cameraId = getCameraId();
																								  Camera.CameraInfo info = new Camera.CameraInfo();
																								  Camera.getCameraInfo( cameraId, info );
																								  // rotationOfPic is the display rotation index (0 to
																								  // 3) sampled when focus finished. It is turned into
																								  // degrees, taken from a back sensor's orientation and
																								  // added to a front one's. Example: back sensor 90 and
																								  // index 1 give (90 - 90 + 360) % 360 = 0.
																								  switch (rotationOfPic)
																								  {
																									  case 0:
																										  degree = 0;
																										  break;
																									  case 1:
																										  degree = 90;
																										  break;
																									  case 2:
																										  degree = 180;
																										  break;
																									  case 3:
																										  degree = 270;
																										  break;
																								  }
																								  degree = ( info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) ? ( info.orientation + degree ) % 360
																										  : ( info.orientation - degree + 360 ) % 360;
																								  Matrix matrix = new Matrix();
																								  matrix.postRotate( degree );
																								  int height = bm.getHeight();
																								  // The square's side is the height and it starts
																								  // (width - height) / 2 in from the left. Example: a
																								  // 1600 by 1200 frame gives an offset of 200 and a
																								  // 1200 by 1200 square, rotated by degree with
																								  // filtering.
																								  Bitmap rotatedBitmap = Bitmap.createBitmap( bm, ( bm.getWidth() - height ) / 2, 0, bm.getHeight(), bm.getHeight(), matrix, true );
																								  // Only the rotated copy is kept, so the full decode
																								  // is freed right away.
																								  bm.recycle();
																								  // Source 0 marks a camera or restored picture; crop
																								  // results are added with 1.
																								  setThumbImages( rotatedBitmap, 0 );
																							  }
																							  catch (Exception e)
																							  {
																								  e.printStackTrace();
																							  }
																							  // The preview stops after takePicture, so it is
																							  // restarted here, also after a failed decode, so the
																							  // next capture can run.
																							  cam.startPreview();
																							  preview.setVisibility( View.VISIBLE );
																						  }
																					  };
	
	/**
	 * Written by the autofocus callback just before takePicture and read by the picture callback.
	 */
	private int							   rotationOfPic;
	/**
	 * Refers to the list held by SendCydetoActivity.imagesStack when this instance was built.
	 * Adds, removes and clears here change that shared list.
	 */
	private ArrayList<InputFrame>		   imagesStack						   = SendCydetoActivity.imagesStack;
	
	
	private boolean						   rotatedButton					   = false;
	
	private boolean			      isFirstExec;
	
	private int				      topPosition					          = -1;
	
	
	/**
	 * Static so a caller can choose the picture to edit before the screen is built; only an index
	 * inside imagesStack opens edit mode.
	 */
	public static void setImageIndxEdit( int id )
	{
		InputActivity.imageIndxEdit = id;
		
	}
	
	
	public static void setOpenInEdit( boolean value )
	{
		InputActivity.OpenInEdit = value;
	}
	
	
	/**
	 * Creates the named file in the external storage root if absent and returns it; a failed
	 * createNewFile is ignored and the File is still returned. Returns null when storage is not
	 * mounted.
	 */
	public static File getTempFile( String name )
	{
		if ( isSDCARDMounted() )
		{
			File f = new File( Environment.getExternalStorageDirectory(), name );
			try
			{
				f.createNewFile();
			}
			catch (IOException e)
			{}
			return f;
		}
		else
		{
			return null;
		}
	}
	
	public static File getTempFile()
	{
		return getTempFile( InputActivity.TEMP_PHOTO_FILE );
	}
	
	public static Uri getTempUri()
	{
		return Uri.fromFile( getTempFile() );
	}
	
	private static boolean isSDCARDMounted()
	{
		String status = Environment.getExternalStorageState();
		if ( status.equals( Environment.MEDIA_MOUNTED ) )
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Keeps both flags across recreation during a gallery round trip; onCreate restores them
	 * before initializeCameraParameters reads them.
	 */
	@Override
	protected void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		
		outState.putBoolean( FROM_GALLERY, inGalleryPic );
		outState.putBoolean( GOT_IMAGE, gotImage );
	}
	
	@Override
	public void onConfigurationChanged( Configuration newConfig )
	{
		super.onConfigurationChanged( newConfig );
	}
	
	/**
	 * Does nothing but show a notice when all slots are full. Otherwise it starts autofocus, and
	 * the picture is taken in the autofocus callback whether focusing succeeded or not.
	 */
	public void captureButton( View v )
	{
		
		if ( imagesStack.size() < MAX_IMAGES )
		{
			
			AnalyticTracking.getInstance().sendEvent( "ui_action", "bt_click", "Snap Picture", null );
			
			
			View buttonAlbum = findViewById( R.id.galleryButton );
			if ( rotatedButton )
			{
				buttonAlbum.performClick();
			}
			try
			{
				// If camera is null or autofocus throws, the catch below swallows it and no
				// picture is taken.
				camera.autoFocus( new Camera.AutoFocusCallback()
				{
					@Override
					public void onAutoFocus( boolean success, Camera camera )
					{
						// The display rotation index (0 to 3) is sampled at capture time so the
						// saved picture matches the screen as it was when the shot was taken.
						rotationOfPic = getWindowManager().getDefaultDisplay().getOrientation();
						
						try
						{
							camera.takePicture( null, null, picture );
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				} );
			}
			catch (Exception e)
			{
				
			}
		}
		else
		{
			// Max allowed images
			displayMaxContentReached();
		}
	}
	
	/**
	 * Also detaches the preview view from its frame and clears it; any exception, such as a
	 * missing view late in teardown, is ignored.
	 */
	private void cleanResources()
	{
		try
		{
			// Clearing camera matters because initializeCameraParameters only rebuilds the camera
			// and preview while camera is null. This is what makes onResume rebuild after onPause,
			// and the release lets it (and other apps) open the camera again.
			if ( camera != null )
			{
				camera.release();
				camera = null;
			}
			FrameLayout preview = (FrameLayout) findViewById( R.id.cameraPreview );
			preview.removeView( this.preview );
			this.preview = null;
		}
		catch (Exception e)
		{}
	}
	
	protected void displayMaxContentReached()
	{
		Toast.makeText( getApplicationContext(), "Max content reached. Continue to ask opinion",
			Toast.LENGTH_SHORT ).show();
	}
	
	/**
	 * Toggles the input options panel; rotatedButton records whether the panel was last shown.
	 */
	@SuppressWarnings( "deprecation" )
	public void onInputOptions( View v )
	{
		
		LinearLayout ll_input_options = (LinearLayout) findViewById( R.id.ll_input_options );
		AnalyticTracking.getInstance().sendEvent( "ui_action", "bt_click", "Camera More Inputs", null );
		if ( ll_input_options.getVisibility() == View.VISIBLE )
		{
			rotatedButton = false;
			fadeoutInputButton( v, ll_input_options );
		}
		else
		{
			rotatedButton = true;
			fadeinInputButton( v, ll_input_options );
			
		}
	}
	
	/**
	 * Makes the panel visible first so the slide is seen, then moves it up from 500 px below while
	 * fading it in and turning the trigger view 45 degrees, all over 300 ms.
	 */
	private void fadeinInputButton( View v, final LinearLayout ll_input_options )
	{
		ll_input_options.setVisibility( View.VISIBLE );
		
		ViewHelper.setTranslationY( ll_input_options, 500 );
		AnimatorSet set = new AnimatorSet();
		ObjectAnimator oa = ObjectAnimator.ofFloat( ll_input_options, "translationY", 0 );
		ObjectAnimator oa2 = ObjectAnimator.ofFloat( ll_input_options, "alpha", 0, 1 );
		ObjectAnimator oa3 = ObjectAnimator.ofFloat( v, "rotation", 0, 45 );
		
		set.playTogether( oa, oa2, oa3 );
		set.setDuration( 300 );
		set.setInterpolator( new AccelerateInterpolator( 1 ) );
		set.addListener( new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd( Animator animation )
			{
				ll_input_options.setVisibility( View.VISIBLE );
			}
			
			@Override
			public void onAnimationCancel( Animator animation )
			{
				ll_input_options.setVisibility( View.VISIBLE );
			}
		} );
		
		set.start();
	}
	
	/**
	 * Slides the panel 500 px down while fading it and turning the trigger back; GONE is set only
	 * after the animation ends or is cancelled, so the panel stays visible while it moves.
	 */
	private void fadeoutInputButton( View v, final LinearLayout ll_input_options )
	{
		AnimatorSet set = new AnimatorSet();
		ObjectAnimator oa = ObjectAnimator.ofFloat( ll_input_options, "translationY", 500 );
		ObjectAnimator oa2 = ObjectAnimator.ofFloat( ll_input_options, "alpha", 1, 0 );
		ObjectAnimator oa3 = ObjectAnimator.ofFloat( v, "rotation", 45, 0 );
		set.playTogether( oa, oa2, oa3 );
		set.setDuration( 300 );
		set.setInterpolator( new DecelerateInterpolator() );
		set.addListener( new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd( Animator animation )
			{
				ll_input_options.setVisibility( View.GONE );
			}
			
			@Override
			public void onAnimationCancel( Animator animation )
			{
				ll_input_options.setVisibility( View.GONE );
			}
		} );
		
		set.start();
	}
	
	/**
	 * Tells the search screen how many slots are left: with one image stored it may return up to
	 * three.
	 */
	public void webButton( View v )
	{
		AnalyticTracking.getInstance().sendEvent( "ui_action", "bt_click", "Web Input", null );
		if ( imagesStack.size() < MAX_IMAGES )
		{
			rotatedButton = true;
			Intent intent = new Intent( this, WebSearchActivity.class );
			intent.putExtra( "MAX_NUMBER_OF_IMAGES", MAX_IMAGES - imagesStack.size() );
			startActivityForResult( intent, SELECT_PICTURE_FROM_WEB );
		}
		else
		{
			displayMaxContentReached();
		}
		
	}
	
	/**
	 * Same as webButton for Instagram; its result returns under SELECT_PICTURE_FROM_INSTAGRAM.
	 */
	public void instagramButton( View v )
	{
		if ( imagesStack.size() < MAX_IMAGES )
		{
			
			AnalyticTracking.getInstance().sendEvent( "ui_action", "bt_click", "Instagram Input", null );
			rotatedButton = true;
			Intent intent = new Intent( this, InstagramSearchActivity.class );
			intent.putExtra( "MAX_NUMBER_OF_IMAGES", MAX_IMAGES - imagesStack.size() );
			startActivityForResult( intent, SELECT_PICTURE_FROM_INSTAGRAM );
			
		}
		else
		{
			displayMaxContentReached();
		}
	}
	
	/**
	 * Backs up the current pictures first, because the shared list may be gone when the picker
	 * returns; the pick comes back under Crop.REQUEST_PICK.
	 */
	public void galleryButton( View v )
	{
		if ( imagesStack.size() < MAX_IMAGES )
		{
			AnalyticTracking.getInstance().sendEvent( "ui_action", "bt_click", "Gallery Input", null );
			
			saveImagesToFile();
			Crop.pickImage( this );
		}
		else
		{
			displayMaxContentReached();
		}
	}
	
	/**
	 * Before switching to the gallery, writes all current images to
	 * temporary files and stores their count in the preferences.
	 */
	private void saveImagesToFile()
	{
		int images = imagesStack.size();
		
		// The count is committed synchronously before the picker starts; fillImagesFromBackup
		// reads it and then resets it.
		getPreferences( Context.MODE_PRIVATE ).edit().putInt( NUM_OF_PHOTOS_KEY, images ).commit();
		
		for (int i = 0; i < images; i++)
		{
			File temp = new File( getExternalFilesDir( null ), String.format( TEMP_FILE_NAME_FORMAT, i ) );
			
			try
			{
				FileOutputStream fos = new FileOutputStream( temp );
				// Slot i is compressed to JPEG at quality 50 into file i; a failed slot is logged
				// and the loop goes on.
				imagesStack.get( i ).picture.compress( Bitmap.CompressFormat.JPEG, 50, fos );
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns the index of the first camera whose facing equals m_CameraFacing, or -1 when there
	 * is none, for example when the back camera is asked for on a device that has only a front
	 * one.
	 */
	private int getCameraId()
	{
		int cameraId = -1;
		Camera.CameraInfo info = new Camera.CameraInfo();
		
		for (int i = 0; i < Camera.getNumberOfCameras(); i++)
		{
			Camera.getCameraInfo( i, info );
			if ( info.facing == m_CameraFacing )
			{
				cameraId = i;
				break;
			}
		}
		return cameraId;
	}
	
	/**
	 * A safe way to get an instance of the Camera object.
	 */
	private Camera getCameraInstance( int cameraId )
	{
		// Camera.open throws when the camera is busy or the id does not exist, including -1 from
		// getCameraId; the catch below turns that into null.
		Camera c = null;
		try
		{
			c = Camera.open( cameraId );
		}
		catch (Exception e)
		{
			// Camera is not available (in use or does not exist). The next resume tries again.
			Log.e( "InputActivity", "Camera isn't available (in use or doesn't exist)", e );
		}
		return c;
	}
	
	/**
	 * Degrees to pass to setDisplayOrientation. Example: back sensor at 90 and ROTATION_0 gives
	 * 90; front sensor at 270 and ROTATION_0 gives (270 + 0) % 360 = 270, then (360 - 270) % 360 =
	 * 90.
	 */
	private int getCorrectDisplayOrientation( int cameraId )
	{
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo( cameraId, info );
		int rotation = this.getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;
		switch (rotation)
		{
			case Surface.ROTATION_0:
				degrees = 0;
				break;
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
		}
		
		int result;
		if ( info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT )
		{
			result = ( info.orientation + degrees ) % 360;
			result = ( 360 - result ) % 360; // compensate the mirror
		}
		else
		{ // back-facing
			result = ( info.orientation - degrees + 360 ) % 360;
		}
		return result;
	}
	
	private void initFlashState()
	{
		// Static list, so it is built only on the first call in a process.
		if ( m_FlashStatus == null )
		{
			m_FlashStatus = FlashState.GetFlashStateList( this );
		}
	}
	
	/**
	 * Called from onCreate and onResume; after a successful open the second call finds camera set
	 * and does nothing.
	 */
	protected void initializeCameraParameters()
	{
		synchronized (monitor)
		{
			if ( camera == null )
			{
				isCameraMode = true;
				try
				{
					initCameraView();
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
				}
				// Also without a camera, so the other sources of pictures still work.
				try
				{
					initButtons();
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
				}
				// The still view is made once per instance and kept across rebuilds; it shows a
				// picture in edit mode on top of the preview.
				if ( iv_bitmap == null )
				{
					iv_bitmap = new ImageView( this );
					cameraLayout.addView( iv_bitmap, 1 );
				}
				
				imagesButtonStack[0] = R.id.thumb1;
				imagesLayoutStack[0] = R.id.rl_thumb1;
				imagesButtonStack[1] = R.id.thumb2;
				imagesLayoutStack[1] = R.id.rl_thumb2;
				imagesButtonStack[2] = R.id.thumb3;
				imagesLayoutStack[2] = R.id.rl_thumb3;
				imagesButtonStack[3] = R.id.thumb4;
				imagesLayoutStack[3] = R.id.rl_thumb4;
				
				// Every thumbnail starts disabled; updateCameraThumb and refreshThumbs then enable
				// the filled slots and the next free one.
				for (int i = 0; i < imagesButtonStack.length; i++)
				{
					ImageButton button = (ImageButton) findViewById( imagesButtonStack[i] );
					button.setEnabled( false );
				}
				
				iv_bitmap.setImageBitmap( null );
				cameraLayout.removeView( layout_del );
				
				
				Log.d( "INPUT", "in gallery pic ? " + inGalleryPic + ",got image ? " + gotImage );
				if ( inGalleryPic && !gotImage )
				{
					onActivityResult( SELECT_PICTURE_FROM_GALLERY_RC, RESULT_OK, null );
				}
				
				updateCameraThumb();
				
				// imageIndxEdit is set from outside through setImageIndxEdit. Edit mode opens only
				// for an index that exists in the shared list, and only once per request.
				boolean editIndexIsInRange = ( imageIndxEdit >= 0 && imageIndxEdit < imagesStack.size() );
				if ( OpenInEdit && editIndexIsInRange )
				{
					OpenInEdit = false;
					selectedThumb = imageIndxEdit;
					gotoEditMode( imageIndxEdit );
				}
				// Redraws the stored pictures into their buttons, also those restored from the
				// backup.
				refreshThumbs();
			}// if (camera == null)
		}// synchronized
	}
	
	/**
	 * Opens the camera with the current facing and gives the preview frame a height equal to the
	 * screen width, so a 1080 px wide screen gets a 1080 by 1080 frame.
	 */
	private void initCameraView()
	{
		int cameraId = getCameraId();
		camera = getCameraInstance( cameraId );
		
		preview = new CameraPreview( this );
		
		int cameraPreviewWidth = getWindowManager().getDefaultDisplay().getWidth();
		
		preview.setCamera( camera );
		
		cameraButtonLayout = (RelativeLayout) findViewById( R.id.cameraControlButtonsLayout );
		cameraLayout = (FrameLayout) findViewById( R.id.cameraPreview );
		ViewGroup.LayoutParams cameraLayoutParams = cameraLayout.getLayoutParams();
		
		int cameraLayoutHeight = cameraPreviewWidth; // 1:1 RATIO
		cameraLayoutParams.height = cameraLayoutHeight;
		
		cameraLayout.setLayoutParams( cameraLayoutParams );
		cameraLayout.addView( preview );
		
		// The layout above is in place also when the camera could not be opened and is null.
		int orientation = getCorrectDisplayOrientation( cameraId );
		camera.setDisplayOrientation( orientation );
		
		Camera.Parameters parameters = camera.getParameters();
		// Parameters are written back only when a focus mode is reported.
		if ( parameters.getFocusMode() != null )
		{
			camera.setParameters( parameters );
		}
	}
	
	/**
	 * Hides the switch button when the device has fewer than two cameras and the flash button when
	 * the camera reports no flash mode; otherwise it applies the current flash state.
	 */
	private void initButtons()
	{
		ImageButton mButtonSwitchCamera = (ImageButton) findViewById( R.id.buttonSwitchCamera );
		boolean bDualCamExist = Camera.getNumberOfCameras() >= 2;
		if ( !bDualCamExist )
		{
			mButtonSwitchCamera.setVisibility( View.INVISIBLE );
		}
		
		mButtonMoveToNext = (ImageButton) findViewById( R.id.moveToAskButton );
		
		mButtonFlash = (ImageButton) findViewById( R.id.buttonToggleFlashMode );
		// hide toggle flash button if device does not have a camera flash
		if ( camera.getParameters().getFlashMode() == null )
		{
			mButtonFlash.setVisibility( View.INVISIBLE );
		}
		else
		{
			
			try
			{
				updateFlashButton();
			}
			catch (Exception e)
			{
				
			}
		}
	}
	
	
	
	/**
	 * Example: one image returns false, two or more return true.
	 */
	protected boolean isMoveToAskEnabled()
	{
		return imagesStack.size() >= ENABLE__MOVE_TO_ASK_THRESHOLD;
	}
	
	/**
	 * Handles results from the gallery pick, crop, web, Instagram and SendCydetoActivity screens.
	 * While rotatedButton is set, the gallery button view is clicked once and the flag is cleared.
	 */
	@Override
	public void onActivityResult( int requestCode, int resultCode, final Intent data )
	{
		View buttonAlbum = findViewById( R.id.galleryButton );
		if ( rotatedButton )
		{
			buttonAlbum.performClick();
			rotatedButton = false;
		}
		
		if ( resultCode == RESULT_OK )
		{
			// The backup is restored before cropping, so the picked picture is appended after the
			// earlier ones; the crop is square, at most 400 by 400, written to the temp file, and
			// returns under Crop.REQUEST_CROP.
			if ( requestCode == SELECT_PICTURE_FROM_GALLERY_RC || requestCode == Crop.REQUEST_PICK )
			{
				try
				{
					
					Uri resultUri = data.getData();
					
					gotImage = true;
					inGalleryPic = false;
					fillImagesFromBackup();
					new Crop( resultUri ).output( getTempUri() ).asSquare().withMaxSize( outputX, outputY ).start( this );
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
			}
			else if ( requestCode == CHOOSE_LINK_RC )
			{
				// chosen link
				data.getStringExtra( "com.bordel.clueless.chosenAddress" );
			}
			else if ( requestCode == FINISH_CAMERA_ACTIVITY )
			{
				// SendCydetoActivity finished with RESULT_OK, so this screen closes too and passes
				// RESULT_OK on.
				setResult( RESULT_OK, new Intent() );
				finish();
			}
			else if ( requestCode == CROP_AFTER_GALLERY )
			{
				
				// Runs 400 ms later on the main thread and appends the returned bitmap with source
				// 1 if it is present.
				new Handler().postDelayed( new Runnable()
				{
					@Override
					public void run()
					{
						
						Bundle extras = data.getExtras();
						Bitmap picture = (Bitmap) extras.getParcelable( "data" );
						
						
						if ( picture != null )
						{
							setThumbImages( picture, 1 );
						}
					}
				}, 400 );
				
			}
			else if ( requestCode == Crop.REQUEST_CROP )
			{
				final Activity activity = this;
				
				// Reads the cropped file back through MediaStore 400 ms later; on IOException
				// picture stays null and nothing is appended.
				new Handler().postDelayed( new Runnable()
				{
					@Override
					public void run()
					{
						Bitmap picture = null;
						try
						{
							picture = MediaStore.Images.Media.getBitmap( activity.getContentResolver(),
								Crop.getOutput( data ) );
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
						
						if ( picture != null )
						{
							setThumbImages( picture, 1 );
						}
					}
				}, 400 );
				
			}
		}
		else if ( resultCode == RESULT_CANCELED )
		{
			// handle cancel case
			gotImage = true;
			// A cancelled request of any kind restores the backup (only when the list is empty and
			// a count was stored) and redraws the thumbnail row.
			fillImagesFromBackup();
			
			updateCameraThumb();
		}
	}
	
	/**
	 * Decodes the whole picked image into memory, hands it to CropImage with the temp path and
	 * crop extras, and starts a square crop whose bitmap returns under CROP_AFTER_GALLERY.
	 */
	public void cropImageAfterKitkatGallery( Uri imageUri, Activity activity )
	{
		
		try
		{
			
			InputStream imageStream = activity.getContentResolver().openInputStream( imageUri );
			String path = getTempFile().getAbsolutePath();
			Intent i = new Intent( activity, CropImage.class );
			Bitmap bitmap = BitmapFactory.decodeStream( imageStream );
			CropImage.setImageForProcess( bitmap, path );
			i.putExtra( "image-path", path );
			i.putExtra( "outputX", outputX );
			i.putExtra( "outputY", outputY );
			i.putExtra( "aspectX", 1 );
			i.putExtra( "aspectY", 1 );
			i.putExtra( "scale", true );
			i.putExtra( "return-data", true );
			i.putExtra( "inline-pic", path );
			
			
			startActivityForResult( i, CROP_AFTER_GALLERY );
			
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		
		
	}
	
	/**
	 * Reads images from the saved files (if any exist).
	 * To prevent the case where images are inserted twice in a failure,
	 * reset the amount of files back to 0 so we don't insert the images
	 * again if onActivityResult is called.
	 */
	private void fillImagesFromBackup()
	{
		// Example: a stored count of 3 with an empty list decodes files 0, 1 and 2, appends them
		// with source 0 and deletes each file after reading it.
		SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
		int images = prefs.getInt( NUM_OF_PHOTOS_KEY, 0 );
		prefs.edit().putInt( NUM_OF_PHOTOS_KEY, 0 ).commit();
		
		if ( images > 0 && imagesStack.size() == 0 )
		{
			for (int i = 0; i < images; i++)
			{
				File temp = new File( getExternalFilesDir( null ), String.format( TEMP_FILE_NAME_FORMAT, i ) );
				InputFrame inputFrame = new InputFrame();
				inputFrame.data.FrameInputSource = 0;
				inputFrame.picture = BitmapFactory.decodeFile( temp.getAbsolutePath() );
				imagesStack.add( inputFrame );
				temp.delete();
			}
		}
	}
	
	/**
	 * In camera mode it leaves the screen and empties the shared list, so the next screen sees no
	 * pictures; in edit mode it only returns to the live preview.
	 */
	public void onCancelInputButton( View v )
	{
		if ( isCameraMode )
		{
			finish();
			if ( imagesStack != null )
			{
				imagesStack.clear();
			}
		}
		else
		{
			preview.setVisibility( View.VISIBLE );
			if ( camera != null )
			{
				camera.startPreview();
			}
			updateCameraThumb();
			iv_bitmap.setImageBitmap( null );
			cameraLayout.removeView( layout_del );
		}
	}
	
	/**
	 * Routes the floating menu entries to their source handlers, then collapses the menu in every
	 * case.
	 */
	public void onInputSelection( View button )
	{
		switch (button.getId())
		{
			case R.id.fab_input_gallery:
				galleryButton( button );
				break;
			
			case R.id.fab_input_instagram:
				instagramButton( button );
				break;
			
			case R.id.fab_input_web:
				webButton( button );
				break;
		}
		
		floatingActionsMenu.collapse();
	}
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		
		super.onCreate( savedInstanceState );
		
		
		// Restored before initializeCameraParameters, which decides from these flags whether to
		// replay a gallery result.
		if ( savedInstanceState != null )
		{
			inGalleryPic = savedInstanceState.getBoolean( FROM_GALLERY );
			gotImage =  savedInstanceState.getBoolean( GOT_IMAGE );
			
		}
		System.gc();
		setContentView( R.layout.activity_input );
		
		initFlashState();
		try
		{
			initializeCameraParameters();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		ViewTreeObserver vto = findViewById( R.id.cameraControlButtonsLayout ).getViewTreeObserver();
		vto.addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
			}
		} );
		
		// Lets the first onResume act on the OPEN_TYPE extra; onResume clears it afterwards.
		isFirstExec = true;
		
		EventBus.getDefault().post( new GetFriendsAndRecentsEvent( 'P', "CONTACTS" ) );
		
		// Runs once per creation: the gallery button view is clicked and rotatedButton is set, so
		// the next onActivityResult clicks it again and clears the flag.
		View buttonAlbum = findViewById( R.id.galleryButton );
		if ( !rotatedButton )
		{
			buttonAlbum.performClick();
			rotatedButton = true;
		}
		
		
		floatingActionsMenu = (FloatingActionsMenu) findViewById( R.id.ib_input );
	}
	
	public void onDelThumb( View v )
	{
		try
		{
			AnalyticTracking.getInstance().sendEvent( "ui_action", "bt_click", "Delete Image", null );
			deleteImage();
		}
		catch (Exception e)
		{
			
			e.printStackTrace();
		}
		
		
	}
	
	/**
	 * Removes the selected picture and shifts the rest down into the thumbnails, removes the
	 * delete button, returns to the live preview and redraws the row. If a picture now sits at the
	 * same index, edit mode opens on it: deleting index 1 of three opens the former index 2;
	 * deleting index 2 of three opens nothing.
	 */
	private void deleteImage()
	{
		imagesStack.remove( selectedThumb );
		
		for (int i = 0; i < imagesStack.size(); i++)
		{
			ImageButton button = (ImageButton) findViewById( imagesButtonStack[i] );
			button.setImageBitmap( imagesStack.get( i ).picture );
			
		}
		iv_bitmap.setImageBitmap( null );
		View mView = findViewById( R.id.rl_del );
		RelativeLayout parent = (RelativeLayout) mView.getParent();
		parent.removeView( mView );
		cameraLayout.removeView( layout_del );
		

		mButtonMoveToNext.setEnabled( isMoveToAskEnabled() );
		
		isCameraMode = true;
		if ( camera != null )
		{
			camera.startPreview();
		}
		preview.setVisibility( View.VISIBLE );
		updateCameraThumb();
		
		if ( selectedThumb < imagesStack.size() )
		{
			gotoEditMode( selectedThumb );
		}
	}
	
	

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		cleanResources();
	}
	
	/**
	 * Advances cyclically: with three states, index 2 goes to 0. updateFlashButton may advance
	 * further past modes the camera lacks.
	 */
	public void onFlashButtonPress( View view )
	{
		m_FlashStatusIndex = (m_FlashStatusIndex + 1) % m_FlashStatus.size();
		
		try
		{
			updateFlashButton();
		}
		catch (Exception e)
		{
			
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Releasing here frees the camera for other apps; since cleanResources nulls it, onResume
		// rebuilds it.
		cleanResources();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Only on the first resume with an OPEN_TYPE extra does the screen go straight to the
		// chosen source; the camera is not built in that case, and every later resume builds it.
		int openType = getIntent().getIntExtra( OPEN_TYPE, -1 );
		if ( openType != -1 && isFirstExec )
		{
			switch (openType)
			{
				case OPEN_GALLERY:
					if ( camera != null )
					{
						camera.release();
					}
					galleryButton( null );
					break;
				case OPEN_INSTAGRAM:
					if ( camera != null )
					{
						camera.release();
					}
					instagramButton( null );
					break;
				case OPEN_WEB:
					if ( camera != null )
					{
						camera.release();
					}
					webButton( null );
					break;
			}
		}
		else
		{
			try
			{
				initializeCameraParameters();
				
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		isFirstExec = false;
	}
	
	/**
	 * Removes any open delete overlay, finds the slot of the tapped button, and opens edit mode
	 * when that slot holds a picture; an empty slot returns to the preview.
	 */
	public void onSelectThumb( View v )
	{
		cameraLayout.removeView( layout_del );
		try
		{
			View mView = findViewById( R.id.rl_del );
			RelativeLayout parent = (RelativeLayout) mView.getParent();
			parent.removeView( mView );
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// stays past the last thumb when no button matches
		int selectedIndex = imagesButtonStack.length;
		for (int i = 0; i < imagesButtonStack.length; i++)
		{
			if ( imagesButtonStack[i] == v.getId() )
			{
				selectedThumb = i;
				selectedIndex = i;
				break;
			}
		}
		if ( selectedThumb < imagesStack.size() )
		{
			gotoEditMode( selectedIndex );
		}
		else
		{
			updateCameraThumb();
			if ( camera != null )
			{
				camera.startPreview();
			}
			preview.setVisibility( View.VISIBLE );
			iv_bitmap.setImageBitmap( null );
			cameraLayout.removeView( layout_del );
		}
	}
	
	/**
	 * Closes the title and link editor, stops the preview if there is a camera, shows the picture,
	 * hides the camera buttons, adds the delete overlay at child index 2 and puts a delete button
	 * into the thumbnail's wrapper at child index 1. Exceptions are logged and leave the screen
	 * half changed.
	 */
	private void gotoEditMode( int selectedIndex )
	{
		try
		{
			cancelFrameDataEditMode();
			isCameraMode = false;
			// Without a camera (held by another app) the picture is still shown to edit.
			if ( camera != null )
			{
				camera.cancelAutoFocus();
				camera.stopPreview();
			}
			preview.setVisibility( View.INVISIBLE );
			
			iv_bitmap.setImageBitmap( imagesStack.get( selectedIndex ).picture );
			iv_bitmap.setScaleType( ImageView.ScaleType.FIT_CENTER );
			
			TextView tv = (TextView) findViewById( R.id.textViewScreenTop );
			tv.setText( getResources().getString( R.string.delete ) );
			LayoutInflater inflater = (LayoutInflater) getSystemService( LAYOUT_INFLATER_SERVICE );
			
			layout_del = (RelativeLayout) inflater.inflate( R.layout.inflate_del, null );
			cameraButtonLayout.setVisibility( View.GONE );
			// All four parent-align rules make the delete button cover its whole thumbnail
			// wrapper.
			if ( lpLayoutParams == null )
			{
				lpLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
				lpLayoutParams.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
				lpLayoutParams.addRule( RelativeLayout.ALIGN_PARENT_TOP );
				lpLayoutParams.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
				lpLayoutParams.addRule( RelativeLayout.ALIGN_PARENT_LEFT );
			}
			
			RelativeLayout layout_delete_button = (RelativeLayout) inflater.inflate( R.layout.del_button, null );
			RelativeLayout thumbnailWrapper = (RelativeLayout) findViewById( imagesLayoutStack[selectedIndex] );
			
			thumbnailWrapper.addView( layout_delete_button, 1 );
			layout_delete_button.setLayoutParams( lpLayoutParams );
			cameraLayout.addView( layout_del, 2 );
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void onEditThumb( View v )
	{
		
		if ( !inEditFrameData )
		{
			View msettingsPane;
			msettingsPane = findViewById( R.id.rl_input_frame_data );
			ViewHelper.setAlpha( msettingsPane, 0 );
			ViewPropertyAnimator.animate( msettingsPane ).alpha( 1 );
			findViewById( R.id.rl_input_frame_data ).setVisibility( View.VISIBLE );
			findViewById( R.id.ib_edit_farme_data_cancel ).setVisibility( View.VISIBLE );
			findViewById( R.id.ib_edit_farme_data_ok ).setVisibility( View.VISIBLE );
			findViewById( R.id.ib_edit_frame_data ).setVisibility( View.INVISIBLE );
			findViewById( R.id.rl_del ).setVisibility( View.INVISIBLE );
			EditText et_frame_title_input = (EditText) findViewById( R.id.et_frame_title_input );
			FormEditText et_frame_url_input = (FormEditText) findViewById( R.id.et_frame_url_input );
			
			final InputFrame inputFrame = imagesStack.get( selectedThumb );
			
			FrameData frameData = inputFrame.data;
			et_frame_title_input.setText( frameData.Title );
			String url = frameData.SourceUrl != null ? frameData.SourceUrl : "http://";
			et_frame_url_input.setText( url );
		}
	}
	
	
	/**
	 * Hides the keyboard using the window token of the still image view.
	 */
	public void onCancelEditFrameData( View v )
	{
		
		cancelFrameDataEditMode();
		InputMethodManager imm = ( (InputMethodManager) getApplicationContext().getSystemService(
			Context.INPUT_METHOD_SERVICE ) );
		imm.hideSoftInputFromWindow( iv_bitmap.getWindowToken(), 0 );
		
	}
	
	public void onSaveFrameData( View v )
	{
		EditText et_frame_title_input = (EditText) findViewById( R.id.et_frame_title_input );
		FormEditText et_frame_url_input = (FormEditText) findViewById( R.id.et_frame_url_input );
		String url = et_frame_url_input.getText().toString();
		if ( url.isEmpty() || url.equalsIgnoreCase( "http://" ) )
		{
			url = "";
			et_frame_url_input.setText( url );
		}
		
		if ( et_frame_url_input.testValidity() || url == "" )
		{
			// save values
			FrameData frameData = imagesStack.get( selectedThumb ).data;
			frameData.SourceUrl = et_frame_url_input.getText().toString();
			frameData.Title = et_frame_title_input.getText().toString();
			
			
			cancelFrameDataEditMode();
		}
		
	}
	
	
	
	/**
	 * Puts the edit and delete controls back and hides the pane; a missing view is logged, and
	 * inEditFrameData is cleared before that can happen.
	 */
	private void cancelFrameDataEditMode()
	{
		inEditFrameData = false;
		
		try
		{
			findViewById( R.id.rl_input_frame_data ).setVisibility( View.GONE );
			findViewById( R.id.ib_edit_frame_data ).setVisibility( View.VISIBLE );
			findViewById( R.id.rl_del ).setVisibility( View.VISIBLE );
			findViewById( R.id.ib_edit_farme_data_cancel ).setVisibility( View.INVISIBLE );
			findViewById( R.id.ib_edit_farme_data_ok ).setVisibility( View.INVISIBLE );
		}
		catch (Exception e)
		{
			
			e.printStackTrace();
		}
	}
	
	
	/**
	 * The facing is flipped even when no camera is open, so the next build uses it. With an open
	 * camera and more than one on the device, the camera is reopened, oriented, and given to the
	 * preview, and the flash button is shown or hidden for it.
	 */
	public void onSwitchCamera( View view )
	{
		m_CameraFacing = ( m_CameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK )
				? Camera.CameraInfo.CAMERA_FACING_FRONT
				: Camera.CameraInfo.CAMERA_FACING_BACK;
		final int numberOfCameras = Camera.getNumberOfCameras();
		if ( null != camera && numberOfCameras > 1 )
		{
			try
			{
				int cameraId = getCameraId();
				
				camera.cancelAutoFocus();
				camera.stopPreview();
				camera.release();
				
				camera = Camera.open( cameraId );
				
				int orientation = getCorrectDisplayOrientation( cameraId );
				camera.setDisplayOrientation( orientation );
				
				Camera.Parameters parameters = camera.getParameters();
				if( parameters.getFlashMode() == null )
				{
					mButtonFlash.setVisibility( View.INVISIBLE );
				}
				else
				{
					mButtonFlash.setVisibility( View.VISIBLE );
				}
				preview.switchCamera( camera );
				updateFlashButton();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Hides the delete button if shown and opens SendCydetoActivity; its RESULT_OK comes back
	 * under FINISH_CAMERA_ACTIVITY and closes this screen.
	 */
	public void onMoveToAskButton( View v )
	{
		View mView = findViewById( R.id.rl_del );
		if ( mView != null )
		{
			mView.setVisibility( View.INVISIBLE );
		}
		Intent intent = new Intent( this, SendCydetoActivity.class );
		startActivityForResult( intent, FINISH_CAMERA_ACTIVITY );
	}
	
	private void refreshThumbs()
	{
		// Bounded by both sizes, so it never reads a button slot that does not exist.
		for (int i = 0; i < imagesStack.size() && i < imagesButtonStack.length; i++)
		{
			ImageButton button = (ImageButton) findViewById( imagesButtonStack[i] );
			button.setImageBitmap( imagesStack.get( i ).picture );
			button.setScaleType( ImageView.ScaleType.FIT_XY );
			button.setClickable( true );
			button.setEnabled( true );
		}
	}
	
	/**
	 * Appends the picture at index size(), so the caller must make sure fewer than MAX_IMAGES
	 * pictures are stored: that index picks the button slot.
	 */
	public void setThumbImages( Bitmap picture, int photoSource_ )
	{
		int index = imagesStack.size();
		
		ImageButton button = (ImageButton) findViewById( imagesButtonStack[index] );
		button.setImageBitmap( picture );
		button.setScaleType( ImageView.ScaleType.FIT_XY );
		InputFrame inputFrame = new InputFrame();
		inputFrame.data.FrameInputSource = photoSource_;
		inputFrame.picture = picture;
		imagesStack.add( inputFrame );
		button.setEnabled( true );
		button.setClickable( true );
		updateCameraThumb();
	}
	
	/**
	 * Returns to camera mode and redraws the row. Example: with two pictures, slot 2 shows the
	 * add-photo image and is enabled, slot 3 shows the empty image and is disabled; with four
	 * pictures no slot is marked.
	 */
	private void updateCameraThumb()
	{
		isCameraMode = true;
		((TextView) findViewById( R.id.textViewScreenTop )).setText( R.string.screenDescriptionCamera );
		mButtonMoveToNext.setEnabled( isMoveToAskEnabled() );
		
		if ( imagesStack.size() < imagesButtonStack.length )
		{
			cameraButtonLayout.setVisibility( View.VISIBLE );
			int index = imagesStack.size();
			ImageButton button = (ImageButton) findViewById( imagesButtonStack[index] );
			button.setImageDrawable( getResources().getDrawable( R.drawable.custom_camera_add_photo ) );
			button.setEnabled( true );
			button.setClickable( true );
			
			for (int i = imagesStack.size() + 1; i < imagesButtonStack.length; i++)
			{
				button = (ImageButton) findViewById( imagesButtonStack[i] );
				button.setImageDrawable( getResources().getDrawable( R.drawable.camera_add_photo_empty ) );
				button.setEnabled( false );
				button.setClickable( false );
			}
		}
		
		refreshThumbs();
	}
	
	private void updateFlashButton()
	{
		
		if ( mButtonFlash != null )
		{
			Camera.Parameters params = camera.getParameters();
			
			
			FlashState m_FlashState = m_FlashStatus.get( m_FlashStatusIndex );
			// go to next flash state that is available
			boolean bFlashOK = false;
			int n;
			
			final List<String> flashModes = params.getSupportedFlashModes();
			// Moves to the next state at most size() times until the camera supports the mode.
			// Example: states [auto, on, off] at index 0 on a camera supporting only off advance
			// twice, to index 2.
			for (n = 0; !flashModes.contains( m_FlashState.getFlashParam() ) && n < m_FlashStatus.size(); ++n)
			{
				m_FlashStatusIndex = ( m_FlashStatusIndex + 1 ) % m_FlashStatus.size();
				m_FlashState = m_FlashStatus.get( m_FlashStatusIndex );
			}
			// n equal to size() means no state is supported, so the button is hidden.
			if ( n < m_FlashStatus.size() )
			{
				mButtonFlash.setImageDrawable( m_FlashState.getStateListDrawable() );
				camera.cancelAutoFocus();
				
				// Writing the mode is tried up to ten times; if every attempt throws, the button
				// is hidden.
				for (int i = 0; i < 10 && !bFlashOK; ++i)
				{
					try
					{
						params.setFlashMode( m_FlashState.getFlashParam() );
						camera.setParameters( params );
						bFlashOK = true;
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				
				if ( !bFlashOK )
				{
					mButtonFlash.setVisibility( View.INVISIBLE );
				}
				
			}
			else
			{
				mButtonFlash.setVisibility( View.INVISIBLE );
			}
			
		}
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// Reports start and stop to the analytics tracker so visits to this screen are counted.
		AnalyticTracking.getInstance().reportActivityStat( this, AnalyticTracking.ActivityStat.Start );
		
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		AnalyticTracking.getInstance().reportActivityStat( this, AnalyticTracking.ActivityStat.Stop );
	}
	
	@Override
	public void onBackPressed()
	{
		// Backing out discards the collected pictures and clears
		// SendCydetoActivity.restoreContacts before leaving.
		if ( imagesStack != null )
		{
			imagesStack.clear();
		}
		SendCydetoActivity.restoreContacts = false;
		finish();
	}
	
	
}

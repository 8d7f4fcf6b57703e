package com.cydeto.UI.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.soundcloud.android.crop.Crop;
import com.cydeto.R;
import com.cydeto.Server.Recieve.DefaultResult;
import com.cydeto.Server.Send.SendProfilePictureObj;
import com.cydeto.Server.ServerAPI;
import com.cydeto.Utils.ApplicationHolder;
import com.cydeto.Utils.DialogLoader;
import com.cydeto.Utils.WhBaseActivity;

import java.io.File;
import java.io.IOException;

/**
 * The Class SettingsPictureActivity.<br>
 * In order to deal with photo capture
 * from gallery or camera.
 */
public class SettingsPictureActivity extends WhBaseActivity {

	/** The Constant TEMP_PHOTO_FILE. */
	private static final String TEMP_PHOTO_FILE = "tempPhoto.jpg";

	/** The Constant IN_GALLERY. */
	private static final String IN_GALLERY = "inGallery";

	/** The Constant CROP_IMAGE_AFTER_PICK. */
	private static final int CROP_IMAGE_AFTER_PICK = 15;

	/** The Constant CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE. */
	protected static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 14;

	/** The Constant SELECT_PICTURE_FROM_GALLERY_RC. */
	private final int SELECT_PICTURE_FROM_GALLERY_RC = 13;

	/** The SharedPreferences. */
	private SharedPreferences prefs;

	/** The dialog loader. */
	private DialogLoader dialog_loader;

	/**
	 * These defaults apply only when the stored image type is neither 0 nor 1.
	 */
	private int aspectX = 1;

	private int aspectY = 1;

	private int outputX = 200;

	private int outputY = 200;

	private boolean scale = true;

	private boolean return_data = false;

	private Bitmap picture;

	public static Bitmap cover;

	private ApplicationHolder application;

	private boolean inGalleryTake;

	private SendProfilePictureObj send_picture_obj;

	private SendProfilePictureObj send_cover_obj;

	/** Tries of the current upload; a new upload starts again from none. */
	private int retries;

	final Handler myHandler = new Handler();

	/**
	 * Instantiates a new settings picture activity.
	 */
	public SettingsPictureActivity() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_setings_picture);

		prefs = getSharedPreferences("com.cydeto", Context.MODE_PRIVATE);
		
		application = (ApplicationHolder) getApplicationContext();

		// dialog loader.
		dialog_loader = new DialogLoader(this);
		
		TextView tv_headline = (TextView)findViewById(R.id.tv_popup_headline);
		
		// Image type 0 is the profile photo: a square crop scaled to at most 400x400.
		if(prefs.getInt("com.cydeto.settings.image_type", 0) == 0)
		{
			aspectX = 1;
			aspectY = 1;
			outputX = 400;
			outputY = 400;
			tv_headline.setText(getString(R.string.profile_photo));
		}
		else if(prefs.getInt("com.cydeto.settings.image_type", 0) == 1)
		{
			aspectX = 100;
			aspectY = 67;
			outputX = 480;
			outputY = 323;
			tv_headline.setText(getString(R.string.profile_cover));
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(IN_GALLERY, inGalleryTake);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		// The slide-out transition runs after the activity finishes.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	public void onBack(View v) {
		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	public void onRemovePicture(View v) {
		setRemovePictureDialog();
	}

	/**
	 * Take picture from photo camera.
	 * 
	 * @param v
	 *            The Object View.
	 */
	public void onTakePicture(View v) {

		// fire photo camera.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The aspect and size actually applied come from the Crop call in onActivityResult, which
		// uses these same fields.
		intent.putExtra("aspectX", aspectX);
		intent.putExtra("aspectY", aspectY);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("scale", scale);
		intent.putExtra("return-data", return_data);
		// The camera writes into InputActivity's temp Uri. onActivityResult later crops that Uri
		// into itself, so the raw capture is overwritten by the cropped image.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, InputActivity.getTempUri());
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
	}

	/**
	 * Fire gallery in order to pick up an image from gallery.
	 * 
	 * @param v
	 *            The Object View.
	 */
	public void onGallery(View v) {

		Crop.pickImage(SettingsPictureActivity.this);
	}

	/**
	 * Gets the temp uri.
	 * 
	 * @return the temp uri
	 */
	private Uri getTempUri() {
		return Uri.fromFile(getTempFile());
	}

	/**
	 * Checks if is sDCARD mounted.
	 * 
	 * @return true, if is sDCARD mounted
	 */
	private boolean isSDCARDMounted() {
		String status = Environment.getExternalStorageState();
		return (status.equals(Environment.MEDIA_MOUNTED)) ? true : false;
	}

	/**
	 * Gets the temp file.
	 * 
	 * @return the temp file, or null if no external storage is mounted
	 */
	private File getTempFile() {
		if (isSDCARDMounted()) {

			File f = new File(Environment.getExternalStorageDirectory(),
					TEMP_PHOTO_FILE);
			try {
				// An existing file is kept, because createNewFile does nothing when the file is
				// already there. A failed create is ignored and the File is still returned.
				f.createNewFile();
			} catch (IOException e) {
			}
			return f;
		}
		// Returns null when external storage is not mounted.
		return null;
	}

	private void setRemovePictureDialog() {
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_yes_no);
		dialog.show();
		
		((TextView)dialog.findViewById(R.id.title)).setText(R.string.remove_profile_picture);
		((TextView)dialog.findViewById(R.id.tv_question)).setText(R.string.remove_picture_question);
		
		((Button)dialog.findViewById(R.id.bt_no)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		((Button)dialog.findViewById(R.id.bt_yes)).setOnClickListener(new OnClickListener() {
			
				@Override
				public void onClick(View v) {
					// The upload of a null picture starts first, then the stored URLs are cleared
					// locally. If the upload succeeds, SendRunnable later writes the server's URLs
					// over these cleared values.
					if (prefs.getInt("com.cydeto.settings.image_type", 0) == 0) {
						fillAndSendPicture(null);
						prefs.edit()
								.putString("com.cydeto.user.ProfilePictureUrl",
										null).commit();
						prefs.edit()
								.putString(
										"com.cydeto.user.SmallProfilePictureUrl",
										null).commit();
					} else if (prefs
							.getInt("com.cydeto.settings.image_type", 0) == 1) {
						fillAndSendCover(null);
						prefs.edit().putString("com.cydeto.user.ProfileCoverUrl",
								null).commit();
					}
					application.refresh_profile = true;
					dialog.dismiss();
				}
			});	
	}

	/**
	 * Sets values to send object.
	 * 
	 * @param bmp
	 *            The Bitmap.
	 */
	private void fillAndSendPicture(Bitmap bmp) {

		// Reloads the same preferences file that onCreate opened.
		prefs = getSharedPreferences("com.cydeto", Context.MODE_PRIVATE);

		// prepare outgoing object params.
		send_picture_obj = new SendProfilePictureObj();
		send_picture_obj.UserID = prefs.getString("com.cydeto.UserID", "");
		send_picture_obj.Token = prefs.getString("com.cydeto.Token", "");
		send_picture_obj.Picture = bmp;
		retries = 0;

		// start thread send object to server.
		threadSendPicture(send_picture_obj);

	}

	private void fillAndSendCover(Bitmap bmp) {

		prefs = getSharedPreferences("com.cydeto", Context.MODE_PRIVATE);

		// prepare outgoing object params.
		send_cover_obj = new SendProfilePictureObj();
		send_cover_obj.UserID = prefs.getString("com.cydeto.UserID", "");
		send_cover_obj.Token = prefs.getString("com.cydeto.Token", "");
		send_cover_obj.Picture = bmp;
		retries = 0;

		// start thread send object to server.
		threadSendCover(send_cover_obj);
	}

	/**
	 * On activity result.
	 * 
	 * @param requestCode
	 *            the request code
	 * @param resultCode
	 *            the result code
	 * @param data
	 *            the data
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results arrive in three steps: a gallery pick or a camera capture each start a Crop, and
		// only the Crop result decodes a bitmap. Non-OK results are ignored.
		if (resultCode == RESULT_OK) {
			if (requestCode == Crop.REQUEST_PICK) {
				inGalleryTake = false;
				try {
					File f = getTempFile();

					// Any exception here is only logged and no crop starts, which leaves the
					// activity open.
					new Crop(data.getData()).withAspect(aspectX, aspectY).withMaxSize(outputX, outputY).output(Uri.fromFile(f)).start(this);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			} else if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {

				// The crop source and output are the same Uri, so the cropped file replaces the
				// camera capture in place.
				new Crop(InputActivity.getTempUri()).withAspect(aspectX, aspectY).withMaxSize(outputX, outputY).output(InputActivity.getTempUri()).start(this);
				
			} else if (requestCode == Crop.REQUEST_CROP) {
				if (data != null) {
					try {
						picture = MediaStore.Images.Media.getBitmap(getContentResolver(), Crop.getOutput(data));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			// This is set on every OK result, including the pick and capture steps that come
			// before the crop finishes.
			application.refresh_profile = true;

			// The upload branch follows the same image-type preference as onCreate. A cover is
			// also published through the static cover field before it is sent.
			if (picture != null) {
				if (prefs.getInt("com.cydeto.settings.image_type", 0) == 0) {
					fillAndSendPicture(picture);
				} else if (prefs.getInt("com.cydeto.settings.image_type", 0) == 1) {
					cover = picture;
					fillAndSendCover(picture);
				}
			}
		}
	}

	/**
	 * Thread send cover.
	 * 
	 * @param obj
	 *            the obj
	 */
	private void threadSendCover(final SendProfilePictureObj obj) {
		// The loader is shown before the upload starts. The server call runs off the UI thread,
		// and its result is posted back through myHandler, which is bound to the thread that
		// created the activity.
		dialog_loader.showLoader();
		Thread thread = new Thread() {
			@Override
			public void run() {
				ServerAPI server = ServerAPI.getInstance();
				DefaultResult result = null;
				try {
					result = server.sendCoverPicture(obj);
				} catch (Exception e) {
					// Unreachable or refused: handled as no answer.
					e.printStackTrace();
				}
				myHandler.post(new SendCoverRunnable(result));
			}
		};
		thread.start();
	}

	/**
	 * The Class SendCoverRunnable.
	 */
	class SendCoverRunnable implements Runnable {

		/** The result. */
		private DefaultResult result;

		/**
		 * Instantiates a new send Cover runnable.
		 * 
		 * @param result
		 *            the server result
		 */
		public SendCoverRunnable(DefaultResult result) {
			this.result = result;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Runnable#run()
		 */
		public void run() {

			// check result from server.
			if (result != null && result.Result != null) {
				// save received cover url to shared preferences.
				prefs.edit()
						.putString("com.cydeto.user.ProfileCoverUrl",
								result.AndroidCoverPhotoUrl).commit();

				// The activity closes only after the server returns a Result and the cover URL is
				// saved.
				finish();

			} else if (++retries < 3) {

				// failure on sending to server.
				// resend a second later, three tries in all, unless the user left.
				myHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!isFinishing())
							threadSendCover(send_cover_obj);
					}
				}, 1000);
			} else {
				Toast.makeText(SettingsPictureActivity.this, getString(R.string.server_error_connection), Toast.LENGTH_LONG).show();
			}

			dialog_loader.hideLoader();
		}
	}

	/**
	 * Thread send picture.
	 * 
	 * @param obj
	 *            the obj
	 */
	private void threadSendPicture(final SendProfilePictureObj obj) {
		dialog_loader.showLoader();
		Thread thread = new Thread() {
			@Override
			public void run() {
				ServerAPI server = ServerAPI.getInstance();
				DefaultResult result = null;
				try {
					result = server.sendProfilePicture(obj);
				} catch (Exception e) {
					// Unreachable or refused: handled as no answer.
					e.printStackTrace();
				}
				myHandler.post(new SendRunnable(result));
			}
		};
		thread.start();
	}

	/**
	 * The Class SendRunnable.
	 */
	class SendRunnable implements Runnable {

		/** The result. */
		private DefaultResult result;

		/**
		 * Instantiates a new send runnable.
		 * 
		 * @param result
		 *            the server result
		 */
		public SendRunnable(DefaultResult result) {
			this.result = result;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Runnable#run()
		 */
		public void run() {

			// check result from server.
			if (result != null && result.Result != null) {
				// save received picture url to shared preferences.
				prefs.edit()
						.putString("com.cydeto.user.ProfilePictureUrl",
								result.ProfilePictureUrl).commit();
				prefs.edit()
						.putString("com.cydeto.user.SmallProfilePictureUrl",
								result.SmallProfilePictureUrl).commit();

				// The activity closes only after both picture URLs from the server are saved.
				finish();

			} else if (++retries < 3) {

				// failure on sending to server.
				// resend a second later, three tries in all, unless the user left.
				myHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!isFinishing())
							threadSendPicture(send_picture_obj);
					}
				}, 1000);
			} else {
				Toast.makeText(SettingsPictureActivity.this, getString(R.string.server_error_connection), Toast.LENGTH_LONG).show();
			}

			dialog_loader.hideLoader();
		}
	}

	/**
	 * Gets the real path from uri.
	 * 
	 * @param contentUri
	 *            the content uri
	 * @return the real path from uri
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		// managedQuery ties the cursor to the activity's lifecycle, so it is not closed here. The
		// query must return at least one row.
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}
}

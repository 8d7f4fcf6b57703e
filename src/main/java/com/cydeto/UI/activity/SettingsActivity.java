/*
 * Shows the user's notification, sound and sharing settings, stores each change in the shared
 * preferences at once, and syncs them with the server. onCreate fills the controls from the
 * preferences and starts a download. If the download reports "0", it overwrites the preferences
 * and redraws the controls. Leaving by back uploads the current preferences. Each network call
 * runs on a new Thread that writes its response into a field and posts a Runnable to myHandler,
 * which reads that field on the main thread and may retry. Logout sends a logout request and
 * resets the stored user data; on success it creates a new user whose token and id replace the old
 * ones before the screen closes.
 */
package com.cydeto.UI.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.facebook.login.LoginManager;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.cydeto.R;
import com.cydeto.Server.Recieve.CreateUserResult;
import com.cydeto.Server.Recieve.DefaultResult;
import com.cydeto.Server.Recieve.DownloadAdvanceSettings;
import com.cydeto.Server.Send.DefaultSend;
import com.cydeto.Server.Send.EmailObj;
import com.cydeto.Server.Send.LogOut;
import com.cydeto.Server.Send.UploadAdvanceSettings;
import com.cydeto.Server.ServerAPI;
import com.cydeto.UI.login.LoginFacebookActivity;
import com.cydeto.Utils.AnalyticTracking;
import com.cydeto.Utils.ApplicationHolder;
import com.cydeto.Utils.GetSetShareOnStatus;
import com.cydeto.Utils.Tools;
import com.cydeto.Utils.WhBaseActivity2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class SettingsActivity extends WhBaseActivity2 {

	/**
	 * Opened in onCreate under "com.cydeto"; every handler reads and writes through it, so none of
	 * them may run before onCreate.
	 */
	private SharedPreferences prefs;
	/**
	 * Written by worker threads and read afterwards by the Runnables they post to myHandler; a
	 * null value is treated as a failed call.
	 */
	private DefaultResult result;
	private DefaultResult result_logout;
	private CheckBox cb_incoming_cydeto_notification, cb_comment_notification, cb_contact_notification,
			cb_vote_notification, cb_mute_notification_sounds, cb_mute_all_sounds;
	private ToggleButton tb_settings_community, tb_settings_facebook;
	private DefaultSend default_send_obj;
	private DownloadAdvanceSettings result_download;
	private UploadAdvanceSettings advance_settings_obj;
	private LogOut logout_obj;
	/**
	 * Set by threadLogOut's worker before it posts LogOutRunnable, so CreateUser, which is started
	 * only from there or from its retries, finds it assigned.
	 */
	private ServerAPI server;
	private EmailObj email_obj;
	/**
	 * Request code that onActivityResult uses to tell the profile editor's result from the
	 * Facebook login's.
	 */
	private static final int DELETE_ACOUNT = 15;
	/**
	 * Built while the activity is constructed on the main thread, so every Runnable posted to it
	 * from the worker threads runs on the main thread, where Toasts, views and finish may be used.
	 */
	final Handler myHandler = new Handler();
	private static final int FACEBOOK_CODE = 20;
	/** Tries of the settings upload, the logout and the new user's creation. */
	private int upload_retries, logout_retries, create_retries;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: prefs must be set before the controls are filled and before the download
		// reads UserID and Token.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		prefs = getSharedPreferences("com.cydeto", MODE_PRIVATE);
		setCheckBoxsFromPrefs();
		downloadAdvanceSettings();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Handler for the on-screen back control; like onBackPressed it uploads the preferences as
	 * they stand and slides the screen out to the right. The upload runs on its own thread, so it
	 * continues after finish.
	 */
	public void onBack(View view){
		finish();
		sendAdvanceSettings();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		sendAdvanceSettings();
		finish();
		overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);

	}

	public void onB(View view){

	}

	/**
	 * Only logs the click and opens the confirm dialog; nothing is sent or cleared until its yes
	 * button is pressed.
	 */
	public void onLogout(View view){
		AnalyticTracking.getInstance().sendEvent("ui_action", "bt_click", "Logout", null);
		setLogoutDialog();
	}

	public void onAbout(View view){
		startActivity(new Intent(this,AboutActivity.class));
	}

	public void onSendFeedback(View view){
		Tools.sendFeedback(this, prefs);
	}

	public void onRate(View view){
		AnalyticTracking.getInstance().sendEvent("ui_action", "bt_click", "Rate Us", null);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.cydeto"));
		startActivity(intent);
	}

	/**
	 * Each toggle and check box handler below stores its new state at once with commit; the server
	 * learns of it only when the screen is left through sendAdvanceSettings.
	 */
	public void onCydeToCommunity(View view){
		boolean is_checked = ((ToggleButton)view).isChecked();
		prefs.edit().putBoolean("com.cydeto.isCommunityEnabled", is_checked).commit();
	}

	public void onFacebook(View view){
		boolean is_checked = ((ToggleButton)view).isChecked();
		if(!is_checked) {
			prefs.edit().putBoolean("com.cydeto.isFacebookEnabled", is_checked).commit();
		}else{
			boolean is_facebook_connected = prefs.getBoolean("com.cydeto.isFacebookConnected",false);
			// When not yet connected, the flag is stored only in onActivityResult and only if
			// login returns RESULT_OK. When already connected, it is stored at once.
			if(!is_facebook_connected) {
				startActivityForResult(new Intent(this,LoginFacebookActivity.class),FACEBOOK_CODE);

			}else{
				prefs.edit().putBoolean("com.cydeto.isFacebookEnabled", is_checked).commit();
			}
		}
	}

	public void onIncomingCydetoNotification(View view){
		boolean is_checked = ((CheckBox)view).isChecked();
		prefs.edit().putBoolean("com.cydeto.AreIncomingMessagesEnabled", is_checked).commit();
	}

	public void onCommentNotification(View view){
		boolean is_checked = ((CheckBox)view).isChecked();
		prefs.edit().putBoolean("com.cydeto.AreCommentsEnabled", is_checked).commit();
	}

	public void onVoteNotification(View view){
		boolean is_checked = ((CheckBox)view).isChecked();
		prefs.edit().putBoolean("com.cydeto.AreVotesEnabled", is_checked).commit();
	}

	public void onContactNotification(View view){
		boolean is_checked = ((CheckBox)view).isChecked();
		prefs.edit().putBoolean("com.cydeto.AreContactEnabled", is_checked).commit();
	}

	// The mute boxes are stored as what they turn off: a checked box means sounds disabled.
	public void onMuteNotificationSounds(View view){
		boolean is_checked = ((CheckBox)view).isChecked();
		prefs.edit().putBoolean("com.cydeto.AreNotificationSoundsEnabled", !is_checked).commit();
	}

	public void onMuteAppSounds(View view){
		boolean is_checked = ((CheckBox)view).isChecked();
		prefs.edit().putBoolean("com.cydeto.AreSoundsEnabled", !is_checked).commit();
	}

	public void onEditProfile(View view){
		// Deleting the account there ends with RESULT_OK, which closes this screen as a logout.
		startActivityForResult(new Intent(this, ProfileEditActivity.class), DELETE_ACOUNT);
	}

	/**
	 * Looks the controls up and sets them from the preferences, so it can run again after a
	 * download. Missing keys give: community on, Facebook off, incoming messages and comments on,
	 * votes and contacts off, both mute boxes clear. The first six match the values the logout
	 * reset writes for the same keys.
	 */
	private void setCheckBoxsFromPrefs(){
		cb_incoming_cydeto_notification = (CheckBox) findViewById(R.id.cb_incoming_cydeto_notification);
		cb_comment_notification = (CheckBox) findViewById(R.id.cb_comment_notification);
		cb_vote_notification = (CheckBox) findViewById(R.id.cb_vote_notification);
		cb_contact_notification = (CheckBox) findViewById(R.id.cb_contact_notification);
		cb_mute_notification_sounds = (CheckBox) findViewById(R.id.cb_mute_notification_sounds);
		cb_mute_all_sounds = (CheckBox) findViewById(R.id.cb_mute_all_sounds);

		tb_settings_community = (ToggleButton)findViewById(R.id.tb_settings_community);
		tb_settings_facebook = (ToggleButton)findViewById(R.id.tb_settings_facebook);


		tb_settings_community.setChecked(prefs.getBoolean("com.cydeto.isCommunityEnabled",true));
		tb_settings_facebook.setChecked(prefs.getBoolean("com.cydeto.isFacebookEnabled", false));
		cb_incoming_cydeto_notification.setChecked(prefs.getBoolean("com.cydeto.AreIncomingMessagesEnabled", true));
		cb_comment_notification.setChecked(prefs.getBoolean("com.cydeto.AreCommentsEnabled", true));
		cb_vote_notification.setChecked(prefs.getBoolean("com.cydeto.AreVotesEnabled", false));
		cb_contact_notification.setChecked(prefs.getBoolean("com.cydeto.AreContactEnabled", false));
		cb_mute_notification_sounds.setChecked(!prefs.getBoolean("com.cydeto.AreNotificationSoundsEnabled", true));
		cb_mute_all_sounds.setChecked(!prefs.getBoolean("com.cydeto.AreSoundsEnabled", true));

	}

	/**
	 * Copies a successful download into the preferences, one commit per key. Sound settings are
	 * not touched here and keep their local values.
	 */
	private void saveAdvanceSettings(){
		//notification
		prefs.edit().putBoolean("com.cydeto.AreCommentsEnabled", result_download.AreCommentsEnabled).commit();
		prefs.edit().putBoolean("com.cydeto.AreIncomingMessagesEnabled", result_download.AreIncomingMessagesEnabled).commit();
		prefs.edit().putBoolean("com.cydeto.AreContactEnabled", result_download.AreContactsEnabled).commit();
		prefs.edit().putBoolean("com.cydeto.AreVotesEnabled", result_download.AreVotesEnabled).commit();
		// The sharing flags come back as a list read by position: 0 community, 1 Facebook, 2
		// Twitter, the same order sendAdvanceSettings passes to getIntShareStatus.
		ArrayList<Boolean> arr = GetSetShareOnStatus.getBoolShareStatus(result_download.UserSharingOn);
		//sharing
		prefs.edit().putBoolean("com.cydeto.isCommunityEnabled", arr.get(0)).commit();
		prefs.edit().putBoolean("com.cydeto.isFacebookEnabled", arr.get(1)).commit();
		prefs.edit().putBoolean("com.cydeto.isTwitterEnabled", arr.get(2)).commit();

	}

	private void downloadAdvanceSettings(){
		default_send_obj = new DefaultSend();
		// An unset key sends an empty string for UserID or Token.
		default_send_obj.UserID = prefs.getString("com.cydeto.UserID","");
		default_send_obj.Token = prefs.getString("com.cydeto.Token","");
		threadDownloadAdvanceSettings(default_send_obj);
	}


	class UploadAdvanceSettingsRunnable implements Runnable{

		@Override
		public void run() {
			if(result != null){
				if(result.Result.equals("0")){

				}
			}else if(++upload_retries < 3){
				// Only a null response triggers another upload of the same advance_settings_obj, a
				// second later and three tries in all. Any non-null result, whatever its value,
				// ends the retries.
				myHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						threadUploadAdvanceSettings(advance_settings_obj);
					}
				}, 1000);
			}
		}

	}

	/**
	 * Handles the download's response on the main thread. Only a non-null response whose Result is
	 * "0" is applied: the preferences are overwritten first, then the controls are refilled from
	 * them. Any other outcome leaves the local values on screen and makes no retry.
	 */
	class SendRunnable implements Runnable {

		@Override
		public void run() {
			if(result_download != null){
				if(result_download.Result.equals("0")){
					saveAdvanceSettings();
					setCheckBoxsFromPrefs();
				}
			}

		}

	}

	private void setLogoutDialog(){
		// Yes/no dialog with the logout title and question; the no button only dismisses it.
		final Dialog dialog = new Dialog(this,android.R.style.Theme_Dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_yes_no);
		dialog.show();
		((TextView)dialog.findViewById(R.id.title)).setText(R.string.logout);
		((TextView)dialog.findViewById(R.id.tv_question)).setText(R.string.log_out_question);
		Button bt_no = (Button)dialog.findViewById(R.id.bt_no);
		Button bt_yes = (Button)dialog.findViewById(R.id.bt_yes);

		bt_no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		bt_yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// sendLogout must run first: it copies Token and UserID into logout_obj before the
				// edits below blank them.
				sendLogout();
				// All resets go into one editor and are applied together.
				SharedPreferences.Editor e = prefs.edit();
				e.putBoolean("com.cydeto.isFacebookConnected", false);
				e.putBoolean("com.cydeto.connected",false);
				e.putString("com.cydeto.user.BirthDay", "");
				e.putInt("com.cydeto.user.Gender", -1);
				e.putString("com.cydeto.user.FullName", "");
				e.putString("com.cydeto.user.UserName", "");
				e.putInt("com.cydeto.user.NumOfFollowers", 0);
				e.putInt("com.cydeto.user.NumOfFollowing", 0);
				e.putString("com.cydeto.user.Location", "");
				e.putString("com.cydeto.user.SmallProfilePictureUrl", "");
				e.putString("com.cydeto.user.ProfileCoverUrl", "");
				e.putInt("com.cydeto.user.NumOfHashTags", 0);
				e.putInt("com.cydeto.user.NumOfSent", 0);
				e.putString("com.cydeto.UserID", "");
				e.putString("com.cydeto.Token", "");
				e.putBoolean("com.cydeto.AreCommentsEnabled", true);
				e.putBoolean("com.cydeto.AreIncomingMessagesEnabled", true);
				e.putBoolean("com.cydeto.AreContactEnabled", false);
				e.putBoolean("com.cydeto.AreVotesEnabled", false);
				e.putBoolean("com.cydeto.isFacebookEnabled", false);
				e.putBoolean("com.cydeto.isCommunityEnabled", true);
				e.putInt("numOfCoupons",0);
				e.apply();

				Intent intent = new Intent();
				// RESULT_OK tells the caller that the user logged out; this screen stays open
				// until the new user is created.
				setResult(RESULT_OK, intent);
				dialog.dismiss();
				// Ends the Facebook SDK session alongside the app's own logout.
				LoginManager.getInstance().logOut();
			}
		});
	}

	class LogOutRunnable implements Runnable{

		@Override
		public void run() {
			if(result_logout != null && result_logout.Result != null){
				if(result_logout.Result.equals("Success")){
					Toast.makeText(SettingsActivity.this, getString(R.string.logout), Toast.LENGTH_LONG).show();
					email_obj = new EmailObj();
					email_obj.EmailAddress = "bar";
					new CreateUser().execute(email_obj);
					((ApplicationHolder)getApplicationContext()).refresh_profile = true;
				}
			}else if(++logout_retries < 3){
				// A null response or a null Result sends the same logout request again on a new
				// thread a second later, three tries in all. The Toast and the user creation happen
				// only on "Success".
				myHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						threadLogOut(logout_obj);
					}
				}, 1000);
			}else {
				Toast.makeText(SettingsActivity.this, getString(R.string.server_error_connection), Toast.LENGTH_LONG).show();
			}
		}

	}


	private void sendAdvanceSettings(){
		// Builds a new advance_settings_obj each time; the retry in UploadAdvanceSettingsRunnable
		// resends it unchanged.
		advance_settings_obj = new UploadAdvanceSettings();
		// Booleans travel to the server as 1 or 0. The defaults are those the screen shows.
		advance_settings_obj.AreCommentsEnabled = prefs.getBoolean("com.cydeto.AreCommentsEnabled", true) ? 1 : 0;
		advance_settings_obj.AreContactsEnabled = prefs.getBoolean("com.cydeto.AreContactEnabled",false) ? 1 : 0;
		advance_settings_obj.AreIncomingMessagesEnabled = prefs.getBoolean("com.cydeto.AreIncomingMessagesEnabled", true) ? 1 : 0;
		advance_settings_obj.AreSoundsEnabled = prefs.getBoolean("com.cydeto.AreSoundsEnabled",true) ? 1 : 0;
		advance_settings_obj.AreVotesEnabled = prefs.getBoolean("com.cydeto.AreVotesEnabled",false) ? 1 : 0;
		// Language is taken from the device locale at send time.
		advance_settings_obj.Language = Locale.getDefault().getLanguage();
		advance_settings_obj.Token = prefs.getString("com.cydeto.Token","");
		advance_settings_obj.UserID = prefs.getString("com.cydeto.UserID","");
		// The three sharing flags are packed in the order community, Facebook, Twitter, matching
		// the positions saveAdvanceSettings reads back.
		advance_settings_obj.UserSharingOn = GetSetShareOnStatus.getIntShareStatus(prefs.getBoolean("com.cydeto.isCommunityEnabled",true),
				prefs.getBoolean("com.cydeto.isFacebookEnabled", false),prefs.getBoolean("com.cydeto.isTwitterEnabled",false));
		threadUploadAdvanceSettings(advance_settings_obj);
	}

	private void sendLogout(){
		// Kept in a field so LogOutRunnable can resend the same request; the push id is read here
		// before the worker thread blanks it.
		logout_obj = new LogOut();
		logout_obj.Token = prefs.getString("com.cydeto.Token","");
		logout_obj.UserID = prefs.getString("com.cydeto.UserID", "");
		logout_obj.OSName = 0;
		logout_obj.PushToken = prefs.getString("com.cydeto.GCMRegId", "");
		threadLogOut(logout_obj);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// The two checks are independent ifs. A profile-edit OK passes RESULT_OK up and closes
		// this screen.
		if(resultCode == RESULT_OK && requestCode == DELETE_ACOUNT){
			setResult(RESULT_OK, new Intent());
			finish();
		}
		// For the Facebook login, OK stores the flag and checks the toggle. Any other result,
		// including a cancel, unchecks the toggle and leaves the stored flag as it was.
		if(requestCode == FACEBOOK_CODE){
			if(resultCode == RESULT_OK){
				prefs.edit().putBoolean("com.cydeto.isFacebookEnabled", true).commit();
				tb_settings_facebook.setChecked(true);
			}else{
				tb_settings_facebook.setChecked(false);
			}
		}
	}



	/**
	 * Asks the server for a new user on a background thread; onPostExecute runs on the main
	 * thread. On "Success" the new Token and UserID replace the blanked ones and the screen
	 * closes.
	 */
	private class CreateUser extends AsyncTask<EmailObj, Void, CreateUserResult> {
		protected CreateUserResult doInBackground(EmailObj... arr) {
			return server.createUser(arr[0]);
		}

		protected void onPostExecute(CreateUserResult result) {
			if(result != null){
				if(result.Result != null){
					if(result.Result.equals("Success")){
						prefs.edit().putString("com.cydeto.Token",result.Token).commit();
						prefs.edit().putString("com.cydeto.UserID",result.UserID).commit();
						finish();

					}else {
						// A non-Success result, a null Result or a null response each start
						// another CreateUser with the same email_obj, a second later and three
						// tries in all.
						retryCreateUser();
					}

				}else {
					retryCreateUser();
				}

			}else {
				retryCreateUser();
			}
		}
	}

	private void retryCreateUser(){
		// Counts the attempt. After the first failure create_retries is 1 and after the second it
		// is 2, each scheduling another CreateUser 1000 ms later. After the third it is 3, so a
		// connection-error Toast is shown and no retry is made.
		if(++create_retries < 3){
			myHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					new CreateUser().execute(email_obj);
				}
			}, 1000);
		}else {
			Toast.makeText(this, getString(R.string.server_error_connection), Toast.LENGTH_LONG).show();
		}
	}

	/**************************NETWORK******************************************/
	private void threadUploadAdvanceSettings(final UploadAdvanceSettings obj){
		// Only the new thread waits on the server call; the response goes into result and
		// UploadAdvanceSettingsRunnable handles it on the main thread.
		Thread thread;
		thread = new Thread() {
			public void run() {
				ServerAPI server = ServerAPI.getInstance();
				result = server.uploadAdvanceSettings(obj);
				myHandler.post(new UploadAdvanceSettingsRunnable());
			}
		};
		thread.start();
	}

	private void threadDownloadAdvanceSettings(final DefaultSend obj){
		// Same pattern as the upload: the response lands in result_download and SendRunnable
		// handles it.
		Thread thread;
		thread = new Thread() {
			public void run() {
				ServerAPI server = ServerAPI.getInstance();
				result_download = server.downloadAdvanceSettings(obj);
				myHandler.post(new SendRunnable());
			}
		};
		thread.start();

	}


	private void threadLogOut(final LogOut obj){
		// After posting LogOutRunnable, the same worker unregisters from Google Cloud Messaging
		// and blanks the stored push id.
		Thread thread;
		thread = new Thread() {
			public void run() {
				server = ServerAPI.getInstance();
				result_logout = server.logOut(obj);
				myHandler.post(new LogOutRunnable());
				try {
					GoogleCloudMessaging.getInstance(getApplicationContext()).unregister();
					prefs.edit().putString("com.cydeto.GCMRegId","").apply();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}
}

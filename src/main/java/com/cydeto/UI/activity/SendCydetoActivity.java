/*
 * Builds and submits a cydeto from the pictures in the shared static imagesStack. It shows them in
 * up to four image views, scales copies to 400x400 and gathers the caption, location, chosen
 * contacts and share targets into a SendCydetoPlusBitmaps. A plain thread uploads it through
 * ServerAPI and posts the outcome back to update one notification. Static fields keep the caption,
 * location, contact count and share flags while the user leaves this screen to edit a picture,
 * pick a location or log in, and returns. Sending needs at least two pictures and a connected
 * login, and the Send button stays disabled unless a share toggle is on or a contact is chosen.
 */
package com.cydeto.UI.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.cydeto.R;
import com.cydeto.Server.Recieve.Cydeto.SendCydetoResponse;
import com.cydeto.Server.Recieve.Cydeto.Cydeto;
import com.cydeto.Server.Send.InputFrame;
import com.cydeto.Server.Send.SendCydetoPlusBitmaps;
import com.cydeto.Server.SendRecieve.FrameData;
import com.cydeto.Server.ServerAPI;
import com.cydeto.UI.login.LoginActivity;
import com.cydeto.UI.login.LoginFacebookActivity;
import com.cydeto.UI.login.LoginTwitterActivity;
import com.cydeto.Utils.AnalyticTracking;
import com.cydeto.Utils.ApplicationHolder;
import com.cydeto.Utils.UrlToView;
import com.cydeto.Utils.WhBaseActivity;
import com.cydeto.contacts.Contact;
import com.cydeto.contacts.GetContactsActivity;
import com.cydeto.service.ReSendCydetoService;

import java.util.ArrayList;

public class SendCydetoActivity extends WhBaseActivity {
	/**
	 * Request code for LoginFacebookActivity. Its result is handled outside the RESULT_OK check in
	 * onActivityResult so that a failed login can undo the toggle.
	 */
	private static final int FACEBOOK_CODE = 20;

	/**
	 * Shared list of frames, each holding a picture and its FrameData. Index i here matches image
	 * view i and the edit index passed to InputActivity. It is read in onCreate and cleared after
	 * a send.
	 */
	public static ArrayList<InputFrame> imagesStack = new ArrayList<InputFrame>();
	/**
	 * The four picture views in fixed order. A tapped view's position in this list is the index of
	 * the picture to edit.
	 */
	ArrayList<ImageView> imagesLayoutStack = new ArrayList<ImageView>();

	/**
	 * Static so the toggles keep their state when the screen is recreated. They are loaded from
	 * preferences only while flag_first_time is 0.
	 */
	static public boolean share_community = false;
	static public boolean share_facebook = false;
	/**
	 * Contact count shown on the contacts button. It is restored in onCreate and reset to 0 by
	 * clearAllStaticArrays.
	 */
	static public int num_contects_selected = 0;
	/**
	 * Null means no location is chosen. onResume and getDataFromViews test it to pick the label
	 * and to decide whether a location name is sent.
	 */
	static public String location_name;
	static public double longitude;
	static public double latitude;
	/**
	 * Caption saved when the user goes back to edit a picture and written back into the caption
	 * field by onCreate. It becomes "" after a send.
	 */
	static public String question;
	/**
	 * Rebuilt on each onCreate by putImagesInCydetoObj. Its bitmaps array holds the scaled copies
	 * that are uploaded.
	 */
	static public Cydeto cydeto;
	/**
	 * Tells onCreate and GetContactsActivity whether to reuse the contacts kept in the
	 * application's appData rather than start an empty list.
	 */
	public static boolean restoreContacts = false;

	/**
	 * Stays 0 until setShareButtonsState first reads the share defaults from preferences. Being
	 * static, that happens only once per process.
	 */
	public static int flag_first_time = 0;

	private TextView tv_limit;
	private TextView tv_send_username;
	private TextView tv_add_contacts;
	private TextView bt_send_add_location;

	private ImageButton ib_send_add_contacts_friends;
	private ImageButton bt_send_confirm;

	private ToggleButton bt_send_community;
	private ToggleButton bt_send_facebook;

	private ImageView iv_send_image1;
	private ImageView iv_send_image2;
	private ImageView iv_send_image3;
	private ImageView iv_send_image4;
	private ImageView iv_send_user;

	private AutoCompleteTextView ac_send_caption;

	private boolean location_add;
	private Activity mContext;
	private int enable_send;

	Intent intent_select_location;
	private Intent intent_add_contacts;
	/**
	 * Request codes for onActivityResult. They are kept distinct from each other and from
	 * FACEBOOK_CODE so each result reaches one branch.
	 */
	private int SELECT_LOCATION_RESPONSE = 10;
	private int ADD_CONTACTS_RESPONSE = 11;
	private int CONNECT_RESPONSE = 12;
	private int CONNECT_CONTACTS_RESPONSE =13;
	private ArrayList<Contact> FinalList;
	private boolean enable_contact_send = false;
	private ArrayList<Contact> selectedContacts;

	private SharedPreferences prefs;
	private ArrayList<FrameData> framesData;

	/**
	 * Built by getDataFromViews during send() and passed both to the upload thread and to the
	 * resend intent.
	 */
	private SendCydetoPlusBitmaps send_cydeto;
	/**
	 * Written by the upload thread and read on the main thread by SendCydetoRunnable after the
	 * handler post.
	 */
	private SendCydetoResponse result;
	private NotificationManager mNotifyManager;
	private NotificationCompat.Builder mBuilder;
	/**
	 * Created when the activity is constructed on the main thread, so runnables posted from the
	 * upload thread run on the UI thread.
	 */
	final Handler myHandler = new Handler();
	/**
	 * Resend intent for ReSendCydetoService, built in send() and attached to the notification on
	 * any non-success outcome.
	 */
	private PendingIntent pendingIntent;
	private ApplicationHolder application;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_send_cydeto);

		mContext = this;
		FinalList = new ArrayList<Contact>();
		// The contacts chosen earlier in this send are kept when the screen is opened again.
		selectedContacts = restoreContacts ? ((ApplicationHolder) getApplicationContext()).appData.selectedContacts
				: new ArrayList<Contact>();
		intent_select_location = new Intent(SendCydetoActivity.this, LocationActivity.class);
		intent_add_contacts = new Intent(SendCydetoActivity.this, GetContactsActivity.class);
		prefs = getSharedPreferences("com.cydeto", Context.MODE_PRIVATE);
		application = ((ApplicationHolder) getApplicationContext());

		// Views must be looked up first, because every later call here reads or changes them.
		getViewsByIds();
		// Scales the pictures into cydeto now, so send() needs no further image work.
		putImagesInCydetoObj();
		putImagesOnViews();

		setCaptionDropDownList();
		setShareButtonsState();

		if (!(question == null))
			ac_send_caption.setText(question);

		// Restores the contact label from the static count, e.g. 2 gives "2 " plus the
		// contacts_add text.
		setNumberContactSelected(num_contects_selected);
		setProfileData();

		showBioLimit();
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
	protected void onResume() {
		super.onResume();
		// Runs on every return to this screen because location_name is static and may have changed
		// while away.
		if (!(location_name == null)) {
			bt_send_add_location.setText(location_name);
			bt_send_add_location.setTextColor(getResources().getColor(R.color.new_background_tap));
			bt_send_add_location.setCompoundDrawablesWithIntrinsicBounds(R.drawable.location_explore, 0, 0, 0);
		} else {
			bt_send_add_location.setText(getResources().getString(R.string.add_your_location));
			bt_send_add_location.setTextColor(getResources().getColor(R.color.new_font_cydeto));
			bt_send_add_location.setCompoundDrawablesWithIntrinsicBounds(R.drawable.location_add_send_wh, 0, 0, 0);
		}

		// Keeps the keyboard closed when the screen reappears, even though the caption field can
		// take focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	public void onSendContacts(View v) {

		// Without a connected login, LoginActivity runs first. On RESULT_OK, the
		// CONNECT_CONTACTS_RESPONSE branch in onActivityResult calls openContacts.
		if (prefs.getBoolean("com.cydeto.connected", false)) {

			openContacts();
		} else {
			Intent connectIntent = new Intent(this, LoginActivity.class);
			startActivityForResult(connectIntent, CONNECT_CONTACTS_RESPONSE);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}

	}

	public void onSendSend(View v) {
		// A cydeto needs at least two pictures. With one, only a toast is shown and nothing is
		// sent.
		if (imagesStack.size() >= 2) {
			hideKeyboard();

			if (prefs.getBoolean("com.cydeto.connected", false)) {
				// send() copies captions, contacts and the already scaled bitmaps into
				// send_cydeto. Only after that is it safe to clear the shared image list and
				// static fields.
				send();
				// Share flags are not reset here and carry over to the next cydeto.
				clearAllStaticArrays();
				if (imagesStack != null) {
					imagesStack.clear();
				}
				AnalyticTracking.getInstance().sendEvent("ui_action", "bt_click", "Send Cydeto", null);
			} else {
				// After a successful login, the CONNECT_RESPONSE branch in onActivityResult calls
				// onSendSend(null). The view argument is not read, so null is accepted.
				Intent connectIntent = new Intent(this, LoginActivity.class);
				startActivityForResult(connectIntent, CONNECT_RESPONSE);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		} else {
			Toast.makeText(this, getString(R.string.add_more_pictures), Toast.LENGTH_LONG).show();
		}
	}

	public void onOpenCaption(View v) {
		AnalyticTracking.getInstance().sendEvent("ui_action", "bt_click",
				"Open Pre Defined Questions", null);
		ac_send_caption.showDropDown();
		hideKeyboard();
	}

	public void onSendBack(View v) {
		// Clears edit mode so InputActivity does not reopen a picture for editing after a plain
		// back.
		InputActivity.setOpenInEdit(false);
		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		InputActivity.setOpenInEdit(false);
		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	public void onSendImageClick(View v) {
		int myViewId = v.getId();
		// Finds which picture was tapped by comparing view ids. The caption is stored in the
		// static question so onCreate can restore it when the user comes back.
		for (int i = 0; i < imagesLayoutStack.size(); i++) {
			if (myViewId == imagesLayoutStack.get(i).getId()) {
				question = ac_send_caption.getText().toString();
				AnalyticTracking.getInstance().sendEvent("ui_action", "bt_click",
						"Back To Camera", null);
				// Tells InputActivity which picture to open for editing, then closes this screen
				// to return there.
				InputActivity.setImageIndxEdit(i);
				InputActivity.setOpenInEdit(true);
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		}
	}

	public void onAddNeerbyLocation(View v) {
		startActivityForResult(intent_select_location, SELECT_LOCATION_RESPONSE);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	public void onCydeToCommunity(View v) {

		// By the time this handler runs, the toggle has already switched, so isChecked() is the
		// new state.
		if (((ToggleButton) v).isChecked() == false) {
			setCommunityButtonOff();
		} else {
			setCommunityButtonOn();
		}
	}

	public void onFacebook(View v) {
		if (((ToggleButton) v).isChecked() == false) {
			setFacebookButtonOff();
		} else {
			setFacebookButtonOn();
			// When Facebook is not yet connected, login starts for a result. A failed login then
			// switches the toggle back off in onActivityResult.
			if (prefs.getBoolean("com.cydeto.isFacebookConnected", false) == false) {
				Intent facebook = new Intent(SendCydetoActivity.this, LoginFacebookActivity.class);
				startActivityForResult(facebook, FACEBOOK_CODE);
			}
		}
	}

	public void onTwitter(View v) {

		if (((ToggleButton) v).isChecked() == false) {
			setTwitterButtonOff();
		} else {
			setTwitterButtonOn();
			// Twitter login is started without a result, and this toggle changes no share flag. It
			// only re-checks the Send button.
			if (prefs.getBoolean("com.cydeto.isTwitterEnabled", false) == false) {
				Intent twitter = new Intent(SendCydetoActivity.this, LoginTwitterActivity.class);
				startActivity(twitter);
			}
		}

	}

	private void showBioLimit() {
		ac_send_caption.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// For example "12/140". The caption's maxLength in the layout stops input at 140.
				String bio = ac_send_caption.getText().length() + "/" + "140";
				tv_limit.setText(bio);
			}
		});
	}

	private void setProfileData() {
		// Shows the stored user name after "@". If none is stored, only "@" appears.
		tv_send_username.setText("@" + prefs.getString("com.cydeto.user.UserName", ""));
		UrlToView utw = new UrlToView(this);
		utw.setImageOnImageView(prefs.getString("com.cydeto.user.SmallProfilePictureUrl", ""), iv_send_user, true);
	}
	
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// skip when no view has focus
		View view = this.getCurrentFocus();
		if (view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}

	}

	private void openContacts() {
		// The first open passes false and every later open passes true. threadSendCydeto resets
		// it after a send.
		intent_add_contacts.putExtra("IS_RESTORE", restoreContacts);
		restoreContacts = true;
		startActivityForResult(intent_add_contacts, ADD_CONTACTS_RESPONSE);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	private void clearAllStaticArrays() {
		// Resets the caption, location and contact count for the next cydeto. question becomes ""
		// rather than null, so the next onCreate writes an empty caption.
		num_contects_selected = 0;
		location_name = null;
		latitude = longitude = 0;
		question = "";
	}

	private void handleSendButton(int flag) {

		// Send stays enabled unless both share toggles are off and no contact is chosen. For
		// example, community off, Facebook off and 0 contacts disables it, and adding 1 contact
		// enables it again. It reads the toggles' checked state, not the static flags, so callers
		// must set the toggles first.
		boolean shouldActiveSend = true;
		try {


			if (!bt_send_facebook.isChecked() && !bt_send_community.isChecked()) {
				if (selectedContacts == null || selectedContacts.size() == 0)
					shouldActiveSend = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		bt_send_confirm.setEnabled(shouldActiveSend);
	}

	private void setCommunityButtonOff() {
		handleSendButton(-1);
		share_community = false;
	}

	private void setCommunityButtonOn() {
		handleSendButton(1);
		share_community = true;
	}

	private void setFacebookButtonOff() {
		handleSendButton(-1);
		share_facebook = false;
	}

	private void setFacebookButtonOn() {
		handleSendButton(1);
		share_facebook = true;
	}

	private void setTwitterButtonOff() {
		handleSendButton(-1);
	}

	private void setTwitterButtonOn() {
		handleSendButton(1);
	}

	private void setCaptionDropDownList() {
		// =====================================================
		// =========== defined Question ========================
		// =====================================================
		String[] definedCaptions = new String[] { getString(R.string.default_question_1),
				getString(R.string.default_question_2), getString(R.string.default_question_3),
				getString(R.string.default_question_4), getString(R.string.default_question_5) };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.auto_complete_line, definedCaptions);
		// AutoCompleteTextView treats a threshold of 0 or less as 1. The full list is shown
		// explicitly by onOpenCaption.
		ac_send_caption.setThreshold(0);
		ac_send_caption.setAdapter(adapter);
		ac_send_caption.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ImageButton img = (ImageButton) findViewById(R.id.bt_open_caption);
			}
		});
	}

	private void putImagesInCydetoObj() {

		// bitmaps and framesData are parallel to imagesStack. With 3 pictures, each ends up with 3
		// entries, in the same order.
		cydeto = new Cydeto();
		cydeto.bitmaps = new Bitmap[imagesStack.size()];
		framesData = new ArrayList<FrameData>();

		for (int i = 0; i < imagesStack.size(); i++) {
			cydeto.bitmaps[i] = imagesStack.get(i).picture;
			framesData.add(imagesStack.get(i).data);
			// Each copy is forced to 400x400 with filtering, whatever the source's aspect ratio.
			// imagesStack keeps the originals that the views show.
			cydeto.bitmaps[i] = Bitmap.createScaledBitmap(cydeto.bitmaps[i], 400, 400, true);
		}
	}

	public void send() {
		AnalyticTracking.getInstance().sendEvent("ui_action", "bt_click", "Send Cydeto", null);

		// The notification is created before the upload thread starts, so mBuilder and
		// mNotifyManager exist when SendCydetoRunnable updates them.
		startProgressBarNotification();
		// Must run before the resend intent is built, because that intent carries send_cydeto.
		getDataFromViews();
		Intent intent = new Intent(mContext, ReSendCydetoService.class);
		intent.putExtra("CYDETO", send_cydeto);
		intent.setAction("com.cydeto.ReSendCydeto");

		// Prepared here but used only by SendCydetoRunnable. On every non-success outcome,
		// tapping the notification starts ReSendCydetoService with the same payload. Request code
		// 1 with FLAG_CANCEL_CURRENT replaces any earlier pending intent from a previous send.
		pendingIntent = PendingIntent.getService(mContext,1,intent,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
		threadSendCydeto(send_cydeto);
		// The activity finishes at once. The upload keeps running on its thread, and the outcome
		// appears only in the notification.
		setResult(RESULT_OK, new Intent());
		this.finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	public void setShareButtonsState() {
		if (flag_first_time == 0) {
			// Defaults are community on and Facebook off when the preferences hold no value.
			share_community = prefs.getBoolean("com.cydeto.isCommunityEnabled", true);

			share_facebook = prefs.getBoolean("com.cydeto.isFacebookEnabled", false);

			flag_first_time++;
		}

		// setChecked is not a click, so the matching On method is called directly to update the
		// flag and the Send button.
		bt_send_community.setChecked(share_community);
		if (share_community)
			setCommunityButtonOn();

		bt_send_facebook.setChecked(share_facebook);
		// Unlike onFacebook, this path starts no Facebook login even if Facebook is not connected.
		if (share_facebook)
			setFacebookButtonOn();
		// Also with both off, so Send waits for a contact.
		handleSendButton(0);
	}

	private void startProgressBarNotification() {
		mNotifyManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		// Progress is indeterminate because the upload reports no byte counts.
		mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setContentTitle("Upload cydeto").setContentText("Upload cydeto in progress")
				.setSmallIcon(R.drawable.top_wh_icon_white);

		// Sets the progress indicator to a marquee or indeterminate state
		mBuilder.setProgress(0, 0, true);
		try {
			// Id 0 is reused by SendCydetoRunnable to update this same notification.
			mNotifyManager.notify(0, mBuilder.build());
		} catch (Exception e) {
		}// id allows you to update the notification later on.
	}

	private void getDataFromViews() {
		String text = ac_send_caption.getText().toString();
		String shareTo = "";
		// Built from the toggles' checked state. Both on gives "Community, Facebook", only
		// Facebook gives "Facebook", and neither gives "".
		if (bt_send_community.isChecked()) {
			shareTo += "" + "Community";
		}
		if (bt_send_facebook.isChecked()) {
			if (!shareTo.isEmpty())
				shareTo += ", ";
			shareTo += "Facebook";
		}
		String locationName = "";
		// The location shown (location_name, kept until a send or its removal) is the one sent.
		// latitude and longitude are sent either way, holding 0 or whatever was last picked.
		if (location_name != null) {
			locationName = bt_send_add_location.getText().toString();
		}

		String userId = prefs.getString("com.cydeto.UserID", "");
		String token = prefs.getString("com.cydeto.Token", "");

		ArrayList<String> userIds = new ArrayList<String>();
		ArrayList<String> phoneNumbers = new ArrayList<String>();
		// A contact with a phone number is sent by number and one without by UserID. Each contact
		// lands in exactly one of the two lists.
		for (Contact contact : selectedContacts) {
			if (contact.PhoneNumber == null || contact.PhoneNumber.isEmpty()) {
				userIds.add(contact.UserID);
			} else {
				phoneNumbers.add(contact.PhoneNumber);
			}

		}
		String[] userIdArray = new String[userIds.size()];
		String[] phoneNumbersArray = new String[phoneNumbers.size()];
		// The arrays are created at the exact size, so toArray fills them and returns the same
		// arrays.
		userIdArray = userIds.toArray(userIdArray);
		phoneNumbersArray = phoneNumbers.toArray(phoneNumbersArray);

		// Coordinates are narrowed from double to float. The bitmaps are the 400x400 copies from
		// putImagesInCydetoObj, and framesData is in the same order.
		send_cydeto = new SendCydetoPlusBitmaps(userId, token, text, userIdArray, phoneNumbersArray, shareTo,locationName,
				(float) latitude, (float) longitude, cydeto.bitmaps,framesData);

	}

	// =====================================================
	// ============ Initialize views =======================
	// =====================================================
	private void getViewsByIds() {
		ib_send_add_contacts_friends = (ImageButton) findViewById(R.id.ib_send_add_contacts_friends);
		tv_add_contacts = (TextView) findViewById(R.id.tv_add_contacts);
		bt_send_community = (ToggleButton) findViewById(R.id.bt_send_community);
		bt_send_facebook = (ToggleButton) findViewById(R.id.bt_send_facebook);

		bt_send_add_location = (TextView) findViewById(R.id.bt_send_add_location);
		ac_send_caption = (AutoCompleteTextView) findViewById(R.id.ac_send_caption);
		bt_send_confirm = (ImageButton) findViewById(R.id.bt_send_confirm);

		tv_send_username = (TextView) findViewById(R.id.tv_send_username);
		iv_send_user = (ImageView) findViewById(R.id.iv_send_user);

		tv_limit = (TextView) findViewById(R.id.tv_limit);

	}

	private void putImagesOnViews() {
		iv_send_image1 = (ImageView) findViewById(R.id.iv_send_image1);
		iv_send_image2 = (ImageView) findViewById(R.id.iv_send_image2);
		iv_send_image3 = (ImageView) findViewById(R.id.iv_send_image3);
		iv_send_image4 = (ImageView) findViewById(R.id.iv_send_image4);

		// Fixed positions 0 to 3 tie each view to the imagesStack entry of the same index.
		imagesLayoutStack.add(0, iv_send_image1);
		imagesLayoutStack.add(1, iv_send_image2);
		imagesLayoutStack.add(2, iv_send_image3);
		imagesLayoutStack.add(3, iv_send_image4);

		// Only the first imagesStack.size() views get a picture. The rest keep their layout
		// content, and FIT_XY stretches each original to fill its view.
		for (int i = 0; i < imagesStack.size(); i++) {
			imagesLayoutStack.get(i).setImageBitmap(imagesStack.get(i).picture);
			imagesLayoutStack.get(i).setScaleType(ImageView.ScaleType.FIT_XY);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// View widths are known only after layout, so this runs on focus change. Setting each
		// height to the first view's width makes the thumbnails square.
		for (int i = 0; i < imagesLayoutStack.size(); i++) {
			imagesLayoutStack.get(i).getLayoutParams().height = iv_send_image1.getWidth();
		}
	}

	public void setNumberContactSelected(int numberSelected) {
		// Zero or a negative number shows the "before" button image and the default label.
		if (numberSelected > 0) {
			ib_send_add_contacts_friends.setBackgroundResource(R.drawable.custom_send_wh_add_friends_after);
			tv_add_contacts.setText(numberSelected + " " + getString(R.string.contacts_add));
		} else {
			ib_send_add_contacts_friends.setBackgroundResource(R.drawable.custom_send_wh_add_friends_before);
			tv_add_contacts.setText(getString(R.string.add_contacts_and_friends));
		}
	}

	// ==================================================
	// ============== on call back from Activity's ======
	// ==================================================

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == SELECT_LOCATION_RESPONSE) {
				Bundle b = data.getExtras();
				// Stored in the static fields so the location survives recreation of the screen
				// and is read again by onResume and getDataFromViews.
				longitude = b.getDouble("longtitude");
				latitude = b.getDouble("latitude");
				location_name = b.getString("location_name");

				bt_send_add_location.setText(location_name);
				bt_send_add_location.setTextColor(getResources().getColor(R.color.new_background_tap));

				location_add = true;
			}
			if (requestCode == ADD_CONTACTS_RESPONSE) {
				// Contacts come back through the application's appData, not the result intent.
				// That is the same list onCreate restores when restoreContacts is true.
				selectedContacts = ((ApplicationHolder) getApplicationContext()).appData.selectedContacts;
				num_contects_selected = selectedContacts.size();
				setNumberContactSelected(num_contects_selected);
				// Re-checks Send after the contacts change, e.g. removing every contact with both
				// toggles off disables it.
				handleSendButton(0);
			}

			if (requestCode == CONNECT_RESPONSE) {
				onSendSend(null);
			}

			if (requestCode == CONNECT_CONTACTS_RESPONSE) {
				openContacts();

			}
		}
		if (requestCode == FACEBOOK_CODE) {
			// This branch sits outside the RESULT_OK check so that a cancelled or failed Facebook
			// login also reaches it and turns Facebook sharing off, as the toggle does.
			if (resultCode == Activity.RESULT_OK) {
				// share_facebook was already set to true by onFacebook, so only the toggle is
				// confirmed here.
				bt_send_facebook.setChecked(true);
			} else {
				bt_send_facebook.setChecked(false);
				setFacebookButtonOff();
			}

		}
	}

	// =====================================================================================
	// ==================SEND CYDETO THREAD ==============================================
	// =====================================================================================
	private void threadSendCydeto(final SendCydetoPlusBitmaps cydetoData) {
		restoreContacts=false;
		// The network call runs off the UI thread. Its response goes into the shared result field
		// before the post, so SendCydetoRunnable reads the finished value.
		Thread t = new Thread() {
			public void run() {

				ServerAPI serverAPI = ServerAPI.getInstance();
				result = serverAPI.sendCydeto(cydetoData);

				myHandler.post(new SendCydetoRunnable());
			}
		};
		t.start();
	}

	/**
	 * On "Success", the notification opens the new cydeto. A null response, a null Result,
	 * "Failed" or any other string all end in the same upload_failed text with the resend intent.
	 */
	class SendCydetoRunnable implements Runnable {

		@Override
		public void run() {
			if (result != null) {
				if (result.Result != null) {
					if (result.Result.equals("Success")) {
						// The success intent carries the whole NewCydeto under "whid" plus its id.
						// It is an activity PendingIntent, separate from the resend service
						// intent.
						Intent intent = new Intent(mContext, CydetoActivity.class);
						intent.putExtra("whid", result.NewCydeto);
						intent.setAction("com.cydeto.ViewCydeto");
						intent.putExtra("CYDETO_ID", result.NewCydeto.CydetoID);
						PendingIntent pendingIntent = PendingIntent.getActivity(mContext,1,
								intent,PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
						// setProgress(0, 0, false) removes the progress bar, and auto-cancel
						// dismisses the notification once it is tapped.
						mBuilder.setContentText("Upload Completed! click to view").setProgress(0, 0, false);
						mBuilder.setContentIntent(pendingIntent);
						mBuilder.setAutoCancel(true);
						// Tells the profile screen to reload so the new cydeto appears.
						application.refresh_profile = true;
					} else if (result.Result.equals("Failed")) {
						// The same failure text and resend intent are set in all four non-success
						// branches.
						mBuilder.setContentIntent(pendingIntent);
						mBuilder.setContentText(getString(R.string.upload_failed)).setProgress(0, 0, false);
					} else {
						mBuilder.setContentIntent(pendingIntent);
						mBuilder.setContentText(getString(R.string.upload_failed)).setProgress(0, 0, false);
					}
				} else {
					mBuilder.setContentIntent(pendingIntent);
					mBuilder.setContentText(getString(R.string.upload_failed)).setProgress(0, 0, false);
				}
			} else {
				mBuilder.setContentIntent(pendingIntent);
				mBuilder.setContentText(getString(R.string.upload_failed)).setProgress(0, 0, false);
			}
			try {
				mNotifyManager.notify(0, mBuilder.build());
			} catch (Exception e) {
			}
		}

	}

}

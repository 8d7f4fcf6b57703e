/*
 * Each server call follows one pattern: the loader dialog shows, a new thread makes the blocking
 * ServerAPI call, and a Runnable posted to myHandler hides the loader and acts on the reply on the
 * main thread. The birthday is converted between the server's format and the button's on the way
 * in and out, and gender maps to the two radio buttons. A failed or missing reply only shows a
 * toast and leaves the screen open with its edits.
 */
package com.cydeto.UI.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.cydeto.R;
import com.cydeto.Server.Recieve.CreateUserResult;
import com.cydeto.Server.Recieve.DefaultResult;
import com.cydeto.Server.Send.DefaultSend;
import com.cydeto.Server.Send.DeleteAcount;
import com.cydeto.Server.Send.EmailObj;
import com.cydeto.Server.SendRecieve.ProfileHolder;
import com.cydeto.Server.SendRecieve.ProfileHolderUpload;
import com.cydeto.Server.ServerAPI;
import com.cydeto.UI.fragments.DatePickerFragment;
import com.cydeto.Utils.Const;
import com.cydeto.Utils.DialogLoader;
import com.cydeto.Utils.Tools;
import com.cydeto.Utils.WhBaseActivity2;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Edits the signed-in user's own profile: the fields come from DownloadEditProfile and go back
 * with UploadEditProfile, and the user's prefs take the new values after a successful upload.
 * The profile picture and the cover are changed in SettingsPictureActivity. Deleting the account
 * ends with RESULT_OK, which SettingsActivity takes as its delete screen's result.
 */
public class ProfileEditActivity extends WhBaseActivity2 {

	/** The gender values the server sends and takes. */
	private static final String GENDER_MALE = "Male";
	private static final String GENDER_FEMALE = "Female";

	/** Read by SettingsPictureActivity: 0 is the profile picture, 1 the cover. */
	private static final String IMAGE_TYPE = "com.cydeto.settings.image_type";
	private static final int IMAGE_TYPE_PICTURE = 0;
	private static final int IMAGE_TYPE_COVER = 1;

	/** The server's birthday format. */
	private static final String SERVER_DATE = "MM/dd/yyyy";
	/** The format DatePickerFragment reads from and writes on the birthday button. */
	private static final String BUTTON_DATE = "dd/MM/yyyy";

	/**
	 * Holds the user id and token sent with every request, and takes the saved profile fields.
	 */
	private SharedPreferences prefs;
	/**
	 * Shown when a request starts; each reply runnable hides it first thing.
	 */
	private DialogLoader dialog_loader;
	private EditText et_full_name, et_user_name, et_bio, et_website, et_phone, et_email,
			et_country, et_delete_reason;
	private Button bt_profile_birthday;
	private RadioButton rb_gender_male, rb_gender_female;
	private CheckBox cb_private_profile, cb_private_votes;

	/**
	 * Created on the main thread with the activity, so runnables posted from worker threads update
	 * the views there.
	 */
	final Handler myHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_edit);
		prefs = getSharedPreferences("com.cydeto", Context.MODE_PRIVATE);
		dialog_loader = new DialogLoader(this);
		// The views must be found before the download starts, because its reply writes into them.
		getViewsByIds();
		downloadEditProfile();
	}

	/**
	 * Leaves without uploading, so any unsaved edits are lost.
	 */
	public void onBack(View view) {
		finish();
		// Set right after finish() so the slide-right animation applies to this exit.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	public void onSave(View view) {
		uploadEditProfile();
	}

	public void onBirthday(View view) {
		// The picker reads and writes bt_profile_birthday itself.
		new DatePickerFragment().show(getSupportFragmentManager(), "datePicker");
	}

	public void onProfilePicture(View view) {
		openSettingsPicture(IMAGE_TYPE_PICTURE);
	}

	public void onCoverPicture(View view) {
		openSettingsPicture(IMAGE_TYPE_COVER);
	}

	public void onDeleteAccount(View view) {
		setDeleteDialog();
	}

	private void getViewsByIds() {
		et_full_name = (EditText) findViewById(R.id.et_full_name);
		et_user_name = (EditText) findViewById(R.id.et_user_name);
		et_bio = (EditText) findViewById(R.id.et_bio);
		et_website = (EditText) findViewById(R.id.et_website);
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_email = (EditText) findViewById(R.id.et_email);
		et_country = (EditText) findViewById(R.id.et_country);
		bt_profile_birthday = (Button) findViewById(R.id.bt_profile_birthday);
		// The delete reason field sits on this screen, not in the confirmation dialog; its text is
		// read when Yes is pressed.
		et_delete_reason = (EditText) findViewById(R.id.et_delete_reason);
		rb_gender_male = (RadioButton) findViewById(R.id.rb_gender_male);
		rb_gender_female = (RadioButton) findViewById(R.id.rb_gender_female);
		cb_private_profile = (CheckBox) findViewById(R.id.cb_private_profile);
		cb_private_votes = (CheckBox) findViewById(R.id.cb_private_votes);
	}

	/**
	 * Fills every field from the downloaded profile; the birthday is rewritten for the button,
	 * e.g. "03/25/1990" from the server shows as "25/03/1990".
	 */
	private void setDataOnViews(ProfileHolder profile) {
		et_full_name.setText(profile.FullName);
		et_user_name.setText(profile.UserName);
		et_bio.setText(profile.Bio);
		et_website.setText(profile.Website);
		et_phone.setText(profile.PhoneNumber);
		et_email.setText(profile.EmailAddress);
		et_country.setText(profile.Country);
		bt_profile_birthday.setText(convertDate(profile.BirthDay, SERVER_DATE, BUTTON_DATE));
		// Gender matches ignoring case; null or any value other than the two leaves both radio
		// buttons unchecked.
		rb_gender_male.setChecked(GENDER_MALE.equalsIgnoreCase(profile.Gender));
		rb_gender_female.setChecked(GENDER_FEMALE.equalsIgnoreCase(profile.Gender));
		// The flags are nullable; null shows as unchecked.
		cb_private_profile.setChecked(Boolean.TRUE.equals(profile.IsPrivate));
		cb_private_votes.setChecked(Boolean.TRUE.equals(profile.VotesArePrivate));
	}

	/**
	 * The picture screen finds the kind of image in the prefs, so the type is written first.
	 */
	private void openSettingsPicture(int image_type) {
		prefs.edit().putInt(IMAGE_TYPE, image_type).commit();
		startActivity(new Intent(this, SettingsPictureActivity.class));
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	private void downloadEditProfile() {
		final DefaultSend send = new DefaultSend();
		// A missing id or token is sent as an empty string.
		send.UserID = prefs.getString(Const.USERID, "");
		send.Token = prefs.getString(Const.TOKEN, "");
		dialog_loader.showLoader();
		// The blocking call runs off the main thread; its result, null included, goes back through
		// myHandler.
		new Thread() {
			public void run() {
				ProfileHolder result = ServerAPI.getInstance().getEditProfile(send);
				myHandler.post(new DownloadRunnable(result));
			}
		}.start();
	}

	class DownloadRunnable implements Runnable {
		private ProfileHolder result;

		public DownloadRunnable(ProfileHolder result) {
			this.result = result;
		}

		/**
		 * Runs on the main thread; only a Result of "Success" fills the views, and a null or other
		 * reply shows the connection error with the fields left empty.
		 */
		public void run() {
			dialog_loader.hideLoader();
			if (result != null && "Success".equals(result.Result)) {
				setDataOnViews(result);
			} else {
				Toast.makeText(ProfileEditActivity.this, getString(R.string.server_error_connection), Toast.LENGTH_LONG).show();
			}
		}
	}

	private void uploadEditProfile() {
		// Every field is read here on the main thread before the worker starts, since views must
		// not be touched from it.
		final ProfileHolderUpload upload = new ProfileHolderUpload();
		upload.UserID = prefs.getString(Const.USERID, "");
		upload.Token = prefs.getString(Const.TOKEN, "");
		upload.FullName = et_full_name.getText().toString();
		upload.UserName = et_user_name.getText().toString();
		upload.Bio = et_bio.getText().toString();
		upload.Website = et_website.getText().toString();
		upload.PhoneNumber = et_phone.getText().toString();
		upload.EmailAddress = et_email.getText().toString();
		upload.Country = et_country.getText().toString();
		// The button's "25/03/1990" goes out as "03/25/1990"; an empty button sends an empty
		// birthday.
		upload.BirthDay = convertDate(bt_profile_birthday.getText().toString(), BUTTON_DATE, SERVER_DATE);
		// With neither radio button checked the gender is sent as an empty string.
		upload.Gender = rb_gender_male.isChecked() ? GENDER_MALE : rb_gender_female.isChecked() ? GENDER_FEMALE : "";
		// The flags travel as 1 or 0.
		upload.IsPrivate = cb_private_profile.isChecked() ? 1 : 0;
		upload.VotesArePrivate = cb_private_votes.isChecked() ? 1 : 0;
		dialog_loader.showLoader();
		new Thread() {
			public void run() {
				DefaultResult result = ServerAPI.getInstance().uploadEditProfile(upload);
				myHandler.post(new UploadRunnable(upload, result));
			}
		}.start();
	}

	/**
	 * Keeps the object that was sent, so the prefs get exactly the values the server accepted.
	 */
	class UploadRunnable implements Runnable {
		private ProfileHolderUpload upload;
		private DefaultResult result;

		public UploadRunnable(ProfileHolderUpload upload, DefaultResult result) {
			this.upload = upload;
			this.result = result;
		}

		public void run() {
			dialog_loader.hideLoader();
			// Only on success are the prefs updated and the screen closed.
			if (result != null && "Success".equals(result.Result)) {
				saveToPrefs(upload);
				Toast.makeText(ProfileEditActivity.this, getString(R.string.u_profile_saved), Toast.LENGTH_SHORT).show();
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			} else if (result != null) {
				Toast.makeText(ProfileEditActivity.this, getString(R.string.u_profile_not_saved), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(ProfileEditActivity.this, getString(R.string.server_error_connection), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Rewrites a date from one format to the other. An empty date stays empty, and a date that
	 * does not parse is returned unchanged.
	 */
	private String convertDate(String date, String from, String to) {
		if (date == null || date.isEmpty()) {
			return "";
		}
		try {
			// Parsing is lenient by default, so out-of-range fields roll over: "31/02/1990" read
			// as dd/MM/yyyy becomes 03/03/1990.
			return new SimpleDateFormat(to).format(new SimpleDateFormat(from).parse(date));
		} catch (ParseException e) {
			return date;
		}
	}

	/**
	 * Writes the saved fields under the keys the profile screens read them from.
	 */
	private void saveToPrefs(ProfileHolderUpload upload) {
		// Phone, email, country and the private flags are not stored here, only the fields written
		// below.
		prefs.edit()
				.putString(Const.FULLNAME, upload.FullName)
				.putString(Const.USERNAME, upload.UserName)
				.putString("com.cydeto.user.Bio", upload.Bio)
				.putString("com.cydeto.user.Website", upload.Website)
				.putString(Const.BDAY, upload.BirthDay)
				.putString(Const.GENDER, upload.Gender)
				.commit();
		// Marks the profile for refresh once the prefs hold the new values.
		applicationHolder.refresh_profile = true;
	}

	/**
	 * Asks for confirmation; only Yes sends the delete, No just dismisses.
	 */
	private void setDeleteDialog() {
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_yes_no);
		dialog.show();
		((TextView) dialog.findViewById(R.id.title)).setText(R.string.u_delete_account);
		((TextView) dialog.findViewById(R.id.tv_question)).setText(R.string.u_delete_account_question);

		((Button) dialog.findViewById(R.id.bt_no)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		((Button) dialog.findViewById(R.id.bt_yes)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The dialog closes before the loader appears.
				dialog.dismiss();
				sendDeleteAccount();
			}
		});
	}

	private void sendDeleteAccount() {
		final DeleteAcount delete = new DeleteAcount();
		delete.UserID = prefs.getString(Const.USERID, "");
		delete.Token = prefs.getString(Const.TOKEN, "");
		delete.Reason = et_delete_reason.getText().toString();
		dialog_loader.showLoader();
		new Thread() {
			public void run() {
				// Both start null, so a thrown exception posts a failed result.
				DefaultResult result = null;
				CreateUserResult guest = null;
				try {
					// If this returns null, reading result.Result throws, and the catch posts the
					// null result, which shows the connection error.
					result = ServerAPI.getInstance().secureCydetoService.deleteAcount(delete);
					// As after a logout, a new guest takes the place of the deleted user.
					if ("Success".equals(result.Result)) {
						EmailObj email = new EmailObj();
						email.EmailAddress = "bar";
						// A guest that fails to come back leaves guest null, yet the deletion is
						// still reported as done.
						guest = ServerAPI.getInstance().createUser(email);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Posted after success, failure or a caught exception, so the loader gets hidden
				// in each of those cases.
				myHandler.post(new DeleteRunnable(result, guest));
			}
		}.start();
	}

	class DeleteRunnable implements Runnable {
		private DefaultResult result;
		private CreateUserResult guest;

		public DeleteRunnable(DefaultResult result, CreateUserResult guest) {
			this.result = result;
			this.guest = guest;
		}

		public void run() {
			dialog_loader.hideLoader();
			if (result != null && "Success".equals(result.Result)) {
				// The account is gone, so the stored user is cleared as on a logout.
				Tools.logout(prefs);
				// Without a successful guest, the prefs stay as the logout left them.
				if (guest != null && "Success".equals(guest.Result))
					prefs.edit().putString(Const.TOKEN, guest.Token).putString(Const.USERID, guest.UserID).commit();
				Toast.makeText(ProfileEditActivity.this, getString(R.string.u_account_deleted), Toast.LENGTH_LONG).show();
				setResult(RESULT_OK, new Intent());
				finish();
			} else {
				Toast.makeText(ProfileEditActivity.this, getString(R.string.server_error_connection), Toast.LENGTH_LONG).show();
			}
		}
	}
}

package com.cydeto.UI.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.cydeto.R;
import com.cydeto.Server.Recieve.CreateUserResult;
import com.cydeto.Server.Recieve.Cydeto.Category_;
import com.cydeto.Server.Recieve.Cydeto.Cydeto;
import com.cydeto.Server.Recieve.Cydeto.Whichits;
import com.cydeto.Server.Send.EmailObj;
import com.cydeto.Server.Send.GetWhichitsObj;
import com.cydeto.Server.ServerAPI;
import com.cydeto.Utils.AnalyticTracking;
import com.cydeto.Utils.ApplicationHolder;
import com.cydeto.Utils.Conv;
import com.cydeto.Utils.WHPrefetchThread;
import com.cydeto.Utils.WhBaseActivity;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SplashActivity extends WhBaseActivity {


	public static ArrayList<Cydeto> array_cydeto;

	ServerAPI server;

	private Intent intent_explore;

	private SharedPreferences prefs;

	private EmailObj email_obj;

	private GetWhichitsObj get_whichits_obj;

	private int retries;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final ConnectivityManager connMgr = (ConnectivityManager)
				getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

		// Without an active or connecting network, only the toast is shown. Layout, Crashlytics
		// and the animation are all skipped.
		if (networkInfo == null
				|| !networkInfo.isConnectedOrConnecting()) {
			Toast.makeText(this ,
					"Oops your device is not connect, please try again!", Toast.LENGTH_LONG).show();
			return;
		} else {	// here we already know that he can get or sent information



			// Sets up Crashlytics support.
			Thread fabric = new Thread() {
				public void run() {
					Fabric.with(getApplicationContext(), new Crashlytics());
				}
			};
			fabric.start();

			setContentView(R.layout.activity_splash);
			server = ServerAPI.getInstance();

			new Handler().postDelayed(new Runnable() {

				public void run() {

					// starts splash animation.
					try {

						// This call comes from the main thread, so runOnUiThread runs the
						// animation start immediately. That is why this catch covers it.
						startSplash();
					} catch (OutOfMemoryError e) {
						Log.d("Splash", "Out of memory error");
						Crashlytics.logException(e);

					}

				}

			},200);
		}
	}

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

	@Override
	protected void onResume() {
		super.onResume();
		// Without a network onCreate stopped at its toast, and so does this.
		if (server == null)
			return;
		// This runs 500 ms after every resume, not only on the first one.
		new Handler().postDelayed(new Runnable() {

			public void run() {

				// Get density, for convert.
				Conv.mDensity = getResources().getDisplayMetrics().density;

				array_cydeto = new ArrayList<Cydeto>();

				intent_explore = new Intent(SplashActivity.this,
						MainActivity.class);


				// Gets prefernces.
				prefs = getSharedPreferences("com.cydeto", Context.MODE_PRIVATE);


				// The cache flag is reset to false on every resume.
				prefs.edit().putBoolean("com.cydeto.CydetoCachedAllready", false).apply();

				// "Connected" here means a non-empty stored UserID, not network state. Without
				// one, a user is created first and whichits are fetched afterwards.
				if(checkIfConnected() == false) // no user yet, create one
				{
					email_obj = new EmailObj();
					email_obj.EmailAddress = "bar";
					new CreateUser().execute(email_obj);
				}else {
					getWhichits(prefs.getString("com.cydeto.UserID", ""), prefs.getString("com.cydeto.Token", ""));
				}

				// SYNCCAT holds the category list as JSON. When TOSYNC is true, the list is split
				// by IsSelected and sent as two calls: selected with true, unselected with false.
				String categories = prefs.getString("SYNCCAT", "");
				if(!(categories == null) && !(categories.isEmpty())){
					ArrayList<Category_> list = new Gson().fromJson(categories, MainActivity.MAP_TYPE);
					if(prefs.getBoolean("TOSYNC", false)){	//indicating that there is syncing required.
						ArrayList<Category_> selectedCat = new ArrayList<Category_>();	//list of categories that should be selected
						ArrayList<Category_> unSelectedCat = new ArrayList<Category_>();
						for (Category_ category : list) {
							if(category.IsSelected){
								selectedCat.add(category);
							}else{
								unSelectedCat.add(category);
							}
						}
						//send two lists to server.
						server.actionOnCategories(selectedCat, currentUserID, currentUserToken, prefs, true);
						server.actionOnCategories(unSelectedCat, currentUserID, currentUserToken, prefs, false);
					}
				}



			}

		},500);





	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Ends the whole process, not just this activity.
		System.exit(0);
	}

	private void startSplash() {

		runOnUiThread(new Runnable() {
			public void run() {

				// starts splash animation.
				((AnimationDrawable) ((ImageView) findViewById(R.id.iv_splash))
						.getBackground()).start();
			}
		});
	}

	private Boolean checkIfConnected() {

		// check if user is connected.
		String userID = prefs.getString("com.cydeto.UserID", "");
		if (userID.length() > 0) {
			return true;
		}
		else
		{
			return false;
		}
	}

	private void getWhichits(String userId, String token) {

		get_whichits_obj = new GetWhichitsObj();
		get_whichits_obj.UserID = userId;
		get_whichits_obj.Filter = null;
		get_whichits_obj.HashTag = null;
		get_whichits_obj.Token = token;
		get_whichits_obj.LastCydetoID = null;
		// Requests the first page of 10, so no LastCydetoID is given.
		get_whichits_obj.NumOfWhichits = 10;

		// Use cached WHICHITs if there are any, otherwise fetch them from the server.

		String strJson = prefs.getString("com.cydeto.cydetoCache", "");


		// With a cached list, the server is not asked. Images are prefetched on a background
		// thread while the main activity opens at once.
		if (!(strJson.isEmpty())) {

			Gson gson = new GsonBuilder().create();
			array_cydeto = gson.fromJson(strJson,new TypeToken<ArrayList<Cydeto>>() {}.getType());

			WHPrefetchThread thread = new WHPrefetchThread(((ApplicationHolder) getApplicationContext()).picasso, array_cydeto.toArray(new Cydeto[array_cydeto.size()]));
			thread.start();
			startExploreActivity();

		} else
		{
			threadGetWhichits(get_whichits_obj);
		}

	}

	/**
	 * Every failure kind is reported as a "time out" event before the main activity opens.
	 */
	private void startExploreActivityOnNetwokFailure() {

		AnalyticTracking.getInstance().sendEvent("server", "server", "time out", null);
		startActivity(intent_explore);
		// release activity.
		finish();

	}



	private void startExploreActivity()
	{
		startActivity(intent_explore);
		// release activity.
		finish();
	}




	private void threadGetWhichits(final GetWhichitsObj obj) {

		ServerAPI.getInstance().cydetoService.getWhichits(obj, new Callback<Whichits>() {
			@Override
			public void success(Whichits whichits, Response response) {
				// check result from server.
				if (whichits != null && whichits.Result != null) {
					// in case data is valid.
					if (whichits.Result.equals("Success")) {

						// adds all the received WHICHITs to local array.
						for (int i = 0; i < whichits.Whichits.length; i++) {
							array_cydeto.add(whichits.Whichits[i]);
						}

						// starts main activity
						startExploreActivity();

					} else {

						// A Result other than "Success" is handled like a network failure. The
						// main activity still opens, with whatever array_cydeto holds.
						startExploreActivityOnNetwokFailure();

					}

				} else {
					// failure on receiving WHICHTs (server error).
					startExploreActivityOnNetwokFailure();

				}
			}

			@Override
			public void failure(RetrofitError retrofitError) {
				// failure on receiving WHICHTs (server error).
				startExploreActivityOnNetwokFailure();
			}
		});
	}

	/**
	 * The Class CreateUser.
	 */
	private class CreateUser extends AsyncTask<EmailObj, Void, CreateUserResult> {

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected CreateUserResult doInBackground(EmailObj... params) {
			return server.createUser(params[0]);

		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(CreateUserResult result) {

			if (result != null && result.Result != null) {

				// check if in use or success.
				if (result.Result.equals("Success")) {
					// write user's info to preferences.
					prefs.edit().putString("com.cydeto.Token", result.Token)
					.apply();
					prefs.edit()
					.putString("com.cydeto.UserID", result.UserID)
					.apply();

					// welcome user.
					getWhichits(result.UserID, result.Token);

				} else {
					// resend request.
					retry();
				}
			} else { // failure on connection.
				// A failed or unsuccessful creation is tried three times in all, a second apart,
				// with the same email object.
				retry();
			}
		}

		private void retry() {
			if (++retries < 3) {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						new CreateUser().execute(email_obj);
					}
				}, 1000);
			} else {
				// The next resume tries again from the start.
				retries = 0;
				Toast.makeText(SplashActivity.this, R.string.server_error_connection, Toast.LENGTH_LONG).show();
			}
		}
	}
}

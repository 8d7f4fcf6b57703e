/*
 * Signs a user in with email and password. onLogin checks connectivity, then that both fields are
 * filled and the email matches the platform email pattern, before sending a LoginObj through the
 * secure Retrofit service. A "Success" reply saves the returned holder to preferences and finishes
 * with RESULT_OK, which LoginActivity answers by running its own finishResultOK; "Conflict" shows
 * a wrong-password toast. An unusable reply is retried through AsyncLoginMail, which calls the
 * plain server method in the background and counts attempts in the shared retries field. Facebook
 * and Twitter sign-in are launched from here too, and their success also finishes this screen with
 * RESULT_OK.
 */
package com.cydeto.UI.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.cydeto.R;
import com.cydeto.Server.Send.LoginObj;
import com.cydeto.Server.SendRecieve.UserHolder;
import com.cydeto.Server.ServerAPI;
import com.cydeto.Utils.AnalyticTracking;
import com.cydeto.Utils.DialogLoader;
import com.cydeto.twitter.ConnectionDetector;

import java.util.regex.Pattern;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginEmailActivity extends Activity {
	private final static int FB_LOGIN_REQUEST = 1;
	private final static int TWITTER_LOGIN_REQUEST = 4;
	private EditText etEmail;
	private EditText etPassword;
	private SharedPreferences prefs;
	ServerAPI server;
	/**
	 * One LoginObj is reused for every attempt, so fallback retries send exactly the values filled
	 * in by the last onLogin.
	 */
	private LoginObj loginObj;
	private DialogLoader dialog_loader;
	/**
	 * Counts consecutive unusable fallback replies; it is reset to 0 on a usable reply or after
	 * giving up.
	 */
	private int retries;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_email);
		
		prefs = getSharedPreferences("com.cydeto", MODE_PRIVATE);
		etEmail =(EditText) findViewById(R.id.et_login_email);
		// Prefills the first device account name that looks like an email, or leaves the field
		// empty when none does.
		etEmail.setText(getUserEmail());
		etPassword =(EditText) findViewById(R.id.et_login_password);
		server = ServerAPI.getInstance();
		loginObj = new LoginObj();
		dialog_loader = new DialogLoader(this);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		AnalyticTracking.getInstance().reportActivityStat(this, AnalyticTracking.ActivityStat.Start);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		AnalyticTracking.getInstance().reportActivityStat(this, AnalyticTracking.ActivityStat.Stop);
	}
	
	public void onLogin(View view)
	{

		ConnectionDetector cd =new ConnectionDetector(getApplicationContext());
		if(!cd.isConnectingToInternet())
		{
			Toast.makeText(this, "Please check device connection", Toast.LENGTH_LONG).show();
			return;
		}
		if (etEmail.getText().toString().isEmpty() || etPassword.getText().toString().isEmpty())
		{
			Toast.makeText(this, getString(R.string.write_email_and_password), Toast.LENGTH_LONG).show();
			return;
		}
		if (!isValidEmail(etEmail.getText().toString()))
		{
			Toast.makeText(this, getString(R.string.invalide_email), Toast.LENGTH_LONG).show();
			return;
		}
		AnalyticTracking.getInstance().sendEvent("ui_action", "bt_click", "User Login", null);
		// The loader is shown before the request; every reply path below hides it again.
		dialog_loader.showLoader();
		// Any stored UserID and Token are sent along with the typed credentials; a missing key
		// gives an empty string.
		loginObj.UserID = prefs.getString("com.cydeto.UserID", "");
		loginObj.Token = prefs.getString("com.cydeto.Token", "");
		loginObj.EmailAddress = etEmail.getText().toString();
		loginObj.Password = etPassword.getText().toString();
		
		ServerAPI.getInstance().secureCydetoService.loginRequest(loginObj, new Callback<UserHolder>() {
			@Override
			public void success(UserHolder userHolder, Response response) {
				
				 // Results are compared as strings. A null holder or a null Result falls back to
				 // the AsyncLoginMail path with the same loginObj. Any other non-null value
				 // only hides the loader.
				 if (userHolder!=null && userHolder.Result!=null)
				 {
					 // Finishing with RESULT_OK hands control back to the screen that started this
					 // one.
					 if (userHolder.Result.equals("Success"))
					 {
							setConnected(userHolder);
							Intent intent = new Intent();
							setResult(RESULT_OK, intent);
							finish();
					 }
					
					 else if (userHolder.Result.equals("Conflict"))
					 {
						 	// Conflict is the reply for a wrong password; the screen stays open
						 	// for another try.
						 	Toast.makeText(getApplicationContext(), getString(R.string.wrong_password), Toast.LENGTH_LONG).show();
					 }
				
				 } else
					 new AsyncLoginMail().execute(loginObj);
				
				 dialog_loader.hideLoader();
			}
			
			@Override
			public void failure(RetrofitError retrofitError) {
				// A transport failure does not fall back to AsyncLoginMail; it only hides the
				// loader and shows the toast.
				dialog_loader.hideLoader();
				Toast.makeText(getApplicationContext(), "Please check device connection", Toast.LENGTH_LONG).show();
			}
		});

	}

	public void onForgotPassword(View view)
	{
		Intent myIntent = new Intent(LoginEmailActivity.this, LoginForgetPasswordActivity.class);
		LoginEmailActivity.this.startActivity(myIntent);
	}

	public void onFacebookLogin(View view)
	{
		Intent myIntent = new Intent(LoginEmailActivity.this, LoginFacebookActivity.class);
		LoginEmailActivity.this.startActivityForResult(myIntent, FB_LOGIN_REQUEST);
	}
	
	public void onTwitterLogin(View view)
	{
		Intent myIntent = new Intent(LoginEmailActivity.this, LoginTwitterActivity.class);
		LoginEmailActivity.this.startActivityForResult(myIntent, TWITTER_LOGIN_REQUEST);
	}
	
	public void onTOC(View view)
	{
		setWebviewDialog("http://terms.example/TOS.html");
	}

	public void onPrivatePolicy(View view)
	{
		setWebviewDialog("http://terms.example/privacy.html");
	}

	/**
	 * Null is rejected up front because the matcher cannot take it; otherwise the whole text must
	 * match the platform email pattern.
	 */
	public boolean isValidEmail(CharSequence target)
	{
		if (target == null)
		{
			return false;
		}
		else
		{
			return Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
	}

	/**
	 * The same full-screen, non-cancelable WebView dialog as on the entry screen; only ib_dismiss
	 * closes it.
	 */
	private void setWebviewDialog(String url)
	{
		final Dialog dialog = new Dialog(LoginEmailActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setCancelable(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_webview);
		dialog.show();
		ImageButton btn = (ImageButton) dialog.findViewById(R.id.ib_dismiss);
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		WebView wv = (WebView) dialog.findViewById(R.id.wv_dialog);
		wv.getSettings().setDomStorageEnabled(true);
		wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		wv.loadUrl(url);
	}

	/**
	 * The holder writes itself into the shared "com.cydeto" preferences file, which LoginActivity
	 * reads after this screen finishes.
	 */
	private void setConnected(UserHolder userInfoHolder){
        userInfoHolder.SaveToPref(prefs);
    }
	

	/**
	 * Walks the accounts in the order AccountManager returns them and stops at the first name
	 * matching the email pattern; it returns an empty string if there are no accounts or none
	 * match.
	 */
	public String getUserEmail() {
		String possibleEmail = "";

	    Pattern emailPattern = Patterns.EMAIL_ADDRESS;

	    Account[] accounts = AccountManager.get(this).getAccounts();
	    for (Account account : accounts) {
	        if (emailPattern.matcher(account.name).matches()) {
	            possibleEmail = account.name;
	            break;
	        }
	    }

	    return possibleEmail;
	}

	/**
	 * Used when a Facebook or Twitter login started here succeeds, passing RESULT_OK straight on
	 * to the screen that opened this one.
	 */
	private void finishResultOK()
    {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FB_LOGIN_REQUEST && resultCode == RESULT_OK)
        {
            finishResultOK();
        }
        if (requestCode == TWITTER_LOGIN_REQUEST && resultCode == RESULT_OK)
        {
            finishResultOK();
        }
    }
	
	
	
	 /**
	  * doInBackground runs the blocking server.loginRequest off the main thread, and onPostExecute
	  * handles the reply on the main thread.
	  */
	 private class AsyncLoginMail extends AsyncTask<LoginObj, Void, UserHolder>
	    {
	        @Override
	        protected UserHolder doInBackground(LoginObj... send_obj)
	        {
	            // Only the first argument is used; execute is always called with the one shared
	            // loginObj.
	            return server.loginRequest(send_obj[0]);
	        }
	        @Override
	        protected void onPostExecute(UserHolder userInfoHolder)
	        {

	            if (userInfoHolder!=null && userInfoHolder.Result!=null)
	            {
	                // A usable reply clears the counter, whatever its Result.
	                retries = 0;
	                if (userInfoHolder.Result.equals("Success"))
	                {
	                    setConnected(userInfoHolder);
	                    
	                    Intent intent = new Intent();
	                    setResult(RESULT_OK, intent);
	                    finish();
	                }
	                
	                else if (userInfoHolder.Result.equals("Conflict"))
	                {
		                 	Toast.makeText(getApplicationContext(), getString(R.string.wrong_password), Toast.LENGTH_LONG).show();
	                }

	            }
	            else
	            {
	            	// An AsyncTask instance can execute only once, so every retry needs a new
	            	// task. It is tried three times in all, a second apart, until a non-null
	            	// holder with a non-null Result arrives.
	            	if (++retries < 3)
	            	{
	            		// The Handler is made in onPostExecute on the main thread, so the retry
	            		// task is started from the main thread.
	            		new Handler().postDelayed(new Runnable()
	            		{
	            			@Override
	            			public void run()
	            			{
	            				new AsyncLoginMail().execute(loginObj);
	            			}
	            		}, 1000);
	            	}
	            	else
	            	{
	            		// Cleared after the last attempt so that the next onLogin tap gets its own
	            		// three tries. Example: three null replies raise retries to 1, 2, then 3,
	            		// and 3 is not below 3.
	            		retries = 0;
	            		Toast.makeText(getApplicationContext(), getString(R.string.server_error_connection), Toast.LENGTH_LONG).show();
	            	}
	            }
	            // Runs on every branch, including right after a retry has been scheduled.
	            dialog_loader.hideLoader();
	        }
	    }
}

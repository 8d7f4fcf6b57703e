/*
 * Presents the sign-in choices (email, Facebook, Twitter) and registration, launching each as a
 * child activity for a result under its own request code. When any of them returns RESULT_OK,
 * finishResultOK registers the device for GCM, starts a background download of the user's advanced
 * settings and finishes this screen with RESULT_OK. The download runs on a plain thread and hands
 * its result to the main thread through myHandler, with the shared result field carrying it
 * across. A reply with Result "0" is written into the "com.cydeto" preferences. Terms and privacy
 * pages open in a full-screen WebView dialog.
 */
package com.cydeto.UI.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.cydeto.R;
import com.cydeto.Server.Recieve.DownloadAdvanceSettings;
import com.cydeto.Server.Send.DefaultSend;
import com.cydeto.Server.ServerAPI;
import com.cydeto.UI.fragments.HomeFragment;
import com.cydeto.Utils.AnalyticTracking;
import com.cydeto.Utils.GetSetShareOnStatus;
import com.cydeto.service.GCMRegistration;

import java.util.ArrayList;

public class LoginActivity extends Activity
{
    /**
     * Request codes for the child screens; they must stay distinct because onActivityResult tells
     * the screens apart by these codes alone.
     */
    private final static int FB_LOGIN_REQUEST      = 1;
    private final static int EMAIL_LOGIN_REQUEST   = 2;
    private final static int EMAIL_REG_REQUEST     = 3;
    private final static int TWITTER_LOGIN_REQUEST = 4;
    private SharedPreferences prefs;
    private ConnectivityManager cm;
    
    /**
     * Written by the worker thread and read by SendRunnable on the main thread after the post.
     */
    private DownloadAdvanceSettings result;
	private DefaultSend  default_send_obj;
	/**
	 * Counts null download results; it starts at 0 and is never reset.
	 */
	private int retries;

    int next_page = 0;


    private int NUM_PAGES = 4;


    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_main);

        // The same preferences file the login screens write UserID and Token into, which
        // downloadAdvanceSettings reads back.
        prefs = getSharedPreferences("com.cydeto", MODE_PRIVATE);
        cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Clears HomeFragment's static noRefresh flag each time this screen is created.
        HomeFragment.noRefresh = false;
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

    public void onJoin(View view)
    {
        // The business-user view opens an external browser page and returns, so it never reaches
        // the registration screen.
        if(view.getId() == R.id.tv_business_user){
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("http://home.example/pro/"));
            startActivity(i);
            return;
        }
        int registerType = view.getId() == R.id.tv_business_user ? LoginRegisterActivity.REGISTER_BUSINESS : LoginRegisterActivity.REGISTER_USER;
        // Registration is started for a result under EMAIL_REG_REQUEST; a RESULT_OK reply finishes
        // this screen just like a login.
        Intent myIntent = new Intent(LoginActivity.this, LoginRegisterActivity.class);
        myIntent.putExtra("REGISTER_TYPE",registerType);
        LoginActivity.this.startActivityForResult(myIntent, EMAIL_REG_REQUEST);
    }

    public void onSign(View view)
    {
        // A null NetworkInfo means there is no active network, which takes the toast branch just
        // as a disconnected network does.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null && ni.isConnectedOrConnecting())
        {
            Intent myIntent = new Intent(LoginActivity.this, LoginEmailActivity.class);
            LoginActivity.this.startActivityForResult(myIntent, EMAIL_LOGIN_REQUEST);
        }
        else
        {
            Toast.makeText(this, "Oops your device is not connect, please try again!", Toast.LENGTH_LONG).show();
        }
    }

    public void onFacebookLogin(View view)
    {
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null && ni.isConnectedOrConnecting())
        {
            AnalyticTracking.getInstance().sendEvent("ui_action", "bt_click", "Login Facebook", null);
            Intent myIntent = new Intent(LoginActivity.this, LoginFacebookActivity.class);
            LoginActivity.this.startActivityForResult(myIntent, FB_LOGIN_REQUEST);
        }
        else
        {
            Toast.makeText(this, "Oops your device is not connect, please try again!", Toast.LENGTH_LONG).show();
        }
    }

    public void onTwitterLogin(View view)
    {
        AnalyticTracking.getInstance().sendEvent("ui_action", "bt_click", "Login Twitter", null);
        Intent myIntent = new Intent(LoginActivity.this, LoginTwitterActivity.class);
        LoginActivity.this.startActivityForResult(myIntent, TWITTER_LOGIN_REQUEST);
    }

    public void onTOC(View view)
    {
        AnalyticTracking.getInstance().sendEvent("ui_action", "bt_click", "Terms Click", null);
        setWebviewDialog("http://terms.example/TOS.html");
    }

    public void onPrivatePolicy(View view)
    {
        AnalyticTracking.getInstance().sendEvent("ui_action", "bt_click", "Privacy Click", null);
        setWebviewDialog("http://terms.example/privacy.html");
    }

    /**
     * Shows a full-screen translucent dialog holding a WebView with DOM storage enabled, loaded
     * with the given page.
     */
    private void setWebviewDialog(String url)
    {
        final Dialog dialog = new Dialog(LoginActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
        // Not cancelable, so the back key does not close it; only the ib_dismiss button does.
        dialog.setCancelable(false);
        // requestWindowFeature has to come before setContentView, or the dialog throws.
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
     * finish is called while the settings download is still running; the worker thread and
     * myHandler keep going after the screen closes.
     */
    private void finishResultOK()
    {
        GCMRegistration.getInstance(this).registerDeviceToGCM();
        downloadAdvanceSettings();

        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }
    
    
    /// ADVANCE SETTINGS ///////////
    private void downloadAdvanceSettings()
	{
		// Credentials come from the preferences that the successful login screen saved; a missing
		// key gives an empty string.
		default_send_obj = new DefaultSend();
		default_send_obj.UserID = prefs.getString("com.cydeto.UserID", "");
		default_send_obj.Token  = prefs.getString("com.cydeto.Token", "");
		
		threadAdvanceSettings(default_send_obj);
	}
	 /**
	  * Created along with the activity on the main thread, so every runnable it posts runs on the
	  * main thread.
	  */
	 final Handler myHandler = new Handler();
			
		private void threadAdvanceSettings(final DefaultSend send_obj)
		{
			// The server call blocks, so it runs on its own thread and never on the main thread.
			Thread thread = new Thread() {
	            @Override
	            public void run() 
	            {
	               ServerAPI sendServer = ServerAPI.getInstance();
	               result = sendServer.downloadAdvanceSettings(send_obj);
	            	
	                // The post hands the newly written result over to the main thread, where
	                // SendRunnable reads it.
	                myHandler.post(new  SendRunnable());
	            }
	        };
	        thread.start();
		}
		
		///// HELP CLASSES
		class SendRunnable implements Runnable
	    {
	        @Override
	        public void run()
	        {
	        	// A null result starts the same download again a second later, three times in all;
	        	// the screen has finished, so nothing is shown. Result "0" is saved. Any other value
	        	// is dropped.
	        	if(result!=null){
	        		if(result.Result.equals("0"))
	        			saveAdvanceSettings();
	        	}else if(++retries < 3)
	        		myHandler.postDelayed(new Runnable() {
	        			@Override
	        			public void run() {
	        				threadAdvanceSettings(default_send_obj);
	        			}
	        		}, 1000);
	        }
	    }
	    
    
	/**
	 * Copies four feature flags and three sharing flags into preferences. The sharing list from
	 * getBoolShareStatus is read by position (0 community, 1 Facebook, 2 Twitter), so it must hold
	 * at least three entries.
	 */
	private void saveAdvanceSettings()
	{
		prefs.edit().putBoolean("com.cydeto.AreCommentsEnabled", result.AreCommentsEnabled).apply();
		prefs.edit().putBoolean("com.cydeto.AreIncomingMessagesEnabled", result.AreIncomingMessagesEnabled).apply();
		prefs.edit().putBoolean("com.cydeto.AreContactEnabled", result.AreContactsEnabled).apply();
		prefs.edit().putBoolean("com.cydeto.AreVotesEnabled", result.AreVotesEnabled).apply();
		ArrayList<Boolean> boolShareStatus  = GetSetShareOnStatus.getBoolShareStatus(result.UserSharingOn);
		prefs.edit().putBoolean("com.cydeto.isCommunityEnabled", boolShareStatus.get(0)).apply();
		prefs.edit().putBoolean("com.cydeto.isFacebookEnabled",  boolShareStatus.get(1)).apply();
		prefs.edit().putBoolean("com.cydeto.isTwitterEnabled",   boolShareStatus.get(2)).apply();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Each child screen is checked separately; any result other than RESULT_OK leaves this
        // screen open for another choice.
        if (requestCode == FB_LOGIN_REQUEST && resultCode == RESULT_OK)
        {
            finishResultOK();
        }
        if (requestCode == EMAIL_LOGIN_REQUEST && resultCode == RESULT_OK)
        {
            finishResultOK();
        }
        if (requestCode == EMAIL_REG_REQUEST && resultCode == RESULT_OK)
        {
            finishResultOK();
        }
        if (requestCode == TWITTER_LOGIN_REQUEST && resultCode == RESULT_OK)
        {
            finishResultOK();
        }
    }
}

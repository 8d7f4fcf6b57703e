/*
 * An invite screen whose button handlers share an invite message through email, SMS, Facebook,
 * Twitter, Google+ or WhatsApp, and show the privacy page in a dialog. Email, Twitter and WhatsApp
 * go through shareFunction, which launches the first ACTION_SEND handler whose package or activity
 * name contains a given fragment. Facebook first checks a stored connection flag; if the flag is
 * false, it runs the login activity and retries in onActivityResult on RESULT_OK. Start and stop
 * are reported to analytics.
 */
package com.cydeto.UI.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.google.android.gms.plus.PlusShare;
import com.cydeto.R;
import com.cydeto.UI.login.LoginFacebookActivity;
import com.cydeto.Utils.AnalyticTracking;
import com.cydeto.Utils.ApplicationHolder;

import java.util.List;

public class InviteActivity extends Activity {

    /**
     * shareFunction reloads this from the application object on each call and attaches it as the
     * stream, instead of using its imageUri argument.
     */
    private Uri image_uri;
    private String dialogAction = null;
    private Bundle dialogParams = null;
    /**
     * Request code for the Facebook login activity.
     */
    private static int FACEBOOK_CODE = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friends);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Report main activity starts to analytics service
        AnalyticTracking.getInstance().reportActivityStat(this,
                AnalyticTracking.ActivityStat.Start);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Report main activity stops to analytics service
        AnalyticTracking.getInstance().reportActivityStat(this,
                AnalyticTracking.ActivityStat.Stop);
    }

    public void onInviteEmail(View view) {
        // Tries a handler matching "gm" with any MIME type first. If none matches, it falls back
        // to one matching "email" with no type, text or subject.
        if (!shareFunction("gm", "*/*",
                getString(R.string.share_message_email),
                getString(R.string.share_message_email_headline), image_uri)) {
            shareFunction("email", null, null, null, image_uri);
        }
    }

    @SuppressLint("NewApi")
    public void onInviteSms(View view) {
        // On KitKat and later, the share is sent to the default SMS app; older versions open an
        // sms: URI with the text in sms_body.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String defaultSmsPackageName = Telephony.Sms
                    .getDefaultSmsPackage(this);
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT,
                    getString(R.string.share_message_sms));
            if (defaultSmsPackageName != null)// Can be null in case that there
                                              // is no default, then the user
                                              // would be able to choose any app
            {
                sendIntent.setPackage(defaultSmsPackageName);
            }
            startActivity(sendIntent);

        } else {
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setData(Uri.parse("sms:"));
            sendIntent.putExtra("sms_body",
                    getString(R.string.share_message_sms));
            startActivity(sendIntent);
        }
    }

    public void onInviteFacebook(View view) {
    	SharedPreferences sharedPrefs = getSharedPreferences("com.cydeto", Context.MODE_PRIVATE);
    	// The flag is false when missing, so the login path is taken until it has been stored.
    	boolean isFacebookConnected = sharedPrefs.getBoolean("com.cydeto.isFacebookConnected", false);
    	if(!isFacebookConnected){
    		Intent loginFacebook = new Intent(this, LoginFacebookActivity.class);
    		startActivityForResult(loginFacebook,FACEBOOK_CODE);
    	}else{
    		Bundle params = new Bundle();
            params.putString("message", "Follow me @ Demo App!");
            showDialogWithoutNotificationBar("apprequests", params);
    	}
    }

    public void onInviteTwitter(View view) {
        // If no handler name contains "twi", nothing happens, because the result is ignored.
        shareFunction("twi", "text/plain",
                getString(R.string.share_message_twitter), null, null);

    }

    public void onInviteGooglePlus(View view) {
        // PlusShare builds the Google+ share intent, which is then started directly.
        Intent shareIntent = new PlusShare.Builder(this).setType("*/*")
                .setText(getString(R.string.share_message_googleplus))
                .getIntent();
        startActivity(shareIntent);

    }

    public void onInviteWhatsApp(View view) {
        shareFunction("whatsapp", "text/plain",
                getString(R.string.share_message_whatsapp), null, null);
    }

    public void onPrivatePolicy(View view) {
        setWebviewDialog("http://app.example/privacy.html");
    }

    public void onBack(View view) {
        // Goes back with a slide-right animation.
        super.onBackPressed();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * Matching lowercases only the handler names, so the fragment must already be lowercase. The
     * first match in queryIntentActivities order wins. The method returns false when nothing
     * matches, so callers can fall back.
     */
    private boolean shareFunction(String packageName, String type,
            String message, String subject, Uri imageUri) {
        image_uri = ((ApplicationHolder) getApplicationContext()).image_uri;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_STREAM, image_uri);

        PackageManager pm = this.getPackageManager();
        List<ResolveInfo> resInfos = pm.queryIntentActivities(intent, 0);
        if (!resInfos.isEmpty()) {
            for (ResolveInfo resInfo : resInfos) {
                if ((resInfo.activityInfo.packageName.toLowerCase()
                        .contains(packageName))
                        || (resInfo.activityInfo.name.toLowerCase()
                                .contains(packageName))) {

                    ActivityInfo activity = resInfo.activityInfo;
                    ComponentName name = new ComponentName(
                            activity.applicationInfo.packageName, activity.name);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    // Setting an explicit component launches the matched app directly instead of
                    // showing a chooser.
                    intent.setComponent(name);
                    startActivity(intent);
                    return true;
                }
            }
        }
        return false;

    }

    private void setWebviewDialog(String url) {
        final Dialog dialog = new Dialog(this,
                android.R.style.Theme_Translucent_NoTitleBar);
        // The dialog cannot be cancelled, so only the ib_dismiss button closes it.
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_webview);
        dialog.show();
        ((ImageButton) dialog.findViewById(R.id.ib_dismiss))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                    }
                });

        WebView wv = (WebView) dialog.findViewById(R.id.wv_dialog);
        // DOM storage is turned on for the page loaded in the dialog.
        wv.getSettings().setDomStorageEnabled(true);
        wv.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        wv.loadUrl(url);
    }
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful login retries the invite; the handler is called with a null view,
		// which it does not use.
		if(requestCode == FACEBOOK_CODE)
		{
			if(resultCode == RESULT_OK){
				onInviteFacebook(null);
			}
		}
	}
    private void showDialogWithoutNotificationBar(String action, Bundle params) {

    }

}

/*
 * Shows an about screen with an auto-advancing image pager, the app version and two buttons that
 * open web pages in a full-screen dialog. A background thread sleeps for DELAY milliseconds and
 * then posts a SleepRunnable to a main-thread Handler, which moves the pager one page forward and
 * wraps to the first. Touching the pager lengthens the interval, and onDestroy interrupts the
 * thread.
 */
package com.cydeto.UI.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cydeto.R;
import com.cydeto.Utils.AnalyticTracking;
import com.cydeto.adapters.ImageAdapter;

public class AboutActivity extends Activity {
    
    private ViewPager view_pager;
    private PagerTitleStrip pagerTabStrip;
    int next_page = 0;
    private int NUM_PAGES = 4;
    /**
     * Interval between auto-advances in milliseconds; a touch replaces it with DELAY_ON_TOUCH and
     * nothing sets it back, so after the first touch pages advance every 5000 ms.
     */
    private int DELAY = 3000;
    private int DELAY_ON_TOUCH = 5000;
    private Thread thread;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there,
     * where the pager may be changed.
     */
    final Handler myHandler = new Handler();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        
        view_pager=(ViewPager)findViewById(R.id.view_pager);
        pagerTabStrip = (PagerTitleStrip) findViewById(R.id.pager_title_strip);
        // Alpha 0 hides the titles of the neighbouring pages, leaving only the current page's
        // title visible.
        pagerTabStrip.setNonPrimaryAlpha(0);
        ImageAdapter adapter=new ImageAdapter(this);
        view_pager.setAdapter(adapter);
        
        view_pager.setOnTouchListener(new View.OnTouchListener() {
			
			// Returning false leaves the event to the pager so swiping still works; the longer
			// delay applies from the next sleep, not the one in progress.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				DELAY = DELAY_ON_TOUCH;
				return false;
			}
		});
        
        DisplayMetrics metrics = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	int width = metrics.widthPixels;
        
        thread = new Thread () {
        	public void run () {
        		try {
		        	while (true) {
		        		sleep(DELAY);
		        		myHandler.post(new SleepRunnable());
		        	}
        		}
        		catch (InterruptedException e) {
        			// An interrupt during sleep lands here and leaves the while loop, so run
        			// returns.
        			e.printStackTrace();
        		}
        	}
        };
        thread.start();
        
        TextView versionText = (TextView) findViewById(R.id.tv_version);
        try {
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			versionText.setText("Version " + versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
    }
    
    class SleepRunnable implements Runnable{

		@Override
		public void run() {
			// With NUM_PAGES 4, page 3 wraps to 0 and any other page n goes to n+1, e.g. page 1 to
			// page 2.
			if(view_pager.getCurrentItem()==NUM_PAGES-1){
                 next_page=0;
            }
            else{
                 next_page=view_pager.getCurrentItem()+1;
            }
            view_pager.setCurrentItem(next_page , true);
		}
    	
    }
    
    @Override
	protected void onStart() {
		super.onStart();
		AnalyticTracking.getInstance().reportActivityStat(this, AnalyticTracking.ActivityStat.Start);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		AnalyticTracking.getInstance().reportActivityStat(this, AnalyticTracking.ActivityStat.Stop);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the auto-advance loop, which would otherwise outlive the screen.
		thread.interrupt();
	}
    
    public void onTOC (View v) {
    	AnalyticTracking.getInstance().sendEvent("ui_action", "bt_click", "Terms Click", null);
    	setWebviewDialog("http://site.example/TOS.html");
    }
    
    public void onPrivatePolicy (View v) {
    	AnalyticTracking.getInstance().sendEvent("ui_action", "bt_click", "Privacy Click", null);
    	setWebviewDialog("http://site.example/privacy.html");
    }
    
    private void setWebviewDialog (String url) {
    	final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
    	// Not cancelable, so the back key and outside taps do not close it; only the dismiss
    	// button does.
    	dialog.setCancelable(false);
   	    // Window features must be requested before content is set, so this call precedes
   	    // setContentView.
   	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
   	    dialog.setContentView(R.layout.dialog_webview);
   	    dialog.show();
   	    
   	    ImageButton dismissButton = (ImageButton) dialog.findViewById(R.id.ib_dismiss);
   	    dismissButton.setOnClickListener(new View.OnClickListener() {
   	    	@Override
	    	public void onClick(View v) {
	    		dialog.dismiss();
	    	}
   	    });
   	    
   	    WebView webview = (WebView) dialog.findViewById(R.id.wv_dialog);
   	    webview.getSettings().setDomStorageEnabled(true);
   	    webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_INSET);
   	    webview.loadUrl(url);
    }
    
}

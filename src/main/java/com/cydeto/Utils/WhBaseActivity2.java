/*
 * The same base behaviour built on AppCompatActivity: onStart and onStop report to
 * AnalyticTracking, and onCreate caches the ApplicationHolder, appData, current user ID, token and
 * Picasso in protected fields. These values are read once per creation, so subclasses see them
 * only after super.onCreate, and the fields keep the values read then.
 */
package com.cydeto.Utils;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.squareup.picasso.Picasso;

public class WhBaseActivity2 extends AppCompatActivity {
    protected String currentUserID;
    protected String currentUserToken;
    protected ApplicationHolder applicationHolder;
    protected ApplicationHolder.ApplicationData appData;
    protected Picasso picasso;

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticTracking.getInstance().reportActivityStat(this, AnalyticTracking.ActivityStat.Start);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticTracking.getInstance().reportActivityStat(this, AnalyticTracking.ActivityStat.Stop);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application class must be ApplicationHolder, or this cast fails.
        applicationHolder = (ApplicationHolder) getApplicationContext();
        appData = applicationHolder.appData;
        currentUserID = applicationHolder.getUserID();
        currentUserToken = applicationHolder.getUserToken();
        picasso = applicationHolder.picasso;
    }

    protected void setVisibility(int visibility, View... views) {
        // A null entry in views throws NullPointerException.
        for (int i = 0; i < views.length; ++i)
            views[i].setVisibility(visibility);
    }

    protected void setVisibilityByIDs(int visibility, int... args) {
        // Each id must exist in the current content view, or findViewById gives null and this
        // throws.
        for (int i = 0; i < args.length; ++i)
            findViewById(args[i]).setVisibility(visibility);
    }
}

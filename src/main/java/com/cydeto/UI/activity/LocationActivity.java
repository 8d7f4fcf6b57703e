/*
 * Lets the user pick a place and returns it to the caller. The last known network location, or the
 * first update after it, starts a nearby-places query on a background thread. The result is posted
 * to the UI thread through myHandler and shown in the list. Typing text enables a search by name
 * near the same coordinates. Tapping a row returns its name and coordinates in the result intent
 * and also stores the name in SendCydetoActivity's static location_name. Location updates are
 * requested in onResume and removed in onPause.
 */
package com.cydeto.UI.activity;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.cydeto.R;
import com.cydeto.Utils.AnalyticTracking;
import com.cydeto.Utils.DialogLoader;
import com.cydeto.Utils.Location.GetNearbyPlacesServer;
import com.cydeto.Utils.Location.LocationAdapter;
import com.cydeto.Utils.Location.LocationResponse;
import com.cydeto.Utils.Location.PlacesResult;

public class LocationActivity extends ListActivity implements LocationListener {

    private LocationManager location_manager;
    private String provider;
    /**
     * Updated by every location fix and read by the worker thread when it builds either query.
     */
    double latitude, longtitude;
    private EditText et_searched_place;
    private ImageButton bt_search_place, ib_remove_location;
    private DialogLoader dialog_loader;
    private ListView lv_locations;
    private LocationAdapter location_adapter;
    GetNearbyPlacesServer server;

    /**
     * Read when the worker thread runs, not when it is started, so it picks which of the two
     * server queries is made.
     */
    Boolean nearby_or_search = true; // true -> nearby, false -> search
    /**
     * Lets only the first fix start a query automatically, whether it comes from the last known
     * location or from an update; later fetches come from the refresh and search buttons.
     */
    Boolean first_time_flag = true;

    /**
     * Made when the activity is constructed on the main thread, so runnables posted to it update
     * the list on that thread.
     */
    Handler myHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);

        this.dialog_loader = new DialogLoader(this);

        this.lv_locations = getListView();
        this.et_searched_place = (EditText) findViewById(R.id.et_searched_place);
        this.bt_search_place = (ImageButton) findViewById(R.id.bt_search_place);
        this.bt_search_place.setEnabled(false);
        this.ib_remove_location = (ImageButton) findViewById(R.id.ib_remove_location);
        this.ib_remove_location.setEnabled(false);
        // A place picked earlier is placed back in the box, and both buttons are enabled because
        // the box is no longer empty.
        if (SendCydetoActivity.location_name != null && !SendCydetoActivity.location_name.isEmpty()) {
            this.ib_remove_location.setEnabled(true);
            this.bt_search_place.setEnabled(true);
            this.et_searched_place.setText(SendCydetoActivity.location_name);
        }

        // when the text box of location is empty the buttons are disabled
        et_searched_place.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence c, int start, int before, int count) {
                // enable the remove and search buttons only while there is text
                if (et_searched_place.getText().length() > 0) {
                    ib_remove_location.setEnabled(true);
                    bt_search_place.setEnabled(true);
                } else {
                    ib_remove_location.setEnabled(false);
                    bt_search_place.setEnabled(false);
                }

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {
            }
        });

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);


        location_manager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setSpeedAccuracy(Criteria.ACCURACY_HIGH);

        // The network provider is used for both the last known location and the updates requested
        // in onResume.
        provider = location_manager.NETWORK_PROVIDER;

        Location location = location_manager.getLastKnownLocation(provider);

        // With no cached location, nothing is fetched until the first update reaches
        // onLocationChanged.
        if (location != null) {
            System.out.println("Provider " + provider + " has been selected.");
            onLocationChanged(location);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        //Report activity start life cycle
        AnalyticTracking.getInstance().reportActivityStat(this, AnalyticTracking.ActivityStat.Start);
    }

    @Override
    protected void onStop() {
        super.onStop();
        //Report activity stop life cycle
        AnalyticTracking.getInstance().reportActivityStat(this, AnalyticTracking.ActivityStat.Stop);
    }


    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The caller must read the result with the same keys, including the "longtitude" spelling.
        PlacesResult obj = (PlacesResult) l.getItemAtPosition(position);
        Intent returnIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("location_name", obj.name);
        bundle.putDouble("latitude", obj.geometry.location.lat);
        bundle.putDouble("longtitude", obj.geometry.location.lng);
        SendCydetoActivity.location_name = obj.name; // static vairable to save

        // session the location selection (for second selection)
        returnIntent.putExtras(bundle);
        setResult(RESULT_OK, returnIntent);

        // The result was set above, so it goes back to the caller as this activity closes; the
        // slide animation replaces the default one.
        finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        hideKeyboard();

    }


    protected void onResume() {
        super.onResume();
        // Updates arrive at most every 400 ms and only after a move of at least 1 meter.
        this.location_manager.requestLocationUpdates(
                provider, 400, 1, this); // 400 -> 0.4 seconds
    }

    @Override
    protected void onPause() {
        super.onPause();
        location_manager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // The coordinates are stored before the first-time check, so later refresh or search calls
        // use the newest fix.
        latitude = location.getLatitude();
        longtitude = location.getLongitude();

        if (first_time_flag) { // enter this section only once
            first_time_flag = false;
            this.threadGetLocation();
        }
    }


    /**
     * Runs on the main thread through myHandler. A null response leaves the current list as it is,
     * but the loader is hidden either way.
     */
    class LocationRunnable implements Runnable {

        private LocationResponse response;

        public LocationRunnable(LocationResponse response) {
            this.response = response;
        }

        @Override
        public void run() {
            if (this.response != null) {

                PlacesResult[] locations = response.results;

                location_adapter = new LocationAdapter(LocationActivity.this,
                        R.layout.row_location_listview, locations);
                lv_locations.setAdapter(location_adapter);

            }
            dialog_loader.hideLoader();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {

        Toast.makeText(this, "Disabled provider " + provider,
                Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onProviderEnabled(String provider) {

        Toast.makeText(this, "Enabled new provider " + provider,
                Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }


    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // skip when no view has focus
        View view = getCurrentFocus();
        if (view != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }


    /**
     * Clears the shared selection, including both coordinates reset to 0, and empties the box,
     * which makes the text watcher disable both buttons again.
     */
    public void onRemoveLocation(View v) {
        SendCydetoActivity.location_name = null;
        SendCydetoActivity.latitude = SendCydetoActivity.longitude = 0;
        et_searched_place.setText("");

    }

    /**
     * Searches by the typed text around the current coordinates.
     */
    public void onSearch(View v) {
        this.nearby_or_search = false;
        this.threadGetLocation();

    }

    /**
     * Runs the nearby query again with the latest coordinates.
     */
    public void onRefresh(View v) {
        this.nearby_or_search = true;
        this.threadGetLocation();
    }

    public void onDirectionBack(View v) {
        this.finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    /* this method execute in different thread to compute the long wait for the server. */
    private void threadGetLocation() {
        // show loader until all data arrive from server
        dialog_loader.showLoader();

        // Server calls block, so they run on a new thread, one per call; the loader shown above
        // stays up until LocationRunnable hides it.
        final Thread thread = new Thread() {
            @Override
            public void run() {

                server = new GetNearbyPlacesServer();
                LocationResponse response = null;
                // Nearby mode asks for "establishment" places, and both queries pass "300" as
                // their last argument; the search reads the box text from this worker thread.
                if (nearby_or_search.equals(true)) {
                    response = server.getNearbyPlaces(String
                                    .valueOf(latitude),
                            String.valueOf(longtitude),
                            "establishment", "300");
                }
                if (nearby_or_search.equals(false)) {
                    response = server.getSearchPlaces(et_searched_place
                                    .getText().toString(), String
                                    .valueOf(latitude),
                            String.valueOf(longtitude), "300");
                }

                LocationRunnable locations = new LocationRunnable(response);
                // Posting returns to the main thread, where the adapter and list view may be
                // touched.
                myHandler.post(locations); //post the locations result
            }
        };
        thread.start();
    }

}

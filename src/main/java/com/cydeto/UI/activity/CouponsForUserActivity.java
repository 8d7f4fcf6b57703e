/*
 * Lists the current user's coupons in a grid and lets the user remove one. onCreate registers with
 * EventBus and posts a GetCouponsForUserEvent tagged with a per-user request key. Replies come
 * back through onEvent and are filtered by that key. onCreate also builds one CouponActionRequest
 * carrying the inherited user token and ID. OnCouponDelete reuses that request for each removal
 * sent to the server.
 */
package com.cydeto.UI.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.nhaarman.listviewanimations.itemmanipulation.OnDismissCallback;
import com.cydeto.R;
import com.cydeto.Server.Events.DataRecivedEvent;
import com.cydeto.Server.Events.GetCouponsForUserEvent;
import com.cydeto.Server.Recieve.CouponResponse;
import com.cydeto.Server.Recieve.CouponsForEntity;
import com.cydeto.Server.Recieve.DefaultResult;
import com.cydeto.Server.Send.CouponActionRequest;
import com.cydeto.Server.ServerAPI;
import com.cydeto.Utils.WhBaseActivity;
import com.cydeto.adapters.CouponsGridAdapter;

import de.greenrobot.event.EventBus;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CouponsForUserActivity extends WhBaseActivity implements AdapterView.OnItemClickListener, OnDismissCallback {
	private CouponsForEntity couponsData;
	private CouponsGridAdapter adapter;
	private GridView couponsGridView;
	/**
	 * This key is set in onCreate and compared with each DataRecivedEvent so that replies meant
	 * for other screens are ignored.
	 */
	private String requestKey;

	private CouponActionRequest deleteCouponRequest;

	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_coupons_for_user);

		couponsGridView = (GridView) findViewById(R.id.couponsGridView);
		couponsGridView.setOnItemClickListener(this);
		
		EventBus.getDefault().register(this);
		GetCouponsForUserEvent event = new GetCouponsForUserEvent();
		// The key is built from the inherited current user ID, so user "42" gives
		// "coupons_user_42". It is stored before the event is posted so that a quick reply can
		// already be matched.
		event.requestID = requestKey = "coupons_user_" + currentUserID;
		EventBus.getDefault().post(event);

		// One request object is built up front with token and user ID. Each delete only overwrites
		// CouponID before sending it.
		deleteCouponRequest =  new CouponActionRequest();
		deleteCouponRequest.Token = currentUserToken;
		deleteCouponRequest.UserID = currentUserID;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Registered in onCreate, so the coupons still arrive while another screen is on top.
		EventBus.getDefault().unregister(this);
	}

	public void onEvent(final DataRecivedEvent event) {
		// Only events carrying this screen's key get through, and the posted Runnable then runs on
		// the main thread.
		if (requestKey == event.requestID) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
				}
			});

		}
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.coupons_for_user, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

	@Override
	public void onDismiss(AbsListView listView, int[] reverseSortedPositions) {

	}

    /**
     * The coupon ID comes from the clicked view's tag, so the delete button in each grid cell must
     * carry its coupon's ID as a String tag.
     */
    public void OnCouponDelete(View view) {
        String couponId = (String) view.getTag();
        int couponIndex = -1;

        // The loop condition stops at the first match. A match at index 2 ends the loop with
        // couponIndex 2, and no match leaves it at -1.
        for (int i = 0; i < couponsData.Coupons.size() && couponIndex == -1; i++) {
            couponIndex = couponsData.Coupons.get(i).CouponID == couponId ? i : -1;
        }

        // When no coupon matches the tag, nothing is removed and no request is sent.
        if (couponIndex != -1) {
            final CouponResponse item = couponsData.Coupons.get(couponIndex);
            // The item leaves the grid before the server answers. The callbacks below do nothing,
            // so the item stays removed whatever the outcome.
            adapter.remove(item);
            adapter.notifyDataSetChanged();

            deleteCouponRequest.CouponID = item.CouponID;

            ServerAPI.getInstance().cydetoService.removeCouponFromUser(deleteCouponRequest, new Callback<DefaultResult>() {
                @Override
                public void success(DefaultResult defaultResult, Response response) {

                }

                @Override
                public void failure(RetrofitError error) {

                }
            });
        }
    }
}

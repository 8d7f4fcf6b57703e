/*
 * Shows the current user's coupons in an animated grid and lets the user remove them. onCreateView
 * registers the fragment on the default EventBus and posts a coupon request tagged with a per-user
 * key. onEvent picks out the DataRecivedEvent reply carrying that key, then fills the grid on the
 * UI thread or shows the empty state. It also stores the coupon count in preferences and tells
 * MainActivity. OnCouponDelete removes a coupon locally, asks the server to drop it, and stores
 * the new count the same way. onDestroyView unregisters, so each new view registers once.
 */
package com.cydeto.UI.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;

import com.nhaarman.listviewanimations.itemmanipulation.OnDismissCallback;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.SwipeDismissAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.AlphaInAnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.ScaleInAnimationAdapter;
import com.cydeto.R;
import com.cydeto.Server.Events.CouponCountChangedEvent;
import com.cydeto.Server.Events.DataRecivedEvent;
import com.cydeto.Server.Events.GetCouponsForUserEvent;
import com.cydeto.Server.Recieve.CouponResponse;
import com.cydeto.Server.Recieve.CouponsForEntity;
import com.cydeto.Server.Recieve.DefaultResult;
import com.cydeto.Server.Send.CouponActionRequest;
import com.cydeto.Server.ServerAPI;
import com.cydeto.UI.activity.MainActivity;
import com.cydeto.Utils.AnalyticTracking;
import com.cydeto.Utils.MenuCallback;
import com.cydeto.Utils.WhBaseFragment;
import com.cydeto.adapters.CouponsGridAdapter;

import de.greenrobot.event.EventBus;

import java.util.Collections;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * onCreateView reads "TITLE" from arguments without a null check, so arguments must be set. The
 * system recreates the fragment through the empty constructor; the menu callback is then the
 * hosting activity.
 */
public class CouponsForUserFragment extends WhBaseFragment implements OnDismissCallback {

    private MenuCallback menuCallback;

    public CouponsForUserFragment() {
    }

    public CouponsForUserFragment(MenuCallback menuCallback) {
        this.menuCallback = menuCallback;
    }

    private CouponsForEntity couponsData;

    private GridView couponsGridView;

    private CouponsGridAdapter adapter;

    /**
     * Keeps a reference to this fragment so the anonymous Runnable in onEvent can hand it to the
     * grid adapter and the swipe-dismiss adapter.
     */
    private CouponsForUserFragment fragment;

    private View view;

    private Context context;

    /**
     * Matches the posted request to its reply; it must be set before the post, because onEvent
     * calls equals on it.
     */
    private String requestKey;

    /**
     * Built once per view with the user's token and id; OnCouponDelete reuses it and changes only
     * the coupon id and origin on each removal.
     */
    private CouponActionRequest deleteCouponRequest;
    private String title;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        fragment = this;
        context = getActivity();
        // The cast throws if the hosting activity does not implement MenuCallback; onResume later
        // uses this field without a null check.
        if (menuCallback == null)
            menuCallback = (MenuCallback) context;
        view = inflater.inflate(R.layout.activity_coupons_for_user,container,false);
        couponsGridView = (GridView)view.findViewById(R.id.couponsGridView);

        try {
            // Registering the same subscriber twice makes EventBus throw; onDestroyView
            // unregisters, so a recreated view registers again.
            EventBus.getDefault().register(this);
        }
        catch (Exception e) {

        }

        GetCouponsForUserEvent event = new GetCouponsForUserEvent();
        // Example: a user id of 42 gives the key "coupons_user_42", stored both in the event and
        // in requestKey.
        requestKey = event.requestID = "coupons_user_" + currentUserID;
        EventBus.getDefault().post(event);

        deleteCouponRequest = new CouponActionRequest();
        deleteCouponRequest.Token = currentUserToken;
        deleteCouponRequest.UserID = currentUserID;

        title = getArguments().getString("TITLE");

        return view;
    }

    public void onEvent(DataRecivedEvent event) {

        // A reply from the cache carries an equal id, not the same String.
        if (requestKey.equals(event.requestID)) {
            // EventBus runs onEvent on the posting thread, so grid work is moved to the UI thread;
            // a detached fragment drops the reply.
            if (getActivity() == null) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        couponsData = (CouponsForEntity)event.data;
                        // A null payload, a null list and an empty list all lead to the empty
                        // state instead of the grid.
                        if (couponsData != null && couponsData.Coupons != null && couponsData.Coupons.size() > 0) {
                            // Sorts the coupons in their natural order before they are shown.
                            Collections.sort(couponsData.Coupons);
                            adapter = new CouponsGridAdapter(context,
                                    fragment,
                                    couponsData.Coupons);

                            adapter.setLimit(1);
                            // The adapters are nested from the inside out: swipe-dismiss, then
                            // fade-in, then scale-in. The outermost one is bound to the grid.
                            SwipeDismissAdapter swipeDismissAdapter = new SwipeDismissAdapter(adapter,fragment);
                            AlphaInAnimationAdapter alphaInAnimationAdapter = new AlphaInAnimationAdapter(swipeDismissAdapter);
                            ScaleInAnimationAdapter scaleInAnimationAdapter = new ScaleInAnimationAdapter(alphaInAnimationAdapter);

                            // The animation adapter must know its list view before it becomes the
                            // grid's adapter.
                            scaleInAnimationAdapter.setAbsListView(couponsGridView);
                            couponsGridView.setAdapter(scaleInAnimationAdapter);

                            adapter.notifyDataSetChanged();
                            swipeDismissAdapter.notifyDataSetChanged();
                            couponsGridView.setVisibility(View.VISIBLE);

                            saveNumberOfCoupons(couponsData.Coupons.size());
                        }
                        else
                            showEmptyState();
                    }
                    catch (Exception e) {
                        // A payload that is not a CouponsForEntity fails the cast here and leaves
                        // the grid unchanged.
                        e.printStackTrace();
                    }
                }
            });
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView, so a recreated view can register again.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticTracking.getInstance().sendFragmentScreen(getActivity(), "Coupon For User Fragment");
    }

    @Override
    public void onStop() {
        super.onStop();
        AnalyticTracking.getInstance().endFragmentScreen();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (title != null && title.length() > 0)
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
        menuCallback.changeSelected(R.id.drawer_coupons);
    }

    private void showEmptyState() {
        view.findViewById(R.id.ivNoCoupons).setVisibility(View.VISIBLE);
        view.findViewById(R.id.tvNoCoupons).setVisibility(View.VISIBLE);
        couponsGridView.setVisibility(View.GONE);
    }

    private void saveNumberOfCoupons(int count) {
        // Stores the count under "numOfCoupons" in the private "com.cydeto" preferences. It then
        // calls MainActivity.onEvent directly; the context must be a MainActivity or the cast
        // throws.
        getActivity().getSharedPreferences("com.cydeto",Context.MODE_PRIVATE).edit().putInt("numOfCoupons",count).apply();
        ((MainActivity)context).onEvent(new CouponCountChangedEvent());
    }

    /**
     * The coupon is removed from the grid before the server call, and the server reply, success or
     * failure, does not change the list.
     */
    public void OnCouponDelete(CouponResponse response) {
        adapter.remove(response);
        adapter.notifyDataSetChanged();

        // update the server
        deleteCouponRequest.CouponID = response.CouponID;
        deleteCouponRequest.OriginUrL = "android_user_app://Coupon";
        ServerAPI.getInstance().cydetoService.removeCouponFromUser(deleteCouponRequest,new Callback<DefaultResult>() {
            @Override
            public void success(DefaultResult defaultResult, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });

        // Example: with three coupons shown, one removal saves 2; removing the last one saves 0
        // and shows the empty state.
        int numberOfCoupons = adapter.getCount();

        saveNumberOfCoupons(numberOfCoupons);

        if (numberOfCoupons == 0)
            showEmptyState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here with no action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDismiss(AbsListView absListView, int[] ints) {

    }
}

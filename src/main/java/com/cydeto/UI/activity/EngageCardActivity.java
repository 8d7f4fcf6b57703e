/*
 * onCreate reads the cydeto ID, creator, user name, images and selected frame from the intent,
 * wires the click listeners and posts a GetCouponsForCydetoEvent. onEvent takes the matching
 * reply, builds the pager adapter, selects the first page and then jumps to the coupon whose frame
 * matches the intent's frame. The page-change listener keeps currentPos and the code text in step
 * with the visible page. Clicks on the activity's views and on each page's share and save buttons
 * all go to onClick, which reads the coupon at currentPos. OnCouponSave toggles the saved state,
 * calls the server and updates a saved-coupon counter in preferences.
 */
package com.cydeto.UI.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.cydeto.R;
import com.cydeto.Server.Events.DataRecivedEvent;
import com.cydeto.Server.Events.GetCouponsForCydetoEvent;
import com.cydeto.Server.Recieve.CouponResponse;
import com.cydeto.Server.Recieve.CouponsForEntity;
import com.cydeto.Server.Recieve.DefaultResult;
import com.cydeto.Server.Recieve.Cydeto.Creator;
import com.cydeto.Server.Send.CouponActionRequest;
import com.cydeto.Server.ServerAPI;
import com.cydeto.Utils.CircleTransform;
import com.cydeto.Utils.CouponActions;
import com.cydeto.Utils.DateTimeParse;
import com.cydeto.Utils.FillUserHeader;
import com.cydeto.Utils.WhBaseActivity;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Pager of the coupons for one cydeto, with the creator header, fine print, terms and privacy
 * links, and per-coupon engage, save and share buttons.
 */
public class EngageCardActivity extends WhBaseActivity implements View.OnClickListener {

	/**
	 * Extra keys read in onCreate. K_CREATOR_ID holds a serialized Creator object, not an ID
	 * string.
	 */
	public static final String K_CYDETO_EXTRA = "cydeto_extra";
	public static final String K_COVER_IMAGE_EXTRA = "cover_image_extra";
	public static final String K_USER_IMAGE_EXTRA = "user_image_extra";
	public static final String K_USER_NAME_EXTRA = "User_name_exstra";
	public static final String K_CREATOR_ID = "creator_id";
	public static final String K_FRAME_EXTRA = "frame_extra";


	private ViewPager viewPager;
	private CouponsForEntity couponsData;
	private CouponPagerAdapter adapter;
	private TextView businessName;
	private TextView codeText;
	private TextView termAndCont;
	private TextView finePrint;
	private ImageView businessImage;
	private Button engageButton;
	private Button saveButton;
	private String cydetoID;
	private String userCoverPicUrl;
	private String userName;
	private String userProfilePicUrl;
	private String selectedFrameID;
	private TextView whPrivacy;
	private  Context mContext;
	private Toolbar toolBar;
	private Creator creator;

	private String dataRequestId;
	private SharedPreferences prefs;
	/**
	 * This one callback is shared by the save and the remove calls in OnCouponSave. Both of its
	 * methods are empty, so the server's answer never changes the screen.
	 */
	private Callback<DefaultResult> actionCallback;

	private TextView tvSavedMessage;
	private int colorSaved;
	/**
	 * currentPos is written only by the page-change listener and read by onClick to find the
	 * coupon the user is looking at.
	 */
	private int currentPos;
	private ViewPager.OnPageChangeListener pageChangeListener;
	private ImageView ivBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_engage_card);
		mContext = this;

		toolBar = (Toolbar)findViewById(R.id.toolbarAnim);
		viewPager = (ViewPager) findViewById(R.id.engage_pager);
		businessName = (TextView) findViewById(R.id.business_name);
		engageButton = (Button) findViewById(R.id.engage_button);
		codeText = (TextView) findViewById(R.id.code_textView);
		finePrint = (TextView) findViewById(R.id.fine_print);
		businessImage = (ImageView) findViewById(R.id.business_image);
		tvSavedMessage = (TextView) findViewById(R.id.savedTextView);
		ivBack = (ImageView)findViewById(R.id.ib_back);
		saveButton = (Button) findViewById(R.id.saveEngagement);
		termAndCont = (TextView) findViewById(R.id.term_and_cond);
		whPrivacy = (TextView) findViewById(R.id.whPrivacy);

		colorSaved = getResources().getColor(R.color.new_following);
		// This is the same preferences file that FollowActivity reads for the user's token and ID.
		// OnCouponSave keeps its "numOfCoupons" counter here.
		prefs = getSharedPreferences("com.cydeto", Context.MODE_PRIVATE);
		finePrint.setOnClickListener(this);
		engageButton.setOnClickListener(this);
		ivBack.setOnClickListener(this);
		toolBar.setOnClickListener(this);
		whPrivacy.setOnClickListener(this);
		termAndCont.setOnClickListener(this);

		Bundle bundle = getIntent().getExtras();
		userCoverPicUrl = bundle.getString(K_COVER_IMAGE_EXTRA);
		cydetoID = bundle.getString(K_CYDETO_EXTRA);
		userProfilePicUrl = bundle.getString(K_USER_IMAGE_EXTRA);
		selectedFrameID = bundle.getString(K_FRAME_EXTRA);
		userName = bundle.getString(K_USER_NAME_EXTRA);
		// creator is used later for the fine-print title and the toolbar profile link, so those
		// clicks need this extra to be present.
		creator = (Creator) bundle.getSerializable(K_CREATOR_ID);

		actionCallback = new Callback<DefaultResult>() {
			@Override
			public void success(DefaultResult defaultResult, Response response) {

			}

			@Override
			public void failure(RetrofitError error) {

			}
		};

		pageChangeListener = new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Before the coupons arrive couponsData is null, and the caught exception leaves
				// the code text unchanged while currentPos is still updated below.
				try {
					CouponResponse item = couponsData.Coupons.get(position);
					codeText.setText(item.Code);
					// Only call-to-action type 0 relabels the button. Any other type keeps
					// whatever label the button already has.
					if ( item.CallToActionType ==0 )
						engageButton.setText("REDEEM NOW");
				}catch (Exception e){


				}

				currentPos = position;
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}};
		viewPager.addOnPageChangeListener(pageChangeListener);

		// The creator avatar is drawn as a circle, with the placeholder shown until the image
		// loads.
		picasso.load(userProfilePicUrl).placeholder(R.drawable.user_avatar).transform(new CircleTransform()).into(businessImage);
		businessName.setText("@"+userName);

		EventBus.getDefault().register(this);
		GetCouponsForCydetoEvent event = new GetCouponsForCydetoEvent();
		event.cydetoID = cydetoID;
		// For example, cydeto "7" gives request ID "coupons_7". onEvent matches replies against
		// it.
		event.requestID = dataRequestId = "coupons_" + cydetoID;
		EventBus.getDefault().post(event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Registered in onCreate, so the coupons still arrive while another screen is on top.
		EventBus.getDefault().unregister(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_engage_card, menu);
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
	public void onClick(View v) {

		// Until a coupon is shown, the engage button and the fine print do nothing.
		CouponResponse coupon = couponsData == null || currentPos >= couponsData.Coupons.size() ? null : couponsData.Coupons.get(currentPos);

		switch (v.getId()) {


			// The engage button copies the current coupon's code and opens its URL, and only does
			// so once a coupon exists at currentPos.
			case R.id.engage_button:
				if (coupon != null)
					CouponActions.copyCodeAndOpenCouponURL(this, coupon);
				break;
			case R.id.saveEngagement:
				OnCouponSave(v);
				break;
			case R.id.shareEngagement:
				// The share button lives on a pager page, so it can only be clicked after the
				// coupons have loaded.
				CouponActions.getInstance().showDialogAndShare(mContext, couponsData.Coupons.get(currentPos));
				break;
			case R.id.fine_print:
				if (coupon == null)
					break;
				// A non-empty FinePrintsUrl sends the URL with the flag true. Null or "" sends the
				// FinePrints text with the flag false.
				Boolean coupinTypeFinePrint = !((coupon.FinePrintsUrl == null) || coupon.FinePrintsUrl.isEmpty());
				CouponActions.showCouponExtraContent(this, coupinTypeFinePrint,
						coupinTypeFinePrint ? coupon.FinePrintsUrl : coupon.FinePrints,
						creator.FullName, "Fine Print");
				break;

			case R.id.ib_back:
				finish();
				break;
			case R.id.toolbarAnim:
				// The toolbar opens the creator's profile, passing the creator's UserID under the
				// "UserID" extra.
				Intent userIntent = new Intent(mContext,UserActivity.class);
				new FillUserHeader(creator);

				userIntent.putExtra("UserID",creator.UserID);
				mContext.startActivity(userIntent);
				break;

			case R.id.term_and_cond:
				// The terms and privacy links pass fixed URLs from string resources with the web
				// flag set, and the creator's name is used as the title.
				CouponActions.showCouponExtraContent(mContext, true, mContext.getString(R.string.url_tandcond), creator.FullName, "Cydeto Term&Cond");
				break;

			case R.id.whPrivacy:
				CouponActions.showCouponExtraContent(mContext, true, mContext.getString(R.string.url_whprivacy), creator.FullName, "Cydeto Privacy");
				break;


		}
	}


	/**
	 * Builds one page per coupon from a list owned by the response object, so the pager shows that
	 * list's current contents.
	 */
	private class CouponPagerAdapter extends PagerAdapter {
		private Context mContext;
		private ArrayList<CouponResponse> mCoupons;

		public CouponPagerAdapter(ArrayList<CouponResponse> coupons, Context mContext) {
			mCoupons = coupons;
			this.mContext = mContext;
		}

		@Override
		public int getCount() {
			// With a null list the pager shows no pages instead of failing.
			return mCoupons == null ? 0 : mCoupons.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key, so identity comparison is
			// enough here.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The page is inflated without a parent and then added to the container by hand before
			// it is returned.
			View itemView = LayoutInflater.from(mContext).inflate(R.layout.fragment_engage_card, null);
			CouponResponse coupon = mCoupons.get(position);

			// The expiry date is reformatted by DateTimeParse and shown after "Valid until". The
			// offer text is upper-cased.
			String couponDateExp = DateTimeParse.getDateFromString(coupon.ExpirationDate);
			((TextView) itemView.findViewById(R.id.offreTextView)).setText(coupon.Offer.toUpperCase());
			((TextView) itemView.findViewById(R.id.validTextView)).setText("Valid until "+ couponDateExp);
			((TextView) itemView.findViewById(R.id.descriptiontextView)).setText(coupon.Description);

			ImageView couponImageView = (ImageView) itemView.findViewById(R.id.couponImageView);

			picasso.load(coupon.CdnSmallCouponImageUrl).into(couponImageView);

			Button shareButton = (Button) itemView.findViewById(R.id.shareEngagement);
			Button saveButton = (Button) itemView.findViewById(R.id.saveEngagement);
			try {
				// Only saved coupons get the saved drawable here. Unsaved ones keep the layout's
				// default icon.
				if (coupon.IsSavedByUser)
					saveButton.setCompoundDrawablesWithIntrinsicBounds(null, ResourcesCompat.getDrawable(getResources(), R.drawable.engage_card_save_selector, null), null, null);

			}catch (Exception e)
			{  e.printStackTrace(); }

			// mContext is this activity, so page clicks reach onClick, which routes saveEngagement
			// to OnCouponSave and shareEngagement to the share dialog.
			shareButton.setOnClickListener((View.OnClickListener) mContext);
			saveButton.setOnClickListener((View.OnClickListener) mContext);
			container.addView(itemView);
			return itemView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		}
	}

	public void onEvent(final DataRecivedEvent event) {
		// A reply from the cache carries an equal id, not the same String. A failed fetch (null)
		// leaves the screen as it is.
		if (dataRequestId.equals(event.requestID) && event.data != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					couponsData = (CouponsForEntity) event.data;
					adapter = new CouponPagerAdapter(couponsData.Coupons,mContext);
					viewPager.setAdapter(adapter);
					// An offscreen limit equal to the coupon count lets the pager keep every page
					// alive. Pages are then never rebuilt, and a save icon changed by OnCouponSave
					// stays on its page.
					viewPager.setOffscreenPageLimit(couponsData.Coupons.size());
					viewPager.setVisibility(View.VISIBLE);
					// This call is made directly so the code text, button label and currentPos
					// match the page shown first, before any swipe.
					pageChangeListener.onPageSelected(viewPager.getCurrentItem());

					// Jump to the coupon that belongs to the selected frame
					if (couponsData != null && couponsData.Coupons != null) {
						int couponIndex = -1;
						for (int i = 0; i < couponsData.Coupons.size() && couponIndex == -1; i++) {
							// The comparison ignores case, so FrameID "AB" matches selectedFrameID
							// "ab". The loop stops at the first match.
							couponIndex = couponsData.Coupons.get(i).FrameID.compareToIgnoreCase(selectedFrameID) == 0 ? i : -1;
						}

						if (couponIndex != -1) {
							// The smooth jump fires onPageSelected again, which moves currentPos
							// and the code text to the matched coupon.
							viewPager.setCurrentItem(couponIndex, true);
						}
					}



				}
			});

		}
	}


	/**
	 * Toggles the saved state of the coupon on the visible page. Saving calls saveCouponFromUser,
	 * raises the stored counter and slides in the saved message. Unsaving calls
	 * removeCouponFromUser and lowers the counter. The icon of the clicked button follows the new
	 * state.
	 */
	public void OnCouponSave(View view) {
		// This reads the pager's current item directly instead of currentPos. The two agree once
		// the listener has run for the visible page.
		int pos = viewPager.getCurrentItem();
		final CouponResponse coupon = couponsData.Coupons.get(pos);

		// The flag flips locally before the request is sent, and the branch below follows the new
		// value.
		coupon.IsSavedByUser = !coupon.IsSavedByUser;

		final CouponActionRequest CouponActionRequest = new CouponActionRequest();
		CouponActionRequest.CouponID = coupon.CouponID;
		CouponActionRequest.Token = currentUserToken;
		CouponActionRequest.UserID = currentUserID;

		CouponActionRequest.OriginUrL = "android_user_app://Coupon";
		// The clicked button is the save button of the current page, not the one found in
		// onCreate, so the icon change lands on the page the user tapped.
		saveButton = (Button)view;


		// The counter defaults to 0 when unset. Saving with 2 stored writes 3, and unsaving with 2
		// stored writes 1.
		int savedCoupons = prefs.getInt("numOfCoupons", 0);

		if (coupon.IsSavedByUser) {
			ServerAPI.getInstance().cydetoService.saveCouponFromUser(CouponActionRequest, actionCallback);
			prefs.edit().putInt("numOfCoupons",++savedCoupons).apply();

			// The message starts one view-height above its place and fully transparent, then
			// slides down to its place and fades to 0.9 alpha over 300 ms.
			float messageY = -1 * (tvSavedMessage.getHeight() * 1F);
			ViewHelper.setY(tvSavedMessage, messageY);
			ViewHelper.setAlpha(tvSavedMessage, 0f);
			ViewPropertyAnimator.animate(tvSavedMessage).translationY(0).alpha(0.9F).setDuration(300).start();
			tvSavedMessage.setVisibility(View.VISIBLE);
			// The message is hidden 3000 ms later, whether or not the animation has ended.
			tvSavedMessage.postDelayed(new Runnable() {
				@Override
				public void run() {

					tvSavedMessage.setVisibility(View.INVISIBLE);
				}
			}, 3000);

			try {
				saveButton.setCompoundDrawablesWithIntrinsicBounds(null, ResourcesCompat.getDrawable(getResources(), R.drawable.engage_card_save_selector, null), null, null);
			} catch (Exception e) {
				e.printStackTrace();
			}


		} else {
			ServerAPI.getInstance().cydetoService.removeCouponFromUser(CouponActionRequest, actionCallback);
			prefs.edit().putInt("numOfCoupons",--savedCoupons).apply();
			try {
				saveButton.setCompoundDrawablesWithIntrinsicBounds(null, ResourcesCompat.getDrawable(getResources(), R.drawable.engage_card_unsaved_selector, null), null, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}




	}



}

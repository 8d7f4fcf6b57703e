/*
 * Binds a list of coupons to expandable cards. getTitleView fills each card header with the
 * creator's circular avatar, "@" name and offer, and remembers that header's indicator image.
 * getContentView fills the body with the image, description, code, validity and buttons, and wires
 * their clicks to the fragment or to CouponActions. The constructor registers the adapter as its
 * own expand/collapse listener, so onItemExpanded and onItemCollapsed look up the remembered
 * indicator by position and rotate it.
 */
package com.cydeto.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nhaarman.listviewanimations.itemmanipulation.ExpandCollapseListener;
import com.nhaarman.listviewanimations.itemmanipulation.ExpandableListItemAdapter;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.cydeto.Constant;
import com.cydeto.R;
import com.cydeto.Server.Recieve.CouponResponse;
import com.cydeto.UI.fragments.CouponsForUserFragment;
import com.cydeto.Utils.ApplicationHolder;
import com.cydeto.Utils.CircleTransform;
import com.cydeto.Utils.CouponActions;
import com.cydeto.Utils.DateTimeParse;
import com.cydeto.Utils.RoundCornerTransform;

import java.util.List;

/**
 * Coupon Grid adapter.
 */
public class CouponsGridAdapter extends ExpandableListItemAdapter<CouponResponse> implements ExpandCollapseListener {
    /**
     * The same list handed to the superclass; getCount and both bind methods read items from it by
     * position.
     */
    private List<CouponResponse> coupons;
    private LayoutInflater inflater;
    private Picasso picasso;
    /**
     * Built once in the constructor from the app font colour with width 2, and reused for every
     * avatar load.
     */
    private Transformation circleTransform;
    private Transformation roundTransform;
    private Context mContext;
    /**
     * Receives OnCouponDelete when a card's delete button is clicked.
     */
    private CouponsForUserFragment fragment;
    /**
     * Written by getTitleView and read by the expand/collapse callbacks, both indexed by list
     * position.
     */
    private ImageView[] indicators;
    private View[] views;

    /**
     * Creates the adapter.
     *
     * @param context the Context
     * @param fragment the fragment that handles coupon deletion
     * @param coupons the List of CouponResponse items to display
     */
    public CouponsGridAdapter(Context context, CouponsForUserFragment fragment, List<CouponResponse> coupons) {
        // Passes the card layout and the ids of its title and content containers, so each bind
        // method gets that container as parent.
        super(context, R.layout.engage_expandable_card, R.id.couponCardTitle, R.id.couponCardContent, coupons);
        this.fragment = fragment;
        this.coupons = coupons;
        this.inflater = LayoutInflater.from(context);
        // The cast needs the application object to be an ApplicationHolder, otherwise it throws
        // ClassCastException; all loads share its Picasso instance.
        this.picasso = ((ApplicationHolder) context.getApplicationContext()).picasso;
        int color = context.getResources().getColor(R.color.new_font_cydeto);
        this.circleTransform = new CircleTransform(color, 2);
        this.roundTransform = new RoundCornerTransform(30, 10);
        mContext = context;
        // Both arrays have a slot per coupon, indexed by list position.
        indicators=new ImageView[getCount()];
        views =new View[getCount()];
        // Without this registration onItemExpanded and onItemCollapsed would never be called.
        setExpandCollapseListener(this);
    }

    /**
     * The view holder.
     */
    public static class ViewHolder {
        public TextView tv_user_name;
        public TextView tv_offer;
        public ImageView iv_profile_image;
        public ImageView iv_coupon_image;
        public ImageButton ib_delete;
        public Button ib_share;
        public TextView tv_description;
        public TextView tv_coupon_code;
        public TextView tv_validity;
        public Button ib_action;
        public TextView tv_fine_print;
        public TextView tv_termAndCond;
        public TextView tv_whPrivacy;
        public LinearLayout ll_main_layout;
        public ImageView iv_expandable_indicator;
    }

    @Override
    public int getCount() {
        // A null list counts as zero items.
        return coupons != null ? coupons.size() : 0;
    }


    @Override
    public View getTitleView(final int position, View convertView, ViewGroup parent) {
        // The title container itself is bound; convertView is not used, and the holder is cached
        // on the container's tag.
        View view = parent;


        ViewHolder viewHolder = (ViewHolder) view.getTag();

        if (viewHolder == null) {
            viewHolder = new ViewHolder();
            viewHolder.tv_user_name = (TextView) view.findViewById(R.id.userNameTextView);
            viewHolder.tv_offer = (TextView) view.findViewById(R.id.offerTextView);
            viewHolder.iv_profile_image = (ImageView) view.findViewById(R.id.profileImageView);
            viewHolder.iv_expandable_indicator=(ImageView) view.findViewById(R.id.expandable_indicator);
            view.setTag(viewHolder);
        }

        CouponResponse couponResponse = coupons.get(position);

        // The small profile picture shows the contacts avatar until it loads, then is cropped to a
        // circle.
        picasso.load(couponResponse.Creator.GetProfilePicUrl(Constant.ImageSize.small)).placeholder(R.drawable.contacts_avatar).transform(circleTransform).into(viewHolder.iv_profile_image);

        viewHolder.tv_user_name.setText("@" + couponResponse.Creator.FullName);
        viewHolder.tv_offer.setText(couponResponse.Offer);

        // remember the indicator so it can be rotated on expand/collapse
        try{
            // Position 0 is stored only while its slot is empty; every other position is
            // overwritten on each bind with the indicator of the header just bound.
            if(0!=position || null==indicators[position]) {
                indicators[position]=viewHolder.iv_expandable_indicator;
            }
        }
        catch (Exception e){

        }


        // Only the header subview is returned, not the whole container.
        return view.findViewById(R.id.couponCardTitleView);
    }

      public void executeAnimation(int position) {
          Animation RotateAnimation = AnimationUtils.loadAnimation(mContext,R.anim.rotation);
      }


    @Override
    public View getContentView(final int position, View convertView, ViewGroup parent) {
        // A recycled convertView is reused when given; otherwise the content container passed as
        // parent is filled.
        View view = convertView == null ? parent : convertView;


        // A keyed tag is separate from the plain tag, so storing the position here leaves the
        // holder read on the next line untouched.
        view.setTag(R.id.TAG_COUPON_ITEM, position);
        if (view == null) {
            Log.d("message", "test");
        }

        ViewHolder viewHolder = (ViewHolder) view.getTag();
        if (viewHolder == null) {
            viewHolder = new ViewHolder();
            viewHolder.tv_validity = (TextView) view.findViewById(R.id.validTextView);
            viewHolder.tv_description = (TextView) view.findViewById(R.id.descriptiontextView);
            viewHolder.iv_coupon_image = (ImageView) view.findViewById(R.id.couponImageView);
            viewHolder.ib_delete = (ImageButton) view.findViewById(R.id.couponSaveButton);
            viewHolder.ib_share = (Button) view.findViewById(R.id.couponShareButton);
            viewHolder.tv_coupon_code = (TextView) view.findViewById(R.id.codeTextViewEngage);
            viewHolder.ib_action = (Button) view.findViewById(R.id.engage_button);
            viewHolder.tv_fine_print = (TextView) view.findViewById(R.id.fine_print);
            viewHolder.ll_main_layout = (LinearLayout) view.findViewById(R.id.expandable_card_main);
            viewHolder.tv_termAndCond = (TextView) view.findViewById(R.id.term_and_cond);
            viewHolder.tv_whPrivacy = (TextView) view.findViewById(R.id.whPrivacy);
            // The root view is stored under the same position index as indicators.
            views[position] = view.getRootView();
            view.setTag(viewHolder);
        }

            // Each bind captures this position's coupon, which the click listener below closes
            // over.
            final CouponResponse couponResponse = coupons.get(position);
            // Any non-zero CallToActionType hides the action button. INVISIBLE still reserves its
            // space in the layout. Only type 0 gets the "REDEEM NOW" label, and the button shown
            // again in a row that held another coupon.
            if (0 != couponResponse.CallToActionType) {

                viewHolder.ib_action.setVisibility(View.INVISIBLE);

            } else {
                viewHolder.ib_action.setText("REDEEM NOW");
                viewHolder.ib_action.setVisibility(View.VISIBLE);
            }

            // One listener serves all six clickable views and picks the action by view id.
            // Rebinding a recycled view replaces it, so clicks always act on the coupon bound
            // last.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                        case R.id.couponSaveButton:
                            // Deletion is handed to the owning fragment; the adapter does not
                            // remove the item itself.
                            fragment.OnCouponDelete(couponResponse);
                            break;


                        case R.id.couponShareButton:
                            // Sharing goes through the CouponActions singleton, with the context
                            // and coupon.
                            CouponActions.getInstance().showDialogAndShare(mContext, couponResponse);
                            break;
                        case R.id.engage_button:
                            // The redeem button passes the coupon to
                            // CouponActions.copyCodeAndOpenCouponURL.
                            CouponActions.copyCodeAndOpenCouponURL(mContext, couponResponse);
                            break;


                        case R.id.fine_print:
                            Boolean isUrl = true;
                            // A non-empty FinePrintsUrl is opened as a URL. Otherwise the
                            // FinePrints text itself is shown.
                            isUrl = (null == couponResponse.FinePrintsUrl || couponResponse.FinePrintsUrl.isEmpty()) ? false : true;

                            CouponActions.showCouponExtraContent(mContext, isUrl, isUrl ? couponResponse.FinePrintsUrl : couponResponse.FinePrints, couponResponse.Creator.FullName, "Fine Print");
                            break;
                        case R.id.term_and_cond:
                            // Terms and privacy both open fixed URLs from string resources, titled
                            // with the creator's name like the fine print.
                            CouponActions.showCouponExtraContent(mContext, true, mContext.getString(R.string.url_tandcond), couponResponse.Creator.FullName, "Cydeto Term&Cond");
                            break;
                        case R.id.whPrivacy:
                            CouponActions.showCouponExtraContent(mContext, true, mContext.getString(R.string.url_whprivacy), couponResponse.Creator.FullName, "Cydeto Privacy");
                            break;
                    }
                }
            };

            viewHolder.ib_delete.setOnClickListener(onClickListener);
            viewHolder.ib_share.setOnClickListener(onClickListener);
            viewHolder.ib_action.setOnClickListener(onClickListener);
            viewHolder.tv_fine_print.setOnClickListener(onClickListener);
            viewHolder.tv_termAndCond.setOnClickListener(onClickListener);
            viewHolder.tv_whPrivacy.setOnClickListener(onClickListener);


            // ExpirationDate is reformatted by DateTimeParse for display below.
            String format = DateTimeParse.getDateFromString(couponResponse.ExpirationDate);

            // The coupon image has no placeholder, so a recycled view may show the previous image
            // until the new one loads.
            picasso.load(couponResponse.CdnSmallCouponImageUrl).into(viewHolder.iv_coupon_image);
            viewHolder.tv_description.setText(couponResponse.Description);

            //setting the coupon code.
            if (null != couponResponse.Code) {
                viewHolder.tv_coupon_code.setText(couponResponse.Code);
            } else {
                viewHolder.tv_coupon_code.setText("");
            }

            viewHolder.tv_validity.setText("Valid until " + format);

            // When the container passed as parent was filled, only its content subview is
            // returned; a recycled convertView is returned whole.
            return view == parent ? view.findViewById(R.id.couponCardContentView) : view;

        }


    /**
     * Plays rotation_down on the header indicator remembered for this position.
     */
    @Override
    public void onItemExpanded(int position) {
        // If no indicator was remembered for this position (null slot), the exception is printed
        // and the item expands without rotating.
        try{
            Animation rotate = AnimationUtils.loadAnimation(mContext, R.anim.rotation_down);
            indicators[position].startAnimation(rotate);
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Counterpart of onItemExpanded: plays rotation_up, and a missing indicator is handled the
     * same way.
     */
    @Override
    public void onItemCollapsed(int position) {
        try {
            Animation rotate = AnimationUtils.loadAnimation(mContext, R.anim.rotation_up);
            indicators[position].startAnimation(rotate);

        }catch(Exception e)
        {
            e.printStackTrace();
        }

    }
}

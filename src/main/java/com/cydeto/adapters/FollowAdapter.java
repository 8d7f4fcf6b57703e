/*
 * Lists users, each with a follow button whose image follows the relationship status. getView
 * reuses rows through ViewHolder and calls setDataToTheViews to fill names and avatar and attach
 * clicks. Tapping the avatar or a name opens UserActivity for that user. Tapping the button
 * changes the local status at once and sends the matching action from a background thread. The
 * reply is posted back through myHandler to FollowRunnable. The status and retries fields are
 * shared by every row and request.
 */
package com.cydeto.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.cydeto.Constant;
import com.cydeto.R;
import com.cydeto.Server.Recieve.StatusBetweenUsersResult;
import com.cydeto.Server.Recieve.UserBasicInfo;
import com.cydeto.Server.Send.PerformActionOnUserObj;
import com.cydeto.Server.ServerAPI;
import com.cydeto.UI.activity.InputActivity;
import com.cydeto.UI.activity.UserActivity;
import com.cydeto.Utils.ApplicationHolder;
import com.cydeto.Utils.CircleTransform;
import com.cydeto.Utils.FillUserHeader;

import java.util.ArrayList;

public class FollowAdapter extends ArrayAdapter<UserBasicInfo>
{
	private final Context context;
	private final ArrayList<UserBasicInfo> follow_array;
	/**
	 * The "com.cydeto" preferences supply the logged-in UserID and Token, read as empty strings
	 * when absent.
	 */
	private SharedPreferences shared_preferences;
	int layoutResourceId;
	/**
	 * Written by the worker thread in threadSendFollowRequest and read by FollowRunnable on the
	 * handler thread. One field holds the latest reply for all requests.
	 */
	private StatusBetweenUsersResult status;
	private PerformActionOnUserObj perform_action_on_user;
	/**
	 * The no-argument Handler binds to the looper of the thread that built the adapter, so that
	 * thread needs a Looper.
	 */
	final Handler myHandler = new Handler();
	private ApplicationHolder application;
	/**
	 * A single counter for all requests, reset to 0 after a reply or after the last failed try.
	 */
	private int retries;
	
	
	public FollowAdapter(Context context, int layout_resource_id, ArrayList<UserBasicInfo> follow_items)
	{
		super(context, layout_resource_id, follow_items);
		this.layoutResourceId = layout_resource_id;
		this.context = context;
		this.follow_array = follow_items;
	    this.shared_preferences = context.getSharedPreferences("com.cydeto", Context.MODE_PRIVATE);
		this.application = (ApplicationHolder)context.getApplicationContext();
	}
	
	public static class ViewHolder
    {
		public ImageButton bt_user_follow;
		public ImageView iv_follow_picture;
		public TextView tv_follow_full_name;
		public TextView tv_follow_user_name;
		
    }
	
	@Override public View getView(final int position, View convertView, ViewGroup parent)
    {
	    View row = convertView;
	    ViewHolder mViewHolder = null;
	    
	    if (row == null)
	    {
	        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        // Inflated with no parent, so layout params from the row's root are not applied
	        // against the list.
	        row = inflater.inflate(layoutResourceId, null);
	        mViewHolder = new ViewHolder();
	        mViewHolder.bt_user_follow = (ImageButton)row.findViewById(R.id.bt_follow_action);
	        mViewHolder.tv_follow_full_name = (TextView)row.findViewById(R.id.tv_follow_full_name);
	        mViewHolder.tv_follow_user_name = (TextView)row.findViewById(R.id.tv_follow_user_name);
	        mViewHolder.iv_follow_picture = (ImageView)row.findViewById(R.id.iv_follow_picture);
	        row.setTag(mViewHolder);
	    }
	    else
	    {
	        mViewHolder = (ViewHolder)row.getTag();
	    }
	    
	    // Any exception while binding is swallowed and the row is returned as it stands, possibly
	    // still showing older data.
	    try { setDataToTheViews(mViewHolder, position); } catch(Exception e) {}
	    
	    return row;
	}
	
	private void clickOnUser(int position)
	{
		/* if the logged in user is the same as the clicked user - don't let him go inside */
		if(shared_preferences.getString("com.cydeto.UserID", "").equals(follow_array.get(position).UserID))
		{
			/* in user's activity, clicked on his own user - don't do anything */
		}
		else
		{
			// UserActivity receives the clicked user's id under the "UserID" extra.
			Intent intent = new Intent(context, UserActivity.class);
			intent.putExtra("UserID", follow_array.get(position).UserID);
			
			// FillUserHeader is built with the clicked user's info before the activity starts; the
			// object itself is not kept.
			new FillUserHeader(follow_array.get(position));

			// The transition call right after casts the context to Activity, so the adapter must
			// be built with an Activity context.
			context.startActivity(intent);
			((Activity) context).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
	}
	
	private void setDataToTheViews(ViewHolder mViewHolder, final int position)
	{
		/* texts */
		UserBasicInfo current_user_basic_info = follow_array.get(position);
		mViewHolder.tv_follow_full_name.setText(current_user_basic_info.FullName);
		mViewHolder.tv_follow_user_name.setText("@" + current_user_basic_info.UserName);
		// The button image is set from the stored status ordinal; see setFollowButtonStatus for
		// the mapping.
		setFollowButtonStatus(current_user_basic_info.StatusBetweenUsers, mViewHolder.bt_user_follow);
		
		/* picture */
		mViewHolder.iv_follow_picture.setImageBitmap(null);
		// The image is cleared first so a reused row never shows the previous user's picture.
		// Without a URL the contacts avatar is shown instead of loading.
		if(current_user_basic_info.SmallProfilePictureUrl != null)
		{
			int COLOR_APP_FONT = context.getResources().getColor(R.color.new_font_cydeto);
			// A new CircleTransform is made on every bind, with the app font colour and width 2.
			CircleTransform circleTransform = new CircleTransform(COLOR_APP_FONT,2);
			Picasso.with(context).load(current_user_basic_info.SmallProfilePictureUrl).transform(circleTransform).into(mViewHolder.iv_follow_picture);
		}
		else {mViewHolder.iv_follow_picture.setImageResource(R.drawable.contacts_avatar);}
		
		/* set onClickListeners */
		mViewHolder.iv_follow_picture.setOnClickListener(new View.OnClickListener()
		{
			// The three profile listeners capture this bind's position and all lead to
			// clickOnUser.
			@Override public void onClick(View v) {clickOnUser(position);}
		});
		
		mViewHolder.tv_follow_full_name.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v) {clickOnUser(position);}
		});
		
		mViewHolder.tv_follow_user_name.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v) {clickOnUser(position);}
		});
		
		mViewHolder.bt_user_follow.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View view)
			{
				UserBasicInfo current_clicked_user = follow_array.get(position);
				// Friends opens InputActivity with no extras and sends nothing to the server.
				if (current_clicked_user.StatusBetweenUsers == Constant.RelationshipStatus.Friends.ordinal())
				{
					Intent intent = new Intent(context, InputActivity.class);
					context.startActivity(intent);
					((Activity) context).overridePendingTransition(R.anim.push_bottom_in, R.anim.push_bottom_out);
				}
				else
				{
					// Worked cases: Strangers sends Follow and becomes Following, Followed sends
					// Follow and becomes Friends, Following sends Unfollow and becomes Strangers.
					// Any other status sends 0 and keeps its status.
					int action_status = 0;
					if(current_clicked_user.StatusBetweenUsers == Constant.RelationshipStatus.Strangers.ordinal()) /* strangers - involves + sign */
					{
						action_status = Constant.UserAction.Follow.ordinal();
						current_clicked_user.StatusBetweenUsers = Constant.RelationshipStatus.Following.ordinal();
					}
					else if(current_clicked_user.StatusBetweenUsers == Constant.RelationshipStatus.Followed.ordinal())
					{
						action_status = Constant.UserAction.Follow.ordinal();
						current_clicked_user.StatusBetweenUsers = Constant.RelationshipStatus.Friends.ordinal();
					}
					else if(current_clicked_user.StatusBetweenUsers == Constant.RelationshipStatus.Following.ordinal())
					{
						action_status = Constant.UserAction.Unfollow.ordinal();
						current_clicked_user.StatusBetweenUsers = Constant.RelationshipStatus.Strangers.ordinal();
					}
					// The local status is already changed before the request goes out, and it
					// stays changed whatever the reply.
					sendFollowStatus(position, view, action_status);
					// The button image updates at once from the new local status, without waiting
					// for the server.
					setFollowButtonStatus(current_clicked_user.StatusBetweenUsers, (ImageButton)view);
				}
			}
		});
	}
	
	private void sendFollowStatus(final int position, View v, final int status)
	{
		/* fill in the PerformActionOnUserObj object */
		perform_action_on_user = new PerformActionOnUserObj();
		// Credentials come from preferences; missing values are sent as empty strings.
		perform_action_on_user.UserID = shared_preferences.getString("com.cydeto.UserID", "");
		perform_action_on_user.Token = shared_preferences.getString("com.cydeto.Token", "");
		perform_action_on_user.UserIDToPerformActionOn = follow_array.get(position).UserID;
		perform_action_on_user.ActionToPerform = status;
		
		threadSendFollowRequest(perform_action_on_user);
	}
	
	private void setFollowButtonStatus(int OrdinalStatusBasicInfo, ImageButton button)
	{
		int background = -1; // there has been no match
		// An ordinal outside the enum's range throws ArrayIndexOutOfBounds; during binding
		// getView's catch absorbs it.
		Constant.RelationshipStatus current_status = Constant.RelationshipStatus.values()[OrdinalStatusBasicInfo];
		switch(current_status)
		{
			case Strangers:			
				background = R.drawable.user_follow_button_selector;
				break;
			case Followed:
				if(current_status == Constant.RelationshipStatus.Followed) {background = R.drawable.user_follow_button_selector;}
				break;
			case Friends:
				if(current_status == Constant.RelationshipStatus.Friends) {background = R.drawable.user_friends_button_selector;}
				break;
			case Following:
				background = R.drawable.user_following_button_selector;
				break;
			case Requested:
				background = R.drawable.custom_follow_options_sent_tap;
				// Only Requested changes clickability here, and it only turns it off.
				button.setClickable(false);
				break;
			case Blocked:
				background = R.drawable.custom_follow_options_blocked_tap;
				break;
			case Private:
				background = R.drawable.custom_follow_options_private_tap;
				break;
			default:
				background = -1;
		}
		
		// With no match the button keeps whatever image it had.
		if(background != -1) {button.setImageResource(background);}
	}

	private void threadSendFollowRequest(PerformActionOnUserObj perform_action_on_user)
	{
		final PerformActionOnUserObj f = perform_action_on_user;
		
		// The server call runs off the calling thread; only the result handling returns via
		// myHandler.
		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				ServerAPI server = ServerAPI.getInstance();
				// The reply overwrites the shared status field that FollowRunnable then reads.
				status = server.performActionOnUser(f);
				// myHandler was created when the adapter was constructed, so FollowRunnable runs
				// on that thread's looper. It is given this request, which it resends on failure.
				myHandler.post(new FollowRunnable(f));
			}
		};
		thread.start();
	}
	
	class FollowRunnable implements Runnable
	{
		private final PerformActionOnUserObj request;

		FollowRunnable(PerformActionOnUserObj request)
		{
			this.request = request;
		}

		public void run()
		{
			// Any reply with a non-null Result ends the retries; only the exact string "Success"
			// flags the application to refresh the profile.
			if(status != null && status.Result != null)
			{
				retries = 0;
				if(status.Result.equals("Success")) {application.refresh_profile= true;}
			}
			else if(++retries < 3)
			{
				// A null response or null Result resends the same request after a second, at most
				// three tries in all.
				myHandler.postDelayed(new Runnable()
				{
					public void run() {threadSendFollowRequest(request);}
				}, 1000);
			}
			else
			{
				// Reset so the next request starts counting from zero, and the user is told with a
				// short toast.
				retries = 0;
				Toast.makeText(context, R.string.server_error_connection, Toast.LENGTH_SHORT).show();
			}
		}
	}
}

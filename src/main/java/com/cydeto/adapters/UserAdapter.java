/*
 * Shows users in a RecyclerView, each with a circular avatar and a handle. onCreateViewHolder
 * gives each holder one click listener. That listener reads holder.user at tap time, so it always
 * acts on the user set by the latest onBindViewHolder. A tap on another user's row opens
 * UserActivity with that user's ID as the "UserID" extra.
 */
package com.cydeto.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydeto.R;
import com.cydeto.Server.Recieve.UserBasicInfo;
import com.cydeto.UI.activity.UserActivity;
import com.cydeto.Utils.ApplicationHolder;
import com.cydeto.Utils.CircleTransform;
import com.cydeto.Utils.FillUserHeader;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class UserAdapter extends RecyclerView.Adapter<UserAdapter.UserViewHolder>
{
	Context context;
	int layoutResourceId;

	private ArrayList<UserBasicInfo> users;
	private int CONNECT_RESPONSE = 12;
	private SharedPreferences shared_preferences;
	private String currentUserID;

	public UserAdapter(Context context, int layoutResourceId, ArrayList<UserBasicInfo> UserBasicInfos)
	{
		this.shared_preferences = context.getSharedPreferences("com.cydeto", Context.MODE_PRIVATE);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.users = UserBasicInfos;
		ApplicationHolder applicationHolder = (ApplicationHolder) context.getApplicationContext();
		// Read once here and compared on every tap; a login change later is not seen by this
		// adapter.
		this.currentUserID = applicationHolder.getUserID();
	}

	@Override
	public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row = inflater.inflate(layoutResourceId, null);
		final UserViewHolder holder = new UserViewHolder(row);
		// The listener casts context to Activity for the transition animation, so the adapter must
		// be built with an Activity context.
		holder.listener = new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				//change to UserActivity
				if (holder.user.UserID != null && !currentUserID.equals(holder.user.UserID))
				{
					Intent intent = new Intent(context, UserActivity.class);
					// FillUserHeader is built with the tapped user before the activity starts.
					intent.putExtra("UserID", holder.user.UserID);
					new FillUserHeader(holder.user);
					context.startActivity(intent);
					((Activity)context).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
			}
		};

		row.setOnClickListener(holder.listener);
		return holder;
	}

	@Override
	public void onBindViewHolder(UserViewHolder holder, int position)
	{
		UserBasicInfo user = users.get(position);
		String small_profile_url = user.SmallProfilePictureUrl;
		// Set before the image and text so that a tap during binding already sees the new user.
		holder.setUser(user);

		// A non-empty url gets a circle crop with a 2-wide border in new_font_cydeto. A null or
		// empty url shows the default avatar.
		if (!StringUtils.isEmpty(small_profile_url))
		{
			int color = context.getResources().getColor(R.color.new_font_cydeto);
			CircleTransform transformation = new CircleTransform(color, 2);

			ApplicationHolder application = (ApplicationHolder) context.getApplicationContext();
			// The contacts_avatar placeholder shows until Picasso delivers the image, and it
			// replaces any picture left from a recycled row.
			application.picasso.load(small_profile_url).transform(transformation).placeholder(R.drawable.contacts_avatar).into(holder.userImage);
		}
		else
		{
			holder.userImage.setImageResource(R.drawable.contacts_avatar);
		}

		// Names starting with "+" are shown unchanged and all others get an "@" prefix: "+123"
		// stays "+123", while "alice" becomes "@alice".
		String user_name = (user.UserName.startsWith("+")) ? user.UserName: "@" + user.UserName;
		holder.userName.setText(user_name);
	}

	@Override
	public int getItemCount()
	{
		return users.size();
	}

	public class UserViewHolder extends RecyclerView.ViewHolder
	{
		protected UserBasicInfo user;
		protected ImageView userImage;
		protected TextView userName;
		protected View.OnClickListener listener;

		public void setUser(UserBasicInfo user)
		{
			this.user = user;
		}

		public UserViewHolder(View itemView)
		{
			super(itemView);
			this.userImage = (ImageView) itemView.findViewById(R.id.iv_user_image);
			this.userName = (TextView) itemView.findViewById(R.id.tv_user_name);
		}
	}
}

/*
 * Lists users for follow screens. Each row shows the full name, the "@" handle, a circular avatar,
 * and a relationship button whose image comes from UserRelationshipHelper. Taps are not handled
 * here. The button or avatar posts a UserActionEvent on the default EventBus, and subscribers
 * decide what to do. Rows are filled from the public users list, which may be null and then counts
 * as empty.
 */
package com.cydeto.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydeto.R;
import com.cydeto.Server.Events.UserActionEvent;
import com.cydeto.Server.Recieve.UserBasicInfo;
import com.cydeto.Utils.ApplicationHolder;
import com.cydeto.Utils.CircleTransform;
import com.cydeto.Utils.UserRelationshipHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class UserBasicInfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	private static final int LAYOUT_ID_ITEM = R.layout.row_follow_listview;
	private static final int LAYOUT_ID_HEADER = R.layout.find_friends_header;

	/**
	 * View-type keys compared in onCreateViewHolder to choose between the header and the row
	 * layout.
	 */
	private static final int USER = 1, HEADER = 0;

	public ArrayList<UserBasicInfo> users;
	private final Context context;
	private final ApplicationHolder applicationHolder;

	public UserBasicInfoAdapter(ArrayList<UserBasicInfo> users, Context context)
	{
		this.users = users;
		this.applicationHolder = (ApplicationHolder) context.getApplicationContext();
		this.context = context;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RecyclerView.ViewHolder viewHolder;
		if (viewType == HEADER)
		{
			View view = layoutInflater.inflate(LAYOUT_ID_HEADER, null);
			viewHolder = new HeaderHolder(view);
		} else
		{
			View view = layoutInflater.inflate(LAYOUT_ID_ITEM, null);
			viewHolder = new UserHolder(view);
		}

		return viewHolder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		if (holder instanceof UserHolder)
		{
			// getItem returns null out of range, and bindUserToViews then returns without changing
			// the row.
			UserBasicInfo user = getItem(position);
			((UserHolder) holder).bindUserToViews(user, position);
		} else if (holder instanceof HeaderHolder)
		{

		}
	}

	@Override
	public int getItemCount()
	{
		// A null list gives zero rows instead of throwing.
		return (users != null) ? users.size() : 0;
	}

	private UserBasicInfo getItem(int index)
	{
		// Guarded by the index bounds, e.g. with 3 users, index 3 or -1 gives null.
		return (index >= 0 && index < users.size()) ? users.get(index) : null;
	}

	@Override
	public int getItemViewType(int position)
	{
		return USER;
	}

	public class UserHolder extends RecyclerView.ViewHolder implements View.OnClickListener
	{

		public ImageButton bt_user_follow;
		public TextView tv_follow_full_name;
		public TextView tv_follow_user_name;
		public ImageView iv_follow_picture;

		private UserBasicInfo user;
		/**
		 * The adapter position at bind time, sent in the event so subscribers can locate the row.
		 */
		private int userIndex;

		private UserRelationshipHelper.RelationshipMapItem mapItem;


		public UserHolder(View v)
		{
			super(v);
			bt_user_follow = (ImageButton) v.findViewById(R.id.bt_follow_action);
			tv_follow_full_name = (TextView) v.findViewById(R.id.tv_follow_full_name);
			tv_follow_user_name = (TextView) v.findViewById(R.id.tv_follow_user_name);
			iv_follow_picture = (ImageView) v.findViewById(R.id.iv_follow_picture);
			// Both views share this holder's onClick. The event's view id tells them apart.
			this.bt_user_follow.setOnClickListener(this);
			this.iv_follow_picture.setOnClickListener(this);
		}

		public void bindUserToViews(UserBasicInfo UserBasicInfo, int position)
		{
			if (UserBasicInfo == null)
			{
				return;
			}

			this.user = UserBasicInfo;
			// Fields are set before the views so that a tap reports this user and position.
			this.userIndex = position;

			tv_follow_full_name.setText(user.FullName);
			// Unlike UserAdapter, "@" is always prepended here, even for names starting with "+".
			tv_follow_user_name.setText("@" + user.UserName);

			String small_profile_url = UserBasicInfo.SmallProfilePictureUrl;
			if (!StringUtils.isEmpty(small_profile_url))
			{
				int color = context.getResources().getColor(R.color.new_font_cydeto);
				CircleTransform transformation = new CircleTransform(color, 2);
				applicationHolder.picasso.load(small_profile_url).transform(transformation).placeholder(R.drawable.contacts_avatar).into(iv_follow_picture);
			}
			else
			{
				iv_follow_picture.setImageResource(R.drawable.contacts_avatar);
			}

			// The relationship status is mapped to a button image. The mapping is kept in mapItem
			// but only its buttonImageID is used here.
			mapItem = UserRelationshipHelper.getMappingForStatus(UserBasicInfo.StatusBetweenUsers);
			bt_user_follow.setImageResource(mapItem.buttonImageID);

		}

		@Override
		public void onClick(View v)
		{
			// The event carries the user ID, bind-time index, clicked view id and the avatar view,
			// so a subscriber can act on the right user and row.
			UserActionEvent event = new UserActionEvent(this.user.UserID, this.userIndex, v.getId(), this.iv_follow_picture);
			EventBus.getDefault().post(event);
		}
	}

	public class HeaderHolder extends RecyclerView.ViewHolder
	{
		public HeaderHolder(View v)
		{
			super(v);
		}
	}
}

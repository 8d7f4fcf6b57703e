package com.cydeto.adapters;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydeto.R;
import com.cydeto.Server.Recieve.Cydeto.Cydeto;
import com.cydeto.UI.activity.CydetoActivity;
import com.cydeto.Utils.ApplicationHolder;
import com.cydeto.Utils.DateTimeParse;
import com.cydeto.Utils.LinkHelper;

import java.util.ArrayList;

/**
 * Recycler adapter for the profile's sent whichits. Each row shows the caption, the age, vote and
 * comment counts, and up to four frame thumbnails. Tapping a row opens CydetoActivity on that
 * item.
 */
public class ProfileSentAdapterRecycler extends RecyclerView.Adapter<ProfileSentAdapterRecycler.ViewHolder>
{
	int layoutResourceId;
	Activity context;

	private ArrayList<Cydeto> whichits_array;
	private View.OnClickListener listener;
	private ApplicationHolder application;
	private int image_size;

	/**
	 * The list is kept by reference, so add() changes the caller's list too. Callers must notify
	 * the adapter themselves after add().
	 */
	public ProfileSentAdapterRecycler(Activity activity, int resource, ArrayList<Cydeto> objects, View.OnClickListener listener) {
		this.layoutResourceId = resource;
		this.context = activity;
		this.whichits_array = objects;
		// The cast requires the application class to be ApplicationHolder; picasso and appData are
		// read from it.
		this.application = (ApplicationHolder)this.context.getApplicationContext();
		this.listener = listener;
	}

	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		public TextView tv_proile_row_question;
		public TextView tv_proile_row_time;
		public TextView tv_profile_row_votes;
		public TextView tv_profile_row_comments;
		public ImageView iv_profile_row_images[];
		public RelativeLayout rl_block;
		public RelativeLayout ll_sent_main_layout;

		public int position;

		public ViewHolder(View itemView) {
			super(itemView);

			// Four slots, matching the four image views in the row layout. fillData indexes these
			// by frame position.
			iv_profile_row_images=new ImageView[4];
			this.tv_proile_row_question = (TextView) itemView.findViewById(R.id.tv_proile_row_question);
			this.tv_proile_row_time = (TextView) itemView.findViewById(R.id.tv_proile_row_time);
			this.tv_profile_row_votes=(TextView)itemView.findViewById(R.id.tv_profile_row_votes);
			this.tv_profile_row_comments=(TextView)itemView.findViewById(R.id.tv_profile_row_comments);
			this.rl_block=(RelativeLayout)itemView.findViewById(R.id.rl_block);
			this.ll_sent_main_layout=(RelativeLayout)itemView.findViewById(R.id.ll_sent_main_layout);


			this.iv_profile_row_images[0]=(ImageView)itemView.findViewById(R.id.iv_profile_row_image1);
			this.iv_profile_row_images[1]=(ImageView)itemView.findViewById(R.id.iv_profile_row_image2);
			this.iv_profile_row_images[2]=(ImageView)itemView.findViewById(R.id.iv_profile_row_image3);
			this.iv_profile_row_images[3]=(ImageView)itemView.findViewById(R.id.iv_profile_row_image4);
			itemView.setOnClickListener(this);

		}

		@Override
		public void onClick(View v) {
			// The chosen item reaches CydetoActivity through a static field and through
			// application data, not intent extras, so both are set before startActivity.
			// getAdapterPosition() is read at click time, so it reflects moves made since binding.
			CydetoActivity.cydeto  = whichits_array.get(getAdapterPosition());
			Cydeto cydeto  = whichits_array.get(getAdapterPosition());
			application.appData.currentCydeto = cydeto;
			Intent intent=new Intent(ProfileSentAdapterRecycler.this.context, CydetoActivity.class);

			ProfileSentAdapterRecycler.this.context.startActivity(intent);
			ProfileSentAdapterRecycler.this.context.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
	}

	/**
	 * Binds the item at position into a holder that may still show a previous item, so every view
	 * is reset here.
	 */
	private void fillData(int position, ViewHolder holder)
	{
		String array_image_url[]=new String[whichits_array.get(position).Frames.length];

		for(int i=0;i<whichits_array.get(position).Frames.length;i++)
		{
			array_image_url[i] =  whichits_array.get(position).Frames[i].SmallPictureUrl;
		}

		holder.tv_proile_row_question.setText(whichits_array.get(position).Caption);
		LinkHelper.Hashtagfy(holder.tv_proile_row_question);
		holder.tv_proile_row_question.setMovementMethod(LinkMovementMethod.getInstance());
		holder.tv_profile_row_comments.setText(""+whichits_array.get(position).TotalComments);
		holder.tv_profile_row_votes.setText(""+whichits_array.get(position).TotalVoters);

		DateTimeParse dateTimeParse = new DateTimeParse();
		String time_passed_str = dateTimeParse.getTimePassedStr("" + whichits_array.get(position).PublishDate, "");
		holder.tv_proile_row_time.setText(time_passed_str);

		// Hide all four slots and fix their height at 200 px first, so a row with fewer frames
		// leaves no stale images. For example, a 2-frame cydeto bound into a holder that showed 4
		// frames leaves slots 2 and 3 invisible.
		for(int i=0;i<4;i++)
		{
			holder.iv_profile_row_images[i].setVisibility(View.INVISIBLE);
			holder.iv_profile_row_images[i].getLayoutParams().height=200;
		}

		for(int i=0;i<array_image_url.length;i++)
		{
			if(holder.iv_profile_row_images[i] != null)
			{
				// The placeholder shows until Picasso delivers the small picture.
				holder.iv_profile_row_images[i].setImageResource(R.drawable.placeholder_send_recieved);

				application.picasso
						.load(array_image_url[i])
						.into(holder.iv_profile_row_images[i]);

				holder.iv_profile_row_images[i].setVisibility(View.VISIBLE);

			}
		}

		// Status 2 shows the rl_block overlay over the whole row, also in a row not laid out yet.
		// Any other status hides it.
		if(whichits_array.get(position).CydetoStatus == 2)
		{
			holder.rl_block.setVisibility(View.VISIBLE);
			holder.rl_block.getLayoutParams().height=ViewGroup.LayoutParams.MATCH_PARENT;
		}
		else
		{
			holder.rl_block.setVisibility(View.GONE);
		}
	}

	@Override
	public ProfileSentAdapterRecycler.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view=context.getLayoutInflater().inflate(layoutResourceId, null);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		fillData(position, holder);
	}

	@Override
	public int getItemCount() {
		return whichits_array.size();
	}

	/**
	 * Returns null past the end instead of throwing; a negative index still throws.
	 */
	public Cydeto getItem(int index) {
		if(index<whichits_array.size())
		{
			return whichits_array.get(index);
		}
		else
		{
			return null;
		}
	}

	public void add(Cydeto cydeto)
	{
		whichits_array.add(cydeto);
	}

	/**
	 * Replaces the backing list reference and redraws all rows.
	 */
	public void setList(ArrayList<Cydeto> whichits_array) {
		this.whichits_array = whichits_array;
		this.notifyDataSetChanged();

	}
}

package com.cydeto.UI.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cydeto.Constant;
import com.cydeto.R;
import com.cydeto.Server.Recieve.FrameWithVotes;
import com.cydeto.Server.Recieve.UserBasicInfo;
import com.cydeto.UI.events.FrameVotesUpdatedEvent;
import com.cydeto.UI.events.VoteTabSwipedEvent;
import com.cydeto.Utils.ApplicationHolder;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * One tab of VotesActivity: each frame of the cydeto with its vote count and its voters, for one
 * filter (ALL, FRIENDS, BOYS or GIRLS). The list follows FrameVotesUpdatedEvent for that filter;
 * pull to refresh asks the activity to request the votes again.
 */
public class FrameWithVotesFragment extends Fragment {

    private static final String TYPE = "TYPE";

    private String type;
    private SwipeRefreshLayout.OnRefreshListener refreshListener;
    private SwipeRefreshLayout swipeLayout;
    private FrameVotesAdapter adapter;
    // kept outside the views, so votes that arrive before onCreateView are shown
    private final ArrayList<FrameWithVotes> frames = new ArrayList<>();

    public static FrameWithVotesFragment newInstance(String type, SwipeRefreshLayout.OnRefreshListener listener) {
        FrameWithVotesFragment fragment = new FrameWithVotesFragment();
        Bundle args = new Bundle();
        args.putString(TYPE, type);
        fragment.setArguments(args);
        fragment.refreshListener = listener;
        // Registered at once, not when the pager creates the tab, so votes that arrive first (a
        // cached answer does) are kept.
        fragment.type = type;
        EventBus.getDefault().register(fragment);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getArguments().getString(TYPE);
        // a tab the system rebuilt did not come from newInstance
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_frame_with_votes, container, false);
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_votes);
        swipeLayout.setColorSchemeResources(R.color.new_following);
        swipeLayout.setOnRefreshListener(refreshListener);

        ListView lv_frames = (ListView) view.findViewById(R.id.lv_frame_votes);
        adapter = new FrameVotesAdapter(getActivity(), frames);
        lv_frames.setAdapter(adapter);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    public void stopRefresh() {
        if (swipeLayout != null)
            swipeLayout.setRefreshing(false);
    }

    public void onEventMainThread(FrameVotesUpdatedEvent event) {
        if (!type.equalsIgnoreCase(event.filter))
            return;
        frames.clear();
        frames.addAll(event.frames);
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * The activity stops the refresh of the visible tab only, so a tab left while refreshing stops
     * its own indicator when the pager moves.
     */
    public void onEventMainThread(VoteTabSwipedEvent event) {
        stopRefresh();
    }

    /**
     * A row per frame: its picture, its vote count and the voters, one per line.
     */
    private static class FrameVotesAdapter extends ArrayAdapter<FrameWithVotes> {

        FrameVotesAdapter(Context context, ArrayList<FrameWithVotes> frames) {
            super(context, R.layout.row_frame_votes, frames);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_frame_votes, parent, false);
            FrameWithVotes item = getItem(position);

            ImageView iv_frame = (ImageView) convertView.findViewById(R.id.iv_vote_frame);
            // frame is null when the FrameID is not one of the cydeto's frames
            if (item.frame != null)
                ((ApplicationHolder) getContext().getApplicationContext()).picasso
                        .load(item.frame.GetImageUrl(Constant.ImageSize.small)).into(iv_frame);
            else
                iv_frame.setImageDrawable(null);

            ((TextView) convertView.findViewById(R.id.tv_vote_count))
                    .setText(getContext().getString(R.string.votes_frame_count, item.TotalVotes));

            StringBuilder voters = new StringBuilder();
            if (item.Voters != null)
                for (UserBasicInfo voter : item.Voters) {
                    if (voters.length() > 0)
                        voters.append('\n');
                    voters.append(voter.FullName).append("  @").append(voter.UserName);
                }
            ((TextView) convertView.findViewById(R.id.tv_voters)).setText(voters);
            return convertView;
        }
    }
}

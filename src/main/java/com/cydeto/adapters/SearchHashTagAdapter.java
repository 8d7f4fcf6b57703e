/*
 * Lists hashtags in a ListView-style adapter, each row with its name and a follow/following toggle
 * button. getView reuses rows through a tag-held ViewHolder, and setDataToTheViews fills the row
 * and wires the button. A tap flips the hashtag's StatusBetweenUserAndHashTag in memory and
 * redraws the button at once. It then sends the follow or unfollow request on a new background
 * thread and does not wait for the result.
 */
package com.cydeto.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cydeto.Constant;
import com.cydeto.R;
import com.cydeto.Server.Recieve.HashTagWithRelStatus;
import com.cydeto.Server.Recieve.StatusBetweenUsersResult;
import com.cydeto.Server.Send.PerformActionOnUserObj;
import com.cydeto.Utils.ApplicationHolder;

import java.util.ArrayList;

public class SearchHashTagAdapter extends ArrayAdapter<HashTagWithRelStatus> {

    int layoutResourceId;

    private final Context context;
    private final ArrayList<HashTagWithRelStatus> hash_array;
    private SharedPreferences shared_preferences;
    private StatusBetweenUsersResult status;
    private PerformActionOnUserObj perform_action_on_user;
    private ApplicationHolder application;

    public SearchHashTagAdapter(Context context, int resource, ArrayList<HashTagWithRelStatus> objects) {
        super(context, resource, objects);
        this.layoutResourceId = resource;
        this.context = context;
        hash_array = objects;
        // The same "com.cydeto" preferences file is read again at tap time for the user ID and
        // token.
        this.shared_preferences = context.getSharedPreferences("com.cydeto", Context.MODE_PRIVATE);
        this.application = (ApplicationHolder) context.getApplicationContext();

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View row = convertView;
        ViewHolder holder = null;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (row == null) {

            row = inflater.inflate(layoutResourceId, null);
            holder = new ViewHolder();
            holder.btHashTagFollow = (ImageButton) row.findViewById(R.id.bt_follow_action);
            holder.tvHashTagName = (TextView) row.findViewById(R.id.tv_hashtag_description);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }
        // Any exception while filling the row, for example a null Description, is caught and
        // dropped, and the row is returned showing whatever it held before.
        try {
            setDataToTheViews(holder, position);
        } catch (Exception ex) {
        }
        return row;

    }

    private void setDataToTheViews(ViewHolder holder, final int position) {
        String hashName = "";
        hashName = hash_array.get(position).Description;
        // A '#' is prepended only when none occurs anywhere in the text: "cats" becomes "#cats",
        // while "#cats" and "a#b" are left unchanged.
        hashName = (hashName.indexOf("#") == -1) ? "#" + hashName : hashName;
        holder.tvHashTagName.setText(hashName);

        setFollowButtonStatus(hash_array.get(position).StatusBetweenUserAndHashTag, holder.btHashTagFollow);
        // A new listener is set on every bind, so a recycled button always acts on the position
        // bound last.
        holder.btHashTagFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final HashTagWithRelStatus hashTag = hash_array.get(position);
                // Status 0 sends FollowOnHashTag and any other value sends UnfollowOnHashTag. The
                // stored status is then set to 1 or 0 to match, so repeated taps alternate.
                final Constant.UserAction action = hashTag.StatusBetweenUserAndHashTag == 0 ? Constant.UserAction.FollowOnHashTag : Constant.UserAction.UnfollowOnHashTag;
                hashTag.StatusBetweenUserAndHashTag = (short) (action.equals(Constant.UserAction.FollowOnHashTag) ? 1 : 0);
                // Credentials are read at tap time from the "com.cydeto" preferences, and are
                // empty strings when absent.
                final String userId = shared_preferences.getString("com.cydeto.UserID", "");
                final String userToken = shared_preferences.getString("com.cydeto.Token", "");

                // The request runs off the UI thread. The button is updated right after start(),
                // before the request finishes.
                Thread newThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        hashTag.doActionOnHashtag(userId, userToken, action);
                    }
                });
                newThread.start();

                setFollowButtonStatus(hashTag.StatusBetweenUserAndHashTag, (ImageButton) view);

            }
        });
    }

    private void setFollowButtonStatus(short status, ImageButton view) {
        // Only a status equal to the Strangers ordinal shows the follow image. Every other status
        // shows the following image.
        view.setImageResource(status == Constant.RelationshipStatus.Strangers.ordinal() ? R.drawable.hashtag_follow_button_selector : R.drawable.hashtag_following_button_selector);
    }

    public static class ViewHolder {

        public TextView tvHashTagName;
        public ImageButton btHashTagFollow;

    }
}

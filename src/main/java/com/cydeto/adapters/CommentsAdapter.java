/*
 * Shows a list of Comment objects, each row with the author's handle, linkified text, relative
 * time, an optional attached picture and the author's avatar. Binding also sets up per-row clicks:
 * the avatar opens the author's profile with a shared-element transition, the rotate icon opens
 * IconActivity or, for users who are not connected, the login screen, and the delete icon removes
 * the comment from the list and sends a DeleteComment request. Deletion also reads the Cydeto held
 * statically in CydetoActivity. The Context must be an Activity, since the transition and
 * startActivityForResult calls cast it.
 */
package com.cydeto.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cydeto.R;
import com.cydeto.Server.Recieve.DefaultResult;
import com.cydeto.Server.Recieve.Cydeto.Comment;
import com.cydeto.Server.Send.DeleteComment;
import com.cydeto.Server.ServerAPI;
import com.cydeto.UI.activity.IconActivity;
import com.cydeto.UI.activity.UserActivity;
import com.cydeto.UI.activity.CydetoActivity;
import com.cydeto.UI.login.LoginActivity;
import com.cydeto.Utils.ApplicationHolder;
import com.cydeto.Utils.DateTimeParse;
import com.cydeto.Utils.FillUserHeader;
import com.cydeto.Utils.LinkHelper;
import com.cydeto.Utils.UrlToView;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CommentsAdapter extends ArrayAdapter<Comment> {

    /**
     * Request code for the login screen before the icons: CommentsActivity's ICON_CONNECT_RESPONSE,
     * so on its result the hosting Activity opens IconActivity.
     */
    private int CONNECT_RESPONSE = 11;
    /**
     * The same list handed to the ArrayAdapter constructor, so removing from it here changes what
     * the adapter shows.
     */
    private ArrayList<Comment> comments_array;
    private SharedPreferences shared_preferences;
    int layoutResourceId;
    Context context;
    /**
     * Last result of the delete request, written by its callback.
     */
    private DefaultResult status;

    public CommentsAdapter(Context context, int layoutResourceId, ArrayList<Comment> comments) {
        super(context, layoutResourceId, comments);

        // User ID, token and the connected flag are read from the "com.cydeto" preferences.
        this.shared_preferences = context.getSharedPreferences("com.cydeto", Context.MODE_PRIVATE);

        this.layoutResourceId = layoutResourceId;
        this.context = context;

        this.comments_array = comments;
    }

    /**
     * Reuses the holder stored in a recycled row, or inflates a new row and caches its views, then
     * binds the comment at position.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            // Inflating with a null root drops the layout params declared on the row layout's root
            // element.
            convertView = inflater.inflate(layoutResourceId, null);

            holder = new ViewHolder();

            holder.tv_comment_name = (TextView) convertView.findViewById(R.id.tv_comment_name);
            holder.tv_comment_text = (TextView) convertView.findViewById(R.id.tv_comment_text);
            holder.tv_comment_time = (TextView) convertView.findViewById(R.id.tv_comment_time);
            holder.iv_comment_photo = (ImageView) convertView.findViewById(R.id.iv_comment_photo);
            holder.iv_comment_uesr_picture = (ImageView) convertView.findViewById(R.id.iv_comment_uesr_picture);
            holder.iv_comment_rotate = (ImageView) convertView.findViewById(R.id.iv_comment_rotate);
            holder.iv_comment_delete = (ImageView) convertView.findViewById(R.id.iv_comment_delete);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Any exception while binding, such as a comment with no Author, is swallowed and the row
        // is returned partly bound.
        try {
            setDataToTheViews(holder, position);
        } catch (Exception e) {

        }

        return convertView;
    }

    /**
     * Fills each view from the comment at position and sets the three click listeners; the
     * listeners capture position and holder, so they act on whatever comment was bound to this row
     * last.
     */
    private void setDataToTheViews(final ViewHolder holder, final int position) {
        holder.tv_comment_name.setText("@" + comments_array.get(position).Author.UserName);
        holder.tv_comment_text.setText(comments_array.get(position).CommentText);

        // Linkify marks URLs, emails, phone numbers and map addresses first, then
        // LinkHelper.Hashtagfy processes the same text.
        Linkify.addLinks(holder.tv_comment_text, Linkify.ALL);
        LinkHelper.Hashtagfy(holder.tv_comment_text);

        DateTimeParse dateTimeParse = new DateTimeParse();

        holder.tv_comment_time.setText(dateTimeParse.getTimePassedStr(comments_array.get(position).CommentPublishDate, ""));

        UrlToView urlToViewImage = new UrlToView(this.context);

        if (this.comments_array.get(position).CommentPictureUrl != null) {
            // The photo view is shown only when the comment has a picture URL; GONE removes its
            // space for text-only comments.
            holder.iv_comment_photo.setVisibility(View.VISIBLE);
            ((ApplicationHolder) context.getApplicationContext()).picasso.load(this.comments_array.get(position).CommentPictureUrl).into(holder.iv_comment_photo);
        } else {
            holder.iv_comment_photo.setVisibility(View.GONE);
        }

        if (this.comments_array.get(position).Author.SmallProfilePictureUrl != null) {
            // The default avatar is set before the asynchronous load, so a recycled row does not
            // show the previous author's picture while it loads.
            holder.iv_comment_uesr_picture.setImageResource(R.drawable.contacts_avatar);
            urlToViewImage.setImageOnImageView(this.comments_array.get(position).Author.SmallProfilePictureUrl, holder.iv_comment_uesr_picture, true);
        } else {
            holder.iv_comment_uesr_picture.setImageResource(R.drawable.contacts_avatar);
        }

        holder.iv_comment_uesr_picture.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only another user's avatar opens a profile; the stored UserID is compared with
                // the author's.
                if (!shared_preferences.getString("com.cydeto.UserID", "").equals(comments_array.get(position).Author.UserID)) {
                    Intent intent = new Intent(context, UserActivity.class);
                    intent.putExtra("UserID", comments_array.get(position).Author.UserID);
                    new FillUserHeader(comments_array.get(position).Author);

                    String transitionName = context.getString(R.string.transition_user_profile_pic);
                    // The avatar view is the shared element, and the profile screen matches it by
                    // the transition_user_profile_pic name.
                    ActivityOptionsCompat transitionActivityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, holder.iv_comment_uesr_picture, transitionName);
                    ActivityCompat.startActivity(((Activity) context), intent, transitionActivityOptions.toBundle());
                    (((Activity) context)).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
            }
        });

        // Icon comments replace the linkified text set above with the gave_icons string and show
        // the rotate icon.
        if (!comments_array.get(position).CommentWithIcons) {
            holder.iv_comment_rotate.setVisibility(View.GONE);
        } else {
            holder.tv_comment_text.setText(R.string.gave_icons);
            holder.iv_comment_rotate.setVisibility(View.VISIBLE);
        }

        holder.iv_comment_rotate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (shared_preferences.getBoolean("com.cydeto.connected", false)) {
                    // The author ID goes to IconActivity through a static field rather than an
                    // Intent extra, so it must be set before the activity starts.
                    IconActivity.userIdForShowIcons = comments_array.get(position).Author.UserID;
                    Intent intent = new Intent(context, IconActivity.class);
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(context, LoginActivity.class);
                    ((Activity) context).startActivityForResult(intent, CONNECT_RESPONSE);
                }
            }
        });

        // The delete button starts hidden on every bind, so one shown by a row tap is not carried
        // to another comment; the row tap shows it again for the cydeto's creator or the author.
        holder.iv_comment_delete.setVisibility(View.GONE);
        holder.iv_comment_delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The request uses the stored user ID and token, and the Cydeto currently held in
                // CydetoActivity.cydeto.
                DeleteComment deleteComment = new DeleteComment();

                deleteComment.CommentID = comments_array.get(position).CommentID;
                deleteComment.UserID = shared_preferences.getString("com.cydeto.UserID", "");
                deleteComment.Token = shared_preferences.getString("com.cydeto.Token", "");
                deleteComment.CydetoID = CydetoActivity.cydeto.CydetoID;

                // The request runs asynchronously, and the comment is removed from the list right
                // away without waiting for the server's answer.
                threadDeleteComment(deleteComment);

                // remove(int) shifts later comments down one index; notifyDataSetChanged rebinds
                // the rows so their listeners capture the new positions.
                comments_array.remove(position);

                holder.iv_comment_delete.setVisibility(View.GONE);

                notifyDataSetChanged();
            }
        });
    }

    private void threadDeleteComment(DeleteComment deleteComment) {
        // Retrofit's callback form runs the request off the main thread and calls success or
        // failure on the main thread, so the Toast can be shown directly.
        ServerAPI.getInstance().cydetoService.deleteComment(deleteComment, new Callback<DefaultResult>() {

            @Override
            public void success(DefaultResult result, Response response) {
                status = result;

                // A toast appears only when Result equals "Success"; other results and request
                // failures show nothing.
                if (status != null && status.Result.equals("Success")) {
                    Toast.makeText(context, "Comment Deleted", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    /**
     * Holds one row's child views and is stored as the row's tag, so recycled rows skip
     * findViewById.
     */
    public static class ViewHolder {
        public TextView tv_comment_name;
        public TextView tv_comment_text;
        public TextView tv_comment_time;
        public ImageView iv_comment_photo;
        public ImageView iv_comment_uesr_picture;
        public ImageView iv_comment_rotate;
        public ImageView iv_comment_delete;
    }
}

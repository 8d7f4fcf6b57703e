package com.cydeto.Server.Recieve;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.picasso.Picasso;
import com.cydeto.Constant;
import com.cydeto.R;
import com.cydeto.UI.activity.CommentsActivity;
import com.cydeto.UI.activity.CydetoActivity;
import com.cydeto.UI.activity.IconActivity;
import com.cydeto.UI.activity.UserActivity;
import com.cydeto.Utils.NotificationTypeEnumDeserializer;
import com.cydeto.service.NotificationDataManager;

import java.io.IOException;

/**
 * One push message. It is read from the payload JSON and counted in NotificationDataManager under
 * its id; the callback gets it once the sender's picture is loaded, on a worker thread.
 */
public class Notification {

	/**
	 * Called when the notification is ready to be shown.
	 */
	public interface onNotifcationLoadComplate {
		void onNotificationLoaded(Notification notification);
	}

	/**
	 * The sender's picture, or the default avatar when it has none or it fails to load.
	 */
	public Bitmap UserImage;
	public String ReceiverID;
	/**
	 * How many distinct messages wait under this notification's id, this one included.
	 */
	public int number;
	/**
	 * False when the same message was already waiting, so a repeat stays silent.
	 */
	public boolean useSound;

	private final Payload payload;
	private final Context ctx;

	/**
	 * The payload keys, as the server records a push. CydetoID names the post, SenderID the user
	 * who acted; NotificationType is the number of a Constant.NotificationType.
	 */
	private static class Payload {
		Constant.NotificationType NotificationType;
		String Message;
		String CydetoID;
		String SenderID;
		String SmallProfilePictureUrl;
		String ReceiverID;
	}

	public Notification(String payloadJson, Context context, final onNotifcationLoadComplate callback) {
		ctx = context;
		Gson gson = new GsonBuilder()
				.registerTypeAdapter(Constant.NotificationType.class, new NotificationTypeEnumDeserializer())
				.create();
		payload = gson.fromJson(payloadJson, Payload.class);
		ReceiverID = payload.ReceiverID;

		NotificationDataManager dataManager = NotificationDataManager.getInstance(ctx.getApplicationContext());
		int waiting = dataManager.getNotificationCount(getId());
		dataManager.addNotification(getId(), payload.Message);
		number = dataManager.getNotificationCount(getId());
		useSound = number > waiting;

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					UserImage = Picasso.with(ctx).load(payload.SmallProfilePictureUrl).get();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (UserImage == null)
					UserImage = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.contacts_avatar);
				callback.onNotificationLoaded(Notification.this);
			}
		}).start();
	}

	/**
	 * One id per type and post (per type and user for Following), so a newer message of the same
	 * kind replaces the shown one. A null id throws NullPointerException.
	 */
	public static Integer getIdFromParams(String id, Constant.NotificationType type) {
		return 31 * id.hashCode() + type.getKey();
	}

	public int getId() {
		return getIdFromParams(payload.NotificationType == Constant.NotificationType.Following ? payload.SenderID : payload.CydetoID,
				payload.NotificationType);
	}

	public String getMessage() {
		return payload.Message;
	}

	/**
	 * Opens the screen for the type: comments, the post (Vote, Incoming), the follower's profile or
	 * the post's icons.
	 */
	public PendingIntent getIntentForNotification() {
		Intent intent;
		switch (payload.NotificationType) {
			case Comment:
				intent = new Intent(ctx, CommentsActivity.class).putExtra("CYDETO_ID", payload.CydetoID);
				break;
			case Following:
				intent = new Intent(ctx, UserActivity.class).putExtra("UserID", payload.SenderID)
						.putExtra("START_NOTIFICATION", true);
				break;
			case Icons:
				intent = new Intent(ctx, IconActivity.class).putExtra("CYDETO_ID", payload.CydetoID);
				break;
			default:
				intent = new Intent(ctx, CydetoActivity.class).putExtra("CYDETO_ID", payload.CydetoID);
				break;
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The id as request code keeps the extras of different notifications apart.
		return PendingIntent.getActivity(ctx, getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}

/*
 * Shares coupons and acts on them. showDialogAndShare stores the context and coupon in the
 * singleton, shows a dialog listing share targets, and registers the singleton as the list's click
 * listener. onItemClick later reads those stored fields, so a second call before the click
 * overwrites them. The deprecated ShareCoupon path instead sends the coupon image through an
 * intent, first downloading and saving the image if it is not already on disk. The remaining
 * static helpers copy the promo code and open the coupon URL, or launch the extra-content screen.
 */
package com.cydeto.Utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.cydeto.Models.ShareAppItem;
import com.cydeto.R;
import com.cydeto.Server.Recieve.CouponResponse;
import com.cydeto.UI.activity.CouponContentActivity;
import com.cydeto.adapters.ShareAppAdapter;

import java.io.File;
import java.util.ArrayList;

public class CouponActions implements AdapterView.OnItemClickListener {

	private Context currentContext;
	private CouponResponse couponToShare;
	private static CouponActions mInstance;
	private final static String text = "I got this amazing coupon on Cydeto \nApp. You must check it out:";
	private final static ShareAppItem.ShareType mShareType = ShareAppItem.ShareType.COUPON;

	private CouponActions() {

	}

	/**
	 * Creates the single instance on the first call, so the stored context and coupon outlive each
	 * dialog.
	 */
	public static CouponActions getInstance() {
		if (mInstance == null)
			mInstance = new CouponActions();
		return mInstance;
	}

	public void showDialogAndShare(Context context, CouponResponse coupon) {

		AnalyticTracking.getInstance().sendEvent("ui_action", "bt_click", "share cydeto dialog", null);

		// This must be an Activity, because onItemClick casts it to Activity to run on the UI
		// thread and to share.
		currentContext = context;
		couponToShare = coupon;

		AlertDialog.Builder ad = new AlertDialog.Builder(currentContext);
		ad.setCancelable(true);

		LayoutInflater inflater = (LayoutInflater) currentContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_title_style, null);
		TextView titleTextView = (TextView) view.findViewById(R.id.title);
		titleTextView.setText("Share the coupon with your friends");
		ad.setCustomTitle(view);

		view = inflater.inflate(R.layout.share_dialog, null);

		ArrayList<ShareAppItem> listOfAppsToShare = ShareAppItem.getAppsToShare(currentContext, mShareType);

		ListView shareList = (ListView) view.findViewById(R.id.lv_share_apps);
		shareList.setAdapter(new ShareAppAdapter(currentContext, R.layout.share_app_row, listOfAppsToShare));
		shareList.setOnItemClickListener(this);
		ad.setView(view);
		ad.show();
	}

	@Deprecated
	public static void ShareCoupon(Context context, CouponResponse coupon) {

		final Context cc = context;
		final String s = "Hey, I got this coupon from " + coupon.Creator.FullName + " using Cydeto!\nThey offer "
				+ coupon.Offer;

		final String filename = "coupon_" + coupon.CouponID + ".png";

		// If a file named coupon_<CouponID>.png already exists, the download is skipped. Otherwise
		// the image is fetched, saved under that name and then shared.
		final File file = HandleImagePathName.isFileExistInCydetoPath(filename);
		if (file == null) {
			Picasso picasso = ((ApplicationHolder) context.getApplicationContext()).picasso;
			picasso.load(coupon.CdnCouponImageUrl).into(new Target() {

						@Override
						public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
							File f = HandleImagePathName.saveIamge(bitmap, 0, filename, false);
							share(f, cc, s);
						}

						// If loading fails, nothing is shared and nothing is reported.
						@Override
						public void onBitmapFailed(Drawable errorDrawable) {

						}

						@Override
						public void onPrepareLoad(Drawable placeHolderDrawable) {

						}

					});
		} else {
			share(file, context, s);
		}
	}

	@Deprecated
	private static void share(File file, Context context, String s) {
		Uri uri = Uri.fromFile(file);
		Intent share = new Intent(Intent.ACTION_SEND);
		share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		share.putExtra(Intent.EXTRA_TEXT, s);
		share.setType("image/*");
		share.putExtra(Intent.EXTRA_STREAM, uri);
		// runOnUiThread starts the share activity on the main thread whichever thread calls share.
		// The cast requires context to be an Activity.
		final Context cc = context;
		final Intent shareToIntent = share;
		((Activity) context).runOnUiThread(new Runnable() {
					public void run() {
						cc.startActivity(shareToIntent);
					}
				});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final ShareAppItem itemClicked = (ShareAppItem) parent.getItemAtPosition(position);

		if (itemClicked == null)
			return;

		AnalyticTracking.getInstance().sendEvent("ui_action", "bt_click", "share coupon " + itemClicked.appType, null);

		// The share dialogs must open on the main thread.
		((Activity) currentContext).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Exceptions thrown while sharing are swallowed, so a failed share leaves
						// no trace.
						try {

							String url = couponToShare.CouponUrl;

							switch (itemClicked.appType) {
								case EMAIL :
									itemClicked.share((Activity) currentContext, url, null, null, couponToShare.Offer
											.concat("|" + text), mShareType);
									break;
								case FACEBOOK :
									itemClicked.share((Activity) currentContext, url, null, null, text + " " + url,
											ShareAppItem.ShareType.WH);
									break;
								case GOOGLE :
									itemClicked.share((Activity) currentContext, url, null, null, text, mShareType);
									break;
								case MESSENGER :
									itemClicked.share((Activity) currentContext, url, null, null, text, mShareType);
									break;
								case SMS :
									itemClicked.share((Activity) currentContext, url, null, null, text, mShareType);
									break;
								case TWITTER :
									itemClicked.share((Activity) currentContext, url, null, null, text, mShareType);
									break;
								case WHATSAPP :
									itemClicked.share((Activity) currentContext, url, null, null, text, mShareType);
									break;
								default :
									break;
							}
						} catch (Exception e) {

						}
					}
				});

	}

	public static void copyCodeAndOpenCouponURL(Context context, CouponResponse couponResponse) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// The toast appears before the copy, and the code stays copied even if opening the URL
		// fails below.
		Toast.makeText(context, "Promo Code copied, enjoy your shopping!", Toast.LENGTH_SHORT).show();
		clipboard.setPrimaryClip(ClipData.newPlainText("PromoCode", couponResponse.Code));
		// If no app can handle the URL, the exception is printed and the method returns normally.
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(couponResponse.CouponUrl));
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void showCouponExtraContent(Context context, Boolean showOnFront, String content, String name,
			String type) {
		Intent intent = new Intent(context, CouponContentActivity.class);
		Bundle b = new Bundle();
		// putBoolean unboxes showOnFront, so passing null throws NullPointerException.
		b.putBoolean("CONTENT_TYPE", showOnFront);
		b.putString("CONTENT", content);
		b.putString("NAME", name);
		b.putString("TYPE", type);
		// Any reader of these extras must use the same four key strings.
		intent.putExtras(b);

		context.startActivity(intent);
	}

}

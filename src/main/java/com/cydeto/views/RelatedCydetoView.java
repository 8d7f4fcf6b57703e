package com.cydeto.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.cydeto.R;
import com.cydeto.Server.Recieve.Cydeto.Cydeto;
import com.cydeto.Utils.ApplicationHolder;

import java.util.ArrayList;

/**
 * Shows up to four small frame pictures of a Cydeto. Slots past the frame count are blanked
 * white, and frames beyond four are ignored.
 */
public class RelatedCydetoView extends RelativeLayout {

	Cydeto cydeto;
	ArrayList<ImageView> images;
	private int countImage;
	private Picasso picasso;

	public RelatedCydetoView(Context context) {
		super(context);
		init(null, 0);
	}

	public RelatedCydetoView(Context context, Cydeto w) {
		super(context);
		init(null, 0);

		if (w != null) {
			setCydeto(w);
		}
	}

	public RelatedCydetoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public RelatedCydetoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	/**
	 * w must not be null, because refresh reads its Frames.
	 */
	public void setCydeto(Cydeto w) {
		cydeto = w;
		refresh();
	}

	private void refresh() {
		// countImage counts successful loads. Every slot is cleared first, and its pending load
		// cancelled, so pictures from a previous Cydeto don't linger or come back through its
		// retry while the new ones load.
		countImage = 0;
		for (int i = 0; i < images.size(); i++) {
			picasso.cancelRequest(images.get(i));
			images.get(i).setImageBitmap(null);
		}
		for (int i = 0; i < images.size(); i++) {
			final ImageView currentImage = images.get(i);
			if (i < cydeto.Frames.length) {
				currentImage.setVisibility(View.VISIBLE);
				// A final copy of i, so the error callback reloads the same frame.
				final int frameIndex = i;
				picasso.load(cydeto.Frames[i].SmallPictureUrl).into(
						currentImage, new Callback() {

							@Override
							public void onSuccess() {
								countImage++;
							}

							@Override
							public void onError() {
								// retry the same picture once
								picasso.load(cydeto.Frames[frameIndex].SmallPictureUrl).into(currentImage);
								
							}
						});

			} else {
				currentImage.setImageBitmap(null);
				currentImage.setBackgroundColor(Color.WHITE);
			}
		}
	}

	private void init(AttributeSet attrs, int defStyle) {
		images = new ArrayList<ImageView>();
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent; the layout params come from addView below.
		View view = inflater.inflate(R.layout.related_cydeto_layout, null);

		images.add((ImageView) view.findViewById(R.id.iv_frame_1));
		images.add((ImageView) view.findViewById(R.id.iv_frame_2));
		images.add((ImageView) view.findViewById(R.id.iv_frame_3));
		images.add((ImageView) view.findViewById(R.id.iv_frame_4));

		// The application object must be an ApplicationHolder, or this cast throws.
		picasso = ((ApplicationHolder) getContext().getApplicationContext())
				.picasso;

		addView(view, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}
}

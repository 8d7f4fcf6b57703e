/*
 * Fills a rounded, inset rectangle in a new transparent bitmap of the same size with a shader of
 * the source, then recycles the source.
 */
package com.cydeto.Utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that draws the source as a rectangle with rounded corners, inset by a
 * transparent margin on every side.
 */
public class RoundCornerTransform implements Transformation {
	private final int mRadius;
	private final int mMargin;

	public RoundCornerTransform(int radius, int margin) {
		mRadius = radius;
		mMargin = margin;
	}

	@Override
	public Bitmap transform(Bitmap source) {
		Bitmap bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// The shader keeps the source at its own coordinates, so the margin crops the picture's
		// edges instead of shrinking it.
		paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		canvas.drawRoundRect(new RectF(mMargin, mMargin, source.getWidth() - mMargin, source.getHeight() - mMargin),
				mRadius, mRadius, paint);

		// Picasso expects a transformation that returns a new bitmap to recycle the source.
		source.recycle();
		return bitmap;
	}

	@Override
	public String key() {
		// Picasso caches results under this key, so it changes with radius and margin.
		return "rounded(radius=" + mRadius + ", margin=" + mMargin + ")";
	}
}

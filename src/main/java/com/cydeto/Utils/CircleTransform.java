/*
 * Picasso transformation that crops a bitmap to its centered square, paints that square as a
 * circle, and can stroke a colored ring over the edge.
 */
package com.cydeto.Utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class CircleTransform implements Transformation {
	/**
	 * A value of -1 means no border. Only the two-argument constructor sets this field, together
	 * with mColor.
	 */
	private int mBorderWidth = -1;
	private int mColor = -1;

	public CircleTransform() {
		super();

	}

	public CircleTransform(int color, int borderSize) {
		mColor = color;
		mBorderWidth = borderSize;
	}

	@Override
	public Bitmap transform(Bitmap source) {
		int size = Math.min(source.getWidth(), source.getHeight());

		// Centers the crop: a 300x200 source gives size 200, x 50 and y 0.
		int x = (source.getWidth() - size) / 2;
		int y = (source.getHeight() - size) / 2;

		Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
		if (squaredBitmap != source) {
			source.recycle();
		}

		Bitmap bitmap = Bitmap.createBitmap(size, size, squaredBitmap.getConfig());

		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		BitmapShader shader = new BitmapShader(squaredBitmap,
				Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		paint.setShader(shader);
		paint.setAntiAlias(true);

		float r = size / 2f;
		canvas.drawCircle(r, r, r, paint);

		if (mBorderWidth != -1) {
			paint.setShader(null);
			paint.setColor(mColor);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(mBorderWidth);
		}

		// Without a border this repeats the filled circle; with a border, the paint now strokes a
		// ring mBorderWidth pixels wide.
		canvas.drawCircle(r, r, r, paint);

		squaredBitmap.recycle();
		return bitmap;
	}

	@Override
	public String key() {
		return "circle";
	}
}

package com.cydeto.Utils;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.util.List;

/**
 * Hosts one SurfaceView child, sizes it to the camera preview's aspect ratio and starts or stops
 * the preview from the surface callbacks.
 */
public class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {
	private final String TAG = "Preview";

	SurfaceView mSurfaceView;
	SurfaceHolder mHolder;
	Size mPreviewSize;
	Size mPicSize;
	List<Size> mSupportedPreviewSizes;
	List<Size> mSupportedPicSizes;
	Camera mCamera;
	ImageView mTopBlock;
	ImageView mBottomBlock;
	public int mImageWidth;
	public int mImageTop;

	public CameraPreview(Context context) {
		super(context);

		mSurfaceView = new SurfaceView(context);
		addView(mSurfaceView);

		setWillNotDraw(false);

		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed.
		mHolder = mSurfaceView.getHolder();
		mHolder.addCallback(this);
		// Push-buffer surfaces are required for camera preview on old Android versions and are
		// ignored on newer ones.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

	}

	/**
	 * A null camera leaves the size lists as they were. The layout request makes onMeasure pick
	 * new sizes from the lists.
	 */
	public void setCamera(Camera camera) {
		mCamera = camera;
		if (mCamera != null) {
			mSupportedPreviewSizes = mCamera.getParameters()
					.getSupportedPreviewSizes();
			mSupportedPicSizes = mCamera.getParameters()
					.getSupportedPictureSizes();
			requestLayout();
		}
	}

	public void switchCamera(Camera camera) {
		// call this method when switching from front camera to back camera
		// and vice versa
		setCamera(camera);
		// The size is picked from the new camera's list now; the measure pass comes later.
		mPreviewSize = getOptimalPreviewSize(mSupportedPreviewSizes, getMeasuredWidth(), getMeasuredHeight());
		try {
			camera.setPreviewDisplay(mHolder);
		} catch (IOException exception) {
			Log.e(TAG, "IOException caused by setPreviewDisplay()", exception);
		}
		Camera.Parameters parameters = camera.getParameters();
		// Height and width are passed swapped because getOptimalPreviewSize returns its result
		// with the two exchanged; this restores the camera's own order.
		parameters.setPreviewSize(mPreviewSize.height, mPreviewSize.width);
		requestLayout();

		camera.setParameters(parameters);

		// Important: Call startPreview() to start updating the preview
		// surface.
		// Preview must be started before you can take a picture.
		mCamera.startPreview();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int width = resolveSize(getSuggestedMinimumWidth(),
				widthMeasureSpec);
		final int height = resolveSize(getSuggestedMinimumHeight(),
				heightMeasureSpec);

		setMeasuredDimension(width, height);
		// Sizes are chosen only once both lists are known. Until then mPreviewSize stays null and
		// onLayout lets the child fill the view. While no camera is set (the surface was
		// destroyed) the sizes chosen last are kept.
		if (mCamera != null && mSupportedPreviewSizes != null && mSupportedPicSizes != null) {
			mPreviewSize = getOptimalPreviewSize(mSupportedPreviewSizes, width,
					height);
			mPicSize = getOptimalPreviewSize(mSupportedPicSizes, width, height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (changed && getChildCount() > 0) {
			final View child = getChildAt(0);

			final int width = r - l;
			final int height = b - t;

			int previewWidth = width;
			int previewHeight = height;
			if (mPreviewSize != null) {
				previewWidth = mPreviewSize.width;
				previewHeight = mPreviewSize.height;
			}

			// Center the child SurfaceView within the parent.
			if (width * previewHeight < height * previewWidth) {
				final int scaledChildWidth = previewWidth * height
						/ previewHeight;
				child.layout((width - scaledChildWidth) / 2, 0,
						(width + scaledChildWidth) / 2, height);

			} else {
				final int scaledChildHeight = previewHeight * width
						/ previewWidth;
				child.layout(0, (height - scaledChildHeight) / 2, width,
						(height + scaledChildHeight) / 2);

			}
		}

	}

	/**
	 * Does nothing until a camera is set. Errors other than IOException are dropped.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The Surface has been created, tell the camera where to draw.
		try {
			if (mCamera != null) {
				mCamera.setPreviewDisplay(holder);

			}
		} catch (IOException exception) {
			Log.e(TAG, "IOException caused by setPreviewDisplay()", exception);
		} catch (Exception e) {
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Surface will be destroyed when we return, so stop the preview
		// and release the camera.
		try {
			// The preview is stopped before the camera is released, and the field is cleared so
			// later callbacks see no camera.
			if (mCamera != null) {
				mCamera.stopPreview();
				mCamera.release();
				mCamera = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Prefers sizes within 0.1 of a 4:3 ratio whose width is closest to h, and otherwise the size
	 * whose height is closest to h. Returns null for a null list. The returned Size has width and
	 * height exchanged.
	 */
	private Size getOptimalPreviewSize(List<Size> sizes, int w, int h) {
		if (sizes == null)
			return null;
		double aspectTolerance = 0.1;
		double targetRatio = (double) 4 / 3;
		Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;

		// Try to find an size match aspect ratio and size
		for (Size size : sizes) {
			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - targetRatio) > aspectTolerance)
				continue;
			if (Math.abs(size.width - h) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.width - h);
			}
		}

		// Cannot find the one match the aspect ratio, ignore the requirement
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Size size : sizes) {
				if (Math.abs(size.height - h) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - h);
				}
			}
		}
		// Swapping here turns the camera's size into the view's portrait order, e.g. 1280x960
		// becomes 960x1280.
		return mCamera.new Size(optimalSize.height, optimalSize.width);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// Now that the size is known, set up the camera parameters and begin
		// the preview.
		try {
			// A missing camera or an unset preview size ends in the catch block, and the preview
			// is not started.
			Camera.Parameters parameters = mCamera.getParameters();
			parameters.setPreviewSize(mPreviewSize.height, mPreviewSize.width);

			// The layout request uses the mPreviewSize already chosen, so it may run before the
			// parameters are applied.
			requestLayout();

			mCamera.setParameters(parameters);

			// Important: Call startPreview() to start updating the preview
			// surface.
			// Preview must be started before you can take a picture.
			mCamera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * While the callback is removed, surface events no longer reach this view. resumePreview adds
	 * it back.
	 */
	public void removePreview() {
		mSurfaceView.getHolder().removeCallback(this);
	}

	public void resumePreview() {
		mSurfaceView.getHolder().addCallback(this);
	}
}

package com.evrinex.Fysc.contenview;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Image View with pan and zoom
 */
public class TouchImageView extends ImageView {
	private static final String TAG = "Touch";

	// These matrices will be used to move and zoom image
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();

	// We can be in one of these 3 states
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	private int mode = NONE;

	// Remember some things for zooming
	private PointF start = new PointF();
	private PointF mid = new PointF();
	private float oldDist = 0f;
	// Gesture detector
	private GestureDetector mGD;

	// image
	private Bitmap image;
	private Context context;
	/**
	 * Fit scales wide images down to the view width. Noscale shows the bitmap at its actual size.
	 */
	public static final int IMGMODE_FIT = 0; // Fit the image to the width
	public static final int IMGMODE_NOSCALE = 1; // Set the actual size of the
													// image
	private int imgMode = IMGMODE_FIT;

	public TouchImageView(Context context) {
		super(context);
		this.context = context;
		initialise();
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initialise();
	}

	/**
	 * Sets the image to display. Nothing happens if the resource cannot be
	 * decoded.
	 * 
	 * @param resourceID
	 *            Resource ID of Bitmap to display.
	 * @param mode
	 *            Resize mode of the image. One of {@link IMGMODE_FIT} or
	 *            {@link IMGMODE_NOSCALE}.
	 */
	public void setImage(int resourceID, int mode) {

		try {
			// Load the image from resource
			// Dither option -> better quality
			BitmapFactory.Options option = new BitmapFactory.Options();
			option.inDither = true;
			// RGB_565 uses two bytes per pixel and has no alpha. Dithering reduces the banding
			// this causes.
			option.inPreferredConfig = Bitmap.Config.RGB_565;

			// Load Image from resources
			Bitmap imageTemp = BitmapFactory.decodeResource(getResources(),
					resourceID, option);

			if (imageTemp != null) {
				// Uses the view's size at call time.
				setImage(imageTemp, getWidth(), getHeight(), mode);
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the image to display.
	 * 
	 * @param bm
	 *            Bitmap to display
	 * @param mode
	 *            Resize mode of the image. One of {@link IMGMODE_FIT} or
	 *            {@link IMGMODE_NOSCALE}.
	 */
	public void setImage(Bitmap bm, int mode) {
		setImage(bm, getWidth(), getHeight(), mode);
	}

	public Bitmap getImage() {
		return image;
	}

	public void clearImage() {
		// The bitmap is detached from the view before recycling, so the view never draws a
		// recycled bitmap.
		super.setImageBitmap(null);

		if (image != null) {
			image.recycle();
			image = null;
			System.gc();
		}

	}

	private void initialise() { 
		super.setClickable(true);
		// setScale replaces the translation, so this starts from the identity matrix. MATRIX scale
		// type makes the view draw through it.
		matrix.setTranslate(0f, 0f);
		matrix.setScale(1f,1f);
		setImageMatrix(matrix);
		setScaleType(ImageView.ScaleType.MATRIX);

		// Gesture detector for double tapping
		mGD = new GestureDetector(new ImgTapListener());

		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Let the gesture detector handle double tapping
				if (!mGD.onTouchEvent(event)) {
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						// Moves are applied to this snapshot, not to the live matrix, so deltas
						// measured from start don't accumulate.
						savedMatrix.set(matrix);
						start.set(event.getX(), event.getY());
						mode = DRAG;
						break;

					case MotionEvent.ACTION_UP:
						// A release close to the touch-down point counts as a click
						int xDiff = (int) Math.abs(event.getX() - start.x);
						int yDiff = (int) Math.abs(event.getY() - start.y);
						// A movement of under 15 pixels on both axes counts as a tap.
						if (xDiff < 15 && yDiff < 15) {
							performClick();
						}
					// Reached by fall-through from ACTION_UP too, so any release ends drag or
					// zoom.
					case MotionEvent.ACTION_POINTER_UP:
						mode = NONE;
						break;

					case MotionEvent.ACTION_POINTER_DOWN:
						oldDist = spacing(event);
						Log.d(TAG, "oldDist=" + oldDist);
						// Pinches that start closer than 10 pixels are ignored. This keeps newDist
						// / oldDist from being divided by a near-zero distance.
						if (oldDist > 10f) {
							savedMatrix.set(matrix);
							midPoint(mid, event);
							mode = ZOOM;
						}
						break;

					case MotionEvent.ACTION_MOVE:

						if (mode == DRAG) {
							// Pan along the dominant axis only
							matrix.set(savedMatrix);
							float delX = event.getX() - start.x;
							float delY = event.getY() - start.y;

							// Example: a delta of (30, 10) pans 30 horizontally and not at all
							// vertically.
							if (Math.abs(delX) > Math.abs(delY)) {
								matrix.postTranslate(delX, 0);
							} else {
								matrix.postTranslate(0, delY);
							}

						} else if (mode == ZOOM) {
							float newDist = spacing(event);
							if (newDist > 10f) {
								matrix.set(savedMatrix);
								// Example: fingers that started 100 apart and are now 150 apart
								// scale the snapshot by 1.5 around the start midpoint.
								float scale = newDist / oldDist;
								matrix.postScale(scale, scale, mid.x, mid.y);
							}
						}
						break;
					}

					setImageMatrix(matrix);
				}
				// Always consumes the event, so later touch handling never sees it.
				return true;
			}
		});
	}

	/**
	 * Sets the image to display and recycles the previous one.
	 * 
	 * @param bm
	 *            Bitmap to display
	 * @param displayWidth
	 *            {@link getWidth}
	 * @param displayHeight
	 *            {@link getHeight}
	 * @param mode
	 *            Resize mode of the image. One of {@link IMGMODE_FIT} or
	 *            {@link IMGMODE_NOSCALE}
	 */
	private void setImage(Bitmap bm, int displayWidth, int displayHeight,
			int mode) {

		super.setImageBitmap(bm);

		imgMode = mode;

		// The view owns the bitmaps it is given: the old one is recycled here unless it is given
		// again, and clearImage recycles the current one.
		if (image != null && image != bm) {
			image.recycle();
			image = null;
			System.gc();
		}

		image = bm;

		resetMatrix();
	}

	/**
	 * Resets all matrices to their original states
	 */
	private void resetMatrix() {

		// mid returns to (0,0), so fitImage scales around the top-left corner.
		start = new PointF();
		mid = new PointF();
		oldDist = 0f;

		matrix.reset();
		savedMatrix.reset();
		setImageMatrix(matrix);

		if (imgMode == IMGMODE_FIT) {
			fitImage();
		}
	}

	/**
	 * Fits the image to the width of the view, scaling it down if it's larger,
	 * and centers it horizontally
	 */
	public void fitImage() {
		// Fits the image to the width
		int initialWidth = super.getWidth();
		float initialScale = 1f;
		// Only scales down. For example, a 480-wide view with a 960-wide image gives 0.5, while
		// narrower images stay at 1.0.
		if (initialWidth < image.getWidth())
			initialScale = (float) initialWidth / (float) image.getWidth();

		matrix.postScale(initialScale, initialScale, mid.x, mid.y);
		setImageMatrix(matrix);

		// Center the image horizontally
		float redundantXSpace = (initialWidth - image.getWidth() * initialScale) / 2f;
		savedMatrix.set(matrix);
		matrix.postTranslate(redundantXSpace, 0);
		setImageMatrix(matrix);
	}

	/**
	 * Determine the space between the first two fingers
	 */
	private float spacing(MotionEvent event) {
		// Needs at least two pointers in the event. ZOOM mode is only entered after a second
		// pointer goes down.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * Calculate the mid point of the first two fingers
	 */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	private void zoomOut() {
		// Get current scale
		float[] values = new float[9];
		matrix.getValues(values);
		// Zoom always scales both axes equally, so MSCALE_X stands for the whole scale. A zero is
		// replaced by 1 to avoid dividing by zero.
		float scale = values[Matrix.MSCALE_X];
		if (scale == 0)
			scale = 1;

		// Return to original scaling
		matrix.postScale(1 / scale, 1 / scale, mid.x, mid.y);

		// In fit mode the image is scaled back to the fitted width rather than to 1.0.
		if (imgMode == IMGMODE_FIT && image != null) {
			scale = 1f;
			// Fits the image to the width
			int initialWidth = super.getWidth();
			if (initialWidth < image.getWidth())
				scale *= (float) initialWidth / (float) image.getWidth();

			matrix.postScale(scale, scale, mid.x, mid.y);

		}
		setImageMatrix(matrix);
	}

	/**
	 * Tap Listener for the image.
	 */
	private class ImgTapListener extends
			GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			zoomOut();
			return true;
		}
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		// Pan and zoom are discarded when the configuration changes, and fit mode refits.
		if (image != null) {
			resetMatrix();
		}

		super.onConfigurationChanged(newConfig);
	}

}

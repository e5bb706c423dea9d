/*
 * Lets the user place a loaded picture under a square grid and captures the part inside the grid
 * as a square bitmap. onCreate loads and downsizes the image from the intent URI and computes the
 * grid geometry. It then builds a layout with four buttons, a pan, pinch and rotate image view,
 * and a grid overlay on top. The grid size comes from a fixed list of odd cell counts, and
 * changing it recomputes the shared crop fields that the overlay draws and saveCrop reads. Saving
 * renders the screen, cuts out the grid square, publishes it with its layout rectangles through
 * static fields of Obdhak, then starts SozdanieActivity.
 */
package ru.elbetor.cellfie;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class SetkaActivity extends android.support.v7.app.AppCompatActivity {
	private FrameLayout rootLayout;
	private BitmapZoomView zoomView;
	private GridOverlayView gridView;
	private Bitmap sourceBitmap;
	private int screenWidth;
	private int buttonSize;
	private int contentHeight;
	private int gridCount;
	private float cropLeft;
	private float cropTop;
	private float cropSize;
	private float cellSize;
	private RectF outerCropRect;
	private RectF innerCropRect;
	private int gridLevel;
	private float strokeWidth;
	/**
	 * Cell counts per side, selected by gridLevel; valid indices run from 0 to 12, the bounds that
	 * nextGrid and previousGrid clamp to.
	 */
	private final int[] gridSizes = new int[] { 5, 7, 9, 11, 13, 15, 17, 19, 21, 23, 25, 27, 29 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		screenWidth = Obdhak.screenWidth;
		buttonSize = Obdhak.iconSize;
		contentHeight = Obdhak.screenHeight - Obdhak.statusBarHeight - buttonSize;
		strokeWidth = Obdhak.strokeScale;
		outerCropRect = new RectF();
		innerCropRect = new RectF();
		gridLevel = 0;
		// The grid geometry must be computed before createLayout, because the image view's
		// constructor reads sourceBitmap and the overlay draws from the crop fields; if loading
		// fails the activity finishes without any layout.
		sourceBitmap = loadBitmap();
		if (sourceBitmap != null) {
			layoutGrid(gridLevel);
			setContentView(createLayout());
			return;
		}
		finish();
	}

	/**
	 * Fits a square of gridCount equal cells into the content area minus four spacings and the
	 * text box strip, then centres it. Example with width 1080, contentHeight 1600, spacing 10,
	 * text box 200 and 5 cells: available 1040 by 1360, cellSize min(208, 272) = 208, cropSize
	 * 1040, cropLeft 20, cropTop (1600 - 1040 - 200) / 2 = 180.
	 */
	private void layoutGrid(int index) {
		gridCount = gridSizes[index];
		float textBoxHeight = Obdhak.textBoxUnit;
		float margin = Obdhak.spacing * 4f;
		float availableWidth = screenWidth - margin;
		float availableHeight = contentHeight - margin - textBoxHeight;
		// Taking the smaller quotient keeps the square inside both dimensions while the cells stay
		// square.
		cellSize = Math.min(availableWidth / gridCount, availableHeight / gridCount);
		cropSize = cellSize * gridCount;
		cropLeft = (screenWidth - cropSize) * 0.5f;
		cropTop = (contentHeight - cropSize - textBoxHeight) * 0.5f;
		outerCropRect.set(cropLeft - strokeWidth, cropTop + strokeWidth, cropLeft + cropSize - strokeWidth, cropTop + cropSize + strokeWidth);
		innerCropRect.set(cropLeft, cropTop, cropLeft + cropSize, cropTop + cropSize);
	}

	private FrameLayout createLayout() {
		int controlOffset = Obdhak.buttonBottomMargin;
		rootLayout = new FrameLayout(this);
		rootLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		rootLayout.setBackground(Obdhak.background);
		ImageButton backButton = new ImageButton(this);
		FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);
		backParams.setMargins(Obdhak.backOffset, 0, 0, controlOffset);
		// All four buttons sit in the bottom strip, raised by controlOffset.
		backParams.gravity = Gravity.BOTTOM;
		backButton.setLayoutParams(backParams);
		backButton.setBackgroundColor(Color.TRANSPARENT);
		backButton.setImageBitmap(Obdhak.backIcon);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeScreen();
			}
		});
		rootLayout.addView(backButton);
		ImageButton applyButton = new ImageButton(this);
		FrameLayout.LayoutParams applyParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);
		applyParams.setMargins(Obdhak.forwardOffset, 0, 0, controlOffset);
		applyParams.gravity = Gravity.BOTTOM;
		applyButton.setLayoutParams(applyParams);
		applyButton.setBackgroundColor(Color.TRANSPARENT);
		applyButton.setImageBitmap(Obdhak.forwardIcon);
		applyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveAndOpenNext();
			}
		});
		rootLayout.addView(applyButton);
		// The minus button ends halfGap left of the centre and the plus button starts halfGap
		// right of it, so the pair is centred with a gap of 2 * halfGap.
		int centerX = screenWidth / 2;
		int halfGap = Obdhak.margin / 6;
		ImageButton decreaseButton = new ImageButton(this);
		FrameLayout.LayoutParams decreaseParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);
		decreaseParams.setMargins(centerX - buttonSize - halfGap, 0, 0, controlOffset);
		decreaseParams.gravity = Gravity.BOTTOM;
		decreaseButton.setLayoutParams(decreaseParams);
		decreaseButton.setBackgroundColor(Color.TRANSPARENT);
		decreaseButton.setImageBitmap(Obdhak.minusIcon);
		decreaseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				previousGrid();
			}
		});
		rootLayout.addView(decreaseButton);
		ImageButton increaseButton = new ImageButton(this);
		FrameLayout.LayoutParams increaseParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);
		increaseParams.setMargins(centerX + halfGap, 0, 0, controlOffset);
		increaseParams.gravity = Gravity.BOTTOM;
		increaseButton.setLayoutParams(increaseParams);
		increaseButton.setBackgroundColor(Color.TRANSPARENT);
		increaseButton.setImageBitmap(Obdhak.plusIcon);
		increaseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nextGrid();
			}
		});
		rootLayout.addView(increaseButton);
		// The image view is added before the overlay, so the grid draws on top; the overlay is a
		// plain View with no listener, so touches fall through to the image view.
		zoomView = new BitmapZoomView(this);
		FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(screenWidth, contentHeight - controlOffset * 2);
		zoomView.setLayoutParams(imageParams);
		rootLayout.addView(zoomView);
		gridView = new GridOverlayView(this);
		FrameLayout.LayoutParams gridParams = new FrameLayout.LayoutParams(screenWidth, contentHeight);
		gridView.setLayoutParams(gridParams);
		rootLayout.addView(gridView);
		return rootLayout;
	}

	/**
	 * Decodes in two passes: the first reads only the dimensions and the second decodes with a
	 * sample size. Returns null if the URI is missing or decoding fails.
	 */
	private Bitmap loadBitmap() {
		Bitmap normalizedBitmap = null;
		Uri imageUri = getIntent().getData();
		boolean isCameraImage = getIntent().getBooleanExtra("isCamera", false);
		if (imageUri != null) {
			Bitmap rawBitmap = null;
			InputStream stream = null;
			try {
				stream = getContentResolver().openInputStream(imageUri);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(stream, null, options);
				int sourceWidth = options.outWidth;
				int sourceHeight = options.outHeight;
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException closeException) {
						closeException.printStackTrace();
					}
				}
				// The first decode consumed the stream, so it is reopened for the real decode.
				stream = getContentResolver().openInputStream(imageUri);
				options.inJustDecodeBounds = false;
				int maxSide = Math.max(sourceWidth, sourceHeight);
				int viewportSide = Math.max(screenWidth, contentHeight);
				// Example: a 4000 by 3000 image on a 1080 by 1600 viewport gives 4000 / 1600 = 2.
				// BitmapFactory treats values below 1 as 1.
				options.inSampleSize = maxSide / viewportSide;
				rawBitmap = BitmapFactory.decodeStream(stream, null, options);
			} catch (IOException decodeException) {
				decodeException.printStackTrace();
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException closeException) {
						closeException.printStackTrace();
					}
				}
			}
			if (rawBitmap != null) {
				// Maps the short and long sides of the decoded image onto the short and long sides
				// of the viewport, so the scale does not depend on orientation. Continuing the
				// example, a 2000 by 1500 decode gives a uniform scale of min(1080/1500,
				// 1600/2000) = 0.72 and an output of 1440 by 1080.
				Matrix fitMatrix = new Matrix();
				fitMatrix.setRectToRect(new RectF(0f, 0f, Math.min(rawBitmap.getWidth(), rawBitmap.getHeight()), Math.max(rawBitmap.getWidth(), rawBitmap.getHeight())),
						new RectF(0f, 0f, Math.min(screenWidth, contentHeight), Math.max(screenWidth, contentHeight)), Matrix.ScaleToFit.CENTER);
				float[] values = new float[9];
				fitMatrix.getValues(values);
				int outputWidth = (int) (rawBitmap.getWidth() * values[Matrix.MSCALE_X]);
				int outputHeight = (int) (rawBitmap.getHeight() * values[Matrix.MSCALE_Y]);
				normalizedBitmap = Bitmap.createScaledBitmap(rawBitmap, outputWidth, outputHeight, false);
			}
		}
		// When the intent marks a camera image, the file behind the URI path is deleted once
		// decoding has been tried, whether or not it succeeded.
		if (isCameraImage && imageUri.getPath() != null) {
			new File(imageUri.getPath()).delete();
		}
		return normalizedBitmap;
	}

	/**
	 * Renders the root layout into a bitmap the size of the image view, so the capture shows the
	 * picture exactly as panned, zoomed and rotated. The image view and the overlay both sit at
	 * the root's top-left, so the crop fields are pixel coordinates in that capture.
	 */
	private synchronized void saveCrop() {
		Bitmap cropBitmap = Bitmap.createBitmap(zoomView.getWidth(), zoomView.getHeight(), Bitmap.Config.ARGB_8888);
		// The grid is hidden so its lines are not captured; it is shown again at
		// the end.
		gridView.setVisibility(View.INVISIBLE);
		rootLayout.draw(new Canvas(cropBitmap));
		// Adding 0.5 before truncation rounds the crop origin and size to the nearest pixel.
		int offsetX = (int) (cropLeft + 0.5f);
		int offsetY = (int) (cropTop + 0.5f);
		int sizeInt = (int) (cropSize + 0.5f);
		Bitmap trimmedBitmap = Bitmap.createBitmap(cropBitmap, offsetX, offsetY, sizeInt, sizeInt);
		float area = cropSize * cropSize;
		int maxArea = 524288;
		// Large crops are downsampled and scaled back up to the crop size
		if (area > maxArea) {
			// The sampled side is a whole number of pixels per cell times gridCount. Example:
			// cropSize 1040, cellSize 208, 5 cells gives area 1081600; 524288 / 1081600 * 208 +
			// 0.5 truncates to 101, so the square shrinks to 505 and is scaled back to 1040,
			// roughly halving detail per side.
			int sampledSize = (int) (maxArea / area * cellSize + 0.5f) * gridCount;
			Obdhak.baseBitmap = Bitmap.createScaledBitmap(Bitmap.createScaledBitmap(trimmedBitmap, sampledSize, sampledSize, false), sizeInt, sizeInt, false);
		} else {
			Obdhak.baseBitmap = trimmedBitmap;
		}
		int margin = Obdhak.spacing;
		int frameHeight = Obdhak.textBoxUnit;
		// cropFrame widens the crop by margin on every side and adds frameHeight below it.
		// previewRect and inputRect are in that frame's own coordinates, with the picture at
		// (margin, margin) and the input strip beneath it.
		Obdhak.cropFrame = new Rect(offsetX - margin, offsetY - margin, offsetX + sizeInt + margin, offsetY + sizeInt + margin + frameHeight);
		Obdhak.previewRect = new Rect(margin, margin, margin + sizeInt, margin + sizeInt + 2);
		Obdhak.inputRect = new Rect(margin, margin * 2 + sizeInt, margin + sizeInt, sizeInt + margin + frameHeight);
		// Rows and columns are equal because the crop is always square.
		Obdhak.baseColumns = gridCount;
		Obdhak.baseRows = gridCount;
		Obdhak.baseCellSize = cellSize;
		gridView.setVisibility(View.VISIBLE);
	}

	/**
	 * Moves to the next larger cell count and stops at the last entry; only the overlay is redrawn
	 * and the image is left as it is.
	 */
	private void nextGrid() {
		gridLevel++;
		if (gridLevel > 12) {
			gridLevel = 12;
		}
		layoutGrid(gridLevel);
		gridView.invalidate();
	}

	/**
	 * Mirror of nextGrid, stopping at index 0, which is 5 cells.
	 */
	private void previousGrid() {
		gridLevel--;
		if (gridLevel < 0) {
			gridLevel = 0;
		}
		layoutGrid(gridLevel);
		gridView.invalidate();
	}

	private void saveAndOpenNext() {
		// saveCrop runs first so the Obdhak fields are filled before SozdanieActivity is started.
		saveCrop();
		startActivity(new Intent(SetkaActivity.this, SozdanieActivity.class));
		overridePendingTransition(Obdhak.slideInForward, Obdhak.slideOutForward);
	}

	private void closeScreen() {
		finish();
		overridePendingTransition(Obdhak.slideInBackward, Obdhak.slideOutBackward);
	}

	/**
	 * Draws gridCount + 1 vertical and gridCount + 1 horizontal lines across the crop square, then
	 * a black outline and a plain border around it. Every position comes from the activity fields
	 * set by layoutGrid, so an invalidate after each change is enough to show a new grid size.
	 */
	private final class GridOverlayView extends View {
		private Paint gridPaint;
		private Paint shadowPaint;
		private Paint borderPaint;

		public GridOverlayView(Context context) {
			super(context);
			float lineWidth = strokeWidth * 0.9f;
			gridPaint = new Paint();
			gridPaint.setStyle(Paint.Style.STROKE);
			gridPaint.setColor(Obdhak.paperColor);
			gridPaint.setStrokeWidth(lineWidth);
			gridPaint.setAlpha(153);
			gridPaint.setShadowLayer(strokeWidth * 1.4f, -strokeWidth * 0.3f, strokeWidth * 0.5f, Color.BLACK);
			shadowPaint = new Paint();
			shadowPaint.setStyle(Paint.Style.STROKE);
			shadowPaint.setColor(Color.BLACK);
			shadowPaint.setStrokeWidth(lineWidth);
			shadowPaint.setShadowLayer(strokeWidth * 1.4f, -strokeWidth * 0.3f, strokeWidth * 0.5f, Color.BLACK);
			borderPaint = new Paint();
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setColor(Obdhak.paperColor);
			borderPaint.setStrokeWidth(lineWidth);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			for (int column = 0; column <= gridCount; column++) {
				canvas.drawLine(cropLeft + cellSize * column, cropTop, cropLeft + cellSize * column, cropTop + cropSize, gridPaint);
			}
			for (int row = 0; row <= gridCount; row++) {
				canvas.drawLine(cropLeft, cropTop + cellSize * row, cropLeft + cropSize, cropTop + cellSize * row, gridPaint);
			}
			// The black outline is drawn first so the border on the inner rectangle lies over it.
			canvas.drawRect(outerCropRect, shadowPaint);
			canvas.drawRect(innerCropRect, borderPaint);
		}
	}

	/**
	 * Pans, scales and rotates the bitmap with one Matrix. touchMode is 0 when idle, 1 while one
	 * finger drags and 2 while two fingers pinch. Each gesture copies imageMatrix into savedMatrix
	 * at its start, and every move rebuilds from that copy, so changes never compound between
	 * events.
	 */
	private final class BitmapZoomView extends ImageView implements View.OnTouchListener {
		Matrix savedMatrix;
		Matrix imageMatrix;
		int touchMode;
		float touchStartX;
		float touchStartY;
		float pivotX;
		float pivotY;
		float pinchSpacing;
		float startAngle;

		public BitmapZoomView(Context context) {
			super(context);
			setOnTouchListener(this);
			touchMode = 0;
			imageMatrix = new Matrix();
			// This centres the bitmap in the area above the text box strip, the same area the
			// crop square is centred in.
			imageMatrix.postTranslate((screenWidth - sourceBitmap.getWidth()) * 0.5f, (contentHeight - sourceBitmap.getHeight() - Obdhak.textBoxUnit) * 0.5f);
			savedMatrix = new Matrix();
		}

		@Override
		public void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// The bitmap is drawn through imageMatrix here, so the gesture matrix decides both
			// what is shown and what saveCrop captures.
			canvas.drawBitmap(sourceBitmap, imageMatrix, null);
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			ImageView imageView = (ImageView) v;
			imageView.setScaleType(ImageView.ScaleType.MATRIX);
			float scale;
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					touchMode = 1;
					savedMatrix.set(imageMatrix);
					touchStartX = event.getX();
					touchStartY = event.getY();
					break;
				case MotionEvent.ACTION_UP:
				// Lifting any finger ends the gesture, so a finger left down after a pinch moves
				// nothing until a new touch begins.
				case MotionEvent.ACTION_POINTER_UP:
					touchMode = 0;
					break;
				case MotionEvent.ACTION_MOVE:
					if (touchMode == 1) {
						imageMatrix.set(savedMatrix);
						imageMatrix.postTranslate(event.getX() - touchStartX, event.getY() - touchStartY);
					} else if (touchMode == 2 && event.getPointerCount() == 2) {
						// Scale is the finger distance relative to the distance at the second
						// touch, clamped to 0.6 to 3; fingers going from 200 to 500 apart give
						// 2.5, and to 800 apart give 3. Rotation is the change in the angle of the
						// finger pair, and both act about the midpoint fixed at the second touch.
						imageMatrix.set(savedMatrix);
						float x = event.getX(0) - event.getX(1);
						float y = event.getY(0) - event.getY(1);
						float distance = (float) Math.sqrt(x * x + y * y);
						scale = distance / pinchSpacing;
						scale = Math.max(0.6f, Math.min(scale, 3f));
						imageMatrix.postScale(scale, scale, pivotX, pivotY);
						float currentAngle = (float) Math.toDegrees(Math.atan2(y, x));
						imageMatrix.postRotate(currentAngle - startAngle, pivotX, pivotY);
					}
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					// scale briefly holds the x difference between the two fingers here.
					scale = event.getX(0) - event.getX(1);
					float y = event.getY(0) - event.getY(1);
					pinchSpacing = (float) Math.sqrt(scale * scale + y * y);
					startAngle = (float) Math.toDegrees(Math.atan2(y, scale));
					// Fingers 10 pixels apart or closer do not start a pinch, which also keeps the
					// later division by pinchSpacing away from zero.
					if (pinchSpacing > 10f) {
						touchMode = 2;
						savedMatrix.set(imageMatrix);
						pivotX = (event.getX(0) + event.getX(1)) * 0.5f;
						pivotY = (event.getY(0) + event.getY(1)) * 0.5f;
					}
			}
			// Returning true claims the whole touch sequence, so this view keeps receiving the
			// move and up events.
			imageView.setImageMatrix(imageMatrix);
			return true;
		}
	}
}

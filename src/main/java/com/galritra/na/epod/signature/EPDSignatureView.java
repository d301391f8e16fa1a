/*
 * A finger-drawn signature pad: touch events build a Path that is shown live over an off-screen
 * bitmap, and each finished stroke is painted into that bitmap. Stroke width and colour come from
 * the penWidth and signatureColor XML attributes, falling back to 10 and black. clearSignature
 * erases the bitmap, and isSignatureValid counts its pixels that differ from the drawing-cache
 * background colour. The bitmap is created in onSizeChanged, so drawing, clearing and validation
 * need the view to have been laid out.
 */
package com.galritra.na.epod.signature;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.galritra.na.epod.EPDUtil;
import com.galritra.na.epod.R;

public class EPDSignatureView extends View {

	// default settings
	static final int DEFAULT_SIGNATURE_COLOR = Color.BLACK;
	static final int DEFAULT_STROKE_WIDTH = 10;

	/**
	 * Moves under 4 pixels on both axes are ignored, which skips jitter and keeps the path short.
	 */
	private static final float TOUCH_TOLERANCE = 4f;
	private float mJustTouchX;
	private float mJustTouchY;

	private Bitmap mBitmap;
	private Path mPath;
	private Paint mPaint;
	private Canvas mCanvas;

	public EPDSignatureView(Context context) {
		super(context);

		initView(context, null);
	}

	public EPDSignatureView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initView(context, attrs);
	}

	private void initView(Context context, AttributeSet attr) {

		// create and init
		mPath = new Path();
		mPaint = new Paint(Paint.DITHER_FLAG);

		// get attributes
		int strokeWidth = DEFAULT_STROKE_WIDTH;
		int signatureColor = DEFAULT_SIGNATURE_COLOR;
		if (attr != null) {
			TypedArray styledAttributes = context.getTheme()
					.obtainStyledAttributes(attr, R.styleable.EPDSignatureView,
							0, 0);
			try {
				// index 0: stroke width, index 1: line color
				strokeWidth = styledAttributes.getInteger(
						R.styleable.EPDSignatureView_penWidth,
						DEFAULT_STROKE_WIDTH);
				signatureColor = styledAttributes.getColor(
						R.styleable.EPDSignatureView_signatureColor,
						DEFAULT_SIGNATURE_COLOR);
			} finally {
				styledAttributes.recycle();
			}
		}

		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(strokeWidth);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setColor(signatureColor);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Recreated on every size change, so strokes drawn before a resize are lost.
		mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mBitmap);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The bitmap holds finished strokes and the path holds the stroke still being drawn.
		canvas.drawBitmap(mBitmap, 0, 0, mPaint);
		canvas.drawPath(mPath, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float eventX = event.getX();
		float eventY = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Each touch starts a fresh path, because earlier strokes are already in the bitmap.
			mPath.reset();
			mPath.moveTo(eventX, eventY);
			mJustTouchX = eventX;
			mJustTouchY = eventY;

			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			// keep touching position, connect the path
			mPath.lineTo(mJustTouchX, mJustTouchY);

			mCanvas.drawPath(mPath, mPaint);
			// kill the path so we don't double draw
			mPath.reset();
			invalidate();
			break;

		case MotionEvent.ACTION_MOVE:

			float dx = Math.abs(eventX - mJustTouchX);
			float dy = Math.abs(eventY - mJustTouchY);
			if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
				// Uses the last point as the control point and the midpoint as the end, which
				// smooths the curve; for last point (10,10) and event (20,14), dx is 10, so a
				// curve with control (10,10) ends at (15,12).
				mPath.quadTo(mJustTouchX, mJustTouchY, (mJustTouchX + eventX)/2, (mJustTouchY + eventY)/2);
				mJustTouchX = eventX;
				mJustTouchY = eventY;

				invalidate();
			}

			break;

		default:
			break;
		}
		// Returning true keeps move and up events coming after the down.
		return true;

	}

	public void clearSignature() {
		setDrawingCacheEnabled(false);
		int bgColor = getDrawingCacheBackgroundColor();
		// Fills the bitmap with the same colour isSignatureValid compares against, so a cleared
		// pad counts zero drawn pixels.
		mBitmap.eraseColor(bgColor);
		invalidate();
	}

	/**
	 * Check draw area of view and return a boolean to indicate whether the user has drawn something valid or not.
	 * @return true if at least 5000 pixels differ from the background color
	 */
	public boolean isSignatureValid() {
		int width = mBitmap.getWidth();
		int height = mBitmap.getHeight();
	
		// check area
		int bgColor = getDrawingCacheBackgroundColor();
		int totalPixels = 0;
		int validPixels = 0;
		// x walks rows and y walks columns, which is why getPixel takes (y, x); every pixel is
		// visited once.
		for(int x=0;x<height;x++) {
			for(int y=0;y<width;y++) {
				int pixel = mBitmap.getPixel(y, x);
				if(bgColor!=pixel) {
					validPixels++;
				}
				totalPixels++;
			}
		}
		
		// Used only for logging; float division means an empty bitmap logs NaN rather than
		// throwing.
		float pixelRatio = validPixels*100f/totalPixels;
		EPDUtil.log("drew pixels: "+validPixels+" total pixels: "+totalPixels+" ratio: "+pixelRatio+"%");
		
		// The threshold is absolute rather than a share of the area: a 1000x400 pad (400000
		// pixels) needs 1.25% drawn, while a smaller pad needs a larger share.
		return validPixels >= 5000; // if number of drew pixels less than 5000, consider it as invalid
	}
}

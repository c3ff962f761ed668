/*
 * Draws a framed selection window over a track and lets the user drag its left and right handles
 * to choose a time range within timeLength, with a red marker for the playback position. Pixel
 * positions map linearly to time across the track between thumbWidth and width minus thumbWidth.
 * Handle sizes are set on the first draw with a real size, after which setTimeLength fixes the
 * allowed span in pixels and resets the selection. Each clamped move reports start and end times
 * through OnTimeChangeListener, and lifting a handle reports which one was released.
 */
package com.car.control.share;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class ClipBarView extends View implements View.OnTouchListener {
	
	/**
	 * Times use the unit of timeLength; onRangeChanged comes from setTimeLength and each handled
	 * move, a HandleUp call once per gesture.
	 */
	interface OnTimeChangeListener {
		void onRangeChanged(long startTime, long endTime);
		void onStartHandleUp();
		void onEndHandleUp();
	}
	
	private int thumbWidth = 0;
	private int barHeight = 0;
	private int progressWidth = 0;
	private int progressPos = 0;
	private int startX = 0;
	private int endX = 0;
	
	private Paint paint;
	
	/**
	 * At most one flag is set per gesture; it chooses which edge MOVE events shift.
	 */
	private boolean touchingLeft = false;
	private boolean touchingRight = false;
	private int touchDownX;
	
	private long timeLength = 0;
	
	/**
	 * Allowed pixel span between startX and endX, 0 until setTimeLength runs after the first draw.
	 */
	private int maxWidth = 0;
	private int minWidth = 0;
	
	private OnTimeChangeListener timeChangeListener;
	
	public ClipBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}
	
	public ClipBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public ClipBarView(Context context) {
		super(context);
		initPaint();
	}
	
	public void setOnTimeChangeListener(OnTimeChangeListener listener) {
		this.timeChangeListener = listener;
}
	
	public void setTimeLength(long length) {
		this.timeLength = length;
		// Without sizes from a first draw only the length is kept, and the limits and range reset
		// wait for a later call.
		if (thumbWidth == 0 || barHeight == 0) {
			return;
		} else {
			int w = getWidth();
			w -= thumbWidth * 2;
			// The limits are the widths that map back to 30000 and 3000 time units, capped at w;
			// e.g. w=600 and timeLength=60000 give 300 and 30, while timeLength=20000 gives 900,
			// capped to 600, and 90.
			maxWidth = (int) (w * 30000L * 1.0f / timeLength);
			minWidth = (int) (w * 3000L * 1.0f / timeLength);
			if (maxWidth > w) {
				maxWidth = w;
			}
			if (minWidth > w) {
				minWidth = w;
			}
			// The selection restarts at the left edge with the widest span allowed and is
			// reported.
			startX = thumbWidth;
			endX = startX + maxWidth;
			notifyRangeChanged();
			invalidate();
		}
	}
	
	public void setProgressTime(long ms) {
		if (thumbWidth != 0 && barHeight != 0) {
			int width = getWidth();
			// Marker x is thumbWidth plus the ms/timeLength share of the track less progressWidth,
			// so ms equal to timeLength puts it at width-thumbWidth-progressWidth.
			progressPos = (int) ((width - thumbWidth * 2 - progressWidth) * ms * 1.0f / timeLength) + thumbWidth;
		}
		invalidate();
	}
	
	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (width == 0 || height == 0) {
			return;
		}
		// Handle, edge and marker sizes come from dp once the view has a size.
		if (thumbWidth == 0 && barHeight == 0) {
			thumbWidth = dpToPx(getContext(), 10);
			barHeight = dpToPx(getContext(), 2);
			progressWidth = dpToPx(getContext(), 2);
		}
		// With no range yet the selection covers the whole track.
		if (startX == 0 && endX == 0) {
			startX = thumbWidth;
			endX = width - thumbWidth;
		}
		
		paint.setColor(0xffffe400);
		// Four rectangles form the frame: the left handle left of startX, the top edge, the right
		// handle right of endX and the bottom edge, each edge barHeight thick.
		canvas.drawRect(new Rect(startX - thumbWidth, 0, startX, height), paint);
		canvas.drawRect(new Rect(startX - thumbWidth, 0, endX + thumbWidth, barHeight), paint);
		canvas.drawRect(new Rect(endX, 0, endX + thumbWidth, height), paint);
		canvas.drawRect(new Rect(startX - thumbWidth, height - barHeight, endX + thumbWidth, height), paint);
		
		paint.setColor(Color.RED);
		canvas.drawRect(new Rect(progressPos, barHeight, progressPos + progressWidth, height - barHeight), paint);
		
		// The area outside the frame is shaded only where the selection leaves a gap at that end.
		if (startX > thumbWidth) {
			paint.setColor(0x9f000000);
			canvas.drawRect(new Rect(0, 0, startX - thumbWidth, height), paint);
		}
		if (endX < width - thumbWidth) {
			paint.setColor(0x9f000000);
			canvas.drawRect(new Rect(endX + thumbWidth, 0, width, height), paint);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true claims the whole gesture, so MOVE and UP keep arriving here.
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The left handle is tested first and wins where the enlarged hit areas overlap; a
			// touch on neither leaves both flags false and later moves change nothing.
			if (isInLeftHandle((int)event.getX(), (int)event.getY())) {
				touchingLeft = true;
			} else if (isInRightHandle((int)event.getX(), (int)event.getY())) {
				touchingRight = true;
			}
			// Reference x for the first MOVE delta.
			touchDownX = (int) event.getX();
			Log.i("CarSvc_ClipBarView", "mDownLeft = " + touchingLeft);
			Log.i("CarSvc_ClipBarView", "mDownRight = " + touchingRight);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (touchingLeft) {
				if (null != timeChangeListener) {
					timeChangeListener.onStartHandleUp();
				}
			} else if (touchingRight) {
				if (null != timeChangeListener) {
					timeChangeListener.onEndHandleUp();
				}
			}
			touchingLeft = false;
			touchingRight = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Needs a time length; before that both span limits are 0.
			if (timeLength != 0) {
				if (touchingLeft) {
					startX += ((int)event.getX() - touchDownX);
					// startX is kept between thumbWidth and width-minWidth-thumbWidth, then endX
					// is pushed or pulled so endX-startX stays within minWidth..maxWidth.
					if (startX < thumbWidth) {
						startX = thumbWidth;
					}
					if (startX > getWidth() - minWidth - thumbWidth) {
						startX = getWidth() - minWidth - thumbWidth;
					}
					if ((endX - startX) > maxWidth) {
						endX = startX + maxWidth;
					} else if ((endX - startX) < minWidth) {
						endX = startX + minWidth;
					}
					notifyRangeChanged();
					invalidate();
				} else if (touchingRight) {
					// Same rule from the right: endX is kept between thumbWidth+minWidth and
					// width-thumbWidth, and startX follows to respect the span limits.
					endX += ((int)event.getX() - touchDownX);
					if (endX > getWidth() - thumbWidth) {
						endX = getWidth() - thumbWidth;
					}
					if (endX < thumbWidth + minWidth) {
						endX = thumbWidth + minWidth;
					}
					if ((endX - startX) > maxWidth) {
						startX = endX - maxWidth;
					} else if ((endX - startX) < minWidth) {
						startX = endX - minWidth;
					}
					notifyRangeChanged();
					invalidate();
				}
				// Deltas are per event, so the reference x moves with every MOVE.
				touchDownX = (int) event.getX();
			}
			break;
		default:
			break;
		}
		return true;
	}
	
	private void initPaint() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		setOnTouchListener(this);
	}
	
	private int dpToPx(Context context, float dip) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float fpx = dip * metrics.density;
		return (int) (fpx + 0.5f);
	}
	
	private boolean isInLeftHandle(int x, int y) {
		Rect leftHandleRect = new Rect(startX - thumbWidth, 0, startX, getHeight());
		return isInRect(leftHandleRect, x, y);
	}
	
	private boolean isInRightHandle(int x, int y) {
		Rect rightHandleRect = new Rect(endX, 0, endX + thumbWidth, getHeight());
		return isInRect(rightHandleRect, x, y);
	}
	
	/**
	 * The hit area reaches thumbWidth beyond the rectangle on all sides.
	 */
	private boolean isInRect(Rect rect, int x, int y) {
		return (x >= rect.left - thumbWidth
				&& x <= rect.right + thumbWidth
				&& y >= rect.top - thumbWidth
				&& y <= rect.bottom + thumbWidth);
	}
	
	/**
	 * Maps pixel offsets from the track start to time; e.g. width 640 and thumbWidth 20 give
	 * totalWidth 600, and endX 320 with timeLength 60000 gives 300/600*60000 = 30000.
	 */
	private void notifyRangeChanged() {
		int totalWidth = getWidth() - thumbWidth * 2;
		long startTime = (long) (timeLength * (startX - thumbWidth) * 1.0f / totalWidth);
		long endTime = (long) (timeLength * (endX - thumbWidth) * 1.0f / totalWidth);
		if (null != timeChangeListener) {
			timeChangeListener.onRangeChanged(startTime, endTime);
		}
	}
}

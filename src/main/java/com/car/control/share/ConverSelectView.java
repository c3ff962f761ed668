/*
 * A thin red vertical thumb that the user drags or taps along the view's width to pick a position,
 * reported as a percentage from 0 to 100. A touch near the thumb starts a drag from where it is,
 * and a touch elsewhere first jumps the thumb to the finger. While the listener is set, each
 * change calls onProgressChanged between onDragStart and onDragEnd.
 */
package com.car.control.share;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

public class ConverSelectView extends View implements View.OnTouchListener {
	
	interface OnConverSelectListener {
		void onProgressChanged(int progress);
		void onDragStart();
		void onDragEnd();
	}
	
	private Paint paint;
	private int thumbWidth = 0;
	/**
	 * Left edge of the thumb in pixels, kept within 0..width-thumbWidth by the touch code.
	 */
	private int thumbX = 0;
	private int lastTouchX;
	private boolean dragging = false;
	
	private OnConverSelectListener listener;

	public ConverSelectView(Context context) {
		super(context);
		initPaint();
	}
	
	public ConverSelectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}
	
	public ConverSelectView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}
	
	public void setOnConverSelectListener(OnConverSelectListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		if (viewWidth == 0 || viewHeight == 0) {
			return;
		}
		// Thumb width is set from dp on the first draw with a real size and is 0 before that.
		if (0 == thumbWidth) {
			thumbWidth = dpToPx(2);
		}
		Rect thumb = new Rect(thumbX, 0, thumbX + thumbWidth, viewHeight);
		canvas.drawRect(thumb, paint);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The hit test widens the thumb by 10dp on each side, so a nearby touch grabs it
			// without moving it.
			if (isInRect(new Rect(thumbX, 0, thumbX + thumbWidth, getHeight()), (int)event.getX(), (int)event.getY())) {
				dragging = true;
				if (listener != null) {
					listener.onDragStart();
				}
			} else {
				// Otherwise the thumb's left edge jumps under the finger, clamped into the view.
				thumbX = (int) event.getX();
				if (thumbX < 0) {
					thumbX = 0;
				}
				if (thumbX > getWidth() - thumbWidth) {
					thumbX = getWidth() - thumbWidth;
				}
				dragging = true;
				if (listener != null) {
					listener.onDragStart();
					// Progress is the thumb's share of its travel: width 402 and thumbWidth 2 give
					// 400 pixels, so thumbX 100 reports 25.
					int progress = (int) (1.0f * thumbX * 100 / (getWidth()-thumbWidth));
					listener.onProgressChanged(progress);
				}
				invalidate();
			}
			lastTouchX = (int) event.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			if (dragging) {
				// Moves by the delta since the last event, so the thumb keeps its offset from the
				// finger, then clamps.
				thumbX += ((int) event.getX() - lastTouchX);
				if (thumbX < 0) {
					thumbX = 0;
				}
				if (thumbX > getWidth() - thumbWidth) {
					thumbX = getWidth() - thumbWidth;
				}
				if (listener != null) {
					int progress = (int) (1.0f * thumbX * 100 / (getWidth()-thumbWidth));
					listener.onProgressChanged(progress);
				}
				invalidate();
			}
			
			lastTouchX = (int) event.getX();
			break;
		// onDragEnd fires only when a drag was started, matching onDragStart on DOWN. A parent
		// taking the gesture over ends it with CANCEL instead of UP.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				if (listener != null) {
					listener.onDragEnd();
				}
			}
			dragging = false;
			break;
		}
		// Every event is consumed so the rest of the gesture reaches this view.
		return true;
	}
	
	private void initPaint() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.RED);
		setOnTouchListener(this);
	}
	
	/**
	 * The 10dp margin is converted anew for each edge but is the same each time.
	 */
	private boolean isInRect(Rect rect, int x, int y) {
		return (x >= rect.left - dpToPx(10)
				&& x <= rect.right + dpToPx(10)
				&& y >= rect.top - dpToPx(10)
				&& y <= rect.bottom + dpToPx(10));
	}
	
	/**
	 * Adds 0.5 before truncating to round to the nearest pixel.
	 */
	private int dpToPx(float dip) {
		Resources resources = getContext().getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float fpx = dip * metrics.density;
		return (int) (fpx + 0.5f);
	}
}

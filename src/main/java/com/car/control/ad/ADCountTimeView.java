/*
 * Draws a circular countdown. start records the start time and length, notifies the Callback and
 * asks for a redraw. Each onDraw paints a dark disc, reports the time left and draws a red ring
 * that shrinks as time passes, then invalidates itself so drawing repeats every frame. When time
 * runs out, or a tap skips a skippable ad, onFinished is sent and the listener is dropped so it
 * fires once per start. setADItem must be called before the view can be tapped, since the click
 * handler reads the item's skippable field.
 */
package com.car.control.ad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.car.ad.AdItem;

public class ADCountTimeView extends View {

    /**
     * Zero means not yet computed; onDraw fills it in on first draw as 2dp in pixels.
     */
    private int strokeWidth = 0;
    private long startTime = 0;
    private long duration = 0;
    private Paint paint;
    private Callback listener;
    private AdItem adItem;

    public ADCountTimeView(Context context) {
        super(context);
        initPaint();
    }

    public ADCountTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public ADCountTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }
    
    public void setADItem(AdItem item)
    {
    	adItem = item;
    }

    public void start(long millis, Callback listener) {
        this.startTime = System.currentTimeMillis();
        this.duration = millis;
        this.listener = listener;
        if (listener != null) {
            listener.onCountStart();
        }
        postInvalidate();
    }

    @SuppressLint("DrawAllocation")
	@Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int contentW = this.getWidth();
        int contentH = this.getHeight();
        if (contentW == 0 || contentH == 0) {
            return;
        }
        int marginX = 1;
        int marginY = 1;
        // Largest circle that fits inside a one-pixel margin, e.g. a 60x40 view gives min(58, 38)
        // / 2 = 19.
        int radius = (Math.min(contentW - 2 * marginX, contentH - 2 * marginY))
                / 2;

        if (strokeWidth == 0) {
            strokeWidth = dpToPx(this.getContext(), 2);
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xff0f3446);
        canvas.drawCircle(contentW / 2, contentH / 2, radius - strokeWidth,
                paint);

        long currentTime = System.currentTimeMillis();
        if (currentTime < startTime + duration) {
            if (listener != null) {
                listener.onTick(startTime + duration - currentTime);
            }
        } else {
            if (listener != null) {
                listener.onFinished();
            }
            // Clearing the listener stops onFinished from firing again, and returning before
            // invalidate ends the frame loop.
            listener = null;
            return;
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.RED);
        paint.setStrokeWidth(strokeWidth);
        float centerX = contentW / 2.0f;
        float centerY = contentH / 2.0f;
        float arcLeft = centerX - radius + strokeWidth / 2.0f;
        float arcRight = centerX + radius - strokeWidth / 2.0f;
        float arcTop = centerY - radius + strokeWidth / 2.0f;
        float arcBottom = centerY + radius - strokeWidth / 2.0f;
        // Elapsed share of the duration in degrees: 1250 ms of 5000 ms gives 90. The arc starts at
        // startAngle - 90 (Android puts 0 at three o'clock, so -90 is the top) and sweeps 360 -
        // startAngle, so the empty part grows clockwise from the top.
        float startAngle = (currentTime - startTime) * 360.0f / duration;

        canvas.drawArc(new RectF(arcLeft, arcTop, arcRight, arcBottom),
                startAngle - 90, 360 - startAngle, false, paint);

        // Schedules the next frame; only the finished branch above stops the loop.
        invalidate();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        
        this.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// A nonzero skippable value lets a tap end the countdown at once, through the same
				// onFinished path as timing out.
				if(adItem.skippable != 0){
					if (listener != null) {
		                listener.onFinished();
		            }
		            listener = null;
				}
			}
		});
    }

    private int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 2dp at density 1.5 gives 3.5, truncated to 3.
        return (int) (dp * scale + 0.5f);
    }

    public interface Callback {
        void onCountStart();

        void onTick(long millisUntilFinished);

        void onFinished();
    }
}

/*
 * Draws an overlay on a transparent surface placed above the window: lane stripes and car boxes in
 * live mode, and a draggable crosshair with an OK button in calibration mode. Work arrives as
 * handler messages (1 draws results, 2 draws the crosshair, 3 ends the touch hold), so drawing
 * runs on the thread that built the view. Coordinates from results are shifted by offsetX/offsetY
 * and multiplied by scaleX/scaleY, which surfaceChanged derives from the surface size. Touch drags
 * clamp the crosshair between min and max limits, and on release the position is converted back
 * and saved through AdasController.
 */
package com.car.control.adas;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.adas.lib.AdasConfig;
import com.adas.lib.FcwResults;
import com.adas.lib.LdwResults;
import com.adas.lib.ObjectRect;
import com.car.control.R;

public class SVDraw extends SurfaceView implements SurfaceHolder.Callback{
	
	private SurfaceHolder holder;
	
	private Paint linePaint;
	private Paint textPaint;
	private Paint bgPaint;
	
	/**
	 * Touch bands reaching 30 px to each side of the crosshair lines; setCheckpoint sets them and
	 * ACTION_DOWN tests them to pick which line is dragged.
	 */
	private volatile Rect hBandRect;
	private volatile Rect vBandRect;
	private Rect textRect ;
	
	private float scaleX;
	private float scaleY;
	
	/**
	 * Crosshair position in screen pixels, shared by the handler's drawing code and touch
	 * handling.
	 */
	private volatile float configX;
	private volatile float configY;
	
	/**
	 * Static, so every instance shares it, and AdasController reads it to pick message code 1 or
	 * 2; false means calibration drag mode.
	 */
	public static volatile boolean sLiveMode = true;
	
	private Handler handler;
	private final Object handlerLock = new Object();
	private final String TAG = "DVR.ADAS.SVDraw";

	private int screenWidth;
	private int screenHeight;

	private int btnLeft ;
	private int btnTop ;
	private int btnRight ;
	private int btnBottom ;

	private float minConfigY;
	private float maxConfigY;
	private float minConfigX;
	private float maxConfigX;

	/**
	 * When true, setAdasCalibration ignores calls.
	 */
	boolean noCalibrationDrawing = false;
	private boolean calibrationOn = false;
	/**
	 * isLand means the horizontal line (Y) is being dragged and isPort the vertical line (X);
	 * ACTION_UP clears both.
	 */
	private boolean isLand = false;
	private boolean isPort = false;
	
	private float startX;
	private float startY;
	
	private int state = 0;
	
	private int surfaceWidth;
	private int surfaceHeight;
	
	private int refHeight ;

	/**
	 * Added to source coordinates before scaling, and subtracted after unscaling when saving.
	 */
	private int offsetX = 80;
	private int offsetY = 45;

	/**
	 * While true, code 2 messages keep the dragged crosshair instead of taking the position from
	 * results; code 3 clears it one second after release.
	 */
	boolean touchActive = false;

	private MotionEvent lastEvent;
	
	public SVDraw(Context context, AttributeSet attrs) {
		super(context, attrs);
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Code 1 draws full results, 2 draws the crosshair, and 3 ends the touch hold set
				// on ACTION_DOWN.
				switch (msg.what) {
				case 1:
					AdasResults drawAdasResults = (AdasResults) msg.obj;
				    drawResults(drawAdasResults);
					break;
				case 2:
					AdasResults checkpointAdasResults = (AdasResults) msg.obj;
					setCheckpoint(checkpointAdasResults);
					break;

				case 3:
					touchActive = false;
					break;

				default:
					break;
				}

			}
		};
		holder = this.getHolder();
		holder.addCallback(this);
		// A transparent format plus top Z order shows the overlay above the window contents
		// beneath it.
		holder.setFormat(PixelFormat.TRANSPARENT);
		this.setZOrderOnTop(true);

		Rect r = new Rect();
		// Only an initial size; surfaceChanged replaces it with the real surface size.
		getWindowVisibleDisplayFrame(r);
		screenWidth = r.width();
		screenHeight = r.height();
		
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width,
			int height) {
		surfaceWidth = width;
		surfaceHeight = height;
		screenWidth = width;
		screenHeight = height;
		
		// Example: a 1280x720 surface gives scaleX = scaleY = 1.6 and an OK button spanning x
		// 568..712, y 10..72; X clamps to 426..854 (integer 1280/3 = 426) and Y to 270..480.
		scaleX = screenWidth / 800.0f;
		scaleY = screenHeight/450.0f;
		btnLeft = screenWidth / 2 - screenHeight / 10;
		btnTop = 10;
		btnRight = screenWidth / 2 + screenHeight / 10;
		btnBottom = screenHeight / 10;

		minConfigX = screenWidth / 3;
		minConfigY = screenHeight / 2 - screenHeight / 8;
		maxConfigX = screenWidth - screenWidth / 3;
		maxConfigY = screenHeight / 2 + screenHeight / 6;
	}

	@Override
	public void surfaceCreated(SurfaceHolder arg0) {
		holder = this.getHolder();
		holder.addCallback(this);
		holder.setFormat(PixelFormat.TRANSPARENT);
		this.setZOrderOnTop(true);

		// Provisional scaleX of 1.2 until surfaceChanged sets the real one.
		scaleX = 960 / 800.0f;
		scaleY = screenHeight/450.0f;
		refHeight = 480;

		// Paints and band rects are allocated only here, so the drawing methods depend on the
		// surface having been created first.
		linePaint = new Paint();
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(60);
		textPaint.setStrokeWidth(3);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textRect = new Rect();

		bgPaint = new Paint();
		bgPaint.setStyle(Paint.Style.FILL);
		bgPaint.setColor(getResources().getColor(R.color.bg_press_grid));

		hBandRect = new Rect();
		vBandRect = new Rect();

		btnLeft = screenWidth / 2 - screenHeight / 10;
		btnTop = 10;
		btnRight = screenWidth / 2 + screenHeight / 10;
		btnBottom = screenHeight / 10;

		minConfigX = screenWidth / 3;
		minConfigY = screenHeight / 2 - screenHeight / 8;
		maxConfigX = screenWidth - screenWidth / 3;
		maxConfigY = screenHeight / 2 + screenHeight / 6;
	
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {
		// Drops pending draw requests so nothing is drawn after the surface is gone; code 3 stays
		// queued.
		if (handler != null) {
			handler.removeMessages(1);
			handler.removeMessages(2);
		}
	}

	public void setNoCalibrationDrawing(boolean noCalibrationDrawing) {
		this.noCalibrationDrawing = noCalibrationDrawing;
	}

	public void setAdasCalibration(boolean calibrationOn) {
		if (!noCalibrationDrawing) {
			this.calibrationOn = calibrationOn;
			// Leaving calibration forces live mode, so AdasController goes back to sending code 1.
			if (!this.calibrationOn) {
				sLiveMode = true;
			}
		}
	}
	
	private void setCheckpoint(AdasResults adasResults) {
		
		// During a drag, or when results are null, the stored crosshair is kept. Otherwise it is
		// converted from the results, e.g. x 100 with offsetX 80 and scaleX 1.6 gives (100+80)*1.6
		// = 288.
		if (!touchActive) {
			if (adasResults != null) {
				AdasConfig config = adasResults.getConfig();
				// Writes the converted values back into the config object, so converting the same
				// object twice would shift it twice.
				config.setY((config.getY()+offsetY) * scaleY);
				config.setX((config.getX()+offsetX) * scaleX);
				configX = (float) config.getX();
				configY = (float) config.getY();
			}
		}
		Log.d(TAG, "setCheckpoint draw config.getX() = " + configX
				+ " config.getY() = " + configY);
		
		Canvas canvas = holder.lockCanvas();

		if (canvas == null) return;
		// Outside calibration the canvas is locked and posted without drawing.
		if(calibrationOn)
		{
			synchronized (holder)
			{
				linePaint.setStrokeWidth(2);
				
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

				canvas.drawRect(btnLeft, btnTop, btnRight, btnBottom, bgPaint);

				textRect.set(btnLeft, btnTop, btnRight, btnBottom);

				Paint.FontMetrics fm = textPaint.getFontMetrics();

				// Centres text vertically: with a font top of -50 and bottom of 10, the baseline
				// lies 20 px below the rect's centre.
				int textBaseY = (int) (textRect.centerY() - fm.top / 2 - fm.bottom / 2);

				textPaint.setColor(Color.WHITE);

				linePaint.setColor(getResources().getColor(R.color.bg_press_grid));  
				// A value equals a limit exactly only when a drag has clamped it, so the line
				// turns red at the edge of its range.
				if (configX == minConfigX || configX == maxConfigX)
					linePaint.setColor(Color.argb(255, 252, 25, 25));
				else 
					linePaint.setColor(getResources().getColor(R.color.bg_press_grid)); 
				canvas.drawLine(configX, 0, configX, screenHeight , linePaint);
				// This band is what ACTION_DOWN tests to start dragging the vertical line.
				vBandRect.set((int) configX - 30, 0, (int) configX + 30,
						screenHeight );
				
				if (configY == minConfigY || configY == maxConfigY)
					linePaint.setColor(Color.argb(255, 252, 25, 25));
				else 
					linePaint.setColor(getResources().getColor(R.color.bg_press_grid));  
				canvas.drawLine(0, configY, screenWidth, configY, linePaint);
				hBandRect.set(0, (int) configY - 30, screenWidth, (int) configY + 30);
				canvas.drawText(getResources().getString(R.string.ok), textRect.centerX(), textBaseY, textPaint);
			}
		}
		holder.unlockCanvasAndPost(canvas);
	}

	@Override
	public Handler getHandler() {
		// Blocks until notified when no handler exists; getHandlerNoWait returns at once.
		synchronized (handlerLock) {
			if (handler == null) {
				try {
					handlerLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return handler;
		}
	}

	public Handler getHandlerNoWait() {
		synchronized (handlerLock) {
			return handler;
		}
	}

	public void drawResults(AdasResults adasResults) {
		// Nothing is drawn unless all three parts are present.
		if (adasResults == null) return;
		LdwResults ldw = adasResults.getLdwResults();
		FcwResults fcw = adasResults.getFcwResults();
		AdasConfig config = adasResults.getConfig();
		Log.d(TAG,"ldwResults = " + ldw + " fcwResults = " + fcw + " config = " + config);
		if (ldw == null || fcw == null || config == null) {
			return;
		}
		Canvas canvas = holder.lockCanvas();
		if (canvas == null) return;

		synchronized (holder)
		{
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			linePaint.setAntiAlias(true);
			linePaint.setColor(getResources().getColor(R.color.bg_press_grid));
			linePaint.setStyle(Paint.Style.STROKE);
			textPaint.setStrokeWidth(3);
			linePaint.setColor(getResources().getColor(R.color.bg_press_grid));

        	Paint.FontMetrics fm = textPaint.getFontMetrics();
        	int textBaseY = (int) (textRect.centerY() - fm.top / 2 - fm.bottom / 2);
        	
        	textPaint.setColor(Color.WHITE);
        	
        	// In calibration mode, results leave live mode and set the crosshair; lanes and cars
        	// are still drawn below.
        	if (calibrationOn){     
        		sLiveMode = false;
        		config.setY((config.getY()+offsetY) * scaleY);
            	config.setX((config.getX()+offsetX) * scaleX);
        		configX = (float) config.getX();
        		configY = (float) config.getY();
        		Log.d(TAG,"start canvas draw config.getX() = " + configX + " config.getY() = " + configY);
        	}

        	linePaint.setStrokeWidth(3);

        	// Lanes are drawn when either lane has state 1; each lane's first point is its top and
        	// its second point is its bottom.
        	if (ldw.getLeftLane().getState() == 1 || ldw.getRightLane().getState() == 1) {
        		linePaint.setColor(Color.YELLOW);    	
            	Point[] left_points = ldw.getLeftLane().getPoints() ; // left        
            	Point[] right_points = ldw.getRightLane().getPoints(); // right
        
        	    int x_start = 0, x_end;
        	    int y_start =0, y_end = 0;
        	    // The band runs from the higher top to the lower bottom, e.g. tops at y 200 and
        	    // 210 and bottoms at 300 and 290 give 200..300.
        	    if( left_points[0].y < right_points[0].y)
        	        y_start=  left_points[0].y;
        	    else
        	        y_start=  right_points[0].y;
        	    if( left_points[1].y > right_points[1].y)
        	        y_end = left_points[1].y;
        	    else
        	        y_end = right_points[1].y;
        	    int y_dis=y_end-y_start;

	        	if ((fcw.getCarNum() > 0 && fcw.getCarState() > 0)) // start the lane below the nearest vehicle
	        	{
	        		 int fcwBottom = fcw.getCars()[0].getRect().getY() + fcw.getCars()[0].getRect().getHeight();
	        		 // The band is shortened only when the first car's bottom lies inside it and
	        		 // more than 20 rows above its end.
	        		 if(fcwBottom > y_start && fcwBottom < y_end-20) y_start = fcwBottom;
	        	}
				    
	        	if(ldw.getWarningLevel()>0)  linePaint.setColor(Color.RED);
			    
			    Log.d(TAG,"--y_start="+y_start+", y_end="+y_end);
			    for (int i = y_start; i < y_end; i++) { 
			    	// Draws rows whose i % 10 is 0..2, three of every ten, giving a striped fill.
			    	if(i%10<=2){
       			        // Interpolates each lane's x at row i, e.g. left points (100,200) and
       			        // (0,300) at i = 250 give 100 - 50*100/100 = 50.
       			        x_start = (int) (left_points[0].x-((i-left_points[0].y)*(left_points[0].x-left_points[1].x))/(left_points[1].y-left_points[0].y)+0.5);
       		        	x_end = (int) (right_points[0].x+((i-right_points[0].y)*(right_points[1].x-right_points[0].x))/(right_points[1].y-right_points[0].y)+0.5);
       		        	// Clamped to 0..640 in source space, before mapping to the screen.
       		        	if(x_start <= 0) x_start = 0;
       		        	if(x_end >= 640) x_end = 640;
       		        	x_start = (int) ((x_start + offsetX) * scaleX);	
       		        	x_end = (int) ((x_end + offsetX) * scaleX);	
             	        Log.d(TAG,"x_start="+x_start+", x_end="+x_end+", y_start="+y_start+", y_end="+y_end);
			    		canvas.drawLine(x_start, (i+offsetY) * scaleY, x_end, (i+offsetY) * scaleY, linePaint);
			    	}
			    }
 
        	}
 
        	int carState = fcw.getCarState();
        	Log.d(TAG,"carState = " + carState + " fcwResults.getCarNum() = " + fcw.getCarNum());

    		// Each car rect is converted to screen pixels in place. Only car 0 is coloured by
    		// carState (1 yellow, 2 or 3 red); the rest use the grid colour.
    		for (int i = 0; i < fcw.getCarNum(); i++) {
    			int distance;
    		
    			linePaint.setColor(getResources().getColor(R.color.bg_press_grid));
				linePaint.setStrokeWidth(2);
            	textPaint.setColor(getResources().getColor(R.color.bg_press_grid));
    			
    			distance = (int) fcw.getCars()[i].getDistance();
    			ObjectRect objRect = fcw.getCars()[i].getRect();
        		objRect.setY((int) ((objRect.getY()+offsetY) * scaleY));
            	objRect.setX((int) ((objRect.getX()+offsetX) * scaleX));
            	objRect.setWidth((int) (objRect.getWidth() * scaleX));
            	objRect.setHeight((int) (objRect.getHeight() * scaleY));
            	
    			if(carState == 1 && i == 0)
    			{
    				linePaint.setColor(Color.YELLOW);
    				textPaint.setColor(Color.YELLOW);
    			}
    			else if(carState == 2 && i == 0)
    			{
    				linePaint.setColor(Color.RED);
    				textPaint.setColor(Color.RED);
    			}
    			else if(carState == 3 && i == 0)
    			{
    				linePaint.setColor(Color.RED);
    				textPaint.setColor(Color.RED);
    			}
    			
    			canvas.drawRect(objRect.getX(), objRect.getY(), objRect.getX() + objRect.getWidth(), objRect.getY() + objRect.getHeight(), linePaint);
				
				if (config.getShowDistance() == 1)
				{
	    			String disText = distance + "m";

	    			// Text wider than the box gets a rect centred on the box, e.g. 100 px of text
	    			// over a 60 px box starts 20 px left of it.
	    			float dw = textPaint.measureText(disText);

	    			// textRect has zero height at 10 px above the box, so its centre Y is that
	    			// line.
	    			if (dw <= objRect.getWidth())
	    				textRect.set(objRect.getX(), (objRect.getY() - 10), objRect.getX()
	    						+ objRect.getWidth(), (objRect.getY() - 10));
	    			else {
	    				int textLeft = (int) (objRect.getX() - (dw / 2.0f - objRect.getWidth() / 2));
	    				textRect.set(textLeft, (objRect.getY() - 10),
	    						(int) (dw + textLeft), (objRect.getY() - 10));
	    			}

	    			Paint.FontMetrics measureFm = textPaint.getFontMetrics();

	    			int dwBaseY = (int) (textRect.centerY() - measureFm.top / 2 - measureFm.bottom / 2);
	    			
	    			canvas.drawText(disText, textRect.centerX(), dwBaseY, textPaint);
				}
				// Redraws the bottom edge at 2 and 3 px above the box bottom to thicken it.
				canvas.drawLine(objRect.getX(), objRect.getY() + objRect.getHeight() - 2, objRect.getX()
						+ objRect.getWidth(), objRect.getY() + objRect.getHeight() - 2, linePaint);
				canvas.drawLine(objRect.getX(), objRect.getY() + objRect.getHeight() - 2, objRect.getX()
						+ objRect.getWidth(), objRect.getY() + objRect.getHeight() - 2, linePaint);
				canvas.drawLine(objRect.getX(), objRect.getY() + objRect.getHeight() - 3, objRect.getX()
						+ objRect.getWidth(), objRect.getY() + objRect.getHeight() - 3, linePaint);
			}
			// Posts the canvas inside the holder lock, after all shapes are drawn.
			holder.unlockCanvasAndPost(canvas);
        }
	}
	
	/**
	 * Returns the copy kept by the latest onTouchEvent; null before any touch.
	 */
	public MotionEvent getLastMotionEvent() {
		return lastEvent;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.d(TAG, "onTouchEvent: x = " + event.getX() + ", y = " + event.getY());
		// The framework recycles the event after dispatch, so a copy is kept.
		lastEvent = MotionEvent.obtain(event);
		switch (event.getAction())
		{
			// Cancels a pending code 3 so the hold set here is not cleared mid-drag.
			case MotionEvent.ACTION_DOWN:
				if (handler != null) {
					handler.removeMessages(3);
				}
				touchActive = true;
				float down_x = event.getX();
				float down_y = event.getY();
				Log.d(TAG, "x = " + down_x + " y = " + down_y + " mBtnLeft = " + btnLeft + " mBtnRight = " + btnRight);	
				// The bounds are strict, so a touch exactly on the button edge counts as outside
				// it.
				if (down_x>btnLeft && down_x<btnRight && down_y>btnTop && down_y<btnBottom)
				{

					// The button toggles. When not live, it returns to live mode and saves
					// calibration as off. When live, it enters drag mode and leaves calibrationOn
					// unchanged.
					if (!sLiveMode)
					{
						sLiveMode = true;
						calibrationOn = false;		
						AdasController.getInstance(getContext()).saveCalibration(calibrationOn);
					}
					else
					{
						sLiveMode = false;
					}
				}
				else
				{
					startX = event.getX();
					startY = event.getY();
					// The horizontal band is checked first, so where both bands overlap, the Y
					// line is dragged.
					if (hBandRect.contains((int) startX, (int) startY))
						isLand = true;
					else if (vBandRect.contains((int) startX, (int) startY))
						isPort = true;
				}
				Log.d(TAG, "Down isLand = " + isLand + " isPort = " + isPort + " mStartX = " + startX + " mStartY = " + startY + " mDrawAdasCalibration = " + calibrationOn);
				break;
			case MotionEvent.ACTION_MOVE:
				// Drags take effect only outside live mode, and values are clamped, e.g. y 600
				// with a max of 480 stores 480.
				if (!sLiveMode)
				{
					if (isLand)
					{
						if (event.getY() >= maxConfigY)
							configY = maxConfigY;
						else if (event.getY() <= minConfigY)
							configY = minConfigY;
						else
							configY = event.getY();
					}
					else if (isPort)
					{
						if (event.getX() >= maxConfigX)
							configX = maxConfigX;
						else if (event.getX() <= minConfigX)
							configX = minConfigX;
						else
							configX = event.getX();
					}
				}
				Log.d(TAG, "Move sConfigX = " + configX + " sConfigY = " + configY);
				// Null keeps the stored crosshair and just redraws it.
				setCheckpoint(null);
				break;
			case MotionEvent.ACTION_UP:
				if (handler != null) {
					handler.removeMessages(3);
					// Code 3 after 1000 ms ends the hold, letting results move the crosshair
					// again.
					handler.sendEmptyMessageDelayed(3, 1000);
				}	
				isLand = false;
				isPort = false;
				// Undoes the screen mapping: x 288 with scaleX 1.6 and offsetX 80 saves 288/1.6 -
				// 80 = 100.
				AdasController.getInstance(getContext()).saveConfigPosition(configX / scaleX - offsetX, configY/ scaleY - offsetY);
			
				break;
			default:
				break;
		}
		
		// In calibration, every event is consumed here; otherwise normal view handling decides.
		if(!calibrationOn)
			return super.onTouchEvent(event);
		else 
			return true;
	}

}

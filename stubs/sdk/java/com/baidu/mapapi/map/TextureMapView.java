// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.TextureMapView (the SDK is not served here). It draws a plain
// background, reports touches and taps to its BaiduMap's listeners, and fires the loaded callback after its first layout.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class TextureMapView extends View {
    private final BaiduMap map = new BaiduMap(this);
    private boolean loaded;
    private boolean destroyed;
    private float downX, downY;

    public TextureMapView(Context context) {
        super(context);
    }

    public TextureMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaiduMap getMap() {
        return map;
    }

    public void showZoomControls(boolean show) {
        // The stand-in draws no zoom controls of its own.
    }

    /**
     * Empty in this stub, as is onPause; Baidu's view resumes and pauses its map rendering here.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        destroyed = true;
        map.clear();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!loaded && !destroyed) {
            loaded = true;
            post(new Runnable() {
                @Override
                public void run() {
                    if (!destroyed && map.loadedCallback != null) {
                        map.loadedCallback.onMapLoaded();
                    }
                }
            });
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFFF2EFE9);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Gestures never pan or zoom the map in this stub, unlike Baidu's view, which moves the
        // map on drags and pinches.
        if (map.touchListener != null) {
            map.touchListener.onTouch(event);
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop && map.clickListener != null) {
                map.clickListener.onMapClick(map.fromScreenLocation(event.getX(), event.getY()));
            }
        }
        return true;
    }
}

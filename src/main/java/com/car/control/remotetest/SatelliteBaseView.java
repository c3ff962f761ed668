package com.car.control.remotetest;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view of the phone's satellites: it follows the GNSS status while attached and redraws on
 * every change.
 */
public class SatelliteBaseView extends View implements SatelliteInfoManager.Listener {
    private SatelliteInfoManager satelliteInfoManager;

    public SatelliteBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Null while the view is not attached. */
    public SatelliteInfoManager getSatelliteInfoManager() {
        return satelliteInfoManager;
    }

    @Override
    public void onSatellitesChanged() {
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        satelliteInfoManager = new SatelliteInfoManager(getContext(), this);
        satelliteInfoManager.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        satelliteInfoManager.stop();
        satelliteInfoManager = null;
    }
}

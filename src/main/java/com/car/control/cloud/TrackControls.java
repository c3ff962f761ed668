package com.car.control.cloud;

import android.view.View;
import android.widget.TextView;

/**
 * The controls a map view lays over its map, handed to MapTrackView.initControls.
 */
public class TrackControls {
    public View myLocationButton;
    public View carLocationButton;
    public View zoomInButton;
    public View zoomOutButton;
    public TextView timeView;
}

// Stand-in for Google Maps: holds the map type and the camera, and shows the markers in the
// fragment's view; a click on a marker goes to the marker-click listener.
package com.google.android.gms.maps;

import android.view.ViewGroup;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final ViewGroup view;
    private int mapType = MAP_TYPE_NORMAL;
    private CameraUpdate camera;
    private OnMarkerClickListener markerClickListener;

    GoogleMap(ViewGroup view) {
        this.view = view;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(view, options, marker -> {
            // The listener's return is ignored here. In Google Maps, false moves the camera to the
            // marker and opens its info window.
            if (markerClickListener != null) markerClickListener.onMarkerClick(marker);
        });
    }

    public void clear() {
        view.removeAllViews();
    }

    public void animateCamera(CameraUpdate update) {
        camera = update;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }
}

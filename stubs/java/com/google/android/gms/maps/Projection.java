// Stand-in for Google Maps' Projection (Play services cannot be had here): the visible region of a fixed 1024 x 1024 px view.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    static final int VIEW_PX = 1024;

    private final CameraPosition camera;

    Projection(CameraPosition camera) {
        this.camera = camera;
    }

    /** 256 px tiles: the view spans 360 * (1024 / 256) / 2^zoom degrees of longitude, half that of latitude. */
    public VisibleRegion getVisibleRegion() {
        LatLng t = camera.target;
        double lngSpan = Math.min(360, 360.0 * (VIEW_PX / 256) / Math.pow(2, camera.zoom));
        double latSpan = lngSpan / 2;
        double south = Math.max(-85, t.latitude - latSpan / 2);
        double north = Math.min(85, t.latitude + latSpan / 2);
        double west = lngSpan >= 360 ? -180 : t.longitude - lngSpan / 2;
        double east = lngSpan >= 360 ? 180 - 1e-9 : t.longitude + lngSpan / 2;
        LatLng nearLeft = new LatLng(south, west);
        LatLng nearRight = new LatLng(south, east);
        LatLng farLeft = new LatLng(north, west);
        LatLng farRight = new LatLng(north, east);
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }
}

// Stand-in for Google Maps' CameraUpdateFactory (Play services cannot be had here): builds camera moves.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(new CameraPosition(latLng, zoom));
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(cameraPosition);
    }

    /** Centres on the bounds at the largest zoom whose visible region (less padding) still holds them. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (lngSpan < 0) {
            lngSpan += 360;
        }
        double latSpan = bounds.northeast.latitude - bounds.southwest.latitude;
        double need = Math.max(lngSpan, 2 * latSpan) * Projection.VIEW_PX / Math.max(1, Projection.VIEW_PX - 2 * padding);
        double zoom = need <= 0 ? 21 : Math.log(4 * 360 / need) / Math.log(2);
        zoom = Math.max(0, Math.min(21, zoom));
        return new CameraUpdate(new CameraPosition(bounds.getCenter(), (float) zoom));
    }
}

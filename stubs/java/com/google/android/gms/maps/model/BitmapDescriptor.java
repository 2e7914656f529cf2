// Stand-in for Google Maps' BitmapDescriptor (Play services cannot be had here): holds the drawable resource id.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}

// Stand-in for Google Maps' BitmapDescriptorFactory (Play services cannot be had here): wraps a resource id.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}

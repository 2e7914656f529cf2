// Stand-in for Google Maps' Circle (Play services cannot be had here): a circle on a map's list.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final List<Circle> onMap;
    private final LatLng center;
    private final double radius;
    private float zIndex;

    public Circle(CircleOptions options, List<Circle> onMap) {
        this.onMap = onMap;
        this.center = options.getCenter();
        this.radius = options.getRadius();
    }

    public LatLng getCenter() { return center; }
    public double getRadius() { return radius; }
    public void setZIndex(float zIndex) { this.zIndex = zIndex; }
    public void remove() { onMap.remove(this); }
}

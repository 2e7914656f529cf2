// Stand-in for Google Maps' PolygonOptions (Play services cannot be had here): the outline of a new polygon.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PolygonOptions {
    private final List<LatLng> points = new ArrayList<LatLng>();

    public PolygonOptions add(LatLng... points) { this.points.addAll(Arrays.asList(points)); return this; }
    public PolygonOptions strokeColor(int color) { return this; }
    public List<LatLng> getPoints() { return points; }
}
